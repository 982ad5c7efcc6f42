package tj.formula55.global;

/**
 * Switches of the WebView shell.
 */
public class ConstWebView {
    // Location: asks for the permission, tracks GPS and lets the page use geolocation
    public static final boolean ASWP_LOCATION = true;
}
