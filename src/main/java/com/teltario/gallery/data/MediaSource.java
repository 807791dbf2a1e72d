/*
 * Turns the paths of one prefix into media objects for the DataManager, and declares the path
 * patterns a source matches. mapMediaItems resolves a batch of path and id pairs to items, reusing
 * a path's live object before creating one. AbstractPattern constants register themselves with a
 * matcher and build path strings back from their arguments.
 */
package com.teltario.gallery.data;

import android.net.Uri;

import com.teltario.gallery.data.MediaSet.ItemConsumer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Makes the media objects of one path prefix ("local", "dmc", ...) for the DataManager.
 */
public abstract class MediaSource {
    private static final String TAG = "MediaSource";
    private String mPrefix;

    protected MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public Path findPathByUri(Uri uri, String type) {
        return null;
    }

    public abstract MediaObject createMediaObject(Path path);

    public void pause() {
    }

    public void resume() {
    }

    public Path getDefaultSetOf(Path item) {
        return null;
    }

    public long getTotalUsedCacheSize() {
        return 0;
    }

    public long getTotalTargetCacheSize() {
        return 0;
    }

    public static class PathId {
        public PathId(Path path, int id) {
            this.path = path;
            this.id = id;
        }
        public Path path;
        public int id;
    }

    public void mapMediaItems(ArrayList<PathId> list, ItemConsumer consumer) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            PathId pid = list.get(i);
            MediaObject obj;
            // The lookup and the creation share DataManager.LOCK, so two threads mapping the same
            // path end up with one object, which MediaObject's constructor binds to the path.
            synchronized (DataManager.LOCK) {
                obj = pid.path.getObject();
                if (obj == null) {
                    try {
                        obj = createMediaObject(pid.path);
                    } catch (Throwable th) {
                        // A failed creation is logged and its entry skipped, so the consumer may
                        // get fewer calls than the list has entries.
                        android.util.Log.w(TAG, "cannot create media object: " + pid.path, th);
                    }
                }
            }
            if (obj != null) {
                // The consumer runs outside the lock and gets the pair's own id, not the list
                // position; every path must name an item, since the cast throws for a set.
                consumer.consume(pid.id, (MediaItem) obj);
            }
        }
    }

    /**
     * A path pattern of a source: made once as a constant, it registers itself in its source's
     * matcher under the next id (kId), and format() fills its "*" segments to a path string.
     */
    public static abstract class AbstractPattern {
        public final int kId;
        private final String mPattern;

        protected AbstractPattern(String pattern) {
            // The abstract getters run from this constructor, before a subclass's own fields are
            // set, so their answers must not depend on those fields.
            mPattern = "/" + getPrefix() + "/" + pattern;
            Collection<AbstractPattern> all = getPatternCollection();
            synchronized (all) {
                // Ids follow construction order (0, 1, 2, ...) and are taken and added under the
                // collection's lock, so two patterns never share one.
                kId = all.size();
                all.add(this);
            }
            getPathMatcher().add(mPattern, kId);
        }

        protected abstract Collection<AbstractPattern> getPatternCollection();

        protected abstract PathMatcher getPathMatcher();

        protected abstract String getPrefix();

        /** The pattern with its "*" segments replaced by the arguments, in order. */
        public String format(Object... args) {
            String[] segments = Path.split(mPattern);
            StringBuilder sb = new StringBuilder();
            int arg = 0;
            for (String segment : segments) {
                sb.append('/');
                if ("*".equals(segment) && arg < args.length) {
                    sb.append(args[arg++]);
                } else {
                    sb.append(segment);
                }
            }
            return sb.toString();
        }
    }
}
