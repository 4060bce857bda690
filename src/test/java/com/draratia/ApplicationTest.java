/*
 * Runs the Application's user, login, customization, exercise, word-score and room-recording calls
 * end to end against a live database. A single Application is started once for the whole class on
 * a scope rooted in a temporary folder, and one client connection is bound as the current
 * connection. Every user a test makes gets the RUN prefix through add, so the class cleanup can
 * remove them and their scores with one LIKE pattern. The helpers listed, score and scores wrap
 * Application calls so tests compare plain values. Tests share the started application and its
 * database rows, so none may rely on the order they run in.
 */
package com.draratia;

import static org.junit.Assert.*;

import com.draratia.data.ClientStreamFunctions;
import com.draratia.flex.remotes.CustomizationOptions;
import com.draratia.flex.remotes.ExerciseSpecifics;
import com.draratia.flex.remotes.ExerciseWordScore;
import com.draratia.flex.remotes.ExerciseWordSpecifics;
import com.draratia.flex.remotes.User;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renraren.server.api.IScope;
import org.renraren.server.api.Red5;
import org.renraren.server.host.Client;
import org.renraren.server.host.Scope;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.server.stream.ClientBroadcastStream;

/** Runs against the MariaDB that scripts/setup.sh starts and fills; the users made here are removed after. */
public class ApplicationTest {
	/**
	 * System.nanoTime keeps this run's usernames apart from earlier runs' leftovers, e.g.
	 * "t123456789_list"; removeUsers deletes by RUN followed by "%".
	 */
	private static final String RUN = "t" + System.nanoTime() + "_";
	/**
	 * JUnit creates this folder before start and deletes it after the class, so the scope root and
	 * the recorded streams/take1.flv last only for this run.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static Application app;
	private static Scope appScope;
	private static RTMPConnection conn;

	/**
	 * The connection is made the current one before connect and join, and both calls must succeed
	 * for any test to run.
	 */
	@BeforeClass
	public static void start() {
		app = new Application();
		appScope = new Scope("draratia", null, dir.getRoot());
		assertTrue(app.start(appScope));
		conn = new RTMPConnection(new Client("c1"), appScope, "127.0.0.1");
		Red5.setConnectionLocal(conn);
		assertTrue(app.connect(conn, appScope, new Object[0]) && app.join(conn.getClient(), appScope));
	}

