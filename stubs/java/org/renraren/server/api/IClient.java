// Stand-in (stubs/): a client of the media server.
package org.renraren.server.api;

public interface IClient {
	String getId();

	long getCreationTime();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
