/*
 * Checks how MainActivity answers what the page in its WebView asks for: file uploads, downloads,
 * camera access, fullscreen video, back navigation, links that leave the site and SSL errors. Each
 * test starts the activity and uses the Robolectric shadow to get the WebChromeClient,
 * WebViewClient or DownloadListener the activity set on the WebView. It then calls their callbacks
 * directly, as the browser would. Results are read back from the shadows: started intents,
 * permission requests, DownloadManager requests, view visibility and the requested orientation.
 */
package tj.formula55.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** What the page asks of the app. */
public class PageTest extends AppTestBase {

    @Before
    public void grantLocation() {
        // So the start asks nothing: a request still open turns the page's requests away (empty results)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void fileUploadAsksPermissionsThenOffersCameraAndImagesAndReturnsThePick() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Collects every array passed to the page's file callback; page::add serves as the
        // ValueCallback, so an empty list means the page received nothing.
        List<Uri[]> page = new ArrayList<>();

        // Without the permissions they are asked and the page gets nothing
        assertFalse(chrome.onShowFileChooser(webView, page::add, null));
        // containsAll allows further permissions in the same request, as long as storage and
        // camera are both asked at once.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        assertTrue(page.isEmpty());

        // With them (and a camera app), a chooser of camera capture and images opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Gives ACTION_IMAGE_CAPTURE a resolvable activity so a camera option can be offered; the
        // package and class names are arbitrary.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The public pictures directory is made before the chooser opens; the capture intent is
        // then expected to carry an EXTRA_OUTPUT.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        assertTrue(chrome.onShowFileChooser(webView, page::add, null));
        // The chooser is started for a result, and this same Intent is handed to receiveResult
        // below so Robolectric can route the result to the request that started it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent images = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, images.getAction());
        assertEquals("image/*", images.getType());
        // Camera capture is the chooser's first initial intent, offered beside the image picker
        // that is its main EXTRA_INTENT.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The picked image goes back to the page
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with a data Uri reaches the page's callback once, as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, page.size());
        assertArrayEquals(new Uri[]{picked}, page.get(0));
    }

    @Test
    public void downloadGoesToPublicDownloadsNamedByAddressAndType() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        // Robolectric's MimeTypeMap starts with no mappings, so pdf is added here; without it this
        // file would get no extension, like the unknown type below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        // The file name is the address's last segment, report, plus the extension for
        // application/pdf, which gives report.pdf in the public Downloads directory.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8055/files/report",
                "Agent", "attachment", "application/pdf", 1024);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Each onDownloadStart makes one DownloadManager request, so the second call below is read
        // at index 1.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("http://localhost:8055/files/report"), request.getUri());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertEquals(Uri.fromFile(file), request.getDestination());

        // A type with no known extension adds none
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:8055/files/notes",
                "Agent", "attachment", "application/x-unknown", 1024);
        // The unknown type maps to no extension, so the name stays notes with no dot.
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes");
        assertEquals(Uri.fromFile(notes), shadowOf(downloads.getRequest(1)).getDestination());
    }

    /** The page's request for the camera. */
    static class CameraRequest extends PermissionRequest {
        /**
         * Stays null until grant is called, then holds exactly the array the activity granted.
         */
        String[] granted;
        /**
         * Set by deny, so the test can see the refusal path.
         */
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("http://localhost:8055/");
        }

        @Override
        public String[] getResources() {
            // Only video capture is asked for, and the activity turns that into a request for the
            // Android CAMERA permission alone, as the check below shows.
            return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void cameraIsAskedAndRefusalShowsSettingsAlertOrGrantedWhenPermitted() {
        MainActivity activity = start(null);
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.webview)).getWebChromeClient();

        // Not permitted: asked; refused: the page is denied and the settings alert shows
        CameraRequest refused = new CameraRequest();
        chrome.onPermissionRequest(refused);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Robolectric shows no permission dialog, so the answer is fed in by hand with the same
        // request code; PERMISSION_DENIED leads to deny and the alert titled "Camera access
        // disabled".
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.denied);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Доступ к камере отключен", shadowOf(dialog).getTitle().toString());

        // Permitted: granted at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest permitted = new CameraRequest();
        // With CAMERA already held, no permission request is made and grant receives the same
        // resources the page asked for.
        chrome.onPermissionRequest(permitted);
        assertArrayEquals(permitted.getResources(), permitted.granted);
    }

    @Test
    public void fullscreenVideoFillsScreenInLandscapeAndHidingRestoresPage() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        // A one-element array lets the lambda set the flag, because a captured local must be
        // effectively final.
        boolean[] hidden = {false};

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Hiding calls the callback passed to onShowCustomView, empties and hides the container,
        // shows the WebView again and sets the orientation back to UNSPECIFIED.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertNotNull(chrome.getVideoLoadingProgressView());
    }

    @Test
    public void backLinksAndSslErrorsAreHandled() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Back goes back in the page's history
        shadowOf(webView).setCanGoBack(true);
        // With history left, back calls goBack once and the activity stays; the same call at the
        // end, with no history, finishes it.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A tel: link or another site's page goes to another app, a link of the site stays in the WebView
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+10000000000"));
        // A tel: link returns true and starts an ACTION_VIEW with the link as its data instead of
        // loading it in the WebView.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+10000000000"), call.getData());
        // The site's address inside the query does not keep the link in the WebView, so the match
        // is not a plain search of the whole string.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/?from=http://localhost:8055/"));
        assertEquals(Uri.parse("https://example.org/?from=http://localhost:8055/"), shadowOf(activity).getNextStartedActivity().getData());
        // A link on the site is loaded by the activity and still returns true, so the WebView does
        // not load it a second time.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8055/news"));
        assertEquals("http://localhost:8055/news", shadowOf(webView).getLastLoadedUrl());

        // A link that no app opens leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws when no activity resolves the intent; the
        // call still returns true and the last loaded address is unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=example"));
        assertEquals("http://localhost:8055/news", shadowOf(webView).getLastLoadedUrl());

        // A page with an SSL error is not loaded
        boolean[] cancelled = {false};
        // Records a call to cancel, which shows the error ends in cancel and the page is not
        // loaded.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // An untrusted certificate for another host, given with SSL_UNTRUSTED.
        SslCertificate certificate = new SslCertificate("example.org", "Unknown CA", new Date(), new Date());
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.org/"));
        assertTrue(cancelled[0]);

        // With no history left, back leaves
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
