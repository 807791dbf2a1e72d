/*
 * Connects the app's social-network layer to Flickr through the flickrj-android library: it logs a
 * user in with OAuth, reads profile, contacts, albums, photos and comments, posts comments and
 * uploads pictures. Each data method first calls getFlickrInstance, which builds an authenticated
 * client from the token and secret stored for the account, or throws SNSException when none is
 * stored. Library failures are mostly logged and turned into null, false or a partial result, and
 * FlickrExceptions are also handed to Utility.apiErrorHandler. Login is a two-step sequence on the
 * one shared instance: getAuthUrl keeps the request-token secret in a field that
 * getTokenAndVerifier later reads, so they must be called in that order.
 */
package com.teltario.socialnetwork.flickr.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.type.FlickrUser;
import com.teltario.socialnetwork.flickr.util.FlickrHelper;
import com.teltario.socialnetwork.flickr.util.Utility;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.SearchParameters;
import com.googlecode.flickrjandroid.photos.comments.Comment;
import com.googlecode.flickrjandroid.photosets.Photoset;
import com.googlecode.flickrjandroid.photosets.Photosets;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;
import com.googlecode.flickrjandroid.uploader.Uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Implements OAuthAPI; the single instance keeps the application Context and the pending
 * request-token secret between the two OAuth steps.
 */
public class FlickrApi implements OAuthAPI {

    private final static String TAG = "FlickrApi";

    /* Flickr Constants */
    private final int batchSize = 500;
    /**
     * Extra fields requested on every photo search and album page, so listed photos arrive with
     * size URLs, media type, owner name, upload and update dates and original format without one
     * call per photo.
     */
    final Set<String> PHOTO_EXTRAS = new HashSet<String>(
            Arrays.asList("url_s", "url_m", "url_o", "media", "owner_name", "date_upload", "last_update", "original_format"));


    /**
     * Written by getAuthUrl and read by getTokenAndVerifier; it starts empty, so an exchange run
     * before getAuthUrl on this instance sends an empty secret.
     */
    private String mRequestTokenSecret = "";
    private final Context mContext;
    /**
     * volatile is needed for the double-checked locking below, so another thread never sees a
     * partly built instance.
     */
    private static volatile FlickrApi instance;

