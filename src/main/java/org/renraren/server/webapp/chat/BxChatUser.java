/*
 * A user that carries a free-form description object alongside the base user's id, domain and RTMP
 * connection.
 */
package org.renraren.server.webapp.chat;

import java.util.HashMap;

import org.renraren.custom.user.BxUser;
import org.renraren.server.net.rtmp.RTMPConnection;

public class BxChatUser extends BxUser {
	protected Object description;
	
	public BxChatUser(String sId, String sDomain, RTMPConnection oConnection, Object oDescription) {
		super(sId, sDomain, oConnection);
		description = oDescription;
	}
	
	public Object getDescription() {
		return description;
	}

	public void setDescription(Object oDescription) {
		description = oDescription;
	}

	/**
	 * Builds a map with the description as stored and the activity duration as a decimal string.
	 */
	public HashMap toArray() {
		HashMap aResults = new HashMap();
		aResults.put("description", description);
		aResults.put("duration", String.valueOf(getActivityDuration()));
		return aResults;
	}

}
