/*
 * Facebook feed post holding author, target, text and link fields, attached photos and a checkin.
 * The constructor fills author, target and checkin with empty objects and the picture URL with "".
 * Those getters therefore return non-null values until a setter replaces them.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSPost;

import java.util.ArrayList;
import java.util.List;

public class Post extends SNSPost{
	
	/**
	 * Public and written directly by callers; getPostCommentsCount reads it.
	 */
	public  int NumOfComments ;
	
	private User From ;
	private User To ;
	private String Message;
	private String PictureURL;
	private String Tilte ;
	private String Caption ;
	private String Description ;
	private String SourceURL;
	
	private String Object_Id;
	
	private String album_id ;
	
	private Checkin _Checkin ;
	
	/**
	 * Starts at 0 and has no setter in this class, so getLikeNum returns 0 unless it is changed
	 * elsewhere.
	 */
	private int LikeNum = 0 ;
	public List<Photo> Photos = new ArrayList<Photo>();
	
	public boolean user_likes = false;
	
	public Post() {
		From = new User();
		To = new User();
		PictureURL = "";
		_Checkin = new Checkin();
		
		
	}
	public User getPostFrom(){
		return From;
	}
	public void setPostFrom(User post){
		From = post;
	}
	public User getPostTo(){
		return To;
	}
	
	public String getPostMessage(){
		return Message;
	}
	public void setPostMessage(String Text){
		Message = Text;
	}
	
	public String getPostPictureURL(){
		return PictureURL;
	}
	public String getPostTitle(){
		return Tilte;
	}
	public void setPostTitle(String Title){
		Tilte = Title;
	}
	public void setPostCaption(String Caption){
		this.Caption = Caption;
	}
	public String getPostDescription(){
		return Description;
	}
	public void setPostDescription(String description){
		Description = description;
	}
	
	public String getPostSourceURL(){
		return SourceURL;
	}
	
	public void setPostSourceURL(String Url){
		SourceURL = Url;
	}
	public int getPostCommentsCount(){
		return NumOfComments;
	}
	@Override
	public void setType(String type){
		mType = type.equals("46") ? "status" : type;
	}
	
	public void setObjectId(String objectiId){
		Object_Id = objectiId;
	}

	public int getLikeNum(){
		return LikeNum;
	}
	@Override
	public String getPosterId() {
		
		return From.getUserId();
	}
	public String getAlbumId() {
		return album_id;
	}
	public Checkin get_Checkin() {
		return _Checkin;
	}


}
