/*
 * Preference with a switch widget whose checked state and listener are kept in fields and pushed
 * onto the Switch each time the row view is bound, so values set before the view exists are
 * applied later. setChecked updates the stored state and, when a switch is already bound, the
 * widget too.
 */
package com.teltario.gallery.settings.phonesettings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.teltario.commonres.R;
import com.teltario.gallery.cloud.CloudUtils;

public class SwitchWithDividerPreference extends Preference {
    private static final String TAG = "SwitchWithDividerPreference";
    private boolean mIsChecked = false;
    private CompoundButton.OnCheckedChangeListener mChangeListener;
    private Switch mSwitch;
    private Context mContext;

    public SwitchWithDividerPreference(Context context) {
        super(context, null);
    }

    public SwitchWithDividerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The switch layout is only set when CloudUtils.isCNSku() returns false. Otherwise
        // onBindView finds no switch under that id unless the attributes supply a widget
        // containing one.
        if (!CloudUtils.isCNSku()) {
            setWidgetLayoutResource(R.layout.asusres_preference_widget_switch_with_divider);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        mSwitch = (Switch) view.findViewById(R.id.asus_switch_widget);
        if (mSwitch != null) {
            mSwitch.setChecked(mIsChecked);
            mSwitch.setOnCheckedChangeListener(mChangeListener);
        }
    }

    /**
     * Only stores the values; they reach the switch on the next bind, so call this before the row
     * is shown or have it rebound.
     */
    public void setInitData(CompoundButton.OnCheckedChangeListener l, boolean isChecked) {
        mIsChecked = isChecked;
        mChangeListener = l;
    }

    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        if (mSwitch != null) {
            mSwitch.setChecked(isChecked);
        }
    }
}
