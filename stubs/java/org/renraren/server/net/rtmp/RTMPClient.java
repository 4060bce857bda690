// Stand-in (stubs/): the media server's RTMP client, a small one that speaks RTMP over TCP (plain C0/C1/C2
// handshake, chunk stream, AMF0 commands, audio/video messages) so Ping and RtmpClientConnection can publish to a real server.
//
// connect() returns at once; a thread per connection does the TCP connect, the handshake, sends "connect" and
// then reads. Results (_result/_error) go to the callback given with each call, with the call's method name and
// the last value of the reply as its result (createStream's stream id as an Integer); onStatus on a stream goes
// to the publish handler as a Notify. A connection that fails (refused, handshake, closed before the connect
// reply) or that is lost after connecting is reported once to the connect callback, as a call whose method name
// is the exception (e.g. "java.net.ConnectException: Connection refused"). disconnect() reports nothing.
// Bad arguments (no host, port out of range) throw IllegalArgumentException from connect().
package org.renraren.server.net.rtmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.renraren.io.utils.ObjectMap;
import org.renraren.server.net.rtmp.event.Notify;
import org.renraren.server.service.IPendingServiceCallback;
import org.renraren.server.service.PendingCall;
import org.renraren.server.stream.message.RTMPMessage;

public class RTMPClient {
	private static final int OUT_CHUNK_SIZE = 4096;
	private static final int TIMEOUT_MS = 5000;

	private volatile String protocol = "rtmp";
	private volatile Session session;

	public Map<String, Object> makeDefaultConnectionParams(String host, int port, String app) {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("app", app);
		params.put("type", "nonprivate");
		params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
		params.put("tcUrl", protocol + "://" + host + ":" + port + "/" + app);
		params.put("fpad", Boolean.FALSE);
		params.put("capabilities", 15.0);
		params.put("audioCodecs", 3575.0);
		params.put("videoCodecs", 252.0);
		params.put("videoFunction", 1.0);
		params.put("objectEncoding", 0.0);
		return params;
	}

	/** Only plain "rtmp" is spoken; any other protocol is refused with IllegalArgumentException. */
	public void setProtocol(String protocol) {
		if (!"rtmp".equalsIgnoreCase(protocol)) {
			throw new IllegalArgumentException("Only rtmp is supported, not " + protocol);
		}
		this.protocol = "rtmp";
	}

	public void connect(String host, int port, Map<String, Object> params, IPendingServiceCallback callback) {
		connect(host, port, params, callback, null);
	}

	public void connect(String host, int port, Map<String, Object> params, IPendingServiceCallback callback,
			Object[] args) {
		if (host == null || host.isEmpty() || port < 1 || port > 65535) {
			throw new IllegalArgumentException("Cannot connect to " + host + ":" + port);
		}
		disconnect();
		Session s = new Session(host, port, params, callback, args);
		session = s;
		s.start();
	}

	public void invoke(String method, Object[] args, IPendingServiceCallback callback) {
		Session s = session;
		if (s != null) {
			s.invoke(method, args, callback, false);
		}
	}

	public void createStream(IPendingServiceCallback callback) {
		Session s = session;
		if (s != null) {
			s.invoke("createStream", null, callback, true);
		}
	}

	public void publish(int streamId, String name, String mode, INetStreamEventHandler handler) {
		Session s = session;
		if (s != null) {
			s.handlers.put(streamId, handler);
			s.send(8, 20, streamId, 0, command("publish", 0, null, name, mode));
		}
	}

	public void unpublish(int streamId) {
		Session s = session;
		if (s != null) {
			s.handlers.remove(streamId);
			s.send(3, 20, 0, 0, command("deleteStream", 0, null, (double) streamId));
		}
	}

	public void publishStreamData(int streamId, RTMPMessage message) {
		Session s = session;
		if (s != null) {
			s.send(message.getDataType() == RTMPMessage.AUDIO ? 4 : 6, message.getDataType(), streamId,
					message.getTimestamp(), message.getBody());
		}
	}

	public void disconnect() {
		Session s = session;
		session = null;
		if (s != null) {
			s.close();
		}
	}

