// Stand-in (stubs/): an event carried on an RTMP connection.
package org.renraren.server.net.rtmp.event;

public interface IRTMPEvent {
	int getTimestamp();
}
