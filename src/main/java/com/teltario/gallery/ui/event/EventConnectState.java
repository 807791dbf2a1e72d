/*
 * Works out, off the UI thread, whether an event album overlaps calendar events and is connected
 * to the calendar, then writes both flags onto the slot's entry and asks the window to redraw. run
 * reads the album's overlap calendar names and its bucket id, and for non-camera sources it also
 * looks up the event in a photo-event provider. It then applies the calendar connection, which can
 * raise the overlap flag or clear it when the calendar app is disabled. onFutureDone receives the
 * result on the same object that ran the job.
 */
package com.teltario.gallery.ui.event;

import android.os.Build;

import com.teltario.gallery.data.LocalEventSurveyAlbum;
import com.teltario.gallery.data.LocalMergeAlbum;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.ui.ExploreSlidingWindow;
import com.teltario.gallery.ui.event.EventEntry.EventConnectInfo;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.EventViewUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.PKGGalleryUtility;
import com.teltario.gallery.util.PhotoClusterUtility;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

public class EventConnectState implements Job<EventConnectInfo>, FutureListener<EventConnectInfo>{

    private final ExploreSlidingWindow mSlidingWindow;
    private final int mSlotIndex;
    /**
     * Written under the object's lock in onFutureDone, which holds the most recent result.
     */
    private EventConnectInfo mInfo;
    private final EventEntry mEntry;
    
    public EventConnectState(ExploreSlidingWindow slidingWindow, int slotIndex, EventEntry entry) {
        mSlidingWindow = slidingWindow;
        mSlotIndex = slotIndex;
        mEntry = entry;
    }
	
	@Override
	public void onFutureDone(Future<EventConnectInfo> future) {
	    synchronized (this) {
            // A null future or null result leaves the entry unchanged and skips the redraw.
            if (future == null || future.get() == null)
                return;
            mInfo = future.get();
        }
        if ( mEntry != null )
        {
        	mEntry.hasOverlapCal = mInfo.hasOverLapEvent;
        	mEntry.connected = mInfo.isConnectCal;
        }
        mSlidingWindow.notifyContentChanged();

	}

	@Override
	public EventConnectInfo run(JobContext jc) {
		// The default info is returned as-is when the job is cancelled or the album is a survey
		// album, so no calendar lookups are made.
		EventConnectInfo info = new EventConnectInfo();
		
		MediaSet album = mEntry.album;
		if (jc.isCancelled() || (album instanceof LocalEventSurveyAlbum)) {
			return info;
		}
		
		String[] overLapCalName = album.getOverlapCalName();
		// The album must be a LocalMergeAlbum at this point, or the cast throws
		// ClassCastException.
		int mMergeEventId = ((LocalMergeAlbum) album).getBucketId();
		// For camera sources, overlap depends only on whether any overlap calendar names exist.
		if (MediaSetUtils.isCameraSource(mMergeEventId)) {
			if (null != overLapCalName && overLapCalName.length != 0) {
				info.hasOverLapEvent = true;
			} else {
				info.hasOverLapEvent = false;
			}
		} else {
		String uri = null;
		// Providers are tried in order: the V2 cluster provider, then the photo-event provider,
		// then a fallback chosen by platform and gallery version.
		if (EPhotoUtils
				.isAZSPhotoEventClusterExistV2(mSlidingWindow.getActivity()))
			uri = PhotoClusterUtility.findPhotoEventURIFromPath(
					mSlidingWindow.getActivity(),
					String.valueOf(mMergeEventId),
					PhotoClusterUtility.AZS_CONTENT_URI);
		else if (EPhotoUtils
				.isPhotoEventCotentPrvoiderExist(mSlidingWindow.getActivity()))
			uri = PhotoClusterUtility.findPhotoEventURIFromPath(
					mSlidingWindow.getActivity(),
					String.valueOf(mMergeEventId),
					PhotoClusterUtility.CONTENT_URI);
		else {
			int version = EPhotoUtils.getGalleryVersionNamePrefixForComp();
			// The older utility is used only when the SDK is below 24 and the version prefix is
			// below 2. For example, SDK 23 with prefix 1 takes this branch, while SDK 24 or prefix
			// 2 does not.
			if (Build.VERSION.SDK_INT < 24 && version < 2) {
				uri = PKGGalleryUtility.findPhotoEventURIFromPath(
						mSlidingWindow.getActivity(),
						String.valueOf(mMergeEventId));
			} else {
				uri = PhotoClusterUtility.findPhotoEventURIFromPath(
						mSlidingWindow.getActivity(),
						String.valueOf(mMergeEventId),
						PhotoClusterUtility.AZS_CONTENT_URI_FOR_GALLERY);
			}
		}
		// A non-camera event counts as overlapping only if the provider lookup found a URI and the
		// overlap name list is non-empty.
		if (uri != null && null != overLapCalName
				&& overLapCalName.length != 0) {
			info.hasOverLapEvent = true;
		} else {
			info.hasOverLapEvent = false;
		}
		}
		
		if (jc.isCancelled()) {
			return info;
		}

	        // The connection state is also stored on the album itself, so it is shared beyond this
	        // entry.
	        info.isConnectCal = EventViewUtils.isConnectToCal(mSlidingWindow.getActivity(), mMergeEventId);
	                album.setConnectCal(info.isConnectCal);
			if (info.isConnectCal) {
				info.hasOverLapEvent = true;
			}
			// The calendar app check runs last, so a disabled calendar app clears the overlap flag
			// even when the event is connected.
			if (!EPhotoUtils.isAppEnabled(mSlidingWindow.getActivity(),"com.teltario.calendar")) {
				info.hasOverLapEvent = false;
			}

		return info;
	}

}
