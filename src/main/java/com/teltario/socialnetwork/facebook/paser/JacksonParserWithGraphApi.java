/*
 * Turns social-network JSON responses into the app's model objects: notifications, places,
 * comments, posts, photo tags, users, photos, albums, events, friend groups, pages with their
 * restaurant details, check-ins and videos. Nearly every method takes an org.json object or array
 * and tests each known key with has. It maps a JSON null to an empty string, zero or false, and
 * copies the value into a freshly built model object. Many list methods run a single-item parser
 * over each element in array order, and a null array usually yields an empty list. Timestamps go
 * through TimeDataTransfer and are stored as epoch milliseconds from Date.getTime. getKeyValue
 * alone uses the streaming Jackson parser; apart from that one static factory the class holds no
 * state, so its methods can be called in any order.
 */
package com.teltario.socialnetwork.facebook.paser;

import android.net.ParseException;
import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSBudget;
import com.teltario.socialnetwork.data.SNSCategory;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSHour;
import com.teltario.socialnetwork.data.SNSPage;
import com.teltario.socialnetwork.data.SNSPaymentOptions;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSRestaurantServices;
import com.teltario.socialnetwork.data.SNSRestaurantSpecialties;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Comment;
import com.teltario.socialnetwork.facebook.data.FbNotification;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.PhotoTag;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.util.TimeDataTransfer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JacksonParserWithGraphApi {
    static final String TAG = "JacksonParserWithGraphApi";
    /**
     * One static factory serves every getKeyValue call. Each call creates its own parser from it,
     * so no parser position or token state carries over from one call to the next.
     */
    static JsonFactory jf = new JsonFactory();

    /**
     * Scans the JSON text token by token and returns the text of the value of the first field
     * named key, at any depth, in document order. For example, {"a":{"b":"x"},"b":"y"} with key
     * "b" gives "x", because the nested field is reached first. Returns "" when key is null or
     * empty, when the root is not an object, when no field matches, or when Jackson reports a
     * parse or I/O error.
     */
    public String getKeyValue(String object, String key) throws JSONException {
        String result = "";
        if (key == null || key.isEmpty()) {
            return result;
        }
        JsonParser jp;
        try {
            jp = jf.createJsonParser(object);
            boolean keepParsing = true;
            // Only a top-level object is scanned. A root array or scalar skips the loop entirely
            // and leaves result as "".
            if (jp.nextToken() == JsonToken.START_OBJECT) {
                while (keepParsing && jp.nextToken() != null) {
                    // This branch handles the loop's own step landing on a container start, such
                    // as an object inside an array value. For example, {"list":[{"b":1}]} with key
                    // "b" reaches START_OBJECT here, skips ahead to the field name b, and returns
                    // "1".
                    if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                        // Advances to the next field name, if any, which may lie inside the nested
                        // container just entered.
                        while (jp.nextToken() != JsonToken.FIELD_NAME && jp.getCurrentToken() != null)
                            ;
                    }
                    // Tokens that are not field names, such as END_OBJECT, END_ARRAY or scalar
                    // array elements, are passed over without reading a name.
                    if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
                        continue;
                    String filedName = jp.getCurrentName();
                    // Steps from the name onto its value token, so getText below reads the value
                    // rather than the field name. A value that is itself an object is consumed
                    // here, and its first inner field is met on the next pass.
                    jp.nextToken();
                    if (filedName.equals(key)) {
                        result = jp.getText();
                        // Stopping at the first match keeps later fields with the same name from
                        // overwriting the result.
                        keepParsing = false;
                    }
                }
            }
        } catch (JsonParseException e) {
            // Parse and I/O errors are only printed, not rethrown. A match stops the loop before
            // any further token is read, so an error here means result is still "".
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the nested "from" object into a User that carries only an id and a name. Returns null
     * when there is no "from" key, so callers such as getPost must accept a null author. Ids and
     * names that are JSON null, empty, or the literal text "null" are left unset.
     */
    private User getSimpleUser(JSONObject object) throws JSONException {
        if (!object.has("from"))
            return null;
        JSONObject jsonUser = object.getJSONObject("from");
        User user = new User();
        if (jsonUser.has("id")) {
            String userId = jsonUser.isNull("id") ? "" : jsonUser.getString("id");
            if (!userId.isEmpty() && !userId.equals("null"))
                user.setUserId(userId);
        }
        if (jsonUser.has("name")) {
            String userName = jsonUser.isNull("name") ? "" : jsonUser.getString("name");
            if (!userName.isEmpty() && !userName.equals("null"))
                user.setUserName(userName);
        }
        return user;
    }


    /**
     * Builds one FbNotification per array element, in order, and a null array gives an empty list.
     * Sender and recipient are parsed inline from "from" and "to" with the same empty and "null"
     * filtering as getSimpleUser. Each is a non-null User whenever its key is present, even if
     * both fields end up unset.
     */
    public List<FbNotification> getNotificationList(JSONArray object) throws JSONException {
        List<FbNotification> fbNotification = new ArrayList<FbNotification>();
        int jsonArrayLeng = object != null ? object.length() : 0;
        for (int i = 0; i < jsonArrayLeng; i++) {
            JSONObject jsonNotification = object.getJSONObject(i);
            FbNotification noti = new FbNotification();
            if (jsonNotification.has("id")) {
                String notificationId = jsonNotification.isNull("id") ? "" : jsonNotification.getString("id");
                noti.setNotificationId(notificationId);

            }
            if (jsonNotification.has("from")) {
                JSONObject jsonFrom = jsonNotification.getJSONObject("from");
                User user = new User();
                if (jsonFrom.has("id")) {
                    String userId = jsonFrom.isNull("id") ? "" : jsonFrom.getString("id");
                    if (!userId.isEmpty() && !userId.equals("null"))
                        user.setUserId(userId);
                }
                if (jsonFrom.has("name")) {
                    String userName = jsonFrom.isNull("name") ? "" : jsonFrom.getString("name");
                    if (!userName.isEmpty() && !userName.equals("null"))
                        user.setUserName(userName);
                }
                noti.setSender(user);

            }
            if (jsonNotification.has("to")) {
                JSONObject jsonTo = jsonNotification.getJSONObject("to");
                User user = new User();
                if (jsonTo.has("id")) {
                    String userId = jsonTo.isNull("id") ? "" : jsonTo.getString("id");
                    if (!userId.isEmpty() && !userId.equals("null"))
                        user.setUserId(userId);
                }
                if (jsonTo.has("name")) {
                    String userName = jsonTo.isNull("name") ? "" : jsonTo.getString("name");
                    if (!userName.isEmpty() && !userName.equals("null"))
                        user.setUserName(userName);
                }
                noti.setRecipient(user);

            }
            if (jsonNotification.has("updated_time")) {
                String updatedTimeStr = jsonNotification.isNull("updated_time") ? "" : jsonNotification.getString("updated_time");
                // The updated_time text is converted by TimeDataTransfer into a Date, and its
                // epoch milliseconds are stored as the update time.
                long updatedTime = TimeDataTransfer.parserFacebookTimeStamp(updatedTimeStr).getTime();
                noti.setUpdatedTime(updatedTime);
            }
            if (jsonNotification.has("title")) {
                // The same title string fills both the HTML and the plain-text forms. Nothing here
                // strips markup from the text form.
                String titleText = jsonNotification.isNull("title") ? "" : jsonNotification.getString("title");
                noti.setTitleHtml(titleText);
                noti.setTitleText(titleText);
            }
            if (jsonNotification.has("object_id")) {
                noti.setObjectId(jsonNotification.isNull("object_id") ? "" : jsonNotification.getString("object_id"));
            }
            if (jsonNotification.has("unread")) {
                // A JSON null unread flag counts as unread (true). When the key is absent the
                // notification keeps whatever default FbNotification gives it.
                noti.setIsUnread(jsonNotification.isNull("unread") ? true : jsonNotification.getBoolean("unread"));
            }
            // Each notification built here gets source 0.
            noti.setSource(0);
            fbNotification.add(noti);
        }
        return fbNotification;
    }

    /**
     * Parses a list of place search results. Unlike most methods here, it catches JSONException
     * itself: an element that fails ends the loop, and the places parsed before it are still
     * returned.
     */
    public List<SNSPlace> getPlaceListForSearch(JSONArray jsonArray) {
        List<SNSPlace> places = new ArrayList<SNSPlace>();
        try {
            int arrayLeng = jsonArray != null ? jsonArray.length() : 0;
            for (int j = 0; j < arrayLeng; j++) {
                JSONObject object = jsonArray.getJSONObject(j);
                SNSPlace place = new SNSPlace();
                if (object.has("id")) {
                    String placeId = object.isNull("id") ? "" : object.getString("id");
                    place.setPlaceId(placeId);
                }
                if (object.has("category")) {
                    String string = object.isNull("category") ? "" : object.getString("category");
                    place.setCategory(string);
                }
                // Address and coordinate fields come from a nested "location" object here, whereas
                // getPlaceForFql reads them from the top level of the object it is given.
                if (object.has("location")) {
                    JSONObject locationObject = object.getJSONObject("location");
                    if (locationObject.has("longitude")) {
                        place.setLong(locationObject.getDouble("longitude"));
                    }
                    if (locationObject.has("latitude")) {
                        place.setLat(locationObject.getDouble("latitude"));
                    }
                    if (locationObject.has("zip")) {
                        String string = locationObject.isNull("zip") ? "" : locationObject.getString("zip");
                        place.setZip(string);
                    }
                    if (locationObject.has("country")) {
                        place.setCountry(locationObject.isNull("country") ? "" : locationObject
                                .getString("country"));
                    }
                    if (locationObject.has("city")) {
                        place.setCity(locationObject.isNull("city") ? "" : locationObject.getString("city"));
                    }
                    if (locationObject.has("street")) {
                        place.setStreet(locationObject.isNull("street") ? "" : locationObject
                                .getString("street"));
                    }
                }
                // Each named entry of category_list overwrites the category, so the last one wins
                // over both the plain "category" field and earlier entries. For example, entries
                // "Cafe" then "Bar" leave "Bar".
                if (object.has("category_list")) {
                    JSONArray categorys = object.getJSONArray("category_list");
                    for (int k = 0; k < categorys.length(); k++) {
                        JSONObject jsonObject = categorys.getJSONObject(k);
                        if (jsonObject.has("name")) {
                            place.setCategory(jsonObject.isNull("name") ? "" : jsonObject.getString("name"));
                        }
                    }
                }
                if (object.has("name")) {
                    String name = object.isNull("name") ? "" : object.getString("name");
                    place.setName(name);
                }
                places.add(place);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return places;
    }


    /**
     * Maps one comment object to a Comment. The objectId argument is not read from the JSON; it is
     * stored as the comment's source id, tying the comment to the item it belongs to. A null
     * like_count gives 0, a null user_likes gives false, and missing keys leave the Comment
     * defaults.
     */
    public Comment getComment(JSONObject jsonComment, String objectId) throws JSONException {
        Comment comment = new Comment();
        //comment id
        if (jsonComment.has("id")) {
            String commentId = jsonComment.isNull("id") ? "" : jsonComment.getString("id");
            comment.setCommentId(commentId);
        }
        //commentCreatedTime
        if (jsonComment.has("created_time")) {
            String commentCreatedTimeString = jsonComment.isNull("created_time") ? ""
                    : jsonComment.getString("created_time");
            long commentCreatedTime = TimeDataTransfer.parserFacebookTimeStamp(commentCreatedTimeString).getTime();
            comment.setCommentCreatedTime(commentCreatedTime);
        }
        //commentMessage
        if (jsonComment.has("message")) {
            String commentMessage = jsonComment.isNull("message") ? "" : jsonComment.getString("message");
            comment.setCommentMessage(commentMessage);
        }
        //commentLikeCount
        if (jsonComment.has("like_count")) {
            int commentLikeCount = jsonComment.isNull("like_count") ? 0 : jsonComment.getInt("like_count");
            comment.setCommentLikeCount(commentLikeCount);
        }
        //comentIsMyLike
        if (jsonComment.has("user_likes")) {
            boolean commentIsMyLike = jsonComment.isNull("user_likes") ? false : jsonComment.getBoolean("user_likes");
            comment.setCommentIsMyLike(commentIsMyLike);
        }
        //from
        if (jsonComment.has("from")) {
            // The author User is created whenever "from" is present, even if its id and name are
            // both skipped as empty or "null". A comment with a "from" key therefore never has a
            // null author.
            JSONObject jsonFrom = jsonComment.getJSONObject("from");
            User user = new User();
            if (jsonFrom.has("id")) {
                String userId = jsonFrom.isNull("id") ? "" : jsonFrom.getString("id");
                if (!userId.isEmpty() && !userId.equals("null"))
                    user.setUserId(userId);
            }
            if (jsonFrom.has("name")) {
                String userName = jsonFrom.isNull("name") ? "" : jsonFrom.getString("name");
                if (!userName.isEmpty() && !userName.equals("null"))
                    user.setUserName(userName);
            }
            comment.setCommentFrom(user);
        }
        comment.setSourceId(objectId);
        return comment;
    }


    /**
     * Runs getComment over each element with the same objectId, so every comment in the list
     * shares one source id. Array order is kept, and a null array gives an empty list.
     */
    public List<Comment> getCommentList(JSONArray jsonComments, String objectId) throws JSONException {
        List<Comment> commentList = new ArrayList<Comment>();
        JSONObject comment;
        int commentsLen = jsonComments != null ? jsonComments.length() : 0;
        for (int i = 0; i < commentsLen; i++) {
            Comment comment1 = new Comment();
            comment = jsonComments.getJSONObject(i);
            comment1 = getComment(comment, objectId);
            commentList.add(comment1);
        }
        return commentList;
    }

    /**
     * Maps a post object to a Post. The JSON "name" key fills the title, and object_id links the
     * post to its attached object. The author comes from getSimpleUser, so a post without "from"
     * ends up with a null author.
     */
    public Post getPost(JSONObject jsonPost) throws JSONException {
        Post post = new Post();
        //post id
        if (jsonPost.has("id")) {
            String postId = jsonPost.isNull("id") ? "" : jsonPost.getString("id");
            post.setPostId(postId);
        }
        //message
        if (jsonPost.has("message")) {
            String message = jsonPost.isNull("message") ? "" : jsonPost.getString("message");
            post.setPostMessage(message);
        }

        //title
        if (jsonPost.has("name")) {
            String title = jsonPost.isNull("name") ? "" : jsonPost.getString("name");
            post.setPostTitle(title);
        }

        //description
        if (jsonPost.has("description")) {
            String description = jsonPost.isNull("description") ? "" : jsonPost.getString("description");
            post.setPostDescription(description);
        }

        //postObject
        if (jsonPost.has("object_id")) {
            String objectId = jsonPost.isNull("object_id") ? "" : jsonPost.getString("object_id");
            post.setObjectId(objectId);
        }

        //caption
        if (jsonPost.has("caption")) {
            String caption = jsonPost.isNull("caption") ? "" : jsonPost.getString("caption");
            post.setPostCaption(caption);
        }
        //createdTime
        if (jsonPost.has("created_time")) {
            String createdTimeString = jsonPost.isNull("created_time") ? "" : jsonPost.getString("created_time");
            // Created and updated times both go through TimeDataTransfer and are stored as epoch
            // milliseconds.
            long createdTime = TimeDataTransfer.parserFacebookTimeStamp(createdTimeString).getTime();
            post.setCreatedTime(createdTime);
        }

        //updateTime
        if (jsonPost.has("updated_time")) {
            String updatedTimeString = jsonPost.isNull("updated_time") ? "" : jsonPost.getString("updated_time");
            long updateTime = TimeDataTransfer.parserFacebookTimeStamp(updatedTimeString).getTime();
            post.setUpdateTime(updateTime);
        }

        //type: video, link, photo, status or other
        if (jsonPost.has("type")) {
            String type = jsonPost.isNull("type") ? "" : jsonPost.getString("type");
            // Both sides are lower-cased, so the match ignores case: "VIDEO" or "Video" is stored
            // as "video" and then takes its URL from the "source" key.
            if (type.toLowerCase().equals("video".toLowerCase())) {
                post.setType("video");
                if (jsonPost.has("source")) {
                    String sourceURL = jsonPost.isNull("source") ? "" : jsonPost.getString("source");
                    post.setPostSourceURL(sourceURL);
                }
            } else if (type.toLowerCase().equals("link".toLowerCase())) {
                // A link's target URL goes into the same source-URL field that videos use, so
                // readers must check the type to know which kind of URL it holds.
                post.setType("link");
                if (jsonPost.has("link")) {
                    String linkURL = jsonPost.isNull("link") ? "" : jsonPost.getString("link");
                    post.setPostSourceURL(linkURL);
                }
            } else if (type.toLowerCase().equals("photo".toLowerCase())) {
                post.setType("photo");
            } else if (type.toLowerCase().equals("status".toLowerCase())) {
                post.setType("status");
            } else {
                // Any other type is stored exactly as received, without lower-casing, and a JSON
                // null type is stored as "".
                post.setType(type);
            }
        }

        //from
        User user = getSimpleUser(jsonPost);
        post.setPostFrom(user);
        return post;
    }

    /**
     * Runs getPost over each element in array order; a null array gives an empty list.
     */
    public List<Post> getPosts(JSONArray jsonPost) throws JSONException, ParseException {
        List<Post> posts = new ArrayList<Post>();
        int postsLen = jsonPost != null ? jsonPost.length() : 0;
        for (int i = 0; i < postsLen; i++) {
            Post post = getPost(jsonPost.getJSONObject(i));
            posts.add(post);
        }
        return posts;
    }


    /**
     * Turns a tag array into PhotoTags that all carry objectId as their photo id, in array order,
     * and a null array gives an empty list. The x and y coordinates are read as doubles, with 0
     * for null, then narrowed to float, so 12.5 stays 12.5.
     */
    public List<PhotoTag> getTag(JSONArray jsonTag, String objectId) throws JSONException {
        List<PhotoTag> tags = new ArrayList<PhotoTag>();
        int tagLen = jsonTag != null ? jsonTag.length() : 0;
        for (int i = 0; i < tagLen; i++) {
            JSONObject tag = jsonTag.getJSONObject(i);
            PhotoTag photoTag = new PhotoTag();
            photoTag.setPhotoId(objectId);
            if (tag.has("id")) {
                String tagId = tag.isNull("id") ? "" : tag.getString("id");
                photoTag.setUserId(tagId);
            }
            if (tag.has("name")) {
                String name = tag.isNull("name") ? "" : tag.getString("name");
                photoTag.setUserName(name);
            }
            if (tag.has("x")) {
                double x = tag.isNull("x") ? 0 : tag.getDouble("x");
                photoTag.setXcoord((float) x);
            }
            if (tag.has("y")) {
                double y = tag.isNull("y") ? 0 : tag.getDouble("y");
                photoTag.setYcoord((float) y);
            }
            tags.add(photoTag);
        }
        return tags;
    }

    /**
     * Flattens tags from a list of photo objects. Each element goes through getTags(JSONObject)
     * and its tags are appended in order. Elements that yield null, because they lack an id, a
     * tags object or its data array, add nothing.
     */
    public List<PhotoTag> getTags(JSONArray objectArrays) throws JSONException {
        List<PhotoTag> resultTags = new ArrayList<PhotoTag>();
        int objectArrayLen = objectArrays != null ? objectArrays.length() : 0;
        for (int i = 0; i < objectArrayLen; i++) {
            JSONObject objectData = objectArrays.getJSONObject(i);
            List<PhotoTag> tempPhotoTags = getTags(objectData);
            if (tempPhotoTags != null) {
                resultTags.addAll(tempPhotoTags);
            }
        }
        return resultTags;
    }

    /**
     * Reads the tag array at object.tags.data and stamps each tag with the object's own id.
     * Returns null, not an empty list, when id, tags or data is missing, so callers must check for
     * null as getTags(JSONArray) does.
     */
    public List<PhotoTag> getTags(JSONObject object) throws JSONException {
        if (object.has("id")) {
            String objectId = object.isNull("id") ? "" : object.getString("id");
            if (object.has("tags")) {
                JSONObject jsonTags = object.getJSONObject("tags");
                if (jsonTags.has("data")) {
                    JSONArray jsonTag = jsonTags.getJSONArray("data");
                    List<PhotoTag> tags = getTag(jsonTag, objectId);
                    // The tags are copied into a fresh list before they are returned.
                    List<PhotoTag> resultTags = new ArrayList<PhotoTag>();
                    resultTags.addAll(tags);
                    return resultTags;
                }
            }
        }
        return null;
    }

    /**
     * Maps a full profile object to a User, reading each optional key on its own; a missing key
     * leaves its field untouched. Most text fields that are empty or the literal "null" are
     * skipped rather than stored. Hometown and current location are delegated to getPlaceForFql.
     */
    public User getUser(JSONObject jsonUser) throws JSONException {
        User user = new User();
        //id
        if (jsonUser.has("id")) {
            String userId = jsonUser.isNull("id") ? "" : jsonUser.getString("id");
            if (!userId.isEmpty() && !userId.equals("null"))
                user.setUserId(userId);
        }
        //name
        if (jsonUser.has("name")) {
            String name = jsonUser.isNull("name") ? "" : jsonUser.getString("name");
            if (!name.isEmpty() && !name.equals("null"))
                user.setUserName(name);
        }
        //birthday
        if (jsonUser.has("birthday")) {
            String birthday = jsonUser.isNull("birthday") ? "" : jsonUser.getString("birthday");
            if (!birthday.isEmpty() && !birthday.equals("null"))
                user.setUserBirthday(birthday);
        }
        //cover
        if (jsonUser.has("cover")) {
            // The cover value is read as text and parsed again into an object, and only its
            // "source" becomes coverUrl. A null source stores "".
            String coverString = jsonUser.isNull("cover") ? "" : jsonUser.getString("cover");
            if (!coverString.isEmpty() && !coverString.equals("null")) {
                JSONObject coverObject = new JSONObject(coverString);
                if (coverObject.has("source")) {
                    String coverUrl = coverObject.isNull("source") ? "" : coverObject.getString("source");

                    user.coverUrl = coverUrl;
                }
            }
        }

        //relationship_status
        if (jsonUser.has("relationship_status")) {
            String status = jsonUser.isNull("relationship_status") ? "" : jsonUser.getString("relationship_status");
            if (!status.isEmpty() && !status.equals("null"))
                user.relationship_status = status;
        }

        //gender
        if (jsonUser.has("sex")) {
            // The "sex" key becomes the numeric gender: "male" gives 2, "female" gives 1, and any
            // other non-empty text gives 0. A null, empty or "null" value sets nothing.
            String gender = jsonUser.isNull("sex") ? "" : jsonUser.getString("sex");
            int genderInt = 0;
            if (!gender.isEmpty() && !gender.equals("null")) {
                if (gender.equals("male"))
                    genderInt = 2;
                else if (gender.equals("female"))
                    genderInt = 1;
                user.setGender(genderInt);
            }
        }

        //email
        if (jsonUser.has("email")) {
            String email = jsonUser.isNull("email") ? "" : jsonUser.getString("email");
            if (!email.isEmpty() && !email.equals("null"))
                user.email = email;
        }

        //hometown
        if (jsonUser.has("hometown")) {
            // A null hometown is replaced by an empty object, so the user still gets an SNSPlace,
            // just one with no fields set. The same applies to the current location below.
            JSONObject jsonObject = jsonUser.isNull("hometown") ? new JSONObject() : jsonUser.getJSONObject("hometown");
            SNSPlace place = getPlaceForFql(jsonObject);
            user.setUserHometownLocation(place);
        }

        //location
        if (jsonUser.has("location")) {
            JSONObject jsonObject = jsonUser.isNull("location") ? new JSONObject() : jsonUser.getJSONObject("location");
            SNSPlace place = getPlaceForFql(jsonObject);
            user.setUserCurrentLocation(place);
        }

        //about_me
        if (jsonUser.has("about_me")) {
            String aboutMe = jsonUser.isNull("about_me") ? "" : jsonUser.getString("about_me");
            if (!aboutMe.isEmpty() && !aboutMe.equals("null"))
                user.about_me = aboutMe;
        }

        //interests
        if (jsonUser.has("interests")) {
            // Interest names are joined with each one followed by a newline. For example, "Chess"
            // and "Jazz" give "Chess\nJazz\n", and an entry with a null name adds an empty line.
            JSONObject interests = jsonUser.getJSONObject("interests");
            if (interests.has("data")) {
                JSONArray interestArray = interests.getJSONArray("data");
                String interestString = "";
                for (int i = 0; i < interestArray.length(); i++) {
                    JSONObject object = interestArray.getJSONObject(i);
                    if (object.has("name")) {
                        String temp = object.isNull("name") ? "" : object.getString("name");
                        interestString += temp + "\n";
                    }
                }
                user.interests = interestString;
            }
        }

        //activities
        if (jsonUser.has("activities")) {
            // Activities are joined in the same newline-terminated form as interests, for example
            // "Running\n" for a single entry.
            JSONObject activitiesObject = jsonUser.getJSONObject("activities");
            if (activitiesObject.has("data")) {
                JSONArray activitiesArray = activitiesObject.getJSONArray("data");
                String activities = "";
                for (int i = 0; i < activitiesArray.length(); i++) {
                    JSONObject object = activitiesArray.getJSONObject(i);
                    if (object.has("name")) {
                        String temp = object.isNull("name") ? "" : object.getString("name");
                        activities += temp + "\n";
                    }
                }
                user.activities = activities;
            }
        }

        //significant_other
        if (jsonUser.has("significant_other")) {
            // Only the significant other's id is read, so the linked User carries just that id and
            // no name.
            String significantId = jsonUser.isNull("significant_other") ? "" : jsonUser.getString("significant_other");
            if (!significantId.isEmpty() && !significantId.equals("null")) {
                User significantOther = new User();
                significantOther.setUserId(significantId);
                user.setSignificant(significantOther);
            }
        }

        //picture
        if (jsonUser.has("picture")) {
            // The profile picture URL is taken from picture.data.url; a null url stores "".
            JSONObject picObject = jsonUser.getJSONObject("picture");
            if (picObject.has("data")) {
                JSONObject dataObject = picObject.getJSONObject("data");
                if (dataObject.has("url")) {
                    String picUrl = dataObject.isNull("url") ? "" : dataObject.getString("url");
                    user.setUserImageUrl(picUrl);
                }
            }
        }
        return user;
    }


    /**
     * Runs getUser over each element, keeping array order.
     */
    public List<User> getUserList(JSONArray jsonUsers) throws JSONException {
        List<User> users = new ArrayList<User>();
        JSONObject jsonUser;
        for (int i = 0; i < jsonUsers.length(); i++) {
            jsonUser = jsonUsers.getJSONObject(i);
            users.add(getUser(jsonUser));
        }
        return users;
    }

    /**
     * Reads a flat place object, whose coordinates and address fields sit at its top level, into
     * an SNSPlace. Null coordinates become 0 and null texts become "". getUser uses it for
     * hometown and location, and getPage uses it for the page location.
     */
    public SNSPlace getPlaceForFql(JSONObject object) throws JSONException {
        SNSPlace place = new SNSPlace();
        // name
        if (object.has("name")) {
            String name = object.isNull("name") ? "" : object.getString("name");
            place.setName(name);
        }
        // id
        if (object.has("id")) {
            String placeId = object.isNull("id") ? "" : object.getString("id");
            place.setPlaceId(placeId);
        }
        // long
        if (object.has("longitude")) {
            double longitude = object.isNull("longitude") ? 0 : object.getDouble("longitude");
            place.setLong(longitude);
        }
        // lat
        if (object.has("latitude")) {
            double latitude = object.isNull("latitude") ? 0 : object.getDouble("latitude");
            place.setLat(latitude);
        }
        // country
        if (object.has("country")) {
            String country = object.isNull("country") ? "" : object.getString("country");
            place.setCountry(country);
        }
        // city
        if (object.has("city")) {
            String city = object.isNull("city") ? "" : object.getString("city");
            place.setCity(city);
        }
        // zip
        if (object.has("zip")) {
            String zip = object.isNull("zip") ? "" : object.getString("zip");
            place.setZip(zip);
        }
        return place;
    }


    /**
     * Maps a photo object to a Photo. The photo id fills both the media id and the object id, the
     * album id comes from album.id, and the owner id from from.id. Id fields that are empty or the
     * text "null" are left unset.
     */
    public Photo getPhotoDetail(JSONObject phoneDetailObject) throws JSONException {
        Photo photo = new Photo();
        //id
        if (phoneDetailObject.has("id")) {
            String photoId = phoneDetailObject.isNull("id") ? "" : phoneDetailObject.getString("id");
            if (!photoId.isEmpty() && !photoId.equals("null")) {
                photo.setMediaId(photoId);
                photo.setObjectId(photoId);
            }
        }
        //album
        if (phoneDetailObject.has("album")) {
            JSONObject jsonAlbum = phoneDetailObject.getJSONObject("album");
            if (jsonAlbum.has("id")) {
                String albumId = jsonAlbum.isNull("id") ? "" : jsonAlbum.getString("id");
                if (!albumId.isEmpty() && !albumId.equals("null"))
                    photo.setAlbumId(albumId);
            }
        }
        //source_url, thumbnail_url and screennail_url
        if (phoneDetailObject.has("source")) {
            String photoUrl = phoneDetailObject.isNull("source") ? "" : phoneDetailObject.getString("source");
            if (!photoUrl.isEmpty() && !photoUrl.equals("null")) {
                // The single "source" URL fills the full, thumbnail and screennail URLs, so all
                // three point at the same image.
                photo.setSourceUrl(photoUrl);
                photo.setThumbnailUrl(photoUrl);
                photo.setScreennailUrl(photoUrl);
            }
        }
        //width
        if (phoneDetailObject.has("width")) {
            int width = phoneDetailObject.isNull("width") ? 0 : phoneDetailObject.getInt("width");
            photo.setWidth(width);
        }
        //height
        if (phoneDetailObject.has("height")) {
            int height = phoneDetailObject.isNull("height") ? 0 : phoneDetailObject.getInt("height");
            photo.setHeight(height);
        }
        //name
        if (phoneDetailObject.has("name")) {
            String name = phoneDetailObject.isNull("name") ? "" : phoneDetailObject.getString("name");
            photo.setName(name);
        }
        //createdTime
        if (phoneDetailObject.has("created_time")) {
            String createdTimeString = phoneDetailObject.isNull("created_time") ? ""
                    : phoneDetailObject.getString("created_time");
            long createdTime = TimeDataTransfer.parserFacebookTimeStamp(createdTimeString).getTime();
            photo.setCreatedTime(createdTime);
        }
        //modifiedTime
        if (phoneDetailObject.has("updated_time")) {
            String updatedTimeString = phoneDetailObject.isNull("updated_time") ? ""
                    : phoneDetailObject.getString("updated_time");
            long updatedTime = TimeDataTransfer.parserFacebookTimeStamp(updatedTimeString).getTime();
            photo.setModifiedTime(updatedTime);
        }
        //from
        if (phoneDetailObject.has("from")) {
            JSONObject object = phoneDetailObject.getJSONObject("from");
            if (object.has("id")) {
                String fromId = object.isNull("id") ? "" : object.getString("id");
                if (!fromId.isEmpty() && !fromId.equals("null"))
                    photo.setPhotoFromId(fromId);
            }
        }
        //user likes: the summary of the likes edge tells whether the user likes the photo
        JSONObject likes = phoneDetailObject.optJSONObject("likes");
        if (likes != null && likes.optJSONObject("summary") != null) {
            // optBoolean gives false when has_liked is absent, so only an explicit true marks the
            // photo as liked. With no likes or summary object the flag keeps its default.
            photo.mIsUserLike = likes.getJSONObject("summary").optBoolean("has_liked");
        }
        return photo;
    }

    /**
     * Runs getPhotoDetail over each element. When positionEnable is true each photo records its
     * array index, so the third element gets position 2; otherwise positions are left as set by
     * Photo.
     */
    public List<Photo> getPhotoDetail(JSONArray object, boolean positionEnable) throws JSONException {
        List<Photo> photos = new ArrayList<Photo>();
        int objectLen = object != null ? object.length() : 0;
        for (int i = 0; i < objectLen; i++) {
            Photo photo = getPhotoDetail(object.getJSONObject(i));
            if (positionEnable) {
                photo.setPosition(i);
            }
            photos.add(photo);
        }
        return photos;
    }


    /**
     * Maps an album object to an Album. The cover is parsed with getPhotoDetail, times are stored
     * as epoch milliseconds, and the owner id comes from from.id. Empty or "null" ids, names,
     * descriptions and links are left unset.
     */
    public Album getAlbum(JSONObject jsonAlbum) throws JSONException {
        Album album = new Album();
        //albumId
        if (jsonAlbum.has("id")) {
            String albumId = jsonAlbum.isNull("id") ? "" : jsonAlbum.getString("id");
            if (!albumId.isEmpty() && !albumId.equals("null"))
                album.setAlbumId(albumId);
        }
        //cover photo
        if (jsonAlbum.has("cover_photo")) {
            // optJSONObject returns null when cover_photo is not an object, such as a bare id
            // string. In that case, and for a JSON null, no cover is set.
            JSONObject coverPhotoObject = jsonAlbum.isNull("cover_photo") ? null : jsonAlbum.optJSONObject("cover_photo");
            Photo cover = coverPhotoObject != null ? getPhotoDetail(coverPhotoObject) : null;
            if (cover != null) {
                album.setCover(cover);
            }
        }
        //albumName
        if (jsonAlbum.has("name")) {
            String name = jsonAlbum.isNull("name") ? "" : jsonAlbum.getString("name");
            if (!name.isEmpty() && !name.equals("null"))
                album.setAlbumName(name);
        }
        //albumCreatedTime
        if (jsonAlbum.has("created_time")) {
            String createdTimeString = jsonAlbum.isNull("created_time") ? ""
                    : jsonAlbum.getString("created_time");
            long timeLong = TimeDataTransfer.parserFacebookTimeStamp(createdTimeString).getTime();
            album.setAlbumCreatedTime(timeLong);
        }
        //albumUpdateTime
        if (jsonAlbum.has("updated_time")) {
            String updatedTimeString = jsonAlbum.isNull("updated_time") ? ""
                    : jsonAlbum.getString("updated_time");
            long timeLong = TimeDataTransfer.parserFacebookTimeStamp(updatedTimeString).getTime();
            album.setAlbumUpdatedTime(timeLong);
        }
        //albumDescription
        if (jsonAlbum.has("description")) {
            String description = jsonAlbum.isNull("description") ? "" : jsonAlbum.getString("description");
            if (!description.isEmpty() && !description.equals("null"))
                album.setAlbumDescription(description);
        }
        //albumLink
        if (jsonAlbum.has("link")) {
            String link = jsonAlbum.isNull("link") ? "" : jsonAlbum.getString("link");
            if (!link.isEmpty() && !link.equals("null"))
                album.setAlbumLink(link);
        }
        //albumPhotoCount
        if (jsonAlbum.has("count")) {
            // A null photo count is stored as 0.
            int count = jsonAlbum.isNull("count") ? 0 : jsonAlbum.getInt("count");
            album.setAlbumPhotoCount(count);
        }
        //UserId
        if (jsonAlbum.has("from")) {
            JSONObject jsonFrom = jsonAlbum.getJSONObject("from");
            if (jsonFrom.has("id")) {
                String userId = jsonFrom.isNull("id") ? "" : jsonFrom.getString("id");
                if (!userId.isEmpty() && !userId.equals("null"))
                    album.setAlbumFromId(userId);
            }
        }
        return album;
    }

    /**
     * Runs getAlbum over each element in array order; a null array gives an empty list.
     */
    public List<Album> getAlbums(JSONArray jsonAlbums) throws JSONException, java.text.ParseException {
        List<Album> albums = new ArrayList<Album>();
        int albumsLen = jsonAlbums != null ? jsonAlbums.length() : 0;
        for (int i = 0; i < albumsLen; i++) {
            Album album = getAlbum(jsonAlbums.getJSONObject(i));
            albums.add(album);
        }
        return albums;
    }


    /**
     * Builds one SNSEvent per element, in order, with start and end times in milliseconds and the
     * RSVP text mapped onto the SNSEvent.RSVP_STATUS enum. A null array gives an empty list.
     */
    public List<SNSEvent> getEvents(JSONArray jsonEvents) throws JSONException {
        List<SNSEvent> events = new ArrayList<SNSEvent>();
        int evensLen = jsonEvents != null ? jsonEvents.length() : 0;
        for (int i = 0; i < evensLen; i++) {
            JSONObject object = jsonEvents.getJSONObject(i);
            SNSEvent event = new SNSEvent();
            // name
            if (object.has("name")) {
                String eventName = object.isNull("name") ? "" : object.getString("name");
                if (!eventName.isEmpty() && !eventName.equals("null"))
                    event.setName(eventName);
            }
            // startTime
            if (object.has("start_time")) {
                String startTimeString = object.isNull("start_time") ? "" : object.getString("start_time");
                try {
                    // A numeric start_time is taken as seconds, so "1400000000" gives
                    // 1400000000000 ms. Any text that is not a plain integer, including "" for a
                    // null, throws and falls through to the event date parser. If that parser
                    // returns null, the time is set to 0.
                    event.setStartTime(Long.parseLong(startTimeString) * 1000);
                } catch (Exception e) {
                    Date startDate = TimeDataTransfer.parserFacebookTimeStampForEvent(startTimeString);
                    if (startDate != null) {
                        event.setStartTime(startDate.getTime());
                    } else {
                        event.setStartTime(0);
                    }
                }
            }
            // endTime
            if (object.has("end_time")) {
                String endTimeString = object.isNull("end_time") ? "" : object.getString("end_time");
                try {
                    // The end time follows the same seconds-or-date rule as the start time, with 0
                    // when neither form parses.
                    event.setEndTime(Long.parseLong(endTimeString) * 1000);
                } catch (Exception e) {
                    Date endDate = TimeDataTransfer.parserFacebookTimeStampForEvent(endTimeString);
                    if (endDate != null) {
                        event.setEndTime(endDate.getTime());

                    } else {
                        event.setEndTime(0);
                    }
                }
            }
            // location
            if (object.has("location")) {
                String location = object.isNull("location") ? "" : object.getString("location");
                if (!location.isEmpty() && !location.equals("null"))
                    event.setLocation(location);
            }
            // id
            if (object.has("id")) {
                String id = object.isNull("id") ? "" : object.getString("id");
                if (!id.isEmpty() && !id.equals("null"))
                    event.setId(id);
            }
            // Unlike the author fields elsewhere, the owner's id and name are stored even when
            // they are empty or the text "null".
            if (object.has("owner")) {
                User owner = new User();
                JSONObject objectOwner = object.getJSONObject("owner");
                if (objectOwner.has("id")) {
                    String ownerId = objectOwner.isNull("id") ? "" : objectOwner.getString("id");
                    owner.setUserId(ownerId);

                }
                if (objectOwner.has("name")) {
                    String ownerName = objectOwner.isNull("name") ? "" : objectOwner.getString("name");
                    owner.setUserName(ownerName);
                }
                event.setCreator(owner);
            }
            if (object.has("rsvp_status")) {
                // A null status becomes NOT_REPLIED. Otherwise the text is upper-cased, so
                // "attending" matches the ATTENDING constant through valueOf.
                String locationString = object.isNull("rsvp_status") ? SNSEvent.RSVP_STATUS.NOT_REPLIED.name()
                        : object.getString("rsvp_status").toUpperCase();
                try {
                    event.setRsvpStatus(SNSEvent.RSVP_STATUS.valueOf(locationString));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // upper-casing under a Turkish locale turns "i" into a dotted capital I
                    SNSEvent.RSVP_STATUS status = SNSEvent.RSVP_STATUS.NOT_REPLIED;
                    // Text that matches neither an enum constant nor one of these three forms
                    // falls back to NOT_REPLIED.
                    if (locationString.equals("ATTEND\u0130NG")) {
                        status = SNSEvent.RSVP_STATUS.ATTENDING;
                    } else if (locationString.equals("DECL\u0130NED")) {
                        status = SNSEvent.RSVP_STATUS.DECLINED;
                    } else if (locationString.equals("NOT_REPL\u0130ED")) {
                        status = SNSEvent.RSVP_STATUS.NOT_REPLIED;
                    }
                    event.setRsvpStatus(status);
                }

            }
            events.add(event);
        }
        return events;
    }


    /**
     * Builds a friend group with its name, id and member ids taken from members.data. A member
     * with a null id is added as "", and members without an id key are skipped.
     */
    public SNSFriendGroup getGroupAndMenbers(JSONObject jsonGroup) throws JSONException {
        SNSFriendGroup group = new SNSFriendGroup();
        // name
        if (jsonGroup.has("name")) {
            String name = jsonGroup.isNull("name") ? "" : jsonGroup.getString("name");
            group.setGroupName(name);
        }
        // id
        if (jsonGroup.has("id")) {
            String groupId = jsonGroup.isNull("id") ? "" : jsonGroup.getString("id");
            group.setGroupId(groupId);
        }
        // members
        if (jsonGroup.has("members")) {
            JSONObject jsonMembers = jsonGroup.getJSONObject("members");
            if (jsonMembers.has("data")) {
                JSONArray jsonDatas = jsonMembers.getJSONArray("data");
                for (int i = 0; i < jsonDatas.length(); i++) {
                    JSONObject member = jsonDatas.getJSONObject(i);
                    if (member.has("id")) {
                        String memberId = member.isNull("id") ? "" : member.getString("id");
                        group.addMember(memberId);
                    }
                }
            }
        }
        return group;
    }

    /**
     * Runs getGroupAndMenbers over each element in array order; a null array gives an empty list.
     */
    public List<SNSFriendGroup> getGroupsAndMembers(JSONArray jsonGroups) throws JSONException {
        List<SNSFriendGroup> groups = new ArrayList<SNSFriendGroup>();
        int groupsLen = jsonGroups != null ? jsonGroups.length() : 0;
        for (int i = 0; i < groupsLen; i++) {
            SNSFriendGroup group = new SNSFriendGroup();
            JSONObject jsonGroup = jsonGroups.getJSONObject(i);
            group = getGroupAndMenbers(jsonGroup);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Copies the id and name of each entry straight into SNSCategory fields, with "" for nulls. A
     * null array gives an empty list.
     */
    private List<SNSCategory> getCategories(JSONArray jsonArray) throws JSONException {
        List<SNSCategory> categories = new ArrayList<SNSCategory>();
        int jsonArrayLeng = jsonArray != null ? jsonArray.length() : 0;
        for (int i = 0; i < jsonArrayLeng; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            SNSCategory category = new SNSCategory();
            if (object.has("id")) {
                category.id = object.isNull("id") ? "" : object.getString("id");
            }
            if (object.has("name")) {
                category.name = object.isNull("name") ? ""
                        : object.getString("name");
            }
            categories.add(category);
        }
        return categories;
    }

    /**
     * Maps a page object to an SNSPage. page_id is read before location, hours, budget_recs,
     * restaurant_services, restaurant_specialties and payment_options, because each of those
     * copies result.getId() as its page id. Moving those blocks above page_id would hand them
     * whatever id the page held before it was read.
     */
    public SNSPage getPage(JSONObject object) throws JSONException {
        SNSPage result = new SNSPage();
        if (object.has("about")) {
            result.setAbout(object.isNull("about") ? "" : object.getString("about"));
        }
        if (object.has("bio")) {
            result.setBio(object.isNull("bio") ? "" : object.getString("bio"));
        }
        if (object.has("booking_agent")) {
            result.setBookingAgent(object.isNull("booking_agent") ? "" : object
                    .getString("booking_agent"));
        }
        if (object.has("checkins")) {
            // The check-in count is read as a long, with 0 for null.
            result.setCheckinCount(object.isNull("checkins") ? 0 : object.getLong("checkins"));
        }
        if (object.has("categories")) {
            // A null categories value becomes an empty array, which gives an empty category list
            // rather than no list.
            List<SNSCategory> categories = getCategories(object.isNull("categories") ? new JSONArray() : object
                    .getJSONArray("categories"));
            result.setCategory(categories);
        }
        if (object.has("current_location")) {
            result.setCurrentLocation(object.isNull("current_location") ? "" : object
                    .getString("current_location"));
        }
        if (object.has("name")) {
            result.setName(object.isNull("name") ? "" : object.getString("name"));
        }
        if (object.has("page_id")) {
            result.setId(object.isNull("page_id") ? "" : object.getString("page_id"));
        }
        if (object.has("location")) {
            SNSPlace location = getPlaceForFql(object.isNull("location") ? new JSONObject() : object
                    .getJSONObject("location"));
            // The location takes the page id and name when it has none of its own. This relies on
            // page_id and name having been read above.
            if (TextUtils.isEmpty(location.getPlaceId())) {
                location.setPlaceId(result.getId());
            }
            if (TextUtils.isEmpty(location.getName())) {
                location.setName(result.getName());
            }
            result.setLocation(location);
        }

        if (object.has("page_url")) {
            result.setPageUrl(object.isNull("page_url") ? "" : object.getString("page_url"));
        }
        if (object.has("fan_count")) {
            result.setFanCount(object.isNull("fan_count") ? 0 : object.getInt("fan_count"));
        }
        if (object.has("features")) {
            result.setFeatures(object.isNull("features") ? "" : object.getString("features"));
        }
        if (object.has("food_styles")) {
            result.setFoodStyles(object.isNull("food_styles") ? "" : object.getString("food_styles"));
        }
        if (object.has("general_info")) {
            result.setGeneralInfo(object.isNull("general_info") ? "" : object.getString("general_info"));
        }
        if (object.has("phone")) {
            result.setPhone(object.isNull("phone") ? "" : object.getString("phone"));
        }
        if (object.has("pic_cover")) {
            String picCover = object.isNull("pic_cover") ? "" : object.getString("pic_cover");
            // The cover URL is first reset to "", so a null cover or one without a source leaves
            // "" in place.
            result.setCoverUrl("");
            if (!picCover.isEmpty() && !picCover.equals("null")) {
                // pic_cover is read as text and parsed again into an object, and only its "source"
                // becomes the cover URL.
                JSONObject coverObject = new JSONObject(picCover);
                if (coverObject.has("source")) {
                    String coverUrl = coverObject.isNull("source") ? "" : coverObject.getString("source");
                    result.setCoverUrl(coverUrl);
                }

            }
        }
        if (object.has("pic_large")) {
            result.setPicUrl(object.isNull("pic_large") ? "" : object.getString("pic_large"));
        }
        if (object.has("type")) {
            result.setType(object.isNull("type") ? "" : object.getString("type"));
        }
        if (object.has("website")) {
            result.setWebsite(object.isNull("website") ? "" : object.getString("website"));
        }
        if (object.has("description")) {
            result.setDescription(object.isNull("description") ? "" : object.getString("description"));
        }
        if (object.has("general_manager")) {
            result.setGeneralManager(object.isNull("general_manager") ? "" : object
                    .getString("general_manager"));
        }
        if (object.has("culinary_team")) {
            result.setCulinaryTeam(object.isNull("culinary_team") ? "" : object.getString("culinary_team"));
        }
        if (object.has("price_range")) {
            result.setPriceRange(object.isNull("price_range") ? "" : object.getString("price_range"));
        }
        if (object.has("hours")) {
            String hours = object.isNull("hours") ? "" : object.getString("hours");
            // Hours are parsed only when the value's text is wrapped in braces, as a JSON object's
            // is. A null (read as "") or an array is skipped, and no hour is set.
            if (hours.startsWith("{") && hours.endsWith("}")) {
                result.setHour(getHour(object.isNull("hours") ? new JSONObject() : object.getJSONObject("hours"),
                        result.getId()));
            }
        }
        if (object.has("budget_recs")) {
            // A null budget_recs value becomes an empty array, which gives an empty budget list
            // tagged with nothing.
            List<SNSBudget> budget = getBudget(object.isNull("budget_recs") ? new JSONArray() : object
                    .getJSONArray("budget_recs"), result.getId());
            result.setBudget(budget);
        }
        if (object.has("restaurant_services")) {
            // A null services object becomes an empty one, so every flag keeps its default but the
            // result still carries the page id. The specialties and payment options below follow
            // the same rule.
            SNSRestaurantServices services = getRestaurantServices(
                    object.isNull("restaurant_services") ? new JSONObject() : object
                            .getJSONObject("restaurant_services"), result.getId());
            result.setRestaurantServices(services);
        }

        if (object.has("restaurant_specialties")) {
            SNSRestaurantSpecialties services = getRestaurantSpecialties(object
                    .isNull("restaurant_specialties") ? new JSONObject() : object
                    .getJSONObject("restaurant_specialties"), result.getId());
            result.setRestaurantSpecialties(services);
        }

        if (object.has("payment_options")) {
            SNSPaymentOptions options = getPaymentOptions(object
                    .isNull("payment_options") ? new JSONObject() : object
                    .getJSONObject("payment_options"), result.getId());
            result.setPaymentOptions(options);
        }
        return result;
    }

    /**
     * Copies the five payment flags through getBoolean and sets the page id either way. Flags
     * whose keys are absent keep the defaults of SNSPaymentOptions.
     */
    private SNSPaymentOptions getPaymentOptions(JSONObject object, String pageId) throws JSONException {
        SNSPaymentOptions option = new SNSPaymentOptions();
        option.setPageId(pageId);
        if (object.has("cash_only")) {
            option.cash_only = getBoolean("cash_only", object);
        }
        if (object.has("visa")) {
            option.visa = getBoolean("visa", object);
        }
        if (object.has("amex")) {
            option.amex = getBoolean("amex", object);
        }
        if (object.has("mastercard")) {
            option.mastercard = getBoolean("mastercard", object);
        }
        if (object.has("discover")) {
            option.discover = getBoolean("discover", object);
        }
        return option;
    }

    /**
     * Copies the five meal flags through getBoolean, tagging the result with the page id. Absent
     * keys leave their flags at the SNSRestaurantSpecialties defaults.
     */
    private SNSRestaurantSpecialties getRestaurantSpecialties(JSONObject object, String pageId)
            throws JSONException {
        SNSRestaurantSpecialties specialties = new SNSRestaurantSpecialties();
        specialties.setPageId(pageId);
        if (object.has("breakfast")) {
            specialties.breakfast = getBoolean("breakfast", object);
        }
        if (object.has("lunch")) {
            specialties.lunch = getBoolean("lunch", object);
        }
        if (object.has("dinner")) {
            specialties.dinner = getBoolean("dinner", object);
        }
        if (object.has("coffee")) {
            specialties.coffee = getBoolean("coffee", object);
        }
        if (object.has("drinks")) {
            specialties.drinks = getBoolean("drinks", object);
        }
        return specialties;
    }

    /**
     * Copies the restaurant service flags through getBoolean and tags the result with the page id.
     * Absent keys leave their flags at the SNSRestaurantServices defaults.
     */
    private SNSRestaurantServices getRestaurantServices(JSONObject object, String pageId)
            throws JSONException {
        SNSRestaurantServices services = new SNSRestaurantServices();
        services.setPageId(pageId);
        if (object.has("reserve")) {
            services.walkins = getBoolean("reserve", object);
        }
        if (object.has("walkins")) {
            services.walkins = getBoolean("walkins", object);
        }
        if (object.has("groups")) {
            services.groups = getBoolean("groups", object);
        }
        if (object.has("kids")) {
            services.kids = getBoolean("kids", object);
        }
        if (object.has("takeout")) {
            services.takeout = getBoolean("takeout", object);
        }
        if (object.has("delivery")) {
            services.delivery = getBoolean("delivery", object);
        }
        if (object.has("catering")) {
            services.catering = getBoolean("catering", object);
        }
        if (object.has("waiter")) {
            services.waiter = getBoolean("waiter", object);
        }
        if (object.has("outdoor")) {
            services.outdoor = getBoolean("outdoor", object);
        }
        return services;
    }

    /**
     * Reads the value as text: only "0" or a JSON null gives false, and any other text, such as
     * "1", gives true.
     */
    private boolean getBoolean(String key, JSONObject object) throws JSONException {
        String value = object.isNull(key) ? "0" : object.getString(key);
        return !value.equals("0");
    }

    /**
     * Builds one SNSBudget per recommendation, all sharing pageId. Every value, including reach
     * figures, is kept as text, with null turned into "". A null array gives an empty list.
     */
    private List<SNSBudget> getBudget(JSONArray jsonArray, String pageId) throws JSONException {
        List<SNSBudget> budgets = new ArrayList<SNSBudget>();
        int jsonArrayLeng = jsonArray != null ? jsonArray.length() : 0;
        for (int i = 0; i < jsonArrayLeng; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            SNSBudget budget = new SNSBudget();
            budget.setPageId(pageId);
            if (object.has("value")) {
                budget.value = object.isNull("value") ? "" : object.getString("value");
            }
            if (object.has("fans_reach")) {
                budget.fans_reach = object.isNull("fans_reach") ? "" : object.getString("fans_reach");
            }
            if (object.has("sponsored_stories_reach")) {
                budget.sponsored_stories_reach = object.isNull("sponsored_stories_reach") ? ""
                        : object.getString("sponsored_stories_reach");
            }
            if (object.has("reach")) {
                budget.reach = object.isNull("reach") ? "" : object.getString("reach");
            }
            if (object.has("currency")) {
                budget.currency = object.isNull("currency") ? "" : object.getString("currency");
            }
            if (object.has("reach_interval")) {
                // A null reach_interval is replaced by an empty object, so lower and upper stay
                // unset.
                JSONObject reachInterval = object.isNull("reach_interval") ? new JSONObject() : object
                        .getJSONObject("reach_interval");
                if (reachInterval.has("lower")) {
                    budget.mReachInterval.lower = reachInterval.isNull("lower") ? "" : reachInterval
                            .getString("lower");
                }
                if (reachInterval.has("upper")) {
                    budget.mReachInterval.upper = reachInterval.isNull("upper") ? "" : reachInterval
                            .getString("upper");
                }
            }
            budgets.add(budget);
        }
        return budgets;

    }

    /**
     * Copies opening and closing times for two slots per weekday, keyed day_slot_open and
     * day_slot_close, such as mon_1_open or sun_2_close. Values stay as text, null becomes "", and
     * absent keys leave the field unchanged.
     */
    private SNSHour getHour(JSONObject object, String pageId) throws JSONException {
        SNSHour hour = new SNSHour();
        hour.setPageId(pageId);
        if (object.has("mon_1_open")) {
            hour.mon_1_open = object.isNull("mon_1_open") ? "" : object.getString("mon_1_open");
        }
        if (object.has("mon_1_close")) {
            hour.mon_1_close = object.isNull("mon_1_close") ? "" : object.getString("mon_1_close");
        }

        if (object.has("tue_1_open")) {
            hour.tue_1_open = object.isNull("tue_1_open") ? "" : object.getString("tue_1_open");
        }
        if (object.has("tue_1_close")) {
            hour.tue_1_close = object.isNull("tue_1_close") ? "" : object.getString("tue_1_close");
        }

        if (object.has("wed_1_open")) {
            hour.wed_1_open = object.isNull("wed_1_open") ? "" : object.getString("wed_1_open");
        }
        if (object.has("wed_1_close")) {
            hour.wed_1_close = object.isNull("wed_1_close") ? "" : object.getString("wed_1_close");
        }

        if (object.has("thu_1_open")) {
            hour.thu_1_open = object.isNull("thu_1_open") ? "" : object.getString("thu_1_open");
        }
        if (object.has("thu_1_close")) {
            hour.thu_1_close = object.isNull("thu_1_close") ? "" : object.getString("thu_1_close");
        }

        if (object.has("fri_1_open")) {
            hour.fri_1_open = object.isNull("fri_1_open") ? "" : object.getString("fri_1_open");
        }
        if (object.has("fri_1_close")) {
            hour.fri_1_close = object.isNull("fri_1_close") ? "" : object.getString("fri_1_close");
        }

        if (object.has("sat_1_open")) {
            hour.sat_1_open = object.isNull("sat_1_open") ? "" : object.getString("sat_1_open");
        }
        if (object.has("sat_1_close")) {
            hour.sat_1_close = object.isNull("sat_1_close") ? "" : object.getString("sat_1_close");
        }

        if (object.has("sun_1_open")) {
            hour.sun_1_open = object.isNull("sun_1_open") ? "" : object.getString("sun_1_open");
        }
        if (object.has("sun_1_close")) {
            hour.sun_1_close = object.isNull("sun_1_close") ? "" : object.getString("sun_1_close");
        }

        // The second slot repeats the same pattern, Monday through Sunday.
        if (object.has("mon_2_open")) {
            hour.mon_2_open = object.isNull("mon_2_open") ? "" : object.getString("mon_2_open");
        }
        if (object.has("mon_2_close")) {
            hour.mon_2_close = object.isNull("mon_2_close") ? "" : object.getString("mon_2_close");
        }

        if (object.has("tue_2_open")) {
            hour.tue_2_open = object.isNull("tue_2_open") ? "" : object.getString("tue_2_open");
        }
        if (object.has("tue_2_close")) {
            hour.tue_2_close = object.isNull("tue_2_close") ? "" : object.getString("tue_2_close");
        }

        if (object.has("wed_2_open")) {
            hour.wed_2_open = object.isNull("wed_2_open") ? "" : object.getString("wed_2_open");
        }
        if (object.has("wed_2_close")) {
            hour.wed_2_close = object.isNull("wed_2_close") ? "" : object.getString("wed_2_close");
        }

        if (object.has("thu_2_open")) {
            hour.thu_2_open = object.isNull("thu_2_open") ? "" : object.getString("thu_2_open");
        }
        if (object.has("thu_2_close")) {
            hour.thu_2_close = object.isNull("thu_2_close") ? "" : object.getString("thu_2_close");
        }

        if (object.has("fri_2_open")) {
            hour.fri_2_open = object.isNull("fri_2_open") ? "" : object.getString("fri_2_open");
        }
        if (object.has("fri_2_close")) {
            hour.fri_2_close = object.isNull("fri_2_close") ? "" : object.getString("fri_2_close");
        }

        if (object.has("sat_2_open")) {
            hour.sat_2_open = object.isNull("sat_2_open") ? "" : object.getString("sat_2_open");
        }
        if (object.has("sat_2_close")) {
            hour.sat_2_close = object.isNull("sat_2_close") ? "" : object.getString("sat_2_close");
        }

        if (object.has("sun_2_open")) {
            hour.sun_2_open = object.isNull("sun_2_open") ? "" : object.getString("sun_2_open");
        }
        if (object.has("sun_2_close")) {
            hour.sun_2_close = object.isNull("sun_2_close") ? "" : object.getString("sun_2_close");
        }
        return hour;
    }

    /**
     * Builds check-ins that all carry uid. A check-in gets a page only when its place has an id,
     * and only check-ins with a non-null page are added, so entries without a place id are
     * dropped.
     */
    public List<SNSCheckinPage> getCheckinPage(JSONArray jsonArray, String uid) throws JSONException {
        List<SNSCheckinPage> checkinPage = new ArrayList<SNSCheckinPage>();
        int jsonArrayLeng = jsonArray != null ? jsonArray.length() : 0;
        for (int i = 0; i < jsonArrayLeng; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            SNSCheckinPage checkin = new SNSCheckinPage();
            checkin.setUid(uid);
            if (object.has("id")) {
                checkin.setCheckinId(object.isNull("id") ? "" : object.getString("id"));
            }
            if (object.has("place")) {
                JSONObject jsPlace = object.getJSONObject("place");
                if (jsPlace.has("id")) {
                    // The page holds only the place id; other page details are not filled in here.
                    SNSPage page = new SNSPage();
                    page.setId(jsPlace.isNull("id") ? "" : jsPlace.getString("id"));
                    checkin.setPage(page);
                }
            }
            if (object.has("created_time")) {
                // The created time goes through TimeDataTransfer and is stored as epoch
                // milliseconds.
                checkin.setCreatedTime(TimeDataTransfer.parserFacebookTimeStamp(object.isNull("created_time") ? ""
                        : object.getString("created_time")).getTime());
            }
            if (checkin.getPage() != null) {
                checkinPage.add(checkin);
            }
        }
        return checkinPage;
    }

    /**
     * Maps a video object to a Video. The thumbnail comes from "picture", the media id from "id",
     * and the owner id from from.id; created and updated times are stored as epoch milliseconds.
     */
    public Video getVideo(JSONObject jsonVideo) throws JSONException {
        Video video = new Video();
        jsonVideo.has("album_id");
        jsonVideo.has("comment_info");
        if (jsonVideo.has("created_time")) {
            video.setCreatedTime(TimeDataTransfer.parserFacebookTimeStamp(jsonVideo
                    .isNull("created_time") ? "" : jsonVideo.getString("created_time")).getTime());
        }
        if (jsonVideo.has("description")) {
            video.setDescription(jsonVideo.isNull("description") ? "" : jsonVideo.getString("description"));
        }

        jsonVideo.has("length");
        jsonVideo.has("like_info");
        if (jsonVideo.has("from")) {
            JSONObject object = jsonVideo.getJSONObject("from");
            if (object.has("id")) {
                String fromId = object.isNull("id") ? "" : object.getString("id");
                if (!fromId.isEmpty() && !fromId.equals("null")) {
                    video.setPhotoFromId(fromId);
                    // The album id is built from the owner's id, so owner "123" gives "video_123".
                    // It is set only when that id is non-empty and not "null".
                    video.setAlbumId("video_" + fromId);
                }
            }
        }
        if (jsonVideo.has("source")) {
            video.setSourceUrl(jsonVideo.isNull("source") ? "" : jsonVideo.getString("source"));
        }
        if (jsonVideo.has("picture")) {
            video.setThumbnailUrl(jsonVideo.isNull("picture") ? "" : jsonVideo.getString("picture"));
        }
        jsonVideo.has("title");
        if (jsonVideo.has("updated_time")) {
            video.setModifiedTime(TimeDataTransfer.parserFacebookTimeStamp(jsonVideo
                    .isNull("updated_time") ? "" : jsonVideo.getString("updated_time")).getTime());
        }
        if (jsonVideo.has("id")) {
            video.setMediaId(jsonVideo.isNull("id") ? "" : jsonVideo.getString("id"));
        }
        return video;
    }

    /**
     * Parses each element with getVideo and stores its array index as its position, so the first
     * video gets 0. A null array gives an empty list.
     */
    public List<Video> getVideos(JSONArray jsonVideos) throws JSONException {
        List<Video> videos = new ArrayList<Video>();
        int jsonVideosLeng = jsonVideos != null ? jsonVideos.length() : 0;
        for (int i = 0; i < jsonVideosLeng; i++) {
            Video video = getVideo(jsonVideos.optJSONObject(i));
            video.setPosition(i);
            videos.add(video);
        }
        return videos;
    }


    /**
     * Collects the value of key as text from each object that has it, in array order, skipping
     * objects without that key.
     */
    public List<String> getStrings(JSONArray jsonArray, String key) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            if (object.has(key)) {
                strings.add(object.getString(key));
            }
        }
        return strings;
    }
}
