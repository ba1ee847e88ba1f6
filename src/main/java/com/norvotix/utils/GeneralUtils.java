package com.norvotix.utils;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Small helpers of the update pages: AppUtils' members under the names those screens call.
 */
public abstract class GeneralUtils {

    /** This build is the separate (single-course) app: the feature flag of AppUtils. */
    public static boolean isSeparateApp(Context context) {
        return AppUtils.isFlagEnabled(context);
    }

    public static boolean createDirectory(String path) {
        return AppUtils.createDirectory(path);
    }

    /** Removes the fragment; with allowStateLoss the removal may happen after the state is saved. */
    public static void removeFragment(FragmentActivity host, Fragment fragment, boolean allowStateLoss) {
        if (allowStateLoss) {
            AppUtils.removeFragment(host, fragment);
            return;
        }
        try {
            if (host == null || fragment == null) return;
            host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } catch (Exception ignored) {
        }
    }
}
