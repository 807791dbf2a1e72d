/*
 * Turns Sylelin API JSON responses into Sylelin posts, Reply objects and SylelinUser objects using
 * org.json. The list methods find an array or a keyed object in the response and pass each element
 * to getSylelin, getReply or getUser. Those copy each present key into the matching setter, skip
 * missing keys and mostly map JSON null to "" or 0. Several list methods throw JSONException when
 * their top-level key is missing. Posts also take the current user id so favorites can be marked.
 */
package com.teltario.socialnetwork.sylelin.paser;

import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.sylelin.data.Sylelin;
import com.teltario.socialnetwork.sylelin.data.SylelinUser;
import com.teltario.socialnetwork.sylelin.data.Reply;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Null input, a missing "friends" key or an empty "friends" array all give an empty list;
     * otherwise "friends" must be an object keyed by id, and each value goes through getUser. The
     * raw text check catches the empty-array form, written with no spaces, which getJSONObject
     * would reject.
     */
    public List<SylelinUser> getFriends(String friendsResponse) throws JSONException {
        if (friendsResponse == null) {
            return new ArrayList<>();
        }
        List<SylelinUser> friends = new ArrayList<>();
        JSONObject json = new JSONObject(friendsResponse);
        if (!json.has("friends")) {
            return new ArrayList<>();
        }

        if (friendsResponse.contains("\"friends\":[]")) {
            return new ArrayList<>();
        }

        json = json.getJSONObject("friends");
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            friends.add(getUser(json.getJSONObject((String) iterator.next())));
        }
        return friends;
    }

    /**
     * A null response gives null here, not an empty list. Here "sylelin_users" must be an object
     * keyed by id.
     */
    public List<SylelinUser> getUserList(String friendsResponse) throws JSONException {
        if (friendsResponse == null) {
            return null;
        }
        List<SylelinUser> users = new ArrayList<>();
        JSONObject json = new JSONObject(friendsResponse);
        json = json.getJSONObject("sylelin_users");
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            users.add(getUser(json.getJSONObject((String) iterator.next())));
        }
        return users;
    }

    /**
     * Here "sylelin_users" is an array, not an object as in getUserList.
     */
    public List<SylelinUser> getUserListFromFriendList(String response) throws JSONException {
        // Each array element is parsed with getUser in order; a missing "sylelin_users" key throws
        // JSONException.
        List<SylelinUser> users = new ArrayList<>();
        JSONArray json = new JSONObject(response).getJSONArray("sylelin_users");
        int length = 0;
        if (json != null) {
            length = json.length();
        }
        for (int i = 0; i < length; i++) {
            users.add(getUser(json.getJSONObject(i)));
        }
        return users;
    }

    /**
     * Same array walk as getUserListFromFriendList, but it keeps only the ids, read by getUserId.
     */
    public List<String> getUserIdsFromFriendList(String response) throws JSONException {
        List<String> usersId = new ArrayList<>();
        JSONArray json = new JSONObject(response).getJSONArray("sylelin_users");
        int length = 0;
        if (json != null) {
            length = json.length();
        }
        for (int i = 0; i < length; i++) {
            usersId.add(getUserId(json.getJSONObject(i)));
        }
        return usersId;
    }

    /**
     * A response without "user_info" yields an empty SylelinUser. fans_count and friends_count sit
     * at the top level beside user_info and are applied only when present, so otherwise the -1
     * defaults stay.
     */
    public SylelinUser getUserInfo(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        JSONObject userJson = null;
        if (json.has("user_info")) {
            userJson = json.getJSONObject("user_info");
        }
        if (userJson == null) {
            return new SylelinUser();
        }
        SylelinUser userInfo = getUser(userJson);
        if (json.has("fans_count")) {
            userInfo.setFansCount(json.getInt("fans_count"));
        }
        if (json.has("friends_count")) {
            userInfo.setFriendsCount(json.getInt("friends_count"));
        }
        return userInfo;
    }

    public List<Sylelin> getSylelinList(String timelineResponse, String currentUserId, int maxFetchPlurktCount, boolean isProfileUser) throws JSONException, ParseException {
        List<Sylelin> sylelinList = new ArrayList<>();
        JSONArray postArray = new JSONObject(timelineResponse).getJSONArray("plurks");
        int postCount = 0;
        if (postArray != null) {
            postCount = postArray.length();
        }
        // A limit of -1 means no cap; otherwise only the first posts are parsed, so 50 posts with
        // a limit of 20 give 20, and any other negative limit makes postCount negative and the
        // list empty.
        if(maxFetchPlurktCount != -1){
            postCount = Math.min(postCount, maxFetchPlurktCount); // Math.min return minimum
        }

        for (int i = 0; i < postCount; i++) {
            sylelinList.add(getSylelin(postArray.getJSONObject(i), currentUserId));
        }
        return sylelinList;
    }

    public List<Reply> getReplyList(String replyResponse) throws JSONException, ParseException {
        // A null response becomes "", which new JSONObject rejects with JSONException, so null
        // does not yield an empty list.
        if (replyResponse == null) {
            replyResponse = "";
        }
        List<Reply> replies = new ArrayList<>();
        JSONObject json = new JSONObject(replyResponse);
        if (!json.has("responses")) {
            return replies;
        }
        JSONArray repliesArray = json.getJSONArray("responses");
        int length = 0;
        if (repliesArray != null) {
            length = repliesArray.length();
        }
        for (int i = 0; i < length; i++) {
            replies.add(getReply(repliesArray.getJSONObject(i)));
        }
        return replies;
    }

    /**
     * Absent keys leave the Sylelin defaults. Null values become "" or 0.
     */
    public Sylelin getSylelin(JSONObject json, String currentUserId) throws JSONException, ParseException {
        Sylelin sylelin = new Sylelin();
        String qualifierTranslated = "";

        if (json.has("lang")) { sylelin.setLang(json.isNull("lang") ? "" : json.getString("lang")); }
        if (json.has("content_raw")) { sylelin.setContent_Raw(json.isNull("content_raw") ? "" : json.getString("content_raw")); }
        if (json.has("user_id")) { sylelin.getPosterData().setUserId(json.isNull("user_id") ? "" : json.getString("user_id")); }
        if (json.has("qualifier")) { sylelin.setQualifier(json.isNull("qualifier") ? "" : json.getString("qualifier")); }
        if (json.has("sylelin_id")) { sylelin.setPostId(json.isNull("sylelin_id") ? "" : json.getString("sylelin_id")); }
        if (json.has("response_count")) { sylelin.setResponseCount(json.isNull("response_count") ? 0 : json.getInt("response_count")); }
        // The message is built only when content, content_raw and a qualifier key are present.
        // qualifier_translated is used unless it is empty or null; an absent key also counts as
        // null under isNull, so the code falls back to qualifier. For example, translated "" with
        // qualifier "says" gives "says".
        if (json.has("content") && json.has("content_raw") && (json.has("qualifier") || json.has("qualifier_translated"))) {
            qualifierTranslated = json.isNull("qualifier_translated") ? "" : json.getString("qualifier_translated");
            if (qualifierTranslated.equals("")) { qualifierTranslated = json.isNull("qualifier") ? "" : json.getString("qualifier");}
            sylelin.setContent(
                    json.isNull("content") ? "" : json.getString("content"),
                    json.isNull("content_raw") ? "" : json.getString("content_raw"),
                    qualifierTranslated);
        }
        if (json.has("responses_seen")) { sylelin.setResponses_Seen(json.isNull("responses_seen") ? 0 : json.getInt("responses_seen")); }
        // A null posted value reaches the timestamp parser as "".
        if (json.has("posted")) {sylelin.setPosted(json.isNull("posted") ? "" : json.getString("posted")); }
        if (json.has("limited_to")) { sylelin.setLimited_To(json.isNull("limited_to") ? "" : json.getString("limited_to")); }
        // Runs after user_id, so owner_id overwrites the poster id when both keys exist.
        if (json.has("owner_id")) { sylelin.getPosterData().setUserId(json.isNull("owner_id") ? "" : json.getString("owner_id")); }
        // 0 marks the post read, 1 unread, and 2 read and muted; any other value keeps the
        // defaults of unread and not muted.
        if (json.has("is_unread") && !json.isNull("is_unread")) {
            if (json.getInt("is_unread") == 0) {
                sylelin.setIsUnread(false);
            } else if (json.getInt("is_unread") == 1) {
                sylelin.setIsUnread(true);
            }
            else if(json.getInt("is_unread") == 2){
                sylelin.setIsUnread(false);
                sylelin.setIsMute(true);
            }
        }
        if (json.has("favorers") && !json.isNull("favorers")) {
            // Entries are read with getString, so numeric ids become their decimal text before
            // setFavorers compares them with currentUserId.
            JSONArray favoriteArray = json.getJSONArray("favorers");
            List<String> favoriteList = new ArrayList<String>();
            for(int i = 0; i < favoriteArray.length(); i++){
                favoriteList.add(favoriteArray.getString(i));
            }
            sylelin.setFavorers(favoriteList, currentUserId);
        }
        return sylelin;
    }

    /**
     * Same key-by-key copy as getSylelin, but the message is the qualifier, a space and
     * content_raw with no HTML stripping, and no content key is required.
     */
    public Reply getReply(JSONObject json) throws JSONException {
        Reply reply = new Reply();
        if (json.has("lang")) { reply.setLang(json.isNull("lang") ? "" : json.getString("lang")); }
        if (json.has("user_id")) { reply.getCommentFrom().setUserId(json.isNull("user_id") ? "" : json.getString("user_id")); }
        if (json.has("sylelin_id")) { reply.setSourceId(json.isNull("sylelin_id") ? "" : json.getString("sylelin_id")); }
        if (json.has("content_raw") && (json.has("qualifier") || json.has("qualifier_translated"))) {
            String qualifier_translation = json.isNull("qualifier_translated") ? "" : json.getString("qualifier_translated");
            if (qualifier_translation.equals("")) {
                qualifier_translation = json.isNull("qualifier") ? "" : json.getString("qualifier");
            }
            reply.setCommentMessage(qualifier_translation + " " + (json.isNull("content_raw") ? "" : json.getString("content_raw")));
        }
        if (json.has("id")) { reply.setCommentId(json.isNull("id") ? "" : json.getString("id")); }
        if (json.has("posted")) {reply.setCommentCreatedTime(json.isNull("posted") ? "" : json.getString("posted")); }
        return reply;
    }

    /**
     * The name falls back from display_name to full_name to nick_name. An empty value, JSON null
     * or the literal text "null" counts as missing, so display_name "null" with full_name "abc"
     * gives "abc".
     */
    public SylelinUser getUser(JSONObject json) throws JSONException {
        SylelinUser user = new SylelinUser();
        String name = "";
        if (json.has("display_name")) {
            name = json.isNull("display_name") ? "" : json.getString("display_name");
            if (TextUtils.isEmpty(name) || name.equals("null")) {
                name = "";
            }
        }
        if (TextUtils.isEmpty(name) && json.has("full_name")) {
            name = json.isNull("full_name") ? "" : json.getString("full_name");
            if (name.isEmpty() || name.equals("null")) {
                name = "";
            }
        }
        if (TextUtils.isEmpty(name) && json.has("nick_name")) {
            name = json.isNull("nick_name") ? "" : json.getString("nick_name");
            if (name.isEmpty() || name.equals("null")) {
                name = "";
            }
        }
        user.setUserName(name);

        // A null flag becomes 0, which makes getUserImageUrl return the default image.
        if (json.has("has_profile_image")) {user.setHas_Profile_Image(json.isNull("has_profile_image") ? 0 : json.getInt("has_profile_image"));}
        if (json.has("location")) {
            // getString is called without isNull, so a JSON null arrives as the text "null" and
            // the check below skips it.
            String location_str = json.getString("location");
            if(!TextUtils.isEmpty(location_str) && !location_str.equals("null")) {
                SNSPlace location = new SNSPlace();
                location.setPlaceId("plurkloc-" + location_str);
                location.setName(location_str);
                user.setUserCurrentLocation(location);
            }
        }

        // bday_privacy 1 keeps the birthday without its last 17 characters, 2 keeps it whole, and
        // other values set nothing. With no bday_privacy key the birthday is set to "". A string
        // shorter than 17 characters throws in substring, which is caught, and no birthday is set.
        if(json.has("date_of_birth")) {
            String birthday = json.isNull("date_of_birth") ? "" : json.getString("date_of_birth");
            if(json.has("bday_privacy")) {
                int value = json.isNull("bday_privacy") ? 0 : json.getInt("bday_privacy");
                if(value == 1) {
                    try{
                        user.setUserBirthday(birthday.substring(0,birthday.length() - 17));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else if(value == 2) {
                    user.setUserBirthday(birthday);
                }
            }else {
                user.setUserBirthday("");
            }
        }

        if (json.has("karma")) {user.setKarma(json.isNull("karma") ? 0 : (float)json.getDouble("karma"));}
        if (json.has("gender")) {user.setGender(json.isNull("gender") ? 0 : json.getInt("gender"));}
        if (json.has("avatar")) {user.setAvatar(json.isNull("avatar") ? 0 : json.getInt("avatar"));}
        // The id is read as an int and then turned into text, so a non-numeric id throws
        // JSONException.
        if (json.has("id")) {user.setUserId(json.isNull("id") ? "" : Integer.toString(json.getInt("id")));}
        return user;
    }

    public String getUserId(JSONObject json) throws JSONException {
        String id = "";
        if (json.has("id")) {
            id = json.isNull("id") ? "" : Integer.toString(json.getInt("id"));
        }
        return id;
    }
}
