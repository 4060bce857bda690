// Stand-in (stubs/): a console host for the media-server applications. It loads an application
// class, starts it with a scope over a real folder and reads one command a line from standard
// input, printing each result and each message that the application sends to a client.
//
//   ConsoleHost [--dir FOLDER] [--name APP] [--properties FILE] [--listener CLASS]... [--security CLASS]... [APP_CLASS]
//
// Commands (arguments split at spaces, "double quotes" keep spaces, "" is empty, null is null):
//   connect CLIENT [PARAM]...         connect a client with its connection params
//   call CLIENT [HANDLER.]METHOD [ARG]...  call a public method of the application or of a service handler;
//                                     an IExternalizable argument is its readExternal values joined by ','
//   join CLIENT ROOM | leave CLIENT   join a room of the application, leave the current room
//   publish CLIENT NAME FLV [live|record|append] | unpublish CLIENT NAME
//   disconnect CLIENT | sleep MILLIS | quit
package org.renraren.server.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.renraren.io.amf3.IDataInput;
import org.renraren.io.amf3.IExternalizable;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.adapter.IApplication;
import org.renraren.server.api.IConnection;
import org.renraren.server.api.IScope;
import org.renraren.server.api.Red5;
import org.renraren.server.api.stream.IStreamPublishSecurity;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.stream.ClientBroadcastStream;

public class ConsoleHost {
	private final ApplicationAdapter app;
	private final Scope appScope;
	private final Map<String, RTMPConnection> clients = new LinkedHashMap<>();
	private final Map<ClientBroadcastStream, RTMPConnection> publishers = new LinkedHashMap<>();

