/*
 * A Glide video decoder that pulls one frame from a file descriptor with MediaMetadataRetriever.
 * It takes either a frame at a set time, scaled to the requested size, or the retriever's default
 * frame, and it releases the retriever when done.
 */
package com.teltario.videotrimview;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.io.FileDescriptor;
import java.io.IOException;

public class CustomVideoBitmapDecoder extends VideoBitmapDecoder {
  static class MediaMetadataRetrieverFactory {
    public MediaMetadataRetriever build() {
      return new MediaMetadataRetriever();
    }
  }

  private MediaMetadataRetrieverFactory factory = new MediaMetadataRetrieverFactory();
  private final long frame;
  private final float aspectRatio;

  public CustomVideoBitmapDecoder(long frame, float aspectRatio) {
    this.frame = frame;
    this.aspectRatio = aspectRatio;
  }

  @Override
  public Bitmap decode(ParcelFileDescriptor resource, BitmapPool bitmapPool, int outWidth, int outHeight, DecodeFormat decodeFormat)
      throws IOException {
    MediaMetadataRetriever mediaMetadataRetriever = factory.build();
    try {
    FileDescriptor fileDescriptor = resource.getFileDescriptor();
    mediaMetadataRetriever.setDataSource(fileDescriptor);
    final int maxSize = Math.max(outWidth, outHeight);
    final Bitmap result;
    // A negative frame selects getFrameAtTime() with no time. Otherwise frame is the time in
    // microseconds, and the nearest sync frame is used.
    if (frame >= 0) {
      // The longer side follows the aspect ratio: for outWidth 200, outHeight 100 and ratio 1.5,
      // maxSize is 200 and the frame is 300x200; ratio 0.5 gives 200x400.
      int scaledWidth = aspectRatio > 1f ? (int)(maxSize*aspectRatio) : maxSize;
      int scaledHeight = !(aspectRatio > 1f) ? (int)(maxSize/aspectRatio) : maxSize;
      result = mediaMetadataRetriever.getScaledFrameAtTime(frame, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
          scaledWidth, scaledHeight);
    } else {
      result = mediaMetadataRetriever.getFrameAtTime();
    }
    resource.close();
    return result;
    } finally {
      mediaMetadataRetriever.release();
    }
  }
}
