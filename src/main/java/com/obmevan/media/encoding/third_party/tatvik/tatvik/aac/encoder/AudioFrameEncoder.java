package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.interfaces.Callback;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Queues PCM chunks in a FrameBuffer and encodes them from the buffer's onRead into AAC frames
 * of 1024 samples a channel, each stamped from the first chunk's time on. Required order: init,
 * then start, then enque, then stop; stop encodes what is left, padded with silence.
 */
public final class AudioFrameEncoder {
    public static interface Listener {
        void onEncode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata encodedData);
        void onFlush();
    }

    public final static String NAME = AudioFrameEncoder.class.getSimpleName();
    private final static Logger LOGGER = Logger.getLogger(NAME);

    private final Listener _listener;
    private final AACEncoder _encoder = new AACEncoder();
    /** Null until start; pause, resume and stop must only be called after start. */
    private FrameBuffer<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> _frameBuffer;
    private int _periodInBytes;
    private byte[] _pcm; // one AAC frame of input
    private int _pcmPosition;
    private AudioFormat _fmt;
    private long _firstNs = -1;
    private long _framesOut;
    private final byte[] _encodedFrame = new byte[8192];

    public AudioFrameEncoder(Listener listener) {
        _listener = listener;
    }

    /** Configures the native encoder; chunks are expected to hold samplesInPeriod samples a channel. */
    public void init(AACEncoder.Config config, int samplesInPeriod) {
        _encoder.configure(config);
        if (_encoder.TatvikAACEncoderInit() == -1) {
            throw new RuntimeException("AAC encoder init failed with present settings.");
        }
        _periodInBytes = samplesInPeriod * config.getNumbChannels() * 2;
        _pcm = new byte[AACEncoder.SAMPLES_PER_FRAME * config.getNumbChannels() * 2];
        _pcmPosition = 0;
        _firstNs = -1;
        _framesOut = 0;
    }

    public void start(boolean logReadTimeouts, boolean dropFramesWhilePaused) {
        if (_periodInBytes <= 0) {
            throw new RuntimeException("Must call init before start.");
        }
        if (_frameBuffer != null && !_frameBuffer.isShutdown()) {
            _frameBuffer.resumeProcessing();
            return;
        }
        _frameBuffer = new FrameBuffer<>(100, 100L, new FrameBuffer.Listener.Mixin<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>() {
            @Override public void onRead(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples,
                                         Callback<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> callback) {
                encode(samples);
                callback.on(samples);
            }

            // What is left is encoded and drained before the listener hears of the flush.
            @Override public void onFlush() {
                if (_pcmPosition > 0) {
                    Arrays.fill(_pcm, _pcmPosition, _pcm.length, (byte) 0);
                    encodeFrame();
                }
                if (_fmt != null) {
                    _encoder.TatvikAACEncoderEncode(null, 0, false);
                    drain();
                }
                _listener.onFlush();
                _encoder.TatvikAACEncoderClose();
                _periodInBytes = 0;
            }
        });
        _frameBuffer.logReadTimeouts(logReadTimeouts);
        _frameBuffer.dropFramesWhilePaused(dropFramesWhilePaused);
        _frameBuffer.startup(NAME);
    }

    public void pause() { _frameBuffer.pauseProcessing(); }
    public void resume() { _frameBuffer.resumeProcessing(); }
    public void stop() { _frameBuffer.shutdown(); }

    public boolean enque(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples) {
        if (_frameBuffer == null) {
            LOGGER.log(Level.WARNING, "Cannot push audio data to frame buffer because frame buffer is null.");
            return false;
        } else if (samples == null || samples.fmt == null) {
            LOGGER.log(Level.WARNING, "Cannot push audio data to frame buffer because samples are invalid.");
            return false;
        }
        return _frameBuffer.push(samples, Callback.noop);
    }

    /** The AudioSpecificConfig, or null before init. */
    public byte[] getDecoderSpecInfo() {
        byte[] info = new byte[64];
        int size = _encoder.TatvikAACEncoderGetDecoderSpecInfo(info, info.length);
        return size > 0 ? PrimitiveUtils.deepCopyAmt(info, size) : null;
    }

    /** Bytes of one period of input, as given to init. */
    public int periodInBytes() {
        return _periodInBytes;
    }

    private void encode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples) {
        if (_firstNs < 0) {
            _firstNs = samples.elapsedNs;
        }
        _fmt = samples.fmt;
        for (int at = 0; at < samples.length; ) {
            int amt = Math.min(samples.length - at, _pcm.length - _pcmPosition);
            System.arraycopy(samples.data, at, _pcm, _pcmPosition, amt);
            at += amt;
            _pcmPosition += amt;
            if (_pcmPosition == _pcm.length) {
                encodeFrame();
            }
        }
    }

    private void encodeFrame() {
        _pcmPosition = 0;
        if (_encoder.TatvikAACEncoderEncode(_pcm, _pcm.length, _fmt.isBigEndian()) != 0) {
            LOGGER.warning("Failed to encode audio samples.");
            return;
        }
        drain();
    }

    /** Hands every frame the encoder has ready to the listener. */
    private void drain() {
        for (int size; (size = _encoder.TatvikAACEncoderReceive(_encodedFrame, _encodedFrame.length)) > 0; ) {
            long ns = _firstNs + _framesOut++ * AACEncoder.SAMPLES_PER_FRAME * 1_000_000_000L / _encoder.getSampleRate();
            _listener.onEncode(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(
                PrimitiveUtils.deepCopyAmt(_encodedFrame, size), size, ns, _fmt));
        }
    }
}
