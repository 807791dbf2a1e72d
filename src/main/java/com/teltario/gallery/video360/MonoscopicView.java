package com.teltario.gallery.video360;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;

/**
 * The 360° video view of VideoActivity: one mono sphere, steered by touch and the sensors,
 * playing the video that the intent's data names.
 */
public class MonoscopicView extends VrVideoView {
    private static final String TAG = "MonoscopicView";

    private View uiView;
    private int displayRotation;
    private AsyncTask<Uri, Void, Boolean> loadTask;

    public MonoscopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * uiView: the controls that follow playback (may be null); displayRotation: the display's
     * rotation at launch, which the view's orientation is taken from.
     */
    public void initialize(View uiView, int displayRotation) {
        this.uiView = uiView;
        this.displayRotation = displayRotation;
        setEventListener(new VrVideoEventListener() {
            @Override
            public void onLoadSuccess() {
                playVideo();
            }

            @Override
            public void onLoadError(String errorMessage) {
                Log.e(TAG, "Could not load video: " + errorMessage);
            }
        });
    }

    /** Loads the intent's video off the main thread and plays it once loaded. */
    public void loadMedia(Intent intent) {
        final Uri uri = intent.getData();
        if (uri == null) {
            Log.e(TAG, "No video in the intent");
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        final Options options = new Options();
        loadTask = new AsyncTask<Uri, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Uri... uris) {
                try {
                    loadVideo(uris[0], options);
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "Could not open video: " + e);
                    return false;
                }
            }
        }.execute(uri);
    }

    public void onResume() {
        resumeRendering();
    }

    public void onPause() {
        pauseVideo();
        pauseRendering();
    }

    public void release() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        shutdown();
    }
}
