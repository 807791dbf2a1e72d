/*
 * Builds a scrollable settings page with one switch that reads and writes the boolean preference
 * "key_nearby_source_switch" in the default SharedPreferences. The constructor inflates the
 * layout, sets the switch from the stored value, and then attaches a listener. On each toggle, the
 * listener commits the new value and sends two tracker events. Both events take their value from
 * AbstractEPhotoActivity.getNearbySourceSwitch, which is called after the commit.
 */
package com.teltario.gallery.settings.phonesettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;

import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;

/**
 * View for nearby source
 */
public class NearbySourceView extends ScrollView {
    
    private LayoutInflater mInflater;
    private Context mContext;
    private EPhotoApp mApp;

    /**
     * Constructor.
     *
     * @param context is the app's Context
     * @param app is EphotoApp
     */
    public NearbySourceView(Context context, EPhotoApp app) {
        super(context);
        mContext = context;
        mApp = app;
        
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added to this ScrollView, so it becomes
        // the view's single child.
        View mLinearLayout = mInflater.inflate(R.layout.preference_view_nearby, null, false);
        this.addView(mLinearLayout);
        
        // This lookup only works after addView, because findViewById searches this view's own
        // children.
        Switch switch1 = (Switch) findViewById(R.id.nearby_source_switch);
        // The stored state is applied before the listener is attached, so setting it does not
        // commit the value or send tracker events.
        switch1.setChecked(getNearbySourceSwitch());
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("NearbySourceView", "NearbySourceView onCheckedChanged, isChecked = " + isChecked);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("key_nearby_source_switch", isChecked);
                // commit writes synchronously, so the getNearbySourceSwitch calls below see the
                // value just stored.
                editor.commit();

                AsusGalleryTracker.sendActionSwitchChange(mContext, "Nearby Source",
                        AbstractEPhotoActivity.getNearbySourceSwitch(mContext));
                AsusGalleryTracker.sendActionSwitchClick(mContext, "Nearby Source",
                        AbstractEPhotoActivity.getNearbySourceSwitch(mContext));
            }
        });
    }
    
    /**
     * A missing preference reads as false, so the switch starts off until the user turns it on.
     */
    private boolean getNearbySourceSwitch() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getBoolean("key_nearby_source_switch", false);
    }
}
