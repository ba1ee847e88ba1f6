package com.norvotix.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.billing.CompletedCourses;
import app.billing.SubscriptionManager;
import app.events.GameEvent;
import app.logging.Logger;
import app.model.LanguageItem;
import app.res2.IntegerRes;
import app.res2.StringIds;
import app.settings.UserSettings;
import app.storage.AlphabetDatabase;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import hk.k0_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import qi.x_2;
import w5.o_2;
import x5.k_2;

// Static helpers for search suggestions, language and phrase lookups, screen
// geometry, e-mail checks and level status calculations.
public abstract class AppUtils {

    /**
     * Pairs a status code with the level list it was computed from.
     */
    public static class LevelResult {
        public int code;
        public ArrayList<Object> levels = new ArrayList<>();

        public LevelResult(int c, ArrayList<Object> l) {
            this.code = c;
            this.levels = l;
        }

        public static ArrayList<Object> getLevels(LevelResult l) {
            return l.levels;
        }

        public static int getCode(LevelResult l) {
            return l.code;
        }
    }

    /**
     * Blank or whitespace-only input is ignored. The change event is posted only when a suggestion
     * is actually stored.
     */
    public static void addItemIfAbsent(Context context, int gameId, String newItem, boolean exactMatch) {
        if (newItem.trim().isEmpty()) return;

        ArrayList<String> items = AppPreferences.getSearchSuggestions(context, gameId);

        for (String item : items) {

            if (exactMatch) {
                if (item.equalsIgnoreCase(newItem)) {
                    return;
                }
            } else {
                // In non-exact mode, text already contained in a stored suggestion is also
                // skipped. With "Hello world" stored, "world" is skipped, but "World" is added
                // because contains is case-sensitive.
                if (item.equalsIgnoreCase(newItem) || item.contains(newItem)) {
                    return;
                }
            }
        }

        AppPreferences.addSearchSuggestion(context, gameId, newItem);
        tx.c_2.c().l(new GameEvent(8));
    }

    /**
     * Type 2 adds 200 and type 3 adds 300, so (3, 5) gives 305. Other types return 0, not the
     * number.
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
     * forOsLang picks the system language instead of the app language for the titles. Rows are
     * ordered by ParamID1, then title. A null cursor or no rows give an empty list.
     */
    public static ArrayList<LanguageItem> getLanguageItems(Context context, boolean forOsLang) {
        ArrayList<LanguageItem> list = new ArrayList<>();
        Cursor c = null;
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        String sql = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = ";

        if (forOsLang) {
            sql += getSystemLanguageId(context);
        } else {
            sql += getLanguageId(context);
        }

        sql += " order by ParamID1, LanguageTitle ASC";

        c = db.rawQuery(sql);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    list.add(new LanguageItem(c.getInt(0), c.getString(1)));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return list;
    }

    /**
     * Falls back to 1, portrait, when the configuration cannot be read.
     */
    public static Integer getOrientation(Context context) {
        int orientation = 1;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            orientation = context.getResources().getConfiguration().orientation;
        }

