/*
 * Turns the raw objects of several social-network client libraries (Facebook, Flickr, Picasa,
 * Twitter and the Sylelin types) into one shared set of SocialNetwork* model objects. Each
 * single-item converter passes its input to checkInputData, picks a branch by instanceof on the
 * concrete raw type, builds the matching Detail* model, fills the fields that network has, and
 * then fills the fields every network shares in a common tail. List converters loop over the
 * single-item ones, and overloads that take a plain Object cast it first. Converters call each
 * other for nested data, such as users inside posts and comments, or locations inside users and
 * pages.
 */
package com.teltario.server.snm.assistants.converter;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.server.snm.utils.LogUtils;
import com.teltario.server.snm.utils.TimeUtils;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSBudget;
import com.teltario.socialnetwork.data.SNSCategory;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSEvent.RSVP_STATUS;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSHour;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPage;
import com.teltario.socialnetwork.data.SNSPaymentOptions;
import com.teltario.socialnetwork.data.SNSPhoto;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSRestaurantServices;
import com.teltario.socialnetwork.data.SNSRestaurantSpecialties;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.data.SNSVideo;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Comment;
import com.teltario.socialnetwork.facebook.data.FbNotification;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.flickr.type.FlickrAlbum;
import com.teltario.socialnetwork.flickr.type.FlickrComment;
import com.teltario.socialnetwork.flickr.type.FlickrPhoto;
import com.teltario.socialnetwork.flickr.type.FlickrUser;
import com.teltario.socialnetwork.flickr.type.FlickrVideo;
import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;
import com.teltario.socialnetwork.googleplus.type.common.PicasaAlbum;
import com.teltario.socialnetwork.googleplus.type.common.PicasaComment;
import com.teltario.socialnetwork.googleplus.type.common.PicasaPhoto;
import com.teltario.socialnetwork.googleplus.type.common.PicasaUser;
import com.teltario.socialnetwork.googleplus.type.common.PicasaVideo;
import com.teltario.socialnetwork.model.DetailSocialNetworkEvent;
import com.teltario.socialnetwork.model.DetailSocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkEvent.AttendStatus;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.SocialNetworkRestaurant;
import com.teltario.socialnetwork.model.album.DetailFacebookAlbum;
import com.teltario.socialnetwork.model.album.DetailFlickrAlbum;
import com.teltario.socialnetwork.model.album.DetailPicasaAlbum;
import com.teltario.socialnetwork.model.album.PicasaAlbum.PicasaAlbumType;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailFlickrComment;
import com.teltario.socialnetwork.model.comment.DetailPicasaComment;
import com.teltario.socialnetwork.model.comment.DetailSylelinComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment.CommentParentType;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.DetailFacebookVideo;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.DetailFlickrVideo;
import com.teltario.socialnetwork.model.media.DetailPicasaPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaVideo;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkVideo;
import com.teltario.socialnetwork.model.notification.DetailFacebookNotification;
import com.teltario.socialnetwork.model.notification.DetailSylelinNotification;
import com.teltario.socialnetwork.model.notification.SocialNetworkNotification;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailSylelinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailTwitterStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem.StreamItemCategory;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.DetailFlickrUser;
import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.DetailSylelinUser;
import com.teltario.socialnetwork.model.user.DetailTwitterUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser.Gender;
import com.teltario.socialnetwork.model.user.SocialNetworkUser.Relation;
import com.teltario.socialnetwork.sylelin.data.Sylelin;
import com.teltario.socialnetwork.sylelin.data.SylelinNotification;
import com.teltario.socialnetwork.sylelin.data.SylelinUser;
import com.teltario.socialnetwork.sylelin.data.Reply;
import com.teltario.socialnetwork.twitter.data.TwitterTweet;
import com.teltario.socialnetwork.twitter.data.TwitterUser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Only static methods and one constant, with no mutable state, so no converter depends on another
 * having run first and results depend only on the arguments passed in.
 */
public class Converter {
    /**
     * Simple class name used as the tag for every LogUtils.s trace and every Log.w warning about
     * an unexpected raw type.
     */
    private static final String TAG = Converter.class.getSimpleName();

    /**
     * Converts every album with withCover set to true, so a cover photo is attached whenever an
     * album reports photos and has a cover. A null list raises ConvertDataException from
     * checkInputData, while an empty list gives an empty result.
     */
    public static List<SocialNetworkAlbum> convertAlbums(List<? extends SNSAlbum> snsAlbums)
            throws ConvertDataException {
        checkInputData(snsAlbums);

        List<SocialNetworkAlbum> socialNetworkAlbums = new ArrayList<SocialNetworkAlbum>();
        // Output keeps input order, and an album type that convertAlbum does not handle adds a
        // null entry, so the result always has as many entries as the input.
        for (SNSAlbum album : snsAlbums) {
            socialNetworkAlbums.add(convertAlbum(true, album));
        }
        return socialNetworkAlbums;
    }

    /**
     * Support: Facebook, Flickr, Picasa
     */
    public static SocialNetworkAlbum convertAlbum(boolean withCover, SNSAlbum snsAlbum)
            throws ConvertDataException {
        // Only null is rejected here, since albums are not SNSUser objects and so skip the user ID
        // check. The Facebook branch copies the location and the Flickr and Picasa branches copy
        // the link instead; only Picasa also gets an album type. Any other SNSAlbum type matches
        // no branch, and the method returns null without running the common tail.
        checkInputData(snsAlbum);

        SocialNetworkAlbum socialNetworkAlbum = null;
        // Facebook albums carry a location but no link; Flickr and Picasa albums are the reverse.
        if (snsAlbum instanceof Album) {
            socialNetworkAlbum = new DetailFacebookAlbum();

            LogUtils.s(TAG, "convertAlbum setId " + snsAlbum.getAlbumId());
            ((DetailFacebookAlbum) socialNetworkAlbum).setId(snsAlbum.getAlbumId());

            LogUtils.s(TAG, "convertAlbum setLocation " + snsAlbum.getAlbumLocation());
            ((DetailFacebookAlbum) socialNetworkAlbum).setLocation(snsAlbum.getAlbumLocation());

            LogUtils.s(TAG, "convertAlbum setAuthor");
            // The author is a stub that holds only the owner ID taken from getAlbumFromId; it is
            // not built through convertUser, so no name, avatar or ID check is applied to it.
            DetailFacebookUser socialNetworkUser = new DetailFacebookUser();
            LogUtils.s(TAG, "convertUser setId " + snsAlbum.getAlbumFromId());
            socialNetworkUser.setId(snsAlbum.getAlbumFromId());
            ((DetailFacebookAlbum) socialNetworkAlbum).setAuthor(socialNetworkUser);

        } else if (snsAlbum instanceof FlickrAlbum) {
            socialNetworkAlbum = new DetailFlickrAlbum();

            LogUtils.s(TAG, "convertAlbum setId " + snsAlbum.getAlbumId());
            ((DetailFlickrAlbum) socialNetworkAlbum).setId(snsAlbum.getAlbumId());

            LogUtils.s(TAG, "convertAlbum setLink " + snsAlbum.getAlbumLink());
            ((DetailFlickrAlbum) socialNetworkAlbum).setLink(snsAlbum.getAlbumLink());

            LogUtils.s(TAG, "convertAlbum setAuthor");
            DetailFlickrUser flickrAuthor = new DetailFlickrUser();
            LogUtils.s(TAG, "convertUser setId " + snsAlbum.getAlbumFromId());
            flickrAuthor.setId(snsAlbum.getAlbumFromId());
            ((DetailFlickrAlbum) socialNetworkAlbum).setAuthor(flickrAuthor);
        } else if (snsAlbum instanceof PicasaAlbum) {
            socialNetworkAlbum = new DetailPicasaAlbum();

            LogUtils.s(TAG, "convertAlbum setId " + snsAlbum.getAlbumId());
            ((DetailPicasaAlbum) socialNetworkAlbum).setId(snsAlbum.getAlbumId());

            LogUtils.s(TAG, "convertAlbum setLink " + snsAlbum.getAlbumLink());
            ((DetailPicasaAlbum) socialNetworkAlbum).setLink(snsAlbum.getAlbumLink());

            // The raw type string is mapped by convertAblumType, so a string that matches none of
            // the known Picasa album kinds becomes PicasaAlbumType.UNKNOWN rather than failing.
            LogUtils.s(TAG,
                    "convertAlbum setType " + ((PicasaAlbum) snsAlbum).getAlbumType());
            ((DetailPicasaAlbum) socialNetworkAlbum).setType(convertAblumType(((PicasaAlbum) snsAlbum)
                    .getAlbumType()));

            LogUtils.s(TAG, "convertAlbum setAuthor");
            DetailPicasaUser picasaAuthor = new DetailPicasaUser();
            LogUtils.s(TAG, "convertUser setId " + snsAlbum.getAlbumFromId());
            picasaAuthor.setId(snsAlbum.getAlbumFromId());
            ((DetailPicasaAlbum) socialNetworkAlbum).setAuthor(picasaAuthor);
        }

        // The shared fields are written only when one of the three branches created a model
        // object.
        if (socialNetworkAlbum != null) {
            LogUtils.s(TAG, "convertAlbum setMediaCount " + snsAlbum.getAlbumPhotoCount());
            socialNetworkAlbum.setMediaCount(snsAlbum.getAlbumPhotoCount());

            LogUtils.s(TAG, "convertAlbum setCreatedTime " + snsAlbum.getAlbumCreatedTime());
            // Dates are stored as epoch milliseconds via getTime; a null created or updated date
            // leaves that field at whatever default the model has.
            if (snsAlbum.getAlbumCreatedTime() != null)
                socialNetworkAlbum.setCreatedTime(snsAlbum.getAlbumCreatedTime().getTime());

            LogUtils.s(TAG, "convertAlbum setModifiedTime " + snsAlbum.getAlbumUpdatedTime());
            if (snsAlbum.getAlbumUpdatedTime() != null)
                socialNetworkAlbum.setModifiedTime(snsAlbum.getAlbumUpdatedTime().getTime());

            LogUtils
                    .s(TAG, "convertAlbum setDescription " + snsAlbum.getAlbumDescription());
            socialNetworkAlbum.setDescription(snsAlbum.getAlbumDescription());

            LogUtils.s(TAG, "convertAlbum setName " + snsAlbum.getAlbumName());
            socialNetworkAlbum.setName(snsAlbum.getAlbumName());

            // All three conditions must hold: the caller asked for a cover, the album reports at
            // least one photo, and a cover exists. For example, an album whose photo count is 0
            // gets no cover even when getCover returns a photo.
            if (withCover && snsAlbum.getAlbumPhotoCount() > 0 && snsAlbum.getCover() != null) {
                LogUtils.s(TAG, "convertAlbum setCover");
                socialNetworkAlbum.setCover(convertAlbumCover(snsAlbum.getCover()));
            }
        }

        return socialNetworkAlbum;
    }

    public static List<SocialNetworkPhoto> convertRecentPhotos(Object snsRawObject)
            throws ConvertDataException {
        // Works the same way as convertPhotos(Object): it checks for null, casts the raw object to
        // a list of photos and hands it to the private list overload.
        checkInputData(snsRawObject);

        List<SNSPhoto> albums;
        try {
            // Because of generic erasure this cast checks only that the object is a List; element
            // types are checked when the private convertPhotos reads each element, and a mismatch
            // there raises ClassCastException outside this try block.
            albums = (List<SNSPhoto>) snsRawObject;

        } catch (ClassCastException cce) {

            // Only a failed cast is turned into ConvertDataException, keeping its message, so
            // callers handle one exception type for input that is not a list.
            throw new ConvertDataException(cce.getMessage());
        }

        return convertPhotos(albums);
    }

    /**
     * Support: Facebook
     */
    public static List<SocialNetworkAlbum> createEmptyAlbums(List<? extends SNSMedia> snsMedias)
            throws ConvertDataException {
        // Builds one placeholder Facebook album for each Photo, using the photo's album ID and
        // author ID, a fixed name, a media count of 1 and both times set to 0. Nothing is merged,
        // so three photos from the same album give three placeholder albums with the same ID.
        checkInputData(snsMedias);

        List<SocialNetworkAlbum> socialNetworkAlbums = new ArrayList<SocialNetworkAlbum>();
        for (SNSMedia media : snsMedias) {
            SocialNetworkAlbum socialNetworkAlbum = null;
            // Media that is not a Facebook Photo leaves the album null, and that null is still
            // added to the result below.
            if (media instanceof Photo) {
                socialNetworkAlbum = new DetailFacebookAlbum();
                ((DetailFacebookAlbum) socialNetworkAlbum).setId(media.getAlbumId());
                ((DetailFacebookAlbum) socialNetworkAlbum).setName("emptyalbum-fakename");
                // The placeholder author is a stub holding only the photo's author ID, built
                // without convertUser.
                DetailFacebookUser author = new DetailFacebookUser();
                author.setId(media.getPhotoFromId());
                ((DetailFacebookAlbum) socialNetworkAlbum).setAuthor(author);
                ((DetailFacebookAlbum) socialNetworkAlbum).setMediaCount(1);
                ((DetailFacebookAlbum) socialNetworkAlbum).setCreatedTime(0);
                ((DetailFacebookAlbum) socialNetworkAlbum).setModifiedTime(0);
            }

            // Adding unconditionally keeps the result the same length and order as the input media
            // list.
            socialNetworkAlbums.add(socialNetworkAlbum);
        }

        return socialNetworkAlbums;
    }

