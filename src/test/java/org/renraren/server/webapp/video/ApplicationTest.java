/*
 * Drives the video Application through RecordingHost in a temporary folder. It stands in for the
 * host's recorder by copying into streams/ a one-second H.264/AAC FLV that ffmpeg makes once for
 * the class. Tests connect users, take a file name from init or createResource, place the
 * recording there, then call save or the resource calls and check both the returned maps and the
 * files left on disk. restart() builds a new Application on the same folder to show what is read
 * back, and a connection with empty id, nick and profile serves as the admin.
 */
package org.renraren.server.webapp.video;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.renraren.custom.RecordingHost;
import org.renraren.server.host.*;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.stubs.site.SiteStandIn;

import com.sun.net.httpserver.HttpServer;

/** The video recorder as the console host drives it, on a recording made by ffmpeg. */
public class ApplicationTest {
	private static final String D = "example.com";
	private static HttpServer site;
	private static File flv;
	private File dir;
	private Application app;
	private Scope scope;
	private RecordingHost host;

	@BeforeClass
	public static void start() throws Exception {
		site = SiteStandIn.start("8181");
		flv = File.createTempFile("src", ".flv");
		// The lavfi test sources give one second of 160x120 video at 10 frames per second and a
		// sine tone, encoded as H.264 and AAC.
		Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
				"-f", "lavfi", "-i", "sine=duration=1", "-c:v", "libx264", "-c:a", "aac", flv.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@AfterClass
	public static void stop() {
		site.stop(0);
	}

	@Before
	public void startApp() throws Exception {
		dir = Files.createTempDirectory("video").toFile();
		restart();
	}

	private void restart() {
		// User folders and recordings live under streams/, as file() shows; mkdirs does nothing
		// when restart() reuses the folder.
		new File(dir, "streams").mkdirs();
		app = new Application();
		scope = new Scope("video", null, dir);
		assertTrue(app.start(scope));
		host = new RecordingHost(app, scope);
	}

	private RTMPConnection connect(String id, Object... params) {
		return host.connect(id, params);
	}

	/** What the host's recording of the published stream leaves: streams/NAME.flv. */
	private void record(String name) throws Exception {
		// Files.copy without options fails if the target exists, so a name can be recorded again
		// only after its file is gone.
		Files.copy(flv.toPath(), file(name + ".flv").toPath());
	}

	private File file(String name) {
		return new File(dir, "streams/" + name);
	}

	private String saved(String user, boolean active) throws Exception {
		String id = app.init(user).get("id");
		record(user + "/" + id);
		app.save(user, id, "Title", active);
		return id;
	}

	@Test
	public void connectMakesFolderAndDescriptor() {
		assertNotNull(connect("c1", D, "u1", "nick1", "profile1"));
		assertTrue(file("u1").isDirectory());
		assertEquals("nick1", app.getUser("u1").get("nick"));
		// Empty id, nick and profile still connect but register no user; later tests use this
		// connection as the admin.
		assertNotNull(connect("a1", D, "", "", ""));
		assertNull(app.getUser(""));
	}

	@Test
	public void initGivesTheFileToRecord() {
		connect("c1", D, "u1", "n", "p");
		HashMap<String, String> transfer = app.init("u1");
		// The file to record is user/id without an extension; record() adds .flv.
		assertEquals("u1/" + transfer.get("id"), transfer.get("file"));
	}

	@Test
	public void saveProcessesTheRecording() throws Exception {
		connect("c1", D, "u1", "n", "p");
		String id = app.init("u1").get("id");
		record("u1/" + id);
		HashMap<String, Object> video = app.save("u1", id, "Title", false);
		// For the one-second fixture the duration must exceed 900, and size must equal the byte
		// length of the kept .flv.
		assertTrue((Long) video.get("duration") > 900);
		assertEquals(file("u1/" + id + ".flv").length(), video.get("size"));
		for (String f : new String[] {".flv", ".jpg", "_thumb.jpg", ".mpg"}) {
			assertTrue(f, file("u1/" + id + f).length() > 0);
		}
		assertFalse(file("u1/temp.flv").exists());
		// Java reads the byte 0xFF as -1.
		assertEquals(-1, Files.readAllBytes(file("u1/" + id + ".jpg").toPath())[0]); // JPEG starts FF D8
	}

	@Test
	public void getVideosAndApprove() throws Exception {
		connect("c1", D, "u1", "n", "p");
		String id = saved("u1", false);
		assertEquals(Collections.singleton(id), app.getVideos("u1", false).keySet());
		assertTrue(app.getVideos("u1", true).isEmpty());
		assertEquals(1, app.getUser("u1").get("approval"));
		app.approve("u1", id);
		// A repeated approval leaves the count at 0 instead of counting down again.
		app.approve("u1", id);
		assertEquals(Collections.singleton(id), app.getVideos("u1", true).keySet());
		assertEquals(0, app.getUser("u1").get("approval"));
	}

	@Test
	public void onlyTheUserOrAnAdminApprovesAndRemoves() throws Exception {
		connect("c1", D, "u1", "n", "p");
		String id = saved("u1", false);
		connect("c2", D, "u2", "n", "p");
		// With u2 as the current connection, each call on u1's video must throw SecurityException,
		// which reflection wraps in InvocationTargetException; getMethod picks the (user, id)
		// forms.
		for (String call : new String[] {"approve", "remove", "approveResource", "removeResource"}) {
			try {
				Application.class.getMethod(call, String.class, String.class).invoke(app, "u1", id);
				fail(call);
			} catch (java.lang.reflect.InvocationTargetException refused) {
				assertTrue(refused.getCause() instanceof SecurityException);
			}
		}
		assertEquals(Collections.singleton(id), app.getVideos("u1", false).keySet());
		assertTrue(file("u1/" + id + ".flv").exists());
		connect("a1", D, "", "", "");
		app.approve("u1", id);
		assertEquals(Collections.singleton(id), app.getVideos("u1", true).keySet());
	}

	@Test
	public void removeDropsVideoAndFile() throws Exception {
		connect("c1", D, "u1", "n", "p");
		String id = saved("u1", true);
		app.remove("u1", id);
		assertTrue(app.getVideos("u1", false).isEmpty());
		assertFalse(file("u1/" + id + ".flv").exists());
		assertEquals(0, app.getUser("u1").get("all"));
	}

	@Test
	public void resourceFlushSaveApproveRemove() throws Exception {
		connect("c1", D, "u1", "n", "p");
		assertEquals("u1/temp1", app.createResource("u1"));
		record("u1/temp1");
		// flushResource returns paths relative to the app folder: an image already on disk, and
		// the stream under the id that saveResource then gives.
		HashMap<String, String> flushed = app.flushResource("u1");
		assertTrue(new File(dir, flushed.get("image")).isFile());
		HashMap<String, Object> video = app.saveResource("u1", "Title", false);
		String id = (String) video.get("id");
		assertEquals("streams/u1/" + id + ".flv", flushed.get("stream"));
		assertTrue(new File(dir, (String) video.get("video")).isFile());
		app.approveResource("u1", id);
		assertEquals(Collections.singleton(id), app.getVideos("u1", true).keySet());
		app.removeResource("u1", id);
		// After removeResource, only the user's config.xml is left in the folder.
		assertEquals(Collections.singletonList("config.xml"), Arrays.asList(file("u1").list()));
	}

	@Test
	public void clearAndRemoveResourceDropTheTransferFiles() throws Exception {
		connect("c1", D, "u1", "n", "p");
		app.createResource("u1");
		record("u1/temp1");
		app.clearResource("u1");
		assertFalse(file("u1/temp1.flv").exists());
		app.createResource("u1");
		record("u1/temp1");
		String image = app.flushResource("u1").get("image");
		// The one-argument removeResource deletes the flushed image, and a later flush returns
		// null.
		app.removeResource("u1");
		assertFalse(new File(dir, image).exists());
		assertNull(app.flushResource("u1"));
	}

	@Test
	public void getUsersListsDescriptors() {
		connect("c1", D, "u1", "n1", "p1");
		connect("c2", D, "u2", "n2", "p2");
		assertEquals(new HashSet<>(Arrays.asList("u1", "u2")), app.getUsers().keySet());
		assertNull(app.getUser("u3"));
	}

	@Test
	public void leaveWithoutVideosRemovesUserAndFolder() {
		// Closing a user with no videos deletes both the folder and the entry.
		connect("c1", D, "u1", "n", "p").close();
		assertFalse(file("u1").exists());
		assertNull(app.getUser("u1"));
	}

	@Test
	public void leaveKeepsUserWithVideosAndRestartReadsThemBack() throws Exception {
		RTMPConnection c1 = connect("c1", D, "u1", "n", "p");
		String id = saved("u1", true);
		c1.close();
		assertTrue(file("u1/" + id + ".flv").exists());
		// A new Application on the same folder reads the user and the approved video back.
		restart();
		assertEquals("n", app.getUser("u1").get("nick"));
		assertEquals(Collections.singleton(id), app.getVideos("u1", true).keySet());
	}

	@Test
	public void pathSegmentsWithSlashOrDotsAreRefused() {
		// Ids that could leave the user's folder are refused at connect and by init, and no folder
		// named a is made.
		assertNull(connect("c1", D, "../u1", "n", "p"));
		assertNull(connect("c2", D, "a/b", "n", "p"));
		for (String id : new String[] {"..", "a/b", "a\\b"}) {
			try {
				app.init(id);
				fail(id);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertFalse(file("a").exists());
	}

	@Test
	public void unknownDomainAndPaidAreRefused() {
		assertNull(connect("c1", "evil.org", "u1", "n", "p"));
		// A trailing paid argument is refused like an unknown domain.
		assertNull(connect("c2", D, "u2", "n", "p", "paid"));
		assertNull(app.getUser("u1"));
	}
}
