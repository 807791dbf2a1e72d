/*
 * Lightweight folder record whose identity is its cloud_id alone, so hash sets and maps treat two
 * entries with the same cloud id as one folder, whatever their id or hasFile.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class FolderCompareModel {
	public int id;
	public String cloud_id;
	public int hasFile;
	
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

		if (o instanceof FolderCompareModel) {
			FolderCompareModel folder = (FolderCompareModel) o;
			if ((this.cloud_id != null)
					&& (this.cloud_id.equals(folder.cloud_id))) {
				return true;
			}

			if ((this.cloud_id == null) && (folder.cloud_id == null)) {
				return true;
			}
		}

		return false;
	}
}
