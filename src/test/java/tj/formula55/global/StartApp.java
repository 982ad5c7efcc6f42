/*
 * Starts MainActivity under Robolectric, runs its main looper until the WebView has loaded an
 * address, then prints the version label and that address.
 */
package tj.formula55.global;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine, where Robolectric is its host: the README's start command runs
 * it by name (the default test set leaves it out), with the stand-in server running. It starts
 * MainActivity as the launcher does and prints what the screen then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // At most 50 rounds of 100 ms, about five seconds; idling the main looper each round lets
        // posted work such as the load run, and null is printed if nothing loaded.
        for (int i = 0; i < 50 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.appVersion)).getText());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
