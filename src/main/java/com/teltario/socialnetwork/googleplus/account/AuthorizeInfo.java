/*
 * Holds one account's user id and a GoogleApiClient set up for the Plus API and login scope,
 * building an unconnected client for the account name when none is supplied. getGoogleApiClient
 * turns the client's asynchronous connect into a blocking call. It registers a per-call callback,
 * starts the connection and waits on mConnectMutex until the callback notifies it, either on
 * success or once retries run out. clear() blanks the id, and AccountSet then treats the account
 * as unauthorized.
 */
package com.teltario.socialnetwork.googleplus.account;

import android.content.Context;
import android.os.Bundle;

import com.teltario.socialnetwork.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class AuthorizeInfo {

    private static final String TAG = AuthorizeInfo.class.getSimpleName();
    private GoogleApiClient mGoogleApiClient;
    private String mUserID;
    /**
     * Both the lock and the wait/notify condition shared between getGoogleApiClient and
     * GoogleApiClientCallback.
     */
    private Object mConnectMutex = new Object();
    /**
     * Counts reconnect attempts over the object's whole lifetime. It is only ever decremented, so
     * once five retries are spent, every later failure notifies the waiter at once.
     */
    private int mClientConnectRetryCount = 5;

    AuthorizeInfo (Context context, String name, String id, GoogleApiClient client) {
        mUserID  = id;
        // The client is built but not connected here; connecting happens lazily in
        // getGoogleApiClient.
        GoogleApiClient apiClient = client;
        if (apiClient == null) {
            LogUtils.d(TAG, "Init AuthorizeInfor googleApiClient == null");
            apiClient = new GoogleApiClient.Builder(context,
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int cause) {
                            LogUtils.d(TAG, "GoogleApiClient onConnectionSuspended. cause: " + cause);
                        }
                        @Override
                        public void onConnected(Bundle bundle) {
                            LogUtils.d(TAG, "GoogleApiClient connect.");
                        }
                    },
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            LogUtils.d(TAG, "GoogleApiClient onConnectionFailed.");
                        }
                    })
                    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .setAccountName(name).build();
        }
        mGoogleApiClient = apiClient;
    }

    AuthorizeInfo(Context context, String name, String userID) {
        this(context, name, userID, null);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public AuthorizeInfo build(String name, String userID) {
            return new AuthorizeInfo(context, name, userID);
        }

        public AuthorizeInfo build(String name, String userID, GoogleApiClient client) {
            return new AuthorizeInfo(context, name, userID, client);
        }
    }

    protected GoogleApiClient getGoogleApiClient() {
        // Fast path: an already connected client is returned without registering callbacks or
        // taking the lock.
        if (mGoogleApiClient.isConnected()) {
            return mGoogleApiClient;
        }
        GoogleApiClientCallback callback = new GoogleApiClientCallback();
        mGoogleApiClient.registerConnectionCallbacks(callback);
        mGoogleApiClient.registerConnectionFailedListener(callback);
        // connect() and wait() both run while holding the lock, and the callback needs the same
        // lock to notify. So a notify can't fire between starting the connection and starting to
        // wait.
        synchronized (mConnectMutex) {
            try {
                // Checked again under the lock, since the client may have connected after the
                // unlocked check.
                if (!mGoogleApiClient.isConnected()) {
                    if (!mGoogleApiClient.isConnecting()) {
                        mGoogleApiClient.connect();
                    }
                    LogUtils.d(TAG, "mConnectMutex.wait()");
                    // A single wait with no loop: it returns after a notify from onConnected or
                    // after the final failure, so the connection state is checked again below.
                    mConnectMutex.wait();
                    if (mGoogleApiClient == null) {
                        return null;
                    }
                }
                LogUtils.d(TAG, "mConnectMutex release()");
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag for the caller; execution then falls through to the
                // isConnected check, which yields null if not connected.
                Thread.currentThread().interrupt();
            }
        }
        if (mGoogleApiClient == null) {
            return null;
        }
        // Unregistering stops callbacks from piling up on the shared client across calls.
        mGoogleApiClient.unregisterConnectionCallbacks(callback);
        mGoogleApiClient.unregisterConnectionFailedListener(callback);
        if (mGoogleApiClient.isConnected()) {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                LogUtils.d(TAG, "me : " + Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getAboutMe());
            }
            return mGoogleApiClient;
        } else {
            LogUtils.d(TAG, "Plus client connection failed.");
            return null;
        }
    }

    public String getUserId() {
        return mUserID;
    }

    private class GoogleApiClientCallback
            implements GoogleApiClient.ConnectionCallbacks,
                       GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle bundle) {
            LogUtils.d(TAG, "GoogleApiClientCallback onConnected(bundle)");
            synchronized (mConnectMutex) {
                mConnectMutex.notify();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            LogUtils.d(TAG, "GoogleApiClientCallback onConnectionSuspended cause: " + cause);

        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            LogUtils.d(TAG, "GoogleApiClientCallback onConnectionFailed(ConnectionResult result)");

            // A failure with retries left reconnects without notifying, so the waiter keeps
            // sleeping. With the count at 5, five failures each trigger a reconnect, and the sixth
            // notifies the waiter.
            if (mClientConnectRetryCount > 0) {
                mClientConnectRetryCount --;
                LogUtils.d(TAG, "GoogleApiClient is connecting...");
                mGoogleApiClient.connect();
            } else {
                LogUtils.d(TAG, "GoogleApiClient connection failed");

                synchronized (mConnectMutex) {
                    mConnectMutex.notify();
                }
            }
        }
    }

    /**
     * Sets the id to "" rather than null and leaves the client untouched; AccountSet's
     * isAccountAuthorize checks treat the empty id as unauthorized.
     */
    public void clear() {
        mUserID = "";
    }
}
