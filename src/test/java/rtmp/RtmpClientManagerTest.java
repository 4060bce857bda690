/*
 * Drives RtmpClientManager against a real RTMP server that a bash script starts and stops on a
 * fixed port. It checks that the manager stays unconnected while nothing listens, connects once
 * the server is up, notices the loss when the server stops, and connects again on restart.
 */
package rtmp;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class RtmpClientManagerTest {
	static final int PORT = 19371;

	static void server(String cmd, File dir) throws Exception {
		assertEquals(0, new ProcessBuilder("bash", "scripts/rtmp-server.sh", cmd, "" + PORT, dir.getPath()).inheritIO()
				.start().waitFor());
	}

	/**
	 * Polls every 100 ms, at most 100 times (about 10 s), and returns whether the state finally
	 * matches the one asked for.
	 */
	static boolean waitFor(RtmpClientManager manager, boolean connected) throws InterruptedException {
		for (int i = 0; i < 100 && manager.isConnected() != connected; i++) {
			Thread.sleep(100);
		}
		return manager.isConnected() == connected;
	}

	@Test
	public void reconnectsOnceTheServerIsBack() throws Exception {
		File dir = new File("target/rtmp-manager");
		RtmpClientManager manager = new RtmpClientManager("localhost", PORT, "live");
		try {
			manager.start(); // Ping's connect is refused: RepeatPing polls
			Thread.sleep(2500);
			assertFalse(manager.isConnected());
			server("start", dir);
			assertTrue(waitFor(manager, true));
			server("stop", dir); // the connection is lost: RepeatPing again
			assertTrue(waitFor(manager, false));
			server("start", dir);
			assertTrue(waitFor(manager, true));
		} finally {
			manager.stop();
			server("stop", dir);
		}
	}
}
