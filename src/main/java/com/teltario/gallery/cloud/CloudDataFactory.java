/*
 * Builds and keeps the list of cloud photo sources that the device supports, with one descriptor
 * object per source. Each private subclass of CloudDataBase fills in its source's fixed settings
 * in init and passes per-image queries to that source's static helpers. Construction walks
 * ALL_CLOUD_LIST, keeps only the descriptors whose availabeInDevice check passes, runs their init,
 * and sorts the kept ones so the Google Drive descriptor comes first and the rest follow by their
 * display label. The kept list, its refresh and the sort all lock on the factory instance. Two
 * descriptors are also held in their own fields so callers can reach them directly.
 */
package com.teltario.gallery.cloud;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.cloud.CFS.CFSScheme;
import com.teltario.gallery.cloud.CFS.asus.AsusAlbum;
import com.teltario.gallery.cloud.CFS.asus.AsusAlbumSet;
import com.teltario.gallery.cloud.CFS.asus.AsusImage;
import com.teltario.gallery.cloud.CFS.asus.AsusSource;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudAlbum;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudAlbumSet;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudImage;
import com.teltario.gallery.cloud.CFS.aucloud.AuCloudSource;
import com.teltario.gallery.cloud.CFS.baidu.BaiduAlbum;
import com.teltario.gallery.cloud.CFS.baidu.BaiduAlbumSet;
import com.teltario.gallery.cloud.CFS.baidu.BaiduImage;
import com.teltario.gallery.cloud.CFS.baidu.BaiduSource;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxAlbum;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxAlbumSet;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxImage;
import com.teltario.gallery.cloud.CFS.dropbox.DropBoxSource;
import com.teltario.gallery.cloud.CFS.googledrive.GoogleDriveAlbum;
import com.teltario.gallery.cloud.CFS.googledrive.GoogleDriveAlbumSet;
import com.teltario.gallery.cloud.CFS.googledrive.GoogleDriveImage;
import com.teltario.gallery.cloud.CFS.googledrive.GoogleDriveSource;
import com.teltario.gallery.cloud.CFS.homebox.HomeBoxAlbum;
import com.teltario.gallery.cloud.CFS.homebox.HomeBoxAlbumSet;
import com.teltario.gallery.cloud.CFS.homebox.HomeBoxImage;
import com.teltario.gallery.cloud.CFS.homebox.HomeBoxSource;
import com.teltario.gallery.cloud.CFS.skydrive.SkyDriveAlbum;
import com.teltario.gallery.cloud.CFS.skydrive.SkyDriveAlbumSet;
import com.teltario.gallery.cloud.CFS.skydrive.SkyDriveImage;
import com.teltario.gallery.cloud.CFS.skydrive.SkyDriveSource;
import com.teltario.gallery.cloud.SNS.facebook.FacebookAlbum;
import com.teltario.gallery.cloud.SNS.facebook.FacebookAlbumSet;
import com.teltario.gallery.cloud.SNS.facebook.FacebookImage;
import com.teltario.gallery.cloud.SNS.facebook.FacebookSource;
import com.teltario.gallery.cloud.SNS.flickr.FlickrAlbum;
import com.teltario.gallery.cloud.SNS.flickr.FlickrAlbumSet;
import com.teltario.gallery.cloud.SNS.flickr.FlickrImage;
import com.teltario.gallery.cloud.SNS.flickr.FlickrSource;
import com.teltario.gallery.cloud.SNS.picasa.PicasaAlbum;
import com.teltario.gallery.cloud.SNS.picasa.PicasaAlbumSet;
import com.teltario.gallery.cloud.SNS.picasa.PicasaImage;
import com.teltario.gallery.cloud.SNS.picasa.PicasaSource;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.MediaSource;
import com.teltario.gallery.ui.AlbumLabelMaker;
import com.teltario.provider.SocialNetworkContract;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Owns one instance of every descriptor for its whole life. Only the membership of mCloudDatas
 * changes, and only under the factory lock.
 */
