/*
 * Drives AudioVideoEncoder through init, start, enque and stop with a Collect listener that stores
 * each encoded audio and video chunk and counts init and flush callbacks. The main test feeds an
 * ffmpeg tone and drawn frames into the encoder. It then wraps each AAC frame in an ADTS header
 * built from the audio decoder info, writes the H.264 chunks out as they are, and has ffprobe
 * check codec, format and frame counts. The other tests cover audio-only use, calls made out of
 * order, and a second init after stop. ffmpeg and ffprobe must be on the path, and files are
 * written under target.
 */
package com.obmevan.media.encoding.third_party.tatvik.encode;

import static org.junit.Assert.*;

import com.obmevan.media.encoding.third_party.speex.Resamplers;
import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.H264Encoder;
import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.VideoFrameEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AACEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AudioFrameEncoder;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.sound.sampled.*;
import org.junit.Test;

public class AudioVideoEncoderTest {
    /**
     * Keeps what the encoder hands back: encoded audio and video chunks go into synchronized
     * lists, onInit counts its calls and keeps the video encoder it was given, and onFlush counts
     * flushes under the object's lock while the other counter is a plain field.
     */
    static final class Collect extends AudioVideoEncoder.Listener.Adapter {
        final List<Chunk.ByteArr.WithAudioMetadata> audio = Collections.synchronizedList(new ArrayList<>());
        final List<Chunk.ByteArr> video = Collections.synchronizedList(new ArrayList<>());
        VideoFrameEncoder initVideo;
        int inits, flushes;
        @Override public void onInit(Resamplers r, AudioFrameEncoder a, VideoFrameEncoder v) { inits++; initVideo = v; }
        @Override public void onEncode(Chunk.ByteArr.WithAudioMetadata d) { audio.add(d); }
        @Override public void onEncode(Chunk.ByteArr d) { video.add(d); }
        @Override public synchronized void onFlush() { flushes++; }
    }

    /**
     * Builds an AAC config for the given rate and channel count with the bit rate set to 64, so
     * the tests vary only rate and channels.
     */
    static AACEncoder.Config aac(int rate, int channels) {
        AACEncoder.Config c = new AACEncoder.Config();
        c.setSampleRate(rate);
        c.setNumbChannels(channels);
        c.setBitRate(64);
        return c;
    }

    /**
     * Runs a command with stderr merged into stdout and returns the trimmed output; all output is
     * read before waitFor so a full pipe cannot stall the process, and a non-zero exit fails the
     * test with that output as the message.
     */
    static String sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * A 2 s WAV made by ffmpeg (48 kHz stereo) and 60 drawn 320x240 frames (30 fps) into
     * target/av/audio.aac (ADTS-wrapped) and target/av/video.h264.
     */
    @Test public void encodesAudioAndVideo() throws Exception {
        new File("target/av").mkdirs();
        // The tone is 2 s of 440 Hz at 48 kHz, two channels, written as 16-bit PCM, ffmpeg's
        // default for WAV, so AudioSystem can read it back with its format.
        sh("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000:duration=2", "-ac", "2", "target/av/tone.wav");
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File("target/av/tone.wav"));
        byte[] pcm = wav.readAllBytes();
        Collect c = new Collect();
        AudioVideoEncoder enc = new AudioVideoEncoder(c);
        // The input is 48 kHz while the config asks for 44.1 kHz, and ffprobe later finds 44100 in
        // the output.
        enc.init(aac(44100, 2), 1024, new H264Encoder.Config.LiveStreamingPrioritizeSpeed(320, 240));
        // 4096 equals one 1024-sample frame of 16-bit stereo, 1024 × 2 channels × 2 bytes; the
        // mono 22050 Hz cases below get 2048 the same way.
        assertEquals(4096, enc.audioBufferSize());
        enc.start(false, false);
        for (int i = 0; i < 60; i++) {
            // With 4-byte stereo frames the 2 s tone is 384000 bytes, so slice i runs from 6400 ×
            // i to 6400 × (i + 1), which is 1600 frames or 1/30 s and matches the video step;
            // dividing and multiplying by 4 rounds the end down to a whole frame.
            int at = i * pcm.length / 60, to = (i + 1) * pcm.length / 60 / 4 * 4;
            long ns = i * 1_000_000_000L / 30;
            // Audio and video for the same step share the timestamp ns, so both streams cover the
            // same 2 s.
            assertTrue(enc.enque(new Chunk.ByteArr.WithAudioMetadata(Arrays.copyOfRange(pcm, at, to), to - at, ns, wav.getFormat())));
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // The circle moves 4 pixels a frame, so successive frames differ.
            g.setColor(Color.RED); g.fillOval(i * 4, 80, 60, 60);
            g.dispose();
            assertTrue(enc.enque(img, ns));
        }
        // Two bytes of AAC decoder info: 5 bits of object type, 4 of sample-rate index, then 4 of
        // channel configuration.
        byte[] asc = enc.getAudioDecoderSpecInfo();
        assertEquals(0x12, asc[0]); // AAC-LC, 44.1 kHz
        assertEquals(0x10, asc[1]); // stereo
        enc.stop();

