/*
 * Builds, without showing, a two-button dialog that asks before leaving: its title and confirm
 * button both use the exit string and its message is the caller's string resource. The confirm
 * button reports through Callback.onExitClicked; the cancel button has no listener and only closes
 * the dialog.
 */
package com.teltario.microfilm.preview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import com.teltario.gallery.R;

public class ConfirmDiscardDialogCreator {
    public interface Callback {
        void onExitClicked();
    }

    public static AlertDialog create(Context context, @StringRes int msgId, @StyleRes int themeResId, final Callback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context, themeResId)
                .setTitle(R.string.exit)
                .setMessage(msgId)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null callback is allowed; the confirm button then just closes the
                        // dialog.
                        if (callback != null) {
                            callback.onExitClicked();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }
}
