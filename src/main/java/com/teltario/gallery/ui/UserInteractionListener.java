package com.teltario.gallery.ui;

/**
 * Hears the user's touches on a slot view: each touch, and the start and end of a scroll.
 */
public interface UserInteractionListener {
    public void onUserInteraction();

    public void onUserInteractionBegin();

    public void onUserInteractionEnd();
}
