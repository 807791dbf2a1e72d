/*
 * Supplies a TrustManager array with a single entry for TLS setup.
 */
package net.obmevia.utility;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS helpers of the WebStorage API client.
 */
public class HttpsUtil {

    /**
     * A trust manager that accepts every certificate chain.
     */
    public static TrustManager[] getTrustAllCertsTrustManager() {
        // Both check methods return without throwing, so no client or server chain is rejected,
        // and getAcceptedIssuers returns an empty array.
        return new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
    }
}
