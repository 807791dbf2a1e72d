/*
 * Turns parsed social-network objects (albums, media, stream items, users, locations, events,
 * comments, friend groups, checkins and pages) into column/value pairs and queues them as insert
 * or update operations against the gallery content URIs of SocialNetworkContract. Every builder
 * follows the same path. It casts the generic SocialNetworkObject to its concrete model type,
 * clears the shared mValues buffer and fills it through the inherited put helpers. It then queues
 * addInsertOp or addUpdateOp only if mValues ended up non-empty. Update builders address their row
 * by appending mReferenceId to the table URI, except the album-media update, which uses the
 * photo's unique id. Each builder returns this for chaining, and stream item content is routed by
 * category to one of six private builders.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.DetailSocialNetworkEvent;
import com.teltario.socialnetwork.model.DetailSocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.SocialNetworkRestaurant;
import com.teltario.socialnetwork.model.album.DetailFacebookAlbum;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.DetailFacebookVideo;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Implements eight operations interfaces on one object, and all of them share the inherited
 * mValues buffer and mReferenceId. Calls are therefore not independent: each builder clears and
 * refills the same buffer, and every update targets whatever mReferenceId holds at the moment of
 * the call.
 */
public class TransitFacebookDataOperations extends TransitDataOperations
        implements
            CheckinOperations,
            AlbumOperations,
            UserOperations,
            StreamItemOperations,
            CommentOperations,
            LocationOperations,
            EventOperations,
            FriendGroupOperations {
    /**
     * Builds the insert for an album row. The argument must be a DetailFacebookAlbum or the cast
     * throws ClassCastException, and getAuthor() must be non-null because its id is read
     * unconditionally. The identity columns (source, account, album_id, author_id) are written
     * only here, never by updateAlbum.
     */
    @Override
    public TransitFacebookDataOperations addAlbum(SocialNetworkObject albumObj) {
        DetailFacebookAlbum album = (DetailFacebookAlbum) albumObj;
        // Clearing first keeps the columns set for the previously built entity out of this album's
        // values.
        mValues.clear();
        // A source of 0 is treated as unset, so the column is left out of the values instead of
        // being stored as 0.
        if (album.getSource() != 0)
            putIntegerValue("source", album.getSource());
        putStringValue("account", album.getAccountName());
        putStringValue("album_id", album.getId());
        putStringValue("album_name", album.getName());
        putStringValue("author_id", album.getAuthor().getId());
        putStringValue("description", album.getDescription());
        // The three cover columns are written together or not at all. A null cover leaves all
        // three out instead of throwing on getThumbnailUrl().
        if (album.getCover() != null) {
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
            putStringValue("cover_mimetype", album.getCover().getMimetype());
        }
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        putStringValue("link", album.getLink());
        // Each time is written only when the model flags it as overridden; otherwise the column is
        // simply absent from this insert.
        if (album.isModifiedTimeOverrided())
            putLongValue("modified_time", album.getModifiedTime());
        if (album.isCreatedTimeOverrided())
            putLongValue("created_time", album.getCreatedTime());
        // An empty buffer means there was nothing to write, so no insert op is queued, but the
        // method still returns this and the chain continues.
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Builds the update for the album row identified by mReferenceId, which must already refer to
     * the target row. Unlike addAlbum, it never writes source, account, album_id or author_id, so
     * those keep the values they were inserted with.
     */
    @Override
    public TransitFacebookDataOperations updateAlbum(SocialNetworkObject albumObj) {
        DetailFacebookAlbum album = (DetailFacebookAlbum) albumObj;
        mValues.clear();
        putStringValue("album_name", album.getName());
        putStringValue("description", album.getDescription());
        // Same all-or-nothing cover handling as on insert: a null cover leaves the stored cover
        // columns untouched rather than clearing them.
        if (album.getCover() != null) {
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
            putStringValue("cover_mimetype", album.getCover().getMimetype());
        }
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        putStringValue("link", album.getLink());
        if (album.isCreatedTimeOverrided())
            putLongValue("created_time", album.getCreatedTime());
        if (album.isModifiedTimeOverrided())
            putLongValue("modified_time", album.getModifiedTime());
        // The row id is appended as one path segment; for example, an mReferenceId of 42 makes the
        // op target the album gallery URI followed by "/42".
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Builds the insert for a photo reached through the album interface and returns the
     * AlbumOperations view of this object. The cast is to DetailFacebookPhoto, so a video passed
     * here throws ClassCastException. Compared with addPhoto, it writes no tiny-thumbnail,
     * recent-photo, can_like or can_comment columns.
     */
    @Override
    public AlbumOperations addAlbumMedia(SocialNetworkObject mediaObj) {
        DetailFacebookPhoto photo = (DetailFacebookPhoto) mediaObj;
        mValues.clear();
        if (photo.getSource() != 0)
            putIntegerValue("source", photo.getSource());
        // UNKNOWN media type is left out. Any other type is stored as its enum constant name via
        // name().
        if (photo.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", photo.getType().name());
        }
        // A null mimetype is skipped explicitly, so the column is omitted rather than set.
        if (photo.getMimetype() != null) {
            putStringValue("media_mimetype", photo.getMimetype());
        }
        putStringValue("account", photo.getAccountName());
        putStringValue("media_id", photo.getId());
        // getAuthor() must be non-null here, as in every media insert in this class.
        putStringValue("author_id", photo.getAuthor().getId());
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        if (photo.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", photo.getCreatedTime());
        if (photo.isModifiedTimeOverrided())
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());
        // The like count goes into the generic ph_data3 column, the object id into ph_data7 and
        // the viewer's like flag into ph_data1. The photo and album-media builders all use these
        // same three slots.
        putPositiveIntegerValue("ph_data3", photo.getLikeCount());
        putStringValue("ph_data7", photo.getObjectId());
        putBooleanValue("ph_data1", photo.getLike());
        // "raw_album_id" is the extra argument addPhoto and addVideo also pass with the media URI.
        // The other child inserts, for user data and stream item data, pass their own raw_ column
        // name in that position.
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        return this;
    }

    /**
     * Updates an album photo. Unlike every other update builder, it addresses the row by
     * photo.getUniqueId() rather than mReferenceId, so the photo object itself must carry the
     * identifier of the stored row.
     */
    @Override
    public AlbumOperations updateAlbumMedia(SocialNetworkObject mediaObj) {
        DetailFacebookPhoto photo = (DetailFacebookPhoto) mediaObj;
        mValues.clear();
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        // Tiny-thumbnail columns are filled in on this update, while the matching insert in
        // addAlbumMedia does not include them.
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if (photo.getMimetype() != null) {
            putStringValue("media_mimetype", photo.getMimetype());
        }
        if (photo.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", photo.getCreatedTime());
        if (photo.isModifiedTimeOverrided())
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());
        putPositiveIntegerValue("ph_data3", photo.getLikeCount());
        putStringValue("ph_data7", photo.getObjectId());
        putBooleanValue("ph_data1", photo.getLike());
        // The path segment here is the photo's unique id string instead of mReferenceId, so
        // mReferenceId has no effect on this call.
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                    photo.getUniqueId()));
        return this;
    }

    /**
     * Builds the insert for a standalone photo and writes the fullest set of media columns. That
     * set adds tiny thumbnails, the recent-photo flag and the can_like/can_comment integers to
     * what addAlbumMedia writes. The same raw_album_id argument goes with the media URI.
     */
    @Override
    public TransitFacebookDataOperations addPhoto(SocialNetworkObject mediaObj) {
        DetailFacebookPhoto photo = (DetailFacebookPhoto) mediaObj;
        mValues.clear();
        if (photo.getSource() != 0)
            putIntegerValue("source", photo.getSource());
        if (photo.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", photo.getType().name());
        }
        if (photo.getMimetype() != null) {
            putStringValue("media_mimetype", photo.getMimetype());
        }
        putStringValue("account", photo.getAccountName());
        putStringValue("media_id", photo.getId());
        putStringValue("author_id", photo.getAuthor().getId());
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        // For photos, ph_data10 holds a boolean recent-photo flag, while addVideo stores the video
        // length in the same column. A reader must know the media type to interpret it.
        putBooleanValue("ph_data10", photo.getIsRecentPhoto());
        if (photo.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", photo.getCreatedTime());
        if (photo.isModifiedTimeOverrided())
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());
        putPositiveIntegerValue("ph_data3", photo.getLikeCount());
        putStringValue("ph_data7", photo.getObjectId());
        putBooleanValue("ph_data1", photo.getLike());
        // These two flags are stored as explicit 1 or 0 integers through putIntegerValue, unlike
        // the like flag above, which goes through putBooleanValue.
        putIntegerValue("can_like", photo.getCanComment() ? 1 : 0);
        putIntegerValue("can_comment", photo.getCanComment() ? 1 : 0);
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        return this;
    }

    /**
     * Updates the photo row identified by mReferenceId. The identity and type columns (source,
     * media_type, account, media_id, author_id) are not touched; every other column addPhoto
     * writes is rewritten from the current model.
     */
    @Override
    public TransitFacebookDataOperations updatePhoto(SocialNetworkObject mediaObj) {
        DetailFacebookPhoto photo = (DetailFacebookPhoto) mediaObj;
        mValues.clear();
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        // The mimetype is overwritten only when the model has one, so a null here leaves the
        // stored mimetype as it was.
        if (photo.getMimetype() != null) {
            putStringValue("media_mimetype", photo.getMimetype());
        }
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        putBooleanValue("ph_data10", photo.getIsRecentPhoto());
        if (photo.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", photo.getCreatedTime());
        if (photo.isModifiedTimeOverrided())
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());
        putPositiveIntegerValue("ph_data3", photo.getLikeCount());
        putStringValue("ph_data7", photo.getObjectId());
        putBooleanValue("ph_data1", photo.getLike());
        putIntegerValue("can_like", photo.getCanComment() ? 1 : 0);
        putIntegerValue("can_comment", photo.getCanComment() ? 1 : 0);
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Builds the insert for a video in the same media table and with the same raw_album_id
     * argument as photos. The media URL comes from getVideoUrl() instead of getPhotoUrl(), and
     * there is no object id, like flag or can_like column.
     */
    @Override
    public TransitFacebookDataOperations addVideo(SocialNetworkObject mediaObj) {
        DetailFacebookVideo video = (DetailFacebookVideo) mediaObj;
        mValues.clear();
        if (video.getSource() != 0)
            putIntegerValue("source", video.getSource());
        if (video.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", video.getType().name());
        }
        if (video.getMimetype() != null) {
            putStringValue("media_mimetype", video.getMimetype());
        }
        putStringValue("account", video.getAccountName());
        putStringValue("media_id", video.getId());
        putStringValue("author_id", video.getAuthor().getId());
        putStringValue("media_name", video.getName());
        putStringValue("media_url", video.getVideoUrl());
        putStringValue("thumbnail_url", video.getThumbnailUrl());
        putStringValue("thumbnail_data", video.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", video.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", video.getTinyThumbnailPath());
        if (video.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", video.getCreatedTime());
        if (video.isModifiedTimeOverrided())
            putLongValue("modified_time_stamp", video.getModifiedTime());
        putPositiveIntegerValue("comments_count", video.getCommentCount());
        putPositiveIntegerValue("album_index", video.getAlbumIndex());
        putPositiveIntegerValue("width", video.getWidth());
        putPositiveIntegerValue("height", video.getHeight());
        putPositiveIntegerValue("ph_data3", video.getLikeCount());
        // For videos, ph_data10 carries the length, where photos keep a recent-photo flag in the
        // same column.
        putPositiveIntegerValue("ph_data10", video.getLength());
        // can_comment is stored as an explicit 1 or 0 integer.
        putIntegerValue("can_comment", video.getCanComment() ? 1 : 0);
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        return this;
    }

    /**
     * Updates the video row identified by mReferenceId with the same non-identity columns addVideo
     * writes, including the length in ph_data10.
     */
    @Override
    public TransitFacebookDataOperations updateVideo(SocialNetworkObject mediaObj) {
        DetailFacebookVideo video = (DetailFacebookVideo) mediaObj;
        mValues.clear();
        putStringValue("media_name", video.getName());
        putStringValue("media_url", video.getVideoUrl());
        if (video.getMimetype() != null) {
            putStringValue("media_mimetype", video.getMimetype());
        }
        putStringValue("thumbnail_url", video.getThumbnailUrl());
        putStringValue("thumbnail_data", video.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", video.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", video.getTinyThumbnailPath());
        if (video.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", video.getCreatedTime());
        if (video.isModifiedTimeOverrided())
            putLongValue("modified_time_stamp", video.getModifiedTime());
        putPositiveIntegerValue("comments_count", video.getCommentCount());
        putPositiveIntegerValue("album_index", video.getAlbumIndex());
        putPositiveIntegerValue("width", video.getWidth());
        putPositiveIntegerValue("height", video.getHeight());
        putPositiveIntegerValue("ph_data3", video.getLikeCount());
        putPositiveIntegerValue("ph_data10", video.getLength());
        putIntegerValue("can_comment", video.getCanComment() ? 1 : 0);
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Builds the insert for the stream item row only. Its category-specific content (link, photo
     * or video) is queued separately, through addStreamItemData.
     */
    @Override
    public TransitFacebookDataOperations addStreamItem(SocialNetworkObject streamItemObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemObj;
        mValues.clear();
        if (streamItem.getSource() != 0)
            putIntegerValue("source", streamItem.getSource());
        putStringValue("account", streamItem.getAccountName());
        putStringValue("streamitem_id", streamItem.getId());
        // getContentCategory() must be non-null, and its enum name is stored as the category
        // string; for example, StreamItemCategory.LINK becomes "LINK".
        putStringValue("streamitem_category", streamItem.getContentCategory().name());
        putStringValue("author_id", streamItem.getAuthor().getId());
        putStringValue("message", streamItem.getContentMessage());
        // Only the created time is stored, under timestamp. The model's modified time is not
        // written for stream items.
        if (streamItem.isCreatedTimeOverrided())
            putLongValue("timestamp", streamItem.getCreatedTime());
        // si_data1 holds the viewer's like flag, si_data2 the comment count and si_data3 the like
        // count; updateStreamItem rewrites the same three.
        putBooleanValue("si_data1", streamItem.getLike());
        putPositiveIntegerValue("si_data2", streamItem.getCommentCount());
        putPositiveIntegerValue("si_data3", streamItem.getLikeCount());
        // Recipient and location are optional, each guarded against null and stored only by its
        // id.
        if (streamItem.getRecipient() != null) {
            putStringValue("si_data4", streamItem.getRecipient().getId());
        }
        if (streamItem.getContentLocation() != null) {
            putStringValue("si_data5", streamItem.getContentLocation().getId());
        }
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the stream item row identified by mReferenceId: message, timestamp and the like and
     * comment columns. Account, id, category, author, recipient and location keep their inserted
     * values.
     */
    @Override
    public TransitFacebookDataOperations updateStreamItem(SocialNetworkObject streamItemObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemObj;
        mValues.clear();
        putStringValue("message", streamItem.getContentMessage());
        if (streamItem.isCreatedTimeOverrided())
            putLongValue("timestamp", streamItem.getCreatedTime());
        putBooleanValue("si_data1", streamItem.getLike());
        putPositiveIntegerValue("si_data2", streamItem.getCommentCount());
        putPositiveIntegerValue("si_data3", streamItem.getLikeCount());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Dispatches stream item content by category: LINK, PHOTO and VIDEO each go to their own
     * private insert builder. Any other category queues nothing and does not even clear mValues.
     * The category must be non-null, since equals is called on it.
     */
    @Override
    public TransitFacebookDataOperations addStreamItemData(SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        // Enum.equals is final and compares identity, so these checks behave exactly like ==.
        if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)) {
            addStreamItemLinkContent(streamItem);
        } else if (streamItem.getContentCategory().equals(
                SocialNetworkStreamItem.StreamItemCategory.PHOTO)) {
            addStreamItemPhotoContent(streamItem);
        } else if (streamItem.getContentCategory().equals(
                SocialNetworkStreamItem.StreamItemCategory.VIDEO)) {
            addStreamItemVideoContent(streamItem);
        }
        return this;
    }

    /**
     * Same dispatch as addStreamItemData, but to the update builders. Those address the content
     * row by mReferenceId, so the reference must identify the content row, not the stream item
     * row.
     */
    @Override
    public TransitFacebookDataOperations updateStreamItemData(SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)) {
            updateStreamItemLinkContent(streamItem);
        } else if (streamItem.getContentCategory().equals(
                SocialNetworkStreamItem.StreamItemCategory.PHOTO)) {
            updateStreamItemPhotoContent(streamItem);
        } else if (streamItem.getContentCategory().equals(
                SocialNetworkStreamItem.StreamItemCategory.VIDEO)) {
            updateStreamItemVideoContent(streamItem);
        }
        return this;
    }

    /**
     * Builds the insert for a user row. getRelation() and getGender() must be non-null because
     * their enum names are stored unconditionally. An UNKNOWN relation is stored as is here,
     * unlike in updateUser.
     */
    @Override
    public TransitFacebookDataOperations addUser(SocialNetworkObject userObj) {
        DetailFacebookUser user = (DetailFacebookUser) userObj;
        mValues.clear();
        if (user.getSource() != 0)
            putIntegerValue("source", user.getSource());
        putStringValue("account", user.getAccountName());
        putStringValue("user_id", user.getId());
        putStringValue("user_name", user.getName());
        putStringValue("relation", user.getRelation().name());
        putStringValue("gender", user.getGender().name());
        putStringValue("birthday", user.getBirthday());
        // Current location, and below it hometown and partner, are stored only by their ids. Each
        // is guarded against a null object.
        if (user.getCurrentLocation() != null) {
            putStringValue("current_loc", user.getCurrentLocation().getId());
        }
        // Profile text goes into the generic slots: about in us_data1, activities in us_data2,
        // description in us_data4, email in us_data5, interests in us_data6, privacy in us_data7
        // and relation status in us_data8.
        putStringValue("us_data1", user.getAboutMessage());
        putStringValue("us_data2", user.getActivities());
        putStringValue("us_data4", user.getDescription());
        putStringValue("us_data5", user.getEmail());
        putStringValue("us_data6", user.getInterests());
        putStringValue("us_data7", user.getPrivacy());
        putStringValue("us_data8", user.getRelationStatus());
        if (user.getHometown() != null) {
            putStringValue("us_data9", user.getHometown().getId());
        }
        if (user.getPartner() != null) {
            putStringValue("us_data12", user.getPartner().getId());
        }
        putStringValue("us_data3", user.getCategory());
        // Fan and member counts use the long helper putPositiveLongValue, in us_data10 and
        // us_data11, while category sits in us_data3.
        putPositiveLongValue("us_data10", user.getFansCount());
        putPositiveLongValue("us_data11", user.getMembersCount());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the user row identified by mReferenceId. It never writes source, account, user_id,
     * current_loc or the hometown slot us_data9, so those keep the values from the insert.
     */
    @Override
    public TransitFacebookDataOperations updateUser(SocialNetworkObject userObj) {
        DetailFacebookUser user = (DetailFacebookUser) userObj;
        mValues.clear();
        putStringValue("user_name", user.getName());
        // An UNKNOWN relation is skipped, so an update that carries no relation information cannot
        // replace a relation already stored.
        if (!user.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN))
            putStringValue("relation", user.getRelation().name());
        putStringValue("birthday", user.getBirthday());
        // Gender gets no UNKNOWN check like relation does; its enum name is always put, and
        // getGender() must be non-null.
        putStringValue("gender", user.getGender().name());
        putStringValue("us_data1", user.getAboutMessage());
        putStringValue("us_data2", user.getActivities());
        putStringValue("us_data4", user.getDescription());
        putStringValue("us_data5", user.getEmail());
        putStringValue("us_data6", user.getInterests());
        putStringValue("us_data7", user.getPrivacy());
        putStringValue("us_data8", user.getRelationStatus());
        if (user.getPartner() != null) {
            putStringValue("us_data12", user.getPartner().getId());
        }
        putStringValue("us_data3", user.getCategory());
        putPositiveLongValue("us_data10", user.getFansCount());
        putPositiveLongValue("us_data11", user.getMembersCount());
        if (mValues.size() > 0) {
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Queues the avatar data row for a user, with the URL in usd_data2 and the local path in
     * usd_data1. It is inserted under the avatar URI with the raw_user_id argument.
     */
    @Override
    public TransitFacebookDataOperations addUserAvator(SocialNetworkObject userAvatorObj) {
        DetailFacebookUser user = (DetailFacebookUser) userAvatorObj;
        mValues.clear();
        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, "raw_user_id");
        return this;
    }

    /**
     * Updates the avatar row. mReferenceId is appended to the avatar URI, so it must identify a
     * row in that avatar table rather than the user row.
     */
    @Override
    public TransitFacebookDataOperations updateUserAvator(SocialNetworkObject userAvatorObj) {
        DetailFacebookUser user = (DetailFacebookUser) userAvatorObj;
        mValues.clear();
        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Builds the insert for a location, with latitude and longitude stored as doubles via
     * putDoubleValue and the category, name and address parts as strings.
     */
    @Override
    public TransitFacebookDataOperations addLocation(SocialNetworkObject locationObj) {
        DetailSocialNetworkLocation location = (DetailSocialNetworkLocation) locationObj;
        mValues.clear();
        if (location.getSource() != 0) {
            putIntegerValue("source", location.getSource());
        }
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
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the location row identified by mReferenceId with coordinates, category, name and
     * address. source, account and location_id stay as inserted.
     */
    @Override
    public TransitFacebookDataOperations updateLocation(SocialNetworkObject locationObj) {
        DetailSocialNetworkLocation location = (DetailSocialNetworkLocation) locationObj;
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
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Builds the insert for an event. Start and end times are written with plain putLongValue,
     * without the overridden-time check the album and media builders use. getCreator() and
     * getAttendStatus() must be non-null, since the creator id and the enum name of the attend
     * status are read unconditionally.
     */
    @Override
    public EventOperations addEvent(SocialNetworkObject eventObj) {
        DetailSocialNetworkEvent event = (DetailSocialNetworkEvent) eventObj;
        mValues.clear();
        if (event.getSource() != 0) {
            putIntegerValue("source", event.getSource());
        }
        putStringValue("account", event.getAccountName());
        putStringValue("event_id", event.getId());
        putStringValue("event_name", event.getName());
        putLongValue("start_time", event.getStartTime());
        putLongValue("end_time", event.getEndTime());
        putStringValue("location_name", event.getLocation());
        putStringValue("creator_id", event.getCreator().getId());
        putStringValue("attend_status", event.getAttendStatus().name());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Events.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the event row identified by mReferenceId. It rewrites every column addEvent sets
     * except source, account and event_id, including creator_id and attend_status.
     */
    @Override
    public EventOperations updateEvent(SocialNetworkObject eventObj) {
        DetailSocialNetworkEvent event = (DetailSocialNetworkEvent) eventObj;
        mValues.clear();
        putStringValue("event_name", event.getName());
        putLongValue("start_time", event.getStartTime());
        putLongValue("end_time", event.getEndTime());
        putStringValue("location_name", event.getLocation());
        putStringValue("creator_id", event.getCreator().getId());
        putStringValue("attend_status", event.getAttendStatus().name());
        if (mValues.size() > 0) {
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Events.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Builds the insert for a comment. The parent object type is stored by its enum name and the
     * parent id as a string; together they identify the object the comment belongs to. getAuthor()
     * and getParentType() must be non-null, and the timestamp is always written from
     * getCreatedTime().
     */
    @Override
    public CommentOperations addComment(SocialNetworkObject commentObj) {
        DetailFacebookComment comment = (DetailFacebookComment) commentObj;
        mValues.clear();
        if (comment.getSource() != 0) {
            putIntegerValue("source", comment.getSource());
        }
        putStringValue("account", comment.getAccountName());
        putStringValue("comment_id", comment.getId());
        putStringValue("author_id", comment.getAuthor().getId());
        putStringValue("parent_object_type", comment.getParentType().name());
        putStringValue("parent_object_id", comment.getParentId());
        putStringValue("message", comment.getMessage());
        putLongValue("timestamp", comment.getCreatedTime());
        // can_like is an explicit 1 or 0 integer. The like count goes into cm_data1 and the
        // viewer's like flag into cm_data2.
        putIntegerValue("can_like", comment.getCanLike() ? 1 : 0);
        putPositiveIntegerValue("cm_data1", comment.getLikeCount());
        putBooleanValue("cm_data2", comment.getLike());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates only the message, can_like, like count and like flag of the comment row identified
     * by mReferenceId. Author, parent and timestamp keep their inserted values.
     */
    @Override
    public CommentOperations updateComment(SocialNetworkObject commentObj) {
        DetailFacebookComment comment = (DetailFacebookComment) commentObj;
        mValues.clear();
        putStringValue("message", comment.getMessage());
        putIntegerValue("can_like", comment.getCanLike() ? 1 : 0);
        putPositiveIntegerValue("cm_data1", comment.getLikeCount());
        putBooleanValue("cm_data2", comment.getLike());
        if (mValues.size() > 0) {
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Builds the insert for a friend group. Whatever getMemberIds() returns is stored as a single
     * string in the member_ids column.
     */
    @Override
    public FriendGroupOperations addFriendGroup(SocialNetworkObject friendgroupObj) {
        DetailSocialNetworkFriendGroup friendgroup = (DetailSocialNetworkFriendGroup) friendgroupObj;
        mValues.clear();
        if (friendgroup.getSource() != 0) {
            putIntegerValue("source", friendgroup.getSource());
        }
        putStringValue("account", friendgroup.getAccountName());
        putStringValue("group_id", friendgroup.getId());
        putStringValue("group_name", friendgroup.getName());
        putStringValue("member_ids", friendgroup.getMemberIds());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.FriendGroups.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the name and member list of the friend group row identified by mReferenceId; source,
     * account and group_id are not written.
     */
    @Override
    public FriendGroupOperations updateFriendGroup(SocialNetworkObject friendgroupObj) {
        DetailSocialNetworkFriendGroup friendgroup = (DetailSocialNetworkFriendGroup) friendgroupObj;
        mValues.clear();
        putStringValue("group_name", friendgroup.getName());
        mValues.put("member_ids", friendgroup.getMemberIds());
        if (mValues.size() > 0) {
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.FriendGroups.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Builds the insert for a checkin. Unlike most builders here, it reads the author as a plain
     * id from getAuthorId(), so no author object is dereferenced. The page is optional and stored
     * only by its id.
     */
    @Override
    public CheckinOperations addCheckin(SocialNetworkObject checkinObj) {
        SocialNetworkCheckin checkin = (SocialNetworkCheckin) checkinObj;
        mValues.clear();
        if (checkin.getSource() != 0) {
            putIntegerValue("source", checkin.getSource());
        }
        putStringValue("account", checkin.getAccountName());
        putStringValue("checkin_id", checkin.getId());
        putStringValue("author_id", checkin.getAuthorId());
        if (checkin.isCreatedTimeOverrided())
            putLongValue("created_time", checkin.getCreatedTime());
        if (checkin.getPage() != null) {
            putStringValue("page_id", checkin.getPage().getId());
        }
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Checkins.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the author, created time and page id of the checkin row identified by mReferenceId;
     * source, account and checkin_id are not written.
     */
    @Override
    public CheckinOperations updateCheckin(SocialNetworkObject checkinObj) {
        SocialNetworkCheckin checkin = (SocialNetworkCheckin) checkinObj;
        mValues.clear();
        putStringValue("author_id", checkin.getAuthorId());
        if (checkin.isCreatedTimeOverrided())
            putLongValue("created_time", checkin.getCreatedTime());
        if (checkin.getPage() != null) {
            putStringValue("page_id", checkin.getPage().getId());
        }
        if (mValues.size() > 0) {
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Checkins.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Builds the insert for a page, returned typed as CheckinOperations. It writes the generic
     * page columns first and then the restaurant-specific columns, using the same raw field set as
     * updatePage.
     */
    @Override
    public CheckinOperations addPage(SocialNetworkObject pageObj) {
        SocialNetworkPage page = (SocialNetworkPage) pageObj;
        mValues.clear();
        if (page.getSource() != 0) {
            putIntegerValue("source", page.getSource());
        }
        putStringValue("account", page.getAccountName());
        putStringValue("page_id", page.getId());
        putStringValue("page_name", page.getName());
        // The location is optional and stored only by its id, under location_id.
        if (page.getLocation() != null) {
            putStringValue("location_id", page.getLocation().getId());
        }
        // Fan and checkin counts go through putPositiveIntegerValue, unlike the user builders,
        // which use the long helper for their fan count.
        putPositiveIntegerValue("fans_count", page.getFansCount());
        putPositiveIntegerValue("checkins_count", page.getCheckinsCount());
        putStringValue("about", page.getAbout());
        putStringValue("budgets", page.getBudgets());
        putStringValue("categories", page.getCategories());
        putStringValue("cover_thumbnail_url", page.getCoverThumbnailUrl());
        putStringValue("cover_url", page.getCoverUrl());
        putStringValue("description", page.getDescription());
        putStringValue("features", page.getFeatures());
        putStringValue("general_info", page.getGeneralInfo());
        putStringValue("opening_hours", page.getDBOpeningHours());
        putStringValue("page_url", page.getPageUrl());
        putStringValue("phone", page.getPhone());
        putStringValue("type", page.getType());
        putStringValue("website", page.getWebsite());
        // Every page passed in must be a SocialNetworkRestaurant. Any other SocialNetworkPage
        // subtype makes this cast throw ClassCastException after the generic columns are already
        // in mValues, and no insert op is queued.
        SocialNetworkRestaurant restaurant = (SocialNetworkRestaurant) page;
        // Specialties, services and payment options are stored as integers via putIntegerValue;
        // the remaining restaurant fields are strings.
        putIntegerValue("specialties", restaurant.getSpecialties());
        putIntegerValue("services", restaurant.getServices());
        putIntegerValue("payment_options", restaurant.getPaymentOptions());
        putStringValue("culinary_team", restaurant.getCulinaryTeam());
        putStringValue("fodd_styles", restaurant.getFoodStyles());
        putStringValue("general_manager", restaurant.getGeneralManager());
        putStringValue("price_range", restaurant.getPriceRange());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.Pages.CONTENT_URI_FOR_GALLERY);
        return this;
    }

    /**
     * Updates the page row identified by mReferenceId with every column addPage writes except
     * source, account and page_id. The same SocialNetworkRestaurant cast requirement applies.
     */
    @Override
    public CheckinOperations updatePage(SocialNetworkObject pageObj) {
        SocialNetworkPage page = (SocialNetworkPage) pageObj;
        mValues.clear();
        putStringValue("page_name", page.getName());
        if (page.getLocation() != null) {
            putStringValue("location_id", page.getLocation().getId());
        }
        putPositiveIntegerValue("fans_count", page.getFansCount());
        putPositiveIntegerValue("checkins_count", page.getCheckinsCount());
        putStringValue("about", page.getAbout());
        putStringValue("budgets", page.getBudgets());
        putStringValue("categories", page.getCategories());
        putStringValue("cover_thumbnail_url", page.getCoverThumbnailUrl());
        putStringValue("cover_url", page.getCoverUrl());
        putStringValue("description", page.getDescription());
        putStringValue("features", page.getFeatures());
        putStringValue("general_info", page.getGeneralInfo());
        putStringValue("opening_hours", page.getDBOpeningHours());
        putStringValue("page_url", page.getPageUrl());
        putStringValue("phone", page.getPhone());
        putStringValue("type", page.getType());
        putStringValue("website", page.getWebsite());
        SocialNetworkRestaurant restaurant = (SocialNetworkRestaurant) page;
        putIntegerValue("specialties", restaurant.getSpecialties());
        putIntegerValue("services", restaurant.getServices());
        putIntegerValue("payment_options", restaurant.getPaymentOptions());
        putStringValue("culinary_team", restaurant.getCulinaryTeam());
        putStringValue("fodd_styles", restaurant.getFoodStyles());
        putStringValue("general_manager", restaurant.getGeneralManager());
        putStringValue("price_range", restaurant.getPriceRange());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Pages.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Queues the user cover data row in the same layout as the avatar row (URL in usd_data2, path
     * in usd_data1), but under the cover URI, with the raw_user_id argument.
     */
    public TransitFacebookDataOperations addUserCover(SocialNetworkObject usercoverObj) {
        DetailFacebookUser user = (DetailFacebookUser) usercoverObj;
        mValues.clear();
        putStringValue("usd_data2", user.getCoverUrl());
        putStringValue("usd_data1", user.getCoverPath());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.UserData.Cover.CONTENT_COVER_URI_GALLERY, "raw_user_id");
        return this;
    }

    /**
     * Updates the cover data row identified by mReferenceId in the cover table.
     */
    public TransitFacebookDataOperations updateUserCover(SocialNetworkObject usercoverObj) {
        DetailFacebookUser user = (DetailFacebookUser) usercoverObj;
        mValues.clear();
        putStringValue("usd_data2", user.getCoverUrl());
        putStringValue("usd_data1", user.getCoverPath());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.Cover.CONTENT_COVER_URI_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Queues the user's recent-photo data row in the same usd_data1/usd_data2 layout as avatar and
     * cover, with the raw_user_id argument.
     */
    public TransitFacebookDataOperations addUserRecentPhoto(
            SocialNetworkObject userrecentphotoObj) {
        DetailFacebookUser user = (DetailFacebookUser) userrecentphotoObj;
        mValues.clear();
        putStringValue("usd_data2", user.getRecentPhotoUrl());
        putStringValue("usd_data1", user.getRecentPhotoPath());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.UserData.RecentPhoto.CONTENT_RECENTPHOTO_URI_FOR_GALLERY,
                    "raw_user_id");
        return this;
    }

    /**
     * Updates the recent-photo data row identified by mReferenceId.
     */
    public TransitFacebookDataOperations updateUserRecentPhoto(
            SocialNetworkObject userrecentphotoObj) {
        DetailFacebookUser user = (DetailFacebookUser) userrecentphotoObj;
        mValues.clear();
        putStringValue("usd_data2", user.getRecentPhotoUrl());
        putStringValue("usd_data1", user.getRecentPhotoPath());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.RecentPhoto.CONTENT_RECENTPHOTO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Queues the link content of a stream item: name in sid_data3, URL in sid_data4, image URL in
     * sid_data2, image path in sid_data1 and description in sid_data6. sid_data5 is not used for
     * links. It is inserted with the raw_streamitem_id argument.
     */
    private TransitFacebookDataOperations addStreamItemLinkContent(
            SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY, "raw_streamitem_id");
        return this;
    }

    /**
     * Updates the link content row identified by mReferenceId with the same five columns as the
     * insert.
     */
    private TransitFacebookDataOperations updateStreamItemLinkContent(
            SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Queues photo content: the album id, if there is an album, in sid_data3 and up to three photo
     * ids in sid_data4 to sid_data6. It is inserted with the raw_streamitem_id argument.
     */
    private TransitFacebookDataOperations addStreamItemPhotoContent(
            SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        mValues.clear();
        if (streamItem.getContentAlbum() != null) {
            putStringValue("sid_data3", streamItem.getContentAlbum().getId());
        }
        // Only the first three photos are stored
        for (int i = 0; i < streamItem.getContentPhotos().size(); i++) {
            // Example: with five photos, indices 0, 1 and 2 fill sid_data4, sid_data5 and
            // sid_data6, while indices 3 and 4 match no branch and are dropped. getContentPhotos()
            // must be non-null.
            SocialNetworkPhoto photo = streamItem.getContentPhotos().get(i);
            if (i == 0)
                putStringValue("sid_data4", photo.getId());
            else if (i == 1)
                putStringValue("sid_data5", photo.getId());
            else if (i == 2)
                putStringValue("sid_data6", photo.getId());
        }
        // With no album and an empty photo list, nothing is put, mValues stays empty and no
        // content row is queued.
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY, "raw_streamitem_id");
        return this;
    }

    /**
     * Updates the photo content row identified by mReferenceId, using the same album slot and the
     * same three-photo limit as the insert.
     */
    private TransitFacebookDataOperations updateStreamItemPhotoContent(
            SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        mValues.clear();
        if (streamItem.getContentAlbum() != null) {
            putStringValue("sid_data3", streamItem.getContentAlbum().getId());
        }
        // Example: with two photos, only sid_data4 and sid_data5 are put, and sid_data6 is not in
        // the values at all.
        for (int i = 0; i < streamItem.getContentPhotos().size(); i++) {
            SocialNetworkPhoto photo = streamItem.getContentPhotos().get(i);
            if (i == 0)
                putStringValue("sid_data4", photo.getId());
            else if (i == 1)
                putStringValue("sid_data5", photo.getId());
            else if (i == 2)
                putStringValue("sid_data6", photo.getId());
        }
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Queues video content with the same column layout as link content (name, URL, image URL,
     * image path, description), under the video content URI, with the raw_streamitem_id argument.
     */
    private TransitFacebookDataOperations addStreamItemVideoContent(
            SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());
        if (mValues.size() > 0)
            this.addInsertOp(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY, "raw_streamitem_id");
        return this;
    }

    /**
     * Updates the video content row identified by mReferenceId with the same five columns as the
     * insert.
     */
    private TransitFacebookDataOperations updateStreamItemVideoContent(
            SocialNetworkObject streamItemDataObj) {
        DetailFacebookStreamItem streamItem = (DetailFacebookStreamItem) streamItemDataObj;
        mValues.clear();
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());
        if (mValues.size() > 0)
            this.addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }
}
