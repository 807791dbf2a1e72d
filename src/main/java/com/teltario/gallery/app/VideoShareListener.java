package com.teltario.gallery.app;

/**
 * Told by MovieActivity when its window has the focus again after the share chooser (or any
 * other window) covered the player.
 */
public interface VideoShareListener {
    void onVideoShareEnd();
}
