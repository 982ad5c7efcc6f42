/*
 * Drives the AndroidBridge object registered on MainActivity's WebView and checks its effects:
 * started activities, swipe state, stored preferences and the calls that reach the mock token
 * server. Each test starts an activity through AppTestBase. Tokens and installation ids are read
 * straight from Firebase to compare with what the server receives. Delayed calls are reached by
 * moving the main looper's clock forward.
 */
package tj.formula55.global;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;
import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;

/** What the page asks through AndroidBridge, up to the server. */
public class BridgeTest extends AppTestBase {
    /**
     * The start page: the site root with source=app.
     */
    private static final String MIRROR = "http://localhost:8055/?source=app";

    private static WebAppBridge bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // Robolectric's shadow keeps the objects passed to addJavascriptInterface; this one is
        // looked up by the name the page uses.
        return (WebAppBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    /** The address of the next token-server call (under /fcm/ or /fid/). */
    private HttpUrl nextCall(String pathPrefix) throws InterruptedException {
        // awaitRequest skips calls under other paths, so a stray /fid/ call does not fail an /fcm/
        // check.
        RecordedRequest request = awaitRequest(pathPrefix);
        assertNotNull("no call to " + pathPrefix, request);
        return request.getRequestUrl();
    }

    private static Intent redirect(String path) {
        return new Intent().putExtra(MainActivity.REDIRECT_URL, path);
    }

    @Test
    public void passcodeOnOffAndChangeOpenThePasscodeScreen() {
        MainActivity activity = start(null);
        WebAppBridge bridge = bridge(activity);
        // Each index matches the expected type extra: 0 on, 1 off, 2 change.
        BooleanSupplier[] calls = {bridge::handlePasscodeOn, bridge::handlePasscodeOff, bridge::handleChangePasscode};
        Intent started = null;
        for (int type = 0; type < calls.length; type++) {
            assertTrue(calls[type].getAsBoolean());
            // Each call takes the next recorded start, so the three starts are checked in order.
            started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(PasscodeManagePasswordActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(type, started.getIntExtra("type", -1));
        }
        // started is left at the change request, the only one that asks for the old passcode
        // first.
        assertEquals(activity.getString(R.string.passcode_enter_old_passcode), started.getStringExtra("message"));
    }

    @Test
    public void callbackSwitchesPullToRefreshAndAPullReloadsOrStartsAgain() throws Exception {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeLayout);
        // 1 turns pull-to-refresh on and 0 turns it off.
        bridge(activity).callback(1);
        assertTrue(swipe.isEnabled());
        bridge(activity).callback(0);
        assertFalse(swipe.isEnabled());

        // SwipeRefreshLayout has no getter for its refresh listener, so reflection reads the
        // private field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        // On a page of the site, a pull reloads it.
        pull.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        webView.loadUrl("about:blank");
        // On about:blank, which is off the site, a pull loads the start page instead, and the
        // reload count stays 1.
        pull.onRefresh();
        assertEquals(MIRROR, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void appVersionAnswersTheVersionName() {
        // The version name of the test build.
        assertEquals("1.0", bridge(start(null)).appVersion());
    }

    @Test
    public void loginSendsNewLoginOrChangedTokenAndLaterTheInstallationId() throws Exception {
        WebAppBridge bridge = bridge(start(null));
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        // A first login: the server gets the new token, the app keeps token and user on success
        bridge.registerUserId(7);
        // The user id is stored only once the server call has succeeded, so the test waits for it.
        waitUntil(() -> SharedPref.read("UID", 0L) == 7);
        assertEquals(token, SharedPref.read("TOKEN", (String) null));
        HttpUrl call = nextCall("/fcm/");
        assertEquals("/fcm/new", call.encodedPath());
        assertEquals(token, call.queryParameter("token"));

        // The same user and token again
        bridge.registerUserId(7);
        // Nothing stored changes on a repeat login, so the test just runs the queued tasks before
        // it reads the call.
        shadowOf(getMainLooper()).idle();
        call = nextCall("/fcm/");
        assertEquals("/fcm/login", call.encodedPath());
        assertEquals(token, call.queryParameter("oldToken"));

        // The same user with a new token
        FirebaseMessaging.getInstance().deleteToken();
        // After deleteToken, getToken gives a new token.
        String newToken = FirebaseMessaging.getInstance().getToken().getResult();
        bridge.registerUserId(7);
        waitUntil(() -> newToken.equals(SharedPref.read("TOKEN", (String) null)));
        call = nextCall("/fcm/");
        assertEquals("/fcm/changed", call.encodedPath());
        assertEquals(newToken, call.queryParameter("token"));
        assertEquals(token, call.queryParameter("oldToken"));

        // 5 s later, one installation-id login per login
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The idleFor above moved the clock 5 s, which runs the delayed installation-id calls: one
        // for each of the three logins.
        String fId = FirebaseInstallations.getInstance().getId().getResult();
        for (int i = 0; i < 3; i++) {
            call = nextCall("/fid/");
            assertEquals("/fid/login", call.encodedPath());
            assertEquals("7", call.queryParameter("userId"));
            assertEquals(fId, call.queryParameter("fId"));
        }
    }

    @Test
    public void logoutForgetsTokensAndSendsTheOldToken() throws Exception {
        WebAppBridge bridge = bridge(start(null));
        // The token from before logout, to compare with the one the server receives.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // As a login and the page left them
        SharedPref.write("TOKEN", token);
        SharedPref.write("USER_LOGGED", 1);
        SharedPref.write("USER_TOKEN", "\"page-token\"");

        // Logout sets the login flag to 0, drops the page token and replaces the Firebase token.
        bridge.unregisterUserId(8);
        assertEquals(0, SharedPref.read("USER_LOGGED", -1));
        assertNull(SharedPref.read("USER_TOKEN", (String) null));
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
        HttpUrl call = nextCall("/fcm/");
        assertEquals("/fcm/logout", call.encodedPath());
        assertEquals("8", call.queryParameter("userId"));
        // The server gets the token from before the logout.
        assertEquals(token, call.queryParameter("oldToken"));
    }

    @Test
    public void signUpSendsTheInstallationIdFiveSecondsLater() throws Exception {
        bridge(start(null)).signUpSuccess(9);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Sign-up sends /fid/register rather than /fid/login, with the user id and the
        // installation id.
        HttpUrl call = nextCall("/fid/");
        assertEquals("/fid/register", call.encodedPath());
        assertEquals("9", call.queryParameter("userId"));
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), call.queryParameter("fId"));
    }

    @Test
    public void failedCallsAreStoredAndReplayedOnTheNextResume() throws Exception {
        // With token-server answers of 500, both calls fail and are stored.
        tokenStatus = 500;
        WebAppBridge bridge = bridge(start(null));
        bridge.unregisterUserId(10);
        // The FCM call's address and kind are stored first; the delayed FID call is stored the
        // same way below.
        waitUntil(() -> SharedPref.read("FCM_FAILED_URL", (String) null) != null);
        bridge.signUpSuccess(10);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> SharedPref.read("FID_FAILED_URL", (String) null) != null);
        assertEquals("logout", SharedPref.read("FCM_FAILURE", (String) null));
        assertEquals("FID_TYPE_SIGN_UP", SharedPref.read("FID_FAILURE", (String) null));
        String fcmUrl = SharedPref.read("FCM_FAILED_URL", (String) null);
        String fidUrl = SharedPref.read("FID_FAILED_URL", (String) null);
        // The stored address is exactly the one that was requested.
        assertEquals(fidUrl, nextCall("/fid/register").toString());

        // The next resume replays both, to the same addresses; success clears them
        tokenStatus = 200;
        // Starting the activity again resumes it, which replays both stored calls.
        start(null);
        // The prefix /f matches both calls. Their order is not fixed, so they are sorted, and
        // /fcm/ comes before /fid/ because c precedes i.
        List<String> replayed = new ArrayList<>(List.of(nextCall("/f").toString(), nextCall("/f").toString()));
        Collections.sort(replayed);
        assertEquals(List.of(fcmUrl, fidUrl), replayed);
        // Each success clears its stored address and kind.
        waitUntil(() -> SharedPref.read("FCM_FAILED_URL", (String) null) == null
                && SharedPref.read("FID_FAILED_URL", (String) null) == null);
        assertNull(SharedPref.read("FCM_FAILURE", (String) null));
        assertNull(SharedPref.read("FID_FAILURE", (String) null));
    }

    @Test
    public void redirectOpensItsPathOnTheMirror() {
        // A push tap that starts the app
        WebView started = start(redirect("news/5")).findViewById(R.id.webview);
        // The REDIRECT_URL path goes between the mirror root and its query, so news/5 gives
        // /news/5?source=app.
        assertEquals("http://localhost:8055/news/5?source=app", shadowOf(started).getLastLoadedUrl());

        // Without the extra the start page loads; a push tap then reaches the running activity
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("from", "push")).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // A push extra without a path leaves the start page in place.
        assertEquals(MIRROR, shadowOf(webView).getLastLoadedUrl());
        // A new intent sent to the running activity loads its path in the same WebView.
        controller.newIntent(redirect("news/6"));
        assertEquals("http://localhost:8055/news/6?source=app", shadowOf(webView).getLastLoadedUrl());
    }
}
