// Stand-in for the Facebook app's token hand-off (com.facebook.katana, not on this machine), as a device with the app
// installed has it: the package with the app's signing certificate and a version the code accepts, its sign-in screen
// (ProxyAuth, which here nobody answers), the platform provider listing the protocol version it speaks, and its platform
// service, which answers a token request (the SDK's GetTokenClient) with the token of the device's Facebook account:
// the account's auth token and the permissions kept with it, as the Facebook app's sign-in leaves them
// (SocialNetworkHost.facebookDeviceAccount). With no Facebook account on the device it answers no token.
package com.teltario.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.facebook.internal.NativeProtocol;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;

final class FacebookApp {
    static final String PACKAGE = "com.facebook.katana";
    static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    /** The account's user data: the permissions its token carries, comma-separated. */
    static final String PERMISSIONS = "permissions";
    private static final String PLATFORM_SERVICE = "com.facebook.platform.PLATFORM_SERVICE";
    private static final long SIXTY_DAYS = 60L * 24 * 3600;
    // The app's signing certificate, which the code (FacebookUtils) and the SDK check for.
    private static final String CERTIFICATE = "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b300906035504"
            + "0813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c6531"
            + "11300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e302017"
            + "0d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b30090603"
            + "55040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c"
            + "653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30"
            + "819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5"
            + "e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3"
            + "c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc1"
            + "0203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c"
            + "4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c"
            + "74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2";

    private FacebookApp() {
    }

    static void install(final Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 5467762;
        info.signatures = new Signature[] {new Signature(CERTIFICATE)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, PACKAGE + ".ProxyAuth"))
                .exported = true;

        ProviderInfo provider = new ProviderInfo();
        provider.authority = PACKAGE + ".provider.PlatformProvider";
        provider.packageName = PACKAGE;
        Robolectric.buildContentProvider(PlatformProvider.class).create(provider);

        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".platform.PlatformService");
        IntentFilter filter = new IntentFilter(PLATFORM_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, filter);
        Messenger tokens = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message request) {
                if (request.what != NativeProtocol.MESSAGE_GET_ACCESS_TOKEN_REQUEST || request.replyTo == null) {
                    return;
                }
                Message reply = Message.obtain(null, NativeProtocol.MESSAGE_GET_ACCESS_TOKEN_REPLY);
                reply.setData(token(app));
                try {
                    request.replyTo.send(reply);
                } catch (RemoteException e) {
                    System.out.println("[host] Facebook app: the token reply went nowhere: " + e);
                }
            }
        });
        Intent bind = new Intent(PLATFORM_SERVICE).setPackage(PACKAGE).addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, tokens.getBinder());
        // as on a device, a client's unbind calls no onServiceDisconnected (the SDK's client unbinds again from it)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The device's Facebook account's token, its expiry and permissions; empty with no account or token. */
    private static Bundle token(Application app) {
        Bundle data = new Bundle();
        AccountManager accounts = AccountManager.get(app);
        Account[] facebook = accounts.getAccountsByType(ACCOUNT_TYPE);
        String token = facebook.length == 0 ? null : accounts.peekAuthToken(facebook[0], ACCOUNT_TYPE);
        if (token != null) {
            String permissions = accounts.getUserData(facebook[0], PERMISSIONS);
            data.putString(NativeProtocol.EXTRA_ACCESS_TOKEN, token);
            data.putLong(NativeProtocol.EXTRA_EXPIRES_SECONDS_SINCE_EPOCH, System.currentTimeMillis() / 1000 + SIXTY_DAYS);
            data.putStringArrayList(NativeProtocol.EXTRA_PERMISSIONS, new ArrayList<String>(
                    permissions == null ? new ArrayList<String>() : Arrays.asList(permissions.split(","))));
        }
        return data;
    }

    /** The protocol versions the app speaks: the one of its token service. */
    public static class PlatformProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            if ("versions".equals(uri.getLastPathSegment())) {
                versions.addRow(new Object[] {NativeProtocol.PROTOCOL_VERSION_20121101});
            }
            return versions;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
