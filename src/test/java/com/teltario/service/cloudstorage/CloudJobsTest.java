/*
 * Tests the hub's jobs that run without a gallery request, for one device account. setUp creates a
 * Trip folder with two photos on the local server, adds the account and its token to
 * AccountManager through TokenUtils, and registers the broker before creating the hub. The auto
 * sync tests set or clear the daily alarm with request 10017; one of them fires the alarm and
 * starts the hub with the resulting intent, then waits until the hub stops itself. The account
 * test removes the account and runs the account service's work directly. synced() reads the
 * account's rows back from the tables, and tearDown waits for any sync still holding its command
 * tag before destroying the hub.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.host.CloudRequest;
import com.teltario.host.Host;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The hub's background jobs for a device's au Cloud account: the daily auto sync (the alarm that the data
 * provider's request 10017 sets, AUAutoSyncReceiver, the hub started with AUTO_SYNC) and the account
 * change (AccountsChangedReceiver, CloudStorageAccountService) that drops a removed account's synced files.
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class CloudJobsTest {
    /**
     * The one account that every test syncs, adds or removes; its name is also the user_id the
     * table queries filter on.
     */
    private static final Account AU = new Account("user@example.com", "com.teltario.account.aucloud");
    private Application mApp;
    private LocalCloudServer mServer;
    private ServiceController<CloudStorageService> mController;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = CloudRequest.startServer(mApp);
        String token = CloudRequest.accessToken(mServer, AU.name, "secret");
        // Two photos under /Trip; the sync is expected to file them under folder -100, next to a
        // Trip album row.
        CloudRequest.put(mServer, token, "/Trip/", null);
        CloudRequest.put(mServer, token, "/Trip/a.jpg", new byte[] {1, 2, 3});
        CloudRequest.put(mServer, token, "/Trip/b.jpg", new byte[] {4, 5});
        // au's own sign-in keeps the account in the device's accounts
        shadowOf(AccountManager.get(mApp)).addAuthenticator(AU.type);
        // Adds the account with its token as JSON under access_token, so the hub's jobs find it
        // among the device's accounts.
        TokenUtils.getInstance(mApp).addAccountExplicitly(AU, "com.teltario.service.authentication.auc",
                new JSONObject().put("access_token", token).toString());
        IBinder broker = Robolectric.buildService(TokenHelperService.class).create().get().onBind(new Intent());
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp.getPackageName(),
                TokenHelperService.class.getName()), broker);
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        // a sync still running holds its command tag (process-wide) until it answers
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (DataProviderManager.getMessengers("10001*8*" + AU.name) != null
                || DataProviderManager.getMessengers("10002*8*" + AU.name) != null);) {
            // Each round idles the looper and sleeps 20 ms; the loop ends after 10000 ms, or once
            // neither the 10001 nor the 10002 tag for the account is registered. The tags are
            // process-wide, so a tag left behind would still be there in the next test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The hub is destroyed only after that wait, so a sync still running can answer first.
        mController.destroy();
        mServer.stop();
    }

    /** The gallery's auto sync setting (10017): 2 turns it on, 1 off; answers 20017. */
    private ResponseModel autoSync(int state) throws Exception {
        RequestModel request = new RequestModel();
        request.accountType = AU.type;
        request.authTokenType = "com.teltario.service.authentication.auc";
        request.accountName = AU.name;
        // The other fields match the account added in setUp, so the setting applies to that
        // account.
        request.autosyncState = state;
        // Waits up to 10000 for the 20017 answer.
        AtomicReference<Message> answer = CloudRequest.sendRequestModel(mBinder, 10017, request, 10000);
        assertNotNull(answer.get());
        assertEquals(20017, answer.get().what);
        Bundle data = answer.get().getData();
        data.setClassLoader(ResponseModel.class.getClassLoader());
        return data.getParcelable("responsemodel");
    }

    /** The account's rows in a data provider table: the columns joined by "/", in their order. */
    private List<String> synced(Uri table, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Orders by the same columns, so rows come back sorted by the first column and then by the
        // next.
        Cursor cursor = mApp.getContentResolver().query(table, columns, "user_id = ?", new String[] {AU.name},
                TextUtils.join(", ", columns));
        while (cursor.moveToNext()) {
            String row = cursor.getString(0);
            for (int i = 1; i < columns.length; i++) {
                // Joins the columns with "/": for the columns folder_cloud_id and name, a row
                // reads -100/a.jpg.
                row += "/" + cursor.getString(i);
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** Starts the hub with AUTO_SYNC and waits for the sync's end: the hub stops itself. */
    private void autoSyncOnce(Intent start) {
        // Delivers the intent as a start command with flags 0 and start id 1, as the system would
        // after a startService call.
        mController.withIntent(start).startCommand(0, 1);
        // Waits up to 20000 for the hub to call stopSelf, which marks the end of the sync; the
        // assertion fails a sync that never stopped.
        Host.waitFor(20000, () -> shadowOf(mController.get()).isStoppedBySelf());
        assertTrue(shadowOf(mController.get()).isStoppedBySelf());
    }

    @Test
    public void theDailyAlarmSyncsTheAuCloudAccountIntoTheDataProvider() throws Exception {
        // Turning auto sync on answers resultCode 5 and schedules a repeating alarm.
        assertEquals(5, autoSync(2).resultCode);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day between syncs.
        assertEquals(86400000L, alarm.getIntervalMs());
        // the day's tick: the alarm's broadcast reaches the receiver, which starts the hub with AUTO_SYNC
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        // Other services may have been started first, so started services are taken off the queue
        // until the hub's one turns up; null means it never did.
        while (start != null && !CloudStorageService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(start);
        assertEquals("android.intent.action.AUTO_SYNC", start.getAction());
        assertEquals(CloudStorageService.class.getName(), start.getComponent().getClassName());
        // Nothing is synced before the hub runs, so every row found afterwards comes from this
        // auto sync.
        assertEquals(0, synced(DataProviderConstants.ContentUri.FILE_LIST, "name").size());
        autoSyncOnce(start);
        // the album (10002) and the account's photos, the folder -100 (10001); au Cloud lists an album's
        // photos among the account's photos too, and the image sync keeps each photo in the folder it lists it in
        assertEquals(Arrays.asList("-100", "Trip"), synced(DataProviderConstants.ContentUri.FOLDER_LIST, "cloud_id"));
        assertEquals(Arrays.asList("-100/a.jpg", "-100/b.jpg"),
                synced(DataProviderConstants.ContentUri.FILE_LIST, "folder_cloud_id", "name"));
    }

    @Test
    public void turningTheAutoSyncOffCancelsTheAlarm() throws Exception {
        // The answer to turning it on is not checked here, only that an alarm exists before it is
        // turned off.
        autoSync(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals(5, autoSync(1).resultCode);
        // Turning auto sync off also answers 5, and it leaves no alarm scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aRemovedAccountsSyncedFilesLeaveTheDataProvider() throws Exception {
        // A bare AUTO_SYNC intent is enough here, because the controller hands it to the hub
        // directly.
        autoSyncOnce(new Intent("android.intent.action.AUTO_SYNC"));
        assertEquals(2, synced(DataProviderConstants.ContentUri.FILE_LIST, "name").size());
        AccountManager.get(mApp).removeAccountExplicitly(AU);
        // Once the looper is idled, the broadcast reaches the account-change receiver, which
        // queues the work instead of doing it.
        mApp.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // the job the receiver queued, as the job scheduler runs it
        CloudStorageAccountService service = Robolectric.buildService(CloudStorageAccountService.class).create().get();
        // onHandleWork is looked up as a declared method and made accessible, so the test can run
        // the queued work itself with the same update action.
        java.lang.reflect.Method work = CloudStorageAccountService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent("asus.intent.action.UPADTE_ACCOUNTS"));
        // After the work runs, none of the removed account's files are left in the table.
        assertEquals(0, synced(DataProviderConstants.ContentUri.FILE_LIST, "name").size());
    }
}
