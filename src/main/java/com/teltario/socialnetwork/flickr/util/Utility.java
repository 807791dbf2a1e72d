/*
 * Converts flickrj-android results (photosets, photos, comments, users and contacts) into the
 * app's common SNS data types, and adds a few Flickr helpers. The media translator is the core:
 * the album, photostream and photo-list translators all call it for covers and items. Most
 * translators catch NullPointerException, log it and return null or whatever they had built so
 * far, so callers must expect null results and, for comments, null list elements. Translating a
 * comment makes a blocking network call to fetch the author's profile, using the OAuth token
 * stored for the Flickr account. The other helpers map Flickr API errors to SNSException, find a
 * video's file extension by following its URL, and keep a gallery content provider's account row
 * in step with the login state.
 */
package com.teltario.socialnetwork.flickr.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.common.MEDIA_TYPE;
import com.teltario.socialnetwork.common.MIME_TYPE;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.R;
import com.teltario.socialnetwork.flickr.type.FlickrAlbum;
import com.teltario.socialnetwork.flickr.type.FlickrComment;
import com.teltario.socialnetwork.flickr.type.FlickrPhoto;
import com.teltario.socialnetwork.flickr.type.FlickrUser;
import com.teltario.socialnetwork.flickr.type.FlickrVideo;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.contacts.Contact;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.Size;
import com.googlecode.flickrjandroid.photos.comments.Comment;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

/**
 * All members are static and the class keeps no state, so calls can come in any order.
 */
public class Utility {

    /**
     * convert Flickr Photosets to SNS common Album list<br>
     * NOTE: the user ID is used as owner for photosets without one
     */
    public static List<SNSAlbum> translateToStandardFormat_Photosets(Photosets photosets, String userId) {
        // A null photosets throws here and yields null. A null inner collection is instead caught
        // one level down and yields an empty list.
        try {

            return translateToStandardFormat_GetAlbum(photosets.getPhotosets(), userId);

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat_Photosets(): " + e);
            return null;
        }
    }

    /**
     * convert a single Flickr Photoset to an SNS common Album list
     */
    public static List<? extends SNSAlbum> translateToStandardFormat_Photoset(Photoset photoset) {
        // Passes an empty user ID to the photoset translator. The result is a one-element list, or
        // null when the photoset cannot be translated.
        return translateToStandardFormat_GetAlbum(photoset);
    }

    /**
     * This function is used for creating a "Photo stream" pseudo album.
     */
    public static SNSAlbum translateToStandardFormat_Photo(Context context, Photo photo, int photoCount,
            String userId) {
        try {

            // The photostream translator catches its own NullPointerException, so a failure shows
            // up here as a null return.
            return translateToStandardFormat_GetAlbum(context, photo, photoCount, userId);

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat_Photosets(): " + e);
            return null;
        }
    }

    /**
     * convert response type of Flickr PhotoList to SNS common Photo list
     */
    public static List<SNSMedia> translateToStandardFormat_SNSPhotoList(Photoset photoset) {
        try {
            List<SNSMedia> result = new ArrayList<SNSMedia>();
            // Only media that translate successfully advance the counter, so positions stay dense.
            // For example, if the second of three photos fails, the other two get positions 0 and
            // 1.
            int position = 0;
            // A null photoset or a null photo list throws here and makes the method return null.
            for (Photo photo : photoset.getPhotoList()) {
                // A photo that fails to translate comes back null and is skipped.
                SNSMedia medium = translateToStandardFormat(photo, photoset.getId(), false);
                if (medium == null) {
                    continue;
                }
                medium.setPosition(position);
                result.add(medium);
                position++;
            }

            return result;

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat_SNSPhotoList(): " + e);
            return null;
        }
    }