    public static List<SocialNetworkPhoto> convertPhotos(Object snsRawObject)
            throws ConvertDataException {
        // Public entry for an untyped result object: it checks for null, casts to a list of
        // SNSPhoto and delegates to the private overload, which does the per-item work.
        checkInputData(snsRawObject);

        List<SNSPhoto> snsPhotos;
        try {
            // The cast checks only that the object is a List; the element type is checked later,
            // when each element is read.
            snsPhotos = (List<SNSPhoto>) snsRawObject;

        } catch (ClassCastException cce) {
            throw new ConvertDataException(cce.getMessage());
        }

        return convertPhotos(snsPhotos);
    }

    private static List<SocialNetworkPhoto> convertPhotos(List<? extends SNSPhoto> snsPhotos)
            throws ConvertDataException {
        // Each photo goes through convertMedia, which sends any SNSPhoto to convertPhoto and then
        // adds the shared media fields. A photo type convertPhoto does not handle returns null,
        // which passes the cast and becomes a null entry.
        checkInputData(snsPhotos);

        List<SocialNetworkPhoto> socialNetworkPhotos = new ArrayList<SocialNetworkPhoto>();
        for (SNSPhoto photo : snsPhotos) {
            // Routing through convertMedia rather than calling convertPhoto directly is what fills
            // name, created time, thumbnails, album index, comment count, size and MIME type.
            socialNetworkPhotos.add((SocialNetworkPhoto) convertMedia(photo));
        }

        return socialNetworkPhotos;
    }

    public static SocialNetworkMedia convertMedia(SNSMedia snsMedia) throws ConvertDataException {
        // Two-level dispatch: first photo or video, then the network inside convertPhoto or
        // convertVideo, and after that the fields common to all media. If the input is neither an
        // SNSPhoto nor an SNSVideo, or its network is not handled, the result is null and the
        // common fields are skipped.
        checkInputData(snsMedia);

        SocialNetworkMedia socialNetworkMedia = null;
        if (snsMedia instanceof SNSPhoto) {
            socialNetworkMedia = convertPhoto((SNSPhoto) snsMedia);
        } else if (snsMedia instanceof SNSVideo) {
            socialNetworkMedia = convertVideo((SNSVideo) snsMedia);
        }

        // This tail overwrites nothing unexpected: where a network branch already set the comment
        // count or size, the same getters are called again on the same object.
        if (socialNetworkMedia != null) {
            LogUtils.s(TAG, "convertMedia setName " + snsMedia.getName());
            socialNetworkMedia.setName(snsMedia.getName());

            LogUtils.s(TAG, "convertMedia setCreatedTime " + snsMedia.getCreatedTime());
            socialNetworkMedia.setCreatedTime(snsMedia.getCreatedTime());

            LogUtils.s(TAG, "convertMedia setThumbnailUrl " + snsMedia.getThumbnailUrl());
            socialNetworkMedia.setThumbnailUrl(snsMedia.getThumbnailUrl());

            LogUtils.s(TAG, "convertMedia setTinyThumbnailUrl " + snsMedia.getThumbnailUrl());
            // No separate tiny-thumbnail value is read from the source, so both thumbnail fields
            // receive the URL returned by getThumbnailUrl.
            socialNetworkMedia.setTinyThumbnailUrl(snsMedia.getThumbnailUrl());

            LogUtils.s(TAG, "convertMedia setAlbumIndex " + snsMedia.getPosition());
            // The media's position within its source album becomes its album index.
            socialNetworkMedia.setAlbumIndex(snsMedia.getPosition());

            LogUtils.s(TAG, "convertMedia setCommentCount " + snsMedia.getCommentsCount());
            socialNetworkMedia.setCommentCount(snsMedia.getCommentsCount());

            LogUtils.s(TAG, "convertMedia setWidth " + snsMedia.getWidth());
            socialNetworkMedia.setWidth(snsMedia.getWidth());

            LogUtils.s(TAG, "convertMedia setHeight " + snsMedia.getHeight());
            socialNetworkMedia.setHeight(snsMedia.getHeight());

            LogUtils.s(TAG, "convertMedia setMimetype " + snsMedia.getMimeType());
            socialNetworkMedia.setMimetype(snsMedia.getMimeType());

        }

        return socialNetworkMedia;
    }

    /**
     * Public entry for a list that may mix photos and videos: it checks for null, casts the raw
     * object and delegates to the private overload.
     */
    public static List<SocialNetworkMedia> convertMediaList(Object rawData)
            throws ConvertDataException {
        checkInputData(rawData);

        List<SNSMedia> snsMediaList;
        try {
            // Only the List type is verified by this cast; elements are checked when the private
            // overload iterates them.
            snsMediaList = (List<SNSMedia>) rawData;

        } catch (ClassCastException cce) {
            throw new ConvertDataException(cce.getMessage());
        }

        return convertMediaList(snsMediaList);
    }

    private static List<SocialNetworkMedia> convertMediaList(List<? extends SNSMedia> snsMediaList)
            throws ConvertDataException {
        // Every element is converted through convertMedia, so each entry is a photo model, a video
        // model, or null for a type that is not handled, in input order.
        checkInputData(snsMediaList);

        List<SocialNetworkMedia> socialNetworkMediaList = new ArrayList<SocialNetworkMedia>();
        for (SNSMedia snsMedia : snsMediaList) {
            socialNetworkMediaList.add(convertMedia(snsMedia));
        }

        return socialNetworkMediaList;
    }

    /**
     * Support: Facebook, Flickr, Picasa
     */
    public static SocialNetworkPhoto convertPhoto(SNSPhoto snsPhoto) throws ConvertDataException {
        // All three network branches copy ID, album ID, modified time, comment count and an author
        // stub holding only the author ID; Facebook also copies object ID, like count, like,
        // can-like and can-comment flags, Flickr its size, and Picasa its true album ID. The photo
        // URL is set afterwards for any handled type, and an unhandled SNSPhoto subclass returns
        // null.
        checkInputData(snsPhoto);

        SocialNetworkPhoto socialNetworkPhoto = null;
        // Facebook photos are the only ones that carry like and permission flags.
        if (snsPhoto instanceof Photo) {
            socialNetworkPhoto = new DetailFacebookPhoto();

            LogUtils.s(TAG, "convertPhoto setId " + snsPhoto.getMediaId());
            ((DetailFacebookPhoto) socialNetworkPhoto).setId(snsPhoto.getMediaId());

            LogUtils.s(TAG, "convertPhoto setAlbumId " + snsPhoto.getAlbumId());
            ((DetailFacebookPhoto) socialNetworkPhoto).setAlbumId(snsPhoto.getAlbumId());

            LogUtils.s(TAG, "convertPhoto setModifiedTime " + snsPhoto.getModifiedTime());
            ((DetailFacebookPhoto) socialNetworkPhoto).setModifiedTime(snsPhoto.getModifiedTime());

            LogUtils.s(TAG, "convertPhoto setObjectId " + snsPhoto.getObjectId());
            ((DetailFacebookPhoto) socialNetworkPhoto).setObjectId(snsPhoto.getObjectId());

            LogUtils.s(TAG, "convertPhoto setLikeCount "
                    + ((Photo) snsPhoto).getPhotoLikesCount());
            ((DetailFacebookPhoto) socialNetworkPhoto).setLikeCount(((Photo) snsPhoto)
                    .getPhotoLikesCount());

            LogUtils.s(TAG,
                    "convertPhoto setLike " + ((Photo) snsPhoto).getPhotoUserLikes());
            ((DetailFacebookPhoto) socialNetworkPhoto).setLike(((Photo) snsPhoto)
                    .getPhotoUserLikes());

            LogUtils.s(TAG, "convertPhoto setAuthor");
            // The author is a stub with only the ID from getPhotoFromId; it does not go through
            // convertUser, so an empty author ID is not rejected here.
            DetailFacebookUser socialNetworkUser = new DetailFacebookUser();
            LogUtils.s(TAG, "convertUser setId " + snsPhoto.getPhotoFromId());
            socialNetworkUser.setId(snsPhoto.getPhotoFromId());
            socialNetworkPhoto.setAuthor(socialNetworkUser);

            LogUtils.s(TAG, "convertPhoto setCommentCount " + snsPhoto.getCommentsCount());
            ((DetailFacebookPhoto) socialNetworkPhoto).setCommentCount(snsPhoto
                    .getCommentsCount());

            LogUtils.s(TAG, "convertPhoto setCanLike " + ((Photo) snsPhoto).getCanLike());
            ((DetailFacebookPhoto) socialNetworkPhoto).setCanLike(((Photo) snsPhoto).getCanLike());

            LogUtils.s(TAG, "convertPhoto setCanComment " + ((Photo) snsPhoto).getCanComment());
            ((DetailFacebookPhoto) socialNetworkPhoto).setCanComment(((Photo) snsPhoto)
                    .getCanComment());

        } else if (snsPhoto instanceof FlickrPhoto) {

            // Flickr photos also get width and height in this branch; when called through
            // convertMedia, the same values are set again there.
            socialNetworkPhoto = new DetailFlickrPhoto();

            LogUtils.s(TAG, "convertPhoto setId " + snsPhoto.getMediaId());
            ((DetailFlickrPhoto) socialNetworkPhoto).setId(snsPhoto.getMediaId());

            LogUtils.s(TAG, "convertPhoto setAlbumId " + snsPhoto.getAlbumId());
            ((DetailFlickrPhoto) socialNetworkPhoto).setAlbumId(snsPhoto.getAlbumId());

            LogUtils.s(TAG, "convertPhoto setModifiedTime " + snsPhoto.getModifiedTime());
            ((DetailFlickrPhoto) socialNetworkPhoto).setModifiedTime(snsPhoto.getModifiedTime());

            LogUtils.s(TAG, "convertPhoto setWidth "
                    + ((FlickrPhoto) snsPhoto).getWidth());
            ((DetailFlickrPhoto) socialNetworkPhoto).setWidth(((FlickrPhoto) snsPhoto).getWidth());

            LogUtils.s(TAG, "convertPhoto setHeight "
                    + ((FlickrPhoto) snsPhoto).getHeight());
            ((DetailFlickrPhoto) socialNetworkPhoto).setHeight(((FlickrPhoto) snsPhoto).getHeight());

            LogUtils.s(TAG, "convertPhoto setAuthor");
            DetailFlickrUser socialNetworkUser = new DetailFlickrUser();
            LogUtils.s(TAG, "convertUser setId " + snsPhoto.getPhotoFromId());
            socialNetworkUser.setId(snsPhoto.getPhotoFromId());
            socialNetworkPhoto.setAuthor(socialNetworkUser);

            LogUtils.s(TAG, "convertPhoto setCommentCount " + snsPhoto.getCommentsCount());
            ((DetailFlickrPhoto) socialNetworkPhoto).setCommentCount(snsPhoto
                    .getCommentsCount());

        } else if (snsPhoto instanceof PicasaPhoto) {

            // Picasa photos get no like or permission data, but they carry two album IDs.
            socialNetworkPhoto = new DetailPicasaPhoto();

            LogUtils.s(TAG, "convertPhoto setId " + snsPhoto.getMediaId());
            ((DetailPicasaPhoto) socialNetworkPhoto).setId(snsPhoto.getMediaId());

            LogUtils.s(TAG, "convertPhoto setAlbumId " + snsPhoto.getAlbumId());
            ((DetailPicasaPhoto) socialNetworkPhoto).setAlbumId(snsPhoto.getAlbumId());

            LogUtils.s(TAG, "convertPhoto setModifiedTime " + snsPhoto.getModifiedTime());
            ((DetailPicasaPhoto) socialNetworkPhoto).setModifiedTime(snsPhoto.getModifiedTime());

            LogUtils.s(TAG, "convertPhoto setAuthor");
            DetailPicasaUser socialNetworkUser = new DetailPicasaUser();
            LogUtils.s(TAG, "convertUser setId " + snsPhoto.getPhotoFromId());
            socialNetworkUser.setId(snsPhoto.getPhotoFromId());
            socialNetworkPhoto.setAuthor(socialNetworkUser);

            LogUtils.s(TAG, "convertPhoto setCommentCount " + snsPhoto.getCommentsCount());
            ((DetailPicasaPhoto) socialNetworkPhoto).setCommentCount(snsPhoto
                    .getCommentsCount());

            // getTrueAlbumId is stored through setAwesomeId, next to the plain album ID set above,
            // so the model keeps both identifiers.
            LogUtils.s(TAG,
                    "convertPhoto set " + ((PicasaPhoto) snsPhoto).getTrueAlbumId());
            ((DetailPicasaPhoto) socialNetworkPhoto)
                    .setAwesomeId(((PicasaPhoto) snsPhoto).getTrueAlbumId());

        }

        // The full-size photo URL comes from getSourceUrl and is set only when a branch built a
        // model.
        if (socialNetworkPhoto != null) {
            LogUtils.s(TAG, "convertPhoto setPhotoUrl " + snsPhoto.getSourceUrl());
            socialNetworkPhoto.setPhotoUrl(snsPhoto.getSourceUrl());
        }

        return socialNetworkPhoto;
    }

