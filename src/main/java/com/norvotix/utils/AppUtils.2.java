package com.norvotix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import app.media.RemoteConfigReader;
import org.json.JSONException;
import org.json.JSONObject;

import app.res2.StringIds;

import phrases.PhraseEntry;

import app.storage.Database;
import app.storage.AlphabetDatabase;
import app.storage.CoursesDatabase;
import app.storage.FavoritesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;
import app.progress.model.LevelSession;
import results.IdList;
import results.SpellCheckResult;
import sources.ContentSource;
import contents.ContentList;
import ui.Logger;
import favorites.FavoriteItem2;

public abstract class AppUtils {

    public static String getTranslation(Context context, int type, int id) {
        // The literal string "null", not a null reference, is returned when no translation row is
        // found.
        String result = "null";
        int language = getLanguageId(context), translationID = 0;
        String tableName = (type == 2) ? "Words_" : "Phrases_";
        String tableTranslations = (type == 2) ? ".WordTranslations" : ".PhraseTranslations";
        String ID = (type == 2) ? "WordID" : "PhraseID";
        tableName = tableName + language;
        Database mDataBase;
        switch (type) {
            case 2:
                mDataBase = WordsDatabase.getInstance(context);
                break;
            default:
                mDataBase = PhrasesDatabase.getInstance(context);
                break;
        }
        mDataBase.attachDatabase(context, tableName);

        // First query maps the presentation id to its translation id. If no row matches,
        // translationID stays 0 and the second query looks up id 0.
        Cursor cursor = mDataBase.rawQuery("Select Translation" + ID + " from Presentations where " + ID + " = " + id);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                translationID = cursor.getInt(0);
            }
            cursor.close();
        }


        String sql2 = "Select LanguageTranslation from " + tableName + tableTranslations + " where " + ID + " = " + translationID + " and LanguageID = " + language;
        String sql3 = "Select LanguageTranslation, Prefix, Suffix from " + tableName + tableTranslations + " where " + ID + " = " + translationID + " and LanguageID = " + language;
        cursor = mDataBase.rawQuery((type == 2) ? sql3 : sql2);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (type == 2) {
                    // Drops the last character of a stored prefix and the first character of a
                    // stored suffix before joining. For example, a prefix of "ab " becomes "ab".
                    String prefix = (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) ? cursor.getString(1).substring(0, cursor.getString(1).length() - 1) : null;
                    String suffix = (cursor.getString(2) != null && !cursor.getString(2).isEmpty()) ? cursor.getString(2).substring(1) : null;
                    result = concatStrings(prefix, cursor.getString(0), suffix);
                } else {
                    result = cursor.getString(0);
                }
            }

            cursor.close();
        }

        return result;
    }

    public static IdList getIdsForQuery(Context context, int type, String _sql) {

        String ids = "";
        ArrayList<Integer> idsList = new ArrayList<>();
        int language = getLanguageId(context), course = getOrCreateStoredValue(context);
        String tableNameLang = (type == 2) ? "Words_" + language : "Phrases_" + language;
        String tableNameCourse = (type == 2) ? "Words_" + course : "Phrases_" + course;

        Database mDataBase;
        switch (type) {
            case 2:
                mDataBase = WordsDatabase.getInstance(context);
                break;
            default:
                mDataBase = PhrasesDatabase.getInstance(context);
                break;
        }
        // Both the interface-language and course-language databases are attached, so the caller's
        // SQL may reference either one.
        mDataBase.attachDatabase(context, tableNameLang);
        mDataBase.attachDatabase(context, tableNameCourse);

        Cursor cursor = mDataBase.rawQuery(_sql);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    idsList.add(cursor.getInt(0));
                    if (cursor.isLast()) {
                        // No trailing comma: rows 4, 7 and 9 give "4,7,9" with a count of 3. No
                        // rows give "" and 0.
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
        return new IdList(ids, count, idsList);
    }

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
        // The path of a dummy database name is used only to find the app's database directory.
        final String dbPath = context.getDatabasePath("A").getParent();
        final String dbPathFull = dbPath + "/" + dbName;
        File file = new File(dbPathFull);
        try {
            if (file.exists()) {
                final long realSize = file.length();
                // Only files from 1 to 30719 bytes are deleted. An empty file or one of 30 KiB or
                // more returns early and leaves its exists flag alone.
                if (realSize <= 0 || realSize >= 30 * 1024) {
                    return;
                }
                file.delete();
            }
        } catch (Exception e) {
            return;
        }

        // Also reached when the file does not exist, so a missing file still clears the flag.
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

    public static String getMediaOrGameName(Context context, int type, int id) {
        String result = "";
        int language = getLanguageId(context);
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
                    // Media ids above 100 map to id - 100, so 142 reads MediaID 42. Ids 2 to 99
                    // that are not listed map to 0 or below, and 99 maps to -1, which skips the
                    // query and returns "".
                    id -= 100;
                    break;
            }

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
            String sql = "Select LanguageTranslation from GameTranslations where LanguageID = " + language + " and GameID = " + id;
            Database mDataBase;
            switch (type) {
                case 2:
                    mDataBase = WordsDatabase.getInstance(context);
                    break;
                default:
                    mDataBase = PhrasesDatabase.getInstance(context);
                    break;
            }

            final Cursor cursor = mDataBase.rawQuery(sql);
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
     * Reads five pause values from remote config, so the returned array must hold at least five
     * entries, in the order max, read, per-letter, moves step, previous tap.
     */
    public static long estimateDelay(Context context, final long currentDelay, final String elementDescription, final int type) {
        final long[] times = new RemoteConfigReader().getGamePauseTimes(context);
        final long maxDelay = times[0];
        final long readDelay = times[1];
        final long msPerLetter = times[2];
        final long movesStep = times[3];
        final long prevTap = times[4];

        // A follow-up delay gets 500 ms on top of the current one. For example, a current delay of
        // 2000 with type 2, movesStep 300 and prevTap 200 returns 2000 + 500 + 300 + 200 = 3000.
        long delay = currentDelay + ((currentDelay > 0) ? 500 : 0);
        long descDelay = 0;
        if (elementDescription != null && !elementDescription.isEmpty()) {
            // For example, a 20-letter description at 50 ms per letter adds 1000 ms.
            descDelay = (long) ((float) elementDescription.length() * msPerLetter);
        }
        switch (type) {
            case 0:
            case 1:
                // maxDelay caps only the first delay, when currentDelay is 0. Follow-up delays are
                // never capped.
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
            default:
                // Any other type ignores the config and returns the current delay plus 1000, or
                // just 1000 when currentDelay is 0.
                return delay + 1000;
        }

        return delay + prevTap;
    }

    public static String getTranslationOf(PhraseEntry first) {
        String prefix = first.getPrefix();
        String sufix = first.getSuffix();
        return concatStrings(prefix, first.getTranslation(), sufix);
    }

    /**
     * Same lookup as getTranslation but without the Presentations step, with the language given by
     * the caller. Returns "null" on null context, no row or error.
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
            Database mDataBase;
            switch (type) {
                case 2:
                    mDataBase = WordsDatabase.getInstance(context);
                    break;
                default:
                    mDataBase = PhrasesDatabase.getInstance(context);
                    break;
            }
            mDataBase.attachDatabase(context, tableName);

            Cursor cursor = mDataBase.rawQuery(sql);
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

    public static boolean isSupportedType(int type) {
        // Only the listed types are unsupported. Every other value, including unknown ones, counts
        // as supported.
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

    public static void fadeView(View view, float startAplha, float endAlpha, boolean reverse) {
        Animation animation = new AlphaAnimation(startAplha, endAlpha);
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        animation.setInterpolator(interpolator);
        animation.setDuration(250);
        if (reverse) {
            // A reverse fade runs forward and then back, 500 ms in total, and ends at the start
            // alpha. setFillAfter keeps the final alpha.
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
        }
        animation.setFillAfter(true);

        view.startAnimation(animation);
    }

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

    public static int[] getLevelLimits(boolean isWordType, final int lastStepLevel) {
        int[] result = new int[4];
        if (isWordType) {
            // Level 1 gives the largest limits. Each level up to 5 lowers them, and any other
            // level, including 0 or negative, falls to 20 and 10. Non-word types get all zeros.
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
        final int NOT_CONNECTED = 0;
        final int MOBILE = 1;
        final int UNKNOWN = 2;
        final int WIFI = 3;
        final int ETHER = 4;

        // A null context or any exception reports 2 (unknown). A missing manager or no active
        // network reports 0.
        if (context == null) {
            return UNKNOWN;
        }

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return NOT_CONNECTED;
            }

            if (connectivityManager.getActiveNetwork() == null) {
                return NOT_CONNECTED;
            }

            NetworkCapabilities actNw =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (actNw != null) {
                boolean isMobile = actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                boolean isWifi = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean isEther = actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                if (!isEther) {
                    isEther = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
                }
                // WiFi takes precedence over ethernet or VPN, and ethernet over cellular. WiFi
                // together with cellular is then raised to 3.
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
            // Unlike getTranslationById, there is no LanguageID filter, so the first matching row
            // of any language is taken. Returns "" on null context, no row or error.
            String sql = "Select LanguageTranslation from " + tableName + tableTranslations + " where " + column + " = " + id;
            Database mDataBase;
            switch (type) {
                case 2:
                    mDataBase = WordsDatabase.getInstance(context);
                    break;
                default:
                    mDataBase = PhrasesDatabase.getInstance(context);
                    break;
            }

            mDataBase.attachDatabase(context, tableName);

            Cursor cursor = mDataBase.rawQuery(sql);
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

    public static String md5Hash(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] bytes = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns negative bytes into 0 to 255, and the padding keeps two
                // hex digits per byte, giving 32 lowercase characters. A null input throws,
                // because only NoSuchAlgorithmException is caught.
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

    public static void animateFade(View objectToAnimate, float startAlpha, float endAlpha, boolean reverse) {
        fadeView(objectToAnimate, startAlpha, endAlpha, reverse);
    }

    public static String getBeeAnimationFile(float progress) {
        String result = "bee_1v2.json";

        // 0.25 is inclusive, and the other bounds are exclusive. For example, 0.5 selects bee_3v2,
        // and 1 or more keeps bee_1v2.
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

    public static ArrayList loadEndSigns(Context context, int language) {
        String sql, _endSignsVA = "";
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
                // Only the last row's value is kept, so with VA mode on, whichever of the two
                // language rows comes last decides the signs.
                while (!cursor.isAfterLast()) {
                    _endSignsVA = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (_endSignsVA != null && !_endSignsVA.isEmpty()) {
            // Each character of the stored string becomes its own entry.
            for (int k = 0; k < _endSignsVA.length(); k++) {
                String sign = String.valueOf(_endSignsVA.charAt(k));
                if (!sign.trim().equals(" ")) {
                    endsign.add(sign);
                }
            }
        }
        Logger.getInstance().debug("getEndSignsForPhrases[" + language + "]=" + endsign);
        return endsign;
    }

    public static int getLevelItemCount(Context context, int type, int lastStepLevel, String levelsList) {
        String field = (type == 2) ? "NumberWords" : "NumberPhrases";
        // Item total of all levels up to the audio level, minus the items of the levels in
        // levelsList. For example, levels 1 to 3 holding 10, 20 and 30 words, audio level 3 and
        // levelsList "1,2" give 60 - 30 = 30. levelsList is pasted into the SQL as a
        // comma-separated id list.
        String sql = "Select (Select SUM(" + field + ") from Levels where LevelID <= " + getAudioLevel(context, type, lastStepLevel) + ")-SUM(a." + field + ") from(Select " + field + " from Levels where LevelID in (" + levelsList + ")) as a ";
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

    public static String getAccentColor(Context context) {
        // A null context gets the light-mode colour.
        if (context != null && isDarkModeActive(context))
            return "#74B5FF";
        return "#3D85EA";
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // NEW_TASK lets a non-Activity context start the viewer. Failures, such as no app to
            // handle the URL, are ignored.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(i);
        } catch (Exception ignored) {
        }
    }

    public static void hideKeyboard(Activity act) {
        if (act == null) return;
        // Does nothing when no view in the activity has focus.
        final View v = act.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static int sumItemSizes(ContentSource source) {
        try {
            int count;
            // An empty list and a single-item list both give 0, not the single item's length. Any
            // exception, including a content that is not a ContentList, also gives 0.
            if (source == null || (count = ((ContentList) source.getContent()).size()) <= 1) {
                return 0;
            }
            int result = 0;
            for (int i = 0; i < count; i++) {
                result += ((ContentList) source.getContent()).get(i).length;
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getFacebookUrl(Context ctx) {
        String url = "https://www.facebook.com/ExamplePage/";
        try {
            // The app link is used only when the Facebook app is installed and enabled. A missing
            // app throws and keeps the web URL.
            if (ctx != null && ctx.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                url = "fb://page/100000000000001";
            }
        } catch (Throwable t) {
            // catched error gets here if FB is not installed
        }
        return url;
    }

    public static ArrayList getCombinedList() {
        ArrayList result = new ArrayList<>();
        // One-subscription ids come first. Duplicates are kept.
        result.addAll(getOneSubscriptionIds());
        result.addAll(getAllSubscriptionIds());
        return result;
    }

    public static String localizeText(Context context, String text) {
        String result;
        try {
            String sub = extractLangTag(text);
            // Every occurrence of the extracted tag is replaced. Any error returns the text
            // unchanged.
            result = sub != null ? text.replace(sub, getLanguageTitle(context, sub)) : text;
        } catch (Exception e) {
            result = text;
        }
        return result;
    }

    public static SpellCheckResult parseDebounceResponse(String response) {
        SpellCheckResult result = new SpellCheckResult();
        try {
            // Setters run only after every field has been read, so a missing or mistyped key
            // leaves the result entirely at its defaults.
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("success");
            JSONObject debounce = jsonObject.getJSONObject("debounce");
            int code = debounce.getInt("code");
            String didYouMean = debounce.getString("did_you_mean");
            int source = debounce.getInt("send_transactional");
            result.setCode(code);
            result.setSuccess(success);
            result.setDidYouMean(didYouMean);
            result.setSendTransactional(source);
        } catch (JSONException e) {
            // do nothing
        }

        return result;
    }

    public static void applyActivityColors(Activity activity, int statusColor, int navigationColor) {
        applyWindowColors(activity.getWindow(), statusColor, navigationColor);
    }

    /**
     * Unlike the other lookups here, unknown types fall back to the words database, not the
     * phrases one.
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

    public static String stripFavoritePrefix(String id) {
        // Removes every "f_", not only a leading one: "f_a_f_b" becomes "a_b".
        return id.replace("f_", "");
    }

    public static int getRemainingTime(Context context) {
        RemoteConfigReader reader = new RemoteConfigReader();
        return reader.getOnboardingType(context);
    }

    public static boolean hasNotch(Activity activity) {
        // Display.getCutout exists only from API 29, so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        return false;
    }

    public static boolean shouldShowPromo(Context context, LevelSession session) {
        boolean result = false;
        if (!AppPreferences.isInfoToolbarTimestampWarning(context)) {
            long txt = getCurrentTime() - AppPreferences.getInfoToolbarTimestamp(context);
            // 259200000 ms is 72 hours. The timestamp must be strictly older than that.
            result = txt > 259200000;
            int errors = session.getErrors();
            int stars = session.getStars();
            session.getName();
            result = result && (stars == 1);
            result = result && (errors == 1);
            // Also requires exactly one star and one error, and a move count other than 0, 1 or 5.
            if (result) {
                int moves = session.getMoves();
                result = moves != 0;
                result = result && moves != 1;
                result = result && moves != 5;
            }
        }
        return result;
    }

    public static void applyWindowColors(Window window, int fStatusColor, int fNavigationColor) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Bar colours take effect only with this flag set and translucent status cleared. The
            // colour arguments are resource ids, not ARGB values.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(window.getContext(), fStatusColor));
            window.setNavigationBarColor(ContextCompat.getColor(window.getContext(), fNavigationColor));
            View view = window.getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
            // Light-mode bars ask for dark icons, and dark mode for light ones, to keep contrast.
            if (isDarkModeActive(window.getContext())) {
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
            } else {
                controller.setAppearanceLightStatusBars(true);
                controller.setAppearanceLightNavigationBars(true);
            }
        }
    }

    public static int getPreferredLanguage(Context context) {
        return AppPreferences.getLastApp(context);
    }

    public static FavoriteItem2 loadFavorite(Context context, String id) {
        // These defaults are returned when no favorite row matches or any error occurs.
        FavoriteItem2 result = new FavoriteItem2(null, 1, 0);
        try {
            String uid = AppPreferences.getCurrentUserDb(context);
            // Every ".db" in the user database name is removed to form the uid.
            String table = uid.replace(".db", "");
            String text = "Select * from favorites where uid = " + DatabaseUtils.sqlEscapeString(table) + " and course = " + getOrCreateStoredValue(context) + " and fid = " + DatabaseUtils.sqlEscapeString(stripFavoritePrefix(id)) + " order by orderID";
            Cursor cursor = FavoritesDatabase.getInstance(context).select(text);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Stored fids carry no "f_" prefix; it is added back here and removed again by
                    // stripFavoritePrefix.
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

    public static float computeMatchScore(String text, String title, String query, ArrayList noSpaceDelimiters, boolean byWords) {
        float coof = 0f, matchScore;
        text = text.toLowerCase();
        String[] subStrings;
        if (byWords) {
            subStrings = text.split(" ");
        } else {
            for (Object s : noSpaceDelimiters) {
                text = text.replace((String) s, s + "#");
            }

            // Outside word mode, a '#' is appended after each delimiter, spaces are removed and
            // the text is split on '#'. A '#' already in the text therefore splits too.
            text = text.replaceAll(" +", "");
            subStrings = text.split("#");
        }

        if (subStrings.length > 0) {
            for (String s : subStrings) {
                if (s.contains(query) || s.equals(query)) {
                    // The score is the share of the segment covered by the query: "cat" in "cats"
                    // gives 0.75, and an exact match gives 1. The query is not lowercased here, so
                    // callers must pass it lowercased.
                    matchScore = query.length() / (float) s.length();
                    coof = Math.max(coof, matchScore);
                }
            }
        }
        if (coof == 0f) {
            // The title is used only when no segment matched, and then counts as a full match.
            if (title.toLowerCase().contains(query) || title.toLowerCase().equals(query)) {
                coof = 1f;
            }
        }

        return coof;
    }

    public static void hideKeyboardFor(Context context, final EditText editText) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (editText != null) {
            // HIDE_IMPLICIT_ONLY leaves a keyboard that was opened explicitly on screen.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.hideSoftInputFromWindow(null, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static int pxToDp(int px) {
        // Uses system density and truncates: 100 px at density 2.75 gives 36.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
}
