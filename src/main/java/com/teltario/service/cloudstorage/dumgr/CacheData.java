package com.teltario.service.cloudstorage.dumgr;

/**
 * Holds the MD5 and cache path of one cached entry.
 */
public class CacheData {
	//for data
	protected String md5;

	//for path
	protected String cachePath;
}
