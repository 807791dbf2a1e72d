package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.teltario.host.CloudRequest;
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
        CloudRequest.put(mServer, token, "/Trip/", null);
        CloudRequest.put(mServer, token, "/Trip/a.jpg", new byte[] {1, 2, 3});
        CloudRequest.put(mServer, token, "/Trip/b.jpg", new byte[] {4, 5});
        // au's own sign-in keeps the account in the device's accounts
        shadowOf(AccountManager.get(mApp)).addAuthenticator(AU.type);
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
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        mController.destroy();
        mServer.stop();
    }

    /** The gallery's auto sync setting (10017): 2 turns it on, 1 off; answers 20017. */
    private ResponseModel autoSync(int state) throws Exception {
        RequestModel request = new RequestModel();
        request.accountType = AU.type;
        request.authTokenType = "com.teltario.service.authentication.auc";
        request.accountName = AU.name;
        request.autosyncState = state;
        AtomicReference<Message> answer = CloudRequest.sendRequestModel(mBinder, 10017, request, 10000);
        assertNotNull(answer.get());
        assertEquals(20017, answer.get().what);
        Bundle data = answer.get().getData();
        data.setClassLoader(ResponseModel.class.getClassLoader());
        return data.getParcelable("responsemodel");
    }

    /** The account's files in the data provider (folder/name), once there are at least that many. */
    private List<String> syncedFiles(int atLeast) throws Exception {
        List<String> names = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            names.clear();
            Cursor files = mApp.getContentResolver().query(DataProviderConstants.ContentUri.FILE_LIST,
                    new String[] {"folder_cloud_id", "name"}, "user_id = ?", new String[] {AU.name}, "folder_cloud_id, name");
            while (files.moveToNext()) {
                names.add(files.getString(0) + "/" + files.getString(1));
            }
            files.close();
            if (names.size() >= atLeast) {
                break;
            }
            Thread.sleep(20);
        }
        return names;
    }

    @Test
    public void theDailyAlarmSyncsTheAuCloudAccountIntoTheDataProvider() throws Exception {
        assertEquals(5, autoSync(2).resultCode);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(86400000L, alarm.getIntervalMs());
        // the day's tick: the alarm's broadcast reaches the receiver, which starts the hub with AUTO_SYNC
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        while (start != null && !CloudStorageService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(start);
        assertEquals("android.intent.action.AUTO_SYNC", start.getAction());
        assertEquals(CloudStorageService.class.getName(), start.getComponent().getClassName());
        assertEquals(0, syncedFiles(0).size());
        mController.withIntent(start).startCommand(0, 1);
        // the album (10002) and the account's photos, the folder -100 (10001)
        assertEquals(Arrays.asList("-100/a.jpg", "-100/b.jpg", "Trip/a.jpg", "Trip/b.jpg"), syncedFiles(4));
    }

    @Test
    public void turningTheAutoSyncOffCancelsTheAlarm() throws Exception {
        autoSync(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals(5, autoSync(1).resultCode);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aRemovedAccountsSyncedFilesLeaveTheDataProvider() throws Exception {
        mController.withIntent(new Intent("android.intent.action.AUTO_SYNC")).startCommand(0, 1);
        assertEquals(4, syncedFiles(4).size());
        AccountManager.get(mApp).removeAccountExplicitly(AU);
        mApp.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // the job the receiver queued, as the job scheduler runs it
        CloudStorageAccountService service = Robolectric.buildService(CloudStorageAccountService.class).create().get();
        java.lang.reflect.Method work = CloudStorageAccountService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent("asus.intent.action.UPADTE_ACCOUNTS"));
        assertEquals(0, syncedFiles(0).size());
    }
}
