/*
 * Runs the chat Application on a fresh scope behind a RecordingHost, so each message the
 * application invokes on a client lands in that client's list, and checks users, rooms and notices
 * for one domain. An HTTP site server started once for the class serves a single room with id 1
 * and title Lobby, which getRooms reports. Helpers connect numbered users and clear the records,
 * read one field of one room, and compare a client's messages in order.
 */
package org.renraren.server.webapp.chat;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.renraren.custom.RecordingHost;
import org.renraren.server.host.*;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.stubs.site.SiteStandIn;

import com.sun.net.httpserver.HttpServer;

/** The chat as the console host drives it, with the site stand-in that the settings name. */
public class ApplicationTest {
	private static final String D = "example.com";
	private static HttpServer site;
	private Application app;
	private Scope scope;
	private Map<String, List<String>> got;
	private RecordingHost host;

	@BeforeClass
	public static void startSite() throws Exception {
		// The --room value lists id, owner, password flag, title and description, matching the
		// room fields checked below.
		site = SiteStandIn.start("8181", "--room", "1,admin,false,Lobby,The main room");
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void startApp() throws Exception {
		app = new Application();
		// Each test gets a new application and a fresh temporary directory, so no rooms or users
		// carry over.
		scope = new Scope("chat", null, Files.createTempDirectory("chat").toFile());
		assertTrue(app.start(scope));
		host = new RecordingHost(app, scope);
		got = host.got;
	}

	/**
	 * Params are domain, user id, description and optionally paid or free; a refused connection
	 * comes back null.
	 */
	private RTMPConnection connect(String client, Object... params) {
		return host.connect(client, params);
	}

	private RTMPConnection[] users(int n) {
		RTMPConnection[] conns = new RTMPConnection[n];
		for (int i = 1; i <= n; i++) {
			conns[i - 1] = connect("c" + i, D, "" + i, "User" + i);
		}
		// The enter notices from these connects are cleared so each test sees only what follows.
		got.values().forEach(List::clear);
		return conns;
	}

	private Object room(String id, String key) {
		// getRooms maps room id to a map of string fields, and an absent room gives null for any
		// key.
		Map<?, ?> room = (Map<?, ?>) app.getRooms(D).get(id);
		return room == null ? null : room.get(key);
	}

	private void assertGot(String client, String... messages) {
		// Compares the whole ordered list; a client id that never connected has no list and fails
		// even when no messages are expected.
		assertEquals(Arrays.asList(messages), got.get(client));
	}

	@Test
	public void connectTellsTheOthers() {
		assertNotNull(connect("c1", D, "1", "Alice"));
		assertNotNull(connect("c2", D, "2", "Bob"));
		// Only the earlier client hears of the newcomer, and the newcomer gets nothing.
		assertGot("c1", "onSendMessage[onUserEnter, Bob]");
		assertGot("c2");
	}

	@Test
	public void getUsersListsTheConnected() {
		users(2);
		HashMap users = app.getUsers(D);
		assertEquals(new HashSet<>(Arrays.asList("1", "2")), users.keySet());
		assertEquals("User2", ((Map) users.get("2")).get("description"));
	}

	@Test
	public void getRoomsGivesTheSiteRoomsAndWhoIsIn() {
		users(2);
		// joinRoom takes domain, room id and user id, so here user 2 enters room 1.
		app.joinRoom(D, "1", "2");
		assertEquals("Lobby", room("1", "title"));
		assertEquals("The main room", room("1", "desc"));
		assertEquals("2", room("1", "in"));
		assertEquals("0", room("1", "inTime"));
	}

	@Test
	public void roomListsAreReadWholeWithOrWithoutDeclaration() {
		byte[] rooms = "<ray><rooms><room id=\"7\" owner=\"a\" password=\"false\"><title>T</title><desc>D</desc></room></rooms></ray>"
				.getBytes(StandardCharsets.UTF_8);
		assertEquals(Collections.singleton("7"), BxXmlParser.getRooms(new ByteArrayInputStream(rooms)).keySet());
		// from the network, not all the bytes are there at once
		byte[] declared = ("<?xml version=\"1.0\"?>\n" + new String(rooms, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		// The declaration is 22 characters long, so the split at byte 40 falls inside the room
		// list.
		assertEquals(Collections.singleton("7"), BxXmlParser.getRooms(new SequenceInputStream(
				new ByteArrayInputStream(declared, 0, 40), new ByteArrayInputStream(declared, 40, declared.length - 40))).keySet());
	}

	@Test
	public void addRoomTellsTheOthers() {
		users(2);
		// Arguments are id, owner, title, description and password flag; the owner's client c1 is
		// not told, and the other client gets the new room with temp=false.
		assertTrue(app.addRoom(D, "r3", "1", "Tea", "talk", "false"));
		assertGot("c1");
		assertGot("c2", "onSendMessage[onRoomNew, {desc=talk, id=r3, owner=1, password=false, temp=false, title=Tea}]");
	}

	@Test
	public void editRoomTellsEveryone() {
		users(2);
		app.addRoom(D, "r3", "1", "Tea", "talk", "false");
		got.values().forEach(List::clear);
		// Edits reach every client, including the owner's.
		assertTrue(app.editRoom(D, "r3", "Coffee", "more talk", "true"));
		String change = "onSendMessage[onRoomChange, {desc=more talk, id=r3, owner=1, password=true, temp=false, title=Coffee}]";
		assertGot("c1", change);
		assertGot("c2", change);
	}

	@Test
	public void deleteRoomTellsEveryone() {
		users(2);
		app.addRoom(D, "r3", "1", "Tea", "talk", "false");
		got.values().forEach(List::clear);
		assertTrue(app.deleteRoom(D, "r3"));
		// After the delete, room r3 is gone from getRooms.
		assertNull(room("r3", "id"));
		assertGot("c1", "onSendMessage[onRoomDelete, r3]");
	}

	@Test
	public void joinAndLeaveRoomTellTheOthers() {
		users(2);
		assertTrue(app.joinRoom(D, "1", "1"));
		assertTrue(app.joinRoom(D, "1", "2"));
		assertEquals("1,2", room("1", "in"));
		assertTrue(app.leaveRoom(D, "1", "1"));
		assertEquals("2", room("1", "in"));
		// Members are listed in join order, and no user is told of its own enter or exit: c1 hears
		// only user 2 enter room 1, while c2 hears user 1 enter and leave.
		assertGot("c1", "onSendMessage[onUserRoomEnter, 1, 2]");
		assertGot("c2", "onSendMessage[onUserRoomEnter, 1, 1]", "onSendMessage[onUserRoomExit, 1, 1]");
	}

	@Test
	public void messageToMemberReachesOnlyHim() {
		users(3);
		// Sender 1 and target 2, so only c2 gets the message.
		app.sendMessageToMember(D, "1", "2", "onText", "hi");
		assertGot("c1");
		assertGot("c2", "onSendMessage[onText, hi]");
		assertGot("c3");
	}

	@Test
	public void messageToOthersReachesAllButTheSender() {
		users(3);
		app.sendMessageToOthers(D, "1", "onText", "hi");
		assertGot("c1");
		assertGot("c2", "onSendMessage[onText, hi]");
		assertGot("c3", "onSendMessage[onText, hi]");
	}

	@Test
	public void messageToRoomReachesTheOthersInIt() {
		users(3);
		app.joinRoom(D, "1", "1");
		app.joinRoom(D, "1", "2");
		got.values().forEach(List::clear);
		// Room 1 and sender 1: c3 is outside the room and c1 sent the message, so only c2 gets it.
		app.sendMessageToRoom(D, "1", "1", "onText", "hi");
		assertGot("c1");
		assertGot("c2", "onSendMessage[onText, hi]");
		assertGot("c3");
	}

	@Test
	public void updateUserChangesTheDescription() {
		users(2);
		app.updateUser(D, "2", "Robert");
		assertEquals("Robert", ((Map) app.getUsers(D).get("2")).get("description"));
	}

	@Test
	public void disconnectLeavesChatAndRooms() {
		RTMPConnection[] conns = users(2);
		app.joinRoom(D, "1", "2");
		got.values().forEach(List::clear);
		// Closing the connection alone makes user 2 leave the chat and room 1, leaving an empty
		// member string, and c1 is told.
		conns[1].close();
		assertGot("c1", "onSendMessage[onUserExit, 2]");
		assertEquals(Collections.singleton("1"), app.getUsers(D).keySet());
		assertEquals("", room("1", "in"));
	}

	@Test
	public void unknownDomainIsRefused() {
		// A domain the application does not know is refused, and no users are kept for it.
		assertNull(connect("c9", "evil.org", "9", "Eve"));
		assertNull(app.getUsers("evil.org"));
	}

	@Test
	public void paidIsRefusedWhenTheSiteIsFreeOnly() {
		// With this site, a fifth parameter paid is refused while free is accepted.
		assertNull(connect("c1", D, "1", "Alice", "paid"));
		assertNotNull(connect("c2", D, "2", "Bob", "free"));
	}

	@Test
	public void secondConnectionOfAConnectedUserIsRefused() {
		RTMPConnection first = connect("c1", D, "1", "Alice");
		// A user id that is already connected is refused on a new client, and once the first
		// connection closes the id can connect again.
		assertNull(connect("c2", D, "1", "Alice"));
		first.close();
		assertNotNull(connect("c3", D, "1", "Alice"));
	}

	@Test
	public void activeRoomCannotBeDeleted() {
		users(1);
		app.joinRoom(D, "1", "1");
		// Delete fails while room 1 has a member and succeeds once it is empty.
		assertFalse(app.deleteRoom(D, "1"));
		app.leaveRoom(D, "1", "1");
		assertTrue(app.deleteRoom(D, "1"));
	}

	@Test
	public void emptyTempRoomIsDroppedWhenRoomsAreAsked() {
		users(1);
		// A leading true makes the room temporary, and the other arguments follow as for addRoom
		// above.
		app.addRoom(D, "true", "t1", "1", "Temp", "talk", "false");
		app.joinRoom(D, "t1", "1");
		assertEquals("1", room("t1", "in"));
		app.leaveRoom(D, "t1", "1");
		// Once its last member leaves, t1 is gone from getRooms and can no longer be joined.
		assertNull(room("t1", "id"));
		assertFalse(app.joinRoom(D, "t1", "1"));
	}

	@Test
	public void unknownRoomIsRefused() {
		users(1);
		// Every room operation on an unknown id returns false.
		assertFalse(app.joinRoom(D, "none", "1"));
		assertFalse(app.leaveRoom(D, "none", "1"));
		assertFalse(app.editRoom(D, "none", "t", "d", "false"));
		assertFalse(app.deleteRoom(D, "none"));
	}
}
