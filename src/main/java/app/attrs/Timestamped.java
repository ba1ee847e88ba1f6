/*
 * Anything that TIMESTAMP_COMPARATOR orders must return a non-null Date here.
 */
package app.attrs;

import java.util.Date;

public interface Timestamped {
    Date getTimestamp();
}
