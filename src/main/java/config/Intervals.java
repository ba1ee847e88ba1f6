package config;

/**
 * Waiting times of the app, in milliseconds.
 */
public final class Intervals {

    /** How long after a purchases check another one is due: one day. */
    public static final Integer PURCHASES_RETRY = 86400000;

    private Intervals() {
    }
}
