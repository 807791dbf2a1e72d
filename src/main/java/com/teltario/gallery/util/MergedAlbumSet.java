/*
 * Maps virtual albums, each standing for several physical album buckets, to those buckets and
 * back. putToMap keeps three structures consistent: the list of virtual album paths, a map from
 * each virtual bucket ID to its physical paths and bucket IDs, and a reverse map from each
 * physical bucket ID to its virtual one. The constructor adds one merged album only when isCNSku
 * reports true; otherwise every lookup finds nothing. The getters are synchronized but hand out
 * the stored lists themselves, so callers share them.
 */
package com.teltario.gallery.util;

import android.util.Pair;

import com.teltario.gallery.data.LocalAlbumSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergedAlbumSet {
    private List<String> mMergedAlbumVirtualPaths = new ArrayList<>();

    private Map<Integer, Pair<List<String>, List<Integer>>> mMergedAlbumPhysicalBucketIds = null;

    private Map<Integer, Integer> mMergedAlbumVirtualBucketIds = null;

    public MergedAlbumSet(){
        mMergedAlbumVirtualPaths = new ArrayList<>();
        mMergedAlbumPhysicalBucketIds = new HashMap<Integer, Pair<List<String>, List<Integer>>>();
        mMergedAlbumVirtualBucketIds = new HashMap<Integer, Integer>();

        if (AsusSystemProperties.isCNSku()){
            //add merged weixin album
            putToMap(mMergedAlbumVirtualPaths, mMergedAlbumPhysicalBucketIds, mMergedAlbumVirtualBucketIds,
                     LocalAlbumSet.getPathMergedWeiXin().toString(), MediaSetUtils.getMergedWeixinBucketId(),
                     Arrays.asList(MediaSetUtils.getAllWeixinPath()), convertToList(MediaSetUtils.getAllWeixinBucketId()));
        }
    }

    /**
     * A null array becomes an empty list, so putToMap's size check then compares the paths list
     * against zero IDs.
     */
    private static List<Integer> convertToList(int [] src) {
        List<Integer> result = new ArrayList<>();
        if (src != null) {
            for (int s : src) {
                result.add(s);
            }
        }
        return result;
    }

    private static void putToMap(List<String> albumPaths, Map<Integer, Pair<List<String>, List<Integer>>>
                                 physicalAlbumBucketIds, Map<Integer, Integer> virtualAlbumBucketIds,
                                 String newAlbumPath, Integer newAlbumBucketId, List<String> paths,
                                 List<Integer> bucketIds) {
        // Throws IllegalArgumentException for any null argument or when paths and bucketIds differ
        // in length; in that case nothing is added.
        if (albumPaths == null || physicalAlbumBucketIds == null || virtualAlbumBucketIds == null
            || newAlbumPath == null || newAlbumBucketId == null || paths == null || bucketIds == null
            || paths.size() != bucketIds.size()) {
            throw new IllegalArgumentException("putToMap argument error");
        }

        albumPaths.add(newAlbumPath);
        physicalAlbumBucketIds.put(newAlbumBucketId, Pair.create(paths, bucketIds));
        // A physical bucket ID that already pointed to another virtual album is moved to the new
        // one, because put overwrites.
        for (Integer id: bucketIds) {
            virtualAlbumBucketIds.put(id, newAlbumBucketId);
        }
    }

    public synchronized Pair<List<String>, List<Integer>> getPhysicalAlbums(int virtualAlbumBucketId) {
        return mMergedAlbumPhysicalBucketIds.get(virtualAlbumBucketId);
    }

    public synchronized List<String> getVirtualAlbumPaths() {
        return mMergedAlbumVirtualPaths;
    }

    public synchronized Integer getVirtualAlbumBucketId(int physicalAlbumBucketId) {
        return mMergedAlbumVirtualBucketIds.get(physicalAlbumBucketId);
    }

    /**
     * Looks up the virtual album that owns the given physical bucket and returns all of that
     * album's physical bucket IDs, the given one included; returns null when the bucket belongs to
     * no virtual album. Example: if buckets 11 and 12 form virtual album 99, passing 11 yields
     * [11, 12].
     */
    public synchronized List<Integer> getPhysicalAlbumBucketIds(int physicalAlbumBucketId) {
        Integer virtualAlbumBucketId = getVirtualAlbumBucketId(physicalAlbumBucketId);
        Pair<List<String>, List<Integer>> physicalAlbums;

        if (virtualAlbumBucketId == null || (physicalAlbums = getPhysicalAlbums(virtualAlbumBucketId)) == null) {
            return null;
        }

        return physicalAlbums.second;
    }

    public synchronized boolean hasVirtualAlbumBucketId(int physicalAlbumBucketId) {
        return mMergedAlbumVirtualBucketIds.containsKey(physicalAlbumBucketId);
    }
}
