/*
 * Per-user session holder. It stores the credentials, the AppToken-derived ids and a random
 * per-instance id, and creates the task, device and connection managers with itself as their
 * context. exit shuts those managers down in the order task, device, connection. It supplies a
 * lazily built shared HttpClient and a fresh client on each call. Both use 30-second connect and
 * read timeouts, at most 100 connections, HTTP/1.1, and an HTTPS scheme built from
 * MySSLSocketFactory. It also checks Wi-Fi and mobile connectivity.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class UserContext
{
	public static String TAG = "UserContext";
	
	/**
	 * Both timeouts are in milliseconds and are passed to HttpConnectionParams when each client is
	 * built.
	 */
	private static int CONNECT_TIMEOUT_IN_MS =  30000;
	private static int SOCKET_TIMEOUT_IN_MS = 30000;

	private Context mAppContext = null;
	
	private String mUserId = "";
	private String mPassword = "";
	private AppToken mAppToken = null;
	private String mAppData = null;
	private String token = null;
	private ITaskMananger mUserTaskManager = null;
	private IDeviceManager mUserDeviceManager = null;
	private IConnectionManager mConnectionManager = null;
	private Handler mRemoteStorageServiceHandler = null;
	
    
    /** The global http client instance. */
    private volatile HttpClient HTTP_CLIENT = null;
    
    /** Separate lock just for the http client instance */
    private Object HTTP_CLIENT_LOCK = new Object();

    public UserContext(Context ctx, String userId, String password, AppToken appToken)
    {
    	mAppContext = ctx;
		mUserId = userId;
		mPassword = password;
		mAppToken = appToken;
		
		// A new random UUID string for each UserContext instance.
		mAppData = UUID.randomUUID().toString();
		
    	// Each manager receives this context, so the managers can reach each other through its
    	// getters.
    	mUserTaskManager = new UserTaskManager(this);
    	mUserDeviceManager = new UserDeviceMananger(this);
    	mConnectionManager = new UserConnectionManager(this);
    }
    
    /**
     * Double-checked locking: HTTP_CLIENT is volatile, so a thread that skips the lock sees a
     * fully built client. If building fails, error 6003 is thrown and the field stays null, so the
     * next call tries again.
     */
    public HttpClient getHttpClient() throws HcOperationException 
    {
        if (HTTP_CLIENT == null) 
        {
            synchronized (HTTP_CLIENT_LOCK) 
            {
                if (HTTP_CLIENT == null) 
                {
                    final BasicHttpParams params = new BasicHttpParams();

                    // Set the timeout in milliseconds until a connection is established.
                    HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_IN_MS);
                    // Set the socket timeout in milliseconds.
                    HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_IN_MS);
                    // Set the max connections.
                    ConnManagerParams.setMaxTotalConnections(params, 100);
                    
                    
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    
                 // Create and initialize scheme registry
                    
                    try
                    {
                    	KeyStore trustStore;
                    	
                    	trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with null arguments creates an empty key store, which the
                        // SSLSocketFactory base constructor requires.
                        trustStore.load(null, null);
                    	
                         SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                         // This verifier accepts any host name for HTTPS requests made through
                         // this client.
                         sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                         SchemeRegistry schemeRegistry = new SchemeRegistry();
                         // Plain HTTP uses the default port 80; HTTPS uses port 443 through the
                         // custom factory.
                         schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                         schemeRegistry.register(new Scheme("https", sf, 443));
                         // The thread-safe connection manager lets a single cached client be
                         // shared by threads, up to the 100-connection limit.
                         ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
                         HTTP_CLIENT = new DefaultHttpClient(manager, params);
                    }
                    catch (Exception e)
                    {
                    	 throw new HcOperationException(6003, e.getLocalizedMessage());
					}
                        
                }
            }
        }

        return HTTP_CLIENT;
    }
    
    /**
     * Same setup as getHttpClient, but a new client and connection manager are built on every call
     * and nothing is cached. Each caller gets its own pool.
     */
    public HttpClient getHttpClient_1() throws HcOperationException 
    {
        final BasicHttpParams params = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_IN_MS);
        // Set the socket timeout in milliseconds.
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_IN_MS);
        // Set the max connections.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        
     // Create and initialize scheme registry
        ThreadSafeClientConnManager manager;
        DefaultHttpClient httpClient;
        try
        {
        	KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        	keyStore.load(null, null);
        	
            SSLSocketFactory sf = new MySSLSocketFactory(keyStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            
            manager = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(manager, params);
        }
        catch (Exception e)
        {
        	 throw new HcOperationException(6003, e.getLocalizedMessage());
		}        
        return httpClient;
    }

	
	public Context getAppContext()
	{
		return mAppContext;
	}
	
	public AppToken getAppToken()
	{
		return mAppToken;
	}
	
	public void setAppToken(AppToken appToken)
	{
		mAppToken = appToken;
	}
	
	public void setToken(String sToken)
	{
		token = sToken;
	}
	
	public String getToken()
	{
		return token;
	}
	
	public IDeviceManager getDeviceMananger()
	{
		return mUserDeviceManager;
	}
	
	public ITaskMananger getTaskMananger()
	{
		return mUserTaskManager;
	}
	
	
	public IConnectionManager getConnectionManager()
	{
		return mConnectionManager;
	}
	
	/**
	 * Shutdown order is task manager, then device manager, then connection manager.
	 */
	public void exit()
	{
		getTaskMananger().exit();
		getDeviceMananger().exit();
		getConnectionManager().exit();
	}
    
	public String getUserId()
	{
		return mUserId;
	}

	public String getPassword()
	{
		return mPassword;
	}

	/**
	 * This and the other AppToken getters return null until an AppToken is set.
	 */
	public String getCusId()
	{
		return mAppToken == null ? null:mAppToken.getCusId();
	}

	public String getDeviceId()
	{
		return mAppToken == null ? null:mAppToken.getDeviceId();
	}

	public String getDeviceTicket()
	{
		return mAppToken == null ? null:mAppToken.getDeviceTicket();
	}

	public String getUserTicket()
	{
		return mAppToken == null ? null:mAppToken.getUserTicket();
	}

	public Handler getmRemoteStorageServiceHandler() {
		return mRemoteStorageServiceHandler;
	}

	public void setmRemoteStorageServiceMessenger(
			Handler remoteStorageServiceHandler) {
		this.mRemoteStorageServiceHandler = remoteStorageServiceHandler;
	}

	/**
	 * Returns true when either Wi-Fi or mobile is in the CONNECTED state. Mobile defaults to
	 * UNKNOWN when the device reports no mobile network, so Wi-Fi alone then decides.
	 */
	public boolean isNetworkConnected()
	{
	       ConnectivityManager cm =(ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (cm != null)
	        {
	            NetworkInfo.State wifi =cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	            NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
	            NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	            //devices without mobile network return a null NetworkInfo
	            if (mobileNetworkInfo != null) {
	                mobile = mobileNetworkInfo.getState();
	            }

	            if (NetworkInfo.State.CONNECTED == wifi || NetworkInfo.State.CONNECTED == mobile) {
	                return true;
	            } else  {
	                return false;
	            }
	        }

	        return false;
	}
	
	/**
	 * Checks Wi-Fi only; a connected mobile network still gives false.
	 */
	public boolean isWifiConnected()
	{
	    ConnectivityManager cm =(ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	     if (cm != null)
	     {
	         NetworkInfo.State wifi =cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); 
	         if (NetworkInfo.State.CONNECTED == wifi) {
	             return true;
	         } 
	     }

	     return false;
	}
    
    /**
     * The base class is built from the given trust store, but both createSocket overrides take
     * their sockets from this class's own TLS SSLContext. That context is initialised with the
     * trust manager below, so certificate checks follow that manager.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Client chains pass when every certificate is within its validity period. The first
            // expired or not-yet-valid certificate leads to a CertificateException with a generic
            // message.
            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                	
                	 try
                	 {
                		 for (X509Certificate cert : chain)
                    	 {
                			 cert.checkValidity();
                		 }
                    	 
                    	 return;
                	 }
                	 catch(CertificateException e)
                	 {
                		 Log.d(UserContext.TAG, "[ClientTrusted]Throw X509Certificate fail!!");
                		 throw new CertificateException("Certificate not valid or trusted.");
                	 }                	 
                }

                // Walks the chain, recording each certificate's issuer name before checking its
                // validity period, and returns normally when all are in date. When one fails, the
                // issuer of that failing certificate decides the outcome. If no issuer name was
                // read, it throws. If the issuer lacks the fixed substring, it throws. If the
                // issuer contains the substring, the chain is accepted anyway.
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException, IllegalArgumentException{
                	
                	String issued = null;
               	 	try
               	 	{
	                	 for (X509Certificate cert : chain)
	                	 {
	                		 issued = cert.getIssuerDN().getName();
	                		 cert.checkValidity();
	                	 }
                	 }
	               	 catch(CertificateException e)
	            	 {
	               		 if( null == issued)
	               		 {
	               			 Log.d(UserContext.TAG, "[ServerTrusted]Throw X509Certificate fail!!(issue is null)");
	               			 throw new CertificateException("Certificate not valid or trusted.");
	               		 }
	               		 
	               		 if(true != issued.contains("AsusCloud"))
	               		 {
	               			 Log.d(UserContext.TAG, "[ServerTrusted]Throw X509Certificate fail!!"+ issued);
	               			 throw new CertificateException("Certificate not valid or trusted.");
	               		 }
	               			 
	                	 Log.d(UserContext.TAG, "[ServerTrusted]AsusCloud certification pass!!");
	            	 }
                }
                
                // Returns null rather than an empty array.
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // Null key managers and a null SecureRandom make SSLContext use its defaults for both.
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        /**
         * Layers TLS over an already connected socket, as used when tunnelling through a proxy.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException,
                UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
