/*
 * Immutable pair of a long timestamp and an enabled flag, both fixed at construction.
 */
package app.attrs;

public class SyncState {
    public final long timestamp;

    public final boolean enabled;

    public SyncState(long timestamp, boolean enabled) {
        this.timestamp = timestamp;
        this.enabled = enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
