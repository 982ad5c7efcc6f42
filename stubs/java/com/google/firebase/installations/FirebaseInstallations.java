/*
 * Stand-in for Firebase Installations, which needs Google Play services and Google's servers.
 * It makes one installation id at the first getId and keeps it. The task is the real one of
 * com.google.android.gms:play-services-tasks.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private String id;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null)
            instance = new FirebaseInstallations();
        return instance;
    }

    public synchronized Task<String> getId() {
        // The id lives only in memory, so each process gets a new one, unlike Firebase, which
        // keeps it on the device.
        if (id == null)
            id = UUID.randomUUID().toString();
        return Tasks.forResult(id);
    }
}
