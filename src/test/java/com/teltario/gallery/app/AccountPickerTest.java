package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import com.teltario.gallery.R;
import com.teltario.gallery.settings.phonesettings.AccountSettingActivity;
import com.teltario.gallery.settings.phonesettings.AccountSettingView;
import com.teltario.host.ProgramTestRunner;

@RunWith(ProgramTestRunner.class)
public class AccountPickerTest {


    @Test
    public void thePickerListsTheAccountsAndItsMenuOpensTheCloudSettings() {
        AccountPicker picker = Robolectric.buildActivity(AccountPicker.class).setup().get();
        assertTrue(((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)
                instanceof AccountSettingView);

        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(AccountSettingActivity.class.getName(), next.getComponent().getClassName());
    }
}
