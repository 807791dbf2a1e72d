/*
 * Holds PlayTo state for the whole process in static fields and binds to the PlayTo service in the
 * com.teltario.playto package. Any flag set through a setter is seen by every other caller, and no
 * synchronization is applied. initialize must supply a Context before bindPlayToService,
 * unbindPlayToService or supportPlayTo run, because each of them uses mContext. Binding first
 * starts the service and then binds to it. The connection callback stores a Messenger that
 * getPlayToService hands out. Two string helpers turn a file path into an extension and an image
 * MIME type.
 */
package com.teltario.gallery.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import java.util.List;

public class PlayToUtils {

    /**
     * This static field keeps whatever Context initialize last received.
     */
    private static Context mContext;
    /**
     * The value is -1 until setPlayToType is called. Callers assign the meaning of every other
     * value.
     */
    private static int mPlayToType = -1;

    /**
     * Records the result of bindService, and unbindPlayToService uses it to decide whether to
     * unbind.
     */
    private static boolean isPlayToBound = false;
    private static boolean isPlayToMode = false;
    private static boolean isPlayToFilmMode = false;
    private static boolean isAutoPlayMode = false;
    private static boolean isTransmitting = false;
    private static boolean isAutoPlayVideoComplete = false;
    private static boolean isAlreadyPushItem = false;
    private static boolean isPlayToMiracastMode = false;

    private static Messenger mPlayToSerivce;

    /**
     * mPlayToSerivce stays null until the first connection, and onServiceDisconnected resets it
     * to null, so callers of getPlayToService() must handle null.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // service connected to get messenger
            Log.i("PlayToUtils", "ServiceConnection onServiceConnected in !!!");
            // Wrapping the binder in a Messenger lets callers send Message objects to the service.
            mPlayToSerivce = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("PlayToUtils", "ServiceConnection onServiceDisconnected in !!!");
            mPlayToSerivce = null;
        }
    };

    public static void initialize(Context context) {
        mContext = context;
    }

    public static boolean isPlayToMode() {
        return isPlayToMode;
    }

    public static void setPlayToMode(boolean playToMode) {
        PlayToUtils.isPlayToMode = playToMode;
    }

    public static boolean isPlayToFilmMode() {
        return isPlayToFilmMode;
    }

    public static void setPlayToFilmMode(boolean playToFilmMode) {
        PlayToUtils.isPlayToFilmMode = playToFilmMode;
    }

    public static boolean isAutoPlayMode() {
        return isAutoPlayMode;
    }

    public static void setAutoPlayMode(boolean autoPlayMode) {
        PlayToUtils.isAutoPlayMode = autoPlayMode;
    }

    public static boolean isTransmitting() {
        return isTransmitting;
    }

    public static void setTransmitting(boolean isTransmitting) {
        PlayToUtils.isTransmitting = isTransmitting;
    }

    public static boolean isAutoPlayVideoComplete() {
        return isAutoPlayVideoComplete;
    }

    public static void setAutoPlayVideoComplete(boolean isAutoPlayVideoComplete) {
        PlayToUtils.isAutoPlayVideoComplete = isAutoPlayVideoComplete;
    }

    public static boolean isAlreadyPushItem() {
        return isAlreadyPushItem;
    }

    public static void setAlreadyPushItem(boolean isAlreadyPushItem) {
        PlayToUtils.isAlreadyPushItem = isAlreadyPushItem;
    }

    public static boolean isPlayToMiracastMode() {
        return isPlayToMiracastMode;
    }

    public static void setPlayToMiracastMode(boolean isPlayToMiracastMode) {
        PlayToUtils.isPlayToMiracastMode = isPlayToMiracastMode;
    }

    public static void setPlayToType(int type) {
        PlayToUtils.mPlayToType = type;
    }

    public static int getPlayToType() {
        return PlayToUtils.mPlayToType;
    }

    /**
     * Starting the service before binding keeps it running as a started service even after the
     * binding is dropped. setPackage restricts the intent to the PlayTo package.
     */
    public static void bindPlayToService() {
        Log.i("PlayToUtils", "bindPlayToService in !!!");
        Intent it = new Intent("com.teltario.playto.action.START_PLAYTO_SERVICE");
        it.setPackage("com.teltario.playto");
        mContext.startService(it);
        // bindService returns false when binding fails. isPlayToBound then stays false, and a
        // later unbind skips the call.
        isPlayToBound = mContext.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i("PlayToUtils", "bindPlayToService in !!!   isPlayToBound = " + isPlayToBound);
    }

    public static void unbindPlayToService() {
        Log.i("PlayToUtils", "unbindPlayToService in !!!   isPlayToBound = " + isPlayToBound);
        try {
            // Unbinding happens only after a successful bind. An exception from unbindService is
            // printed rather than thrown, and the finally block resets the flag, so repeated calls
            // do nothing.
            if (isPlayToBound) {
                mContext.unbindService(serviceConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            isPlayToBound = false;
        }
    }

    public static Messenger getPlayToService() {
        return mPlayToSerivce;
    }

    /**
     * PlayTo counts as supported when at least one activity in the com.teltario.playto package
     * resolves.
     */
    public static boolean supportPlayTo() {
        PackageManager pm = mContext.getPackageManager();
        // The intent carries only a package, so any activity exported by that package counts as a
        // match.
        Intent intent = new Intent().setPackage("com.teltario.playto");
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        // A null list and an empty list both mean PlayTo is unavailable.
        if (activities == null || activities.size() < 1) {
            DebugLog.w("PlayToUtils", "No support for PlayTo");
            return false;
        } else {
            DebugLog.i("PlayToUtils", "support for PlayTo");
            return true;
        }
    }

    /**
     * The match ignores case, and any extension not listed falls back to image/jpeg: "PNG" gives
     * image/png, and "heic" gives image/jpeg. A null ext throws NullPointerException.
     */
    public static String getMimeTypeByFilenameExtension(String ext) {
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
            return "image/jpeg";
        } else if (ext.equalsIgnoreCase("png")) {
            return "image/png";
        } else if (ext.equalsIgnoreCase("bmp")) {
            return "image/bmp";
        } else if (ext.equalsIgnoreCase("gif")) {
            return "image/gif";
        } else if (ext.equalsIgnoreCase("tif")) {
            return "image/tif";
        } else if (ext.equalsIgnoreCase("jps")) {
            return "image/jps";
        } else if (ext.equalsIgnoreCase("mpo")) {
            return "image/mpo";
        } else if (ext.equalsIgnoreCase("wbmp")) {
            return "image/vnd.wap.wbmp";
        } else if (ext.equalsIgnoreCase("webp")) {
            return "image/webp";
        } else {
            return "image/jpeg";
        }
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole path
     * comes back: "photo" gives "photo", which getMimeTypeByFilenameExtension then maps to
     * image/jpeg.
     */
    public static String getFilenameExtension(String path) {
        int dotPos = path.lastIndexOf(".");
        return path.substring(dotPos + 1, path.length());
    }
}
