/*
 * Video frame format element that serializes its width, height and frame rate as the nested
 * "value" object, which Element.Factory reads back.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import org.json.JSONObject;

/** The frames of a video output: width and height in pixels, frames per second. */
public final class VideoFrame extends Element {
    private final int _width;
    private final int _height;
    private final int _fps;

    public VideoFrame(int $width, int $height, int $fps) {
        _width = $width;
        _height = $height;
        _fps = $fps;
    }

    public int getWidth() { return _width; }
    public int getHeight() { return _height; }
    public int getFPS() { return _fps; }

    @Override public TYPE getType() { return TYPE.VIDEO_FRAME; }

    @Override public JSONObject toJson() {
        // The keys "width", "height" and "fps" must match the ones Factory.from reads with getInt.
        return super.toJson().put("value", new JSONObject().put("width", _width).put("height", _height).put("fps", _fps));
    }
}
