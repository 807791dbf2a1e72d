package com.teltario.socialnetwork.util;

/**
 * Where the engines find the networks' servers. Each one is a setting (a system property) that
 * defaults to the network's own address; a run on this machine points it at the local
 * replacement (for instance "http://127.0.0.1:8123").
 */
public class ServerSettings {

    public static final String KEY_PICASA = "snm.server.picasa";
    public static final String KEY_FLICKR = "snm.server.flickr";
    public static final String KEY_SYLELIN = "snm.server.sylelin";
    public static final String KEY_FACEBOOK = "snm.server.facebook";

    /** Base of the Picasa Web Albums data API, without a trailing slash. */
    public static String getPicasaBase() {
        return System.getProperty(KEY_PICASA, "https://picasaweb.google.com");
    }

    /** Host (and port, "host:port") of the Flickr REST API. */
    public static String getFlickrHost() {
        return System.getProperty(KEY_FLICKR, "api.flickr.com");
    }

    /** Base of the Sylelin API, without a trailing slash. */
    public static String getSylelinBase() {
        return System.getProperty(KEY_SYLELIN, "https://www.sylelin.com");
    }

    /** Domain of the Facebook Graph API (the SDK calls "https://graph." + it), "domain[:port]". */
    public static String getFacebookDomain() {
        return System.getProperty(KEY_FACEBOOK, "facebook.com");
    }
}
