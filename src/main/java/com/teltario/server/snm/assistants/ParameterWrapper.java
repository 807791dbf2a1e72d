/*
 * Fills in extra identifiers that some sources need before a request, such as an album's author or
 * an owning user, by mutating the given parameters object in place. wrap dispatches on the
 * parameter type. Photo lookups read the gallery tables through the content resolver, while
 * comment, like and post lookups fetch cached media, stream items or comments through
 * TransitDataManager. Which fields get filled depends on both the id type and the source number.
 * Combinations that are not handled leave the object untouched.
 */
package com.teltario.server.snm.assistants;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaVideo;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.streamitem.DetailRenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PostParameters;

/**
 * This class wraps parameters to parameter wrapper class. <br>
 * The wrapper object might contain more accuracy information for parameters. For example, when you want to query comments of a
 * photo, the objectId of photo is required in Facebook API.
 */
public class ParameterWrapper {
    /**
     * Log tag for the error logged when a source 128 comment target is not one of the recognized
     * media types.
     */
    private static final String TAG = "ParameterWrapper";

    /**
     * Wrap a parameter to parameter wrapper class or itself. This method will also wrapper the information that source requests.
     * 
     * @param context
     *            The context which can be application context.
     * @param source
     *            The social network source to distinguish which social network.
     * @param parameters
     *            The parameter to be wrapped.
     * @return The parameters which is same instance as input, but wrapped with more information.
     */
    public static <T> T wrap(Context context, int source, T parameters) {
        // Returns the very object it received, whether or not it was changed. A parameters object
        // of any other type, or null, falls through every instanceof test and is returned
        // unchanged.
        if (parameters instanceof AlbumParameters) {
            wrapAlbumParameters(context, source, (AlbumParameters) parameters);
        } else if (parameters instanceof PhotoParameters) {
            wrapPhotoParameters(context, source, (PhotoParameters) parameters);
        } else if (parameters instanceof CommentParameters) {
            wrapCommentParameters(context, source, (CommentParameters) parameters);
        } else if (parameters instanceof LikeParameters) {
            wrapLikeParameters(context, source, (LikeParameters) parameters);
        } else if (parameters instanceof PostParameters) {
            wrapPostParameters(context, source, (PostParameters) parameters);
        }
        return parameters;
    }

