/*
 * Enumerates four delivery states; FAILED and FAILED_NO_RETRY are separate constants.
 */
package app.attrs;

public enum DeliveryStatus {
    PENDING,
    DELIVERED,
    FAILED,
    FAILED_NO_RETRY
}
