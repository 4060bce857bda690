package com.obmevan.media.encoding.third_party.tatvik.encode;

import com.obmevan.media.encoding.third_party.speex.Resamplers;
import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.H264Encoder;
import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.VideoFrameEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AACEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AudioFrameEncoder;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encodes audio/video into a h264 video/aac audio.
 */
public final class AudioVideoEncoder {
	public static final String NAME = AudioVideoEncoder.class.getSimpleName();
	private final static Logger LOGGER = Logger.getLogger(NAME);
	public final static boolean IS_DEBUG = false;

	public static interface Listener extends AudioFrameEncoder.Listener, VideoFrameEncoder.Listener {
		public static final Listener noop = new Adapter();

		public void onInit(Resamplers $resampler, AudioFrameEncoder $audioEncoder, VideoFrameEncoder $videoEncoder);
		public void onStart(Resamplers $resampler, AudioFrameEncoder $audioEncoder, VideoFrameEncoder $videoEncoder);

		public void onFlush();

		public static class Adapter implements Listener {
			@Override public void onInit(Resamplers $resampler, AudioFrameEncoder $audioEncoder, VideoFrameEncoder $videoEncoder) { }
			@Override public void onFlush() { }
			@Override public void onStart(Resamplers $resampler, AudioFrameEncoder $audioEncoder, VideoFrameEncoder $videoEncoder) { }
			@Override public void onEncode(Chunk.ByteArr.WithAudioMetadata $encodedData) { }
			@Override public void onEncode(Chunk.ByteArr $encodedData) { }
		}
	}

	private static enum MODE {
		AUDIO, VIDEO, AUDIO_VIDEO;
		public final boolean hasAudio() { return this==AUDIO || this==AUDIO_VIDEO; }
		public final boolean hasVideo() { return this==VIDEO || this==AUDIO_VIDEO; }
	}
	/**
	 * Volatile so that a mode set by init is seen by the flush delegate and by calls made on other
	 * threads.
	 */
	private volatile MODE _mode = MODE.AUDIO_VIDEO;

	private final Listener _listener;

	private final AudioFrameEncoder _audioEncoder;
	private final Resamplers.Listener _resamplersListener;
	/** Replaced on each init after the first, as resamplers take their config only once. */
	private volatile Resamplers _resamplers;
	private final VideoFrameEncoder _videoEncoder;


	/** Creates the audio/video encoder. */
	public AudioVideoEncoder(Listener $listener) {
		// Every encoded chunk and event goes to this listener, so a null listener is rejected at
		// construction.
		if ($listener == null)  throw new RuntimeException("The listener must not be null. Otherwise the encoder has nothing to do.");
		_listener = $listener;

		/** A delegate to ensure {@link Listener#onFlush()} event is single-dispatch; in case both a/v encoder are running. */
		final Listener assureSingleDispatchDelegate = new Listener() {
			private final AtomicBoolean _hasReceivedFlush = new AtomicBoolean(false);

			@Override public void onFlush() { 
				// The mode is read when the flush arrives, not when the delegate is built, so a
				// later init that changes the mode is respected.
				if (_mode==MODE.AUDIO_VIDEO) {
					// In combined mode the first flush, from whichever encoder ends first, is held
					// back and the second is forwarded, so the listener hears one flush after both
					// encoders are done. The second resets the flag for the next start.
					if (!_hasReceivedFlush.compareAndSet(false, true)) {
						_hasReceivedFlush.set(false);
						_listener.onFlush();
					}
				} else _listener.onFlush();
			}
			@Override public void onInit(Resamplers $resampler, AudioFrameEncoder $audioEncoder, VideoFrameEncoder $videoEncoder) {
				_listener.onInit($resampler, $audioEncoder, $videoEncoder);
			}
			@Override public void onStart(Resamplers $resampler, AudioFrameEncoder $audioEncoder, VideoFrameEncoder $videoEncoder) {
				_listener.onStart($resampler, $audioEncoder, $videoEncoder);
			}

			@Override public void onEncode(Chunk.ByteArr.WithAudioMetadata $encodedData) { _listener.onEncode($encodedData); }
			@Override public void onEncode(Chunk.ByteArr $encodedData) { _listener.onEncode($encodedData); }
		};

		// for audio
		_audioEncoder = new AudioFrameEncoder(assureSingleDispatchDelegate);
		// Resampled output feeds straight into the audio encoder, so samples reach the encoder
		// only through the resamplers.
		_resamplersListener = new Resamplers.Listener.Adapter() {
			@Override public void onResample(Chunk.ByteArr.WithAudioMetadata $samples) {  
				_audioEncoder.enque($samples); 
			}
		};
		_resamplers = new Resamplers(_resamplersListener);

		// for video
		_videoEncoder = new VideoFrameEncoder(assureSingleDispatchDelegate);
	}

