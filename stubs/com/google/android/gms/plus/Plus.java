/*
 * Stand-in for Google Play services' Plus API (com.google.android.gms:play-services-plus), which
 * no registry here serves and whose service is shut down. Plain stand-in of the sign-in profile
 * service: a client connects for a Google account on the device (the account its settings name)
 * and answers that account's name and profile: its Google user id (the account's user data
 * "GoogleUserId", as the device's Google sign-in keeps it), no display name, no picture. For an
 * account the device lacks the connection fails (sign-in required).
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Plus.API builds a ProfileClient for the account in the client settings, and connect checks only
 * that device account's stored user id, where the real Plus client binds to Google Play services
 * and fetches the profile from the server.
 */
public final class Plus {

    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<Api.Client>();

    private static final Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new ProfileClient(context, looper, settings.getAccount(), callbacks);
                }
            };

    /** A client of the profile service for one account of the device. */
    private static final class ProfileClient implements Api.Client {
        private final Handler mHandler;
        private final Context mContext;
        private final android.accounts.Account mAccount;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private boolean mConnected;

        ProfileClient(Context context, Looper looper, android.accounts.Account account,
                GoogleApiClient.ConnectionCallbacks callbacks) {
            mHandler = new Handler(looper);
            mContext = context;
            mAccount = account;
            mCallbacks = callbacks;
        }

        /** The user id of the account, or null when the device lacks the account. */
        String userId() {
            if (mAccount == null) {
                return null;
            }
            for (android.accounts.Account account : AccountManager.get(mContext).getAccountsByType(mAccount.type)) {
                if (account.name.equals(mAccount.name)) {
                    return AccountManager.get(mContext).getUserData(account, "GoogleUserId");
                }
            }
            return null;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Success or failure rests on the device's account data alone, with no network
                    // call or consent screen; a failure reports SIGN_IN_REQUIRED and skips
                    // onConnected.
                    mConnected = userId() != null;
                    callbacks.onReportServiceBinding(new ConnectionResult(
                            mConnected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED));
                    if (mConnected) {
                        mCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public boolean isConnecting() {
            // This is false even while the lookup posted by connect is still pending.
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<Api.ApiOptions.NoOptions>("Plus.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    private static ProfileClient connected(GoogleApiClient client) {
        ProfileClient profile = client == null || !client.isConnected() ? null : (ProfileClient) client.getClient(CLIENT_KEY);
        return profile != null && profile.isConnected() ? profile : null;
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            final ProfileClient profile = connected(client);
            final String id = profile == null ? null : profile.userId();
            // Only the id is filled; display name, nickname, image URL, birthday, gender and
            // places lived stay empty, unlike a real Plus profile.
            return id == null ? null : new Person() {
                public String getId() { return id; }
                public String getDisplayName() { return null; }
                public String getNickname() { return null; }
                public String getAboutMe() { return null; }
                public Image getImage() {
                    return new Image() {
                        public String getUrl() { return null; }
                    };
                }
                public String getBirthday() { return null; }
                public boolean hasGender() { return false; }
                public int getGender() { return Person.Gender.OTHER; }
                public boolean hasPlacesLived() { return false; }
                public java.util.List<PlacesLived> getPlacesLived() { return null; }
            };
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            ProfileClient profile = connected(client);
            return profile == null ? null : profile.mAccount.name;
        }
    }

    private Plus() {
    }
}
