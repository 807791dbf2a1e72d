/*
 * Backs a ListView for picking and ordering albums. Rows before the header at mHeaderPos are
 * main-list entries, and new ones are inserted at the header's index. getView inflates one of
 * three layouts by item type, binds a ViewHolder, and loads missing album covers on the decoder
 * thread pool. A row tap calls toggleChecked, which flips the check, mirrors it to the other row
 * with the same path, and on a row's first selection inserts a copy before the header through
 * addItemToMainList. dragEnd reorders main-list rows, and commit hands the whole list to
 * EditAlbumsPreference to be saved.
 */
package com.teltario.gallery.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.BucketHelper;
import com.teltario.gallery.data.LocalAlbum;
import com.teltario.gallery.data.LocalAlbumSet;
import com.teltario.gallery.data.MediaSet;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumsAdapter extends ArrayAdapter<EditAlbumsAdapter.AlbumsItem>{

    public static final String TAG = "EditAlbumsAdapter";

    /**
     * This is the same list object handed to the ArrayAdapter constructor, so edits made through
     * it show up in getItem and getCount without calling add or remove on the adapter.
     */
    private List<AlbumsItem> mBucketEntryList = new ArrayList<AlbumsItem>();
    /**
     * Index of the header row; every row inserted by addItemToMainList goes at this index, which
     * pushes the header down by one.
     */
    private int mHeaderPos = 0;
    /**
     * Index of the last ITEM_TYPE_MAIN_LIST row at or before the header, or -1 if there is none;
     * getView hides that row's bottom divider.
     */
    private int mLastPositionOfItemTypeMain = 0;
    private ListView mListView = null;
    /**
     * While true, getView inflates a fresh view for each row instead of rebinding convertView;
     * notifyDirty sets it and clears it after the next global layout.
     */
    private boolean mIsDirty = false;

    /**
     * headerPosition must be a valid index into list, because setHeaderPosition reads the item at
     * that index straight away.
     */
    public EditAlbumsAdapter(Context context, ListView listView, List<AlbumsItem> list, int headerPosition) {
        super(context, 0, list);
        mListView = listView;
        mBucketEntryList = list;
        mHeaderPos = headerPosition;
        setHeaderPosition(mHeaderPos);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per AlbumsItem.ITEM_TYPE_* constant (0 to 3); getItemViewType returns
        // itemType unchanged, so each itemType must stay in that range for ListView recycling to
        // work.
        return 4;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        int type = getItemViewType(pos);
        ViewHolder viewHolder = null;
        View.OnClickListener onClickListener = null;
        final View contentView;

        // Header and hidden-album rows get no ViewHolder; only the two main row types are bound
        // through one below.
        if(mIsDirty || convertView == null) {
            if(type == AlbumsItem.ITEM_TYPE_HEADER) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.asusres_preference_category_material,
                        parent, false);
            } else if (AlbumsItem.ITEM_TYPE_HIDDEN_ALBUM == type) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_edit_albums_hidden,
                        parent, false);
            } else if(AlbumsItem.ITEM_TYPE_MAIN_LIST == type || AlbumsItem.ITEM_TYPE_MAIN_ALBUM == type) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_edit_albums_main,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.dividerTop = contentView.findViewById(R.id.divider_top);
                viewHolder.dividerBottom = contentView.findViewById(R.id.divider_bottom);
                viewHolder.checkBox = (CheckBox) contentView.findViewById(R.id.check_box);
                viewHolder.albumCover = (ImageView) contentView.findViewById(R.id.album_cover);
                viewHolder.albumTitle = (TextView) contentView.findViewById(R.id.album_title);
                viewHolder.dragIcon = (ImageView) contentView.findViewById(R.id.asus_commonui_drag_list_item_image);
                contentView.setTag(viewHolder);
            } else {
                // Any other itemType reuses convertView, which can be null when mIsDirty is false.
                contentView = convertView;
            }
        } else {
            contentView = convertView;
            // A recycled header view has no tag, so viewHolder is null here, but only main-type
            // rows read it.
            viewHolder = (ViewHolder) contentView.getTag();
        }

        // Captures pos, so the row view and its checkbox both toggle the item this view was last
        // bound to.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked(pos);
            }
        };

        final AlbumsItem albumEntry = getItem(pos);
        if (AlbumsItem.ITEM_TYPE_MAIN_LIST == type || AlbumsItem.ITEM_TYPE_MAIN_ALBUM == type) {
            contentView.setOnClickListener(onClickListener);
            // Top divider is hidden on the first row and on the row just after the header; for
            // example, with the header at 2, row 3 has no top divider.
            viewHolder.dividerTop.setVisibility( pos != 0 && mHeaderPos + 1 != pos ? View.VISIBLE : View.INVISIBLE);
            // Bottom divider is hidden on the last row and on the last main-list row; for example,
            // in [M0, M1, H2, A3, A4], rows 1 and 4 hide it.
            viewHolder.dividerBottom.setVisibility(mBucketEntryList.size() - 1 != pos && mLastPositionOfItemTypeMain != pos ? View.VISIBLE : View.INVISIBLE );
            viewHolder.checkBox.setOnClickListener(onClickListener);
            viewHolder.checkBox.setChecked(albumEntry.albumChecked);
            viewHolder.albumTitle.setText(albumEntry.albumTitle);
            // Only rows that have been copied into the main list show the drag handle, which
            // matches dragEnd accepting drags from ITEM_TYPE_MAIN_LIST alone.
            viewHolder.dragIcon.setVisibility(type == AlbumsItem.ITEM_TYPE_MAIN_LIST ? View.VISIBLE : View.GONE);
            if(null != albumEntry.albumCover) {
                viewHolder.albumCover.setImageDrawable(albumEntry.albumCover);
            } else {
                viewHolder.albumCover.setImageDrawable(getContext().getDrawable(R.drawable.asus_gallery_photoicon_default));
            }

            // load the bucket thumbnail in the background
            if (null == albumEntry.albumCover && null != albumEntry.albumCoverLoader) {
                // The callback runs after getView returns, so the holder is captured in a final
                // local.
                final ViewHolder finalViewHolder = viewHolder;
                EPhotoApp app = ((EPhotoApp)getContext().getApplicationContext());
                // The loader runs off the UI thread. Only the result is handed back, through the
                // FutureListener.
                app.getDecoderThreadPool().submit(albumEntry.albumCoverLoader, new FutureListener<Drawable>() {
                    @Override
                    public void onFutureDone(Future<Drawable> future) {
                        final Drawable coverDrawable = future.get();
                        // Posting to contentView moves the image update and the adapter
                        // notification back onto the UI thread.
                        contentView.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null result leaves the default photo icon in place, and
                                // albumCover stays null, so a later getView submits the loader
                                // again.
                                if(coverDrawable != null) {
                                    albumEntry.albumCover = coverDrawable;
                                    finalViewHolder.albumCover.setImageDrawable(coverDrawable);
                                    // Caching the drawable in albumEntry first means the rebind
                                    // triggered here takes the albumCover branch and does not
                                    // reload.
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
            }
        } else if(AlbumsItem.ITEM_TYPE_HEADER == type) {
            ((TextView)contentView.findViewById(android.R.id.title)).setText(albumEntry.headerTitle);
        }
        return contentView;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).itemType;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers and hidden-album rows are disabled, so only main-type rows respond to taps.
        return getItemViewType(position) == AlbumsItem.ITEM_TYPE_MAIN_LIST
                || getItemViewType(position) == AlbumsItem.ITEM_TYPE_MAIN_ALBUM ;
    }

    /**
     * Called when a drag finishes; positions index mBucketEntryList directly.
     */
    public void dragEnd(int dragPos, int dropPos) {
        AlbumsItem dragItem = mBucketEntryList.get(dragPos);
        AlbumsItem dropItem = mBucketEntryList.get(dropPos);
        // A move is accepted only when a main-list row is dropped onto a main-list or hidden-album
        // row.
        boolean isEnable = AlbumsItem.ITEM_TYPE_MAIN_LIST == dragItem.itemType
                && (AlbumsItem.ITEM_TYPE_MAIN_LIST == dropItem.itemType
                || AlbumsItem.ITEM_TYPE_HIDDEN_ALBUM == dropItem.itemType);

        if(isEnable) {
            // Removing before inserting means dropPos is read against the shortened list. For
            // example, moving index 0 to 2 in [a, b, c] gives [b, c, a].
            mBucketEntryList.remove(dragPos);
            mBucketEntryList.add(dropPos, dragItem);
            notifyDirty();
        } else {
            // A rejected drop still refreshes, so the dragged row is redrawn in its old place.
            notifyDataSetChanged();
        }
    }

    /**
     * Forces one full re-inflation of the visible rows after a structural change.
     */
    private void notifyDirty() {
        mIsDirty = true;
        notifyDataSetChanged();
        final ViewTreeObserver observer = mListView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on first call, so mIsDirty is cleared after exactly
                // one layout pass.
                observer.removeOnGlobalLayoutListener(this);
                mIsDirty = false;
            }
        });
    }

    private void setHeaderPosition(int pos) {
        mHeaderPos = pos;
        // Find last position of AlbumsItem.ITEM_TYPE_MAIN_LIST
        mLastPositionOfItemTypeMain = -1;
        // Scans backwards from the header and stops at the first ITEM_TYPE_MAIN_LIST row. A header
        // at 0 finds nothing and leaves -1.
        for(int pp = mHeaderPos; pp >= 0; pp--) {
            int tt = mBucketEntryList.get(pp).itemType;
            if(AlbumsItem.ITEM_TYPE_MAIN_LIST == tt) {
                mLastPositionOfItemTypeMain = pp;
                break;
            }
        }
    }

    /**
     * Inserts a main-list copy of the row at fromPos just before the header and animates the rows
     * below it into place.
     */
    public void addItemToMainList(final int fromPos) {
        final int positionTo = mHeaderPos;
        AlbumsItem item = getItem(fromPos);
        // createCopiedMainItem also marks the source row as added and checked, so a later toggle
        // on it skips this insertion.
        mBucketEntryList.add(positionTo, item.createCopiedMainItem());
        // Adding 1 before the scan makes the new copy the last main-list row. With the header at
        // 2, the copy lands at 2, the header moves to 3, and mLastPositionOfItemTypeMain becomes
        // 2.
        setHeaderPosition(mHeaderPos + 1);
        notifyDirty();

        final ViewTreeObserver observer = mListView.getViewTreeObserver();
        // A one-shot pre-draw hook runs after the new layout but before it is shown, so the rows
        // can be given a start offset.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                int firstVisiblePosition = mListView.getFirstVisiblePosition();

                for(int i = 0; i < mListView.getChildCount(); ++i) {
                    View child = mListView.getChildAt(i);
                    // Only rows after the inserted copy move; the copy itself appears in place.
                    if(firstVisiblePosition + i > positionTo) {
                        // Each such row starts one row height plus a divider higher, where it sat
                        // before the insert, then slides down to 0 over 150 ms.
                        child.setTranslationY(-(child.getHeight() + mListView.getDividerHeight() ));
                        child.animate().setDuration(150).translationY(0);
                    }
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });

    }

    /**
     * Writes the checked main-list rows in their current order; rows after the first header are
     * not saved.
     */
    public void commit() {
        EditAlbumsPreference.savePreferenceFromEditAlbums(getContext(), mBucketEntryList);
    }

    private void toggleChecked(int pos) {
        AlbumsItem albumEntry = mBucketEntryList.get(pos);
        // mBucketEntryList.get throws for an index out of range, so this check only catches a null
        // element.
        if(albumEntry == null) {
            Log.w(TAG, "toggleChecked, item not exist for: " + pos);
            return;
        }
        boolean checked = albumEntry.albumChecked;
        albumEntry.albumChecked = !checked;

        // Searched before any insertion, so the copy added below is never found here; the match is
        // the first other row with the same path.
        int anotherPosition = findAnotherPosition(albumEntry, pos);
        if(anotherPosition != -1) {
            mBucketEntryList.get(anotherPosition).albumChecked = !checked;
        }

        // A row not yet copied always ends checked, whatever it held before, because
        // createCopiedMainItem sets albumChecked to true.
        if(!albumEntry.albumAddedToMain){
            addItemToMainList(pos);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan for the first index other than exceptedPos whose albumPath equals the entry's;
     * rows with a null path never match, and -1 means no match.
     */
    private int findAnotherPosition(AlbumsItem albumEntry, int exceptedPos) {
        int pp = 0;
        for(AlbumsItem ai : mBucketEntryList) {
            if(pp == exceptedPos) {
                pp++;
                continue;
            }
            if(albumEntry.albumPath != null && ai.albumPath != null && albumEntry.albumPath.equals(ai.albumPath)) {
                return pp;
            }
            pp++;
        }
        return -1;
    }

    /**
     * Caches the child views of a main-type row, stored as the row view's tag.
     */
    private static class ViewHolder {
        View dividerTop;
        View dividerBottom;
        CheckBox checkBox;
        ImageView albumCover;
        TextView albumTitle;
        ImageView dragIcon;

    }

    /**
     * One list row; itemType selects which of the other fields are used.
     */
    public static class AlbumsItem {

        public int itemType;

        // ITEM_TYPE_HEADER
        public String headerTitle;

        // ITEM_TYPE_MAIN_LIST, ITEM_TYPE_HIDDEN_ALBUM, ITEM_TYPE_MAIN_ALBUM
        public String albumTitle;
        public String albumPath;
        public Drawable albumCover;
        /**
         * Job run on the decoder pool to produce albumCover; getView only submits it while
         * albumCover is null.
         */
        public ThreadPool.Job<Drawable> albumCoverLoader;
        public boolean albumChecked;
        public boolean albumAddedToMain;  // Whether a copy of this item has been added to the main list

        public static AlbumsItem createHeaderItem(String title) {
            AlbumsItem item = new AlbumsItem();
            item.itemType = ITEM_TYPE_HEADER;
            item.headerTitle = title;
            return item;
        }

        /**
         * Builds an album row from a bucket; its path is the bucket's child of
         * LocalAlbumSet.getPathAll(), and it starts checked only if the preference already lists
         * that path.
         */
        public static AlbumsItem createAlbumItem(BucketHelper.BucketEntry entry, EditAlbumsPreference preference, Resources resource) {
            AlbumsItem item = new AlbumsItem();
            item.itemType = ITEM_TYPE_MAIN_ALBUM;
            item.albumAddedToMain = false;
            item.albumChecked = preference.isInAlbumsPreference(entry.bucketId);
            item.albumPath = LocalAlbumSet.getPathAll().getChild(entry.bucketId).toString();
            item.albumCoverLoader = null;
            item.albumCover = null;
            item.albumTitle = LocalAlbum.getLocalizedName(resource, entry.bucketId, entry.bucketName);
            return item;
        }

        public static AlbumsItem createAlbumItem(MediaSet album, EditAlbumsPreference preference) {
            AlbumsItem item = new AlbumsItem();
            item.itemType = ITEM_TYPE_MAIN_ALBUM;
            item.albumAddedToMain = false;
            item.albumChecked = preference.isInAlbumsPreference(album);
            item.albumPath = album.getPath().toString();
            item.albumCoverLoader = null;
            item.albumCover = null;
            item.albumTitle = album.getName();
            return item;
        }

        /**
         * Hidden-album rows start checked and use the path string as their title.
         */
        public static AlbumsItem createHiddenAlbumItem(String albumPath) {
            AlbumsItem item = new AlbumsItem();
            item.itemType = ITEM_TYPE_HIDDEN_ALBUM;
            item.albumAddedToMain = false;
            item.albumChecked = true;
            item.albumPath = albumPath;
            item.albumCoverLoader = null;
            item.albumCover = null;
            item.albumTitle = albumPath;
            return item;
        }

        /**
         * Copies share albumCover and albumCoverLoader with the source row, and both rows share
         * one path, which is what findAnotherPosition matches on.
         */
        public AlbumsItem createCopiedMainItem() {
            this.albumAddedToMain = true;
            this.albumChecked = true;

            AlbumsItem item = new AlbumsItem();
            item.itemType = ITEM_TYPE_MAIN_LIST;
            item.albumAddedToMain = true;
            item.albumPath = this.albumPath;
            item.albumChecked = this.albumChecked;
            item.albumTitle = this.albumTitle;
            item.albumCover = this.albumCover;
            item.albumCoverLoader = this.albumCoverLoader;
            item.headerTitle = headerTitle;
            return item;
        }

        /**
         * Values double as ListView view types and must stay in 0 to 3, inside getViewTypeCount.
         */
        public static final int ITEM_TYPE_MAIN_LIST = 1;
        public static final int ITEM_TYPE_HIDDEN_ALBUM = 2;
        public static final int ITEM_TYPE_MAIN_ALBUM = 3;
        public static final int ITEM_TYPE_HEADER = 0;
    }
}
