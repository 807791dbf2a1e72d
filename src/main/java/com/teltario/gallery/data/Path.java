/*
 * Interns media paths as a tree of segment nodes under a hidden root, so each path string maps to
 * a single Path object that a media object binds to by weak reference. fromString splits a string
 * and walks getChild down from the root, creating missing nodes, while toString and split() walk
 * parent links back up. The tree and the bound objects are guarded by the Path.class lock.
 * clearPlayFrom drops the objects under one branch and keeps its nodes.
 */
package com.teltario.gallery.data;

import com.teltario.gallery.common.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The name of a media object: "/local/all/1234", "/local/image/item/56". Paths are interned, so
 * one string gives one Path object, and each Path holds a weak reference to its MediaObject.
 */
public class Path {
    private static final String TAG = "Path";
    /**
     * The root never appears in a path string: split() stops before it, and getPrefix reports an
     * empty prefix for it.
     */
    private static Path sRoot = new Path(null, "ROOT");

    private final Path mParent;
    private final String mSegment;
    private WeakReference<MediaObject> mObject;
    private HashMap<String, Path> mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public Path getChild(String segment) {
        synchronized (Path.class) {
            // The map is made with the first child, so a lookup is needed only once it exists; a
            // second call with the same segment returns the node the first call made.
            if (mChildren == null) {
                mChildren = new HashMap<String, Path>();
            } else {
                Path p = mChildren.get(segment);
                if (p != null) return p;
            }
            Path p = new Path(this, segment);
            mChildren.put(segment, p);
            return p;
        }
    }

    public Path getParent() {
        synchronized (Path.class) {
            return mParent;
        }
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    public void setObject(MediaObject object) {
        synchronized (Path.class) {
            // One live object per path: a new one may bind only after the old one is collected or
            // cleared by clearObjects.
            Utils.assertTrue(mObject == null || mObject.get() == null);
            mObject = new WeakReference<MediaObject>(object);
        }
    }

    public MediaObject getObject() {
        synchronized (Path.class) {
            return (mObject == null) ? null : mObject.get();
        }
    }

    /** An item can always be selected; a set only when it says so (MediaSet.isSelectable). */
    public boolean isSelectable() {
        MediaObject object = getObject();
        // A path with no live object is not a MediaSet, so it counts as selectable.
        return !(object instanceof MediaSet) || ((MediaSet) object).isSelectable();
    }

    @Override
    public String toString() {
        synchronized (Path.class) {
            StringBuilder sb = new StringBuilder();
            String[] segments = split();
            for (int i = 0; i < segments.length; i++) {
                sb.append("/");
                sb.append(segments[i]);
            }
            return sb.toString();
        }
    }

    public boolean equalsIgnoreCase(String p) {
        String path = toString();
        return path.equalsIgnoreCase(p);
    }

    public static Path fromString(String s) {
        synchronized (Path.class) {
            String[] segments = split(s);
            Path current = sRoot;
            for (int i = 0; i < segments.length; i++) {
                // An empty string gives no segments and returns the root itself.
                current = current.getChild(segments[i]);
            }
            return current;
        }
    }

    public String[] split() {
        synchronized (Path.class) {
            int n = 0;
            // Two passes: the first counts the depth, the second fills the array from the end, so
            // "/local/all/1234" gives n = 3 and the segments local, all, 1234.
            for (Path p = this; p != sRoot; p = p.mParent) {
                n++;
            }
            String[] segments = new String[n];
            int i = n - 1;
            for (Path p = this; p != sRoot; p = p.mParent) {
                segments[i--] = p.mSegment;
            }
            return segments;
        }
    }

    /**
     * Splits "/a/{/b/c,/d}/e" into "a", "{/b/c,/d}", "e": a segment in braces may hold slashes
     * and commas of its own.
     */
    public static String[] split(String s) {
        int n = s.length();
        if (n == 0) return new String[0];
        if (s.charAt(0) != '/') {
            throw new RuntimeException("malformed path:" + s);
        }
        ArrayList<String> segments = new ArrayList<String>();
        int i = 1;
        while (i < n) {
            int brace = 0;
            int j;
            for (j = i; j < n; j++) {
                char c = s.charAt(j);
                if (c == '{') ++brace;
                else if (c == '}') --brace;
                else if (brace == 0 && c == '/') break;
            }
            if (brace != 0) {
                throw new RuntimeException("unbalanced brace in path:" + s);
            }
            segments.add(s.substring(i, j));
            // A trailing slash adds no empty segment, because the loop ends once i passes the
            // length; a double slash does add one.
            i = j + 1;
        }
        String[] result = new String[segments.size()];
        segments.toArray(result);
        return result;
    }

    public String getPrefix() {
        if (this == sRoot) return "";
        return getPrefixPath().mSegment;
    }

    public Path getPrefixPath() {
        synchronized (Path.class) {
            Path current = this;
            // The root has no prefix node, so this throws; getPrefix checks for the root first.
            if (current == sRoot) {
                throw new IllegalStateException();
            }
            // For "/local/image/item/56" the walk stops at "local", the node whose parent is the
            // root.
            while (current.mParent != sRoot) {
                current = current.mParent;
            }
            return current;
        }
    }

    public String getSuffix() {
        // We don't need lock because mSegment is final.
        return mSegment;
    }

    /**
     * Drops the objects under "/playfrom", so that a new DLNA browse builds its sets and items
     * again from the new result list.
     */
    public static void clearPlayFrom() {
        synchronized (Path.class) {
            HashMap<String, Path> children = sRoot.mChildren;
            Path playFrom = children == null ? null : children.get("playfrom");
            // Only the objects are dropped: the nodes stay interned, so the same strings return
            // the same Paths, and setObject accepts fresh objects for them.
            if (playFrom != null) {
                playFrom.clearObjects();
            }
        }
    }

    private void clearObjects() {
        // Runs only with the Path.class lock held, from clearPlayFrom.
        mObject = null;
        if (mChildren != null) {
            for (Path child : mChildren.values()) {
                child.clearObjects();
            }
        }
    }
}
