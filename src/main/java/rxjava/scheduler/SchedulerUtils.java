/*
 * Reads the purge setting once, at class load, and applies it to every single-thread scheduled
 * executor this class creates. When the setting is on, cancelled delayed tasks leave the
 * executor's queue at once instead of waiting out their delay.
 */
package rxjava.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Function;

public abstract class SchedulerUtils {

    public static final boolean purgeEnabled;

    static {
        // With enabled true, rx3.purge-enabled decides the result: an absent property gives true,
        // "true" gives true, and any other text, even "TRUE", gives false.
        purgeEnabled = getBooleanProperty(
                true,
                "rx3.purge-enabled",
                true,
                true,
                new PropertyReader()
        );
    }

    public static ScheduledExecutorService createScheduledExecutor(ThreadFactory factory) {
        ScheduledExecutorService exec = new ScheduledThreadPoolExecutor(1, factory);
        // The cast below always succeeds because exec was just built as a
        // ScheduledThreadPoolExecutor.
        if (purgeEnabled) {
            ((ScheduledThreadPoolExecutor)exec).setRemoveOnCancelPolicy(true);
        }
        return exec;
    }

    public static final class PropertyReader implements Function<String, String> {
        @Override
        public String apply(String key) {
            return System.getProperty(key);
        }
    }

    // Reads the property only when enabled; a missing value or a failing read falls back to defaultNotFound.
    public static boolean getBooleanProperty(boolean enabled, String key, boolean defaultNotFound,
                                      boolean defaultNotEnabled, Function<String, String> propertyReader) {
        if (enabled) {
            try {
                String value = propertyReader.apply(key);
                if (value == null) {
                    return defaultNotFound;
                }
                return "true".equals(value);
            } catch (Throwable ex) {
                // throwIfFatal rethrows fatal errors such as VirtualMachineError; every other
                // failure falls back to the default.
                Exceptions.throwIfFatal(ex);
                return defaultNotFound;
            }
        }

        return defaultNotEnabled;
    }
}
