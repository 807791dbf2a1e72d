/*
 * A like button that draws the like count centred over its icon. Both the icon and the count
 * colour come from the read-only flag and the count. Read-only shows the disabled icon; otherwise
 * a zero count gets the normal icon and a positive count the blue one. The text is white when the
 * count is positive or the feed is read-only, and black otherwise. Both setters store their values
 * and then rebuild through update.
 */
package com.teltario.gallery.ui;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;

public class LikeButtonView extends ButtonView {

    private Texture mLikesTexture;
    private int mLikes = 0;
    /**
     * Tracks the drawable currently on the button so update swaps textures only when it changes.
     */
    private int mResID = R.drawable.bt_photo_like_normal;
    private boolean mIsFeedReadOnly = false;

    /**
     * Arguments reach ButtonView in the order AT, AR, AW, AH; the count starts at 0, drawn in
     * black.
     */
    public LikeButtonView(EPhotoActivity activity, int AT, int AR, int AW, int AH) {
        super(activity, R.drawable.bt_photo_like_normal,
                R.drawable.bt_photo_like_normal, AT, AR, AW, AH);
        mLikesTexture = StringTexture.newInstance(String.valueOf(mLikes),
                mActivity.getResources().getDimension(2131427670), 0xFF000000);
    }

    private void update() {
        int resID;
        if(mIsFeedReadOnly)
        {
            resID = R.drawable.bt_photo_like_disabled;
        }
        else
        {
            resID = (mLikes == 0) ? R.drawable.bt_photo_like_normal : R.drawable.bt_photo_like_blue;
        }
        if (resID != mResID) {
            this.changeButtonNormal(resID);
            this.changeButtonDown(resID);
            mResID = resID;
        }
        mLikesTexture = null;
        // The count texture is rebuilt on every update, even when the count is unchanged.
        mLikesTexture = StringTexture.newInstance(String.valueOf(mLikes),
                mActivity.getResources().getDimension(2131427670),
                (mLikes > 0 || mIsFeedReadOnly) ? 0xFFFFFFFF : 0xFF000000);
    }

    /**
     * Keeps the current read-only flag.
     */
    public void setLikes(int likes) {
        mLikes = likes;
        update();
    }

    public void setLikesAndReadOnly(int likes, boolean isFeedReadOnly) {
        mIsFeedReadOnly = isFeedReadOnly;
        mLikes = likes;
        update();
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        if (mLikesTexture != null) {
            int width = mLikesTexture.getWidth();
            int height = mLikesTexture.getHeight();
            // Integer halves centre the text: a 100-wide button and a 23-wide text give x = 50 -
            // 11 = 39.
            mLikesTexture.draw(canvas, this.getWidth() / 2 - width / 2,
                    this.getHeight() / 2 - height / 2, width, height);
        }
    }

}
