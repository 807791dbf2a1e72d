/*
 * Static lookup from integer message codes to readable names, so code can turn a code into its
 * name, e.g. 10004 gives MSG_APP_REQUEST_ALL.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class DebugModel {

	/**
	 * SparseArray keyed by int avoids boxing; get returns null for a code not listed, such as
	 * 20006 or 20015.
	 */
	public static SparseArray<String> sHashMapMsg = new SparseArray<String>();

	static {
		// Codes 10001 to 10014 are the names starting MSG_APP_REQUEST.
		sHashMapMsg.put(10001, "MSG_APP_REQUEST_IMG");
		sHashMapMsg.put(10002, "MSG_APP_REQUEST_VIDEO");
		sHashMapMsg.put(10003, "MSG_APP_REQUEST_MUSIC");
		sHashMapMsg.put(10004, "MSG_APP_REQUEST_ALL");
		sHashMapMsg.put(10005, "MSG_APP_REQUEST_ACCOUT_ISLOGIN");
		sHashMapMsg.put(10006, "MSG_APP_REQUEST_ACCOUT_LOGIN");
		sHashMapMsg.put(10007, "MSG_APP_REQUEST_HC_GETDEVICELIST");
		sHashMapMsg.put(10008, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FILEID");
		sHashMapMsg.put(10009, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FILEID");
		sHashMapMsg.put(10010, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FILEID");
		sHashMapMsg.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
		sHashMapMsg.put(10012, "MSG_APP_REQUEST_DOWNLOAD_VIDEO_VIA_FOLDERID");
		sHashMapMsg.put(10013, "MSG_APP_REQUEST_DOWNLOAD_MUSIC_VIA_FOLDERID");
		sHashMapMsg.put(10014, "MSG_APP_REQUEST_URI");
		// The 2xxxx codes carry the MSG_CFS_PROVIDER_RESPONE names, and most pair with the request
		// code 10000 lower, e.g. 20008 with 10008.
		sHashMapMsg.put(20001, "MSG_CFS_PROVIDER_RESPONE_IMG");
		sHashMapMsg.put(20002, "MSG_CFS_PROVIDER_RESPONE_VIDEO");
		sHashMapMsg.put(20003, "MSG_CFS_PROVIDER_RESPONE_MUSIC");
		sHashMapMsg.put(20004, "MSG_CFS_PROVIDER_RESPONE_ALL");
		sHashMapMsg.put(20005, "MSG_CFS_PROVIDER_RESPONE_ACCOUT_ISLOGIN");
		sHashMapMsg.put(20007, "MSG_CFS_PROVIDER_RESPONE_HC_GETDEVICELIST");
		sHashMapMsg.put(10011, "MSG_APP_REQUEST_DOWNLOAD_IMG_VIA_FOLDERID");
		sHashMapMsg.put(20008,
				"MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FILEID");
		sHashMapMsg.put(20009,
				"MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FILEID");
		sHashMapMsg.put(20010,
				"MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FILEID");
		sHashMapMsg.put(20011,
				"MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_IMG_VIA_FOLDERID");
		sHashMapMsg.put(20012,
				"MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_VIDEO_VIA_FOLDERID");
		sHashMapMsg.put(20013,
				"MSG_CFS_PROVIDER_RESPONE_DOWNLOAD_MUSIC_VIA_FOLDERID");
		// 20016 is put before 20014; SparseArray keeps its keys sorted, so insertion order does
		// not affect lookups.
		sHashMapMsg.put(20016, "MSG_CFS_PROVIDER_RESPONE_AUCLOUD_FILE_SIZE");
		sHashMapMsg.put(20014, "MSG_CFS_PROVIDER_RESPONE_URI");

		// Small three-digit codes form a separate group of names starting MSG_GET, MSG_THREAD and
		// MSG_CLOUD.
		sHashMapMsg.put(101, "MSG_GET_TOCKEN_FINISHED");
		sHashMapMsg.put(103, "MSG_THREAD_EXIT");

		sHashMapMsg.put(126, "MSG_CLOUD_RESPONE_FILE_URI");
		sHashMapMsg.put(107, "MSG_CLOUD_RESPONE_FILE_THUMBNAIL");
		sHashMapMsg.put(120, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
		sHashMapMsg.put(115, "MSG_CLOUD_RESPONE_SEARCH_FILES");
		sHashMapMsg.put(119, "MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");
	}

}
