/*
 * Holds the debug flag, read once from system properties at class load, and an enable check that
 * returns true.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.dumgr.AsusSystemProperties;

public class HcConstants {
	
	public static final boolean DBG = AsusSystemProperties.isUserDebug();
	
	public static final boolean isEnable() {

        return true;
    }

}
