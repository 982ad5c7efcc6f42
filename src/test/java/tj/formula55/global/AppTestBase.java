/*
 * Gives every test a MockWebServer on port 8055 whose dispatcher answers by path. It also gives
 * helpers that start MainActivity, pull recorded requests and run the main looper. Tests change
 * updateVersionCode and tokenStatus to steer the server's answers. A new server is built before
 * each test and shut down after it.
 */
package tj.formula55.global;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Starts MainActivity as the app starts, with a MockWebServer on localhost:8055 (where the app's
 * settings point) playing the site, the update server and the token server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MockWebServer server;
    /**
     * volatile, because the dispatcher reads these on the server's thread while tests write them
     * on the test thread.
     */
    protected volatile int updateVersionCode = 1;
    protected volatile int tokenStatus = 200;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/update.json"))
                    return new MockResponse().setBody("{\"versionCode\": " + updateVersionCode
                            + ", \"url\": \"http://localhost:8055/app.apk\"}");
                // Token-server calls get only the tokenStatus code, with no body.
                if (path.startsWith("/fcm/") || path.startsWith("/fid/"))
                    return new MockResponse().setResponseCode(tokenStatus);
                // Every other path gets a small HTML page.
                return new MockResponse().setBody("<title>Formula55</title>");
            }
        });
        // The port is fixed because the app's addresses name localhost:8055.
        server.start(8055);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    protected MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // setup can return before the page loads, so this polls until the WebView has been told to
        // load an address.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return activity;
    }

    /** The next request to the server whose path starts with the given one, or null. */
    protected RecordedRequest awaitRequest(String path) throws InterruptedException {
        RecordedRequest request;
        do {
            // Requests with other paths are taken and dropped. If no request arrives within 5 s,
            // the result is null.
            request = server.takeRequest(5, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().startsWith(path));
        return request;
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Runs at most 100 rounds of 50 ms, 5 s in all, and runs the main looper's queued tasks
        // after each round.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs tasks posted in the last round, or when the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
