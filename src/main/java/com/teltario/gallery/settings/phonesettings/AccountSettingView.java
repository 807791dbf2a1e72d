/*
 * Shows a settings panel listing every cloud account the system is logged in to, with a read-only
 * sync checkbox per row and a footer row for adding an account. resume() registers SNS and CFS
 * status callbacks, and each one rebuilds the list from the app's cloud data. Tapping a row checks
 * the network (and CTA permission for rows not yet syncable), binds the cloud service, and only
 * when that service reports data toggles sync, logging in or fetching a token first where needed.
 * Finished changes post message 1 to mHandler, which closes the progress dialog and forwards
 * message 1 to the activity's handler. The pending-action state (mAccInfo, mShowAddAccountDialog,
 * mIsGettingToken) is shared between the click paths and the 3-second retry in message 2.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.CloudDataFactory.CloudDataBase;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.LoginListener;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;
import com.teltario.gallery.cloud.WaitDataCallback;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.cta.CtaChecker;
import com.teltario.gallery.settings.SettingAccountInfo;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Built from the hosting Activity, which supplies dialogs, permission checks and the application
 * object, and from that activity's Handler, which gets an empty message 1 after each sync or login
 * change.
 */
public class AccountSettingView extends LinearLayout {
    private static final String TAG = AccountSettingView.class.getSimpleName();

    /**
     * Holds the activity itself rather than the application context given to super, so dialogs
     * built from it attach to the activity's window.
     */
    private Context mContext;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Read once in the constructor from the app's cloud data factory; the list builder, the footer
     * check and the add dialog all iterate it and skip home-box entries.
     */
    private ArrayList<CloudDataBase> mCloudData;
    private Handler mActivityHandler;
    /**
     * Selects what the message-2 retry replays: true once the add footer's runnable starts,
     * cleared by a row click and when the retry uses it.
     */
    private boolean mShowAddAccountDialog = false;

    // view
    private SettingAccountAdapter mSystemLoginAdapter;
    /**
     * Footer row of the account list; its visibility and click listener are reset by
     * refreshAddCloudView on every resume.
     */
    private LinearLayout mAddCloud;
    private ListView mAccountListView;
    /**
     * Visible only while the adapter has no rows.
     */
    private TextView mAddDescription;
    private AlertDialog mContactsPermissionDialog;
    /**
     * Created once and reused by every showProgressDialog call.
     */
    private ProgressDialog mProgressDialog;

    // account
    private SettingAccountInfo mAccInfo = null;
    /**
     * True while a token request is pending: it blocks a second request and stops message 2 from
     * dismissing the progress dialog; either TokenListener callback clears it.
     */
    private boolean mIsGettingToken = false;

    /**
     * Kept so a second footer tap does not open another add dialog while one is showing.
     */
    private AlertDialog mShowAddCloudDialog;

