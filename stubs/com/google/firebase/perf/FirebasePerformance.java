// Local stand-in for com.google.firebase.perf.FirebasePerformance (Firebase is not served by any
// registry): traces only time themselves into the Android log.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }

    public static Trace startTrace(String traceName) {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }
}
