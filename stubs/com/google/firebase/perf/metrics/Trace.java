// Local stand-in for com.google.firebase.perf.metrics.Trace (Firebase is not served by any registry).
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long started;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        started = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (started > 0) Log.d("FirebasePerformance", name + ": " + (SystemClock.elapsedRealtime() - started) + " ms");
        started = 0;
    }
}
