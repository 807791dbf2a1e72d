/*
 * Holds the display parts of one tweet as TwitterTweet fills them: the message with line breaks
 * flattened, plus at most one image, video or link address.
 */
package com.teltario.socialnetwork.twitter.data;

public class TwitterContent {
	private String ImgSrc;
	private String Message;
	private String YouTubeSrc;
	private String LinkSrc;
	public void setImgSrc(String src){
		ImgSrc = src;
	}
	public String getImgSrc(){
		return ImgSrc;
	}
	public void setMessage(String message){
		Message = message;
	}
	public String getMessage(){
		return Message;
	}
	public void setYouTubeSrc(String src){
		YouTubeSrc = src;
	}
	public String getYouTubeSrc(){
		return YouTubeSrc;
	}
	public void setLinkSrc(String link){
		LinkSrc = link;
	}
	public String getLinkSrc(){
		return LinkSrc;
	}
	
}
