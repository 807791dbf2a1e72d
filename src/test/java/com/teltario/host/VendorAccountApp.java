// Stand-in for the vendor account app's part on the device: it holds the account of the vendor login signed in there.
// The code's own vendor sign-in screen (ASUSAccountLoginActivity, the account helper's fallback when no authenticator
// takes the type) keeps the login's tokens in the clouds provider only, while the gallery counts the device's accounts
// of the type. A plain stand-in, a Robolectric shadow that ProgramTestRunner registers: when a sign-in screen hands
// over a signed-in vendor account (setAccountAuthenticatorResult), the account is on the device with the aae and aws
// tokens the sign-in kept, as the vendor app leaves it.
package com.teltario.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AccountAuthenticatorActivity.class)
public class VendorAccountApp extends ShadowActivity {
    static final String TYPE = "com.teltario.account.asusservice";
    private static final String[] TOKEN_TYPES = {"com.teltario.asusservice.aae", "com.teltario.asusservice.aws"};

    @RealObject
    private AccountAuthenticatorActivity mScreen;

    @Implementation
    protected void setAccountAuthenticatorResult(Bundle result) {
        reflector(Screen.class, mScreen).setAccountAuthenticatorResult(result);
        String name = result == null ? null : result.getString(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || !TYPE.equals(result.getString(AccountManager.KEY_ACCOUNT_TYPE))) {
            return;
        }
        Account account = new Account(name, TYPE);
        AccountManager accounts = AccountManager.get(mScreen);
        accounts.addAccountExplicitly(account, null, null);
        for (String tokenType : TOKEN_TYPES) {
            String token = CloudsProvider.getInstance(mScreen).getPrivateToken(name, TYPE, tokenType).authtoken;
            if (token != null) {
                accounts.setAuthToken(account, tokenType, token);
            }
        }
    }

    @ForType(AccountAuthenticatorActivity.class)
    interface Screen {
        @Direct
        void setAccountAuthenticatorResult(Bundle result);
    }
}
