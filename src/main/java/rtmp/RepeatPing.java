/*
 * Reconnects in the background by polling: every two seconds it probes the manager's host and port
 * with a plain TCP socket. On the first successful probe it builds a new RTMPClient on the shared
 * manager, connects it, resets the audio and video first flags and leaves the loop. Stop sets a
 * volatile flag that the loop checks before each pass and again after the probe. isRunning reports
 * whether run has started and not yet finished. The manager's fields are written from this thread.
 */
package rtmp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Map;

import org.renraren.server.net.rtmp.RTMPClient;

class RepeatPing implements Runnable {

	private RtmpClientManager rtmpClientmgr;
	/**
	 * Volatile so that isRunning, called from another thread, sees the value that run sets.
	 */
	private volatile boolean isRun = false;
	private volatile boolean isExit = false;

	RepeatPing(RtmpClientManager rtmpC) {
		rtmpClientmgr = rtmpC;
		isRun = false;
	}

	public boolean isRunning() {
		return isRun;
	}

	public void Stop() {
		isExit = true;
	}

	@Override
	public synchronized void run() {
		isRun = true;
		// If isExit is already set when run starts, the body never runs and no connect happens.
		while (!isExit) {
			try {
				// An interrupt only cuts this wait short; the loop then probes as usual.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A Stop during the wait or the probe ends the loop without reconnecting.
			if (IsRechable(rtmpClientmgr.mhost) == true && !isExit) {
				rtmpClientmgr.rtmpClient = new RTMPClient();
				Map<String, Object> defParams = rtmpClientmgr.rtmpClient
						.makeDefaultConnectionParams(rtmpClientmgr.mhost, rtmpClientmgr.mport, rtmpClientmgr.appName);

				rtmpClientmgr.rtmpClient.connect(rtmpClientmgr.mhost, rtmpClientmgr.mport, defParams, rtmpClientmgr,
						null);
				rtmpClientmgr.audioIsFirst = true;
				rtmpClientmgr.videoIsFirst = true;
				break;
			}
		}
		isRun = false;
	}

	public boolean IsRechable(String host) {
		try {
			Socket socket = new Socket();

			// The host parameter goes unused; the endpoint always comes from the manager's mhost
			// and mport.
			InetSocketAddress endPoint = new InetSocketAddress(rtmpClientmgr.mhost, rtmpClientmgr.mport);
			if (endPoint.isUnresolved()) {
				System.out.println(" Not able to resolve host " + endPoint);
				return false;
			} else {
				try {
					// This wait times out after 2000 ms, so one failed pass takes about four
					// seconds in all.
					socket.connect(endPoint, 2000);
					System.out.printf("Connected:    %s  \n " + endPoint.getHostName(), endPoint);
					return true;
				} catch (IOException ioe) {
					System.out.printf("Failed to connect:    %s message: %s - %s \n", endPoint,
							ioe.getClass().getSimpleName(), ioe.getMessage());
					return false;
				} catch (IllegalBlockingModeException ibme) {
					System.out.printf("Failed to connect:    %s message: %s - %s \n", endPoint,
							ibme.getClass().getSimpleName(), ibme.getMessage());
					return false;
				} catch (IllegalArgumentException iae) {
					System.out.printf("Failed to connect:    %s message: %s - %s \n", endPoint,
							iae.getClass().getSimpleName(), iae.getMessage());
					return false;
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

}
