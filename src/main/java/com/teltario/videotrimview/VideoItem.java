/*
 * Describes a video by path, aspect ratio and duration for the timeline view.
 */
package com.teltario.videotrimview;

public interface VideoItem {
  public String getPath();

  public float getAspectRatio();

  public long getDuration();
}
