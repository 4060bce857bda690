/*
 * Represents a connected user together with a personal video repository and at most one transfer
 * in progress. startTransfer creates the current video, and stopTransfer either stores it in the
 * repository or discards it. clearTransfer deletes the files of an unfinished transfer.
 * getTransferId, setTransferId and a saving stopTransfer need a started transfer, because they
 * dereference it.
 */
package org.renraren.server.webapp.video;

import java.util.Calendar;
import java.util.HashMap;

import org.renraren.custom.services.BxFileService;
import org.renraren.custom.user.BxUser;
import org.renraren.server.api.IScope;
import org.renraren.server.api.Red5;
import org.renraren.server.net.rtmp.RTMPConnection;

public class BxVideoUser extends BxUser {
/**
 * Set to STREAMS_DIRECTORY + id + "/", or empty when built with no id.
 */
private String videoDirectory;
private BxVideoRepository repository;
/**
 * Null means no transfer is in progress.
 */
private BxVideo currentVideo = null;

public BxVideoUser() {
	this.videoDirectory = "";
	this.repository = new BxVideoRepository();
}

public BxVideoUser(String id) {
	super(id);
	this.videoDirectory = BxApplicationConfig.STREAMS_DIRECTORY + id + "/";
	this.repository = new BxVideoRepository();
}

public HashMap toArray() {
	return null;
}

public BxVideoUser(String id, RTMPConnection connection) {
	super(id, "", connection);
	this.videoDirectory = BxApplicationConfig.STREAMS_DIRECTORY + id + "/";
	this.repository = new BxVideoRepository();
}

public BxVideoUser(String id, RTMPConnection connection, String sDomain) {
	super(id, sDomain, connection);
	this.videoDirectory = BxApplicationConfig.STREAMS_DIRECTORY + id + "/";
	this.repository = new BxVideoRepository();
}

public BxVideoRepository getRepository() {
	return repository;
}

public void setRepository(BxVideoRepository bxVideoRepository) {
	this.repository = bxVideoRepository;
}

public boolean isTransfer() {
	return (this.currentVideo != null);
}

public String getTransferId() {
	// Throws NullPointerException when no transfer is in progress.
	return this.currentVideo.getId();
}

public void setTransferId(String sId) {
	this.currentVideo.setId(sId);
}

public void clearTransfer() {
	// Does nothing without a transfer. The scope comes from the Red5 connection bound to the
	// current thread, so this must run while handling a connection.
	if (isTransfer() == false) return;
	IScope oScope = Red5.getConnectionLocal().getScope();
	BxFileService.removeFile(oScope, BxApplicationConfig.STREAMS_DIRECTORY + this.id + "/" +(BxApplicationConfig.VIDEO_PLACEHOLDER_1	+ "." + "flv"));
	// For user "u1" and transfer "42" this removes 42.flv, 42.flv.meta, 42.jpg and 42_thumb.jpg
	// under the user's directory, in addition to the placeholder flv.
	String sFilePath = BxApplicationConfig.STREAMS_DIRECTORY + this.id + "/" + getTransferId();
	BxFileService.removeFile(oScope, sFilePath	+ "." + "flv");
	BxFileService.removeFile(oScope, sFilePath	+ "." + "flv"	+ ".meta");
	BxFileService.removeFile(oScope, sFilePath	+ "." + "jpg");
	BxFileService.removeFile(oScope, sFilePath	+ "_thumb." + "jpg");
	this.currentVideo = null;
	}

public String startTransfer() {
	// Replaces any current transfer without deleting its files, so call clearTransfer first if
	// those should go.
	this.currentVideo = new BxVideo(this.id);
	return this.currentVideo.getId();
	}

public String startTransfer(String sResourceId) {
	this.currentVideo = new BxVideo(this.id, sResourceId);
	return this.currentVideo.getId();
	}

/**
 * bSave is unboxed, so null throws NullPointerException. When saving, the date becomes the current
 * milliseconds as a string, and the video is stored under its current id, which setTransferId may
 * have changed. Returns the saved video, or null when discarded; the transfer ends either way.
 */
public BxVideo stopTransfer(Boolean bSave, String sTitle, Long iDuration, Boolean bActive) {
	BxVideo bxVideo = null;
	if (bSave) {
		this.currentVideo.setTitle(sTitle);
		this.currentVideo.setDuration(iDuration);
		this.currentVideo.setActive(bActive);
		this.currentVideo.setDate(Long.toString(Calendar.getInstance().getTimeInMillis()));
		this.repository.put(this.currentVideo.getId(), this.currentVideo);
		bxVideo = this.currentVideo;
	}
	this.currentVideo = null;
	return bxVideo;
	}

/**
 * Same as the overload above, but also records the size, which getFullInfo and serialization then
 * carry.
 */
public BxVideo stopTransfer(Boolean bSave, String sTitle, Long iDuration, Long iSize, Boolean bActive) {
	BxVideo bxVideo = null;
	if (bSave) {
		this.currentVideo.setTitle(sTitle);
		this.currentVideo.setDuration(iDuration);
		this.currentVideo.setSize(iSize);
		this.currentVideo.setActive(bActive);
		this.currentVideo.setDate(Long.toString(Calendar.getInstance().getTimeInMillis()));
		this.repository.put(this.currentVideo.getId(), this.currentVideo);
		bxVideo = this.currentVideo;
	}
	this.currentVideo = null;
	return bxVideo;
	}


public boolean hasVideo() {
	return this.repository.getSize() > 0;
	}

public BxVideo getVideo(String sId) {
	return this.repository.get(sId);
}

public void removeVideo(String sId) {
	this.repository.remove(sId);
}

/**
 * Delegates to the repository's toArray, so every stored id must be a numeric string.
 */
public HashMap<String, HashMap> getVideoList() {
	return this.repository.toArray();
	}
	
public String getVideoDirectory() {
	return this.videoDirectory;
}

}