    public static SocialNetworkVideo convertVideo(SNSVideo snsVideo) throws ConvertDataException {
        // Mirrors convertPhoto for videos. Facebook videos get a like count, a length and a
        // can-comment flag, and the length is multiplied by 1000 and cast to int, so a 90-second
        // video is stored as 90000. Flickr videos get only ID, album ID, modified time and author;
        // Picasa videos also get a comment count and their true album ID.
        checkInputData(snsVideo);

        SocialNetworkVideo socialNetworkVideo = null;
        if (snsVideo instanceof Video) {
            // Facebook videos take their author from getPhotoFromId, the same getter the photo
            // converters use.
            socialNetworkVideo = new DetailFacebookVideo();

            LogUtils.s(TAG, "convertVideo setId " + snsVideo.getMediaId());
            ((DetailFacebookVideo) socialNetworkVideo).setId(snsVideo.getMediaId());

            LogUtils.s(TAG, "convertVideo setAlbumId " + snsVideo.getAlbumId());
            ((DetailFacebookVideo) socialNetworkVideo).setAlbumId(snsVideo.getAlbumId());

            LogUtils.s(TAG, "convertVideo setModifiedTime " + snsVideo.getModifiedTime());
            ((DetailFacebookVideo) socialNetworkVideo).setModifiedTime(snsVideo.getModifiedTime());

            LogUtils.s(TAG, "convertVideo setLikeCount "
                    + ((Video) snsVideo).getLikeCount());
            ((DetailFacebookVideo) socialNetworkVideo).setLikeCount(((Video) snsVideo)
                    .getLikeCount());

            LogUtils.s(TAG, "convertVideo setAuthor");
            // The author is an ID-only stub, as in the photo and album converters.
            DetailFacebookUser socialNetworkUser = new DetailFacebookUser();
            LogUtils.s(TAG, "convertUser setId " + snsVideo.getPhotoFromId());
            socialNetworkUser.setId(snsVideo.getPhotoFromId());
            socialNetworkVideo.setAuthor(socialNetworkUser);

            // length is in seconds, stored in milliseconds
            LogUtils.s(TAG, "convertVideo setLength " + ((Video) snsVideo).getLength());
            ((DetailFacebookVideo) socialNetworkVideo)
                    .setLength((int) (((Video) snsVideo).getLength() * 1000));

            LogUtils.s(TAG, "convertPhoto setCanComment " + ((Video) snsVideo).getCanComment());
            ((DetailFacebookVideo) socialNetworkVideo).setCanComment(((Video) snsVideo)
                    .getCanComment());
        } else if (snsVideo instanceof FlickrVideo) {

            // No comment count is set in this branch; convertMedia still sets one from the shared
            // getter when it is the caller.
            socialNetworkVideo = new DetailFlickrVideo();

            LogUtils.s(TAG, "convertVideo setId " + snsVideo.getMediaId());
            ((DetailFlickrVideo) socialNetworkVideo).setId(snsVideo.getMediaId());

            LogUtils.s(TAG, "convertVideo setAlbumId " + snsVideo.getAlbumId());
            ((DetailFlickrVideo) socialNetworkVideo).setAlbumId(snsVideo.getAlbumId());

            LogUtils.s(TAG, "convertVideo setModifiedTime " + snsVideo.getModifiedTime());
            ((DetailFlickrVideo) socialNetworkVideo).setModifiedTime(snsVideo.getModifiedTime());

            LogUtils.s(TAG, "convertVideo setAuthor");
            DetailFlickrUser socialNetworkUser = new DetailFlickrUser();
            LogUtils.s(TAG, "convertUser setId " + snsVideo.getPhotoFromId());
            socialNetworkUser.setId(snsVideo.getPhotoFromId());
            socialNetworkVideo.setAuthor(socialNetworkUser);
            
        } else if (snsVideo instanceof PicasaVideo) {

            // As with Picasa photos, the true album ID is kept through setAwesomeId next to the
            // plain album ID.
            socialNetworkVideo = new DetailPicasaVideo();

            LogUtils.s(TAG, "convertVideo setId " + snsVideo.getMediaId());
            ((DetailPicasaVideo) socialNetworkVideo).setId(snsVideo.getMediaId());

            LogUtils.s(TAG, "convertVideo setAlbumId " + snsVideo.getAlbumId());
            ((DetailPicasaVideo) socialNetworkVideo).setAlbumId(snsVideo.getAlbumId());

            LogUtils.s(TAG, "convertVideo setModifiedTime " + snsVideo.getModifiedTime());
            ((DetailPicasaVideo) socialNetworkVideo).setModifiedTime(snsVideo.getModifiedTime());

            LogUtils.s(TAG, "convertVideo setAuthor");
            DetailPicasaUser socialNetworkUser = new DetailPicasaUser();
            LogUtils.s(TAG, "convertUser setId " + snsVideo.getPhotoFromId());
            socialNetworkUser.setId(snsVideo.getPhotoFromId());
            socialNetworkVideo.setAuthor(socialNetworkUser);
            
            LogUtils.s(TAG, "convertPhoto setCommentCount " + snsVideo.getCommentsCount());
            ((DetailPicasaVideo) socialNetworkVideo).setCommentCount(snsVideo.getCommentsCount());
            
            LogUtils.s(TAG, "convertPhoto set " + ((PicasaVideo) snsVideo).getTrueAlbumId());
            ((DetailPicasaVideo) socialNetworkVideo).setAwesomeId(((PicasaVideo) snsVideo).getTrueAlbumId());
            
        }

        // The playable video URL comes from getSourceUrl and is written only when a branch created
        // a model.
        if (socialNetworkVideo != null) {
            LogUtils.s(TAG, "convertVideo setVideoUrl " + snsVideo.getSourceUrl());
            socialNetworkVideo.setVideoUrl(snsVideo.getSourceUrl());
        }

        return socialNetworkVideo;
    }

    public static SocialNetworkPhoto convertAlbumCover(SNSPhoto coverPhoto)
            throws ConvertDataException {
        // Builds a thin photo for use as an album cover: only the thumbnail URL and MIME type are
        // copied, with no ID, author or full URL. An unhandled photo type gives null, which
        // convertAlbum then stores as the cover.
        checkInputData(coverPhoto);

        SocialNetworkPhoto socialNetworkCoverPhoto = null;
        if (coverPhoto instanceof Photo) {
            socialNetworkCoverPhoto = new DetailFacebookPhoto();
        } else if (coverPhoto instanceof FlickrPhoto) {
            socialNetworkCoverPhoto = new DetailFlickrPhoto();
        } else if (coverPhoto instanceof PicasaPhoto) {
            socialNetworkCoverPhoto = new DetailPicasaPhoto();
        }

        if (socialNetworkCoverPhoto != null) {
            LogUtils
                    .s(TAG, "convertPhoto setThumbnailUrl " + coverPhoto.getThumbnailUrl());
            socialNetworkCoverPhoto.setThumbnailUrl(coverPhoto.getThumbnailUrl());

            LogUtils.s(TAG, "convertPhoto setMimetype " + coverPhoto.getMimeType());
            socialNetworkCoverPhoto.setMimetype(coverPhoto.getMimeType());
        }

        return socialNetworkCoverPhoto;
    }

    public static List<SocialNetworkUser> convertUsers(List<? extends SNSUser> snsUsers)
            throws ConvertDataException {
        // checkInputData here checks only the list reference; each element is validated in
        // convertUser, so one null user or one user with an empty ID aborts the whole list with
        // ConvertDataException.
        checkInputData(snsUsers);

        List<SocialNetworkUser> socialNetworkUsers = new ArrayList<SocialNetworkUser>();
        for (SNSUser user : snsUsers) {
            socialNetworkUsers.add(convertUser(user));
        }

        return socialNetworkUsers;
    }

