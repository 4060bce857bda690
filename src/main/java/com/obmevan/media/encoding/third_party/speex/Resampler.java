/*
 * Wraps a native Speex resampler that converts PCM byte chunks from one sample rate and channel
 * layout to another. The constructor loads the native library under a lock shared by all instances
 * and skips the load when the library is already reported loaded. On Windows it first copies two
 * runtime DLLs into the temp directory and loads them. Each instance is then configured once
 * through init, which fixes a Config and sets up the native state. resample and resampleDirect
 * check each chunk's format against that Config before passing its bytes to the native call.
 */
package com.obmevan.media.encoding.third_party.speex;

import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.data_structures.ModifyOnce;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.resources.NativeLoader;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Speex audio resampler.
 *
 * Wrapper around the native Speex resampler.
 */
public final class Resampler extends NativeLoader.LibraryMultiton {
    public static final String NAME = Resampler.class.getSimpleName();
    private static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Static, so constructors on different threads check and load the natives one at a time, and a
     * later constructor sees the earlier load.
     */
    private static final Object LOADING_LIBS_LOCK = new Object();

    /**
     * Default size of the capture audio buffer.
     */
    public static int DEFAULT_CAPTURE_AUDIO_BUFFER_SIZE = 8192;
    /**
     * While set, each Windows runtime DLL load is followed by a 100 ms sleep.
     */
    private static final AtomicBoolean _useSleep = new AtomicBoolean(true);

    public static interface Listener {
        /**
         * Shared no-op instance for callers that need a Listener but ignore its events.
         */
        public static Listener noop = new Mixin();

        /**
         * The output sample/frame has been resampled.
         */
        void onResample(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples);
        void onFlush();

        static class Mixin implements Listener {
            @Override public void onResample(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples) {}
            @Override public void onFlush() {}
        }
    }

    /**
     * Keeps only a stereo flag per side, so any channel count other than 2 reads back as 1:
     * Config(44100, 48000, 6, 2) gives inNumbChannels() 1 and outNumbChannels() 2.
     */
    public static final class Config {
        private final int _inSampleRate;
        private final int _outSampleRate;
        private final boolean _inIsInStereo;
        private final boolean _outIsInStereo;

        public Config(int $inSampleRate, int $outSampleRate, int $inNumbChannels, int $outNumbChannels) {
            _inSampleRate = $inSampleRate;
            _outSampleRate = $outSampleRate;
            _inIsInStereo = $inNumbChannels == 2;
            _outIsInStereo = $outNumbChannels == 2;
        }

        public int inSampleRate() { return _inSampleRate; }
        public int outSampleRate() { return _outSampleRate; }
        public int inNumbChannels() { return _inIsInStereo ? 2 : 1; }
        public int outNumbChannels() { return _outIsInStereo ? 2 : 1; }
        public boolean inIsInStereo() { return _inIsInStereo; }
        public boolean outIsInStereo() { return _outIsInStereo; }

        @Override
        public int hashCode() {
            return Objects.hashCode(_inSampleRate, _outSampleRate, _inIsInStereo, _outIsInStereo);
        }

        @Override public boolean equals(Object obj) {
            // Uses the same four fields as hashCode, so equal configs hash alike.
            return obj instanceof Config c && _inSampleRate == c._inSampleRate && _outSampleRate == c._outSampleRate &&
                   _inIsInStereo == c._inIsInStereo && _outIsInStereo == c._outIsInStereo;
        }

        /**
         * Matches on the format's frame rate and on whether it has exactly two channels, so a
         * 3-channel format matches a mono config just as a 1-channel one does.
         */
        public boolean canResample(AudioFormat $format) {
            return ($format.getChannels() == 2) == _inIsInStereo &&
                   $format.getFrameRate() == _inSampleRate;
        }
    }

    /**
     * Set only by the first init; config(), canResample and both resample methods read it, so they
     * need init to have run.
     */
    private ModifyOnce<Config> _config = new ModifyOnce<Config>();
    private long _mHandle; // Attribute is set by Speex Resampler native code.




