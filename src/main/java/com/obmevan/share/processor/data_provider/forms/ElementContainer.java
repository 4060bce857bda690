/*
 * A titled wrapper that writes its single inner element as its JSON value.
 */
package com.obmevan.share.processor.data_provider.forms;

import com.obmevan.share.processor.data_provider.Element;

import org.json.JSONObject;

/** One element shown under a title. */
public final class ElementContainer extends Element {
    private final Element _element;

    public ElementContainer(String $name, Element $element) {
        setName($name);
        _element = $element;
    }

    @Override public TYPE getType() { return TYPE.CONTAINER; }

    /**
     * The inner element is nested whole, so Factory reads it back with a recursive from.
     */
    @Override public JSONObject toJson() { return super.toJson().put("value", _element.toJson()); }
}
