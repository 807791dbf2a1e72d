/*
 * Declares an event loader whose constructor passes a null window and slot 0 to the superclass,
 * and whose four overrides all throw AbstractMethodError, so any load started through it fails at
 * the first call.
 */
package com.teltario.gallery.ui.event;

import android.graphics.Bitmap;

import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.ui.ExploreSlidingWindow;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

/**
 * Placeholder loader; every method is unimplemented.
 *
 */
public class AlbumLocationLoader extends ExploreSlidingWindow.Loader<EventEntry> {

    /**
     * Being protected, it can only be reached from subclasses or this package.
     */
    protected AlbumLocationLoader() {
        super(null, 0);
    }

	@Override
	protected Future submitBitmapTask(FutureListener listener) {
		throw new AbstractMethodError();
	}

	@Override
	protected Texture[] prepareTexture(EventEntry entry, Bitmap content) {
		throw new AbstractMethodError();
	}

	@Override
	protected void uploadForegroundTexture(Texture[] fullTextures) {
		throw new AbstractMethodError();
	}

	@Override
	protected void uploadBackgroundTexture(Texture[] fullTextures) {
		throw new AbstractMethodError();
	}
}
