/*
 * Exposes each BridgeListener request to page JavaScript under the same name and hands the
 * listener's answer straight back as the result of the page's call; apart from the listener, the
 * bridge keeps no state.
 */
package tj.formula55.global.bridges;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * The object that the page calls as AndroidBridge. Each method forwards to the listener; the
 * page calls them on a background thread.
 */
public class WebAppBridge {
    private final BridgeListener listener;

    public WebAppBridge(Context context, BridgeListener listener) {
        this.listener = listener;
    }

    /**
     * Only methods with this annotation can be reached from the page, so a new bridge method needs
     * it too; the boolean goes back to the JavaScript caller.
     */
    @JavascriptInterface
    public boolean handlePasscodeOn() {
        return listener.handlePasscodeOn();
    }

    @JavascriptInterface
    public boolean handlePasscodeOff() {
        return listener.handlePasscodeOff();
    }

    @JavascriptInterface
    public boolean handleChangePasscode() {
        return listener.handleChangePasscode();
    }

    @JavascriptInterface
    public void callback(int status) {
        listener.callback(status);
    }

    @JavascriptInterface
    public String appVersion() {
        return listener.appVersion();
    }

    @JavascriptInterface
    public void registerUserId(long uid) {
        listener.registerUserId(uid);
    }

    @JavascriptInterface
    public void unregisterUserId(long uid) {
        listener.unregisterUserId(uid);
    }

    @JavascriptInterface
    public void signUpSuccess(long uid) {
        listener.signUpSuccess(uid);
    }

    @JavascriptInterface
    public void showIconChanger() {
        listener.showIconChanger();
    }
}
