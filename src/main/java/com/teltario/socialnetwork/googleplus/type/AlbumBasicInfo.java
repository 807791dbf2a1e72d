/*
 * Holds the summary of one photo album, read from a DOM entry element or filled in through
 * setters. The element constructor pulls gphoto:-prefixed children through
 * Utility.getXmlElementString. It maps the access and album-type strings onto enums and parses
 * four numeric values, using -1 wherever a number cannot be read. The list of buzz album ids is
 * never read from XML and arrives only through its setter.
 */
package com.teltario.socialnetwork.googleplus.type;

import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;
import com.teltario.socialnetwork.googleplus.util.Utility;

import java.util.List;

import org.w3c.dom.Element;

public class AlbumBasicInfo {
  private String mAlbumId = null;
	private List<String> mBuzzAlbumIds = null;
	private String mGphotoLocation = null;
	/**
	 * Defaults to PRIVATE, so an album is treated as restricted unless the XML gives exactly
	 * "public".
	 */
	private Constants.Privacy mGphotoAccess = Constants.Privacy.PRIVATE;

	private String mGphotoUser = null;
	private String mGphotoNickname = null;
	/**
	 * -1 marks a timestamp, byte count or photo count that was absent or not numeric.
	 */
	private long mGphotoTimestamp = -1;
	private long mGphotoBytesUsed = -1;
	private int mGphotoNumPhotos = -1;
	private int mGphotoNumPhotosRemaining = -1;
	private ALBUM_TYPE mAlbumType = null;

	/**
	 * Leaves every field at its initializer, so mAlbumType stays null here rather than NORMAL.
	 */
	public AlbumBasicInfo() {
	}

	public AlbumBasicInfo(Element entryElem) {
		String albumId = Utility.getXmlElementString(entryElem, "gphoto:id");
		mAlbumId = albumId;
		mGphotoLocation = Utility.getXmlElementString(entryElem, "gphoto:location");

		String access = Utility.getXmlElementString(entryElem, "gphoto:access");
		// The comparison is case-sensitive and null-safe: "Public" or a missing tag both give
		// PRIVATE.
		mGphotoAccess = "public".equals(access) ? Constants.Privacy.PUBLIC : Constants.Privacy.PRIVATE;

		mGphotoUser = Utility.getXmlElementString(entryElem, "gphoto:user");
		mGphotoNickname = Utility.getXmlElementString(entryElem, "gphoto:nickname");

		try {
			// Long.valueOf throws NumberFormatException for both null and non-numeric text, so a
			// missing tag and "12a" both end in -1, while "1024" becomes 1024; the three parses
			// below follow the same pattern.
			mGphotoTimestamp = Long.valueOf(Utility.getXmlElementString(entryElem, "gphoto:timestamp"));
		} catch (NumberFormatException e) {
		  mGphotoTimestamp = -1;
		}

		try {
		  mGphotoBytesUsed = Long.valueOf(Utility.getXmlElementString(entryElem, "gphoto:bytesUsed"));
		} catch (NumberFormatException e) {
		  mGphotoBytesUsed = -1;
		}

		try {
		  mGphotoNumPhotos = Integer.valueOf(Utility.getXmlElementString(entryElem, "gphoto:numphotos"));
		} catch (NumberFormatException e) {
		  mGphotoNumPhotos = -1;
		}

		try {
		  mGphotoNumPhotosRemaining = Integer.valueOf(Utility.getXmlElementString(entryElem, "gphoto:numphotosremaining"));
		} catch (NumberFormatException e) {
		  mGphotoNumPhotosRemaining = -1;
		}

		String gphotoAlbumType = Utility.getXmlElementString(
				entryElem, "gphoto:albumType");
		// A missing albumType means an ordinary album, while a present value that matches none of
		// the three known content strings becomes UNKNOW instead.
		if (gphotoAlbumType == null) {
			mAlbumType = ALBUM_TYPE.NORMAL;
		} else if (gphotoAlbumType.equals(ALBUM_TYPE.BUZZ.getContent())) {
			mAlbumType = ALBUM_TYPE.BUZZ;
		} else if (gphotoAlbumType.equals(ALBUM_TYPE.INSTANT_UPLOAD.getContent())) {
			mAlbumType = ALBUM_TYPE.INSTANT_UPLOAD;
		} else if (gphotoAlbumType.equals(ALBUM_TYPE.PROFILE_PHOTOS.getContent())) {
			mAlbumType = ALBUM_TYPE.PROFILE_PHOTOS;
		} else {
			mAlbumType = ALBUM_TYPE.UNKNOW;
		}
	}

  public String getAlbumId() {
    return mAlbumId;
  }


  public void setAlbumId(String albumId) {
    this.mAlbumId = albumId;
  }


  public List<String> getBuzzAlbumIds() {
    return mBuzzAlbumIds;
  }


  public void setBuzzAlbumIds(List<String> buzzAlbumIds) {
    this.mBuzzAlbumIds = buzzAlbumIds;
  }


  public int getGphotoNumPhotos() {
    return mGphotoNumPhotos;
  }


  public void setGphotoNumPhotos(int gphotoNumPhotos) {
    this.mGphotoNumPhotos = gphotoNumPhotos;
  }


  public String getGphotoUser() {
    return mGphotoUser;
  }


  public ALBUM_TYPE getAlbumType() {
    return mAlbumType;
  }


  public void setAlbumType(ALBUM_TYPE albumType) {
    this.mAlbumType = albumType;
  }

}
