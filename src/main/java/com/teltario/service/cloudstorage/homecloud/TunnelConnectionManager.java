/*
 * Keeps one process-wide manager for NAT tunnel connections to remote devices. It hands out one
 * TunnelConnection per device id, bound to one of four local HTTP/HTTPS port pairs, and drives the
 * native library through init, wake-up, make-call and hang-up, reporting results to registered
 * callbacks. Native init and deinit run as tasks on one single-thread executor, while calls and
 * hang-ups run on the shared AsyncTask pool. Each native completion arrives through NatCb and is
 * reposted to the main looper, where it runs holding this manager's lock. The shared state is the
 * connection map, the current app token, mIsInited, and mInitTask and mDeInitTask, whose non-null
 * values mark a pending init or deinit. A connect while the library is down starts init, and init
 * completion wakes every live connection; a token change or IP change goes through deinit first,
 * and deinit completion reinitialises when the current token differs from the one just torn down.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.teltario.natapi.NatConfig;
import com.teltario.natapi.NatNativeAPI;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.homecloud.request.UpdateProfile;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TunnelConnectionManager extends TunnelConnection.Friend implements NatCb.OnNATCBNativeListener, TunnelConnection.onConnectionWakeUpListener {
    private static final boolean DBG = HcConstants.DBG;
    private static final String TAG = "TunnelConnectionManager";
    
    /**
     * Remote ports given to every connection that gets a fresh local slot; a connection that takes
     * over a closed connection's slot copies that connection's remote ports instead.
     */
    private static final String[] REMOTE_PORTS = new String[] {"50080", "50443"}; 

    /**
     * Built eagerly when the class loads, so the constructor loads the native library the first
     * time this class is touched.
     */
    public static final TunnelConnectionManager INSTANTCE = new TunnelConnectionManager();
    /**
     * all the tunnel connection in appliction must be managed by this instance
     */
    private HashMap<String, TunnelConnection> mTunnelConnections;
    
    /**
     * callback list
     */
    public interface TunnelConnectionManagerCallback {
        /**
         * Called once per attempt that was marked started (see sendConnectResult), or directly
         * with false when a connected tunnel is closed from the far side in
         * onHangUpCallCompletion.
         */
        public void onConnectResult(TunnelConnection connection, boolean bSuccess);
        public void onConnectionClosed(TunnelConnection connection);
        public void onConnectionTimeOut(TunnelConnection connection);
        /**
         * The token passed is the one the init task captured, which may already differ from the
         * current token; the manager then queues a deinit itself.
         */
        public void onInitComplete(Boolean bSuccess, AppToken initAppToken);
        public void onDeInitComplete(Boolean bSuccess, AppToken deAppToken);
        public void onIPChanged();
    }
    /**
     * Notified in registration order; ArrayList keeps duplicates, so a callback added twice is
     * notified twice, and removeCallback drops only one copy.
     */
    private ArrayList<TunnelConnectionManagerCallback> mCallbacks;
    
    /**
     * private member
     */
    private AppToken mCurAppToken = null;
    /**
     * Every native call goes through this binding, and each init passes the same mNatCb, so all
     * completions come back to this manager's listener methods.
     */
    private NatNativeAPI xNatApi = null;
    private NatCb mNatCb = null;
    /**
     * Set true only by a successful init completion, and cleared as soon as a deinit is decided,
     * before it finishes, so no new wake-up starts on a library being torn down.
     */
    private volatile boolean mIsInited = false;
    
    /**
     * Created lazily by getMainHandler; volatile because of the double-checked creation there.
     */
    private volatile Handler mMainHandler = null;
    /**
     * One worker thread runs InitTask and DeInitTask, so their background native calls run one
     * after another in the order they were queued and never overlap.
     */
    private ExecutorService mSingleExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Non-null from the moment an init is queued until its completion is handled on the main
     * looper, so isIniting stays true after the native call itself has returned.
     */
    private volatile InitTask mInitTask = null;
    private volatile DeInitTask mDeInitTask = null;
    /**
     * Parallel slot arrays: index i of the HTTP array always goes together with index i of the
     * HTTPS array when a connection is created.
     */
    private final String[] LOCAL_HTTP_PORT;
    private final String[] LOCAL_HTTPS_PORT;
        
    /**
     * Start times that the init and make-call completion handlers subtract from the current time
     * to report elapsed milliseconds in their send-log entries.
     */
    long startNatInit;
    long startMakeCall;
    /**
     * singleton ctr
     */
    private TunnelConnectionManager() {
        mTunnelConnections = new HashMap<String, TunnelConnection>();
        mCallbacks = new ArrayList<TunnelConnectionManagerCallback>();
        
        // The library is loaded before NatCb is created and this manager is set as its listener,
        // so later completions reach the listener methods below.
        xNatApi = new NatNativeAPI();
        xNatApi.LoaAndroidNatLib();
        mNatCb = new NatCb();
        mNatCb.setOnCompletionListener(this);

        LOCAL_HTTP_PORT = new String[4];
        LOCAL_HTTPS_PORT = new String[4];
        
        // Fills the four slots from fixed bases. For example, slot 0 is 5555/6666 and slot 3 is
        // 5558/6669, which matches the count that getMaxAvailableConnectionCount returns.
        for(int i = 0; i < 4; i++){
            LOCAL_HTTP_PORT[i] = "" + (i + 5555);
            LOCAL_HTTPS_PORT[i] = "" + (i + 6666);
        }
    }

    /*
     * ====INNER API===============================================================================================
     */

    /**
     * add callback to receive tunnel connection message
     * @param callback
     */
    public void addCallback(TunnelConnectionManagerCallback callback) {
        // Null is ignored, so the notification loops never meet a null entry.
        if(callback != null) {
            mCallbacks.add(callback);
        }        
    }

    /**
     * remove callback
     * @param callback
     */
    public void removeCallback(TunnelConnectionManagerCallback callback) {
        if(callback != null) {
            mCallbacks.remove(callback);
        }
    }
    
    /**
     * the tunnell library is initing
     * @return
     */
    public boolean isIniting(){
        return mInitTask != null;
    }

    /**
     * the tunnell library is de-initing
     * @return
     */
    public boolean isDeIniting(){
        return mDeInitTask != null;
    }
    
    /**
     * Order-insensitive comparison. The lengths must match, and each element of currentArray must
     * equal some element of newArray. For example, {"a","b"} against {"b","a"} gives true. Two
     * nulls count as equal and one null as different. A null element inside currentArray throws on
     * equals.
     */
    private boolean StringArrayEquals(String[] currentArray, String[] newArray) {
        if(currentArray == null && newArray == null) {
            return true;
        }
        else if(currentArray == null || newArray == null) {
            return false;
        }

        if(currentArray.length != newArray.length) {
            return false;
        }

        for (String current : currentArray) {
            boolean find = false;

            for (String newString : newArray) {
                if(current.equals(newString)) {
                    find = true;
                    break;
                }
            }

            if(!find) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a new token would configure the tunnel the same way as the current one.
     * Equal objects match first. A missing device id or ticket on either side ends the check as a
     * match. Otherwise the device id, the ticket, and the sip, stun and turn lists with their
     * counts must all agree, with list order ignored.
     */
    private boolean isAppTokenEqualsForTunnel(AppToken currentToken, AppToken newToken) {        
        if(currentToken == null && newToken == null){
            return true;
        }else if(currentToken == null || newToken == null){
            return false;
        }
        
        if(newToken.equals(currentToken)){
            //if obj is equal, return true
            return true;
        }
        
        // For example, a stored token whose device id is null matches any new token, so
        // setAppToken then reports no change even if the server lists differ.
        if(currentToken.getDeviceId() == null || newToken.getDeviceId() == null){
            return true;
        }
        if(!currentToken.getDeviceId().equals(newToken.getDeviceId())){
            return false;
        }
        
        if(currentToken.getDeviceTicket() == null || newToken.getDeviceTicket() == null){
            return true;
        }

        if(!currentToken.getDeviceTicket().equals(newToken.getDeviceTicket())) {
            return false;
        }

        if(currentToken.getSipCount() != newToken.getSipCount() || !StringArrayEquals(currentToken.getSip(), newToken.getSip())) {
            return false;
        }

        if(currentToken.getStunCount() != newToken.getStunCount() || !StringArrayEquals(currentToken.getStun(), newToken.getStun())) {
            return false;
        }

        if(currentToken.getTurnCount() != newToken.getTurnCount() || !StringArrayEquals(currentToken.getTurn(), newToken.getTurn())) {
            return false;
        }
            
        return true;
    }

    /**
     * set app token what includes device id, device ticket and tunnel server addresses.
     * 
     * Cases that trigger tunnel library Deinit while the tunnel is inited:
     * 1): the token is null but current app token is not null.
     * 2): the token is valid and differs from the current token for the tunnel.
     * @param appToken
     * @return true if the token has changed for the tunnel
     */    
    public boolean setAppToken(AppToken appToken) {
        if(DBG) {            
            Log.d(TAG, "  ---- setAppToken start ----  ");
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
            Log.d(TAG, "  ---- setAppToken end ----  ");
        }

        // Clearing the token. Whatever is pending picks up the null token: onInitLibCompletion and
        // onDeInitLibCompletion compare against mCurAppToken when they run.
        if(appToken == null && mCurAppToken != null) {
            if(isIniting()) {
                //Update to new app token
                mCurAppToken = appToken;
            }
            else if(isDeIniting()) {
                mCurAppToken = appToken;
            }
            else if(mIsInited) {
                // Deinit is queued with the old token and the current token becomes null, so
                // deinit completion finds no valid token to reinit with and fails the pending
                // connects instead.
                mDeInitTask = new DeInitTask(mCurAppToken);
                mCurAppToken = appToken;
                mDeInitTask.executeOnExecutor(mSingleExecutorService);
            }
            // Cleared in every branch, even when init is only pending, so connect and
            // removeConnection fall through to the pending-task checks rather than waking up.
            mIsInited = false;
            return true;
        }
        else if(appToken != null && appToken.isValid()) {                
            // Computed before any branch so that it serves both the early return for an inited
            // library and the value returned at the end.
            boolean isEquals = isAppTokenEqualsForTunnel(mCurAppToken, appToken);
            Log.d(TAG, "setAppToken() isEquals=" + isEquals);                                                              
            
            if(isIniting()) {
                //Update to new app token
                mCurAppToken = appToken;                
            }
            else if(isDeIniting()) {
                //Update to new app token
                mCurAppToken = appToken;
            }
            else if(mIsInited) {      
                // Same tunnel configuration on a running library: nothing to redo, and the stored
                // token object is left as it was.
                if(isEquals) {
                    //Do nothing if the token is equal
                    return false;
                }

                //Deinit tunnel and wait for DeInit completion then init new Token
                mDeInitTask = new DeInitTask(mCurAppToken);                
                mCurAppToken = appToken;                
                // Deinit runs with the old token while mCurAppToken already holds the new one, so
                // onDeInitLibCompletion sees them differ and queues init with the new token.
                mDeInitTask.executeOnExecutor(mSingleExecutorService);
            }
            else {
                //Update to new app token
                mCurAppToken = appToken;
            }            
            mIsInited = false;
            // Example: with no stored token and a valid one arriving while idle, isEquals is
            // false, so the token is stored and true returned; init itself waits for the next
            // connect.
            return !isEquals;
        }

        // A non-null but invalid token, or null when nothing is stored, changes nothing and
        // reports no change.
        return false;     
    }

    /**
     * Returns the lowest slot whose HTTP port no live connection holds; canceled connections still
     * in the map do not block their slot. Example: live connections on 5555 and 5557 give index 1,
     * and all four held gives -1.
     */
    private int getFreePortIndex(){
        for(int i = 0; i < 4; i++){
            String port = LOCAL_HTTP_PORT[i];

            boolean freePort = true;
            Collection<TunnelConnection> connections = mTunnelConnections.values();
            for(TunnelConnection connection : connections){
                if(!connection.isCancel() && connection.getLocalPort()[0].equals(port)) {                        
                    freePort = false;
                    break;
                }
            }

            if(freePort){
                return i;
            }
        }

        return -1;        
    }
    
    /**
     * Frees a slot by closing one live connection. It prefers the first live one reporting an
     * error, then takes the first live one in HashMap iteration order, which is unspecified. It
     * returns the closed connection so its ports can be reused, or null when no live connection
     * exists.
     */
    private TunnelConnection closeFirstAvailableConnection() {
        if(DBG) Log.d(TAG, "closeFirstAvailableConnection start" );
        
        //Step1: Find the first unused connection
        if(DBG) Log.d(TAG, "closeFirstAvailableConnection find connection step1" );        
        Collection<TunnelConnection> connections = mTunnelConnections.values();
        for(TunnelConnection connection : connections) {        
            if(!connection.isCancel() && connection.isError()){
                if(DBG) Log.d(TAG, "find connection deivceID=" + connection.getRemoteDeviceId() );
                if(DBG) Log.d(TAG, "find connection port=" + connection.getRemotePort() );
                
                // closeConnection marks it canceled, so it stops counting as live here and in
                // getFreePortIndex, though a connected one stays in the map until its hang-up
                // completes.
                closeConnection(connection);
                return connection;
            }
        }
        
        //Step2: Find any not closed connection
        if(DBG) Log.d(TAG, "closeFirstAvailableConnection find connection step2" );        
        connections = mTunnelConnections.values();
        for(TunnelConnection connection : connections) {
            if(!connection.isCancel()){
                if(DBG) Log.d(TAG, "find connection deivceID=" + connection.getRemoteDeviceId() );
                if(DBG) Log.d(TAG, "find connection port=" + connection.getRemotePort() );
                
                closeConnection(connection);
                return connection;
            }
        }        
        return null;
    }

    /**
     * get the tunnel connection of a device, or create a new one
     * @param userContext
     * @param userId
     * @param deviceId
     * @return
     * @throws HcOperationException 
     */
    public TunnelConnection getTunnelConnection(UserContext userContext, String userId, String deviceId) throws HcOperationException {
        // Missing ids give null instead of an exception or a new entry.
        if(userId == null || deviceId == null){
            return null;
        }

        if(DBG) {
            Log.d(TAG, "  ---- getTunnelConnection start ----  ");
            Log.d(TAG, "  userId=" + userId);
            Log.d(TAG, "  deviceId=" + deviceId);
            Log.d(TAG, "  mCurAppToken=" + mCurAppToken);
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
        }
        
        // The same monitor is held by closeConnection, exit and all handler-posted callbacks, so
        // this lookup and insert cannot interleave with them.
        synchronized(this){
            TunnelConnection connection = mTunnelConnections.get(deviceId);
            Log.d(TAG, "  connection()=" + connection);

            if(connection != null) {                        
                Log.d(TAG, "  connection isCancel=" + connection.isCancel());
                Log.d(TAG, "  connection isConnected=" + connection.isConnected());
                // return the existing connection of the same deviceId
                if(!connection.isCancel()) {
                    return connection;
                }
                //the connection has been canceled
                throw new HcOperationException(6004, "the connection has been canceled.");
            }
            else {
                TunnelConnection newconn = null;       
            
                //find free local port to create a new connection
                int freeIndex = getFreePortIndex();
                Log.d(TAG, "  freeIndex=" + freeIndex);
                if(freeIndex >= 0){
                    newconn = new TunnelConnection(userContext, userId, deviceId, new String[] {LOCAL_HTTP_PORT[freeIndex], LOCAL_HTTPS_PORT[freeIndex]}, REMOTE_PORTS);                    
                }
                else {
                    //if there is no free local port, close an exsiting valid connection, and reuse the same local port.
                    connection = closeFirstAvailableConnection();                
                    // The new connection shares the closed connection's ports and waits. When the
                    // old one is removed, removeConnection resumes the first started, unstarted
                    // connection found on that HTTP port.
                    newconn = new TunnelConnection(userContext, userId, deviceId, connection.getLocalPort(), connection.getRemotePort());
                }

                // Creating the connection sends nothing native; traffic begins only when the
                // caller passes it to connect.
                mTunnelConnections.put(deviceId, newconn);                
                if(DBG) Log.d(TAG, "  ---- getTunnelConnection end ----  ");
                return newconn;
            }
        }                
    }
    
    /**
     * The connection has been timeout, wake it up and make call.
     * 
     * Two Case: 
     * 1. Should Init Tunnell, then make call.
     * 2. Should awake, then make call.
     * @param connection
     * @throws HcOperationException 
     */
    public void connect(TunnelConnection connection, boolean bForce) throws HcOperationException {
        if(DBG) {
            Log.d(TAG, "  ---- connect start ----  ");
            Log.d(TAG, "  bforce  =" + bForce);                                                                                            
            if(connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  port    =" + connection.getRemotePort());                             
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());                                    
                Log.d(TAG, "  state=" + connection.getState());
            }            
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
        }
        if(connection == null) {
            return;
        }
        
        // A canceled connection cannot be reused; the caller must wait for its removal and then
        // request a new one.
        if(connection.isCancel()){
            throw new HcOperationException(6004, "the connection has been canceled.");
        }

        //Two case there is already an valid connection, force_hang_up close first then re-connect;
        if(connection.isConnected() && !bForce){
            // Already connected and not forced: success is reported at once, which notifies only
            // if the connection was marked started.
            sendConnectResult(connection, true);
        }
        else if(connection.isConnected()){                  
            setConnectionIsStarted(connection, true);            
            startHangup(connection);
        }
        else{
            setConnectionIsStarted(connection, true);
            
            // An earlier failure left an error state. Resetting it lets isStateNone pass below and
            // in the completion handlers, so the connection is treated as waiting again.
            if(connection.isError()) { 
                //reuse the error connection, so refresh the state
                setConnectionState(connection, 0);
            }

            // Nothing to do here: init completion resets and wakes every live connection,
            // including this one.
            if(isIniting()){
                //wait for Init completion
            }
            else if(isDeIniting()){
                // During deinit, fail now only when no reinit will follow, that is, when the
                // current token is null or equals the token being torn down. Otherwise
                // onDeInitLibCompletion starts init with the newer token and this connection is
                // woken after that.
                if((mCurAppToken == null || mCurAppToken.equals(mDeInitTask.getAppToken())) && connection.isStateNone()) {
                    sendConnectResult(connection, false);
                }
            }            
            else if(mIsInited) {
                //if the tunnel is inited, start to wake and make call               
                if(connection.isStateNone()) {
                    // A connection that is already waking up or calling is left alone, so a
                    // repeated connect does not start a second wake-up.
                    startWakingUp(connection);
                }
                
            }
            else{
                //if the tunnel is not inited, do Init first the wake and make call
                tunnelInit(mCurAppToken);
                // At this point nothing was pending and the library was down, so no queued init
                // can only mean the token is null or invalid, and the attempt fails at once.
                if(!isIniting()) {
                    sendConnectResult(connection, false);
                }
            }
        }        
        Log.d(TAG, "  ---- connect end ----  ");
    }
    
    /**
     * Sets state 4 on the calling thread, then hangs up the stored call id on the AsyncTask pool.
     * The outcome arrives in onHangUpCallCompletion, which clears the call id and decides between
     * removal, reconnect and reporting a closure.
     */
    private void startHangup(final TunnelConnection connection){
        if(DBG) {
            Log.d(TAG, "  ---- startHangup start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if(connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  port    =" + connection.getRemotePort());                             
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  CallId=" + connection.getCallId());
            }            
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
            Log.d(TAG, "  ---- startHangup end ----  ");
        }

        setConnectionState(connection, 4);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                xNatApi.NatHangupcall(connection.getCallId());
                return null;
            }            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the start time, sets state 2, and asks the library on the AsyncTask pool to connect
     * the local device to the remote one with the connection's server ports. onMakeCallCompletion
     * later finds the connection by remote device id.
     */
    private void startMakingCall(final TunnelConnection connection) {
        if(DBG) {
            Log.d(TAG, "  ---- startMakingCall start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if(connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  port    =" + connection.getRemotePort());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
                Log.d(TAG, "  connection.getSrvPortCnt()=" + connection.getSrvPortCnt());
                Log.d(TAG, "  connection.getSrvPort()=" + connection.getSrvPort());
            }            
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
            Log.d(TAG, "  ---- startMakingCall end ----  ");
        }
        
        startMakeCall = System.currentTimeMillis();
        
        setConnectionState(connection, 2);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                xNatApi.NatMakeCall(connection.getLocalDeviceId(),
                                    connection.getRemoteDeviceId(),
                                    30,
                                    connection.getSrvPortCnt(),
                                    connection.getSrvPort());                   
                return null;
            }            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }    

    /**
     * Sets state 1 and clears any old call id before handing the connection to the inherited
     * wakingUpConnection with this manager as listener; the outcome returns through
     * onConnectionWakeUp.
     */
    private void startWakingUp(TunnelConnection connection) {
        if(DBG) Log.d(TAG, "startWakingUp connection id=" + connection.getRemoteDeviceId());
        setConnectionState(connection, 1);
        setConnectionCallId(connection, -1);
        wakingUpConnection(connection, 30L, this);
    }

    /**
     * Drops the map entry and tells callbacks the connection closed, then resumes a connection
     * that was waiting for this one's local port (see getTunnelConnection).
     */
    private void removeConnection(final TunnelConnection connection) {
        if(DBG) {
            Log.d(TAG, "  ---- removeConnection start ----  ");
            Log.d(TAG, "  connection=" + connection);
            if(connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  port    =" + connection.getRemotePort());                        
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
            }            
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
            Log.d(TAG, "  ---- removeConnection end ----  ");
        }
        
        //remove it
        mTunnelConnections.remove(connection.getRemoteDeviceId());
        for(TunnelConnectionManagerCallback callback : mCallbacks) {
            callback.onConnectionClosed(connection);
        }
                
        //try to do next connection
        Collection<TunnelConnection> connections = mTunnelConnections.values();
        // A waiting connection is live, shares the freed HTTP port, has been asked to connect and
        // has not started yet. Only the first match is handled because of the break; any others
        // keep waiting.
        for(TunnelConnection nextConn : connections) {
            if(!nextConn.isCancel() && nextConn.getLocalPort()[0].equals(connection.getLocalPort()[0])){
                if(nextConn.isStateNone() && nextConn.isStartedToConnection()){
                    if(isIniting()){
                        //do nothing
                    }
                    else if(isDeIniting()){
                        // Same rule as in connect: fail only if deinit will not be followed by a
                        // reinit with a different token.
                        if(mCurAppToken == null || isAppTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken)) {
                            sendConnectResult(nextConn, false);
                        }
                    }                                                               
                    else if(mIsInited){
                        // The freed port can be used now, so the waiting connection starts its
                        // wake-up directly.
                        startWakingUp(nextConn);
                    }
                    else{
                        sendConnectResult(nextConn, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reports at most once per connect attempt. The started flag is cleared before notifying, so a
     * second result for the same attempt is dropped, and a connection never marked started
     * produces no callback.
     */
    private void sendConnectResult(TunnelConnection connection, boolean bSuccess) {
        if(DBG) {
            Log.d(TAG, "  ---- sendConnectResult start ----  ");                                                                                                                                  
            Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
            Log.d(TAG, "  port    =" + connection.getRemotePort());
            Log.d(TAG, "  bSuccess  =" + bSuccess);
            Log.d(TAG, "  isCancel=" + connection.isCancel());
            Log.d(TAG, "  isConnected=" + connection.isConnected());        
            Log.d(TAG, "  isStartedToConnection()=" + connection.isStartedToConnection());
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
            Log.d(TAG, "  ---- sendConnectResult end ----  ");
        }

        if(connection.isStartedToConnection()) {
            setConnectionIsStarted(connection, false);
            for(TunnelConnectionManagerCallback callback : mCallbacks) {
                callback.onConnectResult(connection, bSuccess);
            }        
        }
    }
    /**
     * close a tunnel conenction
     * @param connection
     */
    public synchronized void closeConnection(final TunnelConnection connection) {
        if(DBG) {
            Log.d(TAG, "  ---- closeConnection start ----  ");
            Log.d(TAG, "  connection=" + connection);                                                                                    
            if(connection != null) {
                Log.d(TAG, "  deviceID=" + connection.getRemoteDeviceId());
                Log.d(TAG, "  port    =" + connection.getRemotePort());
                Log.d(TAG, "  isCancel=" + connection.isCancel());
                Log.d(TAG, "  isConnected=" + connection.isConnected());
            }            
            Log.d(TAG, "  mIsInited    ="+ mIsInited);
            Log.d(TAG, "  isIniting()  ="+ isIniting());
            Log.d(TAG, "  isDeIniting()="+ isDeIniting());
            Log.d(TAG, "  ---- closeConnection end ----  ");
        }        
        
        // Null or already canceled connections are ignored, so closing twice has no further
        // effect.
        if(connection == null || connection.isCancel()){
        }
        else {
            //When call hang up, calling back may not be called if calling back timesout.
            //So destroy the connection without notification when do(never call back)
            setConnectionIsCancel(connection);
            
            //does not make call, just remove it
            if(connection.isStateNone() || connection.isError() || connection.isWakingUp()) {
                // Not in a call, so it is removed now. A connection in the make-call state is only
                // marked canceled here; onMakeCallCompletion hangs it up when the call result
                // arrives, and the hang-up completion removes it.
                removeConnection(connection);
            }
            else if(connection.isConnected()) {
                //close connection, dont tunnelDeinitWhenNoTransfer, 
                //wait for the hang up callback which will call tunnelDeinitWhenNoTransfer
                startHangup(connection);                
            }
            if(DBG) {
                Log.d(TAG, "  ---- closeConnection end ----  ");
            }
        }
    }      
    
    /*=============================================================================================*/
    /*
     * ====RUNNING IN AYSNC THREAD===============================================================================================
     */    
    private class InitTask extends AsyncTask<Void, Void, Void> {
        AppToken mAppToken = null;

        public InitTask (AppToken appToken) {
            mAppToken = appToken;
        }

        public AppToken getAppToken() {
            return mAppToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.w(TAG, "InitTask doInBackground");        
            // Builds the native config from the token captured when the task was queued, applies
            // it, and starts library init with mNatCb. The result is delivered through
            // onInitLibCompletion, not through this task's return value.
            NatConfig config = NatCfgInitData.createNatConfig(mAppToken);
            xNatApi.NatSetCfg(config);
            xNatApi.NatLibInit(mNatCb, config);
            return null;
        }         
    }

    
    private class DeInitTask extends AsyncTask<Void, Void, Void> {
        /**
         * The token active when deinit was queued, or null after an IP change or a failed init.
         * onDeInitLibCompletion compares it with the current token to decide whether to reinit.
         */
        AppToken mAppToken = null;

        public DeInitTask (AppToken appToken) {
            mAppToken = appToken;
        }

        public AppToken getAppToken() {
            return mAppToken;
        }

        @Override
        protected Void doInBackground(Void... params) {            
            xNatApi.NatDeinit();
            return null;
        }        
    }    
    /*=============================================================================================*/

    /*
     * ====RUNNING IN MAIN THREAD===============================================================================================
     */   
    
    public synchronized void exit() {
        // Iterates over a copy because closeConnection can reach removeConnection, which removes
        // from the map during the loop.
        Collection<TunnelConnection> connections = new ArrayList<TunnelConnection>(mTunnelConnections.values());
        for(TunnelConnection connection : connections) {
            if(!connection.isCancel()) {
                closeConnection(connection);
            }
        }
        // With a stored token and a ready library this queues a deinit. If init or deinit is
        // pending, the null token makes their completion skip any reinit.
        setAppToken(null);
    }

    @Override
    public void onIPChanged(String user_id, final String device_id) {
        if(DBG) Log.d(TAG, "onIPChanged, device_id = " + device_id);
        getMainHandler().post(new Runnable() {
            public void run() {
                //notify the callback for IP Changed
                for(TunnelConnectionManagerCallback callback : mCallbacks) {
                    callback.onIPChanged();
                }            

                // Deinit with a null token: its completion compares null with the still-valid
                // current token, finds them different, and queues init again. The net effect is a
                // full restart of the library on the new network.
                if(mIsInited) {
                    //Deinit tunnel and wait for DeInit completion then init new Token
                    mIsInited = false;
                    mDeInitTask = new DeInitTask(null);
                    mDeInitTask.executeOnExecutor(mSingleExecutorService);
                }
            }
        });                
    }

    @Override
    public void onTunnelTimeOut(String user_id, final int call_id, final boolean reconnect) {
        if(DBG) Log.d(TAG, "onTunnelTimeOut, call_id = " + call_id + "mIsInited="+mIsInited);
        getMainHandler().post(new Runnable() {
            public void run() {
                //if the call_id is the same call id of connection, notify the connection timeout
                Collection<TunnelConnection> connections = mTunnelConnections.values();
                // Matches by call id, which onCallIdReady stored. Only the first live match is
                // handled.
                for(TunnelConnection connection : connections) {
                    int callId = connection.getCallId();
                    if(DBG) Log.d(TAG, "onTunnelTimeOut, connection.getCallId()=" + callId+", connection.getRemoteDeviceId()"+connection.getRemoteDeviceId());
                    if(!connection.isCancel() && callId == call_id) {
                        if(DBG) Log.d(TAG, "onTunnelTimeOut, found connection");
                        if(connection.isConnected()) {
                            Log.d(TAG, "reconnect " + connection.getRemoteDeviceId());
                            // The started flag takes the native reconnect choice, so the hang-up
                            // completion either wakes the connection again or reports it closed
                            // and deinits when idle.
                            setConnectionIsStarted(connection, reconnect);
							startHangup(connection);
                        }
                        for(TunnelConnectionManagerCallback callback : mCallbacks) {
                            callback.onConnectionTimeOut(connection);                        
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onDetectNATtype(String user_id, final String device_id, final String strNATtype) {
        if(DBG) Log.d(TAG, "onDetectNATtype, strNATtype = " + strNATtype);
        // Read before posting: the posted work runs under this manager's lock, and
        // HomeCloudManager.init takes its own lock before this one.
        final UserContext userContext = HomeCloudManager.getInstance().getUserContext();
        getMainHandler().post(new Runnable() {
            public void run() {
                if(userContext != null) {
                    // The profile update runs on a fresh thread, so the request is made neither on
                    // the main looper nor while this manager's lock is held by the dispatching
                    // handler.
                    new Thread(){
                        public void run(){
                            try {
                                UpdateProfile updateProfile = new UpdateProfile(userContext,
                                                                                userContext.getDeviceMananger().getHcDevice(device_id, false).getDeviceManagerHost(),
                                                                                strNATtype);
                                updateProfile.execute();
                            } catch (HcOperationException e) {                                 
                                Log.e(TAG, e.toString());
                            
                            }catch (Exception e) {                                 
                                Log.e(TAG, e.toString());
                             
                            }
                            super.run();
                        }
                    }.start();
                }
                else {
                    Log.w(TAG, "onDetectNATtype, userContext is null");
                }
            }
        });
    }

    @Override
    public void onCallIdReady(String user_id, final String device_id, final int iCallID) {
        if(DBG) Log.d(TAG, "onCallIdReady, device_id = " + device_id + " iCallID = " + iCallID);
        getMainHandler().post(new Runnable() {
            public void run() {
                //set call id for connection, if it needs
                TunnelConnection connection = mTunnelConnections.get(device_id);                

                // The connection stored under the device id gets the call id; it is used later by
                // hang-up and by timeout matching, and cleared on wake-up and hang-up.
                if(connection != null) {
                    setConnectionCallId(connection, iCallID);
                }
            }
        });
    }

    @Override
    public void onTransIDReady(String user_id, String device_id, final String strTransID) {
        if(DBG) Log.d(TAG, "onTransIDReady, device_id = " + device_id + " strTransID = " + strTransID);
    }

    /**
     * Double-checked creation: the volatile field makes the handler visible to other threads once
     * it is built under the lock.
     */
    private Handler getMainHandler() {    
        if(mMainHandler == null) {
            synchronized(this) {
                if(mMainHandler == null) {
                    mMainHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void dispatchMessage(Message msg) {
                            // Posted work runs under the instance lock that guards mTunnelConnections.
                            synchronized(TunnelConnectionManager.this) {
                                // Every posted runnable runs on the main looper while holding the
                                // manager's monitor. That monitor is the same one used by
                                // getTunnelConnection, closeConnection and exit, so these
                                // callbacks and those calls are serialised.
                                super.dispatchMessage(msg);
                            }
                        }
                    };
                }
            }
        }                
        return mMainHandler;
    }

    @Override
    public void onInitLibCompletion(String user_id, final boolean bSuccess, final boolean supportedUdp, int statusCode, String deviceId, int nat_type, int tnl_type) {
        if(DBG) Log.d(TAG, "onInitLibCompletion, user_id = " + user_id + " bSuccess = " +
                bSuccess + " supportedUdp = " + supportedUdp + " statusCode = " + statusCode + " nat_type = " + nat_type + " tnl_type = " + tnl_type);


        // Elapsed time since tunnelInit last set startNatInit, reported with the current
        // wall-clock time in the send log. A failed init adds a second entry.
        long needTime = System.currentTimeMillis() - startNatInit;
        SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String happenTime = formatTime.format(new Date());

        String natTypeStr = Integer.toString(nat_type);
        String tnlTypeStr = Integer.toString(tnl_type);
        if(bSuccess) {
            SendLogHelper.getSendLogHelperInstance().sendLog("natinit", deviceId, statusCode, "", happenTime, needTime, natTypeStr, tnlTypeStr);
        } else {
            SendLogHelper.getSendLogHelperInstance().sendLog("natinit", deviceId, statusCode, "", happenTime, needTime, natTypeStr, tnlTypeStr);
            SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", deviceId, 7, "", happenTime, needTime, natTypeStr, tnlTypeStr);
        }

        // Read before posting, as in onDetectNATtype.
        final UserContext userContext = HomeCloudManager.getInstance().getUserContext();
        getMainHandler().post(new Runnable() {
            public void run() {
                //call back for tunnell init without any connection op
                mIsInited = bSuccess;
                AppToken initAppToken = mInitTask.getAppToken();
                mInitTask = null;

                for(TunnelConnectionManagerCallback callback : mCallbacks) {
                    callback.onInitComplete(bSuccess, initAppToken);
                }

                if (userContext != null){              
                    Context _xContext = userContext.getAppContext();
                    if (!bSuccess && !supportedUdp && _xContext != null) {
                          Toast.makeText(_xContext, _xContext.getString(R.string.homecloud_toast_udp_unsupported), Toast.LENGTH_LONG).show();
                    }
                }

                if(DBG) Log.d(TAG, "onInitLibCompletion,  isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)=" + isAppTokenEqualsForTunnel(initAppToken, mCurAppToken));
 
                //initAppToken may be null or old version then Deinit    
                if(!isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)) {
                    // The token changed while init ran, or was cleared. The library is torn down
                    // with the token it was built from, and deinit completion then inits with the
                    // current token if it is valid.
                    mIsInited = false;
                    mDeInitTask = new DeInitTask(initAppToken);
                    mDeInitTask.executeOnExecutor(mSingleExecutorService);
                }
                else {
                    //reset all connection state.
                    Collection<TunnelConnection> connections = mTunnelConnections.values();
                    // Each live connection returns to the initial state before the success or
                    // failure pass, so connections that were waiting on init are all treated
                    // alike.
                    for(TunnelConnection connection : connections) {
                        if(!connection.isCancel()) {
                            setConnectionState(connection, 0);                            
                        }
                    }
                    
                    if(mIsInited) {
                        //If init is success, make all valid connection
                        connections = mTunnelConnections.values();
                        for(TunnelConnection connection : connections) {     
                            if(!connection.isCancel()) {
                                // Every live connection is woken, not only those marked started,
                                // so sessions that existed before a reinit reconnect on their own.
                                startWakingUp(connection);                                                                                              
                            }
                        }                    
                    }
                    else {
                        //Notify for connect fail 
                        connections = mTunnelConnections.values();
                        for(TunnelConnection connection : connections) {
                            // Only started, waiting connections get a failure; each is set to -1
                            // first, so a later pass does not report it again.
                            if(!connection.isCancel() && connection.isStartedToConnection() && connection.isStateNone()) {
                                setConnectionState(connection, -1);
                                sendConnectResult(connection, false);
                            }
                        }
  
                        // Dropping a token that just failed makes deinit completion see no valid
                        // token and stop, instead of retrying init with the same token in a loop.
                        if(isAppTokenEqualsForTunnel(initAppToken, mCurAppToken)) {
                            mCurAppToken = null;
                        }

                          // The failed library is torn down with a null token; mIsInited is
                          // already false from the native result.
                          mDeInitTask = new DeInitTask(null);                        
                          mDeInitTask.executeOnExecutor(mSingleExecutorService);
                    }
                }
            }
        });
    }

    @Override
    public void onDeInitLibCompletion(String user_id, final boolean bSuccess) {
        if(DBG) Log.d(TAG, "onDeInitLibCompletion, user_id = " + user_id + " bSuccess = " + bSuccess);

        getMainHandler().post(new Runnable() {
            public void run() {
                //call back for tunnell init, and must do somthing for connection
                mIsInited = false;
                // Ends isDeIniting before callbacks run, so their calls and the reinit below see
                // the library as fully down.
                AppToken deAppToken = mDeInitTask.getAppToken();
                mDeInitTask = null;
                
                for(TunnelConnectionManagerCallback callback : mCallbacks) {
                    callback.onDeInitComplete(bSuccess, deAppToken);
                }

                if(DBG) Log.d(TAG, "onDeInitLibCompletion,  isAppTokenEqualsForTunnel(deAppToken, mCurAppToken)=" + isAppTokenEqualsForTunnel(deAppToken, mCurAppToken));
                if(DBG) Log.d(TAG, "onDeInitLibCompletion,  mCurAppToken != null is " + (mCurAppToken != null));

                // Reinit only for a different, valid token. Example: after onIPChanged the deinit
                // token is null and the current token valid, so they differ and init is queued
                // with the current token.
                if(!isAppTokenEqualsForTunnel(deAppToken, mCurAppToken) && mCurAppToken != null && mCurAppToken.isValid()) {
                    //If current token is diff with deinit token, start to init tunnel with new token
                    mInitTask = new InitTask(mCurAppToken);
                    mInitTask.executeOnExecutor(mSingleExecutorService);
                }
                else {
                    //delete all pending connect
                    Collection<TunnelConnection> connections = mTunnelConnections.values();
                    for(TunnelConnection connection : connections) {
                        // No reinit follows, so started connections still waiting get their
                        // failure here; the connections stay in the map for a later connect.
                        if(!connection.isCancel() && connection.isStartedToConnection() && connection.isStateNone()) {
                            setConnectionState(connection, -1);
                            sendConnectResult(connection, false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onMakeCallCompletion(String user_id, final String device_id, final boolean bSuccess, String strIceInfo, int statusCode, int nat_type, int tnl_type) {
        if(DBG) { 
            Log.d(TAG, "onMakeCallCompletion bSuccess=" + bSuccess);
            Log.d(TAG, "onMakeCallCompletion user_id=" + user_id);
            Log.d(TAG, "onMakeCallCompletion device_id=" + device_id);
            Log.d(TAG, "onMakeCallCompletion strIceInfo=" + strIceInfo);
            Log.d(TAG, "onMakeCallCompletion statusCode=" + statusCode);
            Log.d(TAG, "onMakeCallCompletion nat_type=" + nat_type);
            Log.d(TAG, "onMakeCallCompletion tnl_type=" + tnl_type);
        }


        long needTime = System.currentTimeMillis() - startMakeCall;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String happenTime = format.format(new Date());

        String natTypeStr = Integer.toString(nat_type);
        String tnlTypeStr = Integer.toString(tnl_type);
        if(bSuccess) {
            SendLogHelper.getSendLogHelperInstance().sendLog("makecall",device_id, statusCode, "", happenTime, needTime, natTypeStr, tnlTypeStr);
        } else {
            SendLogHelper.getSendLogHelperInstance().sendLog("makecall",device_id, statusCode, "", happenTime, needTime, natTypeStr, tnlTypeStr);
            SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", device_id, 8, "", happenTime, needTime, natTypeStr, tnlTypeStr);
        }

        getMainHandler().post(new Runnable() {
            public void run() {            
                // Completion is matched by remote device id; a result for a device no longer in
                // the map is dropped.
                TunnelConnection connection = mTunnelConnections.get(device_id);
                if(connection != null) {
                    // The connection was closed while the call was being made, so the fresh call
                    // is hung up, and that hang-up's completion removes the connection.
                    if(connection.isCancel()) {
                        //connection is canceled, hang up.
                        startHangup(connection);
                    }
                    else {
                        if(bSuccess) {
                            setConnectionState(connection, 3);
                        }
                        else {
                            setConnectionState(connection, -1);
                            // A failed call may leave nothing connected, calling or waking, in
                            // which case the library is deinited.
                            tunnelDeinitWhenNoTransfer();
                        }
                        sendConnectResult(connection, bSuccess);                
                    }
                }
            }
        });        
    }

    @Override
    public void onHangUpCallCompletion(final String user_id, final String device_id, final boolean bSuccess, final int call_id) {                
        getMainHandler().post(new Runnable() {
            public void run() {
                if(DBG) Log.d(TAG, "---- onHangUpCallCompletion start ---- ");
                if(DBG) Log.d(TAG, "  device_id ="+ device_id);        
                if(DBG) Log.d(TAG, "  bSuccess ="+ bSuccess);
                if(DBG) Log.d(TAG, "  user_id ="+ user_id);
                if(DBG) Log.d(TAG, "  call_id ="+ call_id);
                
                //if close_passive connection for error, the notify fail for connect.
                //if try to force_hang_up, & close_passive, leb passive call back first, then continue to connect                                

                TunnelConnection connection = mTunnelConnections.get(device_id);
                // Fallback by call id, for a completion whose device id has no map entry.
                if(connection == null) {
                    Collection<TunnelConnection> connections = mTunnelConnections.values();
                    for(TunnelConnection nextConn : connections) {
                        int callId = nextConn.getCallId();
                        if(DBG) Log.d(TAG, "onHangUpCallCompletion, connection.getCallId()=" + callId+", connection.getRemoteDeviceId()"+nextConn.getRemoteDeviceId());                    
                        if(callId == call_id) {
                            connection = nextConn;
                            break;
                        }
                    }
                }
                
                if(DBG) Log.d(TAG, "  connection=" + connection);
                
                if(connection != null) {                                    
                    if(DBG) Log.d(TAG, "  connection.isCancel()=" + connection.isCancel());
                    if(DBG) Log.d(TAG, "  connection.isStartedToConnection()=" + connection.isStartedToConnection());
                    
                    //reset call id
                    setConnectionCallId(connection, -1);
                    
                    // A canceled connection has finished its hang-up, so it leaves the map here,
                    // which also lets a connection waiting on its port start.
                    if(connection.isCancel()) {
                        removeConnection(connection);
                    }
                    else if(connection.isStartedToConnection()) {
                        if(DBG) Log.d(TAG, "  mIsInited    ="+ mIsInited);
                        if(DBG) Log.d(TAG, "  isIniting()  ="+ isIniting());
                        if(DBG) Log.d(TAG, "  isDeIniting()="+ isDeIniting());
                        if(DBG) Log.d(TAG, "  mCurAppToken="+ mCurAppToken);
                        
                        // Reconnect after a forced hang-up or a timeout with reconnect, with the
                        // same init, deinit and ready cases as connect.
                        setConnectionState(connection, 0);
                        if(isIniting()){
                            //do nothing, wait for Init completion, which will do further thing    
                        }
                        else if(isDeIniting()){
                            if(mCurAppToken == null || isAppTokenEqualsForTunnel(mDeInitTask.getAppToken(), mCurAppToken)) {
                                sendConnectResult(connection, false);
                            }
                        }
                        else if(mIsInited){
                            startWakingUp(connection);                            
                        }
                        else{
                            sendConnectResult(connection, false);
                        }
                    }
                    else {               
                        // Hang-up not started by this side and not wanted for reconnect: the state
                        // records whether it succeeded, and the library is deinited when idle.
                        if(bSuccess) {
                            setConnectionState(connection, 0);
                        }
                        else {
                            setConnectionState(connection, -1);
                        }

                        //All valid connection has been closed, then should deinit
                        tunnelDeinitWhenNoTransfer();
                        
                        // Notified directly rather than through sendConnectResult, because the
                        // started flag is already false and sendConnectResult would send nothing.
                        for(TunnelConnectionManagerCallback callback : mCallbacks) {
                            callback.onConnectResult(connection, false);
                        }                            
                    }
                    
                    if(DBG) Log.d(TAG, "---- onHangUpCallCompletion end ---- ");
                }

            }
        });        
    }

    @Override
    public void onConnectionWakeUp(final TunnelConnection connection, final boolean bSuccess) {
        if(DBG) Log.d(TAG, "onConnectionWakeUp connection=" + connection.getRemoteDeviceId());
        if(DBG) Log.d(TAG, "onConnectionWakeUp bSuccess=" + bSuccess);
        getMainHandler().post(new Runnable() {
            public void run() {
                //make call
                //In case other thread remove connection, here double check to match to HashMap
                if(mTunnelConnections.containsKey(connection.getRemoteDeviceId()) && !connection.isCancel()) {
                    // The map check and cancel check guard against a connection that was closed or
                    // replaced while waking; such a result is dropped.
                    if(bSuccess) {
                        startMakingCall(connection);
                    }
                    else {
                        setConnectionState(connection, -1);
                        sendConnectResult(connection, false);
                    }
                }
            }
        });
    }

    //only be called in main thread
    public void tunnelInit(AppToken appToken) {
        //Start Init tunnel if token is prepared
        if(appToken != null && appToken.isValid() && !mIsInited && !isIniting() && !isDeIniting()){
            startNatInit = System.currentTimeMillis();
            // The task captures mCurAppToken, so onInitLibCompletion compares the token that init
            // actually used with whatever is current when it finishes.
            mInitTask = new InitTask(mCurAppToken);
            mInitTask.executeOnExecutor(mSingleExecutorService);            
        }
    }
    
    //deinit tunnel when no connection is connected, making call or waking up
    private void tunnelDeinitWhenNoTransfer(){
        // An empty map leaves this true, so the library is deinited whenever it is up and no
        // connection remains.
        boolean bEnable = true;
        if(mTunnelConnections.size() > 0){
            // check if all connections has been closed
            Collection<TunnelConnection> connections = mTunnelConnections.values();
            for(TunnelConnection connection : connections) {
                if(connection.isConnected()|| connection.isMakeingCall() || connection.isWakingUp()) {
                    bEnable = false;
                    break;
                }  
            }
        }
        
        //if close all tunnel
        if(bEnable && mIsInited) {
            // Cleared before the task runs, so no new wake-up starts while deinit is under way.
            mIsInited = false;           // reset flag
            mDeInitTask = new DeInitTask(mCurAppToken);            
            mDeInitTask.executeOnExecutor(mSingleExecutorService);
        }
    }

    /**
     * maximum count of tunnel connections
     * @return
     */
    public int getMaxAvailableConnectionCount() {
        // Matches the four local port slots filled in the constructor.
        return 4;
    }
}
