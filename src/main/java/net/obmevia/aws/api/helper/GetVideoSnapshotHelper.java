package net.obmevia.aws.api.helper;

import android.graphics.Bitmap;

import java.io.IOException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.exception.APIException;

/**
 * A still of a video of the account, from the web relay, as a bitmap; an APIException when it has none.
 */
public class GetVideoSnapshotHelper {
	private final long fileId;

	public GetVideoSnapshotHelper(long fileId) {
		this.fileId = fileId;
	}

	public Bitmap process(ApiConfig config) throws IOException, APIException {
		return GetResizedPhotoHelper.fetch(config, "/webrelay/getvideosnapshot/", "fi=" + fileId + ",pv=false");
	}
}
