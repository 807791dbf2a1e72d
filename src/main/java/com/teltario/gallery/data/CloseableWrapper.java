/*
 * Holds one Closeable and forwards close() to it, while getWrapped() hands out the same instance;
 * what a second close does is left to the wrapped object.
 */
package com.teltario.gallery.data;

import java.io.Closeable;
import java.io.IOException;

public class CloseableWrapper<T extends Closeable> implements Closeable {
    private final T mWrapped;

    public CloseableWrapper(T object) {
        this.mWrapped = object;
    }

    public T getWrapped() {
        return this.mWrapped;
    }

    public void close() throws IOException {
        this.mWrapped.close();
    }
}
