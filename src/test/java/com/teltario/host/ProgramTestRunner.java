package com.teltario.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Named;

import android.app.Application;
import android.app.Instrumentation;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.android.internal.RoboMonitoringInstrumentation;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

/**
 * Runs a test class as one of the three programs: the class's {@link Program}, else the system property
 * start.program, else the gallery. Each program has its own manifest and Application over the one resource tree.
 * The device's Google Play services sign-in is the plain stand-in {@link PlayServicesSignIn}, the account service's
 * getAuthTokenByFeatures the plain stand-in {@link DeviceAccounts}, its native XML parser {@link DeviceXml}, its media
 * framework over real files {@link DeviceMedia}, its download manager {@link DeviceDownloads}, its activity manager
 * creating other programs' services when they are bound or started {@link DeviceServices}, the vendor account app's
 * account of the signed-in login the plain stand-in {@link VendorAccountApp}. The other programs are installed before
 * the program's Application starts ({@link Device}).
 */
public class ProgramTestRunner extends RobolectricTestRunner {
    /** Robolectric's, with the device below; one for all test classes, so they share the sandbox. */
    private static final Injector INJECTOR = defaultInjector().bind(AndroidSandbox.TestEnvironmentSpec.class,
            new AndroidSandbox.TestEnvironmentSpec(Device.class)).build();

    private final String mProgram;

    public ProgramTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
        Program program = testClass.getAnnotation(Program.class);
        mProgram = program != null ? program.value() : System.getProperty("start.program", "gallery");
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] all = java.util.Arrays.copyOf(shadows, shadows.length + 12);
        all[shadows.length] = PlayServicesSignIn.class;
        all[shadows.length + 1] = DeviceAccounts.class;
        all[shadows.length + 2] = DeviceXml.class;
        all[shadows.length + 3] = DeviceMedia.Retriever.class;
        all[shadows.length + 4] = DeviceMedia.Extractor.class;
        all[shadows.length + 5] = DeviceMedia.Player.class;
        all[shadows.length + 6] = DeviceMedia.Scanner.class;
        all[shadows.length + 7] = DeviceServices.class;
        all[shadows.length + 8] = VendorAccountApp.class;
        all[shadows.length + 9] = DeviceMedia.Muxer.class;
        all[shadows.length + 10] = DeviceMedia.Video.class;
        all[shadows.length + 11] = DeviceDownloads.class;
        return all;
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("target/res/" + mProgram + ".properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("no packed resources for program " + mProgram, e);
        }
        return properties;
    }

    /**
     * The device a program starts on: it has the other programs installed (OtherPrograms) before the program's
     * Application is created, as a device with all of them has, so its onCreate finds them; the start command's
     * device (the system property start.device, Start) also has its media (start.media) and the program's permissions.
     * Its external storage is the primary storage volume: mounted (Environment says so too), emulated, not removable,
     * with its folder's real free space (StatFs).
     */
    public static class Device extends AndroidTestEnvironment {
        public Device(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
        }

        @Override
        protected Instrumentation pickInstrumentation() {
            return new RoboMonitoringInstrumentation() {
                @Override
                public void callApplicationOnCreate(Application app) {
                    // the application of this test from here on (Robolectric sets it once this returns)
                    RuntimeEnvironment.application = app;
                    // the device's own properties that the start command names (--prop KEY=VALUE)
                    for (String name : System.getProperties().stringPropertyNames()) {
                        if (name.startsWith("start.prop.")) {
                            org.robolectric.shadows.ShadowSystemProperties.override(
                                    name.substring("start.prop.".length()), System.getProperty(name));
                        }
                    }
                    OtherPrograms.install(app);
                    if (Boolean.getBoolean("start.device")) {
                        // the start command's device: its media and the program's permissions (Host.prepareStart)
                        Host.prepareStart(app, System.getProperty("start.media"));
                    }
                    // its external storage (the media with --media) is its primary volume, mounted, as the platform's
                    org.robolectric.Shadows.shadowOf(app.getSystemService(android.os.storage.StorageManager.class))
                            .addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("emulated;0",
                                    android.os.Environment.getExternalStorageDirectory(), "Internal shared storage",
                                    android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED)
                                    .setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build());
                    org.robolectric.shadows.ShadowEnvironment
                            .setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
                    // with its folder's real space, in StatFs's blocks (ShadowStatFs.BLOCK_SIZE, 4096 bytes)
                    java.io.File storage = android.os.Environment.getExternalStorageDirectory();
                    org.robolectric.shadows.ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
                            (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
                    super.callApplicationOnCreate(app);
                }
            };
        }
    }
}
