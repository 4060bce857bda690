/*
 * Map-backed repository of BxRoom objects keyed by room id. It can dump every room as nested maps
 * for sending to clients.
 */
package org.renraren.server.webapp.chat;

import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxRoomRepository extends BxRepository {
	
	public BxRoomRepository() {
		repository = new HashMap<>();
	}
	
	/**
	 * Maps each room id to that room's toArray map; every stored value must be a BxRoom or the
	 * cast throws.
	 */
	public HashMap<String, Object> toArray() {
		HashMap<String, Object> aResults = new HashMap<String, Object>();
		
		for (String sRoomId : repository.keySet()) {
			aResults.put(sRoomId, ( (BxRoom)repository.get(sRoomId) ).toArray());
		}
		
		return aResults;
	}
	
	@Override
	public BxRoom get(String sId) {
		return (BxRoom)repository.get(sId);
	}

	protected void serializeObject(ApplicationAdapter oApplication, String sDstFileName) {
	}	
	
}
