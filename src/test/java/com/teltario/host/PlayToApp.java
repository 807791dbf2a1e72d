// Stand-in (host): the PlayTo app (com.teltario.playto), one of the other programs of the device (OtherPrograms), so
// that the movie screen's play-to path runs. A plain stand-in of its service (action
// com.teltario.playto.action.START_PLAYTO_SERVICE), with one renderer on this machine, which plays what it is handed
// through the device's MediaPlayer. As on a device, it is connected to the renderer only when its user chose it: when
// the start command asks for it (./start --playto, the system property com.teltario.playto.connected), else not
// connected. It takes the calls the gallery makes (RemoteMediaUtils, RemoteMediaPlayer): over the Messenger, the
// status (8, answered 105: connected to a media renderer, or not connected) and the
// service's binder (9, answered 101); on IPlayToMultitaskService a new player (10) and the current one (11); on the
// player (IRemoteMediaPlayer) prepare 100, start 101, pause 102, release 103, seek 104, position 105, duration 106,
// playing 107, listener 108 and the app's notification 109/110 (none shown here); the listener hears what the
// renderer does (prepared 204, playing or not 206, seek done 205, completed 203, error 201, released 207).
package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.playto.export.IPlayToMultitaskService;
import com.teltario.playto.export.IRemoteMediaPlayer;
import com.teltario.playto.export.IRemoteMediaPlayerListener;

public class PlayToApp extends Service {
    static final String PACKAGE = "com.teltario.playto";
    private static final String RENDERER = "Renderer on this machine";
    /** Its user chose the renderer (the start command's --playto). */
    public static final String CONNECTED = "com.teltario.playto.connected";

    private Renderer mRenderer;

    /** The app on the device: its package and its service. */
    static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        info.applicationInfo.nonLocalizedLabel = "PlayTo";
        shadowOf(app.getPackageManager()).installPackage(info);
        OtherPrograms.addService(app, new ComponentName(PACKAGE, PlayToApp.class.getName()),
                new IntentFilter("com.teltario.playto.action.START_PLAYTO_SERVICE"));
    }

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = new Bundle();
            if (msg.what == 8) {
                boolean connected = Boolean.getBoolean(CONNECTED);
                data.putInt("active_target_status", connected ? 2 : 0);
                if (connected) {
                    data.putInt("active_target_type", 2);
                    data.putString("active_target_friendly_name", RENDERER);
                } else {
                    System.out.println("[host] PlayTo: no renderer chosen");
                }
                data.putBoolean("screen_sharing_video_mode_on", false);
            } else if (msg.what == 9) {
                data.putBinder("key.aidl.binder", mService);
            } else {
                return;
            }
            Message reply = Message.obtain(null, msg.what == 8 ? 105 : 101);
            reply.setData(data);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                System.out.println("[host] PlayTo: the caller is gone: " + e);
            }
        }
    });

    private final IPlayToMultitaskService.Stub mService = new IPlayToMultitaskService.Stub() {
        @Override
        public Bundle doFunction(int funcKey, Bundle bIn) {
            if (funcKey == 10) {
                if (mRenderer != null) {
                    mRenderer.mPlayer.release();
                }
                mRenderer = new Renderer();
            } else if (funcKey != 11 || mRenderer == null) {
                return null;
            }
            Bundle out = new Bundle();
            out.putBinder("key_bundle_binder", mRenderer);
            return out;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** The renderer's player. */
    private final class Renderer extends IRemoteMediaPlayer.Stub {
        final MediaPlayer mPlayer = new MediaPlayer();
        private IRemoteMediaPlayerListener mListener;

        Renderer() {
            mPlayer.setOnPreparedListener(mp -> tell(204, null));
            mPlayer.setOnSeekCompleteListener(mp -> tell(205, null));
            mPlayer.setOnCompletionListener(mp -> tell(203, null));
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                error(what, extra);
                return true;
            });
        }

        private void error(int what, int extra) {
            Bundle error = new Bundle();
            error.putInt("key_bundle_int_what", what);
            error.putInt("key_bundle_int_extra", extra);
            tell(201, error);
        }

        @Override
        public Bundle doFunction(int funcKey, Bundle bIn) {
            Bundle out = new Bundle();
            switch (funcKey) {
                case 100:
                    String url = bIn.getString("key_bundle_string");
                    try {
                        mPlayer.setDataSource(PlayToApp.this, Uri.parse(url));
                        mPlayer.prepareAsync();
                        System.out.println("[host] PlayTo: " + RENDERER + " prepares " + url);
                    } catch (Exception e) {
                        System.out.println("[host] PlayTo: " + RENDERER + " can't play " + url + ": " + e);
                        error(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                    }
                    break;
                case 101:
                case 102:
                    if (funcKey == 101) {
                        mPlayer.start();
                    } else {
                        mPlayer.pause();
                    }
                    Bundle playing = new Bundle();
                    playing.putBoolean("key_bundle_boolean", funcKey == 101);
                    tell(206, playing);
                    System.out.println("[host] PlayTo: " + RENDERER + (funcKey == 101 ? " plays at " : " paused at ")
                            + mPlayer.getCurrentPosition() + " of " + mPlayer.getDuration() + " ms");
                    break;
                case 103:
                    mPlayer.release();
                    tell(207, null);
                    break;
                case 104:
                    mPlayer.seekTo(bIn.getInt("key_bundle_int_extra"));
                    break;
                case 105:
                    out.putInt("key_bundle_int_extra", mPlayer.getCurrentPosition());
                    break;
                case 106:
                    out.putInt("key_bundle_int_extra", mPlayer.getDuration());
                    break;
                case 107:
                    out.putBoolean("key_bundle_boolean", mPlayer.isPlaying());
                    break;
                case 108:
                    mListener = IRemoteMediaPlayerListener.Stub.asInterface(bIn.getBinder("key_bundle_binder"));
                    break;
                default:
                    break;
            }
            return out;
        }

        private void tell(int event, Bundle data) {
            if (mListener != null) {
                try {
                    mListener.doFunction(event, data);
                } catch (RemoteException e) {
                    mListener = null;
                }
            }
        }
    }
}