    public static SocialNetworkUser convertUser(SNSUser snsUser) throws ConvertDataException {
        // checkInputData rejects a null user and a user whose ID is empty. Each network branch
        // copies its own fields and tags any location it converts with a fixed source value: 1 in
        // the Facebook branch, 4 for Sylelin, 16 for Twitter and 2 for Flickr. Avatar URL, name
        // and relation are filled for every handled type, and an unhandled type logs a warning and
        // returns null.
        checkInputData(snsUser);

        SocialNetworkUser socialNetworkUser = null;
        if (snsUser instanceof User) {
            socialNetworkUser = new DetailFacebookUser();

            LogUtils.s(TAG, "convertUser setId " + snsUser.getUserId());
            ((DetailFacebookUser) socialNetworkUser).setId(snsUser.getUserId());

            LogUtils.s(TAG, "convertUser setBirthday " + snsUser.getUserBirthday());
            // The birthday is reformatted by TimeUtils only when present; an empty or null string
            // leaves it unset instead of passing it to the formatter.
            if (!TextUtils.isEmpty(snsUser.getUserBirthday())) {
                socialNetworkUser.setBirthday(TimeUtils.changeFacebookBirthdayFormat(snsUser
                        .getUserBirthday()));
            }

            LogUtils.s(TAG, "convertUser setCurrentLocation "
                    + snsUser.getUserCurrentLocation());
            // Both a non-null place and a non-empty place ID are needed; a place without an ID is
            // dropped rather than converted into a location with no ID.
            if (snsUser.getUserCurrentLocation() != null
                    && !TextUtils.isEmpty(snsUser.getUserCurrentLocation().getPlaceId())) {
                SocialNetworkLocation socialNetworkLocation = convertLocation(snsUser
                        .getUserCurrentLocation());
                ((DetailSocialNetworkLocation) socialNetworkLocation)
                        .setSource(1);
                // convertLocation always builds a DetailSocialNetworkLocation, which is why the
                // cast that sets the source above holds.
                socialNetworkUser.setCurrentLocation(socialNetworkLocation);
            }

            LogUtils.s(TAG, "convertUser setHometown "
                    + snsUser.getUserHometownLocation());
            if (snsUser.getUserHometownLocation() != null
                    && !TextUtils.isEmpty(snsUser.getUserHometownLocation().getPlaceId())) {
                SocialNetworkLocation socialNetworkLocation = convertLocation(snsUser
                        .getUserHometownLocation());
                ((DetailSocialNetworkLocation) socialNetworkLocation)
                        .setSource(1);
                ((DetailFacebookUser) socialNetworkUser).setHometown(socialNetworkLocation);
            }

            LogUtils.s(TAG, "convertUser setPartner "
                    + ((User) snsUser).getSignificant());

            // The partner is converted recursively through convertUser, which throws on an empty
            // ID; checking the ID first avoids that exception for a partly filled partner, and
            // requiring a name as well means an ID-only partner is skipped.
            if (((User) snsUser).getSignificant() != null
                    && !TextUtils.isEmpty(((User) snsUser).getSignificant().getUserId()) 
                    && !TextUtils.isEmpty(((User) snsUser).getSignificant().getUserName())) {

                ((DetailFacebookUser) socialNetworkUser).setPartner(convertUser(((User) snsUser).getSignificant()));
            }

            // The raw integer gender is mapped by convertGender, for example 2 to MALE and 1 to
            // FEMALE.
            LogUtils.s(TAG, "convertUser setGender "
                    + convertGender(((User) snsUser).getGender()));
            ((DetailFacebookUser) socialNetworkUser).setGender(convertGender(((User) snsUser)
                    .getGender()));

            // These Facebook fields are read straight from public fields of User and passed
            // through unchanged.
            LogUtils.s(TAG, "convertUser setAboutMessage " + ((User) snsUser).about_me);
            ((DetailFacebookUser) socialNetworkUser).setAboutMessage(((User) snsUser).about_me);

            LogUtils.s(TAG, "convertUser setActivities " + ((User) snsUser).activities);
            ((DetailFacebookUser) socialNetworkUser).setActivities(((User) snsUser).activities);

            LogUtils.s(TAG, "convertUser setEmail " + ((User) snsUser).email);
            ((DetailFacebookUser) socialNetworkUser).setEmail(((User) snsUser).email);

            LogUtils.s(TAG, "convertUser setInterests " + ((User) snsUser).interests);
            ((DetailFacebookUser) socialNetworkUser).setInterests(((User) snsUser).interests);

            LogUtils.s(TAG, "convertUser setPrivacy " + ((User) snsUser).privacy);
            ((DetailFacebookUser) socialNetworkUser).setPrivacy(((User) snsUser).privacy);

            LogUtils.s(TAG, "convertUser setRelationStatus "
                    + ((User) snsUser).relationship_status);
            ((DetailFacebookUser) socialNetworkUser)
                    .setRelationStatus(((User) snsUser).relationship_status);

            LogUtils.s(TAG, "convertUser setCoverUrl " + ((User) snsUser).coverUrl);
            ((DetailFacebookUser) socialNetworkUser).setCoverUrl(((User) snsUser).coverUrl);

            LogUtils.s(TAG, "convertUser setDescription " + ((User) snsUser).description);
            ((DetailFacebookUser) socialNetworkUser).setDescription(((User) snsUser).description);

            LogUtils.s(TAG, "convertUser setCategory " + ((User) snsUser).category);
            ((DetailFacebookUser) socialNetworkUser).setCategory(((User) snsUser).category);

            LogUtils.s(TAG, "convertUser setFansCount " + ((User) snsUser).fans);
            ((DetailFacebookUser) socialNetworkUser).setFansCount(((User) snsUser).fans);

            LogUtils.s(TAG, "convertUser setMembersCount " + ((User) snsUser).members);
            ((DetailFacebookUser) socialNetworkUser).setMembersCount(((User) snsUser).members);

        } else if (snsUser instanceof SylelinUser) {

            // Sylelin users get birthday, current location, gender, avatar, fan and friend counts
            // and karma; their birthday uses the Sylelin-specific TimeUtils format.
            socialNetworkUser = new DetailSylelinUser();

            LogUtils.s(TAG, "convertUser setId " + snsUser.getUserId());
            ((DetailSylelinUser) socialNetworkUser).setId(snsUser.getUserId());

            LogUtils.s(TAG, "convertUser setBirthday " + snsUser.getUserBirthday());
            if (!TextUtils.isEmpty(snsUser.getUserBirthday())) {
                socialNetworkUser.setBirthday(TimeUtils.changeSylelinBirthdayFormat(snsUser
                        .getUserBirthday()));
            }

            LogUtils.s(TAG, "convertUser setCurrentLocation "
                    + snsUser.getUserCurrentLocation());
            if (snsUser.getUserCurrentLocation() != null
                    && !TextUtils.isEmpty(snsUser.getUserCurrentLocation().getPlaceId())) {
                // Locations in this branch are tagged with source value 4.
                SocialNetworkLocation socialNetworkLocation = convertLocation(snsUser
                        .getUserCurrentLocation());
                ((DetailSocialNetworkLocation) socialNetworkLocation).setSource(4);
                socialNetworkUser.setCurrentLocation(socialNetworkLocation);
            }

            LogUtils.s(TAG, "convertUser setGender "
                    + convertGender(((SylelinUser) snsUser).getGender()));
            ((DetailSylelinUser) socialNetworkUser).setGender(convertGender(((SylelinUser) snsUser)
                    .getGender()));

            // The Sylelin avatar goes through setAvator, separately from the avatar URL set in the
            // common tail from getUserImageUrl.
            LogUtils.s(TAG, "convertUser setAvator " + ((SylelinUser) snsUser).getAvatar());
            ((DetailSylelinUser) socialNetworkUser).setAvator(((SylelinUser) snsUser).getAvatar());

            LogUtils.s(TAG, "convertUser setFansCount "
                    + ((SylelinUser) snsUser).getFansCount());
            ((DetailSylelinUser) socialNetworkUser).setFansCount(((SylelinUser) snsUser)
                    .getFansCount());

            LogUtils.s(TAG, "convertUser setFriendsCount "
                    + ((SylelinUser) snsUser).getFriendsCount());
            ((DetailSylelinUser) socialNetworkUser).setFriendsCount(((SylelinUser) snsUser)
                    .getFriendsCount());

            LogUtils.s(TAG, "convertUser setKarma " + ((SylelinUser) snsUser).getKarma());
            ((DetailSylelinUser) socialNetworkUser).setKarma(((SylelinUser) snsUser).getKarma());

        } else if (snsUser instanceof TwitterUser) {

            // Twitter users get no birthday or gender; only location, description and two counts
            // are copied.
            socialNetworkUser = new DetailTwitterUser();

            LogUtils.s(TAG, "convertUser setId " + snsUser.getUserId());
            ((DetailTwitterUser) socialNetworkUser).setId(snsUser.getUserId());

            LogUtils.s(TAG, "convertUser setCurrentLocation "
                    + snsUser.getUserCurrentLocation());
            if (snsUser.getUserCurrentLocation() != null
                    && !TextUtils.isEmpty(snsUser.getUserCurrentLocation().getPlaceId())) {
                // Locations in this branch are tagged with source value 16.
                SocialNetworkLocation socialNetworkLocation = convertLocation(snsUser
                        .getUserCurrentLocation());
                ((DetailSocialNetworkLocation) socialNetworkLocation).setSource(16);
                ((DetailTwitterUser) socialNetworkUser).setCurrentLocation(socialNetworkLocation);
            }

            LogUtils.s(TAG, "convertUser setDescription "
                    + ((TwitterUser) snsUser).getDescription());
            ((DetailTwitterUser) socialNetworkUser).setDescription(((TwitterUser) snsUser)
                    .getDescription());

            LogUtils.s(TAG, "convertUser setFollowerCount "
                    + ((TwitterUser) snsUser).getFollowersCount());
            ((DetailTwitterUser) socialNetworkUser).setFollowerCount(((TwitterUser) snsUser)
                    .getFollowersCount());

            // The following count is read from getFriendsCount, since that is the raw getter this
            // Twitter type offers for it.
            LogUtils.s(TAG, "convertUser setFollowingCount "
                    + ((TwitterUser) snsUser).getFriendsCount());
            ((DetailTwitterUser) socialNetworkUser).setFollowingCount(((TwitterUser) snsUser)
                    .getFriendsCount());
        } else if (snsUser instanceof FlickrUser) {
            // Flickr users carry three relationship flags plus an optional current location tagged
            // with source value 2.
            socialNetworkUser = new DetailFlickrUser();

            LogUtils.s(TAG, "convertUser setId " + snsUser.getUserId());
            ((DetailFlickrUser) socialNetworkUser).setId(snsUser.getUserId());

            LogUtils.s(TAG, "convertUser setIsFriend " + ((FlickrUser) snsUser).isFriend());
            ((DetailFlickrUser) socialNetworkUser).setIsFriend(((FlickrUser) snsUser).isFriend());

            LogUtils.s(TAG, "convertUser setIsFamily " + ((FlickrUser) snsUser).isFamily());
            ((DetailFlickrUser) socialNetworkUser).setIsFamily(((FlickrUser) snsUser).isFamily());

            LogUtils.s(TAG, "convertUser setIsContact " + ((FlickrUser) snsUser).isContact());
            ((DetailFlickrUser) socialNetworkUser).setIsContact(((FlickrUser) snsUser).isContact());

            LogUtils.s(TAG, "convertUser setCurrentLocation "
                    + snsUser.getUserCurrentLocation());
            if (snsUser.getUserCurrentLocation() != null
                    && !TextUtils.isEmpty(snsUser.getUserCurrentLocation().getPlaceId())) {
                SocialNetworkLocation socialNetworkLocation = convertLocation(snsUser
                        .getUserCurrentLocation());
                ((DetailSocialNetworkLocation) socialNetworkLocation).setSource(2);
                ((DetailFlickrUser) socialNetworkUser).setCurrentLocation(socialNetworkLocation);
            }
        } else if (snsUser instanceof PicasaUser) {
            // Picasa users get only ID and gender here, plus the common tail.
            socialNetworkUser = new DetailPicasaUser();

            LogUtils.s(TAG, "convertUser setId " + snsUser.getUserId());
            ((DetailPicasaUser) socialNetworkUser).setId(snsUser.getUserId());

            LogUtils.s(TAG, "convertUser setGender "
                    + convertGender(((PicasaUser) snsUser).getGender()));
            ((DetailPicasaUser) socialNetworkUser).setGender(convertGender(((PicasaUser) snsUser)
                    .getGender()));

        } else {

            // An unhandled user type is logged and leaves the result null, so the common tail
            // below is skipped and null is returned.
            Log.w(TAG, "convertUser: unexpected snsUser:" + snsUser);
        }

        // Avatar URL, name and relation are shared by every handled user type.
        if (socialNetworkUser != null) {
            LogUtils.s(TAG, "convertUser setAvatorUrl " + snsUser.getUserImageUrl());
            socialNetworkUser.setAvatorUrl(snsUser.getUserImageUrl());

            LogUtils.s(TAG, "convertUser setName " + snsUser.getUserName());
            socialNetworkUser.setName(snsUser.getUserName());

            LogUtils.s(TAG, "convertUser setRelation "
                    + convertRelation(snsUser.getMyRelation()));
            // The raw relation integer is mapped by convertRelation; for example 1 becomes FRIEND
            // and an unlisted value such as 3 becomes UNKNOWN.
            socialNetworkUser.setRelation(convertRelation(snsUser.getMyRelation()));
        }

        return socialNetworkUser;
    }

    /**
     * 1. If the source is Facebook (1), users, places, albums and photos are
     * used to fill in the stream items.
     * 
     * 2. Else, only posts are used.
     */
    public static List<SocialNetworkStreamItem> convertStreamItems(int source, Object posts,
            Object users, Object places, Object albums, Object photos) throws ConvertDataException {
        // Only the source values 1, 4, 16, 256 and 8 are accepted; anything else, for example 2,
        // throws before the posts are looked at. Of the values convertSource returns, 2 and 128
        // are therefore rejected here.
        if (source != 1 && source != 4
                && source != 16 && source != 256
                && source != 8) {
            throw new ConvertDataException("Unsupport this source " + source);
        }
        // Only the posts must be non-null; the four extra lists may be null and are then simply
        // not used.
        checkInputData(posts);

        List<SNSPost> snsPosts;
        List<SNSUser> snsUsers = null;
        List<SNSPlace> snsPlaces = null;
        List<SNSAlbum> snsAlbums = null;
        List<SNSPhoto> snsPhotos = null;
        try {
            snsPosts = (List<SNSPost>) posts;

            // The extra lists are cast only for source 1; for every other source they stay null,
            // so the private overload does no enrichment even for Post items.
            if (source == 1) {
                snsUsers = (List<SNSUser>) users;
                snsPlaces = (List<SNSPlace>) places;
                snsAlbums = (List<SNSAlbum>) albums;
                snsPhotos = (List<SNSPhoto>) photos;

            }

        } catch (ClassCastException cce) {
            throw new ConvertDataException(cce.getMessage());
        }

        // Delegates with typed lists; the element types are checked only as each list is iterated.
        return convertStreamItems(source, snsPosts, snsUsers, snsPlaces, snsAlbums, snsPhotos);
    }

