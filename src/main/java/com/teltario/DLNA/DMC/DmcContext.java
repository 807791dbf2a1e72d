/*
 * Connects to a DLNA controller service over Messenger IPC and passes its events to one weakly
 * held EventListener. bindService binds the service (and also starts it when
 * ApiHelper.AT_LEAST_L_PREVIEW holds). On connection, the binder becomes the outgoing Messenger,
 * which is published through DMCUtils, and the context then sends an init message followed by a
 * refresh. Replies arrive on IncomingHandler, which hands server lists to the listener and
 * broadcasts a finish intent when the accessed server is no longer listed. A refresh counts as
 * running until a 10-second timeout on LocalHandler, and a separate receiver reports Wi-Fi
 * connects and disconnects.
 */
package com.teltario.DLNA.DMC;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.gallery.common.ApiHelper;
import com.teltario.gallery.util.DMCUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class DmcContext {

    private static final String TAG = "DmcContext";

    /**
     * Each callback is called from the handler or receiver that raises it, so a listener gets
     * calls on the main thread and on the thread that called bindService.
     */
    interface EventListener {
        void onDeviceListChanged(ArrayList<String> friendlyNameList, ArrayList<String> uuidList);
        void isDeviceListRefreshing(boolean isRefreshing);
        void onWifiAvailable(boolean isWifiAvailable);
        void broadcastIntent(Intent intent);
    }

    /**
     * Ends the refreshing state; the pending timeout message is the only record that a refresh is
     * running.
     */
    private static class LocalHandler extends Handler {

        private static final int MSG_DEVICE_LIST_REFRESHING_TIMEOUT = 0;

        private final WeakReference<DmcContext> mRefOuter;

        private LocalHandler(DmcContext outer) {
            // Bound to the main looper, so the timeout fires on the main thread whatever thread
            // started the refresh.
            super(Looper.getMainLooper());
            mRefOuter = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICE_LIST_REFRESHING_TIMEOUT:
                    final DmcContext outer = mRefOuter.get();
                    final EventListener listener;
                    // If the context or its listener has been collected, the timeout is dropped
                    // silently.
                    if (outer == null) {
                        listener = null;
                    } else {
                        listener = outer.mRefListener.get();
                    }
                    if (listener == null) {
                        return;
                    }
                    listener.isDeviceListRefreshing(false);
                    return;
                default:
                    // Any other what fails loudly, since the shown code posts only the timeout
                    // message here.
                    throw new UnsupportedOperationException(msg.toString());
            }
        }
    }

    /**
     * Receives the service's replies through mIncomingMessenger; the no-argument Handler
     * constructor ties it to the looper of the thread calling bindService, so that thread needs
     * one.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<DmcContext> mRefOuter;


        private IncomingHandler(DmcContext outer) {
            mRefOuter = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle == null) {
                return;
            }
            EventListener listener;
            switch (msg.what) {
                case 201:
                    final DmcContext outer = mRefOuter.get();
                    if (outer == null) {
                        listener = null;
                    } else {
                        listener = outer.mRefListener.get();
                    }
                    if (listener == null) {
                        return;
                    }
                    // The two lists are parallel by index; a missing key yields null, which the
                    // listener receives unchanged.
                    final ArrayList<String> friendlyNameList = bundle.getStringArrayList("key_dms_friendlyname_list");
                    final ArrayList<String> uuidList = bundle.getStringArrayList("key_dms_uuid_list");
                    listener.onDeviceListChanged(friendlyNameList, uuidList);
                    // The finish check runs only when both lists arrived.
                    if (friendlyNameList != null && uuidList != null) {
                        // The accessed server is gone, so close the activity browsing it
                        if(!checkAccessDmsUuidExist(uuidList)){
                            listener.broadcastIntent(new Intent("com.teltario.gallery.playfrom.activity.finish").setPackage("com.teltario.DLNA"));
                        }
                    }
                    break;
                // Error report, only logged, with -1 or null for fields that are absent.
                case 720:
                    Log.e(TAG, "ErrCode=" + bundle.getInt("key_error_code", -1) + ", ErrMsg=" + bundle.getString("key_error_message", null) + ", uuid=" + bundle.getString("key_device_uuid", null) + ", mimetype=" + bundle.getString("key_renderer_playingitem_mimetype", null));
                    break;
                // Received and deliberately ignored.
                case 204:
                    break;
                default:
                    // Other codes fall through to Handler's default, which does nothing.
                    super.handleMessage(msg);
            }
        }

        /**
         * Returns false when no server is being accessed or the list is empty, so both cases also
         * trigger the finish broadcast; e.g. access UUID "a" with list [b, c] gives false.
         */
        private static boolean checkAccessDmsUuidExist(ArrayList<String> uuidList) {

            String accessDmsUuid = DMCUtils.getAccessDMSUUID();

            if (accessDmsUuid != null && uuidList != null && uuidList.size() != 0) {
                return uuidList.contains(accessDmsUuid);
            } else {
                return false;
            }
        }
    }

    private static class WifiStateReceiver extends BroadcastReceiver {

        /**
         * Shared by all instances and matches only NETWORK_STATE_CHANGED_ACTION, so the action
         * check in onReceive matches whenever the receiver was registered through
         * registerWifiStateReceiver.
         */
        private static final IntentFilter kIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        private final WeakReference<DmcContext> mOuter;

        WifiStateReceiver(DmcContext outer) {
            mOuter = new WeakReference<>(outer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DmcContext outer = mOuter.get();
            if (outer == null) {
                return;
            }
            EventListener listener = outer.mRefListener.get();
            if (listener == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    return;
                }

                NetworkInfo.State state = networkInfo.getState();
                // Only the settled DISCONNECTED and CONNECTED states are reported; intermediate
                // states such as CONNECTING produce no callback.
                if (state == NetworkInfo.State.DISCONNECTED) {
                    listener.onWifiAvailable(false);
                } else if (state == NetworkInfo.State.CONNECTED) {
                    listener.onWifiAvailable(true);
                }
            }
        }
    }

    /**
     * Held weakly so this context never keeps its owner alive; every path that uses the listener
     * checks it for null first.
     */
    private final WeakReference<EventListener> mRefListener;
    private final LocalHandler mLocalHandler;
    private final WifiStateReceiver mWifiStateReceiver;

    /**
     * Wraps IncomingHandler and goes out as replyTo; set in bindService and cleared in
     * unbindService.
     */
    private Messenger mIncomingMessenger;
    /**
     * The service's Messenger, set only in onServiceConnected.
     */
    private Messenger mOutgoingMessenger;
    private ServiceConnection mDmcConnection;
    /**
     * Result of the last context.bindService call; it stays true after an unexpected disconnect.
     */
    private boolean mIsDmcBound = false;

    DmcContext(EventListener listener) {
        mRefListener = new WeakReference<>(listener);
        mLocalHandler = new LocalHandler(this);
        mWifiStateReceiver = new WifiStateReceiver(this);
    }

    public void registerWifiStateReceiver(Context context) {
        context.registerReceiver(mWifiStateReceiver, WifiStateReceiver.kIntentFilter);
    }

    /**
     * Needs a prior registerWifiStateReceiver on the same context; Android throws
     * IllegalArgumentException for a receiver that isn't registered.
     */
    public void unregisterWifiStateReceiver(Context context) {
        context.unregisterReceiver(mWifiStateReceiver);
    }

    /**
     * Between a successful bind and the connection callback, mOutgoingMessenger is still null, so
     * this returns false.
     */
    private boolean isServiceBound() {

        return mIsDmcBound
                && mDmcConnection != null
                && mOutgoingMessenger != null
                && mIncomingMessenger != null;
    }

    /**
     * True for 10 seconds after each refresh is sent; replies from the service don't end it early.
     */
    public boolean isRefreshing() {
        return mLocalHandler.hasMessages(LocalHandler.MSG_DEVICE_LIST_REFRESHING_TIMEOUT);
    }

    /**
     * Does nothing when fully bound or while an earlier binding is still held, even if its
     * connection is pending or lost. On connect, the init and refresh calls both check
     * isServiceBound, so they rely on mIsDmcBound already holding the bind result when the
     * callback runs.
     */
    public void bindService(final Context context) {
        if (isServiceBound() || (mIsDmcBound && mDmcConnection != null)) {
            return;
        }
        // Each real bind creates a fresh handler on the current thread's looper.
        mIncomingMessenger = new Messenger(new IncomingHandler(this));

        mDmcConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Published through DMCUtils and cleared again on disconnect or unbind.
                mOutgoingMessenger = new Messenger(binder);
                DMCUtils.setDMCService(mOutgoingMessenger);
                // Message 1 carries replyTo and is sent before refresh message 51, which carries
                // none.
                remoteInitRemoteContentHandler();
                remoteRefreshDevices(context);
            }

            public void onServiceDisconnected(ComponentName className) {
                // Sent while mOutgoingMessenger is still set; a failed send is only logged.
                remoteFreeContentHandler();
                mOutgoingMessenger = null;
                DMCUtils.setDMCService(null);
            }
        };
        Intent serviceIntent = new Intent();
        // Under this flag the service is addressed by action and package, and started as well, so
        // it runs apart from this binding; otherwise it is named by class and flagged with
        // key_from_playto.
        if (ApiHelper.AT_LEAST_L_PREVIEW) {
            serviceIntent.setAction("com.teltario.DLNA.DMC.DMCService");
            serviceIntent.setPackage("com.teltario.DLNA");
            context.startService(serviceIntent);
        } else {
            serviceIntent.setClassName("com.teltario.DLNA", "com.teltario.DLNA.DMC.DMCService");
            serviceIntent.putExtra("key_from_playto", true);
        }

        mIsDmcBound = context.bindService(serviceIntent, mDmcConnection, Context.BIND_AUTO_CREATE);

        if (!mIsDmcBound) {
            Log.w(TAG, "can't bind service, intent:" + serviceIntent);
            // Undoes the partial setup and reports an empty device list to the listener.
            unbindService(context);
        }
    }

    public void unbindService(Context context) {
        // Sent first, because the outgoing Messenger is cleared below and the send would then be
        // skipped.
        remoteFreeContentHandler();
        if (mDmcConnection != null) {
            context.unbindService(mDmcConnection);
            mDmcConnection = null;
        }
        mIncomingMessenger = null;
        mOutgoingMessenger = null;
        DMCUtils.setDMCService(null);
        mIsDmcBound = false;
        EventListener listener = mRefListener.get();
        if (listener != null) {
            // Null lists signal that no servers are known.
            listener.onDeviceListChanged(null, null);
        }
    }

    /**
     * Not gated on isServiceBound; a null outgoing Messenger just skips the send.
     */
    private void remoteFreeContentHandler() {
        try {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.replyTo = mIncomingMessenger;
            if (mOutgoingMessenger != null) {
                mOutgoingMessenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cmd failed!, cmd =2");
            e.printStackTrace();
        }
    }

    private void remoteInitRemoteContentHandler() {
        if (!isServiceBound()) {
            return;
        }
        try {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.replyTo = mIncomingMessenger;
            if (mOutgoingMessenger != null) {
                mOutgoingMessenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cmd failed!, cmd =1");
            e.printStackTrace();
        }
    }

    public void remoteRefreshDevices(Context context) {
        // Not yet connected, so this binds and returns; if the bind succeeds, onServiceConnected
        // repeats this call.
        if (!isServiceBound()) {
            bindService(context);
            return;
        }
        // A second call within the 10-second window sends nothing.
        if (isRefreshing()) {
            return;
        }
        try {
            if (mOutgoingMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 51;
                mOutgoingMessenger.send(msg);

                EventListener listener = mRefListener.get();
                if (listener != null) {
                    listener.isDeviceListRefreshing(true);
                }
                // Ends the refreshing state after 10 seconds
                mLocalHandler.sendEmptyMessageDelayed(
                        LocalHandler.MSG_DEVICE_LIST_REFRESHING_TIMEOUT,
                        10000L
                );
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cmd failed!, cmd =51");
            e.printStackTrace();
        }
    }
}
