/*
 * Describes one selectable editor asset, such as a filter, theme or transition, with a localized
 * title, an icon and the paths of its package and license files. Each item is built with either a
 * drawable resource id or an asset-relative image path. It has no id at first, so isNone reports
 * true until the package loader installs the package on a background thread and calls setId.
 */
package com.teltario.videoeditor.nvs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.videoeditor.ui.BasicRecyclerViewAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public abstract class NvsAssetsItem implements BasicRecyclerViewAdapter.BasicUiItem {
    private final int mTitleId;
    private final int mDrawableId;
    private final String mDrawablePath;
    private final String mAssetPath;
    private final String mLicensePath;
    /**
     * Volatile because setId runs on the loader thread while UI code reads the id through isNone
     * and getId.
     */
    private volatile String mId;
    private boolean mIsBuildIn;

    public NvsAssetsItem(int titleId, int drawableId, String assetPath, String licensePath) {
        this(titleId, drawableId, null, assetPath, licensePath);
    }

    public NvsAssetsItem(int titleId, String drawablePath, String assetPath, String licensePath) {
        this(titleId, 0, drawablePath, assetPath, licensePath);
    }

    /**
     * The public constructors set exactly one icon source: a resource id with a null path, or a
     * path with id 0.
     */
    private NvsAssetsItem(int titleId, int drawableId, String drawablePath, String assetPath, String licensePath) {
        mTitleId = titleId;
        mDrawableId = drawableId;
        mDrawablePath = drawablePath;
        mAssetPath = assetPath;
        mLicensePath = licensePath;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(mTitleId);
    }

    @Override
    public String getTitle(Context context, Locale locale) {
        return EPhotoUtils.getLocaleString(context, locale, mTitleId);
    }

    @Override
    public Drawable getDrawable(Context context) {
        // A resource id takes precedence, and the asset path is tried only when the id is 0 or
        // negative.
        if (mDrawableId > 0) {
            return context.getDrawable(mDrawableId);
        }
        if (mDrawablePath != null) {
            InputStream is = null;
            try {
                is = context.getAssets().open(mDrawablePath);
                return Drawable.createFromStream(is, null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.closeSilently(is);
            }
        }
        return null;
    }

    @Override
    public boolean isNone() {
        return mId == null;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public String getLicensePath() {
        return mLicensePath;
    }

    public void setId(String id, boolean isBuildIn) {
        mId = id;
        mIsBuildIn = isBuildIn;
    }

    public String getId() {
        return mId;
    }
}
