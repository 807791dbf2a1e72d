/*
 * Holds three static lookup tables keyed by integer message codes, filled once when the class
 * loads. Two of them map the same sixteen app request codes, one to the response code sent back
 * from the cloud side and the other to the code used for the remote request. The third maps both
 * request and response codes to their constant names as strings.
 */
package com.teltario.service.cloudstorage;

import android.util.SparseArray;

public class CommandUtils {
	// app request message -> cloud response message
	public static SparseArray<Integer> sSparseArrayResponse=new SparseArray<Integer>();
	static{
		// The pairs follow no single offset: 8 goes to 104, 26 to 126 and 19 to 103. Codes must
		// therefore be looked up here, not computed. SparseArray.get returns null for any code not
		// listed, such as 9.
		sSparseArrayResponse.put(8, 104);
		sSparseArrayResponse.put(10, 106);
		sSparseArrayResponse.put(11, 107);
		sSparseArrayResponse.put(14, 110);
		sSparseArrayResponse.put(16, 111);
		sSparseArrayResponse.put(17, 112);
		sSparseArrayResponse.put(18, 113);
		sSparseArrayResponse.put(20, 115);
		sSparseArrayResponse.put(24, 119);
		sSparseArrayResponse.put(19, 103);
		sSparseArrayResponse.put(26, 126);
		sSparseArrayResponse.put(28, 127);
		sSparseArrayResponse.put(29, 129);
		sSparseArrayResponse.put(21, 120);
		sSparseArrayResponse.put(22, 121);
		sSparseArrayResponse.put(25, 125);
		
	}
	
	// app request message -> remote request message
	public static SparseArray<Integer> sSparseArrayRemoteRequest=new SparseArray<Integer>();
	static{
		// Some remote codes differ from the app codes (8 becomes 6, 28 becomes 30), while others
		// are equal (24, 26, 21, 22, 25).
		sSparseArrayRemoteRequest.put(8, 6);
		sSparseArrayRemoteRequest.put(10, 8);
		sSparseArrayRemoteRequest.put(11, 9);
		sSparseArrayRemoteRequest.put(14, 12);
		sSparseArrayRemoteRequest.put(16, 14);
		sSparseArrayRemoteRequest.put(17, 15);
		sSparseArrayRemoteRequest.put(18, 16);
		sSparseArrayRemoteRequest.put(20, 18);
		sSparseArrayRemoteRequest.put(24, 24);
		sSparseArrayRemoteRequest.put(19, 17);
		sSparseArrayRemoteRequest.put(26, 26);
		sSparseArrayRemoteRequest.put(28, 30);
		sSparseArrayRemoteRequest.put(29, 31);
		sSparseArrayRemoteRequest.put(21, 21);
		sSparseArrayRemoteRequest.put(22, 22);
		sSparseArrayRemoteRequest.put(25, 25);
		
	}
	
	// message code -> readable message name
	public static SparseArray<String> sSparseArrayCommandType=new SparseArray<String>();
	static{
		sSparseArrayCommandType.put(8, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FOLDER_LIST");
		sSparseArrayCommandType.put(10, "CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_INFO");
		sSparseArrayCommandType.put(11,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_THUMBNAIL");
		sSparseArrayCommandType.put(14,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_COPY_FILE_UPDATE_REMOTE");
		sSparseArrayCommandType.put(16,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CREATE_FOLDER");
		sSparseArrayCommandType.put(17,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_DELETE_FILES");
		sSparseArrayCommandType.put(18,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_RENAME_FILE");
		sSparseArrayCommandType.put(20,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_FILES");
		sSparseArrayCommandType.put(24,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_SEARCH_ALL_MEDIA_FILES");
		// Code 9 has a name here but no entry in either of the other two tables.
		sSparseArrayCommandType.put(9,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_PARENT_FOLDER_LIST");
		sSparseArrayCommandType.put(19,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_STORAGE_USAGE");
		sSparseArrayCommandType.put(26,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_FILE_URI");
		sSparseArrayCommandType.put(28,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_IS_TOKEN_INVALIDATE");
		sSparseArrayCommandType.put(29,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_ALL_ALBUM");
		sSparseArrayCommandType.put(21,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST");
		sSparseArrayCommandType.put(22,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CLOSE_CONNECTION");
		sSparseArrayCommandType.put(25,"CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_CONNECTION_COUNT");
		
		
		
		// Request codes run from 8 to 29 and response codes from 103 to 130. Because the ranges
		// never overlap, a single table can name both.
		sSparseArrayCommandType.put(104,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FOLDER_LIST");
		sSparseArrayCommandType.put(106,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_INFO");
		sSparseArrayCommandType.put(107,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_THUMBNAIL");		
		sSparseArrayCommandType.put(110,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD");		
		sSparseArrayCommandType.put(111,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_CREATE_FOLDER");		
		sSparseArrayCommandType.put(112,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_DELETE_FILES");		
		sSparseArrayCommandType.put(113,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_RENAME_FILE");		
		sSparseArrayCommandType.put(115,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_FILES");	
		sSparseArrayCommandType.put(119,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES");		
		
		// 105 is named here, but nothing in the response table maps to it.
		sSparseArrayCommandType.put(105,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_PARENT_FOLDER_LIST");
		sSparseArrayCommandType.put(103,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_STORAGE_USAGE");
		sSparseArrayCommandType.put(126,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_FILE_URI");
		sSparseArrayCommandType.put(127,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE");
		sSparseArrayCommandType.put(129,"CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_ALL_ALBUM");
		// Codes 108, 109 and 130 also have names only, and no request code above maps to any of
		// them.
		sSparseArrayCommandType.put(108, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_TO_CLOUD");
		sSparseArrayCommandType.put(109, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_COPY_FILE_FROM_CLOUD");
		sSparseArrayCommandType.put(130, "CloudStorageServiceHandlerMsg.MSG_CLOUD_RESPONE_QUERY_UNFINISH_TASK");
	}
}
