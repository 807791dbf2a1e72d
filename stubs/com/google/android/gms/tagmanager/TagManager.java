/*
 * Stand-in for Google Tag Manager of Play services (com.google.android.gms.tagmanager), which no registry serves
 * beside Play services 17. A plain stand-in: there is no tag manager service to publish a container, so each load
 * answers with the app's default container, read from the raw resource the caller names (a JSON object of values).
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Each load reads the raw resource synchronously on the calling thread; a resource that can't be
 * read or parsed yields an empty container with RESULT_INTERNAL_ERROR.
 */
public final class TagManager {
    private static final String TAG = "TagManager";
    private static TagManager sInstance;
    private final Context mContext;

    private TagManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context);
        }
        return sInstance;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return load(containerId, defaultContainerResourceId);
    }

    public PendingResult<ContainerHolder> loadContainerDefaultOnly(String containerId, int defaultContainerResourceId) {
        return load(containerId, defaultContainerResourceId);
    }

    private PendingResult<ContainerHolder> load(String containerId, int resourceId) {
        ContainerHolder holder;
        try (InputStream in = mContext.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            holder = new ContainerHolder(new Container(containerId, new JSONObject(out.toString("UTF-8"))),
                    Status.RESULT_SUCCESS);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "no default container " + containerId + ": " + e);
            holder = new ContainerHolder(new Container(containerId, new JSONObject()), Status.RESULT_INTERNAL_ERROR);
        }
        return new Loaded(holder);
    }

    /** A load that has already ended: callbacks get its result at once. */
    private static final class Loaded extends PendingResult<ContainerHolder> {
        private final ContainerHolder mResult;

        Loaded(ContainerHolder result) {
            mResult = result;
        }

        @Override
        public ContainerHolder await() {
            return mResult;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return mResult;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
            // The callback runs at once, inside this call on the caller's thread, whereas a Play
            // services PendingResult posts it to a looper.
            callback.onResult(mResult);
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            callback.onResult(mResult);
        }
    }
}
