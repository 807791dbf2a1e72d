/*
 * Implements a visitor over kinds of per-item metadata: each subclass's onAccept calls the
 * callback overload for its own type, and accept reports whether that overload handled the
 * element. MetadataSupportCallback counts down from the value set by setMaxAvailableCount for each
 * element that is not handled, and calls defaultInfoAvailable when the count reaches zero. Callers
 * therefore set the count to the number of elements before they call accept on each one.
 */
package com.teltario.gallery.util;

import android.content.Context;

import com.teltario.gallery.pattern.IElement;
import com.teltario.gallery.settings.SettingUtils;

public abstract class Metadata implements IElement<Metadata.MetadataSupportCallback> {
    public static class MetadataSupportCallback {
        private int mAvailableCount = 0;
        
        /**
         * Example: with a maximum of 2, two unhandled elements take the count from 2 to 1 to 0,
         * and the second one triggers defaultInfoAvailable. A handled element leaves the count
         * unchanged, but the zero check still runs on every call.
         */
        private void updateAvailable(boolean available) {
            if (!available) {
                --mAvailableCount;
            }
            if (mAvailableCount == 0) {
                defaultInfoAvailable();
            }
        }
        
        public void setMaxAvailableCount(int count) {
            mAvailableCount = count;
        }
        
        /**
         * Each overload returns false, meaning not handled; a subclass overrides the overloads it
         * needs and returns true so the count does not drop.
         */
        public boolean infoAvailable(SlowMotionMetadata slowMotionMetadata) {
            return false;
        }

        public boolean infoAvailable(RawMetadata rawMetadata) {
            return false;
        }

        public boolean infoAvailable(PanoMetadata panoMetadata) {
            return false;
        }

        public boolean infoAvailable(WCGMetadata wcgMetadata) {
            return false;
        }

        public boolean infoAvailable(DepthMetadata depthMetadata) {
            return false;
        }
        
        public boolean infoAvailable(CameraMode cameraMode) {
            return false;
        }
        
        public void defaultInfoAvailable() {
            
        }
    }
    
    /**
     * Reports not handled without calling the callback, so it only counts toward
     * defaultInfoAvailable.
     */
    public static final class InvalidMetadata extends Metadata {

        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return false;
        }
        
    }

    public static final class SlowMotionMetadata extends Metadata {
        public boolean isShowMotion;

        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return callback.infoAvailable(this);
        }
    }

    public static final class RawMetadata extends Metadata {
        public int candidateRawIconType;

        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return callback.infoAvailable(this);
        }
        
        /**
         * Combines the stored candidate with the current raw-file display setting through DngUtil,
         * so the result can change when that setting changes.
         */
        public int getFinalRawIconType(Context context) {
            return DngUtil.getFinalRawIconType(candidateRawIconType,
                    SettingUtils.isRawFileDisplay(context));
        }
    }

    public static final class PanoMetadata extends Metadata {
        public PanoramaUtils.PANORAMA_TYPE panoType;

        public boolean isPanoramaViewerSupported;
        
        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return callback.infoAvailable(this);
        }
    }

    public static final class WCGMetadata extends Metadata {
        public boolean candidateIsWCG;

        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return callback.infoAvailable(this);
        }
        
        /**
         * Passes the candidate and the context to WideColorGamutUtils, which decides whether the
         * overlay is shown.
         */
        public boolean getFinalIsWCG(Context context) {
            return WideColorGamutUtils.isShowWCGOverlay(context, candidateIsWCG);
        }
    }

    public static final class DepthMetadata extends Metadata {
        public boolean hasDepth;

        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return callback.infoAvailable(this);
        }
    }
    
    public static final class CameraMode extends Metadata {
        public int cameraMode;

        @Override
        public boolean onAccept(MetadataSupportCallback callback) {
            return callback.infoAvailable(this);
        }
    }

    public abstract boolean onAccept(MetadataSupportCallback callback);
    
    @Override
    public void accept(MetadataSupportCallback callback) {
        callback.updateAvailable(onAccept(callback));
    }

}
