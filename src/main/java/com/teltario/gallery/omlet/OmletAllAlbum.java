package com.teltario.gallery.omlet;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

/** The pictures, GIFs and videos of every Omlet feed, newest first (/omlet/all). */
public class OmletAllAlbum extends OmletChatsAlbum {

    public OmletAllAlbum(Path path, EPhotoApp application, OmletAlbumEntry entry) {
        super(path, application, entry);
    }

    @Override
    protected String getSelection() {
        return MEDIA_SELECTION;
    }

    @Override
    protected List<String> getSelectionArgs() {
        return new ArrayList<String>();
    }
}