    /**
     * The no-argument Handler uses the Looper of the thread that builds this view, so timer and
     * token callbacks that post here have their dialog work run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 1 is posted after each finished change: a sync flag written, a token
            // callback, or a login.
            case 1:
                // Dismiss the progress dialog and notify the activity
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Forwarded even when no progress dialog was showing.
                mActivityHandler.sendEmptyMessage(1);
                break;
            // Message 2 comes from the timer in showProgressDialog, 3 seconds after the dialog
            // opened. It acts only if that dialog is still showing and no token request is
            // pending. It then either reopens the
            // network prompt or retries the pending action: the add-account dialog if
            // mShowAddAccountDialog is set, else doCheck on the last clicked row.
            case 2:
                // after the network is still not well after 3 seconds,
                // still make the dialog disappear
                if (mProgressDialog != null && mProgressDialog.isShowing() && !mIsGettingToken) {
                    mProgressDialog.dismiss();

                    if (!isNetworkConnected(mContext)) {
                        showNetworkSettingDialog();
                    } else {
                        if (mShowAddAccountDialog) {
                            // Cleared before reopening so later retries fall back to doCheck;
                            // doCheck ignores a null mAccInfo, so a retry before any row click
                            // does nothing there.
                            mShowAddAccountDialog = false;
                            showAddAccountDialog();
                        } else {
                            doCheck(mAccInfo);
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Row taps: stores the row, then runs the network check directly or through the CTA permission
     * gate.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter hands out clones, so mAccInfo is the row as it was at the last list
            // refresh, not live state.
            mAccInfo = (SettingAccountInfo) parent.getAdapter().getItem(position);
            // A null item is logged and ignored.
            if (mAccInfo == null) {
                Log.e(TAG, "Null Pointer Exception: OnItemClickListener, position=" + position);
                return ;
            }
            // A row click replaces any pending add-account retry.
            mShowAddAccountDialog = false;
            Runnable open = new Runnable() {
                @Override
                public void run() {
                    if (isNetworkConnected(mContext)) {
                        doCheck(mAccInfo);
                    } else {
                        showNetworkSettingDialog();
                    }
                }
            };
            // check network permission.
            if (mAccInfo.getSyncable()) {
                // Rows already marked syncable skip the CTA permission gate; the others run the
                // same Runnable only through CtaChecker.runWithPermission.
                open.run();
            } else {
                CtaChecker.runWithPermission(mActivity, open);
            }
        }
    };

    /**
     * Shared by the row path for clouds that are not logged in and by the add-account dialog.
     */
    private LoginListener loginListener = new LoginListener() {

        @Override
        public void onLogin() {
            Log.d(TAG, "onLogin");
            // The login status is read again and the clouds' lists refreshed.
            ((EPhotoAppImpl) getEPhotoApplication()).invalidLoginStatus();
            ((EPhotoAppImpl) getEPhotoApplication()).refreshSNSData();
            ((EPhotoAppImpl) getEPhotoApplication()).refreshCFSData();
            // A zero delay queues message 1 on the handler rather than handling it inside this
            // callback.
            mHandler.sendEmptyMessageDelayed(1, 0);
        }
    };

