/*
 * Wraps one edited or enhanced image from an ImageEnhanceTable entry as a single-item album that
 * can be placed among moment albums. Its event time is the entry's row-creation timestamp, while
 * its date taken comes from the image itself.
 */
package com.teltario.gallery.data;

import android.util.Log;

import com.teltario.gallery.provider.ImageEnhanceTable;

import java.util.ArrayList;

public class LocalEditEnhanceAlbum extends MediaSet {

	private static final String TAG = "LocalEditEnhanceAlbum";

	private ArrayList<MediaItem> mItems;
	private final long mRowCreatedTimestamp;

	public static final Path ENHANCE_ALBUM_ITEM_PATH = Path
			.fromString("/local/editenhance/album");

	public LocalEditEnhanceAlbum(Path path, ImageEnhanceTable.Entry entry) {
		super(path, nextVersionNumber());
		mItems = new ArrayList<MediaItem>();
		mItems.add(entry.mLocalImage);
		mRowCreatedTimestamp = entry.mRowCreatedTimestamp;
		// A non-positive timestamp is only logged. The album is still built, and getEventTime
		// returns the value unchanged.
		if (mRowCreatedTimestamp <= 0) {
			Log.w(TAG,
					"mRowCreatedTimestamp is invalid for EditEnhance, path:"
							+ path + ", data:"
							+ entry.mLocalImage.getFilePath());
		}

	}

	/**
	 * Returns the whole one-item list whatever the start and count are.
	 */
	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count) {
		return mItems;
	}
	
	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count,int sortMode) {
		return mItems;
	}

	@Override
	public int getMediaItemCount() {
		return mItems.size();
	}

	@Override
	public int getAlbumType() {
		return 0;
	}

	@Override
	public long reload() {
		return 0;
	}
	
	@Override
	public String getName() {
		return null;
	}

	@Override
	public long getDateTakenStart() {
		return mItems.get(0).getDisplayDateInMs();
	}
	
	@Override
	public long getEventTime() {
		// Since we always want to place it close to Original image in the Moment,
		// only use rowCreatedTimestamp which is the timestamp when we edit or enhance the image.
		return mRowCreatedTimestamp;
	}
}
