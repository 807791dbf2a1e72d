// Stand-in for the device's account service in the one call Robolectric's AccountManager can't make
// (getAuthTokenByFeatures, which needs the system service). A plain stand-in, registered by ProgramTestRunner as a
// Robolectric shadow, that answers as the device does: one account of the type: its token (getAuthToken); none, with
// an authenticator for the type: that authenticator's add-account (addAccount); none and no authenticator: the
// AuthenticatorException the device gives for a type nothing authenticates.
package com.teltario.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class DeviceAccounts extends ShadowAccountManager {

    @Resetter
    public static void reset() {
        ShadowAccountManager.reset();
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length == 1) {
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        for (AuthenticatorDescription description : getAuthenticatorTypes()) {
            if (description.type.equals(accountType)) {
                return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
            }
        }
        final Failed future = new Failed(callback, accountType);
        if (callback != null) {
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    future.callback.run(future);
                }
            });
        }
        return future;
    }

    /** The answer for a type that no authenticator on the device takes. */
    private static final class Failed implements AccountManagerFuture<Bundle> {
        final AccountManagerCallback<Bundle> callback;
        private final String accountType;

        Failed(AccountManagerCallback<Bundle> callback, String accountType) {
            this.callback = callback;
            this.accountType = accountType;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            throw new AuthenticatorException("no authenticator for " + accountType);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }
}
