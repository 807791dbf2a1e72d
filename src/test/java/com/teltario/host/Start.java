package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts one program under Robolectric from its manifest, as the host would.
 * The Application comes from the manifest; then the given component (or the launcher, or for the services the
 * first service) is started with the given intent; the visible texts of its screen are printed and a PNG is saved.
 *
 * System properties: start.program (gallery, microfilm, azs), start.component, start.action, start.data,
 * start.extras ("key=value;key:int=1;key:long=2;key:bool=true;key:uri=U;key:uris=U,U;key:strings=a,b"),
 * start.media (a folder of pictures and videos), start.out (the PNG).
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The start command's device: its media and the program's permissions are there before the Application starts. */
    @BeforeClass
    public static void startDevice() {
        System.setProperty("start.device", "true");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtherPrograms.addOwnServices(app);
        System.out.println("[start] program " + app.getPackageName() + ", application "
                + app.getClass().getName());
        Intent intent = intent(app);
        ComponentName component = intent.getComponent();
        Class<?> cls = Class.forName(component.getClassName());
        if (Activity.class.isAssignableFrom(cls)) {
            startActivity(cls.asSubclass(Activity.class), intent);
        } else if (Service.class.isAssignableFrom(cls)) {
            startService(cls.asSubclass(Service.class), intent);
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            BroadcastReceiver receiver = (BroadcastReceiver) cls.getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
            Host.idle();
            System.out.println("[start] receiver " + cls.getName() + " took " + intent);
        } else {
            throw new IllegalArgumentException(cls + " is no activity, service or receiver");
        }
    }

    private static Intent intent(Application app) {
        Intent intent = new Intent();
        String action = System.getProperty("start.action");
        String data = System.getProperty("start.data");
        String component = System.getProperty("start.component");
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        Host.putExtras(intent, System.getProperty("start.extras"));
        if (component != null && !component.isEmpty()) {
            String name = component.startsWith(".") ? app.getPackageName() + component : component;
            intent.setComponent(new ComponentName(app.getPackageName(), name));
            return intent;
        }
        PackageManager pm = app.getPackageManager();
        if (action != null && !action.isEmpty()) {
            intent.setPackage(app.getPackageName());
            List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                found = pm.queryIntentServices(intent, 0);
            }
            if (found.isEmpty()) {
                throw new IllegalArgumentException("nothing in " + app.getPackageName() + " takes " + intent);
            }
            ResolveInfo info = found.get(0);
            String name = info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name;
            intent.setComponent(new ComponentName(app.getPackageName(), name));
            return intent;
        }
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        if (launch != null) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(launch.getComponent());
            return intent;
        }
        String service = Host.firstService(app);
        if (service == null) {
            throw new IllegalStateException(app.getPackageName() + " has no launcher and no service in the build");
        }
        intent.setComponent(new ComponentName(app.getPackageName(), service));
        return intent;
    }

    private static void startActivity(Class<? extends Activity> cls, Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        Activity activity = controller.get();
        if (activity.isFinishing()) {
            // as on a device, an activity that finished in onCreate is neither started nor resumed
            Host.settle();
            System.out.println("[start] activity " + cls.getName() + " finished in onCreate, result "
                    + shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent());
            printToast();
            printStarted(activity);
            return;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        Host.settle();
        // as on a device, the screen's video plays on while the command waits (its clock runs; a minute at most)
        for (long end = System.currentTimeMillis() + 60000; playsVideo(activity.getWindow().getDecorView())
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        System.out.println("[start] activity " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
        printToast();
        View root = activity.getWindow().getDecorView();
        for (String text : Host.visibleTexts(root)) {
            System.out.println("[screen] " + text);
        }
        printStarted(activity);
        File out = new File(System.getProperty("start.out", "target/start/" + cls.getSimpleName() + ".png"));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A screen that is a dialog (the activity's window stays empty): its texts and its picture.
            root = dialog.getWindow().getDecorView();
            for (String text : Host.visibleTexts(root)) {
                System.out.println("[screen] dialog: " + text);
            }
        }
        Host.savePng(root, out);
        System.out.println("[start] saved " + out.getPath());
    }

    /** Whether a video view of the screen plays. */
    private static boolean playsVideo(View view) {
        if (view instanceof VideoView) {
            return ((VideoView) view).isPlaying();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (playsVideo(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void printStarted(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("[start] it started " + next);
        }
    }

    /** The last toast shown, which a person sees over the screen. */
    private static void printToast() {
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[screen] toast: " + toast);
        }
    }

    private static void startService(Class<? extends Service> cls, Intent intent) throws Exception {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        IBinder binder = controller.get().onBind(intent);
        System.out.println("[start] service " + cls.getName() + " bound: " + (binder != null ? binder : "no binder"));
        if (binder == null) {
            controller.startCommand(0, 1);
            System.out.println("[start] service " + cls.getName() + " started");
            // as on a device, a started service runs until it stops itself (here for a minute at most)
            Host.waitFor(60000, () -> shadowOf(controller.get()).isStoppedBySelf());
            System.out.println("[start] service " + cls.getName() + (shadowOf(controller.get()).isStoppedBySelf()
                    ? " stopped itself" : " still running after a minute"));
        } else {
            Host.request(binder, controller.get());
        }
        Host.idle();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("[start] broadcast " + sent + (sent.getExtras() != null ? " " + sent.getExtras() : ""));
        }
        controller.destroy();
    }
}
