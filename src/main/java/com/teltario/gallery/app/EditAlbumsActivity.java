package com.teltario.gallery.app;

import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumAdapter.AlbumEntry;
import com.teltario.gallery.ui.swipeablelistview.SwipeableListView;
import com.teltario.gallery.util.SceneLoader;

import common.BitmapUtils;
import data.DataManager;
import data.MediaDetails;
import data.MediaItem;
import data.MediaObject;
import data.MediaPath;
import data.MediaSet;
import data.MediaSetInfo;
import data.SystemAlbumSet;
import utils.BucketUtils;
import utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Screen for rearranging albums by dragging.
 */
public class EditAlbumsActivity extends ThemedActivity {
    private DataManager dataManager;
    private AlbumAdapter albumAdapter;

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
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This manager is only checked for readiness. The album data itself is read from the
        // application's data manager.
        dataManager = new DataManager(null, new Uri[]{
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI},
                (GalleryApp) getApplicationContext());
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

        // The adapter exists only after the first load has finished.
        if (albumAdapter != null) {
            albumAdapter.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final GalleryApp application = (GalleryApp) getApplicationContext();
        // Every resume reloads the albums off the main thread and replaces the adapter.
        application.getThreadPool().submit(new AlbumLoadTask());
    }

    private class AlbumLoadTask implements SceneLoader.ThreadPoolJob<Void> {
        @Override
        public Void run(SceneLoader.SceneCallback sceneCallback) {
            DataManager manager = dataManager;
            // If the manager is not ready, nothing is posted and the list keeps its current
            // content.
            if (!manager.isReady()) {
                return null;
            }

            final ArrayList<AlbumEntry> albumAdapterList = new ArrayList<>();
            final ArrayList<AlbumEntry> fromMediaSet = new ArrayList<>();
            AlbumOrder albumOrder = new AlbumOrder(EditAlbumsActivity.this);

            // Counts the recycled entries kept at the front of fromMediaSet. It is later reused as
            // the index of the "All albums" label.
            int recycledNumber = 0;

            final MediaObject topSet = ((GalleryApp) getApplication())
                    .getDataManager().getMediaObject(MediaPath.fromString("/local/all/systems"));
            // If the top set is not a SystemAlbumSet, an empty list with a zero count is shown.
            if (topSet instanceof SystemAlbumSet) {
                ((SystemAlbumSet) topSet).reload();
                MediaSetInfo.SetInfo[] setInfos = ((SystemAlbumSet) topSet).getSetInfos();
                ArrayList<MediaSet> mediaSets = ((SystemAlbumSet) topSet).getMediaSets();

                int systemAlbumNumInAllAlbum = 0;

                for (MediaSetInfo.SetInfo setInfo : setInfos) {
                    AlbumEntry entry = AlbumEntry
                            .fromSystemSet(setInfo, albumOrder, getResources());
                    MediaObject setOrPath = ((GalleryApp) getApplication())
                            .getDataManager().findMediaObject(entry.path);
                    if (setOrPath instanceof MediaSet) {
                        MediaSet mediaSet = (MediaSet) setOrPath;
                        entry.coverJob = createCoverJob(mediaSet);
                    }

                    Pair<Integer, Integer> nums = addToLists(entry, recycledNumber,
                            systemAlbumNumInAllAlbum, false, albumAdapterList, fromMediaSet);
                    recycledNumber = nums.first;
                    systemAlbumNumInAllAlbum = nums.second;
                }

                for (MediaSet mediaSet : mediaSets) {
                    AlbumEntry entry = AlbumEntry.fromMediaSet(mediaSet, albumOrder);
                    entry.coverJob = createCoverJob(mediaSet);

                    Pair<Integer, Integer> nums = addToLists(entry, recycledNumber,
                            systemAlbumNumInAllAlbum, true, albumAdapterList, fromMediaSet);
                    recycledNumber = nums.first;
                    systemAlbumNumInAllAlbum = nums.second;
                }

                // The final list is the ordered first section, then the "All albums" label, then
                // fromMediaSet. For example, 3 first-section entries put the label at index 3.
                reorderByOrder(albumAdapterList, fromMediaSet, albumOrder);

                recycledNumber = albumAdapterList.size();
                albumAdapterList.add(AlbumEntry.fromLabel(getString(R.string.set_label_all_albums)));
                albumAdapterList.addAll(fromMediaSet);
            }

            final int finalRecycledNumber = recycledNumber;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SwipeableListView listView =
                            (SwipeableListView) findViewById(R.id.main_album_list);
                    albumAdapter = new AlbumAdapter(EditAlbumsActivity.this, listView, albumAdapterList,
                            finalRecycledNumber);
                    listView.setAdapter(albumAdapter);
                    listView.setDragEnabled(true);
                    listView.setDragListener(new SwipeableListView.DragListener() {
                        @Override
                        public void onMove(int from, int to) {
                            albumAdapter.move(from, to);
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
         * Moves each path from the saved order to the front of both lists, keeping that order. A
         * path missing from albumAdapterList gets a new entry. For example, order [B, A] applied
         * to [A, C] gives [B, A, C]. Entries not named in the order keep their relative order
         * after the moved ones.
         */
        private void reorderByOrder(
                ArrayList<AlbumEntry> albumAdapterList,
                ArrayList<AlbumEntry> fromMediaSet,
                AlbumOrder albumOrder) {
            int sizeOfRecycledAlbums = 0;
            int sizeOfNewAlbums = 0;
            for (String path : albumOrder.getOrder()) {
                int indexOfRecycledEntry = indexOfAlbum(albumAdapterList, path);
                AlbumEntry recycledEntry =
                        (indexOfRecycledEntry != -1) ? albumAdapterList.remove(indexOfRecycledEntry) :
                                AlbumEntry.fromPath(path);
                albumAdapterList.add(sizeOfRecycledAlbums, recycledEntry);

                ++sizeOfRecycledAlbums;

                int indexOfNewEntry = indexOfAlbum(fromMediaSet, path);
                if (indexOfNewEntry != -1) {
                    AlbumEntry newEntry = fromMediaSet.remove(indexOfNewEntry);
                    fromMediaSet.add(sizeOfNewAlbums, newEntry);
                    ++sizeOfNewAlbums;
                }
            }
        }

        /**
         * Keeps fromMediaSet ordered as recycled entries, then non-recycled media-set entries,
         * then system-set entries. For example, system S1 followed by media M1 and M2 gives [M1,
         * M2, S1]. Returns the updated recycled and media-set counts, in that order.
         */
        private Pair<Integer, Integer> addToLists(AlbumEntry entry,
                                                  int recycledNumber,
                                                  int systemAlbumNumInAllAlbum, boolean isComesFromMediaSet,
                                                  ArrayList<AlbumEntry> albumAdapterList,
                                                  ArrayList<AlbumEntry> fromMediaSet) {
            if (entry.recycled) {
                fromMediaSet.add(recycledNumber, entry);
                ++recycledNumber;
                // The first section gets its own copy, so setting its view type leaves the entry
                // in fromMediaSet unchanged.
                AlbumEntry copy = entry.copy();
                copy.viewType = 1;
                albumAdapterList.add(copy);
            } else if (isComesFromMediaSet) {
                fromMediaSet.add(systemAlbumNumInAllAlbum + recycledNumber, entry);
                ++systemAlbumNumInAllAlbum;
            } else {
                fromMediaSet.add(entry);
            }
            return new Pair(recycledNumber, systemAlbumNumInAllAlbum);
        }

        private SceneLoader.ThreadPoolJob<Drawable> createCoverJob(final MediaSet mediaSet) {
            return new SceneLoader.ThreadPoolJob<Drawable>() {
                @Override
                public Drawable run(SceneLoader.SceneCallback callback) {
                    return loadCover(callback, mediaSet);
                }
            };
        }

        /**
         * Builds a rounded cover scaled to the cover width, rotated and optionally badged. Returns
         * null when the set has no details or no image.
         */
        private Drawable loadCover(SceneLoader.SceneCallback callback, MediaSet mediaSet) {
            MediaDetails details = mediaSet.getDetails();

            Bitmap b = details == null ? null
                    : (Bitmap) details
                    .requestImage(17)
                    .run(callback);
            if (b == null) {
                return null;
            }

            Resources res = getResources();
            int coverSize = res.getDimensionPixelSize(R.dimen.album_cover_size);
            int badgeSize = res.getDimensionPixelSize(R.dimen.album_cover_overlay_icon_size);
            res.getDimensionPixelSize(R.dimen.album_cover_overlay_icon_size_inside_circle);

            // Scales the width to the cover size, e.g. a 512 px wide image with a 256 px cover
            // gives 0.5.
            float scale = (float) coverSize / b.getWidth();
            b = BitmapUtils.scaleBitmap(b, scale, true);

            if (details.getMediaType() == 3) {
                b = withBackground(b);
            }

            int rotation = details.getRotation();
            if (rotation != 0) {
                // A rotation of 90 or 270 swaps width and height for the target rect; 180 keeps
                // them.
                Rect meetRect = rotation == 0 || rotation == 180
                        ? new Rect(0, 0, b.getWidth(), b.getHeight())
                        : new Rect(0, 0, b.getHeight(), b.getWidth());

                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);

                b = BitmapUtils.transformBitmap(meetRect, b, matrix, false);
            }

            // Badge: video folders, or image albums stored outside the primary storage root
            Bitmap iconBitmap = null;
            if (mediaSet.hasFlags(134217728)) {
                iconBitmap = loadBitmapResource(R.drawable.gallery_indicator_videoplay);
            } else if (!mediaSet.hasFlags(4)
                    && details.getMediaType() == 0) {
                MediaItem mediaItem = details.getMediaItem();
                String filePath = mediaItem != null ? mediaItem.getFilePath() : null;
                if (!TextUtils.isEmpty(filePath) && !filePath.startsWith(BucketUtils.getSdcardRoot())) {
                    iconBitmap = loadBitmapResource(R.drawable.gallery_indicator_sdcard);
                }
            }

            // The badge is drawn at badgeSize square in the center of the cover.
            if (iconBitmap != null) {
                Canvas canvas = new Canvas(b);
                drawCentered(canvas, iconBitmap, badgeSize, badgeSize);
            }

            return toRoundedDrawable(b);
        }

        private Drawable toRoundedDrawable(Bitmap b) {
            float radius = getResources().getDimensionPixelSize(R.dimen.album_cover_border_radius);
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), b);
            drawable.setCornerRadius(radius);
            drawable.e(true);
            return drawable;
        }

        /**
         * Returns null for drawables that are neither bitmap nor vector, in which case no badge is
         * drawn. Vectors are rendered at their intrinsic size.
         */
        private Bitmap loadBitmapResource(int resId) {
            final Drawable iconDrawable = ContextCompat.getDrawable(EditAlbumsActivity.this, resId);

            Bitmap bitmap = null;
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

        /**
         * Scales the bitmap into a width by height rect centered on the canvas, e.g. a 48 px badge
         * on a 200 px canvas starts at 76. A rect larger than the canvas is pinned to the top-left
         * corner.
         */
        private void drawCentered(Canvas canvas, Bitmap bitmap, int width, int height) {
            int w = Math.max(canvas.getWidth() - width, 0);
            int h = Math.max(canvas.getHeight() - height, 0);
            int left = w / 2;
            int top = h / 2;
            canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height),
                    new Paint(Paint.FLAG_ANTI_ALIAS | Paint.FLAG_DITHER | Paint.FLAG_FILTER_BITMAP));
        }

