/*
 * Checks that turning on automatic upload without storage read access opens the cloud service's
 * permission screen, and how that screen behaves. The first test clicks the enable preference and
 * takes the next started activity as the prompt. It then starts that prompt, denies its request
 * and expects it to finish. The second test gives the prompt an empty permission list and expects
 * it to close without asking.
 */
package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.cloudstorage.autoupload.AutoUpdateSetting;
import com.teltario.service.cloudstorage.autoupload.AutoUploadService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The permission prompt of the cloud service, as the auto upload setting opens it when it may not read the pictures. */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class CloudStoragePermissionTest {

    /** A bind by the service's component name reaches it, as in the program. */
    private static void bound(Class<? extends android.app.Service> cls) {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        // Registers the component with the shadow application, so a later bindService naming this
        // component gets the binder of a service built and created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), Robolectric.buildService(cls, intent).create().get().onBind(intent));
    }

    @Test
    public void turningAutoUploadOnWithoutStorageAccessAsksForIt() throws Exception {
        // Both binds are registered before the settings screen is set up, so any bind it makes
        // during setup is already answered.
        bound(CloudStorageService.class);
        bound(AutoUploadService.class);
        ActivityController<AutoUpdateSetting> settings = Robolectric.buildActivity(AutoUpdateSetting.class,
                new Intent("android.intent.action.START_AUTOUPLOADSETTING")).setup();
        // Runs work that setup posted to the main looper before the fragment is looked up by id.
        ShadowLooper.idleMainLooper();
        Preference enable = ((PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("autoup_enable");
        enable.getOnPreferenceClickListener().onPreferenceClick(enable);
        // The prompt is the next activity the application was asked to start. It must be the
        // permission activity, and its azs_request_permissions_key extra must hold only the
        // storage read permission.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CloudStoragePermissionActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                prompt.getStringArrayListExtra("azs_request_permissions_key"));

        ActivityController<CloudStoragePermissionActivity> screen =
                Robolectric.buildActivity(CloudStoragePermissionActivity.class, prompt).setup();
        // Started with the captured intent, the prompt asks for the listed permission itself, and
        // the last recorded request has request code 0.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // The result is delivered by hand, with one denial for the one permission.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.get().isFinishing());
        settings.pause().stop().destroy();
    }

    @Test
    public void aPromptWithoutPermissionsClosesAtOnce() {
        CloudStoragePermissionActivity screen = Robolectric.buildActivity(CloudStoragePermissionActivity.class,
                new Intent().putStringArrayListExtra("azs_request_permissions_key", new ArrayList<String>())).setup().get();
        // An empty list leaves the prompt finishing after setup, and no permission request is
        // recorded.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
