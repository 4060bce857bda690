// Stand-in (stubs/): a notification from the server on a stream (onStatus and its arguments), as RTMPClient hands it to an INetStreamEventHandler.
package org.renraren.server.net.rtmp.event;

import org.renraren.server.service.IPendingServiceCall;

public class Notify implements IRTMPEvent {
	private final IPendingServiceCall call;
	private final int timestamp;

	public Notify(IPendingServiceCall call, int timestamp) {
		this.call = call;
		this.timestamp = timestamp;
	}

	public IPendingServiceCall getCall() {
		return call;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
