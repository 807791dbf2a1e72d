/*
 * Keeps at most poolSize buffers of bufferSize bytes each for reuse: get takes a pooled buffer or
 * allocates a new one, and recycle gives it back. Every method is synchronized, so threads can
 * share one pool.
 */
package com.teltario.gallery.data;

import java.util.ArrayList;

/**
 * A few reusable byte buffers for reading thumbnails from the image cache.
 */
public class BytesBufferPool {

    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        private BytesBuffer(int capacity) {
            this.data = new byte[capacity];
        }
    }

    private final int mPoolSize;
    private final int mBufferSize;
    private final ArrayList<BytesBuffer> mList;

    public BytesBufferPool(int poolSize, int bufferSize) {
        mList = new ArrayList<BytesBuffer>(poolSize);
        mPoolSize = poolSize;
        mBufferSize = bufferSize;
    }

    public synchronized BytesBuffer get() {
        int n = mList.size();
        // Takes from the end of the list, so the removal shifts nothing.
        return n > 0 ? mList.remove(n - 1) : new BytesBuffer(mBufferSize);
    }

    public synchronized void recycle(BytesBuffer buffer) {
        // A buffer of another size is refused, so every pooled buffer has bufferSize bytes; one
        // that finds the pool full is left for the garbage collector.
        if (buffer.data.length != mBufferSize) return;
        if (mList.size() < mPoolSize) {
            buffer.offset = 0;
            buffer.length = 0;
            mList.add(buffer);
        }
    }

    public synchronized void clear() {
        mList.clear();
    }
}