	/* 
	 * ================================================================================================
	 * LIFE CYCLE METHODS: init/start/stop/pause/resume
	 * ================================================================================================
	 */

	/**
	 * Initializes the encoder processors. <b>Must</b> be called before {@link #start(boolean, boolean)} and after
	 * {@link #stop()}.
	 * <p/>
	 * To know the bufferSize for each sample encoding request, use the 
	 * {@link #audioBufferSize()} contract before submitting sample.
	 * 
	 * @param $config The audio encoder config.
	 * @param $numbSamplesInPeriod number of samples required in the output period.
	 */
	public void init(AACEncoder.Config $config, final int $numbSamplesInPeriod) { init($config, $numbSamplesInPeriod, null); }
	/**
	 * The sample count of -1 is never used, because the audio config is null.
	 */
	public void init(H264Encoder.Config $config) { init(null, -1, $config); }

	public void init(final AACEncoder.Config $aConfig, final int $numbSamplesInPeriod, final H264Encoder.Config $vConfig) {
		final boolean hasAudio = $aConfig!=null, hasVideo = $vConfig!=null;
		// With neither config the mode is left as it was, which is audio plus video before any
		// successful init.
		if (!hasAudio && !hasVideo) {
			LOGGER.warning("Cannot do anything if not using audio or video. Cannot do anything.");
			return;
		}

		// No audio config gives VIDEO, both configs give AUDIO_VIDEO, and audio only gives AUDIO.
		_mode = (!hasAudio ? MODE.VIDEO : (hasVideo ? MODE.AUDIO_VIDEO : MODE.AUDIO));

		if (hasAudio) {
			// non-positive sample counts fall back to 1024 samples per period
			_audioEncoder.init($aConfig, $numbSamplesInPeriod <= 0 ? AACEncoder.SAMPLES_PER_FRAME : $numbSamplesInPeriod);

			// The resampler buffer size comes from the audio encoder's period, so the audio
			// encoder must be initialized first. Resamplers configured before are replaced.
			if (_resamplers.outConfig() != null) _resamplers = new Resamplers(_resamplersListener);
			_resamplers.init($aConfig.getSampleRate(), $aConfig.getNumbChannels(), audioBufferSize());
		}

		if (hasVideo) {
			_videoEncoder.init($vConfig);
		}

		// Parts not in use are passed as null, so listeners must check each argument.
		_listener.onInit(hasAudio? _resamplers : null, hasAudio ? _audioEncoder : null, hasVideo ? _videoEncoder : null);
	}

	/**
	 * Starts the encoder (internally, starts the media processors). <b>Must</b> be called after
	 * {@link #init(AACEncoder.Config, int, H264Encoder.Config)} is called and before calling {@link #stop()}.
	 * 
	 * @param $logReadTimeouts Sets whether to log read timeouts in the encoding threads or not.
	 * @param $dropFramesWhilePaused Sets whether the encoder should drop frames while paused.
	 */
	public void start(boolean $logReadTimeouts, boolean $dropFramesWhilePaused) {
		// Default is the AUDIO_VIDEO case.
		switch (_mode) {
		case AUDIO:
			_resamplers.start($logReadTimeouts, $dropFramesWhilePaused);
			_audioEncoder.start($logReadTimeouts, $dropFramesWhilePaused);
			_listener.onStart(_resamplers, _audioEncoder, null);
			break;

		case VIDEO:
			_videoEncoder.start($logReadTimeouts, $dropFramesWhilePaused);
			_listener.onStart(null, null, _videoEncoder);
			break;

		default:
			_resamplers.start($logReadTimeouts, $dropFramesWhilePaused);
			_audioEncoder.start($logReadTimeouts, $dropFramesWhilePaused);
			_videoEncoder.start($logReadTimeouts, $dropFramesWhilePaused);
			_listener.onStart(_resamplers, _audioEncoder, _videoEncoder);
			break;
		}
	}

