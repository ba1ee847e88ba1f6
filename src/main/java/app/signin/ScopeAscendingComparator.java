/*
 * Compares the URI strings with String.compareTo, so ordering is by UTF-16 code units and
 * case-sensitive.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Scopes sort order ascending
 */
public final class ScopeAscendingComparator implements Comparator<Scope> {
    @Override
    public final int compare(Scope first, Scope second) {
        return first.getScopeUri().compareTo(second.getScopeUri());
    }
}
