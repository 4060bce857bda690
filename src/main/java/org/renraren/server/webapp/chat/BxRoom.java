/*
 * A chat room's id, owner, password flag, title and description, plus whether it is temporary.
 * Rooms are serialized for clients through toArray.
 */
package org.renraren.server.webapp.chat;

import java.util.HashMap;

public class BxRoom {

	/**
	 * Left false by the no-argument and five-argument constructors, so only the six-argument
	 * constructor can create a temporary room.
	 */
	private boolean temp;
	private String id, owner;
	private boolean password;
	private String title, description;
	
	public BxRoom() {
		id = "";
		owner = "";
		password = false;
		title = "default";
		description = "default room";
	}
	
	public BxRoom(String id, String owner, boolean password, String title, String description) {
		this.temp = false;
		this.id = id;
		this.owner = owner;
		this.password = password;
		this.title = title;
		this.description = description;
		System.out.println("!!!Room created - " + title + " constant");
	}
	
	public BxRoom(boolean temp, String id, String owner, boolean password, String title, String description) {
		this.temp = temp;
		this.id = id;
		this.owner = owner;
		this.password = password;
		this.title = title;
		this.description = description;
		System.out.println("!!!Room created - " + title + " temp - " + temp);
	}
	
	public boolean isTemp() {
		return this.temp;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Only the password flag, title and description change; id, owner and temp stay fixed.
	 */
	public void update(boolean bPassword, String sTitle, String sDescription) {
		password = bPassword;
		title = sTitle;
		description = sDescription;
	}
	
	@Override
	public String toString() {
		return "An instance of BxRoom. id = " + id + ", owner = " + owner + ", password = " + password + ", title = " + title + ", description = " + description;
	}
	
	/**
	 * Booleans become strings and the description goes under "desc"; for example, a temporary room
	 * with id "7" yields temp "true", id "7" and password "false".
	 */
	public HashMap<String, Object> toArray() {
		HashMap<String, Object> room = new HashMap<String, Object> ();
		room.put("temp", Boolean.toString(temp));
		room.put("id", id);
		room.put("owner", owner);
		room.put("password", Boolean.toString(password));
		room.put("title", title);
		room.put("desc", description);
		return room;
	}
}
