package common;

/**
 * A Runnable queued to the GL thread of the video preview.
 */
public abstract class SafeRunnable implements Runnable {
}
