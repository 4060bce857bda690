package com.obmevan.share.utils.settings;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named settings that a plugin host hands to the plugins it loads.
 */
public interface Settings {
    /** @return the setting as a boolean; absent when it is not set or is not "true"/"false". */
    Optional<Boolean> getBoolean(String $name);

    /** Settings from a map of names to text values; empty when made without one. */
    final class Default implements Settings {
        private final Map<String, String> _values;

        public Default() { this(Collections.<String, String>emptyMap()); }
        public Default(Map<String, String> $values) { _values = new HashMap<String, String>($values); }

        @Override public Optional<Boolean> getBoolean(String $name) {
            String value = _values.get($name);
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                return Optional.of(Boolean.parseBoolean(value));
            }
            return Optional.absent();
        }
    }
}
