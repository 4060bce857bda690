package rtmp;

import com.obmevan.share.utils.data_structures.Tuple;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.renraren.server.net.rtmp.event.Notify;
import org.renraren.server.service.IPendingServiceCall;
import org.renraren.server.service.IPendingServiceCallback;
import org.renraren.server.stream.message.RTMPMessage;

/**
 * Publishing encoded audio and video to an RTMP server.
 * <p>
 * A {@link Listener} takes the encoded stream. The bytes given to {@link Listener#putAudioData} and
 * {@link Listener#putVideoData} are FLV tag bodies, sent as they are as RTMP audio (8) and video (9)
 * messages:
 * <ul>
 * <li>audio (AAC): {@code 0xAF 0x00} + AudioSpecificConfig once first (the sequence header), then
 * {@code 0xAF 0x01} + one raw AAC frame for each frame;</li>
 * <li>video (H.264): {@code 0x17 0x00 00 00 00} + AVCDecoderConfigurationRecord once first (the sequence
 * header), then {@code 0x17} (key frame) or {@code 0x27} (other frame), {@code 0x01}, the 3-byte
 * composition time, and the frame's NAL units each preceded by its 4-byte length.</li>
 * </ul>
 * The elapsed time is in milliseconds from any start; each stream's first message is sent at 0.
 */
public final class RtmpPublisher
{
    private RtmpPublisher() {}

    /** How the server treats the stream; {@code name()} is the publish type sent. */
    public enum PUBLISH_MODE { live, record, append }

    /** Takes encoded audio and video (FLV tag bodies, see {@link RtmpPublisher}). */
    public interface Listener
    {
        void putAudioData(long $elapsedTsInMs, byte[] $data, int $size);
        void putVideoData(long $elapsedTsInMs, byte[] $data, int $size);
    }

    /** Drops all data; subclasses build RTMP messages with the helpers. */
    public static class Adapter implements Listener
    {
        public static final IPendingServiceCallback NOOP_PENDING_SERVICE_CALLBACK = $call -> {};

        protected final AtomicLong _firstElapsedAudioTimestampMs = new AtomicLong(-1);
        protected final AtomicLong _firstElapsedVTimestampMs = new AtomicLong(-1);

        @Override public void putAudioData(long $elapsedTsInMs, byte[] $data, int $size) {}
        @Override public void putVideoData(long $elapsedTsInMs, byte[] $data, int $size) {}

        protected RTMPMessage makeAudioRtmpMsg(long $elapsedTsInMs, byte[] $data, int $size) {
            return makeMsg(RTMPMessage.AUDIO, _firstElapsedAudioTimestampMs, $elapsedTsInMs, $data, $size);
        }

        protected RTMPMessage makeVideoRtmpMsg(long $elapsedTsInMs, byte[] $data, int $size) {
            return makeMsg(RTMPMessage.VIDEO, _firstElapsedVTimestampMs, $elapsedTsInMs, $data, $size);
        }

        private static RTMPMessage makeMsg(byte $type, AtomicLong $first, long $elapsedTsInMs, byte[] $data, int $size) {
            $first.compareAndSet(-1, $elapsedTsInMs);
            return new RTMPMessage($type, (int) ($elapsedTsInMs - $first.get()), Arrays.copyOf($data, $size));
        }
    }

    /** Where to publish: protocol://host:port/app/streamNameOrKey, with an optional user and password. */
    public static final class Config
    {
        private final String _protocol;
        private final String _host;
        private final int _port;
        private volatile String _streamNameOrKey;
        private volatile String _appName;
        private final String _userName;
        private final String _pw;

        public Config(String $protocol, String $host, int $port, String $streamNameOrKey, String $appName,
                      String $userName, String $pw) {
            _protocol = $protocol == null ? "" : $protocol;
            _host = $host == null ? "" : $host;
            _port = $port;
            _streamNameOrKey = $streamNameOrKey == null ? "" : $streamNameOrKey;
            _appName = $appName == null ? "" : $appName;
            _userName = $userName == null ? "" : $userName;
            _pw = $pw == null ? "" : $pw;
        }

        public String protocol() { return _protocol; }
        public String host() { return _host; }
        public int port() { return _port; }
        public String streamNameOrKey() { return _streamNameOrKey; }
        public String appName() { return _appName; }
        public String userName() { return _userName; }
        public String pw() { return _pw; }

        /** A host, a port and a stream name or key are needed; the app may be empty. */
        public boolean hasValidFields() {
            return !_host.trim().isEmpty() && _port > 0 && _port <= 65535 && !_streamNameOrKey.trim().isEmpty();
        }

        public String builtURL() {
            return _protocol + "://" + _host + ":" + _port + "/" + (_appName.isEmpty() ? "" : _appName + "/") + _streamNameOrKey;
        }

        public String failedToConnectPrefix() { return "Failed to connect to " + builtURL() + ": "; }

