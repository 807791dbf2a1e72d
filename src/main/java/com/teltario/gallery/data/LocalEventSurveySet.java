/*
 * Lists one LocalEventSurveyAlbum per survey moment image, in the order the survey manager returns
 * them. reload() rebuilds the whole list when the count changes. Otherwise it replaces only the
 * albums whose survey id or cover image differs at the same position. Any change sends a
 * background moments-viewed event and bumps the version. Albums are looked up in DataManager by
 * this set's path plus the survey id.
 */
package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.imagesurvey.ImageSurveyUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalEventSurveySet extends MediaSet {

	private ArrayList<MediaSet> mAlbums;
	private final EPhotoApp mApplication;

	public LocalEventSurveySet(Path path, EPhotoApp application) {
		super(path, nextVersionNumber());
		mAlbums = new ArrayList<MediaSet>();
		mApplication = application;
	}

	@Override
	public int getAlbumType() {
		return 1;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public long reload() {
		boolean changed = false;
		List<LocalSurveyImage> imageSurveys = mApplication.getImageSurveyManager()
				.querySurveyMomentImages();
		if (imageSurveys.size() != mAlbums.size()) {
			mAlbums.clear();
			for (LocalSurveyImage image : imageSurveys) {
				mAlbums.add(getMediaSet(image));
			}
			changed = true;
		} else {
			for (int i = 0; i < imageSurveys.size(); i++) {
				// Reads the cover of the album at position i. An album that has gone empty counts
				// as changed.
				List<MediaItem> items = mAlbums.get(i).getMediaItem(0, 1);
				LocalSurveyImage image = imageSurveys.get(i);

				// Check if the surveyId or the cover image changes
				if (image.getSurveyId() != ((LocalEventSurveyAlbum) mAlbums
						.get(i)).getSurveyId()
						|| items.size() <= 0 || !items.get(0).equals(image)) {
					mAlbums.set(i, getMediaSet(image));
					changed = true;
				}
			}
		}
		if (changed) {
			ImageSurveyUtils.sendMomentsViewedGaBackground(
					mApplication.getAndroidContext(), imageSurveys);
		}
		mDataVersion = changed ? nextVersionNumber() : mDataVersion;
		return mDataVersion;
	}

	private MediaSet getMediaSet(LocalSurveyImage image) {
		Path path = mPath.getChild(image.getSurveyId());
		MediaObject object = mApplication.getDataManager().peekMediaObject(
				path);
		// A reused album is reloaded first, so its item matches the current survey data before it
		// is placed in the list.
		if (object != null) {
			((MediaSet) object).reload();
		}
		return (object != null) ? (MediaSet) object
				: new LocalEventSurveyAlbum(path, mApplication, image,
						image.getSurveyId());
	}

	@Override
	public MediaSet getSubMediaSet(int index) {
		return mAlbums.get(index);
	}

	@Override
	public int getSubMediaSetCount(boolean albumShrinked) {
		if (albumShrinked) {
			return 0;
		} else {
			return mAlbums.size();
		}
	}

}
