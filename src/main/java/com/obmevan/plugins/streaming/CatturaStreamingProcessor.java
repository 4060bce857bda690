package com.obmevan.plugins.streaming;

import com.obmevan.media.encoding.third_party.tatvik.encode.AudioVideoEncoder;
import com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder.H264Encoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AACEncoder;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.xuggler_commons.Packets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import rtmp.RtmpClientConnection;
import rtmp.RtmpPublisher;

/**
 * Encodes the audio (AAC) and video (H.264) it is fed and publishes them live to an RTMP server, as
 * the FLV tag bodies that {@link RtmpPublisher} describes: each stream's sequence header (from the
 * encoder's decoder specific info) before its first frame, then its frames. The first packets
 * connect and start the encoders; {@link #stop()} encodes what is queued and closes the connection.
 * A null audio or video config leaves that stream out.
 */
public final class CatturaStreamingProcessor extends Processor<Packets, Void>
{
	private static final Logger LOGGER = Logger.getLogger(CatturaStreamingProcessor.class.getName());
	private static final int CONNECT_ATTEMPTS = 3, PUBLISH_ATTEMPTS = 3, CONNECT_TIMEOUT_IN_SECONDS = 15;

	final RtmpPublisher.Config _rtmpConfig;
	final AACEncoder.Config _aConfig;
	final H264Encoder.Config _vConfig;
	private final RtmpClientConnection _connection = new RtmpClientConnection();
	private final AudioVideoEncoder _encoder;
	private byte[] _audioHeader, _videoHeader;
	private boolean _started, _stopped;

	public CatturaStreamingProcessor(TYPE $type, RtmpPublisher.Config $rtmpConfig, AACEncoder.Config $aConfig,
	                                 H264Encoder.Config $vConfig)
	{
		super($type);
		_rtmpConfig = $rtmpConfig;
		_aConfig = $aConfig;
		_vConfig = $vConfig;
		_encoder = new AudioVideoEncoder(new AudioVideoEncoder.Listener.Adapter()
		{
			@Override public void onEncode(Chunk.ByteArr.WithAudioMetadata $frame) { publishAudio($frame); }
			@Override public void onEncode(Chunk.ByteArr $nalUnits) { publishVideo($nalUnits); }
		});
	}

	/** Encodes the packets' audio and video; the first call connects first and throws if that fails. */
	@Override public synchronized Void process(Packets $packets)
	{
		if (_stopped) { throw new IllegalStateException("The processor is stopped."); }
		if (!_started) { start(); }
		for (Chunk.ByteArr.WithAudioMetadata samples : $packets.audio)
		{
			if (_aConfig != null) { _encoder.enque(samples); }
		}
		for (Chunk.IntArr.AsBuffImg frame : $packets.video)
		{
			if (_vConfig != null) { _encoder.enque(frame); }
		}
		return null;
	}

	@Override public synchronized void stop()
	{
		if (_stopped) { return; }
		_stopped = true;
		if (_started) { _encoder.stop(); }
		_connection.close();
	}

	/** Connects and waits until publishing, then starts the encoders and makes the sequence headers. */
	private void start()
	{
		final CountDownLatch settled = new CountDownLatch(1);
		final String[] failure = { "no answer in " + CONNECT_TIMEOUT_IN_SECONDS + " s" };
		_connection.connect(_rtmpConfig, RtmpPublisher.PUBLISH_MODE.live, CONNECT_ATTEMPTS, PUBLISH_ATTEMPTS,
				new RtmpClientConnection.Listener.Adapter()
				{
					@Override public void onStateChange(RtmpClientConnection.STATE $prev, RtmpClientConnection.STATE $curr,
					                                    String $message, Exception $exception)
					{
						LOGGER.log(Level.INFO, "{0}: {1}", new Object[] { $curr, $message });
						if ($curr == RtmpClientConnection.STATE.NOT_CONNECTED && settled.getCount() > 0) { failure[0] = $message; }
						if ($curr == RtmpClientConnection.STATE.NOT_CONNECTED || $curr.isEstablished()) { settled.countDown(); }
					}
				});
		try { settled.await(CONNECT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS); }
		catch (InterruptedException $ex) { Thread.currentThread().interrupt(); }
		if (!_connection.canPublish())
		{
			_connection.close();
			throw new IllegalStateException("Cannot publish to " + _rtmpConfig.builtURL() + ": " + failure[0]);
		}

		_encoder.init(_aConfig, AACEncoder.SAMPLES_PER_FRAME, _vConfig);
		if (_aConfig != null)
		{   // AAC sequence header: the AudioSpecificConfig.
			_audioHeader = concat(new byte[] { (byte) 0xAF, 0x00 }, _encoder.getAudioDecoderSpecInfo());
		}
		if (_vConfig != null)
		{   // AVC sequence header: an AVCDecoderConfigurationRecord with the SPS's profile, compatibility
			// and level, 4-byte NAL lengths, one SPS, then the PPS count and PPS as decInfo() has them.
			byte[] info = _encoder.getVideoDecoderSpecInfo().decInfo();
			_videoHeader = concat(new byte[] { 0x17, 0x00, 0, 0, 0, 0x01, info[3], info[4], info[5], (byte) 0xFF, (byte) 0xE1 }, info);
		}
		_encoder.start(false, false);
		_started = true;
	}

	/** Called on the audio encoder's thread with one raw AAC frame. */
	private void publishAudio(Chunk.ByteArr.WithAudioMetadata $frame)
	{
		long ms = $frame.elapsedNs / 1000000L;
		if (_audioHeader != null)
		{
			_connection.putAudioData(ms, _audioHeader, _audioHeader.length);
			_audioHeader = null;
		}
		byte[] body = concat(new byte[] { (byte) 0xAF, 0x01 }, Arrays.copyOf($frame.data, $frame.length));
		_connection.putAudioData(ms, body, body.length);
	}

	/**
	 * Called on the video encoder's thread with one frame's NAL units, each behind a 00 00 00 01 start
	 * code; they are sent behind their 4-byte lengths, without the SPS and PPS (in the sequence header).
	 */
	private void publishVideo(Chunk.ByteArr $nalUnits)
	{
		long ms = $nalUnits.elapsedNs / 1000000L;
		if (_videoHeader != null)
		{
			_connection.putVideoData(ms, _videoHeader, _videoHeader.length);
			_videoHeader = null;
		}
		byte[] data = $nalUnits.data;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		boolean isKeyFrame = false;
		try
		{
			out.write(new byte[] { 0x27, 0x01, 0, 0, 0 });
			for (int at = 0, next; at < $nalUnits.length; at = next)
			{
				next = at + 4;
				while (next + 3 < $nalUnits.length && !(data[next] == 0 && data[next + 1] == 0 && data[next + 2] == 0 && data[next + 3] == 1)) { next++; }
				if (next + 3 >= $nalUnits.length) { next = $nalUnits.length; }
				int type = data[at + 4] & 0x1F;
				isKeyFrame |= type == 5;
				if (type == 7 || type == 8) { continue; }
				out.writeInt(next - at - 4);
				out.write(data, at + 4, next - at - 4);
			}
		}
		catch (IOException $ex) { throw new IllegalStateException($ex); }
		byte[] body = bytes.toByteArray();
		if (isKeyFrame) { body[0] = 0x17; }
		_connection.putVideoData(ms, body, body.length);
	}

	private static byte[] concat(byte[] $head, byte[] $tail)
	{
		byte[] all = Arrays.copyOf($head, $head.length + $tail.length);
		System.arraycopy($tail, 0, all, $head.length, $tail.length);
		return all;
	}
}
