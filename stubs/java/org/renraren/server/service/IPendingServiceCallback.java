// Stand-in (stubs/): receives the result of a remote call.
package org.renraren.server.service;

public interface IPendingServiceCallback {
	void resultReceived(IPendingServiceCall call);
}
