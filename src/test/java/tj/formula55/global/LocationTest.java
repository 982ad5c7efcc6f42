/*
 * Drives MainActivity's location flow from start to finish. GPS switched off brings an alert, and
 * switching it on closes that alert. A simulated fix is then turned into a country by the shadowed
 * Geocoder and stored in SharedPref, and the WebViewClient's page starts are checked for country
 * cookies. The shadow replaces Geocoder for the whole class through @Config, so no geocoding
 * service is reached.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

import tj.formula55.global.pref.SharedPref;

/** Location. */
@Config(shadows = LocationTest.DushanbeGeocoder.class)
public class LocationTest extends AppTestBase {
    /**
     * The same address is used to start pages and to read their cookies back.
     */
    private static final String MIRROR = "http://localhost:8055/?source=app";

    /** The device's geocoder, which places every location in Tajikistan (each app Geocoder is new). */
    @Implements(Geocoder.class)
    public static class DushanbeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("Tajikistan");
            address.setCountryCode("TJ");
            return List.of(address);
        }
    }

    @Test
    public void locationSwitchedOnGivesCountrySentAsCookiesThreeTimesWhileLoggedIn() {
        // Granted before start, so the run reaches the provider check without a permission request
        // to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS off at start brings the app's alert titled "Location disabled".
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start(null);

        // After the update check, location starts and finds it switched off
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Локация отключена", shadowOf(dialog).getTitle().toString());

        // Switched on, the alert goes and GPS is tracked
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The alert closes by itself once the provider is on; no button is pressed.
        waitUntil(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.56);
        location.setLongitude(68.78);
        shadowOf(locationManager).simulateLocation(location);
        // The country is not stored at the moment of the fix, so the test waits for GPS_COUNTRY
        // before reading it.
        waitUntil(() -> !SharedPref.read("GPS_COUNTRY", "").isEmpty());
        assertEquals("Tajikistan", SharedPref.read("GPS_COUNTRY", ""));
        assertEquals("TJ", SharedPref.read("GPS_COUNTRY_CODE", ""));

        // Logged out, page starts send nothing
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();
        // A real WebView lets CookieSyncManager.getInstance() pass; Robolectric's needs this
        CookieSyncManager.createInstance(activity);
        client.onPageStarted(webView, MIRROR, null);
        assertNull(cookies.getCookie(MIRROR));
        // Nothing is sent while logged out, yet the count already stands at 1, so the three sends
        // below count from 2 to 4.
        assertEquals(1, SharedPref.read("GPS_SENT_COUNT", 0));

        // Logged in, the first three page starts send the country, later ones no more
        SharedPref.write("USER_LOGGED", 1);
        // With USER_LOGGED at 1, each page start raises GPS_SENT_COUNT by one and sets the cookie,
        // for sent = 2, 3 and 4.
        for (int sent = 2; sent <= 4; sent++) {
            client.onPageStarted(webView, MIRROR, null);
            assertEquals(sent, SharedPref.read("GPS_SENT_COUNT", 0));
            assertEquals("country=Tajikistan; code=TJ", cookies.getCookie(MIRROR));
        }
        // The fifth start finds the count at 4, so the count is not raised and the country is no
        // longer in the cookie.
        client.onPageStarted(webView, MIRROR, null);
        assertEquals(4, SharedPref.read("GPS_SENT_COUNT", 0));
        assertFalse(cookies.getCookie(MIRROR).contains("Tajikistan"));
    }
}