        return orientation;
    }

    public static boolean isSpecialCode(int code) {
        return code == 24 || code == 55 || code == 15 || code == 44 || code == 14 || code == 53;
    }

    /**
     * Cursor level 2 reads from the words database and any other value from the phrases database.
     * The language database is attached before it is queried. No row or any exception gives null.
     */
    public static String getPhoneme(Context context, int cursorLevel, int id) {
        String text = null;

        try {
            if (cursorLevel == 2) {
                Database db = WordsDatabase.getInstance(context);
                String dbName = "Words_" + String.valueOf(getOrCreateStoredValue(context));
                db.attachDatabase(context, dbName);

                Cursor c = db.query("Select Phoneme from " + dbName + ".WordTranslations Where WordID = " + id);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        text = c.getString(0);
                    }
                    c.close();
                }
            } else {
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

        return text;
    }

    public static boolean isFlagEnabled(Context context) {
        // The resource must equal "true" exactly, since the comparison is case-sensitive. A null
        // context gives false.
        return context != null && context.getString(StringIds.feature_flag).equals("true");
    }

    // Checks the address with the debounce.io validation service
    public static void verifyEmailAddress(Context context, String email, o_2.b_2 listener, o_2.a_2 errorListener) {
        // The address is URI-encoded so characters like "+" and "@" survive in the query string.
        String url = "https://api.debounce.io/v1/?api=YOUR_DEBOUNCE_API_KEY&email=" + Uri.encode(email);
        w5.m_2 request = new k_2(0, url, listener, errorListener);
        request.X(new w5.e_2(0, 1, 1.0F));
        x5.l_2.a(context).a(request);
    }

    /**
     * Keeps the order of getFilteredLanguages and drops every completed language id.
     */
    public static ArrayList<LanguageItem> getMissingLanguages(Context context) {
        ArrayList<Integer> list = new CompletedCourses(context).getLanguageIds();
        ArrayList<LanguageItem> result = new ArrayList<>();

        ArrayList<LanguageItem> all = getFilteredLanguages(context);
        for (LanguageItem item : all) {
            if (!list.contains(item.getId())) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Returns 0 for a null activity.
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
     * Returns {0, 0} when the activity or view is null. On API 35 and later the raw screen
     * position is returned as is. Earlier versions take the in-window position and subtract the
     * stable left and top insets. The top inset is dropped when isScreenState is set. Example:
     * window y 300 with a 72 px top inset gives 228, or 300 in that screen state.
     */
    public static int[] getViewLocation(Activity activity, View v) {
        int[] l = new int[2];

        if (activity != null && v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                v.getLocationOnScreen(l);
                return l;
            }

            v.getLocationInWindow(l);

            int statusBarHeight = 0;
            int statusBarWidth = 0;

            WindowInsets topInset = activity.getWindow().getDecorView().getRootWindowInsets();
            if (topInset != null) {
                statusBarHeight = topInset.getStableInsetTop();
                statusBarWidth = topInset.getStableInsetLeft();
            }

            if (AppPreferences.isScreenState(activity))
                statusBarHeight = 0;

            l[0] -= statusBarWidth;
            l[1] -= statusBarHeight;
            return l;
        }

        return l;
    }

    /**
     * Returns 0 for a null activity.
     */
    public static Integer getDisplayWidth(FragmentActivity activity) {
        Point s = new Point();
        if (activity == null)
            return 0;
        activity.getWindowManager().getDefaultDisplay().getSize(s);
        return s.x;
    }

    public static int[] getRelativeLocation(View parent, View element) {
        int[] childOffset = new int[2];
        int[] parentOffset = new int[2];

        element.getLocationInWindow(childOffset);
        parent.getLocationInWindow(parentOffset);

        // Negative parent offsets are clamped to 0. A parent 40 px above the window keeps a child
        // at y 500 at 500 rather than 540. Both views must be non-null.
        childOffset[0] -= Math.max(parentOffset[0], 0);
        childOffset[1] -= Math.max(parentOffset[1], 0);

        return childOffset;
    }

    /**
     * Only type 2 uses levelName, with null formatted as "". Unknown types give "".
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
     * Returns true when the measured width is strictly below maxWidth. It also returns true for a
     * null view, empty text or a failed measurement. Only the view's text size is applied to the
     * paint, not its typeface.
     */
    public static boolean isTextOverflowing(TextView textView, int maxWidth, String text) {
        if (textView == null || text.isEmpty()) return true;

        int fullTextWidth;
        try {
            Paint textPaint = new Paint();
            Rect bounds = new Rect();

            textPaint.setTextSize(textView.getTextSize());
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            fullTextWidth = bounds.width();
        } catch (Exception e) {
            return true;
        }

        return maxWidth > fullTextWidth;
    }

    public static void uploadFcmTokens(final Context context, ArrayList<String> tokensList) {
        x_2 user = FirebaseAuth.getInstance().f();
        if ((context != null) && (user != null)) {
            // The token list goes under profile.fcm of the signed-in user's document. Nothing is
            // sent without a context and a current user.
            FirebaseFirestore.f().c("app").E("c_v1").k("u").E(AppUtils.getUserId(context, user)).v(new HashMap<String, Object>() {
                {
                    this.put("profile", new HashMap<String, Object>() {
                        {
                            this.put("fcm", tokensList);
                        }
                    });
                }
            }, k0_2.c()).addOnSuccessListener(new OnSuccessListener<Void>() {
                public void onSuccess(Void unused) {
                    // The stored token is cleared only after the write succeeds, so a failed
                    // upload leaves it in place.
                    AppPreferences.clearFirebaseToken(context);
                }
            });
        }

    }

    /**
     * True when any descriptor-5 row exists for the stored language.
     */
    public static boolean isDescriptor5Present(Context context) {
        boolean Value = false;
        String Query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 5";
        Cursor mCursor = CoursesDatabase.getInstance(context).rawQuery(Query);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                Value = true;
            }
            mCursor.close();
        }

        return Value;
    }

    /**
     * Word results (type 2) come before phrase results (type 3).
     */
    public static ArrayList getWordsAndPhrases(Context context, int selectedGame, int userId, int gamNum, UserSettings userSet, int number) {
        ArrayList items = loadGames(context, selectedGame, 2, userId, gamNum, userSet, number);
        items.addAll(loadGames(context, selectedGame, 3, userId, gamNum, userSet, number));

        return items;
    }

    /**
     * The lookup runs only when the language's words database holds at least one translation. A
     * null context, no translations or an exception give "".
     */
    public static String getWordTranslationText(Context c, int languageId, int wordId) {
        String text = "";
        if (c != null) {
            try {
                boolean translationFound = false;
                String dbName = "Words_" + languageId;
                String Query = "Select Count(LanguageTranslation) from " + dbName + ".WordTranslations";
                Database db = WordsDatabase.getInstance(c);
                db.attachDatabase(c, dbName);
                Cursor mCursor = db.query(Query);
                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        if (mCursor.getInt(0) > 0)
                            translationFound = true;
                    }
                    mCursor.close();
                }

                if (translationFound)
                    text = AppUtils.getTranslationForItem(c, 2, languageId, wordId);
            } catch (Exception e) {
            }
        }
        return text;
    }

    public static boolean isFreeTrialProduct(String productSKU) {
        // The comparison ignores case, so "FreeTrial" matches.
        return productSKU.equalsIgnoreCase("freetrial3") || productSKU.equalsIgnoreCase("freetrial");
    }

    /**
     * True when any descriptor-3 row exists for the stored language.
     */
    public static boolean isDescriptor3Present(Context context) {
        boolean Value = false;
        String Query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 3";
        Cursor mCursor = CoursesDatabase.getInstance(context).rawQuery(Query);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                Value = true;
            }

            mCursor.close();
        }

        return Value;
    }

    /**
     * Premium ids come before lifetime ids. Duplicates are kept.
     */
    public static ArrayList<String> getSubscriptionIds() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getPremiumProductIds());
        list.addAll(getLifetimeProductIds());

        return list;
    }

    /**
     * Word levels precede phrase levels. Null or empty lists are skipped.
     */
    public static ArrayList<Integer> getCombinedIds(Context context, int levelId, ArrayList<Object> coins) {
        LevelResult wordObj = collectLevels(context, 2, levelId, coins);
        LevelResult phraseObj = collectLevels(context, 3, levelId, coins);

        ArrayList<Integer> combined = new ArrayList<>();

        if (LevelResult.getLevels(wordObj) != null && !LevelResult.getLevels(wordObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(wordObj));

        if (LevelResult.getLevels(phraseObj) != null && !LevelResult.getLevels(phraseObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(phraseObj));

        return combined;
    }

    /**
     * Unknown sign-in types give "".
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

    public static String[] getMediaInfo(Context c, int mediaId) {
        Database db = AlphabetDatabase.getInstance(c);
        // Returns {media InfoS2, parent media InfoS1 in the current language}. If the parent has
        // no row in that language, the join is empty and null is returned.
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

    public static boolean isSyncRequired(Context context) {
        return AppPreferences.isUserUp(context);
    }

    /**
     * True when any descriptor-4 row exists for the stored language.
     */
    public static boolean isDescriptor4Present(Context context) {
        boolean Value = false;
        String Query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 4";
        Cursor mCursor = CoursesDatabase.getInstance(context).rawQuery(Query);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                Value = true;
            }
            mCursor.close();
        }

        return Value;
    }

    /**
     * Premium, then lifetime, then SKU list. Duplicates are kept.
     */
    public static ArrayList<String> getAllProductIds() {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(getPremiumProductIds());
        list.addAll(getLifetimeProductIds());
        list.addAll(getSkuList());

        return list;
    }

    /**
     * Same as getCombinedIds but built from collectLevelsWithDefault.
     */
    public static ArrayList<Integer> getSecondaryIds(Context context, int languageId, ArrayList<Object> levels) {
        LevelResult wordObj = collectLevelsWithDefault(context, 2, languageId, levels);
        LevelResult phraseObj = collectLevelsWithDefault(context, 3, languageId, levels);

        ArrayList<Integer> combined = new ArrayList<>();

        if (LevelResult.getLevels(wordObj) != null && !LevelResult.getLevels(wordObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(wordObj));

        if (LevelResult.getLevels(phraseObj) != null && !LevelResult.getLevels(phraseObj).isEmpty())
            combined.addAll((ArrayList) LevelResult.getLevels(phraseObj));

        return combined;
    }

    public static ArrayList<String> getMiddleSigns(Context c, int languageId) {
        int tempLang = AppPreferences.getLanguageSettings(c).getMode();
        boolean extSignCheck = tempLang == 1;

        ArrayList<String> list = new ArrayList<>();
        CoursesDatabase db = CoursesDatabase.getInstance(c);
        Cursor mCursor;


        if (extSignCheck) {
            mCursor = db.rawQuery("Select MiddleSigns from Languages where LanguageId = " + languageId + " or LanguageId = 16");
        } else {
            mCursor = db.rawQuery("Select MiddleSigns from Languages where LanguageId = " + languageId);
        }


        String text = "";
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                // Only the last row read is kept. When mode 1 also queries language 16, the result
                // depends on which row comes last.
                while (!mCursor.isAfterLast()) {
                    text = mCursor.getString(0);
                    mCursor.moveToNext();
                }
            }
            mCursor.close();
        }

        String signs;
        if (text != null && !text.isEmpty()) {
            for (int i = 0; i < text.length(); i++) {
                signs = String.valueOf(text.charAt(i));
                if (!signs.trim().equals(" "))
                    list.add(signs);
            }
        }

        Logger.getInstance().log("getMiddleSignsForPhrases[" + languageId + "]=" + list);

        return list;
    }

    public static String getPhraseText(Context context, int languageId, int itemId) {
        return AppUtils.getTranslationForItem(context, 2, languageId, itemId);
    }

    /**
     * Null gives false.
     */
    public static boolean isValidEmail(CharSequence text) {
        if (text == null) return false;

        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    // Highest status code found among the word and phrase results
    public static int getCombinedStatus(Context context, int levelId, ArrayList<Object> items) {
        LevelResult wordObj = collectLevels(context, 2, levelId, items);
        LevelResult phraseObj = collectLevels(context, 3, levelId, items);

        int wordCode = LevelResult.getCode(wordObj);
        int phraseCode = LevelResult.getCode(phraseObj);

        int status = 0;
        // The checks run in rising order, so the highest code present in either result wins. Words
        // 1 and phrases 3 give 3. Codes outside 1 to 3 give 0.
        if (wordCode == 1 || phraseCode == 1) status = 1;
        if (wordCode == 2 || phraseCode == 2) status = 2;
        if (wordCode == 3 || phraseCode == 3) status = 3;

        return status;
    }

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
     * Gives 0 for a null context or a missing resource name.
     */
    public static Integer getDrawableId(Context context, String name) {
        if (context == null) return 0;

        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    // Builds a regex alternation of the escaped middle signs, or null when there are none
    public static String getMiddleSignsPattern(Context context, int languageId) {
        ArrayList<String> signs = getMiddleSigns(context, languageId);
        if (signs.isEmpty()) return null;

        String pattern = "";
        for (int i = 0; i < signs.size(); i++) {
            pattern = pattern + "\\" + signs.get(i);
            if (i < signs.size() - 1)
                pattern = pattern + "|";
        }

        Logger.getInstance().log("getMiddleSignsForPhrasesAsOneString[" + languageId + "]=" + pattern);

        return pattern;
    }

    /**
     * Score is the term length over the length of the best-fitting word containing it, at most
     * 1.0. "hello world" with "wor" gives 3/5 = 0.6. No containing word gives 0. Only fullText is
     * lowercased, so the term must already be lowercase.
     */
    public static float getWordMatchScore(String fullText, String term) {
        String[] words = fullText.toLowerCase().split(" ");
        float score = 0.0F;

        if (words.length > 0) {
            for (String word : words) {
                if (word.contains(term) || word.equals(term)) {
                    score = Math.max(score, (float) term.length() / (float) word.length());
                }
            }
        }

        return score;
    }

    /**
     * True only when every whitespace-separated token has no letters at all, such as "12 ?!". "12
     * ab" gives false. Blank input gives false. Empty tokens from repeated or leading whitespace
     * count toward words.length but are never counted, so "12  34" gives false.
     */
    public static boolean isNonWordText(String input) {
        if (input.trim().length() == 0) return false;
        String[] words = input.split("\\s");

        int counter = 0;

        if (words.length > 0) {
            for (int i = 0; i < words.length; i++) {
                if (words[i].trim().length() > 0) {
                    int wordSize = words[i].length();
                    int counterLetters = 0;

                    for (int j = 0; j < wordSize; j++) {
                        char c = words[i].charAt(j);

                        // Letters are skipped; every other character, digits included, counts
                        // toward counterLetters.
                        if (!Character.isDigit(c) && Character.isLetter(c)) continue;

                        counterLetters++;
                    }

                    if (counterLetters == wordSize)
                        counter++;
                }
            }
        }

        return counter >= words.length;
    }

    /**
     * Codes 1, 2 and 3 pass through unchanged. Any other code gives 0.
     */
    public static int getLevelStatus(Context context, int type, int levelId, ArrayList<Object> items) {
        LevelResult result = collectLevelsWithDefault(context, type, levelId, items);
        int code = LevelResult.getCode(result);

        int status = code == 1 ? 1 : 0;
        if (code == 2) status = 2;
        if (code == 3) return 3;

        return status;
    }

    // Completed languages in reverse order of completion
    public static ArrayList<LanguageItem> getCompletedLanguageItems(Context context) {
        ArrayList<Integer> ids = new CompletedCourses(context).getLanguageIds();
        ArrayList<LanguageItem> found = new ArrayList<>();

        String sql = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where AppID = 4 and DescriptorID = 1 and LanguageID = LanguageTranslations.LanguageIDFrom and LanguageTranslations.LanguageIDTo = " + getLanguageId(context);
        Cursor c = CoursesDatabase.getInstance(context).rawQuery(sql);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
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
            // This reverses the list returned by getLanguageIds in place.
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
     * Falls back to item_transparency when the name resolves to no drawable.
     */
    public static Integer getDrawableIdOrTransparent(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) return id;

        return context.getResources().getIdentifier("item_transparency", "drawable", context.getPackageName());
    }

    /**
     * Nulls become "" but the separator is always kept. (null, "-", "b") gives "-b".
     */
    public static String joinText(String prefix, String separator, String suffix) {
        return (prefix == null ? "" : prefix) + separator + (suffix == null ? "" : suffix);
    }

    /**
     * Node-name words are scored first. Only when none of them contains the term does a hit
     * anywhere in fullText score a flat 1.0. So a full-text-only hit can outrank a partial
     * node-name match such as "wor" in "world" at 0.6. fullText and the node name are lowercased
     * but the term is not, so callers pass it lowercase.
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
        if (score == 0.0F) {
            if (fullText.toLowerCase().contains(term) || fullText.toLowerCase().equals(term)) score = 1.0F;
        }

        return score;
    }

    /**
     * Returns true when the current language's subscription status is not active. Otherwise
     * returns whether LevelsState holds a row with State 2 for it. A null cursor gives false.
     */
    public static boolean hasNoLevelProgress(Context context) {
        int id = getOrCreateStoredValue(context);

        if (!SubscriptionManager.getInstance(context).isCurrentStatusActive(id)) return true;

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

    public static void showMessage(Context context, String message) {
        resetSmallDatabase(context, message, false);
    }

    // Array[0] -> words
    // Array[1] -> phrases
    // Array[2] -> languages

    public static int[] getProgressCounts(Context c) {
        // Any exception stops the counting. Slots already filled keep their values and the rest
        // stay 0.
        int[] data = new int[3];
        try {
            int languageId = getOrCreateStoredValue(c);
            int lengID = getLanguageId(c);
            int audioW = getAudioLevel(c, 2, languageId);
            int translationW = getTranslationLevel(c, 2, lengID);
            int audioP = getAudioLevel(c, 3, languageId);
            int translationP = getTranslationLevel(c, 3, lengID);
            // Only levels available for both audio and translation are counted. Audio level 5 and
            // translation level 3 sum levels 1 to 3.
            int wordLevelIndex = Math.min(audioW, translationW);
            int phrasesLevelIndex = Math.min(audioP, translationP);
            Database wordsDatabase = WordsDatabase.getInstance(c);
            // The sum covers every level up to and including the index. No matching rows give a
            // NULL sum, which getInt reads as 0.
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

            ArrayList items = getLanguages(c);
            data[2] = items.size();

        } catch (Exception ignored) {
        }

        return data;
    }

    /**
     * Base plus extra plus 15 per character when compact, else 35. Four characters add 60 or 140.
     * Null or empty text gives 0.
     */
    public static int getTextWidthPadding(Context context, String text, boolean compact) {
        if (text != null && !text.isEmpty()) {
            return context.getResources().getInteger(IntegerRes.text_width_base) + context.getResources().getInteger(IntegerRes.text_width_extra) + (text.length() * (compact ? 15 : 35));
        }

        return 0;
    }
}
