/*
 * Serves the Flickr side of FlickrEngineInterface by delegating to a FlickrApi singleton; many
 * other operations only log and return a fixed value. Login state means AccountUtils holds a
 * non-empty token for the Flickr account type. login starts FlickrLoginActivity after handing it
 * the listener, and logout removes that account and clears FlickrApi's cookies. Each isLogin call
 * also passes its result and the Flickr account to the gallery sync, and login calls isLogin
 * first. Album and photo queries branch on the id type carried by PhotoParameters.
 */
package com.teltario.socialnetwork.flickr;

import android.content.Context;
import android.content.Intent;

import com.teltario.socialnetwork.FlickrEngineInterface;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.api.FlickrApi;
import com.teltario.socialnetwork.flickr.ui.FlickrLoginActivity;
import com.teltario.socialnetwork.flickr.util.Utility;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlickrDispatcher implements FlickrEngineInterface {

    /**
     * One dispatcher per process; the context from the first getInstance call is kept for its
     * lifetime, and contexts passed later are ignored.
     */
    private static volatile FlickrDispatcher instance = null;

    /**
     * Used to start the login activity and to reach accounts; because the login intent carries
     * FLAG_ACTIVITY_NEW_TASK, this may be a non-activity context.
     */
    Context c;
    FlickrApi fapi;

    /**
     * synchronized makes the null check and construction one step, so concurrent first calls still
     * create a single instance.
     */
    public synchronized static FlickrDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new FlickrDispatcher(context);
        }
        return instance;
    }

    private FlickrDispatcher(Context context) {
        this.c = context;
        fapi = FlickrApi.getInstance(this.c);
    }

    @Override
    public void login(String scope, LoginListener loginListener) {
        LogUtils.i("Flickr", "<API> login()");

        // Checking first avoids opening a second login screen; as a side effect this call also
        // runs the gallery sync inside isLogin.
        if (isLogin(scope) == true) {
            LogUtils.d("Flickr", "Flickr is already login!");
            if (loginListener != null) {
                // Flickr network type, "already logged in" error code
                loginListener.onLoginFail(6, 57604, "");
            }
            return;
        } else {
            // The listener is handed over through a static setter before the activity starts, so
            // the activity can report the result; a null listener is passed through unchanged.
            FlickrLoginActivity.setLoginListener(loginListener);

            Intent mIntent = new Intent(c, FlickrLoginActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            c.startActivity(mIntent);
        }
    }

    @Override
    public void logout(String scope) {
        LogUtils.i("Flickr", "<API> logout()");

        // The account type string here must match the one isLogin reads, or logout would not
        // affect the reported login state.
        AccountUtils.removeAccount(c, "com.teltario.zenui.account.flickr");
        fapi.clearCookies();
    }

    @Override
    public boolean isLogin(String scope) {
        LogUtils.i("Flickr", "<API> isLogin()");
        String OAuthToken = AccountUtils.getToken(c, "com.teltario.zenui.account.flickr");
        // Null and empty tokens both count as logged out; only a non-empty token means logged in.
        boolean loginOk = (OAuthToken != null && OAuthToken.isEmpty() == false);
        LogUtils.d("Flickr", "Login = " + loginOk);

        // For Gallery DB usage
        Utility.syncGalleryDB(c, loginOk, AccountUtils.getAccount(c, "com.teltario.zenui.account.flickr"));

        return loginOk;
    }

    @Override
    public SNSUser getMyProfile(String scope) throws SNSException {
        LogUtils.i("Flickr", "<API> getMyProfile()");
        return fapi.getUserInfo();
    }

    @Override
    public HashMap<String, Object> getStream(StreamParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getStream()");
        return null;
    }

    @Override
    public List<SNSUser> getUserList(UserParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getUserList()");
        return null;
    }

    @Override
    public List<? extends SNSAlbum> getAlbums(PhotoParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getAlbums()");
        List<SNSAlbum> galleries = null;
        final String userId = parameters.getId();

        // Id types other than 8 and 1 leave galleries null, and the caller receives that null.
        switch (parameters.getIdType()) {
        case 8:
            // All albums of the user plus the photostream
            galleries = Utility.translateToStandardFormat_Photosets(fapi.getAlbumsWithUserId(userId), userId);
            // The photostream album is added after the translated photosets, so it is always the
            // last entry in the list.
            SNSAlbum photostream = fapi.getPhotostreamAlbum(userId);
            galleries.add(photostream);
            break;

        case 1:
            // A single album
            galleries = new ArrayList<SNSAlbum>(Utility.translateToStandardFormat_Photoset(fapi.getSingleAlbum(userId)));
            break;
        }

        return galleries;
    }

    @Override
    public List<SNSPhotoTag> getPhotoTags(PhotoParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getPhotoTags()");
        return new ArrayList<SNSPhotoTag>();
    }

    @Override
    public List<SNSMedia> getPhotos(PhotoParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getPhotos()");
        List<SNSMedia> photos = new ArrayList<SNSMedia>();

        // Only id type 1 is handled, using both getId and getId2; any other type returns the empty
        // list created above, never null.
        switch (parameters.getIdType()) {
        case 1:
            photos = fapi.getPhotosInfo(parameters.getId(), parameters.getId2());
            break;
        }

        return photos;
    }

    @Override
    public List<SNSPlace> nearPlace(PlaceParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> nearPlace()");
        return null;
    }

    @Override
    public List<SNSUser> getFriendList() throws SNSException {
        LogUtils.i("Flickr", "<API> getFriendList()");
        return fapi.getContacts();
    }

    @Override
    public boolean likeStream(LikeParameters mLikeParameters) throws SNSException {
        LogUtils.i("Flickr", "<API> likeStream()");
        return false;
    }

    @Override
    public String post(PostParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> post()");
        return null;
    }

    @Override
    public String postPicture(PostParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> postPicture()");
        return fapi.uploadPicture(parameters);
    }

    @Override
    public HashMap<String, Object> getNotifications() throws SNSException {
        LogUtils.i("Flickr", "<API> getNotifications()");
        return null;
    }

    @Override
    public String checkin(CheckinParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> checkin()");
        return null;
    }

    @Override
    public List<SNSComment> getStreamComments(CommentParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getStreamComments()");
        return null;
    }

    @Override
    public List<SNSComment> getPhotoComments(CommentParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getPhotoComments()");
        return fapi.getPhotoComments(parameters);
    }

    @Override
    public boolean addStreamComments(CommentParameters commentParameters) throws SNSException {
        LogUtils.i("Flickr", "<API> addStreamComments()");
        return false;
    }

    @Override
    public boolean addPhotoComments(CommentParameters commnetParameters) throws SNSException {
        LogUtils.i("Flickr", "<API> addPhotoComments()");
        return fapi.addPhotoComments(commnetParameters);
    }

    @Override
    public boolean likeComments(LikeParameters likeParameters) throws SNSException {
        LogUtils.i("Flickr", "<API> likeComments()");
        return false;
    }

    @Override
    public boolean likePhotos(LikeParameters likeParameters) throws SNSException {
        LogUtils.i("Flickr", "<API> likePhotos()");
        return false;
    }

    @Override
    public SNSMedia getPhoto(PhotoParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> getPhoto()");
        return fapi.getPhotoInfo(parameters);
    }

    @Override
    public boolean readNotification(NotificationParameters parameters) throws SNSException {
        LogUtils.i("Flickr", "<API> readNotification()");
        return false;
    }

    @Override
    public void openPostActivity(PostParameters parameters) {
        LogUtils.i("Flickr", "<API> openPostActivity()");
    }

    @Override
    public void openEventActivity(EventParameters parameters) {
        LogUtils.i("Flickr", "<API> openEventActivity()");
    }

    @Override
    public void openAlbumActivity(AlbumParameters parameters) {
        LogUtils.i("Flickr", "<API> openAlbumActivity()");
    }

    @Override
    public void openProfileActivity(UserParameters parameters) {
        LogUtils.i("Flickr", "<API> openProfileActivity()");
    }

    @Override
    public void release() {
        LogUtils.i("Flickr", "<API> release()");
    }

    public boolean addAlbumComments(CommentParameters commnetParameters) throws SNSException {
        LogUtils.i("Flickr", "<API> addAlbumComments()");
        return fapi.addAlbumComments(commnetParameters);
    }
}
