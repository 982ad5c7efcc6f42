/*
 * Hosts a WebView on a web app and connects the page to native features: file and camera pickers,
 * downloads, location cookies, push tokens, passcode screens and app updates. onCreate reads the
 * URL list and starts a concurrent probe, and the first address it reports becomes the single
 * entry of Urls, which loadLink then opens. The page-load callbacks compare the page title with
 * the expected one to decide whether to reveal the page, show a connection error or move to the
 * next address. Urls and urlIndex hold the current base address, which navigation, cookies and
 * redirects all read, while SharedPref holds login, token, country and retry state across
 * launches. Runtime permission prompts return through onRequestPermissionsResult and are routed by
 * request code, and location work waits until showWebView sets isUpdaterFinished.
 */
package tj.formula55.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tj.formula55.global.bridges.BridgeListener;
import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.bridges.WebViewListener;
import tj.formula55.global.gps.GPSTrack;
import tj.formula55.global.helpers.ConcurrentUrlChecker;
import tj.formula55.global.icon_changer.bottom_sheet.BottomSheetIcon;
import tj.formula55.global.passcodelock.LayoutHelper;
import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;
import tj.formula55.global.updater.UpdaterChecker;
import tj.formula55.global.web.OkService;

/**
 * Several bridge callbacks below wrap their UI work in runOnUiThread before touching views or
 * flags.
 */
public class MainActivity extends AppCompatActivity implements BridgeListener, LocationListener, WebViewListener {
    /**
     * Extra key whose value onNewIntent inserts into the base URL in front of its query string.
     */
    public static String REDIRECT_URL = "redUrl";
    private WebView webView;
    private SwipeRefreshLayout layoutRefresh;
    /**
     * Pre-Lollipop chooser callback, taking one Uri; onActivityResult uses it once and then sets
     * it to null.
     */
    private ValueCallback<Uri> asw_file_message;
    /**
     * Lollipop-and-later chooser callback; it must get exactly one onReceiveValue call, which is
     * why it is reset to null after every delivery.
     */
    private ValueCallback<Uri[]> asw_file_path;
    /**
     * "file:" URI of the temp photo the camera was asked to write, returned to the page when the
     * chooser result carries no data.
     */
    private String asw_cam_message;
    /**
     * Request code of the combined camera/gallery chooser, matched in onActivityResult.
     */
    private static final int asw_file_req = 11111;
    public PermissionRequest permissionRequest;
    /**
     * Serves both as the permission request code and as the location selector of check_permission.
     */
    private static final int loc_perm = 1;
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int MY_EXTERNAL_STORAGE_REQUEST_CODE = 101;
    /**
     * Request code for the storage and camera prompts raised by get_file.
     */
    private static final int file_perm = 2232;
    private UpdaterChecker updater;
    /**
     * Stays false until showWebView runs; checkNewVersion repeats the update check on every resume
     * while it is false, and checkPermissionLocation does nothing until it is true.
     */
    private boolean isUpdaterFinished = false;
    /**
     * Location-disabled dialog without buttons; onProviderEnabled and onPause close it.
     */
    AlertDialog alert;
    /**
     * Built once by whichever of showSettingsAlert or showCameraSettingsAlert runs first, then
     * reused.
     */
    AlertDialog alertSettings;
    AlertDialog alertDialog;
    GPSTrack gps;
    /**
     * Replaced on every registerUserId and signUpSuccess call; used only to delay the
     * installation-ID request.
     */
    private static Handler handler;
    private String TAG = "MYMAINACTIVITY";
    /**
     * Starts as the whole resource list; findWorkingUrl replaces it with a one-element array
     * holding the reachable address.
     */
    private String[] Urls;
    /**
     * Index into Urls of the current base address; onPageFinished raises it while stepping through
     * candidates, and findWorkingUrl resets it to 0.
     */
    private int urlIndex = 0;
    private String urlUpdater;
    /**
     * The download fields keep the last request so download() can still run once the storage
     * permission result arrives later.
     */
    private String downloadurl;
    private String downloaduserAgent;
    private String downloadcontentDisposition;
    private String downloadmimeType;
    private long downloadcontentLength;

