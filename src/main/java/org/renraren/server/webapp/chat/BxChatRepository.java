/*
 * Map-backed repository of chat workspaces keyed by domain, so each domain string resolves to its
 * own BxChat.
 */
package org.renraren.server.webapp.chat;

import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxChatRepository extends BxRepository {
	
	public BxChatRepository() {
		repository = new HashMap<>();
	}
	
	public HashMap toArray() {
		return null;
	}
	
	/**
	 * Stored values must be BxChat instances for this cast to succeed.
	 */
	@Override
	public BxChat get(String sDomain) {
		return (BxChat)repository.get(sDomain);
	}

	protected void serializeObject(ApplicationAdapter oApplication, String sDstFileName) {
	}

}
