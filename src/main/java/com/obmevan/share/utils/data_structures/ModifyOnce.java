package com.obmevan.share.utils.data_structures;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a value that can be set only once; later sets are refused.
 */
public final class ModifyOnce<T> {
    private final AtomicBoolean _modified = new AtomicBoolean(false);
    private volatile T _value;

    /** Returns false, leaving the value as it was, when a value has already been set. */
    public boolean set(T $value) {
        if(!_modified.compareAndSet(false, true)) {
            return false;
        }
        _value = $value;
        return true;
    }

    public T get() { return _value; }

    public boolean hasBeenModified() { return _modified.get(); }
}
