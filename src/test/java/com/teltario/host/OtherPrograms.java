package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The other programs of src/main/manifests, present the way a device with all of them installed has them (from
 * before the program's Application starts, ProgramTestRunner.Device): their packages known to the package manager
 * with their activities and intent filters, the services program's system feature, their services created in their
 * own program (its package name) when one is bound or started (DeviceServices), their content providers reachable
 * by authority; and the outside apps whose parts the programs reach (stand-ins): an activity of theirs that is
 * started runs and its result is the answer (StandInActivities). Nothing else.
 */
final class OtherPrograms {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /** The other programs' services by component: null until one is bound or started, then the running service. */
    private static final Map<ComponentName, Service> sServices = new HashMap<>();
    /** The stand-ins' classes by the component that they are on the device. */
    private static final Map<ComponentName, Class<?>> sStandIns = new HashMap<>();
    /** The device they are installed on: the Application of the test (or start) that installed them. */
    private static Application sDevice;
    private static int sStartId;

    private OtherPrograms() {
    }

    static void install(Application app) {
        synchronized (sServices) {
            sServices.clear();
            sStandIns.clear();
            sDevice = app;
        }
        // the device's activity manager: the instrumentation of this test (or start)
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .addMonitor(new StandInActivities());
        // outside apps whose parts the programs reach (stand-ins)
        FacebookApp.install(app);
        installTrimApp(app);
        File[] programs = new File("src/main/manifests").listFiles();
        if (programs == null) {
            return;
        }
        for (File program : programs) {
            File manifest = new File(program, "AndroidManifest.xml");
            try {
                Document doc = parse(manifest);
                String pkg = doc.getDocumentElement().getAttribute("package");
                if (pkg.equals("com.teltario.server.azs")) {
                    // a device that carries the services program has its software feature (VersionChecker)
                    FeatureInfo feature = new FeatureInfo();
                    feature.name = "asus.software.azs";
                    shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
                }
                if (!pkg.equals(app.getPackageName())) {
                    install(app, pkg, doc);
                }
            } catch (Exception e) {
                System.out.println("[host] " + manifest + ": " + e);
            }
        }
        PlayToApp.install(app);
    }

    /** The companion app com.teltario.ephotoburst: its trim editor and trim service (stand-ins). */
    private static void installTrimApp(Application app) {
        String pkg = "com.teltario.ephotoburst";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName editor = new ComponentName(pkg, pkg + ".app.TrimEditorActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor).exported = true;
        ComponentName service = new ComponentName(pkg, pkg + ".app.TrimService");
        addService(app, service);
        synchronized (sServices) {
            sStandIns.put(editor, TrimEditorActivity.class);
            sStandIns.put(service, TrimService.class);
        }
    }

    /** A start of a stand-in's activity: it runs (as its user would have it) and its result is the answer. */
    private static final class StandInActivities extends Instrumentation.ActivityMonitor {
        @Override
        public Instrumentation.ActivityResult onStartActivity(Intent intent) {
            Class<?> cls;
            synchronized (sServices) {
                cls = sDevice == RuntimeEnvironment.getApplication() ? sStandIns.get(intent.getComponent()) : null;
            }
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                return null;
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).create();
            Activity activity = controller.get();
            controller.destroy();
            return new Instrumentation.ActivityResult(shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
    }

    private static Document parse(File manifest) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(manifest);
    }

    private static void install(Application app, String pkg, Document doc) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        String versionCode = doc.getDocumentElement().getAttributeNS(ANDROID, "versionCode");
        info.versionCode = versionCode.isEmpty() ? 0 : Integer.parseInt(versionCode);
        info.versionName = doc.getDocumentElement().getAttributeNS(ANDROID, "versionName");
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        // its name as the launcher shows it (the programs share one resource tree)
        Element application = (Element) doc.getElementsByTagName("application").item(0);
        String label = application == null ? "" : application.getAttributeNS(ANDROID, "label");
        int labelId = label.startsWith("@string/") ? app.getResources().getIdentifier(
                label.substring("@string/".length()), "string", app.getPackageName()) : 0;
        info.applicationInfo.nonLocalizedLabel = labelId != 0 ? app.getString(labelId) : null;
        pm.installPackage(info);

        NodeList activities = doc.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            ComponentName component = new ComponentName(pkg, name(pkg, activity));
            pm.addActivityIfNotPresent(component).exported =
                    "true".equals(activity.getAttributeNS(ANDROID, "exported"));
            for (IntentFilter filter : filters(activity)) {
                pm.addIntentFilterForActivity(component, filter);
            }
        }
        NodeList services = doc.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            addService(app, new ComponentName(pkg, name(pkg, service)), filters(service));
        }
        NodeList providers = doc.getElementsByTagName("provider");
        for (int i = 0; i < providers.getLength(); i++) {
            Element provider = (Element) providers.item(i);
            String authority = provider.getAttributeNS(ANDROID, "authorities");
            try {
                Class<? extends ContentProvider> cls =
                        Class.forName(name(pkg, provider)).asSubclass(ContentProvider.class);
                ProviderInfo providerInfo = new ProviderInfo();
                providerInfo.authority = authority;
                providerInfo.packageName = pkg;
                providerInfo.exported = "true".equals(provider.getAttributeNS(ANDROID, "exported"));
                providerInfo.grantUriPermissions =
                        "true".equals(provider.getAttributeNS(ANDROID, "grantUriPermissions"));
                Robolectric.buildContentProvider(cls).create(providerInfo);
            } catch (Throwable e) {
                System.out.println("[host] " + pkg + " provider " + authority + " not reachable: " + e);
            }
        }
    }

    /** Another program's service: known to the package manager, created when it is bound or started. */
    static void addService(Application app, ComponentName component, IntentFilter... filters) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(component);
        for (IntentFilter filter : filters) {
            pm.addIntentFilterForService(component, filter);
        }
        synchronized (sServices) {
            sServices.put(component, null);
        }
    }

    /**
     * The program's own services, created when one is bound or started, as the system does: for ./start, where no
     * test hands a bind its binder (in tests the program's own services are left to Robolectric and the tests).
     */
    static void addOwnServices(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services == null ? new ServiceInfo[0] : info.services) {
            synchronized (sServices) {
                sServices.put(new ComponentName(app.getPackageName(), service.name), null);
            }
        }
    }

    /** A bind of another program's service: the service, created if it isn't running, hands its binder to it. */
    static void bindService(Intent intent) {
        ComponentName component = resolve(intent);
        Service service = component == null ? null : running(component, intent);
        IBinder binder = service == null ? null : service.onBind(intent);
        if (binder != null) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
    }

    /** A start of another program's service: the service, created if it isn't running, takes the command. */
    static void startService(Intent intent) {
        ComponentName component = resolve(intent);
        Service service = component == null ? null : running(component, intent);
        if (service != null) {
            service.onStartCommand(intent, 0, ++sStartId);
        }
    }

    /** The service of the device's (another program's, or one added by addOwnServices) that the intent names, or null. */
    private static ComponentName resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            component = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        synchronized (sServices) {
            return sDevice == RuntimeEnvironment.getApplication() && sServices.containsKey(component) ? component : null;
        }
    }

    /** The running service, created (attached to its program's context, then onCreate) when it isn't running. */
    private static Service running(ComponentName component, Intent intent) {
        synchronized (sServices) {
            Service service = sServices.get(component);
            if (service != null) {
                return service;
            }
            Application app = RuntimeEnvironment.getApplication();
            final String pkg = component.getPackageName();
            Context program = pkg.equals(app.getPackageName()) ? app.getBaseContext()
                    : new ContextWrapper(app.getBaseContext()) {
                @Override
                public String getPackageName() {
                    return pkg;
                }

                @Override
                public Context getApplicationContext() {
                    // its program's, not the program under test's
                    return this;
                }
            };
            try {
                Class<?> cls = sStandIns.containsKey(component) ? sStandIns.get(component)
                        : Class.forName(component.getClassName());
                service = (Service) cls.getDeclaredConstructor().newInstance();
                ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
                        ClassParameter.from(Context.class, program),
                        ClassParameter.from(android.app.ActivityThread.class, null),
                        ClassParameter.from(String.class, component.getClassName()),
                        ClassParameter.from(IBinder.class, null),
                        ClassParameter.from(Application.class, app),
                        ClassParameter.from(Object.class, null));
                service.onCreate();
            } catch (Throwable e) {
                System.out.println("[host] " + component.flattenToShortString() + " can't be created: " + e);
                return null;
            }
            sServices.put(component, service);
            System.out.println("[host] " + component.flattenToShortString() + " created for " + intent);
            return service;
        }
    }

    /** A service of the program itself, which the system would start for a bind by its component name. */
    static void bind(Application app, ComponentName component) {
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            Intent intent = new Intent().setComponent(component);
            Service service = Robolectric.buildService(cls, intent).create().get();
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
                // the one above is Robolectric's answer to any bind; a bind by this component gets this service
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
        } catch (Throwable e) {
            System.out.println("[host] " + component.flattenToShortString() + " can't be bound: " + e);
        }
    }

    private static String name(String pkg, Element component) {
        String name = component.getAttributeNS(ANDROID, "name");
        return name.startsWith(".") ? pkg + name : name;
    }

    private static IntentFilter[] filters(Element component) {
        NodeList nodes = component.getElementsByTagName("intent-filter");
        IntentFilter[] filters = new IntentFilter[nodes.getLength()];
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            IntentFilter filter = new IntentFilter();
            NodeList actions = node.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                filter.addAction(((Element) actions.item(j)).getAttributeNS(ANDROID, "name"));
            }
            NodeList categories = node.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                filter.addCategory(((Element) categories.item(j)).getAttributeNS(ANDROID, "name"));
            }
            filters[i] = filter;
        }
        return filters;
    }
}
