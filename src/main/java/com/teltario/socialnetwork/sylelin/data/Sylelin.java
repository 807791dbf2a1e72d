/*
 * Holds one timeline post and turns its HTML content into a typed SylelinContent. setContent first
 * runs getSylelinType, which takes the first <a ...</a> element and classifies it by its class
 * attribute. The matching helpers then pull href, img src and alt values out of that element by
 * plain index searches. The inherited poster name and image fields follow the From user only when
 * setPosterData gets a user that has a name. The favorite flag depends on the current user id
 * passed along with the favorers list.
 */
package com.teltario.socialnetwork.sylelin.data;

import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.util.TimeDataTransfer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post parsed from one Sylelin JSON object; all fields start with defaults so a partially filled
 * object still answers every getter.
 */
public class Sylelin extends SNSPost {
    private String mLang;
    private String mQual;
    private List<String> mFavorers = new ArrayList<String>();
    /**
     * Set to true only inside setFavorers and never reset to false, so a later call with a list
     * lacking the user leaves it true.
     */
    private Boolean mIsFavorite = false;
    private String mContentRaw;
    /**
     * Replaced whole by setContent and never assigned null, so getContent always returns an
     * object, empty before parsing.
     */
    private SylelinContent Content = new SylelinContent();
    private boolean mIsUnread = true;
    private boolean mIsMute = false;
    private int mResponseCount = 0;
    private int mResponsesSeen = 0;
    /**
     * Starts as an empty user so getPosterId and getPosterData answer before setPosterData runs.
     */
    private SylelinUser From = new SylelinUser();
    private String mLimitedTo;
    private SylelinUser LastMsg = new SylelinUser();

    public void setLang(String Lang){
        mLang = Lang;
    }

    /**
     * A null list leaves both the stored favorers and the flag as they were; otherwise the given
     * list reference is stored and scanned for an entry equal to CurrentUserId.
     */
    public void setFavorers(List<String> Favorers, String CurrentUserId){
        if (Favorers == null) {
            return;
        }
        mFavorers = Favorers;
        for (int i = 0; i < Favorers.size(); i++) {
            if (Favorers.get(i).equals(CurrentUserId)) {
                mIsFavorite = true;
            }
        }
    }

    public void setContent_Raw(String Content_Raw) {
        mContentRaw = Content_Raw;
    }

    public void setQualifier(String Qual){
        mQual = Qual;
    }

    public void setResponseCount(int ResponseCount) {
        mResponseCount = ResponseCount;
    }

    public int getResponseCount() {
        return mResponseCount;
    }

    public Boolean getFavorite(){
        return mIsFavorite;
    }

    public SylelinContent getContent() {
        return Content;
    }

    /**
     * Builds a fresh SylelinContent and replaces the old one, so media fields from an earlier call
     * never carry over. mType becomes "video", "photo", "link" or "status".
     */
    public void setContent(final String content, final String rawContent, String qualifier) {
        SylelinContent mSylelinContent = new SylelinContent();
        String[] splitString;
        splitString = getSylelinType(content);
        mType = splitString[0];
        if (splitString[0].equals("video")) {
            mSylelinContent.setYouTubeSrc(getURL(splitString[1]));
            mSylelinContent.setImgSrc(getImageSource(splitString[1]));
            mSylelinContent.setVideoName(getVideoTitle(splitString[1]));
        } else if (splitString[0].equals("photo")) {
            mSylelinContent.setImgSrc(getImageURL(splitString[1]));
        } else if (splitString[0].equals("link")) {
            mSylelinContent.setLinkSrc(getURL(splitString[1]));
            mSylelinContent.setImgSrc(getImageSource(splitString[1]));
            mSylelinContent.setLinkName(getLinkTitle(splitString[1]));
        }
        // The qualifier is joined with one space even when it is empty, so qualifier "says" with
        // raw "<b>hi</b>" gives "says hi", while an empty qualifier gives " hi".
        mSylelinContent.setMessage(qualifier + " " + extractTextFromHtml(rawContent));
        Content = mSylelinContent;
    }

    /**
     * Removes every run from '<' to the next '>', so "a <b>bold</b> word" becomes "a bold word"; a
     * '<' with no later '>' is kept.
     */
    public String extractTextFromHtml(String content) {
        String ret = content;
        Pattern p = Pattern.compile("<[^>]*>");
        Matcher m = p.matcher(ret);

        while (m.find()) { // remove all element
            ret = m.replaceAll("");
        }
        return ret;
    }

    /**
     * Only the first anchor is examined: catchPattern returns the text between the first "<a" and
     * the next "</a>", and it is wrapped in those tags again. The YouTube and pictureservices
     * classes also start with class="ex_link, so they must be tested before the generic link case.
     * With no anchor, targetstr is "<a</a>", nothing matches and the result is status with empty
     * text.
     */
    private String[] getSylelinType(String Content){
        String targetstr = "<a" + catchPattern(Content, "<a", "</a>") + "</a>";

        String[] aType = {
                "class=\"ex_link youtube",
                "class=\"ogvideo meta"
        };

        if (targetstr.contains(aType[0])) {
            return new String[]{"video", targetstr}; // YouTube link
        } else if (targetstr.contains(aType[1])) {
            return new String[]{"video", targetstr}; // Media link
        } else if (targetstr.contains("class=\"ex_link pictureservices\"")) {
            return new String[]{"photo", targetstr};
        } else if (targetstr.contains("class=\"ex_link")) {
            return new String[]{"link", targetstr};
        } else {
            return new String[]{"status", ""};
        }
    }

