/*
 * Uploads one file, or creates one folder, in the background and reports the outcome to the upload
 * listener. For a file it runs init, the byte transfer and finish in that order with the
 * connection's ApiConfig. The transaction id returned by init is kept in mTransactionId so that
 * onError can hand it back for a later resume. When a step fails, the task maps the status to an
 * error code, calls onError and returns that code; it returns 0 on success.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.helper.FinishBinaryUploadHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.InitBinaryUploadHelper;

/**
 * Uploads a local file (or creates a folder) into the folder parentId of the home cloud device,
 * the WebStorage way: init the binary upload (an earlier transaction id resumes it at the offset
 * the device holds), send the rest of the bytes to the web relay, finish it. The listener hears
 * the progress, the new entry's id, or the error (with the transaction id and checksum, so that
 * the caller can resume).
 */
public class Upload extends UserConnectionTask {
	private static final String TAG = "Upload";

	private final File mFile;
	private final String mFileName;
	private final long mFileSize;
	private final String mAttribute;
	private final String mParentId;
	private final boolean mIsDirectory;
	private String mTransactionId;
	private final String mCheckSum;
	private final HomeCloudManager.HomeCloudUploadOperationListener mListener;

	/**
	 * A null transactionId starts a new upload, while one taken from an earlier onUploadFailed
	 * asks init to resume that upload.
	 */
	public Upload(UserContext context, File file, String fileName, long fileSize, String attribute, long progress,
			String parentId, boolean isDirectory, String transactionId, String checkSum,
			HomeCloudManager.HomeCloudUploadOperationListener listener, HcConnection hcConnection) {
		super(context, null, null, hcConnection);
		mFile = file;
		mFileName = fileName;
		mFileSize = fileSize;
		mAttribute = attribute;
		mParentId = parentId;
		mIsDirectory = isDirectory;
		mTransactionId = transactionId;
		mCheckSum = checkSum;
		mListener = listener;
	}

	@Override
	int getResponseType() {
		return 108;
	}

	@Override
	public void onError(int errCode) {
		if (mListener != null) {
			mListener.onUploadFailed(errCode, "", mTransactionId, mCheckSum);
		}
	}

	@Override
	protected Integer doInBackground(Object... params) {
		try {
			ApiConfig config = getHcConnection().getApiConfig(false);
			// Without a config there is no token or relay to use, so the task fails with 999
			// before any request is made.
			if (config == null) {
				onError(999);
				return 999;
			}
			// A folder takes a single request, and the file size and checksum are not sent for it.
			if (mIsDirectory) {
				FolderCreateResponse response = (FolderCreateResponse) new FolderCreateHelper(mParentId, mFileName,
						mAttribute, "1").process(config);
				int errCode = HcAwsErrorCoverter.converter(response.getStatus());
				if (errCode != 0) {
					onError(errCode);
					return errCode;
				}
				mListener.onUploadCompleted(String.valueOf(response.getId()));
				return 0;
			}
			// parentId must be numeric, because a non-numeric value throws NumberFormatException,
			// which the final catch turns into 999.
			InitBinaryUploadHelper init = new InitBinaryUploadHelper(config.token, Long.parseLong(mParentId), mFileName,
					mAttribute, mFileSize, mCheckSum);
			if (mTransactionId != null) {
				init.setTransactionId(mTransactionId);
			}
			InitBinaryUploadResponse initResponse = (InitBinaryUploadResponse) init.process(config);
			if (initResponse.getStatus() != 0) {
				int errCode = HcAwsErrorCoverter.converter(initResponse.getStatus());
				onError(errCode);
				return errCode;
			}
			// init's transaction id replaces the old one, so finish and any later resume use it.
			mTransactionId = initResponse.getTransactionId();
			long offset = initResponse.getOffSet();
			// offset is the number of bytes the device already holds. For example, a
			// 1,000,000-byte file with offset 400,000 sends the last 600,000 bytes, and an offset
			// equal to the size goes straight to finish.
			if (offset < mFileSize) {
				int code = sendBytes(config, offset);
				if (code != HttpURLConnection.HTTP_OK) {
					int errCode = HcAwsErrorCoverter.converter(code);
					onError(errCode);
					return errCode;
				}
			}
			// Checked before finish so that a cancelled upload is not committed; in this case 6004
			// is returned without calling onError.
			if (isCancelled()) {
				return 6004;
			}
			FinishBinaryUploadResponse finish = (FinishBinaryUploadResponse) new FinishBinaryUploadHelper(config.token,
					mTransactionId).process(config);
			if (finish.getStatus() != 0) {
				int errCode = HcAwsErrorCoverter.converter(finish.getStatus());
				onError(errCode);
				return errCode;
			}
			mListener.onUploadCompleted(String.valueOf(finish.getFileId()));
			return 0;
		} catch (HcOperationException e) {
			Log.e(TAG, "upload failed: " + e.getErrCode() + " " + e.getMessage());
			onError(e.getErrCode());
			return e.getErrCode();
		} catch (Exception e) {
			Log.e(TAG, "upload failed: " + e);
			onError(999);
			return 999;
		}
	}

	/** The bytes from offset on, to the web relay's resumebinaryupload; the HTTP status. */
	private int sendBytes(ApiConfig config, long offset) throws Exception {
		// The token and transaction id travel in the query string, so the body carries only raw
		// file bytes.
		String url = "https://" + config.webRelay + "/webrelay/resumebinaryupload/?tk=" + config.token + "&tx="
				+ mTransactionId + "&dis=" + ApiCookies.sid;
		HttpURLConnection con = (HttpURLConnection) new URL(HttpOperation.resolve(url)).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// The declared length is the file size minus the offset, so mFileSize must match the
		// file's real length for the stream to complete.
		con.setFixedLengthStreamingMode(mFileSize - offset);
		InputStream in = new FileInputStream(mFile);
		try {
			// Reading starts where the device's copy ends.
			in.skip(offset);
			OutputStream out = con.getOutputStream();
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				if (isCancelled()) {
					con.disconnect();
					return -1;
				}
				out.write(buffer, 0, n);
				// Reports the size of each chunk rather than a running total, so the listener has
				// to add them up.
				mListener.onUploadProgress(n);
			}
			out.close();
			// Closing the output ends the body; the caller treats only 200 as success.
			return con.getResponseCode();
		} finally {
			in.close();
			con.disconnect();
		}
	}
}
