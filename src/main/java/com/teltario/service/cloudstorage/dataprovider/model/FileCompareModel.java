/*
 * Lightweight file record whose identity is its cloud_id alone, so hash sets and maps treat two
 * entries with the same cloud id as one file, whatever their id, timestamps or folder.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FileCompareModel {
	
	public int id;
	public String cloud_id;
	public long lastmodifytime;
	public String folder_cloud_id;
	
	@Override
	public int hashCode() {
		return (cloud_id == null) ? 0
				: cloud_id.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o instanceof FileCompareModel) {
			FileCompareModel file = (FileCompareModel) o;
			if ((this.cloud_id != null)
					&& (this.cloud_id.equals(file.cloud_id))) {
				return true;
			}

			// Two null cloud ids count as equal, which matches hashCode giving 0 for both.
			if ((this.cloud_id == null) && (file.cloud_id == null)) {
				return true;
			}
		}

		return false;
	}
	
}
