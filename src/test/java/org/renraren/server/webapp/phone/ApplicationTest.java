/*
 * Drives the phone Application through RecordingHost, where each client connects as (domain, me,
 * my description, the other) and every message it receives is recorded in got under its client
 * name. Each test starts a fresh Application on a new temporary scope, so no pairing carries over.
 * Most tests pair two clients with pair(), then send, update, check or close, and compare the
 * recorded onSendMessage[name, argument] strings.
 */
package org.renraren.server.webapp.phone;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.renraren.custom.RecordingHost;
import org.renraren.server.host.*;
import org.renraren.server.net.rtmp.RTMPConnection;

/** The phone as the console host drives it: each client connects as (domain, me, my description, the other). */
public class ApplicationTest {
	private static final String D = "example.com";
	private Application app;
	private Scope scope;
	private Map<String, List<String>> got;
	private RecordingHost host;

	@Before
	public void startApp() throws Exception {
		app = new Application();
		scope = new Scope("phone", null, Files.createTempDirectory("phone").toFile());
		assertTrue(app.start(scope));
		host = new RecordingHost(app, scope);
		got = host.got;
	}

	private RTMPConnection connect(String client, Object... params) {
		return host.connect(client, params);
	}

	/** u1 on c1 and u2 on c2, talking to each other. */
	private RTMPConnection[] pair() {
		// Each client names the other, which pairs them; the record is cleared so that only later
		// messages count.
		RTMPConnection[] conns = {connect("c1", D, "u1", "desc1", "u2"), connect("c2", D, "u2", "desc2", "u1")};
		got.values().forEach(List::clear);
		return conns;
	}

	private void assertGot(String client, String... messages) {
		assertEquals(Arrays.asList(messages), got.get(client));
	}

	@Test
	public void secondOfAPairGetsTheFirstsDescriptionAndTellsHisOwn() {
		connect("c1", D, "u1", "desc1", "u2");
		assertGot("c1");
		// The second arrival sends each side the other's description as onUserChangeStatus; the
		// first client, while alone, received nothing.
		connect("c2", D, "u2", "desc2", "u1");
		assertGot("c1", "onSendMessage[onUserChangeStatus, desc2]");
		assertGot("c2", "onSendMessage[onUserChangeStatus, desc1]");
	}

	@Test
	public void messageReachesTheOtherEitherWay() {
		pair();
		assertTrue(app.sendMessageToMember(D, "u1", "u2", "onText", "hi u2"));
		assertTrue(app.sendMessageToMember(D, "u2", "u1", "onText", "hi u1"));
		assertGot("c1", "onSendMessage[onText, hi u1]");
		assertGot("c2", "onSendMessage[onText, hi u2]");
	}

	@Test
	public void updateUserTellsTheOtherAndIsKept() {
		RTMPConnection[] conns = pair();
		assertTrue(app.updateUser(D, "u2", "busy", "u1"));
		assertGot("c1", "onSendMessage[onUserChangeStatus, busy]");
		// The reconnected u1 gets busy, not desc2, so updateUser replaced u2's stored description.
		conns[0].close();
		connect("c1", D, "u1", "desc1", "u2");
		assertGot("c1", "onSendMessage[onUserChangeStatus, busy]");
	}

	@Test
	public void leaveTellsTheOtherAndEndsTheTalkUntilHeComesBack() {
		RTMPConnection[] conns = pair();
		conns[1].close();
		assertGot("c1", "onSendMessage[onUserExit, u2]");
		assertFalse(app.sendMessageToMember(D, "u1", "u2", "onText", "gone?"));
		connect("c2", D, "u2", "desc2", "u1");
		assertTrue(app.sendMessageToMember(D, "u1", "u2", "onText", "back"));
		// On return u2 first gets u1's description, then the message.
		assertGot("c2", "onSendMessage[onUserChangeStatus, desc1]", "onSendMessage[onText, back]");
	}

	@Test
	public void checkRecipientTellsTheSenderWhenTheOtherIsGone() {
		RTMPConnection[] conns = pair();
		// checkRecipient stays true while the pair is known, even once u2 is gone, and in that
		// case it also tells the sender onUserExit.
		assertTrue(app.checkRecipient(D, "u1", "u2"));
		conns[1].close();
		// Drops the exit notice from the close, so the next one recorded comes from
		// checkRecipient.
		got.get("c1").clear();
		assertTrue(app.checkRecipient(D, "u1", "u2"));
		assertGot("c1", "onSendMessage[onUserExit, u2]");
		assertFalse(app.checkRecipient(D, "u1", "u9"));
	}

	@Test
	public void absentRecipientIsRefusedUntilHeComes() {
		connect("c1", D, "u1", "desc1", "u2");
		assertFalse(app.sendMessageToMember(D, "u1", "u2", "onText", "anyone?"));
		assertFalse(app.updateUser(D, "u1", "away", "u2"));
		assertFalse(app.sendMessageToMember(D, "u1", "u9", "onText", "no pair"));
		connect("c2", D, "u2", "desc2", "u1");
		assertTrue(app.sendMessageToMember(D, "u1", "u2", "onText", "now"));
	}

	@Test
	public void eitherOfAPairComesAgainWhileTheOtherIsAway() {
		connect("c1", D, "u1", "desc1", "u2");
		// A second connection as u1 is accepted while the first stays open, and the newer
		// connection gets u2's description.
		RTMPConnection again = connect("c1b", D, "u1", "desc1", "u2");
		assertNotNull(again);
		connect("c2", D, "u2", "desc2", "u1");
		assertGot("c1b", "onSendMessage[onUserChangeStatus, desc2]");
		again.close();
		assertNotNull(connect("c2b", D, "u2", "desc2", "u1"));
		connect("c1c", D, "u1", "desc1", "u2");
		assertTrue(app.sendMessageToMember(D, "u1", "u2", "onText", "back"));
		// The newest u2 connection, c2b, gets u1's description and then the message.
		assertGot("c2b", "onSendMessage[onUserChangeStatus, desc1]", "onSendMessage[onText, back]");
	}

	@Test
	public void unknownDomainIsRefused() {
		// The refused connect leaves u1 unregistered, so sending to u1 fails.
		assertNull(connect("c1", "evil.org", "u1", "desc1", "u2"));
		assertFalse(app.sendMessageToMember(D, "u2", "u1", "onText", "hi"));
	}
}
