/*
 * After login, lets the user choose whether contacts and calendar sync automatically for a
 * social-network account, and optionally pick a calendar reminder time. onCreate checks the user
 * id from the intent, then registers a new account or finds an existing official one, and only
 * then builds the views. Any failure reports a login error. Choices are written on every onPause
 * through setSyncParameter, using defaults until Done is pressed. onDestroy reports success unless
 * a login error occurred.
 */
package com.teltario.socialnetwork.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

public abstract class SyncSetActivity extends AsusColorfulActivity {
    private static final String TAG = SyncSetActivity.class.getSimpleName();
    private static int SYNC_DISABLE = 0;
    private static int SYNC_ENABLE = 1;
    private boolean mSyncContacts = true;
    private boolean mSyncCalendar = true;
    /**
     * Set only by the Done item; until then onPause stores the default choices instead of the
     * on-screen ones.
     */
    private boolean mIsDone = false;
    private boolean mAutoFinish = false;
    /**
     * Cleared only by loginError; onDestroy reports success whenever it is still true, whether or
     * not Done was pressed.
     */
    private boolean mSuccessLogin = true;
    /**
     * Filled in initView; element i names the interval at CALENDAR.REMINDER_TIMES_LONG[i], so both
     * must keep the same order and length.
     */
    private String[] REMINDER_TIMES_STRING;
    /**
     * Milliseconds before an event; CALENDAR.INITIAL_TIME (-1) means no reminder.
     */
    private long mReminderTime = CALENDAR.INITIAL_TIME;
    private TextView mTextViewReminderInfo;
    private Account mAccount = null;
    /**
     * Stays empty for the Facebook account type, because getUserIdSuccess returns before reading
     * it, so onDestroy then reports an empty id.
     */
    private String mUserId = "";
    /**
     * Static and separate from LoginCallbackActivity's listener; shared by every instance until
     * replaced.
     */
    private static LoginListener mLoginListener = null;

    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate");

        // Goes through AsusColorfulActivity's wrapping on API 18 and 19.
        setContentView(R.layout.set_sync_activity);
        if (!getUserIdSuccess()) {
            LogUtils.d(TAG, "!getUserIdSuccess()");
            loginError();
            return;
        }

        // An empty official type means the app registers its own account; otherwise an account of
        // that type must already exist on the device.
        String accountType = getOfficialAccount();
        if (TextUtils.isEmpty(accountType)) {
            LogUtils.d(TAG, "Need add custom account.");
            if (!addAccount()) {
                loginError();
                return;
            }
        } else {
            LogUtils.d(TAG, "Use offical account.");
            if (!isAccountExist(accountType)) {
                loginError();
                finish();
                return;
            }
        }

        // Reached only when mAccount holds a usable account.
        initView();

        getActionBar().setTitle(R.string.title_set_sync);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    private void loginError() {
        // Clearing mSuccessLogin keeps onDestroy from also reporting success.
        mAutoFinish = false;
        mSuccessLogin = false;
        if (mLoginListener != null) {
            mLoginListener.onLoginFail(getSourceType(), 57603, "parameter error");
        }
        // Because finish is called while onCreate is still running, Android goes straight to
        // onDestroy without onPause, so no sync settings are stored.
        finish();
    }

    private boolean getUserIdSuccess() {
        // The Facebook account type skips the intent check entirely and always passes.
        if (getSNAccountType().equals("com.facebook.auth.login")) {
            return true;
        }
        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.d(TAG, "Intent is null");
            return false;
        }
        // Every other type needs a USER_INFO bundle whose USER_ID is non-empty.
        Bundle resultInfo = intent.getBundleExtra("com.teltario.socialnetwork.data.USER_INFO");
        if (resultInfo == null) {
            LogUtils.d(TAG, "Result is null.");
            return false;
        }

