/*
 * Drives the hub through each sign-in flow end to end. Each test sends a login request to the
 * bound CloudStorageService binder, catches the screen that gets started, and builds that screen
 * with Robolectric. It then plays the user's part on the screen and hands the screen's result back
 * to the helper screen by hand. setUp registers the broker's binder before the hub is created and
 * routes the cloud and account host names to the two local servers; tearDown destroys the hub
 * before stopping them. The hub answers only after the screens finish, so the helpers poll with
 * idleUntil, which runs the main looper between checks, and several tests then list a folder with
 * the kept token to show the hub can use it.
 */
package com.teltario.service.AccountAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.gallery.cloud.CFS.asus.AsusLogFunction;
import com.teltario.host.CloudRequest;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperActivity;
import com.teltario.service.AccountAuthenticator.helper.TokenHelperService;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.DropboxAuthenticator.DbxLoginActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.asuswebstorage.HttpOperation;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.model.ResponseModel;
import com.teltario.service.yandex.YandexAuthenticatorActivity;
import com.teltario.stubs.aae.AaeAccountServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account helper's sign-in screens, started as the gallery starts them: its login request (10006) to the hub,
 * whose token broker (TokenHelperService) opens the helper screen (TokenHelperActivity), which opens the sign-in
 * screen of the account type; the hub answers 20006 with the signed-in account, or 803 when the sign-in was
 * cancelled. The accounts sign in at the servers' replacements (LocalCloudServer, AaeAccountServer).
 */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class SignInScreensTest {
    /**
     * The one login the tests sign in with at both servers, and the account name the vendor
     * success answer must carry.
     */
    private static final String LOGIN = "user@example.com";
    private Application mApp;
    private LocalCloudServer mServer;
    private AaeAccountServer mAae;
    /**
     * The hub service; its binder mBinder receives every login request and every folder listing in
     * these tests.
     */
    private ServiceController<CloudStorageService> mHub;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = CloudRequest.startServer(mApp);
        // The string returned here is used only to create /Photos/, the folder the successful
        // listings expect to find.
        String account = CloudRequest.signIn(mServer, LOGIN, "secret");
        CloudRequest.put(mServer, account, "/Photos/", null);
        // Maps this host name to the local server's base URL, so the hub's requests to that host
        // are answered by the local server.
        HttpOperation.setServerAddress("sg03.cloudhost.example", mServer.getBaseUrl());
        mAae = new AaeAccountServer(0, "aae-area.example", "aae-devicemanager.example");
        // All three host names are mapped to the one account server, so every request to them
        // lands on the same stub.
        for (String host : new String[] {"aae-spweb.asuscloud.com", "aae-area.example", "portal.vendor.example"}) {
            HttpOperation.setServerAddress(host, mAae.getBaseUrl());
        }
        // Registers the password the screens type; the wrong-password test relies on any other
        // password being refused.
        mAae.addAccount(LOGIN, "secret");
        // The broker is created and its binder taken by hand, then registered as the answer to
        // bindService for its component, so a bind to TokenHelperService gets this instance.
        IBinder broker = Robolectric.buildService(TokenHelperService.class).create().get().onBind(new Intent());
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp.getPackageName(),
                TokenHelperService.class.getName()), broker);
        // The hub is created only after the broker is registered, so a bind it makes while
        // starting can already connect; the lost-broker test waits for that connection.
        mHub = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mHub.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        // Each test starts its own servers in setUp, so both are stopped here together with the
        // hub.
        mHub.destroy();
        mServer.stop();
        mAae.stop();
    }

    /** The gallery's request to the hub for the account type; the answer arrives in the reference. */
    private AtomicReference<Message> request(int what, String accountType, String tokenType) throws Exception {
        // Only the account type and token type are set; as the tests show, the account type
        // decides which sign-in screen appears.
        RequestModel request = new RequestModel();
        request.accountType = accountType;
        request.authTokenType = tokenType;
        // The reference returned here is not read until answer() has polled it, because the
        // sign-in screens must run before the hub can answer.
        return CloudRequest.sendRequestModel(mBinder, what, request, 0);
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 20000 ms, idling the main looper and sleeping 10 ms each round, so at
        // most about 2000 rounds; on timeout it returns quietly and the caller's assertion reports
        // the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Idling runs the posted main-thread work, such as activity starts and handler
            // messages, that the condition is waiting on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static ResponseModel answer(final AtomicReference<Message> answer) throws Exception {
        // A login that never answers fails here with "no answer" after the 20 s wait.
        idleUntil(() -> answer.get() != null);
        assertNotNull("no answer", answer.get());
        // Every login answer, success or cancel, arrives as 20006; the outcome is in the model's
        // resultCode, 1 for signed in and 803 for cancelled in these tests.
        assertEquals(20006, answer.get().what);
        Bundle data = answer.get().getData();
        // The Bundle needs the app's class loader to rebuild the ResponseModel parcelable; without
        // it getParcelable can fail to find the class.
        data.setClassLoader(ResponseModel.class.getClassLoader());
        return data.getParcelable("responsemodel");
    }

    /** The activity the broker started, as the device starts it. */
    private Intent started() throws Exception {
        // The peek waits without taking the intent, and the get below removes it, so each call to
        // started() consumes one started activity.
        idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The helper screen the broker opened and the sign-in screen it opened for its result. */
    private ShadowActivity.IntentForResult signInScreenOf(ActivityController<TokenHelperActivity> helper,
            Class<? extends Activity> screen) throws Exception {
        // The helper screen starts the sign-in screen for a result, so the wait is on the helper's
        // own record of that start, not the application's.
        idleUntil(() -> shadowOf(helper.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(helper.get()).getNextStartedActivityForResult();
        assertNotNull(opened);
        // Comparing the component class name is how each test proves that the account type led to
        // the right screen.
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        return opened;
    }

    /** The sign-in screen finished: its result goes back to the helper screen. */
    private static void finished(ActivityController<TokenHelperActivity> helper, ShadowActivity.IntentForResult opened,
            final Activity screen) throws Exception {
        // Waits until the screen has called finish(); the assertion right after it catches a
        // screen that never did.
        idleUntil(screen::isFinishing);
        assertEquals(true, screen.isFinishing());
        // The two activities are built separately, so the screen's result code and data are handed
        // to the helper by hand, which is what lets the helper answer the hub.
        shadowOf(helper.get()).receiveResult(opened.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /**
     * Returns the vendor sign-in screen after its form is submitted; the helper controller and the
     * opened intent come back through the one-element arrays, which the caller later passes to
     * finished().
     */
    private ActivityController<ASUSAccountLoginActivity> vendorSignIn(String password,
            ActivityController<TokenHelperActivity>[] helper, ShadowActivity.IntentForResult[] opened)
            throws Exception {
        // The helper screen is built from the intent that was started, and is then asked for the
        // sign-in screen it opened.
        helper[0] = Robolectric.buildActivity(TokenHelperActivity.class, started()).setup();
        opened[0] = signInScreenOf(helper[0], ASUSAccountLoginActivity.class);
        ActivityController<ASUSAccountLoginActivity> screen =
                Robolectric.buildActivity(ASUSAccountLoginActivity.class, opened[0].intent).setup();
        Activity activity = screen.get();
        // The first click moves the screen from its first page to the sign-in page, and the idle
        // lets that page show before its fields are looked up.
        activity.findViewById(R.id.signIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.login_id_edit)).setText(LOGIN);
        ((EditText) activity.findViewById(R.id.login_password_edit)).setText(password);
        // Submitting only starts the sign-in; callers wait afterwards for the screen to finish or
        // to show an error.
        activity.findViewById(R.id.sign_in).performClick();
        return screen;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theVendorSignInLeavesTheTokensTheHubUses() throws Exception {
        // Sent before any screen exists; the answer can only arrive after the helper receives the
        // sign-in screen's result.
        AtomicReference<Message> login = request(10006, "com.teltario.account.asusservice", "com.teltario.asusservice.aws");
        ActivityController<TokenHelperActivity>[] helper = new ActivityController[1];
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        ActivityController<ASUSAccountLoginActivity> screen = vendorSignIn("secret", helper, opened);
        finished(helper[0], opened[0], screen.get());
        ResponseModel reply = answer(login);
        // 1 is the success code, and the account name is the login typed on the screen.
        assertEquals(1, reply.resultCode);
        assertEquals(LOGIN, reply.accountName);

        // both tokens kept in the clouds provider (no authenticator on the device takes the type)
        CloudsProvider clouds = CloudsProvider.getInstance(mApp);
        assertNotNull(clouds.getPrivateToken(LOGIN, "com.teltario.account.asusservice",
                "com.teltario.asusservice.aae").authtoken);
        String token = clouds.getPrivateToken(LOGIN, "com.teltario.account.asusservice",
                "com.teltario.asusservice.aws").authtoken;
        // The kept token is a JSON string; the same string must be read back from AccountManager
        // and then used for the listing, so it has to match exactly.
        assertEquals("w03.asuswebstorage.com", new JSONObject(token).getString("webRelay"));
        // the vendor app holds the login's account on the device, where the gallery counts it
        Account[] onDevice = AccountManager.get(mApp).getAccountsByType("com.teltario.account.asusservice");
        assertEquals(1, onDevice.length);
        assertEquals(token, AccountManager.get(mApp).peekAuthToken(onDevice[0], "com.teltario.asusservice.aws"));
        assertEquals(true, AsusLogFunction.isLogined(mApp));
        // the hub's WebStorage handler lists the account's folder with it
        MsgObj browse = new MsgObj(new MsgObj.StorageObj(5, LOGIN, token));
        browse.setFileObjPath(new MsgObj.FileObj("/", "", true, 0, 0, "DWR", false));
        MsgObj listed = CloudRequest.msgObjOf(CloudRequest.send(mBinder, 8, browse));
        assertEquals(1, listed.getResultCode());
        assertEquals("Photos", listed.getFileObjFiles()[0].getFileName());
    }

    @Test
    public void aLoginWhileTheBrokerIsGoneBindsItAgainAndOpensTheHelperScreen() throws Exception {
        // Waits for the hub's first bind to the broker, which sets this static field, before
        // clearing it; clearing it any earlier would race with that bind.
        idleUntil(() -> com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper.mService != null);
        // the broker's connection was lost: the login binds it again and waits for the new connection
        com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper.mService = null;
        // With the field cleared, the helper screen being started shows that the login reached a
        // broker again.
        request(10006, "com.teltario.account.asusservice", "com.teltario.asusservice.aws");
        assertEquals(TokenHelperActivity.class.getName(), started().getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aWrongVendorPasswordIsRefusedOnTheScreen() throws Exception {
        request(10006, "com.teltario.account.asusservice", "com.teltario.asusservice.aws");
        ActivityController<TokenHelperActivity>[] helper = new ActivityController[1];
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        // The wrong password is submitted; the screen must stay open and show an error instead of
        // finishing.
        final Activity screen = vendorSignIn("wrong", helper, opened).get();
        final TextView error = (TextView) screen.findViewById(R.id.error_message);
        // The error text stays empty until the refusal comes back, so its length is the condition
        // to wait on.
        idleUntil(() -> error.getText().length() > 0);
        assertEquals(screen.getString(R.string.signin_failed), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(false, screen.isFinishing());
        // Asked with a null account and a null token type, the provider still returns an object,
        // and its null token shows nothing was kept for the vendor type.
        assertNull(CloudsProvider.getInstance(mApp).getPrivateToken(null, "com.teltario.account.asusservice", null)
                .authtoken);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aCancelledVendorSignInAnswersCancelled() throws Exception {
        AtomicReference<Message> login = request(10006, "com.teltario.account.asusservice", "com.teltario.asusservice.aws");
        ActivityController<TokenHelperActivity> helper = Robolectric.buildActivity(TokenHelperActivity.class, started()).setup();
        ShadowActivity.IntentForResult opened = signInScreenOf(helper, ASUSAccountLoginActivity.class);
        ActivityController<ASUSAccountLoginActivity> screen =
                Robolectric.buildActivity(ASUSAccountLoginActivity.class, opened.intent).setup();
        // Opens the sign-in page first, so the two back presses below walk out through both pages.
        screen.get().findViewById(R.id.signIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // back from the sign-in page to the first page, back from there leaves the screen
        screen.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().onBackPressed();
        finished(helper, opened, screen.get());
        // The cancelled screen reports RESULT_CANCELED, which the helper turns into the 803
        // answer.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertEquals(803, answer(login).resultCode);
    }

    @Test
    public void aRefreshWithoutTheKeptWebStorageTokenAnswersCancelled() throws Exception {
        // the home cloud's token is kept, the WebStorage one that holds the password is not
        CloudsProvider.getInstance(mApp).insertToken(new Account(LOGIN, "com.teltario.account.asusservice"),
                "com.teltario.asusservice.aae", "aae-token");
        final AtomicReference<Map> result = new AtomicReference<Map>();
        // The answer arrives as a Map through the binder callback and is stored here; the test
        // reads it once it is non-null.
        IAsusAccountCallback callback = new IAsusAccountCallback.Stub() {
            public void onTokenResult(Map results) {
                result.set(results);
            }
        };
        // The callback is both registered and passed to the refresh below.
        TokenUtils.getInstance(mApp).registerCallBack(callback);
        // Only the home-cloud token was inserted, so this refresh is expected to end cancelled
        // rather than with a new token.
        TokenUtils.getInstance(mApp).refreshAuthToken("com.teltario.account.asusservice",
                "com.teltario.asusservice.aae", callback);
        idleUntil(() -> result.get() != null);
        assertNotNull("no answer", result.get());
        // The outcome travels as a string value under KEY_TOKEN_ACTION_RESULT.
        assertEquals("token_action_result_cancel", result.get().get("KEY_TOKEN_ACTION_RESULT"));
    }

    /** The Yandex sign-in page in the screen's dialog, and what its page client is told. */
    private static WebView page() {
        // The Yandex screen shows its page in a dialog, so the WebView is searched for in the
        // latest dialog's window, not in the activity's layout.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return find((ViewGroup) dialog.getWindow().getDecorView());
    }

    private static WebView find(ViewGroup group) {
        // Depth-first search in child order: the first WebView found is returned, and null if the
        // tree has none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theYandexSignInLeavesTheTokenTheDiskHandlerUses() throws Exception {
        AtomicReference<Message> login = request(10006, "com.teltario.account.ydcloud", "com.teltario.service.authentication.yd");
        ActivityController<TokenHelperActivity> helper = Robolectric.buildActivity(TokenHelperActivity.class, started()).setup();
        ShadowActivity.IntentForResult opened = signInScreenOf(helper, YandexAuthenticatorActivity.class);
        ActivityController<YandexAuthenticatorActivity> screen =
                Robolectric.buildActivity(YandexAuthenticatorActivity.class, opened.intent).setup();
        WebView page = page();
        // The page's first load must be the authorize address, showing that the screen asked for a
        // token response.
        assertEquals("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_YANDEX_CLIENT_ID",
                shadowOf(page).getLastLoadedUrl());
        // the user signs in on the page, which the server answers with a token and sends to the redirect address
        String token = CloudRequest.accessToken(mServer, LOGIN, "secret");
        // The page client is called directly with the redirect address, as if the page had
        // finished loading it; the token rides in the address fragment after the #.
        shadowOf(page).getWebViewClient().onPageFinished(page,
                "https://oauth.yandex.com/verification_code#access_token=" + token + "&token_type=bearer&expires_in=3600");
        finished(helper, opened, screen.get());
        ResponseModel reply = answer(login);
        assertEquals(1, reply.resultCode);
        // The answer names the account "Yandex", not the login, so the kept token is looked up
        // under that name.
        assertEquals("Yandex", reply.accountName);

        String kept = CloudsProvider.getInstance(mApp).getPrivateToken("Yandex", "com.teltario.account.ydcloud",
                "com.teltario.service.authentication.yd").authtoken;
        // The kept value wraps the raw server token in JSON under "token".
        assertEquals(token, new JSONObject(kept).getString("token"));
        // The same listing command as in the vendor test, with a different first StorageObj
        // argument; the full path /Photos shows the folder from setUp was read.
        MsgObj browse = new MsgObj(new MsgObj.StorageObj(9, LOGIN, kept));
        browse.setFileObjPath(new MsgObj.FileObj("/", "", true, 0, 0, "DWR", false));
        MsgObj listed = CloudRequest.msgObjOf(CloudRequest.send(mBinder, 8, browse));
        assertEquals(1, listed.getResultCode());
        assertEquals("/Photos", listed.getFileObjFiles()[0].getFullPath());
    }

    @Test
    public void aCancelledYandexSignInAnswersCancelled() throws Exception {
        AtomicReference<Message> login = request(10006, "com.teltario.account.ydcloud", "com.teltario.service.authentication.yd");
        ActivityController<TokenHelperActivity> helper = Robolectric.buildActivity(TokenHelperActivity.class, started()).setup();
        ShadowActivity.IntentForResult opened = signInScreenOf(helper, YandexAuthenticatorActivity.class);
        ActivityController<YandexAuthenticatorActivity> screen =
                Robolectric.buildActivity(YandexAuthenticatorActivity.class, opened.intent).setup();
        // Back on the page dialog plays the user closing the sign-in; the screen then finishes
        // without any further step.
        ShadowDialog.getLatestDialog().onBackPressed();
        finished(helper, opened, screen.get());
        assertEquals(803, answer(login).resultCode);
    }

    @Test
    public void theOneDriveSignInAnswersThatItsServiceIsNotThere() throws Exception {
        AtomicReference<Message> login = request(10006, "com.teltario.account.skydriver", "com.teltario.service.authentication.sd");
        ActivityController<TokenHelperActivity> helper = Robolectric.buildActivity(TokenHelperActivity.class, started()).setup();
        ShadowActivity.IntentForResult opened = signInScreenOf(helper, SDAuthenticatorActivity.class);
        ActivityController<SDAuthenticatorActivity> screen =
                Robolectric.buildActivity(SDAuthenticatorActivity.class, opened.intent).setup();
        // There is no user step: the screen finishes right after setup, and its result is
        // RESULT_CANCELED.
        finished(helper, opened, screen.get());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertEquals(803, answer(login).resultCode);
    }

    @Test
    public void theDropboxSignInWithoutTheDropboxAppOffersItAndAnswersCancelled() throws Exception {
        AtomicReference<Message> login = request(10006, "com.dropbox.android.account", "com.teltario.service.authentication.dbx");
        // The Dropbox screen is taken straight from the application's started activities, with no
        // helper screen in between.
        Intent intent = started();
        assertEquals(DbxLoginActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DbxLoginActivity> screen = Robolectric.buildActivity(DbxLoginActivity.class, intent).setup();
        // The screen offers the Dropbox app in an alert dialog, and pressing its negative button
        // declines the offer.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.get().getString(R.string.dbx_install_title), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(screen.get()::isFinishing);
        assertEquals(true, screen.get().isFinishing());
        // Declining ends the login with the same 803 answer as a cancel.
        assertEquals(803, answer(login).resultCode);
    }
}
