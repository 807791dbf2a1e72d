/*
 * Wraps a media player that lives in another process and is driven over Binder. Construction sends
 * a Messenger request carrying its own reply Messenger, and the reply, handled by IncomingHandler,
 * puts the service binder into mPlayToService. getPlayer or createPlayer then asks that service
 * for a player binder, which is stored in mPlayer. After that, each playback method sends a
 * numeric function code and a Bundle through doFunction. Events from the remote side come back
 * through the mListener stub, which maps each code onto the EventListener stored by setListener.
 */
package com.teltario.gallery.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.playto.export.IPlayToMultitaskService;
import com.teltario.playto.export.IRemoteMediaPlayer;
import com.teltario.playto.export.IRemoteMediaPlayerListener;

public class RemoteMediaPlayer {
    private EventListener mEventListener;
    private IPlayToMultitaskService mPlayToService;
    /**
     * Volatile because it is cleared on the thread that delivers event 207, and by release(),
     * while other threads read it. Each method copies it into a local once, so a concurrent clear
     * cannot turn it null between the check and the remote call.
     */
    private volatile IRemoteMediaPlayer mPlayer;
    /**
     * The handler is created while the object is built, so it attaches to the constructing
     * thread's Looper. Construction must therefore happen on a thread that has one, and the reply
     * is processed on that same thread.
     */
    private Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only reply code 101 is acted on; any other reply is ignored.
            switch (msg.what) {
            case 101: {

                Log.d("RemoteMediaPlayer", "RemoteMediaPlayer IncomingHandler, case = " + msg.what + ", PlayToConstantData.CMD_FEEDBACK_AIDL_BINDER");
                Bundle bIn = msg.getData();
                if (bIn != null) {
                    Log.d("RemoteMediaPlayer", "RemoteMediaPlayer IncomingHandler, bIn != null");
                    // The service binder is read from key.aidl.binder. Until this runs,
                    // mPlayToService stays null and both getPlayer and createPlayer return false,
                    // so calls made straight after the constructor returns can fail.
                    mPlayToService = IPlayToMultitaskService.Stub.asInterface(bIn.getBinder("key.aidl.binder"));
                    if (mPlayToService == null) {
                        Log.w("RemoteMediaPlayer", "RemoteMediaPlayer IncomingHandler, bIn != null, return mPlayToService is null");
                    } else {
                        Log.d("RemoteMediaPlayer", "RemoteMediaPlayer IncomingHandler, bIn != null, return mPlayToService is not null");
                    }
                } else {
                    Log.w("RemoteMediaPlayer", "RemoteMediaPlayer IncomingHandler, bIn == null, mPlayToService will be null");
                }
                break;
            }
            }
        }
    }

    /**
     * Binder stub handed to the remote player by setListener. The remote side calls doFunction
     * with an event code and an optional Bundle, and each known code is routed to one
     * EventListener method; unknown codes fall through the switch untouched.
     */
    private final IRemoteMediaPlayerListener.Stub mListener = new IRemoteMediaPlayerListener.Stub() {

        @Override
        public Bundle doFunction(int funcKey, Bundle bIn) {
            // Stays null on every path, so the remote side never receives data back for an event.
            Bundle bOut = null;
            Log.d("RemoteMediaPlayer", "RemoteMediaPlayerListener doFunction, funcKey = " + funcKey);
            // Events that arrive before a listener is stored are dropped, including 207, so
            // mPlayer is not cleared in that case.
            if (mEventListener == null) {
                Log.w("RemoteMediaPlayer", "RemoteMediaPlayerListener doFunction, mEventListener == null, will return null");
            } else {
                switch (funcKey) {
                case 204:
                    mEventListener.onPrepared();
                    break;
                case 206:
                    // Codes whose arguments travel in bIn (206, 201, 202, 200) are skipped
                    // entirely when bIn is null, rather than reported with default values.
                    if (bIn != null)
                        mEventListener.onUpdatePlayerStatus(bIn.getBoolean("key_bundle_boolean"));
                    break;
                case 201:
                    if (bIn != null)
                        mEventListener.onError(bIn.getInt("key_bundle_int_what"), bIn.getInt("key_bundle_int_extra"));
                    break;
                case 203:
                    mEventListener.onPlaybackCompleted(RemoteMediaPlayer.this);
                    break;
                case 205:
                    mEventListener.onSeekCompleted();
                    break;
                case 202:
                    if (bIn != null)
                        mEventListener.onInfo(bIn.getInt("key_bundle_int_what"), bIn.getInt("key_bundle_int_extra"));
                    break;
                case 200:
                    if (bIn != null)
                        mEventListener.onBuffering(bIn.getInt("key_bundle_int_extra"));
                    break;
                case 207:
                    // mPlayer is cleared before onReleased runs, so a playback method called from
                    // inside that callback finds no player and returns early.
                    mPlayer = null; // clear reference
                    mEventListener.onReleased();
                    break;
                }
            }
            return bOut;
        }
    };

    /**
     * Sends request code 9 with replyTo set to mMessenger; the answer arrives later on
     * IncomingHandler. A failed send is only printed, which leaves mPlayToService null for the
     * life of this object.
     */
    public RemoteMediaPlayer(Messenger service) {
        Log.d("RemoteMediaPlayer", "RemoteMediaPlayer stub ctor in");
        Message msg = Message.obtain();
        msg.what = 9;
        msg.replyTo = mMessenger;
        try {
            service.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up an existing remote player by the given UUID, sent under key_bundle_string with
     * service code 11. True only means a reply Bundle came back; mPlayer is taken from that
     * Bundle's key_bundle_binder entry.
     */
    public boolean getPlayer(String playToUUID) {
        if (mPlayToService == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getPlayer in, mPlayToService == null, will return false  1");
            return false;
        }
        try {
            Log.d("RemoteMediaPlayer", "RemoteMediaPlayer getPlayer in, will call doFunction KEY_PLAYTO_FUNC_GET_REMOTEPLAYER");
            Bundle bIn = new Bundle();
            bIn.putString("key_bundle_string", playToUUID);
            Bundle bOut = mPlayToService.doFunction(11, bIn);
            if (bOut != null) {
                mPlayer = IRemoteMediaPlayer.Stub.asInterface(bOut.getBinder("key_bundle_binder"));
                Log.i("RemoteMediaPlayer", "RemoteMediaPlayer getPlayer in, bOut != null, will return true  2");
                return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.i("RemoteMediaPlayer", "RemoteMediaPlayer getPlayer in, will return false  3");
        return false;
    }

    /**
     * Works like getPlayer but asks service code 10 for a new player, with no arguments. It
     * returns false when the service binder has not yet arrived, when the reply is null, or when
     * the call throws.
     */
    public boolean createPlayer() {
        if (mPlayToService != null) {
            try {
                Bundle bOut = mPlayToService.doFunction(10, null);
                if (bOut != null) {
                    mPlayer = IRemoteMediaPlayer.Stub.asInterface(bOut.getBinder("key_bundle_binder"));
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends the URL under key_bundle_string with code 100. Like every player method below, it does
     * nothing when no player is held and only prints a RemoteException.
     */
    public void prepareDataSource(String url) {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer prepareDataSource in, mPlayer == null and it will return");
            return;
        }
        Bundle bIn = new Bundle();
        bIn.putString("key_bundle_string", url);
        try {
            Bundle bOut = player.doFunction(100, bIn);
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer prepareDataSource in, will call doFunction KEY_PLAYER_FUNC_PREPAREDATASOURCE");
            checkBundleOutput(bOut, "prepareDataSource");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer start in, mPlayer == null and it will return");
            return;
        }
        try {
            Bundle bOut = player.doFunction(101, null);
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer start in, will call doFunction KEY_PLAYER_FUNC_START");
            checkBundleOutput(bOut, "start");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer pause in, mPlayer == null and it will return");
            return;
        }
        try {
            Bundle bOut = player.doFunction(102, null);
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer pause in, will call doFunction KEY_PLAYER_FUNC_PAUSE");
            checkBundleOutput(bOut, "pause");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 103. mPlayer is then cleared even if the remote call threw, so later calls are
     * no-ops until getPlayer or createPlayer succeeds again.
     */
    public void release() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer release in, mPlayer == null and it will return");
            return;
        }
        try {
            Bundle bOut = player.doFunction(103, null);
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer release in, will call doFunction KEY_PLAYER_FUNC_RELEASE");
            checkBundleOutput(bOut, "release");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mPlayer = null;
    }

    /**
     * The position in milliseconds travels under key_bundle_int_extra, the same key the two
     * getters read their results from.
     */
    public void seekTo(int msec) {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer seekTo in, mPlayer == null and it will return");
            return;
        }
        Bundle bIn = new Bundle();
        bIn.putInt("key_bundle_int_extra", msec);
        try {
            Bundle bOut = player.doFunction(104, bIn);
            checkBundleOutput(bOut, "seekTo");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the int under key_bundle_int_extra from code 105. The result is 0 when there is no
     * player, the reply is null, the call throws, or the key is absent. A 0 therefore cannot be
     * told apart from a real position at the very start.
     */
    public int getCurrentPosition() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getCurrentPosition in, mPlayer == null and it will return 0");
            return 0;
        }
        try {
            Bundle bOut = player.doFunction(105, null);
            checkBundleOutput(bOut, "getCurrentPosition");
            if (bOut == null) {
                Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getCurrentPosition in, bOut == null and return 0");
                return 0;
            }
            return bOut.getInt("key_bundle_int_extra");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getCurrentPosition in, exception and return 0");
        return 0;
    }

    /**
     * Same contract as getCurrentPosition but with code 106, so 0 covers every failure as well as
     * a real zero length.
     */
    public int getDuration() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getDuration in, mPlayer == null and it will return 0");
            return 0;
        }
        try {
            Bundle bOut = player.doFunction(106, null);
            checkBundleOutput(bOut, "getDuration");
            if (bOut == null) {
                Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getDuration in, bOut == null and return 0");
                return 0;
            }
            return bOut.getInt("key_bundle_int_extra");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.w("RemoteMediaPlayer", "RemoteMediaPlayer getDuration in, exception and return 0");
        return 0;
    }

    /**
     * Sends code 107 and reads key_bundle_boolean. False covers every failure as well as a player
     * that is not playing.
     */
    public boolean isPlaying() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer isPlaying in, mPlayer == null and it will return false");
            return false;
        }
        try {
            Bundle bOut = player.doFunction(107, null);
            checkBundleOutput(bOut, "isPlaying");
            if (bOut == null) {
                Log.w("RemoteMediaPlayer", "RemoteMediaPlayer isPlaying in, bOut == null and return 0");
                return false;
            }
            return bOut.getBoolean("key_bundle_boolean");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.w("RemoteMediaPlayer", "RemoteMediaPlayer isPlaying in, exception and return false");
        return false;
    }

    /**
     * Must be called after a player has been obtained; with no player, l is discarded and never
     * stored. It registers the mListener stub under key_bundle_binder with code 108, and stores l
     * only if that call did not throw. A failed registration leaves the previous listener in
     * place.
     */
    public void setListener(EventListener l) {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer setListener in, mPlayer == null and it will return");
            return;
        }
        Bundle bIn = new Bundle();
        bIn.putBinder("key_bundle_binder", mListener);
        try {
            Bundle bOut = player.doFunction(108, bIn);
            mEventListener = l;
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer setListener in, will call doFunction KEY_PLAYER_FUNC_SETLISTENER");
            checkBundleOutput(bOut, "setListener");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes both names as separate string entries with code 109. Null arguments are put into the
     * Bundle exactly as given.
     */
    public void showNotification(String hookPackageName, String hookClassName) {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer showNotification in, mPlayer == null and it will return");
            return;
        }
        try {
            Bundle bIn = new Bundle();
            bIn.putString("key_bundle_string_hookpackage", hookPackageName);
            bIn.putString("key_bundle_string_hookclass", hookClassName);
            Bundle bOut = player.doFunction(109, bIn);
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer showNotification in, will call doFunction KEY_PLAYER_FUNC_SHOWNOTIFICATION");
            checkBundleOutput(bOut, "showNotification");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends code 110 with no argument Bundle.
     */
    public void hideNotification() {
        IRemoteMediaPlayer player = mPlayer;
        if (player == null) {
            Log.w("RemoteMediaPlayer", "RemoteMediaPlayer hideNotification in, mPlayer == null and it will return");
            return;
        }
        try {
            Bundle bOut = player.doFunction(110, null);
            Log.i("RemoteMediaPlayer", "RemoteMediaPlayer hideNotification in, will call doFunction KEY_PLAYER_FUNC_HIDENOTIFICATION");
            checkBundleOutput(bOut, "hideNotification");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void checkBundleOutput(Bundle bOut, String mName) {
    }
    
    /**
     * Callbacks run on whatever thread delivers the incoming Binder call to mListener, not on the
     * constructing thread. onBuffering receives the key_bundle_int_extra value from code 200, and
     * onError and onInfo receive what and extra from codes 201 and 202.
     */
    public interface EventListener {
        void onPrepared();
        void onUpdatePlayerStatus(Boolean isPlaying);
        void onSeekCompleted();
        void onPlaybackCompleted(RemoteMediaPlayer player);
        void onError(int what, int extra);
        void onInfo(int what, int extra);
        void onBuffering(int percent);
        void onReleased();
    }
}
