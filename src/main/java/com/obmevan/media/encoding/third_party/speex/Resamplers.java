/*
 * Turns a stream of audio chunks in any input format into chunks of one output rate and channel
 * count, each exactly bufferSize bytes. Callers run init, then start, then enque chunks. start
 * creates a FrameBuffer whose listener hands each queued chunk to resampleAndTransmitAtFrameSize.
 * That method converts the bytes through a Resampler kept per input rate and stereo flag, when the
 * format differs from the output config. It then copies them into a shared output chunk and passes
 * each filled chunk to the Listener. A flush from the FrameBuffer closes and drops every Resampler
 * before forwarding onFlush.
 */
package com.obmevan.media.encoding.third_party.speex;

import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.data_structures.ModifyOnce;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.base.Objects;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Resamples audio chunks with Speex resamplers and emits them at a fixed buffer size.
 */
public final class Resamplers {
    public static final String NAME = Resamplers.class.getSimpleName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Default size of the capture audio buffer.
     */
    public static int DEFAULT_CAPTURE_AUDIO_BUFFER_SIZE = 8192;
    /**
     * When false, an input whose resampled bytes exactly fill an empty output chunk is passed on
     * without copying.
     */
    public static final boolean COPY_RESAMPLED_DATA = false;

    public static interface Listener {
        public static Listener noop = new Adapter();

        /**
         * The output sample/frame has been resampled.
         */
        void onResample(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples);
        void onFlush();

        static class Adapter implements Listener {
            @Override public void onResample(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples) {}
            @Override public void onFlush() {}
        }
    }

    /**
     * As in the Resampler config, the channel count becomes a stereo flag, so anything but 2 reads
     * back as 1.
     */
    public static final class Config {
        private final int _outSampleRate;
        private final boolean _isOutStereo;

        public Config(int $outRate, int $outNumbChannels) {
            _outSampleRate = $outRate;
            _isOutStereo = $outNumbChannels == 2;
        }

        public int sampleRate() { return _outSampleRate; }
        public int numbChannels() { return _isOutStereo ? 2 : 1; }
        public boolean isInStereo() { return _isOutStereo; }
        @Override public int hashCode() { return Objects.hashCode(_outSampleRate, _isOutStereo);}
        @Override public boolean equals(Object obj) { return obj instanceof Config c && _outSampleRate == c._outSampleRate && _isOutStereo == c._isOutStereo; }
        public boolean isEqual(int $sampleRate, int $numbChannels) {
            // Parses as ($numbChannels == 2) == _isOutStereo, so isEqual(48000, 1) and
            // isEqual(48000, 6) both hold for a mono 48000 config.
            return $sampleRate == _outSampleRate && $numbChannels == 2 == _isOutStereo;
        }
    }

    private final Listener _listener;
    /**
     * Null until start; pause, resume, stop and isPaused use it directly and so need start to have
     * run.
     */
    private FrameBuffer<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> _frameBuffer;
    private PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata _outputChunk; // The current out sample sent out to clients.
    /**
     * Bytes already written into _outputChunk, from 0 up to _bufferSize; 0 means the chunk is
     * still empty.
     */
    private int _outPosition = 0;
    private volatile int _bufferSize; // Size of out.

    private final ModifyOnce<Config> _outConfig = new ModifyOnce<Config>();
    /**
     * Holds one Resampler per input rate and stereo flag, created on demand by
     * findOrMakeResampler. The copy-on-write set lets the flush iterate while closing them.
     */
    private final Set<Resampler> _resamplers = new CopyOnWriteArraySet<Resampler>();

    public Resamplers(Listener $listener) {
        _listener = $listener;
    }

    public boolean init(Config $config, int $bufferSize) {
        return init($config.sampleRate(), $config.isInStereo() ? 2 : 1, $bufferSize);
    }

    public boolean init(int $outSampleRate, int $outNumbChannels, int $bufferSize) {
        // A second init fails without changing the buffer size or the output chunk.
        if(_outConfig.hasBeenModified()) {
            LOGGER.warning("Cannot reconfigure. Make a new resampler and destroy this one.");
            return false;
        }
        _outConfig.set(new Config($outSampleRate, $outNumbChannels));
        _bufferSize = $bufferSize;
        // Allocates the first output chunk at the new size; a negative size throws here from the
        // array allocation.
        resetOutputChunk();

        return true;
    }

    public void start(boolean $logReadTimeouts, boolean $dropFramesWhilePaused) {
        // Relies on init having allocated the output chunk and set a positive size; an init with
        // size 0 succeeds but fails here.
        if(_outputChunk == null || _bufferSize <= 0) {
            throw new RuntimeException("Must call init before start.");
        } if(_frameBuffer != null && !_frameBuffer.isShutdown()) {
            _frameBuffer.resumeProcessing();
            return;
        }

        FrameBuffer.Listener<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> listener =
            new FrameBuffer.Listener.Mixin<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>() {
                @Override public void onRead(
                    PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples,
                    Callback<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> $callback
                ) {
                    resampleAndTransmitAtFrameSize($samples);
                    // The input chunk is handed back through the callback only after its bytes
                    // have been processed.
                    $callback.on($samples);
                }

                public void onFlush() {
                    // Closes every Resampler and empties the set, so input arriving after a flush
                    // builds new ones.
                    for(Resampler resampler: _resamplers) {
                        resampler.close();
                    }
                    _resamplers.clear();
                    _listener.onFlush();
                }
            };
        // A new FrameBuffer is made on the first start, and again once the previous one reports it
        // is shut down.
        _frameBuffer = new FrameBuffer<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>(100, 100L, listener);
        _frameBuffer.logReadTimeouts($logReadTimeouts);
        _frameBuffer.dropFramesWhilePaused($dropFramesWhilePaused);
        _frameBuffer.startup("SpeexResampler@" + System.identityHashCode(this));
    }

