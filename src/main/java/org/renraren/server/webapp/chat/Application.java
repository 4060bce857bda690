/*
 * Keeps one chat per site domain. A chat is created on the first accepted connection, or at start
 * with rooms fetched from the domain's XML interface. Clients call the public methods with a
 * domain; each method looks the chat up in bxChatRepository and does nothing, or returns null or
 * false, when the domain has none. Room membership lives in the chat's mediator, and each change
 * is pushed to other users as an "onSendMessage" call whose first argument names the action. A
 * connection must pass the BMS free-only rule and the domain list before its user is added, and
 * leave drops the user once its connection is closed.
 */
package org.renraren.server.webapp.chat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.renraren.custom.services.BxBmsService;
import org.renraren.custom.services.BxClientService;
import org.renraren.custom.services.BxDomainService;
import org.renraren.custom.services.BxRequestService;
import org.renraren.custom.user.BxUser;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.net.rtmp.RTMPConnection;

public class Application extends ApplicationAdapter {
	
	/**
	 * Switches most log lines on or off; the notification in requestRooms prints either way.
	 */
	private static boolean bPrintLog = true;
	/**
	 * Cached global value, where "" means not fetched yet. A failed fetch also returns "", so the
	 * value is fetched again on the next BMS connection. When it is "true", connect refuses
	 * clients that declare themselves "paid".
	 */
	private static String bFreeOnly = "";
	
	/**
	 * One chat per domain, keyed by the domain name.
	 */
	private BxChatRepository bxChatRepository;
	
	public Application() {
		if (bPrintLog) {
			System.out.println("\n\n[RAY notification - Chat.init] Application chat was started ");
		}
		
		bxChatRepository = new BxChatRepository();
	}
	
