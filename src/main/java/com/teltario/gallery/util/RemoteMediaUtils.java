/*
 * Connects to the PlayTo service, the same action and package that PlayToUtils binds, and tracks
 * whether media should go the remote way. setRemoteMediaServiceCallback stores a callback. If a
 * bind has already succeeded, it calls the callback at once; otherwise it binds when the PlayTo
 * API level is non-zero. On connection, the service Messenger is wrapped in a RemoteMediaPlayer,
 * and a status request (message 8) is sent with mMessenger as the reply target. IncomingHandler
 * takes the reply (105) and updates the target type, the screen-sharing mode and the remote-way
 * flag, then invokes mCallback and, in some cases, the clear-preview callback. initialize must run
 * before any binding, and all state is static.
 */
package com.teltario.gallery.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.gallery.app.RemoteMediaPlayer;
import com.teltario.gallery.common.ApiHelper;

public class RemoteMediaUtils {

    private static Context mContext;

    /**
     * The value is -1 while no target is connected and is reset to -1 when status 0 arrives.
     */
    private static int mPlayToTargetType = -1;
    private static boolean mScreenSharingVideoMode = false;

    private static boolean mUseRemoteMediaWay = false;
    /**
     * Set to true whenever setRemoteMediaWay actually changes the value, and cleared only through
     * setPlayToStatusChange, so readers must reset it themselves.
     */
    private static boolean mPlayToStatusChange = false;

    private static boolean isRemoteMediaBound = false;

    private static RemoteMediaPlayer mRemoteMediaPlayer;

    private static Messenger mPlayToMessenger;

    /**
     * Built when the class loads. The no-argument Handler constructor binds IncomingHandler to
     * that thread's Looper, so the class must first be used on a thread that has one, and replies
     * are handled on that thread.
     */
    private static Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Only the most recent callback is kept, because each call to setRemoteMediaServiceCallback
     * replaces it.
     */
    static WaitRemoteMediaServiceCallback mCallback;

    static ClearVideoPreviewCallback mClearVideoPreviewCallback;

    public static void setClearVideoPreviewCallback(ClearVideoPreviewCallback callback) {
        RemoteMediaUtils.mClearVideoPreviewCallback = callback;
    }

    public static ClearVideoPreviewCallback getClearVideoPreviewCallback() {
        return RemoteMediaUtils.mClearVideoPreviewCallback;
    }

    public static void initialize(Context context) {
        mContext = context;
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        // The order matters: getPlayToStatus sends through mPlayToMessenger, so the Messenger must
        // be stored before the request goes out.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("RemoteMediaUtils", "serviceConnection - onServiceConnected");

            mPlayToMessenger = new Messenger(service);
            mRemoteMediaPlayer = new RemoteMediaPlayer(mPlayToMessenger);
            getPlayToStatus();
        }

