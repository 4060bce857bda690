// Stand-in (stubs/): the plugin host's part for CatturaStreamingPlugin, and no more: creates the
// plugin, injects its settings, calls its @Init method, asks getOptions with the audio format of a WAV
// and the video frame size it will draw, fills the form the way a user would, calls make, feeds the
// processor Packets of the WAV's PCM and drawn frames in real time, stops it and calls @Shutdown.
//
//   StreamingPluginHost wav=FILE host=rtmp://localhost:1935 app=live key=KEY [preset=prioritize_speed]
//     [size=320x240] [seconds=3] [audio=on|off] [video=on|off] [enable-bad-presets=false]
package org.renraren.stubs.plugins;

import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.plugins.streaming.CatturaStreamingPlugin;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import org.json.JSONObject;

public final class StreamingPluginHost {
	private static final int FPS = 30;

	public static void main(String[] args) throws Exception {
		Map<String, String> arg = new HashMap<>(Map.of("preset", "prioritize_speed", "size", "320x240", "seconds", "3",
				"audio", "on", "video", "on", "app", "live", "enable-bad-presets", "false"));
		for (String a : args) {
			arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		boolean audio = arg.get("audio").equals("on"), video = arg.get("video").equals("on");
		String[] size = arg.get("size").split("x");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);

		CatturaStreamingPlugin plugin = new CatturaStreamingPlugin();
		for (Field field : CatturaStreamingPlugin.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(Processor.Factory.Inject.Settings.class)) {
				field.setAccessible(true);
				field.set(plugin, new Settings.Default(Map.of("enable-bad-presets", arg.get("enable-bad-presets"))));
			}
		}
		call(plugin, Init.class);

		AudioInputStream wav = AudioSystem.getAudioInputStream(new File(arg.get("wav")));
		List<StringMimeType> outputs = new ArrayList<>();
		if (audio) {
			outputs.add(json(new AudioFormat((int) wav.getFormat().getSampleRate(), wav.getFormat().getChannels())));
		}
		if (video) {
			outputs.add(json(new VideoFrame(width, height, FPS)));
		}
		StringMimeType form = plugin.getOptions(outputs.toArray(new StringMimeType[0])).get();
		System.out.println("Options of " + CatturaStreamingPlugin.class.getAnnotation(Processor.Factory.Info.class).title()
				+ " (" + plugin.getName() + ", " + plugin.getType() + "):\n" + new JSONObject(form.getContent()).toString(2));

		// The user fills the form: the stream's fields by their ids, and the chosen video preset's id.
		Element.Serializer serializer = new Element.Serializer.Default();
		ElementMap filled = (ElementMap) serializer.mapFromString(form).get();
		Map<String, String> fields = Map.of("host", arg.get("host"), "app_name", arg.get("app"), "stream_name_or_key", arg.get("key"));
		for (Element element : filled.getElement("stream_information", Group.class).get()) {
			if (element instanceof TextElement && fields.containsKey(element.getID())) {
				((TextElement) element).setValue(fields.get(element.getID()));
			}
		}
		TextElement preset = new TextElement("Video Quality", arg.get("preset"), TextElement.FORMAT.TEXT);
		preset.setID("video_quality");
		filled.put("video_quality", preset);
		Processor<Packets, Void> processor = plugin.make(serializer.mapToString(filled).get());

		byte[] pcm = audio ? wav.readAllBytes() : new byte[0];
		int frameSize = wav.getFormat().getFrameSize(), seconds = Integer.parseInt(arg.get("seconds"));
		long bytesPerSecond = (long) wav.getFormat().getFrameRate() * frameSize, start = 0;
		for (int i = 0; i < seconds * FPS; i++) {
			long ns = i * 1_000_000_000L / FPS;
			int at = (int) Math.min(pcm.length, i * bytesPerSecond / FPS / frameSize * frameSize);
			int to = (int) Math.min(pcm.length, (i + 1) * bytesPerSecond / FPS / frameSize * frameSize);
			List<Chunk.ByteArr.WithAudioMetadata> samples = to > at
					? List.of(new Chunk.ByteArr.WithAudioMetadata(Arrays.copyOfRange(pcm, at, to), to - at, ns, wav.getFormat()))
					: Collections.emptyList();
			List<Chunk.IntArr.AsBuffImg> frames = video ? List.of(frame(width, height, i, ns)) : Collections.emptyList();
			processor.process(new Packets(samples, frames));
			start = i == 0 ? System.nanoTime() : start; // after the first packets, which connect
			long ahead = start + ns - System.nanoTime();
			if (ahead > 0) {
				Thread.sleep(ahead / 1_000_000L);
			}
		}
		processor.stop();
		call(plugin, Shutdown.class);
		System.out.println("Streamed " + seconds + " s to " + arg.get("host") + "/" + arg.get("app") + "/" + arg.get("key"));
	}

	private static StringMimeType json(Element element) {
		return new StringMimeType(element.toJson().toString(), StringMimeType.JSON);
	}

	/** A ball crossing a blue background. */
	private static Chunk.IntArr.AsBuffImg frame(int width, int height, int i, long ns) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.YELLOW);
		g.fillOval(i * 4 % width, height / 3, height / 4, height / 4);
		g.dispose();
		int[] pixels = ImageUtilities.getPixels(img);
		return new Chunk.IntArr.AsBuffImg(pixels, pixels.length, ns, img.getType());
	}

	private static void call(Object plugin, Class<? extends java.lang.annotation.Annotation> event) throws Exception {
		for (Method method : plugin.getClass().getMethods()) {
			if (method.isAnnotationPresent(event)) {
				method.invoke(plugin);
			}
		}
	}
}
