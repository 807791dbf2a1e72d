/*
 * Holds the display parts of one post: message, video, image and link fields. Each starts as "" so
 * unset ones read as empty, and setContent in Sylelin fills only the fields that match the post
 * type.
 */
package com.teltario.socialnetwork.sylelin.data;

import android.text.Html;

public class SylelinContent {
    private String Message = "";
    private String YouTubeSrc = "";
    private String VideoName = "";
    private String ImgSrc = "";
    private String LinkSrc = "";
    private String LinkName = "";

    public void setImgSrc(String IMGSrc){ ImgSrc = IMGSrc; }

    public String getImgSrc() { return ImgSrc; }

    public void setMessage(String msg) {
        Message = msg;
    }

    public String getMessage() {
        return Message;
    }

    /**
     * Html.fromHtml turns entities in the href, such as &amp;, back into plain characters.
     */
    public void setYouTubeSrc(String YouTubeURL) {
        YouTubeSrc = Html.fromHtml(YouTubeURL).toString();
    }

    public String getYouTubeSrc() {
        return YouTubeSrc;
    }

    public void setVideoName(String videoName) {
        VideoName = videoName;
    }

    public String getVideoName() {
        return VideoName;
    }

    public void setLinkName(String linkName) {
        LinkName = linkName;
    }

    public String getLinkName() {
        return LinkName;
    }



    /**
     * Decodes entities the same way as setYouTubeSrc, so &amp; in a link href becomes &.
     */
    public void setLinkSrc(String LinkURL){ LinkSrc = Html.fromHtml(LinkURL).toString(); }

    public String getLinkSrc(){ return LinkSrc; }
}
