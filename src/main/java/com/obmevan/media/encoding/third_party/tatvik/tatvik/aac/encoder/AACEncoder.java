package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import com.obmevan.share.utils.data_structures.BaseObject;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.resources.NativeLoader;

import java.io.File;

/**
 * JNI wrapper around the native AAC-LC encoder. The Java fields only store settings, which the
 * native init reads; input is 16-bit PCM, output raw AAC frames of 1024 samples a channel.
 */
public final class AACEncoder extends NativeLoader.LibraryMultiton {
    /** Samples a channel in one AAC frame. */
    public static final int SAMPLES_PER_FRAME = 1024;

    /** Encoder parameters: 44100 Hz stereo at 64 kbit/s until set otherwise. */
    public static class Config extends BaseObject {
        private int _sampleRate = 44100;
        private int _numbChannels = 2;
        private int _bitRate = 64000;

        public int getSampleRate() { return _sampleRate; }
        public void setSampleRate(int sampleRate) { _sampleRate = sampleRate; }

        public int getNumbChannels() { return _numbChannels; }
        public void setNumbChannels(int numbChannels) { _numbChannels = numbChannels; }

        public int getBitRate() { return _bitRate; }

        /** Values below 1000 are taken as kbit/s, so 64 becomes 64000. */
        public void setBitRate(int bitRate) { _bitRate = bitRate < 1000 ? bitRate * 1000 : bitRate; }
    }

    private long _mHandle;
    private int _mSampleRate = 44100;
    private int _mNumbChannels = 2;
    private int _mBitRate = 64000;

    /** Throws a RuntimeException when the natives cannot be loaded. */
    public AACEncoder() {
        String libName = "libTatvikAACEncoder64.so";
        if (!load(new String[] { "/natives/" + libName, OSSystemState.getOSTempDir() + File.separator + libName })) {
            throw new RuntimeException("Cannot load natives for Tatvik AAC encoder.");
        }
    }

    public void configure(Config config) {
        _mSampleRate = config.getSampleRate();
        _mNumbChannels = config.getNumbChannels();
        _mBitRate = config.getBitRate();
    }

    public int getSampleRate() { return _mSampleRate; }
    public int getNumbChannels() { return _mNumbChannels; }

    /** 0 on success, -1 when the settings are refused. */
    public native int TatvikAACEncoderInit();

    /**
     * Submits up to one frame of interleaved 16-bit samples (length in bytes); null input
     * drains the encoder. 0 on success, -1 on failure.
     */
    public native int TatvikAACEncoderEncode(byte[] pcm, int length, boolean bigEndian);

    /** Writes the next encoded frame into outFrame; its size, 0 when none is ready, -1 on failure. */
    public native int TatvikAACEncoderReceive(byte[] outFrame, int outFrameSize);

    /** Writes the AudioSpecificConfig; its size, or -1. */
    public native int TatvikAACEncoderGetDecoderSpecInfo(byte[] decSpecInfo, int decSpecInfoSize);

    public native int TatvikAACEncoderClose();
}