        mUserId = resultInfo.getString("com.teltario.socialnetwork.data.USER_ID");
        if (TextUtils.isEmpty(mUserId)) {
            LogUtils.d(TAG, "User id is empty.");
            return false;
        }
        return true;
    }

    private boolean isAccountExist(String type) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] account = accountManager.getAccountsByType(type);
        if (account != null && account.length > 0) {
            // When several accounts share the type, only the first one returned is configured.
            mAccount = account[0];
            return true;
        } else {
            LogUtils.d(TAG, "account is null, we can't set syncAdapter");
            return false;
        }
    }

    @SuppressLint("InlinedApi")
    private boolean addAccount() {
        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.d(TAG, "Intent is null");
            return false;
        }

        Bundle resultInfo = intent.getBundleExtra("com.teltario.socialnetwork.data.USER_INFO");
        if (resultInfo == null) {
            LogUtils.d(TAG, "Result is null.");
            return false;
        }
        String name = resultInfo.getString("com.teltario.socialnetwork.data.USER_NAME");
        if (TextUtils.isEmpty(name)) {
            LogUtils.d(TAG, "Name is empty.");
            return false;
        }
        String accountType = getSNAccountType();
        if (accountType == null) {
            LogUtils.d(TAG, "Account type is null.");
            return false;
        }

        // The account has no password and stores the whole USER_INFO bundle as its user data.
        // AccountManager lets only the app that owns the authenticator for this type add accounts
        // this way.
        mAccount = new Account(name, accountType);
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(mAccount, null, resultInfo);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setsync_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // Marks the on-screen choices as confirmed, so the onPause that follows finish stores
            // them rather than the defaults.
            mIsDone = true;
            mAutoFinish = false;
            finish();
        }
        // Every item is reported as handled, including ones other than Done.
        return true;
    }

    private void initView() {
        // The order is 1, 2, 3, 12 and 24 hours, 2 days, 1 week, matching REMINDER_TIMES_LONG.
        REMINDER_TIMES_STRING = new String[] { getResources().getString(R.string.hour_1),
                getResources().getString(R.string.hours_2), getResources().getString(R.string.hours_3),
                getResources().getString(R.string.hours_12), getResources().getString(R.string.hours_24),
                getResources().getString(R.string.days_2), getResources().getString(R.string.week_1) };
        TextView tvAccount = (TextView) findViewById(R.id.tv_account);
        TextView tvSNTitle = (TextView) findViewById(R.id.tv_sns_title);
        TextView tvSyncContactsInfo = (TextView) findViewById(R.id.tv_sync_contacts_info);
        mTextViewReminderInfo = (TextView) findViewById(R.id.tv_reminder_info);
        tvAccount.setText((mAccount != null) ? mAccount.name : "Can't not find account.");
        tvSNTitle.setText(getSNName());
        tvSyncContactsInfo.setText(String.format(getString(R.string.sync_contacts_info), getSNName()));

        ImageView ivSNIcon = (ImageView) findViewById(R.id.iv_sns_icon);
        ivSNIcon.setImageResource(getSNIconResourceId());

        CheckBox cbSyncContacts = (CheckBox) findViewById(R.id.cb_sync_contacts);
        // Only records the choice; nothing is written until onPause.
        cbSyncContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSyncContacts = isChecked;
            }
        });
        // The calendar section stays hidden unless the subclass needs calendar sync.
        if (getIsNeedSyncCalendar()) {
            initCalendarSyncView();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void initCalendarSyncView() {
        LinearLayout linearLayoutCalendar = (LinearLayout) findViewById(R.id.ll_calendar);
        linearLayoutCalendar.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_sync_calendar_info)).setText(String.format(getString(R.string.sync_calendar_info),
                getSNName()));

        if (getIsNeedSyncCalendar()) {
            CheckBox cbSyncCalendar = (CheckBox) findViewById(R.id.cb_sync_calendar);
            CheckBox cbReminder = (CheckBox) findViewById(R.id.cb_reminder);
            cbSyncCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSyncCalendar = isChecked;
                }
            });
            cbReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // getIdentifier returns 0 when the platform lacks this theme, and a theme
                        // id of 0 makes the builder use the context's default alert dialog theme.
                        int isTabletTheme = getResources().getIdentifier("android:style/Theme.Asus.Light.Dialog.Alert",
                                null, null);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SyncSetActivity.this, isTabletTheme);
                        dialog.setTitle(R.string.add_reminder);
                        dialog.setItems(REMINDER_TIMES_STRING, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For example, picking the fourth entry (which = 3) sets 3600 * 12
                                // * 1000 = 43,200,000 ms, which is 12 hours.
                                mReminderTime = CALENDAR.REMINDER_TIMES_LONG[which];
                                mTextViewReminderInfo
                                        .setText(String.format(getString(R.string.add_reminder_time),
                                                REMINDER_TIMES_STRING[which]));
                            }
                        });
                        // Not cancelable, so once the box is checked the user must pick an
                        // interval to close the dialog.
                        dialog.setCancelable(false);
                        dialog.create().show();
                    } else {
                        // Unchecking returns the reminder to none.
                        mReminderTime = CALENDAR.INITIAL_TIME;
                        mTextViewReminderInfo.setText(R.string.add_reminder_info);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Snapshots the fields so they can be restored after storing.
        boolean syncContacts = mSyncContacts;
        boolean syncCalendar = mSyncCalendar;
        long reminderTime = mReminderTime;
        // Without Done, leaving the screen stores the defaults: contacts and calendar on, no
        // reminder.
        if (!mIsDone) {
            mSyncContacts = true;
            mSyncCalendar = true;
            mReminderTime = CALENDAR.INITIAL_TIME;
        }
        setSyncParameter();
        // Restoring keeps the user's unconfirmed choices if the screen resumes. For example, with
        // contacts unchecked and no Done, true is stored but mSyncContacts becomes false again
        // afterward, matching the checkbox.
        mSyncContacts = syncContacts;
        mSyncCalendar = syncCalendar;
        mReminderTime = reminderTime;
        if (mAutoFinish) {
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Success is reported with mUserId on every destroy that loginError did not precede.
        if (mSuccessLogin && mLoginListener != null) {
            mLoginListener.onLoginSuccess(getSourceType(), mUserId);
        } else {
            LogUtils.d(TAG, "Login fail or LoginListener is empty.");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @SuppressLint("InlinedApi")
    private void setSyncParameter() {
        LogUtils.d(TAG, "setSyncParameter");

        // Calendar is stored as false when the network does not sync calendars, even though
        // mSyncCalendar defaults to true. Preferences are written even when there is no account.
        SharedPrefUtils.SYNC_SET.storeSyncSettings(this, getSNAccountType(), mSyncContacts, getIsNeedSyncCalendar()
                ? mSyncCalendar : false, mReminderTime);

        // Automatic sync is set per account, so with no account only the preferences above change.
        if (mAccount != null) {
            if (getIsNeedSyncContacts()) {
                LogUtils.d(TAG, "ContactsContract setSyncAutomatically : %b", mSyncContacts);
                ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, mSyncContacts);
            }
            if (getIsNeedSyncCalendar()) {
                LogUtils.d(TAG, "CalendarContract setSyncAutomatically : %b", mSyncCalendar);
                ContentResolver.setSyncAutomatically(mAccount, CalendarContract.AUTHORITY, mSyncCalendar);
            }
        }
    }

    public abstract boolean getIsNeedSyncCalendar();

    /**
     * Defaults to syncing contacts; subclasses may override it to turn contact sync off.
     */
    public boolean getIsNeedSyncContacts() {
        return true;
    }

    public abstract String getOfficialAccount();

    public abstract int getSNIconResourceId();

    public abstract String getSNName();

    public abstract String getSNAccountType();

    public abstract int getSourceType();

    static class CALENDAR {
        static final long INITIAL_TIME = -1L;
        /**
         * Reminder offsets in milliseconds. The largest, 3600 * 24 * 7 * 1000 = 604,800,000, still
         * fits in an int, so the int products do not overflow before widening to long.
         */
        static final long[] REMINDER_TIMES_LONG = { 3600 * 1000, 7200 * 1000, 3600 * 3 * 1000, 3600 * 12 * 1000,
                3600 * 24 * 1000, 2 * 3600 * 24 * 1000, 3600 * 24 * 7 * 1000 };
    }

}