    //region Instance Methods
    public Resampler() {
        synchronized (LOADING_LIBS_LOCK) {
            // When the library is already loaded, the constructor returns before touching any
            // dependency files.
            if(isLibraryLoaded()) {
                return;
            }

            // Dependencies go first; if their setup fails, the library load is not attempted and
            // the constructor throws, which canRun turns into false.
            if(!setupDependencies() ||
               !load(new String[]{"/natives/" + defaultLibName()})) {
                throw new RuntimeException("Cannot load natives for Speex Resampler.");
            }
        }
    }

    /**
     * This can be configured only once, and a second call returns false without touching the
     * native state. The config is stored before the native init runs, and false is returned when
     * the native init reports an error. The input channel count is passed both as the native
     * channel count and as the input channel count.
     */
    public boolean init(int $inSampleRate, int $outSampleRate, int $inNumbChannels, int $outNumbChannels) {
        if(_config.hasBeenModified()) {
            LOGGER.warning("Cannot reconfigure. Make a new resampler and destroy this one.");
            return false;
        }
        _config.set(new Config($inSampleRate, $outSampleRate, $inNumbChannels, $outNumbChannels));

        int quality = 5; // Speex resampler quality
        // Filled by the native init; only the first entry is read, and zero means success.
        int error[] = new int[128];
        // Example: init(44100, 48000, 2, 1) stores Config(44100, 48000, 2, 1), then calls the
        // native init with 2 channels, rates 44100 and 48000, and channel counts 2 and 1.
        init($inNumbChannels, $inSampleRate, $outSampleRate, $inNumbChannels, $outNumbChannels, quality, error);
        return error[0] == 0;
    }

    /**
     * On a format mismatch this returns false with the input chunk unchanged. On success the
     * output chunk keeps the input's timestamp, with the input's AudioFormat at the output rate
     * and channel count.
     */
    public Tuple.TwoTuple<Boolean, PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> resample(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples) {
        // The check reads the stored Config, so this must follow init.
        if(!canResample($samples.fmt)) {
            LOGGER.log(
                Level.WARNING,
                "Cannot accept audio samples ({0}) because the format of the samples " +
                "doesn't match the configuration of the encoder.", $samples.fmt);
            return Tuple.TwoTuple.make(false, $samples);
        }

        // The native call gets the raw bytes, the length cast to a short, both stereo flags from
        // the Config, and 1 for big-endian data or 0 otherwise. The returned array's own length
        // becomes the output chunk's length.
        byte[] resampledBuffer = spResampler(
            $samples.data,
            (short)$samples.length,
            _config.get().inIsInStereo(),
            _config.get().outIsInStereo(),
            $samples.fmt.isBigEndian() ? 1 : 0);
        PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata outputChunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(
            resampledBuffer,
            resampledBuffer.length,
            $samples.elapsedNs,
            MediaData.Utils.Audio.update($samples.fmt, _config.get().outSampleRate(), _config.get().outNumbChannels()));
        return Tuple.TwoTuple.make(true, outputChunk);
    }

    /**
     * Returns the resampled bytes without wrapping them in a chunk, or null if the format doesn't match.
     */
    public byte[] resampleDirect(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $samples) {
        if(!canResample($samples.fmt)) {
            LOGGER.log(
                Level.WARNING,
                "Cannot accept audio samples ({0}) because the format of the samples " +
                "doesn't match the configuration of the encoder.", $samples.fmt);
            return null;
        }

        // Same native call as resample, without the new timestamped chunk or format.
        return spResampler(
            $samples.data,
            (short)$samples.length,
            _config.get().inIsInStereo(),
            _config.get().outIsInStereo(),
            $samples.fmt.isBigEndian() ? 1 : 0);
    }

    public Config config() {
        return _config.get();
    }

    public boolean canResample(AudioFormat $format) {
        return _config.get().canResample($format);
    }
    //endregion Instance Methods

