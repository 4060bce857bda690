package org.renraren.server.webapp.livecam;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.renraren.custom.RecordingHost;
import org.renraren.server.api.Red5;
import org.renraren.server.host.*;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.stubs.site.SiteStandIn;

import com.sun.net.httpserver.HttpServer;

/** Livecam boards as the console host drives them, with the site stand-in (bFreeOnly=true). */
public class ApplicationTest {
	private static final String D = "example.com";
	private static HttpServer site;
	private Application app;
	private Scope scope;
	private Map<String, List<String>> got;
	private RecordingHost host;

	@BeforeClass
	public static void startSite() throws Exception {
		site = SiteStandIn.start("8181");
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void startApp() throws Exception {
		app = new Application();
		scope = new Scope("livecam", null, Files.createTempDirectory("livecam").toFile());
		assertTrue(app.start(scope));
		host = new RecordingHost(app, scope);
		got = host.got;
	}

	private RTMPConnection connect(String client, Object... params) {
		return host.connect(client, params);
	}

	/** Users 1..n connected (c1 is Alice); user 1 has made board B and users 2..m joined it. */
	private String board(int n, int m) {
		for (int i = 1; i <= n; i++) connect("c" + i, D, "" + i, i == 1 ? "Alice" : "User" + i);
		// Arguments run user, title, type, security, maximum users, then a value that joinBoard
		// hands back first, as the 255 in joinGivesTheBoardsObjectsAndTellsTheOthers shows.
		String b = app.createBoard("1", "Sketch", "edit", "public", "10", "255", D);
		for (int i = 2; i <= m; i++) app.joinBoard(b, "" + i, D);
		// Clearing after setup leaves only the messages that each test's own calls cause.
		got.values().forEach(List::clear);
		return b;
	}

	private String info(String b, int users) {
		return "{id=" + b + ", security=public, title=Sketch, type=edit, usersCurrent=" + users + ", usersMax=10}";
	}

	private void assertGot(String client, String... messages) {
		// With no messages expected this passes only if the host holds an empty list for that
		// client, not none.
		assertEquals(Arrays.asList(messages), got.get(client));
	}

	@Test
	public void createdBoardIsListedAndAnnounced() {
		connect("c1", D, "1", "Alice");
		connect("c2", D, "2", "Bob");
		String b = app.createBoard("1", "Sketch", "edit", "public", "10", "255", D);
		assertEquals("[[Alice, " + info(b, 1) + "]]", Printer.format(app.getBoards(D)));
		assertGot("c1");
		// The creator hears nothing; only the other client is told of the new board.
		assertGot("c2", "onBoardCreate[Alice, " + info(b, 1) + "]");
	}

	@Test
	public void joinGivesTheBoardsObjectsAndTellsTheOthers() {
		String b = board(2, 1);
		app.addObject(b, "1", "o1", "line", D);
		assertEquals("[255, {0={description=line, visible=true}}]", Printer.format(app.joinBoard(b, "2", D)));
		assertGot("c1", "onBoardEnter[" + b + "]");
		assertGot("c2");
	}

	@Test
	public void objectChangesReachTheOthersOnTheBoard() {
		// Users 1 and 2 are on the board and user 3 is only connected, so c3 shows that clients
		// outside the board get no object messages.
		String b = board(3, 2);
		app.addObject(b, "2", "o2", "circle", D);
		app.removeObjects(b, "1", "o1,o2", D);
		assertGot("c1", "onObjectAdd[" + b + ", circle]");
		assertGot("c2", "onObjectsRemove[" + b + ", o1,o2]");
		assertGot("c3");
		assertEquals("[255, {}]", Printer.format(app.joinBoard(b, "3", D)));
	}

	@Test
	public void lastToLeaveDestroysTheBoard() {
		String b = board(2, 2);
		app.leaveBoard(b, "1", D);
		assertEquals("[[Alice, " + info(b, 1) + "]]", Printer.format(app.getBoards(D)));
		app.leaveBoard(b, "2", D);
		assertEquals("[]", Printer.format(app.getBoards(D)));
		// Each exit reaches both clients, even c1 after it has left; only c2 gets the delete once
		// the board empties.
		assertGot("c1", "onBoardExit[" + b + "]", "onBoardExit[" + b + "]");
		assertGot("c2", "onBoardExit[" + b + "]", "onBoardExit[" + b + "]", "onBoardDelete[" + b + "]");
	}

	@Test
	public void destroyBoardTellsTheOthers() {
		String b = board(2, 2);
		app.destroyBoard(b, D);
		assertEquals("[]", Printer.format(app.getBoards(D)));
		assertGot("c1");
		assertGot("c2", "onBoardDelete[" + b + "]");
	}

	@Test
	public void disconnectLeavesTheBoards() {
		String b = board(3, 3);
		// The test treats the thread's current connection as c3, the last client that board()
		// connected.
		RTMPConnection c3 = (RTMPConnection) Red5.getConnectionLocal();
		c3.close();
		assertGot("c1", "onBoardExit[" + b + "]");
		assertEquals("[[Alice, " + info(b, 2) + "]]", Printer.format(app.getBoards(D)));
	}

	@Test
	public void boardsMadeAtOnceAreAllListed() {
		connect("c1", D, "1", "Alice");
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 20; i++) ids.add(app.createBoard("1", "Sketch", "edit", "public", "10", "255", D));
		assertEquals(20, ids.size());
		assertEquals(20, app.getBoards(D).size());
	}

	@Test
	public void boardsStayListedAfterTheirAuthorLeaves() {
		RTMPConnection c1 = connect("c1", D, "1", "Alice");
		connect("c2", D, "2", "Bob");
		String b = app.createBoard("1", "Sketch", "edit", "public", "10", "255", D);
		app.joinBoard(b, "2", D);
		c1.close();
		// With its author gone, the board is listed with an empty author name and one member.
		assertEquals("[[, " + info(b, 1) + "]]", Printer.format(app.getBoards(D)));
	}

	@Test
	public void unknownDomainAndPaidAreRefused() {
		assertNull(connect("c1", "evil.org", "1", "Eve"));
		assertNull(connect("c2", D, "2", "Bob", "paid"));
		assertNotNull(connect("c3", D, "3", "Dan", "free"));
		// User 2 was refused, so its board create returns an empty id.
		assertEquals("", app.createBoard("2", "t", "edit", "public", "10", "0", D));
		// An unknown domain gives an empty array, unlike the null that an unknown board or a
		// repeated join gives.
		assertEquals(0, app.joinBoard("x", "3", "evil.org").length);
	}

	@Test
	public void joiningTwiceOrAnUnknownBoardGivesNull() {
		String b = board(2, 2);
		assertNull(app.joinBoard(b, "1", D));
		assertNull(app.joinBoard(b, "2", D));
		assertNull(app.joinBoard("none", "2", D));
		assertNull(app.joinBoard(b, "9", D));
	}
}
