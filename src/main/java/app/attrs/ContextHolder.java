/*
 * Wraps one Android Context in a final field that is set once at construction.
 */
package app.attrs;

import android.content.Context;

public class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
