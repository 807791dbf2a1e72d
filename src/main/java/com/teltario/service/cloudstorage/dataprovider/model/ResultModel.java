/*
 * Static map from integer result codes to short descriptions, e.g. 1 gives success and -1 gives
 * error; get returns null for a code not listed.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class ResultModel {
	
	/**
	 * Codes include negative and four-digit values, which SparseArray takes as plain int keys.
	 */
	public static SparseArray<String> sHashMapResult = new SparseArray<String>();

	static {
		sHashMapResult.put(802, "unknown status from cfs");
		sHashMapResult.put(1, "success");
		sHashMapResult.put(-1, "error");
		sHashMapResult.put(2, "token authentication fail");
		sHashMapResult.put(803, "login canceled");
		sHashMapResult.put(801, "account name is not matching");
		sHashMapResult.put(4, "token is invalidate");
		sHashMapResult.put(8001, "AsusAccountHelper mService is null");
		sHashMapResult.put(8002, "AsusAccountHelper cmd has exception");
		sHashMapResult.put(5, "bad request");
		sHashMapResult.put(6005, "tunnel connection error");
		sHashMapResult.put(206, "io exception");
	}
}
