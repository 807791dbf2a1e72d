package com.teltario.gallery.ui;

import android.app.AlertDialog;

/**
 * The permission dialogs that a screen opens for the Places page (LocationUtils.showLocationMapView):
 * the screen is told of each new dialog so that it can dismiss it with itself.
 */
public class PermissionDialog {

    public interface NewDialogListener {
        void onNewDialog(AlertDialog dialog);
    }
}
