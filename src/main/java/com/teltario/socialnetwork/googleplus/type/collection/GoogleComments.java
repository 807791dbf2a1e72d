/*
 * Groups a user's space information with a collection of comments, both fixed at construction and
 * returned as the same references; the no-argument constructor leaves both null.
 */
package com.teltario.socialnetwork.googleplus.type.collection;

import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.google.GoogleComment;

import java.util.Collection;

public class GoogleComments {
  private UserSpaceInfo mUserSpaceInfo;
  private Collection<GoogleComment> mComments;
  
  public GoogleComments() {
  }
  
  public GoogleComments(
      UserSpaceInfo userSpaceInfo, Collection<GoogleComment> comments) {
    this.mUserSpaceInfo = userSpaceInfo;
    this.mComments = comments;
  }

  public UserSpaceInfo getUserSpaceInfo() {
    return mUserSpaceInfo;
  }

  public Collection<GoogleComment> getComments() {
    return mComments;
  }
}
