// Stand-in (host): the trim service of the companion app com.teltario.ephotoburst (its .app.TrimService), one of the
// other programs of the device (OtherPrograms), to which the quick video editor hands a trimmed export that keeps the
// clip's own sound (microfilm.preview.ExportCallback). A plain stand-in: it cuts the clip (KEY_INPUT_PATH, else its
// data Uri) to KEY_START_MS..KEY_END_MS with all its tracks through the served isoparser's track cropping, from the
// picture's sync sample at or before the start so that the cut decodes, into KEY_OUTPUT_PATH; then it has the media
// scanner take the file and answers the editor's trim receiver as the app does: trim.progress_updated, then
// trim.completed with the new video's Uri (extra trim.extra.path), trim.error when the cut fails, and trim.cancelled
// when the editor's trim.cancel came before the cut was written.
package com.teltario.host;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class TrimService extends Service {
    private static final String ACTION = "com.teltario.ephotoburst.app.trim.";
    private static final String EXTRA_PROGRESS = ACTION + "extra.progress";
    private static final String EXTRA_PATH = ACTION + "extra.path";

    private volatile boolean mCancelled;

    private final BroadcastReceiver mCancel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCancelled = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mCancel, new IntentFilter(ACTION + "cancel"), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mCancel);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mCancelled = false;
        new Thread(() -> trim(intent, startId), "TrimService").start();
        return START_NOT_STICKY;
    }

    private void trim(Intent intent, int startId) {
        String input = intent.getStringExtra("KEY_INPUT_PATH");
        String output = intent.getStringExtra("KEY_OUTPUT_PATH");
        long startMs = intent.getLongExtra("KEY_START_MS", 0);
        long endMs = intent.getLongExtra("KEY_END_MS", Integer.MAX_VALUE);
        try (FileChannel channel = input != null ? new FileInputStream(input).getChannel()
                : new FileInputStream(getContentResolver().openFileDescriptor(intent.getData(), "r")
                        .getFileDescriptor()).getChannel()) {
            Movie movie = MovieCreator.build(new FileDataSourceImpl(channel));
            long start = startMs;
            for (Track track : movie.getTracks()) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = Math.min(start, syncTime(track, start));
                }
            }
            Movie cut = new Movie();
            cut.setMatrix(movie.getMatrix());
            for (Track track : movie.getTracks()) {
                cut.addTrack(new CroppedTrack(track, sample(track, start), sample(track, endMs)));
            }
            File file = new File(output);
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // each track's samples in one chunk (isoparser's chunks of two seconds leave out a shorter track)
            builder.setFragmenter(track -> new long[] {1});
            try (FileOutputStream out = new FileOutputStream(file)) {
                builder.build(cut).writeContainer(out.getChannel());
            }
            if (mCancelled) {
                file.delete();
                System.out.println("[host] trim service: cancelled");
                answer(new Intent(ACTION + "cancelled"), startId);
                return;
            }
            sendBroadcast(new Intent(ACTION + "progress_updated").putExtra(EXTRA_PROGRESS, 100));
            System.out.println("[host] trim service: " + start + "-" + endMs + " ms of " + input + " to " + output);
            MediaScannerConnection.scanFile(this, new String[] {output}, null,
                    (path, uri) -> answer(new Intent(ACTION + "completed").putExtra(EXTRA_PATH, uri), startId));
        } catch (Exception e) {
            System.out.println("[host] trim service: " + input + " can't be cut: " + e);
            answer(new Intent(ACTION + "error"), startId);
        }
    }

    private void answer(Intent intent, int startId) {
        sendBroadcast(intent);
        stopSelf(startId);
    }

    /** The time (ms) of the track's last sync sample at or before the time (ms). */
    private static long syncTime(Track track, long ms) {
        long[] durations = track.getSampleDurations();
        long scale = track.getTrackMetaData().getTimescale();
        long t = 0;
        long sync = 0;
        for (int i = 0; i < durations.length && t * 1000 <= ms * scale; i++) {
            if (Arrays.binarySearch(track.getSyncSamples(), i + 1) >= 0) {
                sync = t;
            }
            t += durations[i];
        }
        return sync * 1000 / scale;
    }

    /** The index of the track's first sample at or after the time (ms), or the sample count when none is. */
    private static long sample(Track track, long ms) {
        long[] durations = track.getSampleDurations();
        long scale = track.getTrackMetaData().getTimescale();
        long t = 0;
        for (int i = 0; i < durations.length; i++) {
            if (t * 1000 >= ms * scale) {
                return i;
            }
            t += durations[i];
        }
        return durations.length;
    }
}
