/*
 * Robolectric tests of the auto upload settings screen, opened through its intent action, and of
 * the auto upload service's turn-on and turn-off commands. Before each test the hub service is
 * bound, so any bind by component name that the code under test makes reaches a built instance.
 * The settings test starts the activity with user id and token extras and checks that the static
 * instance follows the screen's lifecycle. It reads the preference fragment and follows the folder
 * row's click into the intent that starts the folder picker. The service test sends commands
 * straight to onStartCommand and reads the enable flag kept for each cloud type.
 */
package com.teltario.service.cloudstorage.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.cloudstorage.CloudStorageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The auto upload settings as the clouds' action opens them, and the service's on/off commands. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class AutoUploadTest {

    /** A bind by the service's component name reaches it, as in the program. */
    private static <T extends android.app.Service> T bound(Class<T> cls) {
        // The explicit component lets the shadow application match a later bindService call by
        // component name.
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        // create() runs only onCreate and never starts the service, so commands have to be
        // delivered by calling onStartCommand directly.
        T service = Robolectric.buildService(cls, intent).create().get();
        // Records the service's own binder for this component, so a bindService for it is answered
        // with this instance rather than a new one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
        return service;
    }

    @Before
    public void setUp() {
        // The hub is bound before every test, so a bind to it during activity setup or a service
        // command is answered.
        bound(CloudStorageService.class);
    }

    @Test
    public void settingsScreenShowsAutoUploadOffWithoutAFolder() throws Exception {
        bound(AutoUploadService.class);
        // setup() drives the activity through create, start and resume with the action the
        // settings are opened by, plus the account's user id and token as extras.
        ActivityController<AutoUpdateSetting> screen = Robolectric.buildActivity(AutoUpdateSetting.class,
                new Intent("android.intent.action.START_AUTOUPLOADSETTING")
                        .putExtra("userid", "walker@example.com").putExtra("token", "hc-token")).setup();
        // Runs work posted to the main looper during setup before the screen is inspected.
        ShadowLooper.idleMainLooper();
        // The activity publishes itself in a static field while it lives; the end of the test
        // checks that destroy clears it.
        assertTrue(AutoUpdateSetting.instance == screen.get());
        // The settings are a PreferenceFragment placed in the window's content container.
        PreferenceFragment settings = (PreferenceFragment) screen.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertNotNull(settings);
        CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference("autoup_enable");
        // With no folder chosen yet, auto upload reads as off.
        assertFalse(enable.isChecked());
        assertNotNull(settings.findPreference("autoup_limit"));
        // the account row names the caller's account, and the folder row hands it on with the token
        Preference account = settings.findPreference("autoup_userid");
        assertEquals("walker@example.com", account.getTitle());
        Preference folder = settings.findPreference("autoup_set_folder");
        // Calls the listener directly instead of clicking a row, so no laid-out list view is
        // needed.
        folder.getOnPreferenceClickListener().onPreferenceClick(folder);
        // getNextStartedActivity takes the earliest recorded start of this activity, so the picker
        // must be the first activity it starts.
        Intent picker = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AutoUploadSetSyncFolder.class.getName(), picker.getComponent().getClassName());
        assertEquals("walker@example.com", picker.getStringExtra("userid"));
        assertEquals("hc-token", picker.getStringExtra("token"));
        // Runs the rest of the lifecycle so the cleared static instance can be checked.
        screen.pause().stop().destroy();
        assertEquals(null, AutoUpdateSetting.instance);
    }

    @Test
    public void turnOnAndOffCommandsAreKept() throws Exception {
        AutoUploadService service = bound(AutoUploadService.class);
        // A command intent carries only extras: the command name and the cloud type it applies to.
        Intent on = new Intent().putExtra("data_key_command", "command_turn_on").putExtra("cloudtype", "aucloud");
        service.onStartCommand(on, 0, 1);
        // Idled so anything the command posted to the main looper has run before the flag is read.
        shadowIdle();
        // The enable flag is looked up by the same cloud type string the command carried.
        assertTrue(service.getEnable("aucloud"));
        Intent off = new Intent().putExtra("data_key_command", "command_turn_off").putExtra("cloudtype", "aucloud");
        service.onStartCommand(off, 0, 2);
        shadowIdle();
        assertFalse(service.getEnable("aucloud"));
    }

    /**
     * Equivalent to ShadowLooper.idleMainLooper: runs every message already due on the main
     * looper.
     */
    private static void shadowIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
