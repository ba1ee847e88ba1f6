// Local stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase is not
// served by any registry): the connection is handed back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
