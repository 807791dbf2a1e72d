/*
 * Manages one connection from a user to a remote home-cloud device, using either a direct
 * LAN-access connection or a tunnel taken from the shared TunnelConnectionManager. connect() moves
 * the state from pending to connecting and starts a background wake-up task. That task refreshes
 * the device status, wakes the device if needed and tries the LAN path. Its onPostExecute either
 * reports LAN success or hands off to the tunnel manager, whose callbacks on this object finish
 * the attempt. Listeners added through addCallback hear each success, failure and close. After
 * cancel() the state stays cancelled, so getApiConfig returns null and getDownloadUrl returns an
 * empty string.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.WakeupDevice;
import com.teltario.service.cloudstorage.homecloud.request.WakeupDeviceResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.obmevia.aws.api.ApiConfig;

/**
 * Registered with the tunnel manager in the constructor and removed in cancel(), so tunnel events
 * reach this object only between those two points.
 */
public class HcConnection implements TunnelConnectionManager.TunnelConnectionManagerCallback {
    private static final boolean DBG = HcConstants.DBG;

    private UserContext mUserContext;
    private String mRemoteDeviceId;

    private LanAccessConnection mLanAccessConnection;
    private TunnelConnection mTunnelConnection;

    /**
     * Which transport backs the connection. It is volatile so that a read on any thread sees the
     * latest write.
     */
    private volatile int mConnectionType = TYPE_NO_CONNECTION;
    /**
     * Holds one of the STATE_ constants. STATE_CANCELLED is terminal because setState refuses to
     * leave it.
     */
    private AtomicInteger mState = new AtomicInteger(STATE_PENDING);

    /**
     * Not synchronized, and the notify loops iterate it directly, so a listener must not add or
     * remove callbacks from inside a notification.
     */
    private ArrayList<IConnectionCallback> mCallbacks;
    /**
     * Holds the running wake-up task, or null. startWakeUp uses it to refuse a second concurrent
     * task, and onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Boolean> mWakingUpTask;

    /**
     * onConnectResult carries an exception only when bSuccess is false; on success it is passed
     * null.
     */
    public static interface IConnectionCallback {
        void onConnectResult(HcConnection connection, boolean bSuccess, HcOperationException e);
        void onConnectClose(HcConnection connection);
    }

    /**
     * Creates the LAN connection at once. The tunnel is requested from the manager only when a
     * wake-up result needs it.
     */
    public HcConnection(UserContext userContext, String remoteDeviceId) {
        mUserContext = userContext;
        mRemoteDeviceId = remoteDeviceId;

        mLanAccessConnection = new LanAccessConnection(mUserContext, remoteDeviceId);
        mTunnelConnection = null; /* by need */
        // Registered before any connect, so tunnel callbacks can already reach this instance.
        TunnelConnectionManager.INSTANTCE.addCallback(this);
        mCallbacks = new ArrayList<IConnectionCallback>();
    }

