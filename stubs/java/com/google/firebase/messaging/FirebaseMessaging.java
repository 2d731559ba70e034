// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served at the versions tried): an
// outside push service. Nothing is sent or received: the token is made here, once a run, and topic changes complete
// at once, on this device only. Called members only.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** This install's token for the push service: one per run, as no service hands one out. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Tasks.forResult(null);
    }
}
