/*
 * Lazily created singleton that resolves the social network content provider authority and the
 * URIs for albums, media, users, avatars and comments. Every method makes the same choice on each
 * call. When one particular package is installed it returns the plain SocialNetworkContract value;
 * otherwise it returns the matching _FOR_GALLERY variant or the alternate authority. onCreate is
 * an empty hook run once, right after the first instance is built.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;

public class  SocialNetworkUtility {

    private static SocialNetworkUtility mThis;

    public static SocialNetworkUtility getInstance(){
        if(mThis==null){
            mThis = new SocialNetworkUtility();
            mThis.onCreate();
        }
        return mThis;
    }

    private void onCreate(){

    }

    /**
     * Uses the same install check as every URI getter here, so the authority and the URIs switch
     * together whenever the package state changes between calls.
     */
    public String getSocialNetworkContractAutority(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return "com.teltario.socialnetwork";
        } else {
            return "com.teltario.gallery.socialnetwork";
        }
    }

    /**
     * Re-evaluated on each call, so a caller that stores the returned URI keeps the old choice if
     * the package is later installed or removed.
     */
    public Uri getSocialNetworkAlbumsContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.Albums.CONTENT_URI;
        } else {
            return SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY;
        }
    }

    public Uri getSocialNetworkMediaContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.Media.CONTENT_URI;
        } else {
            return SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY;
        }
    }

    /**
     * Media has both a list URI and a detail URI, each with its own gallery variant; this returns
     * the detail one.
     */
    public Uri getSocialNetworkMediaDetailContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.Media.DETAIL_CONTENT_URI;
        } else {
            return SocialNetworkContract.Media.DETAIL_CONTENT_URI_FOR_GALLERY;
        }
    }

    public Uri getSocialNetworkUsersContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.Users.CONTENT_URI;
        } else {
            return SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY;
        }
    }

    /**
     * Detail counterpart of the users URI above, following the same rule.
     */
    public Uri getSocialNetworkUsersDetailContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.Users.DETAIL_CONTENT_URI;
        } else {
            return SocialNetworkContract.Users.DETAIL_CONTENT_URI_FOR_GALLERY;
        }
    }

    /**
     * The avatar URI lives under SocialNetworkContract.UserData rather than Users, but follows the
     * same installed or not installed rule.
     */
    public Uri getSocialNetworkAvatorContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI;
        } else {
            return SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI_FOR_GALLERY;
        }
    }

    /**
     * Only a detail URI is offered for comments here; it switches on the same installed package
     * check.
     */
    public Uri getSocialNetworkCommentsDetailContentUri(Context context){
        if(EPhotoUtils.isAppInstalled(context, "com.teltario.server.azs")){
            return SocialNetworkContract.Comments.DETAIL_CONTENT_URI;
        } else {
            return SocialNetworkContract.Comments.DETAIL_CONTENT_URI_FOR_GALLERY;
        }
    }

}
