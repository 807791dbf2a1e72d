package com.teltario.gallery.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.ui.MenuExecutor;
import com.teltario.gallery.ui.SelectionManager;
import com.teltario.gallery.ui.SynchronizedHandler;
import com.teltario.gallery.ui.TiledScreenNail;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.ArrayList;

/**
 * One photo or video of an album, full screen. A fling moves to the next or previous item; a
 * tap on a video plays it in MovieActivity, on a photo it shows or hides the action bar.
 */
public class PhotoPage extends ActivityState {
    private static final String TAG = "PhotoPage";

    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    public static final String KEY_INDEX_HINT = "index-hint";

    private static final String PREFS = "photo_page_setting";
    private static final String KEY_MAGNIFICATION = "photo_magnification";
    private static final String KEY_FAST_DELETE = "fastdelete_support_pref";
    /** The settings screens keep fast delete (default on) in this file. */
    private static final String DELETE_PREFS = "delete_sharepref";
    private static final String KEY_PRINT_MODE = "photo_print_mode";
    private static final float MAGNIFICATION_DEFAULT = 2f;

    private MediaSet mMediaSet;
    private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private int mCurrentIndex;
    private MediaItem mCurrentItem;
    private TiledScreenNail mContent;
    private Future<Bitmap> mLoadTask;
    private ResourceTexture mPlayIcon;
    private Handler mHandler;
    private GestureDetector mGestureDetector;
    private SelectionManager mSelectionManager;
    private MenuExecutor mMenuExecutor;
    private boolean mActionBarShown = true;
    private int mBackgroundColor;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void render(GLCanvas canvas) {
            canvas.fillRect(0, 0, getWidth(), getHeight(), mBackgroundColor);
            TiledScreenNail content = mContent;
            if (content != null) {
                int bw = content.getWidth();
                int bh = content.getHeight();
                float scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
                int w = Math.round(bw * scale);
                int h = Math.round(bh * scale);
                content.draw(canvas, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
            }
            if (mCurrentItem != null && mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
                int s = Math.min(getWidth(), getHeight()) / 5;
                mPlayIcon.draw(canvas, (getWidth() - s) / 2, (getHeight() - s) / 2, s, s);
            }
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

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
        return Math.round(getPhotoMagnification(context) * 100) + "%";
    }

    public static boolean isFastDeleteEnable(Context context) {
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
        return getPhotoPrintMode(context) == 0 ? "fit a page" : "fill a page";
    }

    private static final int PHOTO_PAGE_BUTTON_HEIGHT_DP = 56;

    /** The height of the photo page's bottom button bar. */
    public static int getPhotoPageButtonHeight() {
        return Math.round(PHOTO_PAGE_BUTTON_HEIGHT_DP
                * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        mBackgroundColor = mActivity.getResources().getColor(R.color.photo_background);
        mHandler = new SynchronizedHandler(mActivity.getGLRoot());
        mPlayIcon = new ResourceTexture(mActivity, R.drawable.ic_gallery_play);
        mSelectionManager = new SelectionManager(mActivity, false);
        mMenuExecutor = new MenuExecutor(mActivity, mSelectionManager);
        mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    switchTo(mCurrentIndex + (velocityX < 0 ? 1 : -1));
                }
                return true;
            }
        });

        String setPath = data.getString(KEY_MEDIA_SET_PATH);
        String itemPath = data.getString(KEY_MEDIA_ITEM_PATH);
        mMediaSet = setPath != null ? mActivity.getDataManager().getMediaSet(setPath) : null;
        if (mMediaSet != null) {
            int total = mMediaSet.getMediaItemCount();
            for (int start = 0; start < total; start += MediaSet.MEDIAITEM_BATCH_FETCH_COUNT) {
                mItems.addAll(mMediaSet.getMediaItem(start,
                        Math.min(MediaSet.MEDIAITEM_BATCH_FETCH_COUNT, total - start)));
            }
        }
        int index = data.getInt(KEY_INDEX_HINT, 0);
        if (itemPath != null) {
            Path path = Path.fromString(itemPath);
            int found = -1;
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getPath().toString().equals(itemPath)) {
                    found = i;
                    break;
                }
            }
            if (found < 0 && mItems.isEmpty()) {
                MediaItem item = (MediaItem) mActivity.getDataManager().getMediaObject(path);
                if (item != null) mItems.add(item);
                found = 0;
            }
            if (found >= 0) index = found;
        }
        switchTo(index);
    }

    private void switchTo(int index) {
        if (index < 0 || index >= mItems.size()) return;
        mCurrentIndex = index;
        mCurrentItem = mItems.get(index);
        mSelectionManager.leaveSelectionMode();
        if (mLoadTask != null) mLoadTask.cancel();
        mContent = new TiledScreenNail(mCurrentItem.getWidth(), mCurrentItem.getHeight());
        mActivity.setTitle(mCurrentItem.getName());
        mActivity.invalidateOptionsMenu();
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
                if (bitmap == null || future.isCancelled()) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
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

    public boolean isContentLoaded() {
        return mContent != null && !mContent.isShowingPlaceholder();
    }

    private void onSingleTap() {
        if (mCurrentItem == null) return;
        if (mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
            playVideo(mCurrentItem);
            return;
        }
        mActionBarShown = !mActionBarShown;
        if (mActivity.getActionBar() != null) {
            if (mActionBarShown) {
                mActivity.getActionBar().show();
            } else {
                mActivity.getActionBar().hide();
            }
        }
    }

    private void playVideo(MediaItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(item.getPlayUri(), item.getMimeType())
                .setClassName(mActivity, GalleryMenu.MOVIE_ACTIVITY)
                .putExtra("treat-up-as-back", true)
                .putExtra("android.intent.extra.TITLE", item.getName());
        mActivity.startActivity(intent);
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.ephoto_photo, menu);
        menu.findItem(R.id.action_edit_video).setVisible(mCurrentItem != null
                && mCurrentItem.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO);
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        if (mCurrentItem == null) return false;
        int id = item.getItemId();
        if (id == R.id.action_edit_video) {
            // the video editor returns the saved video; it stands in Movies/My creation
            Intent intent = new Intent(Intent.ACTION_EDIT)
                    .setDataAndType(mCurrentItem.getContentUri(), mCurrentItem.getMimeType())
                    .setClassName(mActivity, GalleryMenu.VIDEO_EDITOR_ACTIVITY);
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
        mSelectionManager.leaveSelectionMode();
        mSelectionManager.toggle(mCurrentItem.getPath());
        return mMenuExecutor.onMenuClicked(id, new MenuExecutor.ProgressListener() {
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
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(mRootPane);
        if (mCurrentItem != null) mActivity.setTitle(mCurrentItem.getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mActivity.getActionBar() != null) mActivity.getActionBar().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadTask != null) mLoadTask.cancel();
    }

    // The face menus (FaceFunctionListMenu, FaceTagListMenu) call these on the page they were
    // opened for; SinglePhotoPage passes them on.

    public void onSingleTapOnFace(int targetX, int targetY, long face) {
        Log.d(TAG, "tap on face " + face + " at " + targetX + "," + targetY);
    }

    public void cancelMenu() {
        mRootPane.invalidate();
    }

    public void _onSelectPeopleClick() {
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
}
