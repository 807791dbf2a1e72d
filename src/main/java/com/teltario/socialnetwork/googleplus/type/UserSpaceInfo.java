/*
 * Holds a user's identity and storage figures read from gphoto: children of a DOM element. Text
 * fields are copied as strings. The quota limit, current usage and per-album photo cap are parsed
 * as numbers and fall back to -1 with an error log when missing or non-numeric. Only the user
 * string is exposed.
 */
package com.teltario.socialnetwork.googleplus.type;

import com.teltario.socialnetwork.googleplus.util.Utility;
import com.teltario.socialnetwork.util.LogUtils;

import org.w3c.dom.Element;

public class UserSpaceInfo {
	private String mGphotoUser = null;
	private String mGphotoNickname = null;
	private String mGphotoThumbnail = null;
	private long mGphotoQuotaLimit = -1;
	private long mGphotoQuotaCurrent = -1;
	private int mGphotoMaxPhotosPerAlbum = -1;

	public UserSpaceInfo() {
	}

	public UserSpaceInfo(Element entryElem) {
		mGphotoUser = Utility.getXmlElementString(entryElem, "gphoto:user");
		mGphotoNickname = Utility.getXmlElementString(entryElem, "gphoto:nickname");
		mGphotoThumbnail = Utility.getXmlElementString(entryElem, "gphoto:thumbnail");

		// Each parse is guarded separately, so one bad value such as "n/a" does not stop the
		// others from being read.
		try {
			mGphotoQuotaLimit = Long.valueOf(Utility.getXmlElementString(entryElem, "gphoto:quotalimit"));
		} catch (NumberFormatException e) {
			mGphotoQuotaLimit = -1;
			LogUtils.e("GooglePlus", "gphoto:quotalimit is invalid.");
		}
		
		try {
			mGphotoQuotaCurrent = Long.valueOf(Utility.getXmlElementString(entryElem, "gphoto:quotacurrent"));
		} catch (NumberFormatException e) {
			mGphotoQuotaCurrent = -1;
			LogUtils.e("GooglePlus", "gphoto:quotacurrent is invalid.");
		}
		
		try {
			mGphotoMaxPhotosPerAlbum = Integer.valueOf(Utility.getXmlElementString(entryElem, "gphoto:maxPhotosPerAlbum"));
		} catch (NumberFormatException e) {
			mGphotoMaxPhotosPerAlbum = -1;
			LogUtils.e("GooglePlus", "gphoto:maxPhotosPerAlbum is invalid.");
		}
	}

	public String getGphotoUser() {
		return mGphotoUser;
	}
}
