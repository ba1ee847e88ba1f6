package com.norvotix.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.widgets.textview.TextViewCustom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.animation.ProgressAnimation;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.billing.CompletedCourses;
import app.storage.CoursesDatabase;
import app.storage.FavoritesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import app.media.AppearanceHelper;
import app.time.TimeClient;

import ui.Logger;

/**
 * All members are static. Being abstract, the class itself is not instantiated directly.
 */
public abstract class AppUtils {


    /*Requests the country code when none is stored yet*/
    public static void requestCountry(final Context activity) {
        // The request runs only when no country code is stored yet and getDisplayMetric is
        // nonzero.
        String country = AppPreferences.getCountryCode(activity);
        if (country.isEmpty() && getDisplayMetric(activity) != 0) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://getcountry.workers.example/",
                    response -> handleCountryResponse(activity, response),
                    null
            );
            // Volley retry policy: initial timeout 0 ms, one retry, backoff multiplier 1.0 so the
            // timeout does not grow.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
            Volley.newRequestQueue(activity).add(stringRequest);
        }
    }

    /**
     * Rounds down to a fixed bucket. For example, 99 gives 0, 450 gives 100, 4999 gives 1000, 7000
     * gives 5000, and anything from 10000 up gives 10000. Negative input also gives 0.
     */
    public static int bucketCount(int n) {
        if (n >= 100 && n < 1000)
            return 100;
        else if (n >= 1000 && n < 5000)
            return 1000;
        else if (n >= 5000 && n < 10000)
            return 5000;
        else if (n >= 10000)
            return 10000;
        else
            return 0;
    }

    /*Match language by code*/
    public static int getLanguageIdByCode(Context context, String code) {
        // 16 is returned for a null or empty code, no match, or any error.
        int response = 16;
        try {
            if (code != null && !code.isEmpty()) {
                // The code is lower-cased so it matches either platform's code column. Single
                // quotes are doubled to keep the value inside the SQL string literal.
                String safeCode = code.toLowerCase().replace("'", "''");
                String request = "Select LanguageID from LanguageDescriptors where AppID = 4 and DescriptorID = 2 and LanguageID = (Select LanguageID from Languages where (lower(LanguageCodeIOS) = '" +
                        safeCode + "' OR lower(LanguageCodeAndroid) = '" + safeCode + "'))";

                Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(request);
                if (cursor != null) {
                    // Only the first row is read when several languages match.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        response = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return response;
    }

    public static String getFavoriteId(Context context, String wordId) {
        // The user database file name without ".db" serves as the uid.
        String uid = AppPreferences.getUserDatabaseName(context).replace(".db", "");
        int languageId = getOrCreateStoredValue(context);

        // A non-null wordId is prefixed without any lookup. Otherwise the first stored favorite
        // for the current course is used, or null when none exists.
        if (wordId == null) {
            Cursor cursor = FavoritesDatabase.getInstance(context).rawQuery("Select fid from favorites where uid = '" + uid.replace("'", "''") + "' and course = " + languageId + " and type = " + 1);
            if (cursor != null) {
                String response = null;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    response = "f_" + cursor.getString(0);
                }
                cursor.close();
                return response;
            }
        } else {
            return "f_" + wordId;
        }
        return null;
    }

    public static boolean isItemKnown(Context context, int languageId, int type, int id) {
        // Type 2 reads word progress. Every other type reads phrase progress.
        String request = "Select p_WP_ID from " + (type == 2 ? "progressWords" : "progressPhrases") + " where p_WP_ID = " + id + " and languageID = " + languageId + " and isKnow = " + 1;
        Cursor cursor = UserDataDatabase.getInstance(context).updateRows(request);
        if (cursor != null) {
            boolean isKnown = cursor.getCount() > 0;
            cursor.close();
            return isKnown;
        }
        return false;
    }

    public static void applyLearningState(Context context, int state) {
        AppPreferences.setLearningState(context, state);
    }

      /*рисуем прогрес*/

    public static void animateProgress(final ProgressBar progressBar, float progress) {
        // Always animates from 0, with progress scaled by 1000, so 0.42 animates to 420.
        ProgressAnimation fromZeroToOneAnim = new ProgressAnimation(progressBar, 0, progress * 1000);
        int time = 500;
        fromZeroToOneAnim.setDuration(time); // in milliseconds
        fromZeroToOneAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        progressBar.startAnimation(fromZeroToOneAnim);
    }

    /**
     * Level 2 passes for access 1 or 3, and level 3 for access 2 or above. Access 3 therefore
     * passes both, and any other level is always false.
     */
    public static boolean hasAccessLevel(Context context, int level) {
        int access = AppPreferences.getAccessLevel(context);
        if (level == 2) {
            return (access == 1 || access == 3);
        } else if (level == 3) {
            return (access >= 2);
        }
        return false;
    }


    public static Locale getCurrentLocale(Context context) {
        return parseLocale(getLanguageCode(context, getLanguageId(context)));
    }

    /**
     * The title is looked up in the language from getLanguageId, which comes from preferences.
     */
    public static String getLanguageName(Context context, int languageId) {
        int learningLanguageId = getLanguageId(context);
        return queryLanguageTitle(context, languageId, learningLanguageId);
    }

    /**
     * Locale.US keeps digits and month names unlocalized, while the default time zone still
     * applies.
     */
    public static String formatDate(long date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(date));
    }

    public static boolean isInSupportedList(String lang) {
        boolean flag;
        flag = getSubscriptionIds().contains(lang);
        return flag;
    }

    /**
     * The default Locale takes the code as given, while the configuration uses it lower-cased.
     * Layout direction follows the locale so right-to-left languages mirror. updateConfiguration
     * changes the context's shared Resources in place.
     */
    public static Configuration applyLocale(Context context, int languageId) {
        String language = getLanguageCode(context, languageId);

        Locale.setDefault(parseLocale(language));
        AppearanceHelper.applyLanguage(context, languageId);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = parseLocale(language.toLowerCase());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return configuration;
    }

    /**
     * Fades out, swaps the text as HTML once the fade-out ends, then fades in, taking 2 x duration
     * overall. A null view is ignored.
     */
    public static void crossFadeText(final TextViewCustom view, final String textToShow, final long duration) {
        if (view != null) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(duration);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                             @Override
                                             public void onAnimationEnd(Animation animation) {
                                                 view.setTextHtml(textToShow);
                                                 Animation fadeIn = new AlphaAnimation(0, 1);
                                                 fadeIn.setDuration(duration);
                                                 view.startAnimation(fadeIn);
                                             }

                                             @Override
                                             public void onAnimationRepeat(Animation animation) {
                                             }

                                             @Override
                                             public void onAnimationStart(Animation animation) {
                                             }
                                         }
            );
            view.startAnimation(fadeOut);
        }
    }

    /**
     * Messages containing any of the first list are dropped outright. Messages containing any of
     * the second list are also never recorded. Only the remaining ones reach the logger. Matching
     * is case-sensitive, and a null or empty message is never reported.
     */
    public static void reportDbError(Exception exception) {
        if (exception != null && exception.getMessage() != null) {
            String error = exception.getMessage();

            if (!error.isEmpty()) {
                ArrayList<String> list = new ArrayList<>();
                list.add("is already in use");
                list.add("already exists");
                list.add("attach");
                list.add("detach");
                list.add("create index");
                list.add("no such index");

                boolean saveError = true;

                for(String item : list) {
                    if (error.contains(item)) {
                        saveError = false;
                        break;
                    }
                }

                if (saveError) {
                    ArrayList<String> technicalErrors = new ArrayList<>();
                    technicalErrors.add("no such table");
                    technicalErrors.add("disk image is malformed");
                    technicalErrors.add("no such database");
                    technicalErrors.add("Could not open");

                    boolean technical = false;

                    for (String item : technicalErrors) {
                        if (error.contains(item)) {
                            technical = true;
                            break;
                        }
                    }

                    // Only errors outside both lists are reported
                    if (!technical) {
                        Logger.getInstance().recordException(exception);
                    }
                }
            }
        }
    }

    /**
     * Returns title, message and button text, in that order. Resource names follow
     * "da_off_<part>_<group>_<variant>". Groups 1 and 2 cover trial and paid offers for other
     * products, 3 and 4 the same for the family product, and 5 lifetime offers.
     */
    public static String[] getOfferStrings(Context context, ProductPurchase.OfferDetail offer, boolean isLifetime) {
        String[] result = new String[3];

        if (isLifetime) {
            result[0] = context.getResources().getString(StringIds.offer_special_title);
            // The isLifetime argument gives a two-part offer with no message line. This is
            // separate from offer.isLifetime(), which is checked below.
            result[1] = null;
            result[2] = context.getResources().getString(StringIds.offer_special_button, String.valueOf(offer.getTrialDays()));
        } else {
            // The variant is drawn once as 1 or 2 and stored, so a user keeps seeing the same copy
            // on later calls.
            int variant = AppPreferences.getOfferVariant(context);
            if (variant == 0) {
                variant = new Random().nextInt(2) + 1;
                AppPreferences.setOfferVariant(context, variant);
            }

            if (offer.getProductId().equalsIgnoreCase("com.fel.one.family")) {
                // Offer names "freetrial3" and "freetrial" count as trials, ignoring case. Their
                // button shows a price of "0 " plus the currency code.
                if (offer.getOffer().equalsIgnoreCase("freetrial3") || offer.getOffer().equalsIgnoreCase("freetrial")) {
                    result[0] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_ti_3_" + variant));
                    result[1] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_me_3_" + variant));
                    result[2] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_bu_3_" + variant), "0 " + offer.getPriceCurrencyCode());
                } else {
                    result[0] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_ti_4_" + variant));
                    result[1] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_me_4_" + variant));
                    result[2] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_bu_4_" + variant), offer.getFormattedPrice());
                }
            } else {
                if (offer.isLifetime()) {
                    result[0] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_ti_5_" + variant));
                    result[1] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_me_5_" + variant));
                    result[2] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_bu_5_" + variant), offer.getFormattedPrice());
                } else {
                    if (offer.getOffer().equalsIgnoreCase("freetrial3") || offer.getOffer().equalsIgnoreCase("freetrial")) {
                        result[0] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_ti_1_" + variant));
                        result[1] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_me_1_" + variant));
                        result[2] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_bu_1_" + variant), "0 " + offer.getPriceCurrencyCode());
                    } else {
                        result[0] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_ti_2_" + variant));
                        result[1] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_me_2_" + variant));
                        result[2] = context.getResources().getString(AppUtils.getStringResourceId(context, "da_off_bu_2_" + variant), offer.getFormattedPrice());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gives the title of fromLanguage as written in toLanguage, or "en" when no row exists.
     */
    public static String queryLanguageTitle(Context context, int fromLanguage, int toLanguage) {
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(
                "SELECT LanguageTitle from LanguageTranslations WHERE LanguageIDFrom = " + fromLanguage +
                        " and LanguageIDTo = " + toLanguage);

        String response = "en";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                response = cursor.getString(0);
            }
            cursor.close();
        }
        return response;
    }

    /**
     * Gives the instant at which that many days after the epoch begins in the device's local time
     * zone. For days = 1 at UTC+2: 86,400,000 - 7,200,000 = 79,200,000.
     */
    public static long daysToMillis(int days) {
        long result = TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
        TimeZone timeZone = TimeZone.getDefault();
        result = result - timeZone.getOffset(result);

        return result;
    }

    /**
     * Only AuthOnboardingActivity can report a signed-in user, so any other context yields false.
     */
    public static boolean checkActivityState(Context context) {
        boolean online = false;
        if (context instanceof AuthOnboardingActivity) {
            AuthOnboardingActivity authOnboardingActivity = (AuthOnboardingActivity) context;
            online = authOnboardingActivity.isUserSignedIn();
        }
        return online;
    }

    /**
     * Interpolates per ARGB channel from the current text color over 500 ms.
     */
    public static void animateTextColor(final TextView view, int newColor) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), view.getCurrentTextColor(), newColor);
        colorAnimation.setDuration(500); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setTextColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    public static void flashTextColor(final Context context, final TextView tvTitle, int from, int to, long delay) {
        if (context != null && tvTitle != null) {
            int duration = 350;// ms to change color;
            // from and to are color resource IDs, resolved here, not ARGB values.
            final ObjectAnimator animation = ObjectAnimator.ofObject(tvTitle, "textColor", new ArgbEvaluator(), ContextCompat.getColor(context, from), ContextCompat.getColor(context, to));
            animation.setDuration(duration);
            animation.start();
            // The reverse is posted for delay - duration, so the color returns to "from" about
            // delay ms after the start. A delay below 350 posts at once and reverses
            // mid-animation. The no-argument Handler needs a Looper on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.reverse();
                }
            }, delay - duration);
        }
    }

    /**
     * Clamps pos into start..end, then snaps it to the nearer space; ties go to the earlier space.
     * In "ab cd ef" with pos 4, start 0 and end 8, the spaces sit at 2 and 5, so 5 is returned. If
     * pos is itself a space, both searches find pos and pos is returned.
     */
    public static int findWordBoundary(String s, int pos, int start, int end) {
        if (pos >= end) return end;
        if (pos <= start) return start;

        int lastSpace = s.lastIndexOf(' ', pos);
        int nextSpace = s.indexOf(' ', pos);

        // Check if lastSpace and nextSpace are within the range
        if (lastSpace >= start && nextSpace <= end && lastSpace != -1 && nextSpace != -1) {
            return (pos - lastSpace <= nextSpace - pos) ? lastSpace : nextSpace;
        } else if (lastSpace >= start && lastSpace != -1) {
            return lastSpace;
        } else  if (nextSpace != -1 && nextSpace <= end) {
            return nextSpace;
        } else {
            return pos; // Return current position if no spaces found within the range
        }
    }

    public static String formatDateDefault(long time, String pattern) {
        return formatDateWithLocale(time, Locale.getDefault(), pattern);
    }

    /**
     * "Undefined" is returned for a null context, a null cursor, no row, or any error.
     */
    public static String getLanguageTitleOrDefault(Context context, int languageId) {
        try {
            if (context != null) {
                Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("SELECT LanguageTitle from LanguageTranslations WHERE LanguageIDFrom = " + languageId + " and LanguageIDTo = " + getLanguageId(context));
                if (cursor != null) {
                    String response = "Undefined";
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        response = cursor.getString(0);
                    }
                    cursor.close();
                    return response;
                }
            }
        } catch (Exception ignored) {
        }
        return "Undefined";
    }

    /**
     * TimeClient time is preferred. Any exception falls back to the device clock.
     */
    public static long getCurrentTime() {
        long time;

        try {
            time = TimeClient.now().getTime();
        } catch (Exception ex) {
            time = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        }

        return time;
    }


    public static boolean isSpecialLanguage(Context context) {
        int courseId = getOrCreateStoredValue(context);
        return (courseId == 35 || courseId == 3);
    }

    /**
     * Setting 2 is always enabled. Settings 3 and 5 to 11 are enabled only outside lifetime mode,
     * and setting 4 is left untouched. The applied flag is written last, so it is only set once
     * every other write has run.
     */
    public static void applyModeFlags(Context context, boolean isLifetime) {
        AppPreferences.setSettingEnabled(context, 2, true);
        AppPreferences.setSettingEnabled(context, 3, !isLifetime);
        AppPreferences.setSettingEnabled(context, 5, !isLifetime);
        AppPreferences.setSettingEnabled(context, 6, !isLifetime);
        AppPreferences.setSettingEnabled(context, 7, !isLifetime);
        AppPreferences.setSettingEnabled(context, 8, !isLifetime);
        AppPreferences.setSettingEnabled(context, 9, !isLifetime);
        AppPreferences.setSettingEnabled(context, 10, !isLifetime);
        AppPreferences.setSettingEnabled(context, 11, !isLifetime);

        if (isLifetime) {
            AppPreferences.applyLifetimeSettings(context);
        } else {
            AppPreferences.applyDefaultSettings(context);
        }

        AppPreferences.setRemindersEnabled(context, !isLifetime);
        AppPreferences.setSoundsEnabled(context, !isLifetime);
        AppPreferences.setHintsEnabled(context, !isLifetime);
        AppPreferences.setSettingsApplied(context, true);
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            Drawable wrappedIcon = DrawableCompat.wrap(drawable);
            // mutate keeps the tint off other drawables that share the same constant state.
            wrappedIcon = wrappedIcon.mutate();
            DrawableCompat.setTintList(wrappedIcon, ColorStateList.valueOf(color));
        }
    }

    /**
     * Templates without "1$s" are returned unchanged, including plain "%s". If String.format
     * throws, the literal "1$s" is replaced instead. "Hello %1$s" with "world" gives "Hello
     * world".
     */
    public static String formatOneArg(String template, String arg) {
        if (template.contains("1$s")) {
            boolean set = false;
            try {
                template = String.format(Locale.getDefault(), template, arg);
                set = true;
            } catch (Exception ignored) {
            }
            if (!set) {
                try {
                    template = template.replace("1$s", arg);
                } catch (Exception ignored) {
                }
            }
        }
        return template;
    }

    /**
     * Any error, such as an invalid pattern, yields an empty string.
     */
    public static String formatDateWithLocale(long time, Locale locale, String pattern) {
        try {
            DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
            Calendar calendar = getDefaultCalendar();
            calendar.setTimeInMillis(time);
            Date date = calendar.getTime();
            return dateFormat.format(date);
        } catch (Exception ignored) {
        }
        return "";
    }

    public static int getLanguageId(Context context) {
        return AppPreferences.getLanguageId(context);
    }

    /**
     * Type 2 queries the words database and every other type the phrases database. -1 is returned
     * when nothing matches, and only the first topic is returned when several match.
     */
    public static int getTopicId(Context context, int type, int id) {
        String request = "Select TopicID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in(Select PresentationID from Presentations where " + (type == 2 ? "WordID" : "PhraseID") + " = " + id + "))";
        Cursor cursor = (type == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context)).updateRows(request);
        if (cursor != null) {
            int response = -1;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                response = cursor.getInt(0);
            }
            cursor.close();
            return response;
        }
        return -1;
    }

    /**
     * Equal IDs count as similar. Otherwise the Similar column is checked in both directions, so
     * the relation is symmetric, and errors yield false.
     */
    public static boolean isSimilarLanguage(Context context) {
        int course = getOrCreateStoredValue(context);
        int languageId = getLanguageId(context);

        if (course == languageId) { // If it is the same Id as language Id
            return true;
        }

        boolean exist = false;

        try {
            Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("Select count(*) from Languages where ((LanguageID = " + course + " and Similar = " + languageId + ") or (LanguageID = " + languageId + " and Similar = " + course + "))");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    exist = cursor.getInt(0) > 0;
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }

        return exist;
    }

    public static void updateStatsView(Context context, View view, int[] statsArray) {
        bindStatsView(context, view, statsArray, 2);
    }

    /**
     * Course 35 shuffles and every other course sorts by char value. The list is changed in place
     * and returned, so it must hold only Character elements.
     */
    public static ArrayList sortLetters(Context context, ArrayList letters) {
        int courseId = AppUtils.getOrCreateStoredValue(context);
        if (courseId == 35) {
            Collections.shuffle(letters);
        } else {
            Collections.sort(letters, new Comparator<Character>() {
                @Override
                public int compare(Character char1, Character char2) {
                    return char1.compareTo(char2);
                }
            });
        }

        return letters;
    }

    /**
     * Both "1$s" and "2$s" must be present, otherwise the template is returned unchanged. On a
     * format error the same literal replacement fallback applies.
     */
    public static String formatTwoArgs(String template, String firstArg, String secondArg) {
        if (template.contains("1$s") && template.contains("2$s")) {
            boolean set = false;
            try {
                template = String.format(Locale.getDefault(), template, firstArg, secondArg);
                set = true;
            } catch (Exception ignored) {
            }
            if (!set) {
                try {
                    template = template.replace("1$s", firstArg).replace("2$s", secondArg);
                } catch (Exception ignored) {
                }
            }
        }
        return template;
    }

    /**
     * Includes both ends: equal dates give one range and a start after the end gives an empty
     * list. Each entry is a Date[2] of the day start and that start plus exactly 24 h. Across a
     * DST change this may differ from the next day's start. A parse error yields an empty list.
     */
    public static List getDateRanges(String startDate, String endDate) {
        List dateRanges = new ArrayList();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);

            // Initialize calendar instances
            Calendar currentDay = getDefaultCalendar();
            currentDay.setTime(start);
            Calendar lastDay = getDefaultCalendar();
            lastDay.setTime(end);

            // Iterate through each day
            while (!currentDay.after(lastDay)) {
                long startTime = currentDay.getTimeInMillis();
                Date[] range = {new Date(startTime), new Date(startTime + TimeUnit.DAYS.toMillis(1))};
                dateRanges.add(range);
                currentDay.add(Calendar.DATE, 1); // Move to the next day
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateRanges;
    }

    /**
     * Starts from the next day and stops at the first matching DAY_OF_WEEK within seven days. It
     * also stops at the first day that falls in another month than the input. The time of day is
     * kept. An unmatched day yields one week later.
     */
    public static long getNextWeekday(Calendar calendar, int day) {
        Calendar c = (Calendar) calendar.clone();
        int month = calendar.get(Calendar.MONTH);

        for (int i = 0; i < 7; i++) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (c.get(Calendar.DAY_OF_WEEK) == day || c.get(Calendar.MONTH) != month) {
                break;
            }
        }
        return c.getTimeInMillis();
    }

    /**
     * Both entries stay null when no row matches. The join pairs the single topic row with the
     * subtopic row.
     */
    public static String[] getTopicTranslations(Context context, int type, int topicId, int subTopicId, int languageId) {
        String[] response = new String[2];

        String request = "Select t.languageTranslation, s.languageTranslation from " +
                "(Select LanguageTranslation from topicTranslations where topicID = " + topicId + " and languageID = " + languageId + ") as t " +
                "Join subtopicTranslations as s on s.subtopicID = " + subTopicId + " and s.languageID = " + languageId;

        Cursor cursor = (type == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context)).updateRows(request);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                response[0] = cursor.getString(0);
                response[1] = cursor.getString(1);
            }
            cursor.close();
        }

        return response;
    }

    /**
     * Course-level subscription or lifetime access counts, as does full subscription or lifetime
     * access.
     */
    public static boolean hasPremiumAccess(Context context) {
        int course = new CompletedCourses(context).getCourseId();

        if (AppPreferences.hasCourseSubscription(context, course)) {
            return true;
        } else if (AppPreferences.hasCourseLifetime(context, course)) {
            return true;
        } else if (AppPreferences.hasFullSubscription(context)) {
            return true;
        } else if (AppPreferences.hasFullLifetime(context)) {
            return true;
        }

        return false;
    }

    /**
     * statsArray needs at least three entries. A nonzero third entry switches every icon and text
     * to its "on" form. A first entry of 2 swaps the directions icon and forces the "off" repeat
     * text.
     */
    public static void bindStatsView(Context context, View view, int[] statsArray, int version) {
        if (view != null) {
            int correctAnswers = statsArray[0];
            int wordAnswers = statsArray[1];
            int pictureAnswers = statsArray[2];
            boolean isPictureAnswer = statsArray[2] != 0;

            Resources resources = context.getResources();
            // These five image views and the premium layout are used without null checks, so the
            // layout must contain them. The text views and the repeat icon may be absent.
            ImageView ivCorrect = (ImageView) view.findViewById(ResourceIds.correct_icon);
            ImageView ivLetters = (ImageView) view.findViewById(ResourceIds.letters_icon);
            ImageView ivWords = (ImageView) view.findViewById(ResourceIds.words_icon);
            ImageView ivPremium = (ImageView) view.findViewById(ResourceIds.premium_icon);
            ImageView ivDirections = (ImageView) view.findViewById(ResourceIds.directions_icon);
            ImageView ivRepeat = (ImageView) view.findViewById(ResourceIds.repeat_icon);
            TextView tvCorrect = (TextView) view.findViewById(ResourceIds.correct_text);
            TextView tvLetters = (TextView) view.findViewById(ResourceIds.letters_text);
            TextView tvWords = (TextView) view.findViewById(ResourceIds.words_text);
            TextView tvPremium = (TextView) view.findViewById(ResourceIds.premium_text);
            TextView tvRepeat = (TextView) view.findViewById(ResourceIds.repeat_text);

            LinearLayout lltPremium = (LinearLayout) view.findViewById(ResourceIds.premium_layout);
            // Hidden only when isFlagEnabled holds and the current course has no language
            // descriptor.
            lltPremium.setVisibility(AppUtils.isFlagEnabled(context) && !AppUtils.hasLanguageDescriptor(context, AppUtils.getOrCreateStoredValue(context)) ? View.GONE : View.VISIBLE);

            if (isPictureAnswer) {
                ivCorrect.setImageResource(DrawableIds.stat_check_on);
                ivLetters.setImageResource(DrawableIds.stat_check_on);
                ivWords.setImageResource(DrawableIds.stat_check_on);
                ivPremium.setImageResource(DrawableIds.stat_check_on);
                ivDirections.setImageResource(DrawableIds.stat_check_on);
                if (statsArray[0] == 2) {
                    ivDirections.setImageResource(DrawableIds.stat_check_on_alt);
                }
            } else {
                ivCorrect.setImageResource(DrawableIds.stat_check_off);
                ivLetters.setImageResource(DrawableIds.stat_check_off);
                ivWords.setImageResource(DrawableIds.stat_check_off);
                ivPremium.setImageResource(DrawableIds.stat_check_off);
                ivDirections.setImageResource(DrawableIds.stat_check_off);
            }

            if (ivRepeat != null) {
                ivRepeat.setImageResource(DrawableIds.stat_repeat);
            }

            if (tvCorrect != null) {
                tvCorrect.setText(resources.getString(isPictureAnswer ? StringIds.stats_correct_on : StringIds.stats_correct_off));
            }

            if (tvLetters != null) {
                tvLetters.setText(resources.getString(isPictureAnswer ? StringIds.stats_letters_on : StringIds.stats_letters_off));
            }

            if (tvWords != null) {
                tvWords.setText(resources.getString(isPictureAnswer ? StringIds.stats_words_on : StringIds.stats_words_off, String.valueOf(AppPreferences.getSessionItemCount(context, "words"))));
            }

            if (tvPremium != null) {
                tvPremium.setText(resources.getString(isPictureAnswer ? StringIds.stats_phrases_on : StringIds.stats_phrases_off, String.valueOf(AppPreferences.getSessionItemCount(context, "phrases"))));
            }

            if (tvRepeat != null) {
                tvRepeat.setText(resources.getString((isPictureAnswer && statsArray[0] != 2) ? StringIds.stats_repeat_on : StringIds.stats_repeat_off));
            }

        }
    }

}
