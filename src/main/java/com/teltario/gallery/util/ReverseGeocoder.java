package com.teltario.gallery.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Turns a latitude and longitude into an address through the platform's Geocoder, keeping the
 * answers of this process. An address is stored in the location table as one string
 * (convertToString) and read back with convertToAddress.
 */
public class ReverseGeocoder {
    private static final String TAG = "ReverseGeocoder";
    private static final String SEPARATOR = "\u001f";
    public static final String KEY_GEOCODER_HOST = "key_geocoder_host";
    private static final HashMap<String, Address> sCache = new HashMap<String, Address>();

    private final Context mContext;
    private final Geocoder mGeocoder;

    public ReverseGeocoder(Context context) {
        mContext = context;
        mGeocoder = new Geocoder(context, Locale.getDefault());
    }

    private static String key(double latitude, double longitude) {
        // about a hundred metres: the photos of one place share an answer
        return String.format(Locale.US, "%.3f,%.3f,%s", latitude, longitude,
                Locale.getDefault().toLanguageTag());
    }

    /** The address of the place, or null when the geocoder gives none. */
    public Address lookupAddress(double latitude, double longitude, boolean useCache) {
        String key = key(latitude, longitude);
        if (useCache) {
            synchronized (sCache) {
                if (sCache.containsKey(key)) return sCache.get(key);
            }
        }
        Address address = null;
        try {
            List<Address> addresses = getFromLocation(latitude, longitude);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "no address for " + key, e);
            return null;
        }
        synchronized (sCache) {
            sCache.put(key, address);
        }
        return address;
    }

    /**
     * The device's geocoder, or the geocoding server that the setting key_geocoder_host (default
     * shared preferences, e.g. "http://127.0.0.1:8081") names: GET /reverse?lat=..&lng=.. answers
     * the address as lines "field=value", 404 for an unknown place.
     */
    private List<Address> getFromLocation(double latitude, double longitude) throws IOException {
        String host = android.preference.PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(KEY_GEOCODER_HOST, null);
        if (TextUtils.isEmpty(host)) {
            return mGeocoder.getFromLocation(latitude, longitude, 1);
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                String.format(Locale.US, "%s/reverse?lat=%f&lng=%f", host, latitude, longitude)).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            java.util.Properties fields = new java.util.Properties();
            fields.load(new java.io.InputStreamReader(connection.getInputStream(), "UTF-8"));
            String locale = fields.getProperty("locale");
            Address address = new Address(locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale));
            address.setCountryCode(fields.getProperty("countryCode"));
            address.setCountryName(fields.getProperty("countryName"));
            address.setAdminArea(fields.getProperty("adminArea"));
            address.setSubAdminArea(fields.getProperty("subAdminArea"));
            address.setLocality(fields.getProperty("locality"));
            address.setFeatureName(fields.getProperty("featureName"));
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return java.util.Collections.singletonList(address);
        } finally {
            connection.disconnect();
        }
    }

    /** The name the place groups go by: the locality, else the area, else the country. */
    public String computeAddress(double latitude, double longitude) {
        Address address = lookupAddress(latitude, longitude, true);
        if (address == null) return null;
        String name = address.getLocality();
        if (TextUtils.isEmpty(name)) name = address.getSubAdminArea();
        if (TextUtils.isEmpty(name)) name = address.getAdminArea();
        if (TextUtils.isEmpty(name)) name = address.getCountryName();
        return name;
    }

    /** The group name as the versions before the stored address made it: the area name. */
    public String computeAddressForOldVersion(double latitude, double longitude) {
        Address address = lookupAddress(latitude, longitude, true);
        if (address == null) return null;
        return TextUtils.isEmpty(address.getAdminArea()) ? address.getCountryName()
                : address.getAdminArea();
    }

    /** The address as the location table stores it. */
    public static String convertToString(Address address) {
        if (address == null) return null;
        String[] fields = {address.getLocale().toLanguageTag(), address.getCountryCode(),
                address.getCountryName(), address.getAdminArea(), address.getSubAdminArea(),
                address.getLocality(), address.getFeatureName()};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(SEPARATOR);
            sb.append(fields[i] == null ? "" : fields[i]);
        }
        return sb.toString();
    }

    /** The stored address; null when the string holds none (rows of older versions). */
    public static Address convertToAddress(String data) {
        if (TextUtils.isEmpty(data)) return null;
        String[] fields = data.split(SEPARATOR, -1);
        if (fields.length < 7) return null;
        Address address = new Address(Locale.forLanguageTag(fields[0]));
        address.setCountryCode(emptyToNull(fields[1]));
        address.setCountryName(emptyToNull(fields[2]));
        address.setAdminArea(emptyToNull(fields[3]));
        address.setSubAdminArea(emptyToNull(fields[4]));
        address.setLocality(emptyToNull(fields[5]));
        address.setFeatureName(emptyToNull(fields[6]));
        return address;
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }
}
