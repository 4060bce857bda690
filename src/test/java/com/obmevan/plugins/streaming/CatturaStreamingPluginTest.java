/*
 * Tests CatturaStreamingPlugin the way its host uses it. Settings are set by reflection and init
 * is called, getOptions builds a form for the given upstream outputs, and the form is filled and
 * serialized back. make then returns a CatturaStreamingProcessor whose fields expose its RTMP,
 * audio and video configs. The tests check the form content, the configs derived from it, the
 * refusal of bad input, stream-key rewriting for some hosts and the gating of extra video presets.
 * One test streams a tone and drawn frames to a local RTMP server started by a script and has
 * ffprobe check the recorded FLV, so bash, ffmpeg and ffprobe must be available.
 */
package com.obmevan.plugins.streaming;

import static org.junit.Assert.*;

import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.H264Encoder;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.xuggler_commons.Packets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CatturaStreamingPluginTest {
    /**
     * Port of the local RTMP server; only the streaming test uses it.
     */
    static final int PORT = 19381;
    static final Element.Serializer SERIALIZER = new Element.Serializer.Default();
    /**
     * Upstream outputs as the host describes them, 48 kHz stereo audio and 320x240 video at 30
     * fps, each given as element JSON in a JSON mime type.
     */
    static final StringMimeType AUDIO = out(new AudioFormat(48000, 2)), VIDEO = out(new VideoFrame(320, 240, 30));

    static StringMimeType out(Element element) {
        return new StringMimeType(element.toJson().toString(), StringMimeType.JSON);
    }

    /** The plugin as the host sets it up: settings injected, then @Init. */
    static CatturaStreamingPlugin plugin(boolean badPresets) throws Exception {
        CatturaStreamingPlugin plugin = new CatturaStreamingPlugin();
        // The private _settings field gets enable-bad-presets as the string true or false before
        // init, and init must return true.
        Field settings = CatturaStreamingPlugin.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        settings.set(plugin, new Settings.Default(Map.of("enable-bad-presets", "" + badPresets)));
        assertTrue(plugin.init());
        return plugin;
    }

    /** getOptions for the outputs, read back and filled in with the host, app "live" and the key. */
    static ElementMap form(CatturaStreamingPlugin plugin, String host, String key, StringMimeType... outputs) throws Exception {
        // The form comes back as an ElementMap; only text elements in the stream_information group
        // with IDs host, app_name and stream_name_or_key are filled, so username and password keep
        // what getOptions gave them.
        ElementMap form = (ElementMap) SERIALIZER.mapFromString(plugin.getOptions(outputs).get()).get();
        Map<String, String> values = Map.of("host", host, "app_name", "live", "stream_name_or_key", key);
        for (Element element : form.getElement("stream_information", Group.class).get()) {
            if (values.containsKey(element.getID())) {
                ((TextElement) element).setValue(values.get(element.getID()));
            }
        }
        return form;
    }

    static CatturaStreamingProcessor make(CatturaStreamingPlugin plugin, ElementMap form) {
        // make takes the form as serialized JSON, and the cast lets tests read the processor's
        // config fields.
        return (CatturaStreamingProcessor) plugin.make(SERIALIZER.mapToString(form).get());
    }

    /**
     * Unlike the runners in the encoder tests, the output is kept untrimmed, because the probe
     * check matches lines that end in a newline.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * Joins the items of the element's value array, each written as its id followed directly by
     * its value, with spaces between items; an item with a label reads as id and label run
     * together, as in prioritize_speedPrioritize Speed.
     */
    static String ids(JSONObject element) {
        StringBuilder ids = new StringBuilder();
        JSONArray items = element.getJSONArray("value");
        for (int i = 0; i < items.length(); i++) {
            ids.append(items.getJSONObject(i).getString("id")).append(items.getJSONObject(i).opt("value")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test public void getOptionsGivesTheFormAsJson() throws Exception {
        JSONObject form = new JSONObject(plugin(false).getOptions(AUDIO, VIDEO).get().getContent());
        // Without the setting only the Prioritize Speed preset is offered; with it, six are.
        assertEquals("prioritize_speedPrioritize Speed", ids(form.getJSONObject("video_quality")));
        assertEquals("22050 44100 48000 96000", ids(form.getJSONObject("sample_rate")));
        assertEquals("1 2", ids(form.getJSONObject("channels")));
        JSONObject info = form.getJSONObject("stream_information");
        JSONObject metadata = info.getJSONArray("value").getJSONObject(0).getJSONObject("value");
        // The first item of stream_information carries the upstream formats: rate and channels
        // from AUDIO, size and frame rate from VIDEO.
        assertTrue(metadata.toString(), metadata.similar(new JSONObject(Map.of("Current Sample Rate", 48000,
                "Current # of Channels", 2, "Screen Resolution", "320x240", "Framerate", "30"))));
        // The text fields close the group in this order.
        assertTrue(ids(info).endsWith("host app_name username password stream_name_or_key"));
        assertEquals("VIDEO_FRAME", form.getJSONObject("video").getJSONObject("value").getString("kind"));

        JSONObject bad = new JSONObject(plugin(true).getOptions(AUDIO, VIDEO).get().getContent());
        assertEquals(6, bad.getJSONObject("video_quality").getJSONArray("value").length());
        // With no outputs the form has no sample rate, audio or video elements.
        JSONObject none = new JSONObject(plugin(false).getOptions().get().getContent());
        assertFalse(none.has("sample_rate") || none.has("audio") || none.has("video"));
    }

    @Test public void makeBuildsTheProcessorFromTheFilledForm() throws Exception {
        CatturaStreamingPlugin plugin = plugin(false);
        // The URL is built as the given host followed by the app live and the key cam.
        ElementMap form = form(plugin, "rtmp://localhost:1936/", "cam", AUDIO, VIDEO);
        // The channels choice is replaced by a Raw text value of 1, so the config takes one
        // channel while the rate stays the upstream 48000.
        form.put("channels", new Raw(new StringMimeType("1", StringMimeType.TEXT)));
        CatturaStreamingProcessor processor = make(plugin, form);
        assertEquals(Processor.TYPE.INTEGRATION, processor.getType());
        assertEquals("rtmp://localhost:1936/live/cam", processor._rtmpConfig.builtURL());
        assertEquals(48000, processor._aConfig.getSampleRate());
        assertEquals(1, processor._aConfig.getNumbChannels());
        // With the form's default preset the video config is Prioritize Speed, sized from the
        // video output.
        assertEquals(H264Encoder.Config.LiveStreamingPrioritizeSpeed.class, processor._vConfig.getClass());
        assertEquals(320, processor._vConfig.getWidth());
        assertEquals(240, processor._vConfig.getHeight());
    }

    @Test public void processorStreamsH264AndAacThatTheServerRecords() throws Exception {
        File dir = new File("target/streaming"), flv = new File(dir, "plugin.flv");
        dir.mkdirs();
        flv.delete();
        // A 2 s 440 Hz mono tone at 44.1 kHz in 16-bit samples, which is 176400 bytes.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2", "-ac", "1", dir + "/tone.wav");
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(dir, "tone.wav"));
        byte[] pcm = wav.readAllBytes();
        // The script starts an RTMP server on PORT that records into dir, where plugin.flv is
        // expected; the finally block stops it even if streaming fails.
        run("bash", "scripts/rtmp-server.sh", "start", "" + PORT, dir.getPath());
        try {
            CatturaStreamingPlugin plugin = plugin(false);
            // The audio output is described as 44.1 kHz mono to match the WAV, unlike AUDIO.
            Processor<Packets, Void> processor = make(plugin, form(plugin, "localhost:" + PORT, "plugin", out(new AudioFormat(44100, 1)), VIDEO));
            for (int i = 0; i < 60; i++) {
                // Slice ends are rounded down to an even byte, a whole 2-byte sample; 176400 / 60
                // = 2940 bytes, which is 1470 samples or 1/30 s and matches the frame step.
                int at = i * pcm.length / 60 / 2 * 2, to = (i + 1) * pcm.length / 60 / 2 * 2;
                long ns = i * 1_000_000_000L / 30;
                BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.RED);
                g.fillOval(i * 4, 80, 60, 60);
                g.dispose();
                // Video goes in as the image's int pixels with its image type, and the audio and
                // video for one step share ns in a single Packets.
                int[] pixels = ImageUtilities.getPixels(img);
                processor.process(new Packets(
                        List.of(new Chunk.ByteArr.WithAudioMetadata(Arrays.copyOfRange(pcm, at, to), to - at, ns, wav.getFormat())),
                        List.of(new Chunk.IntArr.AsBuffImg(pixels, pixels.length, ns, img.getType()))));
            }
            // The processor is stopped before the plugin shuts down.
            processor.stop();
            plugin.onShutdown();
        } finally {
            Thread.sleep(500);
            run("bash", "scripts/rtmp-server.sh", "stop", "" + PORT);
        }
        String probe = run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,width,height,sample_rate,nb_read_frames", "-of", "csv=p=0", flv.getPath());
        // Expected are 60 H.264 frames at 320x240, and AAC at 44100 Hz with 86 to 88 frames, close
        // to 2 × 44100 / 1024 ≈ 86.1.
        assertTrue(probe, probe.contains("h264,320,240,60\n") && probe.matches("(?s).*aac,44100,8[678]\n.*"));
    }

    @Test public void makeRefusesBadMimeTypesFormsWithoutMediaAndBadPorts() throws Exception {
        CatturaStreamingPlugin plugin = plugin(false);
        String json = SERIALIZER.mapToString(form(plugin, "localhost", "k", VIDEO)).get().getContent();
        // Three bad inputs: a null mime, the subtype json instead of StringMimeType.JSON, and null
        // content; instead of make throwing, each gives a processor with no type whose process
        // throws IllegalStateException.
        for (StringMimeType bad : new StringMimeType[] { null, new StringMimeType(json, "json"), new StringMimeType(null, StringMimeType.JSON) }) {
            Processor<Packets, Void> invalid = plugin.make(bad);
            assertNull(invalid.getType());
            try { invalid.process(new Packets(null, null)); fail(); } catch (IllegalStateException expected) { }
        }
        try {
            // A form built with no outputs has neither audio nor video, so make throws.
            make(plugin, form(plugin, "localhost", "k"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Haven't specified valid audio and video"));
        }
        // A non-numeric port in the host makes make throw NumberFormatException.
        try { make(plugin, form(plugin, "rtmp://localhost:port/", "k", VIDEO)); fail(); } catch (NumberFormatException expected) { }
    }

    @Test public void kalturaHostsGetStreamOneForPercentI() throws Exception {
        CatturaStreamingPlugin plugin = plugin(false);
        // Each case is a host and the key expected from s%i: the first two hosts get %i replaced
        // by 1, and the last two keep it, so a host that merely ends in the first host's name does
        // not match.
        String[][] cases = { { "rtmp://kpublish.kaltura.com/", "s1" }, { "a.akamaientrypoint.net:1935", "s1" },
                { "example.com", "s%i" }, { "notkpublish.kaltura.com", "s%i" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], make(plugin, form(plugin, c[0], "s%i", VIDEO))._rtmpConfig.streamNameOrKey());
        }
    }

    @Test public void presetsNotUsableNeedTheSetting() throws Exception {
        // Cases are the setting, the preset name and the expected class: high needs the setting
        // and falls back to Prioritize Speed without it, and an unknown name falls back even with
        // the setting on.
        for (Object[] c : new Object[][] { { false, "high", H264Encoder.Config.LiveStreamingPrioritizeSpeed.class },
                { true, "high", H264Encoder.Config.LiveStreamingHigh.class },
                { true, "unknown", H264Encoder.Config.LiveStreamingPrioritizeSpeed.class } }) {
            CatturaStreamingPlugin plugin = plugin((Boolean) c[0]);
            ElementMap form = form(plugin, "localhost", "k", VIDEO);
            // The chosen preset replaces video_quality as a plain text element.
            TextElement preset = new TextElement("Video Quality", (String) c[1], TextElement.FORMAT.TEXT);
            form.put("video_quality", preset);
            H264Encoder.Config config = make(plugin, form)._vConfig;
            assertEquals(c[1] + " " + c[0], c[2], config.getClass());
            // The size comes from the video output whichever preset is picked.
            assertEquals(320, config.getWidth());
        }
    }
}
