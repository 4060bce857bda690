// Stand-in (stubs/): a domain's web site as the chat, livecam, phone and video applications ask it
// over HTTP (see src/main/resources/org/renraren/custom/settings.properties). It answers
//   ?module=chat&action=getRooms           the chat rooms, in the XML that BxXmlParser reads
//   ?action=getGlobalValue&name=NAME       a global value (BMS), as plain text ("" when unknown)
//   ?action=updateConnections|updateBandwidth&domain=D   the BMS updates (printed)
//
//   SiteStandIn [PORT (8181)] [--global NAME=VALUE]... [--room ID,OWNER,PASSWORD,TITLE,DESCRIPTION]...
// The global bFreeOnly is true unless given.
package org.renraren.stubs.site;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SiteStandIn {
	private final Map<String, String> globals = new HashMap<>();
	private final List<String[]> rooms = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start(args);
	}

	public static HttpServer start(String... args) throws IOException {
		SiteStandIn site = new SiteStandIn();
		int port = 8181;
		site.globals.put("bFreeOnly", "true");
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--global")) {
				String[] value = args[++i].split("=", 2);
				site.globals.put(value[0], value[1]);
			} else if (args[i].equals("--room")) {
				site.rooms.add(args[++i].split(",", 5));
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", site::handle);
		server.start();
		System.out.println("[site] on http://localhost:" + port + "/ with " + site.rooms.size() + " rooms, globals " + site.globals);
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String action = query.getOrDefault("action", ""), body;
		int status = 200;
		if (action.equals("getRooms") && "chat".equals(query.get("module"))) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ray><rooms>");
			for (String[] room : rooms) {
				xml.append("<room id=\"").append(escape(room[0])).append("\" owner=\"").append(escape(room[1]))
						.append("\" password=\"").append(escape(room[2])).append("\"><title>").append(escape(room[3]))
						.append("</title><desc>").append(escape(room[4])).append("</desc></room>");
			}
			body = xml.append("</rooms></ray>").toString();
		} else if (action.equals("getGlobalValue")) {
			body = globals.getOrDefault(query.get("name"), "");
		} else if (action.equals("updateConnections") || action.equals("updateBandwidth")) {
			body = "ok";
		} else {
			status = 404;
			body = "unknown request";
		}
		System.out.println("[site] " + exchange.getRequestURI() + " -> " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