    private static List<SocialNetworkStreamItem> convertStreamItems(int source,
            List<? extends SNSPost> snsPosts, List<? extends SNSUser> snsUsers,
            List<? extends SNSPlace> snsPlaces, List<? extends SNSAlbum> snsAlbums,
            List<? extends SNSPhoto> snsPhotos) throws ConvertDataException {
        // The private overload checks the same accepted sources again before doing any work.
        if (source != 1 && source != 4
                && source != 16 && source != 256
                && source != 8) {
            throw new ConvertDataException("Unsupport this source " + source);
        }
        // A null posts list is rejected here as well, before the loop.
        checkInputData(snsPosts);

        List<SocialNetworkStreamItem> socialNetworkStreamItems = new ArrayList<SocialNetworkStreamItem>();
        for (SNSPost snsPost : snsPosts) {
            // The base item comes from convertStreamItem and is null for an unhandled post type;
            // it is still added to the result below.
            SocialNetworkStreamItem socialNetworkStreamItem = convertStreamItem(snsPost);
            // Only Facebook Post items are enriched from the side lists; other items keep exactly
            // what convertStreamItem built.
            if (snsPost instanceof Post) {

                // find author from user
                if (snsUsers != null) {
                    // Every user is scanned with no early exit, so when several users match the
                    // poster ID the last one wins, and it replaces the author convertStreamItem
                    // already set. Each listed user needs a non-null ID because equals is called
                    // on it.
                    for (SNSUser user : snsUsers) {
                        if (user.getUserId().equals(snsPost.getPosterId())) {
                            socialNetworkStreamItem.setAuthor(convertUser(user));
                        }
                    }
                }

                // find contentLocation from place
                if (snsPlaces != null) {
                    for (SNSPlace place : snsPlaces) {
                        // The post's checkin and its place must be non-null, and each listed place
                        // needs a non-null ID. A match replaces the content location from
                        // convertStreamItem with one tagged source 1, and the last match wins.
                        if (place.getPlaceId().equals(
                                ((Post) snsPost).get_Checkin().getPlace().getPlaceId())) {
                            SocialNetworkLocation socialNetworkLocation = convertLocation(place);
                            ((DetailSocialNetworkLocation) socialNetworkLocation)
                                    .setSource(1);
                            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                                    .setContentLocation(socialNetworkLocation);
                        }
                    }
                }

                // find contentAlbum from album
                if (snsAlbums != null) {
                    // A matching album is converted without a cover, since withCover is false;
                    // when several albums match, the last one is kept.
                    for (SNSAlbum album : snsAlbums) {
                        if (album.getAlbumId().equals(((Post) snsPost).getAlbumId())) {
                            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                                    .setContentAlbum(convertAlbum(false, album));
                        }
                    }
                }

                // find contentPhoto from photo
                if (snsPhotos != null) {
                    // Keeps the post's own photo object for every pair with equal media IDs. For
                    // example, a list holding A and B and a post holding B and C give content
                    // photos [B]. A duplicate in either list adds B twice, and when nothing
                    // matches, an empty list replaces the photos convertStreamItem set.
                    List<SNSPhoto> contentPhotos = new ArrayList<SNSPhoto>();
                    for (SNSPhoto photo : snsPhotos) {
                        for (SNSPhoto p : ((Post) snsPost).Photos) {
                            if (photo.getMediaId().equals(p.getMediaId())) {
                                contentPhotos.add(p);
                            }
                        }
                    }
                    ((DetailFacebookStreamItem) socialNetworkStreamItem)
                            .setContentPhotos(convertPhotos(contentPhotos));
                }
            } else {

                // The warning is logged for every non-Post item, including Sylelin and Twitter
                // posts that convertStreamItem did convert; the item is kept either way.
                Log.w(TAG, "convertStreamItems: unexpected snsPost:" + snsPost);
            }
            socialNetworkStreamItems.add(socialNetworkStreamItem);
        }
        return socialNetworkStreamItems;
    }

    public static SocialNetworkStreamItem convertStreamItem(SNSPost snsPost)
            throws ConvertDataException {
        // Each handled network copies ID, created time, category and author; the created date must
        // be non-null because getTime is called on it directly. The author goes through
        // convertUser, so an author with an empty ID throws ConvertDataException and stops the
        // conversion. An unhandled post type logs a warning and returns null.
        checkInputData(snsPost);

        SocialNetworkStreamItem socialNetworkStreamItem = null;
        if (snsPost instanceof Post) {
            // The Facebook branch reads counts, content fields, photos, checkin location, author,
            // recipient and the like flag from Post.
            socialNetworkStreamItem = new DetailFacebookStreamItem();

            LogUtils.s(TAG, "convertStreamItem setId " + snsPost.getPostId());
            ((DetailFacebookStreamItem) socialNetworkStreamItem).setId(snsPost.getPostId());

            LogUtils.s(TAG, "convertStreamItem setCreatedTime "
                    + snsPost.getCreatedTime().getTime());
            ((DetailFacebookStreamItem) socialNetworkStreamItem).setCreatedTime(snsPost
                    .getCreatedTime().getTime());

            LogUtils.s(TAG, "convertStreamItem setCommentCount "
                    + ((Post) snsPost).getPostCommentsCount());
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setCommentCount(((Post) snsPost).getPostCommentsCount());

            LogUtils.s(TAG, "convertStreamItem setLikeCount "
                    + ((Post) snsPost).getLikeNum());
            ((DetailFacebookStreamItem) socialNetworkStreamItem).setLikeCount(((Post) snsPost)
                    .getLikeNum());

            // The type string is mapped by convertStreamItemCategory; an unrecognised or empty
            // type gives UNKNOWN.
            LogUtils.s(TAG, "convertUser setContentCategory "
                    + convertStreamItemCategory(snsPost.getType()));
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentCategory(convertStreamItemCategory(snsPost.getType()));

            LogUtils.s(TAG, "convertStreamItem setContentMessage "
                    + ((Post) snsPost).getPostMessage());
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentMessage(((Post) snsPost).getPostMessage());

            LogUtils.s(TAG, "convertStreamItem setContentName "
                    + ((Post) snsPost).getPostTitle());
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentName(((Post) snsPost).getPostTitle());

            LogUtils.s(TAG, "convertStreamItem setContentImageUrl "
                    + ((Post) snsPost).getPostPictureURL());
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentImageUrl(((Post) snsPost).getPostPictureURL());

            LogUtils.s(TAG, "convertStreamItem setContentUrl "
                    + ((Post) snsPost).getPostSourceURL());
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentUrl(((Post) snsPost).getPostSourceURL());

            LogUtils.s(TAG, "convertStreamItem setContentDescription "
                    + ((Post) snsPost).getPostDescription());
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentDescription(((Post) snsPost).getPostDescription());

            // The post's whole Photos list is converted; it must be non-null, because
            // convertPhotos rejects null with ConvertDataException.
            LogUtils.s(TAG, "convertStreamItem setContentPhotos");
            ((DetailFacebookStreamItem) socialNetworkStreamItem)
                    .setContentPhotos(convertPhotos(((Post) snsPost).Photos));

            LogUtils.s(TAG, "convertStreamItem setContentLocation");
            // The checkin and its place must be non-null here; the location is added, tagged
            // source 1, only when the place ID is non-empty.
            if (!TextUtils.isEmpty(((Post) snsPost).get_Checkin().getPlace().getPlaceId())) {
                SocialNetworkLocation socialNetworkLocation = convertLocation(((Post) snsPost)
                        .get_Checkin().getPlace());
                ((DetailSocialNetworkLocation) socialNetworkLocation)
                        .setSource(1);
                ((DetailFacebookStreamItem) socialNetworkStreamItem)
                        .setContentLocation(socialNetworkLocation);
            }

            // The author comes from getPostFrom and goes through convertUser, so the whole item
            // fails when that user's ID is empty.
            LogUtils.s(TAG, "convertStreamItem setAuthor");
            ((DetailFacebookStreamItem) socialNetworkStreamItem).setAuthor(convertUser(((Post) snsPost).getPostFrom()));

            LogUtils.s(TAG, "convertStreamItem setRecipient");
            // getPostTo must be non-null; a recipient with an empty ID leaves the recipient unset
            // instead of failing in convertUser.
            if (!TextUtils.isEmpty(((Post) snsPost).getPostTo().getUserId())) {
                ((DetailFacebookStreamItem) socialNetworkStreamItem).setRecipient(convertUser(((Post) snsPost).getPostTo()));
            }

            // The current user's like flag is read from the public user_likes field of Post.
            LogUtils.s(TAG, "convertStreamItem setLike");
            ((DetailFacebookStreamItem) socialNetworkStreamItem).setLike(((Post) snsPost).user_likes);

        } else if (snsPost instanceof Sylelin) {
            // Sylelin items get message and image always, name and URL only for some categories,
            // plus response count, favorite, mute and unread flags.
            socialNetworkStreamItem = new DetailSylelinStreamItem();

            LogUtils.s(TAG, "convertStreamItem setId " + snsPost.getPostId());
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setId(snsPost.getPostId());

            LogUtils.s(TAG, "convertStreamItem setCreatedTime "
                    + snsPost.getCreatedTime().getTime());
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setCreatedTime(snsPost
                    .getCreatedTime().getTime());

            // The category is computed again in the checks below; each call maps the same string
            // to the same value.
            LogUtils.s(TAG, "convertUser setContentCategory "
                    + convertStreamItemCategory(snsPost.getType()));
            ((DetailSylelinStreamItem) socialNetworkStreamItem)
                    .setContentCategory(convertStreamItemCategory(snsPost.getType()));

            LogUtils.s(TAG, "convertStreamItem setContentMessage "
                    + ((Sylelin) snsPost).getContent().getMessage());
            ((DetailSylelinStreamItem) socialNetworkStreamItem)
                    .setContentMessage(((Sylelin) snsPost).getContent().getMessage());

            LogUtils.s(TAG, "convertStreamItem setContentImageUrl "
                    + ((Sylelin) snsPost).getContent().getImgSrc());
            ((DetailSylelinStreamItem) socialNetworkStreamItem)
                    .setContentImageUrl(((Sylelin) snsPost).getContent().getImgSrc());

            // A Sylelin post gets a content name and URL only for the link and video categories.
            // Other categories keep just the message and the image.
            if (convertStreamItemCategory(snsPost.getType()) == StreamItemCategory.LINK) {
                LogUtils.s(TAG, "convertStreamItem setContentName "
                        + ((Sylelin) snsPost).getContent().getLinkName());
                ((DetailSylelinStreamItem) socialNetworkStreamItem)
                        .setContentName(((Sylelin) snsPost).getContent().getLinkName());

                LogUtils.s(TAG, "convertStreamItem setContentUrl "
                        + ((Sylelin) snsPost).getContent().getLinkSrc());
                ((DetailSylelinStreamItem) socialNetworkStreamItem)
                        .setContentUrl(((Sylelin) snsPost).getContent().getLinkSrc());

            } else if (convertStreamItemCategory(snsPost.getType()) == StreamItemCategory.VIDEO) {
                LogUtils.s(TAG, "convertStreamItem setContentName "
                        + ((Sylelin) snsPost).getContent().getVideoName());
                ((DetailSylelinStreamItem) socialNetworkStreamItem)
                        .setContentName(((Sylelin) snsPost).getContent().getVideoName());

                LogUtils.s(TAG, "convertStreamItem setContentUrl "
                        + ((Sylelin) snsPost).getContent().getYouTubeSrc());
                ((DetailSylelinStreamItem) socialNetworkStreamItem)
                        .setContentUrl(((Sylelin) snsPost).getContent().getYouTubeSrc());
            }

            // The author comes from getPosterData and is validated by convertUser, so an empty
            // poster ID fails the item.
            LogUtils.s(TAG, "convertStreamItem setAuthor");
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setAuthor(convertUser(((Sylelin) snsPost).getPosterData()));

            // The comment count is read from the response count.
            LogUtils.s(TAG, "convertStreamItem setCommentCount "
                    + ((Sylelin) snsPost).getResponseCount());
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setCommentCount(((Sylelin) snsPost)
                    .getResponseCount());

            LogUtils.s(TAG, "convertStreamItem setFavorite "
                    + ((Sylelin) snsPost).getFavorite());
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setFavorite(((Sylelin) snsPost)
                    .getFavorite());

            LogUtils
                    .s(TAG, "convertStreamItem setMute " + ((Sylelin) snsPost).getIsMute());
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setMute(((Sylelin) snsPost).getIsMute());

            LogUtils.s(TAG, "convertStreamItem setUnread "
                    + ((Sylelin) snsPost).getIsUnread());
            ((DetailSylelinStreamItem) socialNetworkStreamItem).setUnread(((Sylelin) snsPost)
                    .getIsUnread());

        } else if (snsPost instanceof TwitterTweet) {

            // Twitter items carry no comment or like count; beyond ID, time, category, author,
            // retweet data and message, the only other field filled depends on the category.
            socialNetworkStreamItem = new DetailTwitterStreamItem();

            LogUtils.s(TAG, "convertStreamItem setId " + snsPost.getPostId());
            ((DetailTwitterStreamItem) socialNetworkStreamItem).setId(snsPost.getPostId());

            LogUtils.s(TAG, "convertStreamItem setCreatedTime "
                    + snsPost.getCreatedTime().getTime());
            ((DetailTwitterStreamItem) socialNetworkStreamItem).setCreatedTime(snsPost
                    .getCreatedTime().getTime());

            LogUtils.s(TAG, "convertUser setContentCategory "
                    + convertStreamItemCategory(snsPost.getType()));
            ((DetailTwitterStreamItem) socialNetworkStreamItem)
                    .setContentCategory(convertStreamItemCategory(snsPost.getType()));

            // The author comes from getPoster and goes through convertUser, so an empty poster ID
            // throws.
            LogUtils.s(TAG, "convertStreamItem setAuthor");
            ((DetailTwitterStreamItem) socialNetworkStreamItem)
                    .setAuthor(convertUser(((TwitterTweet) snsPost).getPoster()));

            LogUtils.s(TAG, "convertStreamItem setRetweet "
                    + ((TwitterTweet) snsPost).IsRetweetByMe());
            ((DetailTwitterStreamItem) socialNetworkStreamItem)
                    .setRetweet(((TwitterTweet) snsPost).IsRetweetByMe());

            // A retweet ID is set only when the _reTweet reference is non-null, and its toString
            // value is stored.
            if (((TwitterTweet) snsPost)._reTweet != null) {
                LogUtils.s(TAG, "convertStreamItem setRetweetId "
                        + ((TwitterTweet) snsPost)._reTweet.toString());
                ((DetailTwitterStreamItem) socialNetworkStreamItem)
                        .setRetweetId(((TwitterTweet) snsPost)._reTweet.toString());
            }

            LogUtils.s(TAG, "convertStreamItem setContentMessage "
                    + ((TwitterTweet) snsPost).getContent().getMessage());
            ((DetailTwitterStreamItem) socialNetworkStreamItem)
                    .setContentMessage(((TwitterTweet) snsPost).getContent().getMessage());

            // Photo tweets get an image URL, link tweets the link and video tweets the video URL;
            // STATUS, CHECKIN and UNKNOWN tweets keep only the message.
            if (convertStreamItemCategory(snsPost.getType()) == StreamItemCategory.PHOTO) {
                LogUtils.s(TAG, "convertStreamItem setContentImageUrl "
                        + ((TwitterTweet) snsPost).getContent().getImgSrc());
                ((DetailTwitterStreamItem) socialNetworkStreamItem)
                        .setContentImageUrl(((TwitterTweet) snsPost).getContent().getImgSrc());

            } else if (convertStreamItemCategory(snsPost.getType()) == StreamItemCategory.LINK) {
                LogUtils.s(TAG, "convertStreamItem setContentUrl "
                        + ((TwitterTweet) snsPost).getContent().getLinkSrc());
                ((DetailTwitterStreamItem) socialNetworkStreamItem)
                        .setContentUrl(((TwitterTweet) snsPost).getContent().getLinkSrc());

            } else if (convertStreamItemCategory(snsPost.getType()) == StreamItemCategory.VIDEO) {
                LogUtils.s(TAG, "convertStreamItem setContentUrl "
                        + ((TwitterTweet) snsPost).getContent().getYouTubeSrc());
                ((DetailTwitterStreamItem) socialNetworkStreamItem)
                        .setContentUrl(((TwitterTweet) snsPost).getContent().getYouTubeSrc());
            }
        } else {

            // Unhandled post types are logged and give null, which the list overload still adds.
            Log.w(TAG, "convertStreamItem: unexpected snsPost:" + snsPost);
        }

        return socialNetworkStreamItem;
    }

