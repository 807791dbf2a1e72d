/*
 * Stand-in: the Facebook SDK 3.23.1 keeps GetTokenClient package-private; the social network
 * service's login screen (FBSSOActivity) uses it directly, as the SDK build it was written for
 * made it public. Same behaviour as the SDK's class: asks the Facebook app's token service for
 * an access token.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PlatformServiceClient;

public final class GetTokenClient extends PlatformServiceClient {

    public GetTokenClient(Context context, String applicationId) {
        super(context, NativeProtocol.MESSAGE_GET_ACCESS_TOKEN_REQUEST,
                NativeProtocol.MESSAGE_GET_ACCESS_TOKEN_REPLY,
                NativeProtocol.PROTOCOL_VERSION_20121101, applicationId);
    }

    @Override
    protected void populateRequestBundle(Bundle data) {
    }
}
