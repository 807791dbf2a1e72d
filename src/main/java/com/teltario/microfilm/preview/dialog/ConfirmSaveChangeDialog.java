/*
 * Builds, without showing, a yes/no dialog asking whether to save changes, and sends each answer
 * to one Callback method: yes to onPositiveClicked, no to onNegativeClicked. The caller must call
 * show() on the returned dialog, and themeResId picks its look.
 */
package com.teltario.microfilm.preview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StyleRes;

import com.teltario.gallery.R;

public class ConfirmSaveChangeDialog {
    public interface Callback {
        void onPositiveClicked();

        void onNegativeClicked();
    }

    public static AlertDialog create(Context context, @StyleRes int themeResId, final Callback c) {
        AlertDialog dialog = new AlertDialog.Builder(context, themeResId)
                .setTitle(R.string.photoeditor_dialog_title_save)
                .setMessage(R.string.save_changes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both listeners skip a null callback, so with none given either answer
                        // simply closes the dialog.
                        if (c != null) {
                            c.onPositiveClicked();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (c != null) {
                            c.onNegativeClicked();
                        }
                    }
                })
                .create();
        return dialog;
    }
}
