/*
 * Keeps one edit/enhance album for each entry that ImageEnhanceProviderHelper returns. reload()
 * rebuilds the list only when the enhance table or the image media store has changed, and only
 * then bumps the version. Each entry maps to a path under ENHANCE_ALBUM_ITEM_PATH keyed by image
 * id, and an object already at that path is reused instead of recreated.
 */
package com.teltario.gallery.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.provider.ImageEnhanceProviderHelper;
import com.teltario.gallery.provider.ImageEnhanceTable;

import java.util.ArrayList;
import java.util.List;

public class LocalEditEnhanceSet extends MediaSet {

	private static final Uri[] mWatchUris = { ImageEnhanceTable.CONTENT_URI,
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI };

	private final ChangeNotifier mNotifier;
	private ArrayList<MediaSet> mAlbums;
	private final EPhotoApp mApplication;

	public LocalEditEnhanceSet(Path path, EPhotoApp application) {
		super(path, nextVersionNumber());
		mAlbums = new ArrayList<MediaSet>();
		mApplication = application;
		mNotifier = new ChangeNotifier(this, mWatchUris, application);
	}

	@Override
	public int getAlbumType() {
		return 1;
	}

	@Override
	public int getSubMediaSetCount(boolean albumShrinked) {
		// A shrunk view reports no sub-albums, even though mAlbums stays filled.
		if (albumShrinked) {
			return 0;
		} else {
			return mAlbums.size();
		}
	}

	@Override
	public MediaSet getSubMediaSet(int index) {
		return mAlbums.get(index);
	}
	
	@Override
	public String getName() {
		return null;
	}

	@Override
	public long reload() {
		if (mNotifier.isDirty()) {
			List<ImageEnhanceTable.Entry> imageEnhanceTable = ImageEnhanceProviderHelper.getAvailableMomentsEnhanceImageSurvey(mApplication, mApplication.getContentResolver(), false);
			// The list is rebuilt from scratch so that removed entries disappear; its order
			// follows the list the helper returns.
			mAlbums.clear();
			for (ImageEnhanceTable.Entry entry : imageEnhanceTable) {
				mAlbums.add(getMediaSet(entry));
			}
			mDataVersion = nextVersionNumber();
		}
		return mDataVersion;
	}

	private MediaSet getMediaSet(ImageEnhanceTable.Entry entry) {
		Path path = LocalEditEnhanceAlbum.ENHANCE_ALBUM_ITEM_PATH
				.getChild(entry.mLocalImage.getImageId());
		// A reused object keeps the entry data it was first built with, including its row-creation
		// timestamp.
		MediaObject object = path.getObject();
		if (object != null) {
			return (MediaSet) object;
		} else {
			return new LocalEditEnhanceAlbum(path, entry);
		}
	}
}