	public ConsoleHost(ApplicationAdapter app, Scope appScope) {
		this.app = app;
		this.appScope = appScope;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(".");
		String name = null, appClass = ApplicationAdapter.class.getName();
		Properties properties = new Properties();
		List<String> listeners = new ArrayList<>(), security = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--dir": dir = new File(args[++i]); break;
				case "--name": name = args[++i]; break;
				case "--properties":
					try (FileReader in = new FileReader(args[++i])) {
						properties.load(in);
					}
					break;
				case "--listener": listeners.add(args[++i]); break;
				case "--security": security.add(args[++i]); break;
				default: appClass = args[i];
			}
		}
		dir = dir.getCanonicalFile();
		new File(dir, "streams").mkdirs();
		Scope scope = new Scope(name != null ? name : dir.getName(), null, dir);
		ApplicationAdapter app = (ApplicationAdapter) newInstance(appClass, null);
		for (String listener : listeners) {
			app.addListener((IApplication) newInstance(listener, properties));
		}
		for (String sec : security) {
			app.registerStreamPublishSecurity((IStreamPublishSecurity) newInstance(sec, properties));
		}
		ConsoleHost host = new ConsoleHost(app, scope);
		System.out.println("appStart " + scope.getName() + " in " + dir + " -> " + app.start(scope));
		host.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	/** Uses the (Properties) constructor when the class has one, else the one without arguments. */
	private static Object newInstance(String className, Properties properties) throws Exception {
		Class<?> type = Class.forName(className);
		Constructor<?> constructor;
		try {
			constructor = type.getDeclaredConstructor(Properties.class);
			constructor.setAccessible(true);
			return constructor.newInstance(properties);
		} catch (NoSuchMethodException ex) {
			constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
	}

	public void run(BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()) != null) {
			List<String> words = split(line);
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			if (words.get(0).equals("quit")) {
				break;
			}
			try {
				execute(words);
			} catch (Exception ex) {
				Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
				System.out.println(line + " failed: " + cause);
			}
			System.out.flush();
		}
		for (RTMPConnection conn : new ArrayList<>(clients.values())) {
			conn.close();
		}
		app.stop();
	}

	private void execute(List<String> words) throws Exception {
		String command = words.get(0);
		if (command.equals("sleep")) {
			Thread.sleep(Long.parseLong(words.get(1)));
			return;
		}
		String id = words.get(1);
		if (command.equals("connect")) {
			connect(id, words.subList(2, words.size()).toArray());
			return;
		}
		RTMPConnection conn = clients.get(id);
		if (conn == null) {
			throw new IllegalArgumentException("no client " + id);
		}
		Red5.setConnectionLocal(conn);
		Scope scope = (Scope) conn.getScope();
		switch (command) {
			case "call":
				String method = words.get(2);
				Object target = app;
				if (method.contains(".")) {
					target = app.getServiceHandler(method.substring(0, method.indexOf('.')));
					method = method.substring(method.indexOf('.') + 1);
				}
				Object result = call(target, method, conn, words.subList(3, words.size()));
				System.out.println(id + " " + words.get(2) + " -> " + Printer.format(result));
				break;
			case "join":
				appScope.createChildScope(words.get(2));
				IScope room = appScope.getScope(words.get(2));
				boolean joined = app.connect(conn, room, new Object[0]) && app.join(conn.getClient(), room);
				System.out.println(id + " join " + words.get(2) + " -> " + joined + ", in " + conn.getScope());
				break;
			case "leave":
				leaveRoom(conn);
				System.out.println(id + " leave -> in " + conn.getScope());
				break;
			case "publish":
				String name = words.get(2), mode = words.size() > 4 ? words.get(4) : "live";
				for (IStreamPublishSecurity security : app.getStreamPublishSecurity()) {
					if (!security.isPublishAllowed(scope, name, mode)) {
						System.out.println(id + " publish " + name + " -> refused");
						return;
					}
				}
				// Unlike the media server, whose published stream carries the tags the client
				// sends over its connection, this stream takes the FLV file named in the command
				// as its source.
				ClientBroadcastStream stream = new ClientBroadcastStream(name, scope, new File(words.get(3)));
				scope.addBroadcastStream(stream);
				publishers.put(stream, conn);
				// a recorded publish is recorded from its first tag
				if (!mode.equals("live")) {
					stream.saveAs(name, mode.equals("append"));
				}
				stream.start();
				System.out.println(id + " publish " + name + " (" + mode + ") -> in " + scope);
				break;
			case "unpublish":
				scope.getBroadcastStream(words.get(2)).close();
				System.out.println(id + " unpublish " + words.get(2));
				break;
			case "disconnect":
				conn.close();
				break;
			default:
				throw new IllegalArgumentException("unknown command " + command);
		}
	}

	/** Connects and joins a client to the application; null when refused. */
	public RTMPConnection connect(String id, Object... params) {
		RTMPConnection conn = newConnection(id, appScope);
		Red5.setConnectionLocal(conn);
		boolean accepted = app.connect(conn, appScope, params) && app.join(conn.getClient(), appScope);
		System.out.println(id + " connect -> " + accepted);
		if (!accepted) {
			return null;
		}
		clients.put(id, conn);
		conn.onClose(() -> {
			Red5.setConnectionLocal(conn);
			leaveRoom(conn);
			publishers.entrySet().removeIf(published -> {
				if (published.getValue() == conn) {
					published.getKey().close();
				}
				return published.getValue() == conn;
			});
			app.disconnect(conn, appScope);
			app.leave(conn.getClient(), appScope);
			clients.remove(id);
			System.out.println(id + " disconnected");
		});
		return conn;
	}

	protected RTMPConnection newConnection(String id, IScope scope) {
		return new RTMPConnection(new Client(id), scope, "127.0.0.1");
	}

	private void leaveRoom(RTMPConnection conn) {
		IScope room = conn.getScope();
		if (room != appScope) {
			app.disconnect(conn, room);
			app.leave(conn.getClient(), room);
		}
	}

	/** Calls the public method of that name whose parameters the arguments fit; an IConnection first parameter gets the caller's connection. */
	static Object call(Object target, String name, IConnection conn, List<String> args) throws Exception {
		Exception failure = new NoSuchMethodException(name + " with " + args.size() + " arguments");
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean injects = types.length > 0 && types[0] == IConnection.class;
			if (!method.getName().equals(name) || types.length - (injects ? 1 : 0) != args.size()) {
				continue;
			}
			Object[] values = new Object[types.length];
			try {
				for (int i = injects ? 1 : 0, a = 0; i < types.length; i++, a++) {
					values[i] = convert(args.get(a), types[i]);
				}
			} catch (RuntimeException ex) {
				failure = ex;
				continue;
			}
			if (injects) {
				values[0] = conn;
			}
			return method.invoke(target, values);
		}
		throw failure;
	}

	static Object convert(String text, Class<?> type) throws Exception {
		if (text.equals("null") && !type.isPrimitive()) {
			return null;
		} else if (type == String.class || type == Object.class) {
			return text;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			if (!text.equals("true") && !text.equals("false")) {
				throw new IllegalArgumentException("not a boolean: " + text);
			}
			return Boolean.valueOf(text);
		} else if (IExternalizable.class.isAssignableFrom(type)) {
			IExternalizable value = (IExternalizable) type.getDeclaredConstructor().newInstance();
			List<String> parts = new ArrayList<>(Arrays.asList(text.split(",", -1)));
			value.readExternal(new IDataInput() {
				public String readUTF() { return parts.remove(0); }
				public int readInt() { return Integer.parseInt(parts.remove(0)); }
				public boolean readBoolean() { return Boolean.parseBoolean(parts.remove(0)); }
			});
			return value;
		}
		throw new IllegalArgumentException("cannot pass " + type.getSimpleName());
	}

	static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.trim().toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (c == ' ' && !quoted) {
				if (word != null) {
					words.add(word.toString());
				}
				word = null;
			} else {
				(word == null ? word = new StringBuilder() : word).append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
