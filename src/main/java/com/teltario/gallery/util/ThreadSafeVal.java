/*
 * Wraps one value behind a read-write lock, so callers run functions on it under shared or
 * exclusive access. readOrWrite gives a lazy-fill pattern. It reads under the read lock and takes
 * the write lock only when the result needs writing, then checks again before writing.
 */
package com.teltario.gallery.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

public class ThreadSafeVal<Val> {

    protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    private final Val mValue;

    public ThreadSafeVal(Val m) {
        mValue = m;
    }

    /**
     * f runs under the read lock and may run alongside other readers, so it must not change
     * mValue.
     */
    public <R> R read(final Function<Val, R> f) {
        mLock.readLock().lock();
        try {
            return f.apply(mValue);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public <T> T readOrWrite(
            final Function<Val, T> getter,
            final Predicate<T> needWrite,
            final Function<Val, T> writeFunc) {
        mLock.readLock().lock();
        try {
            T result = getter.apply(mValue);
            if (needWrite.test(result)) {
                // The read lock has to be released first, because a ReentrantReadWriteLock cannot
                // upgrade a held read lock to a write lock.
                mLock.readLock().unlock();
                mLock.writeLock().lock();
                try {
                    // Checks again because another thread may have written between releasing the
                    // read lock and taking the write lock.
                    result = getter.apply(mValue);
                    if (needWrite.test(result)) {
                        result = writeFunc.apply(mValue);
                    }
                    // downgrade back to read lock before releasing the write lock
                    mLock.readLock().lock();
                } finally {
                    mLock.writeLock().unlock();
                }
            }
            return result;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * With this overload, the write happens only when the getter returns null.
     */
    public <T> T readOrWrite(
            final Function<Val, T> getter,
            final Function<Val, T> writeFunc) {
        return readOrWrite(getter, new Predicate<T>() {
            @Override
            public boolean test(T t) {
                return t == null;
            }
        }, writeFunc);
    }

}
