/*
 * Keeps one process-wide locale and, on Android 10 (API 29) and later, applies it to a themed
 * context together with a day or night mode as an override configuration. setLocale must run
 * before applyLocaleConfig for the locale to be included, and on older versions applyLocaleConfig
 * does nothing.
 */
package app.misc;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class LocaleHelper
{
    public static Locale currentLocale = null;

    public static void applyLocaleConfig(WeakReference<? extends ContextThemeWrapper> c)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Context context = c.get();
            if (context == null) return;

            int appTheme = AppUtils.getThemeMode(c.get().getBaseContext());
            try
            {
                Configuration configuration = new Configuration();

                if (currentLocale != null)
                {
                    configuration.setLocale(currentLocale);
                    configuration.setLayoutDirection(currentLocale);
                }

                new StringBuilder().append("LocalUtils: ").append(appTheme);

                // Theme modes 0 and 1 both force day mode and 2 forces night. Any other value
                // leaves uiMode unset in the override.
                if (appTheme == 0)
                    configuration.uiMode = Configuration.UI_MODE_NIGHT_NO;
                else if (appTheme == 1)
                    configuration.uiMode = Configuration.UI_MODE_NIGHT_NO;
                else if (appTheme == 2)
                    configuration.uiMode = Configuration.UI_MODE_NIGHT_YES;

                // Android accepts an override only before the context's resources are first used
                // and throws otherwise. The catch below absorbs that, so the locale and mode are
                // then silently not applied.
                c.get().applyOverrideConfiguration(configuration);
            }
            catch (Exception x)
            {
                new StringBuilder().append("x: ").append(x.getMessage());
            }
        }
    }

    public static void setLocale(Locale currentLocale)
    {
        LocaleHelper.currentLocale = currentLocale;
        // A null locale clears the stored one but leaves the JVM default as it was.
        if (currentLocale != null)
            Locale.setDefault(currentLocale);
    }
}
