/*
 * Lists the geotagged photos of an album grouped by place, each list row showing a place name and
 * a photo count. onResume queries the media store on a background thread with the selection from
 * updateSQLSelectionString, loadGroups buckets the rows into grid cells and names each cell by
 * reverse geocoding, and the handler posts the result back to the main thread for showGroups. A
 * tap on a row passes that group's image ids and the row's centre to the listener.
 */
package com.teltario.gallery.place.CNfragment;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.LocalAlbum;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.util.ReverseGeocoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The places page of the CN gallery (CNPlaceActivity): the geotagged photos of the album it is
 * given (or of all photos), grouped by place. Photos whose coordinates fall in the same cell of
 * a 0.1° grid (about 10 km) form one group; a tap on a group hands its photos to the listener.
 * The Baidu map that would show the groups is outside code; the groups are listed.
 */
public class CNPlaceFragment extends Fragment {
    private static final String TAG = "CNPlaceFragment";
    /** The zoom level the groups are made at: the place path's level. */
    private static final int ZOOM_LEVEL = 1;
    /**
     * Cell size in degrees; coordinates are rounded to the nearest multiple, so a cell spans 0.05°
     * on each side of its centre.
     */
    private static final double CELL_DEGREES = 0.1;

    public interface ImageGroupClickListener {
        void onImageGroupClicked(int zoomLevel, long[] images, Point tapPoint);

        void updateActionBarTitle(int count);
    }

    /** One place: where its photos were taken and their ids. */
    static class ImageGroup {
        final double latitude;
        final double longitude;
        final ArrayList<Long> ids = new ArrayList<Long>();
        /**
         * Null until the geocoder fills it in; toString then falls back to the coordinates to
         * three decimals.
         */
        String name;

        ImageGroup(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            String place = name != null ? name
                    : String.format(Locale.getDefault(), "%.3f, %.3f", latitude, longitude);
            return place + " (" + ids.size() + ")";
        }
    }

    /**
     * Bound to the main looper so that results from the loading thread are applied on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageGroupClickListener mListener;
    private MediaSet mMediaSet;
    private String mSelection;
    private String[] mSelectionArgs;
    private ArrayAdapter<ImageGroup> mAdapter;
    private TextView mEmptyView;

    public void setImageGroupClickListener(ImageGroupClickListener listener) {
        mListener = listener;
    }

    /** The album whose photos are shown; null for all photos. */
    public void setMediaSet(MediaSet mediaSet) {
        mMediaSet = mediaSet;
    }

    /** Builds the media store selection of the geotagged photos of the album. */
    public void updateSQLSelectionString() {
        StringBuilder selection = new StringBuilder(
                "latitude IS NOT NULL AND longitude IS NOT NULL AND NOT (latitude = 0 AND longitude = 0)");
        // Only a local album narrows the query to its bucket; any other set, or null, selects
        // every photo.
        if (mMediaSet instanceof LocalAlbum) {
            selection.append(" AND bucket_id = ?");
            mSelectionArgs = new String[] {String.valueOf(((LocalAlbum) mMediaSet).getBucketId())};
        } else {
            // Cleared so that a previous album's bucket id isn't reused with the broader
            // selection.
            mSelectionArgs = null;
        }
        mSelection = selection.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cn_place_fragment, container, false);
        ListView list = (ListView) root.findViewById(R.id.place_group_list);
        mEmptyView = (TextView) root.findViewById(R.id.no_geotagged_image);
        list.setEmptyView(mEmptyView);
        mAdapter = new ArrayAdapter<ImageGroup>(inflater.getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<ImageGroup>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageGroup group = mAdapter.getItem(position);
                // The ids are copied into an array in list order, newest photo first.
                long[] images = new long[group.ids.size()];
                for (int i = 0; i < images.length; i++) {
                    images[i] = group.ids.get(i);
                }
                if (mListener != null) {
                    // The tap point is the centre of the tapped row, in the list's coordinates.
                    mListener.onImageGroupClicked(ZOOM_LEVEL, images,
                            new Point((view.getLeft() + view.getRight()) / 2,
                                    (view.getTop() + view.getBottom()) / 2));
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection is built only once; after setMediaSet changes the album,
        // updateSQLSelectionString must be called again or the old album's selection stays in use.
        if (mSelection == null) {
            updateSQLSelectionString();
        }
        final Context context = getActivity().getApplicationContext();
        // Selection and arguments are copied into finals before the thread starts, so the query
        // uses the values of this resume.
        final String selection = mSelection;
        final String[] selectionArgs = mSelectionArgs;
        // A new loading thread starts on every resume, and each posts its own result when it
        // finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ImageGroup> groups = loadGroups(context, selection, selectionArgs);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGroups(groups);
                    }
                });
            }
        }, TAG).start();
    }

    private void showGroups(ArrayList<ImageGroup> groups) {
        // A result that arrives before the view is created is dropped.
        if (mAdapter == null) {
            return;
        }
        mAdapter.clear();
        mAdapter.addAll(groups);
        // The title count is the sum of all group sizes, that is every geotagged photo listed.
        int count = 0;
        for (ImageGroup group : groups) {
            count += group.ids.size();
        }
        if (mListener != null) {
            mListener.updateActionBarTitle(count);
        }
    }

    /** The photos of the selection grouped by grid cell, newest first, with their place names. */
    static ArrayList<ImageGroup> loadGroups(Context context, String selection, String[] selectionArgs) {
        // Insertion order is kept, and rows come newest first, so groups are ordered by their
        // newest photo.
        LinkedHashMap<String, ImageGroup> groups = new LinkedHashMap<String, ImageGroup>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"_id", "latitude", "longitude"}, selection, selectionArgs,
                    "datetaken DESC, _id DESC");
            while (cursor != null && cursor.moveToNext()) {
                double latitude = cursor.getDouble(1);
                double longitude = cursor.getDouble(2);
                // For example, latitude 31.23 and longitude 121.47 give cells 312 and 1215, key
                // "312:1215", and a group centred at 31.2, 121.5.
                long cellLat = Math.round(latitude / CELL_DEGREES);
                long cellLng = Math.round(longitude / CELL_DEGREES);
                String key = cellLat + ":" + cellLng;
                ImageGroup group = groups.get(key);
                if (group == null) {
                    // The group's position is the cell centre, not the first photo's coordinates,
                    // so the name describes the cell.
                    group = new ImageGroup(cellLat * CELL_DEGREES, cellLng * CELL_DEGREES);
                    groups.put(key, group);
                }
                group.ids.add(cursor.getLong(0));
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the photos", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Geocoding runs here, on the loading thread, once per group after the cursor is closed,
        // which keeps the lookups off the UI thread.
        ReverseGeocoder geocoder = new ReverseGeocoder(context);
        for (Map.Entry<String, ImageGroup> entry : groups.entrySet()) {
            ImageGroup group = entry.getValue();
            group.name = geocoder.computeAddress(group.latitude, group.longitude);
        }
        return new ArrayList<ImageGroup>(groups.values());
    }
}
