package com.teltario.gallery.filtershow.editors;

import java.util.concurrent.Semaphore;

/**
 * The paste engine's wait for the user's answer: the paste thread locks while the file-exists
 * dialog shows, and the dialog unlocks it once it is answered or cancelled.
 */
public class Mutex {
    private static final Semaphore sAnswer = new Semaphore(0);

    public static void Lock() {
        sAnswer.acquireUninterruptibly();
    }

    public static void Unlock() {
        sAnswer.release();
    }
}
