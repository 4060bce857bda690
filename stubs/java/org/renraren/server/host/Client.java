// Stand-in (stubs/): a client of the console host.
package org.renraren.server.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renraren.server.api.IClient;

public class Client implements IClient {
	private final String id;
	private final long creationTime = System.currentTimeMillis();
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public Client(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public String toString() {
		return "Client[" + id + "]";
	}
}
