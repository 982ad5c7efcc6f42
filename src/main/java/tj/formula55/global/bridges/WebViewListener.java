/*
 * Lets the update check decide whether the page is shown or hidden.
 */
package tj.formula55.global.bridges;

/**
 * Told by the update check whether the page may show (no update, or a failure) or must hide
 * while an update is offered.
 */
public interface WebViewListener {
    void hideWebView();

    void showWebView();
}
