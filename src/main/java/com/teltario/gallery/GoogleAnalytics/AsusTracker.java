/*
 * Sends Google Analytics events and screen views through Tracker instances that are created on
 * first use and cached in static maps. Each send is gated by the public isEnable flag and by
 * CloudUtils.isCTA(). The default tracker depends on Build.TYPE: "user" builds get one tracker ID
 * with 5% sampling and a four-hour dispatch period, and other builds get another ID with a
 * 30-second period. sendCMlockEvents keeps a separate cache keyed by a tracker ID the caller
 * supplies. Create and Destory are meant to be called in pairs. When their count falls to zero,
 * the remembered screen and the session flag are reset, so the next screen view opens a new
 * session that carries the device dimensions.
 */
package com.teltario.gallery.GoogleAnalytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.util.AsusSystemProperties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AsusTracker {

    /**
     * Keys for mTrackers. Only the key matching UserTracker is ever filled.
     */
    private enum TrackerName {
        TRACKER_USERDEBUG, // tracker of userdebug builds
        TRACKER_USER       // tracker of user builds
    }

    /**
     * Checked by every send method. When it is false, a send only logs and returns.
     */
    public static boolean isEnable = true;

    /**
     * Fixed when the class loads, and selects the branch getInstanceTracker takes.
     */
    private static boolean UserTracker = Build.TYPE.equals("user") ? true:false;
    
    /**
     * These properties are read once, at class load, through getString and default to "unknown".
     * They feed custom dimensions 2, 3, 4, 6 and 9.
     */
    private static final String APP_VERSION = AsusTracker.getString("ro.build.app.version"); 
    
    private static final String ASUS_SKU = AsusTracker.getString("ro.build.asus.sku"); 
    
    private static final String ASUS_VERSION = AsusTracker.getString("ro.build.asus.version"); 
    
    private static final String BUILD_PRODUCT = AsusTracker.getString("ro.build.product"); 
    
    private static final String PRODUCT_NAME = AsusTracker.getString("ro.product.name"); 
    
    /**
     * The last screen name sent. sendView drops repeats, so two calls in a row with "Home" send
     * one hit.
     */
    private static String Cur_Screen = null;
    
    /**
     * The number of Create calls not yet matched by Destory.
     */
    private static int ActivityStackCount = 0;
    
    /**
     * True until the first screen view after class load or a reset. Only that hit carries the
     * new-session flag and the dimensions.
     */
    private static boolean setStartSession = true;
    
    private static HashMap<TrackerName, Tracker> mTrackers                 = new HashMap<TrackerName, Tracker>();
    /**
     * One tracker per tracker ID. The first call for an ID fixes its sample rate, and rates passed
     * in later calls for that ID are ignored.
     */
    private static HashMap<String, Tracker> mCMlockTrackers       = new HashMap<String, Tracker>();
    // =====================Public Function  =====================
    public static void sendCMlockEvents(Context context, String trackerID, double SampleRate,String category, String action, String label, HashMap<Integer, String> CMlockdimension) {
        if(isEnable && !CloudUtils.isCTA()){
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            // The tracker is fetched or created on every call, even when the map is empty.
            Tracker Cm_lockTracker = getCMlockInstanceTracker(context, trackerID, SampleRate);
            builder.setCategory(category)
                   .setAction(action)
                   .setLabel(label);
            String  CMdimension = "";
            // CMlockdimension must not be null. Every pair is set on the hit and logged.
            for(Integer key :  CMlockdimension.keySet()){
                // Each map entry becomes a custom dimension at that index. It is also appended to
                // the log text, so the entry 3 → "x" adds "<3, x>".
                builder.setCustomDimension(key, CMlockdimension.get(key));
                CMdimension += "<" + key + ", " + CMlockdimension.get(key)+">";
            }
            Cm_lockTracker.send(builder.build());
            Log.d("Google Analytics", "Send CMlock Event trackerID: " + trackerID + " , " + category + " , " + action + " , " + label + " , " + CMdimension);
        }else {
            Log.d("Google Analytics", "Inspire is false");
        }

    }
    
    public static void sendEvents(Context context, String category, String action, String label, Long value){
        // value is attached only when it is non-null. The four-argument overload passes null, so
        // its hits have no value.
        if(isEnable && !CloudUtils.isCTA()){
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            Tracker instanceTracker = getInstanceTracker(context);
            // Use the Add Value build method.
            if(value != null)
               builder.setCategory(category)
                      .setAction(action)
                      .setLabel(label)
                      .setValue(value);
            else
                builder.setCategory(category)
                       .setAction(action)
                       .setLabel(label);
        
            instanceTracker.send(builder.build());
            Log.d("Google Analytics", "Send Event: " + category + " , " + action + " , " + label + (value != null ? ", "+value:""));
        }else {
            Log.d("Google Analytics", "Inspire is false");
        }
    }
    
    public static void sendEvents(Context context, String category, String action, String label) {
        sendEvents(context, category, action, label, null);
    }

    public static void sendView(Context context, String AppScreen) {
        if(isEnable && !CloudUtils.isCTA()){
            // A hit is sent only when the screen differs from Cur_Screen. A null AppScreen throws
            // here.
            if(!AppScreen.equals(Cur_Screen)){
                HitBuilders.ScreenViewBuilder sbuilder = new HitBuilders.ScreenViewBuilder();
                Tracker instanceTracker = getInstanceTracker(context);
                // The screen name is set on the shared tracker, so later hits from this tracker
                // carry it as well.
                instanceTracker.setScreenName(AppScreen);
                // Dimensions and the new-session marker go only on the first screen view. Clearing
                // the flag afterwards prevents every view from starting a session.
                if(setStartSession) {
                   setCustomDimension(sbuilder);
                   sbuilder.setNewSession();
                   setStartSession = false;
                }
                instanceTracker.send(sbuilder.build());
                Cur_Screen = AppScreen;
                Log.d("Google Analytics", "Send Screen: " + AppScreen);
            }
        } else {
            Log.d("Google Analytics", "Inspire is false");
        }
    }
    
    // =====================Private Function  =====================
    private static Tracker getInstanceTracker(Context context) {

        Tracker Asustracker;
        if(UserTracker) {
            //===for user Google Analytics===
            if (!mTrackers.containsKey(TrackerName.TRACKER_USER)){
                Log.w("Google Analytics", "sTracker_user==null");
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-1");// for user
                // setLocalDispatchPeriod changes the shared GoogleAnalytics instance, not this
                // tracker. Whichever tracker is created last sets the period for all of them; for
                // example, a later CMlock tracker replaces the 30-second debug period with 14400
                // seconds.
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(14400); // 4hrs
                // A rate of 5.0 means hits are sent from about one client in twenty.
                tracker.setSampleRate(5.0);
                tracker.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USER, tracker);
           }
            Asustracker = mTrackers.get(TrackerName.TRACKER_USER);
     }else{
            //===for user_debug===
            if (!mTrackers.containsKey(TrackerName.TRACKER_USERDEBUG)){
                Log.w("Google Analytics", "sTracker_userdebug==null");
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-2");// for userdebug
                GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30); // 30s
                // No sample rate is set here, unlike on user builds.
                tracker.enableAdvertisingIdCollection(true);
                mTrackers.put(TrackerName.TRACKER_USERDEBUG, tracker);
           }
            Asustracker = mTrackers.get(TrackerName.TRACKER_USERDEBUG);
    }
        
        return Asustracker;
    }
    
    private static Tracker getCMlockInstanceTracker(Context context, String trackerID, double SampleRate) {
        //===for user Google Analytics===
        if (!mCMlockTrackers.containsKey(trackerID)){
            Log.w("Google Analytics", "CMTracker_user==null");
            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(trackerID);
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(14400); // 4hrs
            tracker.setSampleRate(SampleRate);
            mCMlockTrackers.put(trackerID, tracker);
        }
        return mCMlockTrackers.get(trackerID);
}
    
    //=================================Activity Application=======================================================//
    public static void Create() {
        ActivityStackCount++;
        Log.i("Google Analytics","onCreate ActivityStackCount: "+ActivityStackCount);
    }
    
    public static void Destory() {
        ActivityStackCount--;
        Log.i("Google Analytics","onDestory ActivityStackCount: "+ActivityStackCount);
        // The check uses <= so that extra Destory calls still reset the state. The count is not
        // clamped, however, so after too many calls a later Create may leave it at zero or below.
        if(ActivityStackCount <= 0){
          // reset those static variable
          Cur_Screen = null;
          setStartSession = true;
        }
    }
    
    //=========================================CustomDimension==========================================//
    private static void setCustomDimension(HitBuilders.ScreenViewBuilder sbuilder) {
        // Indices 1 to 9 mix live Build fields with the properties cached at class load.
        sbuilder.setCustomDimension(1,Build.MODEL)
                .setCustomDimension(2, AsusTracker.APP_VERSION)
                .setCustomDimension(3, AsusTracker.ASUS_SKU)
                .setCustomDimension(4, AsusTracker.ASUS_VERSION)
                .setCustomDimension(5, Build.FINGERPRINT)
                .setCustomDimension(6, AsusTracker.BUILD_PRODUCT)
                .setCustomDimension(7, Build.TYPE)
                .setCustomDimension(8, Build.DEVICE)
                .setCustomDimension(9, AsusTracker.PRODUCT_NAME);
               
    }
    
    private static String getString(String property){
        // A property that is missing or unreadable is reported as "unknown", so dimensions are
        // never empty for that reason.
        return AsusSystemProperties.get(property, "unknown");
    }

}
