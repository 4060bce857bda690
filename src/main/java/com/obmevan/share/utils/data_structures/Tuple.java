/*
 * A holder for immutable pairs, created only through TwoTuple.make.
 */
package com.obmevan.share.utils.data_structures;

/**
 * Small immutable tuples.
 */
public final class Tuple {
    private Tuple() {}

    public static final class TwoTuple<A, B> {
        private final A _first;
        private final B _second;

        private TwoTuple(A $first, B $second) {
            _first = $first;
            _second = $second;
        }

        public static <A, B> TwoTuple<A, B> make(A $first, B $second) {
            return new TwoTuple<A, B>($first, $second);
        }

        public A first() { return _first; }
        public B second() { return _second; }

        /**
         * Formats as "(first, second)", for example make(1, "a") prints "(1, a)"; nulls print as
         * "null".
         */
        @Override public String toString() { return "(" + _first + ", " + _second + ")"; }
    }
}
