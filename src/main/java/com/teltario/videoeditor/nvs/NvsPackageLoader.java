/*
 * Builds the lists of transitions, filters and themes from the tables in NvsTransition, NvsFilter
 * and NvsTheme. It then installs their packages through the streaming context's asset package
 * manager and stores each resulting package id on its item. The constructor fills the lists
 * synchronously, and load must then be called. Because load works on a new thread, items report
 * isNone until their install finishes. Package ids are cached in SharedPreferences, keyed by
 * package path, so later launches skip the install.
 */
package com.teltario.videoeditor.nvs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;
import com.meicam.sdk.NvsStreamingContext;

import java.util.ArrayList;
import java.util.List;

class NvsPackageLoader {
    private List<VideoContext.Transition> mTransitionList = new ArrayList<>();
    private List<VideoContext.Filter> mFilterList = new ArrayList<>();
    private List<VideoContext.Theme> mThemeList = new ArrayList<>();
    /**
     * Holds the themes whose THEME_HAS_TITLE flag is false, as the same objects found in
     * mThemeList. With the current table these are indices 0, 2, 3, 5, 6, 9 and 10.
     */
    private List<VideoContext.Theme> m8KThemeList = new ArrayList<>();

    public NvsPackageLoader() {
        for (int i = 0; i < NvsTransition.TRANSITION_NAME_ID.length; i++) {
            NvsTransition nvsTransition = new NvsTransition(
                    NvsTransition.TRANSITION_NAME_ID[i],
                    NvsTransition.TRANSITION_ICON[i],
                    String.format("/system/etc/videoeditor7/transition/%s.videotransition", NvsTransition.TRANSITION_ID[i]),
                    String.format("assets:/videoeditor7/transition/%s.lic", NvsTransition.TRANSITION_ID[i]));
            mTransitionList.add(nvsTransition);
        }

        for (int i = 0; i < NvsFilter.FILTER_NAME_ID.length; i++) {
            NvsFilter nvsFilter = new NvsFilter(
                    NvsFilter.FILTER_NAME_ID[i],
                    String.format("videoeditor7/fx/%s", NvsFilter.FILTER_ICON[i]),
                    String.format("/system/etc/videoeditor7/fx/%s.videofx", NvsFilter.FILTER_ID[i]),
                    String.format("assets:/videoeditor7/fx/%s.lic", NvsFilter.FILTER_ID[i]));
            mFilterList.add(nvsFilter);
        }

        for (int i = 0; i < NvsTheme.THEME_NAME_ID.length; i++) {
            // The none theme gets a drawable resource because THEME_ICON[0] is not an image file.
            if (i == 0) {
                NvsTheme nvsTheme = new NvsTheme(
                        NvsTheme.THEME_NAME_ID[i],
                        R.drawable.ic_none_story,
                        String.format("/system/etc/videoeditor7/theme/%s.theme", NvsTheme.THEME_ID[i]),
                        String.format("assets:/videoeditor7/theme/%s.lic", NvsTheme.THEME_ID[i]));
                mThemeList.add(nvsTheme);
            } else {
                NvsTheme nvsTheme = new NvsTheme(
                        NvsTheme.THEME_NAME_ID[i],
                        String.format("videoeditor7/theme/%s", NvsTheme.THEME_ICON[i]),
                        String.format("/system/etc/videoeditor7/theme/%s.theme", NvsTheme.THEME_ID[i]),
                        String.format("assets:/videoeditor7/theme/%s.lic", NvsTheme.THEME_ID[i]));
                mThemeList.add(nvsTheme);
            }

            // Indexing mThemeList by i works only because exactly one theme is added per iteration
            // before this check.
            if (!NvsTheme.THEME_HAS_TITLE[i]) {
                m8KThemeList.add(mThemeList.get(i));
            }
        }
    }

    public void load(final Context context, final NvsStreamingContext nvsSc) {
        new Thread("PackageLoader") {
            @Override
            public void run() {
                SharedPreferences sharedPref = context.getSharedPreferences("NvsPackage", Context.MODE_PRIVATE);

                // Cached ids are bound to license version 1. Any other stored value, including 0
                // on first run, clears every cached id so that all packages are installed again.
                int version = sharedPref.getInt("key_license_version", 0);
                if (1 != version) {
                    Log.d("NvsPackage", "Upgrade license version from " + version + " to " + 1);
                    SharedPreferences.Editor e = sharedPref.edit();
                    e.clear();
                    e.putInt("key_license_version", 1);
                    // apply updates the in-memory preferences at once, so the reads in findAssetId
                    // already see the cleared map.
                    e.apply();
                }

                // Package types: 1 = transition, 0 = video fx, 4 = theme
                for (int i = 1; i < mTransitionList.size(); i++) {
                    findAssetId((NvsAssetsItem) mTransitionList.get(i), sharedPref, nvsSc, 1);
                }

                for (int i = 1; i < mFilterList.size(); i++) {
                    findAssetId((NvsAssetsItem) mFilterList.get(i), sharedPref, nvsSc, 0);
                }

                for (int i = 1; i < mThemeList.size(); i++) {
                    findAssetId((NvsAssetsItem) mThemeList.get(i), sharedPref, nvsSc, 4);
                }
            }
        }.start();
    }

    private void findAssetId(NvsAssetsItem item, SharedPreferences sharedPref, NvsStreamingContext nvsSc, int assetType) {
        // The lookup key is the full package path, for example
        // /system/etc/videoeditor7/fx/X.videofx, and the package is installed with its license
        // only on a cache miss.
        String assetId = sharedPref.getString(item.getAssetPath(), null);
        if (assetId == null) {
            StringBuilder result = new StringBuilder();
            int err = nvsSc.getAssetPackageManager().installAssetPackage(item.getAssetPath(), item.getLicensePath(), assetType, true, result);
            // 0: installed, 2: already installed
            if (err == 0 || err == 2) {
                // The manager writes the package id into result. On any other error code assetId
                // stays null, nothing is cached, and the item remains none until a later load.
                assetId = result.toString();
            } else {
                Log.d("NvsPackage", "installAssets: error = " + err);
            }
        }

        if (assetId != null) {
            item.setId(assetId, false);
            sharedPref.edit().putString(item.getAssetPath(), assetId).apply();
        }
    }

    public List<VideoContext.Filter> getFilters() {
        return mFilterList;
    }

    /**
     * Both branches return the loader's own list, not a copy.
     */
    public List<VideoContext.Theme> getThemes(boolean is8KSupport) {
        return is8KSupport ? m8KThemeList : mThemeList;
    }

    public List<VideoContext.Transition> getTransitions() {
        return mTransitionList;
    }
}
