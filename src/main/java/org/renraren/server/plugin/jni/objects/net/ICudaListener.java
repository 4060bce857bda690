/*
 * Receives RTMP events, which are handed over one at a time through dispatchEvent.
 */
package org.renraren.server.plugin.jni.objects.net;

import org.renraren.server.net.rtmp.event.IRTMPEvent;

public interface ICudaListener {

	public void dispatchEvent(IRTMPEvent event);
}
