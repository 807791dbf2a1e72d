/*
 * Exchanges a user name and password for a WebStorage token at the gateway in sServiceGateway and
 * packs the answer into a Bundle: on status 0 a JSON object under AWSJsonToken's keys, otherwise
 * only the gateway status as errorCode; any thrown failure gives errorCode -1.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.obmevia.aws.api.ServiceGatewayApi;
import net.obmevia.aws.api.entity.AcquireTokenRequest;
import net.obmevia.aws.api.entity.AcquireTokenResponse;

import org.json.JSONObject;

/**
 * Signs a WebStorage account in at its service gateway. The Bundle carries the token JSON under
 * "com.teltario.asusservice.aws" and errorCode 0, or the gateway's status as errorCode.
 */
public class AWSLogin {
    private static final String TAG = "AWSLogin";

    /**
     * Read on each authenticate call and written into the token, so a stored token names the
     * gateway it came from; changing it affects only later sign-ins.
     */
    public static String sServiceGateway = "sg03.cloudhost.example";

    private final Context mContext;

    public AWSLogin(Context context) {
        mContext = context;
    }

    public Bundle authenticate(String userName, String password) {
        Bundle result = new Bundle();
        try {
            // The gateway gets the lowercased password run through convertToMD5, while the token
            // below keeps the password as typed, encrypted; a null password throws a
            // NullPointerException here and ends as errorCode -1.
            AcquireTokenResponse response = new ServiceGatewayApi(sServiceGateway).acquireToken(
                    new AcquireTokenRequest(userName, AESEncryptor.convertToMD5(password.toLowerCase())));
            if (response.getStatus() != 0) {
                result.putInt("errorCode", response.getStatus());
                return result;
            }
            JSONObject token = new JSONObject();
            token.put(AWSJsonToken.TOKEN, response.getToken());
            token.put(AWSJsonToken.WEB_RELAY, response.getWebrelay());
            token.put(AWSJsonToken.INFO_RELAY, response.getInforelay());
            token.put(AWSJsonToken.SEARCH_SERVER, response.getSearchserver());
            token.put(AWSJsonToken.SERVICE_GATEWAY, sServiceGateway);
            token.put(AWSJsonToken.PASSWORD, new AESEncryptor(mContext).encryption(password));
            result.putString("com.teltario.asusservice.aws", token.toString());
            result.putString("ssoflag", SSOFLAG_AWS);
            result.putInt("errorCode", 0);
        } catch (Exception e) {
            Log.e(TAG, "authenticate: " + e);
            result.putInt("errorCode", -1);
        }
        return result;
    }

    private static final String SSOFLAG_AWS = "1";
}
