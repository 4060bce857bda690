// Stand-in (stubs/): holds the connection whose call the current thread is serving.
package org.renraren.server.api;

public final class Red5 {
	private static final ThreadLocal<IConnection> LOCAL = new ThreadLocal<>();

	private Red5() {}

	public static IConnection getConnectionLocal() {
		return LOCAL.get();
	}

	public static void setConnectionLocal(IConnection conn) {
		LOCAL.set(conn);
	}
}
