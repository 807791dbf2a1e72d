/*
 * Lets the user rearrange albums in a draggable list. Each resume submits a background job that
 * reloads the local album set, builds list items with lazy cover-loading jobs, orders them by the
 * saved album preference, and installs a new adapter on the UI thread. Each pause calls the
 * adapter's commit. The adapter list holds a top section built from checked albums, then a header,
 * then all albums, and the header's index is passed to the adapter. Covers are thumbnails scaled
 * to the cover width, given a backing color for videos, rotated, optionally badged and rounded.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EditAlbumsAdapter.AlbumsItem;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.LocalAlbumSet;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.ui.swipeablelistview.SwipeableListView;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;

public class EditAlbumsActivity extends BaseActivity {
    private DataManager dataManager;
    /**
     * Null until the first load job posts its result on the UI thread.
     */
    private EditAlbumsAdapter albumAdapter;

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.title_rearrange_albums_v2);
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_APP_THEMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The album data is read from the application's data manager.
        dataManager = ((EPhotoApp) getApplicationContext()).getDataManager();
        setContentView(R.layout.activity_edit_albums);
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause that comes before the first load has finished has no adapter to commit.
        if (albumAdapter != null) {
            albumAdapter.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final EPhotoApp application = (EPhotoApp) getApplicationContext();
        // A new load starts on every resume, so the list and adapter are rebuilt each time the
        // screen returns.
        application.getThreadPool().submit(new AlbumLoadTask());
    }

    private class AlbumLoadTask implements ThreadPool.Job<Void> {
        @Override
        public Void run(ThreadPool.JobContext sceneCallback) {
            final ArrayList<AlbumsItem> albumAdapterList = new ArrayList<>();
            final ArrayList<AlbumsItem> fromMediaSet = new ArrayList<>();
            EditAlbumsPreference albumOrder = new EditAlbumsPreference(EditAlbumsActivity.this);

            // Counts checked albums while the lists are built. After ordering it is reset to the
            // header's index in the adapter list.
            int recycledNumber = 0;

            final MediaObject topSet = ((EPhotoApp) getApplication())
                    .getDataManager().getMediaObject(LocalAlbumSet.getPathAll());
            // If the top set is not a LocalAlbumSet, an empty list with a zero count is shown.
            if (topSet instanceof LocalAlbumSet) {
                ((LocalAlbumSet) topSet).reload();
                ArrayList<MediaSet> mediaSets = new ArrayList<>();
                for (int i = 0; i < ((LocalAlbumSet) topSet).getSubMediaSetCount(); i++) {
                    mediaSets.add(((LocalAlbumSet) topSet).getSubMediaSet(i));
                }
                // The fixed system albums (camera, screenshots ...) come first, in their order.
                ArrayList<MediaSet> systemSets = EditAlbumsPreference.extractAndOrderSystem(mediaSets);

                // Counts unchecked albums from the mediaSets loop, which are placed directly after
                // the checked block in fromMediaSet.
                int systemAlbumNumInAllAlbum = 0;

                for (MediaSet mediaSet : systemSets) {
                    AlbumsItem entry = AlbumsItem.createAlbumItem(mediaSet, albumOrder);
                    entry.albumCoverLoader = createCoverJob(mediaSet);

                    Pair<Integer, Integer> nums = addToLists(entry, recycledNumber,
                            systemAlbumNumInAllAlbum, false, albumAdapterList, fromMediaSet);
                    recycledNumber = nums.first;
                    systemAlbumNumInAllAlbum = nums.second;
                }

                for (MediaSet mediaSet : mediaSets) {
                    AlbumsItem entry = AlbumsItem.createAlbumItem(mediaSet, albumOrder);
                    entry.albumCoverLoader = createCoverJob(mediaSet);

                    Pair<Integer, Integer> nums = addToLists(entry, recycledNumber,
                            systemAlbumNumInAllAlbum, true, albumAdapterList, fromMediaSet);
                    recycledNumber = nums.first;
                    systemAlbumNumInAllAlbum = nums.second;
                }

                // Both lists are rearranged in place to follow the saved preference before they
                // are joined.
                reorderByOrder(albumAdapterList, fromMediaSet, albumOrder);

                // The top section ends here, so its size is the header's index. For example, three
                // top items put the header at index 3 and the full album list from index 4.
                recycledNumber = albumAdapterList.size();
                albumAdapterList.add(AlbumsItem.createHeaderItem(getString(R.string.set_label_all_albums)));
                albumAdapterList.addAll(fromMediaSet);
            }

            final int finalRecycledNumber = recycledNumber;

            // The list view and adapter are created on the UI thread. The lists built above are
            // handed over and the job does not touch them again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SwipeableListView listView =
                            (SwipeableListView) findViewById(R.id.main_album_list);
                    albumAdapter = new EditAlbumsAdapter(EditAlbumsActivity.this, listView, albumAdapterList,
                            finalRecycledNumber);
                    listView.setAdapter(albumAdapter);
                    listView.setDragEnabled(true);
                    listView.setDragListener(new SwipeableListView.DragListener() {
                        @Override
                        public void onMove(int from, int to) {
                            // Each drop passes its source and target positions to the adapter.
                            albumAdapter.dragEnd(from, to);
                        }

                        @Override
                        public void onDragStart(int from) {
                        }
                    });
                }
            });

            return null;
        }

        /**
         * For each saved path in order, the matching top entry is moved to the next front slot of
         * the adapter list, or a hidden placeholder is inserted when no loaded album has that
         * path. The matching all-albums entry, if any, moves to the next front slot of
         * fromMediaSet. Entries whose path is not saved keep their relative order after the moved
         * ones. For example, a preference of [B, A] on a top list of [A, C, B] gives [B, A, C].
         */
        private void reorderByOrder(
                ArrayList<AlbumsItem> albumAdapterList,
                ArrayList<AlbumsItem> fromMediaSet,
                EditAlbumsPreference albumOrder) {
            int sizeOfRecycledAlbums = 0;
            int sizeOfNewAlbums = 0;
            for (String path : albumOrder.getAlbumsPreferenceList()) {
                int indexOfRecycledEntry = indexOfAlbum(albumAdapterList, path);
                AlbumsItem recycledEntry =
                        (indexOfRecycledEntry != -1) ? albumAdapterList.remove(indexOfRecycledEntry) :
                                AlbumsItem.createHiddenAlbumItem(path);
                albumAdapterList.add(sizeOfRecycledAlbums, recycledEntry);

                ++sizeOfRecycledAlbums;

                int indexOfNewEntry = indexOfAlbum(fromMediaSet, path);
                if (indexOfNewEntry != -1) {
                    AlbumsItem newEntry = fromMediaSet.remove(indexOfNewEntry);
                    fromMediaSet.add(sizeOfNewAlbums, newEntry);
                    ++sizeOfNewAlbums;
                }
            }
        }

        /**
         * Checked entries are inserted at the running checked count in fromMediaSet and also get a
         * copy in the top list. Unchecked entries from the mediaSets loop go right after the
         * checked block, and unchecked system entries are appended. Returns both updated counts.
         * For example, S1 checked, S2 unchecked, then M1 unchecked and M2 checked give
         * fromMediaSet [S1, M2, M1, S2] and top copies of S1 and M2.
         */
        private Pair<Integer, Integer> addToLists(AlbumsItem entry,
                                                  int recycledNumber,
                                                  int systemAlbumNumInAllAlbum, boolean isComesFromMediaSet,
                                                  ArrayList<AlbumsItem> albumAdapterList,
                                                  ArrayList<AlbumsItem> fromMediaSet) {
            if (entry.albumChecked) {
                fromMediaSet.add(recycledNumber, entry);
                ++recycledNumber;
                AlbumsItem copy = entry.createCopiedMainItem();
                albumAdapterList.add(copy);
            } else if (isComesFromMediaSet) {
                fromMediaSet.add(systemAlbumNumInAllAlbum + recycledNumber, entry);
                ++systemAlbumNumInAllAlbum;
            } else {
                fromMediaSet.add(entry);
            }
            return new Pair(recycledNumber, systemAlbumNumInAllAlbum);
        }

        /**
         * Returns a job rather than a drawable, so the cover loads only when something runs it.
         */
        private ThreadPool.Job<Drawable> createCoverJob(final MediaSet mediaSet) {
            return new ThreadPool.Job<Drawable>() {
                @Override
                public Drawable run(ThreadPool.JobContext callback) {
                    return loadCover(callback, mediaSet);
                }
            };
        }

        private Drawable loadCover(ThreadPool.JobContext callback, MediaSet mediaSet) {
            MediaItem details = mediaSet.getCoverMediaItem();

            // The thumbnail request runs synchronously inside the given job context, and an album
            // without a cover item yields no bitmap.
            Bitmap b = details == null ? null
                    : details
                    .requestImage(MediaItem.TYPE_MICROTHUMBNAIL)
                    .run(callback);
            // Past this check details is non-null, because a missing cover item also ends here
            // with a null result.
            if (b == null) {
                return null;
            }

            Resources res = getResources();
            int coverSize = res.getDimensionPixelSize(R.dimen.album_cover_size);
            int badgeSize = res.getDimensionPixelSize(R.dimen.album_cover_overlay_icon_size);
            res.getDimensionPixelSize(R.dimen.album_cover_overlay_icon_size_inside_circle);

            // Scales by width so the result is coverSize wide with its aspect ratio kept. For
            // example, a 240 px wide thumbnail with a 120 px cover size is scaled by 0.5.
            float scale = (float) coverSize / b.getWidth();
            b = BitmapUtils.scaleBitmap(b, scale, true);

            if (details.getMediaType() == MediaObject.MEDIA_TYPE_VIDEO) {
                b = withBackground(b);
            }

            int rotation = details.getRotation();
            if (rotation != 0) {
                // For 90 and 270 degrees the target rectangle swaps width and height, so a 120×90
                // bitmap rotated by 90 gives a 90×120 rectangle; 180 keeps the bitmap's size.
                Rect meetRect = rotation == 0 || rotation == 180
                        ? new Rect(0, 0, b.getWidth(), b.getHeight())
                        : new Rect(0, 0, b.getHeight(), b.getWidth());

                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);

                b = BitmapUtils.cropBitmap(meetRect, b, matrix, false);
            }

            // Badge: video folders, or image albums stored outside the primary storage root
            Bitmap iconBitmap = null;
            if (mediaSet.isAlbumType(134217728)) {
                iconBitmap = loadBitmapResource(R.drawable.gallery_indicator_videoplay);
            } else if (!mediaSet.isAlbumType(4)
                    && details.getMediaType() == MediaObject.MEDIA_TYPE_IMAGE) {
                MediaItem mediaItem = details;
                String filePath = mediaItem != null ? mediaItem.getFilePath() : null;
                if (!TextUtils.isEmpty(filePath) && !filePath.startsWith(MediaSetUtils.getSDRootPath())) {
                    iconBitmap = loadBitmapResource(R.drawable.gallery_indicator_sdcard);
                }
            }

            if (iconBitmap != null) {
                // The badge is drawn onto the cover bitmap itself, centered at badgeSize by
                // badgeSize.
                Canvas canvas = new Canvas(b);
                drawCentered(canvas, iconBitmap, badgeSize, badgeSize);
            }

            return toRoundedDrawable(b);
        }

        private Drawable toRoundedDrawable(Bitmap b) {
            // The corner radius comes from a dimension resource, and anti-aliasing smooths the
            // rounded edges.
            float radius = getResources().getDimensionPixelSize(R.dimen.album_cover_border_radius);
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), b);
            drawable.setCornerRadius(radius);
            drawable.setAntiAlias(true);
            return drawable;
        }

        private Bitmap loadBitmapResource(int resId) {
            final Drawable iconDrawable = ContextCompat.getDrawable(EditAlbumsActivity.this, resId);

            Bitmap bitmap = null;
            // Bitmap drawables are used as they are, and vector drawables are rasterized at their
            // intrinsic size. Any other drawable type yields null, which leaves the cover without
            // a badge.
            if (iconDrawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
            } else if (iconDrawable instanceof VectorDrawable) {
                int width = iconDrawable.getIntrinsicWidth();
                int height = iconDrawable.getIntrinsicHeight();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                iconDrawable.draw(canvas);
            }

            return bitmap;
        }

        private void drawCentered(Canvas canvas, Bitmap bitmap, int width, int height) {
            // Margins are clamped at zero, so an image larger than the canvas is drawn from the
            // top-left corner. For example, a 120 px canvas and a 40 px badge give left and top of
            // 40 and the rectangle (40, 40, 80, 80).
            int w = Math.max(canvas.getWidth() - width, 0);
            int h = Math.max(canvas.getHeight() - height, 0);
            int left = w / 2;
            int top = h / 2;
            canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * Returns the first index whose album path equals target, or -1 if there is none. Null
         * entries are skipped, and a null target never matches.
         */
        private int indexOfAlbum(ArrayList<AlbumsItem> albumEntryList, String target) {
            for (int i = 0; i < albumEntryList.size(); i++) {
                AlbumsItem albumEntry = albumEntryList.get(i);
                if (albumEntry == null || target == null) {
                    continue;
                }

                if (albumEntry.albumPath.equals(target)) {
                    return i;
                }
            }

            return -1;
        }

        private Bitmap withBackground(Bitmap bitmap) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setStyle(Paint.Style.FILL);
            TypedArray colors = obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
            // The fill uses the theme's primary text color, or black when it is not set, with its
            // alpha replaced below.
            int translucentAccentColor = colors.getColor(0, Color.BLACK);
            colors.recycle();
            // The dimension holds a fraction that is scaled to an alpha byte. For example, 0.5
            // gives (int) 127.5 = 127.
            int coverBackgroundAlpha = (int) (0xff * getResources().getFloat(
                    R.dimen.albumset_icon_cover_album_cover_background_alpha));
            paint.setColor(ColorUtils.setAlphaComponent(translucentAccentColor, coverBackgroundAlpha));

            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            // The original bitmap is drawn at full size over the filled rectangle, so the color
            // shows only through its transparent parts.
            drawCentered(canvas, bitmap, bitmap.getWidth(), bitmap.getHeight());
            return newBitmap;
        }
    }
}