    /**
     * setContentView runs first because the view lookups below need the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_main);

        layoutRefresh = findViewById(R.id.swipeLayout);
        // Pull-to-refresh starts off; the scroll listener at the end of onCreate turns it on only
        // while the page is at its top.
        layoutRefresh.setEnabled(false);

        LayoutHelper.checkDisplaySize(this, getResources().getConfiguration());
        super.onCreate(savedInstanceState);
        // Forces the light theme whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        updater = UpdaterChecker.newInstance();
        updater.init(this, this);

        // SharedPref has to be initialised before findWorkingUrl and the WebView callbacks read or
        // write it.
        SharedPref.init(getApplicationContext());
        Urls = getResources().getStringArray(R.array.urls);
        urlUpdater = getResources().getString(R.string.updater_url);
        // Returns at once; the page is loaded from the probe's onResult callback, not here.
        findWorkingUrl();

        TextView textView = findViewById(R.id.appVersion);
        // appVersion comes from OkService, so a version name of 2.3 shows as "v2.3".
        textView.setText("v".concat(appVersion()));

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Registered only on Q and later; onDestroy unregisters under the same check, so both
        // conditions must change together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UpdaterChecker.INSTALL_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Tiramisu and later a receiver must state whether it is exported; not exported
                // means only broadcasts from within the app reach it.
                registerReceiver(installCompleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(installCompleteReceiver, filter);
            }
        }

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every onCreate; Android keeps one channel per id, so repeating the call does
            // not add channels.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        // Also called in onResume and after every token fetch, so the topic list is renewed often.
        subscribeToFcmTopics();

        //***** Initializing Web View
        webView = findViewById(R.id.webview);
        // A scale of 0 leaves the WebView's default zoom in charge, which works with the overview
        // and wide-viewport settings below.
        webView.setInitialScale(0);

        WebSettings webSettings = webView.getSettings();
        // JavaScript has to be on for the AndroidBridge interface and for the localStorage token
        // exchange in onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(true);
        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // With multiple windows off, links that open a new window load in this WebView instead of
        // creating one.
        webSettings.setSupportMultipleWindows(false);

        //***** Setting Web View
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        // Page geolocation follows the same ConstWebView.ASWP_LOCATION flag that gates the native
        // location code.
        webSettings.setGeolocationEnabled(ConstWebView.ASWP_LOCATION);
        // Pages reach the bridge as window.AndroidBridge; the activity is passed as both of the
        // bridge's listeners.
        webView.addJavascriptInterface(new WebAppBridge(this, this), "AndroidBridge");

        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // When set, the next onPageFinished empties the back stack once, leaving the newly
            // finished page as the only entry.
            private boolean clearHistory = false;
            public void clearHistory() {
                clearHistory = true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // Do not load pages with invalid SSL certificates
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Refresh stays off while a page loads; the scroll listener turns it back on
                // later.
                layoutRefresh.setEnabled(false);
                // Runs at page start so the country cookies are in place before the page makes
                // further requests.
                sendLocation(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Clearing waits until the page has finished, so the finished page itself is kept.
                if (clearHistory) {
                    Log.d(TAG, "clearHistory now");
                    clearHistory = false;
                    webView.clearHistory();
                }

                super.onPageFinished(view, url);
                Log.d("URL onPageFinished", url);
                layoutRefresh.setRefreshing(false);

                // The title decides the state: the expected title shows the app page,
                // "about:blank" means every candidate failed or the device is offline, and any
                // other title on a known host moves to the next candidate.
                if (view.getTitle().equals(getString(R.string.web_page_title))) {
                    findViewById(R.id.splashscreen).setVisibility(View.GONE);
                    findViewById(R.id.appVersion).setVisibility(View.GONE);
                    findViewById(R.id.webview).setVisibility(View.VISIBLE);
                    // evaluateJavascript returns the value JSON-encoded, so a stored string comes
                    // back quoted (for example "\"abc\"") and a missing item comes back as the
                    // text null, which is what the check below rejects.
                    view.evaluateJavascript("javascript:localStorage.getItem('token')", s -> {
                        if (s != null && !s.isEmpty() && !s.equals("null")) {
                            // The token is saved still in quoted form, and
                            // setLocalStorageAccessToken relies on that when it inserts it as a
                            // JavaScript string literal.
                            SharedPref.write("USER_TOKEN", s);
                        } else {
                            // If the page lost its token, the saved one is written back, and the
                            // page reloads to use it.
                            setLocalStorageAccessToken(view);
                        }
                    });
                } else if (view.getTitle().equals("about:blank")) {
                    showConnectionErr(getResources().getString(R.string.check_internet));
                } else {
                    // A page from one of our own hosts that isn't the app page: try the next url
                    if (isSelfUrl(url)) {
                        view.stopLoading();
                        // The pre-increment keeps urlIndex equal to the index actually loaded.
                        // Example with three entries: a wrong title at index 0 loads index 1. Once
                        // findWorkingUrl has cut Urls to one entry, Urls.length-1 is 0, so the
                        // first wrong title goes straight to about:blank.
                        if (urlIndex < Urls.length-1) {
                            view.loadUrl(Urls[++urlIndex]);
                        } else {
                            // The -1 is written before about:blank loads, and the finish of that
                            // blank page then shows the connection dialog.
                            SharedPref.write("URL_INDEX", -1);
                            view.loadUrl("about:blank");
                        }
                    }
                }
            }
            private boolean isSelfUrl(String url) {
                boolean found = false;
                try {
                    URL aURL = new URL(url);
                    Log.d("aURL.getHost()", aURL.getHost());
                    for (String s: Urls) {
                        if (s.contains(aURL.getHost())) {
                            found = true;
                            Log.d("break check", s);
                            break;
                        }
                    }
                } catch (MalformedURLException e) {
                    found = false;
                }
                return found;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the load after the error; any exception from stopLoading is ignored.
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("URL shUrlLoading", url);
                if(isSameOrigin(url, Urls[urlIndex])) {
                    view.loadUrl(url);
                }
                else{
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app opens this link: the page stays as it is
                    }
                }
                return true;
            }
        });

        // The listener saves every parameter first because, when the storage permission is
        // missing, download() only runs later from onRequestPermissionsResult.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            downloadurl = url;
            downloaduserAgent = userAgent;
            downloadcontentDisposition = contentDisposition;
            downloadmimeType = mimetype;
            downloadcontentLength = contentLength;
            // Storage permission is checked at runtime only from M through P; on other versions
            // the file is handed to DownloadManager straight away.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean write_perm = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!write_perm) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_EXTERNAL_STORAGE_REQUEST_CODE);
                } else {
                    download();
                }
            } else {
                download();
            }
        });

        // With nothing loaded, or only the blank error page showing, refresh goes through loadLink
        // again, which re-checks connectivity and any redirect extra; otherwise it reloads the
        // current page.
        layoutRefresh.setOnRefreshListener(() -> {
            if (webView.getUrl() != null ) {
                if (webView.getUrl().equals("about:blank")) {
                    loadLink();
                }
                else {
                    webView.reload();
                }
            }
            else {
                loadLink();
            }
        });

        // Refresh is allowed only while the page is scrolled to the top, so a downward swipe in
        // mid-page scrolls the content. callback() can also switch refresh until the next scroll
        // event.
        layoutRefresh.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (webView.getScrollY() == 0)
                layoutRefresh.setEnabled(true);
            else
                layoutRefresh.setEnabled(false);
        });
    }

    /**
     * Probes every entry of Urls at once. The first one reported becomes the only entry and is
     * loaded on the UI thread. If the probe ends with no result while the device is online, it
     * runs again after 10 seconds; if offline, checkConnection shows the retry dialog and nothing
     * is scheduled.
     */
    private void findWorkingUrl() {
        ConcurrentUrlChecker.findFirstMatchingUrl(Arrays.asList(Urls), new ConcurrentUrlChecker.UrlCheckerResultListener() {
            // Per-attempt flag that lets onComplete tell whether onResult ran in this attempt.
            boolean hasResult = false;
            @Override
            public void onResult(String s) {
                hasResult = true;
                System.out.println("findFirstMatchingUrl Match found: " + s);
                urlIndex = 0;
                Urls = new String[1];
                Urls[0] = s;
                runOnUiThread(() -> loadLink());
            }

            @Override
            public void onError(Throwable throwable) {
                System.out.println("onError " + throwable.getMessage());
            }

            @Override
            public void onComplete() {
                System.out.println("onComplete");
                if (!hasResult) {
                    System.out.println("onComplete no results");
                    runOnUiThread(() -> {
                        if (checkConnection()) {
                            System.out.println("onComplete Thread.sleep");
                            // One scheduler thread per retry. Calling shutdown straight after
                            // schedule still lets the delayed task run, because by default a
                            // scheduled executor runs delayed tasks that were queued before
                            // shutdown.
                            ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
                            ses.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    findWorkingUrl();
                                }
                            }, 10, TimeUnit.SECONDS);
                            ses.shutdown();
                        }
                    });
                }
            }
        });
    }

    /**
     * Takes the last path segment as the file name and adds an extension from the MIME type when
     * it has no dot. Example: /files/report with application/pdf gives report.pdf. Because split
     * drops trailing empty strings, /docs/ gives docs.
     */
    private void download() {
        String filename = Uri.parse(downloadurl).getPath();
        String[] filenames = filename.split("\\/");
        filename = filenames[filenames.length - 1];
        if (!filename.contains(".")) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String ext = mimeTypeMap.getExtensionFromMimeType(downloadmimeType);
            filename = ext != null ? filename + "." + ext : filename;
        }
        System.out.println("***************** downloadUri " + downloadurl);
        System.out.println("***************** contentDisposition " + downloadcontentDisposition);
        System.out.println("***************** mimeType " + downloadmimeType);
        System.out.println("***************** fileName " + filename);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadurl));
        // The file goes to the public Downloads folder, its notification stays after completion,
        // and the page's User-Agent is sent so the server sees the same client as the WebView.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.addRequestHeader("User-Agent", downloaduserAgent);

        DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Runs only when a non-empty saved token exists. The saved value still holds its JSON quotes,
     * so appending it gives a valid string argument to setItem. The reload makes the page start
     * with the token, and the next onPageFinished then finds it and saves it again.
     */
    private static void setLocalStorageAccessToken(WebView view) {
        String auth_token = SharedPref.read("USER_TOKEN", null);
        Log.d("AccessToken", "SharedPref access token present: " + (auth_token != null));
        if (auth_token != null && !auth_token.isEmpty() && !auth_token.equals("null")) {
            view.evaluateJavascript("javascript:localStorage.setItem('token', " + auth_token + ")", s -> {
                view.reload();
            });
        }
    }

    /**
     * Called from unregisterUserId, so the logged-out session's token is no longer written back
     * into the page.
     */
    private static void removeAccessToken() {
        SharedPref.write("USER_TOKEN", null);
    }

    /**
     * Only the chooser request code is handled here; the passcode screens started with codes 0 to
     * 2 go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == asw_file_req && asw_file_path != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Uri[] results = null;
                // Sets the status bar colour again once the chooser returns.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

                // An OK result with no data means the camera wrote to asw_cam_message; with data,
                // the picked file's URI is used. Cancelling leaves results null, which tells the
                // page that nothing was chosen.
                if(resultCode == Activity.RESULT_OK) {
                    if (intent == null || intent.getData() == null) {
                        if (asw_cam_message != null) {
                            results = new Uri[]{Uri.parse(asw_cam_message)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // Clearing the callback after delivery lets onShowFileChooser accept the next
                // request.
                asw_file_path.onReceiveValue(results);
                asw_file_path = null;
            }
            else{
                if (asw_file_message == null) {
                    return;
                }

                // The legacy path passes a single Uri, or null when cancelled or when no intent
                // came back.
                Uri result = intent == null || resultCode != MainActivity.RESULT_OK ? null : intent.getData();

                asw_file_message.onReceiveValue(result);
                asw_file_message = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume(){
        // Every resume retries failed OkService work and failed installation-ID calls, renews
        // topics, registers the GPS receiver that onPause removes, and repeats the update check
        // until it has finished.
        super.onResume();
        OkService.getInstance(getApplicationContext()).retryIfFailed();
        retryOnFidErrors();
        subscribeToFcmTopics();

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        registerReceiver(gpsSwitchStateReceiver, filter);

        checkNewVersion();
    }

    /**
     * Does nothing until the update check has finished. If the permission is missing, it asks only
     * when no rationale is due, that is on the first request or after a permanent denial; if
     * granted, it builds the tracker and reads a location.
     */
    private void checkPermissionLocation() {
        if (isUpdaterFinished) {
            Log.i("perm:", "checkPermissionLocation");
            if (!check_permission(loc_perm)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    askLocationPermission();
                }
            } else {
                getGps();
                getLocation();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // The tracker is stopped only when location permission is held, and it is then dropped so
        // the next getGps builds a new one.
        if(check_permission(loc_perm)) {
            getGps().stopUsingGPS();
        }
        gps = null;
        // Must stay paired with the registration in onResume.
        unregisterReceiver(gpsSwitchStateReceiver);
        // The location dialogs are made cancellable first so cancel() can close them while the
        // activity is not visible.
        if (alert != null) {
            alert.setCancelable(true);
            alert.cancel();
        }

        if (alertSettings != null) {
            alertSettings.setCancelable(true);
            alertSettings.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Same version check as the registration in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterReceiver(installCompleteReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        System.out.println("onRequestPermission " + requestCode + " " + Arrays.toString(permissions));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == loc_perm) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            }
        } else if (requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.permissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.permissionRequest != null) {
                    this.permissionRequest.deny();
                }
                showCameraSettingsAlert();
            }
        } else if (requestCode == MY_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Вы навсегда отклонили разрешение на хранение, необходимое для загрузки этого файла. Если вы хотите загрузить его, перейдите в настройки и разрешите разрешение на хранение.")
                            .setPositiveButton("Настройки", (dialog, id) -> {
                                //go to settings
                                Intent s = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package: URI with this package name opens this app's details
                                // screen.
                                Uri u = Uri.fromParts("package", getPackageName(), null);
                                s.setData(u);
                                startActivity(s);
                            })
                            .setNegativeButton("Отмена", (dialog, id) -> {
                                // User cancelled the dialog
                            });
                    builder.show();
                }
            }
        }
    }

    /**
     * The type extra selects the passcode screen's mode (0 turns the passcode on, 1 turns it off,
     * 2 changes it), and the request code equals the type. Each of these methods always returns
     * true.
     */
    @Override
    public boolean handlePasscodeOn() {
        Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", 0);
        startActivityForResult(intent, 0);
        return true;
    }

    @Override
    public boolean handlePasscodeOff() {
        Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 1);
        return true;
    }

    @Override
    public boolean handleChangePasscode() {
        Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", 2);
        // A change starts by asking for the old passcode, so that prompt text is passed in.
        intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));
        startActivityForResult(intent, 2);
        return true;
    }

    @Override
    public void callback(int status) {
        runOnUiThread(() -> {
            if (status == 0) {
                layoutRefresh.setEnabled(false);
            } else {
                layoutRefresh.setEnabled(true);
            }
        });
    }

    @Override
    public String appVersion() {
        return OkService.getInstance(getApplicationContext()).getAppVerName();
    }

    @Override
    public void registerUserId(long uid) {
        System.out.println("registerUserId FCM registration token ");
        Log.d(TAG, "Fetching FCM registration token!");
        SharedPref.write("USER_LOGGED", 1);
        // Read before the asynchronous token fetch, so the listener compares against the uid saved
        // at call time.
        long storedUid = SharedPref.read("UID", 0L);
        // A different uid restarts the cookie window in sendLocation, so the new user's country is
        // sent on the next page loads.
        if (storedUid != uid) {
            SharedPref.write("GPS_SENT_COUNT", 1);
            Log.d(TAG, "registerUserId GPS_SENT_COUNT 1");
        }

        // Get new FCM registration token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                return;
            }
            String deviceToken = task.getResult();

            if (deviceToken != null) {
                String storedToken = SharedPref.read("TOKEN", null);
                if (storedToken != null) {
                    if (storedToken.equals(deviceToken)) {
                        if (storedUid == uid) {
                            OkService.getInstance(getApplicationContext()).tokenLogin(uid, storedToken);
                        } else {
                            OkService.getInstance(getApplicationContext()).tokenNew(uid, deviceToken);
                        }
                    } else {
                        if (storedUid == uid) {
                            OkService.getInstance(getApplicationContext()).tokenUpdated(deviceToken, uid);
                        } else {
                            OkService.getInstance(getApplicationContext()).tokenNew(uid, deviceToken);
                        }
                    }
                } else {
                    OkService.getInstance(getApplicationContext()).tokenNew(uid, deviceToken);
                }
            }

            // Log
            String msg = getString(R.string.msg_token_fmt, deviceToken);
            Log.d(TAG, msg);
            subscribeToFcmTopics();
        });

        handler = new Handler();
        handler.postDelayed(() -> {
            Log.d(TAG, "FID_TYPE_SIGN_IN userId " + uid);
            getFcmInstallationId(uid, "FID_TYPE_SIGN_IN");
        }, 5000);
    }

    @Override
    public void unregisterUserId(long uid) {
        System.out.println("unregisterUserId FCM registration token ");
        Log.d(TAG, "Unregistering registration token!");
        SharedPref.write("USER_LOGGED", 0);
        removeAccessToken();
        FirebaseMessaging.getInstance().deleteToken();
        OkService.getInstance(getApplicationContext()).tokenLogout(uid);
    }

    @Override
    public void signUpSuccess(long uid) {
        handler = new Handler();
        handler.postDelayed(() -> {
            Log.d(TAG, "signUpSuccess userId " + uid);
            getFcmInstallationId(uid, "FID_TYPE_SIGN_UP");
        }, 5000);
    }

    /**
     * Asks for permission only when it is missing, then builds the tracker lazily. onPause and
     * onProviderEnabled set gps to null to force a rebuild.
     */
    public GPSTrack getGps() {
        askLocationPermission();
        if (gps == null)
            gps = new GPSTrack(this, this);

        return gps;
    }

    /**
     * Returns "lat,lng" (for example "38.5,68.7") or "0,0" when location is off, not permitted or
     * without a fix. A country change is saved along with its code, and GPS_SENT_COUNT is reset to
     * 1 so sendLocation sends the new country.
     */
    public String getLocation() {
        askLocationPermission();
        if(ConstWebView.ASWP_LOCATION && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || check_permission(loc_perm))) {
            gps = getGps();
            double lt, lg;
            lt = gps.getLatitude();
            lg = gps.getLongitude();

            if (gps.canGetLocation()) {
                // Exactly 0,0 is treated as no fix yet.
                if (lt != 0 || lg != 0) {
                    Address adr = gps.getAddress();
                    if (adr != null) {
                        String pref_country = SharedPref.read("GPS_COUNTRY", "");
                        if (!adr.getCountryName().equals(pref_country)) {
                            SharedPref.write("GPS_COUNTRY", adr.getCountryName());
                            SharedPref.write("GPS_COUNTRY_CODE", adr.getCountryCode());
                            SharedPref.write("GPS_SENT_COUNT", 1);
                        }
                        Log.i("getLocation()  locat:", adr.getCountryName() + " k " + adr.getCountryCode());
                    }
                    Log.i("New Updated Location:", lt + "," + lg);
                    return lt + "," + lg;
                }
                else
                    Log.i("New Updated Location:", "NULL");
            }
            else {
                Log.i("New Updated Location:", "FAIL");
                // The tracker cannot supply a location, so the blocking location dialog is shown.
                showEnableLocation();
            }

        }
        return "0,0";
    }

    /**
     * Both cookies are set for the current base URL. Null arguments become the text "null" through
     * string concatenation, and sendLocation relies on that to reset the cookies before it may
     * overwrite them.
     */
    private void setCookie(String country, String code) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(Urls[urlIndex], "country=" + country);
        cookieManager.setCookie(Urls[urlIndex], "code=" + code);
        Log.i("TERMIN:", "setCookie successful country " + country + " code " + code);
    }

    /**
     * A launch intent with a redirect extra goes through onNewIntent to load the redirected page;
     * anything else loads the base URL. A VIEW intent with openIconChanger also opens the icon
     * sheet.
     */
    private void loadLink(){
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey(REDIRECT_URL)) {
                onNewIntent(getIntent());
            }
            else {
                initUrlConnection();
            }
        } else {
            initUrlConnection();
        }
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            if (getIntent().hasExtra("openIconChanger")) {
                showIconChanger();
            }
        }
    }

    @Override
    public void showIconChanger() {
        BottomSheetIcon bottomSheetDialogFragment = new BottomSheetIcon();
        bottomSheetDialogFragment.show(getSupportFragmentManager(),
                "ModalBottomSheet");
    }

    /**
     * Loads the current base address when online, otherwise shows the connection dialog.
     */
    private void initUrlConnection() {
        if (checkInternetConnection(this))
            webView.loadUrl(Urls[urlIndex]);
        else
            showConnectionErr(getResources().getString(R.string.check_internet));
    }

    /**
     * The network must be both available and connected; with no active network it returns false.
     */
    private boolean checkInternetConnection(Activity context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Works only while logged in. GPS_SENT_COUNT opens a window of three page starts: 1 becomes 2,
     * 2 becomes 3 and 3 becomes 4, and on each of those the saved country replaces the cookies
     * reset just before. At 4 or 0 the cookies stay "null".
     */
    private void sendLocation(String url){
        int user_logged = SharedPref.read("USER_LOGGED", 0);
        if (user_logged > 0) {
            CookieSyncManager.getInstance().sync();
            setCookie(null, null);
            int gcount = SharedPref.read("GPS_SENT_COUNT", 0);
            Log.d(TAG, "onPageFinished GPS_SENT_COUNT " + gcount);
            if (gcount > 0 && gcount < 4) {
                gcount = gcount + 1;
                SharedPref.write("GPS_SENT_COUNT", gcount);
                Log.i("New sentCount Location:", String.valueOf(gcount));
                String country = SharedPref.read("GPS_COUNTRY", null);
                String code = SharedPref.read("GPS_COUNTRY_CODE", null);
                if (country != null) {
                    setCookie(country, code);
                }
            }
        }
    }

    private void subscribeToFcmTopics() {
        final String[] topics = getResources().getStringArray(R.array.topics);
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * On success the type decides the OkService call, and a type that is neither of the two does
     * nothing. On failure the uid and type are saved so retryOnFidErrors tries again on the next
     * resume.
     */
    private void getFcmInstallationId(long uid, String type) {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.i("Installations", "Installation ID: " + task.getResult());

                switch (type) {
                    case "FID_TYPE_SIGN_IN":
                        OkService.getInstance(getApplicationContext()).fidOnLogin(uid, task.getResult());
                        break;

                    case "FID_TYPE_SIGN_UP":
                        OkService.getInstance(getApplicationContext()).installationId(uid, task.getResult());
                        break;
                }
            } else {
                Log.i("Installations", "Unable to get Installation ID");
                SharedPref.write("FID_USER_ID", uid);
                SharedPref.write("FID_FAILURE", type);
            }
        });
    }

    /**
     * A saved FID_USER_ID above 0 marks a failed installation-ID call, and a missing type is
     * retried as a sign-up. Without a saved failure, retrying is left to OkService.
     */
    private void retryOnFidErrors() {
        if (SharedPref.read("FID_USER_ID", 0L) > 0) {
            String type = SharedPref.read("FID_FAILURE", null);
            if (type != null) {
                getFcmInstallationId(SharedPref.read("FID_USER_ID", 0L), type);
            } else {
                getFcmInstallationId(SharedPref.read("FID_USER_ID", 0L), "FID_TYPE_SIGN_UP");
            }
        } else {
            OkService.getInstance(getApplicationContext()).retryFid();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        System.out.println("checksssss ");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = extras.get(key) != null ? extras.get(key).toString() : "NULL";
                Log.e(TAG, key + " : " + value);
            }
        }

        if (extras != null)
            if (extras.containsKey(REDIRECT_URL)) {
                String redirectUrl = extras.getString(REDIRECT_URL);
                String baseUrl = Urls[urlIndex];
                String url = redirectUrl != null ? baseUrl.replace("?", redirectUrl.concat("?")) : baseUrl;
                if (isSameOrigin(url, baseUrl)) {
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(baseUrl);
                }
            }
    }

    private static boolean isSameOrigin(String url, String baseUrl) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getEncodedAuthority() != null
                && base.getEncodedAuthority().equalsIgnoreCase(target.getEncodedAuthority());
    }

    /**
     * Prompts only when the location flag is on and the permission is missing; the answer comes
     * back through the loc_perm branch of onRequestPermissionsResult.
     */
    private void askLocationPermission() {
        if (ConstWebView.ASWP_LOCATION) {
            if (!check_permission(loc_perm)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, loc_perm);
            }
        }
    }

    // checking  permissions at runtime
    public boolean check_permission(int permission_type){
        // Selector 1 checks fine location, 2 checks storage write and 3 checks camera; any other
        // value returns false.
        boolean gotpermission = false;
        switch (permission_type) {
            case loc_perm:
                gotpermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                break;
            case 2:
                gotpermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                break;
            case 3:
                gotpermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                break;
            default:
                break;
        }
        return gotpermission;
    }

    /**
     * Asks only for the missing group under file_perm: storage and camera together, storage alone
     * or camera alone. When both are held it does nothing.
     */
    public void get_file(){
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!check_permission(2) && !check_permission(3)) {
            ActivityCompat.requestPermissions(this, perms, file_perm);
        } else if (!check_permission(2)){
            String[] perm1 = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, perm1, file_perm);
        } else if (!check_permission(3)){
            String[] perm2 = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, perm2, file_perm);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    /**
     * Reverse-geocodes one result in English for logging only; an IOException is printed and
     * ignored. The new fix is then passed to the tracker, and getLocation re-runs to update the
     * saved country.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("termin:", "onLocationChanged");

        final Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses.size() > 0) {
                for (Address address : addresses) {
                    Log.d("GGGGGG-TP", address.getCountryName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        getGps().setLocation(location);
        getLocation();
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.i("termin:", "onProviderEnabled");
        if (alert != null) {
            alert.setCancelable(true);
            alert.cancel();
        }
        gps = null;
        getLocation();
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.i("termin:", "onProviderDisabled");
        showSettingsAlert();
    }

    /**
     * The dialog is built once, so its message is the one given on first use. It cannot be
     * cancelled, and its button recreates the activity, which runs onCreate and the address probe
     * again.
     */
    private void showConnectionErr(String message) {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Ошибка соединения");
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Попробуйте еще раз",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        recreate();
                    }
                });
        }
        if (!alertDialog.isShowing()) {
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Has no buttons and cannot be cancelled; only onProviderEnabled or onPause close it.
     */
    public void showEnableLocation() {
        if (alert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.settingDialog);
            builder.setTitle("Локация отключена");
            builder.setMessage("Для дальнейшего использования рекомендуется включить локацию.");
            alert = builder.create();
        }
        alert.setCancelable(false);
        alert.show();
    }

    public void showSettingsAlert() {
        if (alertSettings == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle("Локация отключена");
            alertDialog.setMessage("Вы разрешили доступ к локации, пожалуйста включите ее в настройках.");
            alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location settings so the user can switch location on.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    MainActivity.this.startActivity(intent);
                }
            });
            alertDialog.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertSettings = alertDialog.create();
        }
        alertSettings.setCancelable(false);
        alertSettings.show();
    }

    public void showCameraSettingsAlert() {
        if (alertSettings == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setTitle("Доступ к камере отключен");
            alertDialog.setMessage("Пожалуйста разрешите доступ к камере в настройках.");
            alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details page, where the camera permission can be granted.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                    MainActivity.this.startActivity(intent);
                }
            });
            alertDialog.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertSettings = alertDialog.create();
        }
        alertSettings.setCancelable(false);
        alertSettings.show();
    }

    /**
     * createTempFile adds a random suffix to the prefix, so two calls with the same timestamp
     * still give distinct files in the public Pictures folder.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String imageFileName = "file_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Handles the page's media permission requests, the file chooser and fullscreen video.
     */
    class MyWebChromeClient extends WebChromeClient {

        private View mCustomView;
        private CustomViewCallback customViewCallback;
        private View mVideoProgressView;
        private FrameLayout customViewContainer;

        public MyWebChromeClient() {
            super();
            // Looks up the container at construction, so it must be created after setContentView,
            // as onCreate does.
            customViewContainer = findViewById(R.id.customViewContainer);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (check_permission(3)) {
                            request.grant(request.getResources());
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {
                                request.deny();
                                showCameraSettingsAlert();
                            } else {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
                            }
                            permissionRequest = request;
                        }
                    }
                }
            });
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.v("onShowFileChooser", "onShowFileChooser");

            boolean permission1 = check_permission(2);//storage permission
            boolean permission2 = check_permission(3);//camera permission
            if (!permission1 || !permission2) {
                get_file();
                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }
                return false;
            } else {
                Log.v("onShowFileChooser", "all good proceed to intent");
            }

            if (asw_file_path != null) {
                asw_file_path.onReceiveValue(null);
            }
            asw_file_path = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = create_image();
                    takePictureIntent.putExtra("PhotoPath", asw_cam_message);
                } catch (IOException ex) {
                    Log.e(TAG, "Image file creation failed", ex);
                }
                if (photoFile != null) {
                    // The "file:" form is handed back as-is by onActivityResult when the camera
                    // result has no data.
                    asw_cam_message = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // Without a temp file the camera option is left out of the chooser.
                    takePictureIntent = null;
                }
            }


            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            Intent[] intentArray;
            // EXTRA_INITIAL_INTENTS adds the camera to the image picker's choices, and is empty
            // when no camera intent is available.
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, asw_file_req);
            return true;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored; the two-argument form always switches to
            // landscape.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time; a second one is reported hidden at once.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomView = view;

            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            // Fullscreen and landscape for video; onHideCustomView undoes both.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on first use and reused after that.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);

            // Hide the custom view.
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history first and leaves the activity only when there is
        // none.
        if(webView.canGoBack()){
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false and shows the connection dialog when offline.
     */
    public boolean checkConnection() {
        boolean valid = true;
        if (!checkInternetConnection(this)) {
            showConnectionErr("Проверьте подключение к интернету и попробуйте снова.");
            valid = false;
        }
        return valid;
    }

    private void checkNewVersion() {
        // The connection check only shows the dialog; the update check runs either way.
        if (!isUpdaterFinished) {
            checkConnection();
            findViewById(R.id.parent).setVisibility(View.VISIBLE);
            updater.check(urlUpdater);
        }
    }

    @Override
    public void hideWebView()  {
        runOnUiThread(() -> {
            findViewById(R.id.parent).setVisibility(View.GONE);
            isUpdaterFinished = false;
        });
    }

    @Override
    public void showWebView()   {
        runOnUiThread(() -> {
            findViewById(R.id.parent).setVisibility(View.VISIBLE);
            isUpdaterFinished = true;
            checkPermissionLocation();
        });
    }

    /**
     * Only PROVIDERS_CHANGED_ACTION is acted on, and only while location permission is held. The
     * GPS provider's state is mapped to onProviderEnabled or onProviderDisabled with an empty
     * provider name.
     */
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
                boolean isGpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (check_permission(loc_perm)) {
                    if (isGpsEnabled) {
                        onProviderEnabled("");
                    } else {
                        onProviderDisabled("");
                        Log.i(getClass().getName(),
                                "gpsSwitchStateReceiver.onReceive() location disabled ");
                    }
                }
            }
        }
    };

    /**
     * Handles the installer status: pending user action launches the system confirmation intent
     * carried in the broadcast, success shows a toast, and any other status shows its code and
     * message. A null message is replaced by an empty string.
     */
    private BroadcastReceiver installCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (UpdaterChecker.INSTALL_COMPLETE.equals(intent.getAction())) {
                final int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
                String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if(message==null){
                    message = "";
                }
                Log.i("tag", "PackageInstallerCallback: status= "+status+", message = "+message);
                switch(status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // The user has to confirm the install.
                        startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        Toast.makeText(getApplicationContext(), "Приложение успешно обновлено.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Автоматически невозможно обновить, код "+ status + " сообщение " + message, Toast.LENGTH_LONG).show();
                        Log.i("tag", "Install failed.");
                }
            }
        }
    };



}
