/*
 * Turns LinkedIn stream items, users, avatars, locations and comments into rows of column values
 * and queues them as insert or update operations against the SocialNetworkContract gallery content
 * URIs. Every method first clears the shared mValues map, fills it column by column from the model
 * object, and queues one operation only if at least one value went in. Updates address a single
 * row by appending mReferenceId to the table URI, so that field must hold the target row id before
 * any update method runs. Methods return this, so calls can be chained into one batch.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.streamitem.DetailLinkedinStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailLinkedinUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Each public method casts its SocialNetworkObject argument to one LinkedIn or location detail
 * type, so passing any other subtype throws ClassCastException before anything is queued. Because
 * mValues is shared and cleared on entry, values from one call never carry over into the next.
 */
public class TransitLinkedinDataOperations extends TransitDataOperations
        implements CommentOperations, LocationOperations,
        StreamItemOperations, UserOperations {

    /*-------------------------------------------------------------------------
     *                  Implementation of StreamItemOperations
     *-------------------------------------------------------------------------*/
    @Override
    public TransitLinkedinDataOperations addStreamItem(SocialNetworkObject object) {
        // The cast comes before the clear, so a wrong object type leaves mValues as the previous
        // call left it.
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        // A source of 0 is left out of the row rather than stored.
        if (streamItem.getSource() != 0) {
            putIntegerValue("source",
                    streamItem.getSource());
        }
        putStringValue("account",
                streamItem.getAccountName());
        putStringValue("streamitem_id",
                streamItem.getId());
        // The category is stored by its enum name, for example STATUS, so a null category throws
        // NullPointerException here.
        putStringValue("streamitem_category",
                streamItem.getContentCategory().name());
        putStringValue("author_id",
                streamItem.getAuthor().getId());
        putStringValue("message",
                streamItem.getContentMessage());
        // The creation time is written only when the item reports it was set explicitly; otherwise
        // the timestamp column is left out of the insert.
        if (streamItem.isCreatedTimeOverrided()) {
            putLongValue("timestamp",
                    streamItem.getCreatedTime());
        }
        // Counts are stored as text, and only when zero or above: a comment count of 12 becomes
        // "12", 0 becomes "0", and -1 leaves si_data5 out of the row.
        if (streamItem.getCommentCount() >= 0) {
            putStringValue("si_data5",
                    String.valueOf(streamItem.getCommentCount()));
        }
        if (streamItem.getLikeCount() >= 0) {
            putStringValue("si_data6",
                    String.valueOf(streamItem.getLikeCount()));
        }
        // The four boolean flags are always put, whatever their values, in the order commentable,
        // likable, like, follow.
        putBooleanValue("si_data1",
                streamItem.getCommentable());
        putBooleanValue("si_data2",
                streamItem.getLikable());
        putBooleanValue("si_data3",
                streamItem.getLike());
        putBooleanValue("si_data4",
                streamItem.getFollow());
        putStringValue("si_data7",
                streamItem.getContentMessage());
        putStringValue("si_data8",
                streamItem.getShareId());

        // The location is stored only as its id; a stream item without a location has no si_data9
        // value.
        if (streamItem.getContentLocation() != null) {
            putStringValue("si_data9",
                    streamItem.getContentLocation().getId());
        }

        // An operation is queued only when at least one column was put, so an empty row never
        // reaches the provider.
        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations updateStreamItem(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        // Only the fields that can change after posting are rewritten; account, id, category,
        // author and share id keep their stored values.
        mValues.clear();
        putStringValue("message",
                streamItem.getContentMessage());
        if (streamItem.isCreatedTimeOverrided()) {
            putLongValue(
                    "timestamp", streamItem.getCreatedTime());
        }
        if (streamItem.getCommentCount() >= 0) {
            putStringValue("si_data5",
                    String.valueOf(streamItem.getCommentCount()));
        }
        if (streamItem.getLikeCount() >= 0) {
            putStringValue("si_data6",
                    String.valueOf(streamItem.getLikeCount()));
        }
        putBooleanValue("si_data3",
                streamItem.getLike());
        putBooleanValue("si_data4",
                streamItem.getFollow());

        if (mValues.size() > 0) {
            // The updated row is the one whose id is in mReferenceId, for example 42 gives the
            // gallery stream item URI followed by /42.
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations addStreamItemData(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        // Picks the data table from the content category. STATUS, LINK, PHOTO and VIDEO each have
        // their own helper; any other category queues nothing, and this is returned either way.
        if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.STATUS)) {
            addStreamItemStatusContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)) {
            addStreamItemLinkContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO)) {
            addStreamItemPhotoContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO)) {
            addStreamItemVideoContent(streamItem);
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations updateStreamItemData(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        // Same category dispatch as addStreamItemData, but each helper queues an update of the row
        // in mReferenceId.
        if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.STATUS)) {
            updateStreamItemStatusContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)) {
            updateStreamItemLinkContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO)) {
            updateStreamItemPhotoContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO)) {
            updateStreamItemVideoContent(streamItem);
        }
        return this;
    }

    /*-------------------------------------------------------------------------
     *                      Implementation of UserOperations
     *-------------------------------------------------------------------------*/
    @Override
    public TransitLinkedinDataOperations addUser(SocialNetworkObject object) {
        DetailLinkedinUser user = (DetailLinkedinUser) object;
        mValues.clear();
        // As with stream items, a source of 0 is not written.
        if (user.getSource() != 0) {
            putIntegerValue("source", user.getSource());
        }
        putStringValue("account", user.getAccountName());
        putStringValue("user_id", user.getId());
        putStringValue("user_name", user.getName());
        // Relation and gender are stored by enum name, so either being null throws
        // NullPointerException.
        putStringValue("relation", user.getRelation().name());
        putStringValue("gender", user.getGender().name());
        putStringValue("birthday", user.getBirthday());
        // The current location is stored by its id and only when one is set.
        if (user.getCurrentLocation() != null) {
            putStringValue("current_loc",
                    user.getCurrentLocation().getId());
        }
        putStringValue("us_data1", user.getEducations());
        putStringValue("us_data2", user.getHeadline());
        putStringValue("us_data3", user.getIndustry());
        putStringValue("us_data4", user.getInterests());
        putStringValue("us_data5", user.getSkills());
        // The count columns are not in getter order: friends go to us_data7, members to us_data6
        // and followers to us_data9, and matching readers must use the same mapping.
        putPositiveIntegerValue("us_data7", user.getFriendsCount());
        putPositiveIntegerValue("us_data6", user.getMembersCount());
        putStringValue("us_data8", user.getDescription());
        putPositiveIntegerValue("us_data9", user.getFollowersCount());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations updateUser(SocialNetworkObject object) {
        DetailLinkedinUser user = (DetailLinkedinUser) object;
        // Account, user id, source and current location are not part of the update; only profile
        // text, gender, relation and counts are rewritten.
        mValues.clear();
        putStringValue("user_name", user.getName());
        // An UNKNOWN relation is skipped, so an update that lacks relation data keeps the relation
        // already stored.
        if (!user.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN)) {
            putStringValue("relation", user.getRelation().name());
        }
        putStringValue("birthday", user.getBirthday());
        putStringValue("gender", user.getGender().name());
        putStringValue("us_data1", user.getEducations());
        putStringValue("us_data2", user.getHeadline());
        putStringValue("us_data3", user.getIndustry());
        putStringValue("us_data4", user.getInterests());
        putStringValue("us_data5", user.getSkills());
        putPositiveIntegerValue("us_data7", user.getFriendsCount());
        putPositiveIntegerValue("us_data6", user.getMembersCount());
        putStringValue("us_data8", user.getDescription());
        putPositiveIntegerValue("us_data9", user.getFollowersCount());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations addUserAvator(SocialNetworkObject object) {
        DetailLinkedinUser user = (DetailLinkedinUser) object;
        // The avatar row holds the remote URL in usd_data2 and the local path in usd_data1.
        mValues.clear();
        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0) {
            // Unlike the user insert, this insert passes the column name raw_user_id along with
            // the avatar URI.
            addInsertOp(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
                    "raw_user_id");
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations updateUserAvator(SocialNetworkObject object) {
        DetailLinkedinUser user = (DetailLinkedinUser) object;
        mValues.clear();
        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0) {
            // The avatar update targets the avatar row whose id is in mReferenceId, not the user
            // row.
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /*-------------------------------------------------------------------------
     *                      Implementation of LocationOperations
     *-------------------------------------------------------------------------*/
    @Override
    public TransitLinkedinDataOperations addLocation(SocialNetworkObject object) {
        // Locations use the shared DetailSocialNetworkLocation type rather than a LinkedIn
        // subtype.
        DetailSocialNetworkLocation location = (DetailSocialNetworkLocation) object;
        mValues.clear();
        if (location.getSource() != 0) {
            putIntegerValue("source", location.getSource());
        }
        putStringValue("account", location.getAccountName());
        putStringValue("location_id", location.getId());
        // Latitude and longitude go in as doubles, for example 48.85 and 2.35, without the string
        // conversion used for counts.
        putDoubleValue("latitude", location.getLatitude());
        putDoubleValue("longitude", location.getLongitude());
        putStringValue("location_category", location.getCategory());
        putStringValue("location_name", location.getName());
        putStringValue("country", location.getCountry());
        putStringValue("zip_code", location.getZipCode());
        putStringValue("city", location.getCity());
        putStringValue("street", location.getStreet());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public TransitLinkedinDataOperations updateLocation(SocialNetworkObject object) {
        DetailSocialNetworkLocation location = (DetailSocialNetworkLocation) object;
        // The update rewrites coordinates, category, name and address parts but leaves source,
        // account and location_id as inserted.
        mValues.clear();
        putDoubleValue("latitude", location.getLatitude());
        putDoubleValue("longitude", location.getLongitude());
        putStringValue("location_category", location.getCategory());
        putStringValue("location_name", location.getName());
        putStringValue("country", location.getCountry());
        putStringValue("zip_code", location.getZipCode());
        putStringValue("city", location.getCity());
        putStringValue("street", location.getStreet());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /*-------------------------------------------------------------------------
     *                      Implementation of CommentOperations
     *-------------------------------------------------------------------------*/
    @Override
    public CommentOperations addComment(SocialNetworkObject object) {
        DetailLinkedinComment comment = (DetailLinkedinComment) object;
        mValues.clear();
        if (comment.getSource() != 0) {
            putIntegerValue("source", comment.getSource());
        }
        putStringValue("account", comment.getAccountName());
        putStringValue("comment_id", comment.getId());
        putStringValue("author_id", comment.getAuthor().getId());
        // The parent is recorded as a type name plus the id of the stream item the comment belongs
        // to.
        putStringValue("parent_object_type", comment.getParentType().name());
        putStringValue("parent_object_id", comment.getStreamItemId());
        putStringValue("message", comment.getMessage());
        // Unlike stream items, the comment timestamp is always written, with no override check.
        putLongValue("timestamp", comment.getCreatedTime());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public CommentOperations updateComment(SocialNetworkObject object) {
        DetailLinkedinComment comment = (DetailLinkedinComment) object;
        // Only the message text can change; every other comment column keeps its inserted value.
        mValues.clear();
        putStringValue("message", comment.getMessage());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /*
     * Insert Streamitem Content type data
     */
    private TransitLinkedinDataOperations addStreamItemStatusContent(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        // Stream item data helpers clear mValues too, so they must run after the main stream item
        // operation has been queued, not between filling and queuing it.
        mValues.clear();

        // For status content, sid_data3 holds the content id, sid_data4 the name and sid_data5 the
        // description; link and video content use sid_data3 and sid_data4 for name and URL
        // instead.
        putStringValue("sid_data3", streamItem.getContentId());
        putStringValue("sid_data4", streamItem.getContentName());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data5", streamItem.getContentDescription());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            // The data insert passes raw_streamitem_id with the URI, as every stream item data
            // insert below does.
            addInsertOp(SocialNetworkContract.StreamItemData.Status.CONTENT_STATUS_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }

        return this;
    }

    /*
     * Update Streamitem Content type data
     */
    private TransitLinkedinDataOperations updateStreamItemStatusContent(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();

        putStringValue("sid_data3", streamItem.getContentId());
        putStringValue("sid_data4", streamItem.getContentName());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data5", streamItem.getContentDescription());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            // The status data row updated is the one whose id is in mReferenceId, so it must hold
            // the data row id, not the stream item id.
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.StreamItemData.Status.CONTENT_STATUS_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    private TransitLinkedinDataOperations addStreamItemLinkContent(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        // Link content stores no content id or description; name and URL take sid_data3 and
        // sid_data4.
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }
        return this;
    }

    /**
     * Writes the same four link columns as the insert, so each update replaces all of them.
     */
    private TransitLinkedinDataOperations updateStreamItemLinkContent(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    private TransitLinkedinDataOperations addStreamItemPhotoContent(SocialNetworkObject object) {
        // Photo content carries only the image, URL in sid_data2 and local path in sid_data1.
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }
        return this;
    }

    /**
     * Updates only the two image columns of the photo data row in mReferenceId.
     */
    private TransitLinkedinDataOperations updateStreamItemPhotoContent(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    private TransitLinkedinDataOperations addStreamItemVideoContent(SocialNetworkObject object) {
        // Video content has the same column layout as link content but is queued against the video
        // data URI.
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }
        return this;
    }

    /**
     * Mirrors updateStreamItemLinkContent but targets the video data row whose id is in
     * mReferenceId.
     */
    private TransitLinkedinDataOperations updateStreamItemVideoContent(SocialNetworkObject object) {
        DetailLinkedinStreamItem streamItem = (DetailLinkedinStreamItem) object;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }
}
