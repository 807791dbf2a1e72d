/*
 * Reads and watches a system setting whose key is looked up by reflection from a static field of
 * Settings.System, because that field may not exist on every build. get resolves the key and
 * returns "" when it cannot be read. The other methods use that key to read the setting as a
 * boolean, or to register and unregister a ContentObserver on its URI. Every method catches all
 * exceptions, so on failure callers get false or nothing happens.
 */
package com.teltario.gallery.GoogleAnalytics;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

public class AnalyticsSettings {
    
    public static boolean getEnableAsusAnalytics(Context context){        
        int result = 0;
        try {
            // Only a stored value of 1 counts as enabled. A missing setting reads as the default
            // 0, and any exception also ends as false.
            result = Settings.System.getInt(context.getContentResolver(), AnalyticsSettings.get("ASUS_ANALYTICS"), 0);
            if (result == 1) {
                // 1 means Open the anonymous information sent
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    public static void registerContentObserver(Context context,ContentObserver observer){
        try{
            // An empty key means the field could not be resolved, so only a warning is logged and
            // no observer is registered.
            if(AnalyticsSettings.get("ASUS_ANALYTICS").equals(""))
                Log.w("Google Analytics","NoregisterContentObserver");
            else
                context.getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(AnalyticsSettings.get("ASUS_ANALYTICS")), false, observer);
        }catch(Exception e){
            
        }
    }
    
    public static void unregisterContentObserver(Context context,ContentObserver observer){
        try{
            // Same empty-key check as registration. Otherwise the observer is removed, whatever
            // URI it was registered on.
            if(AnalyticsSettings.get("ASUS_ANALYTICS").equals(""))
                Log.w("Google Analytics","NOunregisterContentObserver");
            else
                context.getContentResolver().unregisterContentObserver(observer);
        }catch(Exception e){
            
        }
    }
    
    public static String get(String name) {
        try {
            // setAccessible lets a non-public field be read too. A null field value, or any
            // failure such as a missing class, a missing field or a non-String value, returns "".
            Class settingsSystemClass = Class.forName("android.provider.Settings$System");
            Field f = settingsSystemClass.getDeclaredField(name);
            f.setAccessible(true);
            String value = (String) f.get(null);
            return (value!=null?value:"");
        } catch(Exception e) {
            // java.lang.ClassNotFoundException: android.provider.Settings$System
            // java.lang.NoSuchFieldException: ASUS_ANALYTICS
        }
        return "";
    }
}
