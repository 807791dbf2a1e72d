/*
 * Turns a set of photos into a slide-show movie. Photos come as URIs from the starting intent or
 * the picker, are resolved to file paths and are decoded on the application's bitmap pool. A count
 * of pending loads, kept on the main thread, blocks play and save until all loads are done. Then
 * script 0 of the SlideManager is built and drawn in the GLSurfaceView. Play advances the
 * preview's time on a Handler loop. Save starts a static SaveThread that draws the same script
 * through its own ProcessGL into an encoder surface, and reports through static fields and
 * ShareObservable that outlive this activity.
 */
package com.teltario.microfilm.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.roi.MicroMovieOrder;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.util.BorderManager;
import com.teltario.microfilm.util.FontManager;
import com.teltario.microfilm.util.LoadControl;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.ScriptManager;
import com.teltario.microfilm.util.SlideManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The movie maker: takes the photos the gallery hands over (or the user picks), lets the user
 * choose a slide show, previews it, edits its text and saves it as a movie, then hands the saved
 * movie to ShareActivity.
 */
public class MicroMovieActivity extends Activity implements MicroMovieListener, LoadControl {
    private static final String TAG = "MicroMovieActivity";

    /**
     * Only MODE_SLIDESHOW is ever held in mMode here.
     */
    public static final int MODE_THEME = 1001;
    public static final int MODE_MIX_THEME = 1002;
    public static final int MODE_SLIDESHOW = 1003;

    private static final int REQUEST_PICK_PHOTOS = 1;
    /**
     * Used both as the preview loop's step (1000 / 30 = 33 ms) and as the saved movie's frame rate
     * and frame count.
     */
    private static final int FRAME_RATE = 30;

    /** Width of the movie frame that the shaders draw into (1280 for 720p). */
    public static int mVisioWidth = 1280;

    /**
     * Non-null from the start of a save until its end is posted back to the main thread. Being
     * static, it outlives this activity and keeps a second save from starting.
     */
    private static SaveThread sSaveThread;
    /**
     * Written by the save thread and read through getSavingDialogProgress: -1 when no save runs,
     * else 0 to 100.
     */
    private static volatile int sSavingProgress = -1;
    /**
     * The theme of the last save; -1 until a save starts.
     */
    private static long sSavedThemeId = -1;
    private static String sModeThemeName = "";

    public ScriptManager mScriptManager;
    public MusicManager mMusicManager = new MusicManager();
    public MicroMovieOrder mMicroMovieOrder = new MicroMovieOrder();
    public BorderManager mBorderManager;
    public FontManager mFontManager = new FontManager();
    public ArrayList<String> mNormalOrderImagePath = new ArrayList<String>();

