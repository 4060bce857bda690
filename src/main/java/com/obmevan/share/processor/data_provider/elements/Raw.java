package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import org.json.JSONObject;

/** A value given as it is: text with its mime type, e.g. a number the user entered. */
public final class Raw extends Element {
    private final StringMimeType _value;

    public Raw(StringMimeType $value) { _value = $value; }

    public StringMimeType getValue() { return _value; }

    @Override public TYPE getType() { return TYPE.RAW; }

    @Override public JSONObject toJson() {
        return super.toJson().put("value", new JSONObject().put("content", _value.getContent()).put("mime_type", _value.getMimeType()));
    }
}
