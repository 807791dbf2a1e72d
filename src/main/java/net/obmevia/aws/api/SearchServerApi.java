/*
 * Sends an SQL query to a search server as an XML body in an HTTPS POST and parses the XML reply
 * into a response object. sqlQueryResponse turns the request into XML and passes it to the
 * overridden getResponse, along with the query path and a SqlQuery handler. getResponse builds the
 * URL, adds the Authorization and cookie headers, writes the body, then parses the reply with the
 * handler. The cookie values are read at call time from static ApiCookies fields shared across the
 * program.
 */
package net.obmevia.aws.api;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.SqlQueryRequest;
import net.obmevia.aws.api.entity.SqlQueryResponse;
import net.obmevia.aws.api.sax.BaseSaxHandler;
import net.obmevia.aws.api.sax.SqlQuery;

import org.xml.sax.SAXException;

public class SearchServerApi extends BaseApi {

	/**
	 * Set once in the constructor and appended to every request URL right after the path.
	 */
	private String mToken;
	public SearchServerApi(String apiServer, String token) {
		super(apiServer);
		mToken = token;
	}
	
	public SqlQueryResponse sqlQueryResponse(SqlQueryRequest sqlQueryRequest)
			throws IOException, SAXException{
		String requestString = sqlQueryRequest.toXml();
		Log.d("SearchServerApi", requestString);
		// The cast relies on the SqlQuery handler producing a SqlQueryResponse.
		return (SqlQueryResponse) this.getResponse("/fulltext/sqlquery/",
				requestString, new SqlQuery());
	}
	
	@Override
	protected ApiResponse getResponse(String path, String requestString,
			BaseSaxHandler responseHandler) throws MalformedURLException,
			ProtocolException, IOException, SAXException {
		String pathQuery = path;
		// No separator is added, so "/fulltext/sqlquery/" plus the token becomes
		// ".../fulltext/sqlquery/<token>".
		String queryPath = "https://" + getApiServer() + pathQuery
				+ mToken;

		URL urlObj = new URL(HttpOperation.resolve(queryPath));
		HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();

		// Both limits are 60000 ms, so a stalled connect or read fails after one minute.
		con.setConnectTimeout(60000);
		con.setReadTimeout(60000);
		con.setRequestMethod("POST");

		// add Authorization
		String developerSignature = "";
		try {
			developerSignature = composeAuthorizationHeader();
		} catch (Exception ex) {
			// Any failure is rethrown as MalformedURLException, an IOException, so callers only
			// handle the declared exceptions.
			throw new MalformedURLException(
					"Composing developer authorization string error:"
							+ ex.getMessage());
		}
		con.addRequestProperty("Authorization", developerSignature);
		Log.d("SearchServerApi", "authorization header composed");

		// add cookie
		StringBuilder sbCookie = new StringBuilder();
		// Each pair is written as name=value followed by a semicolon, including the last one.
		sbCookie.append("sid").append("=").append(ApiCookies.sid).append(";");
		sbCookie.append("c").append("=")
				.append(ApiCookies.c_ClientType).append(";");
		sbCookie.append("v").append("=")
				.append(ApiCookies.v_ClientVersion).append(";");
		sbCookie.append("EEE_MANU").append("=")
				.append(ApiCookies.EEE_MANU_Maunfactory).append(";");
		sbCookie.append("EEE_PROD").append("=")
				.append(ApiCookies.EEE_PROD_ProductModal).append(";");
		sbCookie.append("OS_VER").append("=")
				.append(Build.VERSION.SDK).append(";");
		
		Log.d("SearchServerApi", "cookie header composed");
		con.addRequestProperty("cookie", sbCookie.toString());

		con.setDoOutput(true);
		con.setDoInput(true);

		try {
			con.connect();
		} catch (IOException ioe) {
			Log.e("SearchServerApi", "Get Connection Error:" + ioe.getMessage(), ioe);
			throw ioe;
		}

		InputStream input = null;
		try {
			// The body must be written before getInputStream, which completes the request and
			// reads the reply.
			OutputStream output = con.getOutputStream();
			try {
				output.write(requestString.getBytes("UTF8"));
				output.flush();
			} finally {
				output.close();
			}

			input = con.getInputStream();
			Xml.parse(input, Xml.Encoding.UTF_8, responseHandler);
		} finally {
			// Input is closed only if it was opened, and the connection is disconnected even when
			// writing or parsing throws.
			if (input != null) {
				input.close();
			}
			con.disconnect();
		}
		// The handler filled this response during parsing, so it is read only after parsing has
		// finished.
		ApiResponse response = responseHandler.getResponse();
		Log.d("SearchServerApi", String.valueOf(response.getStatus()));
		return response;
	}
}
