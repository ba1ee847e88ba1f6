/*
 * Supplies one shared instance of a stateless comparator. Each comparison reads
 * GoogleSignInAccount.CREATOR, then compares URI strings with String.compareTo, so uppercase URIs
 * sort before lowercase ones.
 */
package app.signin;

import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders scopes ascending by scope URI.
 */
public final class ScopeUriComparator implements Comparator<Scope> {
    public static final ScopeUriComparator INSTANCE = new ScopeUriComparator();

    @Override
    public final int compare(Scope first, Scope second) {
        // Forces initialization of GoogleSignInAccount.
        Parcelable.Creator<GoogleSignInAccount> creator = GoogleSignInAccount.CREATOR;
        return first.getScopeUri().compareTo(second.getScopeUri());
    }
}
