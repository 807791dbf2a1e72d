/*
 * Turns Twitter stream items, users, avatars and locations into pending insert and update
 * operations on SocialNetworkContract content URIs. Every builder method first clears the shared
 * mValues map and fills it from the cast model object. It queues an operation only if the map
 * ended up non-empty. Because mValues is reused, each call's values are queued before the next
 * call clears them. Inserts go to the table URI, and updates go to that URI with the inherited
 * mReferenceId appended, so mReferenceId must name the target row before any update method is
 * called.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.streamitem.DetailTwitterStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailTwitterUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Implements three operation interfaces over one mValues buffer, so a caller holding this object
 * as LocationOperations, StreamItemOperations or UserOperations works on the same inherited state.
 */
public class TransitTwitterDataOperations extends TransitDataOperations
		implements LocationOperations, StreamItemOperations, UserOperations {
    
	@Override
	public TransitTwitterDataOperations addStreamItem(SocialNetworkObject streamItem) {
		// The cast throws ClassCastException for any object that is not a DetailTwitterStreamItem,
		// so only Twitter items may be passed.
		DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem) streamItem;
		// Clearing first drops values left by the previous builder call; without it, columns from
		// an earlier user or location would be carried into this insert.
		mValues.clear();
		// A source of 0 is treated as unset, and the column is then left out of the insert.
		if(twitterStreamItem.getSource() != 0){
			putIntegerValue("source", 
					twitterStreamItem.getSource());
		}
		putStringValue("account", 
				twitterStreamItem.getAccountName());
		
		putStringValue("streamitem_id", 
				twitterStreamItem.getId());
		// Stores the enum constant's name, e.g. PHOTO, so the category is kept as text; a null
		// category would throw NullPointerException here.
		putStringValue("streamitem_category", 
				twitterStreamItem.getContentCategory().name());
		putStringValue("author_id", 
				twitterStreamItem.getAuthor().getId());
		putStringValue("message", 
				twitterStreamItem.getContentMessage());
		// The timestamp column is written only when the item reports its created time as
		// overridden; otherwise no timestamp value is put.
		if(twitterStreamItem.isCreatedTimeOverrided()){
		    putLongValue("timestamp", twitterStreamItem.getCreatedTime());
		}
		putStringValue("si_data2", 
				twitterStreamItem.getRetweetId());
		putBooleanValue("si_data1", 
				twitterStreamItem.getRetweet());
		
		// Counts only values put in this call, since mValues was cleared above; an empty map
		// queues no insert.
		if(mValues.size()>0){
			addInsertOp(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations updateStreamItem(SocialNetworkObject streamItem) {
        DetailTwitterStreamItem twitterStreamItem  = (DetailTwitterStreamItem) streamItem;
		// Only the changeable fields are put; source, account, stream item id, category and author
		// are not sent with the update.
		mValues.clear();
		
		putStringValue("message", 
				twitterStreamItem.getContentMessage());
		if(twitterStreamItem.isCreatedTimeOverrided()){
            putLongValue("timestamp", twitterStreamItem.getCreatedTime());
        }
		putStringValue("si_data2", 
				twitterStreamItem.getRetweetId());
		putBooleanValue("si_data1", 
				twitterStreamItem.getRetweet());
		
		if(mValues.size()>0){
			// Targets one row by appending mReferenceId as a path segment, e.g. mReferenceId 42
			// gives the gallery stream item URI followed by /42.
			addUpdateOp(Uri.withAppendedPath(
					SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, 
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations addStreamItemData(SocialNetworkObject streamItemData) {
		DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
		// Chooses the content builder by category: LINK, PHOTO and VIDEO each go to their own data
		// URI, and any other category queues nothing.
		if(twitterStreamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)){
			addStreamItemLinkContent(twitterStreamItem);
		}
		else if(twitterStreamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO)){
			addStreamItemPhotoContent(twitterStreamItem);
		}
		else if(twitterStreamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO)){
			addStreamItemVideoContent(twitterStreamItem);
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations updateStreamItemData(SocialNetworkObject streamItemData) {
		DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
		// Same category dispatch as addStreamItemData, but the helpers queue updates against
		// mReferenceId instead of inserts.
		if(twitterStreamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)){
			updateStreamItemLinkContent(twitterStreamItem);
			updateStreamItemLinkContent(twitterStreamItem);
		}
		else if(twitterStreamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO)){
			updateStreamItemPhotoContent(twitterStreamItem);
			updateStreamItemPhotoContent(twitterStreamItem);
		}
		else if(twitterStreamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO)){
			updateStreamItemVideoContent(twitterStreamItem);
			updateStreamItemVideoContent(twitterStreamItem);
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations addUser(SocialNetworkObject user) {
		DetailTwitterUser twitterUser = (DetailTwitterUser) user;
		mValues.clear();
		// As for stream items, a source of 0 means unset and leaves the column out.
		if(twitterUser.getSource() != 0){
			putIntegerValue("source", 
					twitterUser.getSource());
		}
		putStringValue("account", 
				twitterUser.getAccountName());
		
		putStringValue("user_id", 
				twitterUser.getId());
		putStringValue("user_name", 
				twitterUser.getName());
		// Relation and gender are stored as enum names; a null enum here would throw
		// NullPointerException.
		putStringValue("relation", 
				twitterUser.getRelation().name());
		putStringValue("gender", 
				twitterUser.getGender().name());
		putStringValue("birthday",
				twitterUser.getBirthday());
		// Only the location's id is stored, linking the user to a location row; with no current
		// location the column is omitted.
		if(twitterUser.getCurrentLocation() != null){
			putStringValue("current_loc", 
					twitterUser.getCurrentLocation().getId());
		}
		// Follower and following counts go through putPositiveIntegerValue, unlike the source
		// integer, and land in the generic us_data columns.
		putPositiveIntegerValue("us_data2", 
				twitterUser.getFollowerCount());
		putPositiveIntegerValue("us_data3", 
				twitterUser.getFollowingCount());
		putStringValue("us_data1",
				twitterUser.getDescription());
		
		if(mValues.size()>0){
			addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations updateUser(SocialNetworkObject user) {
		DetailTwitterUser twitterUser  = (DetailTwitterUser) user;
		mValues.clear();

		putStringValue("user_name", 
				twitterUser.getName());
		
		// An UNKNOWN relation is left out of the update rather than written as the text UNKNOWN,
		// unlike addUser, which writes whatever name the relation has.
		if(!twitterUser.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN)){
			putStringValue("relation", 
				twitterUser.getRelation().name());
		}
		
		putStringValue("birthday",
				twitterUser.getBirthday());
		putStringValue("gender", 
				twitterUser.getGender().name());		
		
		putPositiveIntegerValue("us_data2", 
				twitterUser.getFollowerCount());
		putPositiveIntegerValue("us_data3", 
				twitterUser.getFollowingCount());
		putStringValue("us_data1",
				twitterUser.getDescription());
		
		if(mValues.size()>0){
			addUpdateOp(Uri.withAppendedPath(
					SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, 
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations addUserAvator(SocialNetworkObject userAvator) {
		// Avatar data is read from the user object itself, so the same DetailTwitterUser type is
		// expected here as in addUser.
		DetailTwitterUser twitterUser = (DetailTwitterUser) userAvator;
		mValues.clear();
		
		putStringValue("usd_data2", 
				twitterUser.getAvatorUrl());
		putStringValue("usd_data1",
				twitterUser.getAvatorPath());
		
		if(mValues.size()>0){
			addInsertOp(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, 
					"raw_user_id");
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations updateUserAvator(SocialNetworkObject userAvator) {
		DetailTwitterUser twitterUser = (DetailTwitterUser) userAvator;
        mValues.clear();
		
		putStringValue("usd_data2", 
				twitterUser.getAvatorUrl());
		putStringValue("usd_data1",
				twitterUser.getAvatorPath());
		
		if(mValues.size()>0){
			// Updates the avatar row whose id is mReferenceId; URL and local path are sent
			// together.
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, 
					String.valueOf(mReferenceId)));
		}
		return this;
	}
    
    /**
     * Link data keeps the content name, content URL, image URL and image path in generic sid_data
     * columns, numbered as put below.
     */
    private TransitTwitterDataOperations addStreamItemLinkContent(SocialNetworkObject streamItemData) {
    	DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
    	mValues.clear();
        putStringValue("sid_data3", 
        		twitterStreamItem.getContentName());
        putStringValue("sid_data4", 
        		twitterStreamItem.getContentUrl());
        putStringValue("sid_data2", 
        		twitterStreamItem.getContentImageUrl());
        putStringValue("sid_data1", 
        		twitterStreamItem.getContentImagePath());

        if(mValues.size()>0){
        	// Like the photo and video inserts, this passes the column name raw_streamitem_id
        	// alongside the data URI.
        	addInsertOp(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY, 
        			"raw_streamitem_id");
        }
        return this;
    }
    
    /**
     * Writes the same four link columns as the insert, addressed to the link row with id
     * mReferenceId.
     */
    private TransitTwitterDataOperations updateStreamItemLinkContent(SocialNetworkObject streamItemData) {
    	DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
    	mValues.clear();
        putStringValue("sid_data3", 
        		twitterStreamItem.getContentName());
        putStringValue("sid_data4", 
        		twitterStreamItem.getContentUrl());
        putStringValue("sid_data2", 
        		twitterStreamItem.getContentImageUrl());
        putStringValue("sid_data1", 
        		twitterStreamItem.getContentImagePath());

        if(mValues.size()>0){
        	addUpdateOp(Uri.withAppendedPath(
        			SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY, 
        			String.valueOf(mReferenceId)));
        }
        return this;
    }
    
    /**
     * Photo data carries only the image URL and local path; name and content URL are not stored
     * for photos.
     */
    private TransitTwitterDataOperations addStreamItemPhotoContent(SocialNetworkObject streamItemData) {
    	DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
    	mValues.clear();
        putStringValue("sid_data2", 
        		twitterStreamItem.getContentImageUrl());
        putStringValue("sid_data1", 
        		twitterStreamItem.getContentImagePath());

        if(mValues.size()>0){
        	addInsertOp(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY, 
        			"raw_streamitem_id");
        }
        return this;
    }
    
    /**
     * Updates just the two image columns of the photo row with id mReferenceId.
     */
    private TransitTwitterDataOperations updateStreamItemPhotoContent(SocialNetworkObject streamItemData) {
    	DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
    	mValues.clear();
        putStringValue("sid_data2", 
        		twitterStreamItem.getContentImageUrl());
        putStringValue("sid_data1", 
        		twitterStreamItem.getContentImagePath());

        if(mValues.size()>0){
        	addUpdateOp(Uri.withAppendedPath(
        			SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY, 
        			String.valueOf(mReferenceId)));
        }
        return this;
    }
    
    /**
     * Same four columns as the link builder; only the target URI differs.
     */
    private TransitTwitterDataOperations addStreamItemVideoContent(SocialNetworkObject streamItemData) {
    	DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
    	mValues.clear();
        putStringValue("sid_data3", 
        		twitterStreamItem.getContentName());
        putStringValue("sid_data4", 
        		twitterStreamItem.getContentUrl());
        putStringValue("sid_data2", 
        		twitterStreamItem.getContentImageUrl());
        putStringValue("sid_data1", 
        		twitterStreamItem.getContentImagePath());

        if(mValues.size()>0){
        	addInsertOp(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY, 
        			"raw_streamitem_id");
        }
        return this;
    }
    
    /**
     * Mirrors updateStreamItemLinkContent but addresses the video data URI.
     */
    private TransitTwitterDataOperations updateStreamItemVideoContent(SocialNetworkObject streamItemData) {
    	DetailTwitterStreamItem twitterStreamItem = (DetailTwitterStreamItem)streamItemData;
    	mValues.clear();
        putStringValue("sid_data3", 
        		twitterStreamItem.getContentName());
        putStringValue("sid_data4", 
        		twitterStreamItem.getContentUrl());
        putStringValue("sid_data2", 
        		twitterStreamItem.getContentImageUrl());
        putStringValue("sid_data1", 
        		twitterStreamItem.getContentImagePath());

        if(mValues.size()>0){
        	addUpdateOp(Uri.withAppendedPath(
        			SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY, 
        			String.valueOf(mReferenceId)));
        }
        return this;
    }

	@Override
	public TransitTwitterDataOperations addLocation(SocialNetworkObject location) {
		// The cast throws ClassCastException unless a DetailSocialNetworkLocation is passed.
		DetailSocialNetworkLocation socialNetworkLocation = (DetailSocialNetworkLocation) location;
		mValues.clear();
		if (socialNetworkLocation.getSource() != 0) {
			putIntegerValue("source",
					socialNetworkLocation.getSource());
		}
		putStringValue("account", socialNetworkLocation.getAccountName());

		putStringValue("location_id",
				socialNetworkLocation.getId());

		// Coordinates are put as doubles; the remaining address parts are stored as text.
		putDoubleValue("latitude", socialNetworkLocation.getLatitude());
		putDoubleValue("longitude", socialNetworkLocation.getLongitude());
		putStringValue("location_category",
				socialNetworkLocation.getCategory());
		putStringValue("location_name", socialNetworkLocation.getName());
		putStringValue("country", socialNetworkLocation.getCountry());
		putStringValue("zip_code", socialNetworkLocation.getZipCode());
		putStringValue("city", socialNetworkLocation.getCity());
		putStringValue("street", socialNetworkLocation.getStreet());


		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	@Override
	public TransitTwitterDataOperations updateLocation(SocialNetworkObject location) {
		DetailSocialNetworkLocation socialNetworkLocation = (DetailSocialNetworkLocation) location;
		mValues.clear();

		// Source, account and location_id are not sent with the update; only coordinates,
		// category, name and address parts are.
		putDoubleValue("latitude", socialNetworkLocation.getLatitude());
		putDoubleValue("longitude", socialNetworkLocation.getLongitude());
		putStringValue("location_category",
				socialNetworkLocation.getCategory());
		putStringValue("location_name", socialNetworkLocation.getName());
		putStringValue("country", socialNetworkLocation.getCountry());
		putStringValue("zip_code", socialNetworkLocation.getZipCode());
		putStringValue("city", socialNetworkLocation.getCity());
		putStringValue("street", socialNetworkLocation.getStreet());

		if (mValues.size() > 0) {
			// Addresses the location row by mReferenceId, e.g. id 7 gives the gallery locations
			// URI followed by /7.
			addUpdateOp(Uri.withAppendedPath(
					SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}
}
