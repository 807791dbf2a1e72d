package com.teltario.gallery.data;

/** Told when a MediaSet's content has changed. */
public interface ContentListener {
    public void onContentDirty();
}
