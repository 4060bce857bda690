/*
 * A titled list of choice elements, kept in the order they are added and written as a JSON array
 * with its mode.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Choices shown under a title; in SINGLE mode the user picks one of them. */
public final class ElementList<T extends Element> extends Element {
    public enum MODE { SINGLE }

    private final MODE _mode;
    /**
     * Typed by T, but Factory fills an ElementList<Element>, so read-back lists hold any kind.
     */
    private final List<T> _elements = new ArrayList<T>();

    public ElementList(String $name, MODE $mode) {
        setName($name);
        _mode = $mode;
    }

    public void add(T $element) { _elements.add($element); }

    @Override public TYPE getType() { return TYPE.LIST; }

    @Override public JSONObject toJson() {
        JSONArray elements = new JSONArray();
        for (T element : _elements) {
            elements.put(element.toJson());
        }
        // "mode" is written by name beside "value"; Factory reads it with MODE.valueOf.
        return super.toJson().put("mode", _mode.name()).put("value", elements);
    }
}
