/*
 * String constants naming the actions for users entering or leaving a room and for creating,
 * deleting or changing rooms.
 */
package org.renraren.server.webapp.chat;

public interface BxApplicationConfig {

	public static final String ACTION_USER_ROOM_ENTER = "onUserRoomEnter";
	public static final String ACTION_USER_ROOM_EXIT = "onUserRoomExit";
	
	public static final String ACTION_ROOM_CREATE = "onRoomNew";
	public static final String ACTION_ROOM_DELETE = "onRoomDelete";
	public static final String ACTION_ROOM_CHANGE = "onRoomChange";
}