    /**
     * parentId is only used for Facebook photo comments.
     */
    private static SocialNetworkComment convertComment(SNSComment snsComment,
            CommentParentType parentType, String parentId) throws ConvertDataException {
        // The source ID plays a different role per network: for Facebook it is the parent ID, or
        // the object ID when the parent type is PHOTO; for Sylelin it is the stream item ID; for
        // Flickr and Picasa it is the photo ID. Only the Facebook branch stores the parent type.
        // All handled types then share the message, created time and author tail.
        checkInputData(snsComment);

        SocialNetworkComment socialNetworkComment = null;
        if (snsComment instanceof Comment) {
            socialNetworkComment = new DetailFacebookComment();

            LogUtils.s(TAG, "convertComment setId " + snsComment.getCommentId());
            ((DetailFacebookComment) socialNetworkComment).setId(snsComment.getCommentId());

            LogUtils.s(TAG, "convertComment setParentType " + parentType);
            ((DetailFacebookComment) socialNetworkComment).setParentType(parentType);

            // For example, convertPhotoComments(list, "p1") gives parent ID "p1" and the comment's
            // source ID as object ID, while convertStreamItemComments stores the source ID as
            // parent ID and sets no object ID.
            if (parentType == CommentParentType.PHOTO) {
                LogUtils.s(TAG, "convertComment setParentId " + parentId);
                ((DetailFacebookComment) socialNetworkComment).setParentId(parentId);

                LogUtils.s(TAG, "convertComment setObjectId " + snsComment.getSourceId());
                ((DetailFacebookComment) socialNetworkComment).setObjectId(snsComment.getSourceId());

            } else {
                LogUtils.s(TAG, "convertComment setParentId " + snsComment.getSourceId());
                ((DetailFacebookComment) socialNetworkComment).setParentId(snsComment
                        .getSourceId());
            }


            LogUtils.s(TAG, "convertComment canLike " + ((Comment) snsComment)
                    .getCanLike());
            ((DetailFacebookComment) socialNetworkComment).setCanLike(((Comment) snsComment)
                    .getCanLike());

            LogUtils.s(TAG, "convertComment setLike "
                    + ((Comment) snsComment).getCommentIsMyLike());
            ((DetailFacebookComment) socialNetworkComment).setLike(((Comment) snsComment)
                    .getCommentIsMyLike());

            LogUtils.s(TAG, "convertComment setLikeCount "
                    + ((Comment) snsComment).getCommentLikeCount());
            ((DetailFacebookComment) socialNetworkComment).setLikeCount(((Comment) snsComment)
                    .getCommentLikeCount());

        } else if (snsComment instanceof Reply) {

            socialNetworkComment = new DetailSylelinComment();

            LogUtils.s(TAG, "convertComment setId " + snsComment.getCommentId());
            ((DetailSylelinComment) socialNetworkComment).setId(snsComment.getCommentId());

            LogUtils.s(TAG, "convertComment setStreamItemId " + snsComment.getSourceId());
            ((DetailSylelinComment) socialNetworkComment).setStreamItemId(snsComment.getSourceId());
        } else if (snsComment instanceof FlickrComment) {
            socialNetworkComment = new DetailFlickrComment();

            LogUtils.s(TAG, "convertComment setId " + snsComment.getCommentId());
            ((DetailFlickrComment) socialNetworkComment).setId(snsComment.getCommentId());

            LogUtils.s(TAG, "convertComment setPhotoId " + snsComment.getSourceId());
            ((DetailFlickrComment) socialNetworkComment).setPhotoId(snsComment.getSourceId());
            
        
        } else if (snsComment instanceof PicasaComment) {
            socialNetworkComment = new DetailPicasaComment();

            LogUtils.s(TAG, "convertComment setId " + snsComment.getCommentId());
            ((DetailPicasaComment) socialNetworkComment).setId(snsComment.getCommentId());

            LogUtils.s(TAG, "convertComment setPhotoId " + snsComment.getSourceId());
            ((DetailPicasaComment) socialNetworkComment).setPhotoId(snsComment.getSourceId());            
        
        } else {

            // Unhandled comment types are logged and leave the result null, so the tail below is
            // skipped.
            Log.w(TAG, "convertComment: unexpected snsComment:" + snsComment);
        }

        // Runs only for handled types, which is why the shared fields need no casts.
        if (socialNetworkComment != null) {
            LogUtils.s(TAG, "convertComment setMessage " + snsComment.getCommentMessage());
            socialNetworkComment.setMessage(snsComment.getCommentMessage());

            LogUtils.s(TAG, "convertComment setCreatedTime "
                    + snsComment.getCommentCreatedTime().getTime());
            // The created date must be non-null, since getTime is called on it.
            socialNetworkComment.setCreatedTime(snsComment.getCommentCreatedTime().getTime());

            LogUtils.s(TAG, "convertComment setAuthor");
            // The author goes through convertUser, so a comment whose author ID is empty throws
            // and aborts the whole comment list.
            socialNetworkComment.setAuthor(convertUser(snsComment.getCommentFrom()));
        }

        return socialNetworkComment;
    }

    private static List<SocialNetworkComment> convertComments(List<? extends SNSComment> snsComments,
            CommentParentType parentType, String parentId) throws ConvertDataException {
        // The same parent type and parent ID apply to every comment in the list, and output order
        // follows input order.
        checkInputData(snsComments);

        List<SocialNetworkComment> socialNetworkComments = new ArrayList<SocialNetworkComment>();
        for (SNSComment snsComment : snsComments) {
            socialNetworkComments.add(convertComment(snsComment, parentType, parentId));
        }

        return socialNetworkComments;
    }

    public static List<SocialNetworkComment> convertStreamItemComments(
            List<? extends SNSComment> snsComments) throws ConvertDataException {
        // Stream-item comments pass no parent ID, so Facebook comments take their parent from each
        // comment's source ID.
        return convertComments(snsComments, CommentParentType.STREAMITEM, null);
    }

    public static List<SocialNetworkComment> convertPhotoComments(
            List<? extends SNSComment> snsComments, String photoId) throws ConvertDataException {
        // The given photo ID becomes the parent of every Facebook comment in the list.
        return convertComments(snsComments, CommentParentType.PHOTO, photoId);
    }

    public static SocialNetworkNotification convertNotification(SNSNotification snsNotification)
            throws ConvertDataException {
        // Facebook notifications get ID, message, sender and recipient but no created time;
        // Sylelin notifications get ID, sender, created time and message but no recipient. Any
        // other type returns null, and unlike the user and post converters, no warning is logged.
        checkInputData(snsNotification);

        SocialNetworkNotification socialNetworkNotification = null;
        if (snsNotification instanceof FbNotification) {
            socialNetworkNotification = new DetailFacebookNotification();

            LogUtils.s(TAG,
                    "convertNotification setId " + ((FbNotification) snsNotification).getNotificationId());
            ((DetailFacebookNotification) socialNetworkNotification)
                    .setId(((FbNotification) snsNotification).getNotificationId());

            // The message is the title text turned into a String with toString, so getTitleText
            // must not return null.
            LogUtils.s(TAG, "convertNotification setMessage "
                    + ((FbNotification) snsNotification).getTitleText().toString());
            ((DetailFacebookNotification) socialNetworkNotification)
                    .setMessage(((FbNotification) snsNotification).getTitleText().toString());

            LogUtils.s(TAG, "convertNotification setSender");
            ((DetailFacebookNotification) socialNetworkNotification).setSender(convertUser(snsNotification.getSender()));

            LogUtils.s(TAG, "convertNotification setRecipient");
            ((DetailFacebookNotification) socialNetworkNotification)
                    .setRecipient(convertUser(((FbNotification) snsNotification).getRecipient()));
        } else if (snsNotification instanceof SylelinNotification) {
            socialNetworkNotification = new DetailSylelinNotification();

            LogUtils.s(TAG,
                    "convertNotification setId " + ((SylelinNotification) snsNotification).getNotificationId());
            ((DetailSylelinNotification) socialNetworkNotification)
                    .setId(((SylelinNotification) snsNotification).getNotificationId());

            LogUtils.s(TAG, "convertNotification setSender");
            SocialNetworkUser sender = convertUser(snsNotification.getSender());
            ((DetailSylelinNotification) socialNetworkNotification).setSender(sender);

            // The Sylelin created time is taken from the notification's updated date, in epoch
            // milliseconds.
            LogUtils.s(TAG, "convertNotification setCreatedTime "
                    + ((SylelinNotification) snsNotification).getUpdatedTime().getTime());
            ((DetailSylelinNotification) socialNetworkNotification)
                    .setCreatedTime(((SylelinNotification) snsNotification).getUpdatedTime().getTime());

            LogUtils.s(TAG, "convertNotification setMessage "
                    + ((SylelinNotification) snsNotification).getBodyText());
            ((DetailSylelinNotification) socialNetworkNotification)
                    .setMessage(((SylelinNotification) snsNotification).getBodyText());
        }

        return socialNetworkNotification;
    }

    public static List<SocialNetworkNotification> convertNotifications(
            List<? extends SNSNotification> snsNotifications) throws ConvertDataException {
        // Elements are validated one by one in convertNotification; unhandled types add null
        // entries in place.
        checkInputData(snsNotifications);

        List<SocialNetworkNotification> socialNetworkNotifications = new ArrayList<SocialNetworkNotification>();
        for (SNSNotification snsNotification : snsNotifications) {
            socialNetworkNotifications.add(convertNotification(snsNotification));
        }

        return socialNetworkNotifications;
    }

    public static List<SocialNetworkLocation> convertLocations(List<? extends SNSPlace> snsPlaces)
            throws ConvertDataException {
        // Locations converted here keep no source value, unlike those built inside convertUser,
        // convertStreamItem and convertPage, which set one after calling convertLocation.
        checkInputData(snsPlaces);

        List<SocialNetworkLocation> socialNetworkLocations = new ArrayList<SocialNetworkLocation>();
        for (SNSPlace snsPlace : snsPlaces) {
            socialNetworkLocations.add(convertLocation(snsPlace));
        }

        return socialNetworkLocations;
    }

