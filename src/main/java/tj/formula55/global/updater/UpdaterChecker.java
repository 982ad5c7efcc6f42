/*
 * Fetches a version file. When it names a newer version, hides the page and shows a dialog whose
 * only button downloads the APK to the app's external Downloads folder and installs it. init must
 * come before check, because every callback uses the stored activity and listener. Network work
 * runs on OkHttp's threads; only the dialog is moved to the UI thread. From Android Q,
 * installation goes through a PackageInstaller session; older versions use the package-installer
 * view intent.
 */
package tj.formula55.global.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import tj.formula55.global.bridges.WebViewListener;
import tj.formula55.global.web.OkHttpSingleton;

/**
 * Asks the update server for {"versionCode": n, "url": "<apk address>"}. A newer version hides the
 * page and offers the update; its button downloads and installs the APK. Anything else, a failure
 * too, lets the page show.
 */
public class UpdaterChecker {
    /**
     * Action of the broadcast that the install session reports its status to.
     */
    public static final String INSTALL_COMPLETE = "tj.formula55.global.updater.UpdateActivity.INSTALL_COMPLETE";

    private Activity activity;
    private WebViewListener listener;

    public static UpdaterChecker newInstance() {
        return new UpdaterChecker();
    }

    public void init(Activity activity, WebViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void check(String url) {
        get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.showWebView();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    // A missing key or a body that is not JSON throws JSONException, which ends in
                    // showWebView.
                    JSONObject json = new JSONObject(r.body().string());
                    long versionCode = json.getLong("versionCode");
                    String apkUrl = json.getString("url");
                    // The status is checked only after parsing. For example, server 5 against
                    // installed 4 offers the update, while 4 against 4, or any non-2xx answer,
                    // shows the page.
                    if (r.isSuccessful() && versionCode > installedVersionCode()) {
                        listener.hideWebView();
                        // Dialogs need the UI thread, and this callback runs on an OkHttp thread.
                        activity.runOnUiThread(() -> offerUpdate(apkUrl));
                    } else {
                        listener.showWebView();
                    }
                } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
                    listener.showWebView();
                }
            }
        });
    }

    /**
     * Gives one long; on older Android versions that is just versionCode.
     */
    private long installedVersionCode() throws PackageManager.NameNotFoundException {
        return PackageInfoCompat.getLongVersionCode(
                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
    }

    private void offerUpdate(String apkUrl) {
        // The dialog can't be cancelled, so while the page stays hidden the button is the only way
        // out.
        new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage("Установите новую версию приложения, чтобы продолжить.")
                .setCancelable(false)
                .setPositiveButton("Обновить", (dialog, which) -> download(apkUrl))
                .show();
    }

    private void download(String apkUrl) {
        get(apkUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.showWebView();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Each download overwrites the same file.
                File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
                try (Response r = response) {
                    // Without this check a non-2xx answer would be saved as the APK; throwing
                    // sends it to showWebView instead.
                    if (!r.isSuccessful())
                        throw new IOException("APK download answered " + r.code());
                    try (OutputStream out = new FileOutputStream(apk)) {
                        copy(r.body().byteStream(), out);
                    }
                    // Runs only after the output stream is closed, so the file is complete.
                    install(apk);
                } catch (IOException e) {
                    listener.showWebView();
                }
            }
        });
    }

    private void install(File apk) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The session's status comes back to MainActivity's INSTALL_COMPLETE receiver
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("update.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    copy(in, out);
                    // fsync makes sure the written bytes are on disk before commit.
                    session.fsync(out);
                }
                Intent status = new Intent(INSTALL_COMPLETE).setPackage(activity.getPackageName());
                // From Android S a PendingIntent must state whether it is mutable; a mutable one
                // lets the installer add its status extras.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // Using the session id as the request code keeps each session's PendingIntent
                // separate.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, sessionId, status, flags);
                session.commit(pendingIntent.getIntentSender());
            }
        } else {
            // MainActivity's StrictMode policy lets this file Uri pass
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Enqueues the request, so callers always get the result on an OkHttp thread and never on
     * their own.
     */
    private void get(String url, Callback callback) {
        Request request = new Request.Builder().url(url).get().build();
        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(callback);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies 8 KiB at a time until read returns -1 at the end of the stream.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
