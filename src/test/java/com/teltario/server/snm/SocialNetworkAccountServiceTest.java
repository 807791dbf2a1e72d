package com.teltario.server.snm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.server.snm.receiver.SNMReceiver;
import com.teltario.socialnetwork.googleplus.account.AccountSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Account changes: a Google account removed from the device is signed out of the service. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class SocialNetworkAccountServiceTest {

    @Test
    public void aRemovedGoogleAccountIsSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SocialNetworkHost.prepare(app);
        SNMReceiver receiver = new SNMReceiver();
        // The first change records the accounts the device has.
        receiver.onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        SocialNetworkAccountService service = Robolectric.buildService(SocialNetworkAccountService.class).create().get();
        AccountSet.get(app).addNewAccount(SocialNetworkHost.ACCOUNT, SocialNetworkHost.USER_ID, null);
        assertTrue(AccountSet.get(app).isAccountAuthorizeByName(SocialNetworkHost.ACCOUNT));

        AccountManager.get(app).removeAccountExplicitly(new Account(SocialNetworkHost.ACCOUNT, "com.google"));
        receiver.onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(SocialNetworkAccountService.class.getName(), job.getService().getClassName());

        // The work the receiver queued: sign the missing Google account out.
        ArrayList<AccountOperation> operations = new ArrayList<AccountOperation>();
        operations.add(AccountOperation.GOOGLE_LOGOUT);
        Intent work = new Intent("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION")
                .putParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS", operations)
                .putExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT", SocialNetworkHost.ACCOUNT);
        service.onHandleWork(work);
        // The sign-out runs on the service's worker threads.
        for (int i = 0; i < 100 && AccountSet.get(app).isAccountAuthorizeByName(SocialNetworkHost.ACCOUNT); i++) {
            Thread.sleep(50);
        }

        assertFalse(AccountSet.get(app).isAccountAuthorizeByName(SocialNetworkHost.ACCOUNT));
    }
}