        /**
         * Returns the first entry whose path equals the target exactly. Null entries are skipped,
         * and a null target always yields -1.
         */
        private int indexOfAlbum(ArrayList<AlbumEntry> albumEntryList, String target) {
            for (int i = 0; i < albumEntryList.size(); i++) {
                AlbumEntry albumEntry = albumEntryList.get(i);
                if (albumEntry == null || target == null) {
                    continue;
                }

                if (albumEntry.path.equals(target)) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Returns a new bitmap of the same size: a tinted fill with the original drawn over it.
         * The input bitmap is not modified.
         */
        private Bitmap withBackground(Bitmap bitmap) {
            Paint paint = new Paint(Paint.FLAG_ANTI_ALIAS | Paint.FLAG_DITHER | Paint.FLAG_FILTER_BITMAP);
            paint.setStyle(Paint.Style.FILL);
            int translucentAccentColor =
                    ThemeUtils.resolveColor(EditAlbumsActivity.this, android.R.attr.textColorPrimary);
            // The dimension is a fraction of full alpha, e.g. 0.2 gives (int)(255 × 0.2) = 51.
            int coverBackgroundAlpha = (int) (0xff * ThemeUtils.getDimensionFloat(
                    EditAlbumsActivity.this, R.dimen.albumset_icon_cover_album_cover_background_alpha));
            paint.setColor(ColorUtils.setAlphaComponent(translucentAccentColor, coverBackgroundAlpha));

            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            drawCentered(canvas, bitmap, bitmap.getWidth(), bitmap.getHeight());
            return newBitmap;
        }
    }
}
