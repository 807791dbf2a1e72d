/*
 * Collects a photo's EXIF details from exif:-prefixed children of a DOM element. Most values are
 * kept as raw strings, the flash setting as a boolean and the capture time as a long.
 */
package com.teltario.socialnetwork.googleplus.type;

import com.teltario.socialnetwork.googleplus.util.Utility;

import org.w3c.dom.Element;

public class ExifTags {
	private String mDistance;
	private String mExposure;
	private boolean mFlash;
	private String mFocallength;
	private String mFStop;
	private String mImageUniqueID;
	private String mIso;
	private String mMake;
	private String mModel;
	private long mTime = -1;

	public ExifTags() {
	}

	public ExifTags(Element entryElem) {
		mDistance = Utility.getXmlElementString(entryElem, "exif:distance");
		mExposure = Utility.getXmlElementString(entryElem, "exif:exposure");
		String flash = Utility.getXmlElementString(entryElem, "exif:flash");
		// Only the exact string "true" turns flash on; a missing tag, "TRUE" or "1" all give
		// false.
		if (flash != null) {
			mFlash = flash.equals("true") ? true : false;
		} else {
			mFlash = false;
		}
		mFocallength = Utility.getXmlElementString(entryElem, "exif:focallength");
		mFStop = Utility.getXmlElementString(entryElem, "exif:fstop");
		mImageUniqueID = Utility.getXmlElementString(entryElem, "exif:imageUniqueID");
		mIso = Utility.getXmlElementString(entryElem, "exif:iso");
		mMake = Utility.getXmlElementString(entryElem, "exif:make");
		mModel = Utility.getXmlElementString(entryElem, "exif:model");

		// A missing or non-numeric time leaves -1, matching the field's default.
		try {
			mTime = Long.valueOf(Utility.getXmlElementString(entryElem, "exif:time"));
		} catch (NumberFormatException e) {
			mTime = -1;
		}
	}
}
