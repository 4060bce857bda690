package com.obmevan.share.utils.interfaces;

/**
 * Called back with a value once some work on it is done.
 */
public interface Callback<T> {
    /** Ignores the value; raw so that it fits any element type. */
    @SuppressWarnings("rawtypes")
    public static final Callback noop = new Callback() {
        @Override public void on(Object $value) {}
    };

    void on(T $value);
}