    /**
     * Counts only an active network in state CONNECTED; no active network or one still connecting
     * gives false.
     */
    private boolean isNetworkConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
    }

    public AccountSettingView(Activity act, Handler mainHandler) {
        // The LinearLayout gets the application context while mContext keeps the activity for
        // dialogs and intents.
        super(act.getApplicationContext());
        mActivity = act;
        mContext = act;
        mActivityHandler = mainHandler;
        mCloudData = ((EPhotoAppImpl) mContext.getApplicationContext()).getCloudDataFactory().getCloudData();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then attached with addView, so its layout params come from
        // this LinearLayout.
        final View settingItem = mInflater.inflate(R.layout.setting_account_item, null, false);
        mAccountListView = (ListView) settingItem.findViewById(R.id.setting_account_item_list);
        mAddDescription = (TextView) settingItem.findViewById(R.id.setting_item_add_account_description);
        mProgressDialog = new ProgressDialog(mContext, R.style.TranslucentProgressDialog);
        mAddCloud = (LinearLayout) mInflater.inflate(R.layout.setting_add_view, null, false);
        addView(settingItem);
        // The add-cloud layout is the list's footer, so it sits after the last account row.
        mAccountListView.addFooterView(mAddCloud);
        mAccountListView.setOnItemClickListener(mOnItemClickListener);
        ArrayList<SettingAccountInfo> list = new ArrayList<SettingAccountInfo>();
        // Starts empty; rows appear only when an SNS or CFS status callback calls refreshListView.
        mSystemLoginAdapter = new SettingAccountAdapter(mContext, list);
        mAccountListView.setAdapter(mSystemLoginAdapter);

        // Registers the status callbacks right away so the list fills as soon as a service
        // reports.
        resume();
    }

    /**
     * Called by the constructor and public for the host. It re-evaluates the footer and registers
     * a refresh callback only for the SNS or CFS services that CloudUtils reports available; with
     * neither available the list stays empty.
     */
    public void resume() {
        refreshAddCloudView();

        if (CloudUtils.isSNSAvailable(mContext)){
            ((EPhotoAppImpl) getEPhotoApplication()).setSNSStatusCallback(new WaitDataCallback(false) {

                @Override
                public void onDataGot() {
                    refreshListView();
                }
            });
        }
        if (CloudUtils.isCFSAvailable(mContext)){
            ((EPhotoAppImpl) getEPhotoApplication()).setCFSStatusCallback(new WaitDataCallback(false) {

                @Override
                public void onDataGot() {
                    refreshListView();
                }
            });
        }
    }

    /**
     * Keeps its own cloned copies of the rows, so changes made elsewhere to SettingAccountInfo
     * objects do not show until the next swapList.
     */
    private class SettingAccountAdapter extends BaseAdapter {

        private ArrayList<SettingAccountInfo> mList;
        private LayoutInflater mInflater;
        private Context mContext;

        public SettingAccountAdapter(Context c, ArrayList<SettingAccountInfo> data) {
            this.mContext = c;
            this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            swapList(data);
        }

        /**
         * Builds a fresh list of clones; an entry whose clone throws is logged and dropped, so the
         * count can be lower than the input. Callers must call notifyDataSetChanged afterwards, as
         * refreshListView does.
         */
        public void swapList(ArrayList<SettingAccountInfo> data) {
            mList = new ArrayList<SettingAccountInfo>();
            for (SettingAccountInfo info : data) {
                try {
                    mList.add((SettingAccountInfo)info.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView itemView;
            SettingAccountInfo info = mList.get(position);

            // Set views to the itemView
            if (convertView != null) {
                itemView = (ItemView) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.setting_account_list_item, parent, false);
                itemView = new ItemView();

                itemView.ItemImage = (ImageView) convertView.findViewById(R.id.setting_account_icon);
                itemView.ItemName = (TextView) convertView.findViewById(R.id.setting_account_cloud_name);
                itemView.UserName = (TextView) convertView.findViewById(R.id.setting_account_user_name);
                itemView.ItemSync = (CheckBox) convertView.findViewById(R.id.setting_account_sync_check);

                // The checkbox cannot be clicked, so taps reach the row's onItemClick and the box
                // only mirrors getSyncable.
                itemView.ItemSync.setClickable(false);
                convertView.setTag(itemView);
            }

            itemView.ItemImage.setImageResource(info.getCloudIconResource());
            String cloudName = info.getCloudName();
            itemView.ItemName.setText(cloudName);
            itemView.UserName.setText(info.getUserName());
            itemView.ItemSync.setChecked(info.getSyncable());
            Log.d(TAG, "getView cloudName: " + cloudName + ", "+info.getUserName()+", "+info.getSyncable());

            return convertView;
        }

        private class ItemView {
            ImageView ItemImage;
            TextView ItemName;
            TextView UserName;
            CheckBox ItemSync;
        }
    }

    /**
     * verify_message is a string resource with one format argument, filled with the app name.
     * Nothing happens while a previous dialog is showing; the dialog cannot be cancelled by back,
     * and OK opens this app's details page in system settings.
     */
    public void showContactsPermissionDialog(int verify_message) {
        if (mContactsPermissionDialog == null || !mContactsPermissionDialog.isShowing()) {
            AlertDialog.Builder permissionDialog = new AlertDialog.Builder(mContext);
            permissionDialog.setTitle(mContext.getString(R.string.no_permission));
            final String msg_app_name = mContext.getResources().getString(R.string.app_name);
            permissionDialog.setMessage(mContext.getString(verify_message, msg_app_name));
            permissionDialog.setCancelable(false);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    callSettingPage();
                    dialog.dismiss();
                }
            };
            permissionDialog.setPositiveButton(R.string.ok, listener);
            permissionDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            mContactsPermissionDialog = permissionDialog.create();
            mContactsPermissionDialog.show();
        }
    }

    private void callSettingPage() {
        String packageName = mContext.getPackageName();
        // Gives a URI such as "package:" followed by this app's package name, which the
        // app-details settings screen expects.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        mContext.startActivity(intent);
    }

    /**
     * The Add Account Button.
     */
    private void refreshAddCloudView() {
        // The footer is shown and given a fresh click listener only when checkCloudAccount passes;
        // otherwise it is removed from layout with GONE.
        if (checkCloudAccount()) {
            mAddCloud.setVisibility(View.VISIBLE);
            mAddCloud.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The contacts permission is checked before the CTA network gate and network
                    // state.
                    if(!EPhotoUtils.hasContactsPermission(mContext)) {
                        showContactsPermissionDialog(R.string.verify_login_msg);
                    } else {
                        // check network permission
                        CtaChecker.runWithPermission(mActivity, new Runnable() {
                            @Override
                            public void run() {
                                // Set before the network check so that, when offline, the
                                // message-2 retry after the network dialog reopens the add dialog
                                // instead of running doCheck.
                                mShowAddAccountDialog = true;
                                if (isNetworkConnected(mContext)) {
                                    showAddAccountDialog();
                                } else {
                                    showNetworkSettingDialog();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            mAddCloud.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the result of a token request. Both outcomes store the sync flag for the account,
     * clear mIsGettingToken and post message 1, so the progress dialog always closes through the
     * handler.
     */
    private class TokenListener implements CFSFunctionProxy.GetTokenListener {

        private String mTitle;
        private String mAccount;
        /**
         * Shadows the outer mContext; the activity passed in is what setSyncable receives here.
         */
        private Context mContext;

        public TokenListener(String title, String account, Context context) {
            mTitle = title;
            mAccount = account;
            mContext = context;
        }

        @Override
        public void onGot() {
            Log.d(TAG, "onGot");
            LogFunction.setSyncable(mTitle, mContext, mAccount, true);
            mIsGettingToken = false;
            mHandler.sendEmptyMessageDelayed(1, 0);
        }

        @Override
        public void onUserCancel() {
            Log.d(TAG, "onUserCancel");
            LogFunction.setSyncable(mTitle, mContext, mAccount, false);
            mIsGettingToken = false;
            mHandler.sendEmptyMessageDelayed(1, 0);
        }
    }

    /**
     * Gives one row per non-home-box cloud that is system-logged-in. A multi-account cloud gives
     * one row per account name, others only the first. Example: names [a, b, c] give rows a, b, c
     * with multi-account support, else just a; no names gives one row with a null user name.
     */
    private ArrayList<SettingAccountInfo> createLoginList() {

        ArrayList<SettingAccountInfo> list = new ArrayList<SettingAccountInfo>();
        SettingAccountInfo info;
        String title;
        int resId;
        String cloudName;
        String userName = null;
        String[] systemAccName;
        int accNum = 0;
        boolean syncable;

        for (CloudDataBase cd : mCloudData) {
            if (cd.isHomeBoxCloud()) {
                continue;
            }

            resId = cd.getAccountIconId();
            title = cd.getSourceString();
            cloudName = mContext.getString(cd.getStringResId());

            // Load the login list.
            if (LogFunction.isSystemLogined(title, mContext)) {
                // Reset for each cloud so a previous cloud's name and count do not carry over.
                userName = null;
                accNum = 0;
                systemAccName = LogFunction.getSystemAccountName(title, mContext);
                if (systemAccName != null && systemAccName.length > 0) {
                    accNum = systemAccName.length;
                    userName = systemAccName[0];
                }
                // The sync flag is read per account name, so each row of a multi-account cloud has
                // its own checkbox state.
                syncable = LogFunction.isSyncable(title, mContext, userName);
                Log.i(TAG, "createList SystemLogined: " + title + ", " + cloudName + ", " + userName +
                    ", syncable=" + syncable);
                info = new SettingAccountInfo(title, resId, cloudName, userName, syncable);
                list.add(info);

                // Gmail: may have multi-account
                if (cd.supportMultiAccount()) {
                    // Starts at 1 because the first name was added above.
                    for (int i = 1; i < accNum; i++) {
                        userName = systemAccName[i];
                        syncable = LogFunction.isSyncable(title, mContext, userName);
                        Log.i(TAG, "createList SystemLogined: " + title + ", " + userName +
                            ", syncable=" + syncable);

                        info = new SettingAccountInfo(title, resId, cloudName, userName, syncable);
                        list.add(info);
                    }
                }
            }
        }
        return list;
    }

    private void refreshListView() {
        // Skips the rebuild only when neither SNS nor CFS is ready; if one is ready, the list is
        // rebuilt in full from every cloud.
        if (!((EPhotoAppImpl) getEPhotoApplication()).isSNSReady() && !((EPhotoAppImpl) getEPhotoApplication()).isCFSReady()) {
            Log.d(TAG, "Do not refresh view because SNS and CFS are not bound.");
            return ;
        }
        mSystemLoginAdapter.swapList(createLoginList());
        mSystemLoginAdapter.notifyDataSetChanged();

        // The description text replaces the list when no account rows exist.
        if (mSystemLoginAdapter.getCount() > 0) {
            mAddDescription.setVisibility(View.GONE);
        } else {
            mAddDescription.setVisibility(View.VISIBLE);
        }
    }

        /**
         * Binds the cloud service, then registers a one-time callback on the SNS or CFS service
         * according to the row's source; setSyncable runs when that callback fires, not here. A
         * source that is neither only gets the bind, and a null row does nothing.
         */
        private void doCheck(SettingAccountInfo accInfo) {
            if (accInfo != null) {
                final String title = accInfo.getCloudTitle();
                ((EPhotoAppImpl)mActivity.getApplication()).bindCloudService(true, mActivity);
                // After binding the cloud service, update the setting.
                if (SNSFunctionProxy.isSNSSource(CloudUtils
                        .getSourceByTitle(title))) {
                    ((EPhotoAppImpl)mActivity.getApplication()).setSNSServiceCallback(new WaitDataCallback(
                            false) {

                        @Override
                        public void onDataGot() {
                            setSyncable(accInfo);
                        }
                    });
                } else if (CFSFunctionProxy.isCFSSource(CloudUtils
                        .getSourceByTitle(title))) {
                    ((EPhotoAppImpl)mActivity.getApplication()).setCFSServiceCallback(new WaitDataCallback(
                            false) {
                        @Override
                        public void onDataGot() {
                            setSyncable(accInfo);
                        }
                    });
                }
            }
        }

        private void setSyncable(SettingAccountInfo accInfo) {
            // Acts on the row's snapshot flag: true turns sync off, false tries to turn it on.
            boolean syncable = accInfo.getSyncable();

            // toggle enable/disable-upload
            if (syncable) {
                String title = accInfo.getCloudTitle();
                String account = accInfo.getUserName();

                // Turning sync off needs no login or token; message 1 follows at once.
                LogFunction.setSyncable(title, mContext, account, false);
                mHandler.sendEmptyMessageDelayed(1, 0);

            } else {// disable -> enable
                String title = accInfo.getCloudTitle();
                String account = accInfo.getUserName();

                // Enabling depends on whether this exact account is logged in to the cloud.
                boolean isLogin = LogFunction.isLogined(title, account, mContext);
                Log.e(TAG, "title=" + title + ",account=" + account + ",isLogin=" + isLogin);
                if (isLogin) {

                    // The STR_GOOGLEDRIVE cloud needs a token from WebServiceStub before sync is
                    // stored; the flag is written by TokenListener, not here.
                    if (title.equals(CloudUtils.STR_GOOGLEDRIVE)) {
                        // While a token request is pending, further taps on such a row do nothing.
                        if (!mIsGettingToken) {
                            // The dialog opens before the flag is set, but the flag is true by the
                            // time the 3-second timer fires, so message 2 leaves the dialog up
                            // until TokenListener's message 1 closes it.
                            showProgressDialog();
                            mIsGettingToken = true;
                            WebServiceStub.setGoogleAccount(mActivity, account,
                                    new TokenListener(title, account, mActivity));
                        }
                    } else {
                        LogFunction.setSyncable(title, mContext, account, true);
                        mHandler.sendEmptyMessageDelayed(1, 0);
                    }

                } else {
                    // Logs in without writing the sync flag; loginListener refreshes status and
                    // posts message 1, so the user taps again to enable sync.
                    LogFunction.login(title, mActivity, account,loginListener);
                }
            }
        }

        /**
         * Offered when no connected network is found. The positive button opens the progress
         * dialog, whose timer reruns the pending action after 3 seconds if a network is up by
         * then; cancel just closes. Touches outside do not dismiss it.
         */
        private void showNetworkSettingDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.str_no_available_network);
            builder.setMessage(mContext.getString(R.string.str_setting_network));
            builder.setPositiveButton(R.string.str_go_to_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog mDialog = builder.create();
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        private void showProgressDialog() {
                // Each call schedules a new timer, even if the dialog was already showing.
                mProgressDialog.setMessage(mContext.getString(R.string.str_wi_fi_connect_wait));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();

                // A new Timer, and so a new background thread, per call; its task only posts
                // message 2, leaving the dialog work to the handler's thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(2);
                        // Cancelling inside the one-shot task ends the Timer's thread once message
                        // 2 is sent.
                        timer.cancel();
                    }
                }, 3000);
        }

        /**
         * Decides whether the add footer appears. When EPhotoAppImpl.isAZSAvailable() is false,
         * the answer is true with no further checks. Otherwise SNS or CFS must be ready and at
         * least one non-home-box cloud must allow adding an account from settings. Example: AZS
         * available but neither service ready gives false, so the footer is hidden.
         */
        private boolean checkCloudAccount() {
            boolean result = true;
            if (EPhotoAppImpl.isAZSAvailable()) {
                result = false;
                if(((EPhotoAppImpl) getEPhotoApplication()).isSNSReady()
                        || ((EPhotoAppImpl) getEPhotoApplication()).isCFSReady()) {
                    for (CloudDataBase cd : mCloudData) {
                        if (!cd.isHomeBoxCloud() && cd.canAddAccountFromSetting(mContext)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
            return result;
        }

    /**
     * Reads the application from the activity, since this view's own context is the application
     * context.
     */
    private EPhotoApp getEPhotoApplication(){
        return (EPhotoApp)mActivity.getApplication();
    }

    public void onDestroy() {
        // Errors from dismissing the dialog or from clearStatck are logged as warnings so teardown
        // does not throw.
        try {
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            ((EPhotoAppImpl) getEPhotoApplication()).clearStatck();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }
    /**
     * Opens only if AZSVersionCheck passes and no add dialog is showing. It lists the display
     * names of addable non-home-box clouds, and a pick maps the name back to a cloud and starts
     * its login.
     */
    private void showAddAccountDialog(){
        if (EPhotoAppImpl.AZSVersionCheck(mActivity)
                && (mShowAddCloudDialog == null || !mShowAddCloudDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.login);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,
                    R.layout.simple_dialog_item);
            for (CloudDataBase cd : mCloudData) {
                if (!cd.isHomeBoxCloud() && cd.canAddAccountFromSetting(mContext
                        .getApplicationContext())) {
                    final String cloudName = mContext.getString(cd.getStringResId());
                    arrayAdapter.add(cloudName);
                }
            }
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String cloudName = arrayAdapter.getItem(which);
                    // The pick is matched by display string, so if two clouds share a name the
                    // first non-home-box one in mCloudData wins.
                    for (CloudDataBase cd : mCloudData) {
                        if (!cd.isHomeBoxCloud()) {
                            String title = mContext.getString(cd.getStringResId());
                            if (title.equals(cloudName)) {
                                // Passes a null account, unlike the row path, which passes the
                                // row's user name; loginListener then refreshes status and posts
                                // message 1.
                                LogFunction.login(cd.getSourceString(), mActivity, null,loginListener);
                                break;
                            }
                        }
                    }
                }
            });

            // A null listener means cancel only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            mShowAddCloudDialog = builder.create();
            mShowAddCloudDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mShowAddCloudDialog.show();
        }

    }
}
