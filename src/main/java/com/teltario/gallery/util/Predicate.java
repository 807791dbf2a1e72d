package com.teltario.gallery.util;

// A predicate tells if the given value satisfies some condition.
public interface Predicate<T> {
    /**
     * Returns true when value satisfies the condition.
     */
    public boolean test(T value);
}
