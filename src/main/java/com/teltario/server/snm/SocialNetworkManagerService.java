/*
 * Runs a bound Android service that carries out social-network requests for client processes and
 * reports each outcome back through registered callbacks. Most remote calls enter through the
 * iBinder stub, pass an access check, and queue a MyRunnable on a three-thread pool. Each task
 * checks connectivity, picks engines from mSocialNetworkEngines by the bits of the source mask,
 * calls the engine, stores the results through Converter, AccountWrapper and TransitDataManager,
 * and queues image downloads on ObjectDownloader. Outcomes go out through mRemoteCallback,
 * normally one callback per selected source and then a summary with source 407. All pool threads
 * share the engine map, the downloaders and the profile cache, and onCreate must build them before
 * any task can find an engine; login results arrive on mLoginListener, and onStartCommand handles
 * account operations sent by intent and then stops the service.
 */
package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloadHandler;
import com.teltario.server.snm.download.ObjectDownloadRequest;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.MultiLoginResult;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.util.LogUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import android.os.Binder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.ParameterWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.SecurityCheckManager;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.VersionControlManager;
import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.ResponsePostId;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.PhotoTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.UserListTimeLimitation;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.ParameterConstants;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.socialnetwork.tracker.SNSTracker;
import java.util.ArrayList;
import java.util.List;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailSylelinComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import java.util.concurrent.Executors;
import android.os.IBinder;
import com.teltario.socialnetwork.MultiAccountManager;
import com.teltario.socialnetwork.callback.ResponseLoginState;
import com.teltario.socialnetwork.common.ERROR_CODE;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.teltario.server.snm.receiver.AccountOperation;

// Service that manages social network logins, profile checks, gallery syncing and
// image download callbacks.
public class SocialNetworkManagerService extends Service {

    /*
     * Member variables
     */

    private Context mContext = this;