public class CloudDataFactory {
	/**
	 * Holds the descriptors that passed availabeInDevice, in sorted order. It is replaced by a new
	 * empty list in the constructor, cleared and refilled by refreshCloudData, and returned as the
	 * same live object by getCloudData.
	 */
	private ArrayList<CloudDataBase> mCloudDatas = null;
	/**
	 * Assigned inside the ALL_CLOUD_LIST initializer, so it points at the same object that sits in
	 * that array. This declaration must stay above ALL_CLOUD_LIST: Java runs field initializers in
	 * text order, so an "= null" placed below would wipe out that assignment.
	 */
	private CloudDataBase mHomeCloudDataBase = null;
	/**
	 * Assigned inside the ALL_CLOUD_LIST initializer. sortCloudData compares descriptors against
	 * this exact object to put it first. The same ordering rule as for mHomeCloudDataBase applies:
	 * declare it above the array.
	 */
	private CloudDataBase mGoogleDriveCloudDataBase = null;
	/**
	 * Lists every descriptor the factory knows, in a fixed order that init follows when checking
	 * availability. The final order of mCloudDatas comes from sortCloudData, not from this order.
	 * Each element is an inner (non-static) class instance, so each one holds a reference to this
	 * factory.
	 */
	private final CloudDataBase[] ALL_CLOUD_LIST = {
			new FacebookCloudData(),
			new PicasaCloudData(),
			new FlickrCloudData(),
			new AsusCloudData(),
			new DropBoxCloudData(),
			new SkyDriveCloudData(),
			mGoogleDriveCloudDataBase = new GoogleDriveCloudData(),
			new BaiduCloudData(),
			mHomeCloudDataBase = new HomeBoxCloudData(),
			new  AuCloudData()
	};
	
	/**
	 * The list must exist before init runs, because init adds to it. Field initializers have
	 * already run by this point, so ALL_CLOUD_LIST and the two shortcut fields are set.
	 */
	public CloudDataFactory(Context ctx){
		mCloudDatas = new ArrayList<CloudDataBase>();
		init(ctx);
	}
	
