/*
 * Stores one user's videos keyed by id. It lists them as info maps in ascending numeric id order
 * and writes the repository to an XML file through XMLEncoder, in the same way as the descriptor
 * repository.
 */
package org.renraren.server.webapp.video;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxVideoRepository extends BxRepository {
	
public BxVideoRepository() {
	repository = new HashMap<String, Object>();
}

public BxVideoRepository(HashMap<String, Object> repository) {
	this.repository = repository;
}

public HashMap<String, Object> getRepository() {
	return repository;
}

@Override
public BxVideo get(String sId) {
	return (BxVideo) repository.get(sId);
}

/**
 * Every key must parse as a long, or NumberFormatException is thrown. Ids are sorted numerically
 * and turned back into strings for lookup, so a key like "042" is looked up as "42" and is not
 * found.
 */
public HashMap<String, HashMap> toArray() {
	HashMap<String, HashMap> aResult = new HashMap<String, HashMap>();
	Object[] aObj = repository.keySet().toArray();
	Long[] aLng = new Long[aObj.length];
	for (int i=0; i<aObj.length; i++) aLng[i] = Long.parseLong((String) aObj[i]);
	Arrays.sort(aLng);
	for (Long lId : aLng) {
		String sId = Long.toString(lId);
		aResult.put(sId, get(sId).getFullInfo());
		}
	return aResult;
	}

protected void serializeObject(ApplicationAdapter oApplication, String sDstFileName) {
	try {
		File oFile = oApplication.getScope().getResource(sDstFileName).getFile();
		XMLEncoder oEncoder = new XMLEncoder( new BufferedOutputStream(new FileOutputStream(oFile)));
		oEncoder.setPersistenceDelegate(BxVideoRepository.class, new DefaultPersistenceDelegate(new String[]{"repository"}));
		// These seven names match the seven-argument BxVideo constructor in order. The repository
		// delegate matches the constructor that takes the map, so changing either constructor
		// breaks encoding.
		oEncoder.setPersistenceDelegate(BxVideo.class, new DefaultPersistenceDelegate(new String[]{"id", "ownerId", "title", "date", "active", "duration", "size"}));
		Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
		oEncoder.writeObject(this);
		oEncoder.close();
	}	catch (IOException ex) {
			ex.printStackTrace();
			return;
	}
}
	
}
