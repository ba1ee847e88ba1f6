package ui;

import android.util.Log;

/**
 * The app's logging wrapper: debug lines go to the Android log under their tag, caught errors are
 * recorded as exceptions (with their stack trace) under the app's tag.
 */
public class Logger {

    private static final String TAG = "App";

    private static Logger instance;

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void logValue(String tag, int value) {
        Log.d(tag, String.valueOf(value));
    }

    public void d(String message) {
        log(message);
    }

    public void debug(String message) {
        log(message);
    }

    public void debug(String tag, String message) {
        log(tag, message);
    }

    public void logDebug(String message) {
        log(message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable != null ? throwable.getMessage() : null), throwable);
    }

    public void error(Throwable throwable) {
        recordException(throwable);
    }

    public void logError(Throwable throwable) {
        recordException(throwable);
    }

    public void logException(Throwable throwable) {
        recordException(throwable);
    }
}