    // Names worker threads "SocialNetworkManagerService #n".
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // The counter starts at 1, so the first pool thread is named "#1"; getAndIncrement keeps
        // names distinct even if the pool creates threads from more than one thread.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "SocialNetworkManagerService #" + mCount.getAndIncrement());
        }
    };

    /**
     * Set lazily by checkObjectDownloader, which also registers mObjectDownloadHandler, and
     * cleared by releaseDownloader. Despite the s prefix this is a per-instance field, and every
     * use in this class is preceded by a checkObjectDownloader call.
     */
    private ObjectDownloader sObjectDownloader = null;
    /**
     * Obtained through checkHighPiorityDownloader and used by the two downloadSocialNetworkObject
     * handlers and by cleanDownloadObjectBySource; releaseDownloader stops it and sets it back to
     * null.
     */
    private HighPriorityDownloader sHighPiorityDownloader = null;

    /**
     * Created on first use by getExecutor and shut down in onDestroy. Because onDestroy then sets
     * it to null, a later executeRunnable call builds a new pool instead of being refused.
     */
    private ExecutorService mThreadPoolExecutor;
    /**
     * Maps the decimal string of one source bit to its engine, for example key "16" to
     * mTwitterDispatcher. onCreate assigns an empty map before the permission check, so when
     * permissions are missing and initEngines never runs, every lookup returns null and handlers
     * only log. A multi-bit mask used as a key, such as "17", never matches an entry.
     */
    private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;

    /**
     * Direct references to engines that are also stored in mSocialNetworkEngines. Handlers that
     * serve a single network use these fields instead of a map lookup, and several of them do so
     * whatever source value the caller passed.
     */
    private FacebookDispatcher mFacebookDispatcher;
    private TwitterDispatcher mTwitterDispatcher;
    private FlickrDispatcher mFlickDispatcher;
    private SylelinDispatcher mSylelinDispatcher;
    private GooglePlusApi mGooglePlusDispatcher;

    /**
     * Read through getSocialNetworkProfiles, which creates the map on first use. Profile tasks put
     * entries under the converted user's account name, logout removes them, and
     * checkCurrentProfilesIsExist treats a missing entry as the signal to queue a profile fetch.
     */
    private Map<String, SocialNetworkUser> mSocialNetworkCurrentProfiles; // current social network account profiles

    /**
     * The outer instance under its own name, so code inside the anonymous stub, where this means
     * the stub, can call the service's private login, logout, isLogin and update methods.
     */
    private SocialNetworkManagerService service = this;



    /**
     * Receives login results from the engines it is handed in login(). On success it queues a
     * profile fetch with triggerFrom 2 only when the account has no cached profile, and that task
     * sends the login callback once the profile is stored, so a success for an account that is
     * already cached sends no login callback from here. On failure it sends the login callback
     * directly with the engine's code. Both paths then align the gallery provider row with the new
     * login state.
     */
    private LoginListener mLoginListener = new MultiLoginResult() {
        @Override
        public void onLoginSuccess(int source, String id , String userId) {
            if(LogUtils.DEBUG)
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess id:"+ id + "  | user id:" + userId );
            else
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess" );

            // Engine source numbers are mapped through Converter.convertSource; a result of 0
            // skips the profile step, while syncGalleryDB below still receives the converted
            // value.
            int temp_source = Converter.convertSource(source);
            if(temp_source != 0) {
                checkCurrentProfilesIsExist(temp_source, id, 2);
            }
            syncGalleryDB(Converter.convertSource(source), id,  "onLoginSuccess acc");
        }

        @Override
        public void onLoginFail(int source, String id , int code) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginFail id:" + id + " | code:" + code );

            // A converted source of 0 suppresses the failure callback, so clients are not told
            // about that failure.
            int temp_source = Converter.convertSource(source);
            if(temp_source != 0) {
                broadcastLoginCallback(temp_source, id, code);
            }
            syncGalleryDB(Converter.convertSource(source), id,  "onLoginFail acc");
        }

        // Single-account engines report without an id, so the literal "ACCOUNT_SINGLE" serves as
        // both the cache key and the account name.
        @Override
        public void onLoginSuccess(int source, String id) {
            if(LogUtils.DEBUG)
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess source:"+ source + " | id:" + id);
            else
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginSuccess source:"+ source);

            int temp_source = Converter.convertSource(source);
            if (temp_source != 0) {
                checkCurrentProfilesIsExist(temp_source, "ACCOUNT_SINGLE", 2);
            }
            syncGalleryDB(Converter.convertSource(source), "ACCOUNT_SINGLE", "onLoginSuccess");
        }

        @Override
        public void onLoginFail(int source, int code, String msg) {
            // Failure for a single-account engine: the callback carries "ACCOUNT_SINGLE" and the
            // engine's code without any mapping.
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onLoginFail code:" + code + " | msg:" + msg);

            int temp_source = Converter.convertSource(source);
            if(temp_source != 0) {
                broadcastLoginCallback(temp_source, "ACCOUNT_SINGLE", code);
            }
            syncGalleryDB(Converter.convertSource(source), "ACCOUNT_SINGLE", "onLoginFail");
        }
    };


    /**
     * Every download message relays the request's success flag, image type and URL to clients
     * through broadcastImageDownloadedCallback, with the image type in the callback's second
     * argument. A null request is ignored. The handler is registered in checkObjectDownloader and
     * unregistered in releaseDownloader.
     */
    private ObjectDownloadHandler mObjectDownloadHandler = new ObjectDownloadHandler() {


        @Override
        public void msgUserCover(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }


        @Override
        public void msgUserAvator(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }


        @Override
        public void msgStreamUserCover(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }


        @Override
        public void msgStreamUserAvator(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgStreamPhotoThumbnail(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgStreamContent(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgMediaThumbnail(ObjectDownloadRequest getRet) {
            if (getRet != null)
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
        }

        @Override
        public void msgMediaTinyThumbnail(ObjectDownloadRequest getRet) {
            if (getRet != null){
                broadcastImageDownloadedCallback(getRet.getIsSuccess(), getRet.getGetImageType(), getRet.getUrl());
                // Only the tiny-thumbnail path logs the downloaded URL, and it does so after
                // clients have been told.
                com.teltario.server.snm.utils.LogUtils.d("DownloadHandler", "(media tiny thumbnail) Image downloaded = " + getRet.getUrl());
            }

        }
    };





	/**
	 * Client callbacks registered through social00000060. Each broadcast method brackets its loop
	 * with beginBroadcast and finishBroadcast, and because a RemoteCallbackList allows only one
	 * open broadcast at a time, those methods are synchronized on the service so pool threads take
	 * turns.
	 */
	private RemoteCallbackList<ISocialNetworkManagerCallback> mRemoteCallback = new RemoteCallbackList<ISocialNetworkManagerCallback>();


	/**
	 * Base for queued tasks: the constructor stores the source and the varargs arguments, and
	 * run() reads them back from params by position. With Object as Params, primitives arrive
	 * boxed, so handlers cast them back, such as (Boolean) params[1]; the read order in run() must
	 * match the order passed to the constructor, not the order of the remote method's arguments.
	 */
	public abstract class MyRunnable<K, Params> implements Runnable {
		protected Integer source;
		protected Params[] params;

		public MyRunnable(Integer source, Params... params) {
			this.source = source;
			this.params = params;
		}
	}

	// Remote API handlers: each one checks access, runs its work through executeRunnable and logs the call.
	private ISocialNetworkManager.Stub iBinder = new ISocialNetworkManager.Stub() {

		// Runs on the binder thread before any work is queued. A denied call is logged and then
		// does nothing, or returns a default such as false or an empty CurrentLoginResponse; no
		// callback tells the client it was refused.
		private boolean isAccessPermissionAllow() {
			boolean isAccessAllow = SecurityCheckManager.checkPermission(mContext, SecurityCheckManager.PermissionType.ACCESS_SERVICE);
			if(!isAccessAllow) {
				LogUtils.e("SocialNetworkManagerService", "Access permission deny");
			}
			return isAccessAllow;
		}

		// Only queues the login through service.login; the result reaches clients later through
		// mLoginListener and broadcastLoginCallback.
		@Override
		public void social00000001(int source, String id) throws RemoteException {
			if(isAccessPermissionAllow()) { service.login(source, id); }
		}

		@Override
		public void social00000002(int source, String id) throws RemoteException {
			if(isAccessPermissionAllow()) { service.logout(source, id); }
		}

		// Answered synchronously on the binder thread from the engine's own state; a missing
		// engine or a null account name gives false.
		@Override
		public boolean social00000003(int source, String accountName)
			throws RemoteException {
			if(isAccessPermissionAllow()) { return service.isLogin(source, accountName); }
			return false;
		}

		// Answered synchronously. currentLogin returns null when the network check fails or no
		// engines exist, so the client may receive null here rather than an empty response.
		@Override
		public CurrentLoginResponse social00000004() throws RemoteException {
			if(isAccessPermissionAllow()) { return service.currentLogin(); }
			return new CurrentLoginResponse();
		}

		// triggerFrom 1 makes the queued profile task send update callbacks of type 257 for each
		// source and a summary; the service itself uses 0 for silent fetches and 2 for fetches
		// driven by a login.
		@Override
		public void social00000011(int source, String accountName)
				throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateMyProfile(source,	accountName, 1); }
		}

		// Client-requested refresh of the user's own wall; its callbacks use update type 258
		// whatever triggerFrom is.
		@Override
		public void social00000012(int source, StreamTimeLimitation limitation)
				throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateMyWall(source, limitation, 1); }
		}

		// News-feed refresh; results come back as update callbacks of type 259.
		@Override
		public void social00000013(int source, StreamTimeLimitation limitation)
				throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateNewsFeed(source, limitation, 1); }
		}

		// Liked-stream refresh; results come back as update callbacks of type 260, and sources
		// that are not logged in are skipped without a callback.
		@Override
		public void social00000010(int source,
				StreamTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateMyLikeStream(source, limitation, 1); }
		}

		// Refreshes the wall of another user given by friendId; results come back as update
		// callbacks of type 261.
		@Override
		public void social00000008(int source, String friendId,
				StreamTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateFriendWall(source, friendId, limitation, 1); }
		}

		// Posts a local picture with a message to every engine selected by the source mask. For
		// each selected, logged-in engine it resolves the current user id, posts with type 18,
		// sends a per-source post callback with flag 513 and queues a wall refresh; a summary with
		// source 407 follows. Engines that are missing or logged out are skipped without a
		// per-source callback, but the summary is still sent. Without network every selected bit
		// and the summary report 57346.
		@Override
		public void social00000016(final int source, final String picUrl,
				final String message) throws RemoteException {
			if(isAccessPermissionAllow()){
				executeRunnable(new MyRunnable<Integer, String>(source, picUrl, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"postPicture(int source, String localURI, String message)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
								PostResponse response = new PostResponse();
								// A source is selected only when all bits of its value are set in
								// the mask; if SOURCE_ARRAY holds 1 and 16, a mask of 17 posts to
								// both engines, in array order.
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("postPicture",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("postPicture", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}
									// The arguments are read from params on every pass, so each
									// selected engine gets the same picture path and message.
									String picUrl = params[0];
									String message = params[1];
									String currentAccountName = "ACCOUNT_SINGLE";
									// Only queues a profile fetch when none is cached and does not
									// wait for it, so the lookup below can still miss on the first
									// post after a login.
									checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

									// Engines other than 128 look up their profile under a name
									// wrapped by TransitDataManager, the same derivation
									// getAccountName uses; 128 keeps "ACCOUNT_SINGLE" as the key.
									if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
										currentAccountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE");
									}
									SocialNetworkUser currentUser = getSocialNetworkProfiles().get(currentAccountName);
									String currentLoginUserId = null;
									SNSUser currentUser2 = null;
									// On a cache miss the profile is fetched synchronously on this
									// pool thread; if that fetch throws or returns null, the post
									// goes ahead with a null user id.
									if (currentUser != null) {
										currentLoginUserId = currentUser.getId();
									} else {
										try {
											currentUser2 = operation.getMyProfile("ACCOUNT_SINGLE");
										} catch (SNSException e) {
											e.printStackTrace();
										}
										currentLoginUserId = currentUser2 != null ? currentUser2.getUserId() : null;
										// A second check queues another fetch if the first task
										// has not yet filled the cache, so more than one fetch for
										// the same account can be waiting.
										checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);
									}

									PostParameters parameters = new PostParameters();
									// Type 18 is used for picture posts; the link and message
									// handlers use 17 and call operation.post instead of
									// postPicture.
									parameters.setPostType(18);
									parameters.setUserId(currentLoginUserId);
									parameters.setMessage(message);
									parameters.setLocalPictureUrl(picUrl);

									String postId = null;
									int resultCode = 1;

									try {
										postId = operation.postPicture(parameters);
									} catch (SNSException e) {
										getErrorStateCode(e.getCode());
										e.printStackTrace();
									}

									// A null id covers both an engine exception and a plain null
									// return; either way clients get "NONE" with 60931, and the
									// code from getErrorStateCode is not used.
									if (postId == null) {
										postId = "NONE";
										resultCode = 60931;
									}

									// The same response object goes to every per-source callback
									// before setAllToList is called on it, so only the closing
									// summary carries the collected list.
									responses.add(new ResponsePostId(
												SocialNetworkSource.SOURCE_ARRAY[i],
												postId, resultCode));

									// send broadcast
									broadcastPostCallback(SocialNetworkSource.SOURCE_ARRAY[i],
											513,
											postId, resultCode, response);

									try {
										// Calls the stub's own wall handler, which repeats the
										// access check on this pool thread and queues a separate
										// refresh task; the post result has already been broadcast
										// by then.
										social00000012(SocialNetworkSource.SOURCE_ARRAY[i], new StreamTimeLimitation(-1L, -1L, -1));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}

								response.setAllToList(responses);
								// Summary callback: source 407, code 2, and the list of per-source
								// ResponsePostId entries.
								broadcastPostCallback(407, 513,
										"NONE", 2, response);
							} else { printNullPointerMsg("postPicture", "mSocialNetworkEngines"); }
						} else {
							// broadcastPostCallbackWithError sends 57346 once for each selected
							// bit and then a summary carrying 57346.
							broadcastPostCallbackWithError(source, 513, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "postPicture");
		}

		// Same flow as the picture post, but the url argument becomes the post message sent
		// through operation.post with type 17, and callbacks carry flag 514.
		@Override
		public void social00000015(final int source, final String url) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, url) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "postLink(int source, String message)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
								PostResponse response = new PostResponse();
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("postLink", SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("postLink", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}

									String message = params[0];
									String currentAccountName = "ACCOUNT_SINGLE";
									checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

									if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
										currentAccountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE");
									}
									SocialNetworkUser currentUser = getSocialNetworkProfiles().get(currentAccountName);
									SNSUser currentUser2 = null;
									String currentLoginUserId = null;
									if (currentUser != null) {
										currentLoginUserId = currentUser.getId();
									} else {
										try {
											currentUser2 = operation.getMyProfile("ACCOUNT_SINGLE");
										} catch (SNSException e) {
											e.printStackTrace();
										}
										currentLoginUserId = currentUser2 != null ? currentUser2.getUserId() : null;
										checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);
									}

									PostParameters parameters = new PostParameters();
									parameters.setPostType(17);
									parameters.setUserId(currentLoginUserId);
									parameters.setMessage(message);

									String postId = null;
									int resultCode = 1;

									try {
										postId = operation.post(parameters);
									} catch (SNSException e) {
										getErrorStateCode(e.getCode());
										e.printStackTrace();
									}

									if (postId == null) {
										postId = "NONE";
										resultCode = 60931;
									}

									responses.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], postId, resultCode));

									// send broadcast
									broadcastPostCallback(SocialNetworkSource.SOURCE_ARRAY[i], 514,
											postId, resultCode, response);

									try {
										social00000012(SocialNetworkSource.SOURCE_ARRAY[i], new StreamTimeLimitation(-1L, -1L, -1));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}

								response.setAllToList(responses);
								broadcastPostCallback(407, 514,
										"NONE", 2, response);
							} else { printNullPointerMsg("postLink", "mSocialNetworkEngines"); }
						} else {
							broadcastPostCallbackWithError(source, 514, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "postLink");
		}

		// Same flow as the link post apart from flag 515 on its callbacks; the message goes out
		// through operation.post with type 17.
		@Override
		public void social00000017(final int source, final String message) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "postMessage(int source, String message)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
								PostResponse response = new PostResponse();
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("postMessage", SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("postMessage", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}
									String message = params[0];
									String currentAccountName = "ACCOUNT_SINGLE";
									checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

									if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
										currentAccountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE");
									}
									SocialNetworkUser currentUser = getSocialNetworkProfiles().get(currentAccountName);
									SNSUser currentUser2 = null;
									String currentLoginUserId = null;
									if (currentUser != null) {
										currentLoginUserId = currentUser.getId();
									} else {
										try {
											currentUser2 = operation.getMyProfile("ACCOUNT_SINGLE");
										} catch (SNSException e) {
											e.printStackTrace();
										}
										currentLoginUserId = currentUser2 != null ? currentUser2.getUserId() : null;
										checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);
									}

									PostParameters parameters = new PostParameters();
									parameters.setPostType(17);
									parameters.setUserId(currentLoginUserId);
									parameters.setMessage(message);

									String postId = null;
									int resultCode = 1;

									try {
										postId = operation.post(parameters);
									} catch (SNSException e) {
										getErrorStateCode(e.getCode());
										e.printStackTrace();
									}

									if (postId == null) {
										postId = "NONE";
										resultCode = 60931;
									}

									responses.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], postId, resultCode));

									// send broadcast
									broadcastPostCallback(SocialNetworkSource.SOURCE_ARRAY[i], 515,
											postId, resultCode, response);

									try {
										social00000012(SocialNetworkSource.SOURCE_ARRAY[i], new StreamTimeLimitation(-1L, -1L, -1));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}

								response.setAllToList(responses);
								broadcastPostCallback(407, 515,
										"NONE", 2, response);
							} else { printNullPointerMsg("postMessage", "mSocialNetworkEngines"); }
						} else {
							broadcastPostCallbackWithError(source, 515, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "postMessage");
		}

		// Fetches notifications from each selected, logged-in engine and passes them to
		// Converter.convertNotifications. No callback is sent on any path, including when the
		// network check fails, and engine or conversion errors are only printed.
		@Override
		public void social00000014(final int source) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Void>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateNotifications(int source)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("updateNotifications",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateNotifications", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}
									// API
									HashMap<String, Object> notificationMap = null;
									try {
										notificationMap = operation.getNotifications();
									} catch (SNSException e1) {
										e1.printStackTrace();
									}
									// convert
									if (notificationMap != null) {
										try {
											// The engine's map holds the notifications under the
											// key "notification"; a map without that key passes
											// null to the converter.
											Converter.convertNotifications((List) notificationMap.get("notification"));
										} catch (ConvertDataException e) {
											e.printStackTrace();
										}
									}

								}

							} else { printNullPointerMsg("updateNotifications", "mSocialNetworkEngines"); }
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateNotifications");
		}

		// Fetches, converts and stores the friend list of each selected, logged-in engine, queues
		// avatar downloads, and reports each source with update type 262 followed by a summary.
		// The code is 1 after everything is stored; 60929, 60930 or 60932 when conversion, storage
		// or account wrapping throws; the mapped engine code when the fetch throws; and 0 when the
		// engine returns null without throwing.
		@Override
		public void social00000006(final int source)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Void>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateFriendList(int source)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("updateFriendList",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateFriendList", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}

									List<SNSUser> friendList = null;
									int resultCode;

									// API
									try {
										friendList = operation.getFriendList();
										// 0 marks a fetch that returned without throwing and
										// becomes 1 only after storing. Example: a TOKEN_EXPIRED
										// exception leaves friendList null, and getErrorStateCode
										// turns it into 57617 for the callback.
										resultCode = 0;
									} catch (SNSException e1) {
										resultCode = getErrorStateCode(e1.getCode());
										e1.printStackTrace();
									}

									// convert
									if (friendList != null) {
										try {
											List<SocialNetworkUser> users = Converter.convertUsers(friendList);
											// Wrapping runs before storing and storing before
											// queueing downloads; the list handlers in this class
											// keep that order.
											AccountWrapper.wrapAll(mContext, SocialNetworkSource.SOURCE_ARRAY[i], users, "ACCOUNT_SINGLE");
											TransitDataManager.transitUsers(mContext, users);
											// Creates the downloader on first use and registers
											// the download handler, so download-complete callbacks
											// can reach clients.
											checkObjectDownloader();
											if (users != null && sObjectDownloader != null) {
												sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
											}

											resultCode = 1;
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateFriendList",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " friendList");
									}

									responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], resultCode));

									// send broadcast
									broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i], 262,
											resultCode, response);
								}
								response.setAllToList(responses);
								broadcastUpdateCallback(407, 262,
										2, response);
							} else { printNullPointerMsg("updateFriendList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 262, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateFriendList");
		}

		// Fetches stream type 42 for each selected, logged-in engine, converts the post, user,
		// place, album and media parts together, stores them with their references and queues
		// downloads. Callbacks use update type 275 and a summary, with result codes set the same
		// way as in the friend-list handler.
		@Override
		public void social00000007(final int source,
				final StreamTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, StreamTimeLimitation>(source, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateFriendStream(int source, StreamTimeLimitation limitation)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("updateFriendStream",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateFriendStream", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}

									HashMap<String, Object> friendStreamMap = null;
									int resultCode;

									// The limitation read from params shadows the outer argument;
									// a null one falls back to begin and end 0, offset 0 and
									// quantity 5.
									StreamTimeLimitation limitation = params[0];
									StreamParameters parameters = new StreamParameters();
									parameters.setStreamType(42);
									if (limitation != null) {
										parameters.setTimeParameters(limitation.getBeginTime(), limitation.getEndTime(),
												limitation.getOffset(), limitation.getQuantity());
									} else {
										parameters.setTimeParameters(0L, 0L, 0, 5);
									}
									// API

									try {
										friendStreamMap = operation.getStream(parameters);
										resultCode = 0;
									} catch (SNSException e1) {
										resultCode = getErrorStateCode(e1.getCode());
										e1.printStackTrace();
									}

									if (friendStreamMap != null) {
										// Convert
										try {
											// All five entries are passed even when the map lacks
											// some of them, in which case convertStreamItems
											// receives null for those parts.
											List<SocialNetworkStreamItem> posts = Converter.convertStreamItems(SocialNetworkSource.SOURCE_ARRAY[i], friendStreamMap.get("post"),
													friendStreamMap.get("user"),
													friendStreamMap.get("place"),
													friendStreamMap.get("album"),
													friendStreamMap.get("media"));

											AccountWrapper.wrapAll(mContext, SocialNetworkSource.SOURCE_ARRAY[i], posts, "ACCOUNT_SINGLE");
											TransitDataManager.transitStreamItemsWithReferences(mContext, posts);
											checkObjectDownloader();

											if (posts != null && !posts.isEmpty()) {
												sObjectDownloader.addAll(posts, "ACCOUNT_SINGLE");
											}
											resultCode = 1;
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateFriendStream",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
									}

									responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], resultCode));

									// send broadcast
									broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i], 275,
											resultCode, response);
								}

								response.setAllToList(responses);
								broadcastUpdateCallback(407, 275,
										2, response);
							} else { printNullPointerMsg("updateFriendStream", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 275, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateFriendStream");
		}

		// Likes or unlikes one post on a single engine. source is used directly as the map key, so
		// a mask with two bits, such as 17, finds no engine and the call only logs. Callbacks use
		// id type 7 and flag 769 with code 1 for both outcomes; the boolean is isLike on success
		// and !isLike on failure, so it reports the state after the attempt.
		@Override
		public void social00000025(final int source, final String postId,
				final boolean isLike) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, isLike) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "postLikeStream(int source, String postId, boolean isLike)");
						String postId = (String) params[0];
						// Unboxing cast: isLike was boxed to Boolean when it passed through the
						// Object varargs.
						boolean isLike = (Boolean) params[1];
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("postLikeStream", SocialNetworkSource.getSourceString(source) + " operation");
								} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
									printSourceNotLoginMsg("postLikeStream", source);
								} else {
									LikeParameters parameters = new LikeParameters(postId, 7, isLike);
									// API

									boolean response = false;
									try {
										// A false return and an engine exception are treated
										// alike, since response stays false when likeStream
										// throws.
										response = operation.likeStream(parameters);
									} catch (SNSException e) {
										e.printStackTrace();
									}
									if (response) {
										// Success
										// Broadcast
										broadcastBooleanCallback(source, 7, postId,
												769, 1, isLike);
										// update
										try {
											// A successful like queues a refresh of the user's own
											// wall through the stub.
											social00000012(source, new StreamTimeLimitation(-1L, -1L, -1));
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else {
										// Broadcast
										broadcastBooleanCallback(source, 7, postId,
												769, 1, !isLike);
									}
								}
							} else {
								printNullPointerMsg("postLikeStream", "mSocialNetworkEngines");
							}
						} else {
							// Broadcast
							broadcastBooleanCallback(source, 7, postId,
									769, 57346,	!isLike);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "postLikeStream");
		}

		// Fetches the users who liked a post on one engine but does not store them; the callback
		// reports 1 when a list came back and 60931 otherwise, with update type 270. A missing
		// engine or logged-out account returns without any callback. The responses list is never
		// filled, so the summary carries an empty list with code 2.
		@Override
		public void social00000028(final int source, final String postId,
				final UserListTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateLikePostUserList(int source, String postId, UserListTimeLimitation limitation)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								UpdateResponse response = new UpdateResponse();
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("updateLikePostUserList",
											SocialNetworkSource.getSourceString(source) + " operation");
									return;
								}

								if (!operation.isLogin("ACCOUNT_SINGLE")) {
									printSourceNotLoginMsg("updateLikePostUserList", source);
									return;
								}

								String postId = (String)params[0];
								UserListTimeLimitation limitation = (UserListTimeLimitation)params[1];
								List<SNSUser> userList = null;
								UserParameters parameters = null;
								// Without a limitation the request uses limit 100 and 7 in the
								// positions the limitation's limit and offset would fill.
								if (limitation != null) {
									parameters = new UserParameters(
											49, postId,
											7, limitation.getLimit(),
											limitation.getOffset());
								} else {
									parameters = new UserParameters(
											49, postId,
											7,
											100,
											7);
								}

								try {
									userList = operation
											.getUserList(parameters);
								} catch (SNSException e1) {
									getErrorStateCode(e1.getCode());
									e1.printStackTrace();
								}

								int resultCode = userList == null ? 60931 : 1;
								broadcastUpdateCallback(source,
										270,
										resultCode, response);

								response.setAllToList(responses);
								broadcastUpdateCallback(407,
										270,
										2, response);
							} else { printNullPointerMsg("updateLikePostUserList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 270, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateLikePostUserList");
		}

		// Photo counterpart of the liked-users lookup, with user-list type 51 and update type 271.
		// Here the summary carries the same result code as the per-source callback instead of 2,
		// and nothing at all is sent when the engine is missing or not logged in.
		@Override
		public void social00000029(final int source, final String photoId,
				final UserListTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, photoId, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateLikePhotoUserList(int source, String photoId, UserListTimeLimitation limitation)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								UpdateResponse response = new UpdateResponse();
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation != null && operation.isLogin("ACCOUNT_SINGLE")) {
									if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateLikePhotoList", source);
									} else {

										String photoId = (String)params[0];
										UserListTimeLimitation limitation = (UserListTimeLimitation)params[1];
										int resultCode = 1;
										List<SNSUser> userList = null;
										UserParameters parameters = null;
										if (limitation != null) {
											parameters = new UserParameters(
													51, photoId,
													7, limitation.getLimit(),
													limitation.getOffset());
										} else {
											parameters = new UserParameters(
													51, photoId,
													7,
													100,
													7);
										}

										try {
											userList = operation
													.getUserList(parameters);
										} catch (SNSException e1) {
											getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										if (userList == null) {
											resultCode = 60931;
										}
										broadcastUpdateCallback(source,
												271,
												resultCode, response);

										response.setAllToList(responses);
										broadcastUpdateCallback(407,
												271,
												resultCode, response);
									}
								}

							} else { printNullPointerMsg("updateLikePhotoList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 271, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateLikePhotoList");
		}

		// Fetches user-list type 52 for each selected, logged-in engine, stores the users and
		// queues their downloads; callbacks use update type 263 and a summary with 2.
		// PARAMETER_WITH_NO_USE_STRING and -1 fill the id and id-type positions of UserParameters.
		@Override
		public void social00000009(final int source,
				final UserListTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, UserListTimeLimitation>(source, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateGroupAndPageUserList(int source, UserListTimeLimitation limitation)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("updateGroupAndPageList",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateGroupAndPageList", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}

									UserListTimeLimitation limitation = params[0];
									int resultCode;
									List<SNSUser> userList = null;
									UserParameters parameters = null;
									if (limitation != null) {
										parameters = new UserParameters(52,
												ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
												-1,
												limitation.getLimit(), limitation.getOffset());
									} else {
										parameters = new UserParameters(52,
												ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
												-1,
												100,
												7);

									}
									try {
										userList = operation.getUserList(parameters);
										// As in the friend-list handler, 0 here stands for a fetch
										// that did not throw; storing successfully changes it to
										// 1.
										resultCode = 0;
									} catch (SNSException e1) {
										resultCode = getErrorStateCode(e1.getCode());
										e1.printStackTrace();
									}
									if (userList != null) {
										try {
											List<SocialNetworkUser> users = Converter.convertUsers(userList);
											AccountWrapper.wrapAll(mContext, SocialNetworkSource.SOURCE_ARRAY[i], users, "ACCOUNT_SINGLE");
											TransitDataManager.transitUsers(mContext, users);
											checkObjectDownloader();
											if (users != null && sObjectDownloader != null) {
												sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
											}
											resultCode = 1;
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateGroupAndPageList",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " userList");
									}

									responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], resultCode));

									broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i],
											263,
											resultCode, response);
								}
								response.setAllToList(responses);
								broadcastUpdateCallback(407,
										263,
										2, response);
							} else { printNullPointerMsg("updateGroupAndPageList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 263, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateGroupAndPageList");
		}

		// Same flow as the group and page list, with user-list type 53 and update type 272.
		@Override
		public void social00000005(final int source,
				final UserListTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, UserListTimeLimitation>(source, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateFollowingAndFollowerList(int source, UserListTimeLimitation limitation)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									if ((source & SocialNetworkSource.SOURCE_ARRAY[i]) != SocialNetworkSource.SOURCE_ARRAY[i]) {
										continue;
									}
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
									if (operation == null) {
										printNullPointerMsg("updateFollowingAndFollowerList",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " operation");
										continue;
									} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateFollowingAndFollowerList", SocialNetworkSource.SOURCE_ARRAY[i]);
										continue;
									}

									UserListTimeLimitation limitation = params[0];
									int resultCode;
									List<SNSUser> userList = null;
									UserParameters parameters = null;
									if (limitation != null) {
										parameters = new UserParameters(53,
												ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
												-1,
												limitation.getLimit(), limitation.getOffset());
									} else {
										parameters = new UserParameters(53,
												ParameterConstants.PARAMETER_WITH_NO_USE_STRING,
												-1,
												100,
												7);

									}
									try {
										userList = operation
												.getUserList(parameters);
										resultCode = 0;
									} catch (SNSException e1) {
										resultCode = getErrorStateCode(e1.getCode());
										e1.printStackTrace();
									}

									if (userList != null) {
										try {
											List<SocialNetworkUser> users = Converter.convertUsers(userList);
											AccountWrapper.wrapAll(mContext, SocialNetworkSource.SOURCE_ARRAY[i], users, "ACCOUNT_SINGLE");
											TransitDataManager.transitUsers(mContext, users);
											checkObjectDownloader();
											if (users != null && sObjectDownloader != null) {
												sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
											}
											resultCode = 1;
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateFollowingAndFollowerList",
												SocialNetworkSource.getSourceString(SocialNetworkSource.SOURCE_ARRAY[i]) + " userList");
									}

									responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], resultCode));

									broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i],
											272,
											resultCode, response);
								}

								response.setAllToList(responses);
								broadcastUpdateCallback(407,
										272,
										2, response);
							} else { printNullPointerMsg("updateFollowingAndFollowerList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 272, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateFollowingAndFollowerList");
		}

		// Fetches the albums of a user id on one engine with the caller's account name, stores
		// them, queues their downloads, and reports update type 264 followed by a summary with 2.
		// The summary is sent even when the engine is missing or not logged in, then with an empty
		// list. The code stays 0 when getAlbums returns null without throwing.
		@Override
		public void social00000033(final int source, final String accountName,
				final String id) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, accountName, id) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateUserAlbums(int source, String accountName, String userId)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("updateUserAlbums",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									// Login is checked for the caller's account name rather than
									// "ACCOUNT_SINGLE", so one account of a multi-account engine
									// can be addressed.
									String accountName = params[0];
									int resultCode = 0;

									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("updateUserAlbums", source);
									} else {

										String id = params[1];
										List albums = null;
										PhotoParameters parameters = new PhotoParameters(
												accountName, id,
												8,
												-1,
												-1);

										try {
											albums = operation.getAlbums(parameters);
										} catch (SNSException e1) {
											resultCode = getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										if (albums != null) {
											int convertCode = 1;
											try {
												List<SocialNetworkAlbum> convertedAlbums = Converter.convertAlbums(albums);
												AccountWrapper.wrapAll(mContext, source, convertedAlbums, accountName);
												TransitDataManager.transitAlbums(mContext, convertedAlbums);
												checkObjectDownloader();
												if (convertedAlbums != null && !convertedAlbums.isEmpty()) {
													// convertIdtoAccountNameIfNeeded turns the name into
													// an account id through mGooglePlusDispatcher for
													// source 128; other sources keep the name, and a
													// null name becomes "ACCOUNT_SINGLE".
													sObjectDownloader.addAll(convertedAlbums, convertIdtoAccountNameIfNeeded(source, accountName));
												}
											} catch (ConvertDataException e) {
												convertCode = 60929;
												e.printStackTrace();
											} catch (TransitDataException e) {
												convertCode = 60930;
												e.printStackTrace();
											} catch (AccountWrapException e) {
												convertCode = 60932;
												e.printStackTrace();
											}
											// convertCode starts at 1 and is replaced only by a
											// caught exception, so albums that were stored report
											// 1.
											resultCode = convertCode;
										} else {
											printNullPointerMsg("updateUserAlbums",
													SocialNetworkSource.getSourceString(source) + " albumMap");
										}
										responses.add(new ResponseBoolean(source, resultCode));
										broadcastUpdateCallback(source,	264,
												resultCode, response);
									}
								}
								response.setAllToList(responses);
								broadcastUpdateCallback(407, 264,
										2, response);
							} else { printNullPointerMsg("updateUserAlbums", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 264, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateUserAlbums");
		}

		// Reloads one album by id on one engine. The parameters pass through ParameterWrapper for
		// the source, only the first converted album is stored and queued, and the callback uses
		// update type 265 followed by a summary with 2.
		@Override
		public void social00000034(final int source, final String accountName,
				final String albumId) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, accountName, albumId) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateAlbum(int source, String accountName, String albumId)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("updateAlbum",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									String accountName = params[0];
									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("updateAlbum", source);
									} else {

										String albumId = params[1];
										int resultCode;
										List albums = null;
										PhotoParameters parameters = new PhotoParameters(
												accountName, albumId,
												1,
												-1,
												100);

										ParameterWrapper.wrap(mContext, source, parameters);

										try {
											albums = operation.getAlbums(parameters);
											resultCode = 0;
										} catch (SNSException e1) {
											resultCode = getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										if (albums != null) {
											try {
												List<SocialNetworkAlbum> convertedAlbums = Converter.convertAlbums(albums);
												// An empty result throws IndexOutOfBoundsException
												// here, which the last catch reports as 60929.
												SocialNetworkAlbum currAlbum = convertedAlbums.get(0);
												AccountWrapper.wrap(mContext, source, currAlbum, accountName);
												TransitDataManager.transitAlbum(mContext, currAlbum);
												checkObjectDownloader();
												if (currAlbum != null) {
													sObjectDownloader.add(currAlbum, convertIdtoAccountNameIfNeeded(source, accountName));
												}
												resultCode = 1;
											} catch (ConvertDataException e) {
												resultCode = 60929;
												e.printStackTrace();
											} catch (TransitDataException e) {
												resultCode = 60930;
												e.printStackTrace();
											} catch (AccountWrapException e) {
												resultCode = 60932;
												e.printStackTrace();
											} catch (IndexOutOfBoundsException e) {
												resultCode = 60929;
												e.printStackTrace();
											}
										} else {
											printNullPointerMsg("updateAlbum",
													SocialNetworkSource.getSourceString(source) + " albumMap");
										}
										responses.add(new ResponseBoolean(source, resultCode));
										broadcastUpdateCallback(source,	265,
												resultCode, response);
									}
								}
								response.setAllToList(responses);
								broadcastUpdateCallback(407, 265,
										2, response);
							} else { printNullPointerMsg("updateAlbum", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 265, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateAlbum");
		}

		 // Fetches the photos of one album with the caller's account name, defaulting to limit 100
		 // and offset 0, stores them together with albumId, queues their downloads, and reports
		 // update type 266 followed by a summary with 2.
		 @Override
		 public void social00000035(final int source, final String accountName,
		 	final String albumId, final PhotoTimeLimitation limitation)
		 		throws RemoteException {
				if(isAccessPermissionAllow()) {
					executeRunnable(new MyRunnable<Integer, Object>(source, accountName, albumId, limitation) {
						@Override
						public void run() {
							SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
									"updatePhotos(int source, String accountName, String albumId, PhotoTimeLimitation limitation)");
							if (checkNetworkState()) {
								if (mSocialNetworkEngines != null) {
									ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
									UpdateResponse response = new UpdateResponse();
									SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
									if (operation == null) {
										printNullPointerMsg("updatePhotos",
												SocialNetworkSource.getSourceString(source) + " operation");
									} else {
										String accountName = (String)params[0];
										int resultCode = 0;
										if (!operation.isLogin(accountName)) {
											printSourceNotLoginMsg("updatePhotos", source);
										} else {

											String albumId = (String)params[1];
											PhotoTimeLimitation limitation = (PhotoTimeLimitation)params[2];

											List<SNSMedia> photos = null;
											PhotoParameters parameters = null;
											if (limitation != null) {
												parameters = new PhotoParameters(
														accountName, albumId, 1,
														limitation.getLimit(), limitation.getOffset());
											} else {
												parameters = new PhotoParameters(
														accountName, albumId, 1,
														100,
														0);
											}

											ParameterWrapper.wrap(mContext, source, parameters);

											try {
												photos = operation.getPhotos(parameters);
											} catch (SNSException e1) {
												resultCode = getErrorStateCode(e1.getCode());
												e1.printStackTrace();
											}

											if (photos != null) {
												int convertCode = 1;
												try {
													List<SocialNetworkMedia> convertedPhotos = Converter.convertMediaList(photos);
													AccountWrapper.wrapAll(mContext, source, convertedPhotos, accountName);
													TransitDataManager.transitMedia(mContext, convertedPhotos, albumId);
													checkObjectDownloader();
													if (convertedPhotos != null && !convertedPhotos.isEmpty()) {
														sObjectDownloader.addAll(convertedPhotos, convertIdtoAccountNameIfNeeded(source, accountName));
													}
												} catch (ConvertDataException e) {
													convertCode = 60929;
													e.printStackTrace();
												} catch (TransitDataException e) {
													convertCode = 60930;
													e.printStackTrace();
												} catch (AccountWrapException e) {
													convertCode = 60932;
													e.printStackTrace();
												}
												resultCode = convertCode;
											} else {
												printNullPointerMsg("updatePhotos",
														SocialNetworkSource.getSourceString(source) + " photoMap");
											}
											responses.add(new ResponseBoolean(source, resultCode));
											broadcastUpdateCallback(source, 266,
													resultCode, response);
										}
									}

									response.setAllToList(responses);
									broadcastUpdateCallback(407, 266,
											2, response);
								} else { printNullPointerMsg("updatePhotos", "mSocialNetworkEngines"); }
							} else {
								broadcastUpdateCallbackWithError(source, 266, 57346);
							}
						}
					});
				}
				LogUtils.d("SocialNetworkManagerService", "updatePhotos");
		 }

		// Looks up places near a point on one engine and returns them in the callback rather than
		// storing them. A null result gives 60931 with an empty list, and a conversion failure
		// gives 60929 with an empty list. A missing engine or logged-out account sends nothing.
		@Override
		public void social00000027(final int source, final String keyword, final double longitude,
				final double latitude, final int range, final int limit)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, keyword, longitude, latitude, range, limit) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"nearPlaces(int source, String keyword, " +
								"double longitude, double latitude, int range, int limit)");
						// Longitude and latitude are read before the network check so the 57346
						// callback can echo them. They were boxed as Double in the Object varargs;
						// the positions are keyword 0, longitude 1, latitude 2, range 3 and limit
						// 4.
						double longitude = (Double)params[1],
								latitude = (Double)params[2];
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("nearPlaces",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("nearPlaces", source);
									} else {

										String keyword = (String)params[0];
										int range = (Integer)params[3],
												limit = (Integer)params[4];
										PlaceParameters parameters = new PlaceParameters(
												keyword, longitude,
												latitude, range, limit);

										List<SNSPlace> locations = null;
										int resultCode;

										try {
											locations = operation
													.nearPlace(parameters);
										} catch (SNSException e1) {
											getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										List lbsLocations = new ArrayList();
										if (locations != null) {
											try {
												lbsLocations = Converter.convertLocations(locations);
												resultCode = 1;
											} catch (ConvertDataException e) {
												resultCode = 60929;
												e.printStackTrace();
											}
										} else {
											resultCode = 60931;
										}
										// send broadcast
										broadcastNearPlaceCallback(source,
												resultCode, latitude, longitude, lbsLocations);
									}
								}

							} else { printNullPointerMsg("nearPlaces", "mSocialNetworkEngines"); }
						} else {
							broadcastNearPlaceCallback(source, 57346,
									latitude, longitude, new ArrayList<>());
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "nearPlaces");
		}

		// Checks in at a place on one engine, tagging the given user ids, and reports the new post
		// id with code 1, or "NONE" with 60931 when the engine returns null or throws.
		@Override
		public void social00000021(final int source, final String message,
				final String placeId, final String[] tagUserIds)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, message, placeId, tagUserIds) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"checkin(int source, String message, String placeId, String[] userIds)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("checkin",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else if (!operation.isLogin("ACCOUNT_SINGLE")) {
									printSourceNotLoginMsg("checkin", source);
								} else {
									String message = (String)params[0],
											placeId = (String)params[1];
									// tagUserIds was stored as a String[] inside the Object
									// varargs, so it is cast back as a whole array.
									String[] tagUserIds = (String[])params[2];
									CheckinParameters parameters = new CheckinParameters(
											message, placeId, tagUserIds);

									// API
									String postId = null;
									try {
										postId = operation.checkin(parameters);
									} catch (SNSException e) {
										e.printStackTrace();
									}

									if (postId != null) {
										// send broadcast
										broadcastCheckinCallback(source,
												1, postId);
									} else {
										broadcastCheckinCallback(source,
												60931,
												"NONE");
									}
								}
							} else { printNullPointerMsg("checkin", "mSocialNetworkEngines"); }
						} else {
							broadcastCheckinCallback(source, 57346, "NONE");
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "checkin");
		}

		// Fetches the comments on a post (id type 7) from one engine, stores them and queues
		// downloads, and sends one update callback of type 273 without a summary. Unlike most
		// handlers the engine map is checked before the network, and a missing map sends nothing
		// at all.
		@Override
		public void social00000030(final int source,	final String postId,
				CommentTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateStreamComments(int source, String postId, CommentTimeLimitation limitation)");
						if (mSocialNetworkEngines != null) {
							UpdateResponse response = new UpdateResponse();
							if (checkNetworkState()) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("updateStreamComments",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updateStreamComments", source);
									} else {

										String postId = (String)params[0];
										CommentTimeLimitation limitation = (CommentTimeLimitation)params[1];

										int resultCode = 0;
										List<SNSComment> commentList = null;
										CommentParameters parameters = new CommentParameters();
										parameters.setId(postId);
										parameters.setIdType(7);
										// Without a limitation the request asks for 10 comments
										// from offset 0.
										if (limitation != null) {
											parameters.setTotalCount(limitation.getLimit());
											parameters.setOffset(limitation.getOffset());
										} else {
											parameters.setTotalCount(10);
											parameters.setOffset(0);
										}

										// ParameterWrapper.wrap is applied after every field is
										// set and before the engine call, the same order used by
										// the other comment and photo handlers.
										ParameterWrapper.wrap(mContext, source, parameters);

										try {
											commentList = operation
													.getStreamComments(parameters);
										} catch (SNSException e1) {
											resultCode = getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										if (commentList != null) {
											int convertCode = 1;
											try {
												List<SocialNetworkComment> comments = Converter
														.convertStreamItemComments(commentList);
												AccountWrapper.wrapAll(mContext, source, comments, "ACCOUNT_SINGLE");
												TransitDataManager.transitComments(mContext, comments);
												checkObjectDownloader();
												if (comments != null && !comments.isEmpty()) {
													sObjectDownloader.addAll(comments, convertIdtoAccountNameIfNeeded(source, "ACCOUNT_SINGLE"));
												}
											} catch (TransitDataException e) {
												convertCode = 60929;
												e.printStackTrace();
											} catch (ConvertDataException e) {
												convertCode = 60930;
												e.printStackTrace();
											} catch (AccountWrapException e) {
												convertCode = 60932;
												e.printStackTrace();
											}
											resultCode = convertCode;
										} else {
											printNullPointerMsg("updateStreamComments",
													SocialNetworkSource.getSourceString(source) + " commentList");
										}

										broadcastUpdateCallback(source,
												273,
												resultCode, response);
									}
								}
							} else {
								broadcastUpdateCallback(source,
										273,
										57346, response);
							}
						} else {
							printNullPointerMsg("updateStreamComments", "mSocialNetworkEngines");
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateStreamComments");
		}

		// Photo counterpart of the stream-comment refresh: id type 6, the caller's account name,
		// update type 274, and no summary.
		@Override
		public void social00000031(final int source,
				final String accountName, final String photoId,
				final CommentTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, accountName, photoId, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updatePhotoComments(int source, String accountName, String photoId, CommentTimeLimitation limitation)");
						if (mSocialNetworkEngines != null) {
							UpdateResponse response = new UpdateResponse();
							if (checkNetworkState()) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("updatePhotoComments",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									String accountName = (String)params[0];
									int resultCode = 0;
									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("updatePhotoComments", source);
									} else {

										String photoId = (String)params[1];
										CommentTimeLimitation limitation = (CommentTimeLimitation)params[2];

										List<SNSComment> commentList = null;
										CommentParameters parameters = new CommentParameters();
										parameters.setAccountId(accountName);
										parameters.setId(photoId);
										parameters.setIdType(6);
										if (limitation != null) {
											parameters.setTotalCount(limitation.getLimit());
											parameters.setOffset(limitation.getOffset());
										} else {
											parameters.setTotalCount(10);
											parameters.setOffset(0);
										}

										ParameterWrapper.wrap(mContext, source,
												parameters);

										try {
											commentList = operation
													.getPhotoComments(parameters);
										} catch (SNSException e1) {
											resultCode = getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										if (commentList != null) {
											int convertCode = 1;
											try {
												// For source 1 with a non-empty list the photo id is
												// passed to convertPhotoComments; every other case
												// passes null.
												List<SocialNetworkComment> comments =
														Converter.convertPhotoComments(commentList,
														source == 1 && !commentList.isEmpty() ? parameters.getId() : null);
												AccountWrapper.wrapAll(mContext, source, comments, accountName);
												TransitDataManager.transitComments(mContext, comments);
												checkObjectDownloader();
												if (comments != null && !comments.isEmpty()) {
													sObjectDownloader.addAll(comments, convertIdtoAccountNameIfNeeded(source, accountName));
												}
											} catch (TransitDataException e) {
												convertCode = 60929;
												e.printStackTrace();
											} catch (ConvertDataException e) {
												convertCode = 60930;
												e.printStackTrace();
											} catch (AccountWrapException e) {
												convertCode = 60932;
												e.printStackTrace();
											}
											resultCode = convertCode;
										} else {
											printNullPointerMsg("updatePhotoComments",
													SocialNetworkSource.getSourceString(source) + " commentList");
										}

										broadcastUpdateCallback(source,
												274,
												resultCode, response);
									}
								}
							} else {
								broadcastUpdateCallback(source,
										274,
										57346, response);
							}
						} else {
							printNullPointerMsg("updatePhotoComments", "mSocialNetworkEngines");
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updatePhotoComments");
		}

		// Adds a comment to a post on one engine. A true return queues a refresh of that post's
		// comments, false reports 57631 and an engine exception its mapped code; the callback
		// carries 1537 in its second argument and the result in its third.
		@Override
		public void social00000018(final int source, final String postId,
				final String message) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, postId, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "addStreamComment(int source, String postId, String message)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("addStreamComment",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("addStreamComment", source);
									} else {

										String postId = params[0];
										String message = params[1];
										int result = 1;

										CommentParameters parameters = new CommentParameters();
										parameters.setId(postId);
										parameters.setIdType(7);
										parameters.setMessage(message);

										ParameterWrapper.wrap(mContext, source, parameters);

										try {
											if (operation
													.addStreamComments(parameters)) {
												try {
													// The refresh is a separate queued task that goes
													// through the stub's own access check; this method
													// only waits for it to be queued before sending its
													// own callback.
													social00000030(source, postId, new CommentTimeLimitation(-1, -1));
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											} else {
												result = 57631;
											}
										} catch (SNSException e) {
											result = getErrorStateCode(e.getCode());
											e.printStackTrace();
										}

										broadcastCommentAddCallback(source, 1537, result);
									}
								}
							} else { printNullPointerMsg("addStreamComment", "mSocialNetworkEngines"); }
						} else {
							broadcastCommentAddCallback(source, 1537, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "addStreamComment");
		}

		@Override
		public void social00000019(final int source, final String commentId,
				final String message) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, commentId, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"addCommentReply(int source, String commentId, String message)");
						if (checkNetworkState()) {

							String commentId = params[0];
							String message = params[1];

							CommentParameters parameters = new CommentParameters();
							parameters.setCommentId(commentId);
							parameters.setIdType(2);
							parameters.setMessage(message);

							ParameterWrapper.wrap(mContext, source, parameters);

						} else {
							broadcastCommentAddCallback(source,
									1793,
									57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "addCommentReply");
		}

		// Adds a comment to a photo for the caller's account. On success it queues a comment
		// refresh and then reloads the photo synchronously on this thread through
		// triggerPhotoUpdate, whose return code is not used; the callback carries 1538 and the
		// result.
		@Override
		public void social00000020(final int source, final String accountName,
				final String photoId, final String message) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, accountName, photoId, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"addPhotoComment(int source, String accountName, String photoId, String message)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("addPhotoComment",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {

									String accountName = params[0];
									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("addPhotoComment", source);
									} else {
										String photoId = params[1];
										String message = params[2];
										int result = 1;

										CommentParameters parameters = new CommentParameters();
										parameters.setAccountId(accountName);
										parameters.setId(photoId);
										parameters.setIdType(6);
										parameters.setMessage(message);

										ParameterWrapper.wrap(mContext, source,	parameters);

										try {
											if (operation
													.addPhotoComments(parameters)) {
												try {
													social00000031(source, accountName, photoId, new CommentTimeLimitation(-1, -1));
													triggerPhotoUpdate(source, accountName, photoId);
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											} else {
												result = 57631;
											}
										} catch (SNSException e) {
											result = getErrorStateCode(e.getCode());
											e.printStackTrace();
										}

										broadcastCommentAddCallback(source,
												1538, result);
									}

								}
							} else { printNullPointerMsg("addPhotoComment", "mSocialNetworkEngines"); }

						} else {
							broadcastCommentAddCallback(source,
									1538,
									57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "addPhotoComment");
		}

		// Likes or unlikes a comment (id type 2) and reports flag 770 with code 1 either way,
		// isLike on success and !isLike on failure. A success also refreshes the comments of the
		// comment's parent through triggerCommentParentUpdate.
		@Override
		public void social00000022(final int source, final String commentId,
				final boolean isLike) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, commentId, isLike) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"likeComment(int source, String commentId, boolean isLike)");
						String commentId = (String)params[0];
						boolean isLike = (Boolean)params[1];
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("likeComment", SocialNetworkSource.getSourceString(source) + " operation");
								} else {
									if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("likeComment", source);
									} else {

										LikeParameters parameters = new LikeParameters(commentId,
												2, isLike);
										boolean success = false;

										try {
											success = operation.likeComments(parameters);
										} catch (SNSException e) {
											e.printStackTrace();
										}

										if (success) {
											// success
											broadcastBooleanCallback(source, 2, commentId,
													770, 1, isLike);

											// The parent refresh reads this comment back from
											// storage to learn what it belongs to.
											triggerCommentParentUpdate(source, commentId);
										} else {
											//fail
											broadcastBooleanCallback(source, 2, commentId,
													770, 1, !isLike);
										}
									}
								}
							} else { printNullPointerMsg("likeComment", "mSocialNetworkEngines"); }

						} else {
							// Broadcast
							broadcastBooleanCallback(source, 2, commentId,
									770, 57346,	!isLike);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "likeComment");
		}

		// Deprecated photo like with id type 6 and flag 771. Failure reports 57631, where the post
		// and comment likes report 1; success reloads the photo under "ACCOUNT_SINGLE". A missing
		// engine or logged-out account returns without a callback.
		@Override
		@Deprecated
		public void social00000023(final int source, final String photoId,
				final boolean isLike) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, photoId, isLike) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"likePhoto(int source, String photoId, boolean isLike)");
						String photoId = (String)params[0];
						boolean isLike = (Boolean)params[1];
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("likePhoto", SocialNetworkSource.getSourceString(source) + " operation");
									return;
								}

								if (!operation.isLogin("ACCOUNT_SINGLE")) {
									printSourceNotLoginMsg("likePhoto", source);
									return;
								}

								LikeParameters parameters = new LikeParameters(photoId,	6, isLike);
								ParameterWrapper.wrap(mContext, source, parameters);

								boolean success = false;
								try {
									success = operation.likePhotos(parameters);
								} catch (SNSException e) {
									e.printStackTrace();
								}

								if (success) {
									// success
									broadcastBooleanCallback(source, 6, photoId,
											771, 1, isLike);

									triggerPhotoUpdate(source, "ACCOUNT_SINGLE", photoId);
								} else {
									// fail
									broadcastBooleanCallback(source, 6, photoId,
											771, 57631, !isLike);
								}


							} else { printNullPointerMsg("likePhoto", "mSocialNetworkEngines"); }
						} else {
							// Broadcast
							broadcastBooleanCallback(source, 6, photoId,
									771, 57346,	!isLike);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "likePhoto");
		}

		// Likes photos or videos. Only an engine that is a FacebookDispatcher can succeed; any
		// other engine leaves success false and reports 57631. After a like, idType 6 reloads the
		// photo and 12 the video, and the callback reports 1 with isLike only when that reload
		// returns 1. Example: a successful like on idType 6 whose getPhoto returns null yields
		// 60931 and !isLike; an idType other than 6 or 12 yields 0 and !isLike.
		@Override
		public void social00000024(final int source, final String id, final int idType, final boolean isLike)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				// The runnable receives id, isLike, idType in that order, which differs from the
				// method's argument order; the reads in run() follow the runnable's order.
				executeRunnable(new MyRunnable<Integer, Object>(source, id, isLike, idType) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"likeMedia(int source, String id, int idType, boolean isLike)");
						String id = (String)params[0];
						boolean isLike = (Boolean)params[1];
						int idType = (Integer)params[2];
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("likeMedia", SocialNetworkSource.getSourceString(source) + " operation");
									return;
								}

								if (!operation.isLogin("ACCOUNT_SINGLE")) {
									printSourceNotLoginMsg("likeMedia", source);
									return;
								}

								LikeParameters parameters = new LikeParameters(id, idType, isLike);
								ParameterWrapper.wrap(mContext, source, parameters);

								boolean success = false;
								try {
									if (operation instanceof FacebookDispatcher) {
										success = ((FacebookDispatcher)operation).likeMedia(parameters);
									}
								} catch (SNSException e) {
									e.printStackTrace();
								}

								if (success) {
									// success
									int triggerCode = 0;
									if (idType == 6) {
										triggerCode = triggerPhotoUpdate(source, "ACCOUNT_SINGLE", id);
									} else if (idType == 12) {
										triggerCode = triggerFacebookVideoUpdate(source, "ACCOUNT_SINGLE", id);
									}

									if (triggerCode == 1) {
										broadcastBooleanCallback(source, idType, id, 776, 1, isLike);
									} else {
										broadcastBooleanCallback(source, idType, id, 776, triggerCode, !isLike);
									}
								} else {
									// fail
									broadcastBooleanCallback(source, idType, id, 776,
											57631, !isLike);
								}
							} else {
								printNullPointerMsg("likeMedia", "mSocialNetworkEngines");
							}
						} else {
							// Broadcast
							broadcastBooleanCallback(source, idType, id, 776,
									57346,	!isLike);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "likeMedia");
		}

		// Only bit 1 of the mask is served, through mFacebookDispatcher, so a mask without it
		// sends nothing, even without network. Events are converted, wrapped and stored, and one
		// update callback of type 267 with source 1 follows, without a summary.
		@Override
		public void social00000037(final int source) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Void>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateEvent(int source)");
						if (mSocialNetworkEngines != null) {
							UpdateResponse responses = new UpdateResponse();
							// (source & 1) == 1 tests bit 1 alone, so a mask of 5 is served only
							// for its bit 1.
							if ((source & 1) == 1) {
								// getFacebookEvent
								if (checkNetworkState()) {
									if (mFacebookDispatcher != null) {
										if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
											List<SNSEvent> listEvent = null;
											int resultCode = 0;
											try {
												listEvent = mFacebookDispatcher
														.getEvents();
											} catch (SNSException e) {
												resultCode = getErrorStateCode(e.getCode());
												e.printStackTrace();
											}
											if (listEvent != null) {

												try {
													List<SocialNetworkEvent> events = Converter.convertEvents(listEvent);
													AccountWrapper.wrapAll(mContext,
															source, events, "ACCOUNT_SINGLE");
													TransitDataManager.transitEvents(mContext,events);
													resultCode = 1;
												} catch (TransitDataException e) {
													resultCode = 60929;
													e.printStackTrace();
												} catch (ConvertDataException e) {
													resultCode = 60930;
													e.printStackTrace();
												} catch (AccountWrapException e) {
													resultCode = 60932;
													e.printStackTrace();
												}//end catch
											} else {
												printNullPointerMsg("updateEvent",
														SocialNetworkSource.getSourceString(source) + " listEvent");
											}//end if
											broadcastUpdateCallback(1, 267,
													resultCode, responses);
										} else {
											printSourceNotLoginMsg("updateFunfact", 1);
										}//end if
									} else {
										printNullPointerMsg("updateEvent",
												SocialNetworkSource.getSourceString(source) + " operation");
									}
								} else {
									broadcastUpdateCallback(1, 267,
											57346, responses);
								}//end if
							}
						} else { printNullPointerMsg("updateEvent", "mSocialNetworkEngines"); }
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateEvent");
		}

		@Override
		public void social00000038(final int source) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Void>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateFunfact(int source)");
						if (checkNetworkState()) {

							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								if ((source & 1) == 1) {
									// getFacebookfunfact
									if (mFacebookDispatcher != null) {
										if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
											HashMap mapFunfact = null;
											try {
												mapFunfact = (HashMap) mFacebookDispatcher.getFunFacts();
											} catch (SNSException e) {
												getErrorStateCode(e.getCode());
												e.printStackTrace();
											}

											int resultCode;
											if (mapFunfact == null) {
												resultCode = 60931;
											} else {
												resultCode = 1;
											}
											responses.add(new ResponseBoolean(1, resultCode));
											broadcastUpdateCallback(1,
													268, resultCode,
													response);
										} else {
											printSourceNotLoginMsg("updateFunfact", 1);
										}//end if
									} else {
										printNullPointerMsg("updateFunfact",
												SocialNetworkSource.getSourceString(source) + " operation");
									}//end if
								}//end if
								response.setAllToList(responses);
								broadcastUpdateCallback(407, 268,
										2, response);
							} else {
								printNullPointerMsg("updateFunfact", "mSocialNetworkEngines");
							}
						} else {
							broadcastUpdateCallbackWithError(source, 268, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateFunfact");
		}

		@Override
		public void social00000039(final int source, final String messageId, final boolean isReTweet)
			throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "reTweet");
		}

		@Override
		public void social00000040(final int source, final String postId,
				final boolean isMute) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, isMute) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"muteSylelin(int source, String postId, boolean isMute)");
						String postId = (String)params[0];
						boolean isMute = (Boolean)params[1];
						if (checkNetworkState()) {
							// mSylelinDispatcher is used whatever value source has, and source only
							// labels the callback. The result code is 1 on both success and
							// failure; the boolean carries the outcome.
							if (mSylelinDispatcher != null) {
								if (mSylelinDispatcher.isLogin("ACCOUNT_SINGLE")) {
									StreamParameters parameters = new StreamParameters();
									parameters.setId(postId);
									parameters.setIdType(7);
									parameters.setMute(isMute);

									boolean b = false;
									try {
										b = mSylelinDispatcher
												.muteStream(parameters);
									} catch (SNSException e) {
										e.printStackTrace();
									}

									if (b) {
										broadcastBooleanCallback(source,
												7,
												postId,
												772,
												1,
												isMute);
									} else {
										broadcastBooleanCallback(source,
												7,
												postId,
												772,
												1,
												!isMute);
									}
								} else {
									printSourceNotLoginMsg("muteSylelin", 4);
								}
							} else {
								printNullPointerMsg("muteSylelin",
										"mSylelinDispatcher");
							}
						} else {
							// Broadcast
							broadcastBooleanCallback(source, 7, postId,
									772, 57346,	!isMute);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "muteSylelin");
		}

		@Override
		public void social00000041(final int source, final String postId, final String message)
			throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "repostPost");
		}

		// Passes one notification id, with type 4, to the readNotification method of the engine
		// for source. No callback is sent on any path, and engine errors are only printed.
		@Override
		public void social00000026(final int source, final String notificationId)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, notificationId) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"markNotification(int source, String notificationId)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("markNotification",
											SocialNetworkSource.getSourceString(source) + " operation");
									return;
								}

								if (!operation.isLogin("ACCOUNT_SINGLE")) {
									printNullPointerMsg("markNotification", "mLinkedinDispatcher");
									return;
								}

								String notificationId = params[0];

								NotificationParameters parameters = new NotificationParameters(notificationId, 4);
								try {
									mSocialNetworkEngines.get(String.valueOf(source))
											.readNotification(parameters);
								} catch (SNSException e) {
									e.printStackTrace();
								}
							} else { printNullPointerMsg("markNotification", "mSocialNetworkEngines"); }
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "markNotification");
		}

		// Calls replurk on mSylelinDispatcher for one post id whatever source holds. The callback
		// uses flag 773 and code 1 for both outcomes, with the boolean set to isReSylelin on
		// success and its negation on failure.
		@Override
		public void social00000042(final int source, final String postId,
				final boolean isReSylelin) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, isReSylelin) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"reSylelin(int source, String postId, boolean isReSylelin)");
						String postId = (String)params[0];
						boolean isReSylelin = (Boolean)params[1];
						if (checkNetworkState()) {
							if (mSylelinDispatcher != null) {
								if (mSylelinDispatcher.isLogin("ACCOUNT_SINGLE")) {
									StreamParameters parameters = new StreamParameters();
									parameters.setId(postId);
									parameters.setIdType(7);
									parameters.setReplurk(isReSylelin);

									boolean b = false;
									try {
										b = mSylelinDispatcher
												.replurk(parameters);
									} catch (SNSException e) {
										e.printStackTrace();
									}

									if (b) {
										// Success
										broadcastBooleanCallback(source,
												7,
												postId,
												773,
												1,
												isReSylelin);
									} else {
										// Fail
										broadcastBooleanCallback(source,
												7,
												postId,
												773,
												1,
												!isReSylelin);
									}
								} else {
									printSourceNotLoginMsg("reSylelin", 4);
								}
							} else {
								printNullPointerMsg("reSylelin", "mSylelinDispatcher");
							}
						} else {
							// Broadcast
							broadcastBooleanCallback(source, 7, postId,
									773, 57346,	!isReSylelin);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "reSylelin");
		}

		// Uploads a video only when source is exactly 1; any other value with the network up does
		// nothing. The new id, or "NONE" with 60931, is sent with flag 516 and no summary.
		@Override
		public void social00000043(final int source, final String title, final String message,
				final String videoPath) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, title,	message, videoPath) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"postVideo(int source, String title, String message, String dataPath)");
						if (checkNetworkState()) {
							if (source == 1) {
								if (mFacebookDispatcher != null) {
									if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {

										String title = params[0];
										String message = params[1];
										String dataPath = params[2];
										ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
										PostResponse response = new PostResponse();
										VideoParameters v = new VideoParameters(
												title, message, dataPath);

										// API
										String postId = null;
										int resultCode = 1;

										try {
											postId = mFacebookDispatcher
													.uploadVideo(v);
										} catch (SNSException e) {
											getErrorStateCode(e.getCode());
											e.printStackTrace();
										}
										if (postId == null) {
											postId = "NONE";
											resultCode = 60931;
										}

										responses.add(new ResponsePostId(1,
												postId, resultCode));

										// send broadcast
										broadcastPostCallback(1, 516,
												postId, resultCode, response);

										try {
											// The wall refresh is queued whether or not the upload
											// returned an id.
											social00000012(source, new StreamTimeLimitation(-1L, -1L, -1));
										} catch (RemoteException e) {
											e.printStackTrace();
										}

									} else {
										printSourceNotLoginMsg("postVideo", 1);
									}
								} else {
									printNullPointerMsg("postVideo", "mFacebookDispatcher");
								}
							}
						} else {
							broadcastPostCallbackWithError(source, 516, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "postVideo");
		}

		// Creates an album through mFacebookDispatcher when source is exactly 1, reporting the
		// returned id in the post callback with flag 517, or "NONE" with 60931. No summary or
		// refresh follows.
		@Override
		public void social00000044(final int source, final String albumName, final String message)
			throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, albumName, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"createAlbum(int source, String albumName, String message)");
						if (checkNetworkState()) {
							if (source == 1) {
								if (mFacebookDispatcher != null) {
									if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {

										String albumName = params[0];
										String message = params[1];
										ArrayList<ResponsePostId> responses = new ArrayList<ResponsePostId>();
										PostResponse response = new PostResponse();
										AlbumParameters a = new AlbumParameters(
												albumName, message);

										// API
										String postId = null;
										int resultCode = 1;

										try {
											postId = mFacebookDispatcher
													.createAlbum(a);

										} catch (SNSException e) {
											getErrorStateCode(e.getCode());
											e.printStackTrace();
										}

										if (postId == null) {
											postId = "NONE";
											resultCode = 60931;
										}

										responses.add(new ResponsePostId(1,
												postId, resultCode));

										// send broadcast
										broadcastPostCallback(1,
												517, postId,
												resultCode, response);

									} else {
										printSourceNotLoginMsg("createAlbum", 1);
									}
								} else {
									printNullPointerMsg("createAlbum", "mFacebookDispatcher");
								}
							}
						} else {
							broadcastPostCallbackWithError(source, 517, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "createAlbum");
		}

		// Fetches friend groups through mFacebookDispatcher whatever source holds, stores them,
		// and reports update type 276 with source 1 and no summary; a null result gives 60931.
		@Override
		public void social00000045(final int source)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateGroupOfMyFriends(int source)");
						if (checkNetworkState()) {
							if (mFacebookDispatcher != null) {
								if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
									ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
									UpdateResponse response = new UpdateResponse();
									List<SNSFriendGroup> groups = null;
									int resultCode;
									try {
										groups = mFacebookDispatcher.getGroupOfMyFriends();
									} catch (SNSException e1) {
										getErrorStateCode(e1.getCode());
										e1.printStackTrace();
									}

									if (groups != null) {
										try {
											List<SocialNetworkFriendGroup> friendGroups = Converter.convertFriendGroups(groups);
											// The caller's whole source value is passed to the
											// wrapper here, while the callback below always names
											// source 1.
											AccountWrapper.wrapAll(mContext, source, friendGroups, "ACCOUNT_SINGLE");
											TransitDataManager.transitFriendGroups(mContext, friendGroups);
											resultCode = 1;
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateGroupOfFriends",
												SocialNetworkSource.getSourceString(1)
												+ " user");
										resultCode = 60931;
									}

									responses.add(new ResponseBoolean(1,
											resultCode));

									// send broadcast
									broadcastUpdateCallback(1,
											276,
											resultCode, response);

								} else {
									printSourceNotLoginMsg("updateGroupOfFriends", 1);
								}
							} else {
								printNullPointerMsg("updateGroupOfFriends", "mFacebookDispatcher");
							}
						} else {
							broadcastUpdateCallbackWithError(source, 276, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateGroupOfFriends");
		}

		// Fetches the newest photo of each given user through mFacebookDispatcher. Storage comes
		// first here: updateFriendRecentPhotos2 returns a user list, which is then wrapped and
		// queued for downloads. Reports update type 277 with source 1 and no summary.
		@Override
		public void social00000046(final int source, final String[] userIds)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String[]>(source, userIds) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateUserNewestPhoto(int source, String[] userIds)");
						if (checkNetworkState()) {
							if (mFacebookDispatcher != null) {
								if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {

									String userIds[] = params[0];
									ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
									UpdateResponse response = new UpdateResponse();
									List<SNSMedia> photos = null;
									int resultCode;
									try {
										photos = mFacebookDispatcher.getUserNewestPhoto(userIds);
									} catch (SNSException e) {
										getErrorStateCode(e.getCode());
										e.printStackTrace();
									}

									if (photos != null) {
										try {
											List<SocialNetworkPhoto> convertedPhotos = Converter.convertPhotos(photos);
											List<SocialNetworkUser> users = TransitDataManager.updateFriendRecentPhotos2(mContext, convertedPhotos, 1);
											AccountWrapper.wrapAll(mContext, source, users, "ACCOUNT_SINGLE");
											checkObjectDownloader();
											if (users != null && sObjectDownloader != null) {
												sObjectDownloader.addAll(users, "ACCOUNT_SINGLE");
											}
											resultCode = 1;

										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										resultCode = 60931;
										printNullPointerMsg("updateUserNewestPhoto",
												SocialNetworkSource.getSourceString(1)
												+ " user");
									}
									responses.add(new ResponseBoolean(1,
											resultCode));

									// send broadcast
									broadcastUpdateCallback(1,
											277,
											resultCode, response);

								} else {
									printSourceNotLoginMsg("updateUserNewestPhoto", 1);
								}
							} else {
								printNullPointerMsg("updateUserNewestPhoto", "mFacebookDispatcher");
							}
						} else {
							broadcastUpdateCallbackWithError(source, 277, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateUserNewestPhoto");
		}

		// Fetches recent photos through mFacebookDispatcher and stores two lists: albums built
		// from the media by Converter.createEmptyAlbums, then the photos themselves, each wrapped
		// before it is stored. Reports update type 278 with source 1 and no summary.
		@Override
		public void social00000047(final int source) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateRecentPhoto(int source)");
						if (checkNetworkState()) {
							if (mFacebookDispatcher != null) {
								if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {
									ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
									UpdateResponse response = new UpdateResponse();
									List<SNSMedia> medias = null;
									int resultCode;
									try {
										medias = mFacebookDispatcher.getRecentPhotos();
									} catch (SNSException e) {
										getErrorStateCode(e.getCode());
										e.printStackTrace();
									}

									if (medias != null) {
										try {
											List<SocialNetworkAlbum> emptyAlbums = Converter.createEmptyAlbums(medias);
											List<SocialNetworkPhoto> convertedMedias = Converter.convertRecentPhotos(medias);
											AccountWrapper.wrapAll(mContext, source, emptyAlbums, "ACCOUNT_SINGLE");
											TransitDataManager.transitAlbums(mContext, emptyAlbums);

											AccountWrapper.wrapAll(mContext, source, convertedMedias, "ACCOUNT_SINGLE");
											TransitDataManager.transitMedia(mContext, convertedMedias);

											checkObjectDownloader();
											if (convertedMedias != null && sObjectDownloader != null) {
												sObjectDownloader.addAll(convertedMedias, "ACCOUNT_SINGLE");
											}

											resultCode = 1;
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										resultCode = 60931;
										printNullPointerMsg("updateRecentPhoto",
												SocialNetworkSource.getSourceString(1)
												+ " user");
									}

									responses.add(new ResponseBoolean(1,
											resultCode));

									// send broadcast
									broadcastUpdateCallback(1,
											278,
											resultCode, response);

								} else {
									printSourceNotLoginMsg("updateRecentPhoto", 1);
								}
							} else {
								printNullPointerMsg("updateRecentPhoto", "mFacebookDispatcher");
							}
						} else {
							broadcastUpdateCallbackWithError(source, 278, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateRecentPhoto");
		}

		@Override
		public void social00000048(final int source, final String tokenId, final String accountName,
				final String message) throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "reShare");
		}

		@Override
		public void social00000049(final int source) throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "updateJobs");
		}

		@Override
		public void social00000050(final int source) throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "updateJobBookmarks");
		}

		@Override
		public void social00000051(final int source, final String jobId, final boolean isBookmark)
				throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "bookmarkJob");
		}

		@Override
		public void social00000052(final int source, final String postId,
				final boolean isFollow) throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "followPostOfGroup");
		}

		@Override
		public void social00000053(final int source, final String postId, final String message)
			throws RemoteException {
			LogUtils.d("SocialNetworkManagerService", "flagPostOfGroup");
		}

		// Asks the engine to open one of its own screens for an item. Only source 1 is served,
		// through mFacebookDispatcher. The current user id comes from the profile cache or a
		// direct fetch; if neither gives one, a profile fetch is queued and nothing opens. idType
		// 7 opens a post, 8 a profile, 1 an album and 10 an event; other values open nothing, and
		// no callback is sent on any path.
		@Override
		public void social00000054(int source, final String id, final int idType)
				throws RemoteException {
			String token = "openEngineActivity";
			switch (idType) {
			case 7:
				token += "[POST]";
				break;
			case 8:
				token += "[USER]";
				break;
			case 1:
				token += "[ALBUM]";
				break;
			case 10:
				token += "[EVENT]";
				break;
			}
			token += "(int source, String id, int idType)";
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, id, idType) {
					@Override
					public void run() {
						if (checkNetworkState()) {
							if (source != 1) {
								return;
							} else {
								SocialNetworkOperation operation = mFacebookDispatcher;
								if (operation == null) {
									printNullPointerMsg("openEngineActivity", "operation");
									return;
								}
								String targetAccountName = "ACCOUNT_SINGLE";
								if (source != 128) {
									targetAccountName = TransitDataManager.wrapAccountName(mContext, source, "ACCOUNT_SINGLE");
								}
								if (!operation.isLogin(targetAccountName)) {
									printSourceNotLoginMsg("openEngineActivity", source);
									return;
								}
								String id = (String)params[0];
								int idType = (Integer)params[1];

								SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
												String.valueOf(idType));

								// The profile is looked up under the wrapped name computed above,
								// the same name used for the login check.
								checkCurrentProfilesIsExist(source, targetAccountName, 0);
								SocialNetworkUser currentUser = getSocialNetworkProfiles().get(targetAccountName);
								SNSUser currentUser2 = null;
								String currentLoginUserId = null;

								if (currentUser != null) {
									currentLoginUserId = currentUser.getId();
								} else {
									try {
										currentUser2 = operation.getMyProfile(targetAccountName);
									} catch (SNSException e) {
										e.printStackTrace();
									}
									checkCurrentProfilesIsExist(source, targetAccountName, 0);
									currentLoginUserId = currentUser2 != null ? currentUser2.getUserId() : null;
								}

								// Without a user id the request ends here; the queued profile
								// fetch lets a later call find the id in the cache.
								if (currentLoginUserId == null) {
									checkCurrentProfilesIsExist(source, targetAccountName, 0);
									printNullPointerMsg("openEngineActivity",
											"currentLoginId");
									return;
								}

								switch (idType) {
								case 7: {
									PostParameters parameters = new PostParameters();
									parameters.setPostId(id);
									parameters.setPostType(7);
									parameters.setUserId(currentLoginUserId);
									operation.openPostActivity(parameters);
									break;
								}
								case 8: {
									UserParameters parameters = new UserParameters();
									parameters.setId(id);
									parameters.setIdType(8);
									operation.openProfileActivity(parameters);
									break;
								}
								case 1: {
									AlbumParameters parameters = new AlbumParameters();
									parameters.setAlbumId(id);
									parameters.setUserId(currentLoginUserId);
									operation.openAlbumActivity(parameters);
									break;
								}
								case 10: {
									EventParameters parameters = new EventParameters(
											id, currentLoginUserId);
									operation.openEventActivity(parameters);
								}
								}
							}
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "openEngineActivity");
		}

		// Fetches the tags of one photo but does not store them. resultCode stays 0 when the fetch
		// succeeds and changes only when the engine throws; the callback uses update type 279 and
		// a summary with 2 follows.
		@Override
		public void social00000032(final int source, final String photoId)
			throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, photoId) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updatePhotoTags(int source, String photoId)");
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
								if (operation == null) {
									printNullPointerMsg("updatePhotoTags",
											SocialNetworkSource.getSourceString(source) + " operation");
								} else {

									if (!operation.isLogin("ACCOUNT_SINGLE")) {
										printSourceNotLoginMsg("updatePhotoTags", source);
									} else {

										String photoId = params[0];
										int resultCode = 0;
										List<SNSPhotoTag> photoTags = null;

										// get entity
										PhotoParameters parameters = new PhotoParameters();
										parameters.setId(photoId);
										parameters
												.setIdType(6);

										try {
											photoTags = operation.getPhotoTags(parameters);
										} catch (SNSException e1) {
											resultCode = getErrorStateCode(e1.getCode());
											e1.printStackTrace();
										}

										// A null list is only logged; the callback still sends
										// whatever resultCode holds.
										if (photoTags == null) {
											printNullPointerMsg("updatePhotoTags",
													SocialNetworkSource.getSourceString(source) + " photoMap");
										}

										responses.add(new ResponseBoolean(source, resultCode));
										broadcastUpdateCallback(source, 279,
												resultCode, response);
									}
								}

								response.setAllToList(responses);
								broadcastUpdateCallback(407, 279,
										2, response);
							} else { printNullPointerMsg("updatePhotoTags", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 279, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updatePhotoTags");
		}

		// Comments on an album through mFlickDispatcher whatever source holds. Success queues a
		// reload of that album under "ACCOUNT_SINGLE", false reports 57631 and an engine exception
		// 0; the callback carries 1539 and the result.
		@Override
		public void social00000055(final int source, final String albumId,
				final String message) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, albumId, message) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"addAlbumComment(int source, String albumId, String message)");
						if (checkNetworkState()) {
							if (mFlickDispatcher != null) {
								if (mFlickDispatcher.isLogin("ACCOUNT_SINGLE")) {

									String albumId = params[0];
									String message = params[1];
									int result = 1;

									// addAlbumComments
									CommentParameters parameters = new CommentParameters();
									parameters.setId(albumId);
									parameters.setIdType(1);
									parameters.setMessage(message);
									try {
										if (mFlickDispatcher.addAlbumComments(parameters)) {
											try {
												social00000034(source, "ACCOUNT_SINGLE", albumId);
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										} else {
											result = 57631;
										}
									} catch (SNSException e) {
										result = 0;
										e.printStackTrace();
									}
									broadcastCommentAddCallback(source,
											1539,
											result);
								} else {
									printSourceNotLoginMsg("addAlbumComment", 2);
								}
							} else {
								printNullPointerMsg("addAlbumComment",
										SocialNetworkSource
												.getSourceString(2)
										+ " mFlickDispatcher");
							}
						} else {
							broadcastCommentAddCallback(source,
									1539,
									57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "addAlbumComment");
		}

		@Override
		public void social00000056(final int source, final String postId, final String message)
			throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, postId, message) {
					@Override
					public void run() {}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "sharePost");
		}

		// Runs synchronously on the binder thread instead of being queued. After the access,
		// network, engine and account checks, ADD_TO_STACK puts the item on the high-priority
		// downloader with priority 4 and REMOVE_FROM_STACK takes it off; other action values do
		// nothing. This method sends no callback.
		@Override
		public void social00000036(final int source, final int action, final String id,
				final String accountName, final int type, final String backupPhotoId)
				throws RemoteException {
			String token = "downloadSocialNetworkObject";
			if (action == SocialNetworkManager.ADD_TO_STACK) {
				token += "[ADD_TO_STACK]";
			} else if (action == SocialNetworkManager.REMOVE_FROM_STACK) {
				token += "[REMOVE_FROM_STACK]";
			}
			switch (type) {
			case 7:
				token += "[POST]";
				break;
			case 8:
				token += "[USER]";
				break;
			case 6:
				token += "[PHOTO]";
				break;
			case 1:
				token += "[ALBUM]";
				break;
			}
			token += "(int source, int downloadType, String id, String accountName, int idType)";
			if(isAccessPermissionAllow()) {
				if (checkNetworkState()) {
					if (mSocialNetworkEngines != null) {
						SocialNetworkOperation operation = mSocialNetworkEngines
								.get(String.valueOf(source));
						if (operation == null) {
							printNullPointerMsg("downloadSocialNetworkObject",
									SocialNetworkSource.getSourceString(source)
											+ " operation");
						} else {
							if (!operation.isLogin(accountName)) {
								printSourceNotLoginMsg("downloadSocialNetworkObject", source);
							} else {
								// The high-priority downloader is created only once a request has
								// passed every check.
								checkHighPiorityDownloader();
								if (action == SocialNetworkManager.ADD_TO_STACK) {
									sHighPiorityDownloader.addToStackWithType(source, id, type, backupPhotoId, 4);
								} else if (action == SocialNetworkManager.REMOVE_FROM_STACK) {
									sHighPiorityDownloader.removeFromStackWithType(source, id, type, backupPhotoId);
								}
							}
						}
					} else { printNullPointerMsg("downloadSocialNetworkObject", "mSocialNetworkEngines"); }
				}
			}
			LogUtils.d("SocialNetworkManagerService", "downloadSocialNetworkObject");
		}

		// Same as the previous handler except that the caller's priorityLvl is passed to
		// addToStackWithType in place of 4.
		@Override
		public void social00000064(final int source, final int action, final String id,
				final String accountName, final int type, final String backupPhotoId, final int priorityLvl)
				throws RemoteException {
			String token = "downloadSocialNetworkObject";
			if (action == SocialNetworkManager.ADD_TO_STACK) {
				token += "[ADD_TO_STACK]";
			} else if (action == SocialNetworkManager.REMOVE_FROM_STACK) {
				token += "[REMOVE_FROM_STACK]";
			}
			switch (type) {
			case 7:
				token += "[POST]";
				break;
			case 8:
				token += "[USER]";
				break;
			case 6:
				token += "[PHOTO]";
				break;
			case 1:
				token += "[ALBUM]";
				break;
			}
			token += "(int source, int downloadType, String id, String accountName, int idType)";
			if(isAccessPermissionAllow()) {
				if (checkNetworkState()) {
					if (mSocialNetworkEngines != null) {
						SocialNetworkOperation operation = mSocialNetworkEngines
								.get(String.valueOf(source));
						if (operation == null) {
							printNullPointerMsg("downloadSocialNetworkObject",
									SocialNetworkSource.getSourceString(source)
											+ " operation");
						} else {
							if (!operation.isLogin(accountName)) {
								printSourceNotLoginMsg("downloadSocialNetworkObject", source);
							} else {
								checkHighPiorityDownloader();
								if (action == SocialNetworkManager.ADD_TO_STACK) {
									sHighPiorityDownloader.addToStackWithType(source, id, type, backupPhotoId, priorityLvl);
								} else if (action == SocialNetworkManager.REMOVE_FROM_STACK) {
									sHighPiorityDownloader.removeFromStackWithType(source, id, type, backupPhotoId);
								}
							}
						}
					} else { printNullPointerMsg("downloadSocialNetworkObject", "mSocialNetworkEngines"); }
				}
			}
			LogUtils.d("SocialNetworkManagerService", "downloadSocialNetworkObject");
		}

		@Override
		public void social00000057(int source, final String accountName)
				throws RemoteException {
			LogUtils.w("SocialNetworkManagerService", "iBinder: newStub: social00000057: empty function");
		}

		// Fetches friends' check-ins through mFacebookDispatcher, using the created time of the
		// check-in returned by TransitDataManager.getCheckin as the timestamp, or 0 when none is
		// returned, then converts, wraps and stores them. It reports update type 280 with no
		// summary; a null list reports the mapped engine code, or 0 if the engine did not throw.
		@Override
		public void social00000058(final int source)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Void>(source) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateAllFriendsCheckinInfo(int source)");
						if (checkNetworkState()) {
							if (mFacebookDispatcher != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								boolean isLogin = mFacebookDispatcher.isLogin("ACCOUNT_SINGLE");
								int resultCode = 1;

								if (!isLogin) {
									printSourceNotLoginMsg("updateAllFriendsCheckinInfo",
											1);
								} else {
									int errorCode = 0;
									List checkinInfoList = null;
									try {
										CheckinParameters parameters = new CheckinParameters();
										SocialNetworkCheckin checkin = TransitDataManager.getCheckin(mContext, source, null);
										parameters.setTimestamp(checkin != null ? checkin.getCreatedTime() : 0L);
										// The timings logged here and after storing use
										// SystemClock.elapsedRealtime, which is not affected by
										// changes to the wall clock.
										long startTime = SystemClock.elapsedRealtime();
										checkinInfoList = mFacebookDispatcher.getFreindsCheckinPlaceInfo(parameters);
										LogUtils.d("SocialNetworkManagerService", "get checkins (" + (checkinInfoList != null ? checkinInfoList.size() : 0) + ") from engine using " + (SystemClock.elapsedRealtime() - startTime) + " ms");
									} catch (SNSException e) {
										errorCode = getErrorStateCode(e.getCode());
										e.printStackTrace();
									}//end catch

									if (checkinInfoList != null) {
										try {
											List<SocialNetworkCheckin> checkins = Converter.convertCheckins(checkinInfoList);
											AccountWrapper.wrapAll(mContext, source, checkins, "ACCOUNT_SINGLE");

											long startTime = SystemClock.elapsedRealtime();
											TransitDataManager.transitCheckins(mContext, checkins);
											LogUtils.d("SocialNetworkManagerService", "transit checkins data using " + (SystemClock.elapsedRealtime() - startTime) + " ms");
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateAllFriendsCheckinInfo",
												"1 checkinInfoList");
										resultCode = errorCode;
									}//end if
									responses.add(new ResponseBoolean(source, resultCode));
									broadcastUpdateCallback(source, 280,
											resultCode, response);
								}//end if
							} else {
								printNullPointerMsg("updateAllFriendsCheckinInfo", "mFacebookDispatcher");
							}//end if
						} else {
							broadcastUpdateCallbackWithError(source, 280, 57346);
						}//end if
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateAllFriendsCheckinInfo");
		}

		// Fetches profiles for the given ids through mFacebookDispatcher and stores them without
		// queueing downloads. Reports update type 281; resultCode starts at 1 and changes only on
		// a conversion, storage or wrap failure, or to the engine code when no list came back.
		@Override
		public void social00000059(final int source, final List<String> userIds)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, userIds) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateUserProfiles(int source, List<String> userIds)");
						if (checkNetworkState()) {
							if (mFacebookDispatcher != null) {
								ArrayList<ResponseBoolean> responses = new ArrayList<ResponseBoolean>();
								UpdateResponse response = new UpdateResponse();
								boolean isLogin = mFacebookDispatcher.isLogin("ACCOUNT_SINGLE");
								int resultCode = 1;

								if (!isLogin) {
									printSourceNotLoginMsg("updateUserProfiles",
											1);
								} else {
									int errorCode = 0;
									// userIds travelled as a List inside the Object varargs and is
									// handed to getUserList as it is.
									List userIds = (List)params[0];

									List<SNSUser> snsUsers = null;
									try {
										snsUsers = mFacebookDispatcher.getUserList(userIds);
									} catch (SNSException e) {
										errorCode = getErrorStateCode(e.getCode());
										e.printStackTrace();
									}//end catch

									if (snsUsers != null) {
										try {
											List<SocialNetworkUser> users = Converter.convertUsers(snsUsers);
											AccountWrapper.wrapAll(mContext, source, users, "ACCOUNT_SINGLE");
											TransitDataManager.transitUsers(mContext, users);
										} catch (ConvertDataException e) {
											resultCode = 60929;
											e.printStackTrace();
										} catch (TransitDataException e) {
											resultCode = 60930;
											e.printStackTrace();
										} catch (AccountWrapException e) {
											resultCode = 60932;
											e.printStackTrace();
										}
									} else {
										printNullPointerMsg("updateUserProfiles",
												"1 snsUsers");
										resultCode = errorCode;
									}//end if

									responses.add(new ResponseBoolean(source, resultCode));
									broadcastUpdateCallback(source, 281,
											resultCode, response);
								}//end if
							} else {
								printNullPointerMsg("updateUserProfiles", "mFacebookDispatcher");
							}//end if
						} else {
							broadcastUpdateCallbackWithError(source, 281, 57346);
						}//end if
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateUserProfiles");
		}

		@Override
		public void social00000000(int source, String accountName)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, String>(source, accountName) {
					@Override
					public void run() {}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "cleanData");
		}

		// Registration needs the access permission; a refused callback is simply not registered,
		// so it never receives broadcasts.
		@Override
		public void social00000060(ISocialNetworkManagerCallback callback) throws RemoteException {
			if(isAccessPermissionAllow()) {
				mRemoteCallback.register(callback);
			}
			LogUtils.d("SocialNetworkManagerService", "registerCallback");
		}

		// Unregistering is gated by the same permission check.
		@Override
		public void social00000061(ISocialNetworkManagerCallback callback) throws RemoteException {
			if(isAccessPermissionAllow()) {
				mRemoteCallback.unregister(callback);
			}
			LogUtils.d("SocialNetworkManagerService", "unregisterCallback");
		}

		// Compares the client's version with VERSION_MAP entry 38. A compatible client gets its
		// own version back, any other gets entry 0. No access check is made here.
		@Override
		public Version social00000062(String accountName, Version version) throws RemoteException {
			boolean isCompatible = VersionControlManager.isVersionCompatible(version, VersionControlManager.VERSION_MAP.get(38));
			if(isCompatible) {
				LogUtils.d("SocialNetworkManagerService", "Framework and server version check pass!");
				return version;
			} else {
				LogUtils.e("SocialNetworkManagerService-Err", "Framework and server version is not match!(" + accountName + ")");
				return VersionControlManager.VERSION_MAP.get(0);
			}
		}

		// A null client or version name returns -1 before VersionControlManager is consulted; no
		// access check applies.
		@Override
		public int social00000063(String clientName, int versionCode, int builtNumber, String versionName)
				throws RemoteException {
			if(clientName == null || versionName == null) {
				return -1;
			}

			return VersionControlManager.isClientVersionCompatible(versionCode, builtNumber, versionName, clientName);
		}
	};




    
    /**
     * Reloads one photo synchronously on the calling thread and stores it. Returns 1 when stored,
     * 57346 without network, 60929, 60930 or 60932 for conversion, storage or wrap failures, and
     * 60931 when the engine map or engine is missing or the photo did not come back. likeMedia
     * uses the value to choose its callback.
     */
    private int triggerPhotoUpdate(int socialNetworkSource, String account, String photoId) {
        int ret = 60931;

        if (checkNetworkState()) {
            if (mSocialNetworkEngines != null) {
                SocialNetworkOperation engine = mSocialNetworkEngines.get(String.valueOf(socialNetworkSource));
                if (engine != null) {
                    PhotoParameters params = new PhotoParameters();
                    SNSMedia mediaObject = null;
                    SocialNetworkMedia media = null;

                    params.setId(photoId);
                    params.setIdType(6);
                    params.setAccountId(account);              
                    ParameterWrapper.wrap(mContext, socialNetworkSource, params);

                    try {
                        mediaObject = engine.getPhoto(params);
                    } catch (SNSException e) {
                        getErrorStateCode(e.getCode());
                        e.printStackTrace();
                    }

                    if ((mediaObject != null)) {
                        // convert api object to data object
                        try {
                            media = Converter.convertMedia(mediaObject);
                            AccountWrapper.wrap(mContext, socialNetworkSource, media, account);
                            TransitDataManager.transitMedia(mContext, media);
                            ret = 1;
                        } catch (ConvertDataException e) {
                            ret = 60929;
                            e.printStackTrace();
                        } catch (TransitDataException e) {
                            ret = 60930;
                            e.printStackTrace();
                        } catch (AccountWrapException e) {
                            ret = 60932;
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // network unavailable
            ret = 57346;
        }

        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerPhotoUpdate");

        return ret;
    }

    /**
     * Video counterpart of triggerPhotoUpdate with the same return codes; it always calls
     * mFacebookDispatcher, and socialNetworkSource only selects the parameter wrapping and the
     * account wrapping.
     */
    private int triggerFacebookVideoUpdate(int socialNetworkSource, String account, String videoId) {
        int ret = 60931;

        if (checkNetworkState()) {
            if (mFacebookDispatcher != null) {
                VideoParameters params = new VideoParameters();
                SNSMedia mediaObject = null;
                SocialNetworkMedia media = null;

                params.setId(videoId);
                ParameterWrapper.wrap(mContext, socialNetworkSource, params);
                try {
                    mediaObject = mFacebookDispatcher.getVideo(params);
                } catch (SNSException e) {
                    getErrorStateCode(e.getCode());
                    e.printStackTrace();
                }

                if ((mediaObject != null)) {
                    // convert api object to data object
                    try {
                        media = Converter.convertMedia(mediaObject);
                        AccountWrapper.wrap(mContext, socialNetworkSource, media, account);
                        TransitDataManager.transitMedia(mContext, media);
                        ret = 1;
                    } catch (ConvertDataException e) {
                        ret = 60929;
                        e.printStackTrace();
                    } catch (TransitDataException e) {
                        ret = 60930;
                        e.printStackTrace();
                    } catch (AccountWrapException e) {
                        ret = 60932;
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // network unavailable
            ret = 57346;
        }

        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerFacebookVideoUpdate");

        return ret;
    }

    /**
     * Reads the stored comment, finds what it belongs to, and queues a comment refresh for that
     * parent. Sources 1 and 8 carry a parent type that can be a stream item or a photo, while 256
     * and 4 point to a stream item. A stream-item parent is refreshed through social00000030 and a
     * photo parent through social00000031 under "ACCOUNT_SINGLE"; other sources, and parents not
     * found in storage, refresh nothing.
     */
    private void triggerCommentParentUpdate(int socialNetworkSource, String commentId) {
        SocialNetworkComment comment;
        SocialNetworkStreamItem parent = null;
        SocialNetworkMedia parent2 = null;

        comment = TransitDataManager.getComment(mContext, socialNetworkSource, commentId);
        switch (socialNetworkSource) {
        case 1:
            // The cast expects source 1 comments to be stored as DetailFacebookComment; the other
            // cases expect their own detail types in the same way.
            DetailFacebookComment detailComment = (DetailFacebookComment)comment;
            if (SocialNetworkComment.CommentParentType.STREAMITEM == detailComment.getParentType()) {
                parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, detailComment.getParentId());
            } else if (SocialNetworkComment.CommentParentType.PHOTO == detailComment.getParentType()) {
                PhotoParameters params = new PhotoParameters(detailComment.getParentId(), 6, -1, -1);
                parent2 = TransitDataManager.getMedia(mContext, socialNetworkSource, params);
            }

            break;
        case 256:
            parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, ((DetailLinkedinComment)comment).getStreamItemId());
            break;
        case 4:
            parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, ((DetailSylelinComment)comment).getStreamItemId());
            break;
        case 8:
            DetailRenrenComment detailComment2 = (DetailRenrenComment)comment;
            if (SocialNetworkComment.CommentParentType.STREAMITEM == detailComment2.getParentType()) {
                parent = TransitDataManager.getStreamItem(mContext, socialNetworkSource, detailComment2.getParentId());
            } else if (SocialNetworkComment.CommentParentType.PHOTO == detailComment2.getParentType()) {
                PhotoParameters params = new PhotoParameters(detailComment2.getParentId(), 6, -1, -1);
                parent2 = TransitDataManager.getMedia(mContext, socialNetworkSource, params);
            }

            break;
        }

        try {
            if (parent != null) {
                iBinder.social00000030(socialNetworkSource, parent.getId(), new CommentTimeLimitation(-1, -1));
            } else if (parent2 != null) {
                if (parent2 != null) {
                    iBinder.social00000031(socialNetworkSource, "ACCOUNT_SINGLE", parent2.getId(), new CommentTimeLimitation(-1, -1));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers a login result to each registered client. A RemoteException from one client, such
     * as a dead process, is logged and the loop moves on, so one failing client does not block the
     * others.
     */
    private synchronized void broadcastLoginCallback(int socialNetworkSource, String account, int error) {
        // beginBroadcast returns the number of live callbacks and must be paired with
        // finishBroadcast, which is why every failure inside the loop is caught.
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000001(socialNetworkSource, account, error);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastUpdateCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Logout counterpart, sent by logout after its cleanup and also for a null account or a failed
     * network check.
     */
    private synchronized void broadcastLogoutCallback(int socialNetworkSource, String account, int error) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000002(socialNetworkSource, account, error);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastLogoutCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Sends the same error for every bit set in the mask, collecting a ResponseBoolean for each,
     * and then a summary with source 407 that carries the error itself rather than 2. Example:
     * with 1 and 4 in SOURCE_ARRAY, a mask of 5 and 57346 gives two per-source callbacks and one
     * summary, all with 57346.
     */
    private synchronized void broadcastUpdateCallbackWithError(int socialNetworkSource, int type, int error) {

        ArrayList<ResponseBoolean> successStatusList = new ArrayList<ResponseBoolean>();
        UpdateResponse response  = new UpdateResponse();

        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            if ((socialNetworkSource & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                successStatusList.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], error));
                broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i], type, error, response);
            }
        }

        response.setAllToList(successStatusList);
        broadcastUpdateCallback(407, type, error, response);
    }

    /**
     * Core update broadcast, used for every per-source and summary update result in the class.
     */
    private synchronized void broadcastUpdateCallback(int socialNetworkSource, int type, int error, UpdateResponse response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000003(socialNetworkSource, type, error, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastUpdateCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Post counterpart of broadcastUpdateCallbackWithError: for each set bit it records a "NONE"
     * ResponsePostId with the error and sends a callback, then sends the summary with 407.
     */
    private synchronized void broadcastPostCallbackWithError(int socialNetworkSource, int flag, int error) {
        ArrayList<ResponsePostId> successStatusList = new ArrayList<ResponsePostId>();
        PostResponse response  = new PostResponse();

        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            if ((socialNetworkSource & SocialNetworkSource.SOURCE_ARRAY[i]) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                successStatusList.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i], "NONE", error));
                broadcastPostCallback(socialNetworkSource, flag, "NONE", error, response);
            }
        }

        response.setAllToList(successStatusList);
        broadcastPostCallback(407, flag, "NONE", error, response);
    }

    /**
     * Delivers a post result with its flag, post id and error code; per-source calls pass a
     * response whose list has not been set yet.
     */
    private synchronized void broadcastPostCallback(int socialNetworkSource, int flag, String id, int error, PostResponse response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000004(socialNetworkSource, flag, id, error, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastPostCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Broadcasts a result that carries one boolean besides the error code.
     * 
     * @param socialNetworkSource
     * @param error
     * @param response
     */
    private synchronized void broadcastBooleanCallback(int socialNetworkSource, int idType, String id, int flag, int error, boolean response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000005(socialNetworkSource, idType, id, flag, error, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastLikeCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Latitude comes before longitude in this signature and in the client callback, the reverse of
     * the order in the nearPlaces request.
     */
    private synchronized void broadcastNearPlaceCallback(int socialNetworkSource, int error, double latitude, double longitude, List<SocialNetworkLocation> response) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000006(socialNetworkSource, error, latitude, longitude, response);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastNearPlaceCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Reports a check-in outcome with the new post id, or "NONE" when there is none.
     */
    private synchronized void broadcastCheckinCallback(int socialNetworkSource, int error, String postId) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000008(socialNetworkSource, error, postId);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastCheckinCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * Callers pass the action flag, such as 1537, in the second argument and the result code in
     * the third.
     */
    private synchronized void broadcastCommentAddCallback(int socialNetworkSource, int error, int errorExtra) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000009(socialNetworkSource, error, errorExtra);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastCommentAddCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

    /**
     * The download handler passes the image type in the position named socialNetworkSource.
     */
    private synchronized void broadcastImageDownloadedCallback(boolean status, int socialNetworkSource, String path) {
        final int N = mRemoteCallback.beginBroadcast();
        int i = 0;
        while (i < N) {
            try {
                mRemoteCallback.getBroadcastItem(i).onSocialCB00000011(status, socialNetworkSource, path);
            } catch (RemoteException e) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "RemoteException in broadcastImageDownloadedCallback");

                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            i++;
        }

        mRemoteCallback.finishBroadcast();
    }

	
	
    /**
     * Sets the service up only when every permission in Constants.AZS_PERMISSIONS is granted. If
     * any is missing it starts PermissionActivity, at most once until onUnbind clears the stored
     * flag, and returns with an empty engine map and no downloaders, so every handler later finds
     * no engine. Otherwise the downloaders, engines and pool are created before
     * checkAllSourceProfile, which queues profile fetches that need all three.
     */
    @Override
    public void onCreate() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onCreate");

        mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();
        List<String> permissionList = new ArrayList<String>();
        for(String permission : Constants.AZS_PERMISSIONS){
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "check need permission:" + permission);
            if(ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED){
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Need permission:" + permission);
                permissionList.add(permission);
            }
        }

        if(!permissionList.isEmpty()){
            if(!SharedPrefUtils.PERMISSION_CHECK.isChecked(mContext)){
                Intent request_permissions_intent = new Intent(mContext, PermissionActivity.class);
                // A Service context has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                request_permissions_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                request_permissions_intent.putExtra("azs_request_permissions_key", (ArrayList<String>)permissionList);
                mContext.startActivity(request_permissions_intent);
                // The flag is recorded after the activity starts, so later onCreate calls skip the
                // request until onUnbind resets it.
                SharedPrefUtils.PERMISSION_CHECK.recordChecked(mContext, true);
            }
            // super.onCreate is still called on this early-return path.
            super.onCreate();
            return;
        }

        checkObjectDownloader();
        checkHighPiorityDownloader();
        initEngines();
        getExecutor();
        super.onCreate();
        // Runs after the pool and engines exist, because it queues profile tasks that look engines
        // up.
        checkAllSourceProfile();
        setStrictMode();
    }
    

    /**
     * Creates the fixed pool on first use with sThreadFactory, so pool threads carry the service
     * name; with three threads, at most three queued tasks run at once and the rest wait in a
     * queue.
     */
    private ExecutorService getExecutor() {
        if (mThreadPoolExecutor == null) {
            //Creates a thread pool that reuses 3 worker threads
            mThreadPoolExecutor = Executors.newFixedThreadPool(3, sThreadFactory);
        }

        return mThreadPoolExecutor;
    }

    /**
     * Returns false only when the pool is shut down, and callers ignore the result, so a refused
     * task is dropped without a callback.
     */
    private boolean executeRunnable(Runnable r) {
        ExecutorService executor = getExecutor();

        if (executor == null) {
            return false;
        }

        if (executor.isShutdown()) {
            return false;
        }

        executor.execute(r);

        return true;
    }
    

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Any connected network of any type counts as available. Most tasks call this first on a pool
     * thread; a false result is logged here and the callers turn it into 57346 callbacks.
     */
    private boolean checkNetworkState() {
        boolean isNetworkAvailable = false;

        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo[] networkInfoArray = cm.getAllNetworkInfo();

        if (networkInfoArray != null) {
            for (NetworkInfo networkInfo : networkInfoArray) {
                if ((networkInfo != null) && networkInfo.isConnected()) {
                    isNetworkAvailable = true;

                    break;
                }
            }
        }

        if (!isNetworkAvailable) {
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "Network is unavailable");
        }

        return isNetworkAvailable;
    }

    /**
     * The handler is registered only when the reference is created, so repeated calls add no
     * second registration.
     */
    private void checkObjectDownloader() {
        if (sObjectDownloader == null) {
            sObjectDownloader = ObjectDownloader.getInstance(mContext);
            sObjectDownloader.registerDownloadHandler(mObjectDownloadHandler);
        }
    }

    private void checkHighPiorityDownloader() {
        if (sHighPiorityDownloader == null) {
            sHighPiorityDownloader = HighPriorityDownloader.getInstance(mContext);
        }
    }





    

    /**
     * A null account becomes "ACCOUNT_NULL" before both downloaders drop that account's queued
     * work for the source.
     */
    private void cleanDownloadObjectBySource(int source, String accountName) {
        if(accountName == null){
            accountName = new String("ACCOUNT_NULL");
        }

        checkObjectDownloader();
        sObjectDownloader.deleteAccount(source, accountName);
        checkHighPiorityDownloader();
        sHighPiorityDownloader.deleteAccount(source, accountName);
    }

    /**
     * Registers five engines under keys "1", "2", "4", "16" and "128". Sources 8 and 256 appear
     * elsewhere in the class but have no entry, so, for example, the LINKEDIN_LOGOUT path reaches
     * logout(256, ...) and stops at the null-engine check.
     */
    private void initEngines() {
        mSocialNetworkEngines = new HashMap< String, SocialNetworkOperation> ();
        mFacebookDispatcher = FacebookDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(1), mFacebookDispatcher);
        mFlickDispatcher = FlickrDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(2), mFlickDispatcher);
        mSylelinDispatcher = SylelinDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(4), mSylelinDispatcher);
        mTwitterDispatcher = TwitterDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(16), mTwitterDispatcher);
        mGooglePlusDispatcher = GooglePlusApi.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(128), mGooglePlusDispatcher);
    }

    /**
     * Multi-account sources get one profile fetch per stored account name; every other source is
     * OR-ed into one mask. Example: if only 1 and 16 are single-account, the mask is 17, and one
     * fetch task for "ACCOUNT_SINGLE" covers both when that key is not cached.
     */
    private void checkAllSourceProfile() {
        int updateSingleFlag = 0;
        for (int i = 0; i < SocialNetworkSource.SOURCE_ARRAY.length; i++) {
            int source = SocialNetworkSource.SOURCE_ARRAY[i];
            if(MultiAccountManager.isSourceSupportMultiAccount(source)){
                ArrayList<String> listAccountName = MultiAccountManager.getMultiAccountName(mContext, source);
                if(listAccountName != null && !listAccountName.isEmpty()){
                    for(String accountName : listAccountName){
                        updateMyProfile(source, accountName, 0);
                    }
                }
            }else{
                updateSingleFlag |= source;
            }
        }
        checkCurrentProfilesIsExist(updateSingleFlag, "ACCOUNT_SINGLE", 0);

    }

    private synchronized Map<String, SocialNetworkUser> getSocialNetworkProfiles() {
        // Created on first use, so callers never get null. The pool threads share it.
        if (null == mSocialNetworkCurrentProfiles) {
            mSocialNetworkCurrentProfiles = Collections.synchronizedMap(new HashMap<String, SocialNetworkUser>());
        }
        return mSocialNetworkCurrentProfiles;
    }

    /**
     * Only queues the fetch and returns at once; two calls before the first task finishes both
     * queue a fetch.
     */
    private void checkCurrentProfilesIsExist(int source, String accountName, int triggerFrom) {
        if (getSocialNetworkProfiles().get(accountName) == null) {
            updateMyProfile(source, accountName, triggerFrom);
        }
    }

    /**
     * Source 128 uses the name as given; other sources are wrapped by TransitDataManager. A result
     * still equal to "ACCOUNT_SINGLE" is logged as a wrap failure but returned anyway.
     */
    private String getAccountName(int source, String accountNameIn){
        String accountName = null;
        if(source != 128){
            accountName = TransitDataManager.wrapAccountName(mContext, source, accountNameIn);
        }else{
            accountName = accountNameIn;
        }
        if(accountName.equals("ACCOUNT_SINGLE")){
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "accountName wrap fail");
        }
        return accountName;
    }
    /**
     * Prefers the cached profile; on a miss it fetches the profile synchronously under
     * "ACCOUNT_SINGLE". An engine exception queues a logout of that account and leaves the id
     * null, which updateMyWall reports with code 0.
     */
    private String getCurrentUserId(int source, String accountName, SocialNetworkOperation operation) {
        String userId = null;
        checkCurrentProfilesIsExist(source, accountName, 0);

        if (null != getSocialNetworkProfiles().get(accountName)) {
            userId = getSocialNetworkProfiles().get(accountName).getId();
        } else {
            SNSUser user = null;
            try {
                user = operation.getMyProfile("ACCOUNT_SINGLE");
            } catch (SNSException e) {
                logout(source, accountName);
            }

            if (user != null) {
                userId = user.getUserId();
            }
            checkCurrentProfilesIsExist(source, "ACCOUNT_SINGLE", 0);
        }
        return userId;
    }


    /**
     * Maps the four known engine errors to service codes, such as TOKEN_EXPIRED to 57617, and any
     * other value to 0. Unlike convertEngineErrorCodeAndProcess it has no side effects.
     */
    @Deprecated
    private int getErrorStateCode(ERROR_CODE code) {
        int errorCode = 0;
        switch(code) {
            case UNAUTHORIZATION:
                errorCode = 57619;
                break;
            case PASSWORD_CHANGED:
                errorCode = 57618;
                break;
            case TOKEN_EXPIRED:
                errorCode = 57617;
                break;
            case UNKNOW_ERROR:
                errorCode = 57631;
                break;
        }
        return errorCode;
    }

    /**
     * Example: source 128 with id "x" asks mGooglePlusDispatcher.getAccountIDByUnknowID("x");
     * source 4 returns "x" unchanged; a null id gives "ACCOUNT_SINGLE" for any source.
     */
    private String convertIdtoAccountNameIfNeeded(int source, String id){
        String accountName;

        if(id != null){
            switch(source){
                case 128:
                    accountName = mGooglePlusDispatcher.getAccountIDByUnknowID(id);
                    break;
                default:
                    accountName = id;
                    break;
            }
        }else{
            accountName = "ACCOUNT_SINGLE";
        }

        return accountName;
    }

    /**
     * Same code mapping as getErrorStateCode, plus a queued logout for every code except
     * UNKNOW_ERROR. Example: TOKEN_EXPIRED returns 57617 and queues logout(source, accountName),
     * which removes that account's stored data, cached profile, queued downloads and gallery row.
     */
    private int convertEngineErrorCodeAndProcess(int source, ERROR_CODE code, String accountName) {
        int errorCode = 0;
        switch(code) {
            case UNAUTHORIZATION:
                errorCode = 57619;
                break;
            case PASSWORD_CHANGED:
                errorCode = 57618;
                break;
            case TOKEN_EXPIRED:
                errorCode = 57617;
                break;
            case UNKNOW_ERROR:
                errorCode = 57631;
                break;
        }

        if(code != ERROR_CODE.UNKNOW_ERROR){
            logout(source, accountName);
        }

        return errorCode;
    }

    /**
     * Logs through the source-aware printNullPointerMsg and returns false for null, so callers can
     * test and log in one step.
     */
    private boolean isObjectNotNull(int source, Object object, String funcName, String objectName){
        if(object == null){
            printNullPointerMsg(source, funcName, objectName);
            return false;
        }
        return true;
    }

    /**
     * Goes through the service's isLogin, so a missing engine or null account also counts as not
     * logged in.
     */
    private boolean isEngineLogin(int source, String account, String funcName){
        if(!isLogin(source, account)){
            printSourceNotLoginMsg(source, account, funcName);
            return false;
        }
        return true;
    }

    /**
     * A source with no name string is logged as its number; a known name is replaced by
     * "SourceMask" when checkInputMaskIsSingle returns false.
     */
    private void printNullPointerMsg(int source, String functionName, String objectName){
        String sourceName = SocialNetworkSource.getSourceString(source);
        if(sourceName == null){
            sourceName = String.valueOf(source);
        }else{
            if(SocialNetworkSource.checkInputMaskIsSingle(source) != true){
                sourceName = "SourceMask";
            }
        }
        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch NullPointException in " + objectName + "(" + sourceName + ")" );
    }

    /**
     * Only source 128 adds the account name to the message.
     */
    private void printSourceNotLoginMsg(int source, String accountName, String functionName){
        String sourceName = SocialNetworkSource.getSourceString(source);
        if(source != 128){
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch Error: " + sourceName + " is not login.");
        }else{
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch Error: " + sourceName + "account " + accountName + " is not login.");
        }

    }

    private void printNullPointerMsg(String functionName, String objectName){
        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch NullPointException in " + objectName);
    }

    private void printSourceNotLoginMsg(String functionName, int source){
        String sourceName = SocialNetworkSource.getSourceString(source);
        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch Error: " + sourceName + " is not login.");
    }

    /**
     * Every client gets the same stub, so all clients share one callback list and one pool.
     */
    @Override
    public IBinder onBind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onBind");
        return iBinder;

    }
    /**
     * Queues the login. Without network it sends a login callback with 57346; a missing engine or
     * null account is only logged. Otherwise the engine receives mLoginListener, which reports the
     * result later.
     */
    private void login(int source, String accountName) {
        MyRunnable<Integer, String> runable = new MyRunnable<Integer, String>(source, new String[]{accountName}) {
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "login(int source, String accountName)");
                String accountName = params[0];
                if (checkNetworkState()) {
                    SocialNetworkOperation operation = null;
                    operation = mSocialNetworkEngines.get(String.valueOf(source));
                    // The account name is null-checked because engines receive it exactly as the
                    // client sent it.
                    if (!isObjectNotNull(source, operation, "login", "operation") || !isObjectNotNull(source, accountName, "login", "accountName")) {
                        return;
                    }
                    operation.login(accountName, mLoginListener);
                } else {
                    broadcastLoginCallback(source, accountName, 57346);
                }
            }
        };
        executeRunnable(runable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "login");
    }

    /**
     * Queues the logout. A null account only sends a callback with code 1 and a null name; a
     * failed network check sends 57346. A missing engine is logged and nothing is sent.
     */
    private void logout(int source, String accountName) {
        MyRunnable<Integer, String> runable = new MyRunnable<Integer, String>(source, new String[]{accountName}) {
            @Override
            public void run() {
                String accountName = params[0];
                if (checkNetworkState()) {
                    SocialNetworkOperation operation = null;
                    operation = mSocialNetworkEngines.get(String.valueOf(source));
                    if (!isObjectNotNull(source, operation, "logout", "operation")) {
                        return;
                    }

                    if(!isObjectNotNull(source, accountName, "logout", "accountName")){
                        int errorCode = 1;
                        broadcastLogoutCallback(source, accountName, errorCode);
                    }else{
                        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Logout : " + accountName);
                        // Names for sources other than 128 are wrapped here, so every later step
                        // and the callback use the wrapped name.
                        if(source != 128){
                            accountName = TransitDataManager.wrapAccountName(mContext, source, accountName);
                        }

                        int errorCode = 1;
                        // The engine logs out before syncGalleryDB runs, so that step sees isLogin
                        // false and deletes the gallery row; stored data, the cached profile and
                        // queued downloads are removed in between.
                        operation.logout(accountName);
                        try{
                            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Delete DB account="+ accountName + " | source="+source);
                            TransitDataManager.deleteAccount(mContext, source, accountName);
                        } catch (TransitDataException e) {
                            e.printStackTrace();
                        }
                        // Removing the cached profile makes the next checkCurrentProfilesIsExist
                        // for this name queue a fresh fetch.
                        getSocialNetworkProfiles().remove(accountName);

                        cleanDownloadObjectBySource(source, accountName);

                        syncGalleryDB(source, accountName, "ipc logout");

                        broadcastLogoutCallback(source, accountName, errorCode);

                    }
                }else{
                    // The no-network callback never carries a null name; "ACCOUNT_NULL" stands in
                    // for it.
                    if(accountName == null){
                        accountName = "ACCOUNT_NULL";
                    }
                    broadcastLogoutCallback(source, accountName, 57346);
                }
            }
        };

        executeRunnable(runable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout");
    }

    /**
     * Synchronous check used by the binder's isLogin call and by isEngineLogin; false for a
     * missing engine or a null account name.
     */
    private boolean isLogin(int source, String accountName) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "isLogin");
        boolean result = false;
        SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
        if (!isObjectNotNull(source, operation, "isLogin", "operation")) {
            return result;
        }
        if(!isObjectNotNull(source, accountName, "isLogin", "accountName")){
            return result;
        }
        return operation.isLogin(accountName);
    }

    /**
     * Builds one login state per source, or per account for multi-account sources, and returns
     * null without network or engines. A missing engine or a null account name gives state 255;
     * otherwise getLoginState gives 1 or 2.
     */
    private CurrentLoginResponse currentLogin() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "currentLogin");
        boolean isEngineNull = true;
        CurrentLoginResponse response = null;
        if (checkNetworkState()) {
            SocialNetworkOperation operation = null;

            isEngineNull = !isObjectNotNull(407, mSocialNetworkEngines, "currentLogin", "mSocialNetworkEngines" );
            if(isEngineNull){
                return null;
            }

            if (mSocialNetworkEngines.isEmpty()) {
                return null;
            }
            ArrayList<ResponseLoginState> list = new ArrayList<ResponseLoginState>();
            for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                int source = SocialNetworkSource.SOURCE_ARRAY[i];
                operation = mSocialNetworkEngines.get(String.valueOf(source));
                if (isObjectNotNull(source, operation, "currentLogin", "operation")) {
                    ResponseLoginState state = null;
                    if(MultiAccountManager.isSourceSupportMultiAccount(source)){
                        ArrayList<String> listAccountName = MultiAccountManager.getMultiAccountName(mContext, source);
                        if(listAccountName != null && !listAccountName.isEmpty()){
                            for(String accountName : listAccountName) {
                                if(accountName == null){
                                    state = new ResponseLoginState(source, 255, accountName);
                                }else{
                                    state = getLoginState(source, operation, accountName);
                                }


                                if (state != null) {
                                    list.add(state);
                                }
                            }
                        }
                    }else{
                        // Single-account engines are asked with a null account name, and the state
                        // carries that null.
                        state = getLoginState(source, operation, null);
                        if (state != null) {
                            list.add(state);
                        }
                    }

                } else {
                    list.add(new ResponseLoginState(source, 255));
                }
            }
            response = new CurrentLoginResponse(list);
        }
        return response;
    }

    /**
     * 1 means isLogin returned true for the account, 2 that it returned false.
     */
    private ResponseLoginState getLoginState(int source, SocialNetworkOperation operation, String accountName) {
        ResponseLoginState state;
        if (operation.isLogin(accountName)) {
            state = new ResponseLoginState(source, 1, accountName);
        } else {
            state = new ResponseLoginState(source, 2, accountName);
        }
        return state;
    }

    /**
     * Queues the profile fetch; triggerFrom decides which callbacks it sends.
     */
    private void updateMyProfile(int source, String accountName, int triggerFrom) {
        executeRunnable(getUpdateMyProfileRunnable(source, accountName, triggerFrom, "updateMyProfile"));
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateMyProfile, triggerFrom = " + triggerFrom );
    }

    /**
     * Builds the profile task. For each bit of source it checks login for the given account,
     * fetches the profile, converts it, wraps it as the user's own profile, stores it, caches it
     * under the profile's account name and queues its images. Codes are 57347 when not logged in,
     * 60931 when no profile came back, 60929 or 60930 for conversion or storage failures, and 1 on
     * success. triggerFrom 1 sends update callbacks of type 257 and a summary, 2 sends login
     * callbacks per source, and 0 sends nothing.
     */
    private MyRunnable<Integer, Object> getUpdateMyProfileRunnable(int source,
                                                                   String accountName, int triggerFrom, String functionName) {
        return new MyRunnable<Integer, Object>(source, accountName, triggerFrom, functionName) {
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateMyProfile(int source, String accountName, int triggerFrom)");
                // params holds accountName, triggerFrom and functionName in that order; the (int)
                // cast unboxes the Integer.
                int triggerFrom = (int) params[1];
                String functionName = (String)params[2];
                if ( checkNetworkState() ){
                    if(!isObjectNotNull(407, mSocialNetworkEngines, functionName, "mSocialNetworkEngines")){
                        return;
                    }

                    if (mSocialNetworkEngines.isEmpty()) {
                        return;
                    }
                    SocialNetworkOperation operation = null;
                    ArrayList<ResponseBoolean> list = new ArrayList<ResponseBoolean>();
                    UpdateResponse response = new UpdateResponse();
                    for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                        int tempSource = SocialNetworkSource.SOURCE_ARRAY[i];
                        if ((source & tempSource) == tempSource) {
                            operation = mSocialNetworkEngines.get(String.valueOf(tempSource));
                            if( !isObjectNotNull(tempSource, operation, functionName, "operation") ){
                                continue;
                            }
                            int errorCode;
                            String accountName = (String)params[0];
                            if(!isEngineLogin(tempSource, accountName, functionName)){
                                errorCode = 57347;
                            }else{
                                SNSUser user = null;
                                try {
                                    user = operation.getMyProfile(accountName);
                                } catch (SNSException e) {
                                    // The mapped code is not used, but a failure other than
                                    // UNKNOW_ERROR still queues a logout, and the null user then
                                    // reports 60931.
                                    convertEngineErrorCodeAndProcess(tempSource, e.getCode(), accountName);
                                    e.printStackTrace();
                                }
                                if( !isObjectNotNull(tempSource, user, functionName, "user") ){
                                    errorCode = 60931;
                                }else{
                                    try{
                                        SocialNetworkUser newUser = null;
                                        newUser = Converter.convertUser(user);
                                        AccountWrapper.wrapMyProfile(tempSource, newUser, accountName);
                                        TransitDataManager.transitUser(mContext, newUser);
                                        // Cached under the converted user's own account name,
                                        // which is the key later cache lookups must use to find
                                        // it.
                                        getSocialNetworkProfiles().put(newUser.getAccountName(), newUser);

                                        checkObjectDownloader();
                                        if(newUser != null && sObjectDownloader != null){
                                            sObjectDownloader.add( newUser, convertIdtoAccountNameIfNeeded(tempSource, accountName) );
                                        }
                                        errorCode = 1;
                                    }catch(ConvertDataException e){
                                        errorCode = 60929;
                                        e.printStackTrace();
                                    }catch(TransitDataException e){
                                        errorCode = 60930;
                                        e.printStackTrace();
                                    }
                                }
                            }
                            list.add(new ResponseBoolean(tempSource, errorCode));

                            // Example: a login success queues this task with triggerFrom 2, so a
                            // stored profile produces broadcastLoginCallback(source, accountName,
                            // 1).
                            if ( triggerFrom == 1 ){
                                broadcastUpdateCallback(tempSource, 257, errorCode, response);
                            }else if( triggerFrom == 2 ){
                                broadcastLoginCallback(tempSource, accountName, errorCode);
                            }
                        }
                    }
                    response.setAllToList(list);
                    // The summary is sent only for fetches a client requested.
                    if ( triggerFrom == 1 ){
                        broadcastUpdateCallback(407, 257, 2, response);
                    }
                } else {
                    // Without network only client-requested fetches hear about it; fetches started
                    // by a login send no login callback in that case.
                    if ( triggerFrom == 1 ){
                        broadcastUpdateCallbackWithError(source, 257, 57346);
                    }
                }
            }
        };
    }





	
	
	/**
	 * Queues the own-wall refresh; triggerFrom is passed along but only appears in the log.
	 */
	private void updateMyWall(final int source, final StreamTimeLimitation limitation, final int triggerFrom) {
		String strMethodName = "updateMyWall";
		this.executeRunnable(this.getUpdateMyWallRunnable(source, limitation, triggerFrom, strMethodName));
		LogUtils.d("SocialNetworkManagerService", "updateMyWall, triggerFrom = "+triggerFrom);
	}

	/**
	 * Builds the own-wall task. For each selected engine it resolves the wrapped account name and
	 * the current user id, then fetches stream type 34 for that id with id type 8. Per-source
	 * codes are 57347 when not logged in, 0 when the account name, user id or limitation is null,
	 * 60931 when no stream came back, and 1 or a conversion code otherwise; a summary with 2
	 * follows.
	 */
	private MyRunnable<Integer, Object> getUpdateMyWallRunnable(
			final int source, final StreamTimeLimitation limitation,
			final int triggerFrom, final String strMethodName) {
		return new MyRunnable<Integer, Object>(source, limitation, strMethodName) {
			@Override
			public void run() {
				SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),source, SNSTracker.TRACKER.SERVICE_API.name(), "updateMyWall(int source, StreamTimeLimitation limitation, int triggerFrom)");
				// params holds the limitation at index 0 and the method name at index 1.
				String methodName = (String) super.params[1];
				if (!checkNetworkState()) {
					broadcastUpdateCallbackWithError(source, 258, 57346);
			        return;
				}
				
				if(!isObjectNotNull(407, mSocialNetworkEngines, methodName, "mSocialNetworkEngines")) {
					return;
				}
				ArrayList<ResponseBoolean> listOfUpdateMyWall = new ArrayList<ResponseBoolean>();
				UpdateResponse updateResponse = new UpdateResponse();
				for( int i = 0; i < SocialNetworkSource.COUNT; i ++) {
					int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
					// currentSource != (source & currentSource) is the same bit test used
					// elsewhere, written the other way round.
					if (currentSource != (source & currentSource)) {
						continue;
					}
					int resultCode;
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(currentSource));
					if (!isObjectNotNull(currentSource, operation, methodName, "operation")) {
						continue;
					}
					if (!isEngineLogin(currentSource, "ACCOUNT_SINGLE", methodName)) {
						resultCode = 57347;
						listOfUpdateMyWall.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 258, resultCode, updateResponse);
						continue;
					}
					String currentSourceAccountName = getAccountName(currentSource, "ACCOUNT_SINGLE");
					// getCurrentUserId may fetch the profile synchronously, and on an engine error
					// it queues a logout before the checks below reject the null id.
					String myUserId = getCurrentUserId(currentSource, currentSourceAccountName, operation);
					StreamTimeLimitation streamLimitation = (StreamTimeLimitation) super.params[0];
					if (!isObjectNotNull(currentSource, currentSourceAccountName, methodName, "currentSource")
							|| !isObjectNotNull(currentSource, myUserId, methodName, "myUserId")
							|| !isObjectNotNull(currentSource, streamLimitation, methodName, "streamLimitation")) {
						resultCode = 0;
						listOfUpdateMyWall.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 258, resultCode, updateResponse);
						continue;
					}
					StreamParameters streamParameters = new StreamParameters();
					streamParameters.setStreamType(34);
					streamParameters.setIdType(8);
					streamParameters.setId(myUserId);
					if (streamLimitation != null) {
						streamParameters.setTimeParameters(streamLimitation.getBeginTime(), streamLimitation.getEndTime(), streamLimitation.getOffset(), streamLimitation.getQuantity());
					}
					else {
						streamParameters.setTimeParameters(0L, 0L, 0, 20);
					}					
					HashMap<String, Object> mapPost = null;				
					try {
						mapPost = operation.getStream(streamParameters);
					} catch (SNSException e) {
						// This code is overwritten below: an exception leaves mapPost null, so the
						// callback reports 60931, while convertEngineErrorCodeAndProcess has
						// already queued a logout for codes other than UNKNOW_ERROR.
						resultCode = convertEngineErrorCodeAndProcess(currentSource, e.getCode(), currentSourceAccountName);
						e.printStackTrace();
					}
					if (!isObjectNotNull(currentSource, mapPost, methodName, "mapPost")) {
						resultCode = 60931;
						listOfUpdateMyWall.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 258, resultCode, updateResponse);
						continue;
					}
					try {
						Object objPost, objUser, objPlace, objAlbum, objMedia;
						objPost = mapPost.get("post");
						objUser = mapPost.get("user");
						objPlace = mapPost.get("place");
						objAlbum = mapPost.get("album");
						objMedia = mapPost.get("media");
						// The five map entries are converted together so stream items can refer to
						// the users, places, albums and media that came with them.
						List<SocialNetworkStreamItem> streamItems = Converter.convertStreamItems(currentSource, objPost, objUser, objPlace, objAlbum, objMedia);
						AccountWrapper.wrapAll(mContext, currentSource, streamItems, currentSourceAccountName);					
						TransitDataManager.transitStreamItemsWithReferences(mContext, streamItems);
						checkObjectDownloader();
						if (null != streamItems) {
							if (!streamItems.isEmpty()) {
								sObjectDownloader.addAll(streamItems, "ACCOUNT_SINGLE");
							}
						}
						resultCode = 1;
					} catch (ConvertDataException e) {
						e.printStackTrace();
						resultCode = 60929;
					} catch (TransitDataException e) {
						e.printStackTrace();
						resultCode = 60930;
					} catch (AccountWrapException e) {
						e.printStackTrace();
						resultCode = 60932;
					}					
					listOfUpdateMyWall.add(new ResponseBoolean(currentSource, resultCode));
					broadcastUpdateCallback(currentSource, 258, resultCode, updateResponse);
				}
				updateResponse.setAllToList(listOfUpdateMyWall);
				broadcastUpdateCallback(407, 258, 2, updateResponse);				
			}				
		};
	}

	/**
	 * Queues the news-feed refresh; triggerFrom only appears in the log.
	 */
	private void updateNewsFeed(int source, StreamTimeLimitation limitation, int triggerFrom) {		
		String strMethodName = "updateNewsFeed";
		this.executeRunnable(this.getUpdateNewsFeedRunnable(source, limitation, triggerFrom, strMethodName));
		LogUtils.d("SocialNetworkManagerService", "updateNewsFeed, triggerFrom = "+triggerFrom);
	}

	/**
	 * Builds the news-feed task: stream type 33 with no user id, wrapped under "ACCOUNT_SINGLE",
	 * with the limitation defaulting to begin and end 0, offset 0 and 20 items. Per-source codes
	 * are set as in the own-wall task, and the summary carries 2.
	 */
	private MyRunnable<Integer, Object> getUpdateNewsFeedRunnable(final int source, final StreamTimeLimitation limitation, final int triggerFrom, final String strMethodName) {
		return new MyRunnable<Integer, Object>(source, limitation, strMethodName) {
			@Override
			public void run() {
				SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),source, SNSTracker.TRACKER.SERVICE_API.name(), 
						"updateNewsFeed(int source, StreamTimeLimitation limitation, int triggerFrom)");
				String methodName = (String) super.params[1];
				if (!checkNetworkState()) {
					broadcastUpdateCallbackWithError(source, 259, 57346);
			        return;
				}
				
				if(!isObjectNotNull(source, mSocialNetworkEngines, methodName, "mSocialNetworkEngines")) {
					return;
				}
				ArrayList<ResponseBoolean> listOfUpdateNewsFeed = new ArrayList<ResponseBoolean>();
				UpdateResponse updateResponse = new UpdateResponse();
				for( int i = 0; i < SocialNetworkSource.COUNT; i ++) {
					int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
					if (currentSource != (source & currentSource)) {
						continue;
					}
					int resultCode;
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(currentSource));
					if (!isObjectNotNull(currentSource, operation, methodName, "operation")) {
						continue;
					}
					if (!isEngineLogin(currentSource, "ACCOUNT_SINGLE", methodName)) {
						resultCode = 57347;
						listOfUpdateNewsFeed.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 259, resultCode, updateResponse);
						continue;
					}
					StreamTimeLimitation streamLimitation = (StreamTimeLimitation) super.params[0];
					StreamParameters streamParameters = new StreamParameters();
					streamParameters.setStreamType(33);
					if (streamLimitation != null) {
						streamParameters.setTimeParameters(streamLimitation.getBeginTime(), streamLimitation.getEndTime(), streamLimitation.getOffset(), streamLimitation.getQuantity());
					}
					else {
						streamParameters.setTimeParameters(0L, 0L, 0, 20);
					}
					HashMap<String, Object> mapPost = null;				
					try {
						mapPost = operation.getStream(streamParameters);
					} catch (SNSException e) {
						// Engine errors here queue a logout of "ACCOUNT_SINGLE" for codes other
						// than UNKNOW_ERROR, and the null map then reports 60931.
						resultCode = convertEngineErrorCodeAndProcess(currentSource, e.getCode(), "ACCOUNT_SINGLE");
						e.printStackTrace();
					}
					if (!isObjectNotNull(currentSource, mapPost, methodName, "mapPost")) {
						resultCode = 60931;
						listOfUpdateNewsFeed.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 259, resultCode, updateResponse);
						continue;
					}				
					try {
						Object objPost, objUser, objPlace, objAlbum, objMedia;
						objPost = mapPost.get("post");
						objUser = mapPost.get("user");
						objPlace = mapPost.get("place");
						objAlbum = mapPost.get("album");
						objMedia = mapPost.get("media");
						List<SocialNetworkStreamItem> streamItems = Converter.convertStreamItems(currentSource, objPost, objUser, objPlace, objAlbum, objMedia);
						AccountWrapper.wrapAll(mContext, currentSource, streamItems, "ACCOUNT_SINGLE");					
						TransitDataManager.transitStreamItemsWithReferences(mContext, streamItems);
						checkObjectDownloader();
						if (null != streamItems) {
							if (!streamItems.isEmpty()) {
								sObjectDownloader.addAll(streamItems, "ACCOUNT_SINGLE");
							}
						}					
						resultCode = 1;
					} catch (ConvertDataException e) {
						e.printStackTrace();
						resultCode = 60929;
					} catch (TransitDataException e) {
						e.printStackTrace();
						resultCode = 60930;
					} catch (AccountWrapException e) {
						e.printStackTrace();
						resultCode = 60932;
					}			
					listOfUpdateNewsFeed.add(new ResponseBoolean(currentSource, resultCode));
					broadcastUpdateCallback(currentSource, 259, resultCode, updateResponse);				
				}
				updateResponse.setAllToList(listOfUpdateNewsFeed);
				broadcastUpdateCallback(407, 259, 2, updateResponse);
			}
			
		};
	}

	/**
	 * Queues a fetch of stream type 39 for each selected engine; the limitation argument is not
	 * applied to the parameters. Logged-out engines are skipped without a callback, an empty map
	 * reports 1 without storing anything, and other results are handled as in the wall tasks, with
	 * update type 260 and a summary with 2.
	 */
	private void updateMyLikeStream(final int source, final StreamTimeLimitation limitation, final int triggerFrom) {
		final String strMethodName = "updateMyLikeStream";
		this.executeRunnable(new MyRunnable<Integer, Void>(source) {
			@Override
			public void run() {
				SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),source, SNSTracker.TRACKER.SERVICE_API.name(), 
						"updateMyLikeStream(int source, StreamTimeLimitation limitation, int triggerFrom)");
				if (!checkNetworkState()) {
					broadcastUpdateCallbackWithError(source, 260, 57346);
			        return;
				}
				if (!isObjectNotNull(source, mSocialNetworkEngines, strMethodName, "mSocialNetworkEngines")) {
					return;
				}
				ArrayList<ResponseBoolean> listOfUpdateMyLikeStream = new ArrayList<ResponseBoolean>();
				UpdateResponse updateResponse = new UpdateResponse();
				for( int i = 0; i < SocialNetworkSource.COUNT; i ++) {
					int currentSource = SocialNetworkSource.SOURCE_ARRAY[i];
					if (currentSource != (source & currentSource)) {
						continue;
					}
					int resultCode;
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(currentSource));
					if (!isObjectNotNull(currentSource, operation, strMethodName, "operation")) {
						continue;
					}
					if (!isEngineLogin(currentSource, "ACCOUNT_SINGLE", strMethodName)) {
						continue;
					}
					StreamParameters streamParameters = new StreamParameters();
					streamParameters.setStreamType(39);
					HashMap<String, Object> mapPost = null;				
					try {
						mapPost = operation.getStream(streamParameters);
						// 0 marks a fetch that returned without throwing; the existing comment
						// below explains where this value is reported.
						resultCode = 0;
					} catch (SNSException e) {
						resultCode = convertEngineErrorCodeAndProcess(currentSource, e.getCode(), "ACCOUNT_SINGLE");
						e.printStackTrace();
					}
					// a missing stream is reported with the code from the engine call
					if (!isObjectNotNull(currentSource, mapPost, strMethodName, "mapPost")) {
						listOfUpdateMyLikeStream.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 260, resultCode, updateResponse);
						continue;
					}
					// An empty map is treated as a successful refresh with nothing to store.
					if (mapPost.isEmpty()) {
						resultCode = 1;
						listOfUpdateMyLikeStream.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 260, resultCode, updateResponse);
						continue;
					}
					try {
						Object objPost, objUser, objPlace, objAlbum, objMedia;
						objPost = mapPost.get("post");
						objUser = mapPost.get("user");
						objPlace = mapPost.get("place");
						objAlbum = mapPost.get("album");
						objMedia = mapPost.get("media");		
						List<SocialNetworkStreamItem> streamItems = Converter.convertStreamItems(currentSource, objPost, objUser, objPlace, objAlbum, objMedia);
						AccountWrapper.wrapAll(mContext, currentSource, streamItems, "ACCOUNT_SINGLE");					
						TransitDataManager.transitStreamItemsWithReferences(mContext, streamItems);
						checkObjectDownloader();
						if(null != streamItems) {
							if(!streamItems.isEmpty()) {
								sObjectDownloader.addAll(streamItems, "ACCOUNT_SINGLE");
							}
						}
						resultCode = 1;
					} catch (ConvertDataException e) {
						e.printStackTrace();
						resultCode = 60929;
					} catch (TransitDataException e) {
						e.printStackTrace();
						resultCode = 60930;
					} catch (AccountWrapException e) {
						e.printStackTrace();
						resultCode = 60932;
					}			
					listOfUpdateMyLikeStream.add(new ResponseBoolean(currentSource, resultCode));
					broadcastUpdateCallback(currentSource, 260, resultCode, updateResponse);
				}
				updateResponse.setAllToList(listOfUpdateMyLikeStream);
				broadcastUpdateCallback(407, 260, 2, updateResponse);

			}
		});
		LogUtils.d("SocialNetworkManagerService", "updateMyLikeStream, triggerFrom = "+triggerFrom);
	}


    /**
     * Fetches stream type 34 for the given user id with id type 8 on each selected, logged-in
     * engine, defaulting to 20 items. errorCode is set to 1 before conversion and replaced by a
     * conversion code on failure; with no stream it keeps the mapped engine code, or 0. Missing or
     * logged-out engines get no per-source callback; update type 261 and a summary with 2 follow.
     */
    private void updateFriendWall(int source, String userId, StreamTimeLimitation limitation, int triggerFrom) {
        executeRunnable(new MyRunnable<Integer,Object>(source,userId,limitation){
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),source,
                        SNSTracker.TRACKER.SERVICE_API.name(),
                        "updateFriendWall(int source, String userId, StreamTimeLimitation limitation, int triggerFrom)");
                SocialNetworkOperation operation;
                if (checkNetworkState()) {
                    if (isObjectNotNull(source, mSocialNetworkEngines, "updateFriendWall", "mSocialNetworkEngines")){
                        ArrayList<ResponseBoolean> responseData = new ArrayList<>();
                        UpdateResponse updateResponse = new UpdateResponse();
                        for(int i = 0;i < SocialNetworkSource.COUNT;i++) {
                            int SourceInArray = SocialNetworkSource.SOURCE_ARRAY[i];
                            if ((source & SourceInArray) == SourceInArray) {
                                operation = mSocialNetworkEngines.get(String.valueOf(SourceInArray));
                                if (isObjectNotNull(SourceInArray, operation, "updateFriendWall", "operation") &&
                                        isEngineLogin(SourceInArray, "ACCOUNT_SINGLE", "updateFriendWall")) {
                                    int errorCode = 0;
                                    StreamParameters streamParameters = null;
                                    final String userId = (String) params[0];
                                    StreamTimeLimitation limitation = (StreamTimeLimitation) params[1];

                                    HashMap<String, Object> mapPost = null;
                                    if (limitation != null) {
                                        streamParameters = new StreamParameters(34,
                                                userId,
                                                8,
                                                limitation.getBeginTime(),
                                                limitation.getEndTime(),
                                                limitation.getOffset(),
                                                limitation.getQuantity());
                                    } else {
                                        streamParameters = new StreamParameters(34,
                                                userId,
                                                8,
                                                0L,
                                                0L,
                                                0,
                                                20);
                                    }

                                    try {

                                        mapPost = operation.getStream(streamParameters);

                                    } catch (final SNSException e) {
                                        // Besides mapping the code, this queues a logout of
                                        // "ACCOUNT_SINGLE" for any code other than UNKNOW_ERROR.
                                        errorCode = convertEngineErrorCodeAndProcess(SourceInArray, e.getCode(), "ACCOUNT_SINGLE");
                                        e.printStackTrace();
                                    }

                                    if (mapPost != null) {
                                        List<SocialNetworkStreamItem> stream;
                                        errorCode = 1;
                                        try {
                                            stream = Converter.convertStreamItems(SourceInArray,
                                                    mapPost.get("post"),
                                                    mapPost.get("user"),
                                                    mapPost.get("place"),
                                                    mapPost.get("album"),
                                                    mapPost.get("media"));

                                            AccountWrapper.wrapAll(mContext, SourceInArray, stream, "ACCOUNT_SINGLE");
                                            TransitDataManager.transitStreamItemsWithReferences(mContext, stream);
                                            checkObjectDownloader();
                                            if (stream != null && !stream.isEmpty()) {
                                                sObjectDownloader.addAll(stream, "ACCOUNT_SINGLE");
                                            }
                                        } catch (ConvertDataException e) {
                                            errorCode = 60929;
                                            e.printStackTrace();
                                        } catch (TransitDataException e) {
                                            errorCode = 60930;
                                            e.printStackTrace();
                                        } catch (AccountWrapException e) {
                                            errorCode = 60932;
                                            e.printStackTrace();
                                        }

                                    } else {
                                        printNullPointerMsg("updateFriendWall", SocialNetworkSource.getSourceString(SourceInArray) + " mapPost");
                                    }
                                    responseData.add(new ResponseBoolean(SourceInArray, errorCode));
                                    broadcastUpdateCallback(SourceInArray, 261, errorCode, updateResponse);
                                }
                            }
                        }
                        updateResponse.setAllToList(responseData);
                        broadcastUpdateCallback(407, 261, 2, updateResponse);
                    }
                }else {
                    broadcastUpdateCallbackWithError(source, 261, 57346);
                }
            }
        });
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateFriendWall, triggerFrom = " + triggerFrom);
    }

    @Override
    public void onRebind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onRebind");
        super.onRebind(intent);
    }

    /**
     * Clears the permission-request flag so the next onCreate may start PermissionActivity again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onUnbind");
        SharedPrefUtils.PERMISSION_CHECK.recordChecked(this.mContext, false);
        return super.onUnbind(intent);
    }

    /**
     * Handles account-operation intents. If any required permission is missing it starts
     * PermissionActivity, without the once-only flag used in onCreate, and returns without
     * stopping. Otherwise it runs each AccountOperation from the intent's list and calls stopSelf;
     * logins go through the engine-specific helpers and logouts through logout(source), which
     * queues work on the pool. stopSelf does not destroy the service while clients are still
     * bound.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.teltario.server.snm.ACTION_ACCOUNT_OPERATION".equals(intent.getAction())) {
            List<AccountOperation> operations = null;

            ArrayList<String> requestPermissions = new ArrayList<>();

            for (String permission : Constants.AZS_PERMISSIONS) {
                int permissionCheck = ContextCompat.checkSelfPermission(this.mContext, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Need permission:" + permission);
                    requestPermissions.add(permission);
                }
            }

            if (!requestPermissions.isEmpty()) {
                Intent checkPermissionIntent = new Intent(this.mContext, PermissionActivity.class);
                checkPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                checkPermissionIntent.putExtra("azs_request_permissions_key",requestPermissions);
                mContext.startActivity(checkPermissionIntent);
                return super.onStartCommand(intent, flags, startId);
            }else{
                operations = intent.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");
            }

            for (AccountOperation operation : operations) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                        "onStartCommand- flags=" + flags + ", startId=" + startId + ", operation=" + operation);
                switch (operation) {
                    case FB_LOGIN:
                        loginFB();
                        break;
                    case FB_LOGOUT:
                        // Facebook, LinkedIn and Flickr logouts go straight to the queued logout
                        // for "ACCOUNT_SINGLE".
                        logout(1);
                        break;
                    case TWITTER_LOGIN:
                        loginTwitter();
                        break;
                    case TWITTER_LOGOUT:
                        // Twitter and Sylelin logouts clear the dispatcher session before the shared
                        // logout path. Facebook, LinkedIn and Flickr use the shared path only.
                        this.mTwitterDispatcher.logout("");
                        logout(16);
                        break;
                    case SYLELIN_LOGIN:
                        loginSylelin();
                        break;
                    case SYLELIN_LOGOUT:
                        this.mSylelinDispatcher.logout("");
                        logout(4);
                        break;
                    case LINKEDIN_LOGOUT:
                        logout(256);
                        break;
                    case FLICKR_LOGOUT:
                        logout(2);
                        break;
                    case GOOGLE_LOGOUT:
                        // The Google account to remove is named by an intent extra; logoutGoogle
                        // ignores an empty or missing name.
                        logoutGoogle(intent.getStringExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT"));
                }
            }
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                "onStartCommand- intent is null or action is not account operation.");
        // Intents with any other action, and a null intent, only stop the service.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the engine's own login with an empty account name. On success a new thread outside
     * the pool fetches the profile and then syncs the gallery row for source 1; the fetched
     * profile is not put in the profile cache. Failure is only logged.
     */
    private void loginFB() {
        this.mFacebookDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int type, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginSuccess");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mFacebookDispatcher.getMyProfile("");
                            syncGalleryDB(1, "ACCOUNT_SINGLE", "loginFB");
                        } catch (SNSException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoginFail(int errorCode, int failurSource, String locale) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener- FB onLoginFail");
            }
        });
    }

    /**
     * On failure, a session the dispatcher still reports as logged in is logged out, so a
     * half-finished login leaves no session behind.
     */
    private void loginTwitter() {
        this.mTwitterDispatcher.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int type, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                        "LoginListener-Twitter onLoginSuccess");
            }

            @Override
            public void onLoginFail(int errorCode, int failurSource, String locale) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Twitter onLoginFail");
                if (SocialNetworkManagerService.this.mTwitterDispatcher.isLogin("")) {
                    SocialNetworkManagerService.this.mTwitterDispatcher.logout("");
                }
            }
        });
    }

    /**
     * Sylelin counterpart of the Twitter login, started through loginFollowOfficial and cleaned up
     * the same way on failure.
     */
    private void loginSylelin() {
        this.mSylelinDispatcher.loginFollowOfficial("", new LoginListener() {
            @Override
            public void onLoginSuccess(int type, String accountName) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
                        "LoginListener-Sylelin onLoginSuccess");
            }

            @Override
            public void onLoginFail(int errorCode, int failurSource, String locale) {
                com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "LoginListener-Sylelin onLoginFail");
                if (SocialNetworkManagerService.this.mSylelinDispatcher.isLogin("")) {
                    SocialNetworkManagerService.this.mSylelinDispatcher.logout("");
                }
            }
        });
    }

    /**
     * Shortcut for single-account sources that logs out "ACCOUNT_SINGLE".
     */
    private void logout(int source) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout source " + source);
        logout(source, "ACCOUNT_SINGLE");
    }

    private void logoutGoogle(String accountName) {
        if (LogUtils.DEBUG) {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account : " + accountName);
        } else {
            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout google account.");
        }
        // TextUtils.isEmpty is true for both null and "", so neither reaches logout.
        if (!TextUtils.isEmpty(accountName)) {
            logout(128, accountName);
        }
    }

    /**
     * Keeps the gallery provider's cloud_state_table in line with the engine's login state for one
     * account type. It queries for rows of that type, and for source 128 also of that account
     * name; when logged in and no row exists it inserts one, and when logged out and a row exists
     * it deletes the matching rows. Example: after logout(16, ...) the engine reports not logged
     * in, so an existing row of the source-16 type is deleted.
     */
    private void syncGalleryDB(int source, String accountName, String method) {
        String newAccountName = accountName;
        Cursor cursor = null;
        boolean isExist = false;
        boolean isLogin = false;
        String cloudExtra = getAccontType(source);
        if (mSocialNetworkEngines != null) {
            SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
            if (operation != null) {
                isLogin = operation.isLogin(accountName);
            }
        }

        String where = "cloud_type" + " = ?";
        String[] selectionArgs;
        String galleryUri = "content://com.teltario.gallery.cloud.provider/cloud_state_table";
        // Google accounts are matched by name as well, other sources by type only
        if (source == 128) {
            where = where + " AND " + "account_name" + " = ?";
            selectionArgs = new String[] { cloudExtra, accountName };
        } else {
            // For other sources the inserted account name comes from AccountManager and is null
            // when there are zero or several accounts of that type.
            newAccountName = getAccountManagerDetail(source, cloudExtra);
            selectionArgs = new String[] { cloudExtra };
        }
        try {
            cursor = getContentResolver().query(Uri.parse(galleryUri), null, where, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            }
        } finally {
            // The cursor is closed in finally, so only the row count survives the query.
            if (cursor != null) {
                cursor.close();
            }
        }

        if (isLogin) {
            if (!isExist) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("cloud_type", cloudExtra);
                    values.put("account_name", newAccountName);
                    getContentResolver().insert(Uri.parse(galleryUri), values);
                } catch (Exception e) {
                    // IllegalArgumentException is logged as the gallery provider being absent;
                    // other failures are only printed.
                    if (e instanceof IllegalArgumentException) {
                        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "Gallery DB not found!");
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (isExist) {
                try {
                    getContentResolver().delete(Uri.parse(galleryUri), where, selectionArgs);
                } catch (Exception e) {
                    if (e instanceof IllegalArgumentException) {
                        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "Gallery DB not found!");
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null for any source without a case, such as 8 or a converted source of 0.
     */
    private String getAccontType(int mSource) {
        String type = null;
        switch (mSource) {
            case 1:
                type = new String("com.facebook.auth.login");
                break;
            case 2:
                type = new String("com.teltario.zenui.account.flickr");
                break;
            case 256:
                type = new String("com.teltario.zenui.account.linkedin");
                break;
            case 16:
                type = new String("com.teltario.zenui.account.twitter");
                break;
            case 4:
                type = new String("com.teltario.zenui.account.sylelin");
                break;
            case 128:
                type = new String("com.google");
                break;
        }
        return type;
    }

    /**
     * Returns the name only when exactly one account of the type exists; several or none are
     * logged and give null, as do source 128 and a null type.
     */
    private String getAccountManagerDetail(int mSource, String mType) {
        String account = null;
        if (mSource != 128) {
            AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            if (mType != null) {
                Account[] accounts = am.getAccountsByType(mType);
                if (accounts.length > 1) {
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "MultiAccount detected in " + SocialNetworkSource.getSourceString(mSource));
                } else if (accounts.length == 1) {
                    account = accounts[0].name;
                } else {
                    com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "No account in " + SocialNetworkSource.getSourceString(mSource));
                }
            }
        }
        return account;
    }

    /**
     * Nulling mLoginListener affects only logins started later; engines already given the listener
     * keep their reference. shutdownNow interrupts running tasks and drops queued ones before the
     * downloaders are stopped and the engines released.
     */
    @Override
    public void onDestroy() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onDestroy");
        this.mLoginListener = null;
        super.onDestroy();
        if (mThreadPoolExecutor != null) {
            mThreadPoolExecutor.shutdownNow();
        }
        mThreadPoolExecutor = null;
        releaseDownloader();
        releaseEngines();
    }

    /**
     * The handler is unregistered before the object downloader is stopped, so the service stops
     * receiving its download messages first.
     */
    private void releaseDownloader() {
        if (sObjectDownloader != null) {
            sObjectDownloader.unregisterDownloadHandler(this.mObjectDownloadHandler);
            sObjectDownloader.stopAndKillDownloader();
            sObjectDownloader = null;
        }

        if (sHighPiorityDownloader != null) {
            sHighPiorityDownloader.stopAndKillDownloader();
            sHighPiorityDownloader = null;

        }
    }

    /**
     * Releases only the engines stored under the keys of SocialNetworkSource.SOURCE_ARRAY; the map
     * itself and the dispatcher fields keep their references.
     */
    private void releaseEngines() {
        if (this.mSocialNetworkEngines != null) {
            int i = 0;
            while (i < SocialNetworkSource.COUNT) {
                SocialNetworkOperation operation = this.mSocialNetworkEngines.get(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
                if (operation != null) {
                    operation.release();
                }
                i++;
            }
        }
    }

    private void setStrictMode() {
    }

}
