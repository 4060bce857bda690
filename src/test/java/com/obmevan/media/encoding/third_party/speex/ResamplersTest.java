/*
 * Tests Resamplers, which takes PCM chunks of any input format through enque and hands chunks in
 * one configured output format to a listener, and Resampler, which converts a single chunk. Every
 * Resamplers test keeps the same order: build it with a Collect listener, init with the output
 * rate, channels and chunk size, start, enqueue, then stop, and only then check the collected
 * bytes and flush count. Input is 16-bit signed little-endian PCM, either from sine or from a WAV
 * made by ffmpeg, so output sizes can be checked against durations.
 */
package com.obmevan.media.encoding.third_party.speex;

import static org.junit.Assert.*;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;

import java.io.*;
import java.util.*;
import javax.sound.sampled.*;
import org.junit.Test;

public class ResamplersTest {
    /**
     * Keeps every delivered chunk and appends its bytes, so totals can be compared with expected
     * durations; onFlush counts flushes.
     */
    static final class Collect extends Resamplers.Listener.Adapter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<Chunk.ByteArr.WithAudioMetadata> chunks = new ArrayList<>();
        int flushes;
        @Override public void onResample(Chunk.ByteArr.WithAudioMetadata s) { chunks.add(s); out.write(s.data, 0, s.length); }
        @Override public void onFlush() { flushes++; }
    }

    static AudioFormat fmt(int rate, int ch) { return new AudioFormat(rate, 16, ch, true, false); }

    static byte[] sine(int rate, int ch, int frames) {
        byte[] b = new byte[frames * ch * 2];
        for (int i = 0; i < frames * ch; i++) {
            // i / ch is the frame number, so every channel of a frame gets the same 1 kHz value at
            // amplitude 12000; the low byte goes first to match the little-endian fmt.
            short v = (short) (12000 * Math.sin(2 * Math.PI * 1000 * (i / ch) / rate));
            b[2 * i] = (byte) v; b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    /** Feeds the bytes in chunks of the given size and stops; returns what came out. */
    static Collect run(Resamplers r, Collect c, AudioFormat f, byte[] pcm, int chunk) {
        // The last part may be shorter than chunk; each part's offset is its byte position, and
        // enque must accept every part.
        for (int at = 0; at < pcm.length; at += chunk) {
            byte[] part = Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + chunk));
            assertTrue(r.enque(new Chunk.ByteArr.WithAudioMetadata(part, part.length, at, f)));
        }
        r.stop();
        return c;
    }

    static String sh(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A WAV made by ffmpeg (1 kHz, 44.1 kHz stereo, 2 s) resampled to 16 kHz mono and written out. */
    @Test public void resamplesWavTo16kMono() throws Exception {
        new File("target/speex").mkdirs();
        File in = new File("target/speex/sine.wav"), out = new File("target/speex/resampled.wav");
        sh("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=1000:sample_rate=44100:duration=2", "-ac", "2", in.getPath());
        AudioInputStream ais = AudioSystem.getAudioInputStream(in);
        byte[] pcm = ais.readAllBytes();
        Collect c = new Collect();
        Resamplers r = new Resamplers(c);
        r.init(new Resamplers.Config(16000, 1), 2048);
        r.start(false, false);
        run(r, c, ais.getFormat(), pcm, 4410 * 4);

        byte[] res = c.out.toByteArray();
        // 2 s at 16 kHz mono with 2 bytes a sample is 64000 bytes; the slack of one 2048-byte
        // chunk allows for output coming only in whole chunks.
        assertEquals(64000, res.length, 2048);
        for (Chunk.ByteArr.WithAudioMetadata ch : c.chunks) {
            assertEquals(2048, ch.length);
            assertEquals(16000f, ch.fmt.getSampleRate(), 0f);
            assertEquals(1, ch.fmt.getChannels());
        }
        int rising = 0;
        // Counts negative-to-non-negative crossings from sample 1002 on, skipping the start-up
        // samples; a 1 kHz tone crosses upward about once a millisecond, so crossings divided by
        // the seconds counted, (samples - 1002) / 16000, must come out at 1000 ± 10.
        for (int i = 1002; i < res.length / 2; i++) {
            short a = (short) ((res[2 * i - 1] << 8) | (res[2 * i - 2] & 0xff)), b = (short) ((res[2 * i + 1] << 8) | (res[2 * i] & 0xff));
            if (a < 0 && b >= 0) rising++;
        }
        assertEquals(1000.0, rising / ((res.length / 2 - 1002) / 16000.0), 10.0);
        assertEquals(1, c.flushes);

        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(res), fmt(16000, 1), res.length / 2), AudioFileFormat.Type.WAVE, out);
        String[] probe = sh("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate,channels:format=duration", "-of", "csv=p=0", out.getPath()).split("\\s+");
        assertEquals("16000,1", probe[0]);
        assertEquals(2.0, Double.parseDouble(probe[1]), 0.07);
    }

    @Test public void sameFormatPassesThroughUnchanged() {
        Collect c = new Collect();
        Resamplers r = new Resamplers(c);
        r.init(44100, 2, 4096);
        r.start(false, false);
        byte[] pcm = sine(44100, 2, 1024);
        // With the input already in the output format and exactly one chunk long, the same array
        // must come out untouched as a single chunk.
        r.enque(new Chunk.ByteArr.WithAudioMetadata(pcm, 4096, 7, fmt(44100, 2)));
        r.stop();
        assertEquals(1, c.chunks.size());
        assertSame(pcm, c.chunks.get(0).data);
    }

    @Test public void eachInputFormatGetsItsOwnResampler() {
        Collect c = new Collect();
        Resamplers r = new Resamplers(c);
        r.init(16000, 1, 320);
        r.start(false, false);
        byte[] stereo = sine(44100, 2, 44100), mono = sine(22050, 1, 22050);
        // Each stereo part is 17640 bytes = 4410 frames = 0.1 s at 44.1 kHz, and each mono part is
        // 4410 bytes = 2205 frames = 0.1 s at 22.05 kHz; ten rounds give 1 s of each, so 2 s at 16
        // kHz mono = 64000 bytes ± one 320-byte chunk.
        for (int at = 0; at < stereo.length; at += 17640) {
            r.enque(new Chunk.ByteArr.WithAudioMetadata(Arrays.copyOfRange(stereo, at, at + 17640), 17640, at, fmt(44100, 2)));
            r.enque(new Chunk.ByteArr.WithAudioMetadata(Arrays.copyOfRange(mono, at / 4, at / 4 + 4410), 4410, at, fmt(22050, 1)));
        }
        r.stop();
        assertEquals(2 * 32000, c.out.size(), 320);
    }

    @Test public void stopDrainsWhatIsQueuedThenFlushesOnce() {
        Collect c = new Collect();
        Resamplers r = new Resamplers(c);
        r.init(22050, 1, 1000);
        r.start(false, false);
        // Pausing before any input still lets stop drain the queue: 1 s of 44.1 kHz stereo must
        // come out as 22050 mono samples, 44100 bytes ± one chunk, with exactly one flush.
        r.pause();
        assertTrue(r.isPaused());
        run(r, c, fmt(44100, 2), sine(44100, 2, 44100), 8820);
        assertEquals(22050 * 2, c.out.size(), 1000);
        assertEquals(1, c.flushes);
    }

    @Test public void configsCompareByValue() {
        // Resamplers.Config is expected equal for 1 and 6 channels but not for 1 and 2, while
        // Resampler.Config differs as soon as its input rate differs.
        assertEquals(new Resamplers.Config(16000, 1), new Resamplers.Config(16000, 6));
        assertNotEquals(new Resamplers.Config(16000, 1), new Resamplers.Config(16000, 2));
        assertEquals(new Resampler.Config(44100, 16000, 2, 1), new Resampler.Config(44100, 16000, 2, 1));
        assertNotEquals(new Resampler.Config(44100, 16000, 2, 1), new Resampler.Config(48000, 16000, 2, 1));
    }

    @Test public void resampledChunkCarriesTheOutputFormat() {
        Resampler r = new Resampler();
        assertTrue(r.init(44100, 16000, 2, 1));
        Chunk.ByteArr.WithAudioMetadata out = r.resample(new Chunk.ByteArr.WithAudioMetadata(sine(44100, 2, 4410), 17640, 5, fmt(44100, 2))).second();
        r.close();
        assertEquals(16000f, out.fmt.getSampleRate(), 0f);
        assertEquals(1, out.fmt.getChannels());
    }
}
