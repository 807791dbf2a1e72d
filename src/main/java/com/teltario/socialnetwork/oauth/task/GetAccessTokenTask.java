/*
 * Runs the OAuth token exchange off the main thread: doInBackground passes the callback Uri to
 * OAuthAPI.getTokenAndVerifier, and onPostExecute, on the main thread, routes the resulting Bundle
 * to OAuthListener.onSuccessGetAccessToken or to onFail.
 */
package com.teltario.socialnetwork.oauth.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.oauth.OAuthListener;
import com.teltario.socialnetwork.util.LogUtils;

public class GetAccessTokenTask extends AsyncTask<Uri, Integer, Bundle> {

    private static final String TAG = GetAccessTokenTask.class.getSimpleName();

    private OAuthListener mListener;
    private OAuthAPI mOAuthAPI;

    public GetAccessTokenTask(OAuthListener listener, OAuthAPI oAuthAPI) {
        mListener = listener;
        mOAuthAPI = oAuthAPI;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Reads only params[0], so execute must be given at least one Uri.
     */
    @Override
    protected Bundle doInBackground(Uri... params) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "Do get verifier token by uri(" + params[0]+")");
        } else {
            LogUtils.d(TAG, "Do get verifier token by uri.");
        }
        Bundle bundle = new Bundle();
        // If the call throws, bundle is still the fresh empty one, so the failure message becomes
        // its only entry.
        try {
            bundle = mOAuthAPI.getTokenAndVerifier(params[0]);
        } catch (Exception e) {
           bundle.putString("AUTH_FAIL", e.getMessage());
           e.printStackTrace();
        }
        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        LogUtils.d(TAG, "onPostExecute()");
        // Success depends solely on the access-token key; a null result, for example from
        // getTokenAndVerifier returning null, takes the failure path with the default message.
        if (result != null && result.containsKey("com.teltario.socialnetwork.data.ACCESS_TOKEN")) {
            mListener.onSuccessGetAccessToken(result);
        } else {
            String message = "Get access token Fail";
            if (result != null && result.containsKey("AUTH_FAIL")) {
                // A null exception message is stored as it is, so onFail can receive null.
                message = result.getString("AUTH_FAIL");
            }
            LogUtils.d(TAG, "Error Message = " + message);
            mListener.onFail(message);
        }
    }
}
