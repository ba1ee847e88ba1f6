/*
 * Makes sure a Firebase user is signed in and reports the result through an optional
 * LoginListener. With no current user it signs in anonymously. With a current user it reloads that
 * user, and if the reload fails while online it signs in anonymously again. Each new anonymous
 * sign-in starts an install-referrer fetch before reporting success with firstLogin true. The
 * listener sits in a ListenerHolder that is created when first needed, and it is read only at the
 * moment a result is delivered.
 */
package com.norvotix.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import app.media.ReferrerTracker;

public class AccountSync {

    /**
     * Holds the listener so that ensureHolder can create it on demand and setListener can replace
     * the listener; it stays null until one of them runs.
     */
    public static class ListenerHolder {

        private LoginListener listener;

    }

    /**
     * Receives one outcome per syncUser call: either an error text, or the id from
     * AppUtils.getUserId with firstLogin true after a new anonymous sign-in and false after a
     * successful reload.
     */
    public interface LoginListener {

        void onError(final String errorMessage);

        void onSuccess(final String userId, final boolean firstLogin);

    }


    /**
     * Every callback site checks both this holder and its listener, so a result that arrives while
     * no listener is set is dropped.
     */
    private ListenerHolder callbacks;

    /**
     * Returns this so calls can be chained. A null context does nothing and reports nothing. A
     * network type of 0 calls onError("no Internet") synchronously, so only a listener set before
     * this call sees that error; the asynchronous results look up the listener when they complete,
     * so a listener set right after this call still gets them.
     */
    public AccountSync syncUser(final Context context) {

        if (context != null) {

            FirebaseAuth auth = FirebaseAuth.getInstance();

            if (auth.getCurrentUser() == null) {

                if (AppUtils.getNetworkType(context) == 0) {

                    if(callbacks != null && callbacks.listener != null)
                        callbacks.listener.onError("no Internet");
                }
                else {

                    auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override public void onComplete(@NonNull Task<AuthResult> task) {

                            // The referrer fetch runs only after a new anonymous sign-in, and it
                            // starts before onSuccess is called.
                            if (task.isSuccessful()) {

                                (new ReferrerTracker()).fetchInstallReferrer(context);

                                if(callbacks != null && callbacks.listener != null)
                                    callbacks.listener.onSuccess(AppUtils.getUserId(context, auth.getCurrentUser()), true);
                            }
                            else {

                                // Falls back to "unknown" when the task failed without an
                                // exception.
                                if(callbacks != null && callbacks.listener != null)
                                    callbacks.listener.onError(task.getException() != null ? task.getException().getMessage() : "unknown");
                            }
                        }
                    });
                }
            }
            else {

                if (AppUtils.getNetworkType(context) == 0) {

                    if(callbacks != null && callbacks.listener != null)
                        callbacks.listener.onError("no Internet");
                }
                else {

                    auth.getCurrentUser().reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override public void onComplete(@NonNull Task<Void> task) {

                            // A failed reload is checked against connectivity again: offline gives
                            // the no-Internet error, and online replaces the current user with a
                            // new anonymous one.
                            if (task.isSuccessful()) {

                                if(callbacks != null && callbacks.listener != null)
                                    callbacks.listener.onSuccess(AppUtils.getUserId(context, auth.getCurrentUser()), false);
                            }
                            else if (AppUtils.getNetworkType(context) == 0) {

                                if(callbacks != null && callbacks.listener != null)
                                    callbacks.listener.onError("no Internet");
                            }
                            else {

                                auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override public void onComplete(@NonNull Task<AuthResult> task) {

                                        if (task.isSuccessful()) {

                                            (new ReferrerTracker()).fetchInstallReferrer(context);

                                            if(callbacks != null && callbacks.listener != null)
                                                callbacks.listener.onSuccess(AppUtils.getUserId(context, auth.getCurrentUser()), true);
                                        }
                                        else {

                                            if(callbacks != null && callbacks.listener != null)
                                                callbacks.listener.onError(task.getException() != null ? task.getException().getMessage() : "unknown");
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        return this;
    }

    public ListenerHolder ensureHolder() {

        if (callbacks != null) {
            return callbacks;
        }

        callbacks = new ListenerHolder();
        return callbacks;
    }

    public void setListener(LoginListener listener) {
        ensureHolder().listener = listener;
    }

}
