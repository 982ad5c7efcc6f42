/*
 * Checks how MainActivity starts. With a network it loads MIRROR into the WebView, and the title
 * of the page passed to onPageFinished decides the next step: either the splash gives way to the
 * WebView, or the search moves on and ends in a connection error alert. With no network it shows
 * the alert and loads nothing.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tj.formula55.global.pref.SharedPref;

/** The start. */
public class StartTest extends AppTestBase {
    private static final String MIRROR = "http://localhost:8055/?source=app";

    /**
     * Returns the given title without loading anything, so a test chooses what onPageFinished
     * finds on the page.
     */
    static WebView page(Context context, String title) {
        return new WebView(context) {
            @Override
            public String getTitle() {
                return title;
            }
        };
    }

    @Test
    public void answeringMirrorLoadsAndAppPageShowsWebView() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(MIRROR, shadowOf(webView).getLastLoadedUrl());
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());

        WebView appPage = page(activity, "Formula55");
        // With the app's own title, finishing hides the splash and version label, shows the
        // WebView and evaluates JavaScript on the page passed in, not on the activity's WebView.
        shadowOf(webView).getWebViewClient().onPageFinished(appPage, MIRROR);
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appVersion).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The page's login token is kept by the app
        shadowOf(appPage).getLastEvaluatedJavascriptCallback().onReceiveValue("\"page-token\"");
        // The stored value is the raw JavaScript result, quotes included, as evaluateJavascript
        // delivered it.
        assertEquals("\"page-token\"", SharedPref.read("USER_TOKEN", (String) null));
    }

    @Test
    public void ownPageWithAnotherTitleEndsInConnectionError() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The answering mirror is the only one left, so the search ends on a blank page
        client.onPageFinished(page(activity, "Not found"), MIRROR);
        // Another title on the mirror moves the search on; with no mirror left URL_INDEX becomes
        // -1, and the next finish, on about:blank, brings the "Connection error" alert.
        assertEquals(-1, SharedPref.read("URL_INDEX", 0));
        client.onPageFinished(page(activity, "about:blank"), "about:blank");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ошибка соединения", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void noNetworkShowsConnectionDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the alert shows before anything is loaded, so the WebView's last
        // address stays null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start(null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ошибка соединения", shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
