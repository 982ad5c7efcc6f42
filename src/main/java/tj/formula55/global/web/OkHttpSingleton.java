/*
 * Holds one OkHttpClient, created on the first getInstance call, that all the network code shares.
 */
package tj.formula55.global.web;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for the whole app, so its connections and threads are shared.
 */
public class OkHttpSingleton {
    private static OkHttpSingleton singletonInstance;
    private final OkHttpClient client = new OkHttpClient();

    private OkHttpSingleton() {
    }

    /**
     * synchronized, so two threads racing on the first call still get one instance.
     */
    public static synchronized OkHttpSingleton getInstance() {
        if (singletonInstance == null)
            singletonInstance = new OkHttpSingleton();
        return singletonInstance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
