// Stand-in for Google Play services' sign-in (GoogleAuthUtil), which needs the Play services app: absent on this
// machine. A plain stand-in, registered by ProgramTestRunner as a Robolectric shadow: getToken answers, for a Google
// account on the device, the auth token that the account's sign-in left in the AccountManager for the asked scope
// (the token type is the scope, e.g. "oauth2: https://www.googleapis.com/auth/drive"); with no such token it throws
// the recoverable error Play services gives when the user has yet to consent, and for an account the device doesn't
// have, the error for a bad account name. clearToken invalidates the token there.
package com.teltario.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class PlayServicesSignIn {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        Account account = null;
        for (Account candidate : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (candidate.name.equals(accountName)) {
                account = candidate;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            // the consent screen of Play services, which nothing on this machine answers
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent().setPackage("com.google.android.gms").putExtra("authAccount", accountName));
        }
        return token;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
