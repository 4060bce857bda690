/*
 * Exercises VideoFrameEncoder and the config and packing helpers of H264Encoder with no audio
 * side. Frames are encoded through a listener into a list, and the chunks are checked for NAL unit
 * types, timestamps and the packed SPS and PPS info before being written out for ffprobe to count.
 * Other tests check preset values and unit scaling, the packing of raw start-code data, and that a
 * stopped encoder needs a new init before it can start.
 */
package com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder;

import static org.junit.Assert.*;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import org.junit.Test;

public class VideoFrameEncoderTest {
    /**
     * Collects the nal_unit_type, the low five bits of the header byte, after each four-byte start
     * code 00 00 00 01 within the first len bytes; the bound i + 4 < len keeps b[i + 4] in range.
     */
    static List<Integer> nalTypes(byte[] b, int len) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i + 4 < len; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) types.add(b[i + 4] & 0x1f);
        return types;
    }

    /**
     * Runs a command with stderr merged, reads all output before waitFor, fails on a non-zero exit
     * and returns the trimmed output.
     */
    static String sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** 30 generated 320x240 frames through VideoFrameEncoder into target/h264/frames.h264. */
    @Test public void encodesFramesToH264() throws Exception {
        List<Chunk.ByteArr> out = Collections.synchronizedList(new ArrayList<>());
        VideoFrameEncoder enc = new VideoFrameEncoder(new VideoFrameEncoder.Listener.Mixin() {
            @Override public void onEncode(Chunk.ByteArr data) { out.add(data); }
        });
        enc.init(H264Encoder.Config.makeLiveStreamingConfig(320, 240, H264Encoder.Config.LIVE_STREAMING_QUALITY.MEDIUM));
        enc.start(false, false);
        // Frames must match the configured 320x240 and be TYPE_INT_RGB, so a 640x480 frame and a
        // 3-byte BGR one are both refused.
        assertFalse(enc.enque(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), 0));
        assertFalse(enc.enque(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR), 0));
        for (int i = 0; i < 30; i++) {
            BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.BLUE); g.fillRect(0, 0, 320, 240);
            g.setColor(Color.YELLOW); g.fillRect(i * 8, 100, 40, 40);
            g.dispose();
            // Timestamps step by 1/22 s and pass through unchanged, so chunk 29 must carry 29 ×
            // 10^9 / 22 = 1318181818 ns.
            assertTrue(enc.enque(img, i * 1_000_000_000L / 22));
        }
        H264Encoder.NAL nal = enc.getDecoderSpecInfo();
        enc.stop();

        assertEquals(30, out.size());
        List<Integer> first = nalTypes(out.get(0).data, out.get(0).length);
        // The first chunk opens with SPS (7) and PPS (8) and holds an IDR slice (5), while the
        // second holds no IDR slice.
        assertEquals(Arrays.asList(7, 8), first.subList(0, 2));
        assertTrue(first.contains(5));
        assertFalse(nalTypes(out.get(1).data, out.get(1).length).contains(5));
        assertEquals(29 * 1_000_000_000L / 22, out.get(29).elapsedNs);

        byte[] info = nal.decInfo();
        // decInfo holds a two-byte big-endian SPS length, the SPS, a count byte of 1, a two-byte
        // PPS length and the PPS; 0x67 and 0x68 are the SPS and PPS header bytes.
        int spsLen = (info[0] & 0xff) << 8 | (info[1] & 0xff);
        assertEquals(0x67, info[2] & 0xff);
        assertEquals(1, info[2 + spsLen]);
        assertEquals(0x68, info[5 + spsLen] & 0xff);

        new File("target/h264").mkdirs();
        try (OutputStream os = new FileOutputStream("target/h264/frames.h264")) {
            for (Chunk.ByteArr c : out) os.write(c.data, 0, c.length);
        }
        assertEquals("h264,320,240,30", sh("ffprobe", "-v", "error", "-count_frames", "-show_entries",
            "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", "target/h264/frames.h264"));
    }

    /**
     * Presets store bit rate in bits per second, while setBitRate takes kilobits and
     * setFrameRatex1000 takes frames per second, each scaled by 1000 on the way in; a null quality
     * gives the High preset.
     */
    @Test public void presetsScaleUnitsAndOverrideTheirBase() {
        H264Encoder.Config c = H264Encoder.Config.makeLiveStreamingConfig(640, 360, null);
        assertTrue(c instanceof H264Encoder.Config.LiveStreamingHigh);
        assertEquals(640, c.getWidth());
        assertEquals(1536000, c.getBitRate());
        c.setBitRate(756);
        assertEquals(756000, c.getBitRate());
        c.setFrameRatex1000(25);
        assertEquals(25000, c.getFrameRatex1000());
        assertEquals(256000, new H264Encoder.Config.LiveStreamingLow().getBitRate());

        // The prioritize presets set their own values: 10 Mbit/s, search range 128 and B-frame
        // index 0 for quality, and 15 fps with range 128 for fast motion.
        H264Encoder.Config q = new H264Encoder.Config.LiveStreamingPrioritizeQuality(1920, 1080);
        assertEquals(10000000, q.getBitRate());
        assertEquals(128, q.getSearchRange());
        assertEquals(0, q.getBFrameIndex());
        assertEquals(1080, q.getHeight());
        H264Encoder.Config f = new H264Encoder.Config.LiveStreamingPrioritizeFastMotion(1280, 720);
        assertEquals(15000, f.getFrameRatex1000());
        assertEquals(128, f.getSearchRange());
    }

    @Test public void constructorInfoPacksSpsAndPpsLikeNal() {
        byte[] info = new byte[25]; // the scans read 3 bytes past the size given
        info[3] = 1; info[4] = 0x67;
        info[17] = 1; info[18] = 0x68;
        // Trace: the start code ending at info[3] opens the SPS at 4, which runs up to the start
        // code ending at 17, 10 bytes; the PPS runs from 18 to the size 22, 4 bytes, so 2 + 10 + 1
        // + 2 + 4 = 19 bytes with the count byte, PPS length and 0x68 at 12 to 15.
        byte[] packed = H264Encoder.Utils.videoConstructorInfo(info, 22);
        assertEquals(19, packed.length);
        assertArrayEquals(new byte[]{0, 10, 0x67}, Arrays.copyOf(packed, 3));
        assertArrayEquals(new byte[]{1, 0, 4, 0x68}, Arrays.copyOfRange(packed, 12, 16));
        // The NAL constructor packs the same bytes that decInfo returns.
        assertArrayEquals(packed, new H264Encoder.NAL(info, 22).decInfo());
    }

    /** stop closes the native encoder, so start again needs a new init first. */
    @Test public void startAfterStopNeedsInit() {
        List<Chunk.ByteArr> out = Collections.synchronizedList(new ArrayList<>());
        VideoFrameEncoder enc = new VideoFrameEncoder(new VideoFrameEncoder.Listener.Mixin() {
            @Override public void onEncode(Chunk.ByteArr data) { out.add(data); }
        });
        H264Encoder.Config config = new H264Encoder.Config.LiveStreamingPrioritizeSpeed(320, 240);
        enc.init(config);
        enc.start(false, false);
        enc.stop();
        // After stop, start throws until init runs again, here with the same config.
        try { enc.start(false, false); fail(); } catch (RuntimeException e) { assertEquals("Must call init before start.", e.getMessage()); }
        enc.init(config);
        enc.start(false, false);
        assertTrue(enc.enque(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), 0));
        enc.stop();
        // Only the one frame sent after the second init comes out.
        assertEquals(1, out.size());
    }
}