    /**
     * Returns null if reading the photoset throws NullPointerException. A missing owner is filled
     * in from userId by writing an owner onto the caller's photoset.
     */
    public static FlickrAlbum translateToStandardFormat(Photoset photoset, String userId) {
        try {
            FlickrAlbum album = new FlickrAlbum();
            album.setAlbumName(photoset.getTitle());
            album.setAlbumId(photoset.getId());
            album.setAlbumDescription(photoset.getDescription());
            album.setAlbumPhotoCount(photoset.getPhotoCount());

            // The cover is translated with isCover true, so it is always an image-typed
            // FlickrPhoto or null. A null primary photo is caught inside that call, so the album
            // gets a null cover rather than failing.
            FlickrPhoto flickrPhoto = ((FlickrPhoto) (translateToStandardFormat(photoset.getPrimaryPhoto(),
                    photoset.getId(), true)));
            album.setCover(flickrPhoto);

            if (photoset.getOwner() == null) {
                User my = new User();
                my.setId(userId);

                photoset.setOwner(my);
            }
            album.setAlbumFromId(photoset.getOwner().getId());

            album.setAlbumLink(photoset.getUrl());
            // flickrj-android 2.1.0 reads no set dates, so the album keeps none.
            return album;
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        }
    }

    /**
     * Builds the photostream pseudo album. Its ID joins a fixed prefix and the user ID, so userId
     * "123" gives "myPhotostream_123". Its name comes from a string resource.
     */
    public static FlickrAlbum translateToStandardFormat(Context mContext, Photo photo, int photoCount,
            String userId) {
        try {
            FlickrAlbum album = new FlickrAlbum();
            album.setAlbumName(mContext.getResources().getString(R.string.flickr_photostream));
            album.setAlbumId("myPhotostream_" + userId);
            album.setAlbumDescription("");
            album.setAlbumPhotoCount(photoCount);

            // The cover is tagged with the pseudo album's ID, so it links back to this album and
            // not to a real photoset.
            FlickrPhoto flickrPhoto = ((FlickrPhoto) (translateToStandardFormat(photo, album.getAlbumId(), true)));
            album.setCover(flickrPhoto);

            if (photo.getOwner() == null) {
                User my = new User();
                my.setId(userId);

                photo.setOwner(my);
            }

            // This runs after the owner fallback, so a photo without an owner reports userId as
            // the album's owner.
            album.setAlbumFromId(photo.getOwner().getId());

            // The link is the photos base URL followed by the owner ID, and it also relies on the
            // fallback above.
            album.setAlbumLink(new StringBuffer().append("http://www.flickr.com/photos/")
                    .append(photo.getOwner().getId()).toString());

            // The posting and update dates are optional. When either is null, the album keeps its
            // default for that time.
            if (photo.getDatePosted() != null) {
                album.setAlbumCreatedTime(photo.getDatePosted().getTime());
            }

            if (photo.getLastUpdate() != null) {
                album.setAlbumUpdatedTime(photo.getLastUpdate().getTime());
            }

            return album;
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        }
    }

