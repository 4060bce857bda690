// Stand-in (stubs/): a client's connection in the console host; invoke prints the call sent to the client.
package org.renraren.server.net.rtmp;

import java.util.HashMap;
import java.util.Map;

import org.renraren.server.api.IClient;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.host.Printer;

public class RTMPConnection implements IConnection {
	private final IClient client;
	private final String remoteAddress;
	private volatile IScope scope;
	private volatile Map<String, Object> attributes = new HashMap<>();
	private volatile boolean connected = true;
	private volatile Runnable onClose;

	public RTMPConnection(IClient client, IScope scope, String remoteAddress) {
		this.client = client;
		this.scope = scope;
		this.remoteAddress = remoteAddress;
	}

	public IClient getClient() {
		return client;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public IScope getScope() {
		return scope;
	}

	public void setScope(IScope scope) {
		this.scope = scope;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = new HashMap<>(attributes);
	}

	public boolean isConnected() {
		return connected;
	}

	/** The host's handler runs once, on the first close. */
	public void onClose(Runnable handler) {
		onClose = handler;
	}

	public void close() {
		if (!connected) {
			return;
		}
		connected = false;
		if (onClose != null) {
			onClose.run();
		}
	}

	/**
	 * This stub's invoke only prints the method and its arguments to standard output, even after
	 * close. A real RTMP connection sends the call to the client as an invoke message.
	 */
	public void invoke(String method, Object[] params) {
		System.out.println("[" + client.getId() + "] <- " + method + Printer.format(params));
	}

	@Override
	public String toString() {
		return "RTMPConnection[" + client.getId() + "@" + scope + "]";
	}
}
