package org.renraren.custom.workspace;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** Which users are in which objects (rooms), and since when. */
public class BxMediator {
	// object id -> user id -> time of entering in milliseconds
	private final HashMap<String, LinkedHashMap<String, Long>> objects = new HashMap<String, LinkedHashMap<String, Long>>();

	public void add(String sUserId, String sObjectId) {
		objects.computeIfAbsent(sObjectId, k -> new LinkedHashMap<String, Long>()).putIfAbsent(sUserId, System.currentTimeMillis());
	}

	public void remove(String sUserId, String sObjectId) {
		LinkedHashMap<String, Long> aUsers = objects.get(sObjectId);
		if (aUsers != null) {
			aUsers.remove(sUserId);
			if (aUsers.isEmpty()) {
				objects.remove(sObjectId);
			}
		}
	}

	public void removeUser(String sUserId) {
		for (String sObjectId : objects.keySet().toArray(new String[0])) {
			remove(sUserId, sObjectId);
		}
	}

	public boolean isObjectActive(String sObjectId) {
		return objects.containsKey(sObjectId);
	}

	/**
	 * @return {user ids, seconds each has been in the object}, both comma-separated, "" when empty
	 */
	public String[] getUsersByObject(String sObjectId) {
		StringBuilder sUsers = new StringBuilder(), sTimes = new StringBuilder();
		LinkedHashMap<String, Long> aUsers = objects.get(sObjectId);
		if (aUsers != null) {
			long iNow = System.currentTimeMillis();
			for (String sUserId : aUsers.keySet()) {
				sUsers.append(sUsers.length() > 0 ? "," : "").append(sUserId);
				sTimes.append(sTimes.length() > 0 ? "," : "").append((iNow - aUsers.get(sUserId)) / 1000);
			}
		}
		return new String[] {sUsers.toString(), sTimes.toString()};
	}
}
