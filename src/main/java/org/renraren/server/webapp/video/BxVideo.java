/*
 * Holds one recorded video: its id, owner, title, date, active flag, duration and size.
 * getFullInfo flattens it into a map for clients and adds file paths derived from the owner and
 * id.
 */
package org.renraren.server.webapp.video;

import java.util.Calendar;
import java.util.HashMap;

public class BxVideo {
private String id;
private String ownerId;
private String title;
private String date;
private Boolean active;
private Long duration;
private Long size;

/**
 * The id is the current time in milliseconds as a decimal string, so two videos created in the
 * same millisecond get the same id. BxVideoRepository.toArray needs ids it can parse as longs.
 * Size stays null.
 */
public BxVideo(String ownerId) {
	Calendar oCalendar = Calendar.getInstance();
	this.id = Long.toString(oCalendar.getTimeInMillis());
	this.ownerId = ownerId;
	this.title = "";
	this.date = "";
	this.active = false;
	this.duration = (long) 0;
}

/**
 * Uses the caller's resource id as is. Title and date start empty, duration starts at 0 and size
 * stays null.
 */
public BxVideo(String ownerId, String sResourceId) {
	this.id = sResourceId;
	this.ownerId = ownerId;
	this.title = "";
	this.date = "";
	this.active = false;
	this.duration = (long) 0;
}

public BxVideo(String id, String ownerId, String title, String date, Boolean active, Long duration) {
	this.id = id;
	this.ownerId = ownerId;
	this.title = title;
	this.date = date;
	this.active = active;
	this.duration = duration;
}

public BxVideo(String id, String ownerId, String title, String date, Boolean active, Long duration, Long size) {
	this.id = id;
	this.ownerId = ownerId;
	this.title = title;
	this.date = date;
	this.active = active;
	this.duration = duration;
	this.size = size;
}

public String getId() {
	return this.id;
}

public String getOwnerId() {
	return this.ownerId;
}

public String getTitle() {
	return this.title;
}

public String getDate() {
	return this.date;
}

public Boolean getActive() {
	return active;
}

public Long getDuration() {
	return this.duration;
}

public Long getSize() {
	return this.size;
}

public void setId(String sId) {
	this.id = sId;
}

public void setActive(Boolean active) {
	this.active = active;
}

public void setTitle(String title) {
	this.title = title;
}

public void setDuration(Long duration) {
	this.duration = duration;
}

public void setSize(Long size) {
	this.size = size;
}

public void setDate(String date) {
	this.date = date;
}

/**
 * Paths come from ownerId and id. For owner "u1" and id "42", stream is "streams/u1/42.flv", thumb
 * is "streams/u1/42_thumb.jpg", and file is "u1/42.flv" with no "streams/" prefix. Null fields
 * such as size are copied into the map as null.
 */
public HashMap<String, Object> getFullInfo() {
	HashMap<String, Object> aResult = new HashMap<String, Object>();
	aResult.put("id",			this.id);
	aResult.put("title",	this.title);
	aResult.put("date",		this.date);
	aResult.put("active",	this.active);
	aResult.put("duration",	this.duration);
	aResult.put("size",		this.size);
	aResult.put("stream",	"streams/" + this.ownerId + "/" + this.id + "." + "flv");
	aResult.put("video",	"streams/" + this.ownerId + "/" + this.id + "." + "mpg");
	aResult.put("image",	"streams/" + this.ownerId + "/" + this.id + "." + "jpg");
	aResult.put("thumb",	"streams/" + this.ownerId + "/" + this.id + "_thumb." + "jpg");
	aResult.put("file",	ownerId + "/" + this.id + "." + "flv");
	return aResult;
	}

}
