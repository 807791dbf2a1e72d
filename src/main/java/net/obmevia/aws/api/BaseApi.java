/*
 * Sends one signed POST per call to a fixed API host and parses the XML reply with a SAX handler
 * the caller supplies. Subclasses fix the host in the constructor and pass a path, the request XML
 * and a handler on each call. getResponse adds a fresh signature header from
 * composeAuthorizationHeader and a cookie line from the static ApiCookies fields. It then writes
 * the body, parses the reply and returns whatever the handler collected.
 */
package net.obmevia.aws.api;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.sax.BaseSaxHandler;
import net.obmevia.utility.Base64;

import org.xml.sax.SAXException;

/**
 * A WebStorage API server: posts an XML request to https://{server}{path} with the developer
 * signature and the client cookies, and parses the XML answer.
 */
public abstract class BaseApi {
    public static String clientversion = "1.0";

    private final String apiServer;

    public BaseApi(String apiServer) {
        this.apiServer = apiServer;
    }

    public String getApiServer() {
        return apiServer;
    }

    protected ApiResponse getResponse(String path, String requestString, BaseSaxHandler responseHandler)
            throws MalformedURLException, ProtocolException, IOException, SAXException {
        URL url = new URL(HttpOperation.resolve("https://" + apiServer + path));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Both limits are 60000 ms, so a stalled connect or a stalled read fails after 60 seconds.
        con.setConnectTimeout(60000);
        con.setReadTimeout(60000);
        con.setRequestMethod("POST");
        try {
            con.addRequestProperty("Authorization", composeAuthorizationHeader());
        } catch (Exception ex) {
            // Any signing failure is rethrown as MalformedURLException, which is an IOException,
            // so callers need no extra catch.
            throw new MalformedURLException("Composing developer authorization string error:" + ex.getMessage());
        }
        StringBuilder cookie = new StringBuilder();
        // With the default ApiCookies values the line reads like sid=…;c=android;v=1.0; and is
        // followed by the device maker, the model and the SDK level, each ending in a semicolon.
        cookie.append("sid=").append(ApiCookies.sid).append(";");
        cookie.append("c=").append(ApiCookies.c_ClientType).append(";");
        cookie.append("v=").append(ApiCookies.v_ClientVersion).append(";");
        cookie.append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";");
        cookie.append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";");
        cookie.append("OS_VER=").append(Build.VERSION.SDK_INT).append(";");
        con.addRequestProperty("cookie", cookie.toString());
        con.setDoOutput(true);
        con.setDoInput(true);
        try {
            OutputStream output = con.getOutputStream();
            try {
                // The body must be fully written and closed before getInputStream, which sends the
                // request and throws IOException for an error status.
                output.write(requestString.getBytes("UTF8"));
            } finally {
                output.close();
            }
            InputStream input = con.getInputStream();
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser fill localName, which the handlers compare
                // against tag names.
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(input, responseHandler);
            } catch (ParserConfigurationException e) {
                throw new SAXException(e);
            } finally {
                input.close();
            }
        } finally {
            // Runs even when writing or parsing throws, so the connection is released on every
            // path.
            con.disconnect();
        }
        // The handler filled its result during parse; it is read only after the stream and the
        // connection are closed.
        ApiResponse response = responseHandler.getResponse();
        Log.d("BaseApi", path + " status " + response.getStatus());
        return response;
    }

    /**
     * HMAC-SHA1 over a random nonce and the time in milliseconds, signed with the client secret.
     */
    protected String composeAuthorizationHeader() throws Exception {
        // A random UUID without its four hyphens, which leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String baseString = "nonce=" + nonce + "&signature_method=HMAC-SHA1&timestamp=" + timestamp;
        SecretKeySpec signingKey = new SecretKeySpec("YOUR_CLIENT_SECRET_KEY".getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        // The MAC covers the URL-encoded base string, where = becomes %3D and & becomes %26 while
        // the hyphen in HMAC-SHA1 stays, e.g.
        // nonce%3D…%26signature_method%3DHMAC-SHA1%26timestamp%3D….
        byte[] rawHmac = mac.doFinal(URLEncoder.encode(baseString, "UTF-8").getBytes("UTF-8"));
        String signature = URLEncoder.encode(new String(Base64.encodeToByte(rawHmac), "UTF-8"), "UTF-8");
        return "signature_method=\"HMAC-SHA1\",timestamp=\"" + timestamp + "\",nonce=\"" + nonce
                + "\",signature=\"" + signature + "\"";
    }
}
