/*
 * Stores and manages recorded videos per user on the streaming server. connect registers a user in
 * bxVideoManager, loads or creates the user's stream folder and saved video list, and records a
 * descriptor with nick and profile. leave unloads the user and deletes the folder of a user
 * without videos. A recording follows either init then save with a given id, or createResource,
 * flushResource and saveResource around a placeholder file. Each change to a video list or to the
 * per-user active and non-active counters is written back at once, to the user's VIDEOS_FILE and
 * the shared DESCRIPTORS_FILE, which the query methods also read.
 */
package org.renraren.server.webapp.video;

import static org.renraren.server.webapp.video.BxApplicationConfig.*;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.renraren.custom.BxObject;
import org.renraren.custom.services.BxBmsService;
import org.renraren.custom.services.BxDomainService;
import org.renraren.custom.services.BxFileService;
import org.renraren.custom.services.BxRequestService;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.api.Red5;
import org.renraren.server.net.rtmp.RTMPConnection;

public class Application extends ApplicationAdapter {
  private static boolean bPrintLog = true;
  /**
   * Empty until a BMS-domain connect fetches the global "bFreeOnly" value; being static, one
   * fetched value serves every instance.
   */
  private static String bFreeOnly = "";
  /**
   * Holds the loaded users and the descriptor repository of all known users; most methods below
   * read or change it.
   */
  private BxVideoManager bxVideoManager;

  Application() {
    bxVideoManager = new BxVideoManager();
    if (bPrintLog)
      System.out.println("\n\n[RAY notification - Video.init] Application Video was started");
  }

  /**
   * Accepts a name usable as one path component: no slash or backslash, and not "." or "..". Null
   * passes. Example: "u42" passes, while "../x" and "a/b" fail.
   */
  private static boolean isPathSegment( String sName ) {
    return sName == null
      || ( sName.indexOf('/') < 0 && sName.indexOf('\\') < 0
           && !sName.equals(".") && !sName.equals("..") );
  }

  private static void checkPathSegment( String sName ) {
    if ( !isPathSegment(sName) )
      throw new IllegalArgumentException("Invalid identifier: " + sName);
  }

  // A user's videos are approved or removed by that user or by an admin connection (which has no user id)
  private static void checkRights( String sUserId ) {
    IConnection oConnection = Red5.getConnectionLocal();
    // With no connection on the current thread, or a caller without a "userId" attribute, sCaller
    // is null and the check passes.
    Object sCaller = ( oConnection != null ) ? oConnection.getClient().getAttribute("userId") : null;
    if ( sCaller != null && !sCaller.equals(sUserId) )
      throw new SecurityException("Not allowed for user: " + sUserId);
  }

  public HashMap<String, String> init( String sUserId ) {
    checkPathSegment(sUserId);

    // The manager must already hold this user, as it does after connect; the returned id also
    // names the stream file inside the user's folder.
    String sVideoId = bxVideoManager.getUser(sUserId)
      .startTransfer();

    // Result
    HashMap<String, String> aResult = new HashMap<String, String>();
    aResult.put("id",   sVideoId);
    // "file" is the stream path relative to STREAMS_DIRECTORY; for example, user "u1" and id "v7"
    // give "u1/v7".
    aResult.put("file", sUserId + "/" + sVideoId);

    return aResult;
  }

  /**
   * Cancels an init-style recording: the transfer is stopped without saving, and the stream file
   * named by sVideoId is deleted.
   */
  public void clear( String sUserId, String sVideoId ) {
    checkPathSegment(sUserId);
    checkPathSegment(sVideoId);
    // Stop transfer
    bxVideoManager.getUser(sUserId)
      .stopTransfer( false, "", 0l, false);

    // Remove files
    BxFileService.removeFile( getScope(),
        STREAMS_DIRECTORY + sUserId + "/" + sVideoId + ".flv"
    );
  }

