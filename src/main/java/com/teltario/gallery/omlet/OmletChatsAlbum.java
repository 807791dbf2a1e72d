package com.teltario.gallery.omlet;

import android.database.Cursor;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.ChangeNotifier;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;

import java.util.ArrayList;
import java.util.List;

/** The pictures, GIFs and videos posted in one Omlet feed (a chat), newest first. */
public class OmletChatsAlbum extends OmletAlbum {

    /** The objects that are media and have a blob to show. */
    static final String MEDIA_SELECTION =
            "( type = 'picture' OR type = 'animated_gif' OR type = 'video' ) AND "
            + "( thumbnailHash IS NOT NULL OR GifHash IS NOT NULL OR FileHash IS NOT NULL )";

    public OmletChatsAlbum(Path path, EPhotoApp application, OmletAlbumEntry entry) {
        super(path, application, entry);
        mNotifiers = new ChangeNotifier[] {
                new ChangeNotifier(this, OmletAPI.OBJECT_URI, application)
        };
    }

    /**
     * The people who posted in this chat (row 0, in the order of the first post each made when
     * the items are grouped by sender) and how many items each posted (row 1).
     */
    public int[][] getContactIDsAndPublishNums() {
        ArrayList<MediaItem> items = getMediaItem(0, getMediaItemCount(), 26);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<Integer> nums = new ArrayList<Integer>();
        for (MediaItem item : items) {
            int sender = (int) item.getSenderId();
            int last = ids.size() - 1;
            if (last >= 0 && ids.get(last) == sender) {
                nums.set(last, nums.get(last) + 1);
            } else {
                ids.add(sender);
                nums.add(1);
            }
        }
        int[][] result = new int[2][ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[0][i] = ids.get(i);
            result[1][i] = nums.get(i);
        }
        return result;
    }

    protected String getSelection() {
        return "FeedId = ? AND " + MEDIA_SELECTION;
    }

    /** The values of the selection's parameters. */
    protected List<String> getSelectionArgs() {
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(mData.id));
        return args;
    }

    /** One page of 64 objects posted before the timestamp. */
    @Override
    protected Cursor getCursor(long beforeTimestamp) {
        List<String> args = getSelectionArgs();
        args.add(String.valueOf(beforeTimestamp));
        return mResolver.query(OmletAPI.OBJECT_URI, OMLET_PHOTO_PROJECTION,
                getSelection() + " AND serverTimestamp < ?", args.toArray(new String[args.size()]),
                "serverTimestamp DESC LIMIT 64");
    }

    @Override
    protected Cursor getMediaItemDefaultCursor() {
        List<String> args = getSelectionArgs();
        return mResolver.query(OmletAPI.OBJECT_URI, OMLET_PHOTO_PROJECTION, getSelection(),
                args.toArray(new String[args.size()]), "serverTimestamp DESC");
    }

    /** Adds the items of count rows from the cursor's row on; the cursor stops at the next row. */
    @Override
    protected void cursorToObjects(Cursor cursor, ArrayList<MediaItem> list, int start, int count) {
        DataManager dataManager = mApplication.getDataManager();
        for (int i = 0; i < count; ++i) {
            OmletPhotoEntry entry = cursorToObject(cursor, mResolver, mData.isReadOnly);
            list.add(loadOrUpdateItem(OmletItem.ITEM_PATH.getChild(entry.id), entry, dataManager,
                    mApplication));
            if (!cursor.moveToNext()) break;
        }
    }
}
