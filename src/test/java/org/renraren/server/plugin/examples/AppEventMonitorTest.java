/*
 * Wires AppEventMonitor and PublishInterceptor into an ApplicationAdapter, connects one client
 * with key=value parameters and checks what the SafetyApi server receives. That server runs once
 * for the whole class. It is built with T and I, the token and incident the tests treat as valid.
 */
package org.renraren.server.plugin.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renraren.server.adapter.ApplicationAdapter;
import org.renraren.server.api.Red5;
import org.renraren.server.api.stream.IStreamPublishSecurity;
import org.renraren.server.host.Client;
import org.renraren.server.host.Scope;
import org.renraren.server.net.rtmp.RTMPConnection;
import org.renraren.stubs.safety.SafetyApi;

/** The monitor and the publish security as the host joins them, against the safety stand-in on Constant.DEV. */
public class AppEventMonitorTest {
	private static SafetyApi safety;
	private final ApplicationAdapter app = new ApplicationAdapter();
	private final Scope scope = new Scope("events", null, new File("target"));
	private final RTMPConnection conn = new RTMPConnection(new Client("c1"), scope, "127.0.0.1");

	@BeforeClass
	public static void startSafetyApi() throws Exception {
		safety = new SafetyApi("T", "I");
	}

	@AfterClass
	public static void stopSafetyApi() {
		safety.stop();
	}

	@Before
	public void startApp() {
		app.addListener(new AppEventMonitor(new Properties()));
		app.registerStreamPublishSecurity(new PublishInterceptor());
		app.start(scope);
		// Requests and statuses are cleared after start, so each test sees only the calls its own
		// connects cause.
		safety.requests.clear();
		safety.statuses.clear();
		// The connection is set as the thread's current one before any test uses it.
		Red5.setConnectionLocal(conn);
	}

	private boolean connect(String... params) {
		// Both connect and join must succeed, and a refused connect skips join.
		return app.connect(conn, scope, params) && app.join(conn.getClient(), scope);
	}

	private List<String> statusesSeen() {
		// Each status body is parsed as JSON and reduced to stream name and status, as in dev-cam1
		// start.
		return safety.statuses.stream().map(JSONObject::new)
				.map(body -> body.getString("stream_name") + " " + body.getString("stream_status"))
				.collect(Collectors.toList());
	}

	@Test
	public void publisherWithValidTokenStartsAndStopsItsStream() {
		assertTrue(connect("media_id=dev-cam1", "type=pub", "access_token=T", "incident_id=I"));
		assertEquals(List.of("dev-cam1 start"), statusesSeen());

		app.disconnect(conn, scope);
		assertEquals(List.of("dev-cam1 start", "dev-cam1 stop"), statusesSeen());
	}

	@Test
	public void publishSecurityAllowsThePublish() {
		for (IStreamPublishSecurity security : app.getStreamPublishSecurity()) {
			assertTrue(security.isPublishAllowed(scope, "dev-cam1", "live"));
		}
	}

	@Test
	public void aMissingCredentialIsRefused() {
		// With the token, the incident or both left out, the connection is refused before any
		// request reaches the server.
		assertFalse(connect("media_id=dev-cam1", "type=pub"));
		assertFalse(connect("media_id=dev-cam1", "type=pub", "access_token=T"));
		assertFalse(connect("media_id=dev-cam1", "type=pub", "incident_id=I"));
		assertEquals("the server is not asked", List.of(), safety.requests);
	}

	@Test
	public void tokenRefusedByTheServerRefusesTheConnection() {
		assertFalse(connect("media_id=dev-cam1", "type=pub", "access_token=WRONG", "incident_id=I"));
		// A wrong token costs exactly one validate_token request.
		assertEquals(List.of("validate_token"), safety.requests);
	}
}
