package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import org.json.JSONObject;

/** A text field of a form, shown under its name, that the user fills in. */
public final class TextElement extends Element {
    public enum FORMAT { TEXT }

    private final FORMAT _format;
    private String _value;

    public TextElement(String $name, String $value, FORMAT $format) {
        setName($name);
        _value = $value;
        _format = $format;
    }

    public String getAsString() { return _value; }
    public void setValue(String $value) { _value = $value; }

    @Override public TYPE getType() { return TYPE.TEXT; }

    @Override public JSONObject toJson() { return super.toJson().put("format", _format.name()).put("value", _value); }
}
