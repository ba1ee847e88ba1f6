/*
 * Static helpers shared across the app: SQL lookups in the course, word, phrase, alphabet,
 * favorites and user-progress databases, plus scoring and game-availability tables, price and date
 * formatting, view geometry and animation, notifications, and Firebase profile and token sync.
 * Most database helpers build SQL by string concatenation, run it on a Database or CoursesDatabase
 * instance, read the first row or every row and close the cursor, treating a null cursor as an
 * empty result. Two ids drive most lookups: getOrCreateStoredValue gives the current course id and
 * caches it in AppPreferences on first read, and getLanguageId gives the native language id. Type
 * 2 selects words and 3 phrases, and game ids are offset by 200 for words and 300 for phrases. The
 * Firebase and Volley calls are asynchronous, so their preference writes and events happen later,
 * in listener callbacks.
 */
package com.norvotix.utils;

import com.norvotix.utils.notifications.NotificationPublisher;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.MonthDisplayHelper;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.nex3z.flowlayout.FlowLayout;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.widgets.textview.TextViewCustom;

import app.anim.ProgressAnimation;
import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.billing.ProgressCalculator;
import app.billing.SubscriptionManager;
import app.challenge.ChallengeManager;
import events.GameEvent;
import app.media.AppearanceHelper;
import app.media.MediaFiles;
import app.media.PlanProbe;
import app.media.RemoteConfigReader;
import app.model.LanguageItem;
import app.notify.ReminderNotificationBuilder;
import app.progress.model.LevelSession;
import app.res2.AnimIds;
import app.res2.AnimRes;
import app.res2.BoolIds;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.search.HighlightSpan;
import app.storage.AlphabetDatabase;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.FavoritesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import com.instacart.library.truetime.TrueTime;
import com.google.firebase.auth.UserProfileChangeRequest;
import org.greenrobot.eventbus.EventBus;
import com.google.firebase.firestore.DocumentSnapshot;
import androidx.core.os.ConfigurationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import config.Intervals;
import dialogs.MessageDialog;
import endgame.InAppNotifications;
import events.MessageEvent;
import favorites.FavoriteItem2;
import app.model.GameEntry;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import app.config.GamePackagesConfig;
import com.google.firebase.firestore.SetOptions;
import lessons.LessonItem;
import lessons.LessonInfo;
import app.model.PhraseEntry;
import com.google.firebase.auth.FirebaseUser;
import results.IdList;
import entities.SpellCheckResult;
import models.UserSettings;
import app.storage.ProgressDatabase;
import ui.Logger;
import com.android.volley.Response;
import app.model.WordEntry;
import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Static helpers for search suggestions, language and phrase lookups, screen
// geometry, e-mail checks and level status calculations.
public abstract class AppUtils {

    /**
     * Pairs a status code with an optional list of levels. getLevelsForReview and
     * getLevelsWithForcedDefaultCategory fill the list only for status 1 and pass null for every
     * other status, so callers must null-check levels before using it.
     */
    public static class LevelResult {
        /**
         * Status 0 to 3 as computed in getLevelsForReview. getCombinedStatus merges a word result
         * and a phrase result by letting the highest of 1, 2 and 3 win.
         */
        public int code;
        /**
         * The constructor overwrites this initializer with its argument, so levels can still end
         * up null.
         */
        public ArrayList<Object> levels = new ArrayList<>();

        /**
         * Stores both values as given. A null levels argument is allowed and is how the non-1
         * statuses are reported.
         */
        public LevelResult(int code, ArrayList<Object> levels) {
            this.code = code;
            this.levels = levels;
        }

        /**
         * Static accessors that take the instance. getCombinedIds, getSecondaryIds,
         * getCombinedStatus and getLevelStatus read the result through these instead of reading
         * the fields.
         */
        public static ArrayList<Object> getLevels(LevelResult l) {
            return l.levels;
        }

        public static int getCode(LevelResult l) {
            return l.code;
        }
    }

