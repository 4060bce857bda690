package org.renraren.custom;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.renraren.server.adapter.ApplicationAdapter;

/**
 * An object that clients receive as a map and that a repository may keep in an XML file of the
 * application's scope (written by its serializeObject with XMLEncoder, read back here).
 */
public abstract class BxObject {

	public abstract HashMap toArray();

	/**
	 * Reads the object that XMLEncoder wrote to the file, with the application's classes.
	 * @return the object, or null when the file is missing or cannot be read
	 */
	public static Object deserializeObject(ApplicationAdapter oApplication, String sSrcFileName) {
		File oFile = new File(sSrcFileName);
		if (!oFile.isFile()) {
			return null;
		}
		try (XMLDecoder oDecoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(oFile)), oApplication, null, oApplication.getClass().getClassLoader())) {
			return oDecoder.readObject();
		} catch (IOException | RuntimeException ex) {
			System.out.println("[RAY error - BxObject.deserializeObject] Cannot read " + sSrcFileName + ": " + ex);
			return null;
		}
	}
}
