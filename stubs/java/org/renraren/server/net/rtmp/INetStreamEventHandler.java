// Stand-in (stubs/): receives the server's notifications (onStatus) for a published stream.
package org.renraren.server.net.rtmp;

import org.renraren.server.net.rtmp.event.Notify;

public interface INetStreamEventHandler {
	void onStreamEvent(Notify notify);
}
