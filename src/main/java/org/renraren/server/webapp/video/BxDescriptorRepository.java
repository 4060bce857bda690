/*
 * Keeps a map of descriptors keyed by id and turns it into per-descriptor info maps, either all of
 * them or only those in one domain. serializeObject writes the whole repository as XML to a file
 * resolved through the application scope. It uses java.beans XMLEncoder, with persistence
 * delegates that rebuild each object through its constructor.
 */
package org.renraren.server.webapp.video;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.renraren.custom.workspace.BxRepository;
import org.renraren.server.adapter.ApplicationAdapter;

public class BxDescriptorRepository extends BxRepository {
public BxDescriptorRepository() {
	repository = new HashMap<String, Object>();
}

public BxDescriptorRepository(HashMap<String, Object> repository) {
	this.repository = repository;
}

public HashMap<String, Object> getRepository() {
	return repository;
}

/**
 * Maps each stored id to that descriptor's getFullInfo map; an empty repository yields an empty
 * map. get casts, so a stored value that is not a BxDescriptor throws ClassCastException here.
 */
public HashMap<String, HashMap> toArray() {
	HashMap<String, HashMap> aResult = new HashMap<String, HashMap>();
	for (String sId : repository.keySet()) aResult.put(sId, get(sId).getFullInfo());
	return aResult;
}

/**
 * A key matches only when it begins with the domain plus an underscore: domain "abc" keeps
 * "abc_12" but not "abcd_12" or "abc".
 */
public HashMap<String, HashMap> toArray(String sDomain) {
	HashMap<String, HashMap> aResult = new HashMap<String, HashMap>();
	for (String sId : repository.keySet()) 
		if (sId.startsWith(sDomain + "_"))
			aResult.put(sId, get(sId).getFullInfo());
	return aResult;
}

@Override
public BxDescriptor get(String sId) {
	return (BxDescriptor) repository.get(sId);
}

public void serializeObject(ApplicationAdapter oApplication, String sDstFileName) {
	try {
		File oFile = oApplication.getScope().getResource(sDstFileName).getFile();
		XMLEncoder oEncoder = new XMLEncoder( new BufferedOutputStream(new FileOutputStream(oFile)));
		// Each delegate makes the encoder recreate objects by calling a constructor with these
		// properties' values in this order, so those constructors must keep matching these lists.
		oEncoder.setPersistenceDelegate( BxDescriptorRepository.class, new DefaultPersistenceDelegate(new String[]{"repository"}));
		oEncoder.setPersistenceDelegate( BxDescriptor.class, new DefaultPersistenceDelegate(new String[]{"id", "nick", "profile", "activeCount", "allCount"}));
		Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
		oEncoder.writeObject(this);
		oEncoder.close();
	}	catch (IOException ex) {
			// An I/O failure is only printed, and the caller gets no signal that nothing was
			// written.
			ex.printStackTrace();
			return;
	}
}

}
