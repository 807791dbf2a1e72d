/*
 * Runs as a persisted JobService that, once its scheduled delay has passed, estimates an age
 * bracket and a gender from on-device classifiers and writes the confidences into a user-profile
 * content provider. scheduleJob registers the job only when no job with the same ID is pending.
 * onStartJob hands the work to a shared background HandlerThread, and InferenceRunnable calls
 * doWork and then jobFinished without asking for a retry. doWork runs three independent stages
 * (age from apps, gender from apps, gender from the stored email address), each in its own try
 * block, so a failing stage does not stop the later ones.
 */
package com.teltario.gallery.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.format.DateUtils;
import android.util.Log;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.userclassifier.AgeAppClassifier;
import com.teltario.gallery.userclassifier.AgeAppClassifierHelper;
import com.teltario.gallery.userclassifier.ClassifierUtil;
import com.teltario.gallery.userclassifier.GenderAppClassifier;
import com.teltario.gallery.userclassifier.GenderAppClassifierHelper;
import com.teltario.gallery.userclassifier.GenderEmailClassifier;
import com.teltario.gallery.userclassifier.GenderEmailClassifierHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class InstalledAppInferenceJob extends JobService {

    private static String TAG = InstalledAppInferenceJob.class.getSimpleName();

    /**
     * Shared by all instances: the first onStartJob creates it, later starts reuse it while it is
     * non-null, and onDestroy quits and clears it.
     */
    private static HandlerThread sAsyncHandlerThread;
    /**
     * Bound to the looper of sAsyncHandlerThread and reassigned each time that thread is
     * recreated.
     */
    private static Handler sAsyncHandler;

    /**
     * Carries the job parameters to the background thread and holds the service only weakly, so a
     * queued runnable does not keep a destroyed service alive; if the service is gone, the work
     * and jobFinished are both skipped.
     */
    private static class InferenceRunnable implements Runnable {
        WeakReference<InstalledAppInferenceJob> mJobService;
        private JobParameters mParams;

        InferenceRunnable(InstalledAppInferenceJob jobService, JobParameters params) {
            mJobService = new WeakReference<>(jobService);
            mParams = params;
        }

        @Override
        public void run() {
             if (mJobService != null) {
                 InstalledAppInferenceJob jobService = mJobService.get();
                 if (jobService != null) {
                     doWork(jobService);
                     // Passing false means the system does not retry this run; the job is one-shot
                     // (minimum latency, not periodic), so another run needs scheduleJob to be
                     // called again.
                     jobService.jobFinished(mParams, false);
                 }
            }
        }
    }

    /**
     * Schedules a single run after at least one hour on userdebug builds and fourteen days
     * otherwise, with no network, idle or charging requirement, and kept across reboots.
     */
    public static void scheduleJob(Context context) {
        long interval;
        if (Utils.isUserdebug()) {
            interval = DateUtils.HOUR_IN_MILLIS;
        } else {
            interval = 14 * DateUtils.DAY_IN_MILLIS;
        }
        // This job ID must match the one passed to getPendingJob below, so that the pending check
        // looks at this same job.
        JobInfo.Builder builder = new JobInfo.Builder(109 /* JOB_ID number*/,
                new ComponentName("com.teltario.gallery",
                InstalledAppInferenceJob.class.getName()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(interval)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setPersisted(true);
        JobInfo jobInfo = builder.build();
        JobScheduler tm = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // Skips scheduling while a job with this ID is still pending, because schedule would
        // replace it and restart the minimum-latency wait.
        if (tm.getPendingJob(109 /* JOB_ID number*/) == null) {
            int resultCode = tm.schedule(jobInfo);
            Log.i(TAG, "register InstalledAppInferenceJob scheduler service for inference age/gender estimation via installed app: " + resultCode);
        } else {
            Log.e(TAG, "Skip register InstalledAppInferenceJob scheduler");
        }
    }

    /**
     * Runs synchronously on the caller's thread. The classifiers are built with the context from
     * EPhotoUtils, while the provider reads and writes go through the passed context.
     */
    public static void doWork(Context context) {
        List<PackageInfo> packageInfoList = null;
        String[] projection = new String[] {
                "mail_address"
        };
        Uri uri = Uri.parse("content://com.teltario.gallery.provider.UserProfileProvider/mail_address");

        String emailString = null;
        Cursor cursor = null;

        //Get lastest package list
        try {
            // The sorted package list is only logged here; a failure is caught so the
            // classification stages still run.
            packageInfoList = ClassifierUtil.getSortPackageList(context);
            Log.d(TAG, "-----------------package name begin--------------------");
            for (int s = 0; s < packageInfoList.size(); s++) {
                Log.d(TAG, packageInfoList.get(s).packageName);
            }
            Log.d(TAG, "-----------------package name end  --------------------");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try { //get age classify result on app
            ContentValues contentValues = new ContentValues();

            AgeAppClassifierHelper ageAppClassifierHelper;
            ageAppClassifierHelper = new AgeAppClassifierHelper(EPhotoUtils.getContext());
            final List<AgeAppClassifier.Recognition> ageAppResults =
                    ageAppClassifierHelper.runTensorflow();
            // Each recognition fills one column: the title older_than_45 goes to the elder
            // probability and any other title to the not-elder one; if two results map to the same
            // column, the later put overwrites the earlier.
            for (final AgeAppClassifier.Recognition result : ageAppResults) {
                String ageKey = "";
                if (result.getTitle().equals("older_than_45")) {
                    ageKey = "user_classify_elder_probability";
                } else {
                    ageKey = "user_classify_not_elder_probability";
                }

                contentValues.put(ageKey, result.getConfidence());
                Log.d(TAG, "classify age by app, " + ageKey + " confidence = " + result.getConfidence());
            }

            Uri appUri = Uri.parse("content://com.teltario.gallery.provider.UserProfileProvider/user_profile/user_classify");
            // Inserts one row holding every age column gathered above; an empty result list still
            // inserts empty ContentValues.
            context.getContentResolver().insert(appUri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try { //get gender classify result on app
            ContentValues contentValues = new ContentValues();

            GenderAppClassifierHelper genderAppClassifierHelper;
            genderAppClassifierHelper = new GenderAppClassifierHelper(EPhotoUtils.getContext());
            final List<GenderAppClassifier.Recognition> genderAppResults =
                    genderAppClassifierHelper.runTensorflow();
            // Same mapping as the age stage: the title male goes to the male-by-app column and
            // every other title to the female-by-app column.
            for (final GenderAppClassifier.Recognition result : genderAppResults) {
                String genderKey = "";
                if (result.getTitle().equals("male")) {
                    genderKey = "user_classify_male_probability_by_app";
                } else {
                    genderKey = "user_classify_female_probability_by_app";
                }

                contentValues.put(genderKey, result.getConfidence());
                Log.d(TAG, "classify gender by app, " + genderKey + " confidence = " + result.getConfidence());
            }

            Uri appUri = Uri.parse("content://com.teltario.gallery.provider.UserProfileProvider/user_profile/user_classify");
            context.getContentResolver().insert(appUri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try { //get gender classify result on e-mail
            ContentValues contentValues = new ContentValues();

            // Reads from the provider's mail_address table; only the first row's address is used.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                emailString = cursor.getString(cursor.getColumnIndex("mail_address"));
            }
            // Runs only when an address was found; with no row, nothing is classified or inserted
            // for email.
            if (emailString != null) {
                GenderEmailClassifierHelper genderEmailClassifierHelper;
                genderEmailClassifierHelper = new GenderEmailClassifierHelper(EPhotoUtils.getContext());
                final List<GenderEmailClassifier.Recognition> genderEmailResults =
                        genderEmailClassifierHelper.runTensorflow(emailString);
                Log.d(TAG, "classify gender by email");
                for (final GenderEmailClassifier.Recognition result : genderEmailResults) {
                    String genderKey = "";
                    if (result.getTitle().equals("male")) {
                        genderKey = "user_classify_male_probability_by_email";
                    } else {
                        genderKey = "user_classify_female_probability_by_email";
                    }

                    contentValues.put(genderKey, result.getConfidence());
                    Log.d(TAG, "classify gender by email, " + genderKey + " confidence = " + result.getConfidence());
                }

                Uri appUri = Uri.parse("content://com.teltario.gallery.provider.UserProfileProvider/user_profile/user_classify");
                context.getContentResolver().insert(appUri, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        Log.d(TAG, "InstalledAppInferenceJob inference finished.");
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "InstalledAppInferenceJob onStartJob.");
        if (sAsyncHandlerThread == null) {
            sAsyncHandlerThread = new HandlerThread("sAsyncHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            sAsyncHandlerThread.start();
            sAsyncHandler = new Handler(sAsyncHandlerThread.getLooper());
        }
        sAsyncHandler.post(new InferenceRunnable(this, params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "InstalledAppInferenceJob onStopJob.");
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sAsyncHandlerThread.getLooper().quit();
        sAsyncHandlerThread = null;
    }
}
