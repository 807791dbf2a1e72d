/*
 * Builds flickrj Flickr clients against the host that ServerSettings names. getFlickr makes a
 * client from the app key and secret. getFlickrAuthed also sets the user's OAuth token and secret
 * on the RequestContext that getRequestContext returns. getInstance hands out one shared helper,
 * created on first use.
 */
package com.teltario.socialnetwork.flickr.util;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.ServerSettings;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Makes the flickrj clients: one with the app's key for the OAuth steps, and one signed with a
 * user's token and secret for everything else.
 */
public class FlickrHelper {

    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    private static final String API_SEC = "YOUR_FLICKR_API_SECRET";

    private static FlickrHelper sInstance = null;

    /**
     * synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized FlickrHelper getInstance() {
        if (sInstance == null) {
            sInstance = new FlickrHelper();
        }
        return sInstance;
    }

    /**
     * A host written as name:port is split at the last colon, so "api.example:8080" gives host
     * "api.example" and port 8080. A host with no colon, or one only at index 0, uses the
     * one-argument REST constructor. Returns null when the REST client cannot be built.
     */
    public Flickr getFlickr() {
        try {
            String host = ServerSettings.getFlickrHost();
            REST rest;
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                rest = new REST(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
            } else {
                rest = new REST(host);
            }
            return new Flickr(API_KEY, API_SEC, rest);
        } catch (ParserConfigurationException e) {
            LogUtils.e("FlickrHelper", "getFlickr: " + e);
            return null;
        }
    }

    /**
     * The token goes on the RequestContext, not on the returned client. A null from getFlickr is
     * passed through unchanged.
     */
    public Flickr getFlickrAuthed(String token, String secret) {
        Flickr flickr = getFlickr();
        RequestContext requestContext = RequestContext.getRequestContext();
        OAuth auth = new OAuth();
        auth.setToken(new OAuthToken(token, secret));
        requestContext.setOAuth(auth);
        return flickr;
    }
}