    public void addCallback(IConnectionCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(IConnectionCallback callback) {
        mCallbacks.remove(callback);
    }

    public static final int TYPE_NO_CONNECTION = 0;
    public static final int TYPE_LANACCESS = 1;
    public static final int TYPE_TUNNEL = 2;

    public static final int STATE_PENDING = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CANCELLED = 3;

    public boolean isPending() {
        return mState.get() == STATE_PENDING;
    }

    public boolean isConnecting() {
        return mState.get() == STATE_CONNECTING;
    }

    public boolean isConnected() {
        return mState.get() == STATE_CONNECTED;
    }
    public boolean isCancelled() {
        return mState.get() == STATE_CANCELLED;
    }

    /**
     * Ignores every change once cancelled, which makes cancellation permanent. For example,
     * setState(STATE_CONNECTED) after cancel() leaves STATE_CANCELLED in place.
     */
    private void setState(int newState) {
        if (isCancelled() == false) {
            mState.set(newState);
        }
    }

    /**
     * Returns no connection after cancel, whatever the field holds.
     */
    public int getConnectionType() {
        if (isCancelled() == false) {
            return mConnectionType;
        }
        return TYPE_NO_CONNECTION;
    }

    public String getRemoteDeviceId() {
        return mRemoteDeviceId;
    }

    private void setConnectionType(int connectionType) {
        if (isCancelled() == false) {
            mConnectionType = connectionType;
        }
    }

    /**
     * A second call only logs. The type is cleared before the state flips to cancelled, because
     * after that flip setConnectionType no longer writes.
     */
    public void cancel() {
        Log.d("HcConnection", "cancel isCancelled()=" + isCancelled());
        if (isCancelled() == false) {
            // Captured before the state changes, since isConnecting() is false from then on.
            boolean wasConnecting = isConnecting();
            setConnectionType(TYPE_NO_CONNECTION);
            setState(STATE_CANCELLED);

            // cancel waking
            if (wasConnecting && mWakingUpTask != null) {
                // cancel connecting
                mWakingUpTask.cancel(true);
                // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so the
                // reference is cleared here rather than by the task.
                mWakingUpTask = null;
            }

            // cancel connection
            if (mLanAccessConnection != null && mLanAccessConnection.isConnecting()) {
                // Only one transport is torn down: the LAN connection if it is mid-connect,
                // otherwise the tunnel if it has started.
                mLanAccessConnection.cancel();
                mLanAccessConnection = null;
            } else {
                if (mTunnelConnection != null && mTunnelConnection.isStartedToConnection()) {
                    // The tunnel is closed through the manager, and the reference is dropped so
                    // that later callbacks for it fail the identity check.
                    TunnelConnectionManager.INSTANTCE.closeConnection(mTunnelConnection);
                    mTunnelConnection = null;
                }
            }
            // After this no tunnel events reach this instance and no listener is notified again.
            TunnelConnectionManager.INSTANTCE.removeCallback(this);

            mCallbacks.clear();
        }
    }

    /**
     * Each listener gets bSuccess false together with the given exception.
     */
    private void sendConnectionFailed(HcOperationException e) {
        for (IConnectionCallback callback : mCallbacks) {
            callback.onConnectResult(this, false, e);
        }
    }

    private void sendConnectionSuccess() {
        for (IConnectionCallback callback : mCallbacks) {
            callback.onConnectResult(this, true, null);
        }
    }

    private void sendConnectionClose() {
        for (IConnectionCallback callback : mCallbacks) {
            callback.onConnectClose(this);
        }
    }

    /**
     * Starts an attempt only when not cancelled, not already connecting, and either not connected
     * or bForce is true, so bForce lets a connected instance reconnect. Otherwise nothing happens
     * and no listener is told.
     */
    public void connect(boolean bForce) {
        Log.d("HcConnection", "connect() bForce=" + bForce + " mState=" + mState.get() + " isNetworkConnected=" + mUserContext.isNetworkConnected() );

        if (isCancelled() == false
                && (bForce || isConnected() == false)
                && isConnecting() == false) {

            // With no network the attempt fails at once, on the caller's thread, with code 206,
            // and the state goes back to pending.
            if (mUserContext.isNetworkConnected() == false) {
                HcOperationException e = new HcOperationException(206, "network is unavailable");

                setState(STATE_PENDING);
                setConnectionType(TYPE_NO_CONNECTION);

                sendConnectionFailed(e);
                return;
            }

            // The type is cleared while connecting, so getApiConfig and getDownloadUrl yield
            // nothing until a transport is confirmed.
            setState(STATE_CONNECTING);
            setConnectionType(TYPE_NO_CONNECTION);

            // Gives the wake-up a 30-second budget, measured from the start of doInBackground.
            startWakeUp(30);
        }
    }

    /**
     * Elapsed time is truncated to whole seconds and must exceed the budget. With timeOutSec 30,
     * an elapsed 30.9 s gives 30 and is not yet a timeout, while 31.0 s gives 31 and is.
     */
    private boolean isWakeUpTimeOut(long startTime, long timeOutSec) {
        long endTime = System.currentTimeMillis();
        long elapsedTime = (endTime - startTime) / 1000;
        if (timeOutSec < elapsedTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns early if a task already exists, so a new task starts only after onPostExecute or
     * cancel() has cleared the field.
     */
    private void startWakeUp(final long secTimeOut) {
        Log.d("HcConnection", "wakeUp mWakingUpTask=" + mWakingUpTask );

        if (mWakingUpTask != null) {
            return;
        }

        // doInBackground returns true when the device was found online, whether or not LAN
        // succeeded. onPostExecute then picks the transport on the main thread.
        mWakingUpTask = new AsyncTask<Void, Void, Boolean> () {

            // Starts as a generic code 999, so a failure path that sets nothing still has an
            // exception to pass to listeners.
            private HcOperationException hcOperationException;
            private HcDevice selectedDevice;

            {
                hcOperationException = new HcOperationException(999, "");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // This isCancelled() is the AsyncTask's own flag, set by cancel(true), not the
                // connection state; onPostExecute uses HcConnection.this for the latter.
                if (isCancelled()) {
                    return false;
                }

                boolean bResult = false;
                long startTime = System.currentTimeMillis();

                try {
                    selectedDevice = mUserContext.getDeviceMananger().getHcDevice(getRemoteDeviceId(), true);
                    /* refresh selectedDevice */
                    if (DBG) {
                        Log.d("HcConnection", "Wakeup mUserContext.isWifiConnected()=" + mUserContext.isWifiConnected());
                        Log.d("HcConnection", "Wakeup selectedDevice=" + selectedDevice);

                        if(selectedDevice != null) {
                            Log.d("HcConnection", "wakeUp selectedDevice1 Name  =" + selectedDevice.getName());
                            Log.d("HcConnection", "wakeUp selectedDevice1 Status=" + selectedDevice.getStatus());
                        }
                    }
                    // A missing device ends the task with code 5.
                    if (selectedDevice == null) {
                        hcOperationException = new HcOperationException(5, "device is missing");
                        return false;
                    }

                    // A device that is not online is re-queried every time. An online one is
                    // re-queried only when its last refresh is older than 180000 ms (three
                    // minutes): refreshed 200 s ago triggers a query, refreshed 60 s ago reuses
                    // the cached status.
                    if (selectedDevice == null || selectedDevice.isOnline() == false) {
                        mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
                    } else {
                        long refreshTime = 0;
                        refreshTime =
                                System.currentTimeMillis() - selectedDevice.getmLastRefreshTime();
                        Log.d("HcConnection", "ganxin refreshTime:" + refreshTime);
                        if (refreshTime > 180000) {
                            Log.d("HcConnection", "ganxin 1111111111111111111111111111");
                            mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);
                        }
                    }
                } catch (HcOperationException e) {
                    hcOperationException = e;
                    return false;
                }

                // A local copy, so that cancel() nulling the field does not change the object this
                // background thread works on.
                LanAccessConnection localLanAccessConnection = mLanAccessConnection;
                if (localLanAccessConnection != null) {
                    localLanAccessConnection.resetParam();
                }

                // Branches on the status. Offline fails with code 6990. Online succeeds and, on
                // Wi-Fi, also tries LAN. Any other status waits for a wake-up, unless the NIC is
                // not alive or the budget is spent.
                Log.d("HcConnection", "selectedDevice.getID:" + selectedDevice.getID() + ", selectedDevice.getStatus()" + selectedDevice.getStatus());
                /* return true if isOnline, false if offline */
                if (selectedDevice.isOffline()) {
                    bResult = false;
                    Log.d("HcConnection", "selectedDevice.isOffline()");

                    hcOperationException = new HcOperationException(6990, "homecloud is offline!");
                } else if (selectedDevice.isOnline()) {
                    // Online counts as success even if the LAN attempt below fails; onPostExecute
                    // then falls back to the tunnel.
                    bResult = true;

                    if (mUserContext.isWifiConnected()) {
                        try {
                            if (DBG) {
                                Log.d("HcConnection", "start lanAccessConnection connect() , connected =" + localLanAccessConnection.isConnected());
                            }

                            if (localLanAccessConnection != null) {
                                if (localLanAccessConnection.connect()) {
                                    Log.d("HcConnection", "lanAccessConnection.connect() success in wakeup");
                                }
                            }

                            if (DBG) {
                                Log.d("HcConnection", "end   lanAccessConnection connect(),  connected =" + localLanAccessConnection.isConnected());
                            }
                        } catch (HcOperationException e) {
                            // A LAN error is stored but leaves bResult true, so onPostExecute
                            // still tries the tunnel.
                            hcOperationException = e;
                        }
                    }
                } else if (selectedDevice.isNicAlive() == false
                        || isWakeUpTimeOut(startTime, secTimeOut)) {
                    // No wake-up is sent when isNicAlive() is false or the budget from startTime
                    // is already used up.
                    bResult = false;
                } else {
                    if (isCancelled()) {
                        return false;
                    }

                    if (DBG) {Log.d("HcConnection","WakeUp " + getRemoteDeviceId()); };
                    try {
                        /* just send wake-up once */
                        long startTimeTmp = System.currentTimeMillis();
                        // Only the duration of this request, not of the whole task, is measured
                        // for the log entries below.
                        WakeupDeviceResult wakeupDeviceResult = new WakeupDevice(
                                mUserContext, selectedDevice.getDeviceManagerHost(), getRemoteDeviceId()).execute();

                        if (isCancelled()) {
                            return false;
                        }

                        if (DBG) {Log.d("HcConnection","WakeUp wakeupDeviceResult " + wakeupDeviceResult.isResultSuccess());};
                        if (wakeupDeviceResult.isResultSuccess()) {

                            long elapsedTime = System.currentTimeMillis() - startTimeTmp;
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dateStr = simpleDateFormat.format(new Date());
                            // Records the request outcome with a local timestamp and the request
                            // duration before polling starts.
                            SendLogHelper.getSendLogHelperInstance().sendLog("wakeupdevice", getRemoteDeviceId(), wakeupDeviceResult.getResultCode(), "", dateStr, elapsedTime, "", "");

                            // Polls until the device is online, a LAN connect succeeds, the budget
                            // runs out, a refresh error occurs or the task is cancelled. On Wi-Fi
                            // each round tries LAN straight away; off Wi-Fi each round first
                            // sleeps 2 s.
                            while (true) {
                                // Reset every round, so a timeout break reports failure.
                                bResult = false;
                                if (isWakeUpTimeOut(startTime, secTimeOut)) {
                                    break;
                                }

                                if (mUserContext.isWifiConnected()) {
                                    if (DBG) {
                                        Log.d("HcConnection", "...try lanAccess start... ");

                                        if (localLanAccessConnection != null) {
                                            Log.d("HcConnection", "  lanAccessConnection isPending   =" + localLanAccessConnection.isPending());
                                            Log.d("HcConnection", "  lanAccessConnection isConnecting=" + localLanAccessConnection.isConnecting());
                                            Log.d("HcConnection", "  lanAccessConnection isConnected =" + localLanAccessConnection.isConnected());
                                            Log.d("HcConnection", "  lanAccessConnection isCancelled =" + localLanAccessConnection.isCancelled());
                                        }

                                        Log.d("HcConnection", "...try lanAccess end..... ");
                                    }

                                    if (localLanAccessConnection != null && localLanAccessConnection.connect()) {
                                        Log.d("HcConnection", "lanAccessConnection.connect() success in wakeup");
                                        bResult = true;
                                        break;
                                    }
                                } else {
                                    try {
                                        if (DBG) {
                                            Log.d("HcConnection", "WakeUp sleep...");
                                        }
                                        // Sleep 2 seconds, and try again
                                        Thread.sleep(2000);
                                    } catch (Exception e) {
                                        // An interrupted sleep, as cancel(true) causes, is only
                                        // logged; the cancellation check right after it then ends
                                        // the task.
                                        Log.e("HcConnection", e.toString());
                                    }
                                }

                                if (isCancelled()) {
                                    return false;
                                }

                                try {
                                    // A refresh error ends polling and becomes the reported error.
                                    mUserContext.getDeviceMananger().refreshDeviceState(selectedDevice);

                                    if (selectedDevice.isOnline()) {
                                        bResult = true;
                                        break;
                                    }
                                } catch (HcOperationException e) {
                                    hcOperationException = e;
                                    bResult = false;
                                    break;
                                }
                            }
                        } else {

                            // A rejected wake-up leaves bResult false. It logs both the request
                            // outcome and a login-finish record with code 6.
                            long elapsedTime = System.currentTimeMillis() - startTimeTmp;
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dateStr = simpleDateFormat.format(new Date());
                            SendLogHelper.getSendLogHelperInstance().sendLog("wakeupdevice", selectedDevice.getID(), wakeupDeviceResult.getResultCode(), "", dateStr, elapsedTime, "", "");

                            SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish", selectedDevice.getID(), 6, "", dateStr, elapsedTime, "", "");
                        }
                    } catch (HcOperationException e) {
                        // A failing request keeps bResult false and becomes the reported error.
                        Log.e("HcConnection", e.toString());
                        hcOperationException = e;
                    }
                }

                return bResult;
            }

            // Runs on the main thread. It clears the task reference first so a later connect can
            // start a new task. Then, unless the connection was cancelled, it turns the result
            // into LAN success, a tunnel hand-off or a failure notice.
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {Log.d("HcConnection","WakingUp onPostExecute result=" + result + " isCancelled()=" + HcConnection.this.isCancelled());};
                if (DBG) {
                    if (mLanAccessConnection != null) {
                        Log.d("HcConnection","WakingUp onPostExecute isConnected=" + mLanAccessConnection.isConnected());
                    }

                    if(hcOperationException != null) {
                        Log.d("HcConnection","WakingUp onPostExecute hcOperationException error code=" + hcOperationException.getErrCode());
                        Log.d("HcConnection","WakingUp onPostExecute hcOperationException error message=" + hcOperationException.getMessage());
                    }
                }

                mWakingUpTask = null;
                if (HcConnection.this.isCancelled()) {
                    return;
                }

                if (result) {
                    // Checks the live field rather than the task's copy; LAN is chosen whenever it
                    // is already connected.
                    if(mLanAccessConnection != null && mLanAccessConnection.isConnected())
                    {
                        Log.d("HcConnection","WakingUp  mLanAccessConnection.isConnected()");
                        setConnectionType(TYPE_LANACCESS);
                        setState(STATE_CONNECTED);
                        sendConnectionSuccess();
                        return;
                    }
                    else if (mUserContext.isNetworkConnected()) {
                        try {
                            // Reuses an existing tunnel; otherwise asks the manager for one keyed
                            // by user id and device id.
                            if(mTunnelConnection == null) {
                                mTunnelConnection = TunnelConnectionManager.INSTANTCE.getTunnelConnection(mUserContext, mUserContext.getUserId(), mRemoteDeviceId);
                            }

                            // Returns with the state still connecting; onConnectResult finishes
                            // the attempt when the manager reports on this tunnel.
                            TunnelConnectionManager.INSTANTCE.connect(mTunnelConnection, true);
                            return;

                        } catch (HcOperationException e) {
                            // Dropped so that the next attempt requests a fresh tunnel.
                            mTunnelConnection = null;
                            hcOperationException = e;
                        }
                    } else {
                        // Reached when the device is online, LAN is not connected and there is no
                        // network.
                        hcOperationException = new HcOperationException(206, "network is not available");
                    }
                }

                // Reached on a false result and on each failed fallback, leaving the connection
                // pending so connect() can retry.
                setConnectionType(TYPE_NO_CONNECTION);
                setState(STATE_PENDING);
                sendConnectionFailed(hcOperationException);
            }
        };

        // The shared thread pool keeps this task from queueing behind other AsyncTasks on the
        // default serial executor.
        mWakingUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a plain-HTTP direct-download URL from the current API config: the relay address with
     * its HTTPS port swapped for the HTTP one, then /webrelay/directdownload/, the token, and ?fi=
     * with the file id. It returns an empty string when no config or no transport is available.
     */
    public String getDownloadUrl(final String fileId) throws HcOperationException {

        // forceNew false lets the transport reuse the config it already holds.
        ApiConfig apiConfig = getApiConfig(false);
        String downloadUrl = "";

        if (apiConfig != null) {
            switch (getConnectionType()) {
                case TYPE_LANACCESS:
                    downloadUrl = "http://"
                            + apiConfig.webRelay.replace(":50443", ":50080")
                            + "/webrelay"
                            + "/directdownload/"
                            + apiConfig.token
                            + "/?fi=" + fileId;
                    break;
                // The tunnel's local ports are read at call time, so the URL matches the tunnel
                // open at that moment.
                case TYPE_TUNNEL:
                    downloadUrl = "http://"
                            + apiConfig.webRelay.replace(":" + mTunnelConnection.getLocalHttpsPort(), ":" + mTunnelConnection.getLocalHttpPort())
                            + "/webrelay"
                            + "/directdownload/"
                            + apiConfig.token
                            + "/?fi=" + fileId;
                    break;
                default:
                    downloadUrl = "";

                    break;
            }
        }

        if (DBG) {
            Log.d("HcConnection", "getDownloadUrl() apiConfig != null =" + (apiConfig != null ? true : false));
        }
        if (DBG) {
            Log.d("HcConnection", "getDownloadUrl() ConnectionType=" + getConnectionType());
        }
        if (DBG) {
            Log.d("HcConnection", "getDownloadUrl() downloadUrl   = " + downloadUrl);
        }

        return downloadUrl;
    }

    /**
     * Synchronized on this instance. It answers only in the connected state, from whichever
     * transport the type names.
     */
    public synchronized ApiConfig getApiConfig(boolean forceNew) throws HcOperationException {
        /*
         * return null (not exception) if no connection. caller must check apiConfig
         */
        ApiConfig apiConfig = null;
        Log.d("HcConnection", "getApiConfig() ConnectionType=" + getConnectionType());
        if (isConnected()) {
            switch (getConnectionType()) {
                case TYPE_LANACCESS:
                    if (mLanAccessConnection != null) {
                        apiConfig = mLanAccessConnection.getApiConfig(forceNew);
                    }
                    break;
                case TYPE_TUNNEL:
                    if (mTunnelConnection != null) {
                        apiConfig = mTunnelConnection.getApiConfig(forceNew);
                    }
                    break;
                default:
                    apiConfig = null;
                    break;
            }
        }

        return apiConfig;
    }

    /**
     * Called when the IP changes. LAN parameters are reset in every case, but only a LAN-backed
     * connection drops back to pending; a tunnel-backed one keeps its state.
     */
    @Override
    public void onIPChanged() {
        if(mLanAccessConnection != null)
        {
            mLanAccessConnection.resetParam();
        }

        if(mConnectionType == TYPE_LANACCESS)
        {
            /* reset mConnectionType and mState then next getConnectionType will be correct */
            mConnectionType = TYPE_NO_CONNECTION;
            mState = new AtomicInteger(STATE_PENDING);
        }
    }

    /**
     * Only logs, and only when DBG is set.
     */
    @Override
    public void onInitComplete(Boolean result, AppToken appToken) {
        if (DBG) {
            Log.d("HcConnection", "onInitComplete result=" + result);
        }

    }

    /**
     * Only logs diagnostics when DBG is set; it changes no state.
     */
    @Override
    public void onDeInitComplete(Boolean result, AppToken appToken) {
        if (DBG) {
            Log.d("HcConnection", "onDeInitComplete result=" + result);
            Log.d("HcConnection", "onDeInitComplete isCancelled()=" + isCancelled() );
            Log.d("HcConnection", "onDeInitComplete appToken=" + appToken);
            Log.d("HcConnection", "onDeInitComplete mTunnelConnection != null is " + (mTunnelConnection != null));
            Log.d("HcConnection", "onDeInitComplete isConnecting()=" + isConnecting());
        }
    }

    @Override
    public void onConnectResult(TunnelConnection connection, boolean result) {
        // Acts only on the tunnel this instance requested and holds, and never after cancel.
        if (isCancelled() != false || mTunnelConnection == null || mTunnelConnection != connection) {
            return;
        }

        if (DBG) {
            Log.d("HcConnection", "onConnectResult result=" + result);
        }

        // Completes the hand-off started in onPostExecute. A failure reports code 6005 and returns
        // to pending.
        if (result) {
            setConnectionType(TYPE_TUNNEL);
            setState(STATE_CONNECTED);
            sendConnectionSuccess();
        } else {
            setConnectionType(TYPE_NO_CONNECTION);
            setState(STATE_PENDING);
            sendConnectionFailed(new HcOperationException(6005, ""));
        }
    }

    @Override
    public void onConnectionClosed(TunnelConnection connection) {
        if (isCancelled() != false || mTunnelConnection == null || mTunnelConnection != connection) {
            return;
        }

        if (DBG) {
            Log.d("HcConnection", "onConnectionClosed");
        }

        // Listeners hear a close only if the tunnel was the active transport. The reference is
        // dropped in either case, so the next attempt gets a new tunnel.
        if (getConnectionType() == TYPE_TUNNEL) {
            setConnectionType(TYPE_NO_CONNECTION);
            setState(STATE_PENDING);

            sendConnectionClose();
        }

        mTunnelConnection = null;
    }

    @Override
    public void onConnectionTimeOut(TunnelConnection connection) {
        if (isCancelled() != false || mTunnelConnection == null || mTunnelConnection != connection) {
            return;
        }

        if (DBG) {
            Log.d("HcConnection", "onConnectionTimeOut");
        }

        /* the tunnel connection is lost,
         * so reset the state for the next connect
         */
        if (getConnectionType() == TYPE_TUNNEL) {
            // Unlike a close, a timeout notifies no listener and keeps the tunnel reference, so
            // the next connect reuses it.
            setConnectionType(TYPE_NO_CONNECTION);
            setState(STATE_PENDING);
        }

    }
}
