/*
 * A single-item viewer state of the GL UI. onCreate reads every item of the given media set into
 * mItems in batches and picks the start index from the item path or the index hint. switchTo then
 * makes one item current: it resets zoom, cancels the previous thumbnail decode and starts a new
 * one on the thread pool, posting the result back through mHandler. The root GLView draws the
 * background, the photo at the fit or user zoom with a clamped pan offset, and a play icon for
 * videos, and it feeds touches to the pinch and gesture detectors. Menu items, the bottom button
 * bar and the face menus call back into the page.
 */
package com.teltario.gallery.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.print.PrintHelper;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.DownloadWebSource;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.LocalVideo;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.face.ui.FaceFunctionListMenu;
import com.teltario.gallery.face.ui.FaceTagListMenu;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.provider.PanoramaProviderHelper;
import com.teltario.gallery.provider.PanoramaTable;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.ui.MenuExecutor;
import com.teltario.gallery.ui.PhotoPageButtonView;
import com.teltario.gallery.ui.SelectionManager;
import com.teltario.gallery.ui.SynchronizedHandler;
import com.teltario.gallery.ui.TiledScreenNail;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.PanoramaUtils;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;
import com.teltario.gallery.util.WideColorGamutUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * One photo or video of an album, full screen. A fling moves to the next or previous item; a
 * tap on a video plays it in MovieActivity, on a photo it shows or hides the action bar.
 */
