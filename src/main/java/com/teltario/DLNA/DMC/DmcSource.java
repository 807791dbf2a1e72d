/*
 * Media source for the "dmc" prefix that turns the single pattern allNearbyDevices into a
 * NearbyDevicesMediaSet. PathPattern supplies the static list, matcher and prefix that its
 * AbstractPattern base works with. createMediaObject matches with that same matcher and compares
 * the result with the pattern's kId.
 */
package com.teltario.DLNA.DMC;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.MediaSource;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.PathMatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class DmcSource extends MediaSource {

    private static final ArrayList<AbstractPattern> sAllPatterns = new ArrayList<>();
    private static final PathMatcher sPathMatcher = new PathMatcher();

    private static class PathPattern extends AbstractPattern {

        PathPattern(String pattern) {
            super(pattern);
        }

        @Override
        protected Collection<AbstractPattern> getPatternCollection() {
            return sAllPatterns;
        }

        @Override
        protected PathMatcher getPathMatcher() {
            return sPathMatcher;
        }

        @Override
        protected String getPrefix() {
            return "dmc";
        }
    }

    /**
     * Static fields initialise in textual order, so sAllPatterns and sPathMatcher exist before
     * this pattern is built and formatted.
     */
    public static final PathPattern sPatternAllNearby = new PathPattern("allNearbyDevices");
    public static final String PATH_ALL_NEARBY_DEVICES = sPatternAllNearby.format();

    /**
     * Held weakly; once the app is collected, createMediaObject returns null.
     */
    private final WeakReference<EPhotoApp> mRefContext;

    public DmcSource(EPhotoApp context) {
        super("dmc");
        mRefContext = new WeakReference<>(context);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        EPhotoApp context = mRefContext.get();
        if (context == null) {
            return null;
        }

        int id = sPathMatcher.match(path);
        if (id == sPatternAllNearby.kId) {
            return new NearbyDevicesMediaSet(context, path);
        } else {
            return null;
        }
    }
}
