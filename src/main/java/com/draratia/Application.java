/*
 * Serves clients of a media server application: it logs connection and room events, sends a client
 * that joins a room named "join" into a room created just for it, and stops and closes a room's
 * broadcast streams when a client leaves. It also exposes user and exercise calls that hand
 * straight to UserFunctions and ExerciseFunctions, both built on one DataAccess. Those calls and
 * connect are synchronized on the instance, and connect reconnects the database before each new
 * client. Stream recording requests go to a ClientStreamFunctions registered under the service
 * name "clientStream".
 */
package com.draratia;

import com.draratia.data.ClientStreamFunctions;
import com.draratia.data.DataAccess;
import com.draratia.data.ExerciseFunctions;
import com.draratia.data.UserFunctions;
import com.draratia.flex.remotes.CustomizationOptions;
import com.draratia.flex.remotes.ExerciseSpecifics;
import com.draratia.flex.remotes.ExerciseWordScore;
import com.draratia.flex.remotes.ExerciseWordSpecifics;
import com.draratia.flex.remotes.User;

import java.util.ArrayList;
import java.util.logging.Level;

import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.stream.ClientBroadcastStream;

public class Application extends ApplicationAdapter {
	
	/**
	 * The single database access object that the user and exercise helpers share and that connect
	 * reconnects.
	 */
	private DataAccess fDataAccess;
	private UserFunctions fUserFunctions;
	private ExerciseFunctions fExerciseFunctions;
	private ClientStreamFunctions fClientStreamFunctions;
	
	public Application() {
		fDataAccess = new DataAccess("ssi_data", "localhost", 3306, "ssi_rtf", "DB_PASSWORD");
		
		// Both helpers are given the same DataAccess instance.
		fUserFunctions = new UserFunctions(fDataAccess);
		fExerciseFunctions = new ExerciseFunctions(fDataAccess);
		
		// clients call begin/stop recording as clientStream.beginStreamRecording / clientStream.stopStreamRecording
		fClientStreamFunctions = new ClientStreamFunctions();
		// The handler gets its application reference before registration makes it reachable by
		// clients.
		fClientStreamFunctions.setApplication(this);
		registerServiceHandler("clientStream", fClientStreamFunctions);
	}
	
	@Override
	public synchronized boolean connect(IConnection conn, IScope scope, Object[] params) {
		//ensure that db connection is still live
		fDataAccess._reconnectDB();

		Utility.log(Level.INFO, "New client connection. ID: " + conn.getClient().getId() + " Addr: " + conn.getRemoteAddress());

		return super.connect(conn, scope, params);
	}
	
	@Override
	public synchronized void disconnect(IConnection conn, IScope scope) {
		Utility.log(Level.INFO, "Client disconnecting. ID: " + conn.getClient().getId() + " Addr: " + conn.getRemoteAddress());
		super.disconnect(conn, scope);
	}
	
	@Override
	public boolean appJoin(IClient client, IScope app) {
		Utility.log(Level.INFO, "Client joined. ID: " + client.getId());
		return super.appJoin(client, app);
	}
	
	@Override
	public void appLeave(IClient client, IScope app) {
		Utility.log(Level.INFO, "Client left. ID: " + client.getId());
		super.appLeave(client, app);
	}
	
	@Override
	public boolean roomJoin(IClient client, IScope room) {
		Utility.log(Level.INFO, "Client [" + client.getId() + "] joining room: " + room.getName());

		String incRoomName = room.getName();
		// The dynamic room name is the client ID followed by its creation time as text, so an ID
		// of "12" created at 1700 gives "121700".
		String clientRoomName = client.getId() + client.getCreationTime();

		// The redirect happens only when the requested room is "join", in any letter case, and
		// createChildScope reports success; any other name, or a false result, joins the room as
		// requested.
		if ((incRoomName.equalsIgnoreCase("join")) && room.getParent().createChildScope(clientRoomName)) {
			IScope clientScope = room.getParent().getScope(clientRoomName);
			Utility.log(Level.INFO, "Client [" + client.getId() + "] pushed to dynamic room: " + clientRoomName);
			
			// The client joins the new per-client scope in place of the "join" room it asked for.
			return super.roomJoin(client, clientScope);
		} else {
			return super.roomJoin(client, room);
		}
	}
	
