/*
 * Single-method callback that receives a MediaInfo through DoneLoadBitmap.
 */
package com.teltario.microfilm.util;

import com.teltario.microfilm.media.MediaInfo;

public interface LoadControl {
	void DoneLoadBitmap(MediaInfo callbackdata);
}
