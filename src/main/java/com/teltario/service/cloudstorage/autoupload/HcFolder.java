/*
 * Value object naming a destination folder on a device, carrying the owner id along. Equality,
 * hashing and validity use only device id, device name, folder id and folder name; the owner id
 * appears only in its getter and toString. DbManager stores owner id, device id and folder id as
 * the columns that select a folder's rows.
 */
package com.teltario.service.cloudstorage.autoupload;

public class HcFolder {

	private String mOwnerId;
	private String mDeviceId;
	private String mDeviceName;
	private String mFolderId;
	private String mFolderName;
	
	public HcFolder(String ownerId, String deviceId, String deviceName,
			String folderId, String folderName) {
		mOwnerId = ownerId;
		mDeviceId = deviceId;
		mDeviceName = deviceName;
		mFolderId = folderId;
		mFolderName = folderName;
	}
	
	private boolean isValidString(String str){
		// True only for a non-null string of at least one character.
		if(str != null && str.length() > 0){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * An empty or null value in any of the four fields makes the folder invalid; the owner id is
	 * not checked.
	 */
	public boolean isValid(){
		return (isValidString(mDeviceId) && isValidString(mDeviceName)
				&& isValidString(mFolderId) && isValidString(mFolderName));
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getDeviceName() {
		return mDeviceName;
	}
	
	public String getFolderName() {
		return mFolderName;
	}
	
	public String getFolderId() {
		return mFolderId;
	}
	
	/**
	 * Null-safe comparison: two nulls count as equal, and one null against a non-null counts as
	 * unequal.
	 */
	private boolean stringEquals(String s1, String s2){
		if(s1 == null && s2 == null){
			return true;
		}
		if(s1 == null || s2 == null){
			return false;
		}
		return s1.equals(s2);
	}
	
	@Override
	public boolean equals(Object o){
		if(this == o){
			return true;
		}
		if(o == null || !(o instanceof HcFolder)){
			return false;
		}
		HcFolder hcf = (HcFolder) o;
		if(stringEquals(mDeviceId, hcf.mDeviceId)
				&& stringEquals(mDeviceName, hcf.mDeviceName)
				&& stringEquals(mFolderId, hcf.mFolderId)
				&& stringEquals(mFolderName, hcf.mFolderName)){
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		// Hashes the same four fields equals compares, so equal folders get equal hashes; a null
		// field adds 0.
		int result = 17;
		result = 31 * result + (mDeviceId == null ? 0 : mDeviceId.hashCode());
		result = 31 * result + (mDeviceName == null ? 0 : mDeviceName.hashCode());
		result = 31 * result + (mFolderId == null ? 0 : mFolderId.hashCode());
		result = 31 * result + (mFolderName == null ? 0 : mFolderName.hashCode());
		return result;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("OwnerId=").append(mOwnerId).append(" , ");
		sb.append("DeviceId=").append(mDeviceId).append(" , ");
		sb.append("DeviceName=").append(mDeviceName).append(" , ");
		sb.append("FolderId=").append(mFolderId).append(" , ");
		sb.append("FolderName=").append(mFolderName);
		return sb.toString();
	}

	public String getOwnerId() {
		return mOwnerId;
	}
	
}