    /**
     * isCover mean if you want to get a cover one cover image must be a photo (not a video) even if
     * the original media is a video
     */
    public static SNSMedia translateToStandardFormat(Photo photo, String albumId, boolean isCover) {
        try {

            SNSMedia outPhoto = null;

            // The image branch is taken for every cover and for any non-video medium. Because of
            // short-circuit evaluation, a null media string is only dereferenced when isCover is
            // false, and then it throws and yields null.
            if (isCover || !photo.getMedia().equals("video")) {
                FlickrPhoto flickrPhoto = new FlickrPhoto();
                flickrPhoto.setType(MEDIA_TYPE.IMAGE);

                flickrPhoto.setSourceUrl(photo.getOriginalUrl());

                // The MIME lookup key is "image/" plus the original format. For example, format
                // "jpg" looks up "image/jpg".
                String mimeName = MIME_TYPE.getMimeType("image/" + photo.getOriginalFormat());
                flickrPhoto.setMimeType(mimeName);

                outPhoto = flickrPhoto;
            } else {
                FlickrVideo flickrPhoto = new FlickrVideo();
                flickrPhoto.setType(MEDIA_TYPE.VIDEO);

                // flickrj-android 2.1.0 reads no video URL.
                String videoURL = null;
                if (TextUtils.isEmpty(videoURL)) {
                    flickrPhoto.setSourceUrl(photo.getOriginalUrl());
                } else {
                    flickrPhoto.setSourceUrl(videoURL);
                }

                String mimeName = null;
                try {
                    mimeName = MIME_TYPE.getMimeType("video/"
                            + Utility.getMimeType(videoURL));
                    if (mimeName != null) {
                        flickrPhoto.setMimeType(mimeName);
                    } else {
                        flickrPhoto.setMimeType("video/*");
                    }
                    // Overwrites the photo's original format with the resolved MIME name, which
                    // may be null.
                    photo.setOriginalFormat(mimeName);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                outPhoto = flickrPhoto;
            }

            // The steps from here on apply to images and videos alike.
            outPhoto.setAlbumId(albumId);
            // Users built further down get the same source value, so keep these in step.
            outPhoto.setSource(6);

            // The owner ID is preferred and the username is used when the ID is empty. A null
            // owner throws and the method returns null.
            if (!TextUtils.isEmpty(photo.getOwner().getId())) {
                outPhoto.setPhotoFromId(photo.getOwner().getId());
            } else {
                outPhoto.setPhotoFromId(photo.getOwner().getUsername());
            }

            outPhoto.setName(photo.getTitle());
            outPhoto.setMediaId(photo.getId());
            outPhoto.setCommentsCount(photo.getComments());
            outPhoto.setThumbnailUrl(photo.getMediumUrl());

            if (photo.getDatePosted() != null) {
                outPhoto.setCreatedTime(photo.getDatePosted().getTime());
            }

            if (photo.getLastUpdate() != null) {
                outPhoto.setModifiedTime(photo.getLastUpdate().getTime());
            }

            // If either original dimension is 0, both are replaced from the original Size when one
            // exists. For example, 0×1024 with a 800×600 size gives 800×600. With no size, the
            // zeros are kept.
            int height = photo.getOriginalHeight();
            int width = photo.getOriginalWidth();
            if (height == 0 || width == 0) {
                Size size = photo.getOriginalSize();
                if (size != null) {
                    height = size.getHeight();
                    width = size.getWidth();
                }
            }

            outPhoto.setHeight(height);
            outPhoto.setWidth(width);

            return outPhoto;
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
        } catch (FlickrException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
        }
        // Reached only through one of the catch blocks.
        return null;
    }

    /**
     * convert response type of Flickr Comments to SNS common Comment list
     */
    public static List<SNSComment> translateToStandardFormat(Context context, List<Comment> comments) {
        // Unlike the photo list, a comment that fails to translate adds a null element instead of
        // being skipped. A null comments list makes the whole method return null.
        try {
            List<SNSComment> snsComments = new ArrayList<SNSComment>();
            for (Comment comment : comments) {
                snsComments.add(translateToStandardFormat(context, comment));
            }
            return snsComments;
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        }
    }

    /**
     * convert response type of Flickr Comment to SNS common Comment
     */
    public static FlickrComment translateToStandardFormat(Context context, Comment comment) {
        try {
            FlickrComment result = new FlickrComment();
            result.setCommentId(comment.getId());
            // The creation date is passed on exactly as the library returns it.
            result.setCommentCreatedTime(comment.getDateCreate());
            result.setCommentMessage(comment.getText());

            // Makes one blocking network request per comment. If the author lookup fails, the user
            // translator gets null and returns null, so the comment has no author.
            SNSUser fromUser = translateToStandardFormat(getUserFromUserId(context, comment.getAuthor()));
            result.setCommentFrom(fromUser);

            return result;
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        }
    }

    /**
     * convert response type of Flickr User to SNS common User
     */
    public static FlickrUser translateToStandardFormat(User user) {
        try {

            FlickrUser commanUser = new FlickrUser();
            commanUser.setUserId(user.getId());
            commanUser.setUserName(user.getUsername());
            commanUser.setUserImageUrl(user.getBuddyIconUrl());
            commanUser.setFamily(user.isRevFamily());
            commanUser.setFriend(user.isRevFriend());
            commanUser.setContact(user.isRevContact());
            commanUser.setUserSource(6);
            // Users translated from a User get relation 2, while contacts get relation 1.
            commanUser.setMyRelation(2);

            // A null location is caught inside the helper, so the user is still returned, just
            // without a current location.
            setUserLocation(commanUser, user.getLocation());

            return commanUser;

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        }

    }

    /**
     * convert a collection of Flickr Contacts to SNS common User list
     */
    public static List<SNSUser> translateToStandardFormat(Collection<Contact> contacts) {
        // There is no NullPointerException guard here, so a null collection throws to the caller.
        // Elements are never null, because the contact translator always returns a user object.
        List<SNSUser> list = new ArrayList<SNSUser>();
        for (Contact contact : contacts) {
            list.add(translateToStandardFormat(contact));
        }
        return list;
    }

    /**
     * Splits the location on ", ". For example, "Paris, France" gives city "Paris", country
     * "France" and place ID "flickrloc-Paris, France". A single part sets no country, and any
     * parts after the second are ignored. A null location is caught, so the user gets no place.
     */
    private static void setUserLocation(SNSUser snsUser, String location) {
        try {
            SNSPlace place = new SNSPlace();
            String[] locationArr = location.split(", ");
            place.setPlaceId("flickrloc-" + location);
            place.setName(location);
            place.setCity(locationArr[0]);
            if (locationArr.length > 1) {
                place.setCountry(locationArr[1]);
            }
            snsUser.setUserCurrentLocation(place);
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);

        }
    }

