/*
 * LiveData that hands each setValue to one observer, once. setValue raises the pending flag, and
 * the wrapped observer forwards a value only if it is the one that clears the flag. With several
 * observers, whichever LiveData notifies first takes the value and the rest receive nothing, which
 * is why the warning is logged.
 */
package app.attrs;

import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

import android.util.Log;

public class SingleLiveEvent extends MutableLiveData {

    public final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer observer) {
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered "
                    + "but only one will be notified of changes.");
        }

        // Forwards a value only once per set.
        super.observe(owner, new Observer() {
            @Override
            public void onChanged(Object type) {
                // When a lifecycle restarts, LiveData redelivers the last value, but pending is
                // already false, so that value is dropped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(type);
                }
            }
        });
    }

    @Override
    public void setValue(Object type) {
        pending.set(true);
        super.setValue(type);
    }
}
