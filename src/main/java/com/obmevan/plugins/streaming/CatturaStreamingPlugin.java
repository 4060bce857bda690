/*
 * A plugin factory that describes an RTMP live-streaming configuration form and builds publishing
 * processors from the filled-in form. getOptions turns the upstream audio and video descriptions
 * into a serialized map of form elements: connection fields, channel and sample-rate choices,
 * quality presets and the current stream values. make parses such a map back, extracts the
 * connection details, works out the input audio and video parameters, and builds AAC and H.264
 * encoder configs. Both methods depend on the RESERVED_KEYS strings matching, and the
 * enable-bad-presets setting controls which video presets are offered and accepted.
 */
package com.obmevan.plugins.streaming;

import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.H264Encoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AACEncoder;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.validate.Validate;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import rtmp.RtmpPublisher;

/**
 * Provides an RTMP streaming endpoint to services such as Ustream, Twitch.tv, etc.
 */
@Processor.Factory.Info(title = "Live Streaming")
@PluginImplementation
public class CatturaStreamingPlugin extends Processor.Factory.Default
{
	public static final String NAME = CatturaStreamingPlugin.class.getName();
	public static final Logger LOGGER = Logger.getLogger(CatturaStreamingPlugin.NAME);

	/**
	 * The H.264 preset configurations.
	 */
	private enum H264Preset
	{
		/**
		 * Only PRIORITIZE_SPEED is marked usable; the other presets are offered and honoured only
		 * when the enable-bad-presets setting is on.
		 */
		LOW("Low", false), MEDIUM("Medium", false), PRIORITIZE_QUALITY("Prioritize Quality", false),
		PRIORITIZE_SPEED("Prioritize Speed", true), FAST_MOTION("Fast-Motion Content", false),
		HIGH("High", false);

		private final String _name;
		private final boolean _usable;


		H264Preset(String name, boolean usable)
		{
			_name = name;
			_usable = usable;
		}

		/**
		 * Picks the encoder config class for this constant; four of the classes also take the
		 * frame size in their constructor. Every config then has width and height set explicitly,
		 * so the result always matches the requested size.
		 */
		public H264Encoder.Config makeLiveStreamingConfig(int width, int height)
		{
			H264Encoder.Config config = null;
			switch(this)
			{
				case LOW:
					config = new H264Encoder.Config.LiveStreamingLow();
					break;
				case MEDIUM:
					config = new H264Encoder.Config.LiveStreamingMed();
					break;
				case PRIORITIZE_QUALITY:
					config = new H264Encoder.Config.LiveStreamingPrioritizeQuality(width, height);
					break;
				case PRIORITIZE_SPEED:
					config = new H264Encoder.Config.LiveStreamingPrioritizeSpeed(width, height);
					break;
				case FAST_MOTION:
					config = new H264Encoder.Config.LiveStreamingPrioritizeFastMotion(width, height);
					break;
				case HIGH:
					config = new H264Encoder.Config.LiveStreamingHigh();
					break;
			}
			// Reached only if a constant is added without a matching case in the switch above.
			if (config == null) { throw new IllegalStateException("config == null? WTF?"); }

			config.setWidth(width);
			config.setHeight(height);
			return config;
		}

		/**
		 * Converts the preset into an element.
		 */
		public Element toElement()
		{
			// The display name becomes both value and name, and the ID is the lowercased constant
			// name, e.g. "prioritize_speed"; make upper-cases the chosen string and calls valueOf,
			// so "prioritize_speed" maps back to PRIORITIZE_SPEED.
			Primitive primitive = new Primitive(_name);
			primitive.setName(_name);
			primitive.setID(this.name().toLowerCase());
			return primitive;
		}

		public boolean isUsable()
		{
			return _usable;
		}
	}

	private static final String PROTOCOL_SPECIFIER = "://";


	private static class SettingNames
	{
		/**
		 * Boolean setting read by enableBadPresets; when absent it counts as false.
		 */
		public static final String ENABLE_BAD_PRESETS = "enable-bad-presets";
	}

	/**
	 * Starts with a default instance so enableBadPresets has a non-null object to query even if
	 * nothing is injected.
	 */
	@Processor.Factory.Inject.Settings
	private Settings _settings = new Settings.Default();


