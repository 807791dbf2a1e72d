/*
 * Detects slow-motion videos and opens them in an external editor activity. checkEditorAvailable
 * caches whether that editor is installed and enabled in a static flag. startEditor and
 * isSlowMotionVideo read that flag, so until checkEditorAvailable has been called, both report
 * false. parseVideoFPS derives a frame rate from media metadata. asyncJudgeIfUnknown sends videos
 * whose slow-motion state is not yet known to a JudgementJob on the activity's video thread pool,
 * optionally with a progress dialog and a completion listener. The share dialog asks the user to
 * confirm before sharing such videos.
 */
package com.teltario.gallery.util;

import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.data.LocalVideo;
import com.teltario.gallery.data.MediaObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SmvUtil {
  private static final String LOG_TAG = "SmvUtil-SlowMotionVideo";

  /**
   * Process-wide cache written only by checkEditorAvailable; it stays false until that method
   * runs.
   */
  private static boolean sIsEditorAvailable = false;

  public static boolean checkEditorAvailable(Context context) {
    Intent intent = new Intent();
    intent.setClassName("com.teltario.ephotoburst",
        "com.teltario.ephotoburst.app.SlowMotionEditorActivity");
    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    // "Found" means the explicit class resolves through the package manager.
    sIsEditorAvailable = (list != null && list.size() > 0);
    Log.d(LOG_TAG, "checkEditorAvailable: [com.teltario.ephotoburst.app.SlowMotionEditorActivity] "
        + "found:" + sIsEditorAvailable);
    // We have found it, but maybe disabled
    if (sIsEditorAvailable) {
      // Replaces the "found" result with whether the package is enabled.
      sIsEditorAvailable = EPhotoUtils.isAppEnabled(context,
          "com.teltario.ephotoburst");
      Log.d(LOG_TAG, "checkEditorAvailable: [com.teltario.ephotoburst.app.SlowMotionEditorActivity] "
          + "enabled:" + sIsEditorAvailable);
    }
    return sIsEditorAvailable;
  }

  public static boolean startEditor(Activity activity, Uri uri, String attachData) {
    boolean succeeded = false;
    if (sIsEditorAvailable == false) {
      Log.w(LOG_TAG, "startSlowMotionEditor: sIsEditorAvailable is false");
    } else {
      // The base intent comes from AutoBrightnessControl with brightness info and is then pointed
      // at the editor; the uri goes in as data and attachData as an extra.
      Intent intent = AutoBrightnessControl.getIntentWithBrightnessInfo(activity, null);
      intent.setClassName("com.teltario.ephotoburst",
          "com.teltario.ephotoburst.app.SlowMotionEditorActivity");
      intent.setData(uri);
      intent.putExtra(Intent.ACTION_ATTACH_DATA, attachData);
      intent.putExtra("isFromGallery", true);
      activity.startActivity(intent);
      succeeded = true;
    }
    return succeeded;
  }

  public static boolean isSlowMotionVideo(float mediaObjectFps) {
    boolean isSlowMotionVideo = false;
    if (SmvUtil.sIsEditorAvailable == false) {
      isSlowMotionVideo = false;
    } else {
      // The threshold is 110 fps: 120 gives true, 60 gives false, and a -1 from a failed parse
      // gives false.
      isSlowMotionVideo = (mediaObjectFps >= 110);
    }
    return isSlowMotionVideo;
  }
  
  /**
   * Prefers the capture frame rate from metadata. When that value is below 1 (a missing value
   * gives -1), it falls back to frame count × 1000 / duration in ms; for example, 300 frames over
   * 10000 ms gives 30. If either string is empty, the capture rate is returned unchanged. Any
   * exception, such as a non-integer string, returns -1.
   */
  public static float parseVideoFPS(String filePath) {
    long curTime = System.currentTimeMillis();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    float fps = -1.0f;
    float captureFrameRate = -1.0f;
    try {
      // Retrieve the meta data
      retriever.setDataSource(filePath);
      captureFrameRate = getMetadataCaptureFrameRate(retriever);
      if (captureFrameRate < 1) {
        String frameCountStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT); 
        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); 
        if (!TextUtils.isEmpty(frameCountStr) && !TextUtils.isEmpty(durationStr)) {
          int frameCount = Integer.parseInt(frameCountStr);
          int duration = Integer.parseInt(durationStr);
          // This is float division, so a zero duration yields Infinity rather than throwing.
          fps = (1000f * frameCount) / duration;
          return fps;
        }
      }
      return captureFrameRate;
    } catch (Exception e) {
      e.printStackTrace();
      return -1.0f;
    } finally {
      // The finally runs after every return: it releases the retriever and logs both rates with
      // the elapsed time.
      try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
      Log.v(LOG_TAG, "parseVideoFPS captureFrameRate="+captureFrameRate+", fps="+fps+", takes "+(System.currentTimeMillis() - curTime)+" ms at "+filePath);
    }
  }

  private static float getMetadataCaptureFrameRate(MediaMetadataRetriever retriever) {
    float captureFrameRate = -1.0f;
    // Reads metadata key 25 as a float. An absent or empty value gives -1, and an unparseable
    // string throws up to parseVideoFPS.
    String captureFrameRateStr = retriever.extractMetadata(25);
    if (!TextUtils.isEmpty(captureFrameRateStr)) {
      captureFrameRate = Float.parseFloat(captureFrameRateStr);
    }
    return captureFrameRate;
  }

  /**
   * Receives every LocalVideo passed in, whether or not it was judged in this call.
   */
  public interface JudgementListener {
    void onJudgeDone(ArrayList<LocalVideo> judgedVideos);
  }

  /**
   * Uses no progress dialog and no listener.
   */
  public static boolean asyncJudgeIfUnknown(
      AbstractEPhotoActivity activity, MediaObject... mediaObjects) {
    return asyncJudgeIfUnknown(activity, null, null, mediaObjects);
  }

  public static boolean asyncJudgeIfUnknown(AbstractEPhotoActivity activity,
      JudgementListener callback, MediaObject... mediaObjects) {
    return asyncJudgeIfUnknown(activity, null, callback, mediaObjects);
  }

  /* Judge if the videos needs to judge
   * 
   * @return true if there are videos need judge
   */
  public static boolean asyncJudgeIfUnknown(AbstractEPhotoActivity activity,
      final ProgressDialog progressDialog, final JudgementListener listener,
      MediaObject... mediaObjects) {
    
    // Objects that are not LocalVideo are skipped entirely. localVideos keeps all videos for the
    // listener; needJudgeLocalVideos keeps only the unjudged ones.
    final ArrayList<LocalVideo> localVideos = new ArrayList<LocalVideo>();
    final ArrayList<LocalVideo> needJudgeLocalVideos = new ArrayList<LocalVideo>();
    for (MediaObject mediaObject : mediaObjects) {
      if (mediaObject instanceof LocalVideo) {
        LocalVideo localVideo = (LocalVideo) mediaObject;
        localVideos.add(localVideo);
        // -1: slow-motion state not judged yet
        if (localVideo.isSlowMotionVideo(false) == -1) {
          needJudgeLocalVideos.add(localVideo);
        }
      }
    }
    // Returns true when a job was submitted; the listener then runs from the future callback after
    // the job ends. Otherwise the listener runs here, synchronously, and the method returns false.
    // For example, a photo plus two videos, one already judged, submits a job for one video and
    // later reports both.
    if (needJudgeLocalVideos.size() != 0) {
      FutureListener<Void> cb = null;
      if (listener != null) {
        cb = new FutureListener<Void>() {
          public void onFutureDone(Future<Void> future) {
            listener.onJudgeDone(localVideos);
          }
        };
      }
      if (progressDialog != null) {
        // The job reads this owner activity to post show and dismiss calls to the UI thread.
        progressDialog.setOwnerActivity(activity);
      }
      activity.getVideoThreadPool().submit(
          new JudgementJob(needJudgeLocalVideos, progressDialog), cb);
      return true;
    } else {
      if (listener != null) {
        listener.onJudgeDone(localVideos);
      }
      return false;
    }
  }

  /**
   * Judges each video in turn on a pool thread, stopping early when the job is cancelled or the
   * progress dialog is cancelled.
   */
  private static class JudgementJob implements ThreadPool.Job<Void> {
    private final ArrayList<LocalVideo> mVideos;
    private final ProgressDialog mProgressDialog;
    /**
     * Set to true when run starts and to false when the dialog is cancelled; checked before each
     * video.
     */
    final AtomicBoolean mIsProcessing = new AtomicBoolean(false);

    private JudgementJob(ArrayList<LocalVideo> videos,
        ProgressDialog progressDialog) {
      mVideos = videos;
      mProgressDialog = progressDialog;
      if (mProgressDialog != null) {
        // The bar counts judged videos, from 0 up to the number submitted.
        mProgressDialog.setMax(mVideos.size());
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsProcessing.set(false);
            }
        });
      }
    }

    public Void run(ThreadPool.JobContext jc) {
      String logPrefix = LOG_TAG + ", JudgementJob, mVideos.size():"
          + mVideos.size() + ", ";
      Log.d(LOG_TAG, logPrefix + "start~");
      mIsProcessing.set(true);
      Activity activity = null;
      if (mProgressDialog != null) {
        // Without an owner activity, the dialog is neither shown nor dismissed.
        activity = mProgressDialog.getOwnerActivity();
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mProgressDialog.show();
            }
          });
        }
      }
      int idx = 0;
      for (LocalVideo video : mVideos) {
        if (jc.isCancelled()) {
          break;
        }
        if (mIsProcessing.get() == false) {
            break;
        }
        // Passing true forces the judgement; the return value is not used here.
        video.isSlowMotionVideo(true);
        idx += 1;
        if (mProgressDialog != null) {
          mProgressDialog.setProgress(idx);
        }
      }
      Log.d(LOG_TAG, logPrefix + "finish~");
      if (mProgressDialog != null && activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mProgressDialog.dismiss();
          }
        });
      }
      return null;
    }
  }
  
  /**
   * Runs actionIfOk immediately on the calling thread when the never-show-again preference is set.
   * Otherwise it asks first, and only OK runs the action.
   */
  public static void showShareVideosAlertDialog(AbstractEPhotoActivity activity, final Runnable actionIfOk) {
      final SharedPreferences neverShowAgainPrefFile = activity.getSharedPreferences(
              "never_show_again_pref_file", Context.MODE_PRIVATE);
      if (neverShowAgainPrefFile.getBoolean(
              "share_slow_motion_videos_pref_key", false)) {
          actionIfOk.run();
      } else {
          final View view = LayoutInflater.from(activity).inflate(
          R.layout.asus_dialog_checkbox_custom_layout, null);
          final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
          checkBox.setChecked(false);
          checkBox.setText(R.string.do_not_show_again);
          final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
          alertDialogBuilder.setTitle(R.string.share);
          alertDialogBuilder.setMessage(R.string.share_slow_motion_videos_alert_message);
          alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // The preference is saved only when OK is pressed with the box checked; Cancel
                  // leaves it unset.
                  if (checkBox.isChecked()) {
                      neverShowAgainPrefFile.edit().putBoolean(
                              "share_slow_motion_videos_pref_key", true)
                              .apply();
                  }
                  actionIfOk.run();
              }
          });
          alertDialogBuilder.setNegativeButton(R.string.cancel, null);
          alertDialogBuilder.setOnCancelListener(null);
          alertDialogBuilder.setView(view);

          // The builder is filled on the calling thread, but the dialog is created and shown on
          // the UI thread.
          activity.runOnUiThread(new Runnable() {
              public void run() {
                  final AlertDialog dialog = alertDialogBuilder.create();
                  dialog.show();
              }
          });

      }

  }
}
