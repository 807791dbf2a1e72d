/*
 * Pairs a user's space information with a collection of albums; both setters store the references
 * as given, and only the albums can be read back.
 */
package com.teltario.socialnetwork.googleplus.type.collection;

import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.google.GoogleAlbum;

import java.util.Collection;

public class GoogleAlbums {
  
  private UserSpaceInfo mUserSpaceInfo = null;
  private Collection<GoogleAlbum> albums;
  
  public void setUserSpaceInfo(UserSpaceInfo userSpaceInfo) {
    this.mUserSpaceInfo = userSpaceInfo;
  }

  public void setAlbums(Collection<GoogleAlbum> albums) {
    this.albums = albums;
  }
  
  public Collection<GoogleAlbum> getAlbums() {
    return albums;
  }
}
