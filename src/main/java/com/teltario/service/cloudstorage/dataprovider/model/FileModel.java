/*
 * Flat record of one file's local and cloud ids, name, size, MIME data, URIs and timestamps, plus
 * image location and camera fields and audio album, artist, track and duration fields.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileModel {
	public int id;
	public int folderId;
	public String cloud_id;
	public String folder_cloud_id;
	public String name;
	/**
	 * Size is held as a double rather than a whole byte count.
	 */
	public double size;
	public int mimetype;
	public String mimetype_detail;
	public String verify;
	public long createtime;
	public long lastmodifytime;
	public String thumbnail;
	public String thumbnail_uri;
	public String rawfile_uri;
	public String rawFile;
	public String linkuri;
	public int rawFile_Width;
	public int rawFile_Height;
	public long url_expired_time;
	// meta data of image
	public double location_longitude;
	public double location_latitude;
	public double location_altitude;
	public String camera_make;
	public String camera_model;
	// meta data of audio
	public String album;
	public String fileExt;
	public String artist;
	public String track_name;
	public long duration;
}