    private boolean setupDependencies() throws UnsatisfiedLinkError {
        // Only Windows needs the runtime DLLs, so other systems report success without touching
        // files.
        if(!OSSystemState.isWindows()) {
            return true;
        }

        String tempDir = OSSystemState.getOSTempDir();
        // The DLLs are read from a bundled folder chosen by JVM bitness, for example
        // /natives/win64/ on a 64-bit JVM, and written into the OS temp directory.
        String sourceDir = "/natives/" + (OSSystemState.isJVMArch64() ? "win64" : "win32") + "/";

        if(!writeDependencies("msvcr110.dll", sourceDir, tempDir)) {
            return false;
        }
        if(!writeDependencies("msvcp110.dll", sourceDir, tempDir)) {
            return false;
        }

        // Loaded by absolute path from the temp copies, msvcr110.dll before msvcp110.dll. A
        // failing System.load throws UnsatisfiedLinkError rather than returning false, and canRun
        // catches it.
        System.load(tempDir + "/msvcr110.dll");
        if(_useSleep.get()) {
            Time.safeSleep(100L);
        }

        System.load(tempDir + "/msvcp110.dll");
        if(_useSleep.get()) {
            Time.safeSleep(100L);
        }

        System.err.println("");
        return true;
    }

    private boolean writeDependencies(String $fileName, String $nativesPath, String $targetPath) {
        // Resolve the file relative to this class.
        List<NativeLoader.JarURL> guessResolvedFile = NativeLoader.guessResolvedLibnameForClass(
            $nativesPath + $fileName, getClass()).getValid();
        // Uses the first valid location resolved relative to this class; an empty result means the
        // file cannot be found, and setup fails.
        if(guessResolvedFile.isEmpty()) {
            LOGGER.warning("Couldn't find the required native library");
            return false;
        }
        File targetFile = new File($targetPath + File.separator + $fileName);
        // Any existing copy is deleted and a new empty file created before writing, so an earlier
        // copy is replaced.
        if(targetFile.exists()) {
            targetFile.delete();
        }
        try {
            targetFile.createNewFile();
        } catch(IOException ex) {
            LOGGER.log(Level.SEVERE, "Could not create file " + targetFile.getAbsolutePath(), ex);
            return false;
        }

        // A failure to create or write the file returns false, which makes the constructor throw.
        boolean copied = NativeLoader.writeFromTo(guessResolvedFile.get(0).url(), targetFile, 1024);
        if(!copied) {
            LOGGER.log(
                Level.WARNING,
                "Cannot load natives for ({0}) because cannot write file to ({1}).",
                new Object[]{guessResolvedFile.get(0).url(), targetFile.getAbsolutePath()});
            return false;
        }

        return true;
    }

    public static String defaultLibName() {
        // Picks the library by OS and JVM bitness. Windows gets Resampler64.dll or
        // Resampler32.dll, macOS gets one dylib whatever the bitness, and other systems get
        // libResampler64.so or libResampler32.so.
        return OSSystemState.isWindows() ?
            OSSystemState.isJVMArch64() ? "Resampler64.dll" : "Resampler32.dll" :
            OSSystemState.isMac() ?
                "ResamplerJniLib.dylib" :
                OSSystemState.isJVMArch64() ? "libResampler64.so" : "libResampler32.so";
    }

    /**
     * Exceptions and an UnsatisfiedLinkError from loading the natives map to false.
     */
    public static boolean canRun() {
        try {
            // Constructing a Resampler is the probe, so a true result also leaves the natives
            // loaded for later instances.
            new Resampler();
            return true;
        } catch(Exception | UnsatisfiedLinkError $ex) {
            return false;
        }
    }

    //region Natives

    /**
     * Initializes the native resampler state.
     */
    public native void init(
        long $numbChannels,
        long $inSampleRate,
        long $outSampleRate,
        long $inNumbChannels,
        long $outNumbChannels,
        int $quality,
        int[] $error);

    /**
     * Resamples the given samples with the native resampler.
     */
    public native byte[] spResampler(
        byte $samples[],
        short $length,
        boolean $inIsInStereo,
        boolean $outIsInStereo,
        int $bigEndian);

    /**
     * Close resampler.
     */
    public native void close();

    //endregion Natives
}
