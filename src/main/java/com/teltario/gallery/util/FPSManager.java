/*
 * Keeps a single binding to an external frame-rate control service for as long as at least one
 * caller context is active, and forwards frame-rate requests to it. start records the requested
 * rate and binds when the first context arrives. Later requests go straight through the binder
 * once it is connected, and onServiceConnected sends the last recorded rate. stop removes a
 * context and unbinds when none remain. Each request is rounded up to a supported rate and sent as
 * a raw Binder transaction that carries the caller's uid.
 */
package com.teltario.gallery.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class FPSManager {
    private static final String TAG = FPSManager.class.getSimpleName() ;

    private IBinder mFPSBinder = null;
    /**
     * Latest requested rate, kept so onServiceConnected can send it once the asynchronous bind
     * completes.
     */
    private float mActivieFPS = -1;
    /**
     * Active callers are keyed by Context.hashCode(), so adding the same context twice counts only
     * once.
     */
    private Set<Integer> mActiveInstance = new HashSet<Integer> ();

    public void start (Context context, float activeFPS) {
        if (context == null) {
            return ;
        }

        int activeInstanceIndex = context.hashCode() ;
        mActivieFPS = activeFPS; // latest request, sent on connect if not yet bound
        if (mActiveInstance.add(activeInstanceIndex)) { // add each new context
            if (1 == mActiveInstance.size()) { // the first context
                mActivieFPS = activeFPS;
                FPSManager.bindService(context.getApplicationContext(), mFPSCentralControlServiceConnection);
            } else if (mFPSBinder != null) {
                // still bound: directly change the new FPS setting
                setFPS(mFPSBinder, activeFPS);
            }
        } else {
            if (mFPSBinder != null) {
                // the context is already active, only update the FPS
                setFPS(mFPSBinder, activeFPS);
            }
        }
    }

    public void stop (Context context) {
        if (context == null) {
            return ;
        }

        int activeInstanceIndex = context.hashCode() ;
        if ( mActiveInstance.remove(activeInstanceIndex)) {
            if (mActiveInstance.size() == 0) {
                FPSManager.unbindService(context.getApplicationContext(), mFPSCentralControlServiceConnection);
                // Cleared by hand because onServiceDisconnected is not delivered for an explicit
                // unbind, and a stale binder would let later start calls transact on a dead
                // connection.
                mFPSBinder = null;
            }
        }
    }

    private final ServiceConnection mFPSCentralControlServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");

            mFPSBinder = service;

            if (null != mFPSBinder) {
                FPSManager.setFPS(mFPSBinder, mActivieFPS);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            mFPSBinder = null;
        }
    };

    // Helper functions
    private static boolean setFPS(IBinder binder, float inputFPS) {
        int pkgUid = Process.myUid();
        int fps = -2;
        // Rounds the request up to a supported rate: -1 passes through, 75 becomes 90, 130 becomes
        // 144 and 200 becomes 160. The -1 check must come before the "<= 0" branch, or -1 would be
        // rejected.
        if (-1 == inputFPS) {
            fps = -1;
        } else if (0 >= inputFPS) {
            fps = -2;
        } else if (60 >= inputFPS) {
            fps = 60;
        } else if (90 >= inputFPS) {
            fps = 90;
        } else if (120 >= inputFPS) {
            fps = 120;
        } else if (144 >= inputFPS) {
            fps = 144;
        } else {
            fps = 160;
        }
        // Zero and other negative requests return false without any transaction.
        if (-2 == fps) {    // Invalid input
            return false;
        }
        Log.d(TAG, "setFPS" + " fps=" + fps  + ", inputFps=" + inputFPS);
        return FPSManager.setFPS(binder, pkgUid, fps);
    }

    private static void bindService(Context context, ServiceConnection conn) {
        Log.d(TAG, "bindService");
        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName("com.teltario.hardwarestub", "com.teltario.hardwarestub.centralcontrol.FPSCentralControlService");
            intent.setComponent(componentName);
            intent.setPackage("com.teltario.hardwarestub");
            // The result of bindService is ignored and exceptions are swallowed, so a failed bind
            // just leaves mFPSBinder null and start never pushes rates directly.
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Do nothing
        }
    }

    private static void unbindService(Context context, ServiceConnection conn) {
        Log.d(TAG, "unbindService");
        try {
            context.unbindService(conn);
        } catch (Exception e) {
            // Do nothing
        }
    }

    private static boolean setFPS(IBinder binder, int uid, int fps) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            // The token, uid and fps must be written in this order, because the service reads the
            // parcel in the same sequence.
            data.writeInterfaceToken("com.teltario.hardwarestub.centralcontrol.IFPSCentralControl");
            data.writeInt(uid);
            data.writeInt(fps);

            binder.transact(Binder.FIRST_CALL_TRANSACTION + 4, data, reply, 0); // 4 is function index of "setFPS"
            // Rethrows any exception the service reported, so a remote failure also lands in the
            // catch and returns false.
            reply.readException();
        } catch (Exception e) {
            Log.w(TAG, "setFPS transact failed: " + e.getMessage());
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return true;
    }
}
