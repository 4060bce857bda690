package org.renraren.custom.user;

import java.util.ArrayList;

import org.renraren.custom.BxObject;
import org.renraren.server.net.rtmp.RTMPConnection;

/**
 * A user of a web application with the connection it came on; the connection's client keeps the
 * user's id and domain (attributes "userId" and "userDomain") for the leave and disconnect handlers.
 */
public abstract class BxUser extends BxObject {
	protected String id;
	protected RTMPConnection connection;
	private final long startTime = System.currentTimeMillis();
	private final ArrayList<String> workspaceIds = new ArrayList<String>();

	public BxUser() {
		this("");
	}

	public BxUser(String sId) {
		this(sId, "", null);
	}

	public BxUser(String sId, String sDomain, RTMPConnection oConnection) {
		id = sId;
		connection = oConnection;
		if (oConnection != null) {
			oConnection.getClient().setAttribute("userId", sId);
			oConnection.getClient().setAttribute("userDomain", sDomain);
		}
	}

	public String getId() {
		return id;
	}

	public RTMPConnection getConnection() {
		return connection;
	}

	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	/** @return seconds since the user came */
	public long getActivityDuration() {
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	public void addValue(String sWorkspaceId) {
		workspaceIds.add(sWorkspaceId);
	}

	public void removeValue(String sWorkspaceId) {
		workspaceIds.remove(sWorkspaceId);
	}

	public ArrayList<String> getData() {
		return workspaceIds;
	}
}
