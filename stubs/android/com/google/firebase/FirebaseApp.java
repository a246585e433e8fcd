// Stand-in for Firebase's FirebaseApp (firebase-common): the real one needs Google Play services,
// which this host lacks. It keeps the application's context for the instance id stand-in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Sets up the default app for the running application; later calls return the same one. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (defaultApp == null || defaultApp.context != app) defaultApp = new FirebaseApp(app);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