        // stop ends in exactly one flush.
        assertEquals(1, c.flushes);
        // At 44.1 kHz, 2 s give 2 × 44100 / 1024 ≈ 86.1 frames of 1024 samples, and the tolerance
        // of 2 leaves room at the start or end.
        assertEquals(2 * 44100 / 1024.0, c.audio.size(), 2);
        assertEquals(60, c.video.size());
        byte[] first = c.video.get(0).data;
        // Byte 4 is the header after the 4-byte start code; 0x67 is an SPS NAL unit, type 7, so
        // the stream opens with its parameters.
        assertEquals(0x67, first[4]);
        long last = -1;
        try (OutputStream os = new FileOutputStream("target/av/audio.aac")) {
            for (Chunk.ByteArr.WithAudioMetadata a : c.audio) {
                // Audio timestamps must rise strictly from chunk to chunk.
                assertTrue(a.elapsedNs > last);
                last = a.elapsedNs;
                // The ADTS frame length counts the 7-byte header plus the payload and fills 13
                // bits, spread over bytes 3 to 5 below.
                int len = a.length + 7; // ADTS header: AAC-LC, the rate index and channels from asc
                // Trace with asc 0x12, 0x10: rate = (0x12 & 7) << 1 | 0x10 >> 7 = 4, the 44.1 kHz
                // index, and ch = (0x10 >> 3) & 15 = 2.
                int rate = (asc[0] & 7) << 1 | (asc[1] & 0xff) >> 7, ch = (asc[1] >> 3) & 15;
                // 0xFFF is the sync word and 0xF1 marks MPEG-4 with no CRC; 0x40 puts profile 1,
                // AAC-LC, in the top bits of byte 2 ahead of the rate index and the top channel
                // bit, and the closing 0x1f and 0xfc give buffer fullness 0x7FF and one raw block
                // per frame.
                os.write(new byte[]{(byte) 0xff, (byte) 0xf1, (byte) (0x40 | rate << 2 | ch >> 2),
                    (byte) ((ch & 3) << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1f), (byte) 0xfc});
                os.write(a.data, 0, a.length);
            }
        }
        try (OutputStream os = new FileOutputStream("target/av/video.h264")) {
            // Each video chunk already starts with its start codes, so the chunks are joined with
            // nothing in between.
            for (Chunk.ByteArr v : c.video) os.write(v.data, 0, v.length);
        }
        // The csv output is split on commas so that a[3] is the decoded frame count.
        String[] a = sh("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,sample_rate,channels,nb_read_frames",
            "-of", "csv=p=0", "target/av/audio.aac").split(",");
        assertEquals("aac,44100,2", a[0] + "," + a[1] + "," + a[2]);
        // Decoded frames times 1024 samples over 44100 must come to 2 s within 0.05 s, about two
        // frames.
        assertEquals(2.0, Integer.parseInt(a[3]) * 1024 / 44100.0, 0.05);
        assertEquals("h264,320,240,60", sh("ffprobe", "-v", "error", "-count_frames", "-show_entries",
            "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", "target/av/video.h264"));
    }

    /**
     * Without a video config the two-argument init leaves the video encoder null and frames are
     * refused, yet stop still flushes once even though no audio was sent.
     */
    @Test public void audioOnlyRefusesFramesAndFlushesOnce() {
        Collect c = new Collect();
        AudioVideoEncoder enc = new AudioVideoEncoder(c);
        enc.init(aac(22050, 1), 0);
        assertEquals(2048, enc.audioBufferSize());
        assertNull(c.initVideo);
        enc.start(false, false);
        assertFalse(enc.enque(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), 0));
        enc.stop();
        assertEquals(1, c.flushes);
        assertTrue(c.audio.isEmpty());
    }

    @Test public void lifecycleOutOfOrderFails() {
        Collect c = new Collect();
        AudioVideoEncoder enc = new AudioVideoEncoder(c);
        try { enc.stop(); fail(); } catch (NullPointerException expected) { } // buffers exist only after start
        // start before any init fails with this message.
        try { enc.start(false, false); fail(); } catch (RuntimeException e) { assertEquals("Must call init before start.", e.getMessage()); }
        // With null audio and video configs, init returns without calling onInit.
        enc.init(null, 1024, null);
        assertEquals(0, c.inits);
    }

    /** Init again after stop with another audio config, as init's doc asks; one flush a stop. */
    @Test public void initAfterStopTakesTheNewAudioConfig() {
        Collect c = new Collect();
        AudioVideoEncoder enc = new AudioVideoEncoder(c);
        H264Encoder.Config video = new H264Encoder.Config.LiveStreamingPrioritizeSpeed(320, 240);
        enc.init(aac(44100, 2), 1024, video);
        enc.start(false, false);
        enc.stop();
        assertEquals(1, c.flushes);
        // The second init uses 22050 Hz mono, and both the buffer size and the output metadata
        // follow it rather than the first config.
        enc.init(aac(22050, 1), 1024, video);
        assertEquals(2048, enc.audioBufferSize());
        enc.start(false, false);
        AudioFormat f = new AudioFormat(48000, 16, 2, true, false);
        // Each chunk is 19200 bytes of 48 kHz 16-bit stereo silence, which is 4800 frames or 0.1 s
        // and matches the 100 ms timestamp step, so ten chunks make 1 s.
        for (int i = 0; i < 10; i++) assertTrue(enc.enque(new Chunk.ByteArr.WithAudioMetadata(new byte[19200], 19200, i * 100_000_000L, f)));
        enc.stop();
        assertEquals(2, c.flushes);
        // One second at 22050 Hz is 22050 / 1024 ≈ 21.5 AAC frames, allowed to be off by 2.
        assertEquals(22050 / 1024.0, c.audio.size(), 2);
        assertEquals(22050f, c.audio.get(0).fmt.getSampleRate(), 0f);
        assertEquals(1, c.audio.get(0).fmt.getChannels());
    }
}