	public CatturaStreamingPlugin()
	{
		super(NAME, Processor.TYPE.INTEGRATION);
	}

	@Init
	public boolean init()
	{
		return true;
	}

	/**
	 * Only null and the mime type's own validity are checked here; the content is examined in
	 * make.
	 */
	public boolean verify(StringMimeType mimeType)
	{
		if (mimeType == null || !mimeType.isValid()) { return false; }
		return true;
	}

	/**
	 * Parses the serialized option map, validates connection and stream data, and returns a
	 * CatturaStreamingProcessor. Missing or malformed required parts (the map itself, the
	 * stream-information group, the host, both streams, invalid RTMP fields) end in an exception,
	 * while bad optional values fall back to defaults.
	 */
	public Processor<Packets, Void> make(StringMimeType mimeType, String... props)
	{
		// An invalid mime type yields the INVALID option's processor rather than an exception.
		if (!verify(mimeType)) { return Processor.Factory.Option.INVALID.make(mimeType); }

		Element.Serializer serializer = new Element.Serializer.Default();
		// Optional.get throws if the string cannot be parsed into a map.
		ElementMap config = (ElementMap) serializer.mapFromString(mimeType).get();

		// Defaults used when the host field carries no scheme or port.
		String protocol = "rtmp", host = null;
		int port = 1935;
		Optional<String> appName = Optional.absent(), userName = Optional.absent(), password = Optional.absent(),
				streamNameOrKey = Optional.absent();

		// The stream-information group is required; Guava's Optional.get throws
		// IllegalStateException if it is absent.
		Group group = config.getElement(RESERVED_KEYS.STREAM_INFORMATION, Group.class).get();
		for (Element element : group)
		{
			// The group also holds the Metadata element from getOptions, which is skipped here.
			if (!(element instanceof TextElement)) { continue; }
			TextElement txtElement = (TextElement) element;

			// IDs are compared case-insensitively; if an ID appears twice, the later element wins.
			if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.HOST))
			{
				host = txtElement.getAsString();
				int whereIsProtocol = host.indexOf(PROTOCOL_SPECIFIER);
				if (whereIsProtocol > -1)
				{
					protocol = host.substring(0, whereIsProtocol);
					host = host.substring(whereIsProtocol + PROTOCOL_SPECIFIER.length());
				}

				if (host.endsWith("/"))
				{
					host = host.substring(0, host.length() - 1);
				}

				int whereIsColon = host.lastIndexOf(':');
				if (whereIsColon > -1)
				{
					port = Integer.parseInt(host.substring(whereIsColon + 1));
					host = host.substring(0, whereIsColon);
				}
			}
			else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.APP_NAME))
			{
				appName = Optional.fromNullable(txtElement.getAsString());
			}
			else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.USERNAME))
			{
				userName = Optional.fromNullable(txtElement.getAsString());
			}
			else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.PASSWORD))
			{
				password = Optional.fromNullable(txtElement.getAsString());
			}
			else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.STREAM_NAME_OR_KEY))
			{
				streamNameOrKey = Optional.fromNullable(txtElement.getAsString());
			}
		}

		// host is still null when the group had no host element, which ends here with an
		// exception.
		if (!Validate.isValid(host))
		{
			throw new RuntimeException("Host (" + host + ") must be populated and valid.");
		}

		// Quality choices sit at the top level of the map, not inside the stream-information
		// group.
		Optional<TextElement> audioQualityInput = config.getElement(RESERVED_KEYS.AUDIO_QUALITY, TextElement.class);
		Optional<TextElement> videoQualityInput = config.getElement(RESERVED_KEYS.VIDEO_QUALITY, TextElement.class);
		Optional<H264Preset> selectedAudioQuality = Optional.absent();
		Optional<H264Preset> selectedVideoQuality = Optional.absent();

		// Verify the user input is safe to use.
		if (audioQualityInput.isPresent())
		{
			try
			{
				// A value that matches no constant leaves the Optional absent and is only logged,
				// so the default preset is chosen later.
				selectedAudioQuality = Optional.of(H264Preset.valueOf(
						audioQualityInput.get().getAsString().toUpperCase()));
			}
			catch(IllegalArgumentException e)
			{
				LOGGER.log(
						Level.WARNING,
						"Specified value for audio quality {0} is not a proper value." +
						" Must be `low`, `medium`, or `high`. Will use default audio quality.",
						audioQualityInput.get().getAsString());
			}
		}

		if (videoQualityInput.isPresent())
		{
			try
			{
				selectedVideoQuality = Optional.of(H264Preset.valueOf(
						videoQualityInput.get().getAsString().toUpperCase()));
			}
			catch(IllegalArgumentException e)
			{
				LOGGER.log(
						Level.WARNING,
						"Specified value for video quality {0} is not a proper value." +
						" Must be `low`, `medium`, or `high`. Will use default video quality.",
						videoQualityInput.get().getAsString());
			}
		}


		// region Input Validation

		/*
		 * Calculate the union of the metadata, video, and audio passed in with the configuration itself.
		 */
		Metadata metadata = group.getElementOfType(Metadata.class).or(new Metadata());
		// A top-level video element wins over one in the group; with neither, videoFrame is null
		// and the metadata fallback below is used.
		VideoFrame videoFrame =
				config.getElement(RESERVED_KEYS.VIDEO, VideoFrame.class).or(group.getElementOfType(VideoFrame.class))
						.orNull();
		AudioFormat audioFormat =
				config.getElement(RESERVED_KEYS.AUDIO, AudioFormat.class).or(group.getElementOfType(AudioFormat.class))
						.orNull();

		// Stays 0x0 unless a frame or a parsable resolution string supplies a size.
		Dimension size = new Dimension(0, 0);
		boolean hasVideo;
		try
		{
			// Set the video information.
			if (videoFrame != null)
			{
				size = new Dimension(videoFrame.getWidth(), videoFrame.getHeight());
				hasVideo = true;
			}
			else
			{   // Try to figure how to load the input information from the stream information
				// Reads the "WxH" string that getOptions stores, e.g. "1280x720" gives 1280 and
				// 720. A missing key, a missing part or a non-number throws and is caught below,
				// turning video off.
				String[] stringRes = metadata.get(RESERVED_KEYS.CURRENT_SCREEN_RESOLUTION).toString().split("x");
				size = new Dimension(Integer.parseInt(stringRes[0]), Integer.parseInt(stringRes[1]));
				hasVideo = size.width > 0 && size.height > 0;
			}
		}
		catch(Exception e)
		{
			hasVideo = false;
		}

		// Set the audio information
		Integer currentChannels = 0, targetChannels = 0, currentSampleRate = 0, targetSampleRate = 0;
		boolean hasAudio;
		try
		{
			// Try to figure out how to load the input information from the audio format provided.
			if (audioFormat != null)
			{
				currentChannels = audioFormat.getChannels();
				currentSampleRate = audioFormat.getSampleRate();
			}
			else
			{  // Try to figure out how to load the input information from the stream information.
				// The fallback re-parses the integers getOptions put into the metadata; a missing
				// key throws and disables audio.
				currentChannels = Integer.parseInt(metadata.get(RESERVED_KEYS.CURRENT_CHANNELS).toString());

				currentSampleRate = Integer.parseInt(metadata.get(RESERVED_KEYS.CURRENT_SAMPLE_RATE).toString());
			}

			// CHANNELS
			try
			{
				Raw raw = config.getElement(RESERVED_KEYS.CHANNELS, Raw.class).get();
				// An absent or unparsable channel choice keeps the input channel count, e.g.
				// stereo input with no choice gives 2 target channels.
				targetChannels = Integer.parseInt(raw.getValue().getContent());
			}
			catch(Exception e)
			{ // Loading failed, just make it whatever is currently set.
				targetChannels = currentChannels;
			}

			// SAMPLE RATE
			try   // Try to figure out how to load the input information from the sample rate field.
			{
				Raw raw = config.getElement(RESERVED_KEYS.SAMPLE_RATE, Raw.class).get();

				targetSampleRate = Integer.parseInt(raw.getValue().getContent());
			}
			catch(Exception e)
			{  // Loading failed, so just make it whatever is currently set.
				targetSampleRate = currentSampleRate;
			}

			// Audio is usable only if all channel and sample rate values are positive.
			hasAudio = currentChannels > 0 && targetChannels > 0 && currentSampleRate > 0 && targetSampleRate > 0;
		}
		catch(Exception e)
		{
			// Any failure reading the current channel count or sample rate disables audio
			// entirely.
			hasAudio = false;
		}

		// At least one usable stream is needed before any encoder is configured.
		if (!hasAudio && !hasVideo) { throw new RuntimeException("Haven't specified valid audio and video so doesn't make sense to create processor."); }
		// region endregion

		// region Validation Configuration Usage

		// region SPECIAL CASE - Stream configuration to kaltura aliasing
		/*
		 * For Kaltura hosts, a %i placeholder in the stream name is replaced with the stream ID 1.
		 */
		if (streamNameOrKey.or("").contains("%i") &&
				(
						host.equals(RtmpPublisher.Tokens.KnownProvider.KALTURA_V0.urlID()) ||
						host.endsWith("." + RtmpPublisher.Tokens.KnownProvider.KALTURA_V0.urlID()) ||
						host.equals(RtmpPublisher.Tokens.KnownProvider.KALTURA_V1.urlID()) ||
						host.endsWith("." + RtmpPublisher.Tokens.KnownProvider.KALTURA_V1.urlID())

				))
		{
			// String.replace changes every "%i" occurrence; the host test accepts exact matches or
			// dot-prefixed subdomains of the two known identifiers only.
			streamNameOrKey = Optional.of(streamNameOrKey.get().replace("%i", "1"));
		}
		// endregion

		// region Test if the configuration is usable.
		RtmpPublisher.Config rtmpConfig = new RtmpPublisher.Config(protocol, host, port,
				streamNameOrKey.or(""),
				appName.or(""),
				userName.or(""),
				password.or(""));
		// Absent optional fields are passed as empty strings, so hasValidFields sees strings
		// rather than nulls.
		if (!rtmpConfig.hasValidFields())
		{
			throw new RuntimeException("The configuration for (" + rtmpConfig.builtURL() + ") must have valid host and streamName/Key fields." +
					" There is no recovery from this beyond the user updating the stream configuration.");
		}
		// endregion

		// endregion

		// region Generate Live Encoding Configuration
		AACEncoder.Config aConfig = null;
		// Example: 48000 Hz stereo is not high quality and gets bit rate 64; 96000 Hz stereo gets
		// 96. Mono never reaches the high setting, whatever the rate.
		if (hasAudio)
		{
			/*
			 * High quality audio requires at least 96 kHz and two channels.
			 */
			boolean isHighQuality = targetSampleRate >= 96000 && targetChannels >= 2;
			H264Preset defaultStreamQual = isHighQuality ?
					H264Preset.PRIORITIZE_QUALITY
					: H264Preset.MEDIUM;
			com.obmevan.plugins.streaming.CatturaStreamingPlugin.H264Preset streamQual = selectedAudioQuality.or(defaultStreamQual);

			LOGGER.log(Level.INFO, "Audio quality is {0}", streamQual);
			aConfig = new AACEncoder.Config();
			aConfig.setSampleRate(targetSampleRate);
			aConfig.setNumbChannels(targetChannels);
			// The encoder receives the target values, not the current input values.
			aConfig.setBitRate(isHighQuality ? 96 : 64);
		}

		H264Encoder.Config vConfig = null;
		if (hasVideo)
		{
			H264Preset defaultStreamQual = H264Preset.PRIORITIZE_SPEED;
			com.obmevan.plugins.streaming.CatturaStreamingPlugin.H264Preset streamQual = selectedVideoQuality.or(defaultStreamQual);

			// Example: "high" chosen while the setting is off is replaced by PRIORITIZE_SPEED,
			// matching the list getOptions offers.
			if (!streamQual.isUsable() && !enableBadPresets())
			{
				streamQual = defaultStreamQual;
			}

			LOGGER.log(Level.INFO, "Video quality is {0}", streamQual);
			// The size comes either from the video frame or from the parsed metadata string.
			vConfig = streamQual.makeLiveStreamingConfig(size.width, size.height);

		}
		// endregion

		// region Generate Processor
		String processorTypeName = config.getElement("type", Primitive.class)
				.or(new Primitive(Processor.TYPE.INTEGRATION.name())).asString();
		// The "type" key is not among RESERVED_KEYS; an absent or unknown value leaves
		// INTEGRATION.
		Processor.TYPE processorType = Processor.TYPE.INTEGRATION;
		try
		{
			processorType = Processor.TYPE.valueOf(processorTypeName.toUpperCase());
		}
		catch(IllegalArgumentException e)
		{
			LOGGER.log(Level.WARNING, "Requested invalid processor type [{0}], defaulting to [{1}]", new Object[]{
					processorTypeName,
					processorType,});
		}

		// A null audio or video config marks that stream as absent for the processor.
		return new CatturaStreamingProcessor(processorType, rtmpConfig, aConfig, vConfig);
		//endregion
	}

	@Override
	public final List<Element.TYPE> getInputInterests()
	{
		// The only upstream element types this factory asks for, matching the two types getOptions
		// looks for.
		return ImmutableList.of(Element.TYPE.AUDIO_FORMAT, Element.TYPE.VIDEO_FRAME);
	}

	/**
	 * Builds the form that make later parses, pre-filling what it can from the upstream
	 * descriptions, and returns it in an already-completed future.
	 */
	public ListenableFuture<StringMimeType> getOptions(StringMimeType... outputs)
	{
		// region Options

		// The options we're going to return with information.
		Map<String, Element> options = Maps.newLinkedHashMap();
		Element.Serializer serializer = new Element.Serializer.Default();

		// region 	Adding sample rate and channels selector
		Optional<AudioFormat> audioFormat = Optional.absent();
		Optional<VideoFrame> videoFrame = Optional.absent();

		// outputs may be null or empty; if several elements of the same kind arrive, the last one
		// overwrites the earlier option.
		if (Validate.isValid(outputs)) {
			for(StringMimeType parentOutput : outputs)
			{
				Optional<Element> element = Element.Factory.from(parentOutput);
				if (element.isPresent())
				{
					if (element.get() instanceof AudioFormat)
					{
						audioFormat = Optional.fromNullable((AudioFormat)element.get());
						if (audioFormat.isPresent())
						{
							options.put(RESERVED_KEYS.AUDIO, new ElementContainer("Audio Information", audioFormat.get()));
						}
					}
					else if (element.get() instanceof VideoFrame)
					{
						videoFrame = Optional.fromNullable((VideoFrame) element.get());
						if (videoFrame.isPresent())
						{
							options.put(RESERVED_KEYS.VIDEO, new ElementContainer("Video Information", videoFrame.get()));
						}
					}
				}
			}
		}

		// Filled only with what the upstream provided; make reads these values back as a fallback
		// when no explicit audio or video element is present.
		Metadata audioVideoStreamMetadata = new Metadata();

		if (audioFormat.isPresent()) {
			// Add an option for the number of channels to use
			ElementList<Primitive> channels = new ElementList<Primitive>("# of Channels", ElementList.MODE.SINGLE);
			// Channel and sample-rate choices are offered only when an audio format was received.
			channels.add(new Primitive(1));
			channels.add(new Primitive(2));
			options.put(RESERVED_KEYS.CHANNELS, channels);

			// Add an option for the sample rate to use
			ElementList<Primitive> sampleRate = new ElementList<Primitive>("Sample Rate", ElementList.MODE.SINGLE);
			sampleRate.add(new Primitive(22050));
			sampleRate.add(new Primitive(44100));
			sampleRate.add(new Primitive(48000));
			sampleRate.add(new Primitive(96000));
			options.put(RESERVED_KEYS.SAMPLE_RATE, sampleRate);

			// Add audio stream information for the user to look at
			audioVideoStreamMetadata.put(RESERVED_KEYS.CURRENT_SAMPLE_RATE, audioFormat.get().getSampleRate());
			audioVideoStreamMetadata.put(RESERVED_KEYS.CURRENT_CHANNELS, audioFormat.get().getChannels());
		}

		if (videoFrame.isPresent()) {
			// Add video stream information for the user to look at
			audioVideoStreamMetadata.put(RESERVED_KEYS.CURRENT_SCREEN_RESOLUTION, "" + videoFrame.get().getWidth() + "x" + videoFrame.get().getHeight());
			audioVideoStreamMetadata.put(RESERVED_KEYS.CURRENT_FRAMERATE, "" + videoFrame.get().getFPS());
		}

		// Construct a user configuration panel
		TextElement id = new TextElement("Configuration ID", "", TextElement.FORMAT.TEXT);
		// The configuration ID sits at the top level; make does not read it.
		id.setID(RESERVED_KEYS.ID);
		options.put(RESERVED_KEYS.ID, id);

		TextElement host = new TextElement("Host", "", TextElement.FORMAT.TEXT);
		host.setID(RESERVED_KEYS.HOST);

		TextElement appName = new TextElement("Application Name", "", TextElement.FORMAT.TEXT);
		appName.setID(RESERVED_KEYS.APP_NAME);

		TextElement userName = new TextElement("User Name", "", TextElement.FORMAT.TEXT);
		userName.setID(RESERVED_KEYS.USERNAME);

		TextElement password = new TextElement("Password", "", TextElement.FORMAT.TEXT);
		password.setID(RESERVED_KEYS.PASSWORD);

		TextElement streamNameOrKey = new TextElement("Stream Name / Key", "", TextElement.FORMAT.TEXT);
		streamNameOrKey.setID(RESERVED_KEYS.STREAM_NAME_OR_KEY);

		// make iterates this group for the text fields and looks up the Metadata element in it.
		options.put(RESERVED_KEYS.STREAM_INFORMATION, Group.of(audioVideoStreamMetadata, host, appName, userName, password, streamNameOrKey));

		// Construct Audio quality presets
		ElementList audioQuality = new ElementList("Audio Quality", ElementList.MODE.SINGLE);
		options.put(RESERVED_KEYS.AUDIO_QUALITY, audioQuality);

		// Construct Video quality presets
		ElementList videoQuality = new ElementList("Video Quality", ElementList.MODE.SINGLE);

		// Add the h264 preset options to the video list.
		for(H264Preset preset : H264Preset.values())
		{
			// With the setting off, only PRIORITIZE_SPEED is listed.
			if (enableBadPresets() || preset.isUsable())
			{
				videoQuality.add(preset.toElement());
			}
		}

		options.put(RESERVED_KEYS.VIDEO_QUALITY, videoQuality);
		//endregion

		SettableFuture<StringMimeType> future = SettableFuture.create();
		future.set(serializer.mapToString(options).get());
		return future;
	}

	@Shutdown
	public final void onShutdown() {}


	private boolean enableBadPresets()
	{
		// An absent setting is treated as false.
		return _settings.getBoolean(SettingNames.ENABLE_BAD_PRESETS).or(false);
	}

	/**
	 * Reserved keys pre-defined in this plugin to help organize and facilitate interoperability.
	 */
	private interface RESERVED_KEYS
	{
		/**
		 * getOptions writes and make reads these keys, so they must stay identical on both sides.
		 * The CURRENT_ values double as display labels and metadata keys.
		 */
		String ID = "id";
		String AUDIO = "audio";
		String VIDEO = "video";
		String HOST = "host";
		String APP_NAME = "app_name";
		String USERNAME = "username";
		String PASSWORD = "password";
		String STREAM_NAME_OR_KEY = "stream_name_or_key";
		String SAMPLE_RATE = "sample_rate";
		String CHANNELS = "channels";
		String CURRENT_SAMPLE_RATE = "Current Sample Rate";
		String CURRENT_CHANNELS = "Current # of Channels";
		String CURRENT_SCREEN_RESOLUTION = "Screen Resolution";
		String CURRENT_FRAMERATE = "Framerate";
		String AUDIO_QUALITY = "audio_quality";
		String VIDEO_QUALITY = "video_quality";
		String STREAM_INFORMATION = "stream_information";
	}    // RESERVED_KEYS

}
