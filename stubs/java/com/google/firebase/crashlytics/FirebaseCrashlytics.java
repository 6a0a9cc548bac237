// Stand-in for Firebase Crashlytics (not served): recorded exceptions go to the log instead of a
// crash report server.
package com.google.firebase.crashlytics;

import timber.log.Timber;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Timber.e(throwable, "[FirebaseCrashlytics::recordException]");
    }
}