    /**
     * For id type 1 the id is matched against album_id and id2 becomes that album's author. For id
     * type 6 the id is matched against media_id and id2 becomes the album_id of the album that
     * holds the media.
     */
    private static void wrapPhotoParameters(Context context, int source, PhotoParameters parameters) {
        if (parameters.getIdType() == 1) {
            // Only sources 128, 8 and 2 get the author; for other sources id2 stays as it was.
            if (source == 128 || source == 8 || source == 2) {
                Cursor cursor = context.getContentResolver()
                        .query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                                new String[] { "author_id" },
                                "album_id = ?", new String[] { parameters.getId() }, null);
                try {
                    String authorId = null;
                    if (cursor.moveToFirst()) {
                        int authorIndex = cursor.getColumnIndex("author_id");
                        if (authorIndex > -1) {
                            authorId = cursor.getString(authorIndex);
                        }
                    }
                    // id2 is set even when no row or no author_id column is found, so an earlier
                    // id2 is overwritten with null.
                    parameters.setId2(authorId);
                } finally {
                    // Closing in finally releases the cursor even if reading a column throws.
                    cursor.close();
                }
            }
        } else if (parameters.getIdType() == 6) {
            // Sources 128 and 2 get the album id; source 128 also reads author_id and ph_data1 for
            // the user id and the special album id.
            if (source == 128 || source == 2) {
                String albumId = null;
                String userId = null;
                String specialAlbumId = null;
                Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                        new String[] { "author_id", "raw_album_id", "ph_data1" },
                        "media_id = ?", new String[] { parameters.getId() }, null);
                try {
                    // Only the first matching row is read; any further rows for the same media_id
                    // are ignored.
                    if (cursor.moveToFirst()) {
                        int albumIdIndex = cursor.getColumnIndex("raw_album_id");
                        if (albumIdIndex > -1) {
                            albumId = cursor.getString(albumIdIndex);
                        }
                        if (source == 128) {
                            int userIndex = cursor.getColumnIndex("author_id");
                            if (userIndex > -1) {
                                userId = cursor.getString(userIndex);
                            }
                            int phAlbumIdIndex = cursor.getColumnIndex("ph_data1");
                            if (phAlbumIdIndex > -1) {
                                specialAlbumId = cursor.getString(phAlbumIdIndex);
                            }
                        }
                    }
                } finally {
                    // The first cursor is closed before the variable is reused for the album query
                    // below.
                    cursor.close();
                }
                // With no album link found, none of id2, user id or special album id is set, even
                // for source 128.
                if (!TextUtils.isEmpty(albumId)) {
                    // The media row holds the album's primary key; look up the album's own id
                    cursor = context.getContentResolver()
                            .query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                                    new String[] { "album_id" },
                                    "_id = ?", new String[] { albumId }, null);
                    try {
                        String albumIdIntern = null;
                        if (cursor.moveToFirst()) {
                            int albumIdIndex = cursor.getColumnIndex("album_id");
                            if (albumIdIndex > -1) {
                                albumIdIntern = cursor.getString(albumIdIndex);
                            }
                        }
                        // For example, a media row with raw_album_id 5 leads to the Albums row
                        // whose _id is 5, and that row's album_id becomes id2; if that row is
                        // missing, id2 becomes null.
                        parameters.setId2(albumIdIntern);
                        // User id and special album id are applied only here, after the album
                        // lookup, so they are set only when an album link existed.
                        if (source == 128) {
                            parameters.setSpecialAlbumId(specialAlbumId);
                            parameters.setUserId(userId);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Comment parameters are completed from cached objects according to id type: ids of type 6 are
     * looked up as media, type 7 as stream items and type 2 as comments. Each branch acts only for
     * the sources it tests.
     */
    private static void wrapCommentParameters(Context context, int source, CommentParameters parameters) {
        if (parameters.getIdType() == 6) {
            if (source == 1) {
                // For source 1, an object id that is already present is kept; otherwise it is
                // derived from the media found for the id.
                if (TextUtils.isEmpty(parameters.getObjectId()) && !TextUtils.isEmpty(parameters.getId())) {
                    SocialNetworkMedia media = TransitDataManager.getMedia(context, source, new PhotoParameters(parameters
                            .getId(), parameters.getIdType(), -1, -1));
                    if (media != null) {
                        // A photo supplies its own object id and a video reuses the media id; any
                        // other media type, or no media at all, leaves the object id empty.
                        if (media.getType() == SocialNetworkMedia.MediaType.PHOTO) {
                            parameters.setObjectId(((DetailFacebookPhoto) media).getObjectId());
                        } else if (media.getType() == SocialNetworkMedia.MediaType.VIDEO) {
                            parameters.setObjectId(parameters.getId());
                        }
                    }
                }
            } else if (source == 128) {
                if (!TextUtils.isEmpty(parameters.getId())) {
                    SocialNetworkMedia media = TransitDataManager.getMedia(context, source, new PhotoParameters(parameters
                            .getId(), parameters.getIdType(), -1, -1));
                    String albumId, specialAlbumId;
                    // A null media fails both instanceof tests, so it lands in the else branch,
                    // which logs and returns with nothing set.
                    if (media instanceof DetailPicasaPhoto) {
                        DetailPicasaPhoto ph = (DetailPicasaPhoto) media;
                        albumId = ph.getAlbumId();
                        specialAlbumId = ph.getAwesomeId();
                    } else if (media instanceof DetailPicasaVideo) {
                        DetailPicasaVideo vd = (DetailPicasaVideo) media;
                        albumId = vd.getAlbumId();
                        specialAlbumId = vd.getAwesomeId();
                    } else {
                        LogUtils.e(TAG, "cannot find album.");
                        return;
                    }
                    // User id, album id and special album id are set together, and only after one
                    // of the two recognized types was found.
                    parameters.setUserId(media.getAuthor().getId());
                    parameters.setAlbumId(albumId);
                    parameters.setSpecialAlbumId(specialAlbumId);
                }
            } else if (source == 8) {
                if (!TextUtils.isEmpty(parameters.getId())) {
                    SocialNetworkMedia media = TransitDataManager.getMedia(context, source, new PhotoParameters(parameters
                            .getId(), parameters.getIdType(), -1, -1));
                    // Source 8 only needs the media author's id.
                    if (media != null) {
                        parameters.setUserId(media.getAuthor().getId());
                    }
                }
            }
        } else if (parameters.getIdType() == 7) {
            // For id type 7 on source 8 the id names a stream item, and its post type and author
            // id are copied.
            if (source == 8) {
                if (!TextUtils.isEmpty(parameters.getId())) {
                    SocialNetworkStreamItem item = TransitDataManager.getStreamItem(context, source, parameters.getId());
                    if (item != null) {
                        parameters.setRRPostType(((DetailRenrenStreamItem) item).getRRPostType());
                        parameters.setUserId(item.getAuthor().getId());
                    }
                }
            }
        } else if (parameters.getIdType() == 2) {
            if (source == 8) {
                if (!TextUtils.isEmpty(parameters.getId())) {
                    // For id type 2 on source 8 the id names a comment, and the comment's parent
                    // decides what is filled. A missing comment returns with nothing changed.
                    SocialNetworkComment comment = TransitDataManager.getComment(context, source, parameters.getId());
                    if (comment == null) {
                        return;
                    }
                    DetailRenrenComment targetComment = (DetailRenrenComment) comment;
                    // Parent types other than stream item and photo leave the parameters
                    // unchanged.
                    if (SocialNetworkComment.CommentParentType.STREAMITEM == targetComment.getParentType()) {
                        SocialNetworkStreamItem item = TransitDataManager.getStreamItem(context, source,
                                targetComment.getParentId());
                        if (item != null) {
                            parameters.setRRPostType(((DetailRenrenStreamItem) item).getRRPostType());
                            parameters.setUserId(item.getAuthor().getId());
                            // Here the parameters' id is replaced by the parent stream item's id,
                            // so after wrapping, getId no longer returns the comment id that was
                            // passed in.
                            parameters.setId(((DetailRenrenStreamItem) item).getId());
                        }
                    } else if (SocialNetworkComment.CommentParentType.PHOTO == targetComment.getParentType()) {
                        // The parent id is looked up as a media id, with id type 6 used regardless
                        // of the type on the parameters.
                        SocialNetworkMedia item = TransitDataManager.getMedia(context, source, new PhotoParameters(
                                targetComment.getParentId(), 6, -1, -1));
                        if (item != null) {
                            parameters.setUserId(item.getAuthor().getId());
                            // The comment id field receives the parent media's id, not the
                            // comment's own id.
                            parameters.setCommentId(item.getId());
                        }
                    }
                }
            }
        }
    }

    private static void wrapLikeParameters(Context context, int source, LikeParameters parameters) {
        // For source 1, a type 6 id is replaced by the photo's object id. Videos, other media
        // types and missing media keep the original id.
        if (parameters.getIdType() == 6) {
            if (source == 1) {
                if (!TextUtils.isEmpty(parameters.getId())) {
                    SocialNetworkMedia media = TransitDataManager.getMedia(context, source, new PhotoParameters(parameters
                            .getId(), parameters.getIdType(), -1, -1));
                    if (media != null && media.getType() == SocialNetworkMedia.MediaType.PHOTO) {
                        parameters.setId(((DetailFacebookPhoto) media).getObjectId());
                    }
                }
            }
        }
    }

    private static void wrapPostParameters(Context context, int source, PostParameters parameters) {
        // Post lookups ignore the id type. For source 8 with a non-empty post id, the post type is
        // copied from the cached stream item; a missing item leaves it unset.
        if (source == 8) {
            if (!TextUtils.isEmpty(parameters.getPostId())) {
                SocialNetworkStreamItem item = TransitDataManager.getStreamItem(context, source, parameters.getPostId());
                if (item != null) {
                    parameters.setPostType(((DetailRenrenStreamItem) item).getRRPostType());
                }
            }
        }
    }

    private static void wrapAlbumParameters(Context context, int source, AlbumParameters parameters) {

    }
}