    private static List<SNSAlbum> translateToStandardFormat_GetAlbum(Collection<Photoset> snsPhotoSets, String userId) {
        List<SNSAlbum> lsAlbums = null;
        try {

            List<FlickrAlbum> lsAlbumByPhotoset = new ArrayList<FlickrAlbum>();
            lsAlbums = new ArrayList<SNSAlbum>();
            // Photosets that fail are skipped. If the iteration itself throws, the albums gathered
            // so far are still returned.
            for (Photoset photoset : snsPhotoSets) {
                FlickrAlbum album = translateToStandardFormat(photoset, userId);
                if (album != null) {
                    lsAlbumByPhotoset.add(album);
                    lsAlbums.add(album);
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
        }
        return lsAlbums;
    }

    /**
     * Returns a one-element list, or null when translation fails.
     */
    private static List<FlickrAlbum> translateToStandardFormat_GetAlbum(Photoset photoset) {
        FlickrAlbum album = translateToStandardFormat(photoset, "");
        if (album != null) {
            List<FlickrAlbum> lsAlbums = new ArrayList<FlickrAlbum>();
            lsAlbums.add(album);
            return lsAlbums;
        } else {
            return null;
        }
    }

    private static SNSAlbum translateToStandardFormat_GetAlbum(Context context, Photo photo, int photoCount,
            String userId) {
        return translateToStandardFormat(context, photo, photoCount, userId);
    }

    /**
     * convert a Flickr Contact to SNS common User, using only the contact's own data
     */
    private static FlickrUser translateToStandardFormat(Contact contact) {
        // The user is declared outside the try, so on NullPointerException it is returned holding
        // only the fields set before the failure. A null contact therefore gives an empty
        // FlickrUser, not null.
        FlickrUser commonUser = null;
        try {
            commonUser = new FlickrUser();
            commonUser.setUserId(contact.getId());
            commonUser.setUserName(contact.getUsername());

            commonUser.setFriend(contact.isFriend());
            commonUser.setFamily(contact.isFamily());
            // Always marked as a contact, since every input here comes from a contacts result.
            commonUser.setContact(true);

            commonUser.setUserImageUrl(contact.getBuddyIconUrl());

            commonUser.setUserSource(6);
            commonUser.setMyRelation(1);

            setUserLocation(commonUser, contact.getLocation());

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
        }
        return commonUser;
    }

    /**
     * Returns null on every caught failure. When no authenticated client is available, the null
     * instance throws a NullPointerException here, which is caught the same way.
     */
    private static User getUserFromUserId(Context context, String userId) {
        User user = null;
        try {
            user = getFlickrInstance(context).getPeopleInterface().getInfo(userId);
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        } catch (FlickrException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "translateToStandardFormat(): " + e);
            return null;
        }
        return user;
    }

    /**
     * The token and secret are read for the Flickr account type, and both must be non-empty.
     * Otherwise null is returned and callers get no client.
     */
    private static Flickr getFlickrInstance(Context context) {
        Flickr flickr = null;

        String[] tokenAndSecret = AccountUtils.getTokenAndSecret(context, "com.teltario.zenui.account.flickr");
        if (tokenAndSecret == null || TextUtils.isEmpty(tokenAndSecret[0])
                || TextUtils.isEmpty(tokenAndSecret[1])) {
            Log.d("FlickrEngine", "No oauth token retrieved");
            return flickr;
        }

        // The authenticated client comes from the shared FlickrHelper instance, built with the
        // stored token pair.
        flickr = FlickrHelper.getInstance().getFlickrAuthed(tokenAndSecret[0], tokenAndSecret[1]);

        return flickr;
    }

    // for api error handle

    public static void apiErrorHandler(FlickrException e) throws SNSException {
        // Always throws and never returns normally. Error code "98" maps to UNAUTHORIZATION and
        // every other code maps to UNKNOW_ERROR. The Flickr message is carried over in both cases.
        if (e.getErrorCode().equals("98")) {
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, e.getErrorMessage());
        } else {
            throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getErrorMessage());
        }
    }

    /**
     * Stores the sizes on the photo. For a video, the last size in the collection's iteration
     * order is treated as the video source.
     */
    public static void configureSizes(Collection<Size> sizes, Photo photo) {
        try {
            photo.setSizes(sizes);

            if (photo.getMedia().equals("video")) {
                Object[] values = sizes.toArray();
                Size size = (Size) values[sizes.size() - 1];

                String mimeName = null;
                // flickrj-android 2.1.0's Photo has no place for the video URL, so it is used here only.
                String videoURL = size.getSource();
                try {
                    // Makes network requests to follow the URL, so it blocks. For example, a final
                    // URL holding "fn=clip.mp4&bt=" stores "mp4" as the original format.
                    mimeName = getMimeType(videoURL);
                    photo.setOriginalFormat(mimeName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtils.e("Flickr", "configureSizes(): " + e);
        }
    }

    /**
     * Follows the video URL and takes the file extension from the "fn=" parameter of the final URL.
     */
    public static String getMimeType(String videoURL) throws MalformedURLException, IOException {
        // Every exception in the body is caught, so any failure returns this "*" default instead
        // of propagating.
        String mimeName = "*";
        try {
            URL url = new URL(videoURL);
            // A URL that is not https is first opened to follow redirects. getDate forces the
            // connection, and getURL then gives the address it ended at.
            if (!videoURL.startsWith("https://")) {
                URLConnection con = url.openConnection();
                con.getDate();
                url = con.getURL();
            }

            URLConnection con = url.openConnection();
            con.getDate();
            // The URL after connecting may differ from the one requested, and it is this final URL
            // that holds the filename.
            String conURLStr = con.getURL().toString();
            String token1 = "fn=";
            String token2 = "&bt=";
            String fn = null;
            // The substring starts at "fn=" and stops before "&bt=", so it keeps the "fn=" prefix,
            // as in "fn=clip.mp4". A missing token makes indexOf return -1 and the call throw,
            // which gives "*".
            fn = conURLStr.substring(conURLStr.indexOf(token1), conURLStr.indexOf(token2));
            // Only the text after the last dot is kept, so "a.b.mp4" yields "mp4".
            mimeName = fn.substring(fn.lastIndexOf(".") + 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mimeName;
    }

    /**
     * add account info to gallery provider that would pass to gallery
     * Used to check is there already has flickr account insert in gallery.
     * So we could make sure that gallery not to have a duplicated flickr account.
     */
    public static void syncGalleryDB(Context context, boolean isHaveToken, Account account) {
        // The gallery provider's cloud state table is queried for rows whose cloud_type equals the
        // Flickr account type.
        Uri galleryCloudStateUri = Uri.parse(
                "content://com.teltario.gallery.cloud.provider/cloud_state_table");
        String account_type = "cloud_type = ?";
        String[] selections = {"com.teltario.zenui.account.flickr"};
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        boolean isGalleryStateExist = false;
        try {
            c = resolver.query(galleryCloudStateUri, null, account_type, selections, null);
            // Any matching row counts as the account already being present in the gallery.
            if (c != null && c.getCount() > 0) {
                isGalleryStateExist = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        LogUtils.d("Flickr", "is Login ? " + isHaveToken + " | "
                + "is Gallery Exist ? " + isGalleryStateExist);
        // Acts only when the login state and the gallery state disagree. A logged-out user with a
        // row has the row deleted, and a logged-in user without one gets a row inserted.
        if (isHaveToken != isGalleryStateExist) {
            try {
                if (isGalleryStateExist) {
                    resolver.delete(galleryCloudStateUri, account_type, selections);
                } else {
                    if (account != null) {
                        ContentValues values = new ContentValues();
                        // The inserted row takes its type and name from the given account, not
                        // from the fixed selection string.
                        values.put("cloud_type", account.type);
                        values.put("account_name", account.name);
                        resolver.insert(galleryCloudStateUri, values);
                    } else {
                        LogUtils.d("Flickr", "Flickr account is null but SNS is login state...");
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
