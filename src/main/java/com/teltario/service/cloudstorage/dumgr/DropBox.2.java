package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;

public class DropBox extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;

	/**
	 * A single thread runs every upload, so transfers run one at a time in submission order.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	private DropBoxIOTask mCurTask;

	/**
	 * Each finished upload writes this value and the next one reads it to choose between resume
	 * and direct upload; volatile keeps that hand-off visible across threads.
	 */
	private volatile long mHistorySpeed = 0; // estimated history transfer speed

	public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	protected static final class ChunkedUploadRequest {
		private final HttpUriRequest request;
		private final Session session;
		protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
			this.request = request;
			this.session = session;
		}

		public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException {
			HttpResponse response = null;
			try {
				// The call waits up to 180000 ms (3 minutes) per chunk. An abort from the progress
				// stream surfaces as an IO error; it is rethrown as a partial-file error with
				// offset -1 so a cancel can be told apart from a network failure.
				response = RESTUtility.execute(this.session, this.request, 180000);
			}
			catch (DropboxIOException e) {
				if (this.request.isAborted()) {
					throw new DropboxPartialFileException(-1L);
				}
				throw e;
			}
			Map<String, Object> body = (Map<String, Object>)RESTUtility.parseAsJSON(response);
			return new DropboxAPI.ChunkedUploadResponse(body);
		}
	}

	private void executeUploadTask(final DropBoxIOTask task) {
		final File file = new File(task.taskInfo.getSrcPath());
		String desPath = null;
		// Avoids a double slash under the root. Example: "/" + "a.txt" gives "/a.txt", while
		// "/docs" gives "/docs/a.txt".
		if ("/".equals(task.taskInfo.getDstPath())) {
			desPath = task.taskInfo.getDstPath() + task.taskInfo.fileName;
		} else {
			desPath = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
		}
		if(DBG) Log.d("DropBox.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:" + task.taskInfo.getSrcPath() + ",filename:" + task.taskInfo.getFileName());
		final String desPath1 = desPath;
		if (desPath == null || desPath.length() == 0 || !file.exists()) {
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("DropBox.java", "  status = " + task.taskInfo.getStatus());
			Log.e("DropBox.java", "  desPath= " + desPath);
			Log.e("DropBox.java", "  file.exists() = " + file.exists());
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror end ------");
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
		} else {
			// A source on a removed external card is reported with state 2 and the group is
			// skipped. The task status is not set here.
			if(isExternalSdcardRemoved(task.context,task.taskInfo.getSrcPath())){
				Log.e("DropBox.java", "executeUploadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			task.setStatus(1, true);

			final long startTime = System.currentTimeMillis();

			// Field initialisers run when this task object is built, so each upload gets its own
			// session and API client. The session is shut down in doInBackground's finally block,
			// so it is never reused by a later task.
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				private int errorCode = 0;
				private String errorString;

		                String destPath = desPath1;
			        // tokens[0] and tokens[1] become the access token key and secret, in that
			        // order.
			        String[] tokens = createDropBoxTokenPair(task.getGroupToken());
				AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
				AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
				final AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,  accessToken);
				final DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

				private int bytesInChunkToUpload = 0;
				private long curProcess = 0;
				private long lastProcess = 0;
	                        volatile long lastTime = startTime;

				protected void assertAuthenticated() throws DropboxUnlinkedException {
					if (this.session.isLinked()) {
						return;
					}
					throw new DropboxUnlinkedException();
				}

				private DropboxAPI.Entry commitChunkedUpload(String path, String uploadId, boolean overwrite, String parentRev)
						throws DropboxException {
					if (path == null || path.equals("")) throw new IllegalArgumentException("path is null or empty.");
					assertAuthenticated();

					// A leading slash is ensured so the path joins the access type as a separate
					// path segment.
					path = path.startsWith("/") ? path : "/" + path;

					String target = "/commit_chunked_upload/" + this.session.getAccessType() + path;
					String[] params = { "overwrite", String.valueOf(overwrite), "parent_rev", parentRev,
							"locale", this.session.getLocale().toString(), "upload_id", uploadId };

					String url = RESTUtility.buildURL(this.session.getContentServer(), 1, target, params);
					HttpPost request = new HttpPost(url);
					this.session.sign(request);

					Map<String, Object> result = (Map<String, Object>)RESTUtility.parseAsJSON(
							RESTUtility.execute(this.session, request));

					return new DropboxAPI.Entry(result);
				}

	                        /** uploadFile Entrance. */
				private void uploadFile(InputStream inputStream, long targetLength, ProgressListener listener)
						throws DropboxException, IOException {
					if(DBG){
						Log.d("DropBox.java", "---- upload file start ----");
						Log.d("DropBox.java", "  targetLength =" + targetLength);
						Log.d("DropBox.java", "  inputStream  =" + inputStream);
						Log.d("DropBox.java", "  offset         =" + task.taskInfo.offset);
						Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
						Log.d("DropBox.java", "---- upload file end ----");
					}
					// Without an upload id any stored offset is meaningless. Forcing it to 0 makes
					// chunkedUploadRequest send no parameters, which opens a new upload session.
					if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
						task.taskInfo.offset = 0;
					}
					if (task.taskInfo.offset > 0) {
						// Resuming needs the stream positioned exactly at the offset the server
						// already holds. skip may return fewer bytes than asked, and that is
						// treated as a hard error rather than sending misaligned data.
						long skipped = inputStream.skip(task.taskInfo.offset);
						if (skipped != task.taskInfo.offset) {
							throw new IllegalStateException("error offset " + skipped + " bytes, expecting " + task.taskInfo.offset + " bytes.");
						}
					}
					// A 0-byte file still needs an upload id before it can be committed. Here
					// reqSize is 0, so one empty chunk is sent to obtain it.
					if (targetLength == 0) {// Upload 0-byte file
						if(DBG) Log.d("DropBox.java", "uploadFile targetLength == 0");
						int reqSize = (int)Math.min(1048576L, targetLength - task.taskInfo.offset);

						// The ProgressListener expects 'progressBytes' to be
						// relative to the start of the file, so we need to adjust
						// what we're given by the initial offset.
						final ProgressListener.Adjusted adjustedListener;

						if (listener != null) adjustedListener = new ProgressListener.Adjusted(listener, task.taskInfo.offset, targetLength);
						else adjustedListener = null;

						byte[] buffer = new byte[reqSize];
						int bufferLen = inputStream.read(buffer);
						if (bufferLen < buffer.length) {
							throw new IllegalStateException("InputStream ended after " + (task.taskInfo.offset + bufferLen) + " bytes, expecting " + targetLength + " bytes.");
						}
						try {
							dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(buffer), buffer.length,
									adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

							ChunkedUploadRequest request = chunkedUploadRequest(new ByteArrayInputStream(buffer), buffer.length,
									adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

							// This may throw DropboxPartialFileException which will be really
							// obnoxious for the caller, but they can still get the offset by looking at
							// the inner-exception.
							DropboxAPI.ChunkedUploadResponse res = request.upload();

							task.taskInfo.offset = res.getOffset();
							task.taskInfo.uploadId = res.getUploadId();
							if(DBG){
								Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset =" + task.taskInfo.offset);
								Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId =" + task.taskInfo.uploadId);
							}
						} catch (DropboxServerException e) {
							// Same recovery as the chunk loop: take a larger offset reported by
							// the server, otherwise rethrow.
							if (e.body.fields.containsKey("offset")) {
								long o = (Long) e.body.fields.get("offset");
								if (o > task.taskInfo.offset) {
									task.taskInfo.offset = o;
								} else {
									throw e;
								}
							} else {
								throw e;
							}
						}
					} else {
						boolean streamLen = targetLength == -1;
						byte[] reqSize = new byte[1048576];

						// keep looping around until the resource is
						// fully uploaded
						while (task.taskInfo.offset < targetLength && !isCancelled()) {
							final ProgressListener.Adjusted adjustedListener;

							if (listener != null) adjustedListener = new ProgressListener.Adjusted(listener, task.taskInfo.offset, targetLength);
							else adjustedListener = null;

							if (bytesInChunkToUpload == 0) {
								int bytesToRead = streamLen ? reqSize.length
										: (int) Math.min(reqSize.length, targetLength - task.taskInfo.offset);
								// Read a chunk from data stream.
								bytesInChunkToUpload = inputStream.read(reqSize, 0, bytesToRead);
								if(DBG) Log.d("DropBox.java","uploadFile bytesToRead:" + bytesToRead + " bytesInChunkToUpload:" + bytesInChunkToUpload);
								if (bytesInChunkToUpload == -1) {
									if (!streamLen) {
										throw new IllegalStateException("InputStream ended after " + task.taskInfo.offset + " bytes, expecting " + targetLength + " bytes.");
									}
									long o = task.taskInfo.offset;
									bytesInChunkToUpload = 0;
									return;
								}
							}

							// Upload chunk
							try {
								dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(reqSize), bytesInChunkToUpload,
										adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

								ChunkedUploadRequest request = chunkedUploadRequest(new ByteArrayInputStream(reqSize), bytesInChunkToUpload,
										adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

								// This may throw DropboxPartialFileException which will be really
								// obnoxious for the caller, but they can still get the offset by looking at
								// the inner-exception.
								DropboxAPI.ChunkedUploadResponse res = request.upload();

								task.taskInfo.offset = res.getOffset();
								task.taskInfo.uploadId = res.getUploadId();
								bytesInChunkToUpload = 0;
								if(DBG){
									Log.d("DropBox.java", " uploadFile task.taskInfo.progress =" + task.taskInfo.offset);
									Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId =" + task.taskInfo.uploadId);
								}
							} catch (DropboxServerException e) {
								// The server may report it already holds more bytes than we think.
								// Only a strictly larger offset is accepted, and the pending chunk
								// is dropped. Any other server error, or an offset that did not
								// advance, is rethrown.
								if (e.body.fields.containsKey("offset")) {
									long o = (Long) e.body.fields.get("offset");
									if (o > task.taskInfo.offset) {
										task.taskInfo.offset = o;
									} else {
										throw e;
									}
									bytesInChunkToUpload = 0;
								} else {
									throw e;
								}
							}
						}
					}
				}

				/** ChunkedUploadRequest. */
				public ChunkedUploadRequest chunkedUploadRequest(InputStream inputStream, long length,
						ProgressListener listener, long offset, String uploadId) {
					String[] params;
					// Offset 0 starts a new server-side upload; any later chunk must name the
					// upload id and the byte offset it continues from.
					if (offset == 0) {
						params = new String[0];
					} else {
						params = new String[] { "upload_id", uploadId, "offset", "" + offset };
					}
					String url = RESTUtility.buildURL(this.session.getContentServer(),
							1,
							"/chunked_upload/",
							params);
					HttpPut request = new HttpPut(url);
					this.session.sign(request);

					InputStreamEntity entity = new InputStreamEntity(inputStream, length);
					entity.setContentEncoding("application/octet-stream");

					// The body length is known, so a plain Content-Length body is sent instead of
					// chunked transfer encoding.
					entity.setChunked(false);
					HttpEntity wrappedEntity;
					if (listener != null) {
						List<ProgressListener> listeners = new ArrayList<ProgressListener>();
						listeners.add(listener);
						wrappedEntity = new ProgressableEntity(entity, listeners);
					} else {
						wrappedEntity = entity;
					}
					request.setEntity(wrappedEntity);
					return new ChunkedUploadRequest(request, this.session);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					if (DBG) Log.d("devtest", "executeUploadTask task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
					// A retry waits 2 seconds before trying again. An interrupt during the wait
					// ends the attempt with error 999.
					if (task.taskInfo.getTryCounter() != 0) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Log.e("DropBox.java", "executeUploadTask error:" + e.toString());
							errorCode = 999;
							return false;
						} catch (Exception e) {
							Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
							errorCode = 999;
							return false;
						}
					}

					boolean result = false;
					InputStream is = null;
					FileInputStream fis = null;
					try {
						final DropboxAPI.Account accountInfo = dropboxApi.accountInfo();
						long freeSpace = accountInfo.quota - accountInfo.quotaNormal - accountInfo.quotaShared;
						Log.d("DropBox.java", "account quota:" + accountInfo.quota + " quotaNormal:" + accountInfo.quotaNormal + " quotaShared:" + accountInfo.quotaShared + " freeSpace:" + freeSpace + " name:" + accountInfo.displayName);
						// Only the bytes not yet sent must fit. Example: size 10 MB with progress
						// 4 MB needs 6 MB free, where free = quota minus normal and shared usage.
						if ((task.taskInfo.size - task.taskInfo.progress) > freeSpace) {
							Log.e("DropBox.java", "executeUploadTask resume insufficient storage");
							errorCode = 3;
							errorString = "insufficient storage";
							return false;
						}
						if (task.taskInfo.isDirectory()) {
							if(DBG) Log.d("DropBox.java", "executeUploadTask destPath:" + destPath);
							try {
								DropboxAPI.Entry createFolder = dropboxApi.createFolder(destPath);
							} catch (DropboxServerException e) {
								Log.e("DropBox.java", "e.error:" + e.error + ", " + e.toString());
								// On 403 the folder is retried once, with the current time
								// appended to the name. Example: /photos created at 14:25:30
								// becomes /photos_142530. A second failure goes to the outer
								// catch. destPath keeps the new name, and onPostExecute stores
								// that name as the file id.
								if (e.error == 403) {
									SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
									destPath = destPath + "_" + formatter.format(new Date()).replaceAll(":", "");
									if(DBG) Log.d("DropBox.java", "newfoldername:" + destPath);
									DropboxAPI.Entry createFolder = dropboxApi.createFolder(destPath);
								}
							}
						} else { // Upload file
							if (isResumeUpload(task, mHistorySpeed)) {
							if(DBG) Log.d("DropBox.java", "resume upload");
							// Resume upload
							task.taskInfo.isNewTask = false;
							is = new BufferedInputStream(new FileInputStream(file));
							uploadFile(is, file.length(), new ProgressListener() {
								@Override
								public void onProgress(long progress, long total) {
									if(DBG) Log.d("DropBox.java", "uploadOperation resume arg0:" + progress + " arg1:" + total);
									// After a retry the adjusted listener can report a lower
									// position than was already recorded. Such values are ignored
									// so progress never moves backwards.
									if(progress < task.taskInfo.progress) return;

									task.taskInfo.progress = progress;
									publishProgress(progress, total);
								}
							});
							// A cancelled or paused upload is not committed, so uploadId and
							// offset stay on the task for a later resume.
							if (!isCancelled()) {
								// finish upload
								DropboxAPI.Entry commitChunkedUpload = commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
								if(DBG) Log.d("DropBox.java", "uploadFile finish!!! bytes= " + commitChunkedUpload.bytes + " size=" + commitChunkedUpload.size);
							}
						}
						else {
							// Upload directly
								if (DBG) Log.d("DropBox.java", "direct upload");
								task.taskInfo.isNewTask = false;
								fis = new FileInputStream(file);
								DropboxAPI.Entry resp = dropboxApi.putFile(destPath, fis, file.length(), null, new ProgressListener() {
									public void onProgress(long arg0, long arg1) {
										// The direct upload is stopped from inside its own
										// progress callback as soon as the task is paused or
										// cancelled.
										if(task.isCancel() || task.isPause()){
											dropboxApi.cancelDirectUpload();
										}
										publishProgress(arg0, arg1);
									}
								});
							}
						}
						result = true;
					} catch (DropboxServerException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = transformErrorCode(e.error);
						Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
						errorString = e.getMessage();
					} catch (DropboxUnlinkedException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 208;
						errorString = e.getMessage();
					} catch (DropboxIOException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 206;
						errorString = e.getMessage();
					} catch (Exception e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 999;
						errorString = e.getMessage();
					} finally {
						session.shutdownHttpClient();
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {}
						}
						if (fis != null) {
							try {
								fis.close();
							} catch (Exception e) {}
						}

						// estimate current speed
						{
							long now = System.currentTimeMillis();

							long usedTime = now - lastTime;
							// A 0 ms duration would divide by zero; in that case the previous
							// speed is kept.
							if (usedTime != 0) {
								if(task.taskInfo.size > 2048){
									if(DBG) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
									// Yields bytes per millisecond, which is roughly KB/s. The
									// first 2048 bytes are subtracted because lastTime is reset
									// when progress reaches 2048. Example: (10242048 - 2048) /
									// 5000 ms = 2048. The value feeds isResumeUpload for the next
									// upload.
									mHistorySpeed = (task.taskInfo.size - 2048)/ usedTime;
								}else {
									if(DBG) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
									mHistorySpeed = task.taskInfo.size / usedTime;
								}
							}
							if(DBG) Log.d("DropBox.java", "onProgressUpdate size:" + task.taskInfo.size + "B," +
									" usedTime:" + usedTime+ "ms," +
		                                " mHistorySpeed:" + mHistorySpeed + "KB/s");
						}
					}
					if(DBG) Log.d("DropBox.java", "executeUploadTask result:" + result + "  isCancelled:" + isCancelled());
					return result;
				}

				@Override
				protected void onProgressUpdate(Long... values) {
					if(task.isCancel() || task.isPause()){
						return;
					}
					curProcess = values[0].longValue();
        // First progress update once 2KB have been transferred
					if(curProcess == 2048){
						// Update start time for speed rate calculation
						if(DBG) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
						lastTime = System.currentTimeMillis();
					}

					// The observer gets a copy carrying the new progress, so the shared task info
					// is not altered from this callback.
					TaskInfo clone = (TaskInfo) task.taskInfo.clone();
					clone.progress = curProcess;

	         // Update upload size sync to observer about each 1.0% changes or each 512 KB changes speed
					if ((curProcess - lastProcess > values[1] * 0.01) || ( curProcess - lastProcess > 524288L)) {
						sendOnTaskProcess(clone, values[1], curProcess);
						lastProcess = curProcess;
					}
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if(DBG) Log.d("DropBox.java", "uploadOperation onPostExecute result:" + result + " task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause() + " isCancelled():" + isCancelled());
					if(DBG) Log.d("DropBox.java", "----- [executeUploadTask] " + "onPostExecute start ------");
					if(DBG) Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
					if(DBG) Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
					if(DBG) Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					if(DBG) Log.d("DropBox.java", "  errorCode   = " + errorCode);
					if(DBG) Log.d("DropBox.java", "  errorString = " + errorString);
					if(DBG) Log.d("DropBox.java", "----- [executeUploadTask] " + "onPostExecute end ------");
					task.uploadOperation = null;
					// A paused or cancelled task reports nothing more. Its retry count is cleared
					// so a later resume starts without the 2-second delay.
					if (task.isCancel() || task.isPause()) {
						task.taskInfo.setTryCounter(0);
						return;
					}

					if (result) {
						task.taskInfo.setTryCounter(0);
						task.taskInfo.setFileId(destPath);
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						task.setStatus(5, true);

						// update record for create directory
						if (task.taskInfo.isDirectory()) {
							updateDirectory(task, destPath);
						}

						startNewTask(task);
					} else {
						// Codes 0 and 2 from isRemovedByErrorCode both fail the task and move on
						// to the next group. Any other value falls through to the retry path.
						if (isRemovedByErrorCode(errorCode) == 0) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						} else if(isRemovedByErrorCode(errorCode) == 2) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						} else {
								task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
								if(DBG) Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
								// Retries go on while the network is up and tryCounter is at most
								// 6. After that the task fails with the last error.
								if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 6) {
									task.setStatus(6, false);
									resume(mCurTask.taskInfo.taskId);
								} else {
									task.taskInfo.setTryCounter(0);
									task.taskInfo.setErrorCode(errorCode);
									task.taskInfo.setErrorMsg(errorString);
									task.setStatus(6, true);
								}
			        }
				}
			  }

				// Counts every byte written to the HTTP body and reports the running total. Once
				// the task is cancelled, the next write throws IOException and aborts the request
				// mid-chunk.
				class ProgressableOutputStream extends FilterOutputStream {
					final List<ProgressListener> listeners;
					long totalBytes;
					long numBytesWritten;

					public ProgressableOutputStream(OutputStream delegate, long targetBytes, List<ProgressListener> listeners) {
						super(delegate);
						this.listeners = listeners;
						this.numBytesWritten = 0;
						this.totalBytes = targetBytes;
					}

					public void write(byte[] buffer) throws IOException {
						if (!isCancelled()) {
							out.write(buffer);
							this.numBytesWritten += buffer.length;
							notifyListeners();
						} else {
							if (DBG) Log.d("DropBox.java", "cancel write");
							throw new IOException("canceled");
						}
					}

					public void write(byte[] buffer, int offset, int count) throws IOException {
						if (!isCancelled()) {
							out.write(buffer, offset, count);
							this.numBytesWritten += count;
							notifyListeners();
						} else {
							if (DBG) Log.d("DropBox.java", "cancel write");
							throw new IOException("canceled");
						}
					}

					public void write(int byteVal) throws IOException {
						if (!isCancelled()) {
							out.write(byteVal);
							this.numBytesWritten += 1;
							notifyListeners();
						} else {
							if (DBG) Log.d("DropBox.java", "cancel write");
							throw new IOException("canceled");
						}
					}

					private void notifyListeners() {
						for (ProgressListener listener : this.listeners) {
							listener.onProgress(this.numBytesWritten, this.totalBytes);
						}
					}
				}

				// Wraps the request body so its writes pass through ProgressableOutputStream, with
				// the body's content length as the total.
				class ProgressableEntity extends HttpEntityWrapper {
					final List<ProgressListener> listeners;

					ProgressableEntity(HttpEntity wrapped, List<ProgressListener> listeners) {
						super(wrapped);

						this.listeners = listeners;
					}

					public void writeTo(OutputStream out) throws IOException {
						this.wrappedEntity.writeTo(new ProgressableOutputStream(out, getContentLength(), this.listeners));
						this.wrappedEntity.consumeContent();
					}
				}
			}.executeOnExecutor(mIOTaskExecutor);
		}
	}

    }
