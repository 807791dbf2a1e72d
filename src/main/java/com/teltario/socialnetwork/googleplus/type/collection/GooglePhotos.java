/*
 * Gathers one album's photo listing: its basic album info, location, print and download
 * permissions, and the photo collection. Each setter stores the value as given. The location and
 * the two permission flags have no getters.
 */
package com.teltario.socialnetwork.googleplus.type.collection;

import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.GeorssWhere;
import com.teltario.socialnetwork.googleplus.type.google.GooglePhoto;

import java.util.Collection;

public class GooglePhotos {
  private AlbumBasicInfo mAlbumBasicInfo;
  private GeorssWhere mGeorssWhere;
  /**
   * Both permission flags stay false until their setters are called.
   */
  private boolean mGphotoAllowPrints;
  private boolean mGphotoAllowDownloads;
  private Collection<GooglePhoto> mPhotos;
  
  public AlbumBasicInfo getAlbumBasicInfo() {
    return mAlbumBasicInfo;
  }
  
  public void setAlbumBasicInfo(AlbumBasicInfo albumBasicInfo) {
    this.mAlbumBasicInfo = albumBasicInfo;
  }

  public void setGeorssWhere(GeorssWhere georssWhere) {
    this.mGeorssWhere = georssWhere;
  }
  
  public void setGphotoAllowPrints(boolean gphotoAllowPrints) {
    this.mGphotoAllowPrints = gphotoAllowPrints;
  }

  public void setGphotoAllowDownloads(boolean gphotoAllowDownloads) {
    this.mGphotoAllowDownloads = gphotoAllowDownloads;
  }

  public Collection<GooglePhoto> getPhotos() {
    return mPhotos;
  }

  public void setPhotos(Collection<GooglePhoto> photos) {
    this.mPhotos = photos;
  }
}
