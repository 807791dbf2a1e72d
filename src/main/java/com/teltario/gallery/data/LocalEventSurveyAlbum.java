/*
 * Holds the survey image of one survey, identified by mSurveyId, as an album. reload() asks the
 * survey manager for the current moment images. If the image for this survey id has a different
 * image id, it replaces the held image; if no image matches, it empties the album. The version
 * changes only in those two cases.
 */
package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

import java.util.ArrayList;
import java.util.List;

public class LocalEventSurveyAlbum extends MediaSet {

	private final EPhotoApp mApplication;
	private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

	private final int mSurveyId;

	public LocalEventSurveyAlbum(Path path, EPhotoApp application,
			LocalSurveyImage image, int surveyId) {
		super(path, nextVersionNumber());
		mApplication = application;
		mItems.add(image);
		mSurveyId = surveyId;
	}

	@Override
	public int getAlbumType() {
		return 1;
	}

	@Override
	public String getName() {
		return ((mItems.size() == 0) ? "" : mItems.get(0).getName());
	}

	@Override
	public long reload() {
		List<LocalSurveyImage> images = mApplication.getImageSurveyManager()
				.querySurveyMomentImages();
		for (LocalSurveyImage image : images) {
			if (image.getSurveyId() == mSurveyId) {
				if (mItems.size() == 0
						|| image.id != mItems.get(0).getImageId()) {
					mItems.clear();
					mItems.add(image);
					mDataVersion = nextVersionNumber();
				}
				return mDataVersion;
			}
		}
		// Reached only when no image carries this survey id. An empty album then gives an empty
		// name, a date taken of 0 and an event time of 0.
		mItems.clear();
		mDataVersion = nextVersionNumber();
		return mDataVersion;
	}

	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count) {
		return mItems;
	}
	
	@Override
	public ArrayList<MediaItem> getMediaItem(int start, int count, int sortMode) {
		return mItems;
	}

	@Override
	public int getMediaItemCount() {
		return mItems.size();
	}

	@Override
	public double[] getLocation() {
		return new double[] { 0, 0 };
	}

	@Override
	public long getDateTakenStart() {
		return ((mItems.size() == 0) ? 0 : mItems.get(0).getDisplayDateInMs());
	}

	@Override
	public long getEventTime() {
		return ((mItems.size() == 0) ? 0 : mItems.get(0).getSurveyInfo().rowCreatedTimestamp);
	}

	public int getSurveyId() {
		return mSurveyId;
	}
	
	
}
