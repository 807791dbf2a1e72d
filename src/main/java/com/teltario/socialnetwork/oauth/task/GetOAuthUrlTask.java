/*
 * Fetches the OAuth authorization URL off the main thread through OAuthAPI.getAuthUrl and, on the
 * main thread, reports the Bundle to OAuthListener.onSuccessRequestUrl or the error text to
 * onFail.
 */
package com.teltario.socialnetwork.oauth.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.oauth.OAuthListener;
import com.teltario.socialnetwork.util.LogUtils;

public class GetOAuthUrlTask extends AsyncTask<Void, Integer, Bundle> {
    private static final String TAG = GetOAuthUrlTask.class.getSimpleName();

    private OAuthAPI mOAuthAPI;
    private OAuthListener mListener;

    public GetOAuthUrlTask(OAuthListener listener, OAuthAPI oAuthAPI){
        mListener = listener;
        mOAuthAPI = oAuthAPI;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        Bundle bundle = new Bundle();
        // When getAuthUrl throws, the assignment never happens, so the empty bundle carries only
        // the AUTH_FAIL message.
        try {
            bundle = mOAuthAPI.getAuthUrl();
        } catch (Exception e) {
            bundle.putString("AUTH_FAIL", e.getMessage());
            e.printStackTrace();
        }
        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        LogUtils.d(TAG, "onPostExecute");
        // Success depends only on the AUTH_URL key; a null bundle or one without either key gets
        // the default error text.
        if (result != null &&result.containsKey("AUTH_URL")) {
            mListener.onSuccessRequestUrl(result);
        } else {
            String errorMessage = "getAuthUrl doesn't have fail msg and url either";
            if (result != null && result.containsKey("AUTH_FAIL")) {
                // A null exception message is passed through, so onFail can receive null.
                errorMessage = result.getString("AUTH_FAIL");
            }
            LogUtils.d(TAG, "Error Message = " + errorMessage);
            mListener.onFail(errorMessage);
        }
    }
}
