package com.teltario.gallery.details;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.util.ReverseGeocoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads what the info page shows about an item's place off the main thread: the place name of
 * its coordinates (the reverse geocoder, remembered per coordinates), the coordinates kept in
 * its file's Exif data, its resolution from the file. The answers come back on the main thread.
 */
public class MapLoader {
    private static final String TAG = "MapLoader";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, String> sPlaceNames = new HashMap<String, String>();
    private static ExecutorService sExecutor;
    private static boolean sPaused;

    private static synchronized ExecutorService executor() {
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        sPaused = false;
        return sExecutor;
    }

    /**
     * Returns the coordinates as text now; with lookUpName, the place name follows through the
     * listener.
     */
    public static String requestLatLngText(final Context context, final double[] latLng,
            final LocationCallbacks.PlaceNameListener listener, boolean lookUpName) {
        String text = String.format(Locale.getDefault(), "%.3f, %.3f", latLng[0], latLng[1]);
        if (lookUpName) {
            final String key = text;
            executor().execute(new Runnable() {
                @Override
                public void run() {
                    String name;
                    synchronized (sPlaceNames) {
                        name = sPlaceNames.get(key);
                    }
                    if (name == null) {
                        name = new ReverseGeocoder(context).computeAddress(latLng[0], latLng[1]);
                        if (name != null) {
                            synchronized (sPlaceNames) {
                                sPlaceNames.put(key, name);
                            }
                        }
                    }
                    final String placeName = name;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlaceNameAvailable(placeName);
                        }
                    });
                }
            });
        }
        return text;
    }

    /** The resolution of the file, read from its bounds, for an item whose store row has none. */
    public static void requestPlaceName(Context context, final String filePath,
            final LocationCallbacks.PlaceNameListener listener) {
        executor().execute(new Runnable() {
            @Override
            public void run() {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResolutionAvailable(Math.max(options.outWidth, 0),
                                Math.max(options.outHeight, 0));
                    }
                });
            }
        });
    }

    /** The coordinates kept in the item's file, for an item whose store row has none. */
    public static void requestLatLng(Context context, final MediaItem item,
            final LocationCallbacks.LatLngListener listener) {
        final String filePath = item.getFilePath();
        if (filePath == null) {
            return;
        }
        executor().execute(new Runnable() {
            @Override
            public void run() {
                final float[] latLng = new float[2];
                try {
                    if (!new ExifInterface(filePath).getLatLong(latLng)) {
                        return;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "no Exif in " + filePath, e);
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLatLngAvailable(new double[] {latLng[0], latLng[1]});
                    }
                });
            }
        });
    }

    private static void post(Runnable r) {
        synchronized (MapLoader.class) {
            if (sPaused) {
                return;
            }
        }
        sMainHandler.post(r);
    }

    /** Answers still on their way are dropped; the next request starts them again. */
    public static synchronized void pause() {
        sPaused = true;
    }

    public static synchronized void release() {
        sPaused = true;
        if (sExecutor != null) {
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }

    public static void clearCache() {
        synchronized (sPlaceNames) {
            sPlaceNames.clear();
        }
    }
}
