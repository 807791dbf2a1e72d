package com.teltario.server.snm;
import android.app.Service;
import android.content.Context;
import android.os.Binder;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.tracker.SNSTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialNetworkManagerService extends Service{
	/**
	 * The service is its own Context for the tracker, wrapper, transit and download calls.
	 */
	private Context mContext = this;

	private ObjectDownloader sObjectDownloader = null;

	private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;	
	
	/**
	 * Holds the requesting source mask and the extra arguments in params. Subclasses read params
	 * by position, so the constructor argument order is part of the contract.
	 */
	public abstract class MyRunnable<K, Params> implements Runnable {
		protected Integer source;
		protected Params[] params;

		public MyRunnable(Integer _source, Params... _params) {
			super();
			this.source = _source;
			this.params = _params;
		}
	}
	
	private void updateMyWall(final int source, final StreamTimeLimitation limitation, final int triggerFrom) {
		String strMethodName = "updateMyWall";
		this.executeRunnable(this.getUpdateMyWallRunnable(source, limitation, triggerFrom, strMethodName));
		LogUtils.d("SocialNetworkManagerService", "updateMyWall, triggerFrom = "+triggerFrom);
	}

	/**
	 * Builds the wall update as a runnable. Result codes per source: 1 on success, 57347 when not
	 * logged in, 60931 when no stream map comes back, and 60929, 60930 or 60932 for conversion,
	 * transit and account-wrap failures.
	 */
	private MyRunnable<Integer, Object> getUpdateMyWallRunnable(
			final int source, final StreamTimeLimitation limitation,
			final int triggerFrom, final String strMethodName) {
		return new MyRunnable<Integer, Object>(source, limitation, strMethodName) {
			@Override
			public void run() {
				SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(),source, SNSTracker.TRACKER.SERVICE_API.name(), "updateMyWall(int source, StreamTimeLimitation limitation, int triggerFrom)");
				// The arguments passed to MyRunnable fix the layout of params: index 0 is the
				// limitation and index 1 is the method name. Changing the argument order in
				// getUpdateMyWallRunnable breaks both casts.
				String methodName = (String) super.params[1];
				// Without network, one error broadcast goes out for the whole requested mask and
				// no per-source result or final summary follows.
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
					// Only sources whose whole bit value is set in the requested mask are
					// processed. For example, mask 3 includes a source with value 1 (3 & 1 == 1)
					// but skips one with value 4 (3 & 4 == 0).
					if (currentSource != (source & currentSource)) {
						continue;
					}
					int resultCode;
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(currentSource));
					// A source with no registered engine is skipped with no list entry and no
					// broadcast.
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
					String myUserId = getCurrentUserId(currentSource, currentSourceAccountName, operation);
					StreamTimeLimitation streamLimitation = (StreamTimeLimitation) super.params[0];
					// A missing account name, user id or limitation ends this source with result
					// code 0. It still gets a list entry and a per-source broadcast.
					if (!isObjectNotNull(currentSource, currentSourceAccountName, methodName, "currentSource")
							|| !isObjectNotNull(currentSource, myUserId, methodName, "myUserId")
							|| !isObjectNotNull(currentSource, streamLimitation, methodName, "streamLimitation")) {
						resultCode = 0;
						listOfUpdateMyWall.add(new ResponseBoolean(currentSource, resultCode));
						broadcastUpdateCallback(currentSource, 258, resultCode, updateResponse);
						continue;
					}
					// Stream type 34 is fetched for the current user's id, with id type 8.
					StreamParameters streamParameters = new StreamParameters();
					streamParameters.setStreamType(34);
					streamParameters.setIdType(8);
					streamParameters.setId(myUserId);
					if (streamLimitation != null) {
						streamParameters.setTimeParameters(streamLimitation.getBegineTime(), streamLimitation.getEndTime(), streamLimitation.getOffset(), streamLimitation.getQuantity());
					}
					else {
						streamParameters.setTimeParameters(0L, 0L, 0, 20);
					}					
					HashMap<String, Object> mapPost = null;				
					try {
						mapPost = operation.getStream(streamParameters);
					} catch (SNSException e) {
						resultCode = convertEngineErrorCodeAndProcess(currentSource, e.getCode(), currentSourceAccountName);
						e.printStackTrace();
					}
					// If getStream threw, mapPost is still null here, so this branch reports 60931
					// for the source.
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
						// A ConvertDataException, AccountWrapException or TransitDataException
						// stops the remaining steps, so the downloader only receives items that
						// passed all three.
						List<SocialNetworkStreamItem> streamItems = Converter.convertStreamItems(currentSource, objPost, objUser, objPlace, objAlbum, objMedia);
						AccountWrapper.wrapAll(mContext, currentSource, streamItems, currentSourceAccountName);					
						TransitDataManager.transitStreamItemsWithReferences(mContext, streamItems);
						// sObjectDownloader starts as null, and checkObjectDownloader is called
						// before every dereference of it.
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
					// Every source that gets past the engine lookup adds exactly one entry and
					// sends one per-source broadcast with 258.
					listOfUpdateMyWall.add(new ResponseBoolean(currentSource, resultCode));
					broadcastUpdateCallback(currentSource, 258, resultCode, updateResponse);
				}
				// The same UpdateResponse is passed to every per-source broadcast before its list
				// is filled. Only this final broadcast with source 407 and code 2 carries the
				// collected results.
				updateResponse.setAllToList(listOfUpdateMyWall);
				broadcastUpdateCallback(407, 258, 2, updateResponse);				
			}				
		};
	}

	private void updateNewsFeed(int source, StreamTimeLimitation limitation, int triggerFrom) {		
		String strMethodName = "updateNewsFeed";
		this.executeRunnable(this.getUpdateNewsFeedRunnable(source, limitation, triggerFrom, strMethodName));
		LogUtils.d("SocialNetworkManagerService", "updateNewsFeed, triggerFrom = "+triggerFrom);
	}

	/**
	 * Builds the news feed update. It follows the same per-source flow and result codes as the
	 * wall update, but uses operation code 259 and requests no user id.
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
					// A null limitation falls back to begin 0, end 0, offset 0 and a quantity of
					// 20.
					if (streamLimitation != null) {
						streamParameters.setTimeParameters(streamLimitation.getBegineTime(), streamLimitation.getEndTime(), streamLimitation.getOffset(), streamLimitation.getQuantity());
					}
					else {
						streamParameters.setTimeParameters(0L, 0L, 0, 20);
					}
					HashMap<String, Object> mapPost = null;				
					try {
						mapPost = operation.getStream(streamParameters);
					} catch (SNSException e) {
						// If getStream threw, mapPost is still null, so the branch below reports
						// 60931 for the source.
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
	 * Runs the like stream update with operation code 260. The runnable reads the method name and
	 * source from captured finals, so params stays empty.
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
					// Unlike the wall and news feed updates, a source that is not logged in is
					// skipped without a list entry or a per-source broadcast.
					if (!isEngineLogin(currentSource, "ACCOUNT_SINGLE", strMethodName)) {
						continue;
					}
					// The like stream request sets only the stream type, with no id or time
					// parameters.
					StreamParameters streamParameters = new StreamParameters();
					streamParameters.setStreamType(39);
					HashMap<String, Object> mapPost = null;				
					try {
						mapPost = operation.getStream(streamParameters);
						// Set only after getStream returns, so a null result without an exception
						// is reported below as 0.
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
					// An empty map counts as success with nothing to convert, download or store.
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
}
