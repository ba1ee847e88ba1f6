/*
 * Result converter that ignores its constructor argument and, in convert, passes the result to a
 * helper and never returns normally.
 */
package app.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.PendingResultUtil;

public final class ThrowingResultConverter implements PendingResultUtil.ResultConverter {
    public ThrowingResultConverter(FavoriteRef favoriteRef) {
    }

    @Override
    public final Object convert(Result result) {
        android.support.v4.media.a_2.a(result);
        throw null;
    }
}
