/*
 * Downloads a remote file into a local file as a background task, resuming from however many bytes
 * the file already holds. doInBackground opens the file and checks free space with getAvailSpace.
 * It then builds a client with getHttpClient, whose https scheme uses MySSLSocketFactory, and asks
 * getAwsDownload for the data from the current file length onward. Bytes are appended chunk by
 * chunk with a progress callback after each, and the loop stops early on cancellation. Failures
 * from any step are parked in errorCode and errorString, and the listener gets exactly one final
 * completed or failed call after cleanup.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsDownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Download extends UserConnectionTask {

	/**
	 * Receives progress, completion and failure callbacks; doInBackground calls it without a null
	 * check, unlike onError.
	 */
	private HomeCloudManager.HomeCloudDownloadOpertationListener downloadListener;
	/**
	 * Resume offset in bytes; the constructor value is replaced by the real file length once
	 * doInBackground opens the file.
	 */
	private long progress = 0;
	/**
	 * File written in place; its existing length decides where the download resumes.
	 */
	private File constTmpFile;
	/**
	 * Used by getHttpClient as the connect timeout (30,000 ms); SOCKET_TIMEOUT_IN_MS below is the
	 * read timeout of the same length.
	 */
	private static int CONNECT_TIMEOUT_IN_MS = 30*1000;
	private static int SOCKET_TIMEOUT_IN_MS = 30*1000;
	/**
	 * Socket factory whose sockets come from its own TLS context, not from the trust store handed
	 * to the superclass.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
	    /**
	     * Field initializers run before the constructor body, so sslContext already exists when it
	     * is initialized at the end of the constructor.
	     */
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // platform trust store, used to verify the server's certificate chain
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        tmf.init((KeyStore) null);
	        // The first trust manager from the default factory is cast to X509TrustManager and
	        // used for the full chain check below.
	        final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

	        // Client chains are only checked for their validity dates; server chains get that date
	        // check first and then the platform check.
	        TrustManager tm = new X509TrustManager() {
	            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            	try {
	            		for (X509Certificate cert : chain) {
	            			cert.checkValidity();
	            		}
	            	} catch(CertificateException e) {
	            		Log.d("Download.java", "[ClientTrusted]Throw X509Certificate fail!!");
	            		throw new CertificateException("Certificate not valid or trusted.");
	            	}            	
	            }
	            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException {
	            	try {
	            		for (X509Certificate cert : chain) {
	            			cert.checkValidity();
	            		}
	            	} catch(CertificateException e) {
	            		Log.d("Download.java", "[ServerTrusted]Throw X509Certificate fail!!");
	            		throw new CertificateException("Certificate not valid or trusted.");
	            	}
	            	// Reached only when every certificate is inside its validity period; the
	            	// platform manager then verifies the chain against the trusted roots and
	            	// throws if it fails.
	            	defaultTrustManager.checkServerTrusted(chain, authType);
            	}
	            public X509Certificate[] getAcceptedIssuers() {
	                return null;
	            }
	        };

	        // No key managers, so no client certificate is offered; a null random source makes the
	        // default one be used.
	        sslContext.init(null, new TrustManager[] { tm }, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        // Wraps an already connected socket in TLS using this factory's context.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}

	/**
	 * Used by getAvailSpace to look up the storage service.
	 */
	private Context context = null;
	/**
	 * Total expected file size in bytes, used only in the free space check.
	 */
	private long size = 0;
	/**
	 * Built fresh on each run and shut down and cleared in the finally block.
	 */
	private HttpClient mHttpClient = null;
	/**
	 * The superclass gets null for the message object and reply messenger, so results travel only
	 * through downloadListener.
	 */
	public Download(UserContext userContext, Context context, File constTmpFile,long fileLength,
			String src,long size,
			HomeCloudManager.HomeCloudDownloadOpertationListener downloadListener,HcConnection mHcConnection) {

		super(userContext, null , null,mHcConnection);

		srcFile = src;
		this.downloadListener = downloadListener;
		this.progress = fileLength;
		this.constTmpFile = constTmpFile;
		this.context = context;
		this.size = size;

	}

	/**
	 * Forwards the code with an empty message, and does nothing when no listener was given.
	 */
	@Override
	public void onError(int errCode) {
		if(downloadListener!=null){
			downloadListener.onDownloadFailed(errCode, "");
		}
	}
	private String srcFile = null;
	/**
	 * Stays 0 on success, and that 0 is what doInBackground returns.
	 */
	private int errorCode;
	private String errorString;

	@Override
	int getResponseType() {
		return 109;
	}

	private boolean DBG = true;

	/**
	 * Returns 0 on success, 6004 when cancelled, otherwise the failure code.
	 */
	@Override
	protected Integer doInBackground(Object... arg0) {
		if(DBG&&DBG)Log.d("Download.java","Download Task start time:"+new Date(System.currentTimeMillis()));

		RandomAccessFile out = null;
		long totalSize = 0;
		InputStream input = null;
		boolean result=false;
		try {
			if(DBG)Log.d("Download.java","FilePath="+constTmpFile.getAbsolutePath());
			out = new RandomAccessFile(constTmpFile, "rw");
			// resume from the end of the partially downloaded file
			progress = out.length();
			out.seek(progress);
			if(DBG)Log.d("Download.java","RandomAccessFile offset="+progress+" time:"+new Date(System.currentTimeMillis()));
			// totalSize starts at the offset so progress reports are cumulative: 2,097,152 bytes
			// on disk plus a 1,048,576-byte chunk reports 3,145,728.
			if(progress != 0){
				totalSize = progress;
			}


			// Compares the remaining bytes in KB with free KB: size 10,485,760 and progress
			// 2,097,152 leave 8,388,608 bytes, shifted right by 10 gives 8192 KB needed.
			if((size-progress)>>10 > getAvailSpace(context, constTmpFile.getAbsolutePath())) {

				Log.e("Download.java", "executeDownloadFile insufficient storage");
				errorCode = 3;
				errorString = "insufficient storage";

			} else {	

				com.teltario.service.cloudstorage.homecloud.request.getAwsDownload toDownload;
				
				final String urlString=getHcConnection().getDownloadUrl(srcFile);
				
				mHttpClient=getHttpClient();
				// progress is passed as the starting offset for the request.
				toDownload = new com.teltario.service.cloudstorage.homecloud.request.getAwsDownload(getUserContext(),mHttpClient,urlString,progress);
				HttpResponse mHttpResponse=toDownload.execute();
				Log.d("Download.java", "toDownload.getStatusCode():"+toDownload.getStatusCode()+" time:"+new Date(System.currentTimeMillis()));
				// 200 and 206 both count as success; any other status is turned into an error
				// code, and result stays false.
				if(toDownload.getStatusCode()!=200&&toDownload.getStatusCode()!=206){
					// not success
					this.errorCode=HcAwsErrorCoverter.converter(toDownload.getStatusCode());
					Log.d("Download.java", "else errorCode:"+this.errorCode);
				}else{
					// get success
					// a 200 reply carries the whole file, so it replaces the bytes already on disk
					if(toDownload.getStatusCode()==200&&progress!=0){
						// Truncating before seeking back keeps stale bytes from the earlier
						// attempt from sitting past the new end of the file.
						out.setLength(0);
						out.seek(0);
						totalSize=0;
					}
					input=mHttpResponse.getEntity().getContent();

					int read;              
					byte[] buffer = new byte[1024 * 1024];

					// A read returning 0 or -1 ends the loop; cancellation is checked only after a
					// chunk is written, so one more chunk may land after cancel.
					while ((read = input.read(buffer, 0, buffer.length)) > 0) {
						out.write(buffer, 0, read);
						totalSize += read;
						downloadListener.onDownloadProgress(totalSize);
						if (isCancelled()) {
							Log.d("Download.java", "download cancel");
							result=false;
							break;
						}


					}
					// result becomes true only when the loop ended without cancellation.
					if(!isCancelled()){
						result=true;
					}
				}

			}
		} catch (IOException e) {
			Log.e("Download.java", e.toString());
			// Local I/O and stream state failures share code 206.
			errorCode = 206;
			errorString = e.getMessage();

		} catch (IllegalStateException e) {
			Log.e("Download.java", e.toString());
			errorCode = 206;
			errorString = e.getMessage();
		} catch (HcOperationException e) {
			
			// An HcOperationException carrying 206 becomes 6005, keeping it apart from the 206
			// used for local I/O failures.
			if(e.getErrCode()==206){
				errorCode= 6005;
			}else{
				errorCode = e.getErrCode();
			}
			
			errorString = e.getMessage();
		} catch (Exception e) {
			Log.e("Download.java", e.toString());
			// Catch-all code for any other exception thrown in the try block.
			errorCode = 999;
			errorString = e.getMessage();

		}finally{
			// Shutting down the connection manager closes its connections before the input stream
			// is closed; a failing close is only logged.
			if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
				Log.d("Download.java", "shut down mHttpClient");
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("Download.java", "result:"+result+" errorCode:"+errorCode+" time:"+new Date(System.currentTimeMillis()));
		// Cancellation is checked before result, so a run cancelled at any point reports 6004
		// rather than completion.
		if(isCancelled()){
			Log.d("Download.java", "isCancelled()");
			downloadListener.onDownloadFailed(6004, "the connection has been canceled.");
			return 6004;
		}else if(result){
			downloadListener.onDownloadCompleted();
		}else{
			downloadListener.onDownloadFailed(errorCode, errorString);
		}

		return errorCode;
	}
	/**
	 * Returns free space in KB on the volume holding path, or 0 for a null or empty path; the
	 * first volume that matches wins.
	 */
	public long getAvailSpace(Context ctx, String path) { 
		Log.d("Download.java", "getAvailSpace path:"+path);
		long availSpace = 0;

		if(path != null) {
			try{
				if (path.length() == 0) {
					return 0;
				}
				
				// Start to detect correct volume:
				Object[] storageVolume = null;
				StorageManager storageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
				storageVolume = StorageManagerHelper.getVolumeList(storageManager);
				if(storageVolume != null) {
					for (int i = 0; i < storageVolume.length; i++) {
						if(DBG)Log.d("Download.java", "storageVolume[i]:"+storageVolume[i]);
					boolean isEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);

						
						String storagePath = StorageVolumeHelper.getPath(storageVolume[i]);
						boolean isRemoveable = StorageVolumeHelper.isRemovable(storageVolume[i]);
						
						
						// An emulated volume matches when path starts with /sdcard or with the
						// volume's own path.
						if(isEmulated && (path.startsWith("/sdcard") || (storagePath != null && path.startsWith(storagePath)))) {
							StatFs stat = new StatFs(storagePath);
							// Available blocks are shifted to thousands before multiplying:
							// 1,048,576 blocks of 4096 bytes give 1024 × 4096 = 4,194,304 KB.
							availSpace = (stat.getAvailableBlocks() >> 10) * stat.getBlockSize(); // free size in KB
							if(DBG)Log.d("Download.java", "isEmulated getAvailSpace MEDIA_MOUNTED availSpace: "+availSpace+"KB");
							break;
						} else if(isRemoveable && (path.startsWith("/Removable/MicroSD") || path.startsWith("/storage/MicroSD") || path.startsWith("/storage/sdcard1")) 
								&& storagePath != null && (storagePath.equals("/Removable/MicroSD") || storagePath.equals("/storage/MicroSD") || storagePath.equals("/storage/sdcard1"))){
							StatFs stat = new StatFs(storagePath);
							availSpace = (stat.getAvailableBlocks() >> 10) * stat.getBlockSize(); // free size in KB
							if(DBG)Log.d("Download.java", "isRemovable getAvailSpace MEDIA_MOUNTED availSpace: "+availSpace+"KB");
							break;
						} else if(storagePath != null && storagePath.contains("USB") && path.startsWith(storagePath)) {
							availSpace = new File(storagePath).getUsableSpace() >> 10;
							if(DBG)Log.d("Download.java", "getAvailSpace usb MEDIA_MOUNTED availSpace: "+availSpace+"KB");
							break;
						}
					}
				} else {
					Log.e("Download.java", "getAvailSpace storageVolume is null when calling initEnvironment()");
				}
			} catch (Exception ex) {
				Log.e("Download.java", "getAvailSpace exception:"+ex.toString());
			}
		} else {
			return 0;
		}
		// Also used when a matched volume reported 0; a path with no parent throws, is logged, and
		// leaves 0.
		if (availSpace == 0) {
			try{
				availSpace = new File(path).getParentFile().getUsableSpace() >> 10;
			} catch (Exception ex) {
				Log.e("Download.java", "getAvailSpace 11 exception:"+ex.toString());
			}
		}
		Log.d("Download.java", "getAvailSpace availSpace: "+availSpace+"KB");
		return availSpace;
	}
	/**
	 * Any failure while building the client is rethrown as HcOperationException 6003.
	 */
	private HttpClient getHttpClient()
			throws HcOperationException {
		HttpClient client;
		HttpParams params = new BasicHttpParams();

		HttpConnectionParams
				.setConnectionTimeout(params, CONNECT_TIMEOUT_IN_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_IN_MS);
		ConnManagerParams.setMaxTotalConnections(params, 100);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();

		try {

			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// An empty key store satisfies the superclass constructor; trust decisions come from
			// MySSLSocketFactory's own context.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(
					trustStore);
			// Host names are checked against the certificate with the library's browser-compatible
			// rules.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			// The thread-safe manager owns all connections and is shut down in doInBackground's
			// finally block.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			Log.e("Download.java",
					"getHttpClient() Exception:" + e.toString());
			throw new HcOperationException(
					6003,
					e.getLocalizedMessage());
		}
		return client;
	}
}
