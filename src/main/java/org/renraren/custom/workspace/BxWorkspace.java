/*
 * Base of a workspace: subclasses create a user repository and an object repository, and this
 * class hands lookups and changes to them. Messages go through the user repository, which invokes
 * only users whose connection is open.
 */
package org.renraren.custom.workspace;

import org.renraren.custom.user.BxUser;

/** Users and objects of one workspace; subclasses make both repositories. */
public abstract class BxWorkspace {
	protected BxUserRepository bxUserRepository;
	protected BxRepository bxObjectRepository;

	public BxUserRepository getUserRepository() {
		return bxUserRepository;
	}

	public BxRepository getObjectRepository() {
		return bxObjectRepository;
	}

	public BxUser getUser(String sUserId) {
		return bxUserRepository.get(sUserId);
	}

	/**
	 * The user is stored under its own id, so a second user with the same id replaces the first
	 * one.
	 */
	public void addUser(BxUser bxUser) {
		bxUserRepository.put(bxUser.getId(), bxUser);
	}

	public void removeUser(String sUserId) {
		bxUserRepository.remove(sUserId);
	}

	public boolean isUser(String sUserId) {
		return bxUserRepository.exists(sUserId);
	}

	public Object getObject(String sObjectId) {
		return bxObjectRepository.get(sObjectId);
	}

	public boolean isObject(String sObjectId) {
		return bxObjectRepository.exists(sObjectId);
	}

	public void sendMessage(String sMethod, Object[] aParams) {
		bxUserRepository.sendMessage(sMethod, aParams);
	}

	public void sendMessage(String sMethod, Object[] aParams, String sUserId, boolean bToHim) {
		bxUserRepository.sendMessage(sMethod, aParams, sUserId, bToHim);
	}
}
