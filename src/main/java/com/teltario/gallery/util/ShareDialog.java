/*
 * Builds a chooser dialog that lists the activities able to receive a send of the given MIME type
 * and Uris, ordered by how often each was picked before, and launches the chosen one. The
 * constructor queries the package manager and sorts by the per-class pick counts kept in a private
 * preferences file. It may then lift one hard-coded package to the top, and it hands the same list
 * to a ShareListAdapter so a clicked index maps straight back to a ShareItem. The same preferences
 * hold a timestamp and an "already-show" flag that suppress a second dialog built within one
 * second while one is up; show() then returns null, and dismissal clears the flag.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog extends AlertDialog.Builder {
    private Activity mActivity;
    private SharedPreferences mSharePrefs;
    /**
     * False when the constructor bailed out as a repeat, in which case show() displays nothing.
     */
    private boolean canShow;
    private ArrayList<ShareItem> mShareItemList;
    /**
     * Number of counted shows during which the hard-coded package is forced to the top; compared
     * against the stored show-count.
     */
    private final int OMLET_ON_TOP_TIMES = 3;

    public ShareDialog(Activity activity, String type, final ArrayList<Uri> uris) {
        super(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mActivity = activity;
        mSharePrefs = activity.getSharedPreferences("share-dialog-shareprefs", Context.MODE_PRIVATE);
        // Debounce: a dialog built less than 1000 ms after the last recorded one, while the flag
        // still says one is up, is marked unshowable and no list or adapter is set up. Example:
        // last stamp at t=5000 ms, flag true, now t=5600 gives 600 < 1000, so canShow is false.
        synchronized (mSharePrefs) {
            long time = mSharePrefs.getLong("time-stamp", 0);
            boolean show = mSharePrefs.getBoolean("already-show", false);
             if (System.currentTimeMillis()-time < 1000 && show) {
                 canShow = false;
                 return;
             }
             else {
                 mSharePrefs.edit().putLong("time-stamp", System.currentTimeMillis()).commit();
                 mSharePrefs.edit().putBoolean("already-show", true).commit();
             }
        }
        canShow = true;
        
        setTitle(2131231445);
        
        initialShareList(type, uris);
        
        // Orders by stored pick count, highest first, before the forced-top step so that step's
        // move is not undone by the sort.
        Collections.sort(mShareItemList, ShareItem.Comparators.ACCMULATE);
        
        setOmletTop();

        // The adapter shares this list instance, so the click index which refers to the same
        // ShareItem drawn at that row.
        ShareListAdapter shareListAdapter = new ShareListAdapter(mActivity, mShareItemList);

        setAdapter(
                shareListAdapter,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String pkgName = mShareItemList.get(which).pkgName;
                        String clsName = mShareItemList.get(which).clsName;
                        // Each pick bumps a counter keyed by the activity class name, capped at
                        // Integer.MAX_VALUE so it never wraps; the next dialog's sort uses it.
                        int accmulate = mSharePrefs.getInt(clsName, 0);
                        if (accmulate < Integer.MAX_VALUE)
                            accmulate++;

                        mSharePrefs.edit().putInt(clsName, accmulate).commit();

                        final Intent intent = new Intent();
                        // With more than one Uri the whole list goes out with
                        // ACTION_SEND_MULTIPLE; otherwise only the first Uri is sent, and only
                        // this single-item path records ShareHistory.
                        if (uris.size() > 1) {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        } else {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            // Set ShareHistory
                            ShareHistory shareHistory = new ShareHistory(mActivity);
                            shareHistory.setShareHistory(pkgName, clsName, type);
                        }
                        intent.setType(type);
                        // Targets the exact chosen activity instead of letting the system resolve
                        // the action again.
                        ComponentName componentName = new ComponentName(
                                mShareItemList.get(which).pkgName, mShareItemList.get(which).clsName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setComponent(componentName);
                  	
                        // The launch is posted to a handler on the current thread's looper, so it
                        // runs after this click callback returns rather than inside it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.startActivity(intent);
                            }
                        });
                    }
                });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Clearing the flag lets the next construction pass the debounce check no matter
                // how little time has passed.
                mShareItemList.clear();
                mShareItemList = null;
                mSharePrefs.edit().putBoolean("already-show", false).commit();
            }
        });
    }
    @Override
    public AlertDialog show() {
        AlertDialog dialog = null;
        // A debounced builder yields null instead of a dialog, so callers have to handle null.
        if (!canShow)
            return dialog;
        else {
            // Counts shows, capped like the pick counters; setOmletTop reads this during
            // construction, before it is incremented here, so the shows with stored counts 0, 1
            // and 2, the first three, get the forced order.
            int showCount = mSharePrefs.getInt("show-count", 0);
            if (showCount < Integer.MAX_VALUE)
                showCount++;
            mSharePrefs.edit().putInt("show-count", showCount).commit();
            dialog = super.show();
        }
        return dialog;
    }
    private void initialShareList(String type, ArrayList<Uri> uris) {
        mShareItemList = new ArrayList<ShareItem>();
        final PackageManager packageManager = mActivity.getPackageManager();
        Intent intent = new Intent();
        intent.setType(type);
        // Uses the same action choice as the click handler, so the listed activities match the
        // intent that will actually be sent.
        if (uris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    	} else {
            intent.setAction(Intent.ACTION_SEND);
    	}
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : list) {
            Drawable iconDrawable2 = info.loadIcon(packageManager);
            String appName = info.loadLabel(packageManager).toString();
            // Stored pick count for this class, 0 if it was never picked.
            int accmulate = mSharePrefs.getInt(info.activityInfo.name, 0);
            mShareItemList.add(new ShareItem(appName, iconDrawable2, info.activityInfo.name,
                    info.activityInfo.packageName, accmulate));
    	}
    }
    // Moves Omlet to the top of the list for the first few times the dialog is shown
    private void setOmletTop() {
        int showCount = mSharePrefs.getInt("show-count", 0);
        // Applies only while fewer than OMLET_ON_TOP_TIMES shows have been counted; the first item
        // whose package matches ignoring case moves to index 0, and the loop breaks right after
        // the removal so iteration does not continue over the changed list.
        if (showCount < OMLET_ON_TOP_TIMES) {
            String omletPkgName = "mobisocial.omlet";
            for (ShareItem shareItem : mShareItemList) {
                if (shareItem.pkgName.equalsIgnoreCase(omletPkgName)) {
            mShareItemList.remove(shareItem);
            mShareItemList.add(0, shareItem);
            break;
                }
            }
        }
    }
}
