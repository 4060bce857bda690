package rtmp;

import java.util.Map;

import org.renraren.server.net.rtmp.RTMPClient;
import org.renraren.server.service.IPendingServiceCall;
import org.renraren.server.service.IPendingServiceCallback;

/**
 * Keeps an RTMP connection to host:port/app: {@link #start()} connects through a {@link Ping}; when the
 * connect fails or the connection is lost, a {@link RepeatPing} polls until the host answers and reconnects.
 */
public class RtmpClientManager implements IPendingServiceCallback {

	RTMPClient rtmpClient;
	String mhost;
	int mport;
	String appName;
	volatile boolean audioIsFirst;
	volatile boolean videoIsFirst;

	private volatile boolean connected;
	private volatile boolean stopped;
	private RepeatPing repeatPing;

	public RtmpClientManager(String host, int port, String app) {
		mhost = host;
		mport = port;
		appName = app;
	}

	public void start() {
		stopped = false;
		new Thread(new Ping(this), "Ping").start();
	}

	public synchronized void stop() {
		stopped = true;
		if (repeatPing != null) {
			repeatPing.Stop();
		}
		if (rtmpClient != null) {
			rtmpClient.disconnect();
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The connect's outcome: a "connect" result with success, else a failed or lost connection. */
	@Override
	public synchronized void resultReceived(IPendingServiceCall call) {
		Object result = call.getResult();
		connected = "connect".equals(call.getServiceMethodName()) && result instanceof Map
				&& "NetConnection.Connect.Success".equals(((Map<?, ?>) result).get("code"));
		System.out.println("rtmp://" + mhost + ":" + mport + "/" + appName + (connected ? " connected" : " not connected: "
				+ call.getServiceMethodName() + (result == null ? "" : " " + result)));
		if (!connected && !stopped) {
			repeatPing = new RepeatPing(this);
			new Thread(repeatPing, "RepeatPing").start();
		}
	}
}