    /**
     * Adds a search suggestion for the game unless it is blank or already covered by a stored one.
     * After a save it posts GameEvent(8) on the default EventBus. No event is posted when nothing
     * is added.
     */
    public static void addItemIfAbsent(Context context, int gameId, String newItem, boolean exactMatch) {
        // Text that is empty after trimming is dropped before any preference read. The untrimmed
        // text is what gets stored when it passes.
        if (newItem.trim().isEmpty()) return;

        ArrayList<String> items = AppPreferences.getSearchSuggestions(context, gameId);

        for (String item : items) {

            // With exactMatch set, only an entry equal to the new text ignoring case blocks the
            // add. Otherwise, a stored entry that contains the new text (case-sensitive) also
            // blocks it. For example, a stored "good morning" blocks "morning" but not "Morning",
            // which is neither equal ignoring case nor a case-sensitive substring.
            if (exactMatch) {
                if (item.equalsIgnoreCase(newItem)) {
                    return;
                }
            } else {
                if (item.equalsIgnoreCase(newItem) || item.contains(newItem)) {
                    return;
                }
            }
        }

        // Reached only when no stored entry blocked the text, so the list keeps no
        // case-insensitive duplicates of whole entries.
        AppPreferences.addSearchSuggestion(context, gameId, newItem);
        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(8));
    }

    /**
     * Turns a folder type and a number into a game id. Type 2 adds 200 and type 3 adds 300, so (3,
     * 5) gives 305 and (2, 9) gives 209. Any other type gives 0, not the number. getGameIndex does
     * the reverse.
     */
    public static int getTypeOffset(int folderType, int number) {
        switch (folderType) {
            case (2):
                return number + 200;
            case (3):
                return number + 300;
            default:
                return 0;
        }

    }

    /**
     * Lists the languages that have descriptor 1 for app 4, titled in a target language, ordered
     * by ParamID1 and then by title. With forOsLang the target is the system language id from
     * getSystemLanguageId; otherwise it is the native language id.
     */
    public static ArrayList<LanguageItem> getLanguageItems(Context context, boolean forOsLang) {
        ArrayList<LanguageItem> list = new ArrayList<>();
        Cursor c = null;
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        // The SQL ends with the comparison whose right side is appended next. That is why the
        // order-by clause can only be added after the id.
        String sql = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = ";

        if (forOsLang) {
            sql += getSystemLanguageId(context);
        } else {
            sql += getLanguageId(context);
        }

        sql += " order by ParamID1, LanguageTitle ASC";

        // The CoursesDatabase rawQuery result may be null, which gives an empty list.
        c = db.rawQuery(sql);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Column 0 is the language id and column 1 the translated title. Rows keep the
                    // query order.
                    list.add(new LanguageItem(c.getInt(0), c.getString(1)));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return list;
    }

    /**
     * Returns the configuration orientation. When the context, its resources or its configuration
     * is null, it returns 1, the value of Configuration.ORIENTATION_PORTRAIT. getGridItemSize
     * compares the result against 2, the landscape value.
     */
    public static Integer getOrientation(Context context) {
        int orientation = 1;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            orientation = context.getResources().getConfiguration().orientation;
        }

        return orientation;
    }

    /**
     * True only for the six listed codes. Every other value, negative ones included, gives false.
     */
    public static boolean isSpecialCode(int code) {
        return code == 24 || code == 55 || code == 15 || code == 44 || code == 14 || code == 53;
    }

    /**
     * Reads the Phoneme column for an item from the course's attached table. cursorLevel 2 reads
     * Words_<course>.WordTranslations by WordID; any other value reads
     * Phrases_<course>.PhraseTranslations by PhraseID.
     */
    public static String getPhoneme(Context context, int cursorLevel, int id) {
        String text = null;

        try {
            if (cursorLevel == 2) {
                Database db = WordsDatabase.getInstance(context);
                // The attached database name carries the current course id. For example, course 12
                // attaches Words_12 and then queries Words_12.WordTranslations.
                String dbName = "Words_" + String.valueOf(getOrCreateStoredValue(context));
                db.attachDatabase(context, dbName);

                // Only the first row is read. An id with no row leaves text null.
                Cursor c = db.query("Select Phoneme from " + dbName + ".WordTranslations Where WordID = " + id);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        text = c.getString(0);
                    }
                    c.close();
                }
            } else {
                // Same steps for phrases, with the course id appended to "Phrases_".
                Database db = PhrasesDatabase.getInstance(context);
                String dbName = "Phrases_" + getOrCreateStoredValue(context);

                db.attachDatabase(context, dbName);

                Cursor c = db.query("Select Phoneme from " + dbName + ".PhraseTranslations Where PhraseID = " + id);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        text = c.getString(0);
                    }
                    c.close();
                }
            }
        } catch (Exception ignored) {
        }

        // Null when no row exists or when attaching or querying throws, since every exception is
        // swallowed above.
        return text;
    }

    /**
     * Compares the feature_flag string resource with "true" case-sensitively, so "TRUE" in
     * resources reads as off. A null context also gives false. isLanguageFilterEnabled and several
     * paywall checks depend on this value.
     */
    public static boolean isFlagEnabled(Context context) {
        return context != null && context.getString(StringIds.feature_flag).equals("true");
    }

    // Checks the address with the debounce.io validation service
    public static void verifyEmailAddress(Context context, String email, Response.Listener listener, Response.ErrorListener errorListener) {
        // The address is URI-encoded into the query string before the request is built, so
        // characters such as '+' or '&' in the address do not break the URL.
        String url = ServerUrl.of("https://api.debounce.io/v1/?api=YOUR_DEBOUNCE_API_KEY&email=" + Uri.encode(email));
        com.android.volley.Request request = new StringRequest(0, url, listener, errorListener);
        // Request method 0 is GET. The retry policy gets an initial timeout value of 0 ms, one
        // retry and a backoff multiplier of 1.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0F));
        // A new request queue is created for each call. Both listeners receive the raw response
        // string, which parseDebounceResponse can turn into a SpellCheckResult.
        com.android.volley.toolbox.Volley.newRequestQueue(context).add(request);
    }

    /**
     * Returns the languages from getFilteredLanguages whose id is not in the CompletedCourses id
     * list. The filtered order is kept, and an empty completed list returns every filtered
     * language.
     */
    public static ArrayList<LanguageItem> getMissingLanguages(Context context) {
        ArrayList<Integer> list = new CompletedCourses(context).getLanguageIds();
        ArrayList<LanguageItem> result = new ArrayList<>();

        ArrayList<LanguageItem> all = getFilteredLanguages(context);
        for (LanguageItem item : all) {
            // List.contains compares Integer objects, so the getId boxed value is matched by
            // equality, not identity.
            if (!list.contains(item.getId())) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Height in pixels of the default display from Display.getSize. A null activity returns 0.
     * getScreenHeight falls back to this when its own reading is 0.
     */
    public static Integer getDisplayHeight(Activity activity) {
        Point s = new Point();
        if (activity == null) {
            return 0;
        }
        activity.getWindowManager().getDefaultDisplay().getSize(s);
        return s.y;
    }

    /**
     * Returns the view position as {x, y}. On API 35 and above, the on-screen position is returned
     * directly. On older versions, the in-window position is taken and then the stable top and
     * left insets are subtracted.
     */
    public static int[] getViewLocation(Activity activity, View v) {
        int[] l = new int[2];

        if (activity != null && v != null) {
            // This early return skips the inset and screen-state adjustments below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                v.getLocationOnScreen(l);
                return l;
            }

            // Window coordinates include the area under the status bar, which is why the top inset
            // is removed from y below.
            v.getLocationInWindow(l);

            int statusBarHeight = 0;
            int statusBarWidth = 0;

            // The root insets are null until the decor view is attached. In that case nothing is
            // subtracted.
            WindowInsets topInset = activity.getWindow().getDecorView().getRootWindowInsets();
            if (topInset != null) {
                statusBarHeight = topInset.getStableInsetTop();
                statusBarWidth = topInset.getStableInsetLeft();
            }

            // When the screen-state preference is on, the top inset is ignored, so only the left
            // inset is subtracted.
            if (AppPreferences.isScreenState(activity))
                statusBarHeight = 0;

            // Example: a view at (40, 300) in the window with insets left 0 and top 72 gives (40,
            // 228).
            l[0] -= statusBarWidth;
            l[1] -= statusBarHeight;
            return l;
        }

        return l;
    }

    /**
     * Width counterpart of getDisplayHeight. A null activity gives 0. getScreenWidth uses it as
     * the fallback when its own reading is 0.
     */
    public static Integer getDisplayWidth(FragmentActivity activity) {
        Point s = new Point();
        if (activity == null)
            return 0;
        activity.getWindowManager().getDefaultDisplay().getSize(s);
        return s.x;
    }

    /**
     * Position of element relative to parent, from their in-window positions. Neither view may be
     * null.
     */
    public static int[] getRelativeLocation(View parent, View element) {
        int[] childOffset = new int[2];
        int[] parentOffset = new int[2];

        element.getLocationInWindow(childOffset);
        parent.getLocationInWindow(parentOffset);

        // A negative parent offset is clamped to 0 before subtracting. Example: child at (50, 300)
        // and parent at (-10, 100) give (50, 200).
        childOffset[0] -= Math.max(parentOffset[0], 0);
        childOffset[1] -= Math.max(parentOffset[1], 0);

        return childOffset;
    }

    /**
     * Picks a label by folder type. Type 2 formats the level name into its string, with null
     * becoming an empty string. Types 3 to 5 use fixed strings. Every other type returns an empty
     * string, and the level name is used only for type 2.
     */
    public static String getLevelLabel(Context context, int folderType, String levelName) {
        switch (folderType) {
            case (2):
                return context.getResources().getString(StringIds.label_type2, levelName != null ? levelName : "");
            case (3):
                return context.getResources().getString(StringIds.label_type3);
            case (4):
                return context.getResources().getString(StringIds.label_type4);
            case (5):
                return context.getResources().getString(StringIds.label_type5);
        }

        return "";
    }

    /**
     * Measures the text with a bare Paint at the view's text size and returns true when maxWidth
     * is greater than the measured width. Only the text size is copied from the view; typeface and
     * padding are not. A null view, empty text or a measuring exception also returns true.
     * Example: maxWidth 300 with text measuring 250 gives true, and 320 gives false.
     */
    public static boolean isTextOverflowing(TextView textView, int maxWidth, String text) {
        if (textView == null || text.isEmpty()) return true;

        int fullTextWidth;
        try {
            // A new Paint and Rect are made on every call. wrapTextToFit and findBestLineCount can
            // call this up to eight times per text.
            Paint textPaint = new Paint();
            Rect bounds = new Rect();

            textPaint.setTextSize(textView.getTextSize());
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            fullTextWidth = bounds.width();
        } catch (Exception e) {
            return true;
        }

        // Both widths are in pixels, so maxWidth must be given in pixels too.
        return maxWidth > fullTextWidth;
    }

    /**
     * Merges tokensList into the profile.fcm field of the user's document in app/c_v1/u, keyed by
     * getUserId. SetOptions.merge keeps the document's other fields. On success,
     * AppPreferences.clearFirebaseToken runs; a failed write leaves the stored token as it was.
     */
    public static void uploadFcmTokens(final Context context, ArrayList<String> tokensList) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A null context or a signed-out user sends nothing.
        if ((context != null) && (user != null)) {
            // The double-brace maps are anonymous HashMap subclasses that fill themselves. The
            // written shape is {profile: {fcm: tokensList}}.
            FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(AppUtils.getUserId(context, user)).set(new HashMap<String, Object>() {
                {
                    this.put("profile", new HashMap<String, Object>() {
                        {
                            this.put("fcm", tokensList);
                        }
                    });
                }
            }, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                public void onSuccess(Void unused) {
                    // Runs on the Firebase callback thread after the write is confirmed, not when
                    // set is called.
                    AppPreferences.clearFirebaseToken(context);
                }
            });
        }

    }

    /**
     * True when the current course has a LanguageDescriptors row with descriptor 5 for any app.
     * isRulesGameDisabled negates it. isDescriptor3Present and isDescriptor4Present run the same
     * query for descriptors 3 and 4.
     */
    public static boolean isDescriptor5Present(Context context) {
        boolean Value = false;
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 5";
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Value = true;
            }
            cursor.close();
        }

        return Value;
    }

    /**
     * Returns the word games (type 2) followed by the phrase games (type 3) from loadGames with
     * the same filters. By position, selectedGame fills loadGames' languageId, userId its wordId,
     * gamNum its gid and number its levelId.
     */
    public static ArrayList getWordsAndPhrases(Context context, int selectedGame, int userId, int gamNum, UserSettings userSet, int number) {
        ArrayList items = loadGames(context, selectedGame, 2, userId, gamNum, userSet, number);
        items.addAll(loadGames(context, selectedGame, 3, userId, gamNum, userSet, number));

        return items;
    }

    /**
     * Returns the word's text from Words_<languageId>, but only when that attached table has at
     * least one non-null LanguageTranslation. Otherwise, and also for a null context or on any
     * exception, it returns an empty string.
     */
    public static String getWordTranslationText(Context c, int languageId, int wordId) {
        String text = "";
        if (c != null) {
            try {
                boolean translationFound = false;
                String dbName = "Words_" + languageId;
                // COUNT of a column counts only non-null values, so a table whose translations are
                // all null counts as having none.
                String query = "Select Count(LanguageTranslation) from " + dbName + ".WordTranslations";
                Database db = WordsDatabase.getInstance(c);
                db.attachDatabase(c, dbName);
                Cursor cursor = db.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (cursor.getInt(0) > 0)
                            translationFound = true;
                    }
                    cursor.close();
                }

                // The actual text comes from getTranslationForItem for type 2, which reads the
                // first row for the word id without a language filter.
                if (translationFound)
                    text = AppUtils.getTranslationForItem(c, 2, languageId, wordId);
            } catch (Exception e) {
            }
        }
        return text;
    }

    /**
     * Case-insensitive match on the two trial offer tags that getOfferStrings also checks. A null
     * SKU throws.
     */
    public static boolean isFreeTrialProduct(String productSKU) {
        return productSKU.equalsIgnoreCase("freetrial3") || productSKU.equalsIgnoreCase("freetrial");
    }

    /**
     * Same query as isDescriptor5Present with descriptor 3. True when any app row exists for the
     * course.
     */
    public static boolean isDescriptor3Present(Context context) {
        boolean Value = false;
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 3";
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Value = true;
            }

            cursor.close();
        }

        return Value;
    }

    /**
     * Premium product ids followed by the all-courses lifetime ids. isInSupportedList searches
     * this list. getAllProductIds builds the same list and then adds the one-time SKUs from
     * getSkuList.
     */
    public static ArrayList<String> getSubscriptionIds() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getPremiumProductIds());
        list.addAll(getLifetimeProductIds());

        return list;
    }

    /**
     * Collects the level items of the status-1 results for words and then phrases. A result with
     * any other status contributes nothing, because its list is null. Example: words at status 1
     * with levels 3 and 4, and phrases at status 2, give two word items.
     */
    public static ArrayList<ResourceDownloader.LevelItem> getCombinedIds(Context context, int levelId, ArrayList<Object> coins) {
        LevelResult wordObj = getLevelsForReview(context, 2, levelId, coins);
        LevelResult phraseObj = getLevelsForReview(context, 3, levelId, coins);

        ArrayList<ResourceDownloader.LevelItem> combined = new ArrayList<>();

        // The raw cast is needed because LevelResult holds List<Object>. Its elements are the
        // ResourceDownloader.LevelItem objects built in getLevelsForReview.
        if (LevelResult.getLevels(wordObj) != null && !LevelResult.getLevels(wordObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(wordObj));

        if (LevelResult.getLevels(phraseObj) != null && !LevelResult.getLevels(phraseObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(phraseObj));

        return combined;
    }

    /**
     * Maps the stored sign-in type 1 to 7 to a provider label for display or logging. Any other
     * value, 0 included, gives an empty string.
     */
    public static String getLoginProviderName(Context context) {
        String type = "";

        switch (AppPreferences.getUserSignInType(context)) {
            case 1:
                type = "Microsoft";
                break;

            case 2:
                type = "Yahoo";
                break;

            case 3:
                type = "Google";
                break;

            case 4:
                type = "Facebook";
                break;

            case 5:
                type = "Email";
                break;

            case 6:
                type = "GooglePlayGames";
                break;

            case 7:
                type = "Apple";
        }

        return type;
    }

    /**
     * Returns {InfoS2 of the media row, InfoS1 of its parent row in the course language}, or null
     * when nothing matches.
     */
    public static String[] getMediaInfo(Context c, int mediaId) {
        Database db = AlphabetDatabase.getInstance(c);
        // The join has no ON clause, so it pairs every parent row found with the media row. Only
        // the first pair is read. A parent row in another language yields no rows and so null.
        String sql = "Select b.InfoS2, a.InfoS1 from (Select InfoS1 from Media where LanguageID = " + getOrCreateStoredValue(c) + " and MediaId in (Select ParentMediaID from Media where MediaID = " + mediaId + ")) as a Join Media as b where b.MediaID = " + mediaId;
        Cursor cursor = db.query(sql);

        String[] data = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                data = new String[]{cursor.getString(0), cursor.getString(1)};
            }
            cursor.close();
        }

        return data;
    }

    /**
     * Returns AppPreferences.isUserUp as is.
     */
    public static boolean isSyncRequired(Context context) {
        return AppPreferences.isUserUp(context);
    }

    /**
     * Same query as isDescriptor5Present with descriptor 4.
     */
    public static boolean isDescriptor4Present(Context context) {
        boolean Value = false;
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 4";
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Value = true;
            }
            cursor.close();
        }

        return Value;
    }

    /**
     * Every known product id: premium, all-courses lifetime, then the one-time SKUs. isSubscribed
     * tests stored purchases against this list. Ids present in two lists appear twice.
     */
    public static ArrayList<String> getAllProductIds() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getPremiumProductIds());
        list.addAll(getLifetimeProductIds());
        list.addAll(getSkuList());

        return list;
    }

    /**
     * Like getCombinedIds, but built on getLevelsWithForcedDefaultCategory, which reads level
     * states as if the course were activated.
     */
    public static ArrayList<ResourceDownloader.LevelItem> getSecondaryIds(Context context, int languageId, ArrayList<Object> levels) {
        LevelResult wordObj = getLevelsWithForcedDefaultCategory(context, 2, languageId, levels);
        LevelResult phraseObj = getLevelsWithForcedDefaultCategory(context, 3, languageId, levels);

        ArrayList<ResourceDownloader.LevelItem> combined = new ArrayList<>();

        if (LevelResult.getLevels(wordObj) != null && !LevelResult.getLevels(wordObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(wordObj));

        if (LevelResult.getLevels(phraseObj) != null && !LevelResult.getLevels(phraseObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(phraseObj));

        return combined;
    }

    /**
     * Splits the MiddleSigns text of a language into single-character strings, skipping whitespace
     * characters. getMiddleSignsPattern, stripIgnoredWords and buildHighlightedText use the
     * result.
     */
    public static ArrayList<String> getMiddleSigns(Context c, int languageId) {
        int tempLang = AppPreferences.getLanguageSettings(c).getMode();
        // Language mode 1 also selects the row of language 16, so the query can return two rows.
        boolean extSignCheck = tempLang == 1;

        ArrayList<String> list = new ArrayList<>();
        CoursesDatabase db = CoursesDatabase.getInstance(c);
        Cursor cursor;


        if (extSignCheck) {
            cursor = db.rawQuery("Select MiddleSigns from Languages where LanguageId = " + languageId + " or LanguageId = 16");
        } else {
            cursor = db.rawQuery("Select MiddleSigns from Languages where LanguageId = " + languageId);
        }


        String text = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Each row overwrites text, so only the string of the last row read is split.
                while (!cursor.isAfterLast()) {
                    text = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        String signs;
        if (text != null && !text.isEmpty()) {
            // One character per entry. For example, ",; ." gives [",", ";", "."] because the space
            // is dropped.
            for (int i = 0; i < text.length(); i++) {
                signs = String.valueOf(text.charAt(i));
                if (!signs.trim().isEmpty())
                    list.add(signs);
            }
        }

        Logger.getInstance().log("getMiddleSignsForPhrases[" + languageId + "]=" + list);

        return list;
    }

    /**
     * Phrase text from Phrases_<languageId> through getTranslationForItem with type 3. Empty when
     * missing.
     */
    public static String getPhraseText(Context context, int languageId, int itemId) {
        return AppUtils.getTranslationForItem(context, 3, languageId, itemId);
    }

    /**
     * Uses the platform EMAIL_ADDRESS pattern against the whole text with matches, so surrounding
     * spaces fail. Null gives false.
     */
    public static boolean isValidEmail(CharSequence text) {
        if (text == null) return false;

        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    // Highest status code found among the word and phrase results
    public static int getCombinedStatus(Context context, int levelId, ArrayList<Object> items) {
        // Both results come from getLevelsForReview, with the real activation state of the course.
        LevelResult wordObj = getLevelsForReview(context, 2, levelId, items);
        LevelResult phraseObj = getLevelsForReview(context, 3, levelId, items);

        int wordCode = LevelResult.getCode(wordObj);
        int phraseCode = LevelResult.getCode(phraseObj);

        int status = 0;
        // Each later check overrides the earlier ones. Words 1 with phrases 3 give 3, words 2 with
        // phrases 0 give 2, and two zeros give 0.
        if (wordCode == 1 || phraseCode == 1) status = 1;
        if (wordCode == 2 || phraseCode == 2) status = 2;
        if (wordCode == 3 || phraseCode == 3) status = 3;

        return status;
    }

    /**
     * The two base one-course SKUs, then the one-course plan SKUs, then the two base all-courses
     * SKUs, then the all-courses plan SKUs. A new list is built on each call, so
     * getPremiumProductIds can append to it without changing later results.
     */
    public static ArrayList<String> getAllSubscriptionSkus() {
        ArrayList<String> list = new ArrayList<>();
        list.add("com.fel.one.subscription");
        list.add("com.fel.one.family");
        list.addAll(getOneSubscriptionIds());
        list.add("com.fel.all.subscription");
        list.add("com.fel.all.family");
        list.addAll(getAllSubscriptionIds());

        return list;
    }

    /**
     * Resolves a drawable by name at runtime. Returns 0 when no drawable has that name or when the
     * context is null.
     */
    public static Integer getDrawableId(Context context, String name) {
        if (context == null) return 0;

        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    // Builds a regex alternation of the escaped middle signs, or null when there are none
    public static String getMiddleSignsPattern(Context context, int languageId) {
        // getMiddleSigns applies the language-mode rule, so the pattern can include the signs of
        // language 16.
        ArrayList<String> signs = getMiddleSigns(context, languageId);
        if (signs.isEmpty()) return null;

        String pattern = "";
        for (int i = 0; i < signs.size(); i++) {
            // Each sign gets a backslash and signs are joined with '|'. For example, [",", ";"]
            // gives "\,|\;". A backslash makes punctuation literal, but before a letter or digit
            // it forms a regex escape instead.
            pattern = pattern + "\\" + signs.get(i);
            if (i < signs.size() - 1)
                pattern = pattern + "|";
        }

        Logger.getInstance().log("getMiddleSignsForPhrasesAsOneString[" + languageId + "]=" + pattern);

        return pattern;
    }

    /**
     * Scores how much of a word in fullText the term covers. For each space-separated word of the
     * lowercased text that contains term, it takes term length divided by word length and keeps
     * the maximum. For example, "Hello World" with "wor" scores 3/5 = 0.6. The term itself is not
     * lowercased, so an uppercase term matches nothing.
     */
    public static float getWordMatchScore(String fullText, String term) {
        String[] words = fullText.toLowerCase().split(" ");
        float score = 0.0F;

        if (words.length > 0) {
            for (String word : words) {
                if (word.contains(term) || word.equals(term)) {
                    // The float cast keeps the fraction. An exact word match scores 1.0, the
                    // highest possible value.
                    score = Math.max(score, (float) term.length() / (float) word.length());
                }
            }
        }

        return score;
    }

    /**
     * True when every whitespace-separated token has no letter in it. For example, "12 3.5" gives
     * true and "12 a" gives false. Blank input returns false before splitting.
     */
    public static boolean isNonWordText(String input) {
        if (input.trim().length() == 0) return false;
        // A single whitespace character is the separator, so two spaces in a row produce an empty
        // token between them.
        String[] words = input.split("\\s");

        int counter = 0;

        if (words.length > 0) {
            for (int i = 0; i < words.length; i++) {
                if (words[i].trim().length() > 0) {
                    int wordSize = words[i].length();
                    int counterLetters = 0;

                    for (int j = 0; j < wordSize; j++) {
                        char c = words[i].charAt(j);

                        // Letters are skipped. Digits and every other non-letter are counted.
                        if (!Character.isDigit(c) && Character.isLetter(c)) continue;

                        counterLetters++;
                    }

                    // A token with no letter counts fully. For example, "3.5" has three
                    // non-letters out of three characters, so it counts.
                    if (counterLetters == wordSize)
                        counter++;
                }
            }
        }

        // counter can reach words.length only when every token counted, including any empty ones.
        return counter >= words.length;
    }

    /**
     * Reduces the forced-category result to a status from 0 to 3. Codes 1, 2 and 3 pass through
     * unchanged, and any other code becomes 0.
     */
    public static int getLevelStatus(Context context, int type, int levelId, ArrayList<Object> items) {
        LevelResult result = getLevelsWithForcedDefaultCategory(context, type, levelId, items);
        int code = LevelResult.getCode(result);

        int status = code == 1 ? 1 : 0;
        if (code == 2) status = 2;
        if (code == 3) return 3;

        return status;
    }

    // Completed languages in reverse order of completion
    public static ArrayList<LanguageItem> getCompletedLanguageItems(Context context) {
        // Completed ids come from CompletedCourses. Their order decides the final order after the
        // reversal below.
        ArrayList<Integer> ids = new CompletedCourses(context).getLanguageIds();
        ArrayList<LanguageItem> found = new ArrayList<>();

        // Same language query as getLanguages but without ordering, because the order is rebuilt
        // from the id list.
        String sql = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = " + getLanguageId(context);
        Cursor c = CoursesDatabase.getInstance(context).rawQuery(sql);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Only languages whose id is in the completed list are kept.
                    if (ids.contains(c.getInt(0))) {
                        found.add(new LanguageItem(c.getInt(0), c.getString(1)));
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }

        ArrayList<LanguageItem> ordered = new ArrayList<>();
        if (found.size() > 0) {
            // The nested loop follows the reversed id list. Ids [4, 9, 2] yield the items for 2, 9
            // and 4, and ids without a matching row are skipped.
            Collections.reverse(ids);
            for (Integer id : ids) {
                for (LanguageItem item : found) {
                    if (id.equals(item.getId())) {
                        ordered.add(item);
                    }
                }
            }
        }

        return ordered;
    }

    /**
     * Falls back to the item_transparency drawable when the name is unknown. Unlike getDrawableId,
     * a null context throws here. getCircleValue uses it to build its drawable names.
     */
    public static Integer getDrawableIdOrTransparent(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) return id;

        return context.getResources().getIdentifier("item_transparency", "drawable", context.getPackageName());
    }

    /**
     * Nulls become empty strings, but the separator is always included. For example, (null, "-",
     * "b") gives "-b".
     */
    public static String joinText(String prefix, String separator, String suffix) {
        return (prefix == null ? "" : prefix) + separator + (suffix == null ? "" : suffix);
    }

    /**
     * Applies the getWordMatchScore scoring to nodeName. When no word of the name matches, a
     * containment of term anywhere in the lowercased fullText scores 1.0.
     */
    public static float getMatchScore(String nodeName, String fullText, String term) {
        String[] nodeWords = nodeName.toLowerCase().split(" ");
        float score = 0.0F;

        if (nodeWords.length > 0) {
            for (String word : nodeWords) {
                if (word.contains(term) || word.equals(term)) {
                    score = Math.max(score, (float) term.length() / (float) word.length());
                }
            }
        }
        // The full-text check runs only when no name word matched, so a partial name match such as
        // 0.4 is never raised to 1.0 by the body.
        if (score == 0.0F) {
            if (fullText.toLowerCase().contains(term) || fullText.toLowerCase().equals(term)) score = 1.0F;
        }

        return score;
    }

    /**
     * Returns true when SubscriptionManager reports the course as not active. For an active
     * course, it returns true only when LevelsState has a row for app 2, the course and State 2,
     * and false when the cursor is null.
     */
    public static boolean hasNoLevelProgress(Context context) {
        int id = getOrCreateStoredValue(context);

        // Inactive courses return before any progress database access.
        if (!SubscriptionManager.getInstance(context).isCurrentStatusActive(id)) return true;

        // App 2 and state 2 are concatenated as numbers, so the SQL reads "AppID = 2 ... State =
        // 2".
        String sql = "Select * from LevelsState where AppID = " + 2 + " and LanguageID = " + id + " and State = " + 2;
        Database db = UserDataDatabase.getLanguagesInstance(context);
        Cursor c = db.query(sql);
        if (c != null) {
            boolean value = c.getCount() > 0;

            c.close();
            return value;
        }

        return false;
    }

    // Array[0] -> words
    // Array[1] -> phrases
    // Array[2] -> languages

    public static int[] getProgressCounts(Context c) {
        // Entries stay 0 for anything that is not reached, so a failure partway through returns
        // partial counts.
        int[] data = new int[3];
        try {
            int languageId = getOrCreateStoredValue(c);
            int lengID = getLanguageId(c);
            // The course (languageId) decides the audio level, and the native language (lengID)
            // decides the translation level.
            int audioW = getAudioLevelAvailableForApplication(c, 2, languageId);
            int translationW = getTranslationLevel(c, 2, lengID);
            int audioP = getAudioLevelAvailableForApplication(c, 3, languageId);
            int translationP = getTranslationLevel(c, 3, lengID);
            // The usable level is the smaller of the audio level (ParamID2) and the translation
            // level (ParamID1). For example, audio 8 and translation 5 count the items of levels
            // with id up to 5.
            int wordLevelIndex = Math.min(audioW, translationW);
            int phrasesLevelIndex = Math.min(audioP, translationP);
            Database wordsDatabase = WordsDatabase.getInstance(c);
            // SUM over no rows gives SQL NULL, which the cursor reads as 0 with getInt.
            String sqlWordsLevels = "Select SUM(NumberWords) from Levels where levelID <= " + wordLevelIndex;
            Cursor wordLevelsCursor = wordsDatabase.query(sqlWordsLevels);

            if (wordLevelsCursor != null) {
                if (wordLevelsCursor.getCount() > 0) {
                    wordLevelsCursor.moveToFirst();
                    data[0] = wordLevelsCursor.getInt(0);
                }
                wordLevelsCursor.close();
            }

            Database phrasesDatabase = PhrasesDatabase.getInstance(c);
            String sqlPhrasesLevels = "Select SUM(NumberPhrases) from Levels where levelID <= " + phrasesLevelIndex;
            Cursor phraseLevelsCursor = phrasesDatabase.query(sqlPhrasesLevels);

            if (phraseLevelsCursor != null) {
                if (phraseLevelsCursor.getCount() > 0) {
                    phraseLevelsCursor.moveToFirst();
                    data[1] = phraseLevelsCursor.getInt(0);
                }
                phraseLevelsCursor.close();
            }

            // Counts every language from getLanguages, without the remote-config filter that
            // getFilteredLanguages applies.
            ArrayList items = getLanguages(c);
            data[2] = items.size();

        } catch (Exception ignored) {
        }

        // saveContentCounts stores these three values as the words, phrases and courses counts.
        return data;
    }

    /**
     * Estimates a text width from two integer resources plus 15 per character when compact, or 35
     * otherwise. For example, 10 characters compact add 150 to the two resource values. Null or
     * empty text gives 0.
     */
    public static int getTextWidthPadding(Context context, String text, boolean compact) {
        if (text != null && !text.isEmpty()) {
            return context.getResources().getInteger(IntegerRes.text_width_base) + context.getResources().getInteger(IntegerRes.text_width_extra) + (text.length() * (compact ? 15 : 35));
        }

        return 0;
    }

    /**
     * Two-step lookup in the native language. Presentations maps the item to its Translation<ID>
     * value, and that id is then read from Words_<native> or Phrases_<native>. When nothing is
     * found, the result is the literal string "null". Nothing here catches exceptions.
     */
    public static String getTranslation(Context context, int type, int id) {
        String result = "null";
        int language = getLanguageId(context), translationID = 0;
        String tableName = (type == 2) ? "Words_" : "Phrases_";
        String tableTranslations = (type == 2) ? ".WordTranslations" : ".PhraseTranslations";
        String ID = (type == 2) ? "WordID" : "PhraseID";
        tableName = tableName + language;
        Database database;
        switch (type) {
            case 2:
                database = WordsDatabase.getInstance(context);
                break;
            default:
                database = PhrasesDatabase.getInstance(context);
                break;
        }
        database.attachDatabase(context, tableName);

        // A missing presentation leaves translationID 0, and that id is still looked up in the
        // second query.
        Cursor cursor = database.rawQuery("Select Translation" + ID + " from Presentations where " + ID + " = " + id);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationID = cursor.getInt(0);
            }
            cursor.close();
        }


        // Both queries are built, but only the one that fits the type runs: words need the extra
        // Prefix and Suffix columns.
        String sql2 = "Select LanguageTranslation from " + tableName + tableTranslations + " where " + ID + " = " + translationID + " and LanguageID = " + language;
        String sql3 = "Select LanguageTranslation, Prefix, Suffix from " + tableName + tableTranslations + " where " + ID + " = " + translationID + " and LanguageID = " + language;
        cursor = database.rawQuery((type == 2) ? sql3 : sql2);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (type == 2) {
                    // For words, the prefix drops its last character and the suffix its first
                    // before joining. For example, prefix "xy1" and suffix "2z" become "xy" and
                    // "z" around the text. Empty or null parts are passed as null and add nothing.
                    String prefix = (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) ? cursor.getString(1).substring(0, cursor.getString(1).length() - 1) : null;
                    String suffix = (cursor.getString(2) != null && !cursor.getString(2).isEmpty()) ? cursor.getString(2).substring(1) : null;
                    result = concatNonNull(prefix, cursor.getString(0), suffix);
                } else {
                    result = cursor.getString(0);
                }
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Runs caller-supplied SQL after attaching both the native and the course Words_ or Phrases_
     * tables, so the query can use either prefix. Column 0 of each row becomes an int id and also
     * an entry of a comma-joined string. For example, rows 4, 7 and 9 give "4,7,9" with count 3.
     */
    public static IdList getIdsForQuery(Context context, int type, String _sql) {

        String ids = "";
        ArrayList<Integer> idsList = new ArrayList<>();
        int language = getLanguageId(context), course = getOrCreateStoredValue(context);
        String tableNameLang = (type == 2) ? "Words_" + language : "Phrases_" + language;
        String tableNameCourse = (type == 2) ? "Words_" + course : "Phrases_" + course;

        Database database;
        switch (type) {
            case 2:
                database = WordsDatabase.getInstance(context);
                break;
            default:
                database = PhrasesDatabase.getInstance(context);
                break;
        }
        // Both attachments are needed for the query to reference Words_<native> and
        // Words_<course>. When the two ids are equal, the same name is attached twice.
        database.attachDatabase(context, tableNameLang);
        database.attachDatabase(context, tableNameCourse);

        Cursor cursor = database.rawQuery(_sql);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    idsList.add(cursor.getInt(0));
                    // isLast decides whether a comma follows, which keeps the string free of a
                    // trailing comma.
                    if (cursor.isLast()) {
                        ids += cursor.getString(0);
                    } else {
                        ids += cursor.getString(0) + ",";
                    }
                    count++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // Without rows, the result is an empty string, count 0 and an empty list.
        return new IdList(ids, count, idsList);
    }

    /**
     * True only for the five listed ids.
     */
    public static boolean isSpecialLanguageId(final int id) {
        switch (id) {
            case 212:
            case 213:
            case 219:
            case 307:
            case 311:
                return true;
        }
        return false;
    }

    // Deletes a database file that is too small to be complete and marks that database as missing
    public static void resetSmallDatabase(Context context, final String dbName, boolean forceDelete) {
        // The database folder is found as the parent of the path of a dummy name "A", which needs
        // no database with that name to exist.
        final String dbPath = context.getDatabasePath("A").getParent();
        final String dbPathFull = dbPath + "/" + dbName;
        File file = new File(dbPathFull);
        try {
            if (file.exists()) {
                final long realSize = file.length();
                // Files of 1 to 30,719 bytes are deleted. An empty file or one of 30 KiB or more
                // returns early with its flag untouched. Example: a 12 KiB file is deleted and
                // flagged, while a 40 KiB file is left alone.
                if (realSize <= 0 || realSize >= 30 * 1024) {
                    return;
                }
                // A missing file skips this block but still reaches the flag reset below.
                file.delete();
            }
        } catch (Exception e) {
            return;
        }

        // Only the three listed file names map to a flag. Other names can be deleted without any
        // flag change.
        switch (dbName) {
            case "Courses.db":
                AppPreferences.setCoursesDatabaseExists(context, false);
                break;
            case "FEL_Phrases.db":
                AppPreferences.setPhrasesDatabaseExists(context, false);
                break;
            case "FEL_Words.db":
                AppPreferences.setWordsDatabaseExists(context, false);
                break;
        }
    }

    /**
     * Resolves a display name. Type 1 maps game ids to alphabet media ids and reads
     * MediaTranslations. Types 2 and 3 read GameTranslations from the word or phrase database in
     * the native language. Any other type also reads from the phrase database.
     */
    public static String getMediaOrGameName(Context context, int type, int id) {
        String result = "";
        int language = getLanguageId(context);
        // Ids 1 and 2 map to media 25, ids 3 to 5 to media 26, and other ids lose 100 (112 becomes
        // 12). Ids 35, 109 and 117 return fixed strings without a query.
        if (type == 1) {
            switch (id) {
                case 1:
                case 2:
                    id = 25;
                    break;
                case 3:
                case 4:
                case 5:
                    id = 26;
                    break;
                case 35:
                    return context.getResources().getString(StringIds.accent_marks_game_name);
                case 109:
                case 117:
                    return context.getResources().getString(StringIds.combined_category_game);
                default:
                    // After subtracting 100, id 99 becomes -1, which the check below turns into an
                    // empty result.
                    id -= 100;
                    break;
            }

            // Only id -1 skips the query. Any other id, valid or not, is queried and gives an
            // empty string when no row exists.
            if (id != -1) {
                String sql = "SELECT Info FROM MediaTranslations WHERE LanguageID = " + language + " AND MediaID = " + id;
                Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(sql);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        result = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        } else {
            // The game id is used as given, without the 200 or 300 offset.
            String sql = "Select LanguageTranslation from GameTranslations where LanguageID = " + language + " and GameID = " + id;
            Database database;
            switch (type) {
                case 2:
                    database = WordsDatabase.getInstance(context);
                    break;
                default:
                    database = PhrasesDatabase.getInstance(context);
                    break;
            }

            final Cursor cursor = database.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }

                cursor.close();
            }
        }
        return result;
    }


    /**
     * Returns a pause in ms before the next game step. It combines remote-config pause times with
     * the current delay and the description length, using these locals: maxDelay, readDelay,
     * msPerLetter, movesStep and prevTap. The times array must hold at least five values.
     */
    public static long estimateDelay(Context context, final long currentDelay, final String elementDescription, final int type) {
        final long[] times = new RemoteConfigReader().getGamePauseTimes(context);
        final long maxDelay = times[0];
        final long readDelay = times[1];
        final long msPerLetter = times[2];
        final long movesStep = times[3];
        final long prevTap = times[4];

        // A running delay gets 500 ms on top of it. A first delay (0) gets nothing here.
        long delay = currentDelay + ((currentDelay > 0) ? 500 : 0);
        long descDelay = 0;
        if (elementDescription != null && !elementDescription.isEmpty()) {
            descDelay = (long) ((float) elementDescription.length() * msPerLetter);
        }
        // Types 0 and 1 with a first delay return min(max, read + letters × msPerLetter). For
        // example, read 1000, 20 letters at 50 ms and max 3000 give 2000. Type 2 also adds
        // movesStep before the cap.
        switch (type) {
            case 0:
            case 1:
                if (currentDelay == 0) {
                    return Math.min(maxDelay, readDelay + descDelay);
                }
                break;
            case 2:
                if (currentDelay == 0) {
                    return Math.min(maxDelay, readDelay + descDelay + movesStep);
                }
                delay += movesStep;
                break;
            // Any other type returns delay + 1000 without prevTap. With a current delay of 0, this
            // is 1000.
            default:
                return delay + 1000;
        }

        // For types 0 to 2 with a running delay: for example, 800 + 500 + prevTap 300 gives 1600
        // for type 1. Type 2 also adds movesStep.
        return delay + prevTap;
    }

    /**
     * Prefix, translation and suffix of the entry joined by concatNonNull, so a null prefix or
     * suffix adds nothing.
     */
    public static String getTranslationOf(PhraseEntry first) {
        String prefix = first.getPrefix();
        String suffix = first.getSuffix();
        return concatNonNull(prefix, first.getTranslation(), suffix);
    }

    /**
     * Reads LanguageTranslation for the id from Words_<language> or Phrases_<language>, filtered
     * by that same LanguageID. Returns the literal "null" when no row exists, the context is null
     * or anything throws.
     */
    public static String getTranslationById(Context context, int type, int language, int id) {
        String result = "null";
        if (context == null) {
            return result;
        }
        try {
            String tableName = (type == 2) ? "Words_" : "Phrases_";
            String tableTranslations = (type == 2) ? ".WordTranslations" : ".PhraseTranslations";
            String column = (type == 2) ? "WordID" : "PhraseID";

            tableName = tableName + language;
            String sql = "Select LanguageTranslation from " + tableName + tableTranslations + " where " + column + " = " + id + " and LanguageID = " + language;
            Database database;
            switch (type) {
                case 2:
                    database = WordsDatabase.getInstance(context);
                    break;
                default:
                    database = PhrasesDatabase.getInstance(context);
                    break;
            }
            database.attachDatabase(context, tableName);

            Cursor cursor = database.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * False only for the eight listed types and true for every other value.
     */
    public static boolean isSupportedType(int type) {
        switch (type) {
            case 3:
            case 10:
            case 11:
            case 28:
            case 29:
            case 35:
            case 37:
            case 58:
                return false;
        }

        return true;
    }

    /**
     * 250 ms alpha animation with accelerate-decelerate. With reverse set, it plays once more
     * backwards (repeat count 1, REVERSE mode), so the view ends back at startAlpha. fillAfter
     * keeps the final alpha once the animation is over.
     */
    public static void fadeView(View view, float startAlpha, float endAlpha, boolean reverse) {
        Animation animation = new AlphaAnimation(startAlpha, endAlpha);
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        animation.setInterpolator(interpolator);
        animation.setDuration(250);
        // Without reverse, the view stays at endAlpha because of fillAfter. Its real alpha
        // property is not changed either way.
        if (reverse) {
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
        }
        animation.setFillAfter(true);

        view.startAnimation(animation);
    }

    /**
     * The info argument is placed in the SQL as a column name, so it must be a column of
     * MediaTranslations. The native language selects the row. Returns an empty string when no row
     * exists.
     */
    public static String getMediaInfo(Context context, String info, int mediaId) {
        String sql = "SELECT " + info + " FROM MediaTranslations WHERE LanguageID = " + getLanguageId(context) + " AND MediaID = " + mediaId;
        Cursor cursor = AlphabetDatabase.getInstance(context).rawQuery(sql);
        String result = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * For word types, a table keyed by lastStepLevel: 1 gives {200, 100, 1, 1}, stepping down
     * through 100, 80 and 60 to {40, 20, 1, 1} at 5, and {20, 10, 1, 1} for any other value, 0 and
     * values above 5 included. Non-word types get four zeros.
     */
    public static int[] getLevelLimits(boolean isWordType, final int lastStepLevel) {
        int[] result = new int[4];
        if (isWordType) {
            switch (lastStepLevel) {
                case 1:
                    result[0] = 200;
                    result[1] = 100;
                    result[2] = 1;
                    result[3] = 1;
                    break;
                case 2:
                    result[0] = 100;
                    result[1] = 50;
                    result[2] = 1;
                    result[3] = 1;
                    break;
                case 3:
                    result[0] = 80;
                    result[1] = 40;
                    result[2] = 1;
                    result[3] = 1;
                    break;
                case 4:
                    result[0] = 60;
                    result[1] = 30;
                    result[2] = 1;
                    result[3] = 1;
                    break;
                case 5:
                    result[0] = 40;
                    result[1] = 20;
                    result[2] = 1;
                    result[3] = 1;
                    break;
                default:
                    result[0] = 20;
                    result[1] = 10;
                    result[2] = 1;
                    result[3] = 1;
                    break;
            }
        } else {
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
            result[3] = 0;
        }
        return result;
    }

    /**
     * @return
     * 0 - no internet
     * 1 - mobile network
     * 2 - unknown, also WiFi without mobile network
     * 3 - WiFi and mobile network
     * 4 - ethernet, VPN or WiFi Aware network
     */
    public static int getNetworkType(Context context) {
        // The constants mirror the documented return codes. Only the literal values reach callers.
        final int NOT_CONNECTED = 0;
        final int MOBILE = 1;
        final int UNKNOWN = 2;
        final int WIFI = 3;
        final int ETHER = 4;

        // A null context counts as unknown (2), not offline. requestCountry and
        // uploadProfileImages, which stop only on 0, therefore go on.
        if (context == null) {
            return UNKNOWN;
        }

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return NOT_CONNECTED;
            }

            // No active network means offline, before any capability lookup.
            if (connectivityManager.getActiveNetwork() == null) {
                return NOT_CONNECTED;
            }

            NetworkCapabilities actNw =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (actNw != null) {
                boolean isMobile = actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean isWifi = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                // A VPN counts with ethernet, and WiFi Aware is checked only when neither of those
                // matched.
                boolean isEther = actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                if (!isEther) {
                    isEther = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
                }
                // WiFi wins over the other transports, so a WiFi network behind a VPN gives 2.
                // Without WiFi, ethernet, VPN or WiFi Aware give 4, so a VPN over cellular gives
                // 4. Cellular alone gives 1.
                int result = isWifi ? UNKNOWN : isEther ? ETHER : isMobile ? MOBILE : NOT_CONNECTED;
                if (isWifi && isMobile) {
                    result = WIFI;
                }
                return result;
            }
            return NOT_CONNECTED;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Like getTranslationById, but without the LanguageID filter, and with an empty string instead
     * of "null" when nothing is found, the context is null or anything throws. The first matching
     * row wins.
     */
    public static String getTranslationForItem(Context context, int type, int language, int id) {
        String result = "";
        if (context == null) {
            return result;
        }
        try {
            String tableName = (type == 2) ? "Words_" : "Phrases_";
            String tableTranslations = (type == 2) ? ".WordTranslations" : ".PhraseTranslations";
            String column = (type == 2) ? "WordID" : "PhraseID";

            tableName = tableName + language;
            String sql = "Select LanguageTranslation from " + tableName + tableTranslations + " where " + column + " = " + id;
            Database database;
            switch (type) {
                case 2:
                    database = WordsDatabase.getInstance(context);
                    break;
                default:
                    database = PhrasesDatabase.getInstance(context);
                    break;
            }

            database.attachDatabase(context, tableName);

            Cursor cursor = database.rawQuery(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset. Each byte becomes
     * two hex digits, so the result always has 32 characters.
     */
    public static String md5Hash(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] bytes = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns the signed byte into 0 to 255. For example, byte -1 gives "ff"
                // and byte 10 gives "a", which the loop pads to "0a".
                String temp = Integer.toHexString(b & 0xFF);
                while (temp.length() < 2) {
                    temp = "0" + temp;
                }
                builder.append(temp);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same as fadeView with the same arguments.
     */
    public static void animateFade(View objectToAnimate, float startAlpha, float endAlpha, boolean reverse) {
        fadeView(objectToAnimate, startAlpha, endAlpha, reverse);
    }

    /**
     * Lower progress picks higher-numbered files: up to 0.25 gives file 5, below 0.5 file 4, below
     * 0.75 file 3, below 1 file 2, and 1 or more keeps file 1. For example, 0.6 gives bee_3v2.json
     * and 0.25 gives bee_5v2.json.
     */
    public static String getBeeAnimationFile(float progress) {
        String result = "bee_1v2.json";

        if (progress <= 0.25F) {
            result = "bee_5v2.json";
        } else if (progress < 0.5F) {
            result = "bee_4v2.json";
        } else if (progress < 0.75F) {
            result = "bee_3v2.json";
        } else if (progress < 1F) {
            result = "bee_2v2.json";
        }

        return result;
    }

    /**
     * Splits the EndSigns text of a language into single-character strings, skipping whitespace
     * characters. removeExcludedWords and stripIgnoredWords remove these signs from text.
     */
    public static ArrayList loadEndSigns(Context context, int language) {
        String sql, _endSignsVA = "";
        // VA mode 1 also selects the row of language 16, so two rows can come back.
        boolean vaActive = AppPreferences.getLanguageSettings(context).getVaMode() == 1;
        ArrayList endsign = new ArrayList<>();
        if (vaActive)
            sql = "Select EndSigns from Languages where LanguageId = " + language + " or LanguageId = 16";
        else
            sql = "Select EndSigns from Languages where LanguageId = " + language;
        Cursor cursor = CoursesDatabase.getInstance(context).query(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Each row overwrites the text, so only the string of the last row read is split.
                while (!cursor.isAfterLast()) {
                    _endSignsVA = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (_endSignsVA != null && !_endSignsVA.isEmpty()) {
            // Each non-blank character of the stored string becomes its own entry.
            for (int k = 0; k < _endSignsVA.length(); k++) {
                String sign = String.valueOf(_endSignsVA.charAt(k));
                if (!sign.trim().isEmpty()) {
                    endsign.add(sign);
                }
            }
        }
        Logger.getInstance().debug("getEndSignsForPhrases[" + language + "]=" + endsign);
        return endsign;
    }

    /**
     * Counts the items in the levels up to the available audio level, minus the items of the
     * listed levels. For example, levels 1 to 4 with 10 words each, audio level 4 and list "2,3"
     * give 40 - 20 = 20.
     */
    public static int getLevelItemCount(Context context, int type, int lastStepLevel, String levelsList) {
        String field = (type == 2) ? "NumberWords" : "NumberPhrases";
        // levelsList is inserted into the SQL as is, so it must be a comma-separated id list. The
        // audio-level lookup receives lastStepLevel in its language id parameter.
        String sql = "Select (Select SUM(" + field + ") from Levels where LevelID <= " + getAudioLevelAvailableForApplication(context, type, lastStepLevel) + ")-SUM(a." + field + ") from(Select " + field + " from Levels where LevelID in (" + levelsList + ")) as a ";
        Cursor cursor = ((type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context)).rawQuery(sql);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Hex color string ready for Color.parseColor, with a lighter shade when isDarkModeActive. A
     * null context gets the light-theme value.
     */
    public static String getAccentColor(Context context) {
        if (context != null && isDarkModeActive(context))
            return "#74B5FF";
        return "#3D85EA";
    }

    /**
     * Opens the URL in a new task with a view intent. A missing handler or a malformed URL is
     * swallowed, so nothing happens.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // NEW_TASK lets a non-activity context start the intent. MULTIPLE_TASK lets a new task
            // start even when one for the same target exists.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(i);
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs a focused view, whose window token is used to hide the keyboard. With no focused view
     * nothing happens, and the overload taking a view covers that case.
     */
    public static void hideKeyboard(Activity act) {
        if (act == null) return;
        final View v = act.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Total duration in ms of every frame of the animation, read through the frame durations.
     */
    public static int sumItemSizes(AnimationDrawable source) {
        try {
            int count;
            // No frames and a single frame both give 0, not the single frame's duration. Any
            // exception also gives 0.
            if (source == null || (count = source.getNumberOfFrames()) <= 1) {
                return 0;
            }
            int result = 0;
            for (int i = 0; i < count; i++) {
                result += source.getDuration(i);
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the app's page link when the social app package is installed and enabled, and the
     * web page link otherwise.
     */
    public static String getFacebookUrl(Context ctx) {
        String url = "https://www.facebook.com/ExamplePage/";
        try {
            // getApplicationInfo throws when the package is missing, which lands in the catch and
            // keeps the web link.
            if (ctx != null && ctx.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                url = "fb://page/100000000000001";
            }
        } catch (Throwable t) {
            // catched error gets here if FB is not installed
        }
        return url;
    }

    /**
     * One-course plan SKUs followed by all-courses plan SKUs, without the base SKUs that
     * getAllSubscriptionSkus adds.
     */
    public static ArrayList getCombinedList() {
        ArrayList result = new ArrayList<>();
        result.addAll(getOneSubscriptionIds());
        result.addAll(getAllSubscriptionIds());
        return result;
    }

    /**
     * Replaces the first XXLANG tag found, and every other copy of that exact tag, with the title
     * from getLanguageTitle. For example, "Learn XXLANG1T$" becomes "Learn " plus the capitalized
     * title. An empty title removes the tag. Text without a tag, or any exception, leaves the text
     * as it was.
     */
    public static String localizeText(Context context, String text) {
        String result;
        try {
            String sub = extractLangTag(text);
            result = sub != null ? text.replace(sub, getLanguageTitle(context, sub)) : text;
        } catch (Exception e) {
            result = text;
        }
        return result;
    }

    /**
     * Reads success, debounce.code, debounce.did_you_mean and debounce.send_transactional from the
     * response.
     */
    public static SpellCheckResult parseDebounceResponse(String response) {
        SpellCheckResult result = new SpellCheckResult();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("success");
            JSONObject debounce = jsonObject.getJSONObject("debounce");
            int code = debounce.getInt("code");
            String didYouMean = debounce.getString("did_you_mean");
            int source = debounce.getInt("send_transactional");
            // The setters run only after all four reads succeed, so one missing field leaves every
            // field at the default of a new SpellCheckResult.
            result.setCode(code);
            result.setStatus(success);
            result.setSuggestion(didYouMean);
            result.setSubCode(source);
        } catch (JSONException e) {
            // do nothing
        }

        return result;
    }

    /**
     * Shorthand for applyWindowColors on the activity's window. Both colors are resource ids.
     */
    public static void applyActivityColors(Activity activity, int statusColor, int navigationColor) {
        applyWindowColors(activity.getWindow(), statusColor, navigationColor);
    }

    /**
     * 3 gives the phrase database, 1 the alphabet database, and any other value the word database,
     * 2 and 0 included.
     */
    public static Database getDatabase(Context context, int type) {
        switch (type) {
            case 3:
                return PhrasesDatabase.getInstance(context);
            case 1:
                return AlphabetDatabase.getInstance(context);
            default:
                return WordsDatabase.getInstance(context);
        }
    }

    /**
     * Removes every "f_" in the id, not just a leading one. For example, "f_12" becomes "12".
     * resolveFavoriteId and loadFavorite add the prefix back.
     */
    public static String stripFavoritePrefix(String id) {
        return id.replace("f_", "");
    }

    /**
     * Returns the onboarding type from RemoteConfigReader.
     */
    public static int getRemainingTime(Context context) {
        RemoteConfigReader reader = new RemoteConfigReader();
        return reader.getOnboardingType(context);
    }

    /**
     * The display cutout is read only on API 29 and above. Earlier versions report no notch.
     * setOrientation uses this to decide on fullscreen.
     */
    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        return false;
    }

    /**
     * Returns false while the info-toolbar warning flag is set. Otherwise, all of these must hold:
     * more than three days since the stored timestamp, exactly 1 star, exactly 1 error, and a move
     * count other than 0, 1 or 5.
     */
    public static boolean shouldShowPromo(Context context, LevelSession session) {
        boolean result = false;
        if (!AppPreferences.isInfoToolbarTimestampWarning(context)) {
            // 259,200,000 ms is 3 × 24 × 3,600,000, that is three days, measured with
            // getCurrentTime.
            long elapsed = getCurrentTime() - AppPreferences.getInfoToolbarTimestamp(context);
            result = elapsed > 259200000;
            int errors = session.getErrors();
            int stars = session.getStars();
            session.getName();
            result = result && (stars == 1);
            result = result && (errors == 1);
            // The move check runs only when the time, star and error checks passed. For example, 3
            // moves pass and 5 moves fail.
            if (result) {
                int moves = session.getMoves();
                result = moves != 0;
                result = result && moves != 1;
                result = result && moves != 5;
            }
        }
        return result;
    }

    /**
     * Clears fullscreen and translucent status, enables drawing of system bar backgrounds, then
     * colors both bars. The colors are resource ids resolved against the window's context. A null
     * window does nothing.
     */
    public static void applyWindowColors(Window window, int fStatusColor, int fNavigationColor) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(window.getContext(), fStatusColor));
            window.setNavigationBarColor(ContextCompat.getColor(window.getContext(), fNavigationColor));
            View view = window.getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
            // Light-appearance bars (dark icons) are used unless isDarkModeActive reports dark
            // mode, in which case both are set to dark appearance.
            if (isDarkModeActive(window.getContext())) {
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
            } else {
                controller.setAppearanceLightStatusBars(true);
                controller.setAppearanceLightNavigationBars(true);
            }
        }
    }

    /**
     * Returns AppPreferences.getLastApp.
     */
    public static int getPreferredLanguage(Context context) {
        return AppPreferences.getLastApp(context);
    }

    /**
     * Finds the favorite row for the current user database name, the course and the id without its
     * "f_". With no row, or on any exception, it returns the default item (null id, type 1, order
     * 0).
     */
    public static FavoriteItem2 loadFavorite(Context context, String id) {
        FavoriteItem2 result = new FavoriteItem2(null, 1, 0);
        try {
            String uid = AppPreferences.getCurrentUserDb(context);
            String table = uid.replace(".db", "");
            // The uid and fid are quoted with DatabaseUtils.sqlEscapeString, which wraps them in
            // single quotes and doubles any quote inside. The course id is numeric.
            String text = "Select * from favorites where uid = " + DatabaseUtils.sqlEscapeString(table) + " and course = " + getOrCreateStoredValue(context) + " and fid = " + DatabaseUtils.sqlEscapeString(stripFavoritePrefix(id)) + " order by orderID";
            Cursor cursor = FavoritesDatabase.getInstance(context).select(text);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The prefix is put back here, in the same form resolveFavoriteId produces.
                    result.setId("f_" + cursor.getString(cursor.getColumnIndex("fid")));
                    result.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    result.setOrder(cursor.getInt(cursor.getColumnIndex("orderID")));
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Scores like getMatchScore, with a choice of how the text is split. The query is not
     * lowercased, so it must already be lowercase to match.
     */
    public static float computeMatchScore(String text, String title, String query, ArrayList noSpaceDelimiters, boolean byWords) {
        float bestScore = 0f, matchScore;
        text = text.toLowerCase();
        String[] subStrings;
        // With byWords set, the text is split on single spaces, exactly as in getWordMatchScore.
        if (byWords) {
            subStrings = text.split(" ");
        } else {
            // Otherwise, "#" is appended after each delimiter, all spaces are removed and the
            // result is split on "#". For example, "ab,cd" with delimiter "," gives "ab," and
            // "cd", and query "cd" then scores 2/2 = 1.0. Each delimiter stays on the part before
            // it.
            for (Object s : noSpaceDelimiters) {
                text = text.replace((String) s, s + "#");
            }

            text = text.replaceAll(" +", "");
            subStrings = text.split("#");
        }

        if (subStrings.length > 0) {
            for (String s : subStrings) {
                if (s.contains(query) || s.equals(query)) {
                    matchScore = query.length() / (float) s.length();
                    bestScore = Math.max(bestScore, matchScore);
                }
            }
        }
        // The title scores 1.0 only when no part matched at all, so a partial part match is not
        // raised.
        if (bestScore == 0f) {
            if (title.toLowerCase().contains(query) || title.toLowerCase().equals(query)) {
                bestScore = 1f;
            }
        }

        return bestScore;
    }

    /**
     * HIDE_IMPLICIT_ONLY hides the keyboard only when it was not shown explicitly. With a null
     * editText, a null window token is passed. A null context returns at once.
     */
    public static void hideKeyboardFor(Context context, final EditText editText) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.hideSoftInputFromWindow(null, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Uses the system display metrics, not those of an activity, and truncates. For example, 100
     * px at density 2.75 gives 36.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    //region Activities functions
    public static void initActivity(Activity activity) {
        // Sets orientation and bar colors for a screen in one place.
        int orientation;

        Resources resources = activity.getResources();

        // The tabletFlag integer resource is 0 on phone builds, as isTablet also reads it.
        boolean isPhone = resources.getInteger(IntegerRes.tabletFlag) == 0;

        // Phones are locked to portrait when the language setting value is 1 or the dashboard
        // first-start flag for 2 is false. Tablets and other phones follow the user's rotation
        // preference.
        if (isPhone && (AppPreferences.getLanguageSettings(activity).getValue() == 1 || !AppPreferences.isDashFirstStart(activity, 2))) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        setOrientation(activity, orientation);
        applyActivityColors(activity, ColorIds.primary, ColorIds.primary);
    }

    /**
     * Types 2 and 3 are always listed. Type 1 comes first only when app 1 has descriptor 1 for the
     * id passed as typeId, as isFirstTypeDisabled checks.
     */
    public static ArrayList<Integer> getTypeList(Context context, int typeId) {
        ArrayList<Integer> list = new ArrayList<>();
        if (!isFirstTypeDisabled(context, typeId)) {
            list.add(1);
        }
        list.add(2);
        list.add(3);
        return list;
    }

    // game ids of type 2 start at 200, those of type 3 at 300
    public static int getGameIndex(int type, int gameId) {
        // Reverse of getTypeOffset. For example, (3, 305) gives 5 and (2, 216) gives 16. Any type
        // other than 2 or 3 gives 0.
        if (type != 2) {
            if (type != 3) {
                return 0;
            }
            return gameId - 300;
        }
        return gameId - 200;
    }

    // best ratio of the word's length to the length of a part of the text that contains it
    public static float getMatchRatio(String text, String word, ArrayList<String> separators, boolean splitBySpace) {
        // Same splitting and scoring as computeMatchScore, without the title fallback. The word is
        // not lowercased, so it must already be lowercase to match.
        String lowerText = text.toLowerCase();
        String[] parts;
        if (splitBySpace) {
            parts = lowerText.split(" ");
        } else {
            // Each separator gets "#" after it, so the separator stays at the end of the part
            // before the cut.
            for (String separator : separators) {
                lowerText = lowerText.replace(separator, separator + "#");
            }
            parts = lowerText.replaceAll(" +", "").split("#");
        }
        float ratio = 0.0F;
        if (parts.length > 0) {
            for (String part : parts) {
                if (part.contains(word) || part.equals(word)) {
                    ratio = Math.max(ratio, (float) word.length() / part.length());
                }
            }
        }
        return ratio;
    }

    /**
     * True when app 1 has descriptor 1 for the language. isFreeUser and isFreeLanguage negate it,
     * and bindStatsView reads it to decide on the premium row.
     */
    public static boolean hasDescriptorForLanguage(Context context, Integer languageId) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select LanguageID from LanguageDescriptors where LanguageID = " + languageId
                        + " and AppID = 1 and DescriptorID = 1");
        boolean result = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The survey status must be 0, more than two days must have passed since first run, and the
     * stored last rate time must not be -1. -1 disables the prompt for good.
     */
    public static boolean shouldShowRatingPrompt(Context context) {
        boolean result = false;
        int surveyStatus = AppPreferences.getShowSurvey(context);
        if (surveyStatus == 0) {
            long firstRunAppTime = AppPreferences.getFirstRunAppTime(context);
            long curTime = getCurrentTime();
            // timer count to 2 days from first app run
            if (curTime - firstRunAppTime > DateUtils.DAY_IN_MILLIS * 2) {
                long lastRateTime = AppPreferences.getEndGameRate(context);
                // A last rate time of 0 means never asked and qualifies at once. Any other value
                // must be more than a week old.
                if (lastRateTime != -1) {
                    long delta = getCurrentTime() - lastRateTime;
                    // show a rating dialog if no rating in last week or show first time
                    if (lastRateTime == 0 || delta > DateUtils.WEEK_IN_MILLIS * 1) {
                        // show rating dialog
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Requests the orientation. Then, when the screen-state preference is on, it may make the
     * window fullscreen.
     */
    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
        // Without the screen-state preference, the window flags are left alone.
        if (AppPreferences.isScreenState(activity)) {
            boolean isFirstApplicationStartUp = AppPreferences.isFirstApplicationStartUp(activity);
            boolean notch = hasNotch(activity);
            // Fullscreen is skipped only on the first start on a screen with a notch. Every later
            // start, and every start without a notch, sets it.
            if (!isFirstApplicationStartUp || !notch) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * The query runs on the word database for type 2 and on the phrase database otherwise. Each
     * uses its own Presentations table.
     */
    public static int getAudioId(Context context, int type, int itemId) {
        Cursor cursor = (type == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context))
                .rawQuery("Select AudioID from Presentations where " + (type == 2 ? "WordID" : "PhraseID") + " = " + itemId);
        // Only the first row is read.
        // With no row found, the item id itself is used as the audio id. Type 2 reads words, and
        // any other type reads phrases.
        int audioId = itemId;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                audioId = cursor.getInt(0);
            }
            cursor.close();
        }
        return audioId;
    }

    /**
     * Returns AppPreferences.getStoredSetting.
     */
    public static int getStoredSetting(Context context) {
        return AppPreferences.getStoredSetting(context);
    }

    /**
     * Monthly price label from a price in micros.
     */
    public static String getPricePerMonth(Context context, String currencyCode, long priceMicros, int months) {
        // Divides by 1,000,000 and by months, then formats with three decimals in the US locale,
        // so the decimal mark is always a dot.
        String formatted = String.format(Locale.US, "%.3f", priceMicros / 1E06F / months);
        String price = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        String result;
        // Dropping the last digit truncates to two decimals. For example, 59,990,000 micros over
        // 12 months gives 4.99916, then "4.999", then "4.99". A real currency sign goes before the
        // price; a symbol that equals the code goes after it, as in "4.99 CHF".
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            result = symbol + price;
        } else {
            result = price + " " + symbol;
        }
        Logger.getInstance().debug("getPricePerMonth[" + currencyCode + "-" + priceMicros + "-" + months + "-" + symbol + "]=" + result);
        return result;
    }

    /**
     * True when the alphabet database holds a type-5 media row with InfoN1 2 for the language.
     * isDownloadRequired negates it.
     */
    public static boolean hasMediaForLanguage(Context context, Integer languageId) {
        Cursor cursor = AlphabetDatabase.getInstance(context)
                .rawQuery("Select MediaID from Media where TypeID = 5 and LanguageID = " + languageId + " and InfoN1 = 2");
        boolean result = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Requests review info and then launches the flow on the context cast to Activity, so the
     * context must be an Activity. A failed request does nothing. A null context returns at once.
     */
    public static void requestInAppReview(Context context) {
        if (context != null) {

            // Create the ReviewManager instance
            ReviewManager manager = ReviewManagerFactory.create(context);

            // Request the review information and handle the result
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                // Only a successful request leads to the launch. Its result is the ReviewInfo that
                // the launch needs.
                if (task.isSuccessful()) {
                    // Get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    // Launch the review dialog
                    manager.launchReviewFlow((Activity) context, reviewInfo)
                            .addOnCompleteListener(reviewTask -> {
                                // The flow has finished.
                                if (reviewTask.isSuccessful()) {
                                    AppPreferences.setRateAppState(context);

                                    InAppNotifications notifications = new InAppNotifications();
                                    notifications.removeGlobalNotification(context, 53);
                                    return;
                                }

                                // The review dialog could not be shown, open the app on the store instead
                                String packageName = context.getPackageName();
                                // When the launch task fails, the rate state is still stored,
                                // notification 53 is removed and the store listing opens. The web
                                // URL is tried when no app handles market links.
                                try {
                                    AppPreferences.setRateAppState(context);

                                    InAppNotifications notifications = new InAppNotifications();
                                    notifications.removeGlobalNotification(context, 53);
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (ActivityNotFoundException e) {
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    } catch (Exception e_i) {
                                        // do nothing
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Lowercases the code and maps the app's region-qualified codes to Locales. For example,
     * "pt-rbr" gives pt-BR and plain "en" gives en-GB. The bs and sr script codes put the script
     * in the locale variant.
     */
    public static Locale getLocale(String code) {
        String lowerCode = code.toLowerCase();
        switch (lowerCode) {
            case "en-rus":
                return new Locale("en", "US");
            case "es-rmx":
                return new Locale("es", "MX");
            case "pt-rbr":
                return new Locale("pt", "BR");
            case "zh-rtw":
                return new Locale("zh", "TW");
            case "en":
                return new Locale("en", "GB");
            case "bs-cyrl":
                return new Locale("bs", "BA", "");
            case "bs-latn":
                return new Locale("bs", "", "Latn");
            case "bsr-latn":
                return new Locale("sr", "RS", "Latn");
            default:
                // Codes not listed become new Locale(code) with their original casing, since only
                // the switch uses the lowercased copy.
                return new Locale(code);
        }
    }

    /**
     * ParamID2 of the app's descriptor-1 row for the language, or 0 when no row exists.
     * getProgressCounts and getLevelItemCount use it as the highest level with audio.
     */
    public static int getAudioLevelAvailableForApplication(Context context, int appId, int languageId) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select ParamID2 from LanguageDescriptors where AppID = " + appId
                        + " and DescriptorID = 1 and LanguageID = " + languageId);
        int level = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                level = cursor.getInt(0);
            }
            cursor.close();
        }
        Logger.getInstance().debug("getAudioLevelAvailableForApplication[" + appId + "-" + languageId + "]=" + level);
        return level;
    }

    // returns {points, value}; answer 1 is a right answer, 0 a wrong one
    public static int[] getBasicGameScore(Context context, int firstId, int secondId, int gameId, int answer) {
        // Games 102 to 129 share four tables of points, penalty and value.
        int points;
        int penalty;
        int value;
        switch (gameId) {
            case 102:
            case 112:
            case 114:
            case 115:
            case 116:
            case 127:
            case 128:
            case 129:
                points = 2;
                penalty = -3;
                value = 4;
                break;
            case 105:
            case 106:
            case 121:
                points = 3;
                penalty = -4;
                value = 6;
                break;
            case 107:
            case 108:
                points = 4;
                penalty = -6;
                value = 8;
                break;
            case 111:
            case 113:
                points = 1;
                penalty = -1;
                value = 2;
                break;
            default:
                return new int[]{0, 0};
        }
        // Points and penalties count only when hasGameProgress finds earlier progress for firstId
        // and secondId, while the value is paid on any right answer. Game 105 right with progress
        // gives {3, 6} and wrong gives {-4, 0}. Without progress, the results are {0, 6} and {0,
        // 0}.
        if (answer == 1) {
            return new int[]{hasGameProgress(context, firstId, secondId) ? points : 0, value};
        }
        if (answer == 0) {
            return new int[]{hasGameProgress(context, firstId, secondId) ? penalty : 0, 0};
        }
        return new int[]{0, 0};
    }

    /**
     * Same formatting as getPricePerMonth, but multiplied by periods. For example, 4,990,000
     * micros × 3 gives "14.970", shown as "14.97".
     */
    public static String getPricePerPeriod(Context context, String currencyCode, long priceMicros, int periods) {
        String formatted = String.format(Locale.US, "%.3f", priceMicros / 1E06F * periods);
        String price = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        String result;
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            result = symbol + price;
        } else {
            result = price + " " + symbol;
        }
        Logger.getInstance().debug("getPricePerPeriod[" + currencyCode + "-" + priceMicros + "-" + periods + "-" + symbol + "]=" + result);
        return result;
    }

    /**
     * True when any descriptor-1 row exists for the app and language. isContentAvailable and
     * isFirstTypeDisabled are built on it, and hasCompletedLevels checks app 3 with it.
     */
    public static boolean hasDescriptorForApplication(Context context, int appId, Integer languageId) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select * from LanguageDescriptors where AppID = " + appId + " and DescriptorID = 1 and LanguageID = "
                        + languageId);
        boolean result = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    // open google play store page
    public static void openStoreListing(Context context) {
        // The application context supplies the package name, while the passed context starts the
        // activity.
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();

        try {
            // store value
            AppPreferences.setRateAppState(context);
            // The rate state is stored before launching, so it is set even when neither intent can
            // start. The second intent is tried only on ActivityNotFoundException from the first.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e_i) {
                // do nothing
            }
        }
    }

    /**
     * Rebuilds the word groups first and then the phrase groups. Each step skips itself when its
     * stored course and native ids already match, since neither is forced here.
     */
    public static void initDynamicContent(Context context) {
        refreshGroupRelations(context, false);
        rebuildExcludedContent(context, false);
    }

    /**
     * The seventh remote pause time when the array has more than six entries, else 1000 ms.
     */
    public static long getDelayValue(Context context) {
        long[] values = new RemoteConfigReader().getGamePauseTimes(context);
        if (values.length > 6) {
            return values[6];
        }
        return 1000L;
    }

    // returns {points, value}; answer 1 is a right answer, 0 a wrong one
    public static int[] getGameScore(int gameId, String text, int answer) {
        // Text games are scored by letters; the rest use a fixed table.
        int points;
        int penalty;
        int value;
        switch (gameId) {
            case 201:
            case 301:
                // Games 201 and 301 pay the letter count of the typed text (getTextPoints) as
                // value and never points. For example, "house" right gives {0, 5}.
                if (answer == 1) {
                    return new int[]{0, getTextPoints(text)};
                }
                return new int[]{0, 0};
            case 202:
            case 208:
            case 212:
            case 214:
            case 302:
            case 304:
            case 306:
                points = 3;
                penalty = -4;
                value = 6;
                break;
            case 209:
                points = 2;
                penalty = -3;
                value = 4;
                break;
            case 213:
            case 303:
            case 307:
                points = 4;
                penalty = -6;
                value = 8;
                break;
            case 217:
            case 218:
                points = 0;
                penalty = 0;
                value = 4;
                break;
            case 219:
                points = 0;
                penalty = 0;
                value = 6;
                break;
            case 305:
                points = 3;
                penalty = -6;
                value = 6;
                break;
            case 308:
            case 311:
                points = 5;
                penalty = -7;
                value = 10;
                break;
            case 309:
            case 310:
                points = 5;
                penalty = -6;
                value = 10;
                break;
            default:
                return new int[]{0, 0};
        }
        // Right answers pay {points, value} and wrong ones {penalty, 0}. Game 305 gives {3, 6} or
        // {-6, 0}, and games 217 to 219 pay value only. Unknown games and answers other than 0 or
        // 1 give {0, 0}.
        if (answer == 1) {
            return new int[]{points, value};
        }
        if (answer == 0) {
            return new int[]{penalty, 0};
        }
        return new int[]{0, 0};
    }

    /**
     * Same formatting as getPricePerMonth for the full price. For example, 9,990,000 micros give
     * "9.99".
     */
    public static String getPriceTotal(Context context, String currencyCode, long priceMicros) {
        String formatted = String.format(Locale.US, "%.3f", priceMicros / 1E06F);
        String price = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        String result;
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            result = symbol + price;
        } else {
            result = price + " " + symbol;
        }
        Logger.getInstance().debug("getPriceTotal[" + currencyCode + "-" + priceMicros + "-" + symbol + "]=" + result);
        return result;
    }

    /**
     * True for language ids 3, 28, 45 and 61 when the context is non-null.
     */
    public static boolean isListedLanguage(Context context, int languageId) {
        if (context != null) {
            ArrayList<Integer> list = new ArrayList<>();
            list.add(3);
            list.add(28);
            list.add(45);
            list.add(61);
            return list.contains(languageId);
        }
        return false;
    }

    // reads the whitespace separated entries of the name file for the course language
    public static ArrayList<String> loadNameList(Context context) {
        // The asset path uses the current course id, as in NameFiles/12.txt for course 12.
        ArrayList<String> list = new ArrayList<>();
        try {
            AssetManager assets = context.getAssets();
            if (assets != null) {
                InputStream stream = assets.open("NameFiles/" + getOrCreateStoredValue(context) + ".txt");
                if (stream != null) {
                    // The asset is read as UTF-16, so the file must be saved in that encoding. A
                    // missing asset makes open throw and yields an empty list.
                    Scanner scanner = new Scanner(stream, "UTF-16");
                    while (scanner.hasNext()) {
                        list.add(scanner.next().trim());
                    }
                    scanner.close();
                    stream.close();
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Rebuilds the phrase Groups and GroupRelations tables from their Full copies inside one
     * transaction. Phrases and groups excluded for the course or the native language are left out.
     */
    public static void rebuildExcludedContent(Context context, boolean force) {
        int groupsLanguageID = AppPreferences.getCourseGroupsCreatedForPhrases(context);
        int nativeGroupsLanguageID = AppPreferences.getGroupsCreatedForPhrases(context);

        int courseID = AppUtils.getOrCreateStoredValue(context);
        int nativeLanguageID = AppUtils.getLanguageId(context);

        // The work is skipped when both stored ids equal the current course and native ids, unless
        // force is set. initDynamicContent passes false.
        if (groupsLanguageID != courseID || nativeGroupsLanguageID != nativeLanguageID || force) {
            Database db = PhrasesDatabase.getInstance(context);
            if (db != null) {
                try {
                    // The integrity check guards the transaction. A failed check leaves the tables
                    // and the stored ids as they were.
                    if (db.database != null && db.database.isDatabaseIntegrityOk()) {
                        db.database.beginTransaction();

                        String strSql = "Delete from GroupRelations";
                        db.execSql(strSql);

                        // Presentations whose phrase is in ExcludeID for either language are not
                        // copied back. The delete just before empties the table first, so rows are
                        // not duplicated.
                        strSql = "INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where PhraseID in (Select ItemID from ExcludeID where LanguageID = " + courseID + " or LanguageID = " + nativeLanguageID + "))";
                        db.execSql(strSql);

                        strSql = "Delete from Groups";
                        db.execSql(strSql);

                        strSql = "INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + courseID + " or LanguageID = " + nativeLanguageID + ")";
                        db.execSql(strSql);

                        // Until this runs, endTransaction in finally rolls back all four
                        // statements. An exception between them therefore leaves the old tables in
                        // place.
                        db.database.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    // reportDbError filters known database messages before recording the
                    // exception.
                    reportDbError(e);
                } finally {
                    // Cleanup runs after both success and failure, guarded by its own catch so it
                    // cannot throw.
                    try {
                        if (db.database != null && db.database.isDatabaseIntegrityOk()) {
                            if (db.database.inTransaction()) {
                                db.database.endTransaction();
                            }
                            // The course and native ids are stored here whenever the integrity
                            // check passes, whatever the outcome. Later calls compare against them
                            // to decide whether to rebuild.
                            AppPreferences.setCourseGroupsCreatedForPhrases(context, courseID);
                            AppPreferences.setNativeLanguageGroupsCreatedForPhrases(context, nativeLanguageID);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    // bit flag of a game
    public static int getGameFlag(int type, int gameId) {
        // Ids 410 to 412 get bits 4096 to 16384 for every type, checked before the type.
        switch (gameId) {
            case 410:
                return 8192;
            case 411:
                return 4096;
            case 412:
                return 16384;
            default:
                break;
        }
        // Phrase games 302 to 312 get one bit each, from 2 up to 2048. Any other phrase game, 301
        // included, maps to 1. updateProgress, hasItemGameProgress and isSessionCompletedToday OR
        // or test these bits in progress columns.
        if (type == 3) {
            switch (gameId) {
                case 302:
                    return 2;
                case 303:
                    return 4;
                case 304:
                    return 8;
                case 305:
                    return 16;
                case 306:
                    return 32;
                case 307:
                    return 64;
                case 308:
                    return 128;
                case 309:
                    return 256;
                case 310:
                    return 512;
                case 311:
                    return 1024;
                case 312:
                    return 2048;
                default:
                    return 1;
            }
        }
        if (type == 2) {
            switch (gameId) {
                case 202:
                    return 2;
                case 208:
                    return 4;
                case 209:
                    return 8;
                case 212:
                    return 16;
                case 213:
                    return 32;
                case 214:
                    return 64;
                case 216:
                    return 128;
                default:
                    return 1;
            }
        }
        return 1;
    }

    /**
     * Wraps getGameScore, counting points only when hasItemGameProgress finds the game's bit for
     * the item. Value is paid without that check.
     */
    public static int[] getCheckedGameScore(Context context, int firstId, int parentGameId, int gameId, int itemId, String text, int answer) {
        int[] score = getGameScore(gameId, text, answer);
        int points = 0;
        int value;
        // Games under parents other than 312 and 216 test their own bit. For example, game 305
        // right with progress gives {3, 6}.
        if (parentGameId != 312 && parentGameId != 216) {
            if (hasItemGameProgress(context, firstId, gameId, itemId)) {
                points = score[0];
            }
            value = score[1];
        } else if (answer == 1) {
            if (hasItemGameProgress(context, firstId, parentGameId, itemId)) {
                points = score[0];
            }
            value = score[1];
        } else if (answer == 0) {
            points = hasItemGameProgress(context, firstId, parentGameId, itemId) ? -6 : 0;
            value = 0;
        } else {
            value = 0;
        }
        return new int[]{points, value};
    }

    /**
     * Type 1 gives an accent hex color, lighter in dark mode. Other types give white in dark mode
     * and black otherwise. styleLinkText parses the type-1 value with Color.parseColor.
     */
    public static String getHighlightColor(Context context, int type) {
        boolean nightMode = isDarkModeActive(context);
        if (type != 1) {
            if (nightMode) {
                return "#FFFFFF";
            }
            return "#000000";
        }
        if (nightMode) {
            return "#6BB5FF";
        }
        return "#3D85EA";
    }

    /**
     * isListedLanguage applied to the current course id.
     */
    public static boolean isCourseLanguageListed(Context context) {
        return isListedLanguage(context, getOrCreateStoredValue(context));
    }

    //endregion

    public static void updateFragmentByTag(FragmentActivity host, String tag, boolean slideRightToLeft) {
        // Finds the fragment by tag and passes it to the three-argument replaceFragment, which
        // removes it. A null host or a missing tag does nothing, and exceptions are swallowed.
        try {
            if (host == null) return;
            Fragment f = host.getSupportFragmentManager().findFragmentByTag(tag);
            if (f == null) return;
            replaceFragment(host, f, slideRightToLeft);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the fragment with custom animations. Unlike the other fragment helpers here, nothing
     * catches an exception, so this must run before the host saves its state, after which commit
     * throws.
     */
    public static void replaceFragment(FragmentActivity host, Fragment fragmentToReplace) {
        if (host == null || fragmentToReplace == null) return;

        host.getSupportFragmentManager().beginTransaction().
                setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim).
                remove(fragmentToReplace).commit();
    }

    /**
     * The calendar is in the default time zone and locale and is set to getCurrentTime.
     */
    public static Calendar getLocalCalendar() {
        return getCalendar(TimeZone.getDefault(), Locale.getDefault());
    }

    /**
     * Same as getLocalCalendar but in UTC. Field reads such as HOUR_OF_DAY then give UTC values.
     */
    public static Calendar getUtcCalendar() {
        return getCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());
    }

    /**
     * getCurrentTime prefers the TrueTime clock and falls back to the device clock, so calendars
     * from here can differ slightly from Calendar.getInstance.
     */
    public static Calendar getCalendar(TimeZone zoneId, Locale localeId) {
        Calendar utcCalendar = Calendar.getInstance(zoneId, localeId);
        utcCalendar.setTimeInMillis(AppUtils.getCurrentTime());
        return utcCalendar;
    }

    /**
     * Reads the display size through the window service. When that gives 0 or throws,
     * getDisplayWidth reads it again through the activity's window manager.
     */
    public static int getScreenWidth(FragmentActivity activity) {
        Point sizeOfScreen = new Point(0, 0);
        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(sizeOfScreen);
        } catch (Exception e) {
        }

        // Point starts at (0, 0), so a failed read falls through to the fallback.
        if (sizeOfScreen.x > 0)
            return sizeOfScreen.x;

        return getDisplayWidth(activity);
    }

    /**
     * Height counterpart of getScreenWidth, with getDisplayHeight as fallback.
     */
    public static int getScreenHeight(Activity activity) {
        Point sizeOfScreen = new Point(0, 0);
        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(sizeOfScreen);
        } catch (Exception e) {
        }

        if (sizeOfScreen.y > 0)
            return sizeOfScreen.y;

        return getDisplayHeight(activity);
    }

    /**
     * Returns the screen density in dots per inch, as getDensityDpi does.
     */
    public static int getDisplayMetric(Context context) {
        return getDensityDpi(context);
    }

    /**
     * Grows the child's touch area by setting a TouchDelegate on its parent. A parent holds only
     * one delegate, so expanding a second child of the same parent replaces the first.
     */
    public static void expandTouchArea(Activity activity,
                                       View child,
                                       int multiplier) {
        if (activity == null
                || activity.isFinishing()
                || child == null)
            return;
        try {
            // The parent must be a View. Any other parent makes the cast throw, which the catch
            // swallows.
            final View parent = (View) child.getParent();
            final int extraAreaPx;
            // Multipliers 1, 2 and 3 give 10, 30 and 50 dp on each side, and any other value 5 dp.
            // createExpandedTouchDelegate converts the value from dp to pixels.
            switch (multiplier) {
                case 1:
                    extraAreaPx = 10;
                    break;
                case 2:
                    extraAreaPx = 30;
                    break;
                case 3:
                    extraAreaPx = 50;
                    break;
                default:
                    extraAreaPx = 5;
                    break;
            }
            // The runnable runs after the pending layout pass, when getHitRect reflects the
            // child's bounds. The finishing check is repeated because the activity can close in
            // between.
            parent.post(() -> {
                if (!activity.isFinishing()) {
                    TouchDelegate touchDelegate =
                            AppUtils.createExpandedTouchDelegate(activity,
                                    child,
                                    extraAreaPx);
                    if (touchDelegate != null) {
                        parent.setTouchDelegate(touchDelegate);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Marks an item known or unknown in progressWords or progressPhrases and ORs the game-410 bit
     * into its timestamp column. Ids of 0 or less do nothing. isKnow is returned as given.
     */
    public static boolean updateProgress(Context context, int languageId, int itemType, int wordId, boolean isKnow) {
        if (wordId > 0) {
            Database sdb = UserDataDatabase.getInstance(context);
            String tableName;

            if (itemType == 2) {
                tableName = "progressWords";
            } else {
                tableName = "progressPhrases";
            }

            Cursor cFilter;
            // The read filters by the languageId argument, while the update and insert below use
            // the current course id. Both refer to the same row only when languageId is the
            // current course.
            cFilter = sdb.query("Select timestamp from " + tableName
                    + " where p_WP_ID = " + wordId
                    + " and languageID = " + languageId);

            // Without an existing row, the stored value is just the 410 bit, which getGameFlag
            // returns as 8192 for every type.
            int saveFlag = AppUtils.getGameFlag(itemType, 410);

            if (cFilter != null) {
                if (cFilter.getCount() > 0) {
                    cFilter.moveToFirst();
                    // The existing bits are kept. For example, a stored 6 becomes 6 | 8192 = 8198.
                    saveFlag = cFilter.getInt(0) | AppUtils.getGameFlag(itemType, 410);
                }
                cFilter.close();
            }

            ContentValues args = new ContentValues();
            args.put("changed", 1);
            args.put("isKnow", isKnow);
            args.put("knowEd", AppUtils.getCurrentTime());
            args.put("timestamp", saveFlag);

            // An update that touches no row falls through to an insert. The insert has every
            // counter at zero, so exactly one row exists per item and course.
            if (sdb.update(tableName,
                    args,
                    "languageID=? AND p_WP_ID=? ", new String[]{
                            String.valueOf(AppUtils.getOrCreateStoredValue(context)),
                            String.valueOf(wordId)}) == 0) {
                // The key and counter columns are added to the same ContentValues, so the insert
                // also carries changed, isKnow, knowEd and timestamp.
                args.put("p_WP_ID", wordId);
                args.put("languageID", AppUtils.getOrCreateStoredValue(context));
                args.put("gamesPlayedStatus", 0);
                args.put("gamesBestAnswerStatus", 0);
                args.put("gamesLastAnswerStatus", 0);
                args.put("iterationsPlayedStatus", 0);
                args.put("iterationsBestAnswerStatus", 0);
                args.put("iterationsLastAnswerStatus", 0);
                args.put("answers", 0);
                args.put("correctness", 0);
                args.put("activityState", 0);
                args.put("activityCorrectAnswerDate", 0);
                args.put("activityCycle", 0);
                args.put("activityExpiration", 0);
                args.put("sessionDayStamp", 0);
                args.put("sessionIterationsPlayedStatus", 0);
                args.put("sessionOptions", 0);
                args.put("views", 0);
                sdb.insert(tableName, null, args);
            }
        }

        return isKnow;
    }

    /**
     * Finds the row index of topicID in the ordered topic list, or in the alphabet media list for
     * type 1, and returns it modulo 6 plus 1. The result is 1 to 6; index 7 gives 2. A topic that
     * is not found, or any exception, gives 1.
     */
    public static int getTopicPosition(Context context, int languageId, int itemType, int topicID) {
        try {
            int topicPosition = 0;

            // Adult filter 1 removes topics with Adult = 1, which changes the indexes of the
            // topics after them.
            String extra = AppPreferences.getLanguageSettings(context).getAdultFilter() == 1
                    ? "where Adult != 1" : " ";

            Database sdb;

            if (itemType == 2) {
                sdb = WordsDatabase.getInstance(context);
            } else if (itemType == 1) {
                sdb = AlphabetDatabase.getInstance(context);
            } else {
                sdb = PhrasesDatabase.getInstance(context);
            }

            String query = "Select TopicID from Topics " + extra + " order by OrderID";

            // For the alphabet, the list is the children of media with InfoN1 1 united with the
            // media with InfoN1 2, ordered by OrderID.
            if (itemType == 1)
                query = "Select MediaID, OrderID from Media where ParentMediaID in " +
                        "(Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 1 order by orderID) " +
                        "Union Select MediaID, OrderID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 2 order by orderID";

            Cursor cSpane = sdb.query(query);
            if (cSpane != null) {
                // A closed database is treated like an empty result.
                if (sdb.isOpen() && cSpane.getCount() > 0) {
                    cSpane.moveToFirst();
                    while (!cSpane.isAfterLast()) {
                        if (cSpane.getInt(0) == topicID){
                            topicPosition = cSpane.getPosition();
                            // moveToLast followed by moveToNext ends the loop after the first
                            // match.
                            cSpane.moveToLast();
                        }
                        cSpane.moveToNext();
                    }
                }
                cSpane.close();
            }

            int positionOf6;
            // The position is 0-based, so index 0 gives 1 and index 5 gives 6.
            positionOf6 = topicPosition % 6;
            topicPosition = positionOf6 + 1;
            return topicPosition;
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * For the languages isRtlLanguage accepts (native id 35 or 3), each ASCII digit is replaced by
     * the matching Extended Arabic-Indic digit. Other languages get the plain decimal string.
     */
    public static String toLocalDigits(Context context, int number) {
        if (!isRtlLanguage(context))
            return String.valueOf(number);
        try {
            String pushString = "";
            char[] intArray = String.valueOf(number).toCharArray();

            // Characters other than the ten digits match no case and are not copied.
            for (char c : intArray) {
                switch (c) {
                    case '0':
                        pushString += "۰";
                        break;
                    case '1':
                        pushString += "۱";
                        break;
                    case '2':
                        pushString += "۲";
                        break;
                    case '3':
                        pushString += "۳";
                        break;
                    case '4':
                        pushString += "۴";
                        break;
                    case '5':
                        pushString += "۵";
                        break;
                    case '6':
                        pushString += "۶";
                        break;
                    case '7':
                        pushString += "۷";
                        break;
                    case '8':
                        pushString += "۸";
                        break;
                    case '9':
                        pushString += "۹";
                        break;
                }
            }
            return pushString;
        } catch (Exception e) {
            return String.valueOf(number);
        }
    }

    /**
     * Checks the native language id against the ids 35 and 3 through isSpecialLanguage.
     */
    public static boolean isRtlLanguage(Context context) {
        return isSpecialLanguage(context, getLanguageId(context));
    }

    /**
     * Removes fragmentToShow with right-to-left or left-to-right animations chosen by
     * isRtlLanguage. A null host does nothing and exceptions are swallowed.
     */
    public static void showFragment(FragmentActivity host, Fragment fragmentToShow) {
        if (host == null) return;
        try {
            host.getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(
                            isRtlLanguage(host) ? AnimIds.enterRtl : AnimIds.enterLtr,
                            isRtlLanguage(host) ? AnimIds.exitRtl : AnimIds.exitLtr).
                    remove(fragmentToShow).commit();
        } catch (Exception e) {
        }
    }

    /**
     * For a first argument of 2 or 3, maps the listed game ids to 3 or 1. For example, (2, 209)
     * gives 3 and (3, 305) gives 1. Every other pair gives -1.
     */
    public static int getItemType(int languageId, int gameID) {
        int type = -1;
        switch (languageId) {
            case 2:
                switch (gameID) {
                    case 201:
                    case 209:
                        type = 3;
                        break;
                    case 202:
                    case 208:
                    case 212:
                    case 213:
                    case 214:
                    case 217:
                    case 218:
                    case 219:
                        type = 1;
                        break;
                }
                break;
            case 3:
                switch (gameID) {
                    case 301:
                    case 304:
                    case 306:
                        type = 3;
                        break;
                    case 302:
                    case 303:
                    case 305:
                    case 307:
                    case 308:
                    case 309:
                    case 310:
                    case 311:
                        type = 1;
                        break;
                }
                break;
        }

        return type;
    }

    /**
     * Hex text color for Color.parseColor: white in dark mode and black otherwise, with black for
     * a null context.
     */
    public static String getTextColor(Context context) {
        if (context != null && AppUtils.isDarkModeActive(context))
            return "#FFFFFF";

        return "#000000";
    }

    /**
     * The game ids of type 2 or 3 in display order. Any other type gives an empty list.
     */
    public static ArrayList getItemIds(int typeId) {
        ArrayList itemIds = new ArrayList();

        switch (typeId) {
            case 2:
                itemIds.add(201);
                itemIds.add(202);
                itemIds.add(208);
                itemIds.add(209);
                itemIds.add(212);
                itemIds.add(213);
                itemIds.add(214);
                itemIds.add(216);
                break;
            case 3:
                itemIds.add(301);
                itemIds.add(302);
                itemIds.add(303);
                itemIds.add(304);
                itemIds.add(305);
                itemIds.add(306);
                itemIds.add(307);
                itemIds.add(310);
                itemIds.add(311);
                itemIds.add(309);
                itemIds.add(308);
                itemIds.add(312);
                break;
        }

        return itemIds;
    }

    /**
     * Turns string ids into {typeId, id, 0} triples, the int[] shape that getLevelsForReview
     * reads. A non-numeric id throws NumberFormatException.
     */
    public static ArrayList buildIdEntries(int typeId, String[] ids) {
        ArrayList entries = new ArrayList();

        for (String id : ids) {
            int[] entry = new int[3];
            entry[0] = typeId;
            entry[1] = Integer.parseInt(id);
            entries.add(entry);
        }

        return entries;
    }

    /**
     * Word counterpart of rebuildExcludedContent: the same rebuild of Groups and GroupRelations
     * for excluded words, in one transaction.
     */
    public static void refreshGroupRelations(Context context, boolean isUpdateGame) {

        int autoWordGroupsFlag = AppPreferences.getCourseGroupsCreatedForWords(context);
        int groupsFlag = AppPreferences.getGroupsCreatedForWords(context);
        int autoWordGroups = AppUtils.getOrCreateStoredValue(context);
        int checkGroup = AppUtils.getLanguageId(context);

        // Skipped when both stored ids match and isUpdateGame is false. initDynamicContent passes
        // false.
        if (autoWordGroupsFlag == autoWordGroups
                && groupsFlag == checkGroup
                && !isUpdateGame) {
            return;
        }

        Database sdb = WordsDatabase.getInstance(context);

        try {
            if (sdb != null) {
                SQLiteDatabase database = sdb.database;
                // An integrity failure leaves the tables and stored ids unchanged, since both this
                // block and the one in finally check it.
                if (database != null && database.isDatabaseIntegrityOk()) {
                    sdb.database.beginTransaction();
                    // Rebuild the groups, leaving out items excluded for either language
                    sdb.execute("Delete from GroupRelations");
                    sdb.execute("INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where WordID in (Select ItemID from ExcludeID where LanguageID = " + autoWordGroups + " or LanguageID = " + checkGroup + "))");

                    sdb.execute("Delete from Groups");
                    sdb.execute("INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + autoWordGroups + " or LanguageID = " + checkGroup + ")");
                    // Marks all four statements for commit. An exception before this point makes
                    // endTransaction roll them back.
                    sdb.database.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            // The exception is logged as is, without the message filter of reportDbError.
            Logger.getInstance().logException(e);
        } finally {
            try {
                if (sdb != null) {
                    SQLiteDatabase database = sdb.database;
                    if (database != null && database.isDatabaseIntegrityOk()) {
                        if (sdb.database.inTransaction())
                            sdb.database.endTransaction();
                        // The ids are stored after either outcome whenever the integrity check
                        // passes, and later calls compare against them.
                        AppPreferences.setCourseGroupsCreatedForWords(context, autoWordGroups);
                        AppPreferences.setNativeLanguageGroupsCreatedForWords(context, checkGroup);
                    }
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Loads the games of typeID and returns the caption of gID, or an empty string when gID is not
     * among them.
     */
    public static String getGameCaption(Context context, int typeID, int gID) {
        ArrayList<GameEntry> gameList = loadGames(context, getLanguageId(context),
                typeID,
                View.GONE,
                0,
                new UserSettings(),
                10
        );

        if (!gameList.isEmpty()) {
            for (int i = 0; i < gameList.size(); i++) {
                if (gameList.get(i).getGameId() == gID) {
                    return gameList.get(i).getCaption();
                }
            }
        }


        return "";
    }

    /**
     * Reads game ids with their translated titles in Games.OrderID order and offsets the ids by
     * 200 for words or 300 for phrases.
     */
    public static ArrayList loadGames(Context context, int languageId, int type, int wordId, int gid, UserSettings params, int levelId) {
        ArrayList<GameEntry> gamesList = new ArrayList<GameEntry>();
        Database sdb;
        if (type == 2) {
            sdb = WordsDatabase.getInstance(context);
        } else {
            sdb = PhrasesDatabase.getInstance(context);
        }
        // gid 8 keeps only games 17 to 19, as 217 to 219. The offset here is always 200, whatever
        // the type.
        if (gid == 8) {
            Cursor cursor = sdb.query("Select a.GameID, a.LanguageTranslation from " +
                    "(Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + languageId + " and GameID in " +
                    "(Select GameID from Games where GameID = 17 or GameID = 18 or GameID = 19 order by OrderID))as a " +
                    "Join Games as b on a.GameID = b.GameID order by b.OrderID");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // The calls to isUnlocked and getString below have no effect on the
                        // result.
                        int val = cursor.getInt(0) + 200;
                        params.isUnlocked();
                        cursor.getString(1);
                        if (val == 217 || val == 218 || val == 219)
                            gamesList.add(new GameEntry(type, val, cursor.getString(1)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } else {
            Cursor cursor = sdb.query("Select a.GameID, a.LanguageTranslation from " +
                    "(Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + languageId + " and GameID in " +
                    "(Select GameID from Games where OrderId != 0 order by OrderID))as a " +
                    "Join Games as b on a.GameID = b.GameID order by b.OrderID");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Every game with OrderId other than 0 is a candidate.
                        int val = cursor.getInt(0) + (type == 2 ? 200 : 300);
                        params.isUnlocked();
                        cursor.getString(1);
                        // A game is kept when isRestrictedLevel passes for levelId and
                        // isPresentationAvailable passes with wordId as the page id and gid as the
                        // filter type. getGameCaption passes View.GONE, which is 8, so page 8
                        // rules apply there.
                        if (AppUtils.isRestrictedLevel(levelId, val)
                                && AppUtils.isPresentationAvailable(context, wordId, gid, val, params)) {
                            gamesList.add(new GameEntry(type, val, cursor.getString(1)));
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return gamesList;
    }

    /**
     * Groups thousands with the given separator on an English base, so no other locale mark can
     * appear. For example, 1234567 with ' ' gives "1 234 567".
     */
    public static String formatWithSeparator(int number, Character separator) {
        DecimalFormat format = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(separator);
        format.setDecimalFormatSymbols(symbols);
        return format.format(number);
    }

    /**
     * Returns a color resource for levels 2 to 6 and a default color for every other level.
     */
    public static int getLevelStringId(int levelId) {
        switch (levelId) {
            case 2:
                return ColorIds.level2;
            case 3:
                return ColorIds.level3;
            case 4:
                return ColorIds.level4;
            case 5:
                return ColorIds.level5;
            case 6:
                return ColorIds.level6;
            default:
                return ColorIds.defaultLevel;
        }
    }

    /**
     * True for the all-courses lifetime SKUs of getLifetimeProductIds.
     */
    public static boolean isSkuKnown(String sku) {
        return getLifetimeProductIds().contains(sku);
    }

    /**
     * One-time product ids. isInPredefinedList checks against them, and getAllProductIds appends
     * them.
     */
    public static ArrayList getSkuList() {
        ArrayList skuList = new ArrayList();

        skuList.add("norvotix_words_unlock_all");
        skuList.add("sku_norvotix_unlocklevels");
        skuList.add("sku_norvotix_premium");
        skuList.add("norvotix_words_unlock_all_offer_30");
        skuList.add("sku_norvotix_offer30");
        skuList.add("sku_norvotix_premium30");
        skuList.add("norvotix_words_unlock_all_offer_50");
        skuList.add("sku_norvotix_offer50");
        skuList.add("sku_norvotix_premium50");
        skuList.add("norvotix_words_unlock_all_offer_70");
        skuList.add("sku_norvotix_offer70");
        skuList.add("sku_norvotix_premium70");
        skuList.add("norvotix_words_unlock_advanced");
        skuList.add("norvotix_words_unlock_intermediate");
        skuList.add("norvotix_words_remove_ads");
        skuList.add("sku_norvotix_remove_ads");

        return skuList;
    }

    /**
     * Posts an ongoing, minimum-priority promotion notification with id 0 that opens
     * SplashActivity with onboarding extras. On API 33 and above, it returns first when
     * notifications are disabled.
     */
    public static void showPromotionNotification(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        try {
            String channelId = "Promotions";
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel list is scanned so the Promotions channel is created only once.
            boolean isExists = false;
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
            for (NotificationChannel c : channelList) {
                if (c.getId().equals(channelId) == true) {
                    isExists = true;
                    break;
                }
            }

            if (!isExists)
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, activity.getResources().getString(StringIds.promotionsChannelName), NotificationManager.IMPORTANCE_DEFAULT));

            Intent notificationIntent = new Intent(activity, SplashActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("isNotificationAction", true);
            notificationIntent.setAction("on_boarding");
            notificationIntent.putExtra("on_boarding", "true");
            // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent once, and
            // FLAG_IMMUTABLE keeps its extras fixed.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            androidx.core.app.NotificationCompat.Builder builder = new ReminderNotificationBuilder(activity, channelId, activity.getResources().getString(StringIds.promotionTitle), activity.getResources().getString(StringIds.promotionText));
            // setOngoing keeps the notification from being swiped away. Notification id 0 means a
            // second call replaces the first.
            builder.setShowWhen(true).setPriority(NotificationCompat.PRIORITY_MIN).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true).setContentIntent(pendingIntent);
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every end sign from loadEndSigns from the string. For example, "Hi!" with sign "!"
     * gives "Hi".
     */
    public static String removeExcludedWords(Context context, String string, int languageId) {
        ArrayList endSigns = AppUtils.loadEndSigns(context, languageId);
        if (endSigns.size() > 0) {
            for (Object symbol : endSigns) {
                if (!((String) symbol).trim().isEmpty())
                    string = string.replace((String) symbol, "");
            }
        }

        return string;
    }

    /**
     * Resolves a string resource id by name, or 0 when none exists. getOfferStrings passes the
     * result to getString, which throws for 0.
     */
    public static int getStringResourceId(Context context, String resourceIdName) {
        return context.getResources().getIdentifier(resourceIdName, "string", context.getPackageName());
    }

    /**
     * Every element must be a WordEntry. Each becomes {id, groupId}.
     */
    public static ArrayList toIntArrayList(ArrayList list) {
        ArrayList newList = new ArrayList();

        for (Object record : list) {
            newList.add(new int[]{((WordEntry) record).getId(), ((WordEntry) record).getGroupId()});
        }

        return newList;
    }

    /**
     * Appends the stored messaging token to the user's fcm list and writes it back. A missing user
     * or an empty token ends early, and a failed read writes nothing.
     */
    public static void saveFcmToken(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            return;
        String fcm = AppPreferences.getFirebaseMessageToken(context);
        if (fcm.isEmpty()) {
            return;
        }
        String id = AppUtils.getUserId(context, user);

        // The read comes from app/c_v1/u, the same document that uploadFcmTokens merges into.
        FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(id).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot result = (DocumentSnapshot) task.getResult();
                    ArrayList<String> fcmArray = new ArrayList<>();
                    // A missing document or profile keeps the empty list, so the stored token
                    // becomes the only entry.
                    if (result.exists()) {
                        if (result.contains("profile")) {
                            Map<String, Object> document = (Map<String, Object>) result.get("profile");
                            if (document != null && document.containsKey("fcm")) {
                                fcmArray = (ArrayList) document.get("fcm");
                                if (fcmArray != null && fcmArray.size() >= 3) // keep at most three tokens
                                    fcmArray.remove(0);
                            }
                        }
                    }

                    // A null fcm value in the profile map is replaced by an empty list before the
                    // append.
                    if (fcmArray == null)
                        fcmArray = new ArrayList<>();

                    fcmArray.add(fcm);

                    // The write runs in the read's callback, so these two steps happen in order.
                    uploadFcmTokens(context, fcmArray);

                }
            }
        });
    }

    /**
     * Reads the public profile under app/c_v1/u_p. A missing user does nothing.
     */
    public static void loadUserProfile(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            return;
        String id = AppUtils.getUserId(context, user);

        FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u_p").document(id).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot result = (DocumentSnapshot) task.getResult();
                    // An existing document sets the display name from profile.username and posts
                    // MessageEvent(104).
                    if (result.exists()) {
                        Map<String, Object> document = (Map<String, Object>) result.get("profile");
                        AppPreferences.setUserNormalName(context, (String) document.get("username"));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(104));
                    } else {
                        saveUsernameToFirestore(context);
                    }
                } else {
                    saveUsernameToFirestore(context);
                }
            }
        });
    }

	/**
	 * Builds a link-creation payload: subdomain, a single common parameter, the store URL as
	 * deepLinkUrl, Android and iOS behavior objects, and meta tags.
	 */
	public static JSONObject buildDeepLinkJson(Context context, String deepLinkValue, String deepLinkKey, String deepLinkTitle, String deepLinkDescription, String imageUrl) {
        JSONObject branch = new JSONObject();
        try
        {
            branch.put("subdomain", "open");
            JSONObject paramsJson = new JSONObject();
            JSONArray common = new JSONArray();
            // The entry's "key" takes deepLinkValue and its "value" takes deepLinkKey, in that
            // argument order.
            common.put(new JSONObject().put("key", deepLinkValue).put("value", deepLinkKey));
            paramsJson.put("common", common);
            branch.put("params", paramsJson);

            // The store URL is built from the context's package name, so the link leads to this
            // app's listing.
            branch.put("deepLinkUrl", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            JSONObject androidBehav = new JSONObject();
            androidBehav.put("action", "open-in-app");
            androidBehav.put("packageName", context.getPackageName());
            branch.put("androidBehavior", androidBehav);
            JSONObject iosBehav = new JSONObject();
            androidBehav.put("action", "open-in-app");
            branch.put("iosBehavior", iosBehav);

            JSONObject metaTags = new JSONObject();
            metaTags.put("title", deepLinkTitle);
            metaTags.put("description", deepLinkDescription);
            metaTags.put("imageUrl", imageUrl);
            branch.put("metaTags", metaTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On a JSONException the partly filled object is returned, with the steps before the
        // failure kept.
        return branch;
    }
	
	/**
	 * ChallengeAlphabet of the language, read from the course database.
	 */
	public static String getChallengeAlphabet(Context context, int languageId){
        String alphabet = null;

		try {
            Cursor rs = CoursesDatabase.getInstance(context).query("Select ChallengeAlphabet from Languages where languageID = " + languageId);
            if (rs != null)
            {
                if (rs.getCount() > 0){
                    rs.moveToFirst();
                    alphabet = rs.getString(0);
                }

                rs.close();
            }
		}catch (Exception ex){}

        // A null value, or an exception while reading, uses a built-in string: a fixed one for
        // language 49 and a QWERTY layout for every other language, with '@' between the three
        // letter groups.
        if(alphabet == null){
            if(languageId == 49){
                alphabet = "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a@\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d@\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0451";
            }else {
                alphabet = "qwertyuiop@asdfghjkl@zxcvbnm";
            }
        }
		
		return alphabet;
	}
	
	/**
	 * Builds LessonItems for the games of p_type in Games order. Each item carries the game id,
	 * its circle drawable, its title and whether it is among the subscription's favorite games.
	 */
	public static ArrayList loadGameItems(Context context, String subscriptionId, int p_type){

		ArrayList pages = new ArrayList();

        List<Integer> favs = AppPreferences.getFavoriteGames(context, subscriptionId);

        int defValue = 0;
        // The "dm" setting 1 makes pre false, which keeps only the isPremiumLevel games below.
        boolean pre = (AppPreferences.getSettingValue(context, defValue, "dm") != 1);

        Database db = (p_type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor rs = db.rawQuery("Select a.GameID, a.LanguageTranslation from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + getLanguageId(context) + " and GameID in (Select GameID from Games where OrderId != 0 order by OrderID))as a Join Games as b on a.GameID = b.GameID order by b.OrderID");

        if (rs != null)
        {
            int gameId;
            if (rs.getCount() > 0){

                // Read once before the loop, since it depends only on the course and native
                // language.
                boolean similarLetters = isSimilarLanguage(context);

                rs.moveToFirst();

                while (!rs.isAfterLast()) {

                    // The raw id is offset by 200 for words or 300 for phrases, so 9 becomes 209
                    // for words.
                    gameId = rs.getInt(0) + ((p_type == 2) ? 200 : 300);

                    // Games 201, 301, 216 and 312 are never listed here.
                    if(gameId != 201) {
                        if (gameId != 301) {
                            if (gameId != 216) {
                                if (gameId != 312) {

                                    // Similar languages also lose games 209 and 304.
                                    if (!similarLetters || (gameId != 209 && gameId != 304)) {
                                        // When pre is true, every remaining game is kept.
                                        if (pre || isPremiumLevel(gameId)) {

                                            pages.add(new LessonItem(gameId, getCircleValue(context, p_type, rs.getInt(0)), rs.getString(1), favs.contains(gameId)));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rs.moveToNext();
                }

		    }
		    
		    rs.close();
		    
		}	

        return pages;
    }
	
	/**
	 * A user counts as free when the course has no app-1 descriptor-1 row.
	 */
	public static boolean isFreeUser(Context context){
		return !hasDescriptorForLanguage(context, getOrCreateStoredValue(context));
	}

	/**
	 * Same check as isFreeUser for any language id.
	 */
	public static boolean isFreeLanguage(Context context, int languageId){
		return !hasDescriptorForLanguage(context, languageId);
	}

    /**
     * Deletes the end signs and then the middle signs of the language from the string. Each sign
     * is a literal string, so no regex escaping is needed.
     */
    public static String stripIgnoredWords(Context context, String stripedString, int languageId)
    {
        ArrayList listSign = new ArrayList();

        listSign.addAll(loadEndSigns(context, languageId));
        listSign.addAll(getMiddleSigns(context, languageId));

        if (listSign.size() > 0)
        {
            for(String end : (List<String>) listSign){
                stripedString = stripedString.replace(end, "");
            }
        }

        return stripedString;
    }
	
	/**
	 * Stores the "country" field of a JSON response. Malformed JSON, a missing field or a null
	 * context stores nothing.
	 */
	public static void saveCountryFromResponse(Context context, String response){
		try {
			if(context != null) {
				AppPreferences.setCountryCode(context, (new JSONObject(response)).getString("country"));
			}
		} catch (JSONException e) {
        }
	}
	
	/**
	 * Resolves an XXLANG tag to a language title for the course, titled in the native language. It
	 * returns an empty string when nothing matches or anything throws.
	 */
	public static String getLanguageTitle(Context context, String rawString){
        String languageTitle = "";
        boolean lower = false, title = false, fulltitle = false;

        try
        {
            int lang1 = getOrCreateStoredValue(context);
            int lang2 = getLanguageId(context);

            // A null tag is treated as XXLANG1.
            rawString = (rawString != null) ? rawString : "XXLANG1";

            // The trailing '$' is removed first, then at most one of each flag letter in the order
            // L, T, F from the end. For example, "XXLANG1T$" leaves "XXLANG1" with title case set.
            if (rawString.endsWith("$")) {
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            if (rawString.endsWith("L")) {
                lower = true;
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            if (rawString.endsWith("T")) {
                title = true;
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            if (rawString.endsWith("F")) {
                fulltitle = true;
                rawString = rawString.substring(0, rawString.length() - 1);
            }

            // The remaining tag goes into a LIKE literal matched against LanguageVariant. The tags
            // from extractLangTag contain only letters, digits and '$', so no quote or wildcard
            // can reach it.
            Cursor rs = CoursesDatabase.getInstance(context).query("SELECT LanguageTitle from LanguageTitles Where LanguageIDTo = " + lang1 + " and LanguageIDFrom = " + lang2 + " and LanguageVariant like '" + rawString + "'");
            if (rs != null) {
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    languageTitle = rs.getString(0);
                }

                rs.close();
            }

        }catch (Exception ex){}

        // L lowercases, T capitalizes the first letter, and F capitalizes the first letter and
        // lowercases the rest. They apply in that order, so T after L gives "English" from
        // "ENGLISH".
        if(!languageTitle.isEmpty()) {
            if (lower) {
                languageTitle = languageTitle.toLowerCase();
            }

            if (title) {
                languageTitle = languageTitle.substring(0, 1).toUpperCase() + languageTitle.substring(1);
            }

            if (fulltitle) {
                languageTitle = languageTitle.substring(0, 1).toUpperCase() + languageTitle.substring(1).toLowerCase();
            }
        }
        return  languageTitle;
    }
	
	/**
	 * Starts with the generic words or phrases title and replaces it with the
	 * LevelGroupTranslations row for the language when one exists. Types other than 2 and 3 return
	 * an empty string.
	 */
	public static String getLevelGroupTitle(Context context, int type, int languageId){
        Database db = null;
        String value = "";
        switch (type){
            case 2:
                value = context.getString(StringIds.words_title);
                db = WordsDatabase.getInstance(context);
                break;
            case 3:
                value = context.getString(StringIds.phrases_title);
                db = PhrasesDatabase.getInstance(context);
                break;
        }
		
		if(db != null) {
            Cursor rs = db.rawQuery("Select LanguageTranslation from LevelGroupTranslations where LanguageID = " + languageId);
            if (rs != null) {
                if (db.isOpen() && rs.getCount() > 0) {
                    rs.moveToFirst();
                    value = rs.getString(0);
                }

                rs.close();
            }
        }

        return value;
    }
	
	/**
	 * Parses the level_count string resource, or returns 16 without a context. A non-numeric
	 * resource throws NumberFormatException. shouldShowWeeklyPrompt compares progress with this
	 * value.
	 */
	public static int getMaxLevelNumber(Context context){
        if(context != null){
            return Integer.valueOf(context.getString(StringIds.level_count));
        }
        return 16;
    }
	
	/**
	 * Like loadGameItems, but without the 216, 312 and similar-language exclusions, and with
	 * favorites from the learn-games list.
	 */
	public static ArrayList loadGameList(Context context, int type){

		ArrayList<LessonItem> alLessonItem = new ArrayList<>();

		int languageId = getLanguageId(context);
		
		// An empty favorites list marks every game as favorite through isEmptyOrContains.
		List<Integer> favs = AppPreferences.getLearnGames(context);

        int defValue = 0;
        boolean pre = (AppPreferences.getSettingValue(context, defValue, "dm") != 1);

        Database db = (type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        Cursor rs = db.rawQuery("Select a.GameID, a.LanguageTranslation from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + languageId + " and GameID in (Select GameID from Games where OrderId != 0 order by OrderID))as a Join Games as b on a.GameID = b.GameID order by b.OrderID");

        if(rs != null) {

            if (rs.getCount() > 0) {

                rs.moveToFirst();

                while (!rs.isAfterLast()) {

                    int level = rs.getInt(0) + ((type == 2) ? 200 : 300);

                    if (level != 201) {
                        if (level != 301) {
                            if (pre || isPremiumLevel(level)) {
                                // The circle drawable uses the raw game id from the row, not the
                                // offset one.
                                alLessonItem.add(new LessonItem(level, getCircleValue(context, type, rs.getInt(0)), rs.getString(1), isEmptyOrContains(favs, level)));
                            }
                        }
                    }

                    rs.moveToNext();
                }
            }

            rs.close();
        }
	    
	    return alLessonItem;
	}
	
	/**
	 * Classifies game ids as 1 or 2. Unlisted ids give 0.
	 */
	public static int getLevelType(int levelID){

		switch(levelID){
		    case 102:
		    case 121:
		    case 202:
		    case 208:
		    case 209:
		    case 105:
		    case 106:
		    case 111:
		    case 112:
		    case 113:
		    case 114:
		    case 115:
		    case 116:
		    case 127:
		    case 128:
		    case 129:
		    case 217:
		    case 218:
		    case 304:
		    case 306:
		        return 1;

		    case 107:
		    case 108:
		    case 212:
		    case 213:
		    case 214:
		    case 219:
		    case 305:
		    case 307:
		    case 308:
		    case 309:
		    case 310:
		    case 311:
		    	return 2;
		}
		
		return 0;
	}
	
	/**
	 * Title for sections 5 and 6, with a shared title for every other section. Returns an empty
	 * string without a context.
	 */
	public static String getSectionTitle(Context context, int section){
		String title = "";
		
		if (context != null) {
			
			Resources res = context.getResources();
			
			switch (section){
			case 5: 
				title = res.getString(StringIds.section_five_title);
				break;
			case 6: 
				title = res.getString(StringIds.section_six_title);
				break;
			default: 
				title = res.getString(StringIds.section_title);
				break;
			}
		}
		
		return title;
	}
	
	/**
	 * Builds mainPhrase, two spaces and the translation, then highlights the search text noit in
	 * bold. The translation gets 75% size and its own color.
	 */
	public static SpannableString buildHighlightedText(Context c, String noit, String translate, int highlightBG, int highlightTC, int translationTC, String mainPhrase, String mainBrutto, String aux){

		SpannableString markedText;

        // Without a translation, the text is just mainPhrase and no translation spans are set.
        if(translate != null) {
            markedText = new SpannableString(mainPhrase + "  " + translate);
        }else{
            markedText = new SpannableString(mainPhrase);
        }

        if(noit != null && !noit.isEmpty()) {

            boolean grayed = false;
            // The search text is looked for in mainBrutto first, then in mainPhrase. When neither
            // contains it, aux is used and the grayed path below locates the query's parts in
            // mainPhrase.
            if (mainBrutto.contains(noit) || mainBrutto.equalsIgnoreCase(noit)) {
            } else if (mainPhrase.contains(noit) || mainPhrase.equalsIgnoreCase(noit)) {
                mainBrutto = mainPhrase;
            } else {
                mainBrutto = aux;
                grayed = true;
            }

            // The match position is searched ignoring case. A miss gives -1, which blocks the
            // spans further down.
            int startPosition = mainBrutto.toLowerCase().indexOf(noit.toLowerCase());
            int endPosition = startPosition + noit.length();
            boolean markupStyle = true;

            // In the grayed path the query is split into parts, and the span runs from the first
            // part to the last part in mainPhrase.
            if (grayed) {

                int languageId = getLanguageId(c);

                boolean noSpace = hasNoPhraseSpaces(c, languageId);

                ArrayList list = AppUtils.getMiddleSigns(c, languageId);

                String lowered = noit.trim().toLowerCase();
                String[] substring;

                // Languages without phrase spaces split on spaces. Others turn every middle sign
                // into '#', drop all spaces and split on '#'. Each sign is replaced literally.
                if (noSpace) {
                    substring = lowered.split(" ");
                } else {
                    for (String str : (List<String>) list) {
                        lowered = lowered.replace(str, "#");
                    }

                    substring = lowered.replaceAll(" +", "").split("#");
                }

                // With several parts, the span runs from the first occurrence of the first part to
                // the end of the last occurrence of the last part. For example, "good morning"
                // split on spaces in "Good morning, friend" spans 0 to 12, "Good morning".
                if (substring.length > 1) {
                    if (!substring[0].trim().isEmpty()) {
                        startPosition = mainPhrase.toLowerCase().indexOf(substring[0]);
                    }

                    if (!substring[substring.length - 1].trim().isEmpty()) {
                        endPosition = mainPhrase.toLowerCase().lastIndexOf(substring[substring.length - 1]) + substring[substring.length - 1].length();
                    }
                } else if (substring.length == 1) {
                    // A single non-blank part spans just that part's first occurrence in
                    // mainPhrase.
                    if (!substring[0].trim().isEmpty()) {
                        startPosition = mainPhrase.toLowerCase().indexOf(substring[0]);
                        endPosition = startPosition + substring[0].length();
                    }
                }
            }

            // A full match of mainBrutto colors all of mainPhrase with a plain color span instead
            // of the background HighlightSpan.
            if (mainBrutto.equalsIgnoreCase(noit)) {
                markupStyle = false;
                startPosition = 0;
                endPosition = mainPhrase.length();
            }

            // Spans are set only when the query was found and the range is not reversed.
            if (startPosition > -1 && startPosition <= endPosition) {
                if (markupStyle) {
                    markedText.setSpan(new HighlightSpan(highlightBG, highlightTC), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    markedText.setSpan(new ForegroundColorSpan(highlightTC), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                markedText.setSpan(new StyleSpan(Typeface.BOLD), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if(translate != null) {
            int startPosPh = mainPhrase.length();
            // The +2 covers the two spaces, so the translation span starts at mainPhrase.length()
            // and ends at the end of the text.
            int endPosPh = startPosPh + translate.length() + 2;

            markedText.setSpan(new RelativeSizeSpan(0.75f), startPosPh, endPosPh, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            markedText.setSpan(new ForegroundColorSpan(translationTC), startPosPh, endPosPh, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		return markedText;
	}

    /**
     * LevelID of the first default-selected LevelGroupRelations row, or 1 when none exists or on
     * error. getDisplayValue shows it for inactive courses.
     */
    public static int getDefaultLevelId(Context context, int type){

        int defValue = 1;

        try {

            Database db = (type == 2) ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);

            Cursor rs = db.rawQuery("Select LevelID from LevelGroupRelations where DefaultSelected = 1");
            if (rs != null) {
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    defValue = rs.getInt(0);
                }
                rs.close();
            }
        } catch (Exception ex){}

        return defValue;
    }

    /**
     * False for 23, 24, 201 and 301, and true for every other game.
     */
    public static boolean isSelectable(int gameId){
        return gameId != 23 && gameId != 24 && gameId != 201 && gameId != 301;
    }

    // Returns the second character when the string holds exactly two non-ignorable characters, else the first.
    public static char getSignificantChar(String text){
        // Empty text makes charAt(0) throw, so the string must hold at least one character.
        int visibleCount = 0;
        for (char ch : text.toCharArray()) {
            if (!Character.isIdentifierIgnorable(ch)) {
                visibleCount++;
            }
        }
        if (visibleCount == 2) {
            return text.charAt(1);
        }
        return text.charAt(0);
    }
	
	/**
	 * Text of phrase 157 in the course's Phrases_ table, or null when missing. ensureTable is used
	 * here instead of attachDatabase.
	 */
	public static String getCurrentPhrase(Context context){

		Database dbPhrase = PhrasesDatabase.getInstance(context);
		String tableName = "Phrases_" +  getOrCreateStoredValue(context);
        dbPhrase.ensureTable(context, tableName);
        Cursor rs = dbPhrase.rawQuery("Select LanguageTranslation from " + tableName + ". PhraseTranslations where PhraseID = " + 157);
        String phrase = null;
		if(rs != null) {
			if (rs.getCount() > 0){
				rs.moveToFirst();
				phrase = rs.getString(0);
			}
			
			rs.close();
		}
		
		return phrase;
	}
	
	/**
	 * Plan length in months from the SKU: 1, 6 or 12 for the listed plan SKUs, and 0 for the four
	 * base SKUs and any unknown id.
	 */
	public static int getSubscriptionMonths(String productId){
		int rtrvMonth = 0;
		
		if (productId.equalsIgnoreCase("com.fel.one.subscription") || productId.equalsIgnoreCase("com.fel.all.subscription") || productId.equalsIgnoreCase("com.fel.one.family") || productId.equalsIgnoreCase("com.fel.all.family")) {
			return 0;
		}
		
		// The switch is case-sensitive, while the base-SKU check above ignores case.
		switch (productId){

		    case "com.fel.one.subscription.1month":
		    case "com.fel.all.subscription.1month":
		    case "com.fel.all.subscription.1month.trial":
                rtrvMonth = 1;
                break;

            case "com.fel.one.subscription.6month":
		    case "com.fel.all.subscription.6month.50off":
		    case "com.fel.all.subscription.6month":
                rtrvMonth = 6;
                break;


            case "com.fel.one.subscription.12month":
		    case "com.fel.one.subscription.12month.notrial":
		    case "com.fel.all.subscription.12month":
		    case "com.fel.all.subscription.12month.30off":
		    case "com.fel.all.subscription.12month.notrial":
		    case "com.fel.all.subscription.12month.50off":
                rtrvMonth = 12;
                break;
		}
		
		return rtrvMonth;
	}

    /**
     * True (due) when no progressAbc row exists for the course, topic and subtopic, or when the
     * stored time is at least 24 hours old.
     */
    public static boolean isProgressDue(Context context, int topic, int subTopic){
        boolean due = true;

        String query = "Select DataTime from  progressAbc where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TopicID = " + topic + " and SubtopicID = " + subTopic;

        Database db = UserDataDatabase.getInstance(context);
        Cursor rs = db.rawQuery(query);

        if (rs != null){

            if (rs.getCount() > 0){
                rs.moveToFirst();

                long dayLength = 24 * 60 * 60 * 1000;
                long diff = (AppUtils.getCurrentTime() - rs.getLong(0));

                // Integer division counts whole days. For example, a time 23 hours ago gives 0, so
                // the item is not due.
                long daysOfDifference = diff / dayLength;

                if(daysOfDifference < 1){
                    due = false;
                }
            }
            rs.close();
        }

        return due;
    }

    /**
     * True only when mkdirs created the folder now. An existing directory, or a failed creation,
     * gives false.
     */
    public static boolean createDirectory(String path){
        File file = new File(path);
        if (!file.isDirectory()) {
            return file.mkdirs();
        }
        return false;
    }

    /**
     * Returns false (done today) when the item's row exists, the game's bit is set in
     * sessionIterationsPlayedStatus, and sessionDayStamp falls on today's local day. Otherwise it
     * returns true.
     */
    public static boolean isSessionCompletedToday(Context context, int type, int levelId, int wpId){

		boolean rtrvBool = true;
		
		Database db = UserDataDatabase.getInstance(context);
	    String mainTable = (type == 2) ? "progressWords" : "progressPhrases";
        int flags = AppUtils.getGameFlag(type, levelId);
        
		// The subquery sums, for this item, whether the game's bit is set. A sum of 0 removes the
		// row from the result, which leaves the answer true.
		String query = "Select sessionDayStamp from " + mainTable + " " +
						"where languageID = " + getOrCreateStoredValue(context) + " and p_WP_ID = " + wpId + " " + 
						"and (" +
						"Select SUM((sessionIterationsPlayedStatus & " + flags + ") > 0) as g  from " + mainTable + " " +
						"where languageID = " + getOrCreateStoredValue(context) + " and p_WP_ID in(" + wpId + ")" +
						") > 0";
		
		Cursor rs = db.rawQuery(query);
		if(rs != null){
			
			if(rs.getCount() > 0){
				rs.moveToFirst();

                // The distance is measured from the midnight that begins the stamp's day. A stamp
                // from yesterday evening is therefore more than 24 hours back by this morning and
                // counts as due.
                long startOfDay = AppUtils.getStartOfDay(rs.getLong(0));
				long diff = AppUtils.getCurrentTime() - startOfDay;
				long daysOfDifference = diff / (24 * 60 * 60 * 1000);
				
				if (daysOfDifference < 1){
		        	rtrvBool = false;
		        }
		    }
		    rs.close();
		}
		
		return rtrvBool;
	}

    /**
     * Removes the fragment, with custom animations when animate is set. A null activity does
     * nothing, and exceptions such as a commit after the state is saved are swallowed.
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean animate){
        if (activity != null) {
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                if (animate) {
                    transaction.setCustomAnimations(AnimIds.fragment_enter, AnimIds.fragment_exit);
                }
                transaction.remove(fragment).commit();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes a random name to profile.username under app/c_v1/u_p. set without merge options
     * replaces the whole document.
     */
    public static void saveUsernameToFirestore(Context context){

        FirebaseUser lUser = FirebaseAuth.getInstance().getCurrentUser();
        if(lUser != null) {

            FirebaseFirestore db = FirebaseFirestore.getInstance();

            Map<String, Object> profileMap = new HashMap<>();

            final String nickName = generateRandomUsername();

            Map<String, Object> mainMap = new HashMap<>();
            mainMap.put("username", nickName);

            profileMap.put("profile", mainMap);

            // The name is stored locally and MessageEvent(104) is posted only after the write
            // succeeds, the same event loadUserProfile posts.
            db.collection("app")
                    .document("c_v1")
                    .collection("u_p")
                    .document(AppUtils.getUserId(context, lUser))
                    .set(profileMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            AppPreferences.setUserNormalName(context, nickName);
                            EventBus.getDefault().post(new MessageEvent(104));
                        }
                    });
        }
    }

    /**
     * Builds an auto-cancel promotion notification for SplashActivity and schedules
     * NotificationPublisher to post it five days from now.
     */
    public static void schedulePromotionNotification(Activity activity){

        boolean shouldStartService = true;

        // On API 33 and above, disabled notifications skip everything. Earlier versions always go
        // on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                shouldStartService = true;
            } else {
                shouldStartService = false;
            }
        }

        if(shouldStartService) {

            try {

                NotificationManager notifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "Promotions";
                boolean foundChannel = false;

                // The Promotions channel is created once and reused by showPromotionNotification.
                List<NotificationChannel> channels = notifyManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    if (channel.getId().equals(channelId)) {
                        foundChannel = true;
                        break;
                    }
                }

                if (!foundChannel) {
                    NotificationChannel promotionsChannel = new NotificationChannel(channelId, activity.getResources().getString(StringIds.promotions_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                    notifyManager.createNotificationChannel(promotionsChannel);
                }

                NotificationCompat.Builder builder = new ReminderNotificationBuilder(activity, channelId, activity.getString(StringIds.promotion_title), AppUtils.localizeText(activity, activity.getString(StringIds.promotion_message)));
                builder.setAutoCancel(true);

                Intent intent = new Intent(activity, SplashActivity.class);
                // Request id 500 is both the notification id extra and the request code of both
                // PendingIntents, so FLAG_CANCEL_CURRENT replaces an earlier schedule.
                int requestId = 500;
                intent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);

                Notification notification = builder.build();

                // The target is five calendar days after getCurrentTime in the local time zone.
                Calendar futureDate = AppUtils.getLocalCalendar();
                futureDate.setTimeInMillis(AppUtils.getCurrentTime());
                futureDate.add(Calendar.DAY_OF_MONTH, 5);

                Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
                notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, requestId);
                notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);

                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(activity, requestId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                // On API 33 and above, the exact alarm is set only when the app may schedule exact
                // alarms. Otherwise nothing is scheduled.
                boolean scheduleAlarms = AppUtils.canScheduleExactAlarms(activity);

                // RTC does not wake the device; setExactAndAllowWhileIdle still lets the alarm
                // fire while the device is idle.
                if (am != null && scheduleAlarms) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC, futureDate.getTimeInMillis(), pendingIntent2);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * -1 makes buildCongratsMessage pick one of the trial messages at random.
     */
    public static String getCongratsMessage(Context context, ProductPurchase.OfferDetail offer){

        return  buildCongratsMessage(context, offer, -1);
    }

    /**
     * Returns the default purchase message, unless the offer is a free trial allowed by
     * AppPreferences.isOfferAllowed. Then one of three trial messages with the trial days is
     * chosen.
     */
    public static String buildCongratsMessage(Context context, ProductPurchase.OfferDetail offer, int random){
        String congratsMessage = context != null ? context.getResources().getString(StringIds.purchase_congrats) : "";

        if(context != null) {

            if (offer != null) {

                boolean isFreeTrial = offer.isFreeTrial();
                if (isFreeTrial) {

                    if (AppPreferences.isOfferAllowed(context, offer)) {


                        // -1 draws 0, 1 or 2. Values 0 and 1 pick the first two messages and any
                        // other value the third.
                        if(random == -1) {
                            Random rndGenerator = new Random();
                            random = rndGenerator.nextInt(3);
                        }

                        switch (random) {

                            case 0:
                                congratsMessage = context.getResources().getString(StringIds.trial_congrats_1, offer.getTrialDays());
                                break;

                            case 1:
                                congratsMessage = context.getResources().getString(StringIds.trial_congrats_2, offer.getTrialDays());
                                break;

                            default:
                                congratsMessage = context.getResources().getString(StringIds.trial_congrats_3, offer.getTrialDays());
                                break;
                        }

                    }
                }
            }
        }

        return congratsMessage;
    }

    /**
     * Due when no try was recorded (0) or at least Intervals.PURCHASES_RETRY ms have passed since
     * the last one. The device clock is used here, not getCurrentTime.
     */
    public static boolean isSyncDue(Context context){
        boolean due = true;
		
		long currentDayMilis = Calendar.getInstance().getTimeInMillis();
		long lastDayMilis = AppPreferences.getPurchasesLastTryTime(context);
		
		long diff = currentDayMilis - lastDayMilis;

        if(diff >= Intervals.PURCHASES_RETRY.intValue() || lastDayMilis == 0){
            due = true;
        }else{
            due = false;
        }

        return due;
    }

    /**
     * Strips ".db" from the current user database name and adds "b_". For example, "abc.db" gives
     * "b_abc".
     */
    public static String getLanguageDbName(Context context){
        return "b_" + AppPreferences.getCurrentUserDb(context).replace(".db", "");
    }

    /**
     * Uses the Firebase uid when isDisplayName accepts it, meaning it is not all digits and has no
     * '.' or '@'. Otherwise it uses the stored user id, and as a last resort the uid passed
     * through sanitizeUid, recording an exception. For example, uid "a.b" gives the stored id, or
     * "a-b" when none is stored.
     */
    public static String getUserId(Context context, FirebaseUser user){
        String userId = user.getUid();

        if (!isDisplayName(userId)) {
            userId = AppPreferences.getCurrentUserId(context);

            if (userId == null) {
                userId = AppUtils.sanitizeUid(user.getUid());
                Logger.getInstance().recordException(new Throwable("No find userId in ApplicationPreferences for user: " + user.getUid()));
            }
        }

        Logger.getInstance().log("getCorrectUid:" + userId);

        return userId;
    }

    /**
     * True at most once per week. currLevel must be positive, ignore20K false, and the first
     * ProgressCalculator value must reach getMaxLevelNumber.
     */
    public static boolean shouldShowWeeklyPrompt(Context ctx, int currLevel, boolean ignore20K) {
        if (currLevel > 0 && !ignore20K) {
            int flowersLevels = new ProgressCalculator().getProgress(ctx)[0];
            int last20KLevelsUnlocked = getMaxLevelNumber(ctx);
            if (flowersLevels >= last20KLevelsUnlocked) {
                long now = getCurrentTime();
                long timePassed = now - AppPreferences.getVal20kTime(ctx);
                if (timePassed > 604_800_000L) { // 1000 a second * 60 * 60 * 24 * 7 == 7 Days == 1 week
                    AppPreferences.setVal20kTime(ctx, now);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the count to the threshold it has reached (500, 1000, 5000 or 10000; counts of 20000
     * and above reach none) and stores it when it differs from the stored one.
     *
     * @return Whether a new threshold was stored.
     */
    public static boolean isNewThresholdReached(Context context, boolean skip, int count) {
        // skip returns false without touching the stored value. For example, count 1200 with
        // stored 500 stores 1000 and returns true, and a later call with 1500 returns false.
        if (!skip) {
            int threshold;
            if (count >= 500 && count < 1000) {
                threshold = 500;
            } else if (count >= 1000 && count < 5000) {
                threshold = 1000;
            } else if (count >= 5000 && count < 10000) {
                threshold = 5000;
            } else if (count >= 10000 && count < 20000) {
                threshold = 10000;
            } else {
                threshold = 0;
            }
            // A count below 500 or from 20000 up maps to 0 and never changes the stored value.
            if (threshold != 0 && AppPreferences.getLastThreshold(context) != threshold) {
                AppPreferences.setLastThreshold(context, threshold);
                return true;
            }
        }
        return false;
    }

    /**
     * Animates from one ARGB color value to another over 250 ms. Both arguments are color values,
     * not resource ids.
     */
    public static void animateTextColor(TextView tv, int fromColor, int toColor) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.setDuration(250); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                tv.setTextColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Splits the text into 2 to 9 parts, one per line, and returns the first split whose
     * longest part passes {@code isTextOverflowing} for the given width.
     * If no split does, or splitting fails, the text is returned unchanged.
     *
     * @param tv  The text view to use properties of.
     * @param wd  Width to check the text against.
     * @param txt The text to split.
     * @return The parts joined with line breaks, or the original text.
     */
    public static String wrapTextToFit(TextView tv, int wd, String txt) {
        // The longest part is chosen by character count, not by measured width. That part alone is
        // tested against wd.
        try {
            for (int splitPerLine = 2; splitPerLine < 10; splitPerLine++) {
                ArrayList<String> s = splitIntoParts(txt, splitPerLine); // 2 to break into 2 lines, and so on.
                String largestInTxt = "";
                // On ties the earlier part wins, since only a strictly longer part replaces it.
                for (int k = 0; k < s.size(); k++)
                    if (largestInTxt.length() < s.get(k).length())
                        largestInTxt = s.get(k);

                if (isTextOverflowing(tv, wd, largestInTxt)) {
                    return String.join("\n", s);
                }
            }
        } catch (Exception ignore) {
        }
        return txt;
    }

    /**
     * Splits the text into 2 to 9 parts, one per line, and returns the number of parts of the
     * first split whose longest part passes {@code isTextOverflowing} for the given width.
     *
     * @param tv  The text view to use properties of.
     * @param wd  Width to check the text against.
     * @param txt The text to split.
     * @return The number of parts, or 2 if no split matched or splitting failed.
     */
    public static int findBestLineCount(TextView tv, int wd, String txt) {
        // Each split is tried in its own try, but any exception ends the loop at once rather than
        // going on to the next count.
        for (int splitPerLine = 2; splitPerLine < 10; splitPerLine++) {
            try {
                ArrayList<String> s = splitIntoParts(txt, splitPerLine); // 2 to break into 2 lines, and so on.
                String largestInTxt = "";
                for (int k = 0; k < s.size(); k++)
                    if (largestInTxt.length() < s.get(k).length())
                        largestInTxt = s.get(k);

                if (isTextOverflowing(tv, wd, largestInTxt)) {
                    return splitPerLine;
                }
            } catch (Exception ignored) {
                break;
            }
        }

        return 2;
    }

    /**
     * Enables analytics collection and sets four consent types from stored consent settings 1 to
     * 4: analytics storage, ad storage, ad user data and ad personalization. A false setting is
     * sent as DENIED. A null activity does nothing.
     */
    public static void setConsentMode(Activity activity) {
        if (activity != null) {
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);

            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> maxAdConsent =
                    new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                    AppPreferences.isConsentSettings(activity, 1) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                    AppPreferences.isConsentSettings(activity, 2) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                    AppPreferences.isConsentSettings(activity, 3) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                    AppPreferences.isConsentSettings(activity, 4) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            FirebaseAnalytics.getInstance(activity).setConsent(maxAdConsent);
        }
    }

    /**
     * Finds the first "XXLANG" followed by digits, an optional L, T or F and an optional '$'. For
     * example, "Learn XXLANG12T$ now" gives "XXLANG12T$". No match gives null.
     */
    public static String extractLangTag(String text) {
        // Regular expression to match the language tag pattern
        Pattern regex = Pattern.compile("XXLANG\\d+[LTF]?\\$?");
        Matcher matcher = regex.matcher(text);

        // If a match is found, return the matching string
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null; // No match found
        }
    }

    /**
     * Crossfades the view's background between two drawable resources over duration ms. After a
     * further pauseTime it reverses back to the first drawable.
     */
    public static void animateBackgroundTransition(Context context, View view, int fromColor, int toColor, int duration, int pauseTime) {
        final Drawable[] drawables = new Drawable[2];
        drawables[0] = ContextCompat.getDrawable(context, fromColor);
        drawables[1] = ContextCompat.getDrawable(context, toColor);
        final TransitionDrawable transition = new TransitionDrawable(drawables);
        view.setBackground(transition);
        transition.startTransition(duration);
        // new Handler() takes the calling thread's looper, so this must run on a thread with a
        // looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                transition.reverseTransition(duration);
            }
        }, duration + pauseTime);
    }

    /**
     * Current course code from preferences. -1 means unset; CompletedCourses then supplies a
     * value, which is stored so later reads skip that step. resetCourseFlags sets -1 to force this
     * path again.
     */
    public static int getOrCreateStoredValue(Context context) {
        int courseCode = AppPreferences.getCurrentCourseCode(context);
        if (courseCode == -1) {
            courseCode = new CompletedCourses(context).getCourseCode();
            AppPreferences.setCurrentCourseCode(context, courseCode);
        }
        return courseCode;
    }

    /**
     * With the feature flag on and PlanProbe active, the stored course code is mapped through
     * PlanProbe.resolve. Otherwise it is returned as is.
     */
    public static int getEffectiveValue(Context context) {
        int storedValue = getOrCreateStoredValue(context);
        if (AppUtils.isFlagEnabled(context) && new PlanProbe().isActive(context)) {
            return new PlanProbe().resolve(storedValue);
        }
        return storedValue;
    }

    /**
     * isFreePartialClicked selects the mapped value of getEffectiveValue, and otherwise the stored
     * value. buildRequestJson passes true.
     */
    public static int getResolvedValue(Context context, boolean isFreePartialClicked) {
        return isFreePartialClicked ? getEffectiveValue(context) : getOrCreateStoredValue(context);
    }

    /**
     * With pauseTime 0 the reverse fade starts as soon as the forward fade ends.
     */
    public static void crossfadeBackground(Context context, View view, int fromColor, int toColor, int duration) {
        animateBackgroundTransition(context, view, fromColor, toColor, duration, 0);
    }

    /**
     * Two fades in a row on the same view. A null view does nothing.
     */
    public static void runBackgroundPulse(Context context, View view, int fromColor, int toColor, int pulseColor, int duration) {
        if (view != null) {
            // Crossfade fromColor -> toColor
            Drawable[] drawables = {ContextCompat.getDrawable(context, fromColor), ContextCompat.getDrawable(context, toColor)};
            TransitionDrawable transition = new TransitionDrawable(drawables);
            view.setBackground(transition);
            transition.startTransition(duration);

            // After duration, show pulseColor at once and fade it back in from toColor
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable[] pulseDrawables = {ContextCompat.getDrawable(context, pulseColor), ContextCompat.getDrawable(context, toColor)};
                    TransitionDrawable pulse = new TransitionDrawable(pulseDrawables);
                    view.setBackground(pulse);
                    pulse.startTransition(0);
                    pulse.reverseTransition(duration);
                }
            }, duration);
        }
    }

    /**
     * The all-courses plan SKUs. getSubscriptionMonths reads the month count from these names.
     */
    public static ArrayList<String> getAllSubscriptionIds() {
        ArrayList<String> allSubscriptionIds = new ArrayList<>();
        allSubscriptionIds.add("com.fel.all.subscription.12month.30off");
        allSubscriptionIds.add("com.fel.all.subscription.12month.50off");
        allSubscriptionIds.add("com.fel.all.subscription.12month");
        allSubscriptionIds.add("com.fel.all.subscription.12month.notrial");
        allSubscriptionIds.add("com.fel.all.subscription.6month.50off");
        allSubscriptionIds.add("com.fel.all.subscription.6month");
        allSubscriptionIds.add("com.fel.all.subscription.1month.trial");
        allSubscriptionIds.add("com.fel.all.subscription.1month");
        return allSubscriptionIds;
    }

    /**
     * The one-course plan SKUs. isSubscriptionProduct accepts them with the two base one-course
     * SKUs.
     */
    public static ArrayList<String> getOneSubscriptionIds() {
        ArrayList<String> oneSubscriptionIds = new ArrayList<>();
        oneSubscriptionIds.add("com.fel.one.subscription.12month");
        oneSubscriptionIds.add("com.fel.one.subscription.12month.notrial");
        oneSubscriptionIds.add("com.fel.one.subscription.6month");
        oneSubscriptionIds.add("com.fel.one.subscription.1month");
        return oneSubscriptionIds;
    }

    /**
     * Accepts non-null names that are not all digits and contain no '.' or '@'. For example,
     * "abc123" passes, while "12345" and "a@b" fail.
     */
    public static boolean isDisplayName(String name) {
        return name != null && !name.matches("\\d+") && !name.contains(".") && !name.contains("@");
    }

    /**
     * Pads the view by the system bar and cutout insets and consumes them, so its children receive
     * no insets. Padding set earlier is overwritten.
     */
    public static void applySystemInsetsPadding(View view) {
        if (view != null) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (insetsView, insets) -> {
                androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                insetsView.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    /**
     * For example, words unit 7 gives drawable "circle_words_7_30", and phrases use "circle_phr_".
     * An unknown name falls back to item_transparency.
     */
    public static int getCircleValue(Context context, int type, int unitId) {
        return type == 2 ?
                getDrawableIdOrTransparent(context, "circle_words_" + unitId + "_30") :
                getDrawableIdOrTransparent(context, "circle_phr_" + unitId + "_30");
    }

    //fetch subTopic Id on the basis of data received from unit
    public static int getSubtopicId(Context context, int type, int unitId) {
        // SubtopicID of the first group that contains the item's presentation, or -1 when none
        // exists.
        int subTopicId = -1;
        String selection;
        String query = "Select SubtopicID from Groups where GroupID in " +
                "(Select GroupID from GroupRelations where " +
                "PresentationID in(Select PresentationID from Presentations where ";

        if (type == 2) {
            selection = "WordID";
        } else {
            selection = "PhraseID";
        }

        query += selection + " = " + unitId + "))";
        Cursor subTopicCursor;

        if (type == 2) subTopicCursor = WordsDatabase.getInstance(context).runQuery(query);
        else subTopicCursor = PhrasesDatabase.getInstance(context).runQuery(query);

        if (subTopicCursor != null) {
            if (subTopicCursor.getCount() > 0) {
                subTopicCursor.moveToFirst();
                subTopicId = subTopicCursor.getInt(0);
            }
            subTopicCursor.close();
        }
        return subTopicId;
    }

    /**
     * ImageID of the item's presentation, or the item id itself when no row exists, the same
     * fallback getAudioId uses.
     */
    public static int getPresentationImageId(Context context, int type, int unitId) {
        String selection;
        String query = "Select ImageID from Presentations where ";

        if (type == 2) {
            selection = "WordID";
        } else {
            selection = "PhraseID";
        }

        query += selection + " = " + unitId;
        Cursor imageCursor;

        if (type == 2) imageCursor = WordsDatabase.getInstance(context).runQuery(query);
        else imageCursor = PhrasesDatabase.getInstance(context).runQuery(query);

        int imageId = unitId;
        if (imageCursor != null) {
            if (imageCursor.getCount() > 0) {
                imageCursor.moveToFirst();
                imageId = imageCursor.getInt(0);
            }
            imageCursor.close();
        }
        return imageId;
    }

    /**
     * Finds synonym rows containing "#word#" for the language, joins them, splits on '#' and drops
     * blank parts. The result includes the word itself.
     */
    public static ArrayList<String> getSynonymsForWord(Context context, String word, int languageID) {
        ArrayList<String> synonyms = new ArrayList<>();
        try {
            word = word.trim();
            // Double quotes in the word are doubled for the SQL string literal. SQLite's LIKE
            // ignores ASCII case, so "Big" also matches "#big#".
            Cursor synonymsCursor = PhrasesDatabase.getInstance(context).runQuery("Select Synonyms from GroupSynonyms " +
                    "where LanguageID = " + languageID + " and Synonyms like \"%#" + word.replace("\"", "\"\"") + "#%\"");
            if (synonymsCursor != null) {
                if (synonymsCursor.getCount() > 0) {
                    String synData = "";
                    synonymsCursor.moveToFirst();
                    while (!synonymsCursor.isAfterLast()) {
                        // Rows are joined with no separator. When rows start and end with '#', the
                        // joined string has '##' between them, and the empty part that gives is
                        // removed below.
                        synData += synonymsCursor.getString(0);
                        synonymsCursor.moveToNext();
                    }

                    if (!synData.isEmpty()) {
                        // For example, "#big#large#" gives the parts "", "big" and "large", and
                        // the blank one is then dropped.
                        String[] synSplit = synData.split("#");
                        if (synSplit.length > 0) {
                            synonyms = new ArrayList<>(Arrays.asList(synSplit));
                        }
                        for (Iterator<String> iterator = synonyms.iterator(); iterator.hasNext(); ) {
                            String synonym = iterator.next();
                            if (synonym.trim().isEmpty()) {
                                iterator.remove();
                            }
                        }
                    }
                }
                synonymsCursor.close();
            }
        } catch (Exception ignore) {
        }
        Logger.getInstance().logDebug("getSynonymsForWord[" + word + "-" + languageID + "]=" + synonyms);
        return synonyms;
    }

    /**
     * Looks up synonyms for a word, with dialect markers removed first. Only space-separated
     * groups are used, and the search word itself is left out of the result.
     */
    public static HashSet<String> getSynonymsForWordV2(Context context, String word, ArrayList<String> dialectsList,
                                                       int languageID) {
        HashSet<String> synonyms = new HashSet<>();
        try {
            word = word.trim();
            String wordToSearch = word;
            // Each dialect marker is removed from the word wherever it appears before the search.
            if (dialectsList != null && dialectsList.size() > 0) {
                for (String dialect : dialectsList) {
                    wordToSearch = wordToSearch.replace(dialect, "");
                }
            }

            Cursor synonymsCursor = PhrasesDatabase.getInstance(context).runQuery("Select Synonyms from GroupSynonyms " +
                    "where LanguageID = " + languageID + " and Synonyms like \"%" + wordToSearch.replace("\"", "\"\"") + "%\"");
            if (synonymsCursor != null) {
                if (synonymsCursor.getCount() > 0) {
                    String synData = "";
                    synonymsCursor.moveToFirst();
                    while (!synonymsCursor.isAfterLast()) {
                        synData += synonymsCursor.getString(0);
                        synonymsCursor.moveToNext();
                    }
                    if (!synData.isEmpty()) {
                        // Runs of '#' collapse to one, so joined rows do not produce empty parts.
                        synData = synData.replaceAll("#+", "#");

                        String[] synSplit = synData.split("#");
                        if (synSplit.length > 0) {
                            for (String syn : synSplit) {
                                // Only entries with a space that contain the lowercased search
                                // text are split on spaces. Every word other than the search text,
                                // compared ignoring case, is added. For example, entry "big large
                                // huge" for "big" adds "large" and "huge". Single-word entries add
                                // nothing.
                                if (!syn.trim().isEmpty() && syn.contains(" ") && syn.contains(wordToSearch.toLowerCase())) {
                                    String[] groupedSynonyms = syn.split(" ");
                                    if (groupedSynonyms.length > 1) {
                                        for (String syn2 : groupedSynonyms) {
                                            if (!syn2.trim().isEmpty() && !syn2.equalsIgnoreCase(wordToSearch)) {
                                                synonyms.add(syn2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                synonymsCursor.close();
            }
        } catch (Exception ignore) {
        }
        Logger.getInstance().logDebug("getSynonymsForWordV2[" + word + "-[" + dialectsList + "]-" +
                languageID + "]=" + synonyms);
        return synonyms;
    }

    /**
     * Union of getSynonymsForWordV2 over the words. The HashSet drops duplicates, and a null or
     * empty array gives an empty set.
     */
    public static HashSet<String> getSynonymsForWords(Context context, String[] words, ArrayList<String> dialectsList,
                                                       int languageID) {
        HashSet<String> synonyms = new HashSet<>();
        try {
            if (words != null && words.length > 0) {
                for (String word : words) {
                    synonyms.addAll(AppUtils.getSynonymsForWordV2(context, word, dialectsList, languageID));
                }
            }
        } catch (Exception ignore) {
        }
        return synonyms;
    }

    /**
     * Requires the foldableSupport resource to be 1 and API 30 or above, then asks the package
     * manager for the hinge angle sensor feature.
     */
    public static boolean hasHingeAngleSensor(Context context) {
        boolean fullyFeatured = false;
        if (context.getResources().getInteger(IntegerRes.foldableSupport) == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                fullyFeatured = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
            }
        }
        return fullyFeatured;
    }

    /**
     * Reads course_id from a JSON string such as the one buildRequestJson writes. It returns -1
     * when the key is absent, holds null or the text is not valid JSON.
     */
    public static int getCourseIdFromJson(String courseName) {
        JSONObject jObject;
        int courseId = -1;
        try {
            jObject = new JSONObject(courseName);
            if (!jObject.isNull("course_id")) {
                courseId = jObject.getInt("course_id");
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return courseId;
    }

    /**
     * Based on group value returns the icon value
     */
    public static int getResourceForIndex(int groupNo) {
        switch (groupNo) {
            case 2:
                return DrawableIds.groupIcon2;
            case 3:
                return DrawableIds.groupIcon3;
            case 4:
                return DrawableIds.groupIcon4;
            case 5:
                return DrawableIds.groupIcon5;
            case 6:
                return DrawableIds.groupIcon6;
            default:
                return DrawableIds.groupIconDefault;
        }
    }

    /**
     * Stores the three counts of getProgressCounts under the names words, phrases and courses.
     */
    public static void saveContentCounts(Context context) {
        int[] courseData = getProgressCounts(context);
        AppPreferences.setAvailableResource(context, "words", courseData[0]);
        AppPreferences.setAvailableResource(context, "phrases", courseData[1]);
        AppPreferences.setAvailableResource(context, "courses", courseData[2]);
    }

    /**
     * Shrinks the text size one pixel at a time until the words, laid out left to right, fit the
     * container's height, or until the size reaches 5.
     */
    public static int computeFittingTextSize(Context context, LinearLayout prContainer,
                                             FlowLayout fCompletedWordsLayout, ArrayList<String> words) {
        final int MIN_SIZE = 5;       // minimum size to set
        final int PADDING_RIGHT = Math.round(context.getResources().getDimensionPixelSize(DimenIds.flowItemPaddingHorizontal));
        final int PADDING_BOTTOM = Math.round(context.getResources().getDimensionPixelSize(DimenIds.flowItemPaddingVertical));

        boolean isTextOptimized = false;
        final int TEXT_SIZE = context.getResources().getDimensionPixelSize(DimenIds.flowTextSize);
        int fittedTextSize = 0;
        int fontSize = TEXT_SIZE;
        if (AppPreferences.getTextFontDimension(context) == 2)
            fontSize = (int) (1.2f * fontSize);
        // The container must already be laid out. Before layout its height is 0, so the loop
        // shrinks the size all the way to 5.
        int assignedH = prContainer.getHeight();
        int assignedW = prContainer.getWidth(); //determining container width
        int horizontalSpacing = fCompletedWordsLayout.getChildSpacing();

        float lineSpacing = fCompletedWordsLayout.getRowSpacing();

        while (!isTextOptimized) //iteration of text words one by one and checking width required by one word
        {
            // The first pass uses fontSize: the flowTextSize dimension, times 1.2 when the font
            // setting is 2.
            int textW = (fittedTextSize > 0) ? fittedTextSize : fontSize;
            Paint p = new Paint();
            Rect bounds = new Rect();
            int lines = 1;
            int currentW = 0;

            p.setTextSize(textW);
            for (String str : words) {
                p.getTextBounds(str, 0, str.length(), bounds);
                int requiredW = horizontalSpacing + PADDING_RIGHT + bounds.width() + PADDING_RIGHT + horizontalSpacing;
                currentW += requiredW; // a word that no longer fits starts a new line
                // A word that overflows starts a new line, where currentW restarts at that word's
                // own width.
                if (currentW >= assignedW) {
                    lines++;
                    currentW = requiredW;
                }
            }

            // Each line takes the text size plus twice the bottom padding and twice the row
            // spacing. For example, 3 lines at size 20 with padding 4 and spacing 2 need 3 × 32 =
            // 96 px.
            int requiredH = (int) (lines * (lineSpacing + PADDING_BOTTOM + textW + PADDING_BOTTOM + lineSpacing));

            // The size stops shrinking at 5 even if the text still does not fit.
            if (requiredH >= assignedH && textW > MIN_SIZE) {
                fittedTextSize = textW - 1;
            } else {
                isTextOptimized = true;
            }
        }
        return (fittedTextSize > 0) ? fittedTextSize : fontSize;
    }

    /**
     * The two values configured for a game-package SKU, read from remote config. An unknown SKU
     * gives {0, 0}.
     */
    public static int[] getCountsForPackage(Context context, String subscriptionId) {
        int[] packageSliceBasedOnGamePackage = new int[2];
        GamePackagesConfig config = new RemoteConfigReader().getGamePackagePrices(context);
        switch (subscriptionId) {
            case "com.fel.all.gamepackage": {
                packageSliceBasedOnGamePackage[0] = config.gamePackagePrices[0];
                packageSliceBasedOnGamePackage[1] = config.gamePackagePrices[1];
                break;
            }
            case "com.fel.all.gamepackage1": {
                //Package 1
                packageSliceBasedOnGamePackage[0] = config.gamePackage1Prices[0];
                packageSliceBasedOnGamePackage[1] = config.gamePackage1Prices[1];
                break;
            }
            case "com.fel.all.gamepackage2": {
                //Package 2
                packageSliceBasedOnGamePackage[0] = config.gamePackage2Prices[0];
                packageSliceBasedOnGamePackage[1] = config.gamePackage2Prices[1];
                break;
            }
            case "com.fel.all.gamepackage3": {
                //Package 3
                packageSliceBasedOnGamePackage[0] = config.gamePackage3Prices[0];
                packageSliceBasedOnGamePackage[1] = config.gamePackage3Prices[1];
                break;
            }
            case "com.fel.all.gamepackage4": {
                //Package 4
                packageSliceBasedOnGamePackage[0] = config.gamePackage4Prices[0];
                packageSliceBasedOnGamePackage[1] = config.gamePackage4Prices[1];
                break;
            }
        }
        return packageSliceBasedOnGamePackage;
    }

    /**
     * Case-insensitive check against the five game-package SKUs of getCountsForPackage. Note that
     * getCountsForPackage itself matches case-sensitively.
     */
    public static boolean isGamePackage(String name) {
        return (name.equalsIgnoreCase("com.fel.all.gamepackage") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage1") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage2") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage3") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage4")
        );
    }

    /**
     * densityDpi / 160 is the density scale, and the result is truncated. For example, 10 dp at
     * 480 dpi gives 30 px.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F);
    }

    /**
     * Maps '.', '#', '$', '[' and ']' to '-', '*', '~', '<' and '>'. For example, "a.b#c" gives
     * "a-b*c". getUserId uses this when no stored id exists.
     */
    public static String sanitizeUid(String uid) {
        try {
            uid = uid.trim();
            uid = uid.replaceAll("\\.", "-");
            uid = uid.replaceAll("#", "*");
            uid = uid.replaceAll("\\$", "~");
            uid = uid.replaceAll("\\[", "<");
            uid = uid.replaceAll("]", ">");
        } catch (Exception ex) {
            Logger.getInstance().logException(new Throwable("Transform UID exception for user: " + uid));
        }
        return uid;
    }

    /**
     * URL-safe alphabet ('-' and '_' instead of '+' and '/'), no line breaks and no '=' padding.
     * For example, 2 bytes give 3 characters.
     */
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Reads the moldovaEnabled boolean resource, or false without a context. isInEuropeanUnion and
     * isReviewModeAvailable depend on it.
     */
    public static boolean isMoldovaEnabled(Context ctx) {
        boolean enabled = false;
        if (ctx != null)
            enabled = ctx.getResources().getBoolean(BoolIds.moldovaEnabled);
        return enabled;
    }

    /**
     * True when the stored country code, uppercased, is one of the 27 listed codes, or MD when
     * isMoldovaEnabled. An empty code gives false.
     */
    public static boolean isInEuropeanUnion(Context context) {

        String countryCode = AppPreferences.getCountryCode(context);
        if (countryCode.isEmpty()) return false;

        ArrayList<String> priceInEurosArray = new ArrayList<>();
        priceInEurosArray.add("AT");
        priceInEurosArray.add("BE");
        priceInEurosArray.add("BG");
        priceInEurosArray.add("HR");
        priceInEurosArray.add("CY");
        priceInEurosArray.add("CZ");
        priceInEurosArray.add("DK");
        priceInEurosArray.add("EE");
        priceInEurosArray.add("FI");
        priceInEurosArray.add("FR");
        priceInEurosArray.add("DE");
        priceInEurosArray.add("GR");
        priceInEurosArray.add("HU");
        priceInEurosArray.add("IE");
        priceInEurosArray.add("IT");
        priceInEurosArray.add("LV");
        priceInEurosArray.add("LT");
        priceInEurosArray.add("LU");
        priceInEurosArray.add("MT");
        priceInEurosArray.add("NL");
        priceInEurosArray.add("PL");
        priceInEurosArray.add("PT");
        priceInEurosArray.add("RO");
        priceInEurosArray.add("SK");
        priceInEurosArray.add("SI");
        priceInEurosArray.add("ES");
        priceInEurosArray.add("SE");
        if (isMoldovaEnabled(context)) {
            priceInEurosArray.add("MD");
        }

        return priceInEurosArray.contains(countryCode.toUpperCase());
    }

    /**
     * True when the current user database is not the guest one and hasUserAccess reports access.
     */
    public static boolean needsConsentPrompt(Context context) {
        boolean showLanguagesDialog = !AppUtils.isLanguagesUserDb(context);
        boolean showCookiesDialog = AppPreferences.hasUserAccess(context);
        return showLanguagesDialog && showCookiesDialog;
    }

    /**
     * Converts dps to pixels and grows the view's hit rectangle by that much on all four sides.
     * The float is added to int fields, so the result is truncated. Returns null if anything
     * throws.
     */
    public static TouchDelegate createExpandedTouchDelegate(Context ctx, View v, int dps) {
        TouchDelegate touchDelegate = null;
        try {
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, ctx.getResources().getDisplayMetrics());
            Rect bounds = new Rect();
            v.getHitRect(bounds);
            bounds.left -= pixels;
            bounds.right += pixels;
            bounds.top -= pixels;
            bounds.bottom += pixels;
            touchDelegate = new TouchDelegate(bounds, v);
        } catch (Exception ex) {
        }
        return touchDelegate;
    }

    /**
     * On API 29 and above: dark when the user chose night mode, or chose follow-system or
     * auto-battery while the configuration is in night mode. Older versions always report light.
     */
    public static boolean isDarkModeActive(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int darkModeFlag = context.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            int userChoiceDark = AppPreferences.getAppearanceState(context);
            return userChoiceDark == AppCompatDelegate.MODE_NIGHT_YES ||
                    ((userChoiceDark == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                            || userChoiceDark == AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) &&
                            darkModeFlag == Configuration.UI_MODE_NIGHT_YES);
        }
        return false;
    }

    /**
     * Rounds half-up through the float's decimal string rather than its binary value. For example,
     * 2.345f at 2 places gives 2.35.
     */
    public static float roundFloat(float number, int places) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(number));
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * LanguageCodeAndroid of the language, or "en" when no row exists or the database is null.
     * getLocale and getCurrencySymbol consume the result.
     */
    public static String getLanguageCode(Context context, int languageId) {
        CoursesDatabase database = CoursesDatabase.getInstance(context);
        String languageCode = "en";
        if (database != null) {
            Cursor cursor = database.select("Select LanguageCodeAndroid from Languages where LanguageID = " + languageId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    languageCode = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return languageCode;
    }

    /**
     * Symbol of the ISO currency code in the native-language locale, so "USD" can give "$" or
     * "US$" depending on the language. An unknown code throws and returns the code itself, which
     * the price formatters then place after the number.
     */
    public static String getCurrencySymbol(Context context, String currencyCode) {
        try {
            return Currency.getInstance(currencyCode)
                    .getSymbol(new Locale(AppUtils.getLanguageCode(context,
                            AppUtils.getLanguageId(context))));
        } catch (Exception ex) {
            return currencyCode;
        }
    }

    /**
     * Single-string counterpart of the highlighting in buildHighlightedText. The position is taken
     * from matchedData when it contains the pattern, else from returnData, and the spans are set
     * on returnData.
     */
    public static SpannableString highlightMatch(String matchedPattern, int color, int bgColor,
                                                 String returnData, String matchedData) {
        SpannableString spannable = new SpannableString(returnData);

        if (matchedPattern != null && !matchedPattern.isEmpty()) {
            // Containment is case-sensitive, but the position search below ignores case.
            String str = (matchedData.contains(matchedPattern) || matchedData.equalsIgnoreCase(matchedPattern)) ?
                    matchedData : returnData;
            int firstIndexOfSpan = str.toLowerCase().indexOf(matchedPattern.toLowerCase());
            int lastIndexOfSpan = firstIndexOfSpan + matchedPattern.length();
            boolean usesBackgroundHighlightSpan = true;

            // a full match colours the whole text instead of highlighting a part of it
            if (str.equalsIgnoreCase(matchedPattern)) {
                firstIndexOfSpan = 0;
                lastIndexOfSpan = returnData.length();
                usesBackgroundHighlightSpan = false;
            }

            // avoid crash
            if (firstIndexOfSpan > -1 && firstIndexOfSpan <= lastIndexOfSpan) {
                if (usesBackgroundHighlightSpan) {
                    spannable.setSpan(new HighlightSpan(color, bgColor), firstIndexOfSpan, lastIndexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(bgColor), firstIndexOfSpan, lastIndexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                spannable.setSpan(new StyleSpan(Typeface.BOLD), firstIndexOfSpan, lastIndexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

    /*Requests the country code when none is stored yet*/
    public static void requestCountry(final Context activity) {
        // The request runs only when no country code is stored yet and getNetworkType is
        // nonzero.
        String country = AppPreferences.getCountryCode(activity);
        // The country endpoint's response goes to saveCountryFromResponse. No error listener is
        // given, so failures are dropped.
        if (country.isEmpty() && getNetworkType(activity) != 0) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, ServerUrl.of("https://getcountry.workers.example/"),
                    response -> saveCountryFromResponse(activity, response),
                    null
            );
            // Same retry policy as verifyEmailAddress: initial timeout value 0 and one retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
            Volley.newRequestQueue(activity).add(stringRequest);
        }
    }

    /**
     * Buckets a count: 100 to 999 give 100, below 5000 give 1000, below 10000 give 5000, and 10000
     * and above give 10000. For example, 99 gives 0 and 25000 gives 10000.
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
        // Returns 16 when the code is empty, matches no language, or its language lacks descriptor
        // 2 for app 4. The code is lowercased and its quotes are doubled before being compared
        // with both code columns.
        int response = 16;
        try {
            if (code != null && !code.isEmpty()) {
                String safeCode = code.toLowerCase().replace("'", "''");
                String request = "Select LanguageID from LanguageDescriptors where AppID = 4 and DescriptorID = 2 and LanguageID = (Select LanguageID from Languages where (lower(LanguageCodeIOS) = '" +
                        safeCode + "' OR lower(LanguageCodeAndroid) = '" + safeCode + "'))";

                Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(request);
                if (cursor != null) {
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

    /**
     * With a word id, returns "f_" plus the id. Without one, returns the first type-1 favorite of
     * the user and course, or null when none exists.
     */
    public static String getFavoriteId(Context context, String wordId) {
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int languageId = getOrCreateStoredValue(context);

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

    /**
     * True when the item's progress row for the language has isKnow 1. The query runs through
     * updateRows.
     */
    public static boolean isItemKnown(Context context, int languageId, int type, int id) {
        String request = "Select p_WP_ID from " + (type == 2 ? "progressWords" : "progressPhrases") + " where p_WP_ID = " + id + " and languageID = " + languageId + " and isKnow = " + 1;
        Cursor cursor = UserDataDatabase.getInstance(context).updateRows(request);
        if (cursor != null) {
            boolean isKnown = cursor.getCount() > 0;
            cursor.close();
            return isKnown;
        }
        return false;
    }

    /**
     * Stores state as the last app through AppPreferences.setLastApp.
     */
    public static void applyLearningState(Context context, int state) {
        AppPreferences.setLastApp(context, state);
    }

      /*рисуем прогрес*/

    public static void animateProgress(final ProgressBar progressBar, float progress) {
        // Animates from 0 to progress × 1000 over 500 ms. A progress of 0.5 ends at 500, half of a
        // bar whose max is 1000.
        ProgressAnimation fromZeroToOneAnim = new ProgressAnimation(progressBar, 0, progress * 1000);
        int time = 500;
        fromZeroToOneAnim.setDuration(time); // in milliseconds
        fromZeroToOneAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        progressBar.startAnimation(fromZeroToOneAnim);
    }

    /**
     * Level 2 needs stored access 1 or 3. Level 3 needs access 2 or more. Any other level gives
     * false.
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


    /**
     * Locale of the native language's Android code through getLocale.
     */
    public static Locale getCurrentLocale(Context context) {
        return getLocale(getLanguageCode(context, getLanguageId(context)));
    }

    /**
     * Title of languageId in the native language, or "en" when missing.
     */
    public static String getLanguageName(Context context, int languageId) {
        int learningLanguageId = getLanguageId(context);
        return queryLanguageTitle(context, languageId, learningLanguageId);
    }

    /**
     * Formats in the US locale and the default time zone, so month and day names are in English.
     */
    public static String formatDate(long date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(date));
    }

    /**
     * True when the id is in getSubscriptionIds.
     */
    public static boolean isInSupportedList(String lang) {
        boolean flag;
        flag = getSubscriptionIds().contains(lang);
        return flag;
    }

    /**
     * Sets the process default locale, calls AppearanceHelper.applyLanguage, then updates the
     * context's resource configuration and layout direction. The locale is built from the
     * lowercased code.
     */
    public static Configuration applyLocale(Context context, int languageId) {
        String language = getLanguageCode(context, languageId);

        Locale.setDefault(getLocale(language));
        AppearanceHelper.applyLanguage(context, languageId);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getLocale(language.toLowerCase());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return configuration;
    }

    /**
     * Fades out over duration, sets the HTML text when the fade-out ends, then fades back in over
     * duration.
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
     * Filters database exceptions before recording them. A null exception, a null message or an
     * empty message records nothing.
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

                // Messages about attaching, detaching, indexes or objects already existing or in
                // use are never recorded.
                boolean saveError = true;

                for(String item : list) {
                    if (error.contains(item)) {
                        saveError = false;
                        break;
                    }
                }

                // Missing tables or databases, a malformed image and open failures are also
                // dropped. Every other message is recorded.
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
     * Returns {title, message, button} for an offer screen. Lifetime uses fixed strings, shows the
     * trial days on the button and has a null message.
     */
    public static String[] getOfferStrings(Context context, ProductPurchase.OfferDetail offer, boolean isLifetime) {
        String[] result = new String[3];

        if (isLifetime) {
            result[0] = context.getResources().getString(StringIds.offer_special_title);
            result[1] = null;
            result[2] = context.getResources().getString(StringIds.offer_special_button, String.valueOf(offer.getTrialDays()));
        } else {
            // The variant, 1 or 2, is drawn once and saved, so the same user keeps seeing the same
            // texts.
            int variant = AppPreferences.getOfferVariant(context);
            if (variant == 0) {
                variant = new Random().nextInt(2) + 1;
                AppPreferences.setOfferVariant(context, variant);
            }

            // Resource names follow da_off_ti/me/bu_<n>_<variant>. n is 3 or 4 for the family SKU
            // with or without a trial, 5 for lifetime offers, and 1 or 2 for other trial or paid
            // offers. Trial buttons show "0 " plus the currency code.
            if (offer.getProductId().equalsIgnoreCase("com.fel.one.family")) {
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
     * Title of fromLanguage in toLanguage, or "en" when no row exists.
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
     * Converts days to ms and subtracts the local zone offset at that instant. For example, 1 day
     * in UTC+2 gives 86,400,000 - 7,200,000 = 79,200,000.
     */
    public static long daysToMillis(int days) {
        long result = TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
        TimeZone timeZone = TimeZone.getDefault();
        result = result - timeZone.getOffset(result);

        return result;
    }

    /**
     * True only when the context is an AuthOnboardingActivity that reports a signed-in user.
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
     * Animates from the view's current text color to newColor over 500 ms. newColor is a color
     * value.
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

    /**
     * Animates textColor from one color resource to another over 350 ms, then reverses. The
     * reverse is posted delay - 350 ms later, so delay counts from the start of the animation.
     */
    public static void flashTextColor(final Context context, final TextView tvTitle, int from, int to, long delay) {
        if (context != null && tvTitle != null) {
            int duration = 350;// ms to change color;
            final ObjectAnimator animation = ObjectAnimator.ofObject(tvTitle, "textColor", new ArgbEvaluator(), ContextCompat.getColor(context, from), ContextCompat.getColor(context, to));
            animation.setDuration(duration);
            animation.start();
            // A delay below 350 gives a negative wait, which postDelayed treats as immediate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.reverse();
                }
            }, delay - duration);
        }
    }

    /**
     * Moves pos to the nearest space within [start, end]. Ties go to the earlier space, pos
     * outside the range is clamped, and with no space in range pos is kept. For example, in "aa bb
     * cc" with pos 4 the spaces at 2 and 5 are 2 and 1 away, so 5 is returned. splitIntoParts uses
     * this to cut at word gaps.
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
     * Title of the language in the native language, or "Undefined" when missing, the context is
     * null or anything throws.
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
     * TrueTime.now throws until it has synced. In that case the device clock is used, so the value
     * can jump when the sync completes.
     */
    public static long getCurrentTime() {
        long time;

        try {
            time = TrueTime.now().getTime();
        } catch (Exception ex) {
            time = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        }

        return time;
    }


    /**
     * Checks the current course id against 35 and 3, while the two-argument form checks any id.
     */
    public static boolean isSpecialLanguage(Context context) {
        int courseId = getOrCreateStoredValue(context);
        return (courseId == 35 || courseId == 3);
    }

    /**
     * Enables setting 2 and sets settings 3 and 5 to 11 to the opposite of isLifetime. It then
     * applies the lifetime or default preset, sets reminders, sounds and hints the same way, and
     * finally marks the settings applied.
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

    /**
     * The drawable is wrapped and mutated before the tint is set, so other drawables sharing its
     * constant state keep their color. A null drawable does nothing.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            Drawable wrappedIcon = DrawableCompat.wrap(drawable);
            wrappedIcon = wrappedIcon.mutate();
            DrawableCompat.setTintList(wrappedIcon, ColorStateList.valueOf(color));
        }
    }

    /**
     * Formats templates that contain "1$s". If String.format throws, the text "1$s" is replaced
     * directly. Templates without it come back unchanged. For example, "Hi %1$s" with "Ann" gives
     * "Hi Ann".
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
     * Formats in the given locale and the default time zone. A bad pattern returns an empty
     * string.
     */
    public static String formatDateWithLocale(long time, Locale locale, String pattern) {
        try {
            DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
            Calendar calendar = getLocalCalendar();
            calendar.setTimeInMillis(time);
            Date date = calendar.getTime();
            return dateFormat.format(date);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Native language id as stored for the databases. Many lookups here use it as the target
     * language of titles and translations.
     */
    public static int getLanguageId(Context context) {
        return AppPreferences.getNativeLanguageCodeForDb(context);
    }

    /**
     * TopicID of the first group containing the item's presentation, or -1.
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
     * True when the course and native language are the same, or when either lists the other in the
     * Similar column. loadGameItems and isAllowedByStore hide some games in that case.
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
     * Course 35 shuffles the letters; other courses sort them ascending. The elements must be
     * Characters. The list is changed in place and then returned.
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
     * Like formatOneArg for two placeholders. Both "1$s" and "2$s" must be present, otherwise the
     * template comes back unchanged.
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
     * One {start, start + 24 h} pair per day from startDate to endDate, both included, as
     * yyyy-MM-dd in the local zone. Unparsable dates print the error and give an empty list.
     */
    public static List getDateRanges(String startDate, String endDate) {
        List dateRanges = new ArrayList();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);

            // Initialize calendar instances
            Calendar currentDay = getLocalCalendar();
            currentDay.setTime(start);
            Calendar lastDay = getLocalCalendar();
            lastDay.setTime(end);

            // Iterate through each day
            while (!currentDay.after(lastDay)) {
                // Each pair starts at the day's local midnight and ends exactly 24 hours later.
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
     * Steps a copy forward a day at a time, up to 7 days, and stops on the given weekday or on the
     * first day of a new month. The passed calendar is not changed.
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
     * {topic title, subtopic title} in the language. Both stay null when no row joins.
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
     * True with a subscription or lifetime for the course, or with the full subscription or full
     * lifetime.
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
     * Fills the stats row. A nonzero statsArray[2] switches every icon and text to its on state,
     * and statsArray[0] 2 changes the directions icon and the repeat text.
     */
    public static void bindStatsView(Context context, View view, int[] statsArray, int version) {
        if (view != null) {
            int correctAnswers = statsArray[0];
            int wordAnswers = statsArray[1];
            int pictureAnswers = statsArray[2];
            boolean isPictureAnswer = statsArray[2] != 0;

            Resources resources = context.getResources();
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

            // The premium row is hidden when the feature flag is on and the course lacks the app-1
            // descriptor. The icon views and this layout are used without null checks, so they
            // must exist in the view.
            LinearLayout lltPremium = (LinearLayout) view.findViewById(ResourceIds.premium_layout);
            lltPremium.setVisibility(AppUtils.isFlagEnabled(context) && !AppUtils.hasDescriptorForLanguage(context, AppUtils.getOrCreateStoredValue(context)) ? View.GONE : View.VISIBLE);

            // Nonzero statsArray[2] means the on state. Within it, statsArray[0] 2 swaps the
            // directions icon for the alternate.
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

    /**
     * A sixth of the list's measured width. On device type 0 in landscape, it is capped at half
     * the parent's height when two rows would not fit. For example, width 1200 gives 200, but a
     * parent height of 300 gives 150. A null context or list gives 0.
     */
    public static int getGridItemSize(Context context, RecyclerView recyclerView) {
        if (context != null && recyclerView != null) {
            int itemSize = recyclerView.getMeasuredWidth() / 6;

            if (context.getResources().getInteger(IntegerRes.deviceType) == 0) {
                if (getOrientation(context) == 2) {
                    try {
                        View recyclerViewParent = (View) recyclerView.getParent();
                        if (recyclerViewParent != null && recyclerViewParent.getMeasuredHeight() > 0 && itemSize * 2 > recyclerViewParent.getMeasuredHeight()) {
                            return recyclerViewParent.getMeasuredHeight() / 2;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return itemSize;
        }
        return 0;
    }

    /**
     * ParamID1 of the app's descriptor-1 row for the language, or 0 when none exists.
     * getProgressCounts takes the smaller of this and the audio level.
     */
    public static int getTranslationLevel(Context context, int applicationID, int langID) {
        int translationLevelAvailableForApplication = 0;

        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("Select ParamID1 from LanguageDescriptors where AppID = " + applicationID + " and DescriptorID = 1 and LanguageID = " + langID);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationLevelAvailableForApplication = cursor.getInt(0);
            }
            cursor.close();
        }

        Logger.getInstance().d("getTranslationLevelAvailableForApplication[" + applicationID + "-" + langID + "]=" + translationLevelAvailableForApplication);
        return translationLevelAvailableForApplication;
    }

    public static Spanned htmlToSpanned(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * One {month start, day after month end} pair per month from first to last, both included, as
     * yyyy-MM.
     */
    public static List getMonthRanges(String first, String last) {
        List output = new ArrayList();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        Calendar calendarFirst = getLocalCalendar();
        Calendar calendarLast = getLocalCalendar();

        calendarFirst.setTimeInMillis(getCurrentTime());
        calendarLast.setTimeInMillis(getCurrentTime());

        try {
            calendarFirst.setTime(format.parse(first));
            calendarLast.setTime(format.parse(last));
            calendarLast.add(Calendar.MONTH, 1);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The end calendar was moved one month past last, so the last month is included.
        while (calendarFirst.before(calendarLast)) {

            Date[] arr = new Date[2];
            arr[0] = new Date(calendarFirst.getTimeInMillis());
            MonthDisplayHelper monthDisplayHelper = new MonthDisplayHelper(calendarFirst.get(Calendar.YEAR), calendarFirst.get(Calendar.MONTH));
            int numDays = (monthDisplayHelper.getNumberOfDaysInMonth());

            Calendar calendarLastForMonth = (Calendar) calendarFirst.clone();
            calendarLastForMonth.set(Calendar.DAY_OF_MONTH, numDays);
            calendarLastForMonth.set(Calendar.HOUR_OF_DAY, 0);
            calendarLastForMonth.set(Calendar.MINUTE, 0);
            calendarLastForMonth.set(Calendar.SECOND, 0);

            // The end is the last day at 00:00 plus 24 hours, that is the first midnight after the
            // month.
            arr[1] = new Date(calendarLastForMonth.getTimeInMillis() + 24 * 60 * 60 * 1000);
            output.add(arr);
            calendarFirst.add(Calendar.MONTH, 1);
        }
        return output;
    }

    /**
     * -1 tells getStartOfDay to use getCurrentTime.
     */
    public static long getStartOfToday() {
        return getStartOfDay(-1);
    }

    /**
     * Free users get 1 for last app 3 and 0 otherwise. Other users get 0 for app 1, 2 for app 3
     * and 1 for any other value.
     */
    public static int getLayoutType(Context context) {
        int type = AppPreferences.getLastApp(context);
        if (isFreeUser(context)) {
            return type == 3 ? 1 : 0;
        } else {
            switch (type) {
                default:
                    return 1;
                case 1:
                    return 0;
                case 3:
                    return 2;
            }
        }
    }

    /**
     * getTopicTranslations in language 16 with subParentID as the topic and id as the subtopic.
     */
    public static String[] getFormattedDates(Context context, int pageType, int subParentID, int id) {
        return getTopicTranslations(context, pageType, subParentID, id, 16);
    }

    /**
     * Walks cld forward a day at a time until today's local midnight. Each day matching cld's
     * starting weekday starts a range that ends at getNextWeekday. cld is changed by the walk.
     */
    public static List<Date[]> getWeekRanges(Context context, final Calendar cld) {

        int startDay = (new RemoteConfigReader()).getStartWeekday(context);
        List<Date[]> ranges = new ArrayList<>();
        Calendar todayStart = getLocalCalendar();
        todayStart.setTimeInMillis(getCurrentTime());
        todayStart.setFirstDayOfWeek(startDay);
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        int targetDay = cld.get(Calendar.DAY_OF_WEEK);
        while (cld.getTimeInMillis() < todayStart.getTimeInMillis()) {
            boolean hasWeekStart = cld.get(Calendar.DAY_OF_WEEK) == targetDay;
            // A range can end at a month start in mid-week. That day then starts the next range,
            // and its weekday becomes the new start day.
            boolean isDoubledDay = !ranges.isEmpty() && cld.getTimeInMillis() == ranges.get(ranges.size() - 1)[1].getTime();
            if (hasWeekStart || isDoubledDay) {
                ranges.add(new Date[]{new Date(cld.getTimeInMillis()), new Date(getNextWeekday(cld, startDay))});
                if (isDoubledDay) {
                    targetDay = cld.get(Calendar.DAY_OF_WEEK);
                }
            }
            cld.add(Calendar.DATE, 1);
        }
        return ranges;
    }

    /**
     * True for app ids 10, 11, 28, 29, 35, 37 and 58. lowerCaseUnless leaves text unchanged for
     * them.
     */
    public static boolean isSpecialAppId(int appId) {
        boolean isSpecial = false;
        try {
            ArrayList<String> specialAppIDs = new ArrayList<>();
            specialAppIDs.add("11");
            specialAppIDs.add("58");
            specialAppIDs.add("10");
            specialAppIDs.add("29");
            specialAppIDs.add("28");
            specialAppIDs.add("35");
            specialAppIDs.add("37");
            isSpecial = specialAppIDs.contains(String.valueOf(appId));

        } catch (Exception e) {
            isSpecial = false;
        }
        return isSpecial;
    }

    /**
     * Shows the message in a dialog titled with the default message string, through sendEmail.
     */
    public static void showMessage(Context context, String message) {
        sendEmail(context, context.getResources().getString(StringIds.defaultMessage), message);
    }

    /**
     * A null text becomes "null", since StringBuilder appends it that way. A null prefix or suffix
     * adds nothing.
     */
    public static String concatNonNull(String prefix, String text, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix == null ? "" : prefix);
        sb.append(text);
        sb.append(suffix == null ? "" : suffix);
        return sb.toString();
    }

    /**
     * An empty list counts as containing every value.
     */
    public static boolean isEmptyOrContains(List list, int value) {
        if (list.isEmpty()) {
            return true;
        } else {
            return list.contains(value);
        }

    }

    /**
     * First distinct LevelID of the groups containing the item's presentation, or -1.
     */
    public static int getDistinctGroupLevel(Context context, int presentationType, int defaultID) {
        int output = -1;
        Database database = getDatabase(context, presentationType);
        Cursor cursor = database.query("Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (presentationType == 2 ? "WordID" : "PhraseID") + " = " + defaultID + "))");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                output = cursor.getInt(0);
            }
            cursor.close();
        }
        return output;
    }

    /**
     * groupID is matched against GroupRelations.PresentationID to find the group, and that group's
     * LevelID is returned, or -1.
     */
    public static int getGroupLevel(Context context, int applicationID, int groupID) {
        int output = -1;
        Database database = getDatabase(context, applicationID);
        Cursor cursor = database.query("Select LevelID from Groups where GroupID = (Select GroupID from GroupRelations where PresentationID = " + groupID + ")");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                output = cursor.getInt(0);
            }
            cursor.close();
        }
        return output;
    }

    /**
     * False only for 11, 35 and 37.
     */
    public static boolean isNotExcludedLanguage(int target) {
        return target != 11 && target != 35 && target != 37;
    }

    /**
     * Plan types 10 and 11 use the subscription title, and every other type the default title.
     */
    public static String getPlanName(Context context) {
        int plan = new CompletedCourses(context).getPlanType();
        switch (plan) {
            case 10:
            case 11:
                return context.getResources().getString(StringIds.planTitleSubscription);
            default:
                return context.getResources().getString(StringIds.planTitleDefault);
        }
    }

    /**
     * A null subject or message is replaced by the default message string. The result is shown in
     * a MessageDialog.
     */
    public static void sendEmail(Context context, String subj, String message) {
        if (subj == null)
            subj = context.getResources().getString(StringIds.defaultMessage);
        if (message == null)
            message = context.getResources().getString(StringIds.defaultMessage);
        new MessageDialog().showTitledMessage(context, subj, message);
    }

    /**
     * Opens the system notification settings for this package in a new task.
     */
    public static void openNotificationSettings(Context context) {
        context.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
    }

    /**
     * Splits the text into partsCount pieces of roughly equal length, moves each cut to the
     * nearest space, trims each part and pads with empty strings up to partsCount. Null or empty
     * text gives an empty list. For example, "aa bb cc" into 2 parts: length 8, block 4, the cut
     * at 4 moves to the space at 5, giving "aa bb" and "cc".
     */
    public static ArrayList splitIntoParts(String text, int partsCount) {
        if (text == null || text.isEmpty()) return new ArrayList();

        final int len = text.length();
        final int N = partsCount;

        ArrayList ret = new ArrayList(N);

        // The first rem parts get one extra character. For example, length 10 in 3 parts gives cut
        // targets of 4, 3 and 3 characters.
        int blk = len / N;
        int rem = len % N;

        int start = 0;  //  Starting index of a block
        for (int i = 1; i < N; ++i) {
            int end = start + blk + ((i <= rem) ? 1 : 0);  //  An ending index of a block
            if (end >= len) break;

            // The cut is moved to a space between start and len, so parts keep whole words where
            // possible.
            end = findWordBoundary(text, end, start, len);

            ret.add(text.substring(start, end).trim());
            start = end;
        }

        // A remaining tail becomes the last part. The padding loops below fill any missing parts
        // with empty strings.
        if (start < len) ret.add(text.substring(start).trim());
        else while (ret.size() < N) ret.add("");

        while (ret.size() < N) ret.add("");
        return ret;
    }

    /**
     * On API 33 and above, asks AlarmManager whether exact alarms are allowed. Earlier versions,
     * and any exception, give true.
     */
    public static boolean canScheduleExactAlarms(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                return alarmManager != null && alarmManager.canScheduleExactAlarms();
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    public static boolean isAvailableSku(String skuId) {
        return getPremiumProductIds().contains(skuId);
    }

    /**
     * Local day number since the epoch for getCurrentTime.
     */
    public static int getTodayDayNumber() {
        return daysSinceEpoch(getCurrentTime());
    }

    /**
     * 0 tells getStartOfDayUtc to use getCurrentTime.
     */
    public static long getCurrentDayStart() {
        return getStartOfDayUtc(0);
    }

    /**
     * Hex button color, with a lighter value in dark mode.
     */
    public static String getButtonColor(Context context) {
        if (context != null) {
            return isDarkModeActive(context) ? "#A0C8F4" : "#8BA8D0";
        } else {
            return "#8BA8D0";
        }
    }

    public static boolean isInPredefinedList(String sku) {
        return getSkuList().contains(sku);
    }

    /**
     * True for the two base one-course SKUs, ignoring case, and for the one-course plan SKUs,
     * matched exactly.
     */
    public static boolean isSubscriptionProduct(String sku) {
        return sku.equalsIgnoreCase("com.fel.one.subscription") ||
                sku.equalsIgnoreCase("com.fel.one.family") ||
                getOneSubscriptionIds().contains(sku);
    }

    /**
     * Games 209, 304 and 306 need level 2 or higher. Games 201, 301 and 22 pass at any level.
     * Every other game needs level 1 or higher.
     */
    public static boolean isRestrictedLevel(int currentLevel, int targetApp) {
        if (targetApp == 209 || targetApp == 304 || targetApp == 306) {
            return currentLevel >= 2;
        }
        return targetApp == 201 || targetApp == 301 || targetApp == 22 || currentLevel >= 1;
    }

    /**
     * Decides whether a game is shown on a page.
     */
    public static boolean isPresentationAvailable(Context context, int pageId, int filterType, int appId, UserSettings settings) {
        // Levels filter 1 hides every game that is not premium, before any page rules.
        if (settings.getLevelsFilter() == 1 && !isPremiumLevel(appId)) return false;
        switch (pageId) {
            case 9:
                if (settings.getVersionMode() == 1) {
                    switch (appId) {
                        case 201:
                        case 216:
                        case 301:
                        case 212:
                        case 213:
                        case 306:
                        case 307:
                        case 308:
                        case 309:
                        case 310:
                        case 311:
                            return false;
                        case 312:
                            return filterType == 4 || filterType == 5;
                        default:
                            return true;
                    }

                } else {
                    if (!isAllowedByStore(context, appId)) return false;
                    switch (appId) {
                        case 216:
                        case 312:
                            return filterType == 4 || filterType == 5;
                        case 201:
                        case 301:
                            return false;
                        default:
                            return true;
                    }
                }
            case 8:
            case 23:
                if (settings.getVersionMode() == 1) {
                    switch (appId) {
                        case 212:
                        case 213:
                        case 306:
                        case 307:
                        case 308:
                        case 309:
                        case 310:
                        case 311:
                            return false;
                        default:
                            return true;
                    }
                } else {
                    return isAllowedByStore(context, appId);
                }
            case 216:
            case 312:
                if (settings.getVersionMode() == 1) {
                    switch (appId) {
                        case 201:
                        case 209:
                        case 216:
                        case 301:
                        case 304:
                        case 212:
                        case 213:
                        case 306:
                        case 307:
                        case 308:
                        case 309:
                        case 310:
                        case 311:
                        case 312:
                            return false;
                        default:
                            return true;
                    }
                } else {
                    if (!isAllowedByStore(context, appId)) return false;
                    switch (appId) {
                        case 201:
                        case 209:
                        case 216:
                        case 301:
                        case 304:
                        case 306:
                        case 312:
                            return false;
                        default:
                            return true;
                    }
                }
            default:
                return true;
        }
    }

    /**
     * For similar languages, games 209, 304, 305, 306, 308 and 309 are hidden. Every game passes
     * for other languages.
     */
    public static boolean isAllowedByStore(Context context, int appId) {
        if (isSimilarLanguage(context)) {
            switch (appId) {
                case 209:
                case 308:
                case 309:
                case 304:
                case 305:
                case 306:
                    return false;
                default:
                    return true;
            }
        } else
            return true;
    }

    /**
     * The games shown when the "dm" setting or the levels filter restricts lists.
     */
    public static boolean isPremiumLevel(int appId) {
        switch (appId) {
            case 201:
            case 202:
            case 208:
            case 209:
            case 212:
            case 304:
            case 306:
            case 312:
            case 301:
            case 302:
            case 216:
            case 217:
            case 218:
            case 219:
            case 308:
            case 309:
            case 310:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when the course id is one of the eight listed ids.
     */
    public static boolean isSpecialLanguage2(Context context) {
        List<Integer> predefineValues = new ArrayList<Integer>(Arrays.asList(80, 16, 21, 24, 34, 53, 49, 48));
        return predefineValues.contains(getOrCreateStoredValue(context));
    }

    /**
     * Treats null, empty and the text "null" as no alphabet.
     */
    public static boolean hasChallengeAlphabet(Context context) {
        boolean output = false;

        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("Select ChallengeAlphabet from Languages where languageID = " + getOrCreateStoredValue(context));
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getString(0) != null && !cursor.getString(0).isEmpty() && !cursor.getString(0).equalsIgnoreCase("null")) {
                    output = true;
                }
            }
            cursor.close();
        }
        return output;
    }

    /**
     * Ready when the course has a challenge alphabet and ChallengeManager reports no time left.
     */
    public static boolean isChallengeReady(Context context) {
        return hasChallengeAlphabet(context) && (new ChallengeManager()).getRemainingMillis(context) == 0L;
    }

    /**
     * Like hasNoLevelProgress for app 3. An inactive course gives true, as does a course without
     * the phrase descriptor. Otherwise it is true only with a LevelsState row in state 2.
     */
    public static boolean hasCompletedLevels(Context context) {
        int langId = getOrCreateStoredValue(context);
        if (!SubscriptionManager.getInstance(context).isCurrentStatusActive(langId)) return true;

        Database userLanguagesDB = UserDataDatabase.getLanguagesInstance(context);
        if (hasDescriptorForApplication(context, 3, langId)) {
            Cursor cur = userLanguagesDB.query("Select * from LevelsState where AppID = 3 and LanguageID = " + langId + " and State = 2");
            if (cur != null) {
                boolean hasLevels = cur.getCount() > 0;
                cur.close();
                return hasLevels;
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Level title in the language from LevelTranslations, with the generic words or phrases title
     * when no row exists or the database is not ready. Other types give an empty string.
     */
    public static String getLevelTitle(Context context, int targetApp, int firstLangId, int id) {
        String level;
        Database db = null;
        switch (targetApp) {
            case 2:
                level = context.getString(StringIds.wordsLevelTitle);
                db = WordsDatabase.getInstance(context);
                break;
            case 3:
                level = context.getString(StringIds.phrasesLevelTitle);
                db = PhrasesDatabase.getInstance(context);
                break;
            default:
                level = "";
                break;
        }

        if (db != null) {
            Cursor cur = db.query("Select LanguageTranslation from LevelTranslations where LevelID = " + id + " and LanguageID = " + firstLangId);
            if (cur != null) {
                if (db.isReady()) {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        level = cur.getString(0);
                    }
                }
                cur.close();
            }
        }
        return level;
    }

    /**
     * Two lookups: first the translation id from Presentations, then its text in the attached
     * Words_ or Phrases_ table suffixed with getOrCreateStoredValue(context). Returns the literal string "null"
     * when nothing is found.
     */
    public static String getPresentationTranslation(Context context, int filterType, int id) {
        // Uses the course language for both the table and the LanguageID filter, where
        // getTranslation uses the native language.
        String result = "null";
        int actImg = getOrCreateStoredValue(context);
        String tableName = filterType == 2 ? "Words_" : "Phrases_";
        String translationTableName = filterType == 2 ? ".WordTranslations" : ".PhraseTranslations";
        tableName += actImg;

        String linkColumnName = "PhraseID";
        if (filterType == 2) {
            linkColumnName = "WordID";
        }

        int translationID = 0;

        Database database = filterType == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        database.attachDatabase(context, tableName);
        String presQuery = "Select Translation" + linkColumnName + " from Presentations where " + linkColumnName + " = " + id;
        Cursor cursor = database.query(presQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationID = cursor.getInt(0);
            }
            cursor.close();
        }

        //get description
        String descriptionQuery = "Select LanguageTranslation, Prefix, Suffix from " + tableName + translationTableName + " where " + linkColumnName + " = " + translationID + " and LanguageID = " + actImg;
        String plainQuery = "Select LanguageTranslation from " + tableName + translationTableName + " where " + linkColumnName + " = " + translationID + " and LanguageID = " + actImg;
        cursor = database.query(filterType == 2 ? descriptionQuery : plainQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (filterType == 2) {
                    // Word prefixes lose every '#' and suffixes are kept whole, while
                    // getTranslation trims one character from each.
                    String prefix = cursor.getString(1) != null && !cursor.getString(1).isEmpty() ? cursor.getString(1).replace("#", "") : null;
                    String suffix = cursor.getString(2) != null && !cursor.getString(2).isEmpty() ? cursor.getString(2) : null;

                    result = AppUtils.concatNonNull(prefix, cursor.getString(0), suffix);
                } else {
                    result = cursor.getString(0);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Transliteration of the item in the language, or null when missing or empty.
     */
    public static String getTransliteration(Context context, int languageId, int type, int id) {
        String translationTableName = type == 2 ? ".WordTranslations" : ".PhraseTranslations";
        String tableName = (type == 2 ? "Words_" : "Phrases_") + languageId;
        String query = "Select Transliteration from " + tableName + translationTableName + " where " + (type == 2 ? "WordID" : "PhraseID") + " = " + id + " and LanguageID = " + languageId;

        Database database = type == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);
        database.attachDatabase(context, tableName);
        Cursor cursor = database.query(query);
        String result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getString(0) != null && !cursor.getString(0).isEmpty()) {
                    result = cursor.getString(0);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Prefix, text and suffix of the entry, or an empty string for null.
     */
    public static String getFullName(PhraseEntry phraseEntry) {
        if (phraseEntry != null) {
            String prefix = phraseEntry.getPrefix();
            String suffix = phraseEntry.getSuffix();
            return AppUtils.concatNonNull(prefix, phraseEntry.getText(), suffix);
        }
        return "";
    }

    /**
     * "user" followed by six random lowercase letters, for example "userqkzfma".
     * saveUsernameToFirestore stores it as the public name.
     */
    public static String generateRandomUsername() {
        Random random = new Random();
        String charset = "abcdefghijklmnopqrstuvwxyz";
        int length = 6;

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(charset.length());
            sb.append(charset.charAt(index));
        }

        return "user" + sb.toString();
    }

    /**
     * True when the language's NoPhraseSpaces column is 1. buildHighlightedText then splits the
     * query on spaces.
     */
    public static boolean hasNoPhraseSpaces(Context context, int languageID) {
        boolean result = false;
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("Select NoPhraseSpaces from Languages where LanguageID = " + languageID);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getInt(0) == 1) {
                    result = true;
                }
            }
            cursor.close();
        }
        return result;
    }

    // Считаем суммарное число дней с начала времен (01.01.1970)
    public static int daysSinceEpoch(long time) {
        // The local zone offset is added before dividing, so the day number changes at local
        // midnight. For example, 23:30 UTC in UTC+1 already counts as the next day.
        long localTime = time + TimeZone.getDefault().getOffset(time);
        return (int) TimeUnit.DAYS.convert(localTime, TimeUnit.MILLISECONDS);
    }

    public static String wrapTextInTwoLines(String input) {
        if (input == null || input.isEmpty()) return "";

        // Split at the space nearest to the middle, or at the middle if there is none
        int mid = input.length() / 2;
        // Ties between the spaces before and after the middle go to the one before. Without
        // spaces, the text is cut at the midpoint. For example, "abcdef" gives "abc" and "def",
        // and "ab cd ef" cuts at the space at 5, giving "ab cd" and "ef".
        int spaceBefore = input.lastIndexOf(' ', mid);
        int spaceAfter = input.indexOf(' ', mid);

        int spaceIndex = mid;
        if (spaceBefore != -1 && (spaceAfter == -1 || mid - spaceBefore <= spaceAfter - mid)) spaceIndex = spaceBefore;
        else if (spaceAfter != -1) spaceIndex = spaceAfter;

        String part1 = input.substring(0, spaceIndex).trim();
        String part2 = input.substring(spaceIndex).trim();

        if (part1.endsWith(" "))
            part1 = part1.substring(0, part1.length() - 1);
        if (part2.startsWith(" "))
            part2 = part2.substring(1);

        return part1 + "\n" + part2;
    }

    public static String buildJsonPayload(Context context, String planID) {
        return buildRequestJson(context, planID, null, null);
    }

    /**
     * JSON with course_id, an optional base_plan and v 1, for example {"course_id":12,"v":1}.
     * course_id is 0 unless the plan is a known one-time, subscription or premium SKU, in which
     * case getResolvedValue supplies it. getCourseIdFromJson reads the value back.
     */
    public static String buildRequestJson(Context context, String planID, String planType, String offerToken) {
        int applicationId = 0;
        if (isInPredefinedList(planID) || isSubscriptionProduct(planID) || getPremiumProductIds().contains(planID)) {
            applicationId = getResolvedValue(context, true);
        }

        String productType = "";
        try {
            JSONObject json = new JSONObject();
            json.put("course_id", applicationId);

            if (planType != null)
                json.put("base_plan", planType);

            json.put("v", 1);
            productType = json.toString();
        } catch (JSONException e) {
        }

        return productType;
    }

    /**
     * Local midnight of the given time, or of now for -1.
     */
    public static long getStartOfDay(long timeInMs) {
        Calendar calendar = getLocalCalendar();

        if (timeInMs != -1) calendar.setTimeInMillis(timeInMs);
        else calendar.setTimeInMillis(getCurrentTime());

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Lowercases the text one char at a time, unless isSpecialAppId accepts the app id, in which
     * case the text comes back unchanged.
     */
    public static String lowerCaseUnless(String text, int appId) {
        if (isSpecialAppId(appId)) return text;
        ArrayList arrayList = new ArrayList();

        for (int i = 0; i < text.length(); i++) {
            arrayList.add(i, Character.toLowerCase(text.charAt(i)));
        }
        String lowered = "";

        for (Object value : arrayList) {
            lowered += (value).toString();
        }

        return lowered;
    }

    /**
     * Discount of the promo price against the current price, rounded to a multiple of 5. For
     * example, 30 against 50 is 60% of the price, which gives a discount of 40.
     */
    public static int calculateLifetimeDiscount(ProductPurchase currentProduct, ProductPurchase inPromoProduct) {
        int discount = 0;
        try {
            float currentProductPrice = currentProduct.getOneTimeOffer().getPriceAmountMicros() / 1000000.0f,
                    inPromoProductPrice = inPromoProduct.getOneTimeOffer().getPriceAmountMicros() / 1000000.0f;

            discount = 100 - (5 * Math.round(((inPromoProductPrice / currentProductPrice) * 100f) / 5));
            Logger.getInstance().d("calculateDiscountLifeTime[" + inPromoProduct.getOneTimeOffer().getPriceAmountMicros() + ":" + currentProduct.getOneTimeOffer().getPriceAmountMicros() + "]=" + discount);
        } catch (Exception ex) {
        }
        // A result of 0 or 100, and any failure before it, becomes 30.
        return discount == 0 || discount == 100 ? 30 : discount;
    }

    /**
     * Same calculation as calculateLifetimeDiscount on two offer details. A null detail skips the
     * calculation and falls back to 30.
     */
    public static int calculateSubsDiscount(Context context, ProductPurchase.OfferDetail currentProductDetail, ProductPurchase.OfferDetail targetProductDetail) {
        int discount = 0;
        if (currentProductDetail != null && targetProductDetail != null) {
            try {
                float currentProductPrice = currentProductDetail.getPriceAmountMicros() / 1000000.0f,
                        inPromoProductPrice = targetProductDetail.getPriceAmountMicros() / 1000000.0f;

                discount = 100 - (5 * Math.round(((inPromoProductPrice / currentProductPrice) * 100f) / 5));
            } catch (Exception ex) {
            }
            Logger.getInstance().d("calculateDiscountSubs[" + targetProductDetail.getPriceAmountMicros() + ":" + currentProductDetail.getPriceAmountMicros() + "]=" + discount);
        }

        return discount == 0 || discount == 100 ? 30 : discount;
    }

    /**
     * Opens a web share dialog for the app's store link through openUrl.
     */
    public static void shareOnFacebook(final Activity context) {
        String appId = "YOUR_FACEBOOK_APP_ID";
        String appUrl = "https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName();
        String sharerUrl = "https://www.facebook.com/dialog/share?app_id=" + appId + "&href=" + appUrl;

        openUrl(context, sharerUrl);
    }

    /**
     * Shows in-app notification 54 when the system reports notifications disabled for the app.
     */
    public static void checkNotificationsEnabled(Activity context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && !notificationManager.areNotificationsEnabled()) {
            (new InAppNotifications()).showNotification(context, 54);
        }
    }

    // Only true when a test class of the instrumentation suites is on the class path
    public static synchronized boolean isReviewModeAvailable(Context context) {
        // Each Class.forName miss throws and is caught, so every one of the three names is tried
        // in turn. The whole check runs only when isMoldovaEnabled is true.
        if (AppUtils.isMoldovaEnabled(context)) {
            try {
                Class.forName("com.norvotix.suite.OnboardingLevelsReview");
                return true;
            } catch (ClassNotFoundException e) {

            }

            try {
                Class.forName("com.norvotix.uitest.ReviewTest");
                return true;
            } catch (ClassNotFoundException e) {

            }

            try {
                Class.forName("com.norvotix.uitest.GameTest");
                return true;
            } catch (ClassNotFoundException e) {

            }
        }

        return false;
    }

    /**
     * Number of spaces plus one. For example, "a b c" gives 3.
     */
    public static int countWords(String phrase) {
        int count = 1;

        for (int i = 0; i < phrase.length(); i++) {
            if (phrase.charAt(i) == ' ') {
                count++;
            }
        }

        return count;
    }

    /**
     * Decides by the directionality of the first character of the default locale's display name.
     */
    public static boolean isLocaleRtl() {
        try {
            int directionality = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
            return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isRtlChar(char sign) {
        try {
            int directionality = Character.getDirectionality(sign);
            return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String getLoadingAnimationName(Context context) {
        return isDarkModeActive(context) ? "loading_data_general_dark.json" : "loading_data_general.json";
    }

    /**
     * True when exactly one of descriptor and the native language is 35 or 3.
     */
    public static boolean isAccessToggled(Context context, int descriptor) {
        int currentLanguage = AppUtils.getLanguageId(context);
        return (isSpecialLanguage(context, descriptor) && !isSpecialLanguage(context, currentLanguage)) || (!isSpecialLanguage(context, descriptor) && isSpecialLanguage(context, currentLanguage));
    }

    public static boolean isLanguagesUserDb(Context context) {
        return AppPreferences.getCurrentUserDb(context).equalsIgnoreCase("languages_user_data.db");
    }

    /**
     * Uploads big.png and normal.png from the files folder to profile/<userId>/ in storage. Each
     * upload runs once per user, tracked by upload flags 1 and 2. After the big image succeeds,
     * its download URL becomes the user's profile photo once, tracked by flag 3.
     */
    public static void uploadProfileImages(final Activity activity, boolean recache) {
        FirebaseUser user = ((AuthOnboardingActivity) activity).getSignedInUser();

        // The activity must be an AuthOnboardingActivity for this cast. Anonymous or signed-out
        // users upload nothing.
        if (user == null || user.isAnonymous()) {
            return;
        }

        final String userId = AppUtils.getUserId(activity, user);

        if (recache) {
            AppPreferences.resetProfileImagesUploaded(activity, userId);
        }

        final int dataState = AppUtils.getNetworkType(activity);
        if (dataState == 0) {
            return;
        }

        // Returns earlier when offline (network type 0). recache cleared the flags above, so every
        // step runs again.
        FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");

        if (!AppPreferences.isProfileImagesUploaded(activity, userId, 1)) {
            File bigImageFile = new File(activity.getFilesDir().getAbsolutePath() + "/big.png");

            if (bigImageFile.exists()) {
                Uri uri = Uri.fromFile(bigImageFile);

                final StorageReference bigImgRef = storage.getReference().child("profile/" + userId + "/" + uri.getLastPathSegment());
                UploadTask uploadTask = bigImgRef.putFile(uri);
                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        // Flags are written only while the activity is not finishing. An upload
                        // that completes after the screen closed therefore runs again on the next
                        // call.
                        if (!activity.isFinishing()) {
                            AppPreferences.setProfileImagesUploaded(activity, userId, 1, true);

                            if (!AppPreferences.isProfileImagesUploaded(activity, userId, 3)) {
                                bigImgRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                                .setPhotoUri(uri)
                                                .build();

                                        user.updateProfile(profileUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {

                                            @Override
                                            public void onSuccess(Void unused) {
                                                if (!activity.isFinishing()) {
                                                    AppPreferences.setProfileImagesUploaded(activity, userId, 3, true);
                                                }
                                            }

                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        // The normal image is checked independently of the big one, so either can upload without
        // the other.
        if (!AppPreferences.isProfileImagesUploaded(activity, userId, 2)) {
            File normalImageFile = new File(activity.getFilesDir().getAbsolutePath() + "/normal.png");
            if (normalImageFile.exists()) {
                Uri uri = Uri.fromFile(normalImageFile);

                StorageReference normalImgRef = storage.getReference().child("profile/" + userId + "/" + uri.getLastPathSegment());

                UploadTask uploadTask = normalImgRef.putFile(uri);
                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        if (!activity.isFinishing()) {
                            AppPreferences.setProfileImagesUploaded(activity, userId, 2, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Asset folder name for type 1, 2 or 3, and "/" for any other type.
     */
    public static String getFolderName(Integer type) {
        switch (type) {
            case 1:
                return "Alphabet/";
            case 2:
                return "Words/";
            case 3:
                return "Phrases/";
        }
        return "/";
    }

    /**
     * UTC midnight of the time, or of now for 0.
     */
    public static long getStartOfDayUtc(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (time != 0L) {
            calendar.setTimeInMillis(time);
        } else {
            calendar.setTimeInMillis(getCurrentTime());
        }
        calendar.getTimeInMillis();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    public static ArrayList getPremiumLifetimeIds() {
        ArrayList productIds = new ArrayList<>();
        productIds.add("com.fel.premium.lifetime");
        productIds.add("com.fel.premium.lifetime.30off");
        productIds.add("com.fel.premium.lifetime.50off");
        return productIds;
    }

    public static ArrayList getOneLifetimeIds() {
        ArrayList productIds = new ArrayList<>();
        productIds.add("com.fel.one.premium.lifetime");
        productIds.add("com.fel.one.premium.lifetime.10off");
        productIds.add("com.fel.one.premium.lifetime.20off");
        productIds.add("com.fel.one.premium.lifetime.30off");
        productIds.add("com.fel.one.premium.lifetime.40off");
        productIds.add("com.fel.one.premium.lifetime.50off");
        productIds.add("com.fel.one.premium.lifetime.60off");
        productIds.add("com.fel.one.premium.lifetime.70off");
        return productIds;
    }

    /**
     * Collects the distinct levels of the checked items of this type, given as {type, id} int
     * arrays, then reads each level's state in the default category to build a status. No checked
     * items gives status 0 with no list.
     */
    public static LevelResult getLevelsForReview(Context context, int descriptor, int languageId, ArrayList checkedItems) {
        if (checkedItems == null || checkedItems.size() == 0) {
            return new LevelResult(0, null);
        }

        ArrayList<Integer> levels = new ArrayList<>();
        ArrayList<Integer> selected = new ArrayList<>();

        // Items of the other type are skipped, so a mixed list can be passed once for words and
        // once for phrases.
        for (Object checkedItem : checkedItems) {
            int[] item = (int[]) checkedItem;
            if (item[0] == descriptor) {
                selected.add(item[1]);
            }
        }

        Database database = AppUtils.getDatabase(context, descriptor);
        String ids = "";
        for (int i = 0; i < selected.size(); i++) {
            // The ids become a comma list, for example [3, 8] gives "3,8".
            ids += (selected.size() > 1 && i < selected.size() - 1) ? (selected.get(i) + ",") : selected.get(i);
        }

        String sql = "Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (descriptor == 2 ? "WordID" : "PhraseID") + " in ( " + ids + ")))";
        Cursor cursorQuery = database.rawQuery(sql);
        if (cursorQuery != null) {
            if (cursorQuery.getCount() > 0) {
                cursorQuery.moveToFirst();
                while (!cursorQuery.isAfterLast()) {
                    levels.add(cursorQuery.getInt(0));
                    cursorQuery.moveToNext();
                }
            }
            cursorQuery.close();
        }

        // Without levels or a default category, status stays 0.
        int status = 0;
        if (levels.size() > 0) {
            LessonInfo category = AppUtils.getDefaultCategory(context, descriptor, languageId);

            if (category != null) {
                int groupId = category.getGroupId();

                GameProgress levelsProgress = new GameProgress(context);
                // The real activation state of the course is passed to getState, which
                // getLevelsWithForcedDefaultCategory replaces with true.
                boolean isUserActivated = SubscriptionManager.getInstance(context).isCurrentStatusActive(languageId);
                for (int level : levels) {
                    int progress = levelsProgress.getState(languageId, descriptor, groupId, level, isUserActivated);

                    // State 5 sets 1 unless 2 is already set, state 4 sets 2, and state 3 sets 3.
                    // For example, states [4, 5] give 2.
                    if (progress == 5 && status != 2) {
                        status = 1;
                    }

                    if (progress == 4) {
                        status = 2;
                    }

                    if (progress == 3) {
                        status = 3;
                    }
                }

                // Only status 1 carries the list of affected levels
                if (status == 1) {
                    ArrayList<Object> result = new ArrayList<>();
                    for (int level : levels) {
                        result.add(new ResourceDownloader.LevelItem(descriptor, level));
                    }

                    return new LevelResult(status, result);
                }
            }
        }

        return new LevelResult(status, null);
    }

    /**
     * Extracts the zip into its own folder, using the media password when it is encrypted. The zip
     * is deleted afterwards whether or not extraction worked. Returns true only when extraction
     * ran without throwing.
     */
    public static boolean unzipLevelFile(String pathToFile) {
        boolean removeSourceFile = false;
        try {
            ZipFile zipFile = new ZipFile(pathToFile);

            if (zipFile.getFile().exists() && zipFile.getFile().length() > 0) {
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(MediaFiles.zipPassword().toCharArray());
                }

                zipFile.extractAll(new File(pathToFile).getParent());
                removeSourceFile = true;
            }
        } catch (Exception ex) {
            Logger.getInstance().logError(ex);
        }

        // The delete runs even after a failed extraction, so a broken download has to be fetched
        // again.
        try {
            File levelFile = new File(pathToFile);
            if (levelFile.exists()) {
                levelFile.delete();
            }
        } catch (Exception error) {
            Throwable throwable = new Throwable("unzipLevelAssets:" + pathToFile + "=" + (error.getMessage() != null ? error.getMessage() : "NULL"));
            Logger.getInstance().logError(throwable);
        }

        return removeSourceFile;
    }

    /**
     * Same steps as getLevelsForReview, with every level state read as for an activated course.
     */
    public static LevelResult getLevelsWithForcedDefaultCategory(Context context, int descriptor, int languageId, ArrayList checkedItems) {
        if (checkedItems == null || checkedItems.size() == 0) {
            return new LevelResult(0, null);
        }

        ArrayList<Integer> levels = new ArrayList<>();
        ArrayList<Integer> selected = new ArrayList<>();

        for (Object checkedItem : checkedItems) {
            int[] item = (int[]) checkedItem;
            if (item[0] == descriptor) {
                selected.add(item[1]);
            }
        }

        Database database = AppUtils.getDatabase(context, descriptor);
        String ids = "";
        for (int i = 0; i < selected.size(); i++) {
            ids += (selected.size() > 1 && i < selected.size() - 1) ? (selected.get(i) + ",") : selected.get(i);
        }

        String sql = "Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (descriptor == 2 ? "WordID" : "PhraseID") + " in ( " + ids + ")))";
        Cursor cursorQuery = database.rawQuery(sql);
        if (cursorQuery != null) {
            if (cursorQuery.getCount() > 0) {
                cursorQuery.moveToFirst();
                while (!cursorQuery.isAfterLast()) {
                    levels.add(cursorQuery.getInt(0));
                    cursorQuery.moveToNext();
                }
            }
            cursorQuery.close();
        }

        int status = 0;
        if (levels.size() > 0) {
            LessonInfo category = AppUtils.getDefaultCategory(context, descriptor, languageId);

            if (category != null) {
                int groupId = category.getGroupId();

                GameProgress levelsProgress = new GameProgress(context);
                for (int level : levels) {
                    // true is passed for the activation state, so the result does not depend on
                    // the subscription.
                    int progress = levelsProgress.getState(languageId, descriptor, groupId, level, true);

                    if (progress == 5 && status != 2) {
                        status = 1;
                    }

                    if (progress == 4) {
                        status = 2;
                    }

                    if (progress == 3) {
                        status = 3;
                    }
                }

                if (status == 1) {
                    ArrayList<Object> result = new ArrayList<>();
                    for (int level : levels) {
                        result.add(new ResourceDownloader.LevelItem(descriptor, level));
                    }

                    return new LevelResult(status, result);
                }
            }
        }

        return new LevelResult(status, null);
    }

    /**
     * Status from descriptors 3 and 4 of the app for the language: both present give 5, one gives
     * its own id, 3 or 4, and none gives 0.
     */
    public static int getDescriptorStatus(Context context, int descriptor, int languageId) {
        int status = 0;

        CoursesDatabase database = CoursesDatabase.getInstance(context);
        Cursor cursor = database.query("Select DescriptorID from LanguageDescriptors where AppID = " + descriptor + " and DescriptorID in(3,4) and LanguageID = " + languageId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // With two rows the count decides, so the row order does not matter.
                status = cursor.getCount() == 2 ? 5 : cursor.getInt(0);
            }
            cursor.close();
        }

        return status;
    }

    /**
     * Active courses show GameProgress.getPrimaryText, and other courses show the default level
     * id.
     */
    public static String getDisplayValue(Context context, int descriptor) {
        int languageId = AppUtils.getOrCreateStoredValue(context);

        if (SubscriptionManager.getInstance(context).isCurrentStatusActive(languageId)) {
            return new GameProgress(context).getPrimaryText(descriptor);
        }

        return String.valueOf(getDefaultLevelId(context, descriptor));
    }

    /**
     * True when any stored purchase is a base subscription SKU or any known product id. A null
     * purchase set gives false.
     */
    public static boolean isSubscribed(Context context) {
        Set userPurchases = AppPreferences.getAllUserPurchases(context);
        if (userPurchases == null) {
            return false;
        }

        if (userPurchases.contains("com.fel.one.subscription") || userPurchases.contains("com.fel.all.subscription")) {
            return true;
        }

        for (Object productId : AppUtils.getAllProductIds()) {
            if (userPurchases.contains((String) productId)) {
                return true;
            }
        }

        for (Object productId : AppUtils.getOneSubscriptionIds()) {
            if (userPurchases.contains((String) productId)) {
                return true;
            }
        }

        for (Object productId : AppUtils.getAllSubscriptionIds()) {
            if (userPurchases.contains((String) productId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every language with descriptor 1 for app 4, titled in the native language and ordered by
     * ParamID1 and then title.
     */
    public static ArrayList<LanguageItem> getLanguages(Context context) {
        ArrayList<LanguageItem> languages = new ArrayList<>();

        CoursesDatabase database = CoursesDatabase.getInstance(context);
        String courses = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where " +
                "AppID = 4 and " +
                "DescriptorID = 1 and " +
                "LanguageID = LanguageTranslations.LanguageIDFrom and " +
                "LanguageTranslations.LanguageIDTo = " + AppUtils.getLanguageId(context) + " " +
                "order by ParamID1, LanguageTitle ASC";

        Cursor cursor = database.query(courses);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    languages.add(new LanguageItem(cursor.getInt(0), cursor.getString(1)));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return languages;
    }

    /**
     * With the language filter and remote config enabled, returns only the languages whose ids the
     * config lists for the native language, in config order. Listed ids with no language are
     * skipped. Otherwise the full list is returned.
     */
    public static ArrayList getFilteredLanguages(Context context) {
        ArrayList languages = getLanguages(context);
        if (isLanguageFilterEnabled(context)) {
            RemoteConfigReader configReader = new RemoteConfigReader();
            if (configReader.isEnabled(context)) {
                ArrayList filtered = new ArrayList<>();
                for (Object id : configReader.getLanguageIds(getLanguageId(context))) {
                    int languageId = (Integer) id;
                    for (Object item : languages) {
                        LanguageItem languageItem = (LanguageItem) item;
                        if (languageItem.getId().intValue() == languageId) {
                            filtered.add(languageItem);
                        }
                    }
                }
                return filtered;
            }
        }
        return languages;
    }

    /**
     * Same filtering as getFilteredLanguages over getLanguageItems with the given OS-language
     * choice.
     */
    public static ArrayList getFilteredCourseLanguages(Context context, boolean value) {
        ArrayList languages = getLanguageItems(context, value);
        if (isLanguageFilterEnabled(context)) {
            RemoteConfigReader configReader = new RemoteConfigReader();
            if (configReader.isEnabled(context)) {
                ArrayList filtered = new ArrayList<>();
                for (Object id : configReader.getLanguageIds(getLanguageId(context))) {
                    int languageId = (Integer) id;
                    for (Object item : languages) {
                        LanguageItem languageItem = (LanguageItem) item;
                        if (languageItem.getId().intValue() == languageId) {
                            filtered.add(languageItem);
                        }
                    }
                }
                return filtered;
            }
        }
        return languages;
    }

    /**
     * The default-selected Category row of the language becomes a LessonInfo of its group with its
     * level. Types other than 2 and 3 give null, and an exception gives group 1 with level 1.
     */
    public static LessonInfo getDefaultCategory(Context context, Integer descriptor, Integer languageId) {
        LessonInfo defaultCategory = null;

        try {
            String defaultCategoryQuery = "Select GroupID, LevelID from Category where LanguageID = " + languageId + " and DefaultSelected = 1";
            Database mDatabase = null;

            switch (descriptor) {
                case 2:
                    mDatabase = WordsDatabase.getInstance(context);
                    break;
                case 3:
                    mDatabase = PhrasesDatabase.getInstance(context);
                    break;
            }

            if (mDatabase != null) {
                Cursor cursor = mDatabase.rawQuery(defaultCategoryQuery);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // When several rows are default-selected, each one overwrites the last, so
                        // the last row read wins.
                        while (!cursor.isAfterLast()) {

                            defaultCategory = new LessonInfo(cursor.getInt(0));

                            defaultCategory.setLevel(new LessonInfo.LevelItem(cursor.getInt(1)));

                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                }

            }
        } catch (Exception ex) {
            defaultCategory = new LessonInfo(1);
            LessonInfo.LevelItem level = new LessonInfo.LevelItem(1);
            defaultCategory.setLevel(level);
        }

        return defaultCategory;
    }

    /**
     * First favorite of type 1 for the user and course, or null.
     */
    public static String getPrimaryFavoriteId(Context context) {
        for (Object item : getFavorites(context)) {
            FavoriteItem2 favorite = (FavoriteItem2) item;
            if (favorite.getType() == 1) {
                return favorite.getFavoriteId();
            }
        }
        return null;
    }

    /**
     * Every favorite of the current user database and course in orderID order, with "f_" added to
     * each id.
     */
    public static ArrayList getFavorites(Context context) {
        ArrayList favorites = new ArrayList<>();
        String userId = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .runQuery("Select * from favorites where uid = '" + userId.replace("'", "''") + "' and course = "
                + getOrCreateStoredValue(context) + " order by orderID");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    favorites.add(new FavoriteItem2(resolveFavoriteId(context, cursor.getString(cursor.getColumnIndex("fid"))),
                            cursor.getInt(cursor.getColumnIndex("type")),
                            cursor.getInt(cursor.getColumnIndex("orderID"))));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return favorites;
    }

    /**
     * Maps the first system locale's language code to an id, falling back to the default locale's
     * language. Unmatched codes give 16.
     */
    public static int getSystemLanguageId(Context context) {
        String language;
        try {
            language = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        } catch (Exception ex) {
            language = Locale.getDefault().getLanguage();
        }
        return getLanguageIdByCode(context, language);
    }

    public static String getSubtitle(Context context, int descriptor) {
        return new GameProgress(context).getGameLevel(descriptor);
    }

    /**
     * Allowed with an active subscription for the course, or while the usage count is below
     * PlanProbe's free limit.
     */
    public static boolean isAccessAllowed(Context context) {
        AppPreferences.getUsageCount(context);
        new PlanProbe().getFreeLimit(context);
        return SubscriptionManager.getInstance(context).isCurrentStatusActive(getOrCreateStoredValue(context))
                || AppPreferences.getUsageCount(context) < new PlanProbe().getFreeLimit(context);
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The subscription SKUs of both plan families and the one-course lifetime SKUs (isAvailableSku:
     * BillingManager.buildProductKey answers "one_lifetime" for them and the catalogue query keeps
     * them as the course's lifetime product).
     */
    public static ArrayList<String> getPremiumProductIds() {
        ArrayList<String> list = getAllSubscriptionSkus();
        list.addAll(getOneLifetimeIds());
        return list;
    }

    /**
     * The all-courses lifetime SKUs (isSkuKnown: "all_lifetime").
     */
    public static ArrayList<String> getLifetimeProductIds() {
        return getPremiumLifetimeIds();
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getInteger(IntegerRes.tabletFlag) != 0;
    }

    public static float pxToSp(int px) {
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDevBuild(Context context) {
        return isDebugMode(context);
    }

    /**
     * Returns the constant 20000, the same value at which isNewThresholdReached stops mapping
     * counts.
     */
    public static int getDestinationScore(Context context) {
        return 20000;
    }

    /**
     * Any exception from the manager is swallowed, as in updateFragmentByTag.
     */
    public static void removeFragment(FragmentActivity host, Fragment fragment) {
        // commitAllowingStateLoss lets the removal go ahead even after the host saved its state.
        try {
            if (host == null || fragment == null) return;
            host.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike sumItemSizes, a single frame's duration is counted here. A null drawable gives 0.
     */
    public static int getAnimationDuration(AnimationDrawable drawable) {
        int duration = 0;
        if (drawable != null) {
            for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
                duration += drawable.getDuration(i);
            }
        }
        return duration;
    }

    //region Members the callers use that no piece declared

    /**
     * Same list as isSpecialLanguage(Context), for a given language id: 35 and 3 are the
     * right-to-left languages.
     */
    public static boolean isSpecialLanguage(Context context, int languageId) {
        return languageId == 35 || languageId == 3;
    }

    /**
     * Row exists in the user's word progress for the language and item with some game played.
     */
    public static boolean hasGameProgress(Context context, int languageId, int itemId) {
        return readGamesPlayedStatus(context, 2, languageId, itemId) > 0;
    }

    /**
     * The game's own bit (getGameFlag) is set in gamesPlayedStatus of the item. Games 2xx are word
     * games and 3xx phrase games.
     */
    public static boolean hasItemGameProgress(Context context, int languageId, int gameId, int itemId) {
        // Games in the 300s read phrase progress and all others word progress. For example, game
        // 305 tests bit 16 of the phrase row, and game 212 bit 16 of the word row.
        int type = gameId / 100 == 3 ? 3 : 2;
        return (readGamesPlayedStatus(context, type, languageId, itemId) & getGameFlag(type, gameId)) != 0;
    }

    /**
     * Parameterized query on the readable user database. Returns 0 when no row exists or anything
     * throws.
     */
    private static int readGamesPlayedStatus(Context context, int type, int languageId, int itemId) {
        int status = 0;
        try {
            Cursor cursor = UserDataDatabase.getInstance(context).getReadableDatabase().rawQuery(
                    "Select gamesPlayedStatus from " + (type == 2 ? "progressWords" : "progressPhrases") + " where p_WP_ID = ? and languageID = ?",
                    new String[]{String.valueOf(itemId), String.valueOf(languageId)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return status;
    }

    /**
     * A text answer is worth one point per letter.
     */
    public static int getTextPoints(String text) {
        // Counts letters only. For example, "ab-1c" gives 3.
        int points = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetter(text.charAt(i))) {
                    points++;
                }
            }
        }
        return points;
    }

    /**
     * The configured language lists apply only with the feature flag on.
     */
    public static boolean isLanguageFilterEnabled(Context context) {
        return isFlagEnabled(context);
    }

    /**
     * Type 1 (the alphabet) is left out when the language has no alphabet app (descriptor of app
     * 1).
     */
    public static boolean isFirstTypeDisabled(Context context, int typeId) {
        return !hasDescriptorForApplication(context, 1, typeId);
    }

    /**
     * Stored fids carry no "f_" prefix (see stripFavoritePrefix); the item id gets it back.
     */
    public static String resolveFavoriteId(Context context, String fid) {
        return "f_" + fid;
    }

    /**
     * Wraps the text in big or small tags for a positive or negative font step; 0 keeps it.
     */
    public static String applyTextSetting(FragmentActivity activity, String text, int fontSize) {
        // Nests the tag once per step. For example, fontSize -2 gives
        // "<small><small>text</small></small>".
        if (text == null || fontSize == 0) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text);
        String tag = fontSize > 0 ? "big" : "small";
        for (int i = 0; i < Math.abs(fontSize); i++) {
            builder.insert(0, "<" + tag + ">").append("</" + tag + ">");
        }
        return builder.toString();
    }

    /**
     * Drops the files in the app's cache folder, which hold content titled in the old language.
     */
    public static void clearCachedData(Context context) {
        if (context == null) return;
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Children are deleted first, since File.delete cannot remove a folder that still has content.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * After a course reset: the flower counter and the loaded dashboard tabs start over.
     */
    public static void clearLanguageData(Context context) {
        AppPreferences.resetFlowersTemp(context);
        AppPreferences.resetDashTabApps(context);
    }

    /**
     * On logout the guest database and no user id are current again, and the cached account data
     * is dropped.
     */
    public static void clearUserData(AuthOnboardingActivity activity) {
        AppPreferences.setCurrentUserDb(activity, "languages_user_data");
        AppPreferences.setCurrentUserId(activity, null);
        AppPreferences.setUserMail(activity, "");
        AppPreferences.setUserNickName(activity, "");
        AppPreferences.setUserNormalName(activity, "");
        AppPreferences.resetDashTabApps(activity);
    }

    /**
     * 1 when a user has signed in with an account (user access), 0 for a guest.
     */
    public static int getAccountState(Context context) {
        return AppPreferences.hasUserAccess(context) ? 1 : 0;
    }

    /**
     * The course's title in the given language, or the default title when it has none.
     */
    public static String getCourseName(Context context, int courseId, int languageId) {
        // Parameterized lookup of the course title in the language. When it finds nothing,
        // getLanguageTitleOrDefault is tried, which gives "Undefined" when that also finds
        // nothing.
        String title = null;
        try {
            Cursor cursor = CoursesDatabase.getInstance(context).getReadableDatabase().rawQuery(
                    "Select LanguageTitle from LanguageTranslations where LanguageIDFrom = ? and LanguageIDTo = ?",
                    new String[]{String.valueOf(courseId), String.valueOf(languageId)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return title != null ? title : getLanguageTitleOrDefault(context, courseId);
    }

    public static String getErrorMessage(Context context, int code) {
        return "Error " + code;
    }

    /** The native translation of a game word, the counterpart of getWordTranslationText. */
    public static String getWordText(PhraseEntry word) {
        return word.getTranslation();
    }

    /** The word in the language learned, the counterpart of getWordDetailById. */
    public static String getWordDetail(PhraseEntry word) {
        return word.getText();
    }

    /**
     * The word in the language learned, the counterpart of getWordDetail for a distractor.
     */
    public static String getWordDetailById(Context context, int languageId, int wordId) {
        return getTranslationForItem(context, 2, getOrCreateStoredValue(context), wordId);
    }

    /**
     * The review items of the app as the entries the question loader takes (buildIdEntries).
     */
    public static ArrayList getWordIds(int appId, String[] itemIds) {
        return itemIds != null ? buildIdEntries(appId, itemIds) : new ArrayList();
    }

    /**
     * Appearance state as stored (1 light, 2 dark), -1 following the system.
     */
    public static int getThemeMode(Context context) {
        return AppPreferences.getAppearanceState(context);
    }

    public static String getTranscriptionTitle(Context context) {
        return context.getResources().getString(StringIds.reverseTranscriptionTitle);
    }

    /**
     * The language screen is skipped: the onboarding goes on from the screen after it.
     */
    public static void skipLanguageScreen(FragmentActivity activity) {
        AppPreferences.setOnboardingShowLanguageShort(activity, true);
    }

    public static void handleStartFlag(FragmentActivity activity) {
        AppPreferences.setOnboardingShowLanguageShort(activity, true);
    }

    /**
     * A new interface language: the content groups are rebuilt for it.
     */
    public static void handleLanguageChange(Context context) {
        initDynamicContent(context);
    }

    /**
     * Free option: the user may still use free items (see isAccessAllowed) without a plan.
     */
    public static boolean hasFreeOption(FragmentActivity activity) {
        return !hasPremiumAccess(activity) && AppPreferences.getUsageCount(activity) < new PlanProbe().getFreeLimit(activity);
    }

    public static boolean isAutoPlayAvailable(Context context) {
        // True when the course has a positive audio level for words.
        return getAudioLevelAvailableForApplication(context, 2, getOrCreateStoredValue(context)) > 0;
    }

    /**
     * Auto play is a premium option: locked while access is not allowed.
     */
    public static boolean isAutoPlayLocked(Context context) {
        return !isAccessAllowed(context);
    }

    public static boolean isRulesGameDisabled(Context context) {
        return !isDescriptor5Present(context);
    }

    /**
     * Apps 2 and 3 need the language's content database (descriptor of that app).
     */
    public static boolean isContentAvailable(Context context, int appId, int languageId) {
        return hasDescriptorForApplication(context, appId, languageId);
    }

    /**
     * The alphabet resources must be downloaded while the language has no media stored.
     */
    public static boolean isDownloadRequired(Context context, int languageId) {
        return !hasMediaForLanguage(context, languageId);
    }

    /**
     * Review options are offered only while online.
     */
    public static int getOptionsAvailability(FragmentActivity activity) {
        // Returns the raw network type from 0 to 4. Only 0 means no connection.
        return getNetworkType(activity);
    }

    /**
     * Any real course id (above 0) is a full course; 0 is the placeholder of no course.
     */
    public static boolean isFullCourse(int courseId) {
        return courseId > 0;
    }

    public static boolean isOneCourseApp(Context context) {
        return new CompletedCourses(context).getCount() <= 1;
    }

    public static boolean isOfferUsed(Context context) {
        return AppPreferences.getHotOffer(context) != 0;
    }

    public static boolean isPromptThreeAvailable(Context context) {
        return AppPreferences.getAppSessionCount(context) >= 3;
    }

    public static boolean isPromptFourAvailable(Context context) {
        return AppPreferences.getAppSessionCount(context) >= 4;
    }

    public static boolean isPurchased(Context context, String productId) {
        Set purchases = AppPreferences.getAllUserPurchases(context);
        return purchases != null && purchases.contains(productId);
    }

    /**
     * True when the stored offer text for the product carries the tag (e.g. "freetrial").
     */
    public static boolean hasOfferTag(Context context, String productId, String tag) {
        String offer = AppPreferences.getDeepLinkProductId(context);
        return productId.equals(offer) && AppPreferences.getDeepLinkSku(context) != null
                && AppPreferences.getDeepLinkSku(context).contains(tag);
    }

    /**
     * "m12d30" selects the trial variant: 12 months with a 30-day trial while a trial is still
     * possible.
     */
    public static String getTrialVariant(Context context) {
        return AppPreferences.isShowPushNotificationAboutTrial(context) ? "m12d30" : "m12";
    }

    public static String getPaywallSource() {
        return "onboarding";
    }

    public static void logPaywallShown(Context context, String productId, String source, Object price, int discount) {
        Bundle params = new Bundle();
        params.putString("product_id", productId);
        params.putString("source", source);
        params.putString("price", String.valueOf(price));
        params.putInt("discount", discount);
        FirebaseAnalytics.getInstance(context).logEvent("paywall_shown", params);
    }

    public static void logPlanView(Context context, String productId, String date, String offerId, int discount) {
        Bundle params = new Bundle();
        params.putString("product_id", productId);
        params.putString("date", date);
        params.putString("offer_id", offerId);
        params.putInt("discount", discount);
        FirebaseAnalytics.getInstance(context).logEvent("plan_view", params);
    }

    /**
     * A sixth of the list's width, as the grid of letters uses.
     */
    public static int measureWidth(FragmentActivity activity, RecyclerView recyclerView) {
        return getGridItemSize(activity, recyclerView);
    }

    public static void prepareBackgroundView(View view) {
        if (view != null) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(300).start();
        }
    }

    /**
     * Leaving the paywall with Back: the onboarding is over.
     */
    public static void prepareFinish(FragmentActivity activity) {
        AppPreferences.setFirstApplicationStartUpOff(activity);
    }

    /**
     * Theme 1 is the light chip style and 2 the dark one; anything else follows the night mode.
     */
    public static int resolveColorTheme(int colorTheme) {
        // 1 and 2 are kept as given, and every other value maps to 1.
        return colorTheme == 1 || colorTheme == 2 ? colorTheme : 1;
    }

    public static boolean hasSelectedCourse(FragmentActivity activity) {
        return AppPreferences.getCurrentCourseCode(activity) != -1;
    }

    /**
     * Keeps the course chosen in the list as the current course.
     */
    public static void saveCourseSelection(FragmentActivity activity) {
        // Writes back the value getOrCreateStoredValue returns, which computes and stores a course
        // first if none is set.
        AppPreferences.setCurrentCourseCode(activity, getOrCreateStoredValue(activity));
    }

    /**
     * A new course is chosen: the current course is computed again on the next read.
     */
    public static void resetCourseFlags(FragmentActivity activity) {
        AppPreferences.setCurrentCourseCode(activity, -1);
        AppPreferences.resetDashTabApps(activity);
    }

    /**
     * The placement test result as the level reached; the trial path saves it as ready.
     */
    public static void savePlacementResult(FragmentActivity activity, int resultCount, boolean fromTrial) {
        AppPreferences.setOnboardingLanguageLevelValue(activity, resultCount);
        if (fromTrial) {
            AppPreferences.setPlacementLevelReady(activity, resultCount);
        }
    }

    /**
     * The day the trial started; 0 clears it once the trial path is finished.
     */
    public static void setPurchaseTime(Context context, long time) {
        AppPreferences.setRevertTrialStartDay(context, time);
    }

    /**
     * Screen 4 (the paywall) keeps the portrait orientation with the primary bar colors.
     */
    public static void setScreenMode(FragmentActivity activity, int mode) {
        if (activity == null) return;
        setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applyActivityColors(activity, ColorIds.primary, ColorIds.primary);
    }

    public static void setPageIndex(FragmentActivity activity, int index) {
        AppPreferences.setLastVisitedOnboarding(activity, index);
    }

    /**
     * A reviewed word is marked known (or not) in the user's progress for the course.
     */
    public static void saveWordState(Context context, int courseId, int type, int wordId, boolean known) {
        // Updates an existing progress row only. Unlike updateProgress, no row is inserted when
        // none exists.
        try {
            UserDataDatabase.getInstance(context).getWritableDatabase().execSQL(
                    "Update " + (type == 2 ? "progressWords" : "progressPhrases") + " set isKnow = ?, changed = 1 where p_WP_ID = ? and languageID = ?",
                    new Object[]{known ? 1 : 0, wordId, courseId});
        } catch (Exception ignored) {
        }
    }

    public static void setLoading(Context context, boolean loading) {
        AppPreferences.setOnboardingTestDataDownloading(context, loading ? 1 : 0);
    }

    /**
     * After logout the guest database is current again.
     */
    public static void setLoggedOut(Context context, boolean loggedOut) {
        if (loggedOut) {
            AppPreferences.setCurrentUserDb(context, "languages_user_data");
            AppPreferences.setCurrentUserId(context, null);
        }
    }

    /**
     * Colors the link part of the text (after the last space) with the accent color of the
     * type.
     */
    public static void styleLinkText(FragmentActivity activity, TextView textView, int type) {
        if (activity == null || textView == null) return;
        String text = textView.getText().toString();
        SpannableString span = new SpannableString(text);
        // The color span covers the whole text, from 0 to its length, and the underline flag
        // applies to all of it.
        span.setSpan(new ForegroundColorSpan(Color.parseColor(getHighlightColor(activity, 1))), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setText(span);
    }

    /**
     * Hides the keyboard of the given input field, focused or not.
     */
    public static void hideKeyboard(Activity act, View view) {
        if (act == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Without a connection the server time (getCurrentTime) can't be had, so the device clock is
     * used.
     */
    public static boolean useLocalTime(Context context) {
        // Only network type 0 counts as offline. A null context reads as type 2 and gives false.
        return getNetworkType(context) == 0;
    }

    /**
     * The text the learner writes in the listen-and-write game: the learned-language text.
     */
    public static String getItemText(app.model.PhraseEntry item) {
        return item.getText() != null ? item.getText() : "";
    }

    /**
     * The buy button shows the plan's price as the store formats it.
     */
    public static String getBuyButtonText(Context context, ProductPurchase.OfferDetail product) {
        return product.getFormattedPrice();
    }

    //endregion

    /**
     * The parts a rule word is spoken in: {the word, the form (its rule's letters)}, from the
     * alphabet database; null when the word is unknown.
     */
    public static String[] getSoundParts(Context context, int wordId) {
        // Joins the word's parameters with its media row and that row's parent, and returns the
        // parent's InfoS1. Returns null until the alphabet database is ready or when the word is
        // unknown.
        AlphabetDatabase database = AlphabetDatabase.getInstance(context);
        if (!database.isReady()) return null;
        String[] parts = null;
        Cursor cursor = database.database.rawQuery("Select w.Word, r.InfoS1 from WordParameters as w Join Media as m on m.MediaID = w.WordID Join Media as r on r.MediaID = m.ParentMediaID where w.WordID = ?", new String[]{String.valueOf(wordId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parts = new String[]{cursor.getString(0), cursor.getString(1)};
            }
            cursor.close();
        }
        return parts;
    }
}
