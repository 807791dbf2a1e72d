/*
 * Keeps per-device capability flags, set by the init methods, and uses them to decide whether and
 * how t2l_hit and GammaSetting command strings are sent: either run as a local process or passed
 * to the bound ISplendidCommandAgentService. The lifecycle hooks and updateT2lHitInfo submit jobs
 * to the activity's splendid thread pool, and each of those jobs ends in updateT2lHitInfo_impl, so
 * the shared static state is changed off the caller's thread. The last iso, rs and dt sent are
 * remembered so identical requests are dropped. Every sending or binding method returns early
 * until an init method has set its flag.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.splendidcommandagent.ISplendidCommandAgentService;

import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
// Tool to handle the T2L scheme
public class AsusSplendidCommandAgentUtils {

    /**
     * RS_NONE means no rs argument; the ISO_* values are passed as iso, and ISO_LAUNCHER_MODE is
     * also the starting and fallback value of currentIso.
     */
    public static int RS_NONE = -1;
    public static int ISO_LAUNCHER_MODE = -3;
    public static int ISO_ALBUM_MODE = -2;

    private static final String TAG = AsusSplendidCommandAgentUtils.class.getSimpleName();
    /**
     * Capability flags: all false until an init method sets some of them, and cleared again by
     * reset() after a failed bind.
     */
    private static boolean sSupportT2lHitViaProcessExecute;
    private static boolean sSupportT2lHitViaDoCommand;
    private static boolean sSupportGammaSettings;
    private static boolean sShouldBindAsusSplendidCommandAgentService;
    /**
     * Values of the last command recorded by updateT2lHitInfo_impl; a request equal in all three
     * is skipped.
     */
    private static int currentIso = ISO_LAUNCHER_MODE;
    private static int currentRsValue = RS_NONE;
    private static float currentDoubleTapValue = 0;
    /**
     * Set by a start job while a non-launcher iso is current, so the following stop job keeps that
     * iso instead of reverting it.
     */
    private static boolean sHasNextActivity = false;
    /**
     * -1 equals neither status 0 nor 1, so the first gamma update is not skipped as a repeat.
     */
    private static int sGammaStatus = -1;

    public static void initZU680KL() {
        // ZU680KL executes the command as a process
        sSupportT2lHitViaProcessExecute = true;
    }

    public static void initZS570KL() {
        sSupportGammaSettings = true;
        sShouldBindAsusSplendidCommandAgentService = true;
    }

    private static void reset(){
        sSupportT2lHitViaProcessExecute = false;
        sSupportT2lHitViaDoCommand = false;
        sSupportGammaSettings = false;
        sShouldBindAsusSplendidCommandAgentService = false;
    }

    public static boolean shouldUpdateT2lHitInfo() {
        return sSupportT2lHitViaProcessExecute || sSupportT2lHitViaDoCommand;
    }

    public static void startT2lHitInfo(final Activity activity) {
        if (!shouldUpdateT2lHitInfo()) return;
        ((EPhotoApp) activity.getApplication()).getSplendidThreadPool().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jobContext) {
                if(currentIso != ISO_LAUNCHER_MODE){
                    sHasNextActivity = true;
                }
                return null;
            }
        });
    }

    public static void stopT2lHitInfo(final Activity activity) {
        if (!shouldUpdateT2lHitInfo()) return;
        ((EPhotoApp) activity.getApplication()).getSplendidThreadPool().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jobContext) {
                // With no start job in between, iso reverts to launcher mode, so a later
                // serviceConnected sends album mode again; the flag is cleared either way.
                if(!sHasNextActivity) {
                    currentIso = ISO_LAUNCHER_MODE;
                }
                sHasNextActivity = false;
                return null;
            }
        });
    }

    public static void serviceConnected(final AbstractEPhotoActivity activity) {
        if (!shouldUpdateT2lHitInfo()) return;
        activity.getSplendidThreadPool().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jobContext) {
                // Needs at least one state in the state manager and launcher mode as the current
                // iso; with RS_NONE and 0 this sends the short form "t2l_hit -iso -2".
                if(activity.getStateManager().getStateCount() > 0 &&
                        ISO_LAUNCHER_MODE == currentIso) {
                    updateT2lHitInfo_impl(activity, ISO_ALBUM_MODE, RS_NONE, 0);
                }
                return null;
            }
        });
    }

    private static void updateT2lHitInfo_impl(AbstractEPhotoActivity activity, Integer iso, int rsValue, float doubleTapValue){
        // iso is unboxed here, so it must not be null.
        if (currentIso == iso
                && currentRsValue == rsValue
                && currentDoubleTapValue == doubleTapValue) {
            return;
        }
        String command;
        // Example: iso 5, RS_NONE, 0 gives "t2l_hit -iso 5"; iso 5, rs 2, dt 1.5 gives "t2l_hit
        // -iso 5 -rs 2 -dt 1.5", and dt 0 with rs 2 still prints "-dt 0.0".
        if( rsValue == RS_NONE && doubleTapValue == 0){
            command = "t2l_hit -iso " + iso;
        } else{
            command = "t2l_hit -iso " + iso + " -rs " + rsValue + " -dt " + doubleTapValue;
        }
        if (sSupportT2lHitViaProcessExecute) {
            Log.v(TAG, "doCommand: " + iso + "," + rsValue + "," + doubleTapValue);
            try {
                Process process = Runtime.getRuntime().exec(command);
                // The child's pipes are closed before waitFor(), which blocks this pool thread
                // until the process ends.
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
                process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; as after an IOException, the values below are still
                // recorded, so an identical request is not sent again.
                Thread.currentThread().interrupt();
            }
        } else if(sSupportT2lHitViaDoCommand){
            ISplendidCommandAgentService service = activity.getSplendidCommandAgentService();
            if (service == null) {
                Log.w(TAG, "updateT2lHitInfo_impl fail: null service");
                // Returns before recording, so the same request is tried again once a service is
                // available.
                return;
            }
            Log.v(TAG, "doCommand: " + iso + "," + rsValue + "," + doubleTapValue);
            try {
                service.doCommand(command);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else{
            // This should never happen
            Log.e(TAG, "updateT2lHitInfo_impl failed: no method to execute command");
        }
        currentIso = iso;
        currentRsValue = rsValue;
        currentDoubleTapValue = doubleTapValue;
    }

    /**
     * Returns at once; the update runs later on the activity's splendid thread pool.
     */
    public static void updateT2lHitInfo(final AbstractEPhotoActivity activity, final Integer iso,
                                           final int rs, final float dt) {
        if (!shouldUpdateT2lHitInfo()) return;
        activity.getSplendidThreadPool().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jobContext) {
                updateT2lHitInfo_impl(activity,iso,rs,dt);
                return null;
            }
        });
    }

    public static void bindSplendidCommandAgentService(Context context, ServiceConnection conn) {
        if (!sShouldBindAsusSplendidCommandAgentService) {
            return;
        }
        // connect to ASUS Splendid command agent service
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.teltario.splendidcommandagent",
                "com.teltario.splendidcommandagent.SplendidCommandAgentService"));
        try {
            if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "bindSplendidCommandAgentService fail: "
                        + "com.teltario.splendidcommandagent");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "bindSplendidCommandAgentService fail: "
                    + "com.teltario.splendidcommandagent"
                    + " caused by SecurityException");
            // reset() clears sShouldBindAsusSplendidCommandAgentService, so unbind calls return
            // early from now on unless an init method runs again.
            context.unbindService(conn);
            reset();
        }
    }

    public static void unbindSplendidCommandAgentService(Context context, ServiceConnection conn) {
        if (!sShouldBindAsusSplendidCommandAgentService) {
            return;
        }
        context.unbindService(conn);
    }

    public static void updateGammaSettingInfo(final AbstractEPhotoActivity activity, final int colorTemperature) {
        if (!isSupportGammaSettings()) {
            return;
        }
        int status = 0;
        // Example: 3200 or more gives status 1 ("GammaSetting -n 1"), 3199 gives 0.
        if (colorTemperature >= 3200) {
            status = 1;
        }
        final String command = "GammaSetting -n " + status;
        if (sGammaStatus == status) {
            // Same status, don't repeat current command
            return;
        }
        final ISplendidCommandAgentService service =
                activity.getSplendidCommandAgentService();
        if (service == null) {
            Log.w(TAG, "updateGammaSettingInfo fail: null service");
            return;
        }
        // Recorded only once the service is available, so a later call with the same status
        // is sent again if the service was null.
        sGammaStatus = status;
        activity.getSplendidThreadPool().submit(new ThreadPool.Job<Object>() {
            @Override
            public Object run(ThreadPool.JobContext jobContext) {
                Log.v(TAG, "doCommand: " + sGammaStatus);
                try {
                    service.doCommand(command);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    public static boolean isSupportGammaSettings() {
        return sSupportGammaSettings;
    }
}
