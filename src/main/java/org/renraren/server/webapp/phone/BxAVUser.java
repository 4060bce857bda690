/*
 * A BxUser subtype that adds two boolean flags, read through isAudio and isVideo, and a
 * description of any type. Each constructor passes the id, a domain (empty or given) and the RTMP
 * connection on to the BxUser constructor.
 */
package org.renraren.server.webapp.phone;

import java.util.HashMap;

import org.renraren.custom.user.BxUser;
import org.renraren.server.net.rtmp.RTMPConnection;

public class BxAVUser extends BxUser {
	protected boolean bAudio;
	protected boolean bVideo;
	protected Object description;

	public BxAVUser() {}

	public BxAVUser(String sId) {
		super(sId);
	}



	public BxAVUser(String sId, RTMPConnection oConnection) {
		super(sId, "", oConnection);
	}

	/**
	 * The domain comes last here but second in the super call, so the arguments are reordered.
	 */
	public BxAVUser(String sId, RTMPConnection oConnection, String sDomain) {
		super(sId, sDomain, oConnection);
	}

	public boolean isVideo() {
		return bVideo;
	}

	public void setVideo(boolean video) {
		bVideo = video;
	}

	public boolean isAudio() {
		return bAudio;
	}

	public void setAudio(boolean audio) {
		bAudio = audio;
	}

	public void setDescription(Object description) {
		this.description = description;
	}

	public Object getDescription() {
		return description;
	}

	public HashMap toArray() {
		return null;
	}
}
