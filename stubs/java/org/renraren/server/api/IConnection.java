// Stand-in (stubs/): one connection of a client to a scope.
package org.renraren.server.api;

import java.util.Map;

public interface IConnection {
	IClient getClient();

	String getRemoteAddress();

	IScope getScope();

	Map<String, Object> getAttributes();

	void setAttributes(Map<String, Object> attributes);

	boolean isConnected();

	void close();
}
