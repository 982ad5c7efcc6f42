/*
 * Sends push-token and installation-id events to a server as GET requests whose URLs come from a
 * string-resource template, and keeps the last failed request so it can be replayed. Each sending
 * method either builds a fresh URL from its arguments or, given zero or null arguments, reuses the
 * URL saved by an earlier failure. Its callback saves a failure tag and the URL on error, and
 * clears both on success. retryIfFailed and retryFid read those tags and call the matching method
 * in replay mode. All state lives in SharedPref keys: TOKEN and UID, one FCM failure slot and one
 * FID failure slot, so a newer failure in the same family overwrites an older one.
 */
package tj.formula55.global.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.UrlQuerySanitizer;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import tj.formula55.global.R;
import tj.formula55.global.pref.SharedPref;

public class OkService {

    private Context context;
    /**
     * Built from the application context in getInstance, so the single instance never holds an
     * Activity.
     */
    private static OkService singletonInstance;
    /**
     * Holds the same four tags that retryIfFailed switches on and that the token callbacks write
     * to FCM_FAILURE.
     */
    public static final String[] failedTypes = {"login", "changed", "new", "logout"};

    private OkService(Context context) {
        this.context = context;
    }

    public static OkService getInstance(Context context) {
        if (singletonInstance == null)
            singletonInstance = new OkService(context.getApplicationContext());
        return singletonInstance;
    }

    /**
     * Replays the one recorded token failure by passing zero or null arguments, which sends each
     * method down its stored-URL branch. Does nothing when no failure is recorded or the tag is
     * unknown.
     */
    public void retryIfFailed() {
        final String failed = SharedPref.read("FCM_FAILURE", null);
        if (failed != null) {
            switch (failed) {
                case "login":
                    tokenLogin(0, null);
                    break;
                case "logout":
                    tokenLogout(0);
                    break;
                case "changed":
                    tokenUpdated(null, 0);
                    break;
                case "new":
                    tokenNew(0, null);
                    break;
            }
        }
    }

