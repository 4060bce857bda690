// Stand-in (stubs/): a listener of an application's events.
package org.renraren.server.adapter;

import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.scope.IScope;

public interface IApplication {
	boolean appStart(IScope app);

	boolean appConnect(IConnection conn, Object[] params);

	boolean appJoin(IClient client, IScope app);

	void appDisconnect(IConnection conn);

	void appLeave(IClient client, IScope app);

	void appStop(IScope app);

	/**
	 * This stub's ApplicationAdapter calls neither roomStart nor roomStop.
	 */
	boolean roomStart(IScope room);

	boolean roomConnect(IConnection conn, Object[] params);

	boolean roomJoin(IClient client, IScope room);

	void roomDisconnect(IConnection conn);

	void roomLeave(IClient client, IScope room);

	void roomStop(IScope room);
}