    /**
     * Returns the text between the first StartPattern and the first EndPattern at or after it, or
     * "" when either is missing. Starting the end search at _StartPattern stops an earlier end tag
     * from being picked. A null MainPost throws inside the try, which is caught, and "" is
     * returned.
     */
    public String catchPattern(String MainPost, String StartPattern, String EndPattern) {
        String ExtractWord = "";
        int _StartPattern;
        int _EndPattern;

        try {
            _StartPattern = MainPost.indexOf(StartPattern);
            _EndPattern = MainPost.indexOf(EndPattern, _StartPattern);
            if (_StartPattern != -1 && _EndPattern != -1) {
                ExtractWord = MainPost.substring(_StartPattern + StartPattern.length(), _EndPattern);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ExtractWord;
    }

    /**
     * Returns the value of the first href attribute, from just after its opening quote up to the
     * next quote.
     */
    private String getURL(String Content) {
        int Index = Content.indexOf("<a href=\"");
        int newIndex = Index + "<a href=\"".length();
        int lastIndex = Content.indexOf("\"", newIndex);
        return Content.substring(newIndex, lastIndex);
    }

    /**
     * If the first href does not end in .jpg, .png or .gif, that attribute is removed and the next
     * href is used, or the first one kept when there is no other. For example, a page link followed
     * by an image link yields the image link.
     */
    private String getImageURL(String Content){
        String imgSrc = getURL(Content);
        if(imgSrc.endsWith(".jpg") || imgSrc.endsWith(".png") || imgSrc.endsWith(".gif")){
            return imgSrc;
        }else{
            String rest = Content.replace("<a href=\"" + imgSrc + "\"", "");
            if (rest.indexOf("<a href=\"") == -1) {
                return imgSrc;
            }
            return getURL(rest);
        }
    }

    /**
     * Returns the first img src value, or "" when the element holds no image.
     */
    private String getImageSource(String Content) {
        int Index = Content.indexOf("<img src=\"");
        if (Index == -1) {
            return "";
        }
        int newIndex = Index + "<img src=\"".length();
        int lastIndex = Content.indexOf("\"", newIndex);

        return Content.substring(newIndex, lastIndex);
    }

    /**
     * The test Index > 0 is enough because the text passed in always starts with "<a", so alt can
     * never sit at index 0; no alt gives "".
     */
    private String getVideoTitle(String Content) {
        String videoTitle = "";

        int Index = Content.indexOf("alt=\"");
        if (Index > 0) {
            int newIndex = Index + "alt=\"".length();
            int lastIndex = Content.indexOf("\"", newIndex);
            videoTitle = Content.substring(newIndex, lastIndex);
        }

        return videoTitle;
    }

    /**
     * Same alt lookup as getVideoTitle, used for link cards.
     */
    private String getLinkTitle(String Content) {
        String videoTitle = "";

        int Index = Content.indexOf("alt=\"");
        if (Index > 0) {
            int newIndex = Index + "alt=\"".length();
            int lastIndex = Content.indexOf("\"", newIndex);
            videoTitle = Content.substring(newIndex, lastIndex);
        }

        return videoTitle;
    }

    public void setIsUnread(boolean isUnread){
        mIsUnread = isUnread;
    }

    public boolean getIsUnread(){
        return mIsUnread;
    }

    public void setIsMute(boolean isMute){
        mIsMute = isMute;
    }

    public boolean getIsMute(){
        return mIsMute;
    }

    public void setResponses_Seen(int responsesSeen){
        mResponsesSeen = responsesSeen;
    }

    public void setPosted(String postTime) throws ParseException {
        mCreatedTime = TimeDataTransfer.parserSylelinTimeStampForAndroid8(postTime);
    }

    /**
     * Stores a new Date built from the millisecond value, so later changes to the caller's Date do
     * not reach this post.
     */
    public void setPosted(Date date) {
        long dateForRoundedThrice = date.getTime();
        mCreatedTime = new Date(dateForRoundedThrice);
    }

    public Date getPosted() {
        return mCreatedTime;
    }

    public void setLimited_To(String LimitedTo){
        mLimitedTo = LimitedTo;
    }

    /**
     * From is always replaced, but the inherited image URL and poster name are copied only when
     * the user has a name; otherwise they keep earlier values.
     */
    public void setPosterData(SylelinUser from) {
        From = from;
        if (From.getUserName() != null) {
            mProfileImageUrl = From.getUserImageUrl();
            mPosterName = From.getUserName();
        }
    }

    public SylelinUser getPosterData() {
        return From;
    }

    public SylelinUser getLastReplierData() {
        return LastMsg;
    }

    public void setLastReplierData(SylelinUser lastReplier) {
        LastMsg = lastReplier;
    }

    /**
     * From is filled by getSylelin from user_id and then owner_id, so owner_id wins when both are
     * present.
     */
    @Override
    public String getPosterId() {
        return From.getUserId();
    }
}
