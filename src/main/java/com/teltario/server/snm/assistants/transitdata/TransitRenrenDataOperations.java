/*
 * Turns Renren model objects (stream items and their link, photo or video data, users, avatars,
 * albums, photos, locations and comments) into queued content-provider insert and update
 * operations against the gallery URIs in SocialNetworkContract. Each public builder casts the
 * generic SocialNetworkObject to its Renren detail type, clears the inherited mValues buffer,
 * fills it with column/value pairs and queues one op only when the buffer is non-empty. It then
 * returns this so calls can be chained. Inserts go to the table URI. Most updates append
 * mReferenceId to that URI, so that field must hold the target row's id. Stream-item data is
 * routed by content category to private helpers, one pair each for link, photo and video rows.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.DetailRenrenAlbum;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.media.DetailRenrenPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailRenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailRenrenUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Every builder here writes into the same inherited mValues buffer and then queues an op built
 * from it. Calls therefore have to run one after another: a second call clears and refills the
 * buffer that the first one is using.
 */
public class TransitRenrenDataOperations extends TransitDataOperations
    implements StreamItemOperations, UserOperations, AlbumOperations, LocationOperations, CommentOperations {

    @Override
    public TransitRenrenDataOperations addStreamItem(SocialNetworkObject socialNetworkObject) {
        // The cast throws ClassCastException if any other SocialNetworkObject subtype is passed,
        // so callers must hand in a DetailRenrenStreamItem.
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        // Clearing first drops columns left over from the previous builder call. Without it,
        // values from, say, a user row would be queued again as part of this stream-item insert.
        mValues.clear();
        // A source of 0 counts as unset, and the column is left out of the insert instead of being
        // written as 0.
        if (streamItem.getSource() != 0) {
            putIntegerValue("source", streamItem.getSource());
        }
        putStringValue("account", streamItem.getAccountName());
        putStringValue("streamitem_id", streamItem.getId());
        // getContentCategory() and getAuthor() must be non-null, or name() and getId() throw
        // NullPointerException. The category is stored by its enum constant name, so renaming a
        // constant changes the stored text.
        putStringValue("streamitem_category", streamItem.getContentCategory().name());
        putStringValue("author_id", streamItem.getAuthor().getId());
        putStringValue("message", streamItem.getContentMessage());
        // The timestamp column is only set when the model reports its created time as overridden;
        // otherwise the insert carries no timestamp at all.
        if (streamItem.isCreatedTimeOverrided()) {
            putLongValue("timestamp", streamItem.getCreatedTime());
        }
        putLongValue("si_data1", streamItem.getRRPostType());
        putBooleanValue("si_data2", streamItem.getFavorite());
        // A negative comment count skips the column, while zero is still written. The count goes
        // in as text: 7 becomes "7", 0 becomes "0", and -1 leaves si_data3 out.
        if (streamItem.getCommentCount() >= 0) {
            putStringValue("si_data3", String.valueOf(streamItem.getCommentCount()));
        }
        // Only the location's id is kept in si_data4; the location row itself is written
        // separately through addLocation.
        if (streamItem.getContentLocation() != null) {
            putStringValue("si_data4", streamItem.getContentLocation().getId());
        }

        // addInsertOp receives no values argument, so it has to be called after all the puts that
        // fill mValues. It is skipped when nothing was put.
        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations updateStreamItem(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        // On update only the changeable fields are rewritten: message, timestamp, favourite flag
        // and comment count. Source, account, ids, category, author, post type (si_data1) and
        // location (si_data4) keep their inserted values.
        mValues.clear();
        putStringValue("message", streamItem.getContentMessage());
        if (streamItem.isCreatedTimeOverrided()) {
            putLongValue("timestamp", streamItem.getCreatedTime());
        }
        putBooleanValue("si_data2", streamItem.getFavorite());
        // Same rule as on insert: a negative count is not written, so the stored count stays as it
        // was.
        if (streamItem.getCommentCount() >= 0) {
            putStringValue("si_data3", String.valueOf(streamItem.getCommentCount()));
        }

        if (mValues.size() > 0) {
            // The target row is addressed by appending mReferenceId to the stream-item URI. A
            // reference id of 42, for example, gives the base URI plus the path segment "42".
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations addStreamItemData(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        // Categories are compared with equals, and anything other than LINK, PHOTO or VIDEO queues
        // nothing while still returning this. Each helper clears mValues itself before filling it.
        if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)) {
            addStreamItemLinkContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO)) {
            addStreamItemPhotoContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO)) {
            addStreamItemVideoContent(streamItem);
        }

        return this;
    }

    @Override
    public TransitRenrenDataOperations updateStreamItemData(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        // Mirrors addStreamItemData for the same three categories. The helpers append mReferenceId
        // to the matching data URI, so here it addresses a stream-item data row, not the
        // stream-item row.
        if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.LINK)) {
            updateStreamItemLinkContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.PHOTO)) {
            updateStreamItemPhotoContent(streamItem);
        } else if (streamItem.getContentCategory().equals(SocialNetworkStreamItem.StreamItemCategory.VIDEO)) {
            updateStreamItemVideoContent(streamItem);
        }

        return this;
    }

    @Override
    public TransitRenrenDataOperations addUser(SocialNetworkObject socialNetworkObject) {
        DetailRenrenUser user = (DetailRenrenUser)socialNetworkObject;

        mValues.clear();

        // A source of 0 is left out, as in the other inserts.
        if (user.getSource() != 0) {
            putIntegerValue("source", user.getSource());
        }
        putStringValue("account", user.getAccountName());
        putStringValue("user_id", user.getId());
        putStringValue("user_name", user.getName());
        // Relation and gender are stored by enum name, so both must be non-null or name() throws.
        // Unlike updateUser, the insert writes the relation even when it is UNKNOWN.
        putStringValue("relation", user.getRelation().name());
        putStringValue("gender", user.getGender().name());
        putStringValue("birthday", user.getBirthday());
        // Current location and hometown are stored as location ids only, and only when the object
        // is present. The us_data columns in between take their strings straight from the model.
        if (user.getCurrentLocation() != null) {
            putStringValue("current_loc", user.getCurrentLocation().getId());
        }
        putStringValue("us_data2", user.getEducations());
        putStringValue("us_data1", user.getEmployment());
        putStringValue("us_data3", user.getGroup());
        putStringValue("us_data4", user.getInterests());
        if (user.getHometown() != null) {
            putStringValue("us_data5", user.getHometown().getId());
        }

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations updateUser(SocialNetworkObject socialNetworkObject) {
        DetailRenrenUser user = (DetailRenrenUser)socialNetworkObject;

        mValues.clear();

        // Update leaves source, account, user id, current location and hometown (us_data5)
        // untouched and rewrites only the profile text and enums.
        putStringValue("user_name", user.getName());
        // An UNKNOWN relation is not written on update, so a relation stored earlier survives a
        // refresh that lacks it. Gender has no such guard and is always rewritten.
        if (!user.getRelation().equals(SocialNetworkUser.Relation.UNKNOWN)) {
            putStringValue("relation", user.getRelation().name());
        }
        putStringValue("birthday", user.getBirthday());
        putStringValue("gender", user.getGender().name());
        putStringValue("us_data2", user.getEducations());
        putStringValue("us_data1", user.getEmployment());
        putStringValue("us_data3", user.getGroup());
        putStringValue("us_data4", user.getInterests());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations addUserAvator(SocialNetworkObject socialNetworkObject) {
        DetailRenrenUser user = (DetailRenrenUser)socialNetworkObject;

        mValues.clear();

        // The avatar row keeps the remote URL in usd_data2 and the local file path in usd_data1.
        // The update below uses the same mapping, so the two must change together.
        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0) {
            // The column name "raw_user_id" is passed alongside the avatar URI. How that column of
            // the new avatar row gets its value is decided inside addInsertOp.
            addInsertOp(
                    SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
                    "raw_user_id");
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations updateUserAvator(SocialNetworkObject socialNetworkObject) {
        DetailRenrenUser user = (DetailRenrenUser)socialNetworkObject;

        mValues.clear();

        putStringValue("usd_data2", user.getAvatorUrl());
        putStringValue("usd_data1", user.getAvatorPath());

        if (mValues.size() > 0) {
            // The id is appended to the avatar data URI, so mReferenceId must address the avatar
            // row here rather than the user row.
            addUpdateOp(Uri.withAppendedPath(
                    SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations addAlbum(SocialNetworkObject socialNetworkObject) {
        DetailRenrenAlbum album = (DetailRenrenAlbum)socialNetworkObject;

        mValues.clear();

        // Source 0 is treated as unset and omitted, as elsewhere.
        if (album.getSource() != 0) {
            putIntegerValue("source", album.getSource());
        }
        putStringValue("account", album.getAccountName());
        putStringValue("album_id", album.getId());
        putStringValue("album_name", album.getName());
        putStringValue("author_id", album.getAuthor().getId());
        putStringValue("description", album.getDescription());
        // The cover thumbnail URL and local path are written only when a cover exists. With no
        // cover both columns are left out, not cleared.
        if (album.getCover() != null) {
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
        }
        // The media count goes through putPositiveIntegerValue instead of putIntegerValue, the
        // variant also used for comment counts and album indexes.
        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        putStringValue("link", album.getLink());
        // Modified and created times have separate overridden flags, so either one can be written
        // without the other.
        if (album.isModifiedTimeOverrided()) {
            putLongValue("modified_time", album.getModifiedTime());
        }
        if (album.isCreatedTimeOverrided()) {
            putLongValue("created_time", album.getCreatedTime());
        }
        // al_data1 holds the password flag and al_data2 the visibility enum name; getVisibility()
        // must be non-null.
        putBooleanValue("al_data1", album.getHasPassword());
        putStringValue("al_data2", album.getVisibility().name());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY);
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations updateAlbum(SocialNetworkObject socialNetworkObject) {
        DetailRenrenAlbum album = (DetailRenrenAlbum)socialNetworkObject;

        mValues.clear();

        // Album update rewrites everything except source, account, album id and author id, using
        // the same cover and time rules as the insert.
        putStringValue("album_name", album.getName());
        putStringValue("description", album.getDescription());
        if (album.getCover() != null) {
            putStringValue("cover_url", album.getCover().getThumbnailUrl());
            putStringValue("cover", album.getCover().getThumbnailPath());
        }

        putPositiveIntegerValue("media_count", album.getMediaCount());
        putStringValue("location", album.getLocation());
        putStringValue("link", album.getLink());
        if (album.isCreatedTimeOverrided()) {
            putLongValue("created_time", album.getCreatedTime());
        }
        if (album.isModifiedTimeOverrided()) {
            putLongValue("modified_time", album.getModifiedTime());
        }

        putBooleanValue("al_data1", album.getHasPassword());
        putStringValue("al_data2", album.getVisibility().name());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }
        return this;
    }

    @Override
    public AlbumOperations addAlbumMedia(SocialNetworkObject socialNetworkObject) {
        // Builds the same media row as addPhoto but leaves out the tiny-thumbnail columns and
        // ph_data10. Its declared return type is AlbumOperations, so a chain continues only with
        // that interface's methods.
        DetailRenrenPhoto photo = (DetailRenrenPhoto)socialNetworkObject;

        mValues.clear();

        if (photo.getSource() != 0) {
            putIntegerValue("source", photo.getSource());
        }
        // A media type of UNKNOWN leaves media_type out instead of storing the string "UNKNOWN".
        if (photo.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", photo.getType().name());
        }
        putStringValue("account", photo.getAccountName());
        putStringValue("media_id", photo.getId());
        // getAuthor() must be non-null here, or getId() throws NullPointerException.
        putStringValue("author_id", photo.getAuthor().getId());
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        if (photo.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());

        putPositiveIntegerValue("album_index", photo.getAlbumIndex());

        if (mValues.size() > 0) {
            // Uses the same media URI and "raw_album_id" column as addPhoto, so both kinds of
            // media land in one table.
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        }
        return this;
    }

    @Override
    public AlbumOperations updateAlbumMedia(SocialNetworkObject socialNetworkObject) {
        DetailRenrenPhoto photo = (DetailRenrenPhoto)socialNetworkObject;

        mValues.clear();

        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());
        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        if (photo.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());
        putPositiveIntegerValue("album_index", photo.getAlbumIndex());

        if (mValues.size() > 0) {
            // Unlike the other updates, this row is addressed by photo.getUniqueId() instead of
            // mReferenceId, so this update does not use the reference id.
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, photo.getUniqueId()));
        }
        return this;
    }

    @Override
    public TransitRenrenDataOperations addPhoto(SocialNetworkObject socialNetworkObject) {
        DetailRenrenPhoto photo = (DetailRenrenPhoto)socialNetworkObject;

        mValues.clear();

        // Source 0 is left out, as in the other inserts.
        if (photo.getSource() != 0) {
            putIntegerValue("source", photo.getSource());
        }
        if (photo.getType() != SocialNetworkMedia.MediaType.UNKNOWN) {
            putStringValue("media_type", photo.getType().name());
        }
        putStringValue("account", photo.getAccountName());
        putStringValue("media_id", photo.getId());
        putStringValue("author_id", photo.getAuthor().getId());
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        // addPhoto also fills the tiny-thumbnail URL and path, which addAlbumMedia leaves unset.
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());

        // ph_data10 carries the recent-photo flag. Photo insert and update write it; the
        // album-media methods do not.
        putBooleanValue("ph_data10", photo.getIsRecentPhoto());

        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        if (photo.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        }
        // Comment count and album index both go through putPositiveIntegerValue, as in the
        // album-media builders.
        putPositiveIntegerValue("comments_count", photo.getCommentCount());

        putPositiveIntegerValue("album_index", photo.getAlbumIndex());


        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, "raw_album_id");
        }

        return this;
    }

    @Override
    public TransitRenrenDataOperations updatePhoto(SocialNetworkObject socialNetworkObject) {
        DetailRenrenPhoto photo = (DetailRenrenPhoto)socialNetworkObject;

        mValues.clear();

        // Update keeps source, media type, account, media id and author id as inserted and
        // rewrites the name, URLs, paths, flag, times, count and index.
        putStringValue("media_name", photo.getName());
        putStringValue("media_url", photo.getPhotoUrl());
        putStringValue("thumbnail_url", photo.getThumbnailUrl());
        putStringValue("thumbnail_data", photo.getThumbnailPath());
        putStringValue("tiny_thumbnail_url", photo.getTinyThumbnailUrl());
        putStringValue("tiny_thumbnail_data", photo.getTinyThumbnailPath());

        putBooleanValue("ph_data10", photo.getIsRecentPhoto());

        if (photo.isCreatedTimeOverrided()) {
            putLongValue("created_time_stamp", photo.getCreatedTime());
        }
        if (photo.isModifiedTimeOverrided()) {
            putLongValue("modified_time_stamp", photo.getModifiedTime());
        }
        putPositiveIntegerValue("comments_count", photo.getCommentCount());

        putPositiveIntegerValue("album_index", photo.getAlbumIndex());

        if (mValues.size() > 0) {
            // Addressed by mReferenceId, unlike updateAlbumMedia, which writes to the same media
            // URI by unique id.
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    private TransitRenrenDataOperations addStreamItemLinkContent(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        mValues.clear();

        // Link rows use sid_data3 for the name, sid_data4 for the URL, sid_data2 for the image
        // URL, sid_data1 for the image path and sid_data6 for the description. sid_data5 is not
        // written, and the video helpers use the same layout.
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());

        if (mValues.size() > 0) {
            // "raw_streamitem_id" is passed for link, photo and video data rows alike.
            addInsertOp(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }

        return this;
    }

    private TransitRenrenDataOperations updateStreamItemLinkContent(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        mValues.clear();

        // Same column layout as the insert, so a change to one mapping has to be made in both.
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Link.CONTENT_LINK_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    private TransitRenrenDataOperations addStreamItemPhotoContent(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        mValues.clear();

        // The album id goes into sid_data3 only when the stream item has a content album.
        if (streamItem.getContentAlbum() != null) {
            putStringValue("sid_data3", streamItem.getContentAlbum().getId());
        }

        // Only the first three photo ids are stored
        for (int i = 0; i < streamItem.getContentPhotos().size(); i++) {
            // With five photos, the ids at indexes 0, 1 and 2 go to sid_data4, sid_data5 and
            // sid_data6, and indexes 3 and 4 are walked but stored nowhere. With one photo only
            // sid_data4 is set. getContentPhotos() must be non-null or the size call throws.
            SocialNetworkPhoto photo = streamItem.getContentPhotos().get(i);
            if (i == 0) {
                putStringValue("sid_data4", photo.getId());
            } else if (i == 1) {
                putStringValue("sid_data5", photo.getId());
            } else if (i == 2) {
                putStringValue("sid_data6", photo.getId());
            }
        }

        // With no album and an empty photo list nothing is put and no op is queued.
        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }

        return this;
    }

    private TransitRenrenDataOperations updateStreamItemPhotoContent(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        mValues.clear();

        if (streamItem.getContentAlbum() != null) {
            putStringValue("sid_data3", streamItem.getContentAlbum().getId());
        }

        // A slot with no photo is left out of the values. If an item shrinks from three photos to
        // one, sid_data5 and sid_data6 keep their old ids after this update.
        for (int i = 0; i < streamItem.getContentPhotos().size(); i++) {
            SocialNetworkPhoto photo = streamItem.getContentPhotos().get(i);
            if (i == 0) {
                putStringValue("sid_data4", photo.getId());
            } else if (i == 1) {
                putStringValue("sid_data5", photo.getId());
            } else if (i == 2) {
                putStringValue("sid_data6", photo.getId());
            }
        }

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    private TransitRenrenDataOperations addStreamItemVideoContent(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        mValues.clear();

        // Same column layout as the link helper; only the target URI differs.
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY,
                    "raw_streamitem_id");
        }

        return this;
    }

    private TransitRenrenDataOperations updateStreamItemVideoContent(SocialNetworkObject socialNetworkObject) {
        DetailRenrenStreamItem streamItem = (DetailRenrenStreamItem)socialNetworkObject;

        mValues.clear();

        // Mirrors the video insert mapping and addresses the data row by mReferenceId.
        putStringValue("sid_data3", streamItem.getContentName());
        putStringValue("sid_data4", streamItem.getContentUrl());
        putStringValue("sid_data2", streamItem.getContentImageUrl());
        putStringValue("sid_data1", streamItem.getContentImagePath());
        putStringValue("sid_data6", streamItem.getContentDescription());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.StreamItemData.Video.CONTENT_VIDEO_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    @Override
    public TransitRenrenDataOperations addLocation(SocialNetworkObject socialNetworkObject) {
        DetailSocialNetworkLocation location = (DetailSocialNetworkLocation)socialNetworkObject;

        mValues.clear();

        // Source 0 is omitted, as in the other inserts.
        if (location.getSource() != 0) {
            putIntegerValue("source", location.getSource());
        }
        putStringValue("account", location.getAccountName());
        putStringValue("location_id", location.getId());
        // Coordinates are stored as doubles through putDoubleValue; the remaining fields are text.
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
    public TransitRenrenDataOperations updateLocation(SocialNetworkObject socialNetworkObject) {
        DetailSocialNetworkLocation location = (DetailSocialNetworkLocation)socialNetworkObject;

        mValues.clear();

        // Location update rewrites the coordinates and address fields but keeps source, account
        // and location id.
        putDoubleValue("latitude", location.getLatitude());
        putDoubleValue("longitude", location.getLongitude());
        putStringValue("location_category", location.getCategory());
        putStringValue("location_name", location.getName());
        putStringValue("country", location.getCountry());
        putStringValue("zip_code", location.getZipCode());
        putStringValue("city", location.getCity());
        putStringValue("street", location.getStreet());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    @Override
    public CommentOperations addComment(SocialNetworkObject socialNetworkObject) {
        DetailRenrenComment comment = (DetailRenrenComment)socialNetworkObject;

        mValues.clear();

        // Source 0 is omitted, as in the other inserts.
        if (comment.getSource() != 0) {
            putIntegerValue("source", comment.getSource());
        }
        putStringValue("account", comment.getAccountName());
        putStringValue("comment_id", comment.getId());
        putStringValue("author_id", comment.getAuthor().getId());
        // getParentType() and getAuthor() must be non-null. The parent type is stored by enum name
        // next to the parent id.
        putStringValue("parent_object_type", comment.getParentType().name());
        putStringValue("parent_object_id", comment.getParentId());
        putStringValue("message", comment.getMessage());
        // Unlike the stream-item, album and photo builders, the comment timestamp is written
        // without an overridden-time check.
        putLongValue("timestamp", comment.getCreatedTime());

        if (mValues.size() > 0) {
            addInsertOp(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY);
        }

        return this;
    }

    @Override
    public CommentOperations updateComment(SocialNetworkObject socialNetworkObject) {
        DetailRenrenComment comment = (DetailRenrenComment)socialNetworkObject;

        mValues.clear();

        // Only the message is updated. The op is queued only if this single put left a value in
        // mValues.
        putStringValue("message", comment.getMessage());

        if (mValues.size() > 0) {
            addUpdateOp(Uri.withAppendedPath(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY,
                    String.valueOf(mReferenceId)));
        }

        return this;
    }

    @Override
    public AlbumOperations addVideo(SocialNetworkObject socialNetworkObject) {
        return null;
    }

    @Override
    public AlbumOperations updateVideo(SocialNetworkObject socialNetworkObject) {
        return null;
    }
}
