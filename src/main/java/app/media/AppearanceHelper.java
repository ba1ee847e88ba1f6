/*
 * Applies the stored or a chosen language and a night mode setting to the app, and can restart it
 * from the splash screen. applyLanguage turns a language id into a Locale through AppUtils, makes
 * it the process default and returns a context configured with it; applyLanguageAndRestart follows
 * that with restartApp. applyTheme first maps a theme value to a local mode, then maps that mode
 * to an AppCompatDelegate default night mode.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;

import java.util.Locale;

/**
 * Utility class for applying language and theme changes to an Activity or Context.
 */
public abstract class AppearanceHelper {

    public static Context applyCurrentLanguage(Context ctx) {
        return applyLanguage(ctx, AppUtils.getLanguageId(ctx));
    }

    /**
     * Return a new context with the new locale+layout direction.
     */
    public static Context applyLanguage(@NonNull Context ctx, int langId) {
        if (ctx != null) {
            String code = AppUtils.getLanguageCode(ctx, langId);
            Locale locale = AppUtils.getLocale(code);
            // Setting the process default means code that never receives the returned context
            // still sees the new locale.
            Locale.setDefault(locale);
            Configuration config = ctx.getResources().getConfiguration();
            config.setLocale(locale);
            // Layout direction comes from the locale, so a right-to-left language flips layouts
            // inflated from the returned context.
            config.setLayoutDirection(locale);
            return ctx.createConfigurationContext(config);
        } else {
            Log.e("rkhtbjjtvrbtrbtr", "applyLanguage: context == null");
            return null;
        }
    }

    /**
     * Change language and restart the app from the splash screen.
     */
    public static void applyLanguageAndRestart(@NonNull Context ctx, int langId) {
        if (ctx != null) {
            applyLanguage(ctx, langId);
            restartApp(ctx);
        }
    }

    /**
     * Apply light/dark/system theme.
     */
    public static void applyTheme(@NonNull Context ctx, int theme) {
        if (ctx != null) {
            int resolvedMode;
            int currentMode = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (theme) {
                // Unlike 0, which keeps following the system, -1 fixes the mode shown now. With
                // the device in night mode, currentMode equals UI_MODE_NIGHT_YES, resolvedMode
                // becomes 2 and MODE_NIGHT_YES is set; an undefined night state falls back to
                // light.
                case -1: {  // resolve from the current system night mode
                    if (currentMode == Configuration.UI_MODE_NIGHT_NO) {
                        resolvedMode = 1;
                    } else if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
                        resolvedMode = 2;
                    } else {
                        resolvedMode = 1;
                    }
                    break;
                }
                case 0:  // follow system
                    resolvedMode = -1;
                    break;
                case 2:
                    resolvedMode = 2;
                    break;
                default:
                    resolvedMode = 1;
            }
            // night modes: -1 follow system, 1 light, 2 dark
            switch (resolvedMode) {
                case 1:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case 2:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        } else {
            Log.e("rkhtbjjtvrbtrbtr", "applyTheme: context == null");
        }
    }

    public static void restartApp(Context ctx) {
        // ctx must be an Activity or the cast throws; the activity is finished before the splash
        // screen is started with the CLEAR_TOP and NEW_TASK flags.
        Activity activity = (Activity) ctx;
        activity.finish();
        Intent intent = new Intent(ctx, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);

    }
}
