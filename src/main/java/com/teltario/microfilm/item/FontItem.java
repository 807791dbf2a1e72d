package com.teltario.microfilm.item;

import android.content.Context;
import android.graphics.Typeface;

import com.teltario.microfilm.edit.MfPaint;
import com.teltario.microfilm.util.Typefaces;

/**
 * One font of the movie maker: its id and the typeface read from its file (a path under the
 * assets when it is relative, else a file such as a downloaded content font).
 */
public class FontItem extends MfPaint {

    private long mFontID;
    private String mPath;
    private boolean mIsPreload;
    private boolean mIsRegistered;

    public FontItem(Context context, long id, String path, boolean isPreload, boolean isRegistered) {
        super();
        mFontID = id;
        mPath = path;
        mIsPreload = isPreload;
        mIsRegistered = isRegistered;
        Typeface typeface = null;
        if (path != null) {
            typeface = path.startsWith("/") ? Typefaces.getFromPath(path) : Typefaces.getFromAsset(context, path);
        }
        setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
    }

    public long getFontID() {
        return mFontID;
    }

    public Typeface getFontTypeface() {
        return getTypeface();
    }
}
