/*
 * Queues social network objects for high-priority download and feeds them to the shared
 * DownloadExecutor. The add methods look each object up through TransitDataManager and push it
 * onto a list used as a stack, or move an already listed one to the top. The executor's
 * high-priority listener pops from the top and submits a DownloadRunnable at Thread.MAX_PRIORITY,
 * so the most recent request is downloaded first. The remove methods, deleteAccount and
 * stopAndKillDownloader take entries out again, and mLock guards the stack for all of them.
 */
package com.teltario.server.snm.download;

import android.content.Context;

import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.ArrayList;
import java.util.List;

public class HighPriorityDownloader {
	private static String TAG = "HighPiorityDownloader";

	private static HighPriorityDownloader sHighPiorityDownloader = null;

	private Object mLock = new Object();
	private boolean isThreadAlive = false;

	private Context mContext;
	/**
	 * Set by each add call and cleared on the first pop that finds the stack empty, so an emptied
	 * stack is logged once per batch of adds.
	 */
	private boolean sendEmpty = false;
	private DownloadExecutor mDownloadExecutor;
	private List<DownloadObject> mHighPiorityDownloadStack;

	/**
	 * Called by the executor once per free high-priority slot; each call submits at most one
	 * object, the last one in the list.
	 */
	private DownloadExecutor.HighPriorityExecutorListener mHighPriorityExecutorListener = new DownloadExecutor.HighPriorityExecutorListener() {

		@Override
		public void onFinishExecute() {

			synchronized (mLock) {

				if (!getDownloadStack().isEmpty()) {
					DownloadObject object = getDownloadStack().remove(
							getDownloadStack().size() - 1);

					if (object != null) {
						// getExecutor re-registers this listener if the executor's high slot has
						// been cleared.
						getExecutor().execute(new DownloadRunnable(mContext, object, Thread.MAX_PRIORITY));
					}
				} else {
					if (sendEmpty) {
						LogUtils.d(TAG, "High priority downloadStack is empty.");
						sendEmpty = false;
					}
				}
			}
		}
	};

	/**
	 * Creates the list on first use, and again after stopAndKillDownloader has set it to null.
	 */
	private List<DownloadObject> getDownloadStack() {
		synchronized (mLock) {
			if (mHighPiorityDownloadStack == null) {
				mHighPiorityDownloadStack = new ArrayList<DownloadObject>();
			}
			return mHighPiorityDownloadStack;
		}
	}

	/**
	 * The listener is registered lazily here, so no high-priority work is pulled until something
	 * calls getExecutor, such as an add.
	 */
	private DownloadExecutor getExecutor() {
		if (mDownloadExecutor == null) {
			mDownloadExecutor = DownloadExecutor.getInstance();
		}

		if (!mDownloadExecutor.isHighPriorityExecutorListenerExist()) {
			mDownloadExecutor.registerExecutorListener(mHighPriorityExecutorListener);
		}

		return mDownloadExecutor;
	}

	private HighPriorityDownloader(Context context) {
		mContext = context;
		isThreadAlive = true;
	}

	/**
	 * Only one instance of this class is needed in every process
	 */
	public static HighPriorityDownloader getInstance(Context context) {
		// Later calls return the first instance and ignore their own context.
		if (sHighPiorityDownloader == null) {
			sHighPiorityDownloader = new HighPriorityDownloader(context);
		}

		return sHighPiorityDownloader;
	}

	/**
	 * The site is the source of this object.
	 * The objectId1 is unique in the same source (and type).
	 * If the type is a photo (6), the objectId2 which should be the id of album that this photo belongs to is needed,
	 * otherwise it should be null.
	 * Object types: 1 album, 6 photo, 7 stream item, 8 user.
	 */
	public void addToStackWithType(int site, String objectId1, int objectType,
			String objectId2, int downloadMask) {

		// Unknown object types add nothing but still reach the notify and start below.
		switch (objectType) {
		case 1:
			addAlbum(site, objectId1);
			break;

		case 6:
			addPhoto(site, objectId1, objectId2, downloadMask);
			break;

		case 7:
			addStreamItem(site, objectId1);
			break;

		case 8:
			addUser(site, objectId1);
			break;

		default:
			break;

		}

			// Notifying needs the list's own monitor, which is separate from mLock. start() only
			// calls the listeners when the executor has nothing running; otherwise the next
			// finished run picks up the new entry.
			synchronized (getDownloadStack()) {
				getDownloadStack().notify();
				getExecutor().start();
			}
			sendEmpty = true;
			return;

	}