	/**
	 * Scores go first because their statement finds UserIDs through the users table; with the
	 * order reversed, the users would already be gone and their scores would remain.
	 */
	@AfterClass
	public static void removeUsers() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost/ssi_data", "ssi_rtf", "DB_PASSWORD")) {
			for (String sql : new String[] {"DELETE FROM user_wordscores WHERE UserID IN (SELECT UserID FROM users WHERE Username LIKE ?)",
					"DELETE FROM users WHERE Username LIKE ?"}) {
				PreparedStatement stmnt = db.prepareStatement(sql);
				stmnt.setString(1, RUN + "%");
				stmnt.execute();
			}
		}
	}

	/**
	 * The user starts with an empty password and ID -1; the ID that addUser returns is copied back
	 * so later updates, scores and lookups address the stored row, and an ID of zero or less fails
	 * the test.
	 */
	private static User add(String name) {
		User usr = new User(RUN + name, "", "First", "Last", -1, true);
		usr.setUserID(app.addUser(usr).getUserID());
		assertTrue(usr.getUserID() > 0);
		return usr;
	}

	/**
	 * Returns null when no listed user has this ID; this is how the tests see updates and
	 * deletions as the server reports them.
	 */
	private static User listed(User usr) {
		for (User item : app.getAllUsers()) {
			if (item.getUserID() == usr.getUserID()) {
				return item;
			}
		}
		return null;
	}

	private static void score(User usr, int wordID, int score) {
		ExerciseWordScore item = new ExerciseWordScore();
		item.setUserID(usr.getUserID());
		item.setExerciseWordID(wordID);
		item.setWordScore(score);
		app.submitWordScore(item);
	}

	/**
	 * Each row becomes "wordID:score:word" in a TreeSet, so the server's row order doesn't matter
	 * and the text comes out sorted, e.g. "[1:80:apple, 2:65:water]"; every row must also belong
	 * to the user asked for.
	 */
	private static String scores(User usr) {
		TreeSet<String> result = new TreeSet<String>();
		for (ExerciseWordScore item : app.getUserWordScores(usr)) {
			assertEquals(usr.getUserID(), item.getUserID());
			result.add(item.getExerciseWordID() + ":" + item.getWordScore() + ":" + item.getWordText());
		}
		return result.toString();
	}

	@Test
	public void usersAreAddedListedAndUpdated() {
		User usr = add("list");
		usr.setFirstName("Changed");
		usr.setEnabled(false);
		assertTrue(app.updateUser(usr));
		User item = listed(usr);
		assertEquals(RUN + "list", item.getUsername());
		assertEquals("Changed", item.getFirstName());
		assertFalse(item.getEnabled());
	}

	@Test
	public void loginTakesOnlyThePasswordSet() throws Exception {
		User usr = add("login");
		// no password until one is set
		assertEquals(-1, app.doLogin(usr.getUsername(), "").getUserID());
		usr.setPassword("Secret1");
		assertTrue(app.updateUserPassword(usr));
		User in = app.doLogin(usr.getUsername(), "Secret1");
		assertEquals(usr.getUserID(), in.getUserID());
		// the password is kept as a hash, which the login does not send back
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost/ssi_data", "ssi_rtf", "DB_PASSWORD")) {
			ResultSet rs = db.createStatement().executeQuery("SELECT Password FROM users WHERE UserID=" + usr.getUserID());
			assertTrue(rs.next());
			assertFalse(rs.getString(1).contains("Secret1"));
			assertFalse(rs.getString(1).equals(in.getPassword()));
		}
		// The wrong passwords differ only in case, by a trailing space or by being a prefix; each
		// is passed as the assertion message so a failure names it.
		for (String wrong : new String[] {"secret1", "Secret1 ", "Secret"}) {
			User refused = app.doLogin(usr.getUsername(), wrong);
			assertEquals(wrong, -1, refused.getUserID());
			assertEquals("invalid", refused.getUsername());
		}
	}

	@Test
	public void customizationOptionsLoadBackAsSaved() {
		User usr = add("opts");
		CustomizationOptions opts = new CustomizationOptions();
		opts.setNickName("Nick");
		opts.setGender(1);
		opts.setHairStyle(2);
		opts.setSkinColor(3);
		opts.setOutfitColor(4);
		app.saveCustomizationOptions(usr, opts);
		CustomizationOptions back = app.loadCustomizationOptions(usr);
		assertEquals("Nick", back.getNickname());
		assertEquals(1, back.getGender());
		assertEquals(2, back.getHairStyle());
		assertEquals(3, back.getSkinColor());
		assertEquals(4, back.getOutfitColor());
	}

	@Test
	public void exercisesListWithTheirWords() {
		ArrayList<ExerciseSpecifics> all = app.getAllExercises();
		// Relies on the exercise data listing first an exercise named "Two syllables" whose words
		// are 1 apple and 2 water, each of two syllables.
		assertEquals("Two syllables", all.get(0).getName());
		List<String> words = new ArrayList<String>();
		for (ExerciseWordSpecifics word : app.getExerciseWords(all.get(0).getExerciseID())) {
			words.add(word.getWordID() + ":" + word.getWord() + ":" + word.getSyllables());
		}
		assertEquals("[1:apple:2, 2:water:2]", words.toString());
	}

	@Test
	public void syllabicDurationsReadBackInAnyLocale() {
		Locale before = Locale.getDefault();
		// Germany writes decimals with a comma, so these checks show 0.5 and 1234.5 come back
		// unchanged under it; the finally restores the old default for the other tests in the same
		// JVM.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(0.5, app.getAllExercises().get(0).getSyllabicDuration(), 0);
			ExerciseSpecifics item = new ExerciseSpecifics();
			assertEquals(0, item.getSyllabicDuration(), 0);
			item.setSyllabicDuration(1234.5);
			assertEquals(1234.5, item.getSyllabicDuration(), 0);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void callsAtTheSameTimeGetTheirOwnResults() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> runs = new ArrayList<Future<Boolean>>();
		for (int exercise = 1; exercise <= 2; exercise++) {
			// Exercise 1 expects 2 words and exercise 2 expects 3 - 2 = 1; a thread that ever sees
			// the other exercise's count returns false, so results crossed between concurrent
			// calls fail the test.
			int id = exercise, words = 3 - exercise;
			runs.add(pool.submit(() -> {
				for (int i = 0; i < 300; i++) {
					if (app.getExerciseWords(id).size() != words) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> run : runs) {
			assertTrue(run.get());
		}
		pool.shutdown();
	}

	@Test
	public void wordScoresListBackForTheirUserOnly() {
		User one = add("scores1"), two = add("scores2");
		score(one, 1, 80);
		score(one, 2, 65);
		score(two, 1, 10);
		assertEquals("[1:80:apple, 2:65:water]", scores(one));
		assertEquals("[1:10:apple]", scores(two));
	}

	@Test
	public void onlyAUserWithoutScoresIsDeleted() {
		// Only the scored user gets a score, on word 3, so canDeleteUser and deleteUser must
		// differ between the two and the refused user must still be listed.
		User free = add("free"), scored = add("scored");
		score(scored, 3, 50);
		assertTrue(app.canDeleteUser(free));
		assertTrue(app.deleteUser(free));
		assertNull(listed(free));
		assertFalse(app.canDeleteUser(scored));
		assertFalse(app.deleteUser(scored));
		assertNotNull(listed(scored));
	}

	@Test
	public void joinGoesToANewRoomWhoseRecordingsStopOnLeave() throws Exception {
		File src = new File(dir.getRoot(), "src.flv");
		// ffmpeg must be on the path; this makes 3 s of 160x120 test video at 10 fps, so 30 frames
		// are available to broadcast.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=d=3:s=160x120:r=10", src.getPath())
				.inheritIO().start().waitFor());
		Red5.setConnectionLocal(conn);
		appScope.createChildScope("join");
		IScope join = appScope.getScope("join");
		assertTrue(app.connect(conn, join, new Object[0]) && app.join(conn.getClient(), join));
		Scope room = (Scope) conn.getScope();
		// Joining the "join" scope moves the connection into a new room created under the
		// application scope, not into the join scope itself.
		assertNotSame(join, room);
		assertSame(appScope, room.getParent());

		ClientBroadcastStream cam = new ClientBroadcastStream("cam", room, src);
		room.addBroadcastStream(cam);
		cam.start();
		ClientStreamFunctions streams = (ClientStreamFunctions) app.getServiceHandler("clientStream");
		assertTrue(streams.beginStreamRecording(conn, "take1", "cam"));
		Thread.sleep(1000);
		assertTrue(streams.stopStreamRecording(conn, "take1", "cam"));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames",
				"-of", "csv=p=0", new File(dir.getRoot(), "streams/take1.flv").getPath()).start();
		// ffprobe prints "codec,frames", e.g. "flv1,10" for one second at 10 fps; requiring only 5
		// frames leaves room for the recording's start-up delay.
		String[] found = new String(probe.getInputStream().readAllBytes()).trim().split(",");
		assertEquals("flv1", found[0]);
		assertTrue(Integer.parseInt(found[1]) >= 5);

		// A second recording is left running so the checks below show that disconnect and leave
		// stop it and return the connection to the application scope.
		assertTrue(streams.beginStreamRecording(conn, "take2", "cam"));
		app.disconnect(conn, room);
		app.leave(conn.getClient(), room);
		assertFalse(cam.isRecording());
		assertSame(appScope, conn.getScope());
	}
}
