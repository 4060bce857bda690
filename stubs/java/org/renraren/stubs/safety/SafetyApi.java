// Stand-in (stubs/): the safety API that AppEventMonitor calls for "dev-" media ids, served on
// this machine at Constant.DEV (http://localhost/ → port 80, path /api/v1/streaming/).
// validate_token answers 200 for the one access_token/incident_id pair it was started with, else 401;
// set_status records each body, prints it and answers 200.
//
//   SafetyApi ACCESS_TOKEN INCIDENT_ID
package org.renraren.stubs.safety;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.renraren.server.plugin.examples.Constant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SafetyApi {
	/** The path of each request received, and each set_status body, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final List<String> statuses = new CopyOnWriteArrayList<>();
	private final String accessToken;
	private final String incidentId;
	private final HttpServer server;

	public SafetyApi(String accessToken, String incidentId) throws IOException {
		this.accessToken = accessToken;
		this.incidentId = incidentId;
		URI dev = URI.create(Constant.DEV);
		server = HttpServer.create(new InetSocketAddress(dev.getPort() < 0 ? 80 : dev.getPort()), 0);
		server.createContext(dev.getPath(), exchange -> {
			try (exchange) {
				String path = exchange.getRequestURI().getPath().substring(dev.getPath().length());
				requests.add(path);
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(answer(exchange, path, body), -1);
			}
		});
		server.start();
		System.out.println("safety stand-in on " + Constant.DEV + " for access_token=" + accessToken + " incident_id=" + incidentId);
	}

	private int answer(HttpExchange exchange, String path, String body) {
		if (!exchange.getRequestMethod().equals("POST")) {
			return 405;
		}
		if (path.equals("validate_token")) {
			JSONObject request = new JSONObject(body);
			boolean valid = accessToken.equals(request.optString("access_token", null))
					&& incidentId.equals(request.optString("incident_id", null));
			System.out.println("validate_token " + request + " -> " + (valid ? 200 : 401));
			return valid ? 200 : 401;
		}
		if (path.equals("set_status")) {
			statuses.add(body);
			System.out.println("set_status " + new JSONObject(body));
			return 200;
		}
		return 404;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new SafetyApi(args[0], args[1]);
	}
}
