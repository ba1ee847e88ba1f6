/*
 * A shared Glide Transformation that does nothing: transform hands back the input resource as it
 * is, and nothing is added to the disk cache key.
 */
package app.imagedecode;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

public final class UnitTransformation implements Transformation {
    public static final Transformation TRANSFORMATION = new UnitTransformation();

    public static UnitTransformation getInstance() {
        return (UnitTransformation) TRANSFORMATION;
    }

    @NonNull
    @Override
    public Resource transform(@NonNull Context context, @NonNull Resource resource, int outWidth,
            int outHeight) {
        // The same object comes back, so no new resource is created and size and content are
        // unchanged.
        return resource;
    }

    /**
     * Writing nothing leaves the cache key the same as a load without this transformation.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing
    }
}
