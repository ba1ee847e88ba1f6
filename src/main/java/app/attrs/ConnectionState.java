/*
 * Enumerates six connection states, from CONNECTING through UNREACHABLE.
 */
package app.attrs;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED,
    DISCONNECTED,
    UNREACHABLE
}