        // Clearing the remote way here raises mPlayToStatusChange if it was true. The Messenger
        // and player are nulled, so later status requests only log.
        public void onServiceDisconnected(ComponentName className) {
            Log.i("RemoteMediaUtils", "serviceConnection - onServiceDisconnected");
            setRemoteMediaWay(false);
            setPlayToMessenger(null);
            setRemoteMediaPlayer(null);
        }
    };

    public static void bindRemoteMediaService() {
        Log.i("RemoteMediaUtils", "bindRemoteMediaService in !!!");
        Intent it = new Intent("com.teltario.playto.action.START_PLAYTO_SERVICE");
        it.setPackage("com.teltario.playto");
        mContext.startService(it);
        // As in PlayToUtils, the service is started before it is bound, and the flag records only
        // whether bindService accepted the request.
        isRemoteMediaBound = mContext.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.i("RemoteMediaUtils", "bindRemoteMediaService in !!!   isRemoteMediaBound = " + isRemoteMediaBound);
    }

    public static void unbindRemoteMediaService() {
        Log.i("RemoteMediaUtils", "unbindRemoteMediaService in !!!   isRemoteMediaBound = " + isRemoteMediaBound);
        try {
            if (isRemoteMediaBound) {
                mContext.unbindService(serviceConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Resetting in finally makes repeated unbinds no-ops, even when unbindService throws.
            isRemoteMediaBound = false;
        }
    }

    public static void setRemoteMediaServiceCallback(WaitRemoteMediaServiceCallback callback) {
        mCallback = callback;

        // isRemoteMediaBound reflects only the bindService result, so this immediate callback can
        // come before onServiceConnected has created the player. It carries no fresh status.
        if(isRemoteMediaBound) {
            callback.onDataGot();
        } else {
            int level = WirelessMediaAPILevelChecker.getWirelessAPILevel(mContext, "com.teltario.playto");
            Log.e("RemoteMediaUtils", "setRemoteMediaServiceCallback, PlayTo Level = " + level);

            // level 0: PlayTo is not available
            if(level != 0)
                bindRemoteMediaService();
        }
    }

    public static RemoteMediaPlayer getRemoteMediaPlayer() {
        return mRemoteMediaPlayer;
    }

    public static void setRemoteMediaPlayer(RemoteMediaPlayer player) {
        mRemoteMediaPlayer = player;
    }

    public static boolean isRemoteMediaWay() {
        return mUseRemoteMediaWay;
    }

    public static void setRemoteMediaWay(boolean remoteMediaWay) {
        // For example, going from false to true raises the change flag, while setting true when it
        // is already true leaves the flag as it was.
        if (mUseRemoteMediaWay != remoteMediaWay) {
            mPlayToStatusChange = true;
        }

        mUseRemoteMediaWay = remoteMediaWay;
    }

    public static boolean getPlayToStatusChange() {
        return mPlayToStatusChange;
    }

    public static void setPlayToStatusChange(boolean playToStatusChange) {
        RemoteMediaUtils.mPlayToStatusChange = playToStatusChange;
    }

    public static boolean isScreenSharingVideoMode() {
        return mScreenSharingVideoMode;
    }

    public static void setScreenSharingVideoMode(boolean screenSharingVideoMode) {
        RemoteMediaUtils.mScreenSharingVideoMode = screenSharingVideoMode;
    }

    public static int getPlayToTargetType() {
        return mPlayToTargetType;
    }

    public static void setPlayToTargetType(int playToTargetType) {
        RemoteMediaUtils.mPlayToTargetType = playToTargetType;
    }

    public static void setPlayToMessenger(Messenger playToMessenger) {
        RemoteMediaUtils.mPlayToMessenger = playToMessenger;
    }

    public static void getPlayToStatus() {
        Log.i("RemoteMediaUtils", "getPlayToStatus");

        Message msg = Message.obtain();
        // request the current PlayTo status; the answer comes back as 105
        msg.what = 8;
        // replyTo routes the service's answer to IncomingHandler through mMessenger.
        msg.replyTo = mMessenger;
        try {
            mPlayToMessenger.send(msg);
        } catch (NullPointerException npe) {
            Log.d("RemoteMediaUtils", "PlayToMessenger object does not create yet");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isStreamingType(Uri mVideoUri) {
        boolean isStreamingVideo = false;

        if (mVideoUri != null && mVideoUri.getScheme() != null) {
            String scheme = mVideoUri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                isStreamingVideo = true;
            }
        }

        return isStreamingVideo;
    }

    public static boolean isLSystem() {
        return ApiHelper.AT_LEAST_L_PREVIEW;
    }

    /**
     * Handles the service's feedback messages. Only 105 changes state; 102 to 104 are logged, and
     * other codes are ignored.
     */
    static class IncomingHandler extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 102: // CMD_FEEDBACK_PHOTO_ERROR
                    Log.w("RemoteMediaUtils", "CMD_FEEDBACK_PHOTO_ERROR");
                    break;
                case 103: // CMD_FEEDBACK_PHOTO_PLAYED
                    Log.i("RemoteMediaUtils", "CMD_FEEDBACK_PHOTO_PLAYED");
                    break;
                case 104: // CMD_FEEDBACK_PHOTO_STOPPED
                    Log.w("RemoteMediaUtils", "CMD_FEEDBACK_PHOTO_STOPPED");
                    break;
                case 105: // CMD_FEEDBACK_PLAYTO_STATUS
                    Log.d("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS ");
                    Bundle bIn = msg.getData();
                    int status = bIn.getInt("active_target_status");
                    // On status 0, the remote way is turned off before the callback runs, so the
                    // callback sees the reset state. The break that follows skips
                    // showPlayToRelatedInfo.
                    if(status == 0) {
                        Log.i("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_NOT_CONNECTED");

                        Log.d("RemoteMediaUtils", "REMOTE_TARGET_STATE_NOT_CONNECTED, will setRemoteMediaWay false ");
                        setRemoteMediaWay(false);

                        if (mCallback != null) {
                            Log.d("RemoteMediaUtils", "REMOTE_TARGET_STATE_NOT_CONNECTED, mCallback != null");
                            mCallback.onDataGot();
                        } else {
                            Log.w("RemoteMediaUtils", "REMOTE_TARGET_STATE_NOT_CONNECTED, mCallback == null");
                        }

                        setPlayToTargetType(-1);
                        setScreenSharingVideoMode(false);
                        Log.w("RemoteMediaUtils", "REMOTE_TARGET_STATE_NOT_CONNECTED, will call executeClearVideoPreview");
                        // The clear-preview callback is called without a null check, so it must be
                        // registered before a status 0 or a WFD status arrives.
                        mClearVideoPreviewCallback.executeClearVideoPreview();
                        break;
                    }
                    else if(status == 1) {
                        // Connecting changes no state; it falls through to the info logging below.
                        Log.i("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_CONNECTING");
                    }
                    else if(status == 2) {
                        Log.i("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS status: REMOTE_TARGET_STATE_CONNECTED");
                        boolean screenSharingVideoMode = bIn.getBoolean("screen_sharing_video_mode_on");
                        int targetType = bIn.getInt("active_target_type");
                        Log.d("RemoteMediaUtils", "REMOTE_TARGET_STATE_CONNECTED, targetType = " + targetType + ", "
                                                                + "screenSharingVideoMode = " + screenSharingVideoMode);
                        setPlayToTargetType(targetType);
                        setScreenSharingVideoMode(screenSharingVideoMode);

                        // target type 1 is WFD
                        if(targetType == 1 && !screenSharingVideoMode) {
                            Log.d("RemoteMediaUtils", "REMOTE_TARGET_STATE_CONNECTED, will set RemoteMediaWay false");
                            setRemoteMediaWay(false);
                        }
                        else {
                            Log.d("RemoteMediaUtils", "REMOTE_TARGET_STATE_CONNECTED, will set RemoteMediaWay true");
                            setRemoteMediaWay(true);
                        }

                        // The callback runs after the target type, sharing mode and remote-way
                        // flag are updated, so it reads current values.
                        if(mCallback != null) {
                            Log.d("RemoteMediaUtils", "REMOTE_TARGET_STATE_CONNECTED, mCallback != null");
                            mCallback.onDataGot();
                        } else {
                            Log.w("RemoteMediaUtils", "REMOTE_TARGET_STATE_CONNECTED, mCallback == null");
                        }

                        if(targetType == 1 && !screenSharingVideoMode) {
                            Log.w("RemoteMediaUtils", "REMOTE_TARGET_STATE_CONNECTED, WFD && video share, will call executeClearVideoPreview");
                            mClearVideoPreviewCallback.executeClearVideoPreview();
                        }
                    }
                    // Any status except 0 reaches this point, including values other than 1 and 2,
                    // which only produce these logs.
                    showPlayToRelatedInfo(bIn);
                    break;
                default:
                    break;
            }
        }

        /**
         * Only logs. A target type other than 1 or 2 prints no type line, and a missing friendly
         * name logs as null.
         */
        private void showPlayToRelatedInfo(Bundle bIn) {
            int type = bIn.getInt("active_target_type");
            if(type == 1){
                Log.d("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS type: REMOTE_TARGET_TYPE_WFD");
            }
            else if(type == 2){
                Log.d("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS type: REMOTE_TARGET_TYPE_DMR");
            }
            String name = bIn.getString("active_target_friendly_name");
            Log.d("RemoteMediaUtils", "KEY_ACTIVE_TARGET_FRIENDLY_NAME, name = " + name);

            boolean videoModeOn = bIn.getBoolean("screen_sharing_video_mode_on");
            Log.d("RemoteMediaUtils", "CMD_FEEDBACK_PLAYTO_STATUS VIDEO MODE ON: " + videoModeOn);
        }
    }

    /**
     * onDataGot fires immediately when a bind has already succeeded, or later when status 0 or 2
     * arrives.
     */
    public interface WaitRemoteMediaServiceCallback {
        void onDataGot();
    }

    /**
     * executeClearVideoPreview fires on status 0, and on status 2 when the target is WFD without
     * screen-sharing video mode.
     */
    public interface ClearVideoPreviewCallback {
        void executeClearVideoPreview();
    }
}
