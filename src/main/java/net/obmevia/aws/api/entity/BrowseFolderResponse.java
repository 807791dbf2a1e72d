package net.obmevia.aws.api.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a folder: its parent, its raw name, how many entries it holds, and the folders and
 * files of the page.
 */
public class BrowseFolderResponse extends ApiResponse {
	private long _parent;
	private String _rawfoldername;
	private int _totalcount;
	private final List<B_FolderInfo> _folderList = new ArrayList<B_FolderInfo>();
	private final List<B_FileInfo> _fileList = new ArrayList<B_FileInfo>();

	public long getParent() {
		return _parent;
	}

	public void setParent(long parent) {
		_parent = parent;
	}

	public String getRawfoldername() {
		return _rawfoldername;
	}

	public void setRawfoldername(String rawfoldername) {
		_rawfoldername = rawfoldername;
	}

	public int getTotalcount() {
		return _totalcount;
	}

	public void setTotalcount(int totalcount) {
		_totalcount = totalcount;
	}

	public List<B_FolderInfo> getFolderList() {
		return _folderList;
	}

	public List<B_FileInfo> getFileList() {
		return _fileList;
	}
}
