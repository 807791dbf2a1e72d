/*
 * Holds one image's scene labels and moment-selection state on top of the base Image fields, and
 * builds itself from one media cursor row. getImageByCursor reads the id, date, path, location and
 * title. It then turns each comma-separated scene id into a label name and adds that name to both
 * the label list and the remark text. The filters in RuleOfMoment later read the labels and update
 * the flag, priority, hash and remark.
 */
package com.teltario.photoclusteringservice.scene;

import android.database.Cursor;

import com.teltario.gallery.app.MediaStoreDateTakenUtils;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.photoclusteringservice.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageWithLabel extends Image{
	private List<String> labels = new ArrayList<String>();
	/**
	 * New images start as moments, and the filters in RuleOfMoment only ever clear or restore this
	 * flag.
	 */
	private boolean isMoment = true;
	private int priority = 0;
	private float meanScore = 0;
	private float stdScore = 0;
	/**
	 * An empty hash means it is not computed yet; RuleOfMoment fills it the first time the image
	 * is compared.
	 */
	private String pHash = "";
	private String remark = "";
	private String title = "";
	
	public ImageWithLabel(){
		
	}
	
	public ImageWithLabel(int index, long createdWhen, String path, String title, double latitude, double longitude){
		this.index = index;
		this.createdWhen = createdWhen;
		this.path = path;
		this.latitude = latitude;
		this.longitude = longitude;
		this.title = title;
	}
	
	public void addLabel(String labelString){
		this.labels.add(labelString);
	}
	
	public List<String> getLabels(){
		return this.labels;
	}
	
	public boolean isMoment() {
		return isMoment;
	}

	public void setMoment(boolean isMoment) {
		this.isMoment = isMoment;
	}
	
	public void setPriority(int priority){
		this.priority = priority;
	}
	
	public int getPriority(){
		return this.priority;
	}
	
	public void setMeanScore(float meanScore){
		this.meanScore = meanScore;
	}
	
	public float getMeanScore(){
		return this.meanScore;
	}
	
	public void setStdScore(float stdScore){
		this.stdScore = stdScore;
	}
	
	public float getStdScore(){
		return this.stdScore;
	}
	
	public void setPHash(String pHash){
		this.pHash = pHash;
	}
	
	public String getPHash(){
		return this.pHash;
	}
	
	public void addRemark(String remark){
		// Every call adds a leading comma, so starting from the empty remark, adding "SKY" then
		// "FOOD" gives ",SKY,FOOD".
		this.remark += ","+remark;
	}
	
	public String getRemark(){
		return this.remark;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public static ImageWithLabel getImageByCursor(Cursor c){
		int imageId = c.getInt(c.getColumnIndex("_id"));
		// The creation time comes from both the date-taken and date-modified columns, combined by
		// MediaStoreDateTakenUtils.
		long create_when = MediaStoreDateTakenUtils.valueDatetakenOrDatemodified(
				c.getLong(c.getColumnIndex("datetaken")),
				c.getLong(c.getColumnIndex("date_modified")));
		String Path = c.getString(c.getColumnIndex("_data"));
		double Latitude = c.getDouble(c.getColumnIndex("latitude"));
		double Longitude = c.getDouble(c.getColumnIndex("longitude"));
		String title = c.getString(c.getColumnIndex("title"));
		ImageWithLabel imageWithLabel = new ImageWithLabel(imageId, 
				create_when, Path, title, Latitude, Longitude);
		// The _scene_type column must hold comma-separated integers, such as "3,-1", which yields
		// the tag for id 3 plus "NONE". A null value, or an empty or non-numeric entry, throws
		// from split or parseInt.
		for(String scene_id : c.getString(c.getColumnIndex("_scene_type")).split(",")){
	        String type;
	        if (Integer.parseInt(scene_id) == -1) {
	            type = "NONE";
	        } else {
	            type = SceneTag.getSceneType(Integer.parseInt(scene_id));
	        }
	        imageWithLabel.addLabel(type);
	        imageWithLabel.addRemark(type);
		}
		return imageWithLabel;
	}
}
