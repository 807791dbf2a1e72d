package com.teltario.gallery.util;

/**
 * Runs onUpdate when a prior or a posterior check finds the data dirty. Updates from several
 * threads run one at a time, under the lock object given.
 */
public abstract class ConcurrentUpdater {

    public interface DirtyChecker {
        boolean isDirty();
    }

    private final Object mLock;

    public ConcurrentUpdater(Object lock) {
        mLock = lock;
    }

    public abstract void onUpdate();

    /** The posterior check is asked only when the prior one finds nothing to do. */
    public void update(DirtyChecker prior, DirtyChecker posterior) {
        synchronized (mLock) {
            if ((prior != null && prior.isDirty()) || (posterior != null && posterior.isDirty())) {
                onUpdate();
            }
        }
    }
}
