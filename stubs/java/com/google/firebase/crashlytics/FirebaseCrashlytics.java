// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served): an outside crash-reporting
// service. It records nothing and sends nothing; log lines go only to the device log. Called members only.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("FirebaseCrashlytics", message);
    }
}
