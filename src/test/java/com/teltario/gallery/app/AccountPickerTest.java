/*
 * Checks the account picker and the cloud accounts screen. Without CTA the picker opens straight
 * away, and its menu leads to the cloud settings. With the ro.asus.cta property set, a network
 * consent dialog comes first. Refusing it closes the picker or offers no cloud, and agreeing is
 * kept, so later screens do not ask again. The last test follows Add account through the
 * WebStorage choice to the services program's sign-in activity.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import com.teltario.gallery.R;
import com.teltario.gallery.settings.phonesettings.AccountSettingActivity;
import com.teltario.gallery.settings.phonesettings.AccountSettingView;
import com.teltario.gallery.settings.phonesettings.ViewPagerSettingActivity;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity;

@RunWith(ProgramTestRunner.class)
public class AccountPickerTest {


    @Test
    public void thePickerListsTheAccountsAndItsMenuOpensTheCloudSettings() {
        AccountPicker picker = Robolectric.buildActivity(AccountPicker.class).setup().get();
        // The picker's content is an AccountSettingView, so it shows the same account list as the
        // settings.
        assertTrue(((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)
                instanceof AccountSettingView);

        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(AccountSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void onACtaDeviceThePickerAsksToUseTheNetwork() {
        // Marks the device as CTA. EPhotoUtils' flag is reset next so the new property value takes
        // effect.
        ShadowSystemProperties.override("ro.asus.cta", "1");
        EPhotoUtils.resetEPhotoUtilsCTAflag();
        // refused: the picker closes and its gear stays off
        AccountPicker picker = Robolectric.buildActivity(AccountPicker.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the refusal's callbacks finish the picker.
        Host.idle();
        assertTrue(picker.isFinishing());
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // With the consent refused, the settings item starts nothing.
        assertNull(shadowOf(picker).getNextStartedActivity());

        // agreed: the consent is kept and the gear opens the cloud settings
        picker = Robolectric.buildActivity(AccountPicker.class).setup().get();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Agreeing here is what lets the settings item below start the cloud settings.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(AccountSettingActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        // A fresh picker shows no new dialog, because the latest dialog is still the one already
        // answered. This proves the consent was kept.
        Robolectric.buildActivity(AccountPicker.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() == consent);
    }

    /** Settings → Cloud accounts on a CTA device: Add account asks to use the network, and goes on once agreed. */
    @Test
    public void onACtaDeviceAddAccountAsksToUseTheNetworkFirst() {
        ShadowSystemProperties.override("ro.asus.cta", "1");
        Robolectric.buildActivity(EPhotoActivity.class, new Intent()).setup();
        Host.settle();
        // Add account needs the contacts permission, so it is granted before the settings screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Page 1 of the settings pager is the cloud accounts page.
        ViewPagerSettingActivity settings = Robolectric.buildActivity(ViewPagerSettingActivity.class,
                new Intent().putExtra("start-page", 1)).setup().get();
        ListView accounts = (ListView) settings.findViewById(R.id.setting_account_item_list);
        // Add account is the last row of the account list.
        View add = accounts.getChildAt(accounts.getChildCount() - 1);
        // refused: no cloud is offered
        add.performClick();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // After a refusal, the latest dialog is still the consent dialog, so no cloud list was
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() == consent);
        // agreed: the clouds to add an account to
        add.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ListView clouds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Once the consent is given, the same click opens a dialog listing at least one cloud.
        assertTrue(clouds.getAdapter().getCount() > 0);
    }

    /** On the host's device, with the services program installed, Add account reaches its sign-in screen. */
    @Test
    public void addAccountOpensTheServicesSignInScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // the launcher binds the services; the user lets the gallery use the contacts
        Robolectric.buildActivity(EPhotoActivity.class, new Intent()).setup();
        // Settling lets the gallery's startup bind the services before the picker needs them.
        Host.settle();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        AccountPicker picker = Robolectric.buildActivity(AccountPicker.class).setup().get();
        ListView accounts = (ListView) picker.findViewById(R.id.setting_account_item_list);
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();
        ListView clouds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int webStorage = 0;
        // Finds the WebStorage row by its adapter item rather than a fixed position.
        while (!"WebStorage".equals(clouds.getAdapter().getItem(webStorage))) {
            webStorage++;
        }
        clouds.performItemClick(clouds.getChildAt(webStorage), webStorage, webStorage);
        // Signing in starts its activity asynchronously, so the test polls for a started activity
        // with a limit of 20000.
        Host.waitFor(20000, () -> shadowOf(app).peekNextStartedActivity() != null);
        // The sign-in screen belongs to the services program's package, not to the gallery.
        assertEquals(new ComponentName("com.teltario.server.azs", TokenHelperActivity.class.getName()),
                shadowOf(app).getNextStartedActivity().getComponent());
    }
}
