/*
 * Builds queued content provider inserts and updates from Sylelin stream items, users, avatars,
 * locations and comments. Each public method casts its SocialNetworkObject to the expected detail
 * type and clears the shared mValues buffer inherited from TransitDataOperations. It then fills
 * that buffer through the base put helpers. When anything was put, it queues either an insert
 * against a gallery content URI or an update against that URI with mReferenceId appended. Stream
 * item attachments go through addStreamItemData or updateStreamItemData, which pick a private
 * link, photo or video builder by content category, and methods return this so calls chain on one
 * instance.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.comment.DetailSylelinComment;
import com.teltario.socialnetwork.model.streamitem.DetailSylelinStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailSylelinUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Turns Sylelin stream items, users, avatars, locations and comments into queued content provider
 * inserts and updates. Every method refills the shared mValues and returns this so calls can be
 * chained.
 */
public class TransitSylelinDataOperations extends TransitDataOperations
		implements CommentOperations, LocationOperations,
		StreamItemOperations, UserOperations {

	/**
	 * Source is written only when it is non-zero, so a source of 0 leaves that column out of the
	 * row. The cast throws ClassCastException for any item that is not a DetailSylelinStreamItem,
	 * as the cast in every method here does for its own type.
	 */
	@Override
	public TransitSylelinDataOperations addStreamItem(SocialNetworkObject item) {
		// setting up streamitem values
		DetailSylelinStreamItem streamitem = (DetailSylelinStreamItem) item;
		// Cleared first because mValues is reused by every method; without this, columns put by
		// the previous call would be queued along with this row.
		mValues.clear();
		if (streamitem.getSource() != 0)
			putIntegerValue("source", streamitem.getSource());
		putStringValue("account", streamitem.getAccountName());
		putStringValue("streamitem_id", streamitem.getId());
		putStringValue("streamitem_category", streamitem.getContentCategory().name());
		putStringValue("author_id", streamitem.getAuthor().getId());
		putStringValue("message", streamitem.getContentMessage());
		// The created time is put only when the item reports it was overridden; otherwise
		// timestamp is left out of the inserted row.
		if (streamitem.isCreatedTimeOverrided())
			putLongValue("timestamp", streamitem.getCreatedTime());
		// A negative count means si_data1 is not written at all, a count of 12 is stored as the
		// string "12", and a count of 0 still goes in as "0".
		if (streamitem.getCommentCount() >= 0)
			putStringValue("si_data1", String.valueOf(streamitem.getCommentCount()));
		putBooleanValue("si_data2", streamitem.getFavorite());
		putBooleanValue("si_data3", streamitem.getMute());
		putBooleanValue("si_data4", streamitem.getUnread());
		// inserting operation
		if (mValues.size() > 0) {
			// Queued only when the helpers put at least one value, so an empty row is never handed
			// to the provider.
			addInsertOp(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	/**
	 * Rewrites only the mutable columns, which are message, timestamp, comment count and the three
	 * flags, while source, account, ids and category keep their inserted values. The update is
	 * addressed to the row whose id is the current mReferenceId, so that field must name the
	 * stored stream item before this call.
	 */
	@Override
	public TransitSylelinDataOperations updateStreamItem(SocialNetworkObject item) {
		// setting up streamitem values
		DetailSylelinStreamItem streamitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("message", streamitem.getContentMessage());
		if (streamitem.isCreatedTimeOverrided())
			putLongValue("timestamp", streamitem.getCreatedTime());
		if (streamitem.getCommentCount() >= 0)
			putStringValue("si_data1", String.valueOf(streamitem.getCommentCount()));
		putBooleanValue("si_data2", streamitem.getFavorite());
		putBooleanValue("si_data3", streamitem.getMute());
		putBooleanValue("si_data4", streamitem.getUnread());
		// updating operation
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * Queues at most one attachment op. LINK, PHOTO and VIDEO each go to their own builder, and
	 * any other category queues nothing and does not even clear mValues.
	 */
	@Override
	public TransitSylelinDataOperations addStreamItemData(SocialNetworkObject item) {
		// resolving by type
		DetailSylelinStreamItem streamitem = (DetailSylelinStreamItem) item;
		if (streamitem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK))
			addStreamItemLinkContent(streamitem);
		else if (streamitem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO))
			addStreamItemPhotoContent(streamitem);
		else if (streamitem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO))
			addStreamItemVideoContent(streamitem);
		return this;
	}

	/**
	 * Same category dispatch as addStreamItemData, but each builder queues an update addressed by
	 * mReferenceId instead of an insert.
	 */
	@Override
	public TransitSylelinDataOperations updateStreamItemData(SocialNetworkObject item) {
		// resolving by type
		DetailSylelinStreamItem streamitem = (DetailSylelinStreamItem) item;
		if (streamitem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK))
			updateStreamItemLinkContent(streamitem);
		else if (streamitem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO))
			updateStreamItemPhotoContent(streamitem);
		else if (streamitem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO))
			updateStreamItemVideoContent(streamitem);
		return this;
	}

	/**
	 * Source is skipped when 0, as for stream items. current_loc stores only the location's id and
	 * is omitted when the user has no current location.
	 */
	@Override
	public TransitSylelinDataOperations addUser(SocialNetworkObject input) {
		// setting up user values
		DetailSylelinUser user = (DetailSylelinUser) input;
		mValues.clear();
		if (user.getSource() != 0)
			putIntegerValue("source", user.getSource());
		putStringValue("account", user.getAccountName());
		putStringValue("user_id", user.getId());
		putStringValue("user_name", user.getName());
		putStringValue("relation", user.getRelation().name());
		putStringValue("gender", user.getGender().name());
		putStringValue("birthday", user.getBirthday());
		if (user.getCurrentLocation() != null)
			putStringValue("current_loc", user.getCurrentLocation().getId());
		// us_data1 to us_data4 hold avatar, fans count, friends count and karma; updateUser writes
		// the same four slots with the same mapping.
		putPositiveIntegerValue("us_data1", user.getAvator());
		putPositiveIntegerValue("us_data2", user.getFansCount());
		putPositiveIntegerValue("us_data3", user.getFriendsCount());
		putPositiveFloatValue("us_data4", user.getKarma());
		// inserting operation
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	/**
	 * Relation is written only when it is not UNKNOWN, so an update carrying an unknown relation
	 * keeps the stored one, whereas addUser writes it whatever it is. Source, account, user_id and
	 * current_loc are never touched by an update.
	 */
	@Override
	public TransitSylelinDataOperations updateUser(SocialNetworkObject input) {
		// setting up user values
		DetailSylelinUser user = (DetailSylelinUser) input;
		mValues.clear();
		putStringValue("user_name", user.getName());
		if (!user.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN))
			putStringValue("relation", user.getRelation().name());
		putStringValue("birthday", user.getBirthday());
		putStringValue("gender", user.getGender().name());
		putPositiveIntegerValue("us_data1", user.getAvator());
		putPositiveIntegerValue("us_data2", user.getFansCount());
		putPositiveIntegerValue("us_data3", user.getFriendsCount());
		putPositiveFloatValue("us_data4", user.getKarma());
		// updating operation
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * The avatar path goes to usd_data1 and the URL to usd_data2. Unlike addUser's insert, this
	 * insert also hands the base class the raw_user_id column name.
	 */
	@Override
	public TransitSylelinDataOperations addUserAvator(SocialNetworkObject input) {
		// setting up userdata values
		DetailSylelinUser user = (DetailSylelinUser) input;
		mValues.clear();
		putStringValue("usd_data2", user.getAvatorUrl());
		putStringValue("usd_data1", user.getAvatorPath());
		// inserting operation
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, "raw_user_id");
		}
		return this;
	}

	/**
	 * The appended mReferenceId is read as a row id under the avatar URI, so it must be the avatar
	 * row's id rather than the user row's.
	 */
	@Override
	public TransitSylelinDataOperations updateUserAvator(SocialNetworkObject input) {
		// setting up userdata values
		DetailSylelinUser user = (DetailSylelinUser) input;
		mValues.clear();
		putStringValue("usd_data2", user.getAvatorUrl());
		putStringValue("usd_data1", user.getAvatorPath());
		// updating operation
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * Every column except source is copied straight from the location, and source is skipped when
	 * it is 0.
	 */
	@Override
	public TransitSylelinDataOperations addLocation(SocialNetworkObject item) {
		// setting up location values
		DetailSocialNetworkLocation location = (DetailSocialNetworkLocation) item;
		mValues.clear();
		if (location.getSource() != 0)
			putIntegerValue("source", location.getSource());
		putStringValue("account", location.getAccountName());
		putStringValue("location_id", location.getId());
		putDoubleValue("latitude", location.getLatitude());
		putDoubleValue("longitude", location.getLongitude());
		putStringValue("location_category", location.getCategory());
		putStringValue("location_name", location.getName());
		putStringValue("country", location.getCountry());
		putStringValue("zip_code", location.getZipCode());
		putStringValue("city", location.getCity());
		putStringValue("street", location.getStreet());
		// inserting operation
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	/**
	 * Rewrites the coordinates and address fields only; source, account and location_id keep their
	 * inserted values.
	 */
	@Override
	public TransitSylelinDataOperations updateLocation(SocialNetworkObject item) {
		// setting up location values
		DetailSocialNetworkLocation location = (DetailSocialNetworkLocation) item;
		mValues.clear();
		putDoubleValue("latitude", location.getLatitude());
		putDoubleValue("longitude", location.getLongitude());
		putStringValue("location_category", location.getCategory());
		putStringValue("location_name", location.getName());
		putStringValue("country", location.getCountry());
		putStringValue("zip_code", location.getZipCode());
		putStringValue("city", location.getCity());
		putStringValue("street", location.getStreet());
		// updating operation
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * Returns CommentOperations rather than this class, so a chain continuing after it reaches
	 * only comment methods without a cast. parent_object_id is taken from the stream item id and
	 * parent_object_type from the parent type's enum name. Unlike stream items, timestamp is
	 * always put.
	 */
	@Override
	public CommentOperations addComment(SocialNetworkObject item) {
		// setting up comment values
		DetailSylelinComment comment = (DetailSylelinComment) item;
		mValues.clear();
		if (comment.getSource() != 0)
			putIntegerValue("source", comment.getSource());
		putStringValue("account", comment.getAccountName());
		putStringValue("comment_id", comment.getId());
		putStringValue("author_id", comment.getAuthor().getId());
		putStringValue("parent_object_type", comment.getParentType().name());
		putStringValue("parent_object_id", comment.getStreamItemId());
		putStringValue("message", comment.getMessage());
		putLongValue("timestamp", comment.getCreatedTime());
		// inserting operation
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY);
		}
		return this;
	}

	/**
	 * Only the message changes; author, parent and timestamp stay as inserted, and the row is
	 * addressed by mReferenceId.
	 */
	@Override
	public CommentOperations updateComment(SocialNetworkObject item) {
		// setting up comment values
		DetailSylelinComment comment = (DetailSylelinComment) item;
		mValues.clear();
		putStringValue("message", comment.getMessage());
		// updating operation
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * Column layout for link rows: sid_data1 image path, sid_data2 image URL, sid_data3 content
	 * name, sid_data4 content URL. The insert passes raw_streamitem_id to the base class, as the
	 * photo and video inserts do.
	 */
	private TransitSylelinDataOperations addStreamItemLinkContent(SocialNetworkObject item) {
		// setting up streamitemdata values
		DetailSylelinStreamItem linkitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("sid_data3", linkitem.getContentName());
		putStringValue("sid_data4", linkitem.getContentUrl());
		putStringValue("sid_data2", linkitem.getContentImageUrl());
		putStringValue("sid_data1", linkitem.getContentImagePath());
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY, "raw_streamitem_id");
		}
		return this;
	}

	/**
	 * Rewrites all four link columns on the row named by mReferenceId under the link URI.
	 */
	private TransitSylelinDataOperations updateStreamItemLinkContent(SocialNetworkObject item) {
		// setting up streamitemdata values
		DetailSylelinStreamItem linkitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("sid_data3", linkitem.getContentName());
		putStringValue("sid_data4", linkitem.getContentUrl());
		putStringValue("sid_data2", linkitem.getContentImageUrl());
		putStringValue("sid_data1", linkitem.getContentImagePath());
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * Photo rows use only the image columns sid_data1 and sid_data2; sid_data3 and sid_data4 are
	 * never written for photos.
	 */
	private TransitSylelinDataOperations addStreamItemPhotoContent(SocialNetworkObject item) {
		// setting up streamitemdata values
		DetailSylelinStreamItem photoitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("sid_data2", photoitem.getContentImageUrl());
		putStringValue("sid_data1", photoitem.getContentImagePath());
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY, "raw_streamitem_id");
		}
		return this;
	}

	/**
	 * Because only the two image columns are put, a photo update leaves any other columns on that
	 * row unchanged.
	 */
	private TransitSylelinDataOperations updateStreamItemPhotoContent(SocialNetworkObject item) {
		// setting up streamitemdata values
		DetailSylelinStreamItem photoitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("sid_data2", photoitem.getContentImageUrl());
		putStringValue("sid_data1", photoitem.getContentImagePath());
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}

	/**
	 * Fills the same four columns as the link builder and differs only in the target URI.
	 */
	private TransitSylelinDataOperations addStreamItemVideoContent(SocialNetworkObject item) {
		// setting up streamitemdata values
		DetailSylelinStreamItem videoitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("sid_data3", videoitem.getContentName());
		putStringValue("sid_data4", videoitem.getContentUrl());
		putStringValue("sid_data2", videoitem.getContentImageUrl());
		putStringValue("sid_data1", videoitem.getContentImagePath());
		if (mValues.size() > 0) {
			addInsertOp(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY, "raw_streamitem_id");
		}
		return this;
	}

	/**
	 * Updates the video row named by mReferenceId under the video URI with the same four columns
	 * as the insert.
	 */
	private TransitSylelinDataOperations updateStreamItemVideoContent(SocialNetworkObject item) {
		// setting up streamitemdata values
		DetailSylelinStreamItem videoitem = (DetailSylelinStreamItem) item;
		mValues.clear();
		putStringValue("sid_data3", videoitem.getContentName());
		putStringValue("sid_data4", videoitem.getContentUrl());
		putStringValue("sid_data2", videoitem.getContentImageUrl());
		putStringValue("sid_data1", videoitem.getContentImagePath());
		if (mValues.size() > 0) {
			addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY,
					String.valueOf(mReferenceId)));
		}
		return this;
	}
}
