/*
 * Builds a three-button alert dialog: the positive button opens the system wireless settings
 * screen, the neutral one stores a true flag in the hosting activity's own preferences, and the
 * negative one only dismisses the dialog.
 */
package com.teltario.gallery.place.CNfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.teltario.gallery.R;

/**
 * Tells that the Places page needs a network, with a way to the network settings; "Don't show
 * again" sets the activity's preference network_do_not_show_again that LocationUtils reads.
 */
public class NetworkSettingFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.network_setting_message)
                .setPositiveButton(R.string.network_setting_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed by AlertDialog on the click, so the settings
                        // screen opens over the current activity.
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNeutralButton(R.string.network_setting_do_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getPreferences(0) is the activity's private file, named after its class,
                        // so the flag is seen only by code reading that activity's preferences;
                        // apply() writes asynchronously.
                        getActivity().getPreferences(0).edit().putBoolean("network_do_not_show_again", true).apply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
