/*
 * Turns a selection of Google Drive items into a flat, depth-first list of everything to copy,
 * with a path for each item and the sum of the file sizes. Folders are recognized by the Drive
 * folder MIME type and walked recursively by listing their children page by page, then fetching
 * each child's metadata. Every listed item costs at least one Drive request.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class GoogleFileUtility {
	
	public static boolean isGoogleDirectory(File f) {
		if (f.getMimeType() == null) {
			return false;
		}
		return "application/vnd.google-apps.folder".equals(f.getMimeType());
	}
	
	public static class ExpandGoogleFilesInfo {
		public ExpandGoogleFilesInfo() {
			files = new ArrayList<CopyFile>();
		}
		ArrayList<CopyFile> files;
		public double totalSize = 0;
	};
	
	public static class CopyFile {
		public CopyFile(String fileId, String path, boolean isDirectory, String downloadUrl) {
			mFileId = fileId;
			mPath = path;
			mIsDirectory = isDirectory;
			mDownloadUrl = downloadUrl;
		}
		public String mPath;
		public String mFileId;
		public boolean mIsDirectory;
		public String mDownloadUrl;
	}
	
	/**
	 * Fetches metadata for each selected id first, one request per item, then expands them from an
	 * empty base path, so top-level entries get paths like /Report.
	 */
	public static ExpandGoogleFilesInfo expandFiles(Drive service, MsgObj.FileObj[] fileObjs) throws Exception {
		ExpandGoogleFilesInfo info = new ExpandGoogleFilesInfo();
		
		ArrayList<File> files = new ArrayList<com.google.api.services.drive.model.File>();
		for (MsgObj.FileObj fileObj : fileObjs) {
			File file = service.files().get(fileObj.getFileId()).execute();
			files.add(file);
		}
		
		return expandFiles(service, files, info, "");
	}
	
	private static ExpandGoogleFilesInfo expandFiles(Drive service, ArrayList<File> files, 
			ExpandGoogleFilesInfo info, String path) throws Exception {
		if (files == null || files.size() <= 0) {
			return info;
		}
		
		for (File file : files) {
			Log.d("Robin", "-- file expand --- " + file.getTitle() + " : " + file.getFileSize());
			// Paths are built by appending titles, so a file b inside folder a becomes /a/b.
			String mPath = path + "/" + file.getTitle();
			String mDownloadUrl = file.getDownloadUrl();
			// Google documents have no download URL; use the first export link instead
			if ( file.getDownloadUrl() == null && file.getExportLinks() != null ) {
				mDownloadUrl = file.getExportLinks().entrySet().iterator().next().getValue();
				Log.d("Robin", "mime : " + file.getExportLinks().entrySet().iterator().next().getKey());
			}
			CopyFile copyFile = new CopyFile(file.getId(), mPath, isGoogleDirectory(file), mDownloadUrl);
			info.files.add(copyFile);
			
			// Folder entries are added before their contents and add nothing to the total; a file
			// with no reported size counts as 0.
			if (!isGoogleDirectory(file)) {
				long filesize = file.getFileSize() == null ? 0 : file.getFileSize();
				info.totalSize += filesize;
			} else {
				ArrayList<File> subFiles = childList(service, file.getId());
				expandFiles(service, subFiles, info, mPath);
			}
		}
		
		return info;
	}
	
	private static ArrayList<File> childList(Drive service, String folderId) throws IOException {
		ArrayList<File> fileArray = new ArrayList<com.google.api.services.drive.model.File>();
		Drive.Children.List request = service.children().list(folderId);
		// Repeats while the response gives a non-empty next-page token; each page's children are
		// fetched one by one by id.
		do {
			ChildList children = request.execute();
			for (ChildReference child : children.getItems()) {
				File file = service.files().get(child.getId()).execute();
				fileArray.add(file);
			}
			request.setPageToken(children.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return fileArray;
	}
}
