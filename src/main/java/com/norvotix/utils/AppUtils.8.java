package com.norvotix.utils;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.MonthDisplayHelper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.billing.CompletedCourses;
import app.billing.SubscriptionManager;
import app.challenge.ChallengeManager;
import app.media.RemoteConfigReader;
import app.res2.IntegerRes;
import app.res2.StringIds;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;

import dialogs.InfoDialog;
import org.json.JSONException;
import org.json.JSONObject;

import settings.UserSettings;
import ui.Logger;

import models.PhraseEntry;

public abstract class AppUtils {

    /**
     * Returns a sixth of the measured width, or 0 when either argument is null.
     */
    public static int getGridItemSize(Context context, RecyclerView recyclerView) {
        if (context != null && recyclerView != null) {
            int itemSize = recyclerView.getMeasuredWidth() / 6;

            if (context.getResources().getInteger(IntegerRes.deviceType) == 0) {
                if (getFirebaseMessageActionUrl(context) == 2) {
                    try {
                        View recyclerViewParent = (View) recyclerView.getParent();
                        // Caps the item at half the parent's height so two rows fit. With width
                        // 1080 the item is 180; a parent height of 300 then gives 150. Any
                        // exception during the cast falls back to the width-based size.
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
     * Reads only the first row; 0 when there is no row or no cursor.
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
     * Takes months as "yyyy-MM" and returns a raw list of Date[2]: {first instant of the month,
     * first instant after its last day}. If first fails to parse, both calendars stay at the
     * current time and the list is empty.
     */
    public static List getMonthRanges(String first, String last) {
        List output = new ArrayList();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        Calendar calendarFirst = getDefaultCalendar();
        Calendar calendarLast = getDefaultCalendar();

        calendarFirst.setTimeInMillis(getCurrentTime());
        calendarLast.setTimeInMillis(getCurrentTime());

        try {
            calendarFirst.setTime(format.parse(first));
            calendarLast.setTime(format.parse(last));
            // Moves last one month forward so the loop's strict before() still emits the month
            // named by last. Equal first and last yield exactly one range.
            calendarLast.add(Calendar.MONTH, 1);

        } catch (ParseException e) {
            e.printStackTrace();
        }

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

            // End is day numDays at 00:00 plus a fixed 86,400,000 ms (fits in int), giving the
            // exclusive start of the next day rather than the month's last instant. Millis are not
            // cleared here but are already 0 after parsing "yyyy-MM".
            arr[1] = new Date(calendarLastForMonth.getTimeInMillis() + 24 * 60 * 60 * 1000);
            output.add(arr);
            calendarFirst.add(Calendar.MONTH, 1);
        }
        return output;
    }

    public static long getStartOfToday() {
        return getStartOfDay(-1);
    }

    /**
     * Free users get 1 only for last app 3, else 0. Others map 1 to 0, 3 to 2, and anything else
     * to 1.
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

    public static String[] getFormattedDates(Context context, int pageType, int subParentID, int id) {
        return getTopicTranslations(context, pageType, subParentID, id, 16);
    }

    /**
     * Advances cld in place, one day per step, until it reaches the start of today. A new range
     * opens on each day matching cld's original weekday. Callers that reuse cld see it moved.
     */
    public static List<Date[]> getWeekRanges(Context context, final Calendar cld) {

        int startDay = (new RemoteConfigReader()).getStartWeekday(context);
        List<Date[]> ranges = new ArrayList<>();
        Calendar mCal = getDefaultCalendar();
        mCal.setTimeInMillis(getCurrentTime());
        mCal.setFirstDayOfWeek(startDay);
        mCal.set(Calendar.HOUR_OF_DAY, 0);
        mCal.set(Calendar.MINUTE, 0);
        mCal.set(Calendar.SECOND, 0);
        int targetDay = cld.get(Calendar.DAY_OF_WEEK);
        while (cld.getTimeInMillis() < mCal.getTimeInMillis()) {
            boolean hasWeekStart = cld.get(Calendar.DAY_OF_WEEK) == targetDay;
            // A day equal to the previous range's end starts a new range there and retargets the
            // weekday, so ranges chain without gaps even when getNextWeekday ends off the original
            // weekday.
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
     * Compares as strings, so appId is matched by its decimal form.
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

    public static void showMessage(Context context, String message) {
        sendEmail(context, context.getResources().getString(StringIds.defaultMessage), message);
    }

    /**
     * Null prefix or suffix becomes empty, but a null text is appended as "null".
     */
    public static String concatNonNull(String prefix, String text, String suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix == null ? "" : prefix);
        sb.append(text);
        sb.append(suffix == null ? "" : suffix);
        return sb.toString();
    }

    /**
     * An empty list acts as no filter. value is boxed to Integer, so the list must hold Integers
     * to match.
     */
    public static boolean isEmptyOrContains(List list, int value) {
        if (list.isEmpty()) {
            return true;
        } else {
            return list.contains(value);
        }

    }

    public static int getDistinctGroupLevel(Context context, int presentationType, int defaultID) {
        int output = -1;
        Database database = getDatabase(context, presentationType);
        // Queries WordID when presentationType is 2, PhraseID otherwise. Only the first row is
        // read, and -1 means none.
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

    public static int getGroupLevel(Context context, int applicationID, int groupID) {
        int output = -1;
        Database database = getDatabase(context, applicationID);
        // The groupID argument is matched against PresentationID. Returns -1 when no group is
        // found.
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

    public static boolean isNotExcludedLanguage(int target) {
        return target != 11 && target != 35 && target != 37;
    }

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
     * Null subject or message falls back to the default string, and both are shown in a titled
     * dialog.
     */
    public static void sendEmail(Context context, String subj, String message) {
        if (subj == null)
            subj = context.getResources().getString(StringIds.defaultMessage);
        if (message == null)
            message = context.getResources().getString(StringIds.defaultMessage);
        new InfoDialog().showTitledMessage(context, subj, message);
    }

    public static void openNotificationSettings(Context context) {
        // NEW_TASK is needed because context may not be an Activity.
        context.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName()));
    }

    /**
     * Null or empty text returns an empty list, not partsCount blanks. Otherwise the list is
     * padded with "" to partsCount entries. partsCount 0 throws ArithmeticException on the
     * division.
     */
    public static ArrayList splitIntoParts(String text, int partsCount) {
        if (text == null || text.isEmpty()) return new ArrayList();

        final int len = text.length();
        final int N = partsCount;

        ArrayList ret = new ArrayList(N);

        int blk = len / N;
        int rem = len % N;

        int start = 0;  //  Starting index of a block
        for (int i = 1; i < N; ++i) {
            // The first rem blocks get one extra character. For example, length 10 and 3 parts
            // gives blk 3 and rem 1, so nominal ends are 4 and 7 before the boundary adjustment.
            int end = start + blk + ((i <= rem) ? 1 : 0);  //  An ending index of a block
            // Once a nominal end reaches the text's end, no more cuts are made; the rest goes into
            // the final part.
            if (end >= len) break;

            end = findWordBoundary(text, end, start, len);

            ret.add(text.substring(start, end).trim());
            start = end;
        }

        if (start < len) ret.add(text.substring(start).trim());
        else while (ret.size() < N) ret.add("");

        while (ret.size() < N) ret.add("");
        return ret;
    }

    public static boolean canScheduleExactAlarms(Context context) {
        try {
            // Below API 33 this reports true without asking AlarmManager; any exception also
            // yields true.
            if (Build.VERSION.SDK_INT >= 33) {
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

    public static int getTodayDayNumber() {
        return daysSinceEpoch(getCurrentTime());
    }

    public static long getCurrentDayStart() {
        return getUtcDayStart(0);
    }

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

    public static boolean isSubscriptionProduct(String sku) {
        // The two literal SKUs match ignoring case; list entries must match exactly.
        return sku.equalsIgnoreCase("com.fel.one.subscription") ||
                sku.equalsIgnoreCase("com.fel.one.family") ||
                getOneSubscriptionIds().contains(sku);
    }

    /**
     * Apps 209, 304 and 306 are restricted from level 2 up; apps 201, 301 and 22 at every level;
     * all others from level 1 up.
     */
    public static boolean isRestrictedLevel(int currentLevel, int targetApp) {
        if (targetApp == 209 || targetApp == 304 || targetApp == 306) {
            return currentLevel >= 2;
        }
        return targetApp == 201 || targetApp == 301 || targetApp == 22 || currentLevel >= 1;
    }

    public static boolean isPresentationAvailable(Context context, int pageId, int filterType, int appId, UserSettings settings) {
        // With levels filter 1, non-premium apps are hidden before any page rule applies.
        if (settings.getLevelsFilter() == 1 && !isPremiumLevel(appId)) return false;
        // Every inner branch returns, so page 9 never falls through into 8 or 23. Unlisted pages
        // always allow the presentation.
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
                    // Outside version mode 1, the store filter is checked before the per-app
                    // rules.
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

    public static boolean isAllowedByStore(Context context, int appId) {
        // Only applies the exclusion list when isSimilarLanguage holds; otherwise every app is
        // allowed.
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

    public static boolean isSpecialLanguage2(Context context) {
        List<Integer> predefineValues = new ArrayList<Integer>(Arrays.asList(80, 16, 21, 24, 34, 53, 49, 48));
        return predefineValues.contains(actual(context));
    }

    public static boolean hasChallengeAlphabet(Context context) {
        boolean output = false;

        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("Select ChallengeAlphabet from Languages where languageID = " + actual(context));
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // A stored text "null" in any case counts as no alphabet, like SQL NULL or "".
                if (cursor.getString(0) != null && !cursor.getString(0).isEmpty() && !cursor.getString(0).equalsIgnoreCase("null")) {
                    output = true;
                }
            }
            cursor.close();
        }
        return output;
    }

    public static boolean isChallengeReady(Context context) {
        return hasChallengeAlphabet(context) && (new ChallengeManager()).getRemainingMillis(context) == 0L;
    }

    /**
     * Reports true when the subscription status is inactive or the language has no descriptor for
     * app 3. Otherwise it is true only if some level of app 3 has State 2. A null cursor gives
     * false.
     */
    public static boolean hasCompletedLevels(Context context) {
        int langId = actual(context);
        if (!SubscriptionManager.getInstance(context).isCurrentStatusActive(langId)) return true;

        Database userLanguagesDB = UserDataDatabase.getLanguagesInstance(context);
        if (hasLanguageDescriptorFor(context, 3, langId)) {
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
                // Keeps the generic title when the database is not ready or has no row. Apps other
                // than 2 and 3 return "".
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
     * Words_ or Phrases_ table suffixed with actual(context). Returns the literal string "null"
     * when nothing is found.
     */
    public static String getPresentationTranslation(Context context, int filterType, int id) {
        String result = "null";
        int actImg = actual(context);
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
                    // Empty prefix or suffix counts as absent. Only the prefix has "#" removed.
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
     * Returns null when there is no row or the stored value is empty.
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

    public static String getFullName(PhraseEntry phraseEntry) {
        if (phraseEntry != null) {
            String prefix = phraseEntry.getPrefix();
            String suffix = phraseEntry.getSuffix();
            return AppUtils.concatNonNull(prefix, phraseEntry.getText(), suffix);
        }
        return "";
    }

    /**
     * Always "user" followed by 6 lowercase letters, one of 26^6 = 308,915,776 names; repeats are
     * possible.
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
        // Adds the default zone's offset first so day boundaries fall at local midnight. convert
        // truncates toward zero, so a negative local time just before the epoch still counts as
        // day 0.
        long localTime = time + TimeZone.getDefault().getOffset(time);
        return (int) TimeUnit.DAYS.convert(localTime, TimeUnit.MILLISECONDS);
    }

    public static String wrapTextInTwoLines(String input) {
        if (input == null || input.isEmpty()) return "";

        // Split at the space nearest to the middle, or at the middle if there is none
        int mid = input.length() / 2;
        int spaceBefore = input.lastIndexOf(' ', mid);
        int spaceAfter = input.indexOf(' ', mid);

        int spaceIndex = mid;
        // On a tie the earlier space wins. For "ab cd ef", mid is 4, spaces are at 2 and 5, and
        // the closer one at 5 gives "ab cd" / "ef". With no space at all, "abcdef" splits as "abc"
        // / "def".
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
     * course_id stays 0 unless planID is in one of the product lists. base_plan is added only when
     * planType is non-null. A JSONException yields "".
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
     * A value of -1 means now; the result is local midnight of that day in the default calendar's
     * zone.
     */
    public static long getStartOfDay(long timeInMs) {
        Calendar calendar = getDefaultCalendar();

        if (timeInMs != -1) calendar.setTimeInMillis(timeInMs);
        else calendar.setTimeInMillis(getCurrentTime());

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Special app IDs are returned unchanged. Others are lowered one char at a time with
     * Character.toLowerCase, without locale rules.
     */
    public static String lowerCaseUnless(String text, int appId) {
        if (isSpecialAppId(appId)) return text;
        ArrayList arrayList = new ArrayList();

        for (int i2 = 0; i2 < text.length(); i2++) {
            arrayList.add(i2, Character.toLowerCase(text.charAt(i2)));
        }
        String asd = "";

        for (Object value : arrayList) {
            asd += (value).toString();
        }

        return asd;
    }

    public static int calculateLifetimeDiscount(ProductPurchase currentProduct, ProductPurchase inPromoProduct) {
        int discount = 0;
        try {
            float currentProductPrice = currentProduct.getOneTimeOffer().getPriceAmountMicros() / 1000000.0f,
                    inPromoProductPrice = inPromoProduct.getOneTimeOffer().getPriceAmountMicros() / 1000000.0f;

            // Micros become currency units, the promo/current ratio becomes a percentage rounded
            // to the nearest 5, and that is subtracted from 100. For 28,000,000 against 40,000,000
            // the ratio is 70, so the discount is 30.
            discount = 100 - (5 * Math.round(((inPromoProductPrice / currentProductPrice) * 100f) / 5));
            Logger.getInstance().d("calculateDiscountLifeTime[" + inPromoProduct.getOneTimeOffer().getPriceAmountMicros() + ":" + currentProduct.getOneTimeOffer().getPriceAmountMicros() + "]=" + discount);
        } catch (Exception ex) {
        }
        // A result of 0 or 100, including the 0 left by a caught exception, is replaced by 30.
        return discount == 0 || discount == 100 ? 30 : discount;
    }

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

        // Null offer details leave discount at 0, which also becomes 30 here.
        return discount == 0 || discount == 100 ? 30 : discount;
    }

    public static void shareOnFacebook(final Activity context) {
        String appId = "YOUR_FACEBOOK_APP_ID";
        String appUrl = "https://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName();
        String sharerUrl = "https://www.facebook.com/dialog/share?app_id=" + appId + "&href=" + appUrl;

        openUrl(context, sharerUrl);
    }
}
