package com.norvotix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.WindowManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import endgame.InAppNotifications;

import app.media.RemoteConfigReader;

import app.res2.ColorIds;
import app.res2.IntegerRes;

import app.storage.AlphabetDatabase;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

import ui.Logger;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class AppUtils {

    //region Activities functions
    public static void initActivity(Activity activity) {
        int orientation;

        Resources resources = activity.getResources();

        boolean isPhone = resources.getInteger(IntegerRes.tabletFlag) == 0;

        // Tablets always follow the user's rotation. Phones are locked to portrait when language
        // setting 1 is chosen or dash start 2 is not flagged.
        if (isPhone && (AppPrefs.getLanguageSettings(activity).getValue() == 1 || !AppPrefs.isDashFirstStart(activity, 2))) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        setOrientation(activity, orientation);
        applyActivityColors(activity, ColorIds.primary, ColorIds.primary);
    }

    public static ArrayList<Integer> getTypeList(Context context, int typeId) {
        ArrayList<Integer> list = new ArrayList<>();
        // Type 1 is dropped when it is disabled for typeId, while types 2 and 3 are always listed.
        if (!isFirstTypeDisabled(context, typeId)) {
            list.add(1);
        }
        list.add(2);
        list.add(3);
        return list;
    }

    // game ids of type 2 start at 200, those of type 3 at 300
    public static int getGameIndex(int type, int gameId) {
        if (type != 2) {
            if (type != 3) {
                return 0;
            }
            // For example, type 3 game 305 gives index 5. Any type other than 2 or 3 gives 0.
            return gameId - 300;
        }
        return gameId - 200;
    }

    // best ratio of the word's length to the length of a part of the text that contains it
    public static float getMatchRatio(String text, String word, ArrayList<String> separators, boolean splitBySpace) {
        String lowerText = text.toLowerCase();
        String[] parts;
        if (splitBySpace) {
            parts = lowerText.split(" ");
        } else {
            for (String separator : separators) {
                // Each separator gets a "#" appended, so the separator stays at the end of the
                // part before it. All spaces are removed before the split, and a "#" already in
                // the text also splits it.
                lowerText = lowerText.replace(separator, separator + "#");
            }
            parts = lowerText.replaceAll(" +", "").split("#");
        }
        float ratio = 0.0F;
        if (parts.length > 0) {
            for (String part : parts) {
                // Only the text is lowercased, while word is compared as given. For example, "cat"
                // inside the part "cats" scores 3/4 = 0.75, and an exact match scores 1.
                if (part.contains(word) || part.equals(word)) {
                    ratio = Math.max(ratio, (float) word.length() / part.length());
                }
            }
        }
        return ratio;
    }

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

    public static boolean shouldShowRatingPrompt(Context context) {
        boolean result = false;
        int surveyStatus = AppPrefs.getShowSurvey(context);
        // The prompt is considered only while the survey status is 0.
        if (surveyStatus == 0) {
            long firstRunAppTime = AppPrefs.getFirstRunAppTime(context);
            long curTime = getCurrentTime();
            // timer count to 2 days from first app run
            if (curTime - firstRunAppTime > DateUtils.DAY_IN_MILLIS * 2) {
                long lastRateTime = AppPrefs.getEndGameRate(context);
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

    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
        if (AppPrefs.isScreenState(activity)) {
            boolean isFirstApplicationStartUp = AppPrefs.isFirstApplicationStartUp(activity);
            boolean notch = hasNotch(activity);
            // Full screen is skipped only on the first start-up of a device with a notch.
            if (!isFirstApplicationStartUp || !notch) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public static int getAudioId(Context context, int type, int itemId) {
        Cursor cursor = (type == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context))
                .rawQuery("Select AudioID from Presentations where " + (type == 2 ? "WordID" : "PhraseID") + " = " + itemId);
        // Only the first row is read.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        // With no row found, the item id itself is used as the audio id. Type 2 reads words, and
        // any other type reads phrases.
        return itemId;
    }

    public static int getStoredSetting(Context context) {
        return AppPrefs.getStoredSetting(context);
    }

    public static String getPricePerMonth(Context context, String currencyCode, long priceMicros, int months) {
        // The price is formatted to three decimals and the last digit is then cut off, so it is
        // truncated, not rounded, to two: 59990000 micros over 12 months gives 4.99916, then
        // "4.999", then "4.99". The division is done in float, and months must be above zero.
        String formatted = String.format(Locale.US, "%.3f", priceMicros / 1E06F / months);
        String price = formatted.substring(0, formatted.length() - 1);
        String symbol = getCurrencySymbol(context, currencyCode);
        String result;
        // The symbol goes before the price only when it differs from the code and its first
        // character is a currency symbol; otherwise it follows after a space, as in "4.99 CHF".
        if (!symbol.equalsIgnoreCase(currencyCode) && Character.getType(symbol.charAt(0)) == Character.CURRENCY_SYMBOL) {
            result = symbol + price;
        } else {
            result = price + " " + symbol;
        }
        Logger.getInstance().debug("getPricePerMonth[" + currencyCode + "-" + priceMicros + "-" + months + "-" + symbol + "]=" + result);
        return result;
    }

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

    public static void requestInAppReview(Context context) {
        if (context != null) {

            // Create the ReviewManager instance
            ReviewManager manager = ReviewManagerFactory.create(context);

            // Request the review information and handle the result
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // Get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    // Launch the review dialog
                    manager.launchReviewFlow((Activity) context, reviewInfo)
                            .addOnCompleteListener(reviewTask -> {
                                // The flow has finished.
                                if (reviewTask.isSuccessful()) {
                                    // The rate state is stored and notification 53 is dismissed
                                    // both here and before the store fallback, so the prompt is
                                    // not offered again either way.
                                    AppPrefs.setRateAppState(context);

                                    InAppNotifications notifications = new InAppNotifications();
                                    notifications.dismissNotification(context, 53);
                                    return;
                                }

                                // The review dialog could not be shown, open the app on the store instead
                                String packageName = context.getPackageName();
                                try {
                                    AppPrefs.setRateAppState(context);

                                    InAppNotifications notifications = new InAppNotifications();
                                    notifications.dismissNotification(context, 53);
                                    // The store app is tried first, and the web listing is the
                                    // fallback when no activity handles the market scheme.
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
                // The third Locale argument fills the variant field.
                return new Locale("bs", "BA", "");
            case "bs-latn":
                return new Locale("bs", "", "Latn");
            case "bsr-latn":
                return new Locale("sr", "RS", "Latn");
            default:
                // The fallback uses code as given, not lowercased, while the listed codes are
                // matched case-insensitively.
                return new Locale(code);
        }
    }

    public static int getAudioLevelAvailableForApplication(Context context, int appId, int languageId) {
        Cursor cursor = CoursesDatabase.getInstance(context)
                .query("Select ParamID2 from LanguageDescriptors where AppID = " + appId
                        + " and DescriptorID = 1 and LanguageID = " + languageId);
        int level = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The level stays 0 when no descriptor row exists.
                level = cursor.getInt(0);
            }
            cursor.close();
        }
        Logger.getInstance().debug("getAudioLevelAvailableForApplication[" + appId + "-" + languageId + "]=" + level);
        return level;
    }

    // returns {points, value}; answer 1 is a right answer, 0 a wrong one
    public static int[] getBasicGameScore(Context context, int firstId, int secondId, int gameId, int answer) {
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
        if (answer == 1) {
            // Points or penalty apply only when game progress exists for the pair of ids, but
            // value for a right answer is always returned. For example, game 105 gives {3, 6} when
            // right and {-4, 0} when wrong.
            return new int[]{hasGameProgress(context, firstId, secondId) ? points : 0, value};
        }
        if (answer == 0) {
            return new int[]{hasGameProgress(context, firstId, secondId) ? penalty : 0, 0};
        }
        // An answer other than 0 or 1 scores nothing.
        return new int[]{0, 0};
    }

    public static String getPricePerPeriod(Context context, String currencyCode, long priceMicros, int periods) {
        // The price is multiplied by periods here rather than divided. For example, 4990000 micros
        // times 3 gives "14.970", which becomes "14.97".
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
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();

        try {
            // store value
            AppPrefs.setRateAppState(context);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e_i) {
                // do nothing
            }
        }
    }

    public static void initDynamicContent(Context context) {
        refreshGroupRelations(context, false);
        rebuildExcludedContent(context, false);
    }

    public static long getDelayValue(Context context) {
        long[] values = new RemoteConfigReader().readValues(context);
        // Remote value 6 is used when present; otherwise the delay is 1000.
        if (values.length > 6) {
            return values[6];
        }
        return 1000L;
    }

    // returns {points, value}; answer 1 is a right answer, 0 a wrong one
    public static int[] getGameScore(int gameId, String text, int answer) {
        int points;
        int penalty;
        int value;
        switch (gameId) {
            case 201:
            case 301:
                // Text games score only a right answer, with value taken from the text and no
                // points or penalty.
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
            // These games give value but never points or a penalty.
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
        if (answer == 1) {
            return new int[]{points, value};
        }
        if (answer == 0) {
            return new int[]{penalty, 0};
        }
        return new int[]{0, 0};
    }

    public static String getPriceTotal(Context context, String currencyCode, long priceMicros) {
        // The same truncation applies: 12345678 micros gives "12.346", which becomes "12.34".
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

    public static boolean isListedLanguage(Context context, int languageId) {
        // A null context gives false even for a listed id.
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
        ArrayList<String> list = new ArrayList<>();
        try {
            AssetManager assets = context.getAssets();
            if (assets != null) {
                InputStream stream = assets.open("NameFiles/" + getOrCreateStoredValue(context) + ".txt");
                if (stream != null) {
                    // The name files are read as UTF-16 and split on whitespace. Any error ends
                    // reading and returns the entries gathered so far, which may be none.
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

    public static void rebuildExcludedContent(Context context, boolean force) {
        int groupsLanguageID = AppPrefs.getCourseGroupsCreatedForPhrases(context);
        int nativeGroupsLanguageID = AppPrefs.getGroupsCreatedForPhrases(context);

        int courseID = AppUtils.getOrCreateStoredValue(context);
        int nativeLanguageID = AppUtils.getLanguageId(context);

        // The tables are rebuilt only when the course or native language differs from the one they
        // were last built for, or when force is set.
        if (groupsLanguageID != courseID || nativeGroupsLanguageID != nativeLanguageID || force) {
            Database db = PhrasesDatabase.getInstance(context);
            if (db != null) {
                try {
                    if (db.database != null && db.database.isDatabaseIntegrityOk()) {
                        // Both tables are emptied and refilled in one transaction, so a failure
                        // part way rolls back to the previous contents instead of leaving them
                        // empty.
                        db.database.beginTransaction();

                        String strSql = "Delete from GroupRelations";
                        db.execSql(strSql);

                        // The rows are copied from the full table, leaving out presentations whose
                        // phrase is excluded for either the course or the native language.
                        strSql = "INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where PhraseID in (Select ItemID from ExcludeID where LanguageID = " + courseID + " or LanguageID = " + nativeLanguageID + "))";
                        db.execSql(strSql);

                        strSql = "Delete from Groups";
                        db.execSql(strSql);

                        strSql = "INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + courseID + " or LanguageID = " + nativeLanguageID + ")";
                        db.execSql(strSql);

                        db.database.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    reportDbError(e);
                } finally {
                    try {
                        if (db.database != null && db.database.isDatabaseIntegrityOk()) {
                            // If setTransactionSuccessful was not reached, ending the transaction
                            // rolls back the deletes.
                            if (db.database.inTransaction()) {
                                db.database.endTransaction();
                            }
                            // The language ids are recorded even after a failed rebuild, so the
                            // rebuild is not retried until a language changes or force is passed.
                            AppPrefs.setCourseGroupsCreatedForPhrases(context, courseID);
                            AppPrefs.setNativeLanguageGroupsCreatedForPhrases(context, nativeLanguageID);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    // bit flag of a game
    public static int getGameFlag(int type, int gameId) {
        // These three ids map to their flags whatever the type. Each other known game has its own
        // power of two, so flags can be ORed into one mask.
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
                    // Unknown ids fall back to 1, which is the same flag as an unlisted id of any
                    // other type.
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

    public static int[] getCheckedGameScore(Context context, int firstId, int parentGameId, int gameId, int itemId, String text, int answer) {
        int[] score = getGameScore(gameId, text, answer);
        int points = 0;
        int value;
        // Only the 312 and 216 parent games look up progress under the parent id. For them a wrong
        // answer costs a flat -6 instead of the game's own penalty.
        if (parentGameId != 312 && parentGameId != 216) {
            if (hasItemGameProgress(context, firstId, gameId, itemId)) {
                // Points count only when progress exists for this item, but value is returned
                // either way.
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

    public static String getHighlightColor(Context context, int type) {
        boolean nightMode = isNightMode(context);
        // Type 1 gets blue, and every other type gets plain white or black depending on night
        // mode.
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

    public static boolean isCourseLanguageListed(Context context) {
        return isListedLanguage(context, getOrCreateStoredValue(context));
    }

    //endregion

}
