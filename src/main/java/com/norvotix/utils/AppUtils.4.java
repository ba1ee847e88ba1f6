package com.norvotix.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotix.activities.SplashActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.res2.AnimIds;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.StringIds;

import app.notify.ReminderNotificationBuilder;

import qi.x_2;

import cloud.DocumentResult;
import events.MessageEvent;
import games.GameEntry;
import games.UserSettings;
import words.WordEntry;

import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import storage.ProgressDatabase;
import app.storage.WordsDatabase;

/**
 * Static helpers for fragments, screen size, progress rows, game lists, notifications and
 * Firestore profile data; most swallow exceptions and return a default rather than throw.
 */
public abstract class AppUtils {

    /**
     * Returns quietly when the host is null or no fragment has the tag, and any exception from the
     * manager is swallowed.
     */
    public static void updateFragmentByTag(FragmentActivity host, String tag, boolean slideRightToLeft) {
        try {
            if (host == null) return;
            Fragment f = host.getSupportFragmentManager().findFragmentByTag(tag);
            if (f == null) return;
            updateFragment(host, f, slideRightToLeft);
        } catch (Exception e) {
        }
    }

    public static void replaceFragment(FragmentActivity host, Fragment fragmentToReplace) {
        if (host == null || fragmentToReplace == null) return;

        host.getSupportFragmentManager().s().
                setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim).
                r(fragmentToReplace).i();
    }

    public static Calendar getLocalCalendar() {
        return getCalendar(TimeZone.getDefault(), Locale.getDefault());
    }

    public static Calendar getUtcCalendar() {
        return getCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault());
    }

    /**
     * The time is taken from getCurrentTime rather than the moment of construction, so local and
     * UTC calendars read the same clock and differ only in zone and field split.
     */
    public static Calendar getCalendar(TimeZone zoneId, Locale localeId) {
        Calendar utcCalendar = Calendar.getInstance(zoneId, localeId);
        utcCalendar.setTimeInMillis(AppUtils.getCurrentTime());
        return utcCalendar;
    }

    public static int getScreenWidth(FragmentActivity activity) {
        // Starts at 0,0 so a failed or empty display query falls through to the getDisplayWidth
        // fallback below.
        Point sizeOfScreen = new Point(0, 0);
        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(sizeOfScreen);
        } catch (Exception e) {
        }

        if (sizeOfScreen.x > 0)
            return sizeOfScreen.x;

        return getDisplayWidth(activity);
    }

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

    public static int getDisplayMetric(Context context) {
        return getDensityDpi(context);
    }

    /**
     * Grows the child's touch area in pixels: multiplier 1 gives 10, 2 gives 30, 3 gives 50, and
     * any other value 5. A missing or finishing activity, or a null child, does nothing.
     */
    public static void expandTouchArea(Activity activity,
                                       View child,
                                       int multiplier) {
        if (activity == null
                || activity.isFinishing()
                || child == null)
            return;
        try {
            // The cast throws if the parent is not a View; the catch below swallows that.
            final View parent = (View) child.getParent();
            final int extraAreaPx;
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
            // Posting defers the work to the parent's message queue, so the child's bounds are
            // read after pending layout. The activity is checked again because it can finish in
            // between.
            parent.post(() -> {
                if (!activity.isFinishing()) {
                    TouchDelegate touchDelegate =
                            AppUtils.createExpandedTouchDelegate(activity,
                                    child,
                                    extraAreaPx);
                    if (touchDelegate != null) {
                        // A view holds a single TouchDelegate, so expanding a second child of the
                        // same parent replaces the first one's expansion.
                        parent.setTouchDelegate(touchDelegate);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing for wordId of 0 or less, yet still returns isKnow. itemType 2 writes word
     * progress; every other type writes phrase progress.
     */
    public static boolean updateProgress(Context context, int languageId, int itemType, int wordId, boolean isKnow) {
        if (wordId > 0) {
            Database sdb = ProgressDatabase.getInstance(context);
            String tableName;

            if (itemType == 2) {
                tableName = "progressWords";
            } else {
                tableName = "progressPhrases";
            }

            Cursor cFilter;
            cFilter = sdb.query("Select timestamp from " + tableName
                    + " where p_WP_ID = " + wordId
                    + " and languageID = " + languageId);

            // timestamp is kept as a bit set. An existing row's bits are OR'd with this type's
            // mask so bits set earlier are never cleared.
            int saveFlag = AppUtils.getFlagMask(itemType, 410);

            if (cFilter != null) {
                if (cFilter.getCount() > 0) {
                    cFilter.moveToFirst();
                    saveFlag = cFilter.getInt(0) | AppUtils.getFlagMask(itemType, 410);
                }
                cFilter.close();
            }

            ContentValues args = new ContentValues();
            args.put("changed", 1);
            args.put("isKnow", isKnow);
            args.put("knowEd", AppUtils.getCurrentTime());
            args.put("timestamp", saveFlag);

            // Update first; if no row matched, the same args, plus the key columns and zeroed
            // counters, are inserted as a new row.
            if (sdb.update(tableName,
                    args,
                    "languageID=? AND p_WP_ID=? ", new String[]{
                            String.valueOf(AppUtils.getOrCreateStoredValue(context)),
                            String.valueOf(wordId)}) == 0) {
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
     * Maps a topic to a slot from 1 to 6 by its order. itemType 2 reads words, 1 reads the
     * alphabet, anything else reads phrases. A topic that is not found, or any error, gives 1.
     */
    public static int getTopicPosition(Context context, int languageId, int itemType, int topicID) {
        try {
            int topicPosition = 0;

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

            // For the alphabet, topics are the children of TypeID 5 media with infoN1 = 1,
            // together with the TypeID 5 media with infoN1 = 2.
            if (itemType == 1)
                query = "Select MediaID, OrderID from Media where ParentMediaID in " +
                        "(Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 1 order by orderID) " +
                        "Union Select MediaID, OrderID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 2 order by orderID";

            Cursor cSpane = sdb.query(query);
            if (cSpane != null) {
                if (sdb.isOpen() && cSpane.getCount() > 0) {
                    cSpane.moveToFirst();
                    while (!cSpane.isAfterLast()) {
                        if (cSpane.getInt(0) == topicID){
                            topicPosition = cSpane.getPosition();
                            // Jumping to the last row lets the following moveToNext end the loop
                            // at the first match.
                            cSpane.moveToLast();
                        }
                        cSpane.moveToNext();
                    }
                }
                cSpane.close();
            }

            int positionOf6;
            // Zero-based position wraps every six. For example, position 13 gives 13 % 6 = 1, so
            // slot 2.
            positionOf6 = topicPosition % 6;
            topicPosition = positionOf6 + 1;
            return topicPosition;
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * In right-to-left languages each ASCII digit becomes the matching Extended Arabic-Indic
     * digit, so 205 becomes "۲۰۵"; otherwise the plain decimal string is returned.
     */
    public static String toLocalDigits(Context context, int number) {
        if (!isRtlLanguage(context))
            return String.valueOf(number);
        try {
            String pushString = "";
            char[] intArray = String.valueOf(number).toCharArray();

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

    public static boolean isRtlLanguage(Context context) {
        return isSpecialLanguage(context, getLanguageId(context));
    }

    public static void showFragment(FragmentActivity host, Fragment fragmentToShow) {
        if (host == null) return;
        try {
            // The enter and exit animations follow the reading direction, mirrored for
            // right-to-left languages.
            host.getSupportFragmentManager().s().
                    setCustomAnimations(
                            isRtlLanguage(host) ? AnimIds.enterRtl : AnimIds.enterLtr,
                            isRtlLanguage(host) ? AnimIds.exitRtl : AnimIds.exitLtr).
                    r(fragmentToShow).i();
        } catch (Exception e) {
        }
    }

    /**
     * Returns 3 or 1 for the listed pairs: languageId 2 with 2xx games, 3 with 3xx games. Any
     * other pair gives -1, including 216 and 312 from getItemIds.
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

    public static String getTextColor(Context context) {
        if (context != null && AppUtils.isDarkModeActive(context))
            return "#FFFFFF";

        return "#000000";
    }

    /**
     * Order is kept as listed, not sorted; an unknown typeId gives an empty list.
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
     * Each entry is {typeId, parsed id, 0}; the third slot is left at zero. A non-numeric id
     * throws NumberFormatException.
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

    public static void refreshGroupRelations(Context context, boolean isUpdateGame) {

        int autoWordGroupsFlag = AppPreferences.getCourseGroupsCreatedForWords(context);
        int groupsFlag = AppPreferences.getGroupsCreatedForWords(context);
        int autoWordGroups = AppUtils.getOrCreateStoredValue(context);
        int checkGroup = AppUtils.getLanguageId(context);

        // Rebuilding is skipped when the stored values already match the current ones, unless
        // isUpdateGame forces it.
        if (autoWordGroupsFlag == autoWordGroups
                && groupsFlag == checkGroup
                && !isUpdateGame) {
            return;
        }

        Database sdb = WordsDatabase.getInstance(context);

        try {
            if (sdb != null) {
                SQLiteDatabase database = sdb.database;
                // The integrity check comes before the transaction, so a damaged database is left
                // untouched.
                if (database != null && database.isDatabaseIntegrityOk()) {
                    sdb.database.beginTransaction();
                    // Rebuild the groups, leaving out items excluded for either language
                    sdb.execute("Delete from GroupRelations");
                    sdb.execute("INSERT INTO GroupRelations (GroupRelationID,GroupID,PresentationID,OrderID) SELECT GroupRelationID,GroupID,PresentationID,OrderID FROM GroupRelationsFull where PresentationID not in (Select PresentationID from Presentations where WordID in (Select ItemID from ExcludeID where LanguageID = " + autoWordGroups + " or LanguageID = " + checkGroup + "))");

                    sdb.execute("Delete from Groups");
                    sdb.execute("INSERT INTO Groups SELECT * FROM GroupsFull where GroupID not in (Select GroupID from ExcludeGroups where LanguageID = " + autoWordGroups + " or LanguageID = " + checkGroup + ")");
                    // If any statement throws, this is never reached and endTransaction in finally
                    // rolls back both deletes and inserts together.
                    sdb.database.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (sdb != null) {
                    SQLiteDatabase database = sdb.database;
                    if (database != null && database.isDatabaseIntegrityOk()) {
                        if (sdb.database.inTransaction())
                            sdb.database.endTransaction();
                        AppPreferences.setCourseGroupsCreatedForWords(context, autoWordGroups);
                        AppPreferences.setNativeLanguageGroupsCreatedForWords(context, checkGroup);
                    }
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns an empty string when no listed game has the id gID.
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
                    return gameList.get(i).getName();
                }
            }
        }


        return "";
    }

    /**
     * A word game's id is GameID + 200 and a phrase game's is GameID + 300; for example GameID 5
     * becomes 205 or 305. Only rows with a translation for languageId are listed, in Games.OrderID
     * order.
     */
    public static ArrayList loadGames(Context context, int languageId, int type, int wordId, int gid, UserSettings params, int levelId) {
        ArrayList<GameEntry> gamesList = new ArrayList<GameEntry>();
        Database sdb;
        if (type == 2) {
            sdb = WordsDatabase.getInstance(context);
        } else {
            sdb = PhrasesDatabase.getInstance(context);
        }
        // gid 8 restricts the list to GameIDs 17, 18 and 19, which always become 217 to 219.
        if (gid == 8) {
            Cursor cursor = sdb.query("Select a.GameID, a.LanguageTranslation from " +
                    "(Select GameID, LanguageTranslation from GameTranslations where LanguageID = " + languageId + " and GameID in " +
                    "(Select GameID from Games where GameID = 17 or GameID = 18 or GameID = 19 order by OrderID))as a " +
                    "Join Games as b on a.GameID = b.GameID order by b.OrderID");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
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
                        int val = cursor.getInt(0) + (type == 2 ? 200 : 300);
                        params.isUnlocked();
                        cursor.getString(1);
                        // A game is listed only if it is allowed at levelId and a presentation is
                        // available for it.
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
     * English symbols fix grouping at every three digits before the separator is swapped in;
     * 1234567 with ' ' gives "1 234 567". A null separator throws on unboxing.
     */
    public static String formatWithSeparator(int number, Character separator) {
        DecimalFormat format = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(separator);
        format.setDecimalFormatSymbols(symbols);
        return format.format(number);
    }

    /**
     * Levels 2 to 6 each get their own color id; any other level, including 1, gets the default.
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
     * Checks against getLifetimeProductIds, not against getSkuList.
     */
    public static boolean isSkuKnown(String sku) {
        return getLifetimeProductIds().contains(sku);
    }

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

    public static void showPromotionNotification(Activity activity) {
        // On Android 13 and later, nothing is posted unless the check below passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !t1.p_2.d(activity).a()) {
            return;
        }
        try {
            String channelId = "Promotions";
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            boolean isExists = false;
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
            for (NotificationChannel c : channelList) {
                if (c.getId().equals(channelId) == true) {
                    isExists = true;
                    break;
                }
            }

            // The channel is created only once; an existing channel keeps the settings the user
            // chose.
            if (!isExists)
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, activity.getResources().getString(StringIds.promotionsChannelName), NotificationManager.IMPORTANCE_DEFAULT));

            Intent notificationIntent = new Intent(activity, SplashActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("isNotificationAction", true);
            notificationIntent.setAction("on_boarding");
            notificationIntent.putExtra("on_boarding", "true");
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. ONE_SHOT lets
            // the intent fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            t1.m_2.e_2 mBuilder = new ReminderNotificationBuilder(activity, channelId, activity.getResources().getString(StringIds.promotionTitle), activity.getResources().getString(StringIds.promotionText));
            mBuilder.g(true).z(-2).I(1).B(true).l(pendingIntent);
            // Notification id 0 is fixed, so a new promotion replaces the one still shown.
            notificationManager.notify(0, mBuilder.c());
        } catch (Exception e) {
        }
    }

    /**
     * Every non-blank sign loaded for languageId is removed from the string wherever it occurs.
     */
    public static String removeExcludedWords(Context context, String string, int languageId) {
        ArrayList endSigns = AppUtils.loadEndSigns(context, languageId);
        if (endSigns.size() > 0) {
            for (Object symbol : endSigns) {
                // Whitespace-only signs are skipped so spaces between words are never stripped.
                if (!((String) symbol).trim().isEmpty())
                    string = string.replace((String) symbol, "");
            }
        }

        return string;
    }

    public static int getStringResourceId(Context context, String resourceIdName) {
        // Returns 0 when no string resource has that name.
        return context.getResources().getIdentifier(resourceIdName, "string", context.getPackageName());
    }

    /**
     * Every element must be a WordEntry; each becomes {id, groupId}.
     */
    public static ArrayList toIntArrayList(ArrayList list) {
        ArrayList newList = new ArrayList();

        for (Object record : list) {
            newList.add(new int[]{((WordEntry) record).getId(), ((WordEntry) record).getGroupId()});
        }

        return newList;
    }

    /**
     * Nothing is written when no user is signed in or no token is stored. A failed read uploads
     * nothing.
     */
    public static void saveFcmToken(Context context) {
        x_2 user = FirebaseAuth.getInstance().f();
        if (user == null)
            return;
        String fcm = AppPreferences.getFirebaseMessageToken(context);
        if (fcm.isEmpty()) {
            return;
        }
        String id = AppUtils.getUserId(context, user);

        FirebaseFirestore.f().c("app").E("c_v1").k("u").E(id).n().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DocumentResult result = (DocumentResult) task.getResult();
                    ArrayList<String> fcmArray = new ArrayList<>();
                    if (result.exists()) {
                        if (result.contains("profile")) {
                            Map<String, Object> document = (Map<String, Object>) result.get("profile");
                            if (document != null && document.containsKey("fcm")) {
                                fcmArray = (ArrayList) document.get("fcm");
                                // Only the oldest entry is dropped before the new one is added, so
                                // [a, b, c] plus d becomes [b, c, d].
                                if (fcmArray != null && fcmArray.size() >= 3) // keep at most three tokens
                                    fcmArray.remove(0);
                            }
                        }
                    }

                    if (fcmArray == null)
                        fcmArray = new ArrayList<>();

                    // The token is appended even when it is already in the list.
                    fcmArray.add(fcm);

                    uploadFcmTokens(context, fcmArray);

                }
            }
        });
    }

    public static void loadUserProfile(Context context) {
        x_2 user = FirebaseAuth.getInstance().f();
        if (user == null)
            return;
        String id = AppUtils.getUserId(context, user);

        // A missing profile document or a failed read leads to saveUsernameToFirestore.
        FirebaseFirestore.f().c("app").E("c_v1").k("u_p").E(id).n().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DocumentResult result = (DocumentResult) task.getResult();
                    if (result.exists()) {
                        Map<String, Object> document = (Map<String, Object>) result.get("profile");
                        AppPreferences.setUserNormalName(context, (String) document.get("username"));
                        // Event 104 is posted only after the username has been stored.
                        tx.c_2.c().l(new MessageEvent(104));
                    } else {
                        saveUsernameToFirestore(context);
                    }
                } else {
                    saveUsernameToFirestore(context);
                }
            }
        });
    }

}