	@Override
	public void roomLeave(IClient client, IScope room) {
		Utility.log(Level.INFO, "Client [" + client.getId() + "] left room: " + room.getName());

		//stop any remaining recording sessions now we're leaving
		String[] streamNames = getBroadcastStreamNames(room).toArray(new String[0]);
		// The names are copied into an array before the loop, so it walks a fixed snapshot while
		// streams are closed. Every broadcast stream in the room is handled, not only the leaving
		// client's.
		for (String itemName : streamNames) {
			// Each stream is assumed to be a ClientBroadcastStream; any other type throws
			// ClassCastException here.
			ClientBroadcastStream tmpStream = (ClientBroadcastStream) getBroadcastStream(room, itemName);
			// Recording is stopped before the stream is closed.
			if (tmpStream.isRecording()) {
				tmpStream.stopRecording();
			}
			// Each stream is closed whether or not it was recording.
			tmpStream.close();
		}
		
		// Streams are handled first, then the adapter completes the leave.
		super.roomLeave(client, room);
	}

	// public api calls (one at a time: they share the prepared statements)
	
	public synchronized ArrayList<User> getAllUsers() {
		Utility.log(Level.INFO, "Retrieving all user details");
		return fUserFunctions.getAllUsers();
	}
	
	public synchronized User addUser(User usr) {
		Utility.log(Level.INFO, "Adding new user: " + usr.getUsername());
		return fUserFunctions.addUser(usr);
	}

	public synchronized boolean updateUser(User usr) {
		Utility.log(Level.INFO, "Updating user details: " + usr.getUsername());
		return fUserFunctions.updateUser(usr);
	}
	
	public synchronized boolean updateUserPassword(User usr) {
		Utility.log(Level.INFO, "Updating user password: " + usr.getUsername());
		return fUserFunctions.updateUserPassword(usr);
	}
	
	public synchronized boolean deleteUser(User usr) {
		Utility.log(Level.INFO, "Deleting user details: " + usr.getUsername());
		return fUserFunctions.deleteUser(usr);
	}
	
	public synchronized boolean canDeleteUser(User usr) {
		Utility.log(Level.INFO, "Can remove user check: " + usr.getUsername());
		return fUserFunctions.canDeleteUser(usr);
	}
	
	/**
	 * The result is whatever getUserByLoginDetails returns for the pair; only the username is
	 * logged.
	 */
	public synchronized User doLogin(String Username, String Password) {
		Utility.log(Level.INFO, "User login attempt: " + Username);
		return fUserFunctions.getUserByLoginDetails(Username, Password);
	}
	
	public synchronized CustomizationOptions loadCustomizationOptions(User usr) {
		Utility.log(Level.INFO, "Retrieving user customization settings: " + usr.getUsername());
		return fUserFunctions.loadCustomizationOptions(usr);
	}
	
	/**
	 * Nothing is returned, so callers get no sign of whether the save succeeded.
	 */
	public synchronized void saveCustomizationOptions(User usr, CustomizationOptions Options) {
		Utility.log(Level.INFO, "Saving user customization settings: " + usr.getUsername());
		fUserFunctions.saveCustomizationOptions(usr, Options);
	}

	public synchronized ArrayList<ExerciseSpecifics> getAllExercises() {
		Utility.log(Level.INFO, "Retrieving all exercise details");
		return fExerciseFunctions.getAllExercises();
	}

	public synchronized ArrayList<ExerciseWordSpecifics> getExerciseWords(int ExerciseID) {
		Utility.log(Level.INFO, "Retrieving exercise word details: " + ExerciseID);
		return fExerciseFunctions.getExerciseWords(ExerciseID);
	}	

	/**
	 * The log records the word and user IDs from the score, not a username.
	 */
	public synchronized void submitWordScore(ExerciseWordScore score) {
		Utility.log(Level.INFO, "Saving exercise word score WordID: " + score.getExerciseWordID() + " userid: " + score.getUserID());
		fUserFunctions.submitWordScore(score);
	}

	/**
	 * Like every call in this group, it holds the instance lock, so it waits for any other call
	 * that is running.
	 */
	public synchronized ArrayList<ExerciseWordScore> getUserWordScores(User usr) {
		Utility.log(Level.INFO, "Retrieving user word scores: " + usr.getUsername());
		return fUserFunctions.getUserWordScores(usr);
	}
	
}
