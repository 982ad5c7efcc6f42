/*
 * Sends a GET request to every address at once on the shared OkHttp client and reports the first
 * success only once. An AtomicBoolean lets only one success through. A countdown of pending
 * requests calls onComplete when the last request ends, whether it failed or answered.
 */
package tj.formula55.global.helpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import tj.formula55.global.web.OkHttpSingleton;

/**
 * Requests every address at once and reports the first one that answers with a success status.
 * The listener is called on OkHttp's threads.
 */
public class ConcurrentUrlChecker {

    public interface UrlCheckerResultListener {
        // Once, with the first address that answered with a success status
        void onResult(String url);

        // For each request that failed
        void onError(Throwable throwable);

        // Once, after every request has ended
        void onComplete();
    }

    public static void findFirstMatchingUrl(List<String> urls, UrlCheckerResultListener listener) {
        final AtomicBoolean found = new AtomicBoolean(false);
        // Every request counts down, whether it failed or answered. With three addresses the count
        // goes 3, 2, 1, 0, and only the call that reaches 0 completes.
        final AtomicInteger pending = new AtomicInteger(urls.size());
        // With no addresses nothing is requested, and onComplete comes at once without onResult.
        if (urls.isEmpty()) {
            listener.onComplete();
            return;
        }
        for (String url : urls) {
            Request request = new Request.Builder().url(url).get().build();
            OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onError(e);
                    finish();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read, so it is closed at once; the status code can still
                    // be read afterwards.
                    response.close();
                    if (response.isSuccessful()) {
                        // Only the first successful answer flips the flag; later successes are
                        // dropped and not reported as errors.
                        if (found.compareAndSet(false, true))
                            listener.onResult(url);
                    } else {
                        listener.onError(new IOException(url + " answered " + response.code()));
                    }
                    finish();
                }

                private void finish() {
                    if (pending.decrementAndGet() == 0)
                        listener.onComplete();
                }
            });
        }
    }
}
