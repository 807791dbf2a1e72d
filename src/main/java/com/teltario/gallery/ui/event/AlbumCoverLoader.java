/*
 * Loads the cover bitmap for one event slot of the sliding window and turns it into textures
 * stored on that slot's entry. Video items are decoded on the window's video pool and all others
 * on its general pool. When loading finishes, the entry's IsNoCover flag is updated and the bitmap
 * is rotated and cropped to the cover size. The crop is centred on the first detected face when
 * there is one. prepareTexture then wraps the result in a tiled texture and a bitmap texture,
 * fills the entry fields chosen by mCoverIdx, and returns only the tiled texture, which both
 * upload paths hand to uploadContent.
 */
package com.teltario.gallery.ui.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.cluster.SmartFace;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.data.CoverItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.glrenderer.TiledTexture;
import com.teltario.gallery.ui.ExploreSlidingWindow;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EventViewUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.ThreadPool;

import java.util.List;

/**
 * Loads the cover image of an album(bucket) entry.
 *
 */
public class AlbumCoverLoader extends ExploreSlidingWindow.Loader<EventEntry> {

    private CoverItem mCoverItem;
    private final int mCoverWidth;
    private final int mCoverHeight;
    private final float mCoverCornerRadius;
    private final int mCoverGradientColor;
    private final int mCoverBackgroundColor;
    /**
     * Chooses which entry fields receive the textures: 2 and 3 fill the secondary cover slots and
     * any other value fills the primary cover. The IsNoCover flag is only touched when it is 1.
     */
    private int mCoverIdx = 1;

    public AlbumCoverLoader(ExploreSlidingWindow slidingWindow, int slotIndex, CoverItem coverItem) {
        super(slidingWindow, slotIndex);
        mCoverItem = coverItem;

        Context context = slidingWindow.getActivity();
        mCoverWidth = EventViewUtils.getEventSlotCoverWidth(context);
        mCoverHeight = EventViewUtils.getEventSlotCoverHeight(context);
        mCoverCornerRadius = context.getResources().getDimensionPixelSize(
                R.dimen.common_card_round_corner_radius);
        mCoverGradientColor = 0;
        mCoverBackgroundColor = AsusThemeUtility
                .getWindowBackgroundColorFromAttr(context);
    }

    @Override
    protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> listener) {
        MediaObject mediaObject = mCoverItem.getMediaItem();
        ThreadPool pool = null;

        // Video items (media type 4) use the video pool, others the image pool
        if (mediaObject != null && MediaObject.MEDIA_TYPE_VIDEO == mediaObject.getMediaType()) {
            pool = mSlidingWindow.getVideoThreadPool();
        } else {
            pool = mSlidingWindow.getThreadPool();
        }

        // The job returned by requestImage runs on the chosen pool, and the listener is called
        // with the decoded bitmap once it finishes.
        return pool.submit(mCoverItem.requestImage(10), listener);
    }

    @Override
    protected void onLoadComplete(Bitmap bitmap) {
        // If the bitmap is null, mark the entry so the adapter renders no cover
        EventEntry entry = (EventEntry) mSlidingWindow.getWithoutCheck(mSlotIndex);

        if (getBitmap() != null) {
            if (mCoverIdx == 1 && entry != null) {
                try {
                    entry.IsNoCover = false;
                } catch (Exception e) {
                    Log.e("test", "Set entry.IsNoCover: "
                            + e.getLocalizedMessage());
                }

            }

            // Rotate and crop the cover on the loading thread
            Rect r = null;
            Matrix m = new Matrix();
            int coverWidth = mCoverWidth;
            int coverHeight = mCoverHeight;
            int orientation = mCoverItem.getRotation();

            // The crop rectangle is sized in the bitmap's own orientation. For a 300x200 cover at
            // 90 or 270 degrees it becomes 200x300, so after rotation it fills the cover. For any
            // other angle, or a non-positive width, r stays null.
            if (coverWidth > 0 && (orientation == 0 || orientation == 180)) {
                r = new Rect(0, 0, coverWidth, coverHeight);
            } else if (coverWidth > 0
                    && (orientation == 90 || orientation == 270)) {
                r = new Rect(0, 0, coverHeight, coverWidth);
            }

            m.setRotate(orientation);

            List<SmartFace> mFaceIndexList = mCoverItem.getmCoverFaces();
            if (mFaceIndexList != null && mFaceIndexList.size() > 0) {
                Rect rect = mFaceIndexList.get(0).getFaceRect();
                // Scale the face center from the original image to the decoded bitmap
                float mBiliateScale = Float.valueOf(getBitmap().getWidth())
                        / Float.valueOf(mCoverItem.getMediaItem().getWidth());
                Point faceCenter = new Point(Math
                        .round(rect.centerX() * mBiliateScale), Math
                        .round(rect.centerY() * mBiliateScale));
                // The face crop is not wrapped in a try, so its exceptions propagate out of
                // onLoadComplete.
                setBitmap(BitmapUtils.cropBitmapWithFace(r, getBitmap(), m,
                        faceCenter, false));

            } else {
                try {
                    // If cropBitmap throws, the stack trace is printed and the stored bitmap stays
                    // uncropped and unrotated.
                    setBitmap(BitmapUtils.cropBitmap(r, getBitmap(), m, false));
                } catch ( Exception e ) {
                    e.printStackTrace();
                }       
            }

        } else {
            if (mCoverIdx == 1 && entry != null) {
                try {
                    entry.IsNoCover = true;
                } catch (Exception e) {
                    Log.e("test", "Set entry.IsNoCover: "
                            + e.getLocalizedMessage());
                }
            }
        }
        // The superclass gets the original argument, while the cropped result lives only in the
        // loader's stored bitmap set above.
        super.onLoadComplete(bitmap);
    }

    @Override
    public Texture[] prepareTexture(EventEntry entry, Bitmap content) {
        TiledTexture mCoverTexture = new TiledTexture(content, true);

        // The same content bitmap backs both textures: the tiled one for drawing and upload, and
        // the bitmap one kept on the entry as the cover mask.
        BitmapTexture mCoverMaskTexture = new BitmapTexture(content);

        if( mCoverIdx == 2 ){
            entry.coverbitmap2 = mCoverMaskTexture;
        }else if( mCoverIdx == 3 ){
            entry.coverbitmap3 = mCoverMaskTexture;
        }else {
            entry.bitmapTexture = mCoverTexture;
            entry.content = mCoverTexture;
            entry.coverbitmap = mCoverMaskTexture;           
        }
        // Only the tiled texture is returned, so it is the only one the upload methods receive.
        return new Texture[] { mCoverTexture };
    }

    @Override
    protected void uploadForegroundTexture(Texture[] textures) {
        // Foreground and background uploads are identical, and both expect element 0 to be the
        // TiledTexture built in prepareTexture.
        mSlidingWindow.uploadContent((TiledTexture) textures[0]);
    }

    @Override
    protected void uploadBackgroundTexture(Texture[] textures) {
        mSlidingWindow.uploadContent((TiledTexture) textures[0]);
    }
}
