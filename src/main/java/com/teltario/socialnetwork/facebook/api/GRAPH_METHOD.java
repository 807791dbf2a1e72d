/*
 * Pairs each Graph API call with a path and a comma-separated field list. getPath fills the object
 * id into the path. The getParams overloads build a request Bundle in layers, each wider overload
 * starting from the narrower one: fields first, then offset and limit, then since and until.
 * getSearchPlaceParams builds on the SEARCH_PLACE paging params for place search. A caller uses
 * getPath and a getParams result from the same constant.
 */
package com.teltario.socialnetwork.facebook.api;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The Graph API calls the engine makes: each has a path ("%s" stands for the object id) and the
 * fields it asks for.
 */
public enum GRAPH_METHOD {
    USER("/%s", "id,name,first_name,last_name,gender,birthday,email,about,hometown,location,relationship_status,picture,cover,link,website"),
    HOME("/%s/home", "id,from,message,story,name,description,link,picture,type,created_time,updated_time,likes.summary(true),comments.summary(true),place,object_id"),
    FEED("/%s/feed", "id,from,message,story,name,description,link,picture,type,created_time,updated_time,likes.summary(true),comments.summary(true),place,object_id"),
    OBJECT_LIKES("/%s/likes", "id,name"),
    COMMENTS("/%s/comments", "id,from,message,created_time,like_count,user_likes,can_like"),
    NOTIFICATIONS("/%s/notifications", "id,from,to,title,link,created_time,updated_time,unread,object,application"),
    /**
     * With no "%s" and null fields, getPath returns "/search" unchanged and getParams adds no
     * fields key.
     */
    SEARCH_PLACE("/search", null),
    PAGE("/%s", "id,name,category,link,picture,likes,location,phone,website,about,description,checkins,talking_about_count"),
    PAGES("/%s/likes", "id,name,category,link,picture"),
    /**
     * The path is fixed with no placeholder, so getPath ignores whatever id it is given.
     */
    FRIENDS_INFO("/me/friends", "id,name,gender,birthday,picture,location"),
    FRIENDS_ID("/%s/friends", "id"),
    GROUPS("/%s/groups", "id,name,description,icon,privacy,updated_time"),
    GROUPS_MEMBERS("/%s/friendlists", "id,name,members"),
    EVENTS("/%s/events", "id,name,description,start_time,end_time,location,owner,rsvp_status,updated_time,place"),
    EVENTS_DECLIENED("/%s/events/declined", "id,name,description,start_time,end_time,location,owner,rsvp_status,updated_time,place"),
    ALBUM("/%s", "id,name,description,from,count,cover_photo,created_time,updated_time,link,location,type,can_upload"),
    ALBUMS("/%s/albums", "id,name,description,from,count,cover_photo,created_time,updated_time,link,location,type,can_upload"),
    ALBUM_COVER("/%s", "id,picture,source,images"),
    PHOTO("/%s", "id,name,from,album,picture,source,images,height,width,created_time,updated_time,link,place,likes.summary(true),comments.summary(true),tags"),
    PHOTOS("/%s/photos", "id,name,from,album,picture,source,images,height,width,created_time,updated_time,link,place,likes.summary(true),comments.summary(true),tags"),
    TAGGEDPHOTOS("/%s/photos/tagged", "id,name,from,album,picture,source,images,height,width,created_time,updated_time,link,place,likes.summary(true),comments.summary(true),tags"),
    VIDEO("/%s", "id,name,description,from,picture,source,format,length,created_time,updated_time,likes.summary(true),comments.summary(true)"),
    VIDEOS("/%s/videos/uploaded", "id,name,description,from,picture,source,format,length,created_time,updated_time,likes.summary(true),comments.summary(true)"),
    POST("/%s", "id,from,message,story,name,description,link,picture,type,created_time,updated_time,likes.summary(true),comments.summary(true),place,object_id");

    private final String mPath;
    private final String mFields;

    GRAPH_METHOD(String path, String fields) {
        mPath = path;
        mFields = fields;
    }

    /**
     * Formats only when the path holds a placeholder. For example, FEED with id "me" gives
     * "/me/feed", while FRIENDS_INFO returns "/me/friends" for any id.
     */
    public String getPath(String id) {
        return mPath.contains("%s") ? String.format(mPath, id) : mPath;
    }

    /**
     * Builds a fresh Bundle on each call, so the overloads below can add keys without touching
     * other requests; a constant with null fields gets an empty Bundle.
     */
    public Bundle getParams() {
        Bundle params = new Bundle();
        if (mFields != null) {
            params.putString("fields", mFields);
        }
        return params;
    }

    /**
     * offset and limit are sent as decimal strings with no range check; for example, offset 50 and
     * limit 25 become "50" and "25".
     */
    public Bundle getParams(int offset, int limit) {
        Bundle params = getParams();
        params.putString("offset", String.valueOf(offset));
        params.putString("limit", String.valueOf(limit));
        return params;
    }

    /**
     * since and until are added only when above 0, so 0 or a negative value leaves that end of the
     * window open. For example, since 0 and until 500 send only until="500".
     */
    public Bundle getParams(long since, long until, int offset, int limit) {
        Bundle params = getParams(offset, limit);
        if (since > 0) {
            params.putString("since", String.valueOf(since));
        }
        if (until > 0) {
            params.putString("until", String.valueOf(until));
        }
        return params;
    }

    /**
     * Starts from the SEARCH_PLACE paging params, which carry no fields. keyword goes into q only
     * when it is non-empty. center joins lat and lon with a comma, so lat 1.5 and lon 2.0 give
     * "1.5,2.0". distance is sent as given.
     */
    public static Bundle getSearchPlaceParams(String keyword, double lat, double lon, int distance, int offset, int limit) {
        Bundle params = SEARCH_PLACE.getParams(offset, limit);
        if (!TextUtils.isEmpty(keyword)) {
            params.putString("q", keyword);
        }
        params.putString("type", "place");
        params.putString("center", String.valueOf(lat) + "," + String.valueOf(lon));
        params.putString("distance", String.valueOf(distance));
        return params;
    }
}
