/*
 * Gives the other classes one shared java.util.logging logger named com.draratia.Utility, plus a
 * shortcut for logging a message at a level.
 */
package com.draratia;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Utility {

	public static Logger getLogger() {
		return Logger.getLogger("com.draratia.Utility");
	}

	public static void log(Level level, String message) {
		getLogger().log(level, message);
	}
	
}
