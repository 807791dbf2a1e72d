package com.teltario.service.cloudstorage.dataprovider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Starts one DataProviderTask and DataProviderHandler for each app request of the data provider
 * protocol (10001 and up), and keeps the token broker bound for them. Requests that carry the same
 * command tag while one is running are not run again: their apps are answered together.
 */
public class DataProviderManager {
    private static final String TAG = "DataProviderManager";

    private static final HashMap<String, List<Messenger>> sCmdTags = new HashMap<String, List<Messenger>>();

    private final Context mContext;
    private final Messenger mServiceMessenger;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "token broker connected");
            AsusAccountHelper.mService = IAsusAccountHelper.Stub.asInterface(service);
            AsusAccountHelper.mServiceCDownLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "token broker disconnected");
            AsusAccountHelper.mService = null;
        }
    };

    public DataProviderManager(Context context, Messenger serviceMessenger) {
        mContext = context;
        mServiceMessenger = serviceMessenger;
    }

    /**
     * Binds the token broker (TokenHelperService of this package).
     */
    public void onBindService() {
        // a bind after a connection (DataProviderHandler's rebind when the broker is gone) waits on
        // the latch for the new connection: a spent latch would let it go on at once, without it
        if (AsusAccountHelper.mServiceCDownLatch.getCount() == 0) {
            AsusAccountHelper.mServiceCDownLatch = new CountDownLatch(1);
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext.getPackageName(),
                "com.teltario.service.AccountAuthenticator.helper.TokenHelperService"));
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "token broker cannot be bound");
        }
    }

    public void onUnbindService() {
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "token broker was not bound");
        }
    }

    /**
     * Runs one app request on its own task.
     */
    public void handleAppRequest(Message msg) {
        DataProviderTask task = new DataProviderTask(String.valueOf(msg.what));
        DataProviderHandler handler = new DataProviderHandler(mServiceMessenger, mContext.getContentResolver(),
                mContext, task);
        handler.setAppMessenger(msg.replyTo, new Messenger(handler));
        Message request = Message.obtain(handler, msg.what);
        request.setData(msg.getData());
        request.replyTo = msg.replyTo;
        handler.sendMessage(request);
    }

    /**
     * @return true when a request with this tag is already running; the messenger then waits for
     *         its answer
     */
    public static boolean addCmdTag(String cmdTag, Messenger messenger) {
        synchronized (sCmdTags) {
            List<Messenger> messengers = sCmdTags.get(cmdTag);
            if (messengers != null) {
                if (!messengers.contains(messenger)) {
                    messengers.add(messenger);
                }
                return true;
            }
            messengers = new ArrayList<Messenger>();
            messengers.add(messenger);
            sCmdTags.put(cmdTag, messengers);
            return false;
        }
    }

    public static void removeCmdTag(String cmdTag) {
        synchronized (sCmdTags) {
            sCmdTags.remove(cmdTag);
        }
    }

    public static List<Messenger> getMessengers(String cmdTag) {
        synchronized (sCmdTags) {
            List<Messenger> messengers = sCmdTags.get(cmdTag);
            return messengers == null ? null : new ArrayList<Messenger>(messengers);
        }
    }
}
