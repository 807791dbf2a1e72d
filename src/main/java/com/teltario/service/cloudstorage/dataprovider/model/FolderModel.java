/*
 * Plain record of one folder: id, upperId, cloud id and type, name, cover cloud id, timestamps,
 * hasFile flag and path.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FolderModel {
	public int id;
	public int upperId;
	public String cloud_id;
	public int cloud_type;
	public String name;
	public String cover_cloud_id;
	public long createtime;
	public long lastmodifytime;
	public int hasFile;
	public String path;
	

}
