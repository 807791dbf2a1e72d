/*
 * Runnable subtype that adds nothing, so tasks can be told apart by type.
 */
package com.teltario.gallery.util;

public interface UiThreadRunnable extends Runnable {
    @Override
    void run();
}