        /** @return (true, _) when the fields are valid and the host resolves, else (false, (message, exception)). */
        public Tuple.TwoTuple<Boolean, Tuple.TwoTuple<String, Exception>> validateCanConnect(Logger $logger) {
            if (!hasValidFields()) {
                return Tuple.TwoTuple.make(false, Tuple.TwoTuple.make(
                        failedToConnectPrefix() + "the host, port and stream name/key must be set.", null));
            }
            try {
                InetAddress.getByName(_host);
                return Tuple.TwoTuple.make(true, Tuple.TwoTuple.make(null, null));
            }
            catch (final Exception $ex) {
                $logger.log(Level.FINE, "Cannot resolve " + _host, $ex);
                return Tuple.TwoTuple.make(false, Tuple.TwoTuple.make(failedToConnectPrefix() + "unknown host " + _host, $ex));
            }
        }

        /** Sets the app name (with its query, e.g. after an auth challenge); returns this config. */
        public Config updateAppname(String $appName) { _appName = $appName; return this; }

        /** Sets the stream name or key; returns this config. */
        public Config updateStreamnameOrKey(String $streamNameOrKey) { _streamNameOrKey = $streamNameOrKey; return this; }
    }

    public static final class Tokens
    {
        /** Hosts that take "%i" in the stream name. */
        public enum KnownProvider
        {
            KALTURA_V0("akamaientrypoint.net"), KALTURA_V1("kpublish.kaltura.com");
            private final String _urlID;
            KnownProvider(String $urlID) { _urlID = $urlID; }
            public String urlID() { return _urlID; }
        }

        public static final class ResultCodes
        {
            /** Both appear in a connect result when the server has no such application. */
            public static final String[] NO_APP_FOLDER = { "Application folder", "is missing" };
        }
    }

    public static final class Utils
    {
        private static final Random RANDOM = new Random();

        public static void prettyPrint(IPendingServiceCall $call, PrintStream $out) {
            $out.println("method: " + $call.getServiceMethodName());
            $out.println("arguments: " + Arrays.deepToString($call.getArguments()));
            $out.println("result: " + $call.getResult());
        }

        public static void prettyPrint(Notify $notify, PrintStream $out) {
            $out.println("notify at " + $notify.getTimestamp() + " ms");
            prettyPrint($notify.getCall(), $out);
        }

        /**
         * Reads a connect result for the server's "adobe" authentication: a rejection asking for auth
         * gives (true, app with the user), a challenge (salt, challenge, opaque) gives (true, app with the
         * response), success gives (false, app).
         *
         * @throws IllegalStateException when the connect was refused or the authentication failed.
         */
        public static Tuple.TwoTuple<Boolean, String> shouldDoAuthWith(IPendingServiceCall $call, String $app,
                                                                       String $user, String $pw) {
            final Map<?, ?> info = $call.getResult() instanceof Map ? (Map<?, ?>) $call.getResult() : new HashMap<>();
            final String description = String.valueOf(info.get("description"));
            if ("NetConnection.Connect.Success".equals(info.get("code"))) {
                return Tuple.TwoTuple.make(false, $app);
            }
            final String app = $app.contains("?") ? $app.substring(0, $app.indexOf('?')) : $app;
            if (!description.contains("authmod=adobe") || description.contains("reason=authfailed") || $user.isEmpty()) {
                throw new IllegalStateException("connect refused: " + info.get("code") + " " + description);
            }
            final String user = URLEncoder.encode($user, StandardCharsets.UTF_8);
            if (!description.contains("reason=needauth")) {
                if ($app.contains("authmod=adobe")) {
                    throw new IllegalStateException("authentication refused: " + description);
                }
                return Tuple.TwoTuple.make(true, app + "?authmod=adobe&user=" + user);
            }
            final Map<String, String> query = new HashMap<>();
            for (String pair : description.substring(description.lastIndexOf('?') + 1).trim().split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) { query.put(pair.substring(0, eq), pair.substring(eq + 1)); }
            }
            final String opaque = query.get("opaque");
            final String clientChallenge = String.format("%08x", RANDOM.nextInt());
            final String hash = md5Base64($user + query.getOrDefault("salt", "") + $pw);
            final String response = md5Base64(hash + (opaque != null ? opaque : query.getOrDefault("challenge", "")) + clientChallenge);
            return Tuple.TwoTuple.make(true, app + "?authmod=adobe&user=" + user + "&challenge=" + clientChallenge
                    + "&response=" + response + (opaque != null ? "&opaque=" + opaque : ""));
        }

        private static String md5Base64(String $text) {
            try {
                return Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("MD5").digest($text.getBytes(StandardCharsets.UTF_8)));
            }
            catch (final NoSuchAlgorithmException $ex) {
                throw new IllegalStateException($ex);
            }
        }
    }
}