public class PhotoPage extends ActivityState implements PhotoPageButtonView.PhotoPageInterface,
        FaceFunctionListMenu.PhotoPageInterface, FaceTagListMenu.PhotoPageInterface {
    private static final String TAG = "PhotoPage";

    /**
     * Arguments read in onCreate: the set's path, the item's path, and the index used when the
     * item path is missing or not found in the set.
     */
    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";

    /**
     * Settings file shared by the magnification and print-mode settings; fast delete lives in
     * DELETE_PREFS instead.
     */
    private static final String PREFS = "photo_page_setting";
    private static final String KEY_MAGNIFICATION = "photo_magnification";
    private static final String KEY_FAST_DELETE = "fastdelete_support_pref";
    /** The settings screens keep fast delete (default on) in this file. */
    private static final String DELETE_PREFS = "delete_sharepref";
    private static final String KEY_PRINT_MODE = "photo_print_mode";
    /**
     * Used when magnification was never set: 2 screen pixels for each photo pixel, shown as
     * "200%".
     */
    private static final float MAGNIFICATION_DEFAULT = 2f;

    private MediaSet mMediaSet;
    /**
     * The set's items, read once in onCreate. Successful menu actions remove entries from it, and
     * nothing in this class reads the set again.
     */
    private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private int mCurrentIndex;
    private MediaItem mCurrentItem;
    /**
     * At first an empty placeholder sized from the item; it is replaced by the decoded thumbnail
     * when that arrives.
     */
    private TiledScreenNail mContent;
    /**
     * The thumbnail decode of the current item. It is cancelled on every switch and in onDestroy.
     */
    private Future<Bitmap> mLoadTask;
    private ResourceTexture mPlayIcon;
    private Handler mHandler;
    private GestureDetector mGestureDetector;
    private SelectionManager mSelectionManager;
    private MenuExecutor mMenuExecutor;
    private boolean mActionBarShown = true;
    private int mBackgroundColor;
    private PhotoPageButtonView mButtonView;
    private FaceFunctionListMenu mFaceFunctionMenu;
    private FaceTagListMenu mFaceTagMenu;
    private ScaleGestureDetector mScaleDetector;
    private AutoBrightnessControl mBrightnessControl;
    /** The zoom, in screen pixels a pixel of the photo; 0 fits the photo in the page. */
    private float mScale;
    /**
     * Pan offset in pixels of the drawn photo's centre from the page's centre. It changes only
     * while zoomed, and render clamps it.
     */
    private float mOffsetX;
    private float mOffsetY;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The button bar spans the full width at the bottom, and its height depends on the
            // current item, so switchTo requests a new layout.
            if (mButtonView != null) {
                int h = bottom - top;
                mButtonView.layout(0, h - mButtonView.getButtonHeight(mCurrentItem), right - left, h);
            }
        }

        @Override
        protected void render(GLCanvas canvas) {
            canvas.fillRect(0, 0, getWidth(), getHeight(), mBackgroundColor);
            // Read once, so the whole frame uses the same content even if the load callback swaps
            // mContent.
            TiledScreenNail content = mContent;
            if (content != null) {
                int bw = getPhotoWidth();
                int bh = getPhotoHeight();
                // For example, a 4000x3000 photo in a 1080x1920 page fits at min(0.27, 0.64) =
                // 0.27 and is drawn 1080x810.
                float scale = mScale > 0 ? mScale : getFitScale();
                int w = Math.round(bw * scale);
                int h = Math.round(bh * scale);
                // Limits the pan to half of the overflow each way and writes the limit back, so
                // dragging past the edge doesn't build up. For the example photo at zoom 2 (8000
                // wide), mOffsetX stays within ±3460. When the photo is smaller than the page, the
                // same bound lets it slide only within the margin.
                mOffsetX = Math.max(-Math.abs(w - getWidth()) / 2f, Math.min(Math.abs(w - getWidth()) / 2f, mOffsetX));
                mOffsetY = Math.max(-Math.abs(h - getHeight()) / 2f, Math.min(Math.abs(h - getHeight()) / 2f, mOffsetY));
                content.draw(canvas, Math.round((getWidth() - w) / 2f + mOffsetX),
                        Math.round((getHeight() - h) / 2f + mOffsetY), w, h);
            }
            // Videos get a play icon, centred, whose side is a fifth of the page's shorter side.
            if (mCurrentItem != null && mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
                int s = Math.min(getWidth(), getHeight()) / 5;
                mPlayIcon.draw(canvas, (getWidth() - s) / 2, (getHeight() - s) / 2, s, s);
            }
            super.render(canvas);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            // The scale detector sees every event. The gesture detector is skipped during a pinch
            // so that a two-finger move isn't also taken as a scroll or fling.
            mScaleDetector.onTouchEvent(event);
            if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Prefers the item's own size, which is known before decoding, and falls back to the content's
     * size when the item reports 0 for either side. getPhotoHeight follows the same rule.
     */
    private int getPhotoWidth() {
        return mCurrentItem != null && mCurrentItem.getWidth() > 0 && mCurrentItem.getHeight() > 0
                ? mCurrentItem.getWidth() : mContent.getWidth();
    }

    private int getPhotoHeight() {
        return mCurrentItem != null && mCurrentItem.getWidth() > 0 && mCurrentItem.getHeight() > 0
                ? mCurrentItem.getHeight() : mContent.getHeight();
    }

    /**
     * The largest zoom at which the whole photo fits in the page.
     */
    private float getFitScale() {
        return Math.min((float) mRootPane.getWidth() / getPhotoWidth(),
                (float) mRootPane.getHeight() / getPhotoHeight());
    }

    /** The largest zoom: the photo magnification setting (100, 200 or 400 % of the photo's size). */
    private float getMaxScale() {
        // It is never below the fit scale. For example, a 500x500 image in a 1080-wide page fits
        // at 2.16, which is above 2, so the maximum equals the fit and double tap can't zoom.
        return Math.max(getFitScale(), getPhotoMagnification(mActivity));
    }

    /** The zoom now, in screen pixels a pixel of the photo. */
    float getScale() {
        // While mScale is 0 the page follows the fit scale, so a size change re-fits the photo.
        return mScale > 0 ? mScale : getFitScale();
    }

    /**
     * Clamps the scale to [fit, max]. A result at the fit scale is stored as 0, which returns the
     * page to fit mode and resets the pan. For example, with a fit of 0.27, pinching from 1.0 by
     * 0.5 stores 0.5, and a further pinch to 0.2 clamps to 0.27 and stores 0.
     */
    private void setScale(float scale) {
        float fit = getFitScale();
        scale = Math.max(fit, Math.min(getMaxScale(), scale));
        mScale = scale > fit ? scale : 0;
        if (mScale == 0) mOffsetX = mOffsetY = 0;
        mRootPane.invalidate();
    }

    public static float getPhotoManificationDefault() {
        return MAGNIFICATION_DEFAULT;
    }

    public static float getPhotoMagnification(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(KEY_MAGNIFICATION, MAGNIFICATION_DEFAULT);
    }

    public static void putPhotoMagnification(Context context, float ratio) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(KEY_MAGNIFICATION, ratio).apply();
    }

    public static String getPhotoMagnificationLabel(Context context) {
        // The setting as a percentage, e.g. 2.0 gives "200%" and 4.0 gives "400%".
        return Math.round(getPhotoMagnification(context) * 100) + "%";
    }

    public static boolean isFastDeleteEnable(Context context) {
        // Fast delete counts as on when it was never set.
        return context.getSharedPreferences(DELETE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_FAST_DELETE, true);
    }

    public static void setFastDeleteEnable(Context context, boolean enable) {
        context.getSharedPreferences(DELETE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FAST_DELETE, enable).apply();
    }

    /** 0 fits the photo in the page, 1 fills the page with it. */
    public static int getPhotoPrintMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PRINT_MODE, 0);
    }

    public static void setPhotoPrintMode(Context context, int mode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_PRINT_MODE, mode).apply();
    }

    public static String getPhotoPrintModeLabel(Context context) {
        // Any mode other than 0 is labelled as fill.
        return getPhotoPrintMode(context) == 0 ? "fit a page" : "fill a page";
    }

    private static final int PHOTO_PAGE_BUTTON_HEIGHT_DP = 56;

    /** The height of the photo page's bottom button bar. */
    public static int getPhotoPageButtonHeight() {
        // Converted with the system's display density, e.g. 56 dp at density 2.75 gives 154 px.
        return Math.round(PHOTO_PAGE_BUTTON_HEIGHT_DP
                * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        mBackgroundColor = mActivity.getResources().getColor(R.color.photo_background);
        // The thumbnail and rotation jobs post their results here, off the worker threads, before
        // they touch page state.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot());
        mPlayIcon = new ResourceTexture(mActivity, R.drawable.ic_gallery_play);
        mSelectionManager = new SelectionManager(mActivity, false);
        mMenuExecutor = new MenuExecutor(mActivity, mSelectionManager);
        // The casts require the page to be hosted by an EPhotoActivity.
        mButtonView = new PhotoPageButtonView((EPhotoActivity) mActivity, this, getPhotoPageButtonHeight());
        mRootPane.addComponent(mButtonView);
        mFaceFunctionMenu = new FaceFunctionListMenu((EPhotoActivity) mActivity, this);
        mRootPane.addComponent(mFaceFunctionMenu);
        mFaceTagMenu = new FaceTagListMenu((EPhotoActivity) mActivity, this);
        mRootPane.addComponent(mFaceTagMenu);
        mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector go on to report taps, scrolls and
                // flings in the same gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap();
                return true;
            }

            // From fit mode this jumps to the largest zoom, e.g. 2 screen pixels per photo pixel
            // by default; from any zoom it returns to fit.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // a double tap zooms to the largest zoom, and back
                setScale(mScale > 0 ? 0 : getMaxScale());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only while zoomed. The distances are how far the finger moved back, so
                // subtracting them moves the photo with the finger; render then clamps the result.
                if (mScale > 0) {
                    mOffsetX -= distanceX;
                    mOffsetY -= distanceY;
                    mRootPane.invalidate();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly horizontal fling in fit mode changes the item, and a left fling
                // (negative velocity) goes to the next one. switchTo ignores indices past either
                // end.
                if (mScale == 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
                    switchTo(mCurrentIndex + (velocityX < 0 ? 1 : -1));
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(mActivity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each scale step multiplies the current zoom, so consecutive pinch factors
                // compound; setScale keeps the result in range.
                setScale(getScale() * detector.getScaleFactor());
                return true;
            }
        });
        // smart brightness: the system brightness is where the page starts from
        mBrightnessControl = new AutoBrightnessControl(mActivity);
        AutoBrightnessControl.init(mActivity, mActivity.getIntent());

        String setPath = data.getString(KEY_MEDIA_SET_PATH);
        String itemPath = data.getString(KEY_MEDIA_ITEM_PATH);
        mMediaSet = setPath != null ? mActivity.getDataManager().getMediaSet(setPath) : null;
        if (mMediaSet != null) {
            int total = mMediaSet.getMediaItemCount();
            // Reads the set in batches of MEDIAITEM_BATCH_FETCH_COUNT. For example, with a batch
            // of 500 and 1234 items it reads 0–499, 500–999, then the last 234.
            for (int start = 0; start < total; start += MediaSet.MEDIAITEM_BATCH_FETCH_COUNT) {
                mItems.addAll(mMediaSet.getMediaItem(start,
                        Math.min(MediaSet.MEDIAITEM_BATCH_FETCH_COUNT, total - start)));
            }
        }
        int index = data.getInt(KEY_INDEX_HINT, 0);
        // An item path found in the list, compared as a string, takes priority over the hint.
        if (itemPath != null) {
            Path path = Path.fromString(itemPath);
            int found = -1;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getPath().toString().equals(itemPath)) {
                    found = i;
                    break;
                }
            }
            // When the set gave no items (no set, or an empty one), the item itself is loaded so
            // it can be shown on its own. found becomes 0 even when that load gives null, and
            // switchTo then ignores the out-of-range index on an empty list.
            if (found < 0 && mItems.isEmpty()) {
                MediaItem item = (MediaItem) mActivity.getDataManager().getMediaObject(path);
                if (item != null) mItems.add(item);
                found = 0;
            }
            // If the item isn't found in a non-empty set, the hint index stays.
            if (found >= 0) index = found;
        }
        switchTo(index);
    }

    private void switchTo(int index) {
        // Out-of-range indices are ignored, which is what stops flings at the first and last item.
        if (index < 0 || index >= mItems.size()) return;
        mCurrentIndex = index;
        mCurrentItem = mItems.get(index);
        mScale = mOffsetX = mOffsetY = 0;
        mSelectionManager.leaveSelectionMode();
        if (mLoadTask != null) mLoadTask.cancel();
        // A placeholder built from the item's own size keeps layout and the fit scale right before
        // the bitmap arrives.
        mContent = new TiledScreenNail(mCurrentItem.getWidth(), mCurrentItem.getHeight());
        mActivity.setTitle(mCurrentItem.getName());
        mActivity.invalidateOptionsMenu();
        mButtonView.update(mCurrentItem, mMediaSet != null ? mMediaSet.getPath().toString() : null);
        mRootPane.requestLayout();
        // The item is captured in a final local so the callback can tell whether it is still
        // current.
        final MediaItem item = mCurrentItem;
        mLoadTask = mActivity.getThreadPool().submit(new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                return item.requestImage(MediaItem.TYPE_THUMBNAIL).run(jc);
            }
        }, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(Future<Bitmap> future) {
                final Bitmap bitmap = future.get();
                // A failed or cancelled decode posts nothing and leaves the placeholder.
                if (bitmap == null || future.isCancelled()) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that lands after the user has moved on is dropped.
                        if (item != mCurrentItem) return;
                        mContent = new TiledScreenNail(bitmap);
                        mRootPane.invalidate();
                    }
                });
            }
        });
        mRootPane.invalidate();
    }

    public MediaItem getCurrentItem() {
        return mCurrentItem;
    }

    private void onSingleTap() {
        if (mCurrentItem == null) return;
        // The VR and wide-colour viewers come first, so a panorama video opens in the VR viewer
        // rather than the player. Only an item neither viewer takes is played as a video or
        // toggles the bars.
        if (openViewer(mCurrentItem)) return;
        if (mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
            playVideo(mCurrentItem);
            return;
        }
        mActionBarShown = !mActionBarShown;
        if (mActionBarShown) {
            mButtonView.show();
        } else {
            mButtonView.hide();
        }
        // The action bar can be absent, and then only the button bar is toggled.
        if (mActivity.getActionBar() != null) {
            if (mActionBarShown) {
                mActivity.getActionBar().show();
            } else {
                mActivity.getActionBar().hide();
            }
        }
    }

    /**
     * A panorama or 360° photo or video opens in its VR viewer, a wide-colour photo (on a
     * wide-colour screen) in WCGActivity; false for any other item.
     */
    private boolean openViewer(MediaItem item) {
        PanoramaUtils.PANORAMA_TYPE type = PanoramaUtils.PANORAMA_TYPE.NONE;
        // A local photo reports its own panorama type; other items stay at NONE unless they are
        // local videos.
        if (item instanceof LocalImage) {
            type = ((LocalImage) item).getPanoramaType();
        } else if (item instanceof LocalVideo) {
            // a video's type is the panorama scan's: reading its boxes takes too long for a tap
            Cursor cursor = PanoramaProviderHelper.query(mActivity.getContentResolver(), "_id=?",
                    new String[] {item.getPath().getSuffix()}, null);
            // The stored integer is used as an ordinal of PANORAMA_TYPE, so the enum's order must
            // match what the scan wrote. A video with no row stays at NONE.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        type = PanoramaUtils.PANORAMA_TYPE.values()[
                                cursor.getInt(cursor.getColumnIndex(PanoramaTable.PANORAMA_TYPE))];
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        Intent intent = new Intent().setData(item.getContentUri());
        // PANORAMA_VIDEO goes to the video VR viewer and every other supported type to the photo
        // viewer. The set path and index let the viewer page through the set, with -1 as the index
        // when there is no set.
        if (PanoramaUtils.isOpenInPanoramaViewerSupported(type)) {
            intent.setClass(mActivity, type == PanoramaUtils.PANORAMA_TYPE.PANORAMA_VIDEO
                    ? SimpleVrVideoActivity.class : SimpleVrPanoramaActivity.class)
                    .putExtra("launch-from-gallery", true)
                    .putExtra("is-panorama-type-panop", type == PanoramaUtils.PANORAMA_TYPE.PANORAMA)
                    .putExtra("media-set-path", mMediaSet != null ? mMediaSet.getPath().toString() : null)
                    .putExtra("media-item-index", mMediaSet != null ? mCurrentIndex : -1);
        } else if (item instanceof LocalImage && ((LocalImage) item).isWCG()
                && WideColorGamutUtils.isWCGScreen(mActivity)) {
            intent = new Intent(mActivity, WCGActivity.class).putExtra("uri", item.getContentUri());
        } else {
            return false;
        }
        mActivity.startActivity(intent);
        return true;
    }

    /** Prints the photo with the photo print setting: fit in the page, or fill it. */
    private void print(MediaItem item) {
        // printBitmap reads the image from its content URI. A missing file is logged and nothing
        // is printed.
        PrintHelper helper = new PrintHelper(mActivity);
        helper.setScaleMode(getPhotoPrintMode(mActivity) == 0
                ? PrintHelper.SCALE_MODE_FIT : PrintHelper.SCALE_MODE_FILL);
        try {
            helper.printBitmap(item.getName(), item.getContentUri());
        } catch (FileNotFoundException e) {
            Log.w(TAG, "cannot print " + item.getPath(), e);
        }
    }

    private void playVideo(MediaItem item) {
        // Opens the gallery's own movie screen by class name, not any app that handles
        // ACTION_VIEW, and passes the title and treat-up-as-back as extras.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(item.getPlayUri(), item.getMimeType())
                .setClassName(mActivity, GalleryMenu.MOVIE_ACTIVITY)
                .putExtra("treat-up-as-back", true)
                .putExtra("android.intent.extra.TITLE", item.getName());
        mActivity.startActivity(intent);
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // Edit video shows only for videos and print only for images. switchTo invalidates the
        // menu, so this runs again after each change of item.
        mActivity.getMenuInflater().inflate(R.menu.ephoto_photo, menu);
        menu.findItem(R.id.action_edit_video).setVisible(mCurrentItem != null
                && mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO);
        menu.findItem(R.id.action_print).setVisible(mCurrentItem != null
                && mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE);
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        // With no current item, no menu item is handled.
        if (mCurrentItem == null) return false;
        int id = item.getItemId();
        if (id == R.id.action_edit_video) {
            // the video editor returns the saved video; it stands in Movies/My creation
            Intent intent = new Intent(Intent.ACTION_EDIT)
                    .setDataAndType(mCurrentItem.getContentUri(), mCurrentItem.getMimeType())
                    .setClassName(mActivity, GalleryMenu.VIDEO_EDITOR_ACTIVITY);
            // The editor is started by class name, not chosen from the apps that handle
            // ACTION_EDIT.
            mActivity.startActivity(intent);
            return true;
        }
        if (id == R.id.action_edit_tags) {
            Intent intent = new Intent().setClassName(mActivity, GalleryMenu.TAG_EDITOR_ACTIVITY)
                    .putExtra("media-item-path", mCurrentItem.getPath().toString())
                    .putExtra("current-content-type", mCurrentItem.getMimeType());
            mActivity.startActivity(intent);
            return true;
        }
        if (id == R.id.action_print) {
            print(mCurrentItem);
            return true;
        }
        // Every other id runs through MenuExecutor on a one-item selection: the selection is
        // cleared, then holds only the current item's path.
        mSelectionManager.leaveSelectionMode();
        mSelectionManager.toggle(mCurrentItem.getPath());
        MenuExecutor.ProgressListener listener = new MenuExecutor.ProgressListener() {
            @Override
            public void onProgressComplete(int result) {
                mSelectionManager.leaveSelectionMode();
                if (result == MenuExecutor.EXECUTION_RESULT_SUCCESS) {
                    mItems.remove(mCurrentIndex);
                    if (mItems.isEmpty()) {
                        mActivity.getStateManager().finishState(PhotoPage.this);
                    } else {
                        switchTo(Math.min(mCurrentIndex, mItems.size() - 1));
                    }
                }
            }
        };
        // Without fast delete, delete goes through onMenuClicked like the other ids.
        if (id == R.id.action_delete && isFastDeleteEnable(mActivity)) {
            // fast delete: no confirmation
            mMenuExecutor.delete(listener);
            return true;
        }
        return mMenuExecutor.onMenuClicked(id, listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The root pane becomes the content again on each resume, and the title is set back to the
        // current item's name.
        setContentPane(mRootPane);
        if (mCurrentItem != null) mActivity.setTitle(mCurrentItem.getName());
        mBrightnessControl.start(mActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shows the action bar again, so a bar hidden by a tap here doesn't stay hidden on the
        // next screen.
        mBrightnessControl.stopNow();
        if (mActivity.getActionBar() != null) mActivity.getActionBar().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a thumbnail decode that is still running once the page is gone.
        if (mLoadTask != null) mLoadTask.cancel();
    }

    // The face menus (FaceFunctionListMenu, FaceTagListMenu) call these on the page they were
    // opened for; SinglePhotoPage passes them on.

    /** A tagged face (its contact id) opens the contact's actions, an untagged one (0) the tag menu. */
    public void onSingleTapOnFace(int targetX, int targetY, long face) {
        Log.d(TAG, "tap on face " + face + " at " + targetX + "," + targetY);
        // Any open face menu is closed before the new one is shown.
        cancelMenu();
        if (face > 0) {
            mFaceFunctionMenu.show(FaceUtils.getDisplayNameByContactID((android.app.Activity) mActivity, face),
                    targetX, targetY, face, face);
        } else {
            mFaceTagMenu.show(targetX, targetY);
        }
    }

    public void cancelMenu() {
        mFaceFunctionMenu.hide();
        mFaceTagMenu.hide();
        mRootPane.invalidate();
    }

    @Override
    public void _onCallFunctionTabClick(long contactId) {
        // Calls the contact's first phone number. With no number, nothing happens.
        cancelMenu();
        ArrayList<FaceUtils.SimpleContact> phones = FaceUtils.getPhoneCallInfos(mActivity.getEPhotoApplication(), contactId);
        if (phones != null && !phones.isEmpty()) FaceUtils.PhoneCall(mActivity, phones.get(0).getData());
    }

    @Override
    public void _onSendPhotoTabClick(long contactId) {
        cancelMenu();
        if (mCurrentItem == null) return;
        ArrayList<FaceUtils.SimpleContact> mails = FaceUtils.getMailInfos(mActivity.getEPhotoApplication(), contactId);
        ArrayList<FaceUtils.SimpleContact> phones = FaceUtils.getPhoneCallInfos(mActivity.getEPhotoApplication(), contactId);
        // Sends the photo by mail when the contact has an address, otherwise by message to the
        // first phone number, and does nothing when the contact has neither.
        if (mails != null && !mails.isEmpty()) {
            FaceUtils.SendMail((EPhotoActivity) mActivity, mails.get(0).getData(), mCurrentItem.getPath());
        } else if (phones != null && !phones.isEmpty()) {
            FaceUtils.SendMessage((EPhotoActivity) mActivity, phones.get(0).getData(), mCurrentItem.getPath());
        }
    }

    @Override
    public void _onSetContactTabClick(long contactId) {
        cancelMenu();
        if (mCurrentItem == null) return;
        // The chooser lists apps that take the image for a contact, and the read grant lets the
        // chosen app open the content URI.
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA)
                .setDataAndType(mCurrentItem.getContentUri(), mCurrentItem.getMimeType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "nothing takes " + mCurrentItem.getPath(), e);
        }
    }

    @Override
    public void _onMdoifyTabClick(long contactId) {
        // Replaces the function menu with the tag menu at the function menu's top-left corner.
        mFaceFunctionMenu.hide();
        mFaceTagMenu.show(mFaceFunctionMenu.bounds().left, mFaceFunctionMenu.bounds().top);
    }

    public void _onSelectPeopleClick() {
        // The people, tag-suggestion, burst and time-shift entries only close the face menus.
        cancelMenu();
    }

    public void _onTagPeople1Click(long RecommendId) {
        cancelMenu();
    }

    public void _onTagPeople2Click(long RecommendId) {
        cancelMenu();
    }

    public void _onTagPeople3Click(long RecommendId) {
        cancelMenu();
    }

    public void _onBurstClick() {
        cancelMenu();
    }

    public void _onTimeShiftClick() {
        cancelMenu();
    }

    // The bottom button bar (PhotoPageButtonView) calls these.

    public PhotoPageButtonView getButtonView() {
        return mButtonView;
    }

    @Override
    public void _onDetailClick() {
        // Opens nothing when no item is shown.
        if (mCurrentItem == null) return;
        // the details page: time, place (with its map), tags, file details
        mActivity.startActivity(new Intent(mActivity, InfoPageActivity.class)
                .putExtra(KEY_MEDIA_ITEM_PATH, mCurrentItem.getPath().toString())
                .putExtra("current-content-type", mCurrentItem.getMimeType()));
    }

    @Override
    public void _onEditClick() {
        if (mCurrentItem == null) return;
        // The user picks the editor from a chooser, and the read grant lets it open the content
        // URI. With no editor installed, the failure is only logged.
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setDataAndType(mCurrentItem.getContentUri(), mCurrentItem.getMimeType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no editor for " + mCurrentItem.getPath(), e);
        }
    }

    @Override
    public void _onBeautyEditClick() {
        // Beauty edit opens the same editor chooser as edit.
        _onEditClick();
    }

    @Override
    public void _onCWRotateClick() {
        // Rotates by 90 degrees on the thread pool. Afterwards, if the same item is still shown,
        // switchTo reloads it so the new orientation and size are read.
        if (mCurrentItem == null) return;
        final MediaItem item = mCurrentItem;
        mActivity.getThreadPool().submit(new Job<Void>() {
            @Override
            public Void run(JobContext jc) {
                item.rotate(90);
                return null;
            }
        }, new FutureListener<Void>() {
            @Override
            public void onFutureDone(Future<Void> future) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (item == mCurrentItem) switchTo(mCurrentIndex);
                    }
                });
            }
        });
    }

    @Override
    public void _onFavoriteClick() {
        // Favorite, comment and like only log the current item.
        Log.d(TAG, "favorite " + (mCurrentItem != null ? mCurrentItem.getPath() : null));
    }

    @Override
    public void _onCommentClick() {
        Log.d(TAG, "comment " + (mCurrentItem != null ? mCurrentItem.getPath() : null));
    }

    @Override
    public void _onLikeClick() {
        Log.d(TAG, "like " + (mCurrentItem != null ? mCurrentItem.getPath() : null));
    }

    @Override
    public void _onDownloadClick() {
        Log.d(TAG, "download " + (mCurrentItem != null ? mCurrentItem.getPath() : null));
        if (mCurrentItem == null) return;
        DownloadWebSource download = new DownloadWebSource(mActivity, this, true);
        // The download starts only when the network check passes.
        if (download.checkNetworkSettings()) {
            download.setCurrentPhoto(mCurrentItem);
            download.startDownload();
        }
    }
}