	/** Stops the encoder processors. */
	public void stop() {
		// The resamplers stop before the audio encoder they feed.
		if (_mode.hasAudio()) { _resamplers.stop();  _audioEncoder.stop(); }
		if (_mode.hasVideo()) {_videoEncoder.stop(); }
	}

	/** Pauses the encoder processors. What this means is up to the implementation of the encoders. */
	public void pause() {
		if (_mode.hasAudio()) { _resamplers.pause();  _audioEncoder.pause(); }
		if (_mode.hasVideo()) {_videoEncoder.pause(); }
	}
	public void resume() {
		if (_mode.hasAudio()) { _resamplers.resume();  _audioEncoder.resume(); }
		if (_mode.hasVideo()) {_videoEncoder.resume(); }
	}

	/**
	 * Enques and submits the $samples for encoding, via the resamplers.
	 * 
	 * @param $samples The samples to be enqued for encoding.
	 * 
	 * @return false if in video-only mode; otherwise the outcome of enqueuing into the resamplers.
	 */
	public boolean enque(Chunk.ByteArr.WithAudioMetadata $samples) {
		// Only video-only mode refuses samples, so before any init samples still go to the
		// resamplers.
		if (_mode==MODE.VIDEO) {
			LOGGER.log(Level.WARNING, "Cannot enque samples ({0}) b/c in video-only mode.", $samples);
			return false;
		}

		return _resamplers.enque($samples);
	}

	/** Enques an image with the given timestamp for video encoding. */
	public boolean enque(BufferedImage $image, long $timestampInNs) {
		// Frames are refused only in audio-only mode.
		if (_mode==MODE.AUDIO) {
			LOGGER.log(Level.WARNING, "Cannot enque frame ({0}) b/c in audio-only mode.", $image);
			return false;
		}

		return _videoEncoder.enque($image, $timestampInNs);
	}

	/** Enques a copy of the given frame for video encoding. */
	public boolean enque(Chunk.IntArr.AsBuffImg $frame) {
		if (_mode==MODE.AUDIO) {
			LOGGER.log(Level.WARNING, "Cannot enque frame ({0}) b/c is in audio-only mode.", $frame);
			return false;
		}

		// The encoder gets a new wrapper built from the frame, not the caller's instance.
		return _videoEncoder.enque(new Chunk.IntArr.AsBuffImg($frame));
	}

	/** Enques a raw frame in the given colorspace for video encoding. */
	public boolean enque(Chunk.ByteArr $frame, int $colorspace) {
		if (_mode==MODE.AUDIO) {
			LOGGER.log(Level.WARNING, "Cannot enque frame ({0}) b/c is in audio-only mode.", $frame);
			return false;
		}

		return _videoEncoder.enque($frame, $colorspace);
	}

	public byte[] getAudioDecoderSpecInfo() {
		return _audioEncoder.getDecoderSpecInfo();
	}

	public H264Encoder.NAL getVideoDecoderSpecInfo() {
		return _videoEncoder.getDecoderSpecInfo();
	}

	/** @return the buffer size required for raw audio encoding to stream. */
	public int audioBufferSize() {
		// Only meaningful after the audio encoder has been initialized with a period.
		return _audioEncoder.periodInBytes(); 
	}

	public Resamplers resamplers() { return _resamplers; }
	public AudioFrameEncoder audioEncoder() { return _audioEncoder; }
	public VideoFrameEncoder videoEncoder() { return _videoEncoder; }
}
