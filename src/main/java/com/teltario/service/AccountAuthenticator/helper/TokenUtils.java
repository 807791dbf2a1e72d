/*
 * Brokers auth-token requests from remote callers between the Android AccountManager, a local
 * CloudsProvider token store and helper activities. A caller first registers its
 * IAsusAccountCallback; its hashCode then travels as "key_callback_id" in the Bundles and Intents
 * that each flow builds, and feedBack uses that id to find the callback, deliver the result as a
 * string map and unregister it. Account types with an installed authenticator go through
 * AccountManager, while other types are read from and written to CloudsProvider. When a flow needs
 * the user, it starts a helper activity. The *ByFakeActivity methods then run AccountManager
 * against that activity's HelperActivityCallbackItem, and releaseHelperActivity finishes the
 * activity and drops the item. The instance is a singleton whose context and AccountManager are
 * rebound on each getInstance call.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.client.AWSLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TokenUtils {
    private static String TAG = "TokenUtils.java";
    /**
     * Pending helper-activity items, added by addHelperActivityRefCount and removed by
     * releaseHelperActivity or cleared by cancelPreviousToken; only synchronized methods touch it.
     */
    private List<HelperActivityCallbackItem> mHelperActivityCallbackItems = new ArrayList<HelperActivityCallbackItem>();
    /**
     * Static and replaced on every getInstance call, so all later work uses the context passed
     * most recently.
     */
    private static Context mContext;
    private CloudsProvider mCloudsProvider;
    private static AccountManager mAccountManager;
    private static TokenUtils tokenUtilInstance;
    /**
     * Remote callbacks registered with their own hashCode as cookie; cleanCallbacks sets this to
     * null and initParams or registerCallBack recreate it.
     */
    private RemoteCallbackList<IAsusAccountCallback> mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();

    private TokenUtils() {

    }

    /**
     * Creates the instance lazily, then calls initParams on each call, so the stored context,
     * AccountManager and CloudsProvider always follow the latest caller's context.
     */
    public static TokenUtils getInstance(Context context) {
        if (tokenUtilInstance == null) {
            tokenUtilInstance = new TokenUtils();
        }
        tokenUtilInstance.initParams(context);
        return tokenUtilInstance;
    }

    /**
     * Recreating the callback list here restores it after cleanCallbacks has nulled it.
     */
    private void initParams(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        if (mRemoteCallbackList == null) {
            mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
        }
        mCloudsProvider = CloudsProvider.getInstance(mContext);
    }

    /**
     * The hashCode registered here is the only key getCallbackByHashCode matches on, so a result
     * can reach this callback only while it stays registered.
     */
    public synchronized void registerCallBack(IAsusAccountCallback callback) {
        if (mRemoteCallbackList == null) {
            mRemoteCallbackList = new RemoteCallbackList<IAsusAccountCallback>();
        }
        mRemoteCallbackList.register(callback, callback.hashCode());
    }

    public synchronized void unRegisterCallback(IAsusAccountCallback callback) {
        mRemoteCallbackList.unregister(callback);
    }

    /**
     * Tracked items are what cancelPreviousToken later cancels and finishes.
     */
    public synchronized void addHelperActivityRefCount(HelperActivityCallbackItem callbackItem) {
        mHelperActivityCallbackItems.add(callbackItem);
    }

    /**
     * HelperActivityCallbackItem does not override equals in the code shown, so the match is by
     * identity. A matching item has its activity finished if it is still alive, and is then
     * removed from the list.
     */
    public synchronized void releaseHelperActivity(HelperActivityCallbackItem callbackItem) {
        Iterator<HelperActivityCallbackItem> iterator = mHelperActivityCallbackItems.iterator();
        while (iterator.hasNext()) {
            HelperActivityCallbackItem item = iterator.next();
            if (item.equals(callbackItem)) {
                // Activity.isDestroyed exists only from API 17, so older releases fall back to
                // isFinishing.
                boolean destroyedOrFinishing = (Build.VERSION.SDK_INT >= 17) ? item.activity.isDestroyed() : item.activity.isFinishing();
                if (item.activity != null && !destroyedOrFinishing) {
                    item.activity.finish();
                }
                // The loop breaks straight after removing through the list, so the iterator is
                // never advanced again after the change.
                mHelperActivityCallbackItems.remove(item);
                break;
            }
        }
    }

    /**
     * requestId is set only in addNewAccountByFakeActivity, equal to callbackId, just before
     * startActivityForResult, so this matches the request code used there; it returns null when no
     * item matches.
     */
    public synchronized HelperActivityCallbackItem findHelperCallbackItemById(int id) {
        Iterator<HelperActivityCallbackItem> iterator = mHelperActivityCallbackItems.iterator();
        HelperActivityCallbackItem itemCallback = null;
        while (iterator.hasNext()) {
            HelperActivityCallbackItem item = iterator.next();
            if (item.requestId == id) {
                itemCallback = item;
                break;
            }
        }
        return itemCallback;
    }

    /**
     * kill unregisters every callback. Until the list is recreated, getCallbackByHashCode finds
     * nothing, so feedBack drops results.
     */
    public synchronized void cleanCallbacks() {
        mRemoteCallbackList.kill();
        mRemoteCallbackList = null;
    }

    /**
     * A null name makes getAvailableAccount pick the first account of the type.
     */
    public void getAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) {
        getAuthTokenByName(null, accountType, authTokenType, callback);
    }

    /**
     * Results are only ever delivered to the callback, so a null callback means nothing is done.
     * Without a matching account a login flow starts; otherwise the token is fetched with empty
     * options, so REFRESH reads as false.
     */
    public void getAuthTokenByName(String accountName, String accountType, String authTokenType, IAsusAccountCallback callback) {
        if (callback == null)
            return;

        Account account = getAvailableAccount(accountName, accountType, authTokenType);
        if (account == null) {
            addNewAccount(accountType, authTokenType, callback);
        } else {
            getExistingAccountAuthToken(account, authTokenType, new Bundle(), callback);
        }
    }

    /**
     * No callback is passed, so the refetch inside the private overload returns at once and only
     * the invalidation itself has effect.
     */
    public void invalidateAuthToken(String accountType, String authTokenType) {
        Account account = getAvailableAccount(null, accountType, authTokenType);
        if (account != null) {
            invalidateAuthToken(account, authTokenType, null);
        }
    }

    /**
     * Sets REFRESH for the refetch. For the "com.dropbox.android.account" type, REFRESH sends
     * getExistingAccountAuthToken straight to a new login instead of invalidating anything.
     */
    private void invalidateAuthToken(final Account account, final String authTokenType, final IAsusAccountCallback callback) {
        final Bundle options = new Bundle();
        options.putBoolean("REFRESH", true);
        if (account.type.equals("com.dropbox.android.account")) {
            getExistingAccountAuthToken(account, authTokenType, options, callback);
        } else {
            // With no activity and no callback this only returns a future; the blocking getResult
            // runs on a separate thread, since AccountManager rejects blocking calls on the main
            // thread.
            final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account, authTokenType, null, null, null, null);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The current token is read first so that exactly that value can be passed
                        // to invalidateAuthToken. Any failure is only printed, and the callback
                        // then receives nothing.
                        Bundle bnd = future.getResult();
                        String authTokenString = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                        mAccountManager.invalidateAuthToken(account.type, authTokenString);
                        getExistingAccountAuthToken(account, authTokenType, options, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    private void addNewAccount(String accountType, String authTokenType, IAsusAccountCallback callback) {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        options.putString("authenticator_types", authTokenType);
        // "com.google" gets the "token_action_login_mutil" command; every other type gets
        // "token_action_login".
        final String command = accountType.equals("com.google") ? "token_action_login_mutil" : "token_action_login";
        options.putString("TOKEN_ACTION_COMMAND", command);
        // The helper activity carries this id in its extras so its result can later be routed back
        // through feedBack.
        options.putInt("key_callback_id", callback.hashCode());
        Intent intent = new Intent();
        String pkgName = mContext.getPackageName();
        // Dropbox logins go to DbxLoginActivity; all other types go to TokenHelperActivity.
        if (accountType.equals("com.dropbox.android.account")) {
            intent.setClassName(pkgName, "com.teltario.service.DropboxAuthenticator.DbxLoginActivity");
        } else {
            intent.setClassName(pkgName, "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
        }

        intent.putExtras(options);
        startFakeActivity(intent, accountType);
    }

    /**
     * For the "com.dropbox.android.account" type, the token comes from SharedPreferences. For
     * other types, AccountManager.getAuthToken is used, with notifyAuthFailure false so any needed
     * user step comes back as KEY_INTENT. Each outcome ends in feedBack, except when the intent
     * goes to handleUserIntervention.
     */
    private void getExistingAccountAuthToken(final Account account, final String authTokenType, Bundle options, final IAsusAccountCallback callback) {
        if (callback == null)
            return;
        // Bundle.getBoolean returns the default false when the key is absent, as with the empty
        // Bundle from getAuthTokenByName.
        final Boolean refresh = options.getBoolean("REFRESH", false);
        if (account.type.equals("com.dropbox.android.account")) {
            if (refresh) {
                addNewAccount("com.dropbox.android.account", null, callback);
            } else {
                SharedPreferences mPrefs = mContext.getSharedPreferences("MyPrefsFile", 0);
                String dropbox_account = mPrefs.getString("dropbox_account", "");
                String dropbox_token = mPrefs.getString("dropbox_token", "");
                // A stored token is used only when it is non-empty and stored for this account:
                // saved account "a@x" with token "t1" and account.name "a@x" feeds back "t1",
                // while account.name "b@x" or an empty token starts a new login.
                if (dropbox_token != null && dropbox_token.length() > 0 && dropbox_account != null && dropbox_account.equals(account.name)) {
                    Bundle b = new Bundle();
                    b.putString("authAccount", account.name);
                    b.putString("accountType", account.type);
                    b.putString(AccountManager.KEY_AUTHTOKEN, dropbox_token);
                    b.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                    b.putString("authenticator_types", authTokenType);
                    b.putInt("key_callback_id", callback.hashCode());
                    feedBack(b);
                } else {
                    addNewAccount("com.dropbox.android.account", null, callback);
                }
            }
        } else {
            try {
                // A null handler makes AccountManager run this callback on the main thread.
                mAccountManager.getAuthToken(account, authTokenType, options, false, new AccountManagerCallback<Bundle>() {
                    // Set when the result is handed to user intervention; the feedBack below is
                    // then skipped, so the callback is not answered twice.
                    boolean handled = false;

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle data = new Bundle();
                        try {
                            data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                            data.putString("authenticator_types", authTokenType);
                            data.putInt("key_callback_id", callback.hashCode());
                            Bundle bnd = future.getResult();
                            // KEY_INTENT in the result means the authenticator wants user
                            // interaction before it can return a token.
                            final Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                            if (intent == null) {
                                data.putAll(bnd);
                            } else if (isAuthenticatorIntent(intent, account.type)) {
                                handled = true;
                                handleUserIntervention(intent, account, authTokenType, refresh, callback);
                            } else {
                                data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            }
                        } catch (AuthenticatorException e) {
                            CloudsProvider.AuthTokenItem authItem = mCloudsProvider
                                    .getPrivateToken(account.name, account.type, authTokenType);
                            if (authItem.authtoken == null) {
                                data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            } else {
                                data.putString(AccountManager.KEY_AUTHTOKEN, authTokenType);
                                data.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                                data.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                                data.putString(AccountManager.KEY_AUTHTOKEN, authItem.authtoken);
                            }
                        } catch (Exception e) {
                            data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            Log.e(TAG, e.toString());
                        }
                        if (!handled) {
                            feedBack(data);
                        }
                    }
                }, null);
            } catch (IllegalArgumentException e) {
                Bundle data = new Bundle();
                data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                data.putString("authenticator_types", authTokenType);
                data.putInt("key_callback_id", callback.hashCode());
                CloudsProvider.AuthTokenItem authItem = mCloudsProvider.getPrivateToken(account.name, account.type, authTokenType);
                if (authItem.authtoken == null) {
                    data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    data.putString(AccountManager.KEY_AUTHTOKEN, authTokenType);
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    data.putString(AccountManager.KEY_AUTHTOKEN, authItem.authtoken);
                }
                feedBack(data);
            }
        }
    }

    /**
     * Returns true only when the intent resolves to an activity whose package has the same
     * signature as the package of the authenticator registered for the account type. It returns
     * false if no authenticator exists for the type or the intent resolves to nothing.
     */
    private boolean isAuthenticatorIntent(Intent intent, String accountType) {
        String authenticatorPackage = null;
        for (AuthenticatorDescription description : mAccountManager.getAuthenticatorTypes()) {
            if (description.type.equals(accountType)) {
                authenticatorPackage = description.packageName;
                break;
            }
        }
        if (authenticatorPackage == null) {
            return false;
        }
        PackageManager pm = mContext.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return false;
        }
        return pm.checkSignatures(authenticatorPackage, info.activityInfo.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Packs the authenticator's intent, account, token type, REFRESH flag and callback id into the
     * extras of TokenHelperActivity and starts it.
     */
    private void handleUserIntervention(Intent intent, Account account, String authTokenType, Boolean refresh, IAsusAccountCallback callback) {
        Bundle data = new Bundle();
        data.putParcelable(AccountManager.KEY_INTENT, intent);
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        data.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        data.putString("authenticator_types", authTokenType);
        data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        data.putBoolean("REFRESH", refresh);
        data.putInt("key_callback_id", callback.hashCode());
        Intent helperIntent = new Intent();
        helperIntent.setClassName(mContext.getPackageName(), "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");

        helperIntent.putExtras(data);
        startFakeActivity(helperIntent, account.type);
    }

    /**
     * With no account the user logs in. For "com.google" with an existing account,
     * TokenHelperActivity is still started with the "token_action_login_mutil" command; other
     * types fetch a token for their first account.
     */
    public void login(String accountType, String authTokenType, IAsusAccountCallback callback) {
        if (!hasAccount(accountType)) {
            addNewAccount(accountType, authTokenType, callback);
        } else {
            Bundle options = new Bundle();
            options.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            options.putString("authenticator_types", authTokenType);
            options.putInt("key_callback_id", callback.hashCode());
            if (accountType.equals("com.google")) {
                options.putString("TOKEN_ACTION_COMMAND", "token_action_login_mutil");
                Intent intent = new Intent();
                intent.setClassName(mContext.getPackageName(), "com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity");
                intent.putExtras(options);
                startFakeActivity(intent, accountType);
            } else {
                getAuthToken(accountType, authTokenType, callback);
            }
        }
    }

    /**
     * Delegates entirely to CloudsProvider.logout.
     */
    public void logout(String accountType, String authTokenType) {
        mCloudsProvider.logout(accountType, authTokenType);
    }

    public void refreshAuthToken(String accountType, String authTokenType, IAsusAccountCallback callback) {
        refreshAuthTokenByName(null, accountType, authTokenType, callback);
    }

    /**
     * Only "com.teltario.account.asusservice" with an existing account takes the re-login path
     * below. Every other case, including a missing account, falls through to getAuthTokenByName,
     * which starts a login when no account exists.
     */
    public void refreshAuthTokenByName(final String accountName, final String accountType, final String authTokenType,
            final IAsusAccountCallback callback) {
        final Account account = getAvailableAccount(accountName, accountType, authTokenType);
        if (account != null && accountType.equals("com.teltario.account.asusservice")) {
            // doInBackground runs the peek, both logins and the store updates off the main thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    boolean hasAuthenticator = false;
                    String peekToken = null;
                    // With an installed authenticator the stored "com.teltario.asusservice.aws"
                    // token comes from AccountManager.peekAuthToken; without one it comes from
                    // CloudsProvider.
                    if (hasAuthenticator("com.teltario.account.asusservice")) {
                        hasAuthenticator = true;
                        peekToken = AccountManager.get(mContext).peekAuthToken(account, "com.teltario.asusservice.aws");
                    } else {
                        peekToken = mCloudsProvider.getPrivateToken(accountName, accountType, "com.teltario.asusservice.aws").authtoken;
                    }
                    // The stored "com.teltario.asusservice.aws" token is parsed by AWSJsonToken, and
                    // its password field is decrypted with AESEncryptor. A missing token gives the
                    // caller a cancel result.
                    if (peekToken == null) {
                        feedBackCancel(authTokenType, callback);
                        return null;
                    }
                    String peek_pass = new AESEncryptor(mContext).decryption(AWSJsonToken.getToken(peekToken)
                            .get(AWSJsonToken.PASSWORD).toString());
                    // Both logins run on each refresh. authTokenType picks which response is
                    // passed on: "com.teltario.asusservice.aws" selects the AWSLogin result, and
                    // any other type selects the AAEAuthenticator result.
                    AAEAuthenticator clientAAE = new AAEAuthenticator(mContext);
                    Bundle responseAAE = clientAAE.AAEAuthentication(account.name, peek_pass, 1);
                    AWSLogin login = new AWSLogin(mContext);
                    Bundle responseAWS = login.authenticate(account.name, peek_pass);
                    Bundle response = authTokenType.equals("com.teltario.asusservice.aws") ? responseAWS : responseAAE;
                    // A null selected response, for example a failed AWSLogin when the AWS type
                    // was requested, ends the refresh with a cancel result.
                    if (response == null) {
                        feedBackCancel(authTokenType, callback);
                        return null;
                    }
                    // REFRESH is set in the chosen response, which then serves as the options
                    // Bundle for getExistingAccountAuthToken.
                    response.putBoolean("REFRESH", true);
                    // Without an authenticator, CloudsProvider is the only store, so both new
                    // tokens are written there; a failed login writes null for its type.
                    if (!hasAuthenticator) {
                        String result_AAE_Token = responseAAE == null ? null : responseAAE.getString("com.teltario.asusservice.aae", null);
                        String result_AWS_Token = responseAWS == null ? null : responseAWS.getString("com.teltario.asusservice.aws", null);
                        CloudsProvider.getInstance(mContext).insertToken(account, "com.teltario.asusservice.aae", result_AAE_Token);
                        CloudsProvider.getInstance(mContext).insertToken(account, "com.teltario.asusservice.aws", result_AWS_Token);
                    }
                    getExistingAccountAuthToken(account, authTokenType, response, callback);
                    return null;
                }
            }.execute();
        } else {
            getAuthTokenByName(accountName, accountType, authTokenType, callback);
        }
    }

    /**
     * Builds the same base keys as a normal token result plus the cancel marker, so the caller
     * receives one uniform shape.
     */
    private void feedBackCancel(String authTokenType, IAsusAccountCallback callback) {
        if (callback == null)
            return;
        Bundle data = new Bundle();
        data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        data.putString("authenticator_types", authTokenType);
        data.putInt("key_callback_id", callback.hashCode());
        data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
        feedBack(data);
    }

    /**
     * Authenticator-backed types count as present when AccountManager lists any account of the
     * type; other types count as present when CloudsProvider holds a token for the type.
     */
    public boolean hasAccount(String accountType) {
        boolean result = false;
        if (hasAuthenticator(accountType)) {
            Account[] accounts = mAccountManager.getAccountsByType(accountType);
            if (accounts.length != 0) {
                result = true;
            }
        } else {
            CloudsProvider.AuthTokenItem privateToken = mCloudsProvider.getPrivateToken(null, accountType, null);
            if (privateToken.authtoken != null) {
                result = true;
            }

        }
        return result;
    }

    /**
     * Compares the account type with every authenticator type registered on the device.
     */
    public boolean hasAuthenticator(String accountType) {
        AuthenticatorDescription[] descriptions = mAccountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription description : descriptions) {
            if (description.type.equals(accountType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing "key_callback_id" reads as 0. Entries with null values are dropped, and the rest
     * are converted with toString, so a Parcelable intent reaches the caller only as text. After a
     * successful delivery the callback is unregistered, so each callback gets one result; on
     * RemoteException it stays registered.
     */
    synchronized public void feedBack(Bundle bnd) {
        int callbackId = bnd.getInt("key_callback_id");
        IAsusAccountCallback mTokenCallback = getCallbackByHashCode(callbackId);
        if (mTokenCallback != null) {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : bnd.keySet()) {
                if (bnd.get(key) != null) {
                    map.put(key, bnd.get(key).toString());
                }
            }
            try {
                mTokenCallback.onTokenResult(map);
                unRegisterCallback(mTokenCallback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Walks the broadcast snapshot from the last index down and returns the first callback whose
     * hashCode equals the id, or null. finishBroadcast always closes the broadcast opened by
     * beginBroadcast before returning.
     */
    synchronized private IAsusAccountCallback getCallbackByHashCode(int callbackHashCode) {
        IAsusAccountCallback tokenCallback = null;
        if (mRemoteCallbackList != null) {
            int count = mRemoteCallbackList.beginBroadcast() - 1;
            if (Build.VERSION.SDK_INT >= 17) {
                count = mRemoteCallbackList.getRegisteredCallbackCount() - 1;
            }
            while (count >= 0) {
                IAsusAccountCallback currentCallback = mRemoteCallbackList.getBroadcastItem(count);
                if (currentCallback.hashCode() == callbackHashCode) {
                    tokenCallback = currentCallback;
                    break;
                }
                count--;
            }
            mRemoteCallbackList.finishBroadcast();
        }
        return tokenCallback;
    }

    /**
     * With an authenticator: given accounts [a, b], name "b" returns b, name "c" returns null and
     * a null name returns a. Without an authenticator, an Account is built from the name and type
     * stored with the CloudsProvider token, and is null when no token exists.
     */
    private Account getAvailableAccount(String accountName, String accountType, String authTokenType) {
        Account account = null;
        if (hasAuthenticator(accountType)) {
            Account[] accounts = mAccountManager.getAccountsByType(accountType);
            if (accounts.length > 0) {
                if (accountName != null) {
                    for (int i = 0; i < accounts.length; i++) {
                        Account currentAccount = accounts[i];
                        if (currentAccount.name.equals(accountName)) {
                            account = currentAccount;
                            break;
                        }
                    }
                } else {
                    account = accounts[0];
                }
            }
        } else {
            CloudsProvider.AuthTokenItem privateToken = CloudsProvider.getInstance(mContext).getPrivateToken(accountName, accountType,
                    authTokenType);
            if (privateToken.authtoken != null) {
                account = new Account(privateToken.account_name, privateToken.account_type);
            }
        }
        return account;
    }

    /**
     * Each pending item gets a cancel result carrying its own command, token type and callback id,
     * and then its activity is finished. feedBack does not touch the list, so the list is cleared
     * only after the loop ends.
     */
    synchronized public void cancelPreviousToken() {
        Iterator<HelperActivityCallbackItem> iterator = mHelperActivityCallbackItems.iterator();
        while (iterator.hasNext()) {
            HelperActivityCallbackItem item = iterator.next();
            Bundle data = new Bundle();
            data.putString("TOKEN_ACTION_COMMAND", item.command);
            data.putString("authenticator_types", item.authTokenType);
            data.putInt("key_callback_id", item.callbackId);
            data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            feedBack(data);
            boolean destroyedOrFinishing = (Build.VERSION.SDK_INT >= 17) ? item.activity.isDestroyed() : item.activity.isFinishing();
            if (item.activity != null && !destroyedOrFinishing) {
                item.activity.finish();
            }
        }
        mHelperActivityCallbackItems.clear();
    }

    /**
     * Passing the helper activity lets AccountManager show its own account selection or login UI.
     * On success the result is forwarded with "key_fresh_token" set. On an authenticator error the
     * activity mapped to the account type in AsusAccountHelper.sAccountTypeAuthenticator is
     * started for a result, and the method returns without feedBack or release, so the item stays
     * pending until that result is handled.
     */
    public void addNewAccountByFakeActivity(final HelperActivityCallbackItem item) {
        mAccountManager.getAuthTokenByFeatures(item.accountType, item.authTokenType, null, item.activity, null, null,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle data = new Bundle();
                        data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
                        data.putString("authenticator_types", item.authTokenType);
                        data.putInt("key_callback_id", item.callbackId);
                        try {
                            Bundle bnd = future.getResult();
                            bnd.putBoolean("key_fresh_token", true);
                            data.putAll(bnd);
                        } catch (AuthenticatorException e) {
                            String pkgName = item.activity.getPackageName();
                            String authenticator_name = AsusAccountHelper.sAccountTypeAuthenticator.get(item.accountType);
                            Intent intent = new Intent().setClassName(pkgName, authenticator_name);
                            intent.putExtra("authTokenLabelKey", item.authTokenType);
                            // requestId doubles as the request code, which is how
                            // findHelperCallbackItemById finds this item again.
                            item.requestId = item.callbackId;
                            item.activity.startActivityForResult(intent, item.requestId);
                            return;
                        } catch (Exception e) {
                            data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            Log.e(TAG, e.toString());
                        }
                        feedBack(data);
                        releaseHelperActivity(item);
                    }
                }, null);
    }

    /**
     * A result without a token but with an account name is passed to getAuthTokenByName under the
     * callback found by id; that call answers the callback itself, so isFeedBack stays false and
     * the answer is not repeated here. If the callback is no longer registered, getAuthTokenByName
     * returns at once. The item is released in every path.
     */
    public void addMutilAccountByFakeActivity(final HelperActivityCallbackItem item) {
        mAccountManager.addAccount(item.accountType, item.authTokenType, null, null, item.activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle data = new Bundle();
                Boolean isFeedBack = true;
                data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
                data.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
                data.putString("authenticator_types", item.authTokenType);
                data.putInt("key_callback_id", item.callbackId);
                try {
                    Bundle bnd = future.getResult();
                    if (bnd.getString(AccountManager.KEY_AUTHTOKEN) == null || bnd.getString(AccountManager.KEY_AUTHTOKEN).length() <= 0) {
                        String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null && accountName.length() > 0) {
                            IAsusAccountCallback callback = getCallbackByHashCode(item.callbackId);
                            getAuthTokenByName(accountName, item.accountType, item.authTokenType, callback);
                            isFeedBack = false;
                        } else {
                            data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                        }
                    } else {
                        data.putAll(bnd);
                    }
                } catch (Exception e) {
                    data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                    Log.e(TAG, e.toString());
                }
                if (isFeedBack) {
                    feedBack(data);
                }
                releaseHelperActivity(item);
            }
        }, null);
    }

    /**
     * With no matching account the caller is cancelled and the item released at once. When the
     * result holds KEY_INTENT, only the base keys are fed back. On an authenticator error or
     * IllegalArgumentException, the extras of item.data are used as the result when present;
     * otherwise the result is a cancel.
     */
    public void getAuthTokenByFakeActivity(final HelperActivityCallbackItem item) {
        Account account = getAvailableAccount(item.accountName, item.accountType, item.authTokenType);
        final Bundle options = new Bundle();
        final Bundle data = new Bundle();
        data.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, item.accountType);
        data.putString("authenticator_types", item.authTokenType);
        data.putString(AccountManager.KEY_ACCOUNT_NAME, item.accountName);
        data.putInt("key_callback_id", item.callbackId);
        if (account == null) {
            data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            feedBack(data);
            releaseHelperActivity(item);
        } else {
            Boolean handled = false;
            try {
                mAccountManager.getAuthToken(account, item.authTokenType, options, false, new AccountManagerCallback<Bundle>() {
                    boolean handled = false;

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bnd = future.getResult();
                            final Intent intent = (Intent) bnd.getParcelable(AccountManager.KEY_INTENT);
                            if (intent == null) {
                                data.putAll(bnd);
                            }
                        } catch (AuthenticatorException e) {
                            if (item.data == null) {
                                data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            } else {
                                Bundle extras = item.data.getExtras();
                                data.putAll(extras);
                            }
                        } catch (Exception e) {
                            data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                            Log.e(TAG, e.toString());
                        }
                        if (!handled) {
                            feedBack(data);
                            releaseHelperActivity(item);
                        }
                    }
                }, null);
            } catch (IllegalArgumentException e) {
                if (item.data == null) {
                    data.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                } else {
                    Bundle extras = item.data.getExtras();
                    data.putAll(extras);
                }
                if (!handled) {
                    feedBack(data);
                    releaseHelperActivity(item);
                }
            }
        }
    }

    /**
     * State for one helper-activity flow: the activity that hosts the AccountManager UI, the
     * request details, and callbackId, which feedBack uses to find the remote callback. requestId
     * is the startActivityForResult request code, and data is an Intent whose extras serve as a
     * fallback result.
     */
    public static class HelperActivityCallbackItem {

        public Activity activity;
        public String accountType;
        public String authTokenType;
        int callbackId;
        public String command;
        public Intent data;
        public String accountName;
        Boolean isRefresh;
        int requestId;

        public HelperActivityCallbackItem(Activity activity, String accountType, String authTokenType, int callbackId, String command) {
            this.activity = activity;
            this.accountType = accountType;
            this.authTokenType = authTokenType;
            this.callbackId = callbackId;
            this.command = command;
        }

    }

    /**
     * Unlocks orientation when enabled; otherwise locks the activity to portrait.
     */
    public static void setRotatable(Activity actv, boolean enable) {
        if (enable) {
            actv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            actv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The positive button opens Wi-Fi settings, while the negative button and the back key finish
     * the activity. The dialog is shown only while the activity is not finishing.
     */
    public static void alertWiFiDialog(final Activity activity, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);

        // Set Dialog title and message
        builder.setTitle(title);
        builder.setMessage(R.string.no_network_info);

        // Set positive button
        builder.setPositiveButton(activity.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Call Wifi setting
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                activity.startActivity(intent);
            }
        }).setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel this dialog
                        dialog.cancel();
                        activity.finish();
                    }
                }).create();

        builder.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                // A repeat count of 0 skips the auto-repeat events of a held back key.
                if (keyCode == KeyEvent.KEYCODE_BACK && arg2.getRepeatCount() == 0) {
                    activity.finish();
                }

                // Returning false leaves the key to the dialog's default handling, so back also
                // dismisses the dialog.
                return false;
            }
        });

        // Show alert dialog
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * The confirm button dismisses the dialog and, for an SDAuthenticatorActivity, calls its
     * setResult(null, null). The back key finishes the activity.
     */
    public static void alertNetworkInvalidDialog(final Activity activity, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ASUSAccount_AlertDailogStyle);

        // Set Dialog title and message
        builder.setTitle(title);
        builder.setMessage(R.string.network_invalid_info);

        // Set positive button
        builder.setPositiveButton(activity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                    if (activity instanceof SDAuthenticatorActivity) {
                        ((SDAuthenticatorActivity) activity).setResult(null, null);
                    }
                }
            }
        }).create();

        builder.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK && arg2.getRepeatCount() == 0) {
                    activity.finish();
                }

                return false;
            }
        });

        // Show alert dialog
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * True only when the default locale's language code is "ja".
     */
    public static boolean isJapanese() {
        if (Locale.getDefault().getLanguage().equals("ja")) {
            return true;
        }
        return false;
    }

    /**
     * Authenticator-backed types get an AccountManager account with no password or extras, and the
     * token is then cached on it. Other types store the token in CloudsProvider.
     */
    public void addAccountExplicitly(Account account, String authTokenType, String authToken) {
        if (hasAuthenticator(account.type)) {
            mAccountManager.addAccountExplicitly(account, null, null);
            mAccountManager.setAuthToken(account, authTokenType, authToken);
        } else {
            CloudsProvider.getInstance(mContext).insertToken(account, authTokenType, authToken);
        }

    }

    /**
     * Returns true after finishing the activity and showing the warning when an account of the
     * type exists and the activity was not started with REFRESH. Otherwise it returns false so the
     * caller can continue.
     */
    public Boolean checkAlreadyAccount(Activity actv, String type, String warning_message) {
        Account account = getAvailableAccount(null, type, null);
        Intent intent = actv.getIntent();
        boolean refresh = intent.getBooleanExtra("REFRESH", false);
        if (account != null && !refresh) {
            actv.finish();
            Toast.makeText(actv, warning_message, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity. For the two
     * listed package names, FLAG_ACTIVITY_CLEAR_TASK also clears any existing task before the
     * activity starts.
     */
    public void startFakeActivity(Intent intent, String accountType) {
        String pkgName = mContext.getPackageName();
        intent.setFlags(
                (pkgName.equals("com.teltario.server.azs") || (pkgName.equals("com.teltario.service.AccountAuthenticator"))) ?
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns null rather than an empty array when no account or stored token exists; without an
     * authenticator there is at most one name.
     */
    public String[] getAccountNamesByType(String accountType) {
        if (hasAuthenticator(accountType)) {
            Account[] accounts = mAccountManager.getAccountsByType(accountType);
            if (accounts.length > 0) {
                String[] mReturnAccountNames = new String[accounts.length];
                for (int i = 0; i < accounts.length; i++) {
                    mReturnAccountNames[i] = accounts[i].name;
                }
                return mReturnAccountNames;
            }
        } else {
            CloudsProvider.AuthTokenItem privateToken = CloudsProvider.getInstance(mContext).getPrivateToken(null, accountType, null);
            if (privateToken.authtoken != null) {
                return new String[] { privateToken.account_name };
            }
        }
        return null;
    }

    /**
     * Blocks the calling thread. The Dropbox type returns the stored token, or "" if none is
     * stored. Authenticator-backed types return null when any exception occurs, since
     * AccountManager.blockingGetAuthToken throws on the main thread and for a null account. Other
     * types return the CloudsProvider token.
     */
    public String blockingGetAuthToken(String accountType, String authTokenType) {
        String authToken = null;
        if(accountType.equals("com.dropbox.android.account")){
            SharedPreferences mPrefs = mContext.getSharedPreferences("MyPrefsFile", 0);
            authToken = mPrefs.getString("dropbox_token", "");
        } else {
            if (hasAuthenticator(accountType)) {
                AccountManager am = AccountManager.get(mContext);
                try {
                    Account account = getAvailableAccount(null, accountType, authTokenType);
                    authToken = am.blockingGetAuthToken(account, authTokenType, false);
                } catch (Exception e) {
                }
            } else {
                authToken = mCloudsProvider.getPrivateToken(null, accountType, authTokenType).authtoken;
            }
        }
        return authToken;
    }

}
