/*
 * Keeps a static registry of mounted storage volumes, keyed by a root id that is the volume UUID,
 * or "primary" for a volume without one. updateStorageVolumes rebuilds the registry and must run
 * before any lookup, because the find methods read only the map it fills. Each entry precomputes
 * the path prefixes under which its files may appear. findByAbsPath matches a path against those
 * prefixes to pick the owning volume.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StorageEntry {

    /**
     * Shared by all lookups and refilled as a whole by updateStorageVolumes.
     */
    private static final Map<String, StorageEntry> sRootIdToEntry = new HashMap<>();


    public final StorageVolume mVolume;

    public final String mRootId;

    public final String mRootAbsPath;

    private final List<String> mPossibleRootAbsPaths;


    /**
     * The returned view is read-only but backed by the live map, so later updates show through it.
     */
    public static Map<String, StorageEntry> getRootIdMapping() {
        return Collections.unmodifiableMap(sRootIdToEntry);
    }

    public static String getRootId(final StorageVolume volume) {
        return volume.getUuid() == null ? "primary" : volume.getUuid();
    }

    /**
     * The map is cleared first, so an unmounted volume drops out, and a null StorageManager leaves
     * the registry empty. Volumes whose state is not MEDIA_MOUNTED are skipped.
     */
    public static synchronized void updateStorageVolumes(final Context context) {
        sRootIdToEntry.clear();
        final StorageManager storageManager =
                context.getSystemService(StorageManager.class);
        if (storageManager == null) {
            return;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                final StorageEntry storageEntry = new StorageEntry(volume);
                sRootIdToEntry.put(storageEntry.mRootId, storageEntry);
            }
        }
    }

    /**
     * Scans in hash-map order and returns the first entry with a matching prefix. With no match,
     * the exception message lists every candidate.
     */
    public static synchronized StorageEntry findByAbsPath(String path) throws FileNotFoundException {
        final Collection<StorageEntry> candidates = sRootIdToEntry.values();
        for (StorageEntry storageEntry : candidates) {
            if (storageEntry.findRootAbsPath(path) != null) {
                return storageEntry;
            }
        }
        throw new FileNotFoundException("Can't find StorageEntry for path:" + path + ",\nin candidates:" + candidates);
    }

    /**
     * Throws instead of returning null when the id is absent, for example for a volume that was
     * not mounted at the last update.
     */
    public static StorageEntry findByRootId(String rootId) throws FileNotFoundException {
        final StorageEntry ret = sRootIdToEntry.get(rootId);
        if (ret == null) {
            throw new FileNotFoundException("rootId(" + rootId + ") not found, in " + sRootIdToEntry);
        }
        return ret;
    }

    public static StorageEntry findByVolume(StorageVolume volume) throws FileNotFoundException {
        return findByRootId(getRootId(volume));
    }


    private StorageEntry(StorageVolume volume) {
        this.mVolume = volume;
        this.mRootId = getRootId(volume);
        // For the primary volume, every "/0" is removed from the external storage directory, so
        // "/storage/emulated/0" becomes "/storage/emulated". Other volumes use "/storage/" plus
        // the root id.
        this.mRootAbsPath = volume.isPrimary() ?
                Environment.getExternalStorageDirectory().toString().replace("/0", "") :
                File.separator + "storage" + File.separator + this.mRootId;

        final List<String> possiblePaths = new ArrayList<>();
        possiblePaths.add(this.mRootAbsPath);
        // Adds a second known mount location for the same volume.
        possiblePaths.add(volume.isPrimary() ? "/mnt/sdcard" : "/mnt/media_rw/" + this.mRootId);
        {
            // Each base path yields three prefixes: with a trailing separator first, then bare,
            // then without its leading slash. For "/mnt/sdcard" that gives "/mnt/sdcard/",
            // "/mnt/sdcard" and "mnt/sdcard", so relative paths match too.
            final List<String> expandedPossiblePaths = new ArrayList<>(possiblePaths.size() * 3);
            for (final String path : possiblePaths) {
                expandedPossiblePaths.add(path + File.separator);
                expandedPossiblePaths.add(path);
                expandedPossiblePaths.add(path.substring(1));
            }
            possiblePaths.clear();
            possiblePaths.addAll(expandedPossiblePaths);
        }
        this.mPossibleRootAbsPaths = Collections.unmodifiableList(possiblePaths);
    }

    /**
     * Returns the first prefix, in list order, that the path starts with, or null for a null or
     * unmatched path.
     */
    public String findRootAbsPath(String path) {
        if (path == null) {
            return null;
        }
        for (final String prefix : mPossibleRootAbsPaths) {
            if (path.startsWith(prefix)) {
                return prefix;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + "{" + mVolume + "}";
    }
}