    public static SocialNetworkLocation convertLocation(SNSPlace snsPlace) throws ConvertDataException {
        // Always builds a DetailSocialNetworkLocation, so callers may cast the result to set a
        // source. Every field is copied as is, the raw zip is stored through setZipCode, and the
        // source is left for the caller to set.
        checkInputData(snsPlace);

        SocialNetworkLocation socialNetworkLocation = new DetailSocialNetworkLocation();

        LogUtils.s(TAG, "convertLocation setId " + snsPlace.getPlaceId());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setId(snsPlace.getPlaceId());

        LogUtils.s(TAG, "convertLocation setLatitude " + snsPlace.getLat());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setLatitude(snsPlace.getLat());

        LogUtils.s(TAG, "convertLocation setLongitude " + snsPlace.getLong());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setLongitude(snsPlace.getLong());

        LogUtils.s(TAG, "convertLocation setCategory " + snsPlace.getCategory());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setCategory(snsPlace.getCategory());

        LogUtils.s(TAG, "convertLocation setCity " + snsPlace.getCity());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setCity(snsPlace.getCity());

        LogUtils.s(TAG, "convertLocation setCountry " + snsPlace.getCountry());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setCountry(snsPlace.getCountry());

        LogUtils.s(TAG, "convertLocation setName " + snsPlace.getName());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setName(snsPlace.getName());

        LogUtils.s(TAG, "convertLocation setStreet " + snsPlace.getStreet());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setStreet(snsPlace.getStreet());

        LogUtils.s(TAG, "convertLocation setZip " + snsPlace.getZip());
        ((DetailSocialNetworkLocation) socialNetworkLocation).setZipCode(snsPlace.getZip());

        LogUtils.s(TAG, "convertLocation setCheckinCount " + snsPlace.getCheckinCount());
        ((DetailSocialNetworkLocation) socialNetworkLocation)
                .setCheckinCount(snsPlace.getCheckinCount());

        return socialNetworkLocation;
    }

    public static List<SocialNetworkEvent> convertEvents(List<SNSEvent> snsEvent)
            throws ConvertDataException {
        // A null list throws; each event is converted in order by convertEvent.
        checkInputData(snsEvent);

        List<SocialNetworkEvent> events = new ArrayList<SocialNetworkEvent>();
        for (SNSEvent event: snsEvent) {
            events.add(convertEvent(event));
        }

        return events;
    }

    public static SocialNetworkEvent convertEvent(SNSEvent snsEvent)
            throws ConvertDataException {
        // After the null check the instanceof test always passes, so every event gets a model
        // tagged with source value 1. The start date must be non-null, while the end date is
        // optional, and the creator goes through convertUser, so a creator with an empty ID
        // throws.
        checkInputData(snsEvent);
        
        SocialNetworkEvent socialNewtorkEvent = null;
        if (snsEvent instanceof SNSEvent) {
            socialNewtorkEvent = new DetailSocialNetworkEvent();

            ((DetailSocialNetworkEvent) socialNewtorkEvent).setSource(1);
            
            LogUtils.s(TAG, "convertEvent setId " + snsEvent.getId());
            ((DetailSocialNetworkEvent) socialNewtorkEvent).setId(
                    snsEvent.getId());
            
            // Events without an end date keep the model's default end time.
            if (snsEvent.getEndTime() != null) {
                LogUtils.s(TAG, "convertEvent setEndTime " + snsEvent.getEndTime().
                        getTime());
                ((DetailSocialNetworkEvent) socialNewtorkEvent).setEndTime(
                        snsEvent.getEndTime().getTime());
            }
            
            LogUtils.s(TAG, "convertEvent setStartTime " + snsEvent.getStartTime().
                    getTime());
            ((DetailSocialNetworkEvent) socialNewtorkEvent).setStartTime(
                    snsEvent.getStartTime().getTime());

            LogUtils.s(TAG, "convertEvent setName " + snsEvent.getName());
            ((DetailSocialNetworkEvent) socialNewtorkEvent).setName(
                    snsEvent.getName());

            LogUtils.s(TAG, "convertEvent setLocation "
                    + snsEvent.getLocation());
            ((DetailSocialNetworkEvent) socialNewtorkEvent).setLocation(
                    snsEvent.getLocation());

            // RSVP values are mapped by convertAttendStatus; a null status becomes UNKNOWN.
            LogUtils.s(TAG, "convertEvent setAttendStatus "
                    + snsEvent.getRsvpStatus());
            ((DetailSocialNetworkEvent) socialNewtorkEvent).setAttendStatus(
                    convertAttendStatus(snsEvent.getRsvpStatus()));

            LogUtils.s(TAG, "convertStreamItem setAuthor");
            ((DetailSocialNetworkEvent) socialNewtorkEvent).setCreator(convertUser(snsEvent
                    .getCreator()));
        } 

        return socialNewtorkEvent;
    }

    public static List<SocialNetworkFriendGroup> convertFriendGroups(List<SNSFriendGroup> snsFriendGroup)
            throws ConvertDataException {
        // Groups are converted one by one, in input order.
        checkInputData(snsFriendGroup);

        List<SocialNetworkFriendGroup> friendGroups = new ArrayList<SocialNetworkFriendGroup>();
        for (SNSFriendGroup group: snsFriendGroup) {
            friendGroups.add(convertFriendGroup(group));
        }

        return friendGroups;
    }

    public static SocialNetworkFriendGroup convertFriendGroup(SNSFriendGroup snsFriendGroup)
            throws ConvertDataException {
        // As with events, the instanceof test always passes after the null check; each group gets
        // source value 1, and the member list from getMembers is handed to setMemberIds.
        checkInputData(snsFriendGroup);
        
        SocialNetworkFriendGroup socialNewtorkFriendGroup = null;
        if (snsFriendGroup instanceof SNSFriendGroup) {
            socialNewtorkFriendGroup = new DetailSocialNetworkFriendGroup();

            ((DetailSocialNetworkFriendGroup) socialNewtorkFriendGroup).setSource(1);
            
            LogUtils.s(TAG, "convertFriendGroup setId " + snsFriendGroup.getGroupId());
            ((DetailSocialNetworkFriendGroup) socialNewtorkFriendGroup).setId(
                    snsFriendGroup.getGroupId());
            
            LogUtils.s(TAG, "convertFriendGroup setName " + snsFriendGroup.getGroupName());
            ((DetailSocialNetworkFriendGroup) socialNewtorkFriendGroup).setName(
                    snsFriendGroup.getGroupName());

            LogUtils.s(TAG, "convertFriendGroup setMemberIds "
                    + snsFriendGroup.getMembers());
            ((DetailSocialNetworkFriendGroup) socialNewtorkFriendGroup).setMemberIds(
                    snsFriendGroup.getMembers());
        } 

        return socialNewtorkFriendGroup;
    }

    public static List<SocialNetworkCheckin> convertCheckins(List<? extends SNSCheckinPage> snsCheckins)
            throws ConvertDataException {
        // Each check-in is converted by convertCheckin, so one check-in with a null page aborts
        // the whole list.
        checkInputData(snsCheckins);

        List<SocialNetworkCheckin> socialNetworkCheckins = new ArrayList<SocialNetworkCheckin>();
        for (SNSCheckinPage snsCheckin : snsCheckins) {
            socialNetworkCheckins.add(convertCheckin(snsCheckin));
        }

        return socialNetworkCheckins;
    }

    public static SocialNetworkCheckin convertCheckin(SNSCheckinPage snsCheckin) throws ConvertDataException {
        // Always returns a SocialNetworkCheckin with the author ID taken from getUid. The page is
        // converted by convertPage, which throws ConvertDataException when it is null.
        checkInputData(snsCheckin);

        SocialNetworkCheckin socialNetworkCheckin = new SocialNetworkCheckin();

        LogUtils.s(TAG, "convertCheckin setAuthorId " + snsCheckin.getUid());
        socialNetworkCheckin.setAuthorId(snsCheckin.getUid());

        LogUtils.s(TAG, "convertCheckin setId " + snsCheckin.getCheckinId());
        socialNetworkCheckin.setId(snsCheckin.getCheckinId());

        LogUtils.s(TAG, "convertCheckin setCreatedTime " + snsCheckin.getCreatedTime());
        socialNetworkCheckin.setCreatedTime(snsCheckin.getCreatedTime());

        LogUtils.s(TAG, "convertCheckin setPage " + snsCheckin.getPage());
        socialNetworkCheckin.setPage(convertPage(snsCheckin.getPage()));

        return socialNetworkCheckin;
    }

    public static SocialNetworkPage convertPage(SNSPage snsPage) throws ConvertDataException {
        // Every page becomes a SocialNetworkRestaurant. The services, specialties and payment
        // options objects must be non-null because their fields are read directly, and so must the
        // location; budgets and categories are joined into strings and opening hours into a 7 by 2
        // array.
        checkInputData(snsPage);

        SocialNetworkPage socialNetworkPage = new SocialNetworkRestaurant();

        LogUtils.s(TAG, "convertPage setServices " + snsPage.getRestaurantServices());
        ((SocialNetworkRestaurant) socialNetworkPage).setServices(
                convertRestaurantServices(snsPage.getRestaurantServices()));

        LogUtils.s(TAG, "convertPage setSpecialties " + snsPage.getRestaurantSpecialties());
        ((SocialNetworkRestaurant) socialNetworkPage).setSpecialties(
                convertRestaurantSpecialties(snsPage.getRestaurantSpecialties()));

        LogUtils.s(TAG, "convertPage setPaymentOptions " + snsPage.getPaymentOptions());
        ((SocialNetworkRestaurant) socialNetworkPage).setPaymentOptions(
                convertPaymentOptions(snsPage.getPaymentOptions()));

        LogUtils.s(TAG, "convertPage setCulinaryTeam " + snsPage.getCulinaryTeam());
        ((SocialNetworkRestaurant) socialNetworkPage).setCulinaryTeam(snsPage.getCulinaryTeam());

        LogUtils.s(TAG, "convertPage setGeneralManager " + snsPage.getPriceRange());
        ((SocialNetworkRestaurant) socialNetworkPage).setGeneralManager(
                snsPage.getGeneralManager());

        LogUtils.s(TAG, "convertPage getPriceRange " + snsPage.getPriceRange());
        ((SocialNetworkRestaurant) socialNetworkPage).setPriceRange(snsPage.getPriceRange());

        LogUtils.s(TAG, "convertPage setFansCount " + snsPage.getFanCount());
        socialNetworkPage.setFansCount(snsPage.getFanCount());

        LogUtils.s(TAG, "convertPage setCheckinsCount " + snsPage.getCheckinCount());
        // The check-in count is narrowed to int by a cast.
        socialNetworkPage.setCheckinsCount((int) snsPage.getCheckinCount());

        LogUtils.s(TAG, "convertPage setLocation");
        // getLocation must be non-null; a location whose place ID is empty is left unset, and any
        // other is tagged source value 1.
        if (!TextUtils.isEmpty(snsPage.getLocation().getPlaceId())) {
            SocialNetworkLocation socialNetworkLocation = convertLocation(snsPage.getLocation());
            ((DetailSocialNetworkLocation) socialNetworkLocation).setSource(
                    1);
            socialNetworkPage.setLocation(socialNetworkLocation);
        }

        LogUtils.s(TAG, "convertPage setAbout " + snsPage.getAbout());
        socialNetworkPage.setAbout(snsPage.getAbout());

        LogUtils.s(TAG, "convertPage setBudget " + snsPage.getBudget());
        // Budgets become one comma-separated string, or null when there are none.
        socialNetworkPage.setBudgets(convertBudgets(snsPage.getBudget()));

        LogUtils.s(TAG, "convertPage getCatgory " + snsPage.getCatgory());
        // Categories become one comma-separated string of names, or null when there are none.
        socialNetworkPage.setCategories(convertCategories(snsPage.getCatgory()));

        LogUtils.s(TAG, "convertPage setCoverThumbnailUrl " + snsPage.getCoverUrl());
        // The cover thumbnail comes from getCoverUrl while the cover itself comes from getPicUrl.
        socialNetworkPage.setCoverThumbnailUrl(snsPage.getCoverUrl());

        LogUtils.s(TAG, "convertPage setCoverUrl " + snsPage.getPicUrl());
        socialNetworkPage.setCoverUrl(snsPage.getPicUrl());

        LogUtils.s(TAG, "convertPage setDescription " + snsPage.getDescription());
        socialNetworkPage.setDescription(snsPage.getDescription());

        LogUtils.s(TAG, "convertPage setFeatures " + snsPage.getFeatures());
        socialNetworkPage.setFeatures(snsPage.getFeatures());

        LogUtils.s(TAG, "convertPage setGeneralInfo " + snsPage.getGeneralInfo());
        socialNetworkPage.setGeneralInfo(snsPage.getGeneralInfo());

        LogUtils.s(TAG, "convertPage setId " + snsPage.getId());
        socialNetworkPage.setId(snsPage.getId());

        LogUtils.s(TAG, "convertPage setName " + snsPage.getName());
        socialNetworkPage.setName(snsPage.getName());

        LogUtils.s(TAG, "convertPage setPageUrl " + snsPage.getPageUrl());
        socialNetworkPage.setPageUrl(snsPage.getPageUrl());

        LogUtils.s(TAG, "convertPage setPhone " + snsPage.getPhone());
        socialNetworkPage.setPhone(snsPage.getPhone());

        LogUtils.s(TAG, "convertPage setType " + snsPage.getType());
        socialNetworkPage.setType(snsPage.getType());

        LogUtils.s(TAG, "convertPage getWebsite " + snsPage.getWebsite());
        socialNetworkPage.setWebsite(snsPage.getWebsite());

        LogUtils.s(TAG, "convertPage setOpeningHours " + snsPage.getHour());
        // Opening hours become the day-by-period array built by convertOpeningHours, or null when
        // the page has none.
        socialNetworkPage.setOpeningHours(convertOpeningHours(snsPage.getHour()));

        return socialNetworkPage;
    }

