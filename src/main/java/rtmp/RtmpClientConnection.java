package rtmp;

import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.renraren.io.utils.ObjectMap;
import org.renraren.server.net.rtmp.INetStreamEventHandler;
import org.renraren.server.net.rtmp.RTMPClient;
import org.renraren.server.net.rtmp.event.Notify;
import org.renraren.server.service.IPendingServiceCall;
import org.renraren.server.service.IPendingServiceCallback;

/**
 * Wrapper around an RTMPClient to simplify making a connection.
 */
public final class RtmpClientConnection extends RtmpPublisher.Adapter
{
    private static final Logger LOGGER = Logger.getLogger(RtmpClientConnection.class.getName());

    private static final int REATTEMPT_CONNECT_TIMEOUT_IN_MILLIS = 1000;
    private static final int FC_PUBLISH_TIMEOUT_IN_MILLIS = 1000;
    private static final int PUBLISH_REATTEMPT_TIMEOUT_IN_MILLIS = 1000;
    private static final int PING_TIMEOUT_IN_MILLIS = 5000;
    public enum STATE
    {
        NOT_CONNECTED, CONNECTING, RECONNECTING, ESTABLISHED;
        public boolean isReconnecting() { return this == STATE.RECONNECTING; }
        public boolean isEstablished() { return this == STATE.ESTABLISHED; }
    }

    private Listener _listener;
    protected RtmpPublisher.Config _connConfig;
    private volatile int _streamID;
    private RtmpPublisher.PUBLISH_MODE _publishMode;
    private Logger _logger;
    private final Object PUBLISH_LOCK;

    private final RTMPClient _rtmpClient;
    private volatile int _currConnectAttempt;
    private volatile int _numbConnectAttempts;
    private volatile int _currPublishAttempt;
    private volatile int _numbPublishAttempts;
    private volatile STATE _currState;
    private volatile STATE _targetState;
    private final Pinger _pinger;
    private final BitrateCalculator _bitrateCalc;

    //region Public API

