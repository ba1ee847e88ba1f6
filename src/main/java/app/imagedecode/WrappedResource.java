/*
 * An abstract Glide Resource that holds exactly one non-null object. It reports that object's
 * runtime class, frees nothing on recycle and always reports a size of 1.
 */
package app.imagedecode;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public abstract class WrappedResource implements Resource {
    protected final Object value;

    public WrappedResource(Object value) {
        // A null value throws here, at construction, so get never returns null.
        this.value = Preconditions.checkNotNull(value);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }


    @Override
    public Class getResourceClass() {
        return value.getClass();
    }

    @Override
    public final Object get() {
        return value;
    }

    @Override
    public final int getSize() {
        // A fixed size of 1 means caches count each wrapper as one unit, whatever the object
        // really occupies.
        return 1;
    }
}
