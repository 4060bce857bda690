/*
 * Builds a new RTMPClient on the shared RtmpClientManager and connects it to the manager's host,
 * port and app name with default params, passing the manager as the callback. It then marks both
 * audio and video as first again.
 */
package rtmp;

import java.util.Map;

import org.renraren.server.net.rtmp.RTMPClient;

class Ping implements Runnable {

	private RtmpClientManager rtmpClientmgr;

	Ping(RtmpClientManager rtmpC) {
		rtmpClientmgr = rtmpC;
	}

	@Override
	public synchronized void run() {
		rtmpClientmgr.rtmpClient = new RTMPClient();
		Map<String, Object> defParams = rtmpClientmgr.rtmpClient.makeDefaultConnectionParams(rtmpClientmgr.mhost,
				rtmpClientmgr.mport, rtmpClientmgr.appName);

		rtmpClientmgr.rtmpClient.connect(rtmpClientmgr.mhost, rtmpClientmgr.mport, defParams, rtmpClientmgr, null);
		rtmpClientmgr.audioIsFirst = true;
		rtmpClientmgr.videoIsFirst = true;
	}

}
