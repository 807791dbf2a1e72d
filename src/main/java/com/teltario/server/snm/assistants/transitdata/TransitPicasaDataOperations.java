/*
 * Turns Picasa model objects into content-provider insert and update operations for albums, album
 * media, photos, videos, users, user avatars and comments. Each method casts its item to the
 * matching Picasa detail type, clears the shared mValues map inherited from TransitDataOperations,
 * fills it column by column through the put helpers, and then hands it to addInsertOp or
 * addUpdateOp with the gallery URI for that table. Most update methods build their URI by
 * appending mReferenceId, so that field must hold the target row's id when they are called;
 * updateAlbumMedia appends the photo's unique id instead. Every method returns this so calls can
 * be chained.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.DetailPicasaAlbum;
import com.teltario.socialnetwork.model.comment.DetailPicasaComment;
import com.teltario.socialnetwork.model.media.DetailPicasaPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaVideo;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * This class generates provider operations for Picasa albums, media, users and comments
 */
public class TransitPicasaDataOperations extends TransitDataOperations implements AlbumOperations, CommentOperations, UserOperations {

    /**
     * Queues an insert into the albums table for a DetailPicasaAlbum. Any other item type makes
     * the cast throw ClassCastException, and the album's author must be non-null because author_id
     * is read through it.
     */
    @Override
    public TransitPicasaDataOperations addAlbum(SocialNetworkObject item) {
        DetailPicasaAlbum album = (DetailPicasaAlbum)item;
        // Clearing first keeps columns put by an earlier call on this instance out of this row.
        mValues.clear();
        // A source of 0 counts as unset, so the column is left out of the row rather than written
        // as 0.
        if(album.getSource() != 0) {
            putIntegerValue("source", album.getSource());
        }
        putStringValue("account", album.getAccountName());
        putStringValue("album_id", album.getId());
        putStringValue("album_name", album.getName());
        putStringValue("author_id", album.getAuthor().getId());
        putStringValue("description", album.getDescription());
        // The three cover columns are written together or not at all; an album with no cover
        // yields a row with no cover fields.
        if (album.getCover() != null){
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
            putStringValue("cover_mimetype", album.getCover().getMimetype());
        }
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        // override album date if needed
        if (album.isCreatedTimeOverrided()) {
            putLongValue("created_time", album.getCreatedTime());
        }
        if (album.isModifiedTimeOverrided()) {
            putLongValue("modified_time", album.getModifiedTime());
        }
        putStringValue("link", album.getLink());
        // The album type is stored by its enum constant name, so renaming a constant changes what
        // new rows hold in al_data1; getType must not return null.
        putStringValue("al_data1", album.getType().name());

        // The operation is queued only when at least one value was put; otherwise nothing is added
        // and the method still returns this.
        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    /**
     * Updates the album row at mReferenceId. Unlike addAlbum it writes no source, account,
     * album_id or author_id, so those stored columns are left as they are.
     */
    @Override
    public TransitPicasaDataOperations updateAlbum(SocialNetworkObject item) {
        DetailPicasaAlbum album = (DetailPicasaAlbum)item;
        mValues.clear();
        putStringValue("album_name", album.getName());
        putStringValue("description", album.getDescription());
        if (album.getCover() != null){
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
            putStringValue("cover_mimetype", album.getCover().getMimetype());
        }
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        if (album.isCreatedTimeOverrided()) {
            putLongValue("created_time", album.getCreatedTime());
        }
        if (album.isModifiedTimeOverrided()) {
            putLongValue("modified_time", album.getModifiedTime());
        }
        putStringValue("link", album.getLink());
        putStringValue("al_data1", album.getType().name());

        if (mValues.size() > 0) {
            // For example, an mReferenceId of 42 yields the album gallery URI with the path
            // segment "42" appended by Uri.withAppendedPath.
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Inserts a photo as album media. It writes fewer columns than addPhoto (no tiny thumbnail
     * columns and no ph_data1) and returns the AlbumOperations type, so a chain can continue only
     * with that interface's methods.
     */
    @Override
    public AlbumOperations addAlbumMedia(SocialNetworkObject item) {
        DetailPicasaPhoto photo = (DetailPicasaPhoto)item;
        mValues.clear();
        if(photo.getSource() != 0) {
            putIntegerValue("source", photo.getSource());
        }
        // An UNKNOWN media type and a null mimetype are skipped, so the row gets no value in those
        // columns instead of a placeholder.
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
        // This if has no braces, so the condition governs only the putLongValue on the next line.
        if (photo.isCreatedTimeOverrided())
            putLongValue("created_time_stamp", photo.getCreatedTime());
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());

        if (mValues.size() > 0) {
            // The column name "raw_album_id" is passed to addInsertOp along with the media URI;
            // addPhoto and addVideo pass the same name for their inserts.
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        }
        return this;
    }

    /**
     * Updates album media keyed by the photo's own unique id rather than mReferenceId, so it does
     * not depend on the reference id held by this instance.
     */
    @Override
    public AlbumOperations updateAlbumMedia(SocialNetworkObject item) {
        DetailPicasaPhoto photo = (DetailPicasaPhoto)item;
        mValues.clear();
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        // Unlike addAlbumMedia, the update also writes the tiny thumbnail URL and path.
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        if (photo.getMimetype() != null) {
            putStringValue("media_mimetype", photo.getMimetype());
        }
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
     * Inserts a photo row with the full set of media columns, including tiny thumbnails and
     * ph_data1. The photo's author must be non-null for author_id.
     */
    @Override
    public TransitPicasaDataOperations addPhoto(SocialNetworkObject item) {
        DetailPicasaPhoto photo = (DetailPicasaPhoto)item;
        mValues.clear();
        if(photo.getSource() != 0) {
            putIntegerValue("source", photo.getSource());
        }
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
        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());
        // ph_data1 is also written by updatePhoto, addVideo and updateVideo, so the same column is
        // filled for photos and videos alike.
        putStringValue("ph_data1", photo.getAwesomeId());

        if (mValues.size() > 0){
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        }
        return this;
    }

    /**
     * Updates the media row at mReferenceId; source, account, media_id, author_id and media_type
     * are not rewritten, so a photo's identity columns stay as they were inserted.
     */
    @Override
    public TransitPicasaDataOperations updatePhoto(SocialNetworkObject item) {
        DetailPicasaPhoto photo = (DetailPicasaPhoto)item;
        mValues.clear();

        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        if (photo.getMimetype() != null) {
            putStringValue("media_mimetype", photo.getMimetype());
        }
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());
        putPositiveIntegerValue("width", photo.getWidth());
        putPositiveIntegerValue("height", photo.getHeight());
        putStringValue("ph_data1", photo.getAwesomeId());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Inserts a video row. It follows addPhoto except that media_url comes from getVideoUrl and
     * modified_time_stamp is also written when the modified time is overridden.
     */
    @Override
    public TransitPicasaDataOperations addVideo(SocialNetworkObject item) {
        DetailPicasaVideo video = (DetailPicasaVideo)item;
        mValues.clear();
        if(video.getSource() != 0) {
            putIntegerValue("source", video.getSource());
        }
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
        if (video.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", video.getCreatedTime());
        }
        // The modified time is set only in the video methods; the photo paths never write
        // modified_time_stamp.
        if (video.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", video.getModifiedTime());
        }
        putPositiveIntegerValue("comments_count", video.getCommentCount());
        putPositiveIntegerValue("album_index", video.getAlbumIndex());
        putPositiveIntegerValue("width", video.getWidth());
        putPositiveIntegerValue("height", video.getHeight());
        putStringValue("ph_data1", video.getAwesomeId());

        if (mValues.size() > 0){
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        }
        return this;
    }

    /**
     * Updates the video row at mReferenceId with the same columns as addVideo minus the identity
     * ones (source, type, account, media_id and author_id).
     */
    @Override
    public TransitPicasaDataOperations updateVideo(SocialNetworkObject item) {
        DetailPicasaVideo video = (DetailPicasaVideo)item;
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
        if (video.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", video.getCreatedTime());
        }
        if (video.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", video.getModifiedTime());
        }
        putPositiveIntegerValue("comments_count", video.getCommentCount());
        putPositiveIntegerValue("album_index", video.getAlbumIndex());
        putPositiveIntegerValue("width", video.getWidth());
        putPositiveIntegerValue("height", video.getHeight());
        putStringValue("ph_data1", video.getAwesomeId());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Inserts a user row. Relation and gender are stored by enum name with no UNKNOWN check, so
     * both getters must return non-null values.
     */
    @Override
    public TransitPicasaDataOperations addUser(SocialNetworkObject item) {
        DetailPicasaUser user = (DetailPicasaUser)item;

        mValues.clear();
        if(user.getSource() != 0) {
            putIntegerValue("source", user.getSource());
        }
        putStringValue("account", user.getAccountName());
        putStringValue("user_id", user.getId());
        putStringValue("user_name", user.getName());
        putStringValue("relation", user.getRelation().name());
        putStringValue("gender", user.getGender().name());
        putStringValue("birthday", user.getBirthday());
        // Only the location's id is stored, and the column is left out when the user has no
        // current location.
        if (user.getCurrentLocation() != null) {
            putStringValue("current_loc", user.getCurrentLocation().getId());
        }

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    /**
     * Updates the user row at mReferenceId. An UNKNOWN relation is skipped, so the update leaves
     * whatever relation is already stored rather than overwriting it with UNKNOWN.
     */
    @Override
    public TransitPicasaDataOperations updateUser(SocialNetworkObject item) {
        DetailPicasaUser user = (DetailPicasaUser) item;
        mValues.clear();

        putStringValue("user_name", user.getName());
        if (!user.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN)) {
            putStringValue("relation", user.getRelation().name());
        }
        putStringValue("birthday", user.getBirthday());
        putStringValue("gender", user.getGender().name());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Queues an avatar insert: the avatar URL goes to usd_data2 and the local path to usd_data1,
     * with "raw_user_id" passed to addInsertOp.
     */
    @Override
    public TransitPicasaDataOperations addUserAvator(SocialNetworkObject item) {
        DetailPicasaUser user = (DetailPicasaUser)item;
        mValues.clear();

        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, "raw_user_id");
        }
        return this;
    }

    /**
     * Writes the same two avatar columns as the insert, at the avatar URI with mReferenceId
     * appended.
     */
    @Override
    public TransitPicasaDataOperations updateUserAvator(SocialNetworkObject item) {
        DetailPicasaUser user = (DetailPicasaUser) item;
        mValues.clear();
        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY, String.valueOf(mReferenceId)));
        }
        return this;
    }

    /**
     * Inserts a comment row and returns the CommentOperations type. The parent type comes from
     * getParentType while the parent id always comes from getPhotoId, and the timestamp is written
     * on every call rather than only when overridden.
     */
    @Override
    public CommentOperations addComment(SocialNetworkObject item) {
        DetailPicasaComment comment = (DetailPicasaComment)item;

        mValues.clear();
        if(comment.getSource() != 0) {
            putIntegerValue("source", comment.getSource());
        }
        putStringValue("account", comment.getAccountName());
        putStringValue("comment_id", comment.getId());
        putStringValue("author_id", comment.getAuthor().getId());
        putStringValue("parent_object_type", comment.getParentType().name());
        putStringValue("parent_object_id", comment.getPhotoId());
        putStringValue("message", comment.getMessage());
        putLongValue("timestamp", comment.getCreatedTime());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    /**
     * Only the message column is updated; every other comment column stays as inserted, and the
     * row is addressed by mReferenceId.
     */
    @Override
    public CommentOperations updateComment(SocialNetworkObject item) {
        DetailPicasaComment comment = (DetailPicasaComment)item;
        mValues.clear();
        putStringValue("message", comment.getMessage());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, String.valueOf(mReferenceId)));
        }
        return this;
    }
}