	/**
	 * Adds each available descriptor to mCloudDatas and then sorts the list. It does not clear the
	 * list first, so it relies on the caller handing it an empty list: the fresh one from the
	 * constructor, or the one refreshCloudData has just cleared.
	 */
	private void init(Context ctx){
		// The lock is reentrant, so it is still held when refreshCloudData calls in, and when
		// sortCloudData takes the same lock again.
		synchronized(this){
			for(CloudDataBase data : ALL_CLOUD_LIST){
				// Each availabeInDevice passes a fixed integer literal rather than mSourceInt. At
				// this point init has not run yet, so mSourceInt is still -1.
				if(data.availabeInDevice(ctx)){
					// Runs only for available descriptors. An unavailable one keeps its default
					// fields (null strings, -1 ints) until something else calls its init, as
					// getHomeCloudDataBase does.
					data.init(ctx);
					mCloudDatas.add(data);
				}
			}
			// Sorting needs every kept descriptor's mStringResId, and those are only set by the
			// init calls in the loop above, so the sort must come after the loop.
			sortCloudData(ctx);
		}
	}
	
	
	/**
	 * Descriptor for the source built from AsusSource, AsusAlbum and AsusImage. It uses source
	 * number 0 throughout.
	 */
	private class AsusCloudData extends CloudDataBase{
		/**
		 * Sets this descriptor's fixed values and initializes its source. This must happen before
		 * any getter or account check on the base class, because those read the fields set here.
		 */
		@Override
		public void init(Context ctx) {
			AsusSource.initialize(ctx);
			mSourceString = CloudUtils.STR_ASUS_WEB;
			// Equals the literal passed to WebServiceStub in availabeInDevice and
			// getAccountUserId. Any change must be made in all three places together.
			mSourceInt = 0;
			mStringResId = 2131296919;
			// mTypeBit differs for each descriptor in this file (8 to 15, 20 and 21). getTypeBit
			// requires it to be greater than zero.
			mTypeBit = 8;
			// Sources under the CFS package use CFSScheme.FILE_URI. The three sources under the
			// SNS package use SocialNetworkContract.Media.CONTENT_URI.
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/asus";
			mDrawerType = 6;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837660);
			mAccountIconResId = 2130837682;
			mDrawerIconResId = 2130837660;
			// An empty string, not null, so getStatusId passes its null check. Only
			// HomeBoxCloudData sets a non-empty value.
			mStatusId = "";
		}

		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return (mediaset instanceof AsusAlbum);
		}

		/**
		 * Returns true when the source is available and the user is either not logged in or logged
		 * in but not syncable. Example: logged in and syncable gives (false || false) &&
		 * available, which is false. Logged in but not syncable gives true. mSourceString is read
		 * here, so init must have run.
		 */
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		
		/**
		 * Stricter than canAddAccount: the sync state is ignored, and only "not logged in" plus
		 * "available" returns true.
		 */
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}

		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new AsusSource(application);
		}

		/**
		 * The cast throws ClassCastException for any object that is not an AsusImage; a null input
		 * passes through as null. Callers should check isSameImage first.
		 */
		@Override
		public MediaItem castImage(MediaObject item) {
			return (AsusImage) item;
		}

		/**
		 * Called by the factory's init before this descriptor's init, so it must not depend on any
		 * field that init sets.
		 */
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(0, ctx);
		}

		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof AsusImage);
		}

		/**
		 * This method and the per-image getters below hold no state of their own. Each hands its
		 * arguments to the matching static method on the source class, so behaviour on a null or
		 * foreign image is decided there.
		 */
		@Override
		public MediaItem getFaceItem(final Context context, final MediaItem object, final int inclusionId) {
			return AsusSource.getFaceItem(context, object, inclusionId);
		}

		@Override
		public int getImageSize(MediaObject image) {
			return AsusSource.getImageSize(image);
		}

		@Override
		public int getRotation(MediaObject image) {
			return AsusSource.getRotation(image);
		}

		@Override
		public long getDateTaken(MediaObject image) {
			return AsusSource.getDateTaken(image);
		}

		/**
		 * getCloudId maps to differently named static methods depending on the source, such as
		 * getId here and getFacebookId or getPicasaId elsewhere.
		 */
		@Override
		public long getCloudId(MediaObject image) {
			return AsusSource.getId(image);
		}

		@Override
		public double getLatitude(MediaObject image) {
			return AsusSource.getLatitude(image);
		}

		@Override
		public double getLongitude(MediaObject image) {
			return AsusSource.getLongitude(image);
		}

		@Override
		public String getImageTitle(MediaObject image) {
			return AsusSource.getImageTitle(image);
		}

		@Override
		public String getContentType(MediaObject image) {
			return AsusSource.getContentType(image);
		}

		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return AsusSource.getUserAccount(context, image);
		}

		/**
		 * Any FileNotFoundException from the source propagates unchanged to the caller.
		 */
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image, String mode) throws FileNotFoundException {
			return AsusSource.openFile(context, image, mode);
		}

		/**
		 * Uses the same literal source number as availabeInDevice. The array's contents and its
		 * size come from WebServiceStub.
		 */
		@Override
		public String[] getAccountUserId(final Context context) {
			return WebServiceStub.getAccountUserId(0, context);
		}

		/**
		 * Matches on the album-set type, while isSameAlbum matches on single albums. Callers pick
		 * whichever matches the MediaSet level they hold.
		 */
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof AsusAlbumSet);
		}		
	}
	
	/**
	 * Descriptor for the FacebookSource family, source number 1. It is one of the three that use
	 * SocialNetworkContract.Media.CONTENT_URI.
	 */
	private class FacebookCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			FacebookSource.initialize(ctx);
			mSourceString = CloudUtils.STR_FACEBOOK;
			mSourceInt = 1;
			mStringResId = 2131296917;
			mTypeBit = 9;
			// SNS-package sources read media through this content provider URI instead of
			// CFSScheme.FILE_URI.
			mPhotoUri = SocialNetworkContract.Media.CONTENT_URI;
			mPathPrefix = "/facebook";
			mDrawerType = 4;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837664);
			mAccountIconResId = 2130837686;
			mDrawerIconResId = 2130837664;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof FacebookAlbum;
		}
		/**
		 * Same login-or-sync rule as the other single-account descriptors.
		 */
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new FacebookSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (FacebookImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(1, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof FacebookImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return FacebookSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return FacebookSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return FacebookSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return FacebookSource.getDateTaken(image);
		}
		/**
		 * The cloud id comes from getFacebookId, so the value is in that source's own id space.
		 * Ids from different descriptors should not be compared with each other.
		 */
		@Override
		public long getCloudId(MediaObject image) {
			return FacebookSource.getFacebookId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return FacebookSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return FacebookSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return FacebookSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return FacebookSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return FacebookSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return FacebookSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(1, context);
		}

		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof FacebookAlbumSet);
		}
	}
	
	/**
	 * Descriptor for the PicasaSource family, source number 2. Number 2 is one of the two that
	 * isCloudSupportMultiAccount accepts.
	 */
	private class PicasaCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			PicasaSource.initialize(ctx);
			mSourceString = CloudUtils.STR_PICASA;
			mSourceInt = 2;
			mStringResId = 2131296866;
			mTypeBit = 10;
			mPhotoUri = SocialNetworkContract.Media.CONTENT_URI;
			mPathPrefix = "/picasa";
			mDrawerType = 2;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837667);
			mAccountIconResId = 2130837689;
			mDrawerIconResId = 2130837667;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof PicasaAlbum;
		}
		/**
		 * Skips the login and sync checks and depends only on availability. This fits with
		 * supportMultiAccount returning true for source number 2: another account can be added
		 * even while one is logged in.
		 */
		@Override
		public boolean canAddAccount(Context context) {
			return availabeInDevice(context);
		}
		
		/**
		 * The same availability-only rule applies when adding from settings.
		 */
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return availabeInDevice(context);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new PicasaSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (PicasaImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(2, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof PicasaImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return PicasaSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return PicasaSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return PicasaSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return PicasaSource.getDateTaken(image);
		}
		/**
		 * The cloud id comes from getPicasaId.
		 */
		@Override
		public long getCloudId(MediaObject image) {
			return PicasaSource.getPicasaId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return PicasaSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return PicasaSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return PicasaSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return PicasaSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return PicasaSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return PicasaSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(2, context);
		}

		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof PicasaAlbumSet);
		}		
	}
	
	/**
	 * Descriptor for the FlickrSource family. It sits third in ALL_CLOUD_LIST but uses source
	 * number 5, so source numbers do not follow the array order.
	 */
	private class FlickrCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			FlickrSource.initialize(ctx);
			mSourceString = CloudUtils.STR_FLICKR;
			// Matches the literal 5 passed to WebServiceStub below. Source numbers 3 and 4 belong
			// to DropBoxCloudData and SkyDriveCloudData.
			mSourceInt = 5;
			mStringResId = 2131296920;
			mTypeBit = 13;
			mPhotoUri = SocialNetworkContract.Media.CONTENT_URI;
			mPathPrefix = "/flickr";
			mDrawerType = 5;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837665);
			mAccountIconResId = 2130837687;
			mDrawerIconResId = 2130837665;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof FlickrAlbum;
		}
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		/**
		 * Declared before getSource in this class, which changes nothing, but it follows the same
		 * rule: the literal, not mSourceInt, because this runs before init.
		 */
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(5, ctx);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new FlickrSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (FlickrImage) item;
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof FlickrImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return FlickrSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return FlickrSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return FlickrSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return FlickrSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return FlickrSource.getFlickrId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return FlickrSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return FlickrSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return FlickrSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return FlickrSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return FlickrSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return FlickrSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(5, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof FlickrAlbumSet);
		}
	}
	
	/**
	 * Descriptor for the DropBoxSource family, source number 3, on CFSScheme.FILE_URI with the
	 * single-account login rules.
	 */
	private class DropBoxCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			DropBoxSource.initialize(ctx);
			mSourceString = CloudUtils.STR_DROPBOX;
			// Must equal the literal 3 used in availabeInDevice and getAccountUserId.
			mSourceInt = 3;
			mStringResId = 2131296918;
			mTypeBit = 11;
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/dropbox";
			mDrawerType = 7;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837663);
			mAccountIconResId = 2130837685;
			mDrawerIconResId = 2130837663;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof DropBoxAlbum;
		}
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new DropBoxSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (DropBoxImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(3, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof DropBoxImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return DropBoxSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return DropBoxSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return DropBoxSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return DropBoxSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return DropBoxSource.getId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return DropBoxSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return DropBoxSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return DropBoxSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return DropBoxSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return DropBoxSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return DropBoxSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(3, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof DropBoxAlbumSet);
		}
	}
	
	/**
	 * Descriptor for the SkyDriveSource family, source number 4, with the single-account login
	 * rules.
	 */
	private class SkyDriveCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			SkyDriveSource.initialize(ctx);
			mSourceString = CloudUtils.STR_SKYDRIVE;
			mSourceInt = 4;
			mStringResId = 2131296704;
			mTypeBit = 12;
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/skydrive";
			mDrawerType = 8;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837668);
			mAccountIconResId = 2130837690;
			mDrawerIconResId = 2130837668;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof SkyDriveAlbum;
		}
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new SkyDriveSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (SkyDriveImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(4, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof SkyDriveImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return SkyDriveSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return SkyDriveSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return SkyDriveSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return SkyDriveSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return SkyDriveSource.getId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return SkyDriveSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return SkyDriveSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return SkyDriveSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return SkyDriveSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return SkyDriveSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return SkyDriveSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(4, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof SkyDriveAlbumSet);
		}
	}

	/**
	 * Descriptor for the HomeBoxSource family, source number 6. The factory also keeps it in
	 * mHomeCloudDataBase, and isHomeBoxCloud recognises it by mSourceString.
	 */
	private class HomeBoxCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			HomeBoxSource.initialize(ctx);
			mSourceString = CloudUtils.STR_HOMEBOX;
			mSourceInt = 6;
			mStringResId = 2131296921;
			mTypeBit = 14;
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/homebox";
			mDrawerType = 9;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837659);
			mAccountIconResId = 2130837681;
			mDrawerIconResId = 2130837659;
			// The only descriptor with a non-empty status id: a number turned into its decimal
			// string form. Callers get it through getStatusId.
			mStatusId = String.valueOf(2130837695);
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof HomeBoxAlbum;
		}
		/**
		 * Uses the single-account rule, even though getHomeCloudDataBase may have initialized this
		 * descriptor outside the available list.
		 */
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new HomeBoxSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (HomeBoxImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(6, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof HomeBoxImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return HomeBoxSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return HomeBoxSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return HomeBoxSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return HomeBoxSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return HomeBoxSource.getId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return HomeBoxSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return HomeBoxSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return HomeBoxSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return HomeBoxSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return HomeBoxSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return HomeBoxSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(6, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof HomeBoxAlbumSet);
		}
	}

	/**
	 * Descriptor for the GoogleDriveSource family, source number 7. sortCloudData always places
	 * this object first.
	 */
	private class GoogleDriveCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			GoogleDriveSource.initialize(ctx);
			mSourceString = CloudUtils.STR_GOOGLEDRIVE;
			// Number 7 is the other value that isCloudSupportMultiAccount accepts, so
			// supportMultiAccount returns true here.
			mSourceInt = 7;
			mStringResId = 2131296922;
			mTypeBit = 15;
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/googledrive";
			mDrawerType = 10;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837666);
			mAccountIconResId = 2130837688;
			mDrawerIconResId = 2130837666;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof GoogleDriveAlbum;
		}
		/**
		 * Depends only on availability, the same as the other multi-account descriptor (source
		 * number 2).
		 */
		@Override
		public boolean canAddAccount(Context context) {
			return availabeInDevice(context);
		}
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return availabeInDevice(context);
		}
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new GoogleDriveSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (GoogleDriveImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(7, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof GoogleDriveImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return GoogleDriveSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return GoogleDriveSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return GoogleDriveSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return GoogleDriveSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return GoogleDriveSource.getId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return GoogleDriveSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return GoogleDriveSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return GoogleDriveSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return GoogleDriveSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return GoogleDriveSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return GoogleDriveSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(7, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof GoogleDriveAlbumSet);
		}
	}

	/**
	 * Descriptor for the BaiduSource family, source number 8, with the single-account login rules.
	 */
	private class BaiduCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			BaiduSource.initialize(ctx);
			mSourceString = CloudUtils.STR_BAIDU;
			mSourceInt = 8;
			mStringResId = 2131296763;
			// The type bit jumps from 15 to 20 here, so the values are not contiguous. Only being
			// greater than zero is checked.
			mTypeBit = 20;
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/baidu";
			mDrawerType = 14;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837662);
			mAccountIconResId = 2130837684;
			mDrawerIconResId = 2130837662;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof BaiduAlbum;
		}
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new BaiduSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (BaiduImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(8, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof BaiduImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return BaiduSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return BaiduSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return BaiduSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return BaiduSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return BaiduSource.getId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return BaiduSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return BaiduSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return BaiduSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return BaiduSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return BaiduSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return BaiduSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(8, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof BaiduAlbumSet);
		}
	}

	/**
	 * Descriptor for the AuCloudSource family, source number 9, the last entry in ALL_CLOUD_LIST.
	 */
	private class  AuCloudData extends CloudDataBase{
		@Override
		public void init(Context ctx) {
			AuCloudSource.initialize(ctx);
			mSourceString = CloudUtils.STR_AUCLOUD;
			mSourceInt = 9;
			mStringResId = 2131296923;
			// The highest type bit in this file, 21.
			mTypeBit = 21;
			mPhotoUri = CFSScheme.FILE_URI;
			mPathPrefix = "/aucloud";
			mDrawerType = 15;
			mLittleIcon = new AlbumLabelMaker.LazyLoadedBitmap(2130837661);
			mAccountIconResId = 2130837683;
			mDrawerIconResId = 2130837661;
			mStatusId = "";
		}
		@Override
		public boolean isSameAlbum(MediaSet mediaset) {
			return mediaset instanceof AuCloudAlbum;
		}
		@Override
		public boolean canAddAccount(Context context) {
			return (!LogFunction.isLogined(mSourceString, null, context)
					|| !LogFunction.isSyncable(mSourceString, context, null))
					&& availabeInDevice(context);
		}
		
		@Override
		public boolean canAddAccountFromSetting(Context context) {
			return !LogFunction.isLogined(mSourceString, null, context)
					&& availabeInDevice(context);
		}
		
		@Override
		public MediaSource getSource(EPhotoApp application) {
			return new AuCloudSource(application);
		}
		@Override
		public MediaItem castImage(MediaObject item) {
			return (AuCloudImage) item;
		}
		@Override
		public boolean availabeInDevice(Context ctx) {
			return WebServiceStub.isSourceSupport(9, ctx);
		}
		@Override
		public boolean isSameImage(MediaObject mediaitem) {
			return (mediaitem instanceof AuCloudImage);
		}
		@Override
		public MediaItem getFaceItem(Context context, MediaItem object, int inclusionId) {
			return AuCloudSource.getFaceItem(context, object, inclusionId);
		}
		@Override
		public int getImageSize(MediaObject image) {
			return AuCloudSource.getImageSize(image);
		}
		@Override
		public int getRotation(MediaObject image) {
			return AuCloudSource.getRotation(image);
		}
		@Override
		public long getDateTaken(MediaObject image) {
			return AuCloudSource.getDateTaken(image);
		}
		@Override
		public long getCloudId(MediaObject image) {
			return AuCloudSource.getId(image);
		}
		@Override
		public double getLatitude(MediaObject image) {
			return AuCloudSource.getLatitude(image);
		}
		@Override
		public double getLongitude(MediaObject image) {
			return AuCloudSource.getLongitude(image);
		}
		@Override
		public String getImageTitle(MediaObject image) {
			return AuCloudSource.getImageTitle(image);
		}
		@Override
		public String getContentType(MediaObject image) {
			return AuCloudSource.getContentType(image);
		}
		@Override
		public String getUserAccount(Context context, MediaObject image) {
			return AuCloudSource.getUserAccount(context, image);
		}
		@Override
		public ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException {
			return AuCloudSource.openFile(context, image, mode);
		}
		@Override
		public String[] getAccountUserId(Context context) {
			return WebServiceStub.getAccountUserId(9, context);
		}
		@Override
		public boolean isSameAlbumSet(MediaSet mediaset) {
			return (mediaset instanceof AuCloudAlbumSet);
		}
	}
	
	/**
	 * Holds fixed per-source settings and defines the per-image operations every source must
	 * supply. The final getters check that init has replaced the defaults, so calling them on an
	 * uninitialized descriptor fails the check.
	 */
	public abstract class CloudDataBase{
		/**
		 * Null until init runs. getHomeCloudDataBase uses null here as its "not initialized"
		 * marker, and getSourceString and isHomeBoxCloud both require a value.
		 */
		protected String mSourceString = null;
		/**
		 * The -1 default is below the >= 0 check in getSourceInt. supportMultiAccount reads it
		 * without any check, so before init it sees -1 and returns false.
		 */
		protected int mSourceInt = -1;
		protected int mStringResId = -1;
		/**
		 * -1 fails the > 0 check in getTypeBit. Zero would fail that check too.
		 */
		protected int mTypeBit = -1;
		protected Uri mPhotoUri = null;
		protected String mPathPrefix = null;
		protected int mDrawerType = -1;
		/**
		 * Nothing in this file reads this icon back; each init sets it from the same number it
		 * stores in mDrawerIconResId.
		 */
		protected AlbumLabelMaker.LazyLoadedBitmap mLittleIcon = null;
		protected int mAccountIconResId = -1;
		protected int mDrawerIconResId = -1;
		/**
		 * Null until init. After init it is an empty string, except in HomeBoxCloudData.
		 */
		protected String mStatusId = null;
		
		/**
		 * Must set every protected field above. The final getters assume those fields have been
		 * set.
		 */
		public abstract void init(Context ctx);
		public abstract boolean isSameAlbum(MediaSet mediaset);
		public abstract boolean canAddAccount(Context context);
		public abstract boolean canAddAccountFromSetting(Context context);
		public abstract MediaSource getSource(EPhotoApp application);
		public abstract boolean isSameImage(MediaObject mediaitem);
		public abstract MediaItem getFaceItem(Context context, MediaItem object, int inclusionId);
		public abstract int getImageSize(MediaObject image);
		public abstract int getRotation(MediaObject image);
		public abstract long getDateTaken(final MediaObject image);
		public abstract long getCloudId(MediaObject image);
		public abstract double getLatitude(final MediaObject image);
		public abstract double getLongitude(final MediaObject image);
		public abstract String getImageTitle(final MediaObject image);
		public abstract String getContentType(MediaObject image);
		public abstract String getUserAccount(Context context, MediaObject image);
		public abstract ParcelFileDescriptor openFile(Context context, MediaObject image,
				String mode) throws FileNotFoundException;
		public abstract String[] getAccountUserId(Context context);
		/**
		 * Only valid for an object that isSameImage accepts; otherwise the subclass's cast throws.
		 */
		public abstract MediaItem castImage(MediaObject item);
		/**
		 * Implementations pass a literal source number, not mSourceInt, because the factory's init
		 * calls this before the descriptor's own init.
		 */
		public abstract boolean availabeInDevice(Context ctx);
		public abstract boolean isSameAlbumSet(MediaSet mediaset);
		/**
		 * Utils.checkNotNull returns its argument, so before init the check fails on the null
		 * instead of handing back null.
		 */
		public final String getSourceString(){
			return Utils.checkNotNull(mSourceString);
		}
		public final int getSourceInt(){
			// Source number 0 is valid, so the check allows zero and rejects only the -1 default.
			Utils.assertTrue(mSourceInt >= 0);
			return mSourceInt;
		}
		/**
		 * Works on the raw field with no init check. It is true only for source numbers 2 and 7.
		 */
		public final boolean supportMultiAccount(){
			return isCloudSupportMultiAccount(mSourceInt);
		}
		public final int getStringResId(){
			Utils.assertTrue(mStringResId >= 0);
			return mStringResId;
		}
		public final int getTypeBit(){
			// Unlike the source number, zero fails this check. Every init in this file sets a
			// value of 8 or more.
			Utils.assertTrue(mTypeBit > 0);
			return mTypeBit;
		}
		public final int getDrawerType(){
			// Values set by init range from 2 to 15. The default -1 and zero fail this check.
			Utils.assertTrue(mDrawerType > 0);
			return mDrawerType;
		}
		public final int getAccountIconId(){
			Utils.assertTrue(mAccountIconResId >= 0);
			return mAccountIconResId;
		}
		public final int getDrawerIconId(){
			Utils.assertTrue(mDrawerIconResId >= 0);
			return mDrawerIconResId;
		}
		/**
		 * Returns the empty string for every descriptor except HomeBoxCloudData.
		 */
		public final String getStatusId(){
			return Utils.checkNotNull(mStatusId);
		}
		/**
		 * Compares by string content against CloudUtils.STR_HOMEBOX. mSourceString must already be
		 * set by init, because the equals call is made on it.
		 */
		public final boolean isHomeBoxCloud(){
			return mSourceString.equals(CloudUtils.STR_HOMEBOX);
		}
	}
	
	/**
	 * Orders mCloudDatas so that the Google Drive descriptor comes first and the others follow in
	 * ascending order of the string each one's getStringResId resolves to through the Context.
	 * init calls this after filling the list; it can also be called directly to re-sort, for
	 * example after a configuration change that alters those strings.
	 */
	public void sortCloudData(final Context ctx){
		// Read into a final local so the anonymous comparator can capture it. It is the same
		// object that sits in ALL_CLOUD_LIST, so the equality checks below find it in the list.
		final CloudDataBase googledriveCloudData = mGoogleDriveCloudDataBase;
		Comparator<CloudDataBase> cloudComparator = new Comparator<CloudDataBase>(){
			@Override
			public int compare(CloudDataBase lhs, CloudDataBase rhs) {
				int result;
				// CloudDataBase does not override equals, so this is an identity check against the
				// one Google Drive instance.
				if(lhs.equals(googledriveCloudData)){ //Google Drive always sorts first
					result = -1;
				} else if (rhs.equals(googledriveCloudData)){
					result = 1;
				} else {
					// Calls getStringResId, whose check fails for a descriptor whose init never
					// ran. That is why only initialized descriptors may be in the list when it is
					// sorted.
					String lString = ctx.getString(lhs.getStringResId());
					String rString = ctx.getString(rhs.getStringResId());
					// String.compareTo compares UTF-16 code units and is case-sensitive. For
					// example, a label "Zeta" sorts before "alpha" because 'Z' (90) is less than
					// 'a' (97).
					result = (lString.compareTo(rString));
				}
				return result;
			}
		};
		// The comparator is built outside the lock because it touches no shared state. Only the
		// sort itself changes mCloudDatas.
		synchronized(this){
			Collections.sort(mCloudDatas, cloudComparator);
		}
	}

	/**
	 * Re-checks availability for every descriptor, so sources that became supported or unsupported
	 * since construction are added or dropped. The lock is held across the clear and the re-fill.
	 */
	public void refreshCloudData(Context ctx){
		synchronized(this){
			mCloudDatas.clear();
			// Calls init on every available descriptor again, which repeats each source's static
			// initialize. A descriptor that has become unavailable is dropped from the list but
			// keeps the field values from its earlier init.
			init(ctx);
		}
	}
	
	/**
	 * Returns the live list, not a copy. refreshCloudData and sortCloudData change this same
	 * object under the factory lock, so a caller iterating it should lock on the factory as well.
	 */
	public ArrayList<CloudDataBase> getCloudData(){
		return mCloudDatas;
	}

	/**
	 * The ALL_CLOUD_LIST initializer already sets this field, so the shared instance is returned.
	 * If init did not find HomeBox available on the device, its fields are filled here on first request.
	 */
	public CloudDataBase getHomeCloudDataBase(final Context ctx){
		// Not synchronized, so two threads asking at once may both run init. The descriptor's
		// fields end up with the same values either way.
		if(mHomeCloudDataBase.mSourceString == null){
			mHomeCloudDataBase.init(ctx);
		}
		return mHomeCloudDataBase;
	}

	/**
	 * True only for 2 and 7, the source numbers used by PicasaCloudData and GoogleDriveCloudData.
	 * Those two are also the only descriptors whose canAddAccount methods skip the login and sync
	 * checks.
	 */
	public static boolean isCloudSupportMultiAccount(int cloudId){
		return  (cloudId == 2) || (cloudId == 7);
	}
	
}
