/*
 * Contract for a T result that can be cancelled, polled and read.
 */
package com.teltario.microfilm.util;

public interface Future<T> {
    void cancel();
    boolean isCancelled();
    boolean isDone();
    T get();
}
