/*
 * Exercises RtmpClientConnection against a real RTMP server that scripts/rtmp-server.sh starts on
 * a given port and folder, and checks RtmpPublisher's config and auth helpers offline. Recorder
 * collects state changes and bitrate reports and opens its latch on the first state other than
 * CONNECTING, which tests await before asserting. relay() and pipe() put a one-connection TCP
 * relay in front of a server, so closing the relay's listener cuts the host off for the ping and
 * reconnect tests. ffmpeg, ffprobe and bash must be on the path.
 */
package rtmp;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.renraren.io.utils.ObjectMap;
import org.renraren.server.service.PendingCall;

import com.obmevan.share.utils.data_structures.Tuple;

public class RtmpClientConnectionTest {
	static final int PORT = 19361;

	static String run(String... cmd) throws Exception {
		// Stderr is merged into the output, which becomes the assertion message when the exit code
		// is not 0.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static class Recorder implements RtmpClientConnection.Listener {
		final List<String> states = new CopyOnWriteArrayList<>();
		final List<Long> bitrates = new CopyOnWriteArrayList<>();
		/**
		 * Released by the first state other than CONNECTING, whether success or failure; later
		 * countDowns on the spent latch do nothing.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		public void onStateChange(RtmpClientConnection.STATE prev, RtmpClientConnection.STATE curr, String msg, Exception e) {
			states.add(curr + " " + msg);
			if (curr != RtmpClientConnection.STATE.CONNECTING) {
				done.countDown();
			}
		}

		public void onBitrateCompounded(long durationNs, long bytes, long frames) {
			bitrates.add(bytes);
		}
	}

	@Test
	public void publishesH264AndAacThatTheServerRecords() throws Exception {
		File dir = new File("target/rtmp-publish"), flv = new File(dir, "src.flv");
		dir.mkdirs();
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i",
				"sine=sample_rate=44100", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", flv.getPath());
		run("bash", "scripts/rtmp-server.sh", "start", "" + PORT, dir.getPath());
		// tags[t] counts frames of FLV tag type t: 8 is audio, 9 is video.
		int[] tags = new int[32];
		try {
			RtmpClientConnection conn = new RtmpClientConnection();
			Recorder listener = new Recorder();
			conn.connect(new RtmpPublisher.Config("rtmp", "localhost", PORT, "cam1", "live", "", ""),
					RtmpPublisher.PUBLISH_MODE.live, 2, 2, listener);
			assertTrue(listener.done.await(10, TimeUnit.SECONDS));
			assertTrue(conn.canPublish());
			try (DataInputStream in = new DataInputStream(new FileInputStream(flv))) {
				// Skips the 9-byte FLV header and the 4-byte previous tag size that precedes the
				// first tag.
				in.skipBytes(13);
				while (in.available() > 0) {
					// Each tag starts with a type byte, then a 24-bit big-endian body size: bytes
					// 00 01 02 give 1 << 8 | 2 = 258.
					int type = in.readUnsignedByte(), size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
					// The timestamp's low 24 bits come first and the next byte is its top 8: 00 00
					// 64 then 01 gives 100 | 1 << 24 = 16777316.
					long ts = in.readUnsignedShort() << 8 | in.readUnsignedByte() | in.readUnsignedByte() << 24;
					byte[] body = new byte[size];
					// Skips the 3-byte stream id; the 4 bytes after the body are the previous tag
					// size.
					in.skipBytes(3);
					in.readFully(body);
					in.skipBytes(4);
					tags[type] += body[1] == 1 ? 1 : 0; // frames; not the sequence headers or the end
					if (type == 8) {
						conn.putAudioData(ts, body, size);
					} else if (type == 9) {
						conn.putVideoData(ts, body, size);
					}
				}
			}
			conn.close();
			assertTrue(listener.bitrates.size() >= 2 && listener.bitrates.get(0) > 0);
			// A non-daemon FCPublishTimeout thread left after close would keep the JVM alive.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				assertFalse(thread.getName().equals("FCPublishTimeout") && !thread.isDaemon());
			}
		} finally {
			Thread.sleep(500);
			run("bash", "scripts/rtmp-server.sh", "stop", "" + PORT);
		}
		String probe = run("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames",
				"-of", "csv=p=0", new File(dir, "cam1.flv").getPath());
		// ffprobe prints one codec,count line per stream; the recording must hold exactly as many
		// H.264 and AAC frames as were sent.
		assertTrue(probe, probe.contains("h264," + tags[9] + "\n") && probe.contains("aac," + tags[8] + "\n"));
	}

	static void pipe(InputStream in, OutputStream out) {
		Thread thread = new Thread(() -> {
			try (out) { // the end of one side closes the other
				in.transferTo(out);
			} catch (IOException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Relays the one connection that the socket accepts to the server's port. */
	static void relay(ServerSocket relay, int port) {
		Thread accept = new Thread(() -> {
			try {
				Socket client = relay.accept(), server = new Socket("localhost", port);
				pipe(client.getInputStream(), server.getOutputStream());
				pipe(server.getInputStream(), client.getOutputStream());
			} catch (IOException e) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	@Test
	public void unreachableHostIsFoundByThePing() throws Exception {
		run("bash", "scripts/rtmp-server.sh", "start", "" + (PORT + 2), "target/rtmp-ping");
		ServerSocket relay = new ServerSocket(0);
		relay(relay, PORT + 2);
		try {
			RtmpClientConnection conn = new RtmpClientConnection();
			Recorder listener = new Recorder();
			conn.connect(new RtmpPublisher.Config("rtmp", "localhost", relay.getLocalPort(), "ping", "live", "", ""),
					RtmpPublisher.PUBLISH_MODE.live, 1, 1, listener);
			assertTrue(listener.done.await(10, TimeUnit.SECONDS));
			assertTrue(conn.canPublish());
			// Closing the listening socket leaves the relayed session open but refuses new
			// connections to the port, which the ping must notice.
			relay.close();
			String lost = "RECONNECTING Cannot reach host anymore; attempting reconnect.";
			for (int i = 0; i < 150 && !listener.states.contains(lost); i++) {
				Thread.sleep(100);
			}
			conn.close();
			assertTrue(listener.states.toString(), listener.states.contains(lost));
		} finally {
			run("bash", "scripts/rtmp-server.sh", "stop", "" + (PORT + 2));
		}
	}

	@Test
	public void reconnectPublishesTheStreamAgain() throws Exception {
		File dir = new File("target/rtmp-reconnect"), flv = new File(dir, "re.flv");
		run("bash", "scripts/rtmp-server.sh", "start", "" + (PORT + 30), dir.getPath());
		ServerSocket relay = new ServerSocket(0);
		relay(relay, PORT + 30);
		try {
			RtmpClientConnection conn = new RtmpClientConnection();
			Recorder listener = new Recorder() {
				public void onStateChange(RtmpClientConnection.STATE prev, RtmpClientConnection.STATE curr, String msg, Exception e) {
					if (curr == RtmpClientConnection.STATE.RECONNECTING) { // the port answers again
						try {
							// Binds the port that the closed relay freed and forwards its next
							// connection to the server again.
							relay(new ServerSocket(relay.getLocalPort()), PORT + 30);
						} catch (IOException ex) {
							throw new UncheckedIOException(ex);
						}
					}
					super.onStateChange(prev, curr, msg, e);
				}
			};
			conn.connect(new RtmpPublisher.Config("rtmp", "localhost", relay.getLocalPort(), "re", "live", "", ""),
					RtmpPublisher.PUBLISH_MODE.live, 1, 1, listener);
			assertTrue(listener.done.await(10, TimeUnit.SECONDS));
			relay.close(); // the ping fails, and the reconnect goes to the new relay
			// Waits up to about 15 seconds for more than three states and a connection that can
			// publish again.
			for (int i = 0; i < 150 && !(listener.states.size() > 3 && conn.canPublish()); i++) {
				Thread.sleep(100);
			}
			// The 4-byte packet with second byte 0 is sent first, like the sequence headers the
			// publish test leaves uncounted; the twenty 200-byte packets carry 1 there.
			byte[] frame = new byte[200];
			frame[0] = (byte) 0xAF;
			frame[1] = 1;
			conn.putAudioData(0, new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }, 4);
			for (int i = 0; i < 20; i++) {
				conn.putAudioData(23 * i, frame, frame.length);
			}
			conn.close();
			Thread.sleep(500);
			// The recording must exceed 20 × 200 = 4000 bytes, so the packets sent after the
			// reconnect reached the server.
			assertTrue(listener.states + " " + flv.length(), flv.length() > 20 * frame.length);
		} finally {
			run("bash", "scripts/rtmp-server.sh", "stop", "" + (PORT + 30));
		}
	}

	@Test
	public void refusedConnectIsReportedThroughTheListener() throws Exception {
		Recorder listener = new Recorder();
		new RtmpClientConnection().connect(new RtmpPublisher.Config("rtmp", "localhost", PORT + 1, "k", "live", "", ""),
				RtmpPublisher.PUBLISH_MODE.live, 1, 1, listener);
		assertTrue(listener.done.await(10, TimeUnit.SECONDS));
		// The failure is expected as the second recorded state, NOT_CONNECTED with the refusal in
		// its message.
		assertTrue(listener.states.toString(), listener.states.get(1).matches("NOT_CONNECTED .*Connection refused.*"));
	}

	@Test
	public void configNeedsHostPortAndKey() {
		RtmpPublisher.Config ok = new RtmpPublisher.Config("rtmp", "localhost", 1935, "key", "", null, null);
		assertTrue(ok.hasValidFields());
		// An empty app is left out of the URL; with a null key, the URL ends in the app and a
		// slash.
		assertEquals("rtmp://localhost:1935/key", ok.builtURL());
		RtmpPublisher.Config noKey = new RtmpPublisher.Config("rtmp", "localhost", 1935, null, "live", "", "");
		assertFalse(noKey.hasValidFields());
		assertEquals("rtmp://localhost:1935/live/", noKey.builtURL());
		// A blank host, a port of 0 or a null key fails, and validateCanConnect reports that in
		// its tuple's first element.
		assertFalse(new RtmpPublisher.Config("rtmp", " ", 1935, "key", "live", "", "").hasValidFields());
		assertFalse(new RtmpPublisher.Config("rtmp", "localhost", 0, "key", "live", "", "").hasValidFields());
		assertFalse(noKey.validateCanConnect(java.util.logging.Logger.getGlobal()).first());
	}

	static Tuple.TwoTuple<Boolean, String> auth(String app, String code, String description) {
		// Fakes the server's connect answer as a PendingCall whose result holds code and
		// description, for user bob and password pw.
		ObjectMap<String, Object> info = new ObjectMap<>();
		info.put("code", code);
		info.put("description", description);
		PendingCall call = new PendingCall("connect", null);
		call.setResult(info);
		return RtmpPublisher.Utils.shouldDoAuthWith(call, app, "bob", "pw");
	}

	@Test
	public void adobeAuthChallengeGetsTheResponse() throws Exception {
		String rejected = "NetConnection.Connect.Rejected";
		assertFalse(auth("live", "NetConnection.Connect.Success", "ok").first());
		// A first rejection naming adobe auth asks for a retry with authmod and user added to the
		// app.
		assertEquals("live?authmod=adobe&user=bob",
				auth("live", rejected, "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ").second());
		String app = auth("live?authmod=adobe&user=bob", rejected,
				"[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user=bob&salt=S4lt&challenge=Ch&opaque=Op").second();
		// The challenge in the result is not fixed by the test, so it is read back from the
		// returned string.
		String challenge = app.replaceAll(".*&challenge=(\\w+)&.*", "$1");
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
		String hash = b64.encodeToString(md5.digest("bobS4ltpw".getBytes()));
		// hash is Base64 of MD5 over user, salt and password; response is Base64 of MD5 over hash,
		// opaque and that challenge.
		String response = b64.encodeToString(md5.digest((hash + "Op" + challenge).getBytes()));
		assertEquals("live?authmod=adobe&user=bob&challenge=" + challenge + "&response=" + response + "&opaque=Op", app);
		for (String description : new String[] { "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed",
				"Application folder is missing" }) {
			try {
				auth("live", rejected, description);
				fail(description);
			} catch (IllegalStateException expected) {
			}
		}
	}
}
