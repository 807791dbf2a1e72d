package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The other programs of src/main/manifests, present the way a device with all of them installed has them: their
 * packages known to the package manager with their activities and intent filters, their services bound for real
 * when a program binds them by component, their content providers reachable by authority. Nothing else.
 */
final class OtherPrograms {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private OtherPrograms() {
    }

    static void install(Application app) {
        // outside apps whose parts the programs reach (stand-ins)
        FacebookApp.install(app);
        File[] programs = new File("src/main/manifests").listFiles();
        if (programs == null) {
            return;
        }
        for (File program : programs) {
            File manifest = new File(program, "AndroidManifest.xml");
            try {
                Document doc = parse(manifest);
                String pkg = doc.getDocumentElement().getAttribute("package");
                if (!pkg.equals(app.getPackageName())) {
                    install(app, pkg, doc);
                }
            } catch (Exception e) {
                System.out.println("[host] " + manifest + ": " + e);
            }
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
            ComponentName component = new ComponentName(pkg, name(pkg, service));
            pm.addServiceIfNotPresent(component);
            for (IntentFilter filter : filters(service)) {
                pm.addIntentFilterForService(component, filter);
            }
            bind(app, component);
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
                Robolectric.buildContentProvider(cls).create(providerInfo);
            } catch (Throwable e) {
                System.out.println("[host] " + pkg + " provider " + authority + " not reachable: " + e);
            }
        }
    }

    /** The service runs as it would in its own program, and a bind by its component name reaches it. */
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
