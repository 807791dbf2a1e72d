/*
 * Callback receiving decode progress as a fraction of the requested span.
 */
package com.teltario.microfilm.encode;

public interface IProgress {
    void onProgress(float percent);
}
