/*
 * Marker subtype of Runnable with no added methods, letting tasks be told apart by type.
 */
package com.teltario.gallery.util;

public interface WorkerThreadRunnable extends Runnable {
    @Override
    void run();
}
