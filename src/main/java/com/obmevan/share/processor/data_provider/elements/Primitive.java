package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import org.json.JSONObject;

/** A single value, text or a whole number, e.g. one choice of a list. */
public final class Primitive extends Element {
    private final Object _value;

    public Primitive(String $value) { _value = $value; }
    public Primitive(int $value) { _value = $value; }

    public String asString() { return String.valueOf(_value); }

    @Override public TYPE getType() { return TYPE.PRIMITIVE; }

    @Override public JSONObject toJson() { return super.toJson().put("value", _value); }
}