    /**
     * Registers a login. With userId above zero it replaces "method" in the fcm_url template with
     * "login" and appends userId, oldToken, a fixed platform value and the app versionName.
     * Otherwise it resends FCM_FAILED_URL.
     */
    public void tokenLogin(long userId, String oldToken) {
        final String url;
        if (userId > 0)
            url = HttpUrl.parse(context.getString(R.string.fcm_url).replace("method", "login"))
                .newBuilder()
                .addQueryParameter("userId", String.valueOf(userId))
                .addQueryParameter("oldToken", oldToken)
                .addQueryParameter("platform", String.valueOf(3))
                .addQueryParameter("version", getAppVerCode())
                .build()
                .toString();
        else
            url = SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance()
                .getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SharedPref.write("FCM_FAILURE", "login");
                        // Saving the exact request URL means a replay resends the same query,
                        // including the original oldToken and version.
                        SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // isSuccessful only reads the status code, so checking it after closing
                        // the body still works.
                        response.close();
                        if (response.isSuccessful()) {
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        } else {
                            // Non-2xx statuses go through the same bookkeeping as network errors,
                            // so they too become retryable.
                            onFailure(call, new IOException());
                        }
                    }
                });
    }

    /**
     * Reports a token change for a user already stored in UID. A null token means replay the
     * stored URL. Success is the only point where TOKEN is updated.
     */
    public void tokenUpdated(final String token, long userId) {
        // The default is the string "null" rather than a real null, so equals can be called on it
        // even when no token is saved yet.
        final String oldToken = SharedPref.read("TOKEN", "null");
        final long oldUserId = SharedPref.read("UID", 0L);
        // Sends nothing if the token is unchanged or no user is stored. For example, with TOKEN
        // "abc" and token "abc", no request is made. In replay mode the token is null, so the
        // first test always passes and only UID decides.
        if (!oldToken.equals(token) && oldUserId > 0) {
            final String url;
            if (token != null)
                url = HttpUrl.parse(context.getString(R.string.fcm_url).replace("method", "changed"))
                        .newBuilder()
                        .addQueryParameter("userId", String.valueOf(userId))
                        .addQueryParameter("oldUserId", String.valueOf(oldUserId))
                        .addQueryParameter("token", token)
                        .addQueryParameter("oldToken", oldToken)
                        .addQueryParameter("platform", String.valueOf(3))
                        .addQueryParameter("version", getAppVerCode())
                        .build()
                        .toString();
            else
                url = SharedPref.read("FCM_FAILED_URL", null);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // In replay mode the token to persist must come from the stored URL, because the
            // caller passed null.
            final String finalToken;
            if (token == null) {
                UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
                // Keeps parameters that were not registered with the sanitizer, so "token" can be
                // read back.
                urlQuerySanitizer.setAllowUnregisteredParamaters(true);
                urlQuerySanitizer.parseUrl(url);
                finalToken = urlQuerySanitizer.getValue("token");
            } else
                finalToken = token;

            OkHttpSingleton.getInstance()
                    .getClient()
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            SharedPref.write("FCM_FAILURE", "changed");
                            SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            response.close();
                            if (response.isSuccessful()) {
                                // The new token is persisted only after the server confirms it.
                                // UID is not changed here, even though userId is sent.
                                SharedPref.write("TOKEN", finalToken);
                                SharedPref.write("FCM_FAILURE", null);
                                SharedPref.write("FCM_FAILED_URL", null);
                            } else {
                                onFailure(call, new IOException());
                            }
                        }
                    });
        }
    }

    /**
     * Registers a brand-new token for a user. A null token selects replay of the stored URL. On
     * success it stores both TOKEN and UID, which gives tokenUpdated the stored user it requires.
     */
    public void tokenNew(long userId, String token) {
        final String url;
        if (token != null)
            url = HttpUrl.parse(context.getString(R.string.fcm_url).replace("method", "new"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("platform", String.valueOf(3))
                    .addQueryParameter("version", getAppVerCode())
                    .addQueryParameter("token", token)
                    .build()
                    .toString();
        else
            url = SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        final String finalToken;
        final long finalUserId;
        if (token == null) {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(url);
            finalToken = urlQuerySanitizer.getValue("token");
            // The stored URL must carry a numeric userId, as URLs built by this method do. A
            // missing or non-numeric value makes Long.parseLong throw before any request is sent.
            finalUserId = Long.parseLong(urlQuerySanitizer.getValue("userId"));
        } else {
            finalToken = token;
            finalUserId = userId;
        }

        OkHttpSingleton.getInstance()
                .getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SharedPref.write("FCM_FAILURE", "new");
                        SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        if (response.isSuccessful()) {
                            SharedPref.write("TOKEN", finalToken);
                            // Writing UID here sets the value above zero that tokenUpdated
                            // requires before it sends anything.
                            SharedPref.write("UID", finalUserId);
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        } else {
                            onFailure(call, new IOException());
                        }
                    }
                });
    }

    /**
     * Unregisters the stored token for a user. Unlike the other token calls it sends no platform
     * or version. On success it leaves TOKEN and UID as they are.
     */
    public void tokenLogout(long userId) {
        final String url;
        if (userId > 0)
            url = HttpUrl.parse(context.getString(R.string.fcm_url).replace("method", "logout"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("oldToken", SharedPref.read("TOKEN", ""))
                    .build()
                    .toString();
        else
            url = SharedPref.read("FCM_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance()
                .getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SharedPref.write("FCM_FAILURE", "logout");
                        SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        if (response.isSuccessful()) {
                            SharedPref.write("FCM_FAILURE", null);
                            SharedPref.write("FCM_FAILED_URL", null);
                        } else {
                            onFailure(call, new IOException());
                        }
                    }
                });
    }

    /**
     * Returns the package versionName, not its version code. If the package lookup throws, it
     * returns the literal "android none".
     */
    public String getAppVerCode() {

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null ? packageInfo.versionName : "android none";
    }

    /**
     * Same lookup as getAppVerCode, but falls back to an empty string.
     */
    public String getAppVerName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null ? packageInfo.versionName : "";
    }

    /**
     * Registers an installation id against the fid_url template with "method" replaced by
     * "register". A uid of zero or below replays FID_FAILED_URL. It uses its own failure slot, so
     * one FID failure and one FCM failure can be pending at the same time.
     */
    public void installationId(long uid, String fid) {

        final String url;
        if (uid > 0)
            url = HttpUrl.parse(context.getString(R.string.fid_url).replace("method", "register"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(uid))
                    .addQueryParameter("fId", fid)
                    .build()
                    .toString();
        else
            url = SharedPref.read("FID_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance()
                .getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("OkHttpSingleton ", "onFailure installationId");
                        // The SIGN_UP tag routes a later retryFid call back into this method.
                        SharedPref.write("FID_FAILURE", "FID_TYPE_SIGN_UP");
                        SharedPref.write("FID_FAILED_URL", call.request().url().toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        Log.i("OkHttpSingleton ", "onResponse installationId");
                        if (response.isSuccessful()) {
                            Log.i("OkHttpSingleton ", "onResponse OK installationId");
                            SharedPref.write("FID_FAILURE", null);
                            SharedPref.write("FID_FAILED_URL", null);
                            // Success also resets FID_USER_ID by writing 0.
                            SharedPref.write("FID_USER_ID", 0L);
                        } else {
                            onFailure(call, new IOException());
                        }
                    }
                });
    }

    /**
     * Replays the single recorded FID failure using the same zero/null convention. Unknown tags
     * are ignored.
     */
    public void retryFid() {
        final String failed = SharedPref.read("FID_FAILURE", null);
        if (failed != null) {
            switch (failed) {
                case "FID_TYPE_SIGN_UP":
                    installationId(0, null);
                    break;
                case "FID_TYPE_SIGN_IN":
                    fidOnLogin(0, null);
                    break;
            }
        }
    }

    /**
     * Mirrors installationId, with "login" in the URL template and FID_TYPE_SIGN_IN as the failure
     * tag.
     */
    public void fidOnLogin(long uid, String fid) {

        final String url;
        if (uid > 0)
            url = HttpUrl.parse(context.getString(R.string.fid_url).replace("method", "login"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(uid))
                    .addQueryParameter("fId", fid)
                    .build()
                    .toString();
        else
            url = SharedPref.read("FID_FAILED_URL", null);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        OkHttpSingleton.getInstance()
                .getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Writes over any pending SIGN_UP failure, because both FID calls share
                        // the FID_FAILURE and FID_FAILED_URL slots.
                        SharedPref.write("FID_FAILURE", "FID_TYPE_SIGN_IN");
                        SharedPref.write("FID_FAILED_URL", call.request().url().toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        if (response.isSuccessful()) {
                            SharedPref.write("FID_FAILURE", null);
                            SharedPref.write("FID_FAILED_URL", null);
                            SharedPref.write("FID_USER_ID", 0L);
                        } else {
                            onFailure(call, new IOException());
                        }
                    }
                });
    }
}