    private FlickrApi(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking: only the first caller's Context is kept, and later calls return the
     * same object whatever Context they pass.
     */
    public static FlickrApi getInstance(Context context) {
        LogUtils.i("Flickr", "<API> FlickrApi getInstance()");
        if (instance == null) {
            synchronized (FlickrApi.class) {
                if (instance == null) {
                    instance = new FlickrApi(context);
                }
            }
        }
        return instance;
    }

    // **********************************
    //
    // Get to support standard format
    //
    // **********************************

    public FlickrUser getUserInfo() throws SNSException {
        // Called before the try so that a missing stored token escapes as SNSException instead of
        // being logged.
        Flickr f = getFlickrInstance();
        FlickrUser userBean = null;
        User user;
        try {
            String userId = AccountUtils.getUserID(mContext, 
                                                   "com.teltario.zenui.account.flickr");
            // With no stored user ID the method returns null without calling the service.
            if (userId != null) {
                user = f.getPeopleInterface().getInfo(userId);
                userBean = Utility.translateToStandardFormat(user);
            }
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
            // Only FlickrExceptions go to the error handler; the other caught errors are just
            // logged, and in every caught case the method returns null.
            Utility.apiErrorHandler(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        }
        
        return userBean;
    }
    
    /**
     * Returns the translated contact list, or null on any caught IOException, FlickrException or
     * JSONException.
     */
    public List<SNSUser> getContacts() throws SNSException {
        Flickr f = getFlickrInstance();
        List<SNSUser> contacts;
        try {
            contacts = Utility.translateToStandardFormat(f.getContactsInterface().getList());
            return contacts;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
            Utility.apiErrorHandler(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        }
        return null;
    }

    public boolean addAlbumComments(CommentParameters parameters) throws SNSException {
        Flickr f = getFlickrInstance();
        try {
            // ID type 1 is the only one accepted here; any other type returns false without a
            // request, and success means only that the call returned without an exception.
            if (parameters.getIdType() == 1) {
                f.getPhotosetsCommentsInterface().addComment(parameters.getId(), parameters.getMessage());
                return true;
            }
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
            Utility.apiErrorHandler(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        }
        return false;
    }
    
    public boolean addPhotoComments(CommentParameters parameters) throws SNSException {
        Flickr f = getFlickrInstance();
        String comment;
        try {
            // Only ID type 6 is handled; success is judged by the service returning a non-null
            // comment ID, and other types fall through to false.
            if (parameters.getIdType() == 6) {
                comment = f.getCommentsInterface().addComment(parameters.getId(), parameters.getMessage());
                if (comment != null) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
            Utility.apiErrorHandler(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        }
        return false;
    }

    // **********************************
    //
    // Interfaces to media actions
    //
    // **********************************

    public String uploadPicture(PostParameters parameters) throws SNSException {
    	// Puts the stored token into the library's request context, which is where the Uploader
    	// takes the user credentials from; the boolean result is not checked here.
    	setAccessToken();
        File picture = new File(parameters.getLocalPictureUrl());
        // A missing local file ends the call with null before any network work.
        if (!picture.exists()) {
            Log.e(TAG, "Picture file not found!");
            return null;
        }
        
        String photoId = null;
        try {
            // The Uploader holds only the app key and secret; the user's token is the one set by
            // setAccessToken above.
            Uploader uploader = new Uploader("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");

            UploadMetaData metaData = new UploadMetaData();
            metaData.setTitle(picture.getName());
            metaData.setDescription(parameters.getMessage());
            metaData.setTags(parameters.getTags());
            metaData.setPublicFlag(parameters.isPublic());
            metaData.setFriendFlag(parameters.isFriend());
            metaData.setFamilyFlag(parameters.isFamily());
            metaData.setSafetyLevel(parameters.getSafetyLevel());
            metaData.setContentType(parameters.getContentType());
            // Hidden is set only when getHidden() is exactly "2"; a null value throws
            // NullPointerException, which is caught below and yields null.
            metaData.setHidden(parameters.getHidden().equals("2"));
            metaData.setAsync(parameters.isAsync());

            FileInputStream fi = new FileInputStream(picture);

            // The finally closes the stream even when upload throws; the exception still reaches
            // the outer catches, so photoId stays null.
            try {
                photoId = uploader.upload(null, fi, metaData);
            } finally {
                fi.close();
            }

        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FileNotFoundException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (SAXException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
            Utility.apiErrorHandler(e);
        }
        return photoId;
    }

    /**
     * Gathers every album of a user in pages of batchSize. For 1,200 albums the pages hold 500,
     * 500 and 200, and the short third page ends the loop with 1,200 albums; exactly 1,000 needs a
     * third, empty page. If the first request fails, an empty Photosets is returned.
     */
    public Photosets getAlbumsWithUserId(String userId) throws SNSException { 
        LogUtils.i("Flickr", "<API> getAlbumsWithUserId()");
               
        Photosets sets = new Photosets();
        Collection<Photoset> setList = new ArrayList<Photoset>();
        int page = 1;

        // Page through the albums; stops when all are fetched or on the first error
        while (true) {
            try {
                // The client is rebuilt on each page; the SNSException it may throw is not among
                // the catches and leaves the method.
                Flickr f = getFlickrInstance();
                sets = f.getPhotosetsInterface().getList(userId, batchSize, page);
                setList.addAll(sets.getPhotosets());
                page++;
                // The loop ends once a page comes back short of batchSize (the last page), or after
                // any caught error. Albums gathered so far are kept either way.
                if (sets.getPhotosets().size() == batchSize) {
                    continue;
                }
            } catch (NullPointerException e) {   
                e.printStackTrace();
                Log.e(TAG, e.toString());                
            } catch (IOException e) {   
                e.printStackTrace();
                Log.e(TAG, e.toString());                
            } catch (FlickrException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());                
                Utility.apiErrorHandler(e);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());                
            }
            break;
        }
        // The last page's Photosets keeps its own fields but its list is replaced with everything
        // gathered so far.
        sets.setPhotosets(setList);
        return sets;
    }
    
    public SNSAlbum getPhotostreamAlbum(String userId) throws SNSException  {
        LogUtils.i("Flickr", "<API> getPhotostreamAlbum()");
        
        SNSAlbum album = new SNSAlbum();;
        
        try {
            Flickr f = getFlickrInstance();
            SearchParameters param = new SearchParameters();
            param.setUserId(userId);
            PhotoList photos    =   f.getPhotosInterface().search(param, batchSize, 1);
            // A user with no photos gets the blank SNSAlbum made above, while any caught error
            // returns null instead.
            if (photos.size() > 0) {
                Photo photo = f.getPhotosInterface().getInfo(photos.get(0).getId(), photos.get(0).getSecret());
                album = Utility.translateToStandardFormat_Photo(mContext, photo, photos.getTotal(), userId);
            }
            return album;
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            Utility.apiErrorHandler(e);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        }
    }
    
    /**
     * Collects all of a user's photos page by page until the gathered count reaches the total the
     * service reports. A total of 1,100 takes pages of 500, 500 and 100, stopping at 1,100; a
     * total of 0 stops after the first call.
     */
    public PhotoList getAllPhotos(String userId) throws SNSException {
        LogUtils.i("Flickr", "<API> getAllPhotos()");
        PhotoList photos = new PhotoList();
        PhotoList list = new PhotoList();
        
        try {
            SearchParameters param = new SearchParameters();              

            param.setUserId(userId);
            int page = 1;
            while (true) {
                Flickr f = getFlickrInstance();
                param.setExtras(PHOTO_EXTRAS);
                // If any page fails, the photos gathered so far are dropped and null is returned;
                // an SNSException from getFlickrInstance is not caught and propagates.
                list = f.getPhotosInterface().search(param, batchSize, page);                
                photos.addAll(list);                
                page++;
                if (photos.size() >= list.getTotal()) {
                    break;
                }
            }
            param.setExtras(PHOTO_EXTRAS);
            return photos;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            Utility.apiErrorHandler(e);
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        }
    }

    @Override
    public Bundle getAuthUrl() {
        LogUtils.i("Flickr", "<API> getAuthUrl()");
        Bundle authApiBundle = new Bundle();
        Flickr flickr = null;
        try {
            flickr = FlickrHelper.getInstance().getFlickr();
            OAuthToken oauthToken = flickr.getOAuthInterface()
                    .getRequestToken("flickr-login-oauthflow://callback");
            URL oauthUrl = flickr.getOAuthInterface()
                    .buildAuthenticationUrl(Permission.DELETE, oauthToken);
            // The request-token secret is kept because getTokenAndVerifier needs it to trade the
            // verifier for an access token.
            mRequestTokenSecret = oauthToken.getOauthTokenSecret();
            authApiBundle.putString("AUTH_URL", oauthUrl.toString());
        } catch (IOException e) {
            LogUtils.e(TAG, "Error to oauth: "+e.toString());
            e.printStackTrace();
            authApiBundle.putString("AUTH_FAIL", e.getMessage());
        } catch (FlickrException e) {
            LogUtils.e(TAG, "Error to oauth: "+e.toString());
            e.printStackTrace();
            authApiBundle.putString("AUTH_FAIL", e.getMessage());
        }
        return authApiBundle;
    }

    @Override
    public Bundle getTokenAndVerifier(Uri uri) {
        LogUtils.i("Flickr", "<API> getTokenAndVerifier()");
        Bundle authResponseBundle = new Bundle();
        OAuth fickrOAuth = null;
        String query = uri.getQuery();
        String username;
        String userId;
        String tokenSecret;
        String accessToken;

        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "Returned Query: {%s}", query);
        }

        // The query is expected to hold exactly two key=value pairs: token and verifier
        String[] oauthKeyValues = query.split("&");
        if (oauthKeyValues == null || oauthKeyValues.length != 2) {
            return null;
        }

        try {
            // Each value is the text after the first '='; "oauth_token=abc&oauth_verifier=xyz"
            // gives "abc" and "xyz". The token must come first, values are not URL-decoded, and a
            // pair without '=' is taken whole because indexOf gives -1 and adding 1 gives 0.
            String oauthToken = oauthKeyValues[0].substring(oauthKeyValues[0].indexOf("=") + 1);
            String oauthVerifer = oauthKeyValues[1].substring(oauthKeyValues[1].indexOf("=") + 1);

            if (LogUtils.DEBUG) {
                LogUtils.d(TAG, "OAuth Token: {%s}; OAuth Verifier: {%s}; OAuth Secret: {%s}",
                        oauthToken, oauthVerifer, mRequestTokenSecret);
            } else {
                LogUtils.d(TAG, "Get OAuth Token; Get OAuth Verifier; Get OAuth Secret");
            }
            // Exchanges the token and verifier for an access token, together with the secret kept
            // by getAuthUrl; the result also carries the signed-in user.
            fickrOAuth = FlickrHelper.getInstance().getFlickr().getOAuthInterface()
                        .getAccessToken(oauthToken, mRequestTokenSecret, oauthVerifer);
            User user = fickrOAuth.getUser();
            username = user.getUsername();
            userId = user.getId();
            tokenSecret = fickrOAuth.getToken().getOauthTokenSecret();
            accessToken = fickrOAuth.getToken().getOauthToken();

            authResponseBundle.putString("com.teltario.socialnetwork.data.USER_NAME", username);

            authResponseBundle.putString("com.teltario.socialnetwork.data.USER_ID", userId);
            authResponseBundle.putString("com.teltario.socialnetwork.data.TOKEN_SECRET",
                    tokenSecret);
            authResponseBundle.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN",
                    accessToken);

            // Log the user's authentication status
            if (LogUtils.DEBUG) {
                LogUtils.debug(TAG, "Name:%s Id:%s Secret:%s Token:%s",
                        authResponseBundle.getString("com.teltario.socialnetwork.data.USER_NAME"),
                        authResponseBundle.getString("com.teltario.socialnetwork.data.USER_ID"),
                        authResponseBundle.getString("com.teltario.socialnetwork.data.TOKEN_SECRET"),
                        authResponseBundle.getString("com.teltario.socialnetwork.data.ACCESS_TOKEN"));
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }
        return authResponseBundle;
    }
    
    /**
     * Reads the stored pair for the account, with the token at index 0 and the secret at index 1,
     * the same order setAccessToken uses. It throws UNAUTHORIZATION when no pair is stored or the
     * helper returns no client, so public methods see a missing login as an exception rather than
     * null.
     */
    private Flickr getFlickrInstance() throws SNSException {
        
        Flickr _f = null;
        String[] tmp = AccountUtils.getTokenAndSecret(mContext, 
                                                      "com.teltario.zenui.account.flickr");
        _f = tmp == null ? null : FlickrHelper.getInstance().getFlickrAuthed(tmp[0], tmp[1]);
        if (_f == null)
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, "This account doesn't exist.");
        return _f;
    }
    
    /**
     * An album ID starting with "myPhotostream_" stands for the pseudo-album from
     * getPhotostreamAlbum: for "myPhotostream_x" all of userId's photos are loaded into a new
     * Photoset with that ID. Any other ID is paged from the real album.
     */
    public List<SNSMedia> getPhotosInfo(String albumId, String userId) throws SNSException {
                
        Flickr f = getFlickrInstance();
        List<SNSMedia> standardList = new ArrayList<SNSMedia>();
        try {
            PhotoList photoList = new PhotoList();
            
            Photoset photoset;
            if (albumId.startsWith("myPhotostream_")){
                photoset = new Photoset();
                photoset.setId(albumId);
                photoList = getAllPhotos(userId);
                photoset.setPhotoList(photoList);
            } else {
                photoset = getPhotosWithAlbumId(albumId);
                photoList = photoset.getPhotoList();
            }
            
            // Only the photostream branch can produce null here, when getAllPhotos fails;
            // getPhotosWithAlbumId always sets a list, though it may be empty.
            if (photoList == null) {
                return null;
            }
            
            // A null albumId or a failure during translation throws NullPointerException, which is
            // caught below and gives null.
            standardList.addAll(Utility.translateToStandardFormat_SNSPhotoList(photoset)); 
            return standardList;
            
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return null;
        }
    }
    
    public SNSMedia getPhotoInfo(PhotoParameters parameters) throws SNSException  {
        String photoId = null;
        String albumId = null;
        
        // Only photo IDs are looked up
        if (parameters.getIdType() == 6) {
            photoId = parameters.getId();
            albumId = parameters.getId2();
        }
        
        Flickr f = getFlickrInstance();
        try {
            // The secret is passed as null; the fetched sizes are attached to the photo before
            // translation, and albumId is passed through so the result records its album.
            Photo photo = f.getPhotosInterface().getInfo(photoId, null);
            Utility.configureSizes(f.getPhotosInterface().getSizes(photo.getId()), photo);
            return Utility.translateToStandardFormat(photo, albumId, false);
            
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
            Utility.apiErrorHandler(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        }
        
        return null;
    }
    
    /**
     * Loads every photo of one album in pages until the gathered count reaches the album's photo
     * count. For 750 photos, page one brings 500 (under 750, so it continues) and page two brings
     * 250 (750 reached, so it stops). Every exception, SNSException included, is swallowed, so it
     * never throws and may return a partial or empty list.
     */
    private Photoset getPhotosWithAlbumId(String setID) {
        PhotoList photoSet = new PhotoList();
        Photoset photoset = new Photoset();
        PhotoList list = new PhotoList(); 
        int page = 1;

        // Page through the album; stops when all photos are fetched or on the first error
        while (true) {
            try {
                Flickr f = getFlickrInstance();
                photoset = f.getPhotosetsInterface().getPhotos(setID, PHOTO_EXTRAS, -1, batchSize, page);
                photoSet = photoset.getPhotoList();
                list.addAll(photoSet);
                page++;
                if (list.size() < photoset.getPhotoCount()) {
                    continue;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FlickrException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SNSException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }   
            break;
        }
        // After an error, photoset is the last page fetched successfully, or the new empty one,
        // carrying whatever list was gathered.
        photoset.setPhotoList(list);
        return photoset;
    }
    
    /**
     * Fetches the album's details, then replaces the primary-photo stub, which provides only an ID
     * and secret, with the photo's full info.
     */
    public Photoset getSingleAlbum(String albumID) throws SNSException {
        Flickr f = getFlickrInstance();
        Photoset photoset = null;
        try {
            photoset = f.getPhotosetsInterface().getInfo(albumID);
            Photo p = f.getPhotosInterface().getInfo(photoset.getPrimaryPhoto().getId(), photoset.getPrimaryPhoto().getSecret());
            photoset.setPrimaryPhoto(p);
            return photoset;
        } catch (NullPointerException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());
        } catch (IOException e) {            
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        } catch (FlickrException e) {
            e.printStackTrace(); 
            Log.e(TAG, "errCode: " + e.getErrorCode() + "\nerrMsg: "+ e.getErrorMessage());
            Utility.apiErrorHandler(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());            
        }
        // After a caught error this is null if the first call failed, or the album with its stub
        // primary photo if only the second did.
        return photoset;
    }
    
    /**
     * Only ID type 6 is served; other types and caught errors return null, and the photo ID is
     * written into each non-null translated comment.
     */
    public List<SNSComment> getPhotoComments(CommentParameters parameters) throws SNSException  {
         Flickr f = getFlickrInstance();
         try {
             if (parameters.getIdType() == 6) {                     
                 List<Comment> commentList = f.getCommentsInterface().getList(parameters.getId(), null, null);
                 List<SNSComment> SNSComments = Utility.translateToStandardFormat(mContext, commentList);
                 // each comment keeps the photo it belongs to (the service files it under that photo)
                 for (SNSComment comment : SNSComments) {
                     if (comment != null) comment.setSourceId(parameters.getId());
                 }
                 return SNSComments;
             }
         } catch (IOException e) {
             e.printStackTrace();
         } catch (JSONException e) {
             e.printStackTrace();
         } catch (FlickrException e) {
             e.printStackTrace();
             Utility.apiErrorHandler(e);
         }
         return null;
         
     }
    
    /**
     * Returns false when no pair is stored or either part is empty. Otherwise it installs the
     * token into the library's request context, which the Uploader reads from, while
     * getFlickrInstance passes the token to the helper directly.
     */
    private boolean setAccessToken() {
        // Get preference cache
        String[] tmp = AccountUtils.getTokenAndSecret(mContext, 
                                                      "com.teltario.zenui.account.flickr");
        OAuth oAuth = null;
        if (tmp == null || TextUtils.isEmpty(tmp[0]) || TextUtils.isEmpty(tmp[1])) {
            Log.d(TAG, "No oauth token retrieved");
            return false;
        }
        oAuth = new OAuth();
        oAuth.setToken(new OAuthToken(tmp[0], tmp[1]));
        RequestContext.getRequestContext().setOAuth(oAuth);
        return true;
    }
    
    @Override
    public void clearCookies() {
    	LogUtils.i("Flickr", "<API> clearCookies()");
        CookieUtils.clearAllCookies(mContext);
    }
    
}