    /**
     * A session begins after a successful connection to the remote host has been made.
     * The connect period will attempt to send the request the number of times requested
     * before adding a timeout after each attempt.
     */
    public RtmpClientConnection()
    {
        _streamID = -1;
        PUBLISH_LOCK = new Object();
        _logger = LOGGER;
        _currConnectAttempt = 0;
        _numbConnectAttempts = 0;
        _currPublishAttempt = 0;
        _numbPublishAttempts = 0;
        _currState = STATE.NOT_CONNECTED;
        _targetState = STATE.NOT_CONNECTED;
        _pinger = new Pinger();
        // The bitrate is compounded over one-second windows, that is 1000 ms.
        _bitrateCalc = new BitrateCalculator(TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS));
        _rtmpClient = new RTMPClient();
    }

    /**
     * Starts the request to connect to the endpoint pointed to by {@link RtmpPublisher.Config#builtURL()}
     * and auth with username & password before sending the streamKey to authorize publishing.
     * Once completed, we'll send audio and video data until the connection closes or {@link #close()} is called.
     *
     * @param $config the url, stream key, username & password to connect with.
     * @param $publishMode the mode to publish the stream.
     * @param $numbConnectAttempts the number of times we're ALLOWED to reconnect before failing
     *                             when trying to make the initial connection request.
     * @param $numbPublishAttempts the number of times we're ALLOWED to reattempt publishing.
     * @param $listener the listener to dispatch events to.
     */
    public void connect(RtmpPublisher.Config $config,
                        RtmpPublisher.PUBLISH_MODE $publishMode,
                        int $numbConnectAttempts,
                        int $numbPublishAttempts,
                        Listener $listener)
    {
        // $listener must be non-null even when $config is null, since the rejection is reported
        // through it.
        if ($config == null)
        {
            $listener.onStateChange(STATE.NOT_CONNECTED, STATE.NOT_CONNECTED, "Config is not valid.", null);
            return;
        }

        // While the total number of connect attempts to execute haven't been executed...
        int canConnectAttempts = 0;
        // Validation is tried until it passes or the budget runs out. With 3 it is tried up to 3
        // times. With 0 or 1 a single failure reports at once. With a negative count the loop body
        // never runs and validation is skipped.
        while ($numbConnectAttempts >= canConnectAttempts)
        {
            // Check whether the config allows a connection before connecting.
            final Tuple.TwoTuple<Boolean, Tuple.TwoTuple<String, Exception>> validatedConfigTuple =
                    $config.validateCanConnect(_logger);
            if (validatedConfigTuple.first())
            {
                break;
            }
            // If we've tried but failed after the last attempt, show the error.
            canConnectAttempts++;
            if (canConnectAttempts >= $numbConnectAttempts)
            {
                final String failureMsg = validatedConfigTuple.second().first();
                final Exception exception = validatedConfigTuple.second().second();
                $listener.onStateChange(STATE.NOT_CONNECTED, STATE.NOT_CONNECTED, failureMsg, exception);
                return;
            }
        }

        // This must run before the fields below are replaced. close() notifies the previous
        // _listener and releases the previous stream name through _connConfig.
        if (_currState != STATE.NOT_CONNECTED)
        {
            close();
            _logger.log(Level.INFO, "Previous session {0} still running. Stopping before we reconnect.",
                            _connConfig.builtURL());
        }
        // If the protocol cannot be set, the client keeps its previous protocol.
        try { _rtmpClient.setProtocol($config.protocol()); }
        catch (final Exception $e) { /* Do Nothing */ }
        _connConfig = $config;
        _listener = $listener;
        _publishMode = $publishMode;
        _numbConnectAttempts = $numbConnectAttempts;
        _numbPublishAttempts = $numbPublishAttempts;
        // The target has to be ESTABLISHED before updateAndCall below, because updateAndCall does
        // nothing while the target is NOT_CONNECTED.
        _targetState = STATE.ESTABLISHED;
        _firstElapsedAudioTimestampMs.set(-1);
        _firstElapsedVTimestampMs.set(-1);
        _currConnectAttempt = 0;
        _currPublishAttempt = 0;
        _bitrateCalc.clear();
        updateAndCall(STATE.CONNECTING, true, "Request passed; attempting to connect.");
        connect();
    }

    /**
     * Closes everything related to this connection, but does so
     * asynchronously so it's not worth trying to wait for to finish.
     */
    public void close()
    {
        // Repeated calls return here, and the first call only gets past this check after connect()
        // has set a listener.
        if (_currState == STATE.NOT_CONNECTED &&
            _targetState == STATE.NOT_CONNECTED)
        {
            return;
        }
        final STATE prevState = _currState;
        // Both states flip before any teardown. put*Data stop sending at once, and the listener
        // sees NOT_CONNECTED.
        _currState = STATE.NOT_CONNECTED; _targetState = STATE.NOT_CONNECTED;
        _listener.onStateChange(prevState, _currState, "Close successful.", null);
        closePublish();
        closeStream();
        closeConnection();
    }

    /** Broadcasts the payload; if not yet publishing, this does nothing. */
    @Override public void putAudioData(final long $elapsedTsInMs,
                                       final byte[] $data,
                                       final int $size) {
        if (!canPublish()) {
            _logger.log(Level.WARNING, "Failed to push audio at ({0} Ms) data b/c not yet publishing.", $elapsedTsInMs);
            return;
        }
        // Accumulate the stats
        if (_bitrateCalc.add($size, $elapsedTsInMs, false)) {
            _listener.onBitrateCompounded(_bitrateCalc.compoundDurationInNs(),
                                          _bitrateCalc.prevBitrateInBytes(),
                                          _bitrateCalc.prevCount());
        }

        // The lock serializes building and sending messages between the audio and video callers.
        // The canPublish() check and the bitrate stats stay outside it.
        synchronized (PUBLISH_LOCK) {
            _rtmpClient.publishStreamData(_streamID, makeAudioRtmpMsg($elapsedTsInMs, $data, $size));
        }
    }

    /** Broadcasts the payload; if not yet publishing, this does nothing. */
    @Override public void putVideoData(final long $elapsedTsInMs,
                                       final byte[] $data,
                                       final int $size) {
        if (!canPublish()) {
            _logger.log(Level.WARNING, "Failed to push video at ({0} Ms) data b/c not yet publishing.", $elapsedTsInMs);
            return;
        }
        // Accumulate the stats
        if (_bitrateCalc.add($size, $elapsedTsInMs, true)) {
            _listener.onBitrateCompounded(_bitrateCalc.compoundDurationInNs(),
                                          _bitrateCalc.prevBitrateInBytes(),
                                          _bitrateCalc.prevCount());
        }

        // This takes the same lock as audio, so messages from the two streams are never built or
        // sent concurrently.
        synchronized (PUBLISH_LOCK) {
            // Populate video data.
            _rtmpClient.publishStreamData(_streamID, makeVideoRtmpMsg($elapsedTsInMs, $data, $size));
        }
    }

    /** @return the current state. */
    public STATE state() { return _currState; }
    /** @see #_targetState*/
    public STATE targetState() { return _targetState; }
    /** @return the config in use. */
    public RtmpPublisher.Config config() { return _connConfig; }
    /** @return the id of the created stream, or -1 if none. */
    public int streamID() { return _streamID; }
    /** @return whether both the current and target state are established. */
    public boolean canPublish() {
        // Both states must be ESTABLISHED. The current state alone is not enough, because a failed
        // connect can leave the target at ESTABLISHED while the current state is NOT_CONNECTED.
        return _currState == STATE.ESTABLISHED && _targetState == STATE.ESTABLISHED;
    }
    private boolean canAttemptConnect() {
        // A count of -1 means unlimited attempts. Otherwise 3 allows attempts 1 through 3, because
        // _currConnectAttempt is incremented before each try.
        return _numbConnectAttempts == -1 || _currConnectAttempt < _numbConnectAttempts;
    }

    /** @param $logger the logger to use; replaces the default. */
    public void setLogger(Logger $logger) { _logger = $logger; }
    //endregion

    //region Methods

    private void connect() {
        if (!canAttemptConnect()) { return; }
        // Every call counts against the budget, including reconnects after a WriteTimeout or the
        // ping failing and the reconnect that follows an auth reply. The counter is reset only
        // when a connect succeeds outside RECONNECTING.
        _currConnectAttempt++;
        try {
            final Map<String, Object> connectionParams = _rtmpClient.makeDefaultConnectionParams(_connConfig.host(), _connConfig.port(), _connConfig.appName());

            // Connect to the rtmp server.
            _rtmpClient.connect(_connConfig.host(), _connConfig.port(), connectionParams, ConnectionHandler);
        }
        catch (final RuntimeException $ex) {
            _logger.log(Level.WARNING, "\n\n\nconnect() failed: " + $ex.getLocalizedMessage(), $ex);
            closeConnection();
            if (canAttemptConnect() && _targetState == STATE.ESTABLISHED) {
                // The state moves to RECONNECTING only when a live session was lost; a first
                // connect that fails stays CONNECTING.
                if (_currState == STATE.ESTABLISHED) {
                    updateAndCall(STATE.RECONNECTING, true,
                            _connConfig.failedToConnectPrefix() + $ex.getLocalizedMessage(), $ex);
                }
                // The retry runs after the delay on a daemon timer that ends after its run, so no
                // thread is blocked and the stack does not grow with each failed attempt.
                final Timer timer = new Timer("ReattemptConnect", true);
                timer.schedule(new TimerTask() {
                    @Override public void run() { timer.cancel(); connect(); }
                }, REATTEMPT_CONNECT_TIMEOUT_IN_MILLIS);
            }
            else {
                close();
            }
        }
    }

    /**
     * Sends FCPublish for the stream name or key, then requests a new stream after a short delay.
     */
    private void createStream() {
        // Any stream left under the same name is released before FCPublish claims it.
        closeStream();
        // While the ID is -1, closePublish() skips unpublish.
        _streamID = -1; // reset the stream number to unset the instance variable for the new one.

        _rtmpClient.invoke("FCPublish", new Object[] { _connConfig.streamNameOrKey() }, new IPendingServiceCallback() {
            @Override public void resultReceived(IPendingServiceCall $call) {
                final List<Object> args = new ArrayList<>();
                if ($call != null) {
                    args.addAll(Arrays.asList($call.getArguments()));
                }
                if (args.isEmpty()) {
                    _logger.info("Received response for FCPublish but doesn't have anything we can update.");
                    return;
                }
                final String streamName = String.valueOf(args.get(0));
                // If the server echoes a different name in its first argument, the config follows
                // it; the comparison ignores case.
                if (!streamName.equalsIgnoreCase(_connConfig.streamNameOrKey())) {
                    _logger.log(Level.INFO, "Updating streamNameOrKey from {0} to {1}",
                            new Object[] { _connConfig.streamNameOrKey(), streamName });
                    RtmpClientConnection.this._connConfig.updateStreamnameOrKey(streamName);
                }
            }
        });
        // createStream is sent after a fixed delay rather than from the FCPublish reply, so it
        // goes out even when no reply arrives.
        // A daemon that ends after its one run, so it never keeps the program alive.
        final Timer timer = new Timer("FCPublishTimeout", true);
        timer.schedule(new TimerTask() {
            @Override public void run() {
                timer.cancel();
                // Prep the stream to receive data.
                _rtmpClient.createStream(StreamHandler);
            }
        }, FC_PUBLISH_TIMEOUT_IN_MILLIS);
    }

    /**
     * The server won't accept our subscription until it has a stream to publish to,
     * which is why we do that first before requesting to sending data.
     */
    private void publish() {
        // Attempt to publish below.
        _currPublishAttempt++;
        // Each call counts as one publish attempt for the retry checks in PublishHandler.
        _rtmpClient.publish(_streamID, _connConfig.streamNameOrKey(), _publishMode.name(), PublishHandler);
    }

    /** Kills the connection. */
    private void closeConnection() {
        // The pinger stops first, so it cannot trigger a reconnect while the connection is being
        // torn down.
        _pinger.stop();
        // A NullPointerException from disconnect is logged and swallowed; any other exception
        // reaches the caller.
        try { _rtmpClient.disconnect(); }
        catch (final NullPointerException $ex) {
            // If a NullPointer is thrown here, then we want to know.
            _logger.log(Level.SEVERE, "NullPointer on closing connection.", $ex);
        }
    }

    /** Asks the server to release the stream. */
    private void closeStream() {
        // Before the first connect there is no config and no stream name to release.
        if (_connConfig == null) { return; }
        _rtmpClient.invoke("releaseStream", new Object[]{ _connConfig.streamNameOrKey() }, NOOP_PENDING_SERVICE_CALLBACK);
    }

    /** Closes the subscription attached to {@link #_streamID}. */
    private void closePublish() {
        if (_connConfig == null) { return; }
        _rtmpClient.invoke("FCUnPublish", new Object[]{ _connConfig.streamNameOrKey() }, NOOP_PENDING_SERVICE_CALLBACK);
        // Unpublish is sent only once the server has assigned a stream ID.
        if (_streamID >= 0)
        { _rtmpClient.unpublish(_streamID); }
    }

    /**
     * Starts the pinger for the current host.
     * If the host cannot be reached anymore, we'll attempt to reconnect.
     */
    private void setupPing() {
        _pinger.start(_connConfig.host(), _connConfig.port(), PING_TIMEOUT_IN_MILLIS, _logger, new Pinger.Listener() {
            @Override
            public void onCannotConnect() {
                // The ping reconnect reuses the current config and consumes attempts from the
                // shared connect budget.
                updateAndCall(STATE.RECONNECTING, true, "Cannot reach host anymore; attempting reconnect.");
                _pinger.stop();
                closeConnection();
                connect();
            }
        });
    }

    private void updateAndCall(final STATE $state, final boolean $doEqCheck, final String $msg) {
        updateAndCall($state, $doEqCheck, $msg, null);
    }

    private void updateAndCall(final STATE $state, final boolean $doEqCheck, final String $msg, final Exception $exception) {
        // After close() the target is NOT_CONNECTED, so late server callbacks cannot move the
        // state or notify the listener again. With $doEqCheck set, repeating the current state
        // sends no notification.
        if (_targetState == STATE.NOT_CONNECTED) { return; }
        if ($doEqCheck && _currState == $state) { return; }
        final STATE prev = _currState;
        _currState = $state;
        _listener.onStateChange(prev, _currState, $msg, $exception);
    }
    //endregion

    //region Connect Callbacks

    private final IPendingServiceCallback ConnectionHandler = new IPendingServiceCallback()
    {
        @Override public void resultReceived(final IPendingServiceCall $call)
        {
            _logger.finer("\n\n");
            _logger.finer("-----NetConn-----");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            RtmpPublisher.Utils.prettyPrint($call, new PrintStream(out));
            _logger.finer(out.toString());
            _logger.finer("\n\n");

            final String methodName = $call.getServiceMethodName();
            // If we receive a "write timeout" from MINA, we should reconnect w/ the same conn params
            if ("java.lang.Exception: org.apache.mina.core.write.WriteTimeoutException".equalsIgnoreCase(methodName))
            {
                if (_targetState == STATE.ESTABLISHED)
                {
                    updateAndCall(STATE.RECONNECTING, true,
                                    "Reconnecting to " + _connConfig.builtURL() + " because received WriteTimeout.");
                    connect();
                }
                return;
            }
            // If we receive a !connect response, we should close the connection.
            else if (!"connect".equalsIgnoreCase(methodName))
            {
                closeConnection();
                updateAndCall(STATE.NOT_CONNECTED, true, _connConfig.failedToConnectPrefix() +
                             " don't know how to handle method " + methodName + ".");
                return;
            }

            final String result = $call.getResult().toString();
            // Both tokens must appear in the result for it to be treated as a missing application.
            if (result.contains(RtmpPublisher.Tokens.ResultCodes.NO_APP_FOLDER[0]) &&
                    result.contains(RtmpPublisher.Tokens.ResultCodes.NO_APP_FOLDER[1]))
            {
                // The app folder is missing which likely means the service has been shutdown.
                closeConnection();
                updateAndCall(STATE.NOT_CONNECTED, true, _connConfig.failedToConnectPrefix() +
                                "application folder is missing which likely means this service is deprectated. Contact your streaming server provider.");
                return;
            }

            // Check whether auth is needed
            try
            {
                // When the reply asks for auth, the app name is replaced and the whole connect
                // runs again. Only a reply that needs no auth falls through to the stream setup.
                final Tuple.TwoTuple<Boolean, String> connectionResult =
                        RtmpPublisher.Utils.shouldDoAuthWith($call, _connConfig.appName(), _connConfig.userName(), _connConfig.pw());
                // If auth is needed, reconnect with the updated app name
                if (connectionResult.first())
                {
                    // Update the model with the given app name, then try again
                    _connConfig = _connConfig.updateAppname(connectionResult.second());
                    closeConnection();
                    connect();
                    return;
                }
            }
            catch (final Exception $ex)
            {
                closeConnection();
                // Only the current state changes here; the target stays ESTABLISHED, so a later
                // close() still has work to do.
                updateAndCall(STATE.NOT_CONNECTED, true, _connConfig.failedToConnectPrefix() + $ex.getLocalizedMessage(), $ex);
                return;
            }

            // At this point, we believe the connection requirements are set correctly and the user succeeded auth.
            // The old stream and its ID are gone with the old connection, so a reconnect builds the
            // stream anew and becomes ESTABLISHED once publishing. Only a first connect resets the
            // attempt budget.
            if (_currState.isReconnecting())
            {
                // Create and publish the stream on the reconnected session
                createStream();
                // Restart the pinger for the reconnected session
                setupPing();
            }
            // Else, clean up the stream then start anew
            else
            {
                _currConnectAttempt = 0;
                createStream();
            }
        }
    };
    private final IPendingServiceCallback StreamHandler = new IPendingServiceCallback()
    {
        @Override public void resultReceived(final IPendingServiceCall $call)
        {
            final String methodName = $call.getServiceMethodName();

            // For debugging why it doesn't seem to be publishing the stream
            _logger.finer("\n\n");
            _logger.finer("-----NetStream-----");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            RtmpPublisher.Utils.prettyPrint($call, new PrintStream(out));
            _logger.finer(out.toString());
            _logger.finer("\n\n");

            // onFCPublish needs no handling.
            if ("onFCPublish".equalsIgnoreCase(methodName)) {}
            // Once the stream is created, then register the stream as publishing.
            else if ("createStream".equalsIgnoreCase(methodName))
            {
                final Object result = $call.getResult();
                if (result instanceof Integer)
                {
                    _streamID = ((Integer) result).intValue();
                    _logger.log(Level.INFO, "Create stream succeeded with ID #{0}.", _streamID);
                    _currPublishAttempt = 0;
                    // A "%i" in the key is replaced with the new stream ID; for example "live%i"
                    // with ID 7 becomes "live7".
                    if (_connConfig.streamNameOrKey().contains("%i")) {
                        _connConfig =
                                _connConfig.updateStreamnameOrKey(_connConfig.streamNameOrKey().replace("%i", "" + _streamID));
                    }
                    publish();
                }
                else
                {
                    // This must come before close(). Once close() has set the target to
                    // NOT_CONNECTED, updateAndCall would be a no-op.
                    updateAndCall(STATE.NOT_CONNECTED, true, "Failed to create stream.");
                    close();
                }
            }
        }
    };
    private final INetStreamEventHandler PublishHandler = new INetStreamEventHandler()
    {
        @Override public void onStreamEvent(final Notify $notify)
        {
            // The first argument of a publish status event is expected to be an ObjectMap that
            // carries "code" and "description".
            final ObjectMap<?,?> map = (ObjectMap) $notify.getCall().getArguments()[0];
            final String code = (String) map.get("code");
            final String description = (String) map.get("description");

            _logger.finer("\n\n");
            _logger.finer("-----Publish-----");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            RtmpPublisher.Utils.prettyPrint($notify, new PrintStream(out));
            _logger.finer(out.toString());
            _logger.finer("\n\n");

            // Watch for error codes
            if ("NetStream.Publish.Start".equalsIgnoreCase(code))
            {
                // The bitrate is cleared so the window counts only data sent after publishing
                // starts. ESTABLISHED set here is what makes canPublish() true.
                _bitrateCalc.clear();
                setupPing();
                updateAndCall(STATE.ESTABLISHED, true, "Is publishing.");
                _logger.log(Level.INFO, "Publishing to {0}.", _connConfig.builtURL());
            }
            // If can re-attempt while in an error state (eg: "is already used"), then let's try while being allowed
            else if ("NetStream.Publish.BadName".equalsIgnoreCase(code) &&
                     _currPublishAttempt <  _numbPublishAttempts)
            {
                _logger.info("Failed to re-attempt publishing since it hasn't been closed or is being pushed by someone else. Trying again.");
                closePublish();
                // The retry sleeps on the callback thread for a second after FCUnPublish and
                // unpublish have been sent.
                Time.safeSleep(PUBLISH_REATTEMPT_TIMEOUT_IN_MILLIS);
                publish();
            }
            // If can re-attempt while in an error state (eg: rejected after a rapid reconnect),
            // then let's try while being allowed
            else if ("NetStream.Publish.Rejected".equalsIgnoreCase(code) &&
                     _currPublishAttempt <  _numbPublishAttempts)
            {
                _logger.log(Level.INFO, "Failed to publish because {0} which may be due to attempting to re-connect too soon after another disconnect to this stream or incorrect username/password..", description);
                closePublish();
                Time.safeSleep(PUBLISH_REATTEMPT_TIMEOUT_IN_MILLIS);
                publish();
            }
            else
            {
                // This also covers BadName and Rejected once the retry budget is used up, plus any
                // code other than Start.
                updateAndCall(STATE.NOT_CONNECTED, true, "Failed to publish because " + description);
            }
        }
    };
    //endregion Connect Callbacks

    //region Nested Classes

    //region Ping

    /**
     * Holds the timer used for checking the host's connection.
     */
    private static final class Pinger
    {
        private String _host;
        private int _port;
        private Logger _logger;
        private int _timeoutInMillis;
        private Timer _timer;
        private Listener _listener;

        public interface Listener { void onCannotConnect(); }

        public Pinger() {}
        public void start(final String $host, final int $port, final int $timeoutInMillis, final Logger $logger, final Listener $listener) {
            _host = $host; _port = $port;
            _timeoutInMillis = $timeoutInMillis;
            _logger = $logger;
            _listener = $listener;
            restart();
        }
        /** Every timeout period, checks that a TCP connect to the host succeeds within the timeout. */
        public void restart() {
            stop();
            _timer = new Timer("PingConnectionTimer", true);
            _timer.schedule(new TimerTask() {
                @Override public void run() {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(_host, _port), _timeoutInMillis);
                    }
                    catch (final IOException $ex) {
                        _logger.log(Level.WARNING, "Ping to " + _host + ":" + _port + " failed.", $ex);
                        _listener.onCannotConnect();
                    }
                }
            }, _timeoutInMillis, _timeoutInMillis);
        }
        /**
         * Calling stop before any start is a no-op.
         */
        public void stop() { if (_timer != null) { _timer.cancel(); } }
    }
    //endregion Ping

    /** Listener for when this connection changes status. */
    public interface Listener
    {
        /** NOT used unless passed as listener. */
        Listener Debug = new Listener()
        {
            @Override public void onStateChange(STATE $prev, STATE $curr, String $message, Exception $exception) {
                final LogRecord record = new LogRecord(Level.INFO, "onStateChange(prev_state:{0}, curr_state:{1}, msg:{2});");
                record.setParameters(new Object[] { $prev.name(), $curr.name(), $message });
                // An attached exception raises the record to WARNING and logs its stack trace.
                if ($exception != null) {
                    record.setLevel(Level.WARNING);
                    record.setThrown($exception);
                }
                LOGGER.log(record);
            }
            @Override public void onBitrateCompounded(long $compoundDurationInNs, long $bitrateInBytes, long $numbFrames) {
                LOGGER.info(String.format("onBitrateCompounded(compound_dur[Ns]:%d, bitrate[B]:%d, numbFrames:%d);\n",
                        $compoundDurationInNs, $bitrateInBytes, $numbFrames));
            }
        };

        /**
         * @param $prev the state before the change.
         * @param $curr the state change to.
         * @param $message the message, if any, related to the change.
         * @param $exception the exception, if any, related to the change.
         */
        void onStateChange(STATE $prev, STATE $curr, String $message, Exception $exception);

        /**
         * @param $compoundDurationInNs the duration passed since tracking bitrate in nanos.
         * @param $bitrateInBytes the number of bytes sent while holding the connection.
         * @param $numbFrames the number of frames sent.
         * @see BitrateCalculator#compoundDurationInNs()
         * @see BitrateCalculator#prevBitrateInBytes()
         * @see BitrateCalculator#prevCount()
         */
        void onBitrateCompounded(long $compoundDurationInNs, long $bitrateInBytes, long $numbFrames);

        /** An empty implementation of the callback. */
        class Adapter implements Listener
        {
            @Override public void onStateChange(STATE $prev, STATE $curr, String $message, Exception $exception) {/* Do Nothing. */}
            @Override public void onBitrateCompounded(long $compoundDurationInNs, long $bitrateInBytes, long $numbFrames) {/* Do Nothing. */}
        }
    }

    /** Listener for a connection has timed out & provides a simple success/failure with an optional message as to why. */
    public interface TestListener {
        void onComplete(boolean $success, String $msg);
    }
    //endregion classes

    //region Static

    /**
     * Starts a connection test; the listener receives the result once it comes through or times out.
     * @param $config the configuration holding all data to instantiate a connection to an rtmp server.
     * @param $publishMode what kind of publish you want.
     * @param $numbConnectAttempts the number of times to reattempt connecting.
     * @param $numbPublishAttempts the number of times to reattempt publishing if un-successful the first time (does not count towards $numbConnectAttemps.
     * @param $timeoutInMs how long to wait for the test to execute.
     * @param $listener gets called when the test result comes through or times out.
     */
    public static void testConnect(
            final RtmpPublisher.Config $config,
            final RtmpPublisher.PUBLISH_MODE $publishMode,
            final int $numbConnectAttempts,
            final int $numbPublishAttempts,
            final int $timeoutInMs,
            final RtmpClientConnection.TestListener $listener
    ) {
        final RtmpClientConnection client = new RtmpClientConnection();
        final AtomicBoolean hasDispatchedEvent = new AtomicBoolean(false);
        final RtmpClientConnection.Listener listener = new RtmpClientConnection.Listener.Adapter() {
            @Override
            public void onStateChange(final RtmpClientConnection.STATE $prev,
                                      final RtmpClientConnection.STATE $curr,
                                      final String $msg,
                                      final Exception $exception) {
                LOGGER.finer(String.format("onStateChange(prev:%s, curr:%s, msg:%s)\n", $prev, $curr, $msg));
                // The test ends on the first transition to NOT_CONNECTED, to ESTABLISHED, or to a
                // lower ordinal, such as ESTABLISHED (3) to RECONNECTING (2). CONNECTING (1) to
                // RECONNECTING (2) keeps waiting. Only ESTABLISHED counts as success.
                if ($curr == STATE.NOT_CONNECTED || $prev.ordinal() > $curr.ordinal() || $curr == STATE.ESTABLISHED) {
                    // The flag lets exactly one of this listener and the timeout report a result.
                    // It also absorbs the re-entrant call from client.close() below, which fires
                    // onStateChange again with curr NOT_CONNECTED.
                    if (!hasDispatchedEvent.compareAndSet(false, true)) return;
                    client.close();
                    $listener.onComplete($curr == STATE.ESTABLISHED, $msg);
                }
            }
        };
        client.connect($config, $publishMode, $numbConnectAttempts, $numbPublishAttempts, listener);

        // This timer is a daemon, so a pending timeout does not keep the JVM alive.
        final Timer connectionTimeout = new Timer("TestConnectionTimer", true);
        connectionTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer is never cancelled when the listener reports first, so it still fires
                // later; the flag turns that late run into a no-op.
                if (!hasDispatchedEvent.compareAndSet(false, true)) return;
                client.close();
                $listener.onComplete(false, "Request failed to connect before timeout.");
            }
        }, $timeoutInMs);
    }
    //endregion static
}