	/**
	 * null tells the caller the domain has no chat; otherwise the user repository builds the map.
	 */
	public HashMap getUsers(String sDomain) {
		if (bxChatRepository.exists(sDomain)) {
			BxChat bxChat = bxChatRepository.get(sDomain);
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.getUsers] Requested users' list from " + sDomain + " domain.");
			}
			return bxChat.getUserRepository().toArray();
		}
		return null;
	}
	
	public HashMap getRooms(String sDomain) {
		if (bxChatRepository.exists(sDomain)) {
			BxChat bxChat = bxChatRepository.get(sDomain);
			// Each value is cast to a HashMap below, so every room entry must be a map before the
			// "in" fields can be added to it.
			HashMap<String, Object> aResults = bxChat.getObjectRepository().toArray();
			
			// An explicit iterator lets rooms be dropped from the result while it is being walked.
			Iterator iterator = aResults.keySet().iterator();
			while (iterator.hasNext()) {
				String sRoomId = (String)iterator.next();
			
				// Element 0 holds the comma-separated ids of the users in the room, element 1 the
				// seconds each has spent there. For example, a user who entered 30 s ago and
				// another who entered 5 s ago give "a,b" and "30,5".
				String[] aRoomUsers = bxChat.getMediator().getUsersByObject(sRoomId);
    			// A temporary room with nobody in it is dropped from the result and deleted from
    			// the chat, and deleteRoom tells every user. Other rooms get the "in" and "inTime"
    			// fields.
    			if(bxChat.getObject(sRoomId).isTemp() && aRoomUsers[0].equals("")) {
    				iterator.remove();
    				deleteRoom(sDomain, sRoomId);
    			}
    			else {
	    			( (HashMap)aResults.get(sRoomId) ).put("in", aRoomUsers[0]);
	    			( (HashMap)aResults.get(sRoomId) ).put("inTime", aRoomUsers[1]);
    			}
			}
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.getRooms] Requested rooms' list from " + sDomain + " domain.");
			}
			return aResults;
		}
		return null;
	}
	
	/**
	 * Only sRspId gets the message; its onSendMessage receives the requested method name and the
	 * message as two arguments.
	 */
	public void sendMessageToMember(String sDomain, String sSndId, String sRspId, String sMethod, Object oMsg) {
		if (bxChatRepository.exists(sDomain)) {
			BxChat bxChat = bxChatRepository.get(sDomain);
			bxChat.getUserRepository().sendMessage("onSendMessage", new Object[] {sMethod, oMsg}, sRspId, true);
		}
	}
	
	/**
	 * Everyone in the domain's chat except the sender gets the message.
	 */
	public void sendMessageToOthers(String sDomain, String sSndId, String sMethod, Object oMsg) {
		if (bxChatRepository.exists(sDomain)) {
			BxChat bxChat = bxChatRepository.get(sDomain);
			bxChat.getUserRepository().sendMessage("onSendMessage", new Object[] {sMethod, oMsg}, sSndId, false);
		}
	}
	
	public void sendMessageToRoom(String sDomain, String sRoomId, String sSndId, String sMethod, Object oMsg) {
		if (bxChatRepository.exists(sDomain)) {
			BxChat bxChat = bxChatRepository.get(sDomain);
			// A room with no users gives a single empty id here.
			String[] aUserIds = bxChat.getMediator().getUsersByObject(sRoomId)[0].split(",");
			// The message goes to each member one at a time, skipping the sender, so users outside
			// the room get nothing.
			for (String sUserId : aUserIds) {
				if (!sUserId.equals(sSndId)) {
					bxChat.getUserRepository().sendMessage("onSendMessage", new Object[] {sMethod, oMsg}, sUserId, true);
				}
			}
		}
	}
	
	public void updateUser(String sDomain, String sId, Object oDescription) {
		if (bxChatRepository.exists(sDomain)) {
			BxChat bxChat = bxChatRepository.get(sDomain);
			((BxChatUser)bxChat.getUser(sId)).setDescription(oDescription);
		}
	}
	
	/* Rooms */
	
	/**
	 * Create and add room to server.
	 * @return true if the room was created
	 */
	public boolean addRoom(String sDomain, String sTemp, String sRoomId, String sOwnerId, String sTitle, String sDescription, String sPassword) {
        // Both flags arrive as strings. Boolean.parseBoolean turns anything other than "true" (in
        // any case) into false, so sPassword only says whether the room has a password.
        if (bxChatRepository.exists(sDomain)) {
        	BxChat bxChat = bxChatRepository.get(sDomain);
        	BxRoom bxRoom;
	        bxChat.addObject( bxRoom = new BxRoom(Boolean.parseBoolean(sTemp), sRoomId, sOwnerId, Boolean.parseBoolean(sPassword), sTitle, sDescription) );
			// The owner is not notified; every other user gets the room's toArray under
			// ACTION_ROOM_CREATE.
			bxChat.getUserRepository().sendMessage("onSendMessage", new Object[] {BxApplicationConfig.ACTION_ROOM_CREATE, bxRoom.toArray()}, sOwnerId, false);
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.addRoom] Room(" + sRoomId + ") was created successfully.");
			}
			return true;
	    }
		return false;
	}
	
	/**
	 * Older signature without the temp flag: the room is always made non-temporary.
	 */
	public boolean addRoom(String sDomain, String sRoomId, String sOwnerId, String sTitle, String sDescription, String sPassword) {
		return addRoom(sDomain, "false", sRoomId, sOwnerId, sTitle, sDescription, sPassword);
	}
	
	/**
	 * Returns false for an unknown domain or room; the password is again only a true/false flag.
	 */
	public boolean editRoom(String sDomain, String sRoomId, String sTitle, String sDescription, String sPassword) {
        BxRoom bxRoom;
        if (bxChatRepository.exists(sDomain)) {
        	BxChat bxChat = bxChatRepository.get(sDomain);
	        if (!bxChat.isObject(sRoomId)) {
				return false;
	        }
			( bxRoom = bxChat.getObject(sRoomId) ).update(Boolean.parseBoolean(sPassword), sTitle, sDescription);
			// Unlike creation, every user gets the new room data, the editor included.
			bxChat.getUserRepository().sendMessage("onSendMessage", new Object[] {BxApplicationConfig.ACTION_ROOM_CHANGE, bxRoom.toArray()} );
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.editRoom] Room(" + sRoomId + ") was changed successfully.");
			}
			return true;
	    }
		return false;
	}
	
	public boolean deleteRoom(String sDomain, String sRoomId) {
        if (bxChatRepository.exists(sDomain)) {
        	BxChat bxChat = bxChatRepository.get(sDomain);
	        if (!bxChat.isObject(sRoomId)) {
				return false;
	        }
	        // A room that still has users in the mediator is kept, and false is returned.
	        if (bxChat.getMediator().isObjectActive(sRoomId)) {
	        	return false;
	        }
			bxChat.removeObject(sRoomId);
			// Every user, the caller included, is told the id of the deleted room.
			bxChat.getUserRepository().sendMessage("onSendMessage", new Object[] {BxApplicationConfig.ACTION_ROOM_DELETE, sRoomId} );
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.deleteRoom] Room(" + sRoomId + ") was removed successfully.");
			}
			return true;
	    }
		return false;
	}
	
	/**
	 * Adds the user to the room.
	 * @return true on successful joining
	 */
	public boolean joinRoom(String sDomain, String sRoomId, String sUserId) {
        if (bxChatRepository.exists(sDomain)) {
        	BxChat bxChat = bxChatRepository.get(sDomain);
	        if (!bxChat.isObject(sRoomId)) {
				return false;
	        }
	        // Membership is recorded in the mediator, which getRooms and sendMessageToRoom read.
	        bxChat.getMediator().add(sUserId, sRoomId);
	        // Everyone except the joining user is told; the action carries the room id and the
	        // user id.
	        bxChat.sendMessage("onSendMessage", new Object[] {BxApplicationConfig.ACTION_USER_ROOM_ENTER, sRoomId, sUserId}, sUserId, false);
	        if (bPrintLog) {
	        	System.out.println("[RAY notification - Chat.joinRoom] User(" + sUserId + ") joined the room " + sRoomId + " on " + sDomain + " domain.");
	        }
	        return true;
	    }
		return false;
	}
	
	/**
	 * Removes the user from the room.
	 * @return true on successful leaving
	 */
	public boolean leaveRoom(String sDomain, String sRoomId, String sUserId) {
        if (bxChatRepository.exists(sDomain)) {
        	BxChat bxChat = bxChatRepository.get(sDomain);
	        if (!bxChat.isObject(sRoomId)) {
				return false;
	        }
	        // The result is true whenever the domain and room exist, whether or not the user was
	        // in the room, and the others are told in both cases.
	        bxChat.getMediator().remove(sUserId, sRoomId);
	        bxChat.sendMessage("onSendMessage", new Object[] {BxApplicationConfig.ACTION_USER_ROOM_EXIT, sRoomId, sUserId}, sUserId, false);
	        if (bPrintLog) {
	        	System.out.println("[RAY notification - Chat.leaveRoom] User(" + sUserId + ") left the room " + sRoomId + " on " + sDomain + " domain.");
	        }
	        return true;
	    }
		return false;
	}
	
	/**
	 * With a domain, only that domain's rooms are loaded; a domain not in the settings gives a
	 * null URL, which requestRooms rejects. With null or "", every configured domain is loaded in
	 * turn.
	 */
	public void onApplicationStart(String sRequestedDomain) {
		HashMap<String, String> aDomains = BxDomainService.getDomains(this).toArray();
		if ( sRequestedDomain != null && !sRequestedDomain.equals("") ) {
			requestRooms(sRequestedDomain, aDomains.get(sRequestedDomain));
		}
		else {
			for (String sDomain : aDomains.keySet()) {
				requestRooms(sDomain, aDomains.get(sDomain));
			}
		}
	}
	
    @Override
    public boolean appStart(IScope app) {
    	// Loads the rooms of every configured domain at start; the start itself never fails.
    	onApplicationStart(null);
        return true;
    } 
	
	/*
	 * Chat connection.
	 */
	@Override
	public boolean connect(IConnection conn, IScope scope, Object[] params) {
		// params must hold at least the domain, the user id and the user's description, in that
		// order; an optional fourth string gives the client type.
		String sDomain = (String)params[0];
		String sId = (String)params[1];
		Object oDescription = params[2];
		
		if (bPrintLog) {
			System.out.println("\n\n[RAY notification - Chat.connect] Try to connect from:" + sDomain );
		}
		
		// The free-only rule applies only to BMS domains, and the global value is fetched from the
		// BMS until it first comes back non-empty.
		if (BxBmsService.isBMS(sDomain)) {
			if (bFreeOnly.equals("")) {
				bFreeOnly = BxRequestService.getGlobalValue("bFreeOnly");
			}
			if (bFreeOnly.equals("true")) {
				// Without a fourth parameter the client counts as "admin" and is let through.
				String sType = params.length == 4 ? (String)params[3]: "admin";
				if (sType.equals("paid")) {
					return false;
				}
			}
		}
		
		// This check comes after the BMS rule, so an unlisted domain is refused even when it is a
		// BMS domain.
		if (!BxDomainService.checkDomain(sDomain)) {
			return false;
		}
		
		// Id "0" only changes the log output.
		if (sId.equals("0") && bPrintLog) {
			System.out.println("[RAY notification - Chat.connect] Admin connects");
		}
		
		BxChat bxChat;
		// The domain's first accepted connection creates its chat, unless requestRooms already
		// created it.
		if (bxChatRepository.exists(sDomain)) {
			bxChat = bxChatRepository.get(sDomain);
		}
		else {
			bxChat = new BxChat(sDomain);
			bxChatRepository.put(sDomain, bxChat);
		}
		
		/* Cleanup disconnected users */
		Object[] aUserIds = bxChat.getDisconnectedUsers();
		// Users listed by getDisconnectedUsers are removed before the id lookup below.
		for (Object oUserId : aUserIds) {
			bxChat.removeUser((String)oUserId);
		}
		
		BxChatUser bxUser = (BxChatUser) bxChat.getUser(sId);
    	// Only one open connection is allowed per user id: a second, different connection for an
    	// id whose connection is still open is refused.
    	if (bxUser != null && bxUser.getConnection() != null && bxUser.getConnection().isConnected() && bxUser.getConnection() != conn) {
    		return false;
    	}
    	
    	/* Creating a new user */
		if(bxUser == null) {
			// A known user is kept as it is; only an unknown id gets a new user bound to this
			// connection.
			bxUser = new BxChatUser(sId, sDomain, (RTMPConnection)conn, oDescription);
			bxChat.addUser(bxUser);
			// The count already includes the new user, so others are told only when there is at
			// least one of them.
			if(bxChat.getUserRepository().getSize() > 1) {
				bxChat.sendMessage("onSendMessage", new Object[] {"onUserEnter", oDescription}, sId, false);
			}
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.connect] User(" + sId + ") connected to chat on " + sDomain + " .");
			}
		}
		// The adapter decides the final result, after the user has already been registered.
		return super.connect(conn, scope, params);
	}
	
	@Override
	public boolean join(IClient oClient, IScope oScope) {
		// The BMS is told of the connection only when the adapter accepts the join; the domain
		// comes from the calling connection's "userDomain" attribute.
		if (!super.join(oClient, oScope))
			return false;
		
		BxBmsService.updateConnections(BxClientService.getDomain());
		
		return true;
	}

	@Override
    public void appDisconnect(IConnection oConnection) {
    	// The BMS is told before the adapter handles the disconnection.
    	BxBmsService.updateBandwidth(BxClientService.getDomain());
    	super.appDisconnect(oConnection);
    }

    @Override
	public void leave(IClient client, IScope scope) {
    	// The id and domain come from the client attributes stored when the user was created.
    	String sUserId = (String) client.getAttribute("userId");
    	String sUserDomain = (String)client.getAttribute("userDomain");
    	
    	if (!bxChatRepository.exists(sUserDomain)) {
    		if (bPrintLog) {
    			System.out.println("[RAY error - Chat.leave] Cannot find user repository for " + sUserDomain + ".");
    		}
    		return;
    	}
    	BxChat bxChat = bxChatRepository.get(sUserDomain);
    	
    	BxUser bxUser;
    	// The user is removed only when its connection is no longer open, and the adapter's leave
    	// is called only in that case.
    	if ((bxUser = bxChat.getUser(sUserId)) != null && !bxUser.isConnected()) {
    		bxChat.removeUser(sUserId);
			if (bPrintLog) {
				System.out.println("[RAY notification - Chat.leave] User(" + sUserId + ") left the chat on " + sUserDomain);
			}
			super.leave(client, scope);
    	}
	}
	
	private boolean requestRooms(String sDomain, String sRayXmlUrl) {
		// "localhost" domains and domains with no URL are never fetched.
		if (sDomain.equals("localhost") || sRayXmlUrl == null || sRayXmlUrl.equals(""))
			return false;
		
		// The request is the URL plus "?module=", the application's name and "&action=getRooms". A
		// failure or any answer other than 200 gives null, which leaves the chat unchanged.
		InputStream input = BxRequestService.getResponse(sRayXmlUrl + "?module=" + this.getName() + "&action=getRooms");
		if (input == null)
			return false;
		
		// An existing chat has its rooms replaced by the fetched list; otherwise a chat is made
		// with the no-argument constructor and stored under the domain.
		if (bxChatRepository.exists(sDomain)) {
			(bxChatRepository.get(sDomain)).getObjectRepository().set(BxXmlParser.getRooms(input));
		}
		else {
			BxChat bxChat = new BxChat();
			bxChat.getObjectRepository().set(BxXmlParser.getRooms(input));
			bxChatRepository.put(sDomain, bxChat);
		}
						
		System.out.println("[RAY notification - Chat.requestRooms] got info from: " + sDomain);
		
		return true;
	}
	
}
