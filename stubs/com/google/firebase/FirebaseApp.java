// Local stand-in for com.google.firebase.FirebaseApp (Firebase is not served by any registry).
// It only finds the application context for the other Firebase stand-ins, which keep their data
// in files under that context's files directory.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private Context context;

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) instance = new FirebaseApp();
        // the running application (a new one per process, so a test's app never reads an earlier one's files)
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) instance.context = ((Context) app).getApplicationContext();
        } catch (Exception ignored) {
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