  public HashMap<String, Object> save( String sUserId, String sVideoId,
                                       String sTitle, Boolean bActive
  ) {
    checkPathSegment(sUserId);
    checkPathSegment(sVideoId);
    // Move temporary video
    String sFilePath = STREAMS_DIRECTORY + sUserId + "/";
    // Every derived file (processed stream, image, thumbnail, video) is written into this user
    // folder, next to the recording.
    String sVideoFile = sFilePath + sVideoId + ".flv";
    // The recording is renamed to temp.flv first, so processVideo can read it and write its result
    // back under sVideoId.flv; the image, thumbnail and video steps then work on that processed
    // file.
    String sTempFile = sFilePath + "temp.flv";

    // Rename
    BxFileService.renameFile(
      getScope(), sVideoFile, sTempFile
    );
    // Postproces video
    BxFileService.processVideo(
      getScope(), sFilePath, "temp.flv",
                  sVideoId + ".flv"
    );
    // Create image
    BxFileService.createImage(
      getScope(), sFilePath, sVideoId + ".flv"
    );
    // Create thumbnail
    BxFileService.createThumbnail(
      getScope(), sFilePath, sVideoId + ".flv"
    );
    // Create video
    BxFileService.createVideo(
      getScope(), sFilePath, sVideoId + ".flv"
    );
    // Get duration
    Long iDuration = BxFileService.getDuration(
      getScope(), STREAMS_DIRECTORY + sUserId + "/" + sVideoId
                  + ".flv"
    );
    // Save video descriptor
    BxVideoUser bxUser = bxVideoManager.getUser(sUserId);
    // Duration and size are measured on the processed file and passed to stopTransfer, which
    // returns the saved video with its title and active flag.
    BxVideo bxVideo = bxUser.stopTransfer( true, sTitle, iDuration,
      BxFileService.getSize( getScope(), sFilePath + sVideoId + ".flv" ), bActive );
    // Written to the user's own VIDEOS_FILE; the branch below then adds one to the matching
    // counter in the descriptor.
    bxUser.getRepository().serializeObject(
      this, STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
    );
    // Save user counter
    if ( bxVideo.getActive() )
      bxVideoManager.getObject(sUserId).addActive();
    else
      bxVideoManager.getObject(sUserId).addNonActive();
    // Save config for all users
    bxVideoManager.getObjectRepository()
      .serializeObject( this, STREAMS_DIRECTORY + DESCRIPTORS_FILE );

    return bxVideo.getFullInfo();
  }

