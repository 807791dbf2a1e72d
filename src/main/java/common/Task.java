package common;

/**
 * Work handed to the video player, run once it has done what was asked.
 */
public abstract class Task implements Runnable {
}
