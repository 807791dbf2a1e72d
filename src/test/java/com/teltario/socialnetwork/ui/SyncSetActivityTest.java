/*
 * Checks the Twitter sync settings screen shown after a sign-in. Each test adds a new Twitter
 * account to the account manager, opens the screen with the user's ID in the user-info bundle,
 * clears the contacts checkbox and presses Done. The result is read from ContentResolver's
 * automatic-sync flag for the contacts authority, so it is Done, not the click, that must write
 * the choice. The second test sends the screen to the background and back before Done, so the
 * choice must survive that cycle.
 */
package com.teltario.socialnetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.twitter.ui.TwitterSyncSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The sync settings screen after a sign-in shows the choices it holds, and Done keeps what the user set. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class SyncSetActivityTest {
    /**
     * The same account object is added to the account manager and later read for its contacts sync
     * flag.
     */
    private final Account account = new Account("tidewatcher", "com.twitter.android.auth.login");

    private ActivityController<TwitterSyncSetActivity> openForANewTwitterAccount() {
        // The account is added with no password and no extras, so it is new to the device when the
        // screen opens.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
        Bundle user = new Bundle();
        user.putString("com.teltario.socialnetwork.data.USER_ID", "2244994945");
        // USER_INFO carries the user ID under USER_ID, in the same form the sign-in screens pass
        // on.
        return Robolectric.buildActivity(TwitterSyncSetActivity.class,
                new Intent().putExtra("com.teltario.socialnetwork.data.USER_INFO", user)).setup();
    }

    @Test
    public void theScreenShowsContactSyncOnAndDoneKeepsItTurnedOff() {
        ActivityController<TwitterSyncSetActivity> screen = openForANewTwitterAccount();
        CheckBox contacts = (CheckBox) screen.get().findViewById(R.id.cb_sync_contacts);
        assertTrue(contacts.isChecked());
        // Twitter has no calendar to sync
        assertEquals(View.GONE, screen.get().findViewById(R.id.ll_calendar).getVisibility());

        // performClick toggles the checked box off. Nothing is written until Done is pressed.
        contacts.performClick();
        // Done is passed straight to onOptionsItemSelected as a fake menu item.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        screen.pause().stop().destroy();
        assertFalse(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    }

    @Test
    public void aChoiceMadeBeforeTheScreenWentToTheBackgroundHoldsAtDone() {
        ActivityController<TwitterSyncSetActivity> screen = openForANewTwitterAccount();
        screen.get().findViewById(R.id.cb_sync_contacts).performClick();
        // Runs pause, stop, restart, start and resume on the same activity instance without
        // recreating it, so the checkbox change has to hold across that cycle.
        screen.pause().stop().restart().start().resume();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        screen.pause().stop().destroy();
        assertFalse(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    }
}
