package com.teltario.gallery.app;

/**
 * Base of the screens that keep the status bar and the navigation bar shown (the editors, the
 * music picker, the tag editor): the counterpart of FullScreenActivity, which hides them. It sets
 * no system UI flags of its own and takes the themed navigation bar colour of
 * CommonNavBarColorActivity.
 */
public abstract class NonFullScreenActivity extends CommonNavBarColorActivity {
}
