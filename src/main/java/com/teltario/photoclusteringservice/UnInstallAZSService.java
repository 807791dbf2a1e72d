/*
 * A JobIntentService job that removes com.teltario.server.azs when it is installed, calling
 * PackageManager's deletePackage through reflection. A delete observer gets the result code
 * asynchronously. Retries run as a RetryRunnable on the Handler created in onCreate, and each one
 * calls the same removal again. The retry counter is a static field, so every instance of the
 * service in the process shares it.
 */
package com.teltario.photoclusteringservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Removes com.teltario.server.azs. A delete result other than 1 schedules a retry five seconds later,
 * at most three times.
 */
public class UnInstallAZSService extends JobIntentService {
    /**
     * Shared by all instances; packageDeleted increments it on each failed result.
     */
    private static int retryCount = 0;
    /**
     * handler and context are both set in onCreate, before any work or retry uses them.
     */
    private Handler handler;
    private Context context;

    public static void enqueueUninstall(Context context, Intent intent) {
        // JobIntentService expects every enqueue for a class to use the same job id, here 106.
        JobIntentService.enqueueWork(context, UnInstallAZSService.class, 106, intent);
    }

    /**
     * Returns true only when getApplicationInfo succeeds. NameNotFoundException, or any other
     * exception, gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed;
        PackageManager pm = context.getPackageManager();

        try {
            ApplicationInfo pi = pm.getApplicationInfo(packageName, 0);
            if (pi != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.w("UnInstallAZSService", "NameNotFoundException: " + packageName);
            installed = false;
        } catch (Exception e) {
            e.printStackTrace();
            installed = false;
        }

        return installed;
    }

    private void uninstallAzs(Context context) {
        PackageManager pm = context.getPackageManager();

        if (isPackageInstalled(context, "com.teltario.server.azs")) {
            Log.d("UnInstallAZSService", "com.teltario.server.azs installed !!");
            // getMethod finds the method only if these parameter types match the signature
            // exactly: String, IPackageDeleteObserver, int.
            Class<?>[] types = new Class[] {String.class, android.content.pm.IPackageDeleteObserver.class, int.class};

            try {
                // deletePackage is not public API, so it is looked up by reflection
                Method method = pm.getClass().getMethod("deletePackage", types);
                PackageDeleteObserver obs = new PackageDeleteObserver();

                try {
                    // Flags are 0, and the outcome arrives later in obs.packageDeleted rather than
                    // as a return value.
                    method.invoke(pm, "com.teltario.server.azs", obs, 0);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException nsme) {
                // If the method is not found the observer is never called, so no retry is
                // scheduled.
                nsme.printStackTrace();
            }
        } else {
            Log.d("UnInstallAZSService", "com.teltario.server.azs is already uninstalled !!");
        }
    }

    /**
     * Runs on the thread whose looper the handler was created with in onCreate.
     */
    class RetryRunnable implements Runnable {
        public void run() {
            Log.d("UnInstallAZSService", "MyRunnable retry: " + getRetryCount());
            UnInstallAZSService service = UnInstallAZSService.this;
            retryUninstall(service, getContext(service));
        }
    }

    class PackageDeleteObserver extends android.content.pm.IPackageDeleteObserver.Stub {
        @Override
        public void packageDeleted(String packageName, int ret) {
            Log.d("UnInstallAZSService", "packageName= " + packageName + ", ret= " + ret);

            // Results for any other package name are ignored.
            if (packageName.compareToIgnoreCase("com.teltario.server.azs") == 0) {
                // 1 means the package was deleted
                if (1 != ret) {
                    // The counter is raised before the check, so failures one to three each post a
                    // retry and the fourth only logs.
                    setRetryCount(getRetryCount() + 1);
                    if (getRetryCount() <= 3) {
                        RetryRunnable runnable = new RetryRunnable();
                        getHandler(UnInstallAZSService.this).postDelayed(runnable, 5000);
                    } else {
                        Log.d("UnInstallAZSService", "packageName= " + packageName + ", uninstall fail 3 times");
                    }
                }
            }
        }
    }

    /**
     * These static accessors are the way the inner classes reach the service's fields and method.
     */
    static void retryUninstall(UnInstallAZSService aService, Context context) {
        aService.uninstallAzs(context);
    }

    static int getRetryCount() {
        return UnInstallAZSService.retryCount;
    }

    static void setRetryCount(int count) {
        UnInstallAZSService.retryCount = count;
    }

    static Handler getHandler(UnInstallAZSService aService) {
        return aService.handler;
    }

    static Context getContext(UnInstallAZSService aService) {
        return aService.context;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent skips the removal.
        if (intent != null) {
            uninstallAzs(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        context = this;
    }
}
