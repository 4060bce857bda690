package com.obmevan.share.processor.data_provider;

import com.google.common.base.Optional;

import java.util.LinkedHashMap;

/**
 * Keys to elements, in the order they were put (a form as read back by the serializer).
 */
public final class ElementMap extends LinkedHashMap<String, Element> {
    /** @return the element under the key if it is of the class asked for, else absent. */
    public <T extends Element> Optional<T> getElement(String $key, Class<T> $class) {
        Element element = get($key);
        return $class.isInstance(element) ? Optional.of($class.cast(element)) : Optional.<T>absent();
    }
}
