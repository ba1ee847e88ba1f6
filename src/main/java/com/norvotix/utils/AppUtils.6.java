package com.norvotix.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nex3z.flowlayout.FlowLayout;

import h2.v0_2;
import h2.w1_2;
import hc.GamePackagesConfig;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.media.PlanProbe;
import app.media.RemoteConfigReader;
import app.search.HighlightSpan;
import org.json.JSONException;
import org.json.JSONObject;
import app.res2.BoolIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.billing.CompletedCourses;
import app.billing.ProgressCalculator;
import ui.Logger;
import app.storage.CoursesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

public abstract class AppUtils {

    public static boolean shouldShowWeeklyPrompt(Context ctx, int currLevel, boolean ignore20K) {
        // Needs a positive level, no ignore flag, and progress that has reached the current level.
        if (currLevel > 0 && !ignore20K) {
            int flowersLevels = new ProgressCalculator().getProgress(ctx)[0];
            int last20KLevelsUnlocked = getCurrentLevel(ctx);
            if (flowersLevels >= last20KLevelsUnlocked) {
                long now = getCurrentTime();
                long timePassed = now - AppPrefs.getVal20kTime(ctx);
                // Saving the time only when true is returned restarts the week, so further calls
                // within 7 days return false.
                if (timePassed > 604_800_000L) { // 1000 a second * 60 * 60 * 24 * 7 == 7 Days == 1 week
                    AppPrefs.setVal20kTime(ctx, now);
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
            // Counts below 500 or at 20000 and above map to 0 and are never stored. Any change of
            // band is reported, including a move down, such as from 5000 to 1000. A count of 750
            // with 500 already stored returns false.
            if (threshold != 0 && AppPrefs.getLastThreshold(context) != threshold) {
                AppPrefs.setLastThreshold(context, threshold);
                return true;
            }
        }
        return false;
    }

    public static void animateTextColor(TextView tv, int fromColor, int toColor) {
        // ArgbEvaluator blends each colour channel separately; the colour change runs for 250 ms.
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
        try {
            for (int splitPerLine = 2; splitPerLine < 10; splitPerLine++) {
                ArrayList<String> s = splitIntoParts(txt, splitPerLine); // 2 to break into 2 lines, and so on.
                // "Longest" is by character count, not by measured width; ties keep the earlier
                // part.
                String largestInTxt = "";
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
                // A failed split stops the search and falls back to 2, the same as no match.
                break;
            }
        }

        return 2;
    }

    public static void setConsentMode(Activity activity) {
        if (activity != null) {
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);

            // Each consent setting that is not set is sent as DENIED; settings 1 to 4 map to the
            // four consent types in order.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> maxAdConsent =
                    new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                    AppPrefs.isConsentSettings(activity, 1) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                    AppPrefs.isConsentSettings(activity, 2) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                    AppPrefs.isConsentSettings(activity, 3) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            maxAdConsent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                    AppPrefs.isConsentSettings(activity, 4) ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
            FirebaseAnalytics.getInstance(activity).setConsent(maxAdConsent);
        }
    }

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

    public static void animateBackgroundTransition(Context context, View view, int fromColor, int toColor, int duration, int pauseTime) {
        final Drawable[] mDrawable = new Drawable[2];
        // Despite their names, fromColor and toColor are drawable resource ids.
        mDrawable[0] = ContextCompat.getDrawable(context, fromColor);
        mDrawable[1] = ContextCompat.getDrawable(context, toColor);
        final TransitionDrawable tDrawablel = new TransitionDrawable(mDrawable);
        view.setBackground(tDrawablel);
        tDrawablel.startTransition(duration);
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread. With duration 300 and pause 500, the reverse fade starts
        // at 800 ms and ends at 1100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tDrawablel.reverseTransition(duration);
            }
        }, duration + pauseTime);
    }

    public static int getOrCreateStoredValue(Context context) {
        int courseCode = AppPrefs.getCurrentCourseCode(context);
        // -1 marks an unset value. If getCourseCode also returns -1, the value is recomputed on
        // every call.
        if (courseCode == -1) {
            courseCode = new CompletedCourses(context).getCourseCode();
            AppPrefs.setCurrentCourseCode(context, courseCode);
        }
        return courseCode;
    }

    public static int getEffectiveValue(Context context) {
        int storedValue = getOrCreateStoredValue(context);
        // The resolved value is used only when both checks pass; otherwise the stored value is
        // returned unchanged.
        if (AppUtils.isFlagEnabled(context) && new PlanProbe().isActive(context)) {
            return new PlanProbe().resolve(storedValue);
        }
        return storedValue;
    }

    public static int getResolvedValue(Context context, boolean isFreePartialClicked) {
        return isFreePartialClicked ? getEffectiveValue(context) : getOrCreateStoredValue(context);
    }

    public static void crossfadeBackground(Context context, View view, int fromColor, int toColor, int duration) {
        // With no pause, the reverse starts as soon as the forward fade ends, so the view finishes
        // back on fromColor.
        animateBackgroundTransition(context, view, fromColor, toColor, duration, 0);
    }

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
                    // Starting at 0 jumps straight to the second layer (toColor), so
                    // reverseTransition then fades from toColor to pulseColor. The view ends
                    // showing pulseColor.
                    pulse.startTransition(0);
                    pulse.reverseTransition(duration);
                }
            }, duration);
        }
    }

    public static ArrayList<String> getAllSubscriptionIds() {
        // A new list is built on every call, so callers may change it freely.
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

    public static ArrayList<String> getOneSubscriptionIds() {
        ArrayList<String> oneSubscriptionIds = new ArrayList<>();
        oneSubscriptionIds.add("com.fel.one.subscription.12month");
        oneSubscriptionIds.add("com.fel.one.subscription.12month.notrial");
        oneSubscriptionIds.add("com.fel.one.subscription.6month");
        oneSubscriptionIds.add("com.fel.one.subscription.1month");
        return oneSubscriptionIds;
    }

    public static boolean isDisplayName(String name) {
        // Rejects null, all-digit names and anything containing '.' or '@'. An empty string
        // passes.
        return name != null && !name.matches("\\d+") && !name.contains(".") && !name.contains("@");
    }

    public static void applySystemInsetsPadding(View view) {
        if (view != null) {
            v0_2.u0(view, (insetsView, insets) -> {
                x1.d_2 bars = insets.f(w1_2.l_2.f() | w1_2.l_2.a());
                // Padding is set outright from the bars, so padding set in the layout is replaced
                // rather than added to.
                insetsView.setPadding(bars.a, bars.b, bars.c, bars.d);
                return w1_2.b;
            });
        }
    }

    /**
     * For example, unitId 15 with type 2 gives the name "circle_words_15_30"; any other type uses
     * the phrase name.
     */
    public static int getCircleValue(Context context, int type, int unitId) {
        return type == 2 ?
                getDrawableIdOrDefault(context, "circle_words_" + unitId + "_30") :
                getDrawableIdOrDefault(context, "circle_phr_" + unitId + "_30");
    }

    //fetch subTopic Id on the basis of data received from unit
    public static int getSubtopicId(Context context, int type, int unitId) {
        int subTopicId = -1;
        String selection;
        String query = "Select SubtopicID from Groups where GroupID in " +
                "(Select GroupID from GroupRelations where " +
                "PresentationID in(Select PresentationID from Presentations where ";

        // Type 2 selects words; every other type uses phrases.
        if (type == 2) {
            selection = "WordID";
        } else {
            selection = "PhraseID";
        }

        // Example for type 2 and unitId 7: "... where WordID = 7))". The two parentheses close the
        // two nested subqueries.
        query += selection + " = " + unitId + "))";
        Cursor subTopicCursor;

        if (type == 2) subTopicCursor = WordsDatabase.getInstance(context).runQuery(query);
        else subTopicCursor = PhrasesDatabase.getInstance(context).runQuery(query);

        if (subTopicCursor != null) {
            if (subTopicCursor.getCount() > 0) {
                subTopicCursor.moveToFirst();
                // Only the first row is used. -1 means no row or no cursor.
                subTopicId = subTopicCursor.getInt(0);
            }
            subTopicCursor.close();
        }
        return subTopicId;
    }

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

        if (imageCursor != null && imageCursor.getCount() > 0) {
            imageCursor.moveToFirst();
            return imageCursor.getInt(0);
        }
        // Falls back to the unit id itself when no row is found.
        return unitId;
    }

    public static ArrayList<String> getSynonymsForWord(Context context, String word, int languageID) {
        ArrayList<String> synonyms = new ArrayList<>();
        try {
            // A null word throws here and is swallowed, so the result is an empty list.
            word = word.trim();
            Cursor synonymsCursor = PhrasesDatabase.getInstance(context).runQuery("Select Synonyms from GroupSynonyms " +
                    "where LanguageID = " + languageID + " and Synonyms like \"%#" + word.replace("\"", "\"\"") + "#%\"");
            if (synonymsCursor != null) {
                if (synonymsCursor.getCount() > 0) {
                    String synData = "";
                    synonymsCursor.moveToFirst();
                    while (!synonymsCursor.isAfterLast()) {
                        synData += synonymsCursor.getString(0);
                        synonymsCursor.moveToNext();
                    }

                    if (!synData.isEmpty()) {
                        // "#big#large#" splits into "", "big" and "large"; the blank part is
                        // dropped below. The searched word itself stays in the result.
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

    public static HashSet<String> getSynonymsForWordV2(Context context, String word, ArrayList<String> dialectsList,
                                                       int languageID) {
        HashSet<String> synonyms = new HashSet<>();
        try {
            word = word.trim();
            String wordToSearch = word;
            if (dialectsList != null && dialectsList.size() > 0) {
                for (String dialect : dialectsList) {
                    // Every dialect substring is removed before searching, wherever it occurs in
                    // the word.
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
                        // Collapsing repeated separators avoids empty parts after the split.
                        synData = synData.replaceAll("#+", "#");

                        String[] synSplit = synData.split("#");
                        if (synSplit.length > 0) {
                            for (String syn : synSplit) {
                                // Only entries that contain a space and the lowercased search word
                                // are used. Each other word in such an entry is added; for
                                // example, "big large" searched with "big" adds "large". The set
                                // removes duplicates and keeps no order.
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

    public static HashSet<String> getSynonymsForWords(Context context, String[] words, ArrayList<String> dialectsList,
                                                       int languageID) {
        HashSet<String> synonyms = new HashSet<>();
        try {
            if (words != null && words.length > 0) {
                for (String word : words) {
                    // Results are unioned. An exception keeps what earlier words already added,
                    // and a null or empty array gives an empty set.
                    synonyms.addAll(AppUtils.getSynonymsForWordV2(context, word, dialectsList, languageID));
                }
            }
        } catch (Exception ignore) {
        }
        return synonyms;
    }

    public static boolean hasHingeAngleSensor(Context context) {
        boolean fullyFeatured = false;
        // Both the resource flag (value 1) and API 30 or higher are required; the hinge-angle
        // feature constant exists only from API 30.
        if (context.getResources().getInteger(IntegerRes.foldableSupport) == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                fullyFeatured = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
            }
        }
        return fullyFeatured;
    }

    public static int getCourseIdFromJson(String courseName) {
        JSONObject jObject;
        int courseId = -1;
        try {
            // Invalid JSON, or a missing or null key, leaves -1. org.json's getInt also accepts
            // numeric strings such as "5".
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
        // Groups 2 to 6 have their own icons; every other value, including 1, gets the default.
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

    public static void saveContentCounts(Context context) {
        int[] courseData = getProgressCounts(context);
        // Relies on the array holding words, phrases and courses at indexes 0, 1 and 2.
        AppPrefs.setAvailableResource(context, "words", courseData[0]);
        AppPrefs.setAvailableResource(context, "phrases", courseData[1]);
        AppPrefs.setAvailableResource(context, "courses", courseData[2]);
    }

    public static int computeFittingTextSize(Context context, LinearLayout prContainer,
                                             FlowLayout fCompletedWordsLayout, ArrayList<String> words) {
        final int MIN_SIZE = 5;       // minimum size to set
        final int PADDING_RIGHT = Math.round(context.getResources().getDimensionPixelSize(DimenIds.flowItemPaddingHorizontal));
        final int PADDING_BOTTOM = Math.round(context.getResources().getDimensionPixelSize(DimenIds.flowItemPaddingVertical));

        boolean isTextOptimized = false;
        final int TEXT_SIZE = context.getResources().getDimensionPixelSize(DimenIds.flowTextSize);
        int fittedTextSize = 0;
        int fontSize = TEXT_SIZE;
        if (AppPrefs.getTextFontDimension(context) == 2)
            fontSize = (int) (1.2f * fontSize);
        int assignedH = prContainer.getHeight();
        int assignedW = prContainer.getWidth(); //determining container width
        int horizontalSpacing = fCompletedWordsLayout.getChildSpacing();

        float lineSpacing = fCompletedWordsLayout.getRowSpacing();

        while (!isTextOptimized) //iteration of text words one by one and checking width required by one word
        {
            // A fittedTextSize of 0 marks the first pass, which measures the starting font size.
            int textW = (fittedTextSize > 0) ? fittedTextSize : fontSize;
            Paint p = new Paint();
            Rect bounds = new Rect();
            int lines = 1;
            int currentW = 0;

            p.setTextSize(textW);
            for (String str : words) {
                p.getTextBounds(str, 0, str.length(), bounds);
                // Each word takes its measured bounds plus padding and child spacing on both
                // sides, mirroring how the flow layout places items.
                int requiredW = horizontalSpacing + PADDING_RIGHT + bounds.width() + PADDING_RIGHT + horizontalSpacing;
                currentW += requiredW; // a word that no longer fits starts a new line
                // Reaching the width exactly counts as overflow. A single word wider than the
                // container still adds a line even when it is first.
                if (currentW >= assignedW) {
                    lines++;
                    currentW = requiredW;
                }
            }

            // Each line is charged the text size plus top and bottom padding plus row spacing on
            // both sides. For example, size 40, padding 10 and spacing 8 give 76 px per line, so 3
            // lines need 228 px and do not fit a 200 px container.
            int requiredH = (int) (lines * (lineSpacing + PADDING_BOTTOM + textW + PADDING_BOTTOM + lineSpacing));

            // Shrinks one pixel per pass and stops at MIN_SIZE even if it still does not fit. An
            // exact fit (requiredH equal to assignedH) counts as too tall. Before layout the
            // container height is 0, so every pass fails and the result drops to MIN_SIZE; call
            // this only after the container has been measured.
            if (requiredH >= assignedH && textW > MIN_SIZE) {
                fittedTextSize = textW - 1;
            } else {
                isTextOptimized = true;
            }
        }
        return (fittedTextSize > 0) ? fittedTextSize : fontSize;
    }

    public static int[] getCountsForPackage(Context context, String subscriptionId) {
        int[] packageSliceBasedOnGamePackage = new int[2];
        GamePackagesConfig config = new RemoteConfigReader().getGamePackagePrices(context);
        // Matching is exact and case-sensitive: an unknown id returns {0, 0} and a null id throws.
        // isGamePackage ignores case, so an id that differs only in case passes that check but
        // gets {0, 0} here.
        switch (subscriptionId) {
            case "com.fel.all.gamepackage": {
                packageSliceBasedOnGamePackage[0] = config.fullPackage[0];
                packageSliceBasedOnGamePackage[1] = config.fullPackage[1];
                break;
            }
            case "com.fel.all.gamepackage1": {
                //Package 1
                packageSliceBasedOnGamePackage[0] = config.package1[0];
                packageSliceBasedOnGamePackage[1] = config.package1[1];
                break;
            }
            case "com.fel.all.gamepackage2": {
                //Package 2
                packageSliceBasedOnGamePackage[0] = config.package2[0];
                packageSliceBasedOnGamePackage[1] = config.package2[1];
                break;
            }
            case "com.fel.all.gamepackage3": {
                //Package 3
                packageSliceBasedOnGamePackage[0] = config.package3[0];
                packageSliceBasedOnGamePackage[1] = config.package3[1];
                break;
            }
            case "com.fel.all.gamepackage4": {
                //Package 4
                packageSliceBasedOnGamePackage[0] = config.package4[0];
                packageSliceBasedOnGamePackage[1] = config.package4[1];
                break;
            }
        }
        return packageSliceBasedOnGamePackage;
    }

    public static boolean isGamePackage(String name) {
        return (name.equalsIgnoreCase("com.fel.all.gamepackage") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage1") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage2") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage3") ||
                name.equalsIgnoreCase("com.fel.all.gamepackage4")
        );
    }

    public static int dpToPx(float dp) {
        // densityDpi / 160 is the dp scale; 10 dp at 480 dpi gives 30 px. The result is truncated,
        // and system resources ignore any app-level configuration override.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F);
    }

    public static String sanitizeUid(String uid) {
        try {
            // Trim runs first. For example, " a.b#c$[d] " becomes "a-b*c~<d>". The mapping is not
            // reversible if the uid already holds '-', '*', '~', '<' or '>'. A null uid is logged
            // and returned as null.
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

    public static String encodeBase64(byte[] bytes) {
        // Uses '-' and '_' instead of '+' and '/', with no line breaks or '=' padding; one byte
        // encodes to 2 characters instead of 4.
        String out = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return out;
    }

    public static boolean isMoldovaEnabled(Context ctx) {
        boolean enabled = false;
        // A null context gives false.
        if (ctx != null)
            enabled = ctx.getResources().getBoolean(BoolIds.moldovaEnabled);
        return enabled;
    }

    public static boolean isInEuropeanUnion(Context context) {

        String countryCode = AppPrefs.getCountryCode(context);
        // An empty code is never in the list; the stored code is uppercased before comparing.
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
        // Moldova joins the list only when the resource flag is set.
        if (isMoldovaEnabled(context)) {
            priceInEurosArray.add("MD");
        }

        return priceInEurosArray.contains(countryCode.toUpperCase());
    }

    public static boolean needsConsentPrompt(Context context) {
        boolean showLanguagesDialog = !AppUtils.isLanguagesUserDb(context);
        boolean showCookiesDialog = AppPrefs.hasUserAccess(context);
        // True only when the languages check fails and the user has access.
        return showLanguagesDialog && showCookiesDialog;
    }

    public static TouchDelegate createExpandedTouchDelegate(Context ctx, View v, int dps) {
        TouchDelegate touchDelegate = null;
        try {
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, ctx.getResources().getDisplayMetrics());
            Rect bounds = new Rect();
            v.getHitRect(bounds);
            // Compound assignment truncates the float offset. 8 dp at density 2.0 widens each side
            // by 16 px. The hit rect is relative to the parent, so the view must already be laid
            // out, and the delegate belongs on the parent.
            bounds.left -= pixels;
            bounds.right += pixels;
            bounds.top -= pixels;
            bounds.bottom += pixels;
            touchDelegate = new TouchDelegate(bounds, v);
        } catch (Exception ex) {
        }
        return touchDelegate;
    }

    public static boolean isDarkModeActive(Context context) {
        // Below API 29 this always returns false, whatever the saved preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int darkModeFlag = context.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            int userChoiceDark = AppPrefs.getAppearanceState(context);
            // An explicit night choice wins. Follow-system and auto-battery defer to the current
            // configuration; all other choices give false.
            return userChoiceDark == AppCompatDelegate.MODE_NIGHT_YES ||
                    ((userChoiceDark == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                            || userChoiceDark == AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) &&
                            darkModeFlag == Configuration.UI_MODE_NIGHT_YES);
        }
        return false;
    }

    public static float roundFloat(float number, int places) {
        // Going through Float.toString keeps the short decimal form. 2.675f rounds to 2.68 here,
        // whereas the float's exact binary value (2.67499995...) would round down to 2.67. The
        // result is a float again, so it may not be exactly representable.
        BigDecimal bigDecimal = new BigDecimal(Float.toString(number));
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    public static String getLanguageCode(Context context, int languageId) {
        CoursesDatabase database = CoursesDatabase.getInstance(context);
        String languageCode = "en";
        // "en" is kept when there is no database or no matching row.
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

    public static String getCurrencySymbol(Context context, String currencyCode) {
        try {
            // An unknown or null code falls back to returning the code itself. The symbol is
            // localised to the app language, not the device locale.
            return Currency.getInstance(currencyCode)
                    .getSymbol(new Locale(AppUtils.getLanguageCode(context,
                            AppUtils.getLanguageId(context))));
        } catch (Exception ex) {
            return currencyCode;
        }
    }

    public static SpannableString highlightMatch(String matchedPattern, int color, int bgColor,
                                                 String returnData, String matchedData) {
        SpannableString spannable = new SpannableString(returnData);

        if (matchedPattern != null && !matchedPattern.isEmpty()) {
            // The contains test is case-sensitive; only the whole-string comparison ignores case.
            String str = (matchedData.contains(matchedPattern) || matchedData.equalsIgnoreCase(matchedPattern)) ?
                    matchedData : returnData;
            // Indexes are found in str but applied to returnData. When matchedData is chosen, it
            // must line up character for character with returnData or the span lands in the wrong
            // place. matchedData must be non-null whenever a pattern is given. Example: pattern
            // "cat" in "Concatenate" gives a span from 3 to 6.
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
                    // On a full match bgColor becomes the text colour, since no background span is
                    // used.
                    spannable.setSpan(new ForegroundColorSpan(bgColor), firstIndexOfSpan, lastIndexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Bold is added in both cases, over the same range.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), firstIndexOfSpan, lastIndexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }
}
