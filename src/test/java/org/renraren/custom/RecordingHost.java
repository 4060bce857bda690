/*
 * Makes every connection the console host creates record, per client id, what the application
 * invokes on it, without sending anything.
 */
package org.renraren.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.IScope;
import org.renraren.server.host.Client;
import org.renraren.server.host.ConsoleHost;
import org.renraren.server.host.Printer;
import org.renraren.server.host.Scope;
import org.renraren.server.net.rtmp.RTMPConnection;

/** The console host as the tests drive it: each message an application sends to a client is kept. */
public class RecordingHost extends ConsoleHost {
	/**
	 * Each entry is the method name followed by Printer.format of the arguments, as the tests
	 * compare them, for example onSendMessage[onUserEnter, Bob].
	 */
	public final Map<String, List<String>> got = new HashMap<>();

	public RecordingHost(ApplicationAdapter app, Scope appScope) {
		super(app, appScope);
	}

	@Override
	protected RTMPConnection newConnection(String id, IScope scope) {
		List<String> messages = new ArrayList<>();
		got.put(id, messages);
		return new RTMPConnection(new Client(id), scope, "127.0.0.1") {
			@Override
			public void invoke(String method, Object[] args) {
				messages.add(method + Printer.format(args));
			}
		};
	}
}
