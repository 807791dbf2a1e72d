/*
 * A job service that watches the external images and video MediaStore URIs. Each time it runs, it
 * passes the triggered URIs to ClusterHelper and registers the job again so that later changes are
 * still observed. It also posts a one-second delayed message that registers the job once more and,
 * unless Utils.isVZWSku is true, sends the NEW_PICTURE action to PhotoClusteringBroadcastReceiver.
 * scheduleJob is also called from onStartCommand.
 */
package com.teltario.photoclusteringservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.common.ClusterHelper;

/**
 * Content-URI triggers for jobs exist only from Android N.
 */
@TargetApi(Build.VERSION_CODES.N)
public class PhotoClusterJob extends JobService {
    NewPictureHandler handler = null;
    /**
     * Delay before the handler registers the job again and sends the broadcast.
     */
    int delayMillis = 1000;
    Context context = null;

    /**
     * Returns 0 when job 104 is already pending, so repeated calls do not replace a pending job;
     * otherwise it returns the result of JobScheduler.schedule.
     */
    public static int scheduleJob(Context context) {
        int result = 0;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler.getPendingJob(104) == null) {
            ComponentName componentName = new ComponentName(context, PhotoClusterJob.class);
            JobInfo.Builder builder = new JobInfo.Builder(104, componentName);
            JobInfo.TriggerContentUri triggerContentUriPhoto = new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
            JobInfo.TriggerContentUri triggerContentUriVideo = new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
            builder.addTriggerContentUri(triggerContentUriPhoto);
            builder.addTriggerContentUri(triggerContentUriVideo);
            JobInfo info = builder.build();
            result = scheduler.schedule(info);
            Log.d("PhotoClusterJob", "register job scheduler service result: " + result);
        } else {
            Log.d("PhotoClusterJob", "skip register job scheduler");
        }
        return result;
    }

    @Override
    public void onCreate() {
        Log.d("PhotoClusterJob", "onCreate");
        super.onCreate();
        context = this;
        handler = new NewPictureHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PhotoClusterJob", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        Log.d("PhotoClusterJob", "registering job scheduler service onStartCommand");
        scheduleJob(context);
        // Asks the system to recreate the service after it is killed, which runs scheduleJob
        // again.
        return Service.START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("PhotoClusterJob", "onStartJob: " + params.toString());
        // Null when the job was not started by a content change; ClusterHelper receives the same
        // possibly null array.
        Uri[] uris = params.getTriggeredContentUris();
        if (uris != null) {
            for (Uri uri : uris)
                Log.d("PhotoClusterJob", "onStartJob uri: " + uri.toString());
        }
        ClusterHelper.onMediaChanged(context, uris);
        // The job is reported done with no retry before the follow-up work is posted.
        this.jobFinished(params, false);
        Log.d("PhotoClusterJob", "onStartJob: jobFinished");
        handler.sendEmptyMessageDelayed(0, delayMillis);
        scheduleJob(context);
        Log.d("PhotoClusterJob", "onStartJob: exit");
        return true;
    }

    /**
     * Returning false means the job is not rescheduled when it is stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("PhotoClusterJob", "onStopJob: " + params.toString());
        return false;
    }

    /**
     * Created in onCreate, so messages are handled on the thread that created the service.
     */
    class NewPictureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d("PhotoClusterJob", "handleMessage");
            scheduleJob(context);

            if (!Utils.isVZWSku()) {
                Intent intent = new Intent("com.teltario.photocluster.NEW_PICTURE");
                // An explicit component, so only this package's receiver gets the broadcast.
                intent.setComponent(new ComponentName(context, PhotoClusteringBroadcastReceiver.class));
                sendBroadcast(intent);
            }
            super.handleMessage(msg);
        }
    }
}
