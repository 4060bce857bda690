package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Named values for the user to look at (numbers or text). */
public final class Metadata extends Element {
    private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

    public void put(String $key, Object $value) { _values.put($key, $value); }

    /** @return the value under the key, or null. */
    public Object get(String $key) { return _values.get($key); }

    @Override public TYPE getType() { return TYPE.METADATA; }

    @Override public JSONObject toJson() { return super.toJson().put("value", new JSONObject(_values)); }
}