    private MicroFilmImpl mApp;
    private ProcessGL mProcessGL;
    private GLSurfaceView mPreview;
    private SlideAdapter mSlideAdapter;
    private TextView mInfoText;
    private TextView mHintText;
    /**
     * Bound to the main looper, so the load count and the play loop are only touched on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mMode = MODE_SLIDESHOW;
    /**
     * Photo loads still running; set before any load is submitted and counted down in
     * DoneLoadBitmap.
     */
    private int mLoading = 0;
    /**
     * False while loads run; play and save check it through checkInitial.
     */
    private boolean mInitialDone = false;
    private boolean mPlaying = false;
    /**
     * Wall-clock time of the last play press; the preview time is measured from it.
     */
    private long mPlayStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micro_movie_activity);
        mApp = (MicroFilmImpl) getApplication();
        // Set while this screen exists and cleared in onDestroy.
        mApp.InApp = true;
        mBorderManager = new BorderManager(this);
        mBorderManager.PrepareBorder();

        mInfoText = (TextView) findViewById(R.id.movie_info);
        mHintText = (TextView) findViewById(R.id.photo_hint);
        mProcessGL = new ProcessGL(this);
        mPreview = (GLSurfaceView) findViewById(R.id.preview_surface);
        mPreview.setEGLContextClientVersion(2);
        mPreview.setRenderer(mProcessGL);
        // The preview draws only on requestRender, which script changes, the play loop and text
        // edits call.
        mPreview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // saveMovie casts mScriptManager back to SlideManager, so it must stay one.
        mScriptManager = new SlideManager(this);
        mScriptManager.PrepareScript();
        mSlideAdapter = new SlideAdapter(this);
        // The adapter reports through doUpdate, where type 4 rebuilds the script.
        mSlideAdapter.setUpdateLintener(this);
        mSlideAdapter.InitialAdapter();
        GridView grid = (GridView) findViewById(R.id.slide_grid);
        grid.setAdapter(mSlideAdapter);

        ((Button) findViewById(R.id.pick_photos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotos();
            }
        });
        ((Button) findViewById(R.id.play_movie)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        ((Button) findViewById(R.id.edit_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText();
            }
        });
        ((Button) findViewById(R.id.save_movie)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMovie();
            }
        });

        // Only a fresh start takes the intent's photos. On a recreation the same intent would add
        // them again on top of those the application still holds, counting them twice toward the
        // limit.
        if (savedInstanceState == null) {
            mApp.onDestroy();
            addPhotos(getPhotoUris(getIntent()));
        } else {
            // recreated (turned, resized): the application still holds the photos and their bitmaps
            for (MediaInfo info : mApp.getMediaInfo()) {
                mNormalOrderImagePath.add(info.getPath());
            }
            // No loads are pending, so the script is built at once.
            onPhotosLoaded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreview.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing the flag ends the play loop on its next tick; play has to be pressed again
        // after resuming.
        mPlaying = false;
        mPreview.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPlaying = false;
        mSlideAdapter.onDestroy();
        mBorderManager.destroy();
        mMusicManager.destroy();
        // While a save runs, its renderer still draws this script, so the script manager is left
        // alive.
        if (!saveThreadExist()) {
            mScriptManager.destroy();
        }
        mApp.InApp = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked photos are added to those already held.
        if (requestCode == REQUEST_PICK_PHOTOS && resultCode == RESULT_OK && data != null) {
            addPhotos(getPhotoUris(data));
        }
    }

    /**
     * The photos an intent carries: its stream extras (one or a list), its clip data, its data.
     */
    static ArrayList<Uri> getPhotoUris(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // A null intent gives an empty list.
        if (intent == null) {
            return uris;
        }
        ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (list != null) {
            uris.addAll(list);
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Clip data is read only when the stream extras gave nothing, and the intent's data only
        // when both gave nothing. So a share with a stream extra and clip data for the same photo
        // yields it once.
        ClipData clip = intent.getClipData();
        if (clip != null && uris.isEmpty()) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        }
        if (uris.isEmpty() && intent.getData() != null) {
            uris.add(intent.getData());
        }
        return uris;
    }

    private void pickPhotos() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // When several photos are picked, the result carries them as clip data, which getPhotoUris
        // reads.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, REQUEST_PICK_PHOTOS);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_photo_picker, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the photos (up to the application's limit) and loads them on the bitmap pool; the
     * script is made once all are loaded.
     */
    private void addPhotos(ArrayList<Uri> uris) {
        // Blocks play and save until this batch has loaded.
        mInitialDone = false;
        final ArrayList<MediaInfo> added = new ArrayList<MediaInfo>();
        for (Uri uri : uris) {
            // The limit counts photos held plus those taken so far in this call. With a limit of
            // 10, 8 held and 5 URIs, two are taken, the third shows the toast once and the rest
            // are dropped. URIs that resolve to no file do not count.
            if (mApp.getMediaInfo().size() + added.size() >= mApp.mPickPhotosNumber) {
                Toast.makeText(this, getString(R.string.photo_limit, mApp.mPickPhotosNumber),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            String path = getPath(uri);
            if (path != null && new File(path).isFile()) {
                added.add(new MediaInfo(path));
            } else {
                Log.w(TAG, "not a photo: " + uri);
            }
        }
        // Set before any load is submitted. DoneLoadBitmap posts its countdown to this same main
        // thread, so a load that ends at once cannot reach zero before all loads are counted.
        mLoading = added.size();
        if (mLoading == 0) {
            // With nothing to load, loading finishes at once, so play and save work again and the
            // script is rebuilt.
            onPhotosLoaded();
            return;
        }
        for (final MediaInfo info : added) {
            // Each photo joins the application's list and the path order before its bitmap exists.
            mApp.addInfo(info);
            mNormalOrderImagePath.add(info.getPath());
            mApp.getBitmapThreadPool().submit(new Callable<Void>() {
                @Override
                public Void call() {
                    // LoadBitmap reports to this activity's DoneLoadBitmap when it finishes, also
                    // after a failed decode.
                    info.LoadBitmap(mApp.ImagemaxEdge, MicroMovieActivity.this);
                    return null;
                }
            }, null);
        }
    }

    /**
     * A photo's file: the path of a file uri, the media store's path of a content uri, else a copy
     * in the cache.
     */
    private String getPath(Uri uri) {
        // A URI without a scheme is taken as a plain file path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    null, null, null);
            // The media store's path is used only if it names an existing file; otherwise the
            // bytes are copied.
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no path for " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The cache name comes from the URI's hash, so picking the same URI again overwrites the
        // same copy. The .jpg suffix is used whatever the image type.
        File copy = new File(getCacheDir(), "picked_" + Math.abs(uri.toString().hashCode()) + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // A provider that gives no stream means no photo.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot read " + uri + ": " + e.getMessage());
            // Read or permission failures give null, which addPhotos logs and skips.
            return null;
        }
    }

    @Override
    public void DoneLoadBitmap(MediaInfo callbackdata) {
        // Runs on a pool thread; the countdown is posted to the main thread, so mLoading is only
        // touched there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The last load to finish builds the script.
                if (--mLoading <= 0) {
                    onPhotosLoaded();
                }
            }
        });
    }

    /**
     * Calls the application's rescandata and setCountId and empties its two image caches, then
     * marks loading done and rebuilds the adapter and the script for the new set.
     */
    private void onPhotosLoaded() {
        mApp.rescandata();
        mApp.setCountId();
        mApp.mImageCache.clear();
        mApp.mImageTaskCache.clear();
        mInitialDone = true;
        mSlideAdapter.InitialAdapter();
        mSlideAdapter.notifyDataSetChanged();
        applyScript();
    }

    /**
     * Builds the chosen slide show's script for the photos and shows it in the preview.
     */
    private void applyScript() {
        // Script 0 is the one that play, text edits and save all use.
        Script script = mScriptManager.getScript(0);
        script.InitialTheme();
        script.setBlendBitmap();
        mProcessGL.setScript(script);
        mProcessGL.setTime(0);
        mPreview.requestRender();
        int photos = mApp.getMediaInfo().size();
        // The hint shows when there are fewer than two photos.
        mHintText.setVisibility(photos < 2 ? View.VISIBLE : View.GONE);
        // The duration is shown in whole seconds: 15400 ms gives 15.
        mInfoText.setText(getString(R.string.movie_info, photos,
                Math.round(script.getTotalDuration() / 1000f), script.getThemeName(false)));
    }

    @Override
    public void doUpdate(int pType) {
        // Only update type 4 rebuilds the script; other types are ignored here.
        if (pType == 4) {
            applyScript();
        }
    }

    private void play() {
        // Nothing plays before the photos are loaded or when the script has no length.
        if (!checkInitial() || mScriptManager.getScript(0).getTotalDuration() <= 0) {
            return;
        }
        mPlaying = true;
        // Each press restarts from time 0.
        mPlayStart = System.currentTimeMillis();
        mHandler.post(mPlayFrame);
    }

    /**
     * Preview loop. The time comes from the wall clock, so slow frames are skipped rather than
     * slowing the movie. With a total of 15000 ms, a tick at 15020 ms draws 15000 and ends the
     * loop.
     */
    private final Runnable mPlayFrame = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            long time = System.currentTimeMillis() - mPlayStart;
            int total = mScriptManager.getScript(0).getTotalDuration();
            if (time >= total) {
                mPlaying = false;
                time = total;
            }
            mProcessGL.setTime(time);
            mPreview.requestRender();
            if (mPlaying) {
                // The next tick comes in 1000 / 30 = 33 ms.
                mHandler.postDelayed(this, 1000 / FRAME_RATE);
            }
        }
    };

    /**
     * Edits the words of the movie's slogans, one line a row.
     */
    private void editText() {
        final Script script = mScriptManager.getScript(0);
        final EditText edit = new EditText(this);
        edit.setText(script.getSloganText());
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_text)
                .setView(edit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        script.setSloganText(edit.getText().toString());
                        // After its text changes, the script is handed to the renderer again and
                        // one frame is redrawn.
                        mProcessGL.setScript(script);
                        mPreview.requestRender();
                    }
                })
                .show();
    }

    /**
     * Saves the movie on its own thread and opens the share screen, which shows the progress until
     * the movie is there.
     */
    private void saveMovie() {
        // Refuses while photos load or another save runs.
        if (!checkInitial() || saveThreadExist()) {
            return;
        }
        Script script = mScriptManager.getScript(0);
        if (script.getTotalDuration() <= 0) {
            Toast.makeText(this, R.string.nothing_to_save, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(MicroFilmImpl.mSavePath);
        // Named by the current time in milliseconds, in the application's save folder.
        File out = new File(dir, "MicroFilm_" + System.currentTimeMillis() + ".mp4");
        // The adapter's selected slide is recorded as the theme when SlideManager knows it;
        // otherwise the script's own theme id is used.
        sSavedThemeId = ((SlideManager) mScriptManager).getSlide(mSlideAdapter.getSelectedID()) != null
                ? mSlideAdapter.getSelectedID() : script.getThemeId();
        // A second renderer for the save, whose GL objects are made in the save thread's own EGL
        // context rather than the preview's.
        ProcessGL renderer = new ProcessGL(this);
        renderer.setScript(script);
        sSaveThread = new SaveThread(renderer, script.getTotalDuration(), out, mHandler);
        // Set before the thread starts, so the share screen sees a save under way at once.
        sSavingProgress = 0;
        sSaveThread.start();

        Intent share = new Intent(this, ShareActivity.class);
        share.putExtra("SHARE_MODE", ShareManager.Mode.VIDEO_MODE);
        // The share screen opens before the file exists and waits for ShareObservable's data.
        share.putExtra("fileIsSaved", false);
        share.putExtra("CAMERA_MODE", false);
        share.putExtra("GA_MOV_ACTION_SAVE", "Save");
        share.putExtra("GA_MOV_PHOTO_COUNT", mApp.getMediaInfo().size());
        startActivity(share);
    }

    /**
     * Draws every frame of the movie through the renderer into an H.264 encoder's surface and
     * writes the stream to an MP4 file; then tells the share screen (or that saving failed).
     */
    static class SaveThread extends Thread {
        private final ProcessGL mRenderer;
        private final int mDuration;
        private final File mOut;
        private final Handler mHandler;
        /**
         * Set only after every frame is encoded and the end of the stream is written.
         */
        volatile boolean mSaved = false;

        SaveThread(ProcessGL renderer, int duration, File out, Handler handler) {
            super("MicroFilm-save");
            mRenderer = renderer;
            mDuration = duration;
            mOut = out;
            mHandler = handler;
        }

        @Override
        public void run() {
            MediaCodec encoder = null;
            MediaMuxer muxer = null;
            EGLDisplay display = EGL14.EGL_NO_DISPLAY;
            Surface input = null;
            try {
                // A folder that can't be made shows up when the muxer opens the file, and the save
                // fails there.
                mOut.getParentFile().mkdirs();
                // The movie's size is the save renderer's ScreenWidth and ScreenHeight as they
                // stand before its surface callbacks run.
                int width = mRenderer.ScreenWidth;
                int height = mRenderer.ScreenHeight;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // With surface input, frames reach the encoder through the surface from
                // createInputSurface, which must be made after configure and before start.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // 6 Mbit/s, 30 frames a second and a key frame every second.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                input = encoder.createInputSurface();
                encoder.start();
                // The muxer is started later, in drain, once the encoder reports its output
                // format, because addTrack needs that format.
                muxer = new MediaMuxer(mOut.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                if (display == EGL14.EGL_NO_DISPLAY || display == null
                        || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                    throw new IllegalStateException("no EGL display");
                }
                // EGL_RECORDABLE_ANDROID asks for a config whose surfaces an encoder can take.
                int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                        EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                    throw new IllegalStateException("no EGL config");
                }
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], input,
                        new int[]{EGL14.EGL_NONE}, 0);
                // From here on, the renderer's GL calls on this thread draw into the encoder's
                // surface.
                EGL14.eglMakeCurrent(display, surface, surface, context);
                // The surface callbacks that GLSurfaceView would make are called by hand, with
                // null GL arguments.
                mRenderer.onSurfaceCreated(null, null);
                mRenderer.onSurfaceChanged(null, width, height);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int track = -1;
                // 15000 ms gives 15000 * 30 / 1000 = 450, and the loop draws frames 0 to 450, 451
                // in all, so the last frame is at exactly 15000 ms. The long product keeps long
                // durations from overflowing.
                int frames = (int) ((long) mDuration * FRAME_RATE / 1000);
                for (int frame = 0; frame <= frames; frame++) {
                    // Frame 1 is at 33 ms and frame 3 at 100 ms.
                    long time = (long) frame * 1000 / FRAME_RATE;
                    mRenderer.drawFrame(time);
                    // The frame's time in nanoseconds becomes its timestamp in the file.
                    EGLExt.eglPresentationTimeANDROID(display, surface, time * 1000000L);
                    EGL14.eglSwapBuffers(display, surface);
                    // Takes whatever output is ready without waiting, so encoded data does not
                    // pile up during the loop.
                    track = drain(encoder, muxer, info, track, false);
                    // Frame 225 of 450 gives 50. Math.max keeps a script under 34 ms, which has 0
                    // frames, from dividing by zero.
                    sSavingProgress = frame * 100 / Math.max(1, frames);
                }
                // Ends the surface input; the blocking drain then runs until the encoder flags the
                // end of the stream.
                encoder.signalEndOfInputStream();
                drain(encoder, muxer, info, track, true);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                mSaved = true;
            } catch (Exception e) {
                // Any failure, including drain's timeout, leaves mSaved false; the finally block
                // still releases everything and reports.
                Log.e(TAG, "saving " + mOut + " failed: " + e);
            } finally {
                if (encoder != null) {
                    try {
                        // stop throws when the encoder failed or never started; it is caught so
                        // release still runs.
                        encoder.stop();
                    } catch (Exception e) {
                        Log.w(TAG, "encoder stop: " + e);
                    }
                    encoder.release();
                }
                if (muxer != null) {
                    try {
                        // A muxer that never got a track was never started, and its stop throws;
                        // it is caught the same way.
                        muxer.stop();
                    } catch (Exception e) {
                        Log.w(TAG, "muxer stop: " + e);
                    }
                    muxer.release();
                }
                if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglTerminate(display);
                }
                if (input != null) {
                    input.release();
                }
                // Runs after success and failure alike, so the share screen hears the outcome.
                finishSave();
            }
        }

        /**
         * Moves what the encoder has made into the muxer; at the end, waits (at most a second
         * without output) for the end of the stream.
         */
        private int drain(MediaCodec encoder, MediaMuxer muxer, MediaCodec.BufferInfo info, int track,
                          boolean end) {
            int waits = 0;
            while (true) {
                // At the end it waits up to 10 ms per poll; during the frame loop it does not
                // wait.
                int index = encoder.dequeueOutputBuffer(info, end ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // The wait count is not reset when output comes. So at the end the limit is
                    // 100 empty polls in all, about a second, before the save is failed.
                    if (!end || ++waits > 100) {
                        if (end) {
                            throw new IllegalStateException("the encoder did not end the stream");
                        }
                        return track;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This comes once, before the first encoded data. The track must be added and
                    // the muxer started before any sample is written.
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec config data is dropped, because the format given to addTrack already
                    // carries it.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    // Data that arrives before a track exists is not written.
                    if (info.size > 0 && track >= 0 && data != null) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // The end-of-stream buffer ends the drain; other negative indexes just poll
                    // again.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return track;
                    }
                }
            }
        }

        private void finishSave() {
            // A missing file has length 0, so it counts as not saved.
            final boolean saved = mSaved && mOut.length() > 0;
            // Set on the save thread, before the main thread clears sSaveThread.
            sSavingProgress = -1;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the main thread, where saveMovie checks it.
                    sSaveThread = null;
                    if (!saved) {
                        // A partial file is removed.
                        mOut.delete();
                        Log.e(TAG, "the movie was not saved");
                    }
                    // no Uri tells the share screen that there is nothing to wait for
                    ShareObservable.getInstance().setData(saved ? Uri.fromFile(mOut) : null,
                            ShareManager.Mode.VIDEO_MODE);
                }
            });
        }
    }

    /**
     * Always MODE_SLIDESHOW; nothing here changes mMode.
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Whether the picked photos are loaded, so that a script can be made of them.
     */
    public boolean checkInitial() {
        return mInitialDone;
    }

    /**
     * Whether the user is dragging a control panel's time line (taps elsewhere wait for it); this
     * screen's preview has none to drag.
     */
    public boolean checkControlPanelStartTrack() {
        return false;
    }

    /**
     * The slide show speed: 1 is normal, above 1 slower, below 1 faster.
     */
    public float getSlideshowSpeed() {
        return 1.0f;
    }

    /**
     * Whether the slide show is cut to a square 15 s clip for Instagram.
     */
    public boolean getIsSlideshowInstagram() {
        return false;
    }

    /**
     * True from the start of a save until finishSave's posted runnable has run, which is slightly
     * after the progress went back to -1.
     */
    public static boolean saveThreadExist() {
        return sSaveThread != null;
    }

    /**
     * -1 until the first save; it keeps its value after the save ends.
     */
    public static long getSavedThemeId() {
        return sSavedThemeId;
    }

    public static int getSavingDialogProgress() {
        return sSavingProgress;
    }

    public static void setModeThemeName(String name) {
        sModeThemeName = name;
    }
}
