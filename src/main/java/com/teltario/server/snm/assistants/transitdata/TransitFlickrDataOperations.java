/*
 * Turns Flickr albums, photos, videos, users, avatars, comments and locations into column-value
 * sets and queues them as content-provider insert or update operations. Every method follows the
 * same path. It casts the given SocialNetworkObject to its Flickr or location detail type, clears
 * the inherited mValues map and refills it through the inherited put helpers. It then queues an
 * insert on a gallery content URI, or an update on that URI with a row id appended, but only when
 * at least one value was stored. Because mValues is one map shared by every method, each call
 * rebuilds it from scratch. Each method returns this, so calls can be chained on one builder.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.DetailFlickrAlbum;
import com.teltario.socialnetwork.model.comment.DetailFlickrComment;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.DetailFlickrVideo;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.user.DetailFlickrUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Adds no fields of its own. Every method works on state and helpers inherited from
 * TransitDataOperations: mValues, mReferenceId, the put helpers, addInsertOp and addUpdateOp.
 */
public class TransitFlickrDataOperations extends TransitDataOperations
        implements AlbumOperations, CommentOperations, LocationOperations, UserOperations {

    /**
     * Builds a full album row, including the identifying columns account, album_id and author_id,
     * and queues it as an insert on the albums gallery URI.
     */
    @Override
    public TransitFlickrDataOperations addAlbum(SocialNetworkObject object) {

        // A non-album argument fails here with ClassCastException. A null argument passes the cast
        // but fails at the first getter below.
        DetailFlickrAlbum album = (DetailFlickrAlbum)object;
        // Without this clear, columns left by the previous call on this builder would be carried
        // into this album's values.
        mValues.clear();

        // A source of 0 is treated as unset. With source 3 the column is written as 3; with 0 it
        // is left out of the insert entirely.
        if (album.getSource() != 0)
            putIntegerValue("source", album.getSource());

        putStringValue("account", album.getAccountName());
        putStringValue("album_id", album.getId());
        putStringValue("album_name", album.getName());
        // The author must be non-null, or this line throws before anything is queued.
        putStringValue("author_id", album.getAuthor().getId());
        putStringValue("description", album.getDescription());
        // The three cover columns are written together from one cover object, or not at all when
        // the album has no cover.
        if (album.getCover() != null) {
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
            putStringValue("cover_mimetype", album.getCover().getMimetype());
        }
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        // The timestamps are written only when the album flags them as overridden; otherwise the
        // columns are absent from the values.
        if (album.isCreatedTimeOverrided())
            putLongValue("created_time", album.getCreatedTime());
        if (album.isModifiedTimeOverrided())
            putLongValue("modified_time", album.getModifiedTime());
        putStringValue("link", album.getLink());

        // If no helper stored a value, no operation is queued and the call only returns the
        // builder.
        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY);

        return this;
    }

    /**
     * Rewrites only the descriptive album columns. Account, album_id, author_id and source are
     * never touched by an update. The target row is whichever id mReferenceId holds at call time,
     * so it must name that row before this call.
     */
    @Override
    public TransitFlickrDataOperations updateAlbum(SocialNetworkObject object) {
        DetailFlickrAlbum album = (DetailFlickrAlbum)object;
        mValues.clear();

        putStringValue("album_name", album.getName());
        putStringValue("description", album.getDescription());
        if (album.getCover() != null) {
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
            putStringValue("cover_mimetype", album.getCover().getMimetype());
        }
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        if (album.isCreatedTimeOverrided())
            putLongValue("created_time", album.getCreatedTime());
        if (album.isModifiedTimeOverrided())
            putLongValue("modified_time", album.getModifiedTime());
        putStringValue("link", album.getLink());

        if (mValues.size() > 0) {
            // With mReferenceId 42 the update goes to the albums gallery URI with "/42" appended
            // as its last path segment.
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }


    /**
     * Inserts a photo belonging to an album. It uses the same columns as addPhoto except the two
     * tiny-thumbnail columns. The return type is AlbumOperations, so a chain after this call sees
     * only that interface's methods.
     */
    @Override
    public AlbumOperations addAlbumMedia(SocialNetworkObject object) {
        DetailFlickrPhoto photo = (DetailFlickrPhoto)object;
        mValues.clear();

        if (photo.getSource() != 0)
            putIntegerValue("source", photo.getSource());
        // An UNKNOWN media type is not written. Any other type is stored as its enum constant
        // name.
        if (photo.getType() != SocialNetworkMedia.MediaType.UNKNOWN)
            putStringValue("media_type", photo.getType().name());
        if (photo.getMimetype() != null)
            putStringValue("media_mimetype", photo.getMimetype());
        
        putStringValue("account", photo.getAccountName());
        putStringValue("media_id", photo.getId());
        putStringValue("author_id", photo.getAuthor().getId());
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        if(photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());

        if (mValues.size() > 0) {
            // The column name "raw_album_id" is passed to addInsertOp together with the media URI.
            // What value that column receives is decided inside addInsertOp.
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        }

        return this;
    }

    /**
     * Unlike the other update methods, this one addresses the media row by photo.getUniqueId()
     * rather than mReferenceId. The unique id must therefore already be set on the photo.
     */
    @Override
    public AlbumOperations updateAlbumMedia(SocialNetworkObject object) {
        DetailFlickrPhoto photo = (DetailFlickrPhoto)object;
        mValues.clear();

        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        // This update writes the tiny-thumbnail columns, which addAlbumMedia never inserts. An
        // album photo can therefore gain them only on a later update.
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if(photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        if (photo.getMimetype() != null)
            putStringValue("media_mimetype", photo.getMimetype());
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, photo.getUniqueId()));
        }
        return this;
    }

    /**
     * Inserts a standalone photo with the full media column set, tiny thumbnails included. It
     * returns the concrete class, so the whole builder stays available for chaining.
     */
    @Override
    public TransitFlickrDataOperations addPhoto(SocialNetworkObject object) {
        DetailFlickrPhoto photo = (DetailFlickrPhoto)object;
        mValues.clear();

        if (photo.getSource() != 0)
            putIntegerValue("source", photo.getSource());
        // Mirrors the other media methods: UNKNOWN types and null mimetypes are left unset rather
        // than written.
        if (photo.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", photo.getType().name());
        }
        if (photo.getMimetype() != null)
            putStringValue("media_mimetype", photo.getMimetype());

        putStringValue("account", photo.getAccountName());
        putStringValue("media_id", photo.getId());
        putStringValue("author_id", photo.getAuthor().getId());
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if(photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());

        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        return this;
    }

    /**
     * Updates the media row named by mReferenceId. Identifying columns (account, media_id,
     * author_id, source, media_type) are not rewritten.
     */
    @Override
    public TransitFlickrDataOperations updatePhoto(SocialNetworkObject object) {
        DetailFlickrPhoto photo = (DetailFlickrPhoto)object;
        mValues.clear();


        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        // A null mimetype leaves the stored mimetype as it was, instead of being passed on to the
        // update.
        if (photo.getMimetype() != null)
            putStringValue("media_mimetype", photo.getMimetype());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if(photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }

        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());

        if (mValues.size() > 0)
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Inserts a video into the same media table as photos. media_url comes from the video URL, and
     * modified_time_stamp is written when flagged as overridden; the photo paths never write that
     * column.
     */
    @Override
    public TransitFlickrDataOperations addVideo(SocialNetworkObject object) {
        DetailFlickrVideo video = (DetailFlickrVideo)object;
        mValues.clear();

        if (video.getSource() != 0)
            putIntegerValue("source", video.getSource());
        if (video.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", video.getType().name());
        }
        if (video.getMimetype() != null)
            putStringValue("media_mimetype", video.getMimetype());
        
        putStringValue("account", video.getAccountName());
        putStringValue("media_id", video.getId());
        putStringValue("author_id", video.getAuthor().getId());
        putStringValue("media_name", video.getName());
        putStringValue("media_url", video.getVideoUrl());
        putStringValue("thumbnail_url", video.getThumbnailUrl());
        putStringValue("thumbnail_data", video.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", video.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", video.getTinyThumbnailPath());
        if(video.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", video.getCreatedTime());
        }
        if(video.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", video.getModifiedTime());
        }

        putPositiveIntegerValue("comments_count", video.getCommentCount());
        putPositiveIntegerValue("album_index", video.getAlbumIndex());
        putPositiveIntegerValue("width", video.getWidth());
        putPositiveIntegerValue("height", video.getHeight());

        // Uses the same "raw_album_id" column argument as the photo inserts, so videos and photos
        // reach the media table the same way.
        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        return this;
    }

    /**
     * Updates the video's media row named by mReferenceId with the same descriptive columns as
     * updatePhoto, plus modified_time_stamp when it is overridden.
     */
    @Override
    public TransitFlickrDataOperations updateVideo(SocialNetworkObject object) {
        DetailFlickrVideo video = (DetailFlickrVideo)object;
        mValues.clear();


        putStringValue("media_name", video.getName());
        putStringValue("media_url", video.getVideoUrl());
        if (video.getMimetype() != null)
            putStringValue("media_mimetype", video.getMimetype());
        putStringValue("thumbnail_url", video.getThumbnailUrl());
        putStringValue("thumbnail_data", video.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", video.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", video.getTinyThumbnailPath());
        if(video.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", video.getCreatedTime());
        }
        if(video.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", video.getModifiedTime());
        }

        putPositiveIntegerValue("comments_count", video.getCommentCount());
        putPositiveIntegerValue("album_index", video.getAlbumIndex());
        putPositiveIntegerValue("width", video.getWidth());
        putPositiveIntegerValue("height", video.getHeight());

        if (mValues.size() > 0)
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        return this;
    }

    /**
     * Inserts a user row. Relation and gender are stored as enum names without any check, so an
     * UNKNOWN relation is stored as its name. A null relation or gender throws at name().
     */
    @Override
    public TransitFlickrDataOperations addUser(SocialNetworkObject object) {
        DetailFlickrUser user = (DetailFlickrUser)object;
        mValues.clear();

        if (user.getSource() != 0)
            putIntegerValue("source", user.getSource());
        putStringValue("account", user.getAccountName());
        putStringValue("user_id", user.getId());
        putStringValue("user_name", user.getName());
        putStringValue("relation", user.getRelation().name());
        putStringValue("gender", user.getGender().name());
        putStringValue("birthday", user.getBirthday());
        // Links the user to a location by that location's id, not its name. The column is omitted
        // when the user has no current location.
        if (user.getCurrentLocation() != null)
            putStringValue("current_loc", user.getCurrentLocation().getId());

        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);

        return this;
    }

    /**
     * Updates the user row named by mReferenceId. An UNKNOWN relation is skipped so it cannot
     * overwrite a stored relation, but gender is always written. current_loc is never changed
     * here.
     */
    @Override
    public TransitFlickrDataOperations updateUser(SocialNetworkObject object) {
        DetailFlickrUser user = (DetailFlickrUser)object;
        mValues.clear();

        putStringValue("user_name", user.getName());
        // Uses equals on the enum. A null relation would throw here before the comparison could
        // skip it.
        if (!user.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN)) {
            putStringValue("relation", user.getRelation().name());
        }
        putStringValue("birthday", user.getBirthday());
        putStringValue("gender", user.getGender().name());

        if (mValues.size() > 0)
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));

        return this;
    }

    /**
     * Stores the avatar as generic user-data columns: usd_data2 holds the avatar URL and usd_data1
     * the local avatar path. The row is inserted with the "raw_user_id" column argument.
     */
    @Override
    public TransitFlickrDataOperations addUserAvator(SocialNetworkObject object) {
        DetailFlickrUser user = (DetailFlickrUser)object;
        mValues.clear();

        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, "raw_user_id");

        return this;
    }

    /**
     * Writes the same two avatar columns, usd_data2 for the URL and usd_data1 for the path, to the
     * avatar row named by mReferenceId.
     */
    @Override
    public TransitFlickrDataOperations updateUserAvator(SocialNetworkObject object) {
        DetailFlickrUser user = (DetailFlickrUser)object;
        mValues.clear();

        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0)
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));

        return this;
    }

    /**
     * Inserts a comment with its parent type as an enum name and the photo id as the parent id.
     * Returns CommentOperations, which narrows any chain that follows.
     */
    @Override
    public CommentOperations addComment(SocialNetworkObject object) {
        DetailFlickrComment comment = (DetailFlickrComment)object;
        mValues.clear();

        if (comment.getSource() != 0)
            putIntegerValue("source", comment.getSource());
        putStringValue("account", comment.getAccountName());
        putStringValue("comment_id", comment.getId());
        putStringValue("author_id", comment.getAuthor().getId());
        putStringValue("parent_object_type", comment.getParentType().name());
        putStringValue("parent_object_id", comment.getPhotoId());
        putStringValue("message", comment.getMessage());
        // Unlike album and media creation times, the comment timestamp is written on every insert
        // with no override check.
        putLongValue("timestamp", comment.getCreatedTime());

        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY);

        return this;
    }

    /**
     * Only the message text can change on an update. When the message helper stores nothing,
     * mValues stays empty and no update is queued at all.
     */
    @Override
    public CommentOperations updateComment(SocialNetworkObject object) {
        DetailFlickrComment comment = (DetailFlickrComment)object;
        mValues.clear();

        putStringValue("message", comment.getMessage());

        if (mValues.size() > 0)
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));

        return this;
    }

    /**
     * Inserts a location row, including coordinates and address fields. The identifying columns
     * account and location_id are written only here, never on update.
     */
    @Override
    public TransitFlickrDataOperations addLocation(SocialNetworkObject object) {
        
        DetailSocialNetworkLocation loc = (DetailSocialNetworkLocation)object;
        mValues.clear();

        if (loc.getSource() != 0)
            putIntegerValue("source", loc.getSource());
        putStringValue("account", loc.getAccountName());
        putStringValue("location_id", loc.getId());
        // Latitude and longitude go through the double helper; they are written on every insert,
        // in the same way as in updateLocation.
        putDoubleValue("latitude", loc.getLatitude());
        putDoubleValue("longitude", loc.getLongitude());
        putStringValue("location_category", loc.getCategory());
        putStringValue("location_name", loc.getName());
        putStringValue("country", loc.getCountry());
        putStringValue("zip_code", loc.getZipCode());
        putStringValue("city", loc.getCity());
        putStringValue("street", loc.getStreet());

        if (mValues.size() > 0)
            addInsertOp(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY);

        return this;
    }

    /**
     * Rewrites coordinates and address fields of the location row named by mReferenceId. Account,
     * location_id and source are left unchanged.
     */
    @Override
    public TransitFlickrDataOperations updateLocation(SocialNetworkObject object) {
        DetailSocialNetworkLocation loc = (DetailSocialNetworkLocation)object;
        mValues.clear();

        putDoubleValue("latitude", loc.getLatitude());
        putDoubleValue("longitude", loc.getLongitude());
        putStringValue("location_category", loc.getCategory());
        putStringValue("location_name", loc.getName());
        putStringValue("country", loc.getCountry());
        putStringValue("zip_code", loc.getZipCode());
        putStringValue("city", loc.getCity());
        putStringValue("street", loc.getStreet());

        // As in the other updates, the row id is appended to the locations gallery URI. With
        // mReferenceId 7 the target is that URI with "/7" appended.
        if (mValues.size() > 0)
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));

        return this;
    }
}
