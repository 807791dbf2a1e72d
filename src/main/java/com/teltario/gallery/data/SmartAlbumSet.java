package com.teltario.gallery.data;

import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.provider.SmartAlbumTable;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.gallery.settings.SettingUtils;

import java.util.ArrayList;

/**
 * The people album set, the cluster set of the people kind ("/cluster/{base}/people"): one
 * SmartAlbum ("/smart/album/LABEL") a person, for the present labels whose faces stand in more
 * than two images, the most images first. It reloads when the people tables change, and when
 * asked to after a merge or a clustering run (requestReload).
 */
public class SmartAlbumSet extends MediaSet {
    private static final String TAG = "SmartAlbumSet";

    private final EPhotoApp mApplication;
    private final ChangeNotifier mNotifier;
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    private boolean mReloadRequested;

    public SmartAlbumSet(Path path, EPhotoApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mNotifier = new ChangeNotifier(this, new Uri[] {SmartAlbumTable.CONTENT_URI, SmartLabelTable.CONTENT_URI},
                application);
    }

    /** Its icon in the virtual album row (VirtualAlbumScrollAdapter). */
    @Override
    public int getAlbumIconImageResource() {
        return R.drawable.virtual_album_people;
    }

    @Override
    public String getName() {
        return mApplication.getResources().getString(R.string.people_album);
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount(boolean selectable) {
        return mAlbums.size();
    }

    /**
     * The people albums of the given paths (all of them for null) reload at the next reload(),
     * which also lists the people again.
     */
    public synchronized void requestReload(ArrayList<Path> paths) {
        mReloadRequested = true;
        for (MediaSet album : mAlbums) {
            if (album instanceof SmartAlbum && (paths == null || paths.contains(album.getPath()))) {
                ((SmartAlbum) album).forceReload();
            }
        }
        notifyContentChanged();
    }

    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty() || mReloadRequested) {
            mReloadRequested = false;
            ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
            DataManager dataManager = mApplication.getDataManager();
            Cursor cursor = SmartLabelProviderHelper.querySortedPresentLabels(mApplication.getContentResolver(),
                    SettingUtils.isRawFileDisplay(mApplication.getAndroidContext()));
            try {
                while (cursor != null && cursor.moveToNext()) {
                    int label = cursor.getInt(cursor.getColumnIndex(SmartLabelTable.PRESENT_LABEL));
                    MediaSet album = dataManager.getMediaSet(SmartSource.ALBUM_PATH.getChild(label));
                    if (album != null) {
                        album.reload();
                        albums.add(album);
                    }
                }
            } finally {
                Utils.closeSilently(cursor);
            }
            mAlbums = albums;
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
}
