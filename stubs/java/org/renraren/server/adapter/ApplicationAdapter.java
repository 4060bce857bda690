// Stand-in (stubs/): the media server's application base class, as the console host drives it.
package org.renraren.server.adapter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.api.Red5;
import org.renraren.server.api.Resource;
import org.renraren.server.api.stream.IStreamPublishSecurity;
import org.renraren.server.host.Scope;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.stream.ClientBroadcastStream;

public class ApplicationAdapter {
	private IScope scope;
	private final List<IApplication> listeners = new CopyOnWriteArrayList<>();
	private final List<IStreamPublishSecurity> publishSecurity = new CopyOnWriteArrayList<>();
	private final Map<String, Object> serviceHandlers = new ConcurrentHashMap<>();

	/** Called by the host: gives the application its scope and starts it and its listeners. */
	public boolean start(IScope appScope) {
		scope = appScope;
		for (IApplication listener : listeners) {
			if (!listener.appStart(appScope)) {
				return false;
			}
		}
		return appStart(appScope);
	}

	/** Called by the host when it stops. */
	public void stop() {
		appStop(scope);
	}

	/**
	 * Only a scope with no parent counts as the application here; in Red5 the application scope
	 * sits under the global scope.
	 */
	private static boolean isApp(IScope target) {
		return target.getParent() == null;
	}

	public boolean appStart(IScope app) {
		return true;
	}

	public void appStop(IScope app) {
		for (IApplication listener : listeners) {
			listener.appStop(app);
		}
	}

	public boolean connect(IConnection conn, IScope target, Object[] params) {
		return isApp(target) ? appConnect(conn, params) : roomConnect(conn, params);
	}

	public boolean appConnect(IConnection conn, Object[] params) {
		for (IApplication listener : listeners) {
			if (!listener.appConnect(conn, params)) {
				return false;
			}
		}
		return true;
	}

	public boolean roomConnect(IConnection conn, Object[] params) {
		for (IApplication listener : listeners) {
			if (!listener.roomConnect(conn, params)) {
				return false;
			}
		}
		return true;
	}

	public void disconnect(IConnection conn, IScope target) {
		if (isApp(target)) {
			appDisconnect(conn);
		} else {
			roomDisconnect(conn);
		}
	}

	public void appDisconnect(IConnection conn) {
		for (IApplication listener : listeners) {
			listener.appDisconnect(conn);
		}
	}

	public void roomDisconnect(IConnection conn) {
		for (IApplication listener : listeners) {
			listener.roomDisconnect(conn);
		}
	}

	public boolean join(IClient client, IScope target) {
		return isApp(target) ? appJoin(client, target) : roomJoin(client, target);
	}

	public boolean appJoin(IClient client, IScope app) {
		for (IApplication listener : listeners) {
			if (!listener.appJoin(client, app)) {
				return false;
			}
		}
		return true;
	}

	/** The connection serving this call moves into the room. */
	public boolean roomJoin(IClient client, IScope room) {
		// Unlike Red5, whose roomJoin only asks the listeners, this stub then moves the thread's
		// current connection, cast to RTMPConnection, into the room.
		for (IApplication listener : listeners) {
			if (!listener.roomJoin(client, room)) {
				return false;
			}
		}
		((RTMPConnection) Red5.getConnectionLocal()).setScope(room);
		return true;
	}

	public void leave(IClient client, IScope target) {
		if (isApp(target)) {
			appLeave(client, target);
		} else {
			roomLeave(client, target);
		}
	}

	public void appLeave(IClient client, IScope app) {
		for (IApplication listener : listeners) {
			listener.appLeave(client, app);
		}
	}

	/** The connection serving this call moves back to the room's parent. */
	public void roomLeave(IClient client, IScope room) {
		// Likewise, this stub then moves the thread's current connection back to the room's
		// parent.
		for (IApplication listener : listeners) {
			listener.roomLeave(client, room);
		}
		((RTMPConnection) Red5.getConnectionLocal()).setScope(room.getParent());
	}

	public IScope getScope() {
		return scope;
	}

	public String getName() {
		return scope.getName();
	}

	public Resource getResource(String path) {
		return scope.getResource(path);
	}

	public Set<String> getBroadcastStreamNames(IScope target) {
		// The cast means only the host's own Scope works here.
		return ((Scope) target).getBroadcastStreamNames();
	}

	public ClientBroadcastStream getBroadcastStream(IScope target, String name) {
		return ((Scope) target).getBroadcastStream(name);
	}

	public void addListener(IApplication listener) {
		listeners.add(listener);
	}

	public void registerStreamPublishSecurity(IStreamPublishSecurity security) {
		publishSecurity.add(security);
	}

	public List<IStreamPublishSecurity> getStreamPublishSecurity() {
		return publishSecurity;
	}

	public void registerServiceHandler(String name, Object handler) {
		serviceHandlers.put(name, handler);
	}

	public Object getServiceHandler(String name) {
		return serviceHandlers.get(name);
	}
}