	/** An AMF0 command message: name, transaction id, then the command object and the arguments. */
	private static byte[] command(String name, int txid, Object... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			writeAmf(out, name);
			writeAmf(out, (double) txid);
			for (Object arg : args) {
				writeAmf(out, arg);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Maps always go out as anonymous AMF0 objects, never as ECMA arrays or typed objects. A value
	 * of any class not listed, such as a bean, is refused with IllegalArgumentException, where a
	 * full AMF0 encoder would write out its properties.
	 */
	private static void writeAmf(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(5);
		} else if (value instanceof Number) {
			out.writeByte(0);
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			out.writeByte(1);
			out.writeByte((Boolean) value ? 1 : 0);
		} else if (value instanceof String) {
			byte[] s = ((String) value).getBytes(StandardCharsets.UTF_8);
			if (s.length > 0xFFFF) {
				out.writeByte(12);
				out.writeInt(s.length);
			} else {
				out.writeByte(2);
				out.writeShort(s.length);
			}
			out.write(s);
		} else if (value instanceof Map) {
			out.writeByte(3);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				byte[] k = String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8);
				out.writeShort(k.length);
				out.write(k);
				writeAmf(out, e.getValue());
			}
			out.writeShort(0);
			out.writeByte(9);
		} else if (value instanceof Object[] || value instanceof List) {
			Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
			out.writeByte(10);
			out.writeInt(items.length);
			for (Object item : items) {
				writeAmf(out, item);
			}
		} else if (value instanceof Date) {
			out.writeByte(11);
			out.writeDouble(((Date) value).getTime());
			out.writeShort(0);
		} else {
			throw new IllegalArgumentException("No AMF0 type for " + value.getClass());
		}
	}

	private static Object readAmf(DataInputStream in) throws IOException {
		return readAmf(in, in.readUnsignedByte());
	}

	/**
	 * Unlike a full AMF0 decoder, this one does not read references, typed objects, XML documents
	 * or the switch to AMF3. It throws IOException for them, which ends the session through fail.
	 */
	private static Object readAmf(DataInputStream in, int type) throws IOException {
		switch (type) {
		case 0:
			return in.readDouble();
		case 1:
			return in.readUnsignedByte() != 0;
		case 2:
			return readString(in, in.readUnsignedShort());
		case 8:
			in.readInt(); // ECMA array: a count, then entries as in an object
		case 3:
			ObjectMap<String, Object> map = new ObjectMap<>();
			while (true) {
				String key = readString(in, in.readUnsignedShort());
				int marker = in.readUnsignedByte();
				if (key.isEmpty() && marker == 9) {
					return map;
				}
				map.put(key, readAmf(in, marker));
			}
		case 5:
		case 6:
			return null;
		case 10:
			List<Object> list = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--) {
				list.add(readAmf(in));
			}
			return list;
		case 11:
			Date date = new Date((long) in.readDouble());
			in.readShort();
			return date;
		case 12:
			return readString(in, in.readInt());
		default:
			throw new IOException("Unsupported AMF0 type " + type);
		}
	}

	private static String readString(DataInputStream in, int length) throws IOException {
		byte[] s = new byte[length];
		in.readFully(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	/** One TCP connection: its thread connects, shakes hands, sends "connect" and reads until closed. */
	private static final class Session extends Thread {
		private final String host;
		private final int port;
		private final Map<String, Object> params;
		private final IPendingServiceCallback callback;
		private final Object[] args;
		private final Socket socket = new Socket();
		private final AtomicBoolean closed = new AtomicBoolean();
		private final AtomicBoolean reported = new AtomicBoolean();
		private final AtomicInteger nextTxid = new AtomicInteger(1);
		private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();
		private final Map<Integer, INetStreamEventHandler> handlers = new ConcurrentHashMap<>();
		private final Map<Integer, int[]> chunkHeaders = new HashMap<>();
		private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
		private volatile DataOutputStream out;
		private long bytesRead;
		private long lastAck;
		private int ackWindow;
		private int inChunkSize = 128;

		Session(String host, int port, Map<String, Object> params, IPendingServiceCallback callback, Object[] args) {
			super("RTMPClient-" + host + ":" + port);
			setDaemon(true);
			this.host = host;
			this.port = port;
			this.params = params;
			this.callback = callback;
			this.args = args;
		}

		@Override
		public void run() {
			try {
				socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
				socket.setTcpNoDelay(true);
				socket.setSoTimeout(TIMEOUT_MS);
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FilterInputStream(socket.getInputStream()) {
					@Override
					public int read() throws IOException {
						int b = super.read();
						bytesRead += b < 0 ? 0 : 1;
						return b;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						bytesRead += Math.max(n, 0);
						return n;
					}
				}));
				DataOutputStream o = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				handshake(in, o);
				socket.setSoTimeout(0);
				out = o;
				send(2, 1, 0, 0, new byte[] { 0, 0, (byte) (OUT_CHUNK_SIZE >> 8), (byte) OUT_CHUNK_SIZE });
				List<Object> connectArgs = new ArrayList<>();
				connectArgs.add(params);
				if (args != null) {
					connectArgs.addAll(Arrays.asList(args));
				}
				int txid = nextTxid.getAndIncrement();
				pending.put(txid, new Object[] { new PendingCall("connect", args), callback, false });
				send(3, 20, 0, 0, command("connect", txid, connectArgs.toArray()));
				while (!closed.get()) {
					readChunk(in);
				}
			} catch (Exception e) {
				if (!closed.get() && e instanceof EOFException) {
					e = new EOFException("Connection closed by " + host + ":" + port);
				}
				fail(e);
			}
		}

		/** Plain handshake: C0+C1, read S0+S1, C2 echoes S1, read S2. */
		private void handshake(DataInputStream in, DataOutputStream o) throws IOException {
			byte[] c1 = new byte[1536];
			new Random().nextBytes(c1);
			for (int i = 0; i < 8; i++) {
				c1[i] = 0;
			}
			o.writeByte(3);
			o.write(c1);
			o.flush();
			int version = in.readUnsignedByte();
			if (version != 3) {
				throw new IOException("Server speaks RTMP version " + version);
			}
			byte[] s1 = new byte[1536];
			in.readFully(s1);
			o.write(s1);
			o.flush();
			// S2 is read and thrown away without being compared to C1.
			in.readFully(new byte[1536]);
		}

		private void readChunk(DataInputStream in) throws IOException {
			int first = in.readUnsignedByte();
			int fmt = first >>> 6;
			int csid = first & 0x3f;
			if (csid == 0) {
				csid = 64 + in.readUnsignedByte();
			} else if (csid == 1) {
				csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
			}
			// header: timestamp, length, type, stream id, extended-timestamp flag
			int[] h = chunkHeaders.computeIfAbsent(csid, k -> new int[5]);
			// A type-1 or type-2 header's timestamp is stored as it arrives, while RTMP sends it
			// as a delta from the previous message on that chunk stream. A type-3 chunk that
			// starts a new message adds no delta either, so the timestamps handed to Notify can
			// differ from the server's.
			if (fmt < 3) {
				int ts = readInt(in, 3);
				if (fmt < 2) {
					h[1] = readInt(in, 3);
					h[2] = in.readUnsignedByte();
				}
				if (fmt == 0) {
					h[3] = Integer.reverseBytes(in.readInt());
				}
				h[4] = ts == 0xFFFFFF ? 1 : 0;
				h[0] = ts;
			}
			if (h[4] == 1) {
				h[0] = in.readInt();
			}
			ByteArrayOutputStream message = partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
			byte[] chunk = new byte[Math.min(inChunkSize, h[1] - message.size())];
			in.readFully(chunk);
			message.write(chunk);
			if (message.size() >= h[1]) {
				partial.remove(csid);
				handle(h[2], h[3], h[0], message.toByteArray());
			}
			if (ackWindow > 0 && bytesRead - lastAck >= ackWindow) {
				lastAck = bytesRead;
				send(2, 3, 0, 0, intBytes((int) bytesRead));
			}
		}

		private void handle(int type, int streamId, int timestamp, byte[] body) throws IOException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			// Of the RTMP protocol control messages, this client acts only on set chunk size,
			// abort, ping request and window acknowledgement size. Set peer bandwidth and the
			// other user control events are dropped without reply, and audio, video and aggregate
			// messages from the server are ignored.
			if (type == 1) {
				inChunkSize = in.readInt() & 0x7fffffff;
			} else if (type == 2) {
				partial.remove(in.readInt());
			} else if (type == 4 && in.readUnsignedShort() == 6) {
				byte[] pong = new byte[6];
				pong[1] = 7;
				in.readFully(pong, 2, 4);
				send(2, 4, 0, 0, pong);
			} else if (type == 5) {
				ackWindow = in.readInt();
			} else if (type == 20 || type == 17 || type == 18) {
				if (type == 17) {
					in.readUnsignedByte();
				}
				List<Object> values = new ArrayList<>();
				while (in.available() > 0) {
					values.add(readAmf(in));
				}
				onCommand(streamId, timestamp, values);
			}
		}

		private void onCommand(int streamId, int timestamp, List<Object> values) {
			String name = String.valueOf(values.get(0));
			if ("_result".equals(name) || "_error".equals(name)) {
				Object[] entry = pending.remove(((Number) values.get(1)).intValue());
				if (entry == null) {
					return;
				}
				PendingCall call = (PendingCall) entry[0];
				Object result = values.size() > 2 ? values.get(values.size() - 1) : null;
				if ((Boolean) entry[2] && result instanceof Number) {
					result = ((Number) result).intValue();
				}
				call.setResult(result);
				if ("_error".equals(name) && "connect".equals(call.getServiceMethodName())) {
					reported.set(true); // the rejected connect is the one report of this connection
				}
				((IPendingServiceCallback) entry[1]).resultReceived(call);
			} else if (handlers.containsKey(streamId)) {
				int skip = values.size() > 2 ? 3 : 1; // name, transaction id, command object
				Object[] arguments = values.subList(Math.min(skip, values.size()), values.size()).toArray();
				handlers.get(streamId).onStreamEvent(new Notify(new PendingCall(name, arguments), timestamp));
			}
		}

		void invoke(String method, Object[] arguments, IPendingServiceCallback cb, boolean streamId) {
			int txid = nextTxid.getAndIncrement();
			pending.put(txid, new Object[] { new PendingCall(method, arguments), cb, streamId });
			List<Object> values = new ArrayList<>();
			values.add(null);
			if (arguments != null) {
				values.addAll(Arrays.asList(arguments));
			}
			send(3, 20, 0, 0, command(method, txid, values.toArray()));
		}

		/** Writes one message: a type-0 chunk header, then type-3 headers for the rest of the body. */
		void send(int csid, int type, int streamId, int timestamp, byte[] body) {
			DataOutputStream o = out;
			if (o == null || closed.get()) {
				return;
			}
			boolean extended = timestamp >= 0xFFFFFF;
			try {
				synchronized (o) {
					int pos = 0;
					do {
						o.writeByte((pos == 0 ? 0 : 0xC0) | csid);
						if (pos == 0) {
							o.write(intBytes(extended ? 0xFFFFFF : timestamp), 1, 3);
							o.write(intBytes(body.length), 1, 3);
							o.writeByte(type);
							o.writeInt(Integer.reverseBytes(streamId));
						}
						if (extended) {
							o.writeInt(timestamp);
						}
						int n = Math.min(OUT_CHUNK_SIZE, body.length - pos);
						o.write(body, pos, n);
						pos += n;
					} while (pos < body.length);
					o.flush();
				}
			} catch (IOException e) {
				fail(e);
			}
		}

		private void fail(Exception e) {
			boolean byUser = closed.get();
			close();
			if (!byUser && reported.compareAndSet(false, true)) {
				callback.resultReceived(new PendingCall(e.toString(), null));
			}
		}

		void close() {
			closed.set(true);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		private static int readInt(InputStream in, int bytes) throws IOException {
			int v = 0;
			for (int i = 0; i < bytes; i++) {
				int b = in.read();
				if (b < 0) {
					throw new EOFException();
				}
				v = (v << 8) | b;
			}
			return v;
		}

		private static byte[] intBytes(int v) {
			return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
		}
	}
}
