package org.renraren.custom.workspace;

import java.util.HashMap;

import org.renraren.custom.user.BxUser;

/** The users of a workspace by id. */
public class BxUserRepository extends BxRepository {

	public BxUserRepository() {
		repository = new HashMap<String, Object>();
	}

	@Override
	public BxUser get(String sId) {
		return (BxUser)repository.get(sId);
	}

	/** @return each user's toArray by id */
	public HashMap toArray() {
		HashMap<String, Object> aResults = new HashMap<String, Object>();
		for (String sId : repository.keySet()) {
			aResults.put(sId, get(sId).toArray());
		}
		return aResults;
	}

	/** Invokes the method on the connection of every connected user. */
	public void sendMessage(String sMethod, Object[] aParams) {
		for (String sId : repository.keySet()) {
			invoke(get(sId), sMethod, aParams);
		}
	}

	/**
	 * bToHim: invokes the method on the user sId only, otherwise on every user but sId.
	 */
	public void sendMessage(String sMethod, Object[] aParams, String sId, boolean bToHim) {
		if (bToHim) {
			invoke(get(sId), sMethod, aParams);
			return;
		}
		for (String sUserId : repository.keySet()) {
			if (!sUserId.equals(sId)) {
				invoke(get(sUserId), sMethod, aParams);
			}
		}
	}

	private static void invoke(BxUser bxUser, String sMethod, Object[] aParams) {
		if (bxUser != null && bxUser.isConnected()) {
			bxUser.getConnection().invoke(sMethod, aParams);
		}
	}
}
