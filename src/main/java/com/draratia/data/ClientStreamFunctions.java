/*
 * Starts and stops recording of a broadcast stream that a client publishes. Each method finds the
 * stream by broadcast name in the connection's scope through the Application given to
 * setApplication. setApplication must be called before either recording method, since both use
 * fApp.
 */
package com.draratia.data;

import com.draratia.Application;
import com.draratia.Utility;

import java.util.logging.Level;

import org.renraren.server.api.IConnection;
import org.renraren.server.stream.ClientBroadcastStream;

public class ClientStreamFunctions {

	private Application fApp;
	
	/**
	 * Any exception from the lookup, the cast or saveAs is logged and turns into a false result.
	 */
	public boolean beginStreamRecording(IConnection conn, String StreamName, String BroadcastName) {
		boolean result = false;
		
		try {
			ClientBroadcastStream stream = (ClientBroadcastStream) fApp.getBroadcastStream(conn.getScope(), BroadcastName);
			stream.saveAs(StreamName, false);
			
			result = true;
			Utility.log(Level.INFO, "Begin recording [" + StreamName + "] to [streams/" + StreamName + ".flv]: ");
		} catch (Exception ex) {
			Utility.log(Level.SEVERE, "Failed to begin stream recording: " + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Exceptions from the lookup or stopRecording reach the caller; a normal return is always
	 * true.
	 */
	public boolean stopStreamRecording(IConnection conn, String StreamName, String BroadcastName) {
		ClientBroadcastStream stream = (ClientBroadcastStream) fApp.getBroadcastStream(conn.getScope(), BroadcastName);
		stream.stopRecording();
		
		Utility.log(Level.INFO, "Stop recording [" + StreamName + "] to [streams/" + StreamName + ".flv]: ");
		
		return true;
	}
	
	public void setApplication(Application app) {
		fApp = app;
	}
	
}