    /**
     * Maps the raw integer: 0 gives NONE, 1 gives FEMALE, 2 gives MALE and any other value, such
     * as 3 or -1, gives UNKNOWN.
     */
    private static Gender convertGender(int gender) {
        Gender sgGender = Gender.UNKNOWN;
        switch (gender) {
            case 0:
                sgGender = Gender.NONE;
                break;

            case 2:
                sgGender = Gender.MALE;
                break;

            case 1:
                sgGender = Gender.FEMALE;
                break;

            default:
                break;
        }

        return sgGender;
    }

    /**
     * Maps the raw integer: 0 STRANGER, 1 FRIEND, 2 ME, 4 GROUP, 5 PAGE, 6 FOLLOW, 7 FANS; 3 and
     * every other value give UNKNOWN.
     */
    private static Relation convertRelation(int relation) {
        Relation sgRelation = Relation.UNKNOWN;
        switch (relation) {
            case 2:
                sgRelation = Relation.ME;
                break;

            case 1:
                sgRelation = Relation.FRIEND;
                break;

            case 0:
                sgRelation = Relation.STRANGER;
                break;

            case 4:
                sgRelation = Relation.GROUP;
                break;

            case 5:
                sgRelation = Relation.PAGE;
                break;

            case 6:
                sgRelation = Relation.FOLLOW;
                break;

            case 7:
                sgRelation = Relation.FANS;
                break;

            default:break;
        }

        return sgRelation;
    }

    /**
     * Matches exact, case-sensitive strings, so "Photo" or "PHOTO" gives UNKNOWN; null or empty
     * input also gives UNKNOWN without any comparison.
     */
    private static StreamItemCategory convertStreamItemCategory(String postType) {
        StreamItemCategory sgStreamItemCategory = StreamItemCategory.UNKNOWN;

        if (!TextUtils.isEmpty(postType)) {
            if (postType.equals("status")) {
                sgStreamItemCategory = StreamItemCategory.STATUS;

            } else if (postType.equals("photo")) {
                sgStreamItemCategory = StreamItemCategory.PHOTO;

            } else if (postType.equals("video")) {
                sgStreamItemCategory = StreamItemCategory.VIDEO;

            } else if (postType.equals("link")) {
                sgStreamItemCategory = StreamItemCategory.LINK;

            } else if (postType.equals("checkin")) {
                sgStreamItemCategory = StreamItemCategory.CHECKIN;

            }
        }

        return sgStreamItemCategory;
    }

    /**
     * Each comparison is made on the constant, so a null status never matches and becomes UNKNOWN.
     */
    private static AttendStatus convertAttendStatus(RSVP_STATUS attendStatus) {
        AttendStatus sgAttendStatus = AttendStatus.UNKNOWN;

        if (RSVP_STATUS.ATTENDING.equals(attendStatus)) {
            sgAttendStatus = AttendStatus.ATTENDING;

        } else if (RSVP_STATUS.DECLINED.equals(attendStatus)) {
            sgAttendStatus = AttendStatus.DECLINED;

        } else if (RSVP_STATUS.NOT_REPLIED.equals(attendStatus)) {
            sgAttendStatus = AttendStatus.NOT_REPLIED;

        } else if (RSVP_STATUS.UNSURE.equals(attendStatus)) {
            sgAttendStatus = AttendStatus.UNSURE;
        }

        return sgAttendStatus;
    }
    
    /**
     * The raw string is compared with the content string of each ALBUM_TYPE constant; null or an
     * unmatched string gives UNKNOWN.
     */
    private static PicasaAlbumType convertAblumType(String albumType) {
        PicasaAlbumType type = PicasaAlbumType.UNKNOWN;
        
        if (ALBUM_TYPE.BUZZ.getContent().equals(albumType)) {
            type = PicasaAlbumType.BUZZ;
            
        } else if (ALBUM_TYPE.INSTANT_UPLOAD.getContent().equals(albumType)) {
            type = PicasaAlbumType.INSTANT_UPLOAD;
            
        } else if (ALBUM_TYPE.NORMAL.getContent().equals(albumType)) {
            type = PicasaAlbumType.NORMAL;
            
        } else if (ALBUM_TYPE.PROFILE_PHOTOS.getContent().equals(albumType)) {
            type = PicasaAlbumType.PROFILE_PHOTOS;
        }
        
        return type;
    }

    /**
     * Builds "currency value(reach)" for each budget, joined by ", ". For example, budgets USD 10
     * reaching 500 and EUR 20 reaching 800 give "USD 10(500), EUR 20(800)". A null or empty list
     * returns null.
     */
    private static String convertBudgets(List<SNSBudget> budgets) {
        if (budgets != null && !budgets.isEmpty()) {
            String result = "";
            for (SNSBudget budget : budgets) {
                result += budget.currency + " " + budget.value + "(" + budget.reach + ")" + ", ";
            }

            // The list is non-empty here, so the string always ends with ", " and cutting two
            // characters removes exactly that trailing separator.
            return result.substring(0, result.length() - 2);
        }
        return null;
    }

    /**
     * Joins the category names with ", ", for example "Cafe, Bakery"; a null or empty list returns
     * null instead of an empty string.
     */
    private static String convertCategories(List<SNSCategory> categories) {
        if (categories != null && !categories.isEmpty()) {
            String result = "";
            for (SNSCategory category : categories) {
                result += category.name + ", ";
            }

            return result.substring(0, result.length() - 2);
        }

        return null;
    }

    // One row per weekday starting on Monday, two opening periods per day
    private static String[][] convertOpeningHours(SNSHour openingHour) {
        // Array.newInstance builds a String[7][2] in which each cell is filled by
        // convertOpeningHour. For example, Monday periods 09:00 to 14:00 and 17:00 to 22:00 give
        // row 0 as {"09:00 - 14:00", "17:00 - 22:00"}. A null input returns null.
        if (openingHour != null) {
            int iLarge = 7;
            int iMedium = 2;

            String[][] convertedOpeningHour = (String[][]) Array.newInstance(String.class, iLarge,
                    iMedium);

            convertedOpeningHour[0][0] = convertOpeningHour(openingHour.mon_1_open,
                    openingHour.mon_1_close);
            convertedOpeningHour[0][1] = convertOpeningHour(openingHour.mon_2_open,
                    openingHour.mon_2_close);

            convertedOpeningHour[1][0] = convertOpeningHour(openingHour.tue_1_open,
                    openingHour.tue_1_close);
            convertedOpeningHour[1][1] = convertOpeningHour(openingHour.tue_2_open,
                    openingHour.tue_2_close);

            convertedOpeningHour[2][0] = convertOpeningHour(openingHour.wed_1_open,
                    openingHour.wed_1_close);
            convertedOpeningHour[2][1] = convertOpeningHour(openingHour.wed_2_open,
                    openingHour.wed_2_close);

            convertedOpeningHour[3][0] = convertOpeningHour(openingHour.thu_1_open,
                    openingHour.thu_1_close);
            convertedOpeningHour[3][1] = convertOpeningHour(openingHour.thu_2_open,
                    openingHour.thu_2_close);

            convertedOpeningHour[4][0] = convertOpeningHour(openingHour.fri_1_open,
                    openingHour.fri_1_close);
            convertedOpeningHour[4][1] = convertOpeningHour(openingHour.fri_2_open,
                    openingHour.fri_2_close);

            convertedOpeningHour[5][0] = convertOpeningHour(openingHour.sat_1_open,
                    openingHour.sat_1_close);
            convertedOpeningHour[5][1] = convertOpeningHour(openingHour.sat_2_open,
                    openingHour.sat_2_close);

            convertedOpeningHour[6][0] = convertOpeningHour(openingHour.sun_1_open,
                    openingHour.sun_1_close);
            convertedOpeningHour[6][1] = convertOpeningHour(openingHour.sun_2_open,
                    openingHour.sun_2_close);

            return convertedOpeningHour;
        }

        return null;
    }

    /**
     * An empty opening time gives null even when a closing time exists; an opening time alone is
     * returned as is; both together give "open - close", for example "09:00 - 14:00".
     */
    private static String convertOpeningHour(String open, String close) {
        String result = null;

        if (!TextUtils.isEmpty(open)) {
            result = open;

            if (!TextUtils.isEmpty(close)) {
                result = result + " - " + close;
            }
        }

        return result;
    }

    // Each flag maps to one bit of the service mask
    private static int convertRestaurantServices(SNSRestaurantServices services) {
        // ORs one distinct power of two per true flag, from 2 for reserve up to 512 for outdoor;
        // the value 1 is never set. For example, reserve and takeout give 2 | 32 = 34, and a null
        // services object throws NullPointerException.
        int sgServices = 0;

        sgServices = sgServices
                | (services.reserve ? 2 : 0)
                | (services.walkins ? 4 : 0)
                | (services.groups ? 8 : 0)
                | (services.kids ? 16 : 0)
                | (services.takeout ? 32 : 0)
                | (services.delivery ? 64 : 0)
                | (services.catering ? 128 : 0)
                | (services.waiter ? 256 : 0)
                | (services.outdoor ? 512 : 0);

        return sgServices;
    }

    /**
     * Uses the same scheme: breakfast 2, lunch 4, dinner 8, coffee 16, drinks 32. For example,
     * lunch and coffee give 4 | 16 = 20.
     */
    private static int convertRestaurantSpecialties(SNSRestaurantSpecialties specialties) {
        int sgSpecialties = 0;

        sgSpecialties = sgSpecialties
                | (specialties.breakfast ? 2
                        : 0)
                | (specialties.lunch ? 4
                        : 0)
                | (specialties.dinner ? 8
                        : 0)
                | (specialties.coffee ? 16
                        : 0)
                | (specialties.drinks ? 32
                        : 0);

        return sgSpecialties;
    }

    /**
     * Bit values are cash_only 2, visa 4, amex 8, mastercard 16 and discover 32, so visa plus
     * cash_only gives 6. As in the other mask builders, the value 1 is never set.
     */
    private static int convertPaymentOptions(SNSPaymentOptions options) {
        int sgPaymentOptions = 0;
        sgPaymentOptions = sgPaymentOptions
                | (options.mastercard ? 16
                        : 0)
                | (options.visa ? 4 : 0)
                | (options.amex ? 8 : 0)
                | (options.discover ? 32
                        : 0)
                | (options.cash_only ? 2
                        : 0);

        return sgPaymentOptions;
    }

    /**
     * Each argument is checked in order, and the first null stops the check with its index in the
     * message. Lists and other containers are checked only as references, not element by element.
     */
    private static void checkInputData(Object... data) throws ConvertDataException {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) {
                throw new ConvertDataException("Invalid data object on index " + i);
            }
            // Any SNSUser argument must also have a non-empty user ID, which is why every user
            // passed to convertUser, directly or nested, fails on an empty ID.
            if (data[i] instanceof SNSUser) {
                if (TextUtils.isEmpty(((SNSUser) data[i]).getUserId())) {
                    throw new ConvertDataException("Invalid data object: user ID is null");
                }
            }
        }
    }

    /**
     * Maps an index from 0 to 8 to another integer: 0 gives 1, 1 gives 16, 2 gives 4, 4 gives 8, 5
     * gives 256, 6 gives 2 and 7 gives 128. Indexes 3 and 8 fall through to 0.
     */
    public static int convertSource(int source) {
        // Negative values and values of 9 or more return 0 before the switch, the same result as
        // an unmapped index inside the range.
        if (source < 0 || source >= 9) {
            return 0;
        } else {
            switch (source) {
                case 0:
                    return 1;
                case 1:
                    return 16;
                case 2:
                    return 4;
                case 4:
                    return 8;
                case 5:
                    return 256;
                case 6:
                    return 2;
                case 7:
                    return 128;
                default:
                    return 0;
            }
        }
    }
}