	private void addUser(int site, String objectId1) {

		// Without an id or a context there is nothing to look up, so the request is dropped
		// without notice.
		if (objectId1 == null || mContext == null) {
			return;
		}

		UserParameters parameter = new UserParameters();
		parameter.setId(objectId1);
		parameter.setIdType(8);

		SocialNetworkUser user = TransitDataManager.getUser(mContext, site, parameter);
		if (user != null) {

			synchronized (mLock) {
				// The else branch runs both for an object already listed and for one without a
				// usable URL. The bounds check lets a not-found index do nothing, and a found
				// entry is moved to the end, the top of the stack.
				if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(user) && ObjectDownloaderTool
						.checkIsObjectUrlNotRepeat(user, getDownloadStack())) {
					String accountName = user.getAccountName();
					DownloadObject downloadObject = new DownloadObject(user.getSource(),
							accountName, user, 1);
					getDownloadStack().add(downloadObject);
				} else {
					// already queued: move it to the top of the stack
					int index = ObjectDownloaderTool.getObjectIndex(user, getDownloadStack());
					if (index >= 0 && index < getDownloadStack().size()) {
						DownloadObject downloadObject = getDownloadStack().remove(index);
						getDownloadStack().add(downloadObject);
					}
				}
			}
		}
	}

	private void addAlbum(int site, String objectId1) {

		if (objectId1 == null || mContext == null) {
			return;
		}

		PhotoParameters parameters = new PhotoParameters();
		parameters.setId(objectId1);
		parameters.setIdType(1);
		SocialNetworkAlbum album = TransitDataManager.getAlbum(mContext, site, parameters);

		if (album != null) {
			String accountName = album.getAccountName();
			synchronized (mLock) {
				if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(album)
						&& ObjectDownloaderTool.checkIsObjectUrlNotRepeat(album, getDownloadStack())) {
					DownloadObject downloadObject = new DownloadObject(
							album.getSource(), accountName, album,
							1);
					getDownloadStack().add(downloadObject);
				} else {
					int index = ObjectDownloaderTool.getObjectIndex(album, getDownloadStack());
					if (index >= 0 && index < getDownloadStack().size()) {
						DownloadObject downloadObject = getDownloadStack().remove(index);
						getDownloadStack().add(downloadObject);
					}
				}
			}
		}
	}

	private void addPhoto(int site, String objectId1, String objectId2, int downloadMask) {
		if (objectId1 == null || mContext == null) {
			return;
		}

		PhotoParameters parameters = new PhotoParameters();
		parameters.setId(objectId1);
		parameters.setIdType(6);
		parameters.setId2(objectId2);

		SocialNetworkMedia photo = TransitDataManager.getMedia(mContext, site, parameters);
		if (photo != null) {
			String name = photo.getAccountName();
			synchronized (mLock) {
				if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(photo) &&
						ObjectDownloaderTool.checkIsObjectUrlNotRepeat(photo, getDownloadStack())) {
					DownloadObject downloadObject = new DownloadObject(photo.getSource(),
							name, photo, downloadMask);
					getDownloadStack().add(downloadObject);
				} else {
					int index = ObjectDownloaderTool.getObjectIndex(photo, getDownloadStack());
					if (index >= 0 && index < getDownloadStack().size()) {
						DownloadObject downloadObject = getDownloadStack().remove(index);
						// A repeated photo gets the new mask bits ORed in before it moves to the
						// top: an entry with mask 1 requested again with mask 2 ends up on top
						// with mask 3.
						downloadObject.setDownloadMask(downloadObject.getDownloadMask() | downloadMask);
						getDownloadStack().add(downloadObject);
					}
				}
			}
		}
	}

	private void addStreamItem(int site, String objectId1) {
		if (objectId1 == null) {
			return;
		}

		SocialNetworkStreamItem streamItem = TransitDataManager.getStreamItem(mContext, site, objectId1);
		if (streamItem != null) {
			String accountName = streamItem.getAccountName();

			synchronized (mLock) {
				if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(streamItem)
						&& ObjectDownloaderTool.checkIsObjectUrlNotRepeat(streamItem,
								getDownloadStack())) {
					// Stream items are queued with mask 3, users and albums with 1, and photos
					// with the caller's mask.
					DownloadObject downloadObject = new DownloadObject(
							streamItem.getSource(), accountName, streamItem,
							3);
					getDownloadStack().add(downloadObject);
				} else {
					int index = ObjectDownloaderTool.getObjectIndex(streamItem, getDownloadStack());
					if (index >= 0 && index < getDownloadStack().size()) {
						DownloadObject downloadObject = getDownloadStack().remove(index);
						getDownloadStack().add(downloadObject);
					}
				}
			}
		}
	}

	public void removeFromStackWithType(int site, String objectId1,
			int objectType, String objectId2) {

		// Unknown types remove nothing, and the notify still runs; unlike add, this does not start
		// the executor.
		switch (objectType) {
		case 1:
			removeAlbum(site, objectId1);
			break;

		case 6:
			removePhoto(site, objectId1, objectId2);
			break;

		case 7:
			removeStreamItem(site, objectId1);
			break;

		case 8:
			removeUser(site, objectId1);
			break;

		default:
			break;

		}

			synchronized (getDownloadStack()) {
				getDownloadStack().notify();
			}
	}

	private void removeUser(int site, String objectId1) {
		if (objectId1 == null) {
			return;
		}

		synchronized (mLock) {
			// Walking from the end means removing index i does not shift entries not yet visited,
			// and every matching entry is removed, not just the first.
			for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
				DownloadObject object = getDownloadStack().get(i);
				if (object != null && object.getSocialNetworkObject() != null) {
					if (object.getSocialNetworkObject() instanceof SocialNetworkUser) {
						SocialNetworkUser user = (SocialNetworkUser) object.getSocialNetworkObject();
						if (user.getId() != null && user.getId().equals(objectId1)) {
							getDownloadStack().remove(i);
						}
					}
				}
			}
		}
	}

	private void removeAlbum(int site, String objectId1) {
		if (objectId1 == null) {
			return;
		}

		synchronized (mLock) {
			for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
				DownloadObject object = getDownloadStack().get(i);
				if (object != null && object.getSocialNetworkObject() != null) {
					if (object.getSocialNetworkObject() instanceof SocialNetworkAlbum) {
						SocialNetworkAlbum album = (SocialNetworkAlbum) object.getSocialNetworkObject();
						if (album.getId() != null && album.getId().equals(objectId1)) {
							getDownloadStack().remove(i);
						}
					}
				}
			}
		}
	}

	private void removePhoto(int site, String objectId1, String objectId2) {

		if (objectId1 == null) {
			return;
		}

		synchronized (mLock) {
			for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
				DownloadObject object = getDownloadStack().get(i);
				if (object != null && object.getSocialNetworkObject() != null) {
					if (object.getSocialNetworkObject() instanceof SocialNetworkMedia) {
						SocialNetworkMedia photo = (SocialNetworkMedia) object.getSocialNetworkObject();
						if (photo.getId() != null && photo.getId().equals(objectId1)) {
							// site 2: photos are also matched by their album id
							if (site == 2) {
								// The cast assumes every site 2 media entry is of that subtype; an
								// entry whose album id is null or differs from objectId2 stays
								// listed.
								if (((DetailFlickrPhoto)photo).getAlbumId() != null  &&
										((DetailFlickrPhoto)photo).getAlbumId().equals(objectId2)) {
									getDownloadStack().remove(i);
								}
							} else {
								getDownloadStack().remove(i);
							}
						}
					}
				}
			}
		}
	}

	private void removeStreamItem(int site, String objectId1) {

		if (objectId1 == null) {
			return;
		}

		synchronized (mLock) {
			for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
				DownloadObject object = getDownloadStack().get(i);
				if (object != null && object.getSocialNetworkObject() != null) {
					if (object.getSocialNetworkObject() instanceof SocialNetworkStreamItem) {
						SocialNetworkStreamItem streamItem = (SocialNetworkStreamItem) object.getSocialNetworkObject();
						if (streamItem.getId() != null && streamItem.getId().equals(objectId1)) {
							getDownloadStack().remove(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the download stack, unregisters the listener from the executor
	 * and asks the executor to stop.
	 */
	public void stopAndKillDownloader() {
		  // Clearing under mLock first means a listener call that runs during this stop finds
		  // nothing to submit.
		  synchronized (mLock) {
			  getDownloadStack().clear();
			  isThreadAlive = false;
		  }

			if (mDownloadExecutor != null) {
				mDownloadExecutor.unregisterExecutorListener(
						mHighPriorityExecutorListener);
				// stop() returns false while any runnable runs or waits; the executor then stays
				// the singleton, just without this listener.
				mDownloadExecutor.stop();
			}

		  synchronized (mLock) {
			  // Setting the list to null lets the next getDownloadStack start from a fresh one.
			  mHighPiorityDownloadStack = null;
		  }
	}

	/*
	 * Removes every queued object of the given source. For source 128 only
	 * the objects of the given account are removed.
	 */
	public void deleteAccount(int source, String accountName) {
		// Source 128 entries are removed only by account name. With a null name the error is
		// logged and no entry of that source is removed, because the match below needs a non-null
		// name. Other sources drop every entry of that source, whatever its account.
		if (source == 128
				&& accountName == null) {
			LogUtils.e(TAG, "Can not remove without accountName");
		}

		synchronized (mLock) {
			for (int i = getDownloadStack().size() - 1; i >= 0; i--) {
				DownloadObject object = getDownloadStack().get(i);
				if (object != null && object.getSource() == source) {
					if (source == 128) {
						if (accountName != null && accountName.equals(object.getAccountName())) {
							getDownloadStack().remove(i);
						}
					} else {
						getDownloadStack().remove(i);
					}
				}
			}
		}
	}
}
