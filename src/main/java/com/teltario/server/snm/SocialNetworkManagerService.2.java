package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import android.os.Binder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.ParameterWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.SecurityCheckManager;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.SocialNetworkOperation;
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
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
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
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.tracker.SNSTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialNetworkManagerService extends Service {

	/**
	 * mContext and service both alias this. The Stub and the runnables use them for the context
	 * and to call back into the service.
	 */
	private Context mContext = this;
	private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
	private FlickrDispatcher mFlickDispatcher;
	private FacebookDispatcher mFacebookDispatcher;
	private SylelinDispatcher mSylelinDispatcher;

	/**
	 * Both downloaders start null. Worker paths call checkObjectDownloader or
	 * checkHighPiorityDownloader before using them.
	 */
	private ObjectDownloader sObjectDownloader = null;
	private HighPriorityDownloader sHighPiorityDownloader = null;

	private SocialNetworkManagerService service = this;

	/**
	 * Holds the client callbacks added by social00000060 and removed by social00000061.
	 */
	private RemoteCallbackList<ISocialNetworkManagerCallback> mRemoteCallback = new RemoteCallbackList<ISocialNetworkManagerCallback>();


	/**
	 * Carries a call's arguments into work that runs later. Params is fixed at each construction
	 * site, so the varargs array takes that element type. For example, new MyRunnable<Integer,
	 * String>(s, a, b) yields a String[] that run() may cast with (String[]) params. The Object
	 * variant yields an Object[] whose elements must be cast one by one. With no extra arguments
	 * the array is empty, never null.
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

		// Every entry point calls this before doing or queuing any work, and a denial is only
		// logged. Void methods return normally, social00000003 returns false and social00000004
		// returns an empty CurrentLoginResponse. A denied caller therefore sees the same result as
		// a logged-out one.
		private boolean isAccessPermissionAllow() {
			boolean isAccessAllow = SecurityCheckManager.checkPermission(mContext, SecurityCheckManager.PermissionType.ACCESS_SERVICE);
			if(!isAccessAllow) {
				LogUtils.e("SocialNetworkManagerService", "Access permission deny");
			}
			return isAccessAllow;
		}

		@Override
		public void social00000001(int source, String id) throws RemoteException {
			if(isAccessPermissionAllow()) { service.login(source, id); }
		}

		@Override
		public void social00000002(int source, String id) throws RemoteException {
			if(isAccessPermissionAllow()) { service.logout(source, id); }
		}

		@Override
		public boolean social00000003(int source, String accountName)
			throws RemoteException {
			if(isAccessPermissionAllow()) { return service.isLogin(source, accountName); }
			return false;
		}

		@Override
		public CurrentLoginResponse social00000004() throws RemoteException {
			if(isAccessPermissionAllow()) { return service.currentLogin(); }
			return new CurrentLoginResponse();
		}

		@Override
		public void social00000011(int source, String accountName)
				throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateMyProfile(source,	accountName, 1); }
		}

		@Override
		public void social00000012(int source, StreamTimeLimitation limitation)
				throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateMyWall(source, limitation, 1); }
		}

		@Override
		public void social00000013(int source, StreamTimeLimitation limitation)
				throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateNewsFeed(source, limitation, 1); }
		}

		@Override
		public void social00000010(int source,
				StreamTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateMyLikeStream(source, limitation, 1); }
		}

		@Override
		public void social00000008(int source, String friendId,
				StreamTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) { service.updateFriendWall(source, friendId, limitation, 1); }
		}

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
								for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
									// source is a bitmask, and an entry runs only when all of its
									// bits are set in source. With source 3, entries equal to 1
									// and 2 both run and an entry equal to 4 is skipped. One call
									// can therefore post to several engines, each getting its own
									// callback.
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
									// Arguments are read back from params. Index 0 is the first
									// argument after source in the MyRunnable constructor call.
									String picUrl = ((String[]) params)[0];
									String message = ((String[]) params)[1];
									String currentAccountName = "ACCOUNT_SINGLE";
									checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

									// Every source except 128 looks up its profile under an
									// account name wrapped by TransitDataManager, while 128 uses
									// the plain name. The key must be built the same way the
									// profile was stored, or the cached lookup misses.
									if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
										currentAccountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE");
									}
									SocialNetworkUser currentUser = (SocialNetworkUser) getSocialNetworkProfiles().get(currentAccountName);
									String currentLoginUserId = null;
									SNSUser currentUser2 = null;
									// When no profile is cached, it is fetched from the engine. If
									// that also fails the user id stays null, and the post is
									// still sent with a null user id.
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
									parameters.setPostType(18);
									parameters.setUserId(currentLoginUserId);
									parameters.setMessage(message);
									parameters.setLocalPictureUrl(picUrl);

									String postId = null;
									int resultCode = 1;

									try {
										postId = operation.postPicture(parameters);
									} catch (SNSException e) {
										// The code returned by getErrorStateCode is not kept here.
										// A thrown exception leaves postId null, which the next
										// block reports as 60931 with "NONE" as the id.
										getErrorStateCode(e.getCode());
										e.printStackTrace();
									}

									if (postId == null) {
										postId = "NONE";
										resultCode = 60931;
									}

									responses.add(new ResponsePostId(
												SocialNetworkSource.SOURCE_ARRAY[i],
												postId, resultCode));

									// send broadcast
									broadcastPostCallback(SocialNetworkSource.SOURCE_ARRAY[i],
											513,
											postId, resultCode, response);

									// The wall refresh runs after every attempt, failed or not. It
									// goes through social00000012, so the permission check is
									// repeated before updateMyWall is called.
									try {
										social00000012(SocialNetworkSource.SOURCE_ARRAY[i], new StreamTimeLimitation(-1L, -1L, -1));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}

								// response is filled only here, after the loop. The per-source
								// broadcasts above pass this same object before setAllToList runs.
								// The 407 broadcast is the one that carries every ResponsePostId
								// collected.
								response.setAllToList(responses);
								broadcastPostCallback(407, 513,
										"NONE", 2, response);
							} else { printNullPointerMsg("postPicture", "mSocialNetworkEngines"); }
						} else {
							// Offline, a single error callback covers the whole source mask
							// instead of one per source.
							broadcastPostCallbackWithError(source, 513, 57346);
						}
					}
				});
			}
			// Logged on return whether or not access was granted.
			LogUtils.d("SocialNetworkManagerService", "postPicture");
		}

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

									String message = ((String[]) params)[0];
									String currentAccountName = "ACCOUNT_SINGLE";
									checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

									if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
										currentAccountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE");
									}
									SocialNetworkUser currentUser = (SocialNetworkUser) getSocialNetworkProfiles().get(currentAccountName);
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
									String message = ((String[]) params)[0];
									String currentAccountName = "ACCOUNT_SINGLE";
									checkCurrentProfilesIsExist(SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE", 0);

									if (SocialNetworkSource.SOURCE_ARRAY[i] != 128) {
										currentAccountName = TransitDataManager.wrapAccountName(mContext, SocialNetworkSource.SOURCE_ARRAY[i], "ACCOUNT_SINGLE");
									}
									SocialNetworkUser currentUser = (SocialNetworkUser) getSocialNetworkProfiles().get(currentAccountName);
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
										// The notifications are fetched and converted, but the
										// converted list is not kept and no callback is sent. An
										// offline call returns silently.
										notificationMap = operation.getNotifications();
									} catch (SNSException e1) {
										e1.printStackTrace();
									}
									// convert
									if (notificationMap != null) {
										try {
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
										// 0 marks a fetch that returned without throwing. It
										// becomes 1 only after conversion, wrapping and transit
										// all succeed. A null friendList with no exception is
										// therefore broadcast with 0.
										resultCode = 0;
									} catch (SNSException e1) {
										resultCode = getErrorStateCode(e1.getCode());
										e1.printStackTrace();
									}

									// convert
									if (friendList != null) {
										try {
											List<SocialNetworkUser> users = Converter.convertUsers(friendList);
											// wrapAll runs before transit. An AccountWrapException
											// therefore leaves nothing stored and nothing queued
											// for download. The download queue is fed only after
											// transit succeeds.
											AccountWrapper.wrapAll(mContext, SocialNetworkSource.SOURCE_ARRAY[i], users, "ACCOUNT_SINGLE");
											TransitDataManager.transitUsers(mContext, users);
											// checkObjectDownloader runs before the test, yet the
											// downloader is still checked for null before use.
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

									// Each source that passed the engine and login checks adds
									// exactly one ResponseBoolean, even when its fetch failed.
									responses.add(new ResponseBoolean(SocialNetworkSource.SOURCE_ARRAY[i], resultCode));

									// send broadcast
									broadcastUpdateCallback(SocialNetworkSource.SOURCE_ARRAY[i], 262,
											resultCode, response);
								}
								response.setAllToList(responses);
								// The 407 summary follows every per-source broadcast and is the
								// only one sent after responses has been set.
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

									StreamTimeLimitation limitation = ((StreamTimeLimitation[]) params)[0];
									StreamParameters parameters = new StreamParameters();
									parameters.setStreamType(42);
									if (limitation != null) {
										parameters.setTimeParameters(limitation.getBegineTime(), limitation.getEndTime(),
												limitation.getOffset(), limitation.getQuantity());
									} else {
										// Without a limitation, the stream is requested with zero
										// times, offset 0 and a quantity of 5.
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

		@Override
		public void social00000025(final int source, final String postId,
				final boolean isLike) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, isLike) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "postLikeStream(int source, String postId, boolean isLike)");
						String postId = (String) params[0];
						// The Boolean was boxed into the Object[] params and must be read back as
						// Boolean.
						boolean isLike = (Boolean) params[1];
						if (checkNetworkState()) {
							if (mSocialNetworkEngines != null) {
								// source is used directly as the map key, so it must be a single
								// source value. A combined mask such as 3 finds no engine, and
								// only the null message is logged.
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
										response = operation.likeStream(parameters);
									} catch (SNSException e) {
										e.printStackTrace();
									}
									// On success the callback's boolean is isLike; otherwise it is
									// the inverse. The result code is 1 in both cases, so a
									// listener must read the outcome from the boolean. Only a
									// success triggers the wall refresh.
									if (response) {
										// Success
										// Broadcast
										broadcastBooleanCallback(source, 7, postId,
												769, 1, isLike);
										// update
										try {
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
									// Returns without any broadcast when the engine is missing or
									// not logged in, so no 270 callback is sent in those cases.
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
								if (limitation != null) {
									parameters = new UserParameters(
											49, postId,
											7, limitation.getLimit(),
											limitation.getOffset());
								} else {
									// Without a limitation, 100 and 7 fill the positions that the
									// other branch takes from getLimit and getOffset.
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

								// The fetched users are not converted or stored here; only success
								// or failure is reported. responses stays empty, so the 407
								// broadcast carries an empty list.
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
								// Nothing is broadcast when the engine is missing or not logged
								// in.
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

									UserListTimeLimitation limitation = ((UserListTimeLimitation[]) params)[0];
									int resultCode;
									List<SNSUser> userList = null;
									UserParameters parameters = null;
									if (limitation != null) {
										// Same layout as the default branch below: a limitation
										// supplies limit and offset, otherwise 100 and 7 are used.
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
										57346, response);
							} else { printNullPointerMsg("updateGroupAndPageList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 263, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateGroupAndPageList");
		}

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

									UserListTimeLimitation limitation = ((UserListTimeLimitation[]) params)[0];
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

								// The summary goes out after every per-source entry has been
								// added.
								response.setAllToList(responses);
								broadcastUpdateCallback(407,
										272,
										57346, response);
							} else { printNullPointerMsg("updateFollowingAndFollowerList", "mSocialNetworkEngines"); }
						} else {
							broadcastUpdateCallbackWithError(source, 272, 57346);
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "updateFollowingAndFollowerList");
		}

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
									String accountName = ((String[])params)[0];
									// resultCode stays 0 when getAlbums returns null without
									// throwing. A thrown SNSException stores the mapped code
									// instead.
									int resultCode = 0;

									// The login check uses the caller's accountName here, not the
									// fixed "ACCOUNT_SINGLE" used by the stream paths.
									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("updateUserAlbums", source);
									} else {

										String id = ((String[])params)[1];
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
											// convertCode starts at 1 and is replaced only by the
											// step that threw. It then overwrites resultCode, so a
											// non-null album list always ends in 1, 60929, 60930
											// or 60932.
											int convertCode = 1;
											try {
												List<SocialNetworkAlbum> convertedAlbums = Converter.convertAlbums(albums);
												AccountWrapper.wrapAll(mContext, source, convertedAlbums, accountName);
												TransitDataManager.transitAlbums(mContext, convertedAlbums);
												checkObjectDownloader();
												if (convertedAlbums != null && !convertedAlbums.isEmpty()) {
													// The downloader is keyed by
													// convertIdtoAccountNameIfNeeded, not by the raw
													// accountName that was passed to wrapAll.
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
											resultCode = convertCode;
										} else {
											printNullPointerMsg("updateUserAlbums",
													SocialNetworkSource.getSourceString(source) + " albumMap");
										}
										// The entry and the per-source broadcast happen only for a
										// logged-in account. Otherwise the 407 summary goes out
										// with an empty list.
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
									String accountName = ((String[])params)[0];
									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("updateAlbum", source);
									} else {

										String albumId = ((String[])params)[1];
										int resultCode;
										List albums = null;
										PhotoParameters parameters = new PhotoParameters(
												accountName, albumId,
												1,
												-1,
												100);

										// The wrapper is applied before getAlbums so the request
										// reflects whatever it sets on parameters.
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
												// An empty album list makes get(0) throw
												// IndexOutOfBoundsException. It is caught below and
												// reported as 60929, the same code a conversion
												// failure gets.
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
												// Without a limitation, up to 100 photos are
												// requested from offset 0.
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
						// longitude and latitude are unboxed before the network check because the
						// offline broadcast also echoes them. params holds keyword, longitude,
						// latitude, range, limit in that order. Each read must match the
						// constructor call above.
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

										// Starts as an empty list, so the callback never receives
										// null even when conversion fails.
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
							// The callback takes latitude before longitude, the reverse of the
							// method signature. Both broadcasts in this method pass them in that
							// same order.
							broadcastNearPlaceCallback(source, 57346,
									latitude, longitude, new ArrayList<>());
						}
					}
				});
			}
			LogUtils.d("SocialNetworkManagerService", "nearPlaces");
		}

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

		@Override
		public void social00000030(final int source,	final String postId,
				CommentTimeLimitation limitation) throws RemoteException {
			if(isAccessPermissionAllow()) {
				executeRunnable(new MyRunnable<Integer, Object>(source, postId, limitation) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateStreamComments(int source, String postId, CommentTimeLimitation limitation)");
						// In this method the engines map is checked before the network. An offline
						// call reports 57346 on 273 only when the map is set; otherwise it just
						// logs.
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
										if (limitation != null) {
											parameters.setTotalCount(limitation.getLimit());
											parameters.setOffset(limitation.getOffset());
										} else {
											// Without a limitation, 10 comments are requested from
											// offset 0.
											parameters.setTotalCount(10);
											parameters.setOffset(0);
										}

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

										String postId = ((String[])params)[0];
										String message = ((String[])params)[1];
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
													// A successful add refreshes the comments through
													// social00000030, which repeats the permission check
													// and runs through its own executeRunnable. The 1537
													// callback below is sent in every case.
													social00000030(source, postId, new CommentTimeLimitation(-1, -1));
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											} else {
												// A false return from the engine is reported as
												// 57631. An SNSException gets the mapped engine code
												// instead.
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

							String commentId = ((String[])params)[0];
							String message = ((String[])params)[1];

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

									String accountName = ((String[])params)[0];
									if (!operation.isLogin(accountName)) {
										printSourceNotLoginMsg("addPhotoComment", source);
									} else {
										String photoId = ((String[])params)[1];
										String message = ((String[])params)[2];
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
													// triggerPhotoUpdate sits in the same try block. If
													// social00000031 throws RemoteException, the photo
													// update is skipped, but the add result is still
													// broadcast.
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

											// Only a successful like refreshes the comment's
											// parent. A failure reports !isLike with result code
											// 1.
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

								// A failure here reports 57631, whereas likeComment reports 1.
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

		@Override
		public void social00000024(final int source, final String id, final int idType, final boolean isLike)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				// The params array is built in the order id, isLike, idType, which is not the
				// order of the method signature. run() reads params[1] as Boolean and params[2] as
				// Integer. Reordering either side alone makes the unboxing casts throw
				// ClassCastException.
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
									// Only a FacebookDispatcher instance has likeMedia. For any
									// other engine success stays false, and the call is reported
									// as 57631 with !isLike.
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
							// Only bit 1 is served, through mFacebookDispatcher, and other bits in
							// source are ignored. No 407 summary is sent for this call.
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
											// The callback always names source 1, whatever other
											// bits source carried.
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
												// The fun facts are fetched only to test for null;
												// they are not converted or stored here.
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
											// Only source 1 can add a response, so the 407 list
											// holds at most one entry.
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

								String notificationId = ((String[])params)[0];

								// No callback is sent by this method, and an offline call returns
								// silently.
								NotificationParameters parameters = new NotificationParameters(notificationId, 4);
								try {
									// The engine is looked up again from the map; it is the same
									// entry that passed the checks above.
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
							// Only a source of exactly 1 is handled. Any other value does nothing
							// while online and sends no callback.
							if (source == 1) {
								if (mFacebookDispatcher != null) {
									if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {

										String title = ((String[])params)[0];
										String message = ((String[])params)[1];
										String dataPath = ((String[])params)[2];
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
											// The wall refresh runs even when the upload returned
											// no id.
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

										String albumName = ((String[])params)[0];
										String message = ((String[])params)[1];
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
							// mFacebookDispatcher is used for any source, and the callback always
							// names 1.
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

		@Override
		public void social00000046(final int source, final String[] userIds)
				throws RemoteException {
			if(isAccessPermissionAllow()) {
				// Params is String[] here, so the single userIds argument is wrapped into a
				// one-element String[][]. run() reads the original array back as params[0].
				executeRunnable(new MyRunnable<Integer, String[]>(source, userIds) {
					@Override
					public void run() {
						SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
								"updateUserNewestPhoto(int source, String[] userIds)");
						if (checkNetworkState()) {
							if (mFacebookDispatcher != null) {
								if (mFacebookDispatcher.isLogin("ACCOUNT_SINGLE")) {

									// params[0] is the userIds array itself, unwrapped from the
									// one-element outer array.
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
											// Here transit runs before wrapAll, because the users
											// come back from updateFriendRecentPhotos2. A
											// TransitDataException skips both wrapping and
											// downloading.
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
											// Both lists are built from the same medias. The
											// albums are wrapped and transited first. An exception
											// in that step skips the photo step entirely and is
											// reported with its own code.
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
						// An offline call or a source other than 1 returns without any callback or
						// log.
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
								// source is 1 at this point, because other values returned above.
								// This condition therefore always holds, and the account name is
								// always wrapped.
								if (source != 128) {
									targetAccountName = TransitDataManager.wrapAccountName(mContext, source, "ACCOUNT_SINGLE");
								}
								if (!operation.isLogin(targetAccountName)) {
									printSourceNotLoginMsg("openEngineActivity", source);
									return;
								}
								String id = (String)params[0];
								int idType = (Integer)params[1];

								// Here the tracker event is sent only after the engine and login
								// checks pass, and it carries just the idType.
								SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(),
												String.valueOf(idType));

								checkCurrentProfilesIsExist(source, targetAccountName, 0);
								SocialNetworkUser currentUser = (SocialNetworkUser) getSocialNetworkProfiles().get(targetAccountName);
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

								// Without a user id nothing opens. That includes the profile case,
								// even though that case does not use the id.
								if (currentLoginUserId == null) {
									checkCurrentProfilesIsExist(source, targetAccountName, 0);
									printNullPointerMsg("openEngineActivity",
											"currentLoginId");
									return;
								}

								// idType values other than 7, 8, 1 and 10 match no case, so
								// nothing opens and no callback is sent. The last case needs no
								// break.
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

										String photoId = ((String[])params)[0];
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

										// The tags are only tested for null. resultCode stays 0 on
										// a normal return and is replaced only by a mapped
										// SNSException code.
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

									String albumId = ((String[])params)[0];
									String message = ((String[])params)[1];
									int result = 1;

									// addAlbumComments
									CommentParameters parameters = new CommentParameters();
									parameters.setId(albumId);
									parameters.setIdType(1);
									parameters.setMessage(message);
									try {
										// mFlickDispatcher is used whatever value source has. A
										// successful comment refreshes the album through
										// social00000034 with "ACCOUNT_SINGLE". An SNSException is
										// reported as 0 here, not through getErrorStateCode.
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
				// This path runs directly in the binder call rather than through executeRunnable.
				// It sends no callback: offline, missing-engine and logged-out calls only log or
				// do nothing.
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
									// This variant always queues with priority 4. social00000064
									// passes the caller's priorityLvl instead.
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
								// resultCode stays 1 after a successful transit. For a null list
								// it becomes errorCode, which is still 0 when the engine returned
								// null without throwing.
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
										// The timestamp comes from the stored checkin returned by
										// getCheckin with a null id, or is 0L when none exists.
										parameters.setTimestamp(checkin != null ? checkin.getCreatedTime() : 0L);
										// elapsedRealtime is monotonic, so the logged duration is
										// not disturbed by wall clock changes.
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
									// responses gets one entry, but no 407 summary is sent for
									// this call.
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
								// Same rule as the checkin path: 1 on success, the step's code on
								// a conversion, transit or wrap failure, and errorCode (0 without
								// an exception) for a null user list.
								int resultCode = 1;

								if (!isLogin) {
									printSourceNotLoginMsg("updateUserProfiles",
											1);
								} else {
									int errorCode = 0;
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

		@Override
		public void social00000060(ISocialNetworkManagerCallback callback) throws RemoteException {
			if(isAccessPermissionAllow()) {
				// RemoteCallbackList drops a callback when its process dies and does not add the
				// same binder twice. A denied call registers nothing.
				mRemoteCallback.register(callback);
			}
			LogUtils.d("SocialNetworkManagerService", "registerCallback");
		}

		@Override
		public void social00000061(ISocialNetworkManagerCallback callback) throws RemoteException {
			if(isAccessPermissionAllow()) {
				mRemoteCallback.unregister(callback);
			}
			LogUtils.d("SocialNetworkManagerService", "unregisterCallback");
		}

		@Override
		public Version social00000062(String accountName, Version version) throws RemoteException {
			// Compatibility is judged against VERSION_MAP entry 38. A compatible caller gets its
			// own Version back; otherwise it receives VERSION_MAP entry 0.
			boolean isCompatible = VersionControlManager.isVersionCompatible(version, VersionControlManager.VERSION_MAP.get(38));
			if(isCompatible) {
				LogUtils.d("SocialNetworkManagerService", "Framework and server version check pass!");
				return version;
			} else {
				LogUtils.e("SocialNetworkManagerService-Err", "Framework and server version is not match!(" + accountName + ")");
				return VersionControlManager.VERSION_MAP.get(0);
			}
		}

		@Override
		public int social00000063(String clientName, int versionCode, int builtNumber, String versionName)
				throws RemoteException {
			// Null names return -1 before VersionControlManager is consulted.
			if(clientName == null || versionName == null) {
				return -1;
			}

			return VersionControlManager.isClientVersionCompatible(versionCode, builtNumber, versionName, clientName);
		}
	};

}
