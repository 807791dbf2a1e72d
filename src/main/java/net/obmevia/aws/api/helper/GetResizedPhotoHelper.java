/*
 * Fetches an image from the web relay and decodes it into a Bitmap. process builds the content for
 * a resized photo and hands it to fetch, which GetVideoSnapshotHelper also calls with its own path
 * and content.
 */
package net.obmevia.aws.api.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.utility.Base64;

/**
 * A photo of the account in one of the web relay's sizes (the size type: 3 up to 640 pixels,
 * 4 up to 150, ...), as a bitmap; an APIException when the relay has none.
 */
public class GetResizedPhotoHelper {
	private final long fileId;
	private final int sizeType;

	public GetResizedPhotoHelper(long fileId, int sizeType) {
		this.fileId = fileId;
		this.sizeType = sizeType;
	}

	public Bitmap process(ApiConfig config) throws IOException, APIException {
		return fetch(config, "/webrelay/getresizedphoto/", "pfd=" + fileId + ",size=" + sizeType + ",pv=true");
	}

	static Bitmap fetch(ApiConfig config, String path, String content) throws IOException, APIException {
		String url = "https://" + config.webRelay + path + config.token + "/" + Base64.encodeToBase64String(content)
				+ ".jpg?dis=" + ApiCookies.sid + "&ecd=1";
		HttpURLConnection con = (HttpURLConnection) new URL(HttpOperation.resolve(url)).openConnection();
		con.setConnectTimeout(60000);
		con.setReadTimeout(60000);
		try {
			// Any status other than 200 throws RequestFailedException, with a message that names
			// the path and the status.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new BaseHelper.RequestFailedException(path + " answered " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			try {
				// BitmapFactory.decodeStream returns null when the body can't be decoded, so a 200
				// answer can still give null.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} finally {
			// Runs even when the status check throws, so the connection is released on every path.
			con.disconnect();
		}
	}
}
