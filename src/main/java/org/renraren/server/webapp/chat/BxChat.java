/*
 * A chat workspace for one domain that keeps its users, its rooms and a mediator of user-to-room
 * activity. Both constructors fill the inherited user and object repositories, with the object
 * side always a BxRoomRepository, so room lookups can cast safely. Removing a user closes any live
 * connection, drops the user from the mediator and repository, and then broadcasts an exit
 * message.
 */
package org.renraren.server.webapp.chat;

import java.util.Vector;

import org.renraren.custom.user.BxUser;
import org.renraren.custom.workspace.BxMediator;
import org.renraren.custom.workspace.BxUserRepository;
import org.renraren.custom.workspace.BxWorkspace;

public class BxChat extends BxWorkspace {
	private String domain;
	private BxMediator bxMediator;
	
	/**
	 * Without an argument the domain is "localhost".
	 */
	public BxChat() {
		domain = "localhost";
		bxMediator = new BxMediator();
		bxUserRepository = new BxUserRepository();
		bxObjectRepository = new BxRoomRepository();
	}
	
	public BxChat(String sDomain) {
		domain = sDomain;
		bxMediator = new BxMediator();
		bxUserRepository = new BxUserRepository();
		bxObjectRepository = new BxRoomRepository();
	}
	
	public void addActivity(String sUserId, String sRoomId) {
		bxMediator.add(sUserId, sRoomId);
	}
	
	public BxMediator getMediator() {
		return bxMediator;
	}
	
	/**
	 * The order matters: the connection is closed before the user is forgotten, so a connected
	 * user is never left unreachable, and only then is the exit announced.
	 */
	public void removeUser(String sUserId) {
		BxUser bxUser;
		
		if ( (bxUser = getUser(sUserId)) != null && bxUser.getConnection() != null && bxUser.getConnection().isConnected()) {
			bxUser.getConnection().close();
		}
		bxMediator.removeUser(sUserId);
		bxUserRepository.remove(sUserId);
		
		// User id "0" is removed silently with no "onUserExit" broadcast.
		if (!sUserId.equals("0")) {
			sendMessage("onSendMessage", new Object[] {"onUserExit", sUserId} );
		}
	}
	
	/**
	 * Collects ids of users whose connection is null or no longer connected, as an array of String
	 * objects.
	 */
	public Object[] getDisconnectedUsers() {
		Vector<String> oVector = new Vector<String>();
		
		for (String sUserId : bxUserRepository.getKeys()) {
			BxUser bxUser = getUser(sUserId);
			if (bxUser.getConnection() != null && bxUser.getConnection().isConnected()) {
				continue;
			}
			oVector.add(sUserId);
		}
		
		return oVector.toArray();
	}

	/**
	 * The cast holds because each constructor assigns a BxRoomRepository.
	 */
	@Override
	public BxRoomRepository getObjectRepository() {
		return (BxRoomRepository)bxObjectRepository;
	}
	
	/**
	 * The argument must be a BxRoom or the cast throws; a room whose id is already stored replaces
	 * the earlier one.
	 */
	public void addObject(Object oRoom) {
		BxRoom bxRoom = (BxRoom)oRoom;
		bxObjectRepository.put(bxRoom.getId(), bxRoom);
    }
    
    public void removeObject(String sRoomId) {
		bxObjectRepository.remove(sRoomId);
	}
	
	@Override
	public BxRoom getObject(String sRoomId) {
		return (BxRoom)bxObjectRepository.get(sRoomId);
	}
}
