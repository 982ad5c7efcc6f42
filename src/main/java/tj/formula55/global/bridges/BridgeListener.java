/*
 * Requests the page can make of the app, forwarded one for one by WebAppBridge: passcode actions,
 * a status callback, the version and user events.
 */
package tj.formula55.global.bridges;

/**
 * What the page asks of the app through WebAppBridge.
 */
public interface BridgeListener {
    boolean handlePasscodeOn();

    boolean handlePasscodeOff();

    boolean handleChangePasscode();

    void callback(int status);

    String appVersion();

    void registerUserId(long uid);

    void unregisterUserId(long uid);

    void signUpSuccess(long uid);

    void showIconChanger();
}
