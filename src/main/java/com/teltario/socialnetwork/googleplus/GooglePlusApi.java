/*
 * Implements the Google Plus engine interface as one shared instance that reads albums, photos and
 * comments and posts comments and pictures over HTTP. Requests go to the Picasa base URL from
 * ServerSettings, using a per-account OAuth token from AccountSet. Each public method checks its
 * parameter object's id type and required ids, gets a token, and calls a private *FromNet method.
 * That method opens an HttpURLConnection, checks the status and passes the body to a parseXML_*
 * method that builds Google types, which Utility then turns into SNS types. Buzz-type albums are
 * merged into one "Photos from posts" album, and requests for it are redirected to real album ids
 * or paged across every underlying album. Most failures are caught and returned as null, false or
 * an empty list rather than thrown.
 */
package com.teltario.socialnetwork.googleplus;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.socialnetwork.GooglePlusEngineInterface;
import com.teltario.socialnetwork.common.HTTP_STATUS_CODES;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;
import com.teltario.socialnetwork.googleplus.constants.GOOGLE_CONSTANTS;
import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.GeorssWhere;
import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleAlbums;
import com.teltario.socialnetwork.googleplus.type.collection.GoogleComments;
import com.teltario.socialnetwork.googleplus.type.collection.GooglePhotos;
import com.teltario.socialnetwork.googleplus.type.common.PicasaAlbum;
import com.teltario.socialnetwork.googleplus.type.google.GoogleAlbum;
import com.teltario.socialnetwork.googleplus.type.google.GoogleComment;
import com.teltario.socialnetwork.googleplus.type.google.GooglePhoto;
import com.teltario.socialnetwork.googleplus.ui.GoogleLoginActivity;
import com.teltario.socialnetwork.googleplus.util.Utility;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.ServerSettings;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GooglePlusApi implements GooglePlusEngineInterface {

    /**
     * Used only by the LogUtils.d calls; every other log call passes the literal "GooglePlus" tag.
     */
    private static final String TAG = GooglePlusApi.class.getSimpleName();

    /**
     * The one shared instance; volatile, and assigned both by getInstance and by the constructor
     * itself.
     */
    private static volatile GooglePlusApi mGooglePlusApi = null;

    /**
     * Held for the life of the instance and passed to AccountSet.get, AccountUtils, the Utility
     * GMS checks and startActivity.
     */
    private final Context mContext;

    /**
     * Synchronized, so concurrent first calls cannot build two instances. Only the first caller's
     * Context is kept; later Context arguments are ignored.
     */
    public static synchronized GooglePlusApi getInstance(Context context) {
        LogUtils.i("GooglePlus", "<API> getInstance()");
        if (mGooglePlusApi == null) {
            mGooglePlusApi = new GooglePlusApi(context);
        }

        return mGooglePlusApi;
    }

    private GooglePlusApi(Context context) {
        // The constructor publishes itself before its fields are set; getInstance then stores the
        // same object again.
        mGooglePlusApi = this;

        mContext = context;
        // The returned AccountSet is discarded, so this call matters only for whatever
        // AccountSet.get does when first given this context.
        AccountSet.get(mContext);
    }

    /**
     * POSTs an Atom comment entry to the photo's feed. Returns true only for a 201 status; a
     * malformed URL, I/O error or null value gives false. The connection is always disconnected in
     * the finally block.
     */
    private boolean addCommentHttpOperation(String authToken, String userId, String albumId, String photoId, String message) {
        HttpURLConnection urlConnection = null;
        int responseCode = 0;

        try {
            // Ids are concatenated into the path without encoding, so they must already be valid
            // URL path segments.
            URL url = new URL(ServerSettings.getPicasaBase() + "/data/feed/api/user/" + userId + "/albumid/" + albumId + "/photoid/" + photoId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The same GData-Version 2 and "OAuth <token>" headers are sent on every request this
            // class makes.
            urlConnection.setRequestProperty("GData-Version", "2");
            urlConnection.setRequestProperty("Authorization", "OAuth " + authToken);
            urlConnection.setRequestProperty("Content-type", "application/atom+xml; charset=UTF-8");

            // writeBytes keeps only the low byte of each char, so it is used only for the fixed
            // ASCII markup. The message goes through getBytes(), which uses the platform default
            // charset (UTF-8 on Android), matching the declared charset.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes("<entry xmlns='http://www.w3.org/2005/Atom'>\r\n");
            wr.writeBytes("  <content>");
            // Escaping keeps the message from closing or breaking the content element; for example
            // "a<b & c" is written as "a&lt;b &amp; c".
            wr.write(escapeXml(message).getBytes());
            wr.writeBytes("</content>\r\n");
            wr.writeBytes("  <category scheme='http://schemas.google.com/g/2005#kind'\r\n");
            wr.writeBytes("    term='http://schemas.google.com/photos/2007#comment'/>\r\n");
            wr.writeBytes("</entry>\r\n");
            wr.flush();
            wr.close();

            // The body is read and logged before the status is fetched; only the status decides
            // the result.
            String responseString = Utility.readHttpResponse(urlConnection);
            LogUtils.i("GooglePlus", "(Http response) Add comment: " + responseString);
            responseCode = urlConnection.getResponseCode();

            // 201 is the HTTP Created status; any other code, including 200, counts as failure.
            if (responseCode == 201)
                return true;
            else
                return false;

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (MalformedURLException e) {
            LogUtils.e("GooglePlus", "addCommentHttpOperation(): " + e);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "addCommentHttpOperation(): " + e);
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    } // end addCommentHttpOperation

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;". Quotes are left as is, which suffices for element content. A
     * null text throws NullPointerException, which addCommentHttpOperation turns into false.
     */
    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Gets the token first, then requires id type 6 for a photo id, then maps the merged album to
     * its real id before posting.
     */
    @Override
    public boolean addPhotoComments(CommentParameters commentParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> addPhotoComments()");
        try {
            String userId = commentParameters.getUserId();
            String albumId = commentParameters.getAlbumId();
            String photoId = null;
            String authToken = AccountSet.get(mContext).getAuthToken(commentParameters.getAccountId());
            if (authToken == null)
                return false;

            // Only id type 6 supplies a photo id; with any other type photoId stays null and the
            // method returns false below.
            if (commentParameters.getIdType() == 6)
                photoId = commentParameters.getId();
            else
                photoId = null;

            if (userId == null || albumId == null)
                return false;
            else if (photoId == null)
                return false;
            else {
                // The merged album's id contains the PHOTOS_FROM_POSTS marker, which the server
                // does not know, so the photo's real album id from getSpecialAlbumId is used
                // instead.
                if (albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString()))
                    albumId = commentParameters.getSpecialAlbumId(); // real albumId. not "Photos from posts".
            }

            return addCommentHttpOperation(authToken, userId, albumId, photoId, commentParameters.getMessage());

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only logs and returns false; stream comments are not posted.
     */
    @Override
    public boolean addStreamComments(CommentParameters commentParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> addStreamComments()");
        return false;
    }

    /**
     * Only logs and returns null.
     */
    @Override
    public String checkin(CheckinParameters checkinParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> checkin()");
        return null;
    }

    /**
     * Id type 1 means getId is an album id to select and getId2 is the user; id type 8 means getId
     * is the user and all albums are returned. Any other type, or a missing token, gives null.
     */
    @Override
    public List<? extends SNSAlbum> getAlbums(
            PhotoParameters photoParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getAlbums()");

        try {
            String authToken = AccountSet.get(mContext).getAuthToken(photoParameters.getAccountId());
            if (authToken == null) {
                LogUtils.e("GooglePlus", "getAlbums(): authToken is null");
                return null;
            }

            String userId = null;
            String specialAlbumId = null;

            int idType = photoParameters.getIdType();
            if (idType == 1) {
                specialAlbumId = photoParameters.getId();
                userId = photoParameters.getId2();
            } else if (idType == 8) {
                userId = photoParameters.getId();
                specialAlbumId = null;
            } else {
                return null;
            }

            return getAlbumsFromNet(userId, authToken, specialAlbumId);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the user's album feed, parses it (merging buzz albums), translates it to PicasaAlbum
     * objects, and optionally narrows the list to one album. Returns null on any caught failure,
     * on a parse failure, or when the requested album is absent.
     */
    private List<PicasaAlbum> getAlbumsFromNet(String userId, String authToken, String specialAlbumId) throws SNSException {
        HttpURLConnection urlConnection = null;
        List<PicasaAlbum> albumList = null;

        try {
            // The same imgmax and thumbsize query parameters are sent on every album and photo
            // request in this class.
            URL url = new URL(ServerSettings.getPicasaBase() + "/data/feed/api/user/" + userId + "?imgmax=1600u&thumbsize=512u");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("GData-Version", "2");
            urlConnection.setRequestProperty("Authorization", "OAuth " + authToken);
            // Only a 10-second read timeout is set; the connect timeout is left at the
            // connection's default.
            urlConnection.setReadTimeout(10000);

            // The status is checked against OK before the body is read and parsed.
            Utility.httpStatusCheck("getAlbums", urlConnection, HTTP_STATUS_CODES.OK);

            // GoogleAlbums = {UserSpaceInfo, List<GoogleAlbum>}
            GoogleAlbums googleAlbums = parseXML_Albums(userId, urlConnection.getInputStream());
            if (googleAlbums != null) {
                albumList = Utility.translate_GoogleAlbumsToSNSAlbumList(googleAlbums);

                // The for-each loop keeps the iterator of the original list, so reassigning
                // albumList inside it does not disturb the iteration. The loop does not break, so
                // if several albums share the id, the last match is the one kept.
                if (specialAlbumId != null) { // just get one album
                    boolean isFind = false;
                    for (PicasaAlbum album : albumList) {
                        if (album.getAlbumId().equals(specialAlbumId)) {
                            isFind = true;
                            albumList = new ArrayList<>();
                            albumList.add(album);
                        }
                    }

                    // Returns null, not an empty list, when the requested album is not in the
                    // feed.
                    if (!isFind)
                        albumList = null;
                }
                return albumList;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            LogUtils.e("GooglePlus", "getAlbumsFromNet(): " + e);
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "getAlbumsFromNet(): " + e);
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    } // end getAlbumsFromNet

    /**
     * The kind=comment query limits the photo feed to comment entries. Returns null on any caught
     * failure or when parsing fails.
     */
    private GoogleComments getCommentsFromNet(String userId, String authToken, String albumId, String photoId) throws SNSException {
        HttpURLConnection urlConnection = null;
        GoogleComments googleComments = null;

        try {
            URL url = new URL(ServerSettings.getPicasaBase() + "/data/feed/api/user/" + userId + "/albumid/" + albumId + "/photoid/" + photoId + "?kind=comment");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("GData-Version", "2");
            urlConnection.setRequestProperty("Authorization", "OAuth " + authToken);
            urlConnection.setReadTimeout(10000);

            Utility.httpStatusCheck("getComments", urlConnection, HTTP_STATUS_CODES.OK);
            googleComments = parseXML_Comments(urlConnection.getInputStream());
            return googleComments;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    } // end getCommentsFromNet

    /**
     * Only logs and returns null.
     */
    @Override
    public List<SNSUser> getFriendList() throws SNSException {
        LogUtils.i("GooglePlus", "<API> getFriendList()");
        return null;
    }

    /**
     * Builds the profile from the account's Google API client; any exception, including an unknown
     * account, yields null.
     */
    @Override
    public SNSUser getMyProfile(String accountId) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getMyProfile()");
        try {
            return Utility.translate_PersonToPicasaUser(AccountSet.get(mContext).getGoogleApiClient(accountId));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only logs and returns null.
     */
    @Override
    public HashMap<String, Object> getNotifications()
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> getNotifications()");
        return null;
    }

    /**
     * Unlike the album and photo getters, this returns an empty list, never null, for a wrong id
     * type, a missing id or token, or a NullPointerException. A failed fetch passes null on to the
     * translate call.
     */
    @Override
    public List<SNSComment> getPhotoComments(
            CommentParameters commentParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getPhotoComments()");

        try {
            if (commentParameters.getIdType() == 6) {
                String userId = commentParameters.getUserId();
                String photoId = commentParameters.getId(); // the id of the photo to be commented
                String authToken = AccountSet.get(mContext).getAuthToken(commentParameters.getAccountId());
                // For a photo from the merged album, getAlbumId holds the merged id and
                // getSpecialAlbumId holds the real one.
                String albumId = commentParameters.getAlbumId(); // album id may be "Photos from posts"

                if (userId == null || albumId == null || photoId == null || authToken == null) {
                    LogUtils.e("GooglePlus", "getPhotoComments(): CommentParameters is invalid.");
                    return new ArrayList<SNSComment>();
                } else {
                    if (albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString()))
                        albumId = commentParameters.getSpecialAlbumId(); // real id. not "Photos from posts"
                }

                GoogleComments googleComments = getCommentsFromNet(userId, authToken, albumId, photoId);
                return Utility.translate_GoogleCommentsToSNSCommentList(googleComments);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new ArrayList<SNSComment>();
        }

        return new ArrayList<SNSComment>();
    } // end getPhotoComments

    /**
     * Handles only id type 1 (getId is the album, getId2 the user); other types return null. The
     * merged album is assembled from all buzz albums; any other album is fetched page by page.
     */
    @Override
    public List<SNSMedia> getPhotos(PhotoParameters photoParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getPhotos()");
        List<SNSMedia> mediaList = null;

        try {
            if (photoParameters.getIdType() == 1) {
                String userId = photoParameters.getId2();
                String albumId = photoParameters.getId();
                String authToken = AccountSet.get(mContext).getAuthToken(photoParameters.getAccountId());
                if (userId == null || albumId == null || authToken == null) {
                    LogUtils.e("GooglePlus", "getPhotos(): PhotoParameters is invalid.");
                    return mediaList;
                }

                if (albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString())) {
                    GooglePhotos googlePhotos = getMultipleAlbumPhotos(userId, authToken);
                    mediaList = Utility.translate_GooglePhotosToSNSPhotoList(userId, googlePhotos);
                } else {
                    List<GooglePhotos> googlePhotosList = getPhotosFromNet(userId, albumId, authToken);
                    mediaList = new ArrayList<SNSMedia>();
                    // Each page is translated separately and appended, so the server's page order
                    // is kept in the result.
                    for (int i = 0; i < googlePhotosList.size(); i++) {
                        mediaList.addAll(Utility.translate_GooglePhotosToSNSPhotoList(userId, googlePhotosList.get(i)));
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        return mediaList;
    } // end getPhotos

    /**
     * Pages through one album using a 1-based start index advanced by the size of each page,
     * stopping at the first empty page. For 1200 photos it requests indexes 1, 501 and 1001 (200
     * photos), then 1201, which is empty. A failed page returns null, so getPhotos() throws
     * NullPointerException, and the catch in getPhotos turns that into null.
     */
    private List<GooglePhotos> getPhotosFromNet(String userId, String albumId, String authToken) throws SNSException {
        List<GooglePhotos> googlePhotosArray = new ArrayList<GooglePhotos>();
        int cnt = 1;
        GooglePhotos googlePhotos = null;

        while (true) {
            googlePhotos = getPhotosFromNet(userId, albumId, authToken, cnt); // GooglePhotos = {AlbumInfo, List<GooglePhoto>}
            int num = googlePhotos.getPhotos().size();
            if (num == 0) {
                break;
            } else {
                cnt = cnt + num;
                googlePhotosArray.add(googlePhotos); // bundle google photos
            }
        }
        return googlePhotosArray;
    }

    /**
     * Fetches one page of at most 500 photos starting at startIdx; returns null on any caught
     * failure.
     */
    private GooglePhotos getPhotosFromNet(String userId, String albumId, String authToken, int startIdx) throws SNSException {
        HttpURLConnection urlConnection = null;
        GooglePhotos googlePhotos = null;

        try {
            URL url = new URL(ServerSettings.getPicasaBase() + "/data/feed/api/user/" + userId + "/albumid/"
                    + albumId + "?imgmax=1600u&thumbsize=512u"
                    + "&max-results=500&" + String.format("start-index=%d", startIdx));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("GData-Version", "2");
            urlConnection.setRequestProperty("Authorization", "OAuth " + authToken);
            urlConnection.setReadTimeout(10000);

            Utility.httpStatusCheck("getPhotos", urlConnection, HTTP_STATUS_CODES.OK);
            // Photos in the parsed page are numbered from 0 within that page only.
            googlePhotos = parseXML_Photos(urlConnection.getInputStream());
            return googlePhotos;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            LogUtils.e("GooglePlus", "getPhotosFromNet(): " + e);
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "getPhotosFromNet(): " + e);
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }

    /**
     * Builds the merged album's photo list. It finds the merged buzz album among the user's
     * albums, takes its underlying album ids, pages through each in order into one collection, and
     * renumbers the result. If no album matches, buzzAlbum stays null, the NullPointerException is
     * caught, and null is returned.
     */
    private GooglePhotos getMultipleAlbumPhotos(String userId, String authToken) throws SNSException {
        GooglePhotos googlePhotos = null;
        /*** Find out all buzz albums ****/
        List<PicasaAlbum> albumList = getAlbumsFromNet(userId, authToken, null); // get all albums

        try {
            PicasaAlbum buzzAlbum = null;
            for (PicasaAlbum album : albumList) { // is buzz album
                // The type string is compared with ALBUM_TYPE.BUZZ.getContent(), not with the enum
                // value.
                if (album.getAlbumType().equals(ALBUM_TYPE.BUZZ.getContent())) {
                    buzzAlbum = album;
                    break;
                }
            }

            // set parameter for the request of multiple album photos
            String specialAlbumId = Utility.getBuzzAlbumId(userId);
            List<String> buzzAlbumIds = buzzAlbum.getBuzzAlbumIds();

            /*** Assemble ****/
            googlePhotos = getPhotosFromNet(userId, buzzAlbumIds.get(0), authToken, 1);
            googlePhotos.getAlbumBasicInfo().setAlbumId(specialAlbumId); // prefix of each photo id is specialAlbumId
            // Continues the first album after the page already fetched; a full 500-photo first
            // page makes the next start index 501.
            appendPhotoPages(googlePhotos.getPhotos(), userId, buzzAlbumIds.get(0), authToken, googlePhotos.getPhotos().size() + 1);

            // Each further underlying album is paged from index 1, and its photos are appended to
            // the same collection.
            for (int i = 1; i < buzzAlbumIds.size(); i++) {
                appendPhotoPages(googlePhotos.getPhotos(), userId, buzzAlbumIds.get(i), authToken, 1);
            }

            // set correct sequence number, and set albumId
            int order = 0;
            for (GooglePhoto googlePhoto : googlePhotos.getPhotos()) {
                googlePhoto.setSequenceNum(order++);
                googlePhoto.setAlbumId(specialAlbumId);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            googlePhotos = null;
        }

        return googlePhotos;
    } // end getMultipleAlbumPhotos

    /**
     * Same paging rule as getPhotosFromNet, but photos are added straight into target until an
     * empty page is returned. A failed page returns null, and the resulting NullPointerException
     * reaches the caller.
     */
    private void appendPhotoPages(Collection<GooglePhoto> target, String userId, String albumId, String authToken, int startIdx) throws SNSException {
        while (true) {
            GooglePhotos page = getPhotosFromNet(userId, albumId, authToken, startIdx);
            int num = page.getPhotos().size();
            if (num == 0)
                return;
            startIdx = startIdx + num;
            target.addAll(page.getPhotos());
        }
    }

    /**
     * Only logs and returns an empty list.
     */
    @Override
    public List<SNSPhotoTag> getPhotoTags(
            PhotoParameters photoParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getPhotoTags()");
        return new ArrayList<SNSPhotoTag>();
    }

    /**
     * These stream and user getters only log and return null.
     */
    @Override
    public HashMap<String, Object> getStream(StreamParameters streamParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> getStream()");
        return null;
    }

    @Override
    public List<SNSComment> getStreamComments(
            CommentParameters commentParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getStreamComments()");
        return null;
    }

    @Override
    public List<SNSUser> getUserList(UserParameters userParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> getUserList()");
        return null;
    }

    /**
     * A purely numeric argument (per Utility.isNum) is treated as an account id, anything else as
     * a name. Login requires AccountSet authorization, a non-empty name, and a "com.google"
     * account with that name on the device. The gallery database is synced with the result on
     * every call.
     */
    @Override
    public boolean isLogin(String accountIdOrName) {
        LogUtils.i("GooglePlus", "<API> isLogin()");
        boolean isLogin = false;
        // Overwritten in both branches below; a numeric id with no stored name leaves it null or
        // empty.
        String name = " ";
        Account account = null;
        boolean isNum = Utility.isNum(accountIdOrName);
        AccountSet accountSet = AccountSet.get(mContext);
        if (isNum) {
            isLogin = accountSet.isAccountAuthorizeByID(accountIdOrName);
        } else {
            isLogin = accountSet.isAccountAuthorizeByName(accountIdOrName);
        }
        if (isNum) {
            name = accountSet.getNameByID(accountIdOrName);
        } else {
            name = accountIdOrName;
        }

        // Authorization alone is not enough: the account must still exist on the device.
        if (isLogin) {
            if (!TextUtils.isEmpty(name)) {
                account = AccountUtils.getAccountByName(mContext, "com.google", name);
                if (account == null) {
                    // Account not exist, means not login.
                    isLogin = false;
                }
            } else {
                // No account name, means not login.
                isLogin = false;
            }
        }
        LogUtils.d(TAG, " is Login : " + isLogin);

        // syncGalleryDB is always given an Account, even when logged out. It is built from the
        // name, or from the "fake_for_syncgalleryDB" name when there is no name.
        if (account == null) {
            if (TextUtils.isEmpty(name)) {
                name = "fake_for_syncgalleryDB";
            }
            account = new Account(name, "com.google");
        }

        Utility.syncGalleryDB(mContext, isLogin, account);
        return isLogin;
    }

    /**
     * Checks only AccountSet authorization by name. Unlike isLogin, it neither checks for a device
     * account nor syncs the gallery.
     */
    public boolean isLoginByName(String Name) {
        LogUtils.i("GooglePlus", "<API> isLoginByName()");
        boolean isLogin = false;
        isLogin = AccountSet.get(mContext).isAccountAuthorizeByName(Name);
        return isLogin;
    }

    /**
     * Despite its name, returns an account name: a numeric argument is looked up as an id, and any
     * other argument is returned unchanged.
     */
    public String getAccountIDByUnknowID(String IDorNmae) {
        LogUtils.i("GooglePlus", "<API> getAccountIDByUnknowID()");
        String name = " ";

        boolean isNum = Utility.isNum(IDorNmae);
        if (isNum) {
            name = AccountSet.get(mContext).getNameByID(IDorNmae);

        } else {
            name = IDorNmae;
        }
        return name;
    }

    /**
     * The like methods only log and return false.
     */
    @Override
    public boolean likeComments(LikeParameters likeParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> likeComments()");
        return false;
    }

    @Override
    public boolean likePhotos(LikeParameters likeParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> likePhotos()");
        return false;
    }

    @Override
    public boolean likeStream(LikeParameters likeParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> likeStream()");
        return false;
    }

    /**
     * Checks run in order: already authorized, GMS installed, GMS enabled, then the login activity
     * is started. Only the first failure path null-checks loginListener; the other two call it
     * directly, so those paths need a non-null listener.
     */
    @Override
    public void login(String accountName, LoginListener loginListener) {
        LogUtils.i("GooglePlus", "<API> login()");
        if (isLoginByName(accountName)) {
            LogUtils.d(TAG, "Google Plus is already login!");
            if (loginListener != null)
                loginListener.onLoginFail(7, 57604, "");
            return;
        }

        if (!Utility.isGMSInstalled(mContext)) {
            loginListener.onLoginFail(7, 57603, "GMS not install error");
            return;
        }
        if (!Utility.isGMSEnable(mContext)) {
            // The details screen is shown before the failure is reported.
            Utility.showGMSDetails(mContext);
            loginListener.onLoginFail(7, 57603, "GMS disable error");
            return;
        }

        LogUtils.debug("GooglePlus", "**Start login activity with account:" + accountName);
        // The listener is handed over through a static setter because an Intent cannot carry an
        // arbitrary object; the activity reads it from there.
        GoogleLoginActivity.setLoginListener(loginListener);
        Intent intent = new Intent(mContext, GoogleLoginActivity.class);
        // NEW_TASK is required by Android when startActivity is called from a Context that is not
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.google.account.name", accountName);
        intent.putExtra("PID", android.os.Process.myPid());
        mContext.startActivity(intent);
    }

    /**
     * isLogin runs first, before the account is removed, only for its gallery-sync step; its
     * return value is ignored.
     */
    @Override
    public void logout(String accountName) {
        LogUtils.i("GooglePlus", "<API> logout()");
        isLogin(accountName);
        AccountSet.get(mContext).removeByName(accountName);
    }

    /**
     * Only logs and returns null.
     */
    @Override
    public List<SNSPlace> nearPlace(PlaceParameters placeParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> nearPlace()");
        return null;
    }

    /**
     * Parses the album feed into a GoogleAlbums with the feed's UserSpaceInfo. Buzz-type entries
     * are merged into one "Photos from posts" album placed first, followed by the standard albums
     * in feed order, and all are numbered from 0. Returns null on any caught failure.
     */
    private GoogleAlbums parseXML_Albums(String userId, InputStream xmlStream) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;

        try {
            docBuilder = docFactory.newDocumentBuilder();
            Document document = null;
            try {
                // An IOException is caught here and leaves document null; getDocumentElement then
                // throws NullPointerException, which the outer catch turns into null.
                document = docBuilder.parse(xmlStream);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Collection<GoogleAlbum> stdAlbums = new ArrayList<GoogleAlbum>(); // standard albums
            Collection<GoogleAlbum> buzzAlbums = new ArrayList<GoogleAlbum>();
            Collection<GoogleAlbum> googleAlbums = new ArrayList<GoogleAlbum>();

            Element rootElement = document.getDocumentElement();
            UserSpaceInfo userSpaceInfo = new UserSpaceInfo(rootElement);
            GoogleAlbums albums = new GoogleAlbums();
            albums.setUserSpaceInfo(userSpaceInfo);

            // getElementsByTagName searches all descendants of the root, not just its direct
            // children.
            NodeList nodeList = rootElement.getElementsByTagName("entry");
            int cnt = 0;

            // separate buzz albums from standard albums
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element entry = (Element) nodeList.item(i);
                GoogleAlbum googleAlbum = new GoogleAlbum(entry);
                ALBUM_TYPE albumType = googleAlbum.getAlbumBasicInfo().getAlbumType();
                if (albumType == ALBUM_TYPE.BUZZ) {
                    buzzAlbums.add(googleAlbum);
                } else {
                    stdAlbums.add(googleAlbum);
                }
            }

            // assemble buzz albums as one album
            if (buzzAlbums.size() > 0)
                googleAlbums.add(Utility.mergeAlbums(userId, buzzAlbums, "Photos from posts"));

            googleAlbums.addAll(stdAlbums);

            // make correct sequence
            for (GoogleAlbum googleAlbum : googleAlbums) {
                googleAlbum.setSequenceNum(cnt++);
            }

            albums.setAlbums(googleAlbums);
            return albums;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            LogUtils.e("GooglePlus", "parseXML_Albums(): " + e);
            e.printStackTrace();
        } catch (SAXException e) {
            LogUtils.e("GooglePlus", "parseXML_Albums(): " + e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a comment feed: the root gives UserSpaceInfo and each "entry" element becomes one
     * GoogleComment, in document order. Returns null on any caught failure.
     */
    private GoogleComments parseXML_Comments(InputStream xmlStream) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document document = docBuilder.parse(xmlStream);
            Element rootElement = document.getDocumentElement();
            UserSpaceInfo userSpaceInfo = new UserSpaceInfo(rootElement);
            Collection<GoogleComment> googleComments = new ArrayList<GoogleComment>();
            NodeList entries = rootElement.getElementsByTagName("entry");

            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                GoogleComment googleComment = new GoogleComment(entry);
                googleComments.add(googleComment);
            }

            return new GoogleComments(userSpaceInfo, googleComments);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "parseXML_Comments(): " + e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            LogUtils.e("GooglePlus", "parseXML_Comments(): " + e);
            e.printStackTrace();
        } catch (SAXException e) {
            LogUtils.e("GooglePlus", "parseXML_Comments(): " + e);
            e.printStackTrace();
        }

        return null;
    } // end parseXML_Comments

    /**
     * Parses one page of an album's photo feed: album info comes from the root, each "entry"
     * becomes a GooglePhoto numbered by its index on this page, and the feed-level flags are
     * copied onto the result. Returns null on any caught failure.
     */
    private GooglePhotos parseXML_Photos(InputStream xmlStream) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document document = docBuilder.parse(xmlStream);
            Element rootElement = document.getDocumentElement();
            AlbumBasicInfo albumBasicInfo = new AlbumBasicInfo(rootElement);

            GeorssWhere georssWhere = null;
            // The factory is not namespace-aware by default, so the prefixed name matches the
            // literal tag name. item(0) is the first match in document order anywhere under the
            // root.
            NodeList georssWhereNodeList = rootElement.getElementsByTagName("georss:where");
            if (georssWhereNodeList.getLength() > 0)
                georssWhere = new GeorssWhere((Element) georssWhereNodeList.item(0));

            String gphotoAllowPrints = Utility.getXmlElementString(rootElement, "gphoto:allowPrints");
            // Only the exact text "true" enables the flag; a missing element or any other text
            // gives false.
            boolean isPrinted = gphotoAllowPrints != null ? gphotoAllowPrints.equals("true") : false;

            String gphotoAllowDownloads = Utility.getXmlElementString(rootElement, "gphoto:allowDownloads");
            boolean isDownloaded = gphotoAllowDownloads != null ? gphotoAllowDownloads.equals("true") : false;

            Collection<GooglePhoto> googlePhotos = new ArrayList<GooglePhoto>();
            NodeList entries = rootElement.getElementsByTagName("entry");

            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                GooglePhoto googlePhoto = new GooglePhoto(entry);
                googlePhoto.setSequenceNum(i); // increase by 1
                googlePhotos.add(googlePhoto);
            }

            // set all of them to GooglePhotos
            GooglePhotos photos = new GooglePhotos();
            photos.setAlbumBasicInfo(albumBasicInfo);
            photos.setGeorssWhere(georssWhere);
            photos.setGphotoAllowPrints(isPrinted);
            photos.setGphotoAllowDownloads(isDownloaded);
            photos.setPhotos(googlePhotos);

            return photos;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "parseXML_Photos(): " + e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            LogUtils.e("GooglePlus", "parseXML_Photos(): " + e);
            e.printStackTrace();
        } catch (SAXException e) {
            LogUtils.e("GooglePlus", "parseXML_Photos(): " + e);
            e.printStackTrace();
        }

        return null;
    } // end parseXML_Photos

    /**
     * Only logs and returns null.
     */
    @Override
    public String post(PostParameters postParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> post()");
        return null;
    }

    /**
     * Requires a user id, an album id and a local file path, then returns the new photo's id or
     * null. The token is looked up by the user id from the parameters.
     */
    @Override
    public String postPicture(PostParameters postParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> postPicture()");

        String userId = postParameters.getUserId();
        String albumId = postParameters.getAlbumId();
        String localPictureUrl = postParameters.getLocalPictureUrl();
        if (userId == null || albumId == null || localPictureUrl == null) {
            LogUtils.e("GooglePlus", "postPicture(): some params are not provided.");
            return null;
        }

        String authToken = AccountSet.get(mContext).getAuthToken(postParameters.getUserId());
        if (authToken == null) {
            LogUtils.e("GooglePlus", "postPicture(): authToken is null.");
            return null;
        }

        return postPictureHttpOperation(authToken, userId, albumId, localPictureUrl);
    } // end postPicture

    /**
     * Uploads the file's raw bytes as image/jpeg, with the file name in the Slug header, to the
     * album feed. Returns the gphoto:id from the response when the status is 201. A missing file
     * returns null before any connection is opened.
     */
    private String postPictureHttpOperation(String authToken, String userId, String albumId, String localPictureUrl) {
        File file = new File(localPictureUrl);
        if (!file.exists()) {
            LogUtils.e("GooglePlus", "postPictureHttpOperation(): Picture file not found.");
            return null;
        }

        URL url;
        HttpURLConnection urlConnection = null;
        String photoId = null;
        int responseCode = 0;

        try {
            url = new URL(ServerSettings.getPicasaBase() + "/data/feed/api/user/" + userId + "/albumid/" + albumId);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("GData-Version", "2");
            urlConnection.setRequestProperty("Authorization", "OAuth " + authToken);
            urlConnection.setRequestProperty("Content-type", "image/jpeg");
            urlConnection.setRequestProperty("Slug", file.getName());

            byte[] buffer = new byte[1024];
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                OutputStream outputStream = urlConnection.getOutputStream();
                int byteReadCount;
                // The loop writes whole buffers for as long as read fills all 1024 bytes. For a
                // 2500-byte file it writes 1024 and 1024, then the final read of 452 ends the loop
                // and those 452 bytes are written below.
                while ((byteReadCount = fileInputStream.read(buffer)) == buffer.length) {
                    outputStream.write(buffer);
                }
                // read() returns -1 at end of file
                if (byteReadCount > 0) {
                    outputStream.write(buffer, 0, byteReadCount);
                }
                outputStream.flush();
                outputStream.close();
            } finally {
                fileInputStream.close();
            }

            String tag = "gphoto:id";
            // The body is parsed before the status is checked; an error status makes
            // getInputStream throw IOException, which is caught, so photoId stays null.
            photoId = Utility.parseXML_GetId(urlConnection.getInputStream(), tag); // gphoto:id

            responseCode = urlConnection.getResponseCode();
            if (responseCode == 201) {
                return photoId;
            } else {
                return null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Reached only after a caught exception, so this is null unless the id was parsed and
        // getResponseCode then threw.
        return photoId;
    }

    /**
     * Only logs and returns false.
     */
    @Override
    public boolean readNotification(NotificationParameters notificationParameters)
            throws SNSException {
        LogUtils.i("GooglePlus", "<API> readNotification()");
        return false;
    }

    /**
     * Handles only id type 6 (getId is the photo, getId2 the album); other types, a missing user,
     * album or token, or a NullPointerException give null. photoId is not checked for null here.
     */
    @Override
    public SNSMedia getPhoto(PhotoParameters photoParameters) throws SNSException {
        LogUtils.i("GooglePlus", "<API> getPhoto()");

        SNSMedia snsMedia = null;

        String userId = null;
        String photoId = null;
        String albumId = null;
        String authToken = null;

        try {
            if (photoParameters.getIdType() == 6) {
                userId = photoParameters.getUserId();
                photoId = photoParameters.getId();
                albumId = photoParameters.getId2();
                authToken = AccountSet.get(mContext).getAuthToken(photoParameters.getAccountId());

                if (userId == null || albumId == null || authToken == null) {
                    LogUtils.e("GooglePlus", "getPhoto(): PhotoParameters is invalid.");
                    return null;
                } else {
                    if (albumId.contains(GOOGLE_CONSTANTS.PHOTOS_FROM_POSTS.toString()))
                        albumId = photoParameters.getSpecialAlbumId(); // real id. not "Photos from posts"
                }

                GooglePhoto googlePhoto = getSinglePhotoFromNet(userId, albumId, photoId, authToken);
                snsMedia = Utility.translate_GooglePhotoToSNSPhoto(userId, googlePhoto);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return snsMedia;
    }

    /**
     * Uses the entry endpoint rather than the feed endpoint, so the response root is the photo's
     * own entry element. Returns null on any caught failure.
     */
    private GooglePhoto getSinglePhotoFromNet(String userId, String albumId, String photoId, String authToken) throws SNSException {
        HttpURLConnection urlConnection = null;
        GooglePhoto googlePhoto = null;

        try {
            URL url = new URL(ServerSettings.getPicasaBase() + "/data/entry/api/user/" + userId + "/albumid/" + albumId + "/photoid/" + photoId + "?imgmax=1600u&thumbsize=512u");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("GData-Version", "2");
            urlConnection.setRequestProperty("Authorization", "OAuth " + authToken);
            urlConnection.setReadTimeout(10000);

            Utility.httpStatusCheck("getPhoto", urlConnection, HTTP_STATUS_CODES.OK);
            googlePhoto = parseXML_SinglePhoto(urlConnection.getInputStream());
            return googlePhoto;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            LogUtils.e("GooglePlus", "getSinglePhotoFromNet(): " + e);
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "getSinglePhotoFromNet(): " + e);
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }

    /**
     * The document root is itself the entry, so it is passed straight to GooglePhoto and no
     * "entry" search is needed.
     */
    private GooglePhoto parseXML_SinglePhoto(InputStream xmlStream) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document document = docBuilder.parse(xmlStream);

            Element entryElement = document.getDocumentElement();
            GooglePhoto googlePhoto = new GooglePhoto(entryElement);

            googlePhoto.setSequenceNum(0); // only one element
            return googlePhoto;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.e("GooglePlus", "parseXML_SinglePhoto(): " + e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            LogUtils.e("GooglePlus", "parseXML_SinglePhoto(): " + e);
            e.printStackTrace();
        } catch (SAXException e) {
            LogUtils.e("GooglePlus", "parseXML_SinglePhoto(): " + e);
            e.printStackTrace();
        }

        return null;
    } // end parseXML_SinglePhoto

    /**
     * This method, the other open*Activity methods and release only log; no activity is opened and
     * nothing is released.
     */
    @Override
    public void openPostActivity(PostParameters parameters) {
        LogUtils.i("GooglePlus", "<API> openPostActivity()");
    }

    @Override
    public void openEventActivity(EventParameters eventParameters) {
        LogUtils.i("GooglePlus", "<API> openEventActivity()");
    }

    @Override
    public void openAlbumActivity(AlbumParameters albumParameters) {
        LogUtils.i("GooglePlus", "<API> openAlbumActivity()");
    }

    @Override
    public void openProfileActivity(UserParameters userParameters) {
        LogUtils.i("GooglePlus", "<API> openProfileActivity()");
    }

    @Override
    public void release() {
        LogUtils.i("GooglePlus", "<API> release()");
    }
}
