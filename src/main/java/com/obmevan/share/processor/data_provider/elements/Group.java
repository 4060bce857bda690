/*
 * An ordered, unchangeable group of elements that can be iterated, searched for the first member
 * of a class, and written as a JSON array that Factory rebuilds through Group.of.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Elements shown and kept together, in order. */
public final class Group extends Element implements Iterable<Element> {
    private final List<Element> _elements;

    private Group(List<Element> $elements) { _elements = $elements; }

    /**
     * ImmutableList.copyOf copies the array, so later changes to the caller's array don't show and
     * the group can't be changed; a null member makes Guava throw.
     */
    public static Group of(Element... $elements) { return new Group(ImmutableList.copyOf($elements)); }

    /** @return the first element of the class asked for, else absent. */
    public <T extends Element> Optional<T> getElementOfType(Class<T> $class) {
        for (Element element : _elements) {
            // Returns the earliest match: for a group of (Raw, Primitive, Raw), asking for Raw
            // gives the first one.
            if ($class.isInstance(element)) { return Optional.of($class.cast(element)); }
        }
        return Optional.absent();
    }

    @Override public Iterator<Element> iterator() { return _elements.iterator(); }

    @Override public TYPE getType() { return TYPE.GROUP; }

    @Override public JSONObject toJson() {
        JSONArray elements = new JSONArray();
        for (Element element : _elements) {
            elements.put(element.toJson());
        }
        // Members are written in order, each as its own full element object.
        return super.toJson().put("value", elements);
    }
}
