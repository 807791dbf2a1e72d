/*
 * Visitor-style cache contract: a callback names the preference file, preloads it and receives the
 * finished cache. The preload variant's accept calls loadFinished right away and never calls
 * preload.
 */
package com.teltario.gallery.util;

import com.teltario.gallery.pattern.IElement;

public interface SharedPreferencesCache extends IElement<SharedPreferencesCache.SharedPreferencesCacheSupportCallback> {
    
    public interface SharedPreferencesCacheSupportCallback {
        public String getPreferenceName();
        public void preload();
        public void loadFinished(SharedPreferencesCache cache);
    }
    
    
    public static final class PreloadSharedPreferencesCache implements SharedPreferencesCache {
        @Override
        public void accept(SharedPreferencesCacheSupportCallback visitor) {
            visitor.loadFinished(this);
        }
    }
}
