/*
 * Audio output format element that serializes its sample rate and channel count as the nested
 * "value" object, which Element.Factory reads back.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import org.json.JSONObject;

/** The format of an audio output: sample rate (Hz) and number of channels. */
public final class AudioFormat extends Element {
    private final int _sampleRate;
    private final int _channels;

    public AudioFormat(int $sampleRate, int $channels) {
        _sampleRate = $sampleRate;
        _channels = $channels;
    }

    public int getSampleRate() { return _sampleRate; }
    public int getChannels() { return _channels; }

    @Override public TYPE getType() { return TYPE.AUDIO_FORMAT; }

    @Override public JSONObject toJson() {
        // The keys "sample_rate" and "channels" must match the ones Factory.from reads with
        // getInt.
        return super.toJson().put("value", new JSONObject().put("sample_rate", _sampleRate).put("channels", _channels));
    }
}