    public void pause() {
        _frameBuffer.pauseProcessing();
    }

    public void resume() {
        _frameBuffer.resumeProcessing();
    }

    public void stop() {
        _frameBuffer.shutdown();
    }

    public boolean enque(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples) {
        if(_frameBuffer == null) {
            LOGGER.log(Level.WARNING, "Cannot push audio data to frame buffer because frame buffer " +
                                      "is null.");
            return false;
        } else if($samples == null || $samples.fmt == null) {
            LOGGER.log(Level.WARNING, "Cannot push audio data to frame buffer because samples are " +
                                      "invalid.");
            return false;
        } else if(!_frameBuffer.push($samples, Callback.noop)) {
            LOGGER.warning("Failed to push audio data to frame buffer; this should not happen!");
            return false;
        }

        return true;
    }

    public int bufferSize() {
        return _bufferSize;
    }

    private int remainingOutBuffer() {
        return _bufferSize - _outPosition;
    }

    public boolean isPaused() {
        return _frameBuffer.isPaused();
    }

    public Config outConfig() {
        return _outConfig.get();
    }

    public boolean needToResample(AudioFormat $format) {
        // Compares the format's sample rate and exact channel count with the output config; a
        // mismatch sends the chunk through a Resampler.
        return $format.getSampleRate() != _outConfig.get().sampleRate() ||
               $format.getChannels() != _outConfig.get().numbChannels();
    }

    private void resampleAndTransmitAtFrameSize(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples) {
        byte[] resampledBuffer = $samples.data;
        // Input that already matches the output config is used as is, without a Resampler.
        if(needToResample($samples.fmt)) {
            Resampler resampler = findOrMakeResampler($samples.fmt);
            resampledBuffer = resampler.resampleDirect($samples);
        }
        int resampledSize = resampledBuffer == null ? 0 : resampledBuffer.length;
        // A null from resampleDirect or a zero-length result drops the input with a warning and
        // emits nothing.
        if(resampledSize == 0) {
            LOGGER.log(Level.WARNING, "Failed to resample audio at {0}", $samples.elapsedNs);
            return;
        }

        // Example: with bufferSize 8192, an empty output chunk and 8192 resampled bytes, the
        // buffer is wrapped as one chunk and _outputChunk is left as it was.
        if(!COPY_RESAMPLED_DATA && _outPosition == 0 && resampledSize == _bufferSize) {
            PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(
                resampledBuffer,
                _bufferSize,
                $samples.elapsedNs,
                targetFormat($samples.fmt));
            _listener.onResample(chunk);
            return;
        }

        // Copy into the output chunk, emitting it each time it fills up.
        int resampledPosition = 0;
        while(resampledPosition < resampledSize) {
            // A chunk that is still empty takes the timestamp and target format of the input
            // whose bytes start it, so the first chunk after init goes out with them too.
            if(_outPosition == 0) {
                _outputChunk.elapsedNs = $samples.elapsedNs;
                _outputChunk.fmt = targetFormat($samples.fmt);
            }
            int remainingOut = remainingOutBuffer();
            int remainingResampled = resampledSize - resampledPosition;
            // Example with bufferSize 8192, _outPosition 6000 and 5000 bytes: 2192 fill and emit
            // the chunk, then the remaining 2808 go into a new chunk, leaving _outPosition at
            // 2808.
            boolean isOutFull = remainingResampled >= remainingOut;
            int amtToCopy = isOutFull ? remainingOut : remainingResampled;
            System.arraycopy(resampledBuffer, resampledPosition, _outputChunk.data, _outPosition, amtToCopy);
            // A full chunk does not advance _outPosition, because resetOutputChunk sets it to 0
            // just below.
            if(isOutFull) {
                resampledPosition += amtToCopy;
            } else {
                resampledPosition += amtToCopy;
                _outPosition += amtToCopy;
            }

            if(isOutFull) {
                _listener.onResample(_outputChunk);
                // Allocates a new array each time, so later copies never write into a chunk
                // already given to the listener.
                resetOutputChunk();
                // The new empty chunk takes this input's stamp. If its first bytes come from a
                // later input, the empty-chunk check at the top of the loop overwrites the stamp.
                _outputChunk.elapsedNs = $samples.elapsedNs;
                _outputChunk.fmt = targetFormat($samples.fmt);
            }
        } // end while

    }

    private void resetOutputChunk() {
        _outputChunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata();
        _outputChunk.data = new byte[_bufferSize];
        _outputChunk.length = _bufferSize;
        _outPosition = 0;
    }

    private Resampler findOrMakeResampler(AudioFormat $format) {
        // Reuses the first Resampler whose input rate and stereo flag match the format.
        for(Resampler resampler: _resamplers) {
            if(resampler.canResample($format)) {
                return resampler;
            }
        }

        Resampler resampler = new Resampler();
        // The float sample rate is truncated to an int, so 44100.0 becomes 44100, and the new
        // Resampler's output side comes from the output config.
        resampler.init(
            (int)$format.getSampleRate(),
            _outConfig.get().sampleRate(),
            $format.getChannels(),
            _outConfig.get().numbChannels());
        _resamplers.add(resampler);
        return resampler;
    }

    private AudioFormat targetFormat(AudioFormat $format) {
        // Output chunks keep the input's format except for rate and channel count, which come from
        // the output config.
        return MediaData.Utils.Audio.update(
            $format,
            _outConfig.get().sampleRate(),
            _outConfig.get().numbChannels());
    }
}
