/*
 * Stand-in for Google Play services' Plus API (com.google.android.gms:play-services-plus), which
 * no registry here serves and whose service is shut down. Plain stand-in of the sign-in profile
 * service: the API can be added to a GoogleApiClient, and it knows no current person or account
 * name, so the callers take their "no profile" paths.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    private static final Api.ClientKey<Api.Client> CLIENT_KEY = new Api.ClientKey<Api.Client>();

    private static final Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    throw new UnsupportedOperationException("The Plus service is not available");
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<Api.ApiOptions.NoOptions>("Plus.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    }

    private Plus() {
    }
}
