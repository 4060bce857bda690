/*
 * Receives the result of a pending service call, passed in as that call object.
 */
package org.renraren.server.plugin.jni.objects.net;

import org.renraren.server.api.service.IPendingServiceCall;

public interface ICallbackClient {
	public void onResults(IPendingServiceCall call);
}
