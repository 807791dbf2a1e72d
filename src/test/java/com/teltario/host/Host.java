package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.teltario.gallery.data.Path;

import com.teltario.host.media.MediaStoreProvider;
import com.teltario.stubs.dlna.DlnaMediaServerService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** What the host does around a program under Robolectric: what a device would have, and what it shows. */
public final class Host {
    private Host() {
    }

    /** Makes the device ready for a program: the media it holds (a folder); the other programs are installed already. */
    public static void prepare(Application app, String mediaFolder) {
        // Parts add here what the device has: the media store over mediaFolder.
        // Native graphics start on the main thread and look their buffer classes up there, before any worker of the
        // program draws (from a worker thread that look-up fails).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // a media player called in a state that doesn't take the call reports an error, as the platform's does
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        prepareMediaStore(mediaFolder);
        // the device's media scanner takes a file's scan broadcast into that media store, as MediaScannerConnection
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                android.media.MediaScannerConnection.scanFile(context, new String[] {intent.getData().getPath()}, null, null);
            }
        }, scan, android.content.Context.RECEIVER_EXPORTED);
        if (mediaFolder != null && !mediaFolder.isEmpty()) {
            grantStorage(app);
        }
        if ("com.teltario.gallery".equals(app.getPackageName())) {
            // the local service that the Places screens bind by class answers as the system would start it
            OtherPrograms.bind(app, new android.content.ComponentName(app, "com.teltario.gallery.app.BatchService"));
        }
        if ("com.teltario.server.azs".equals(app.getPackageName())) {
            prepareSocialNetworks(app);
        }
        if (System.getProperty(DlnaMediaServerService.KEY_FOLDER) != null) {
            installDlnaApp(app);
        }
    }

    /**
     * The start command's device, made ready before the program's Application starts, as the other programs are
     * installed: the program was installed and granted the storage permissions earlier, and the media folder (if any)
     * is the device's external storage (Environment's directories; its DCIM/Camera the camera's folder).
     */
    static void prepareStart(Application app, String mediaFolder) {
        if (mediaFolder != null && !mediaFolder.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(new File(mediaFolder).toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(new File(mediaFolder).toPath());
        }
        grantStorage(app);
        prepare(app, mediaFolder);
    }

    /** The user has let the program read and write the device's media. */
    private static void grantStorage(Application app) {
        // the gallery's screens ask for WRITE_EXTERNAL_STORAGE, EPhotoUtils.hasStoragePermission
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                // the Places screens ask for it before they read the photos' places
                android.Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The DLNA app (a stand-in: one media server over the folder its setting names) among the other programs: its
     * package, and its service, created when the gallery binds or starts it.
     */
    public static void installDlnaApp(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.teltario.DLNA";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        OtherPrograms.addService(app, new android.content.ComponentName(info.packageName,
                DlnaMediaServerService.class.getName()), new IntentFilter("com.teltario.DLNA.DMC.DMCService"));
    }

    /** The media store (authority "media") over the folder; with no folder it holds nothing. */
    public static MediaStoreProvider prepareMediaStore(String mediaFolder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStoreProvider.AUTHORITY;
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class)
                .create(info).get();
        if (mediaFolder != null && !mediaFolder.isEmpty()) {
            provider.scan(new File(mediaFolder));
        }
        return provider;
    }

    /** The social network service's device: the permissions it asks for, granted. */
    private static void prepareSocialNetworks(Application app) {
        SocialNetworkHost.grantPermissions(app);
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the program's background work has come back to it: it stops
     * once nothing new has been posted for a while, or after a few seconds.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean wasIdle = shadowOf(Looper.getMainLooper()).isIdle();
            idle();
            quiet = wasIdle ? quiet + 1 : 0;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper until done holds (millis at the most), then until the program's work has settled. */
    public static void waitFor(long millis, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!done.call() && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The gallery's Paths are interned for the process and hold the objects of the earlier tests' apps: forgets them. */
    public static void forgetPathObjects() throws Exception {
        java.lang.reflect.Field root = Path.class.getDeclaredField("sRoot");
        root.setAccessible(true);
        java.lang.reflect.Method clear = Path.class.getDeclaredMethod("clearObjects");
        clear.setAccessible(true);
        synchronized (Path.class) {
            clear.invoke(root.get(null));
        }
    }

    /** A picture on the device: a 64x48 JPEG of one colour at file (its folders made). */
    public static void writeJpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The device's Wi-Fi, connected or not, as the connectivity service reports it. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Sends a bound service the one request that shows it works; the services' parts fill this in. */
    public static void request(IBinder binder, Service service) {
        try {
            if ("com.teltario.service.cloudstorage.CloudStorageService".equals(service.getClass().getName())) {
                CloudRequest.request(binder, service);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (service.getClass().getName().equals("com.teltario.server.snm.SocialNetworkManagerService")) {
            requestSocialNetworks(binder);
        }
    }

    /** The social network service lists the albums of an account signed in on the Picasa replacement. */
    private static void requestSocialNetworks(IBinder binder) {
        try {
            SocialNetworkHost.request(binder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String firstService(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    return service.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** extras: "key=value;key:int=1;key:long=2;key:bool=true;key:uri=U;key:uris=U,U;key:strings=a,b". */
    public static void putExtras(Intent intent, String extras) {
        if (extras == null || extras.isEmpty()) {
            return;
        }
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            String type = "";
            int colon = key.indexOf(':');
            if (colon >= 0) {
                type = key.substring(colon + 1);
                key = key.substring(0, colon);
            }
            switch (type) {
                case "int": intent.putExtra(key, Integer.parseInt(value)); break;
                case "long": intent.putExtra(key, Long.parseLong(value)); break;
                case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "uri": intent.putExtra(key, Uri.parse(value)); break;
                case "uris": intent.putParcelableArrayListExtra(key, new ArrayList<Uri>(Arrays.stream(value.split(","))
                        .map(Uri::parse).collect(Collectors.toList()))); break;
                case "strings": intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(value.split(",")))); break;
                default: intent.putExtra(key, value); break;
            }
        }
    }

    /** The texts a person sees: the shown text views, top to bottom of the tree. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            texts.add("(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view as laid out (the window's size when it has none) and saves it as a PNG. */
    public static void savePng(View root, File out) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
