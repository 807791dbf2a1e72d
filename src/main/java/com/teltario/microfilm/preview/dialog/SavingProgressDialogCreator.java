/*
 * Builds, without showing, a horizontal progress dialog for a save in progress whose only way out
 * is its Cancel button, which reports through Callback.onCancelClicked. The caller moves the bar
 * with setProgress as the save goes on and dismisses the dialog when it ends.
 */
package com.teltario.microfilm.preview.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StyleRes;

import com.teltario.gallery.R;

public class SavingProgressDialogCreator {
    public interface Callback {
        void onCancelClicked();
    }

    public static ProgressDialog create(Context context, @StyleRes int themeResId, final Callback c) {
        ProgressDialog dialog = new ProgressDialog(context, themeResId);
        dialog.setMessage(context.getString(R.string.vid_edit_dialog_saving_progress_title));
        // Neither Back nor, with the outside-touch setting below, a tap outside the dialog closes
        // it, so only Cancel can stop the save.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (c != null) {
                            c.onCancelClicked();
                        }
                    }
                });
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null format hides the current/maximum numbers under the bar.
        dialog.setProgressNumberFormat(null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgress(0);

        return dialog;
    }
}