  public void remove( String sUserId, String sVideoId ) {
    checkPathSegment(sUserId);
    checkPathSegment(sVideoId);
    checkRights(sUserId);
    BxVideoUser bxUser;

    // A user not loaded through connect is rebuilt from the saved list in their folder; on an
    // IOException the error is only printed, and the new user keeps the repository it was created
    // with.
    if ( bxVideoManager.isUser(sUserId) ) {
      bxUser = bxVideoManager.getUser(sUserId);
    }
    else {
      bxUser = new BxVideoUser(sUserId);
      
      try {
        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE )
                                    .getFile().getAbsolutePath();
        bxUser.setRepository( ( BxVideoRepository )BxObject.deserializeObject(
          this, sSrcFile
        ) );
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Remove video

    Boolean bActive = bxUser.getVideo(sVideoId).getActive();
    // The active flag was read just above, before the video leaves the list, because it decides
    // which counter is decremented below.
    bxUser.removeVideo(sVideoId);
    // Save config
    bxUser.getRepository().serializeObject(
      this, STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
    );
    // Remove video files
    for ( String sSuffix : new String[] { ".flv", ".mpg", ".flv.meta", ".jpg", "_thumb.jpg" } )
      BxFileService.removeFile( getScope(), STREAMS_DIRECTORY + sUserId + "/" + sVideoId + sSuffix );
    // Save user counter
    if (bActive)
       bxVideoManager.getObject(sUserId).removeActive();
    else
      bxVideoManager.getObject(sUserId).removeNonActive();
    // Save config for all users
    bxVideoManager.getObjectRepository().serializeObject(
      this, STREAMS_DIRECTORY + DESCRIPTORS_FILE
    );
  }

  public void approve( String sUserId, String sVideoId ) {
    checkPathSegment(sUserId);
    checkPathSegment(sVideoId);
    checkRights(sUserId);
    BxVideoUser bxUser;

    // The user is loaded the same way as in remove.
    if ( bxVideoManager.isUser(sUserId) ) {
      bxUser = bxVideoManager.getUser(sUserId);
    }
    else {
      bxUser = new BxVideoUser(sUserId);
      
      try {
        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE )
                                    .getFile().getAbsolutePath();
        bxUser.setRepository( ( BxVideoRepository )BxObject.deserializeObject(
          this, sSrcFile
        ) );
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Approve video (once: an active video is counted already)
    if ( bxUser.getVideo(sVideoId).getActive() )
      return;
    bxUser.getVideo(sVideoId).setActive(true);
    // Save config
    bxUser.getRepository().serializeObject(
      this, STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
    );
    // Save user counter
    bxVideoManager.getObject(sUserId).activate();
    // Save config for all users
    bxVideoManager.getObjectRepository().serializeObject(
      this, STREAMS_DIRECTORY + DESCRIPTORS_FILE
    );
  }

  // Alternative versions of API using videoId = "temp1"
  // -----------------------------------------------------------------------------------------

  public String createResource( String sUserId ) {
    checkPathSegment(sUserId);
    BxVideoUser bxVideoUser = bxVideoManager.getUser(sUserId);

    String sVideoId;
    // While a transfer is running, its id is reused, so repeated calls return the same path;
    // otherwise a new transfer starts on VIDEO_PLACEHOLDER_1.
    if( bxVideoUser.isTransfer() )
      sVideoId = bxVideoUser.getTransferId();
    else
      sVideoId = bxVideoUser.startTransfer( VIDEO_PLACEHOLDER_1 );

    return sUserId + "/" + sVideoId;
  }

  /**
   * After stopping the transfer without saving, this deletes VIDEO_PLACEHOLDER_1 + ".flv" in the
   * user's folder.
   */
  public void clearResource( String sUserId ) {
    checkPathSegment(sUserId);
    // Stop transfer
    bxVideoManager.getUser(sUserId)
      .stopTransfer( false, "", 0l, false);

    // Remove files
    BxFileService.removeFile( getScope(),
      STREAMS_DIRECTORY + sUserId + "/" + VIDEO_PLACEHOLDER_1 
        + ".flv"
    );
  }



  /**
   * Turns the placeholder recording into a processed stream under a freshly generated name and
   * reports its files.
   */
  public HashMap<String, String> flushResource( String sUserId ) {
    checkPathSegment(sUserId);
    BxVideoUser bxUser = bxVideoManager.getUser(sUserId);

    // With no running transfer there is nothing to flush, and null is returned.
    if ( !bxUser.isTransfer() )
      return null;

    // Path to video directory
    String sFilePath = bxUser.getVideoDirectory();
    // Video name (as it is named in a file system)
    String sSrcFileName = VIDEO_PLACEHOLDER_1 + ".flv";
    // A new name on each call gives each flushed result its own files; for example, name "n"
    // yields n.flv, n.jpg and n_thumb.jpg.
    String sName = BxFileService.generateName();
    // New video file name
    String sDstFileName = sName + ".flv";
    // Process video
    Boolean bSuccess = BxFileService.processVideo(
      getScope(), sFilePath, sSrcFileName, sDstFileName
    );
    // Create image
    bSuccess = bSuccess && BxFileService.createImage(
      getScope(), sFilePath, sDstFileName
    );
    // Create thumbnail
    bSuccess = bSuccess &&  BxFileService.createThumbnail(
      getScope(), sFilePath, sDstFileName
    );
    // bSuccess is chained with &&, so a failed step skips the later ones and null is returned with
    // the transfer id unchanged; on success the transfer id becomes the generated name, which
    // saveResource reads.
    if (bSuccess) {
      // Save id of a transfer
      bxUser.setTransferId(sName);
      // Result
      HashMap<String, String> aResult = new HashMap<String, String>();
      // Every path starts with the user's video directory; duration and size are returned as
      // decimal strings of their Long values.
      aResult.put("stream",   sFilePath + sDstFileName);
      aResult.put("image",    sFilePath + sName + ".jpg");
      aResult.put("thumb",    sFilePath + sName + "_thumb.jpg");
      aResult.put("duration", Long.toString(
        BxFileService.getDuration(getScope(), sFilePath + sDstFileName )
      ) );
      aResult.put("size",     Long.toString(
        BxFileService.getSize(getScope(), sFilePath + sDstFileName )
      ) );
      return aResult;
    }
    return null;
  }

  public HashMap<String, Object> saveResource( String sUserId,
                                       String sTitle, Boolean bActive
  ) {
    checkPathSegment(sUserId);
    BxVideoUser bxUser = bxVideoManager.getUser(sUserId);

    // After a successful flushResource the transfer id is the generated name, so this points at
    // the processed stream whose duration and size are read next.
    String sVideoFileSrc = bxUser.getVideoDirectory() + bxUser.getTransferId();
    Long iDuration = BxFileService.getDuration(getScope(), sVideoFileSrc + ".flv");
    Long iSize = BxFileService.getSize(getScope(), sVideoFileSrc + ".flv");
    
    // Stop transfer and save video
    BxVideo bxVideo = bxUser.stopTransfer( true, sTitle, iDuration, iSize, bActive );

    // Now create Video in destination folder
    String sVideoPathDst = bxUser.getVideoDirectory();
    // The destination name is the id of the video returned by stopTransfer, and createVideo works
    // on that name in the same folder.
    String sVideoNameDst = bxVideo.getId();

    BxFileService.createVideo(
      getScope(), sVideoPathDst, sVideoNameDst + ".flv"
    );

    // Save user video list
    bxUser.getRepository().serializeObject(
      this, STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
    );
    // Save user counter
    if ( bxVideo.getActive() )
      bxVideoManager.getObject(sUserId).addActive();
    else
      bxVideoManager.getObject(sUserId).addNonActive();

    // Save config for all users
    bxVideoManager.getObjectRepository()
      .serializeObject( this, STREAMS_DIRECTORY + DESCRIPTORS_FILE );

    return bxVideo.getFullInfo();
  }

  /**
   * Ends the user's transfer through clearTransfer, loading the user from the saved list first if
   * connect has not loaded them.
   */
  public void removeResource( String sUserId ) {
    checkPathSegment(sUserId);
    BxVideoUser bxUser;

    if ( bxVideoManager.isUser(sUserId) ) {
      bxUser = bxVideoManager.getUser(sUserId);
    }
    else {
      bxUser = new BxVideoUser(sUserId);
      
      try {
        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE )
                                    .getFile().getAbsolutePath();
        bxUser.setRepository( ( BxVideoRepository )BxObject.deserializeObject(
          this, sSrcFile
        ) );
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Stop transfer
    bxUser.clearTransfer();
  }

  /**
   * Follows the same steps as remove, with an added log line; the five files are deleted one call
   * each.
   */
  public void removeResource( String sUserId, String sVideoId ) {
    checkPathSegment(sUserId);
    checkPathSegment(sVideoId);
    checkRights(sUserId);
    if ( bPrintLog ) {
      System.out.println(
        "\n\n[RAY notification - Board.removeResource] User(" + sUserId + ") " +
        "canceled recording process (id = " + sVideoId + ")."
      );
    }

    BxVideoUser bxUser;

    if ( bxVideoManager.isUser(sUserId) ) {
      bxUser = bxVideoManager.getUser(sUserId);
    }
    else {
      bxUser = new BxVideoUser(sUserId);
      
      try {
        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE )
                                    .getFile().getAbsolutePath();
        bxUser.setRepository( ( BxVideoRepository )BxObject.deserializeObject(
          this, sSrcFile
        ) );
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Remove video

    Boolean bActive = bxUser.getVideo(sVideoId).getActive();
    // As in remove, the flag read above decides which counter is decremented.
    bxUser.removeVideo(sVideoId);
    // Save config
    bxUser.getRepository().serializeObject(
      this, STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
    );
    // Remove video files
    BxFileService.removeFile( getScope(),
     STREAMS_DIRECTORY + sUserId + "/" + sVideoId + ".mpg"
    );
    BxFileService.removeFile( getScope(),
     STREAMS_DIRECTORY + sUserId + "/" + sVideoId + ".flv"
    );
    BxFileService.removeFile( getScope(),
     STREAMS_DIRECTORY + sUserId + "/" + sVideoId + ".flv" + ".meta"
    );
    BxFileService.removeFile( getScope(),
     STREAMS_DIRECTORY + sUserId + "/" + sVideoId + ".jpg"
    );
    BxFileService.removeFile( getScope(),
     STREAMS_DIRECTORY + sUserId + "/" + sVideoId + "_thumb.jpg"
    );
    // Save user counter
    if (bActive)
       bxVideoManager.getObject(sUserId).removeActive();
    else
      bxVideoManager.getObject(sUserId).removeNonActive();
    // Save config for all users
    bxVideoManager.getObjectRepository().serializeObject(
      this, STREAMS_DIRECTORY + DESCRIPTORS_FILE
    );
  }

  /**
   * Follows the same steps as approve, returning early for a video that is already active.
   */
  public void approveResource( String sUserId, String sVideoId ) {
    checkPathSegment(sUserId);
    checkPathSegment(sVideoId);
    checkRights(sUserId);
    BxVideoUser bxUser;

    if ( bxVideoManager.isUser(sUserId) ) {
      bxUser = bxVideoManager.getUser(sUserId);
    }
    else {
      bxUser = new BxVideoUser(sUserId);
      
      try {
        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE )
                                    .getFile().getAbsolutePath();
        bxUser.setRepository( ( BxVideoRepository )BxObject.deserializeObject(
          this, sSrcFile
        ) );
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Approve video (once: an active video is counted already)
    if ( bxUser.getVideo(sVideoId).getActive() )
      return;
    bxUser.getVideo(sVideoId).setActive(true);
    // Save config
    bxUser.getRepository().serializeObject(
      this, STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
    );
    // Save user counter
    bxVideoManager.getObject(sUserId).activate();
    // Save config for all users
    bxVideoManager.getObjectRepository().serializeObject(
      this, STREAMS_DIRECTORY + DESCRIPTORS_FILE
    );
  }

  /**
   * Returns null for an id without a descriptor, otherwise the descriptor's full info map.
   */
  public HashMap getUser( String sUserId ) {
    if ( bxVideoManager.isObject(sUserId) ) {
      return bxVideoManager.getObject(sUserId)
        .getFullInfo();
    }
    else {
      return null;
    }
  }

  public HashMap getUsers() {
    if ( bPrintLog )
      System.out.println("\n\n[RAY notification - Video.getUsers] Get users");

    return bxVideoManager.getObjectRepository().toArray();
  }

  public HashMap getUsers( String sDomain ) {
    if ( bPrintLog )
      System.out.println("\n\n[RAY notification - Video.getUsers] Get users from damain " + sDomain);

    // The domain filter is applied inside the descriptor repository's toArray.
    return bxVideoManager.getObjectRepository().toArray(sDomain);
  }

  public HashMap getVideos( String sUserId, Boolean bActive ) {
    checkPathSegment(sUserId);
    if ( bPrintLog )
      System.out.println("\n\n[RAY notification - Video.getVideos] User " + sUserId + " requested video list.");

    // Get all videos
    HashMap<String, HashMap> aAll;
    // A loaded user answers from memory; otherwise the saved list is read from the user's folder
    // without loading the user.
    if ( bxVideoManager.isUser(sUserId) ) {
      aAll = bxVideoManager.getUser(sUserId).getVideoList();
    }
    else {
      try {
        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE )
                                    .getFile().getAbsolutePath();
        BxVideoRepository bxVideoRepository  = ( BxVideoRepository )BxObject.deserializeObject(
          this, sSrcFile
        );
        // A missing or unreadable list gives null, which is returned as is.
        aAll = ( bxVideoRepository != null )
          ? bxVideoRepository.toArray()
          : null;
      } catch (IOException ex) {
        ex.printStackTrace();
        aAll = null;
      }
    }

    // Filter on ACTIVE and if no videos return
    HashMap<String, HashMap> aResult;
    // Filtering happens only when bActive is true and the list is not empty. Example: with three
    // videos, one of them active, bActive true returns a one-entry map and bActive false returns
    // all three.
    if (bActive && aAll != null && aAll.size() > 0) {
      aResult = new HashMap();
      for ( String sKey : aAll.keySet() ) {
        HashMap aVideo = aAll.get(sKey);
        // Each video map is expected to carry a Boolean "active" entry, which is cast and unboxed
        // here.
        if ( ( Boolean )aVideo.get("active") )
          aResult.put( sKey, aVideo );
      }
    }
    else {
      aResult = aAll;
    }

    return aResult;
  }

  public void onApplicationStart(String sRequestedDomain) {
  }


  /**
   * Restores the descriptors from DESCRIPTORS_FILE. A null result keeps the manager's current
   * repository, and an IOException is only printed while startup still returns true.
   */
  public boolean appStart(IScope app) {
    try
    {
		String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + DESCRIPTORS_FILE )
                                    .getFile().getAbsolutePath();
		System.out.println("\n\n[RAY notification - Video.connect] " + sSrcFile);
  		BxDescriptorRepository bxDescriptorRepository = ( BxDescriptorRepository )BxObject.deserializeObject(
  		   this, sSrcFile
  		);
      
  		if ( bxDescriptorRepository != null )
  			bxVideoManager.setObjectRepository(bxDescriptorRepository);
		} catch (IOException ex) {
		  ex.printStackTrace();
		}
    onApplicationStart(null);
    return true;
  }



  public boolean connect(IConnection oConnection, IScope scope, Object[] params) {
    // Get user id
    // ---------------------------------------------------------------------------
    String sDomain  = ( String )params[0];
    // Parameters arrive as domain, id, nick and profile, with an optional client type at index 4.
    String sId      = ( String )params[1];
    String sNick    = ( String )params[2];
    String sProfile = ( String )params[3];

    if ( bPrintLog )
      System.out.println("\n\n[RAY notification - Video.connect] Try to connect from:" + sDomain );

    // Check if domain is from BMS database
    // ----------------------------------------------------------------------------
    if ( BxBmsService.isBMS(sDomain) ) {
      // The global flag is fetched once and cached in the static field; an empty answer leaves it
      // empty, so the next BMS connect fetches it again.
      if ( bFreeOnly.equals("") )
        bFreeOnly = BxRequestService.getGlobalValue( "bFreeOnly" );

      if ( bFreeOnly.equals("true") ) {
        // Only a call with exactly five parameters supplies the type; otherwise it counts as
        // "admin", which is not refused. Example: with bFreeOnly "true" and type "paid", connect
        // returns false.
        String sType = (params.length == 5)
          ? ( String ) params[4]
          : "admin";

        if ( sType.equals("paid") )
          return false;
      }
    }

    // Check domain
    // ----------------------------------------------------------------------------
    if ( !BxDomainService.checkDomain(sDomain) )
      return false;

    // Check if we have a regular user or admin connection
    // ----------------------------------------------------------------------------
    if ( sId.equals("") && sNick.equals("") && sProfile.equals("") ) {
      // Empty id, nick and profile mark an admin connection: only the domain attribute is stored,
      // and no user, folder or descriptor is created.
      if ( bPrintLog )
        System.out.println("\n\n[RAY notification - Video.connect] Admin connected from " + sDomain );

      // Save user domain
      oConnection.getClient().setAttribute( "userDomain", sDomain );
      // Call parent
      return super.connect( oConnection, scope, params );
    }

    // A user id that is not a single path segment is refused before any folder is touched.
    if ( !isPathSegment(sId) )
      return false;

    // Create user
    // -----------------------------------------------------------------------------
    try
    {
    	BxVideoUser bxUser = new BxVideoUser( sId, ( RTMPConnection )oConnection, sDomain );

	    // Check folder

	    File oFile = this.getResource(STREAMS_DIRECTORY + sId + "/").getFile();
	    // Load script content
	    if ( oFile.exists() && oFile.isDirectory() ) {
	      // An existing folder supplies the saved list; otherwise the else branch creates the
	      // folder.
	      BxVideoRepository bxVideoRepository;
	      try {
	        String sSrcFile = getScope().getResource( STREAMS_DIRECTORY + sId + "/" + VIDEOS_FILE )
	                                    .getFile().getAbsolutePath();
	        bxVideoRepository = ( BxVideoRepository )BxObject.deserializeObject(
	          this, sSrcFile
	        );
	      } catch (IOException ex) {
	        ex.printStackTrace();
	        bxVideoRepository = null;
	      }

	      // Only a list that deserializes to non-null replaces the new user's repository.
	      if ( bxVideoRepository != null ) {
	        bxUser.setRepository(bxVideoRepository);
	      }
	    }
	    else
	      oFile.mkdir();

	    // Save user
	    bxVideoManager.addUser(bxUser);


	    // A first connect creates a descriptor with both counters at zero; later connects only
	    // refresh nick and profile and keep the counts.
	    if ( ! bxVideoManager.isObject(sId) )
	      bxVideoManager.addObject(
	        new BxDescriptor( sId, sNick, sProfile, 0, 0 )
	      );
	    else {
	      BxDescriptor bxDescriptor = bxVideoManager.getObject(sId);
	      bxDescriptor.setNick(sNick);
	      bxDescriptor.setProfile(sProfile);
	    }
	    bxVideoManager.getObjectRepository().serializeObject( this, STREAMS_DIRECTORY + DESCRIPTORS_FILE );
    }
     catch (IOException ex) {
      // An IOException anywhere in the user setup refuses the connection.
      ex.printStackTrace();
      return false;
    }

    if ( bPrintLog )
      System.out.println("\n\n[RAY notification - Video.connect] User(" + sId + ") connected." );

    // Call parent
    return super.connect( oConnection, scope, params );
  }


  public void appDisconnect( IConnection oConnection ) {
    // The domain comes from the client's "userDomain" attribute, which the admin branch of connect
    // sets.
    String sDomain = ( String )oConnection.getClient().getAttribute("userDomain");
    BxBmsService.updateBandwidth(sDomain);
    super.appDisconnect(oConnection);
  }


  public void leave( IClient client, IScope scope ) {
    BxVideoUser bxUser;

    String sUserId = (String)client.getAttribute("userId");

    // Cleanup runs only for a loaded user whose connection reports not connected.
    if ( ( bxUser = bxVideoManager.getUser(sUserId) ) != null && !bxUser.isConnected() ) {
      // Clear transfer
      bxUser.clearTransfer();
      // Remove folder and users info
      if ( ! bxUser.hasVideo() ) {
      	// A user with no videos loses the saved list, then the folder, then the descriptor, and
      	// the descriptor file is rewritten.
      	BxFileService.removeFile( getScope(),
       		STREAMS_DIRECTORY + sUserId + "/" + VIDEOS_FILE
      	);
        BxFileService.removeFile( getScope(), STREAMS_DIRECTORY + sUserId + "/" );
      	// Save config for all users
      	bxVideoManager.removeObject(sUserId);
      	bxVideoManager.getObjectRepository().serializeObject( this, STREAMS_DIRECTORY + DESCRIPTORS_FILE );
      }
      // The user is unloaded in either case; after that, remove, approve and getVideos read the
      // saved list from disk for this id.
      bxVideoManager.removeUser(sUserId);
      if ( bPrintLog )
        System.out.println("\n\n[RAY notification - Board.leave] User(" + sUserId + ") disconnected." );
    }
    super.leave(client, scope);
  }


}
