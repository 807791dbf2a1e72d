package com.teltario.gallery.util;

import java.util.Objects;

/**
 * Keeps an observer in step with an observable value: each new value is handed to onChange with
 * the previous one. A change that onChange refuses (returns false) is not kept, so the next call
 * with the same value tries again.
 */
public abstract class Observation<Observable, Observer> {

    private final Observer mObserver;
    private Observable mObservable;

    protected Observation(Observer observer) {
        mObserver = observer;
    }

    public synchronized void setObservable(Observable observable) {
        if (Objects.equals(mObservable, observable)) {
            return;
        }
        Observable before = mObservable;
        mObservable = onChange(before, observable, mObserver) ? observable : null;
    }

    public Observer getObserver() {
        return mObserver;
    }

    protected abstract boolean onChange(Observable before, Observable after, Observer observer);
}
