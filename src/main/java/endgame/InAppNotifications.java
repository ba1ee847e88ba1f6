/*
 * Keeps in-app notifications as rows of a Notifications table keyed by id and language, with
 * per-user SharedPreferences holding dismiss flags, "already counted" flags, session stamps and
 * download timestamps. The check methods test progress, subscription and setting conditions, gate
 * each id through canShow or isEnabled, and then write rows through saveNotification or retire
 * them through removeNotification. getNotifications and getNotificationCount read the rows back
 * with getNotificationsQuery and filter them with shouldShow. Their text comes from string
 * resources or from a JSON file that downloadFromStorage and fetchAndStore fetch into the app's
 * files directory. Column whenShow carries the schedule: 0 shows at once, 1 shows once per
 * session, and a larger value is a time before which the row stays hidden.
 */
package endgame;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.billing.CountStats;
import app.billing.ProgressCalculator;
import app.billing.ProgressCalculator2;
import app.billing.SubscriptionManager;
import app.challenge.ChallengeManager;
import org.greenrobot.eventbus.EventBus;
import events.GameEvent;
import app.models.NotificationItem;
import app.media.RemoteConfigReader;
import app.media.TutorialManager;
import app.review.model.ProgressSummary;
import app.review.model.ReviewItem;
import app.review.model.ReviewRecord;
import app.review.model.RuleResult;
import app.res2.StringIds;
import app.review2.ReviewLoadTask;
import app.storage.Database;
import app.storage.UserDataDatabase;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import ui.Logger;

import org.json.JSONObject;

/**
 * All state lives in the database and in SharedPreferences, so the fresh instances that some
 * methods create behave the same as this one.
 */
public class InAppNotifications {

    /**
     * Base of the SharedPreferences file name; getPreferences appends a prefix of the user's
     * database name, so every flag below is kept per user.
     */
    public final String prefsName;
    /**
     * TIMESTAMP_KEY plus a file name stores the cloud creation time of the last downloaded JSON
     * file, which fetchAndStore compares against.
     */
    public final String TIMESTAMP_KEY;
    /**
     * When DON_T_SHOW_KEY plus an id holds true, isDismissed returns true and both canShow and
     * shouldShow block that id.
     */
    public final String DON_T_SHOW_KEY;
    /**
     * Prefix for per-item flags; a missing key reads as true, so each item counts once and is then
     * stored as false.
     */
    public final String REVIEW_KEY;
    /**
     * SESSION_KEY plus an id holds the session id that was current when a whenShow 1 row was
     * saved; shouldShow compares against it.
     */
    public final String SESSION_KEY;
    /**
     * SPEECH_COUNT_KEY plus a day number holds that day's counter, so the count starts from zero
     * on each new day.
     */
    public final String SPEECH_COUNT_KEY;

    public InAppNotifications() {
        this.prefsName = "inAppNot";
        this.TIMESTAMP_KEY = "timestamp_";
        this.DON_T_SHOW_KEY = "dontshow_";
        this.REVIEW_KEY = "review_";
        this.SESSION_KEY = "created_session_";
        this.SPEECH_COUNT_KEY = "speech_count_";
    }

    /**
     * Static bridge that the anonymous listeners in downloadFromStorage call to reach
     * fetchAndStore on this instance.
     */
    public static void handleDownload(InAppNotifications notification, Context context, StorageReference ref, StorageMetadata meta, String fileName) {
        notification.fetchAndStore(context, ref, meta, fileName);
    }

    /**
     * Runs the periodic checks in a fixed order; an exception in any check ends the remaining
     * checks without a trace.
     */
    public void checkAll(Context ctx) {
        if (ctx == null)
            return;

        try {
            // checkTopicalReviews and checkGrammarProgress both write id 24, with data "7" and
            // "3"; whichever saves last decides the stored additionalData.
            checkTopicalReviews(ctx, 2);
            checkNotification23(ctx);
            checkNotification16(ctx);
            checkNotification17(ctx);
            checkNotification19(ctx, 2);
            checkGrammarProgress(ctx, 2);
            checkProgressCounts(ctx);
            checkNotification48(ctx);
            checkNotification47(ctx);
            checkNotification52(ctx);
            // With 30 days passed, checkRepeatNotification only reschedules when the id 53 row
            // already has a whenShow above 0.
            checkRepeatNotification(ctx, 2592000000L);
        } catch (Exception e) {
        }
    }

    /**
     * Sums word counts from getLessons and saves global id 26 or 27 with whenShow 1, so each shows
     * once per session; canShow blocks both ids while a subscription is active.
     */
    public final void checkProgressCounts(Context ctx) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        int totalProgress = 0;

        if (isEnabled(ctx, 26)) {
            // Example: summaries with 150, 200 and 60 words sum to 410, which reaches 400 and
            // saves id 26 with app 2.
            ArrayList progressSummaries = new ReviewLoadTask(ctx, false).getLessons(ctx, language, 2, 6);

            for (int i = 0; i < progressSummaries.size(); i++) {
                totalProgress += ((ProgressSummary) progressSummaries.get(i)).getWordCount();
            }

            if (totalProgress >= 400)
                addGlobalAppNotification(ctx, 26, 2, 1L);
        }

        // Math.min needs both audio levels, for the stored language and for the native language,
        // to be above 1.
        if (isEnabled(ctx, 27) && Math.min(AppUtils.getAudioLevelAvailableForApplication(ctx, 3, language),
                AppUtils.getAudioLevelAvailableForApplication(ctx, 3, AppPreferences.getNativeLanguageCodeForDb(ctx))) > 1) {
            // The total is reset because the block above may already have filled it from the other
            // lesson list.
            totalProgress = 0;
            ArrayList progressSummaries = new ReviewLoadTask(ctx, false).getLessons(ctx, language, 3, 6);
            for (int i = 0; i < progressSummaries.size(); i++) {
                totalProgress += ((ProgressSummary) progressSummaries.get(i)).getWordCount();
            }

            // The threshold here is 250, lower than the 400 used for id 26, and the row is saved
            // with app 3.
            if (totalProgress >= 250)
                addGlobalAppNotification(ctx, 27, 3, 1L);
        }
    }

    /**
     * Counts speech uses per day and schedules id 51 at once when a call finds today's count
     * already at 5.
     */
    public void incrementSpeechCount(Context ctx) {
        if (ctx == null)
            return;

        if (isEnabled(ctx, 51)) {
            // COUNT INCREMENT
            SharedPreferences pref = getPreferences(ctx);
            if (pref != null) {
                long countToday = AppUtils.getTodayDayNumber();

                int count = pref.getInt(SPEECH_COUNT_KEY + countToday, 0);
                // Example: calls one to five store 1 through 5; the sixth call reads 5, saves id
                // 51 with whenShow 0 and stops counting.
                if (count >= 5) {
                    scheduleNotification(ctx, 51, 0L);
                    return;
                }

                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    int predictionCount = pref.getInt(SPEECH_COUNT_KEY + countToday, 0);
                    editor.putInt(SPEECH_COUNT_KEY + countToday, predictionCount + 1);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles only id 53 as a global row and schedules nothing unless a row for it already exists.
     */
    public void checkRepeatNotification(Context context, long time) {
        if (context == null)
            return;

        int id = 53;
        if (isEnabled(context, id) && !AppPreferences.isReferClicked(context)) {
            // Language 0 selects the global row, the same row that isEnabled checks.
            String sql = "Select whenShow from Notifications where id = " + id + " and " + "language" + " = " + 0;
            Cursor resultSet = UserDataDatabase.getInstance(context).query(sql);
            boolean canShow = false;

            if (resultSet != null) {
                if (resultSet.getCount() > 0) {
                    resultSet.moveToFirst();
                    long whenShow = resultSet.getLong(0);

                    // Not scheduled yet: 10 days; already scheduled: 30 days
                    if (whenShow == 0) {
                        // Example: a row with whenShow 0 and time 864000000 (10 days) gets
                        // whenShow set to now plus 10 days; with 2592000000, as checkAll passes,
                        // nothing changes.
                        canShow = time == 864000000L;
                    } else if (whenShow > 0) {
                        canShow = time == 2592000000L;
                    }
                }
                // The cursor is closed on both branches before scheduling, so the update in
                // saveNotification runs with no open result set.
                resultSet.close();
            }
            if (canShow)
                scheduleNotification(context, id, AppUtils.getCurrentTime() + time);
        }
    }

    /**
     * Saved with whenShow 1, so the row appears once per session; canShow puts id 52 in the
     * seven-day cooldown group.
     */
    public final void checkNotification52(Context ctx) {
        if (ctx != null && isEnabled(ctx, 52))
            scheduleNotification(ctx, 52, 1L);
    }

    /**
     * saveNotification already posts GameEvent(25) for a schedule of 0, so this call leads to two
     * such events.
     */
    public void checkNotification13(Context ctx) {
        if (ctx != null && isEnabled(ctx, 13)) {
            scheduleNotification(ctx, 13, 0L);
            EventBus.getDefault().post(new GameEvent(25));
        }
    }

    public void checkNotification49(Context context) {
        if (context != null && isEnabled(context, 49))
            scheduleNotification(context, 49, 0L);
    }

    public void checkNotification50(Context context) {
        if (context != null && isEnabled(context, 50))
            scheduleNotification(context, 50, 0L);
    }

    /**
     * Downloads the JSON file for fileName into files/inappnotifications when the cloud copy is
     * newer than the stored timestamp or the local file is missing.
     */
    public final void fetchAndStore(final Context ctx, StorageReference ref, StorageMetadata meta, final String fileName) {
        if (ctx == null)
            return;

        // Starts at 0 when nothing was stored, so the first call always downloads.
        long currentStamp = getTimestamp(ctx, fileName);
        final long cloudFileStamp = meta.getCreationTimeMillis();

        // The same folder is read by getNotificationFilePath, so the file name chosen here decides
        // which language file the readers find.
        String outputPath = ctx.getFilesDir().getAbsolutePath() + "/inappnotifications/";

        // LOAD IF NEWLY UPDATED FILE OR NOT EXISTS
        File file = new File(outputPath, fileName);
        if (currentStamp < cloudFileStamp || !file.exists()) {
            // The folder must exist before getFile writes the target file into it.
            AppUtils.createDirectory(outputPath);

            ref.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The timestamp is stored only after a successful download, so a failed
                    // download is tried again on the next call.
                    saveTimestamp(ctx, fileName, cloudFileStamp);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Only reads the message; nothing is stored, so the old timestamp stays in
                    // place.
                    if (exception.getMessage() != null)
                        exception.getMessage();
                }
            });
        }
    }

    /**
     * Reads "button_<key>_2" from the JSON file, where the key comes from getMessageId.
     */
    public final String getButton2(Context ctx, int id) {
        return getLocalizedText(ctx, "button_", id, "_2");
    }

    /**
     * Reads "button_<key>_1" from the JSON file; null when the file or the key is missing.
     */
    public final String getButton1(Context ctx, int id) {
        return getLocalizedText(ctx, "button_", id, "_1");
    }

    /**
     * Returns null only when ctx is null; getNotifications skips a row when this happens.
     */
    public String[] getButtons(Context ctx, int id) {
        if (ctx == null)
            return null;

        switch (id) {
            case 2:
            case 3:
            case 4:
                // Ids 2 to 4 get a positive and a negative prompt button from resources.
                return new String[]{ctx.getResources().getString(StringIds.prompt_button_positive), ctx.getResources().getString(StringIds.prompt_button_negative)};
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
                // These ids get a single button.
                return new String[]{ctx.getResources().getString(StringIds.single_button)};
            case 7:
                // Ids 7, 8 and 9 share the positive text and differ in the second button.
                return new String[]{ctx.getResources().getString(StringIds.progress_button_positive), ctx.getResources().getString(StringIds.progress_7_button)};
            case 8:
                return new String[]{ctx.getResources().getString(StringIds.progress_button_positive), ctx.getResources().getString(StringIds.progress_8_button)};
            case 9:
                return new String[]{ctx.getResources().getString(StringIds.progress_button_positive), ctx.getResources().getString(StringIds.progress_9_button)};
            case 54:
                return new String[]{ctx.getResources().getString(StringIds.notification_54_button_first), ctx.getResources().getString(StringIds.notification_54_button_second)};
            default:
                String button2 = getButton2(ctx, id);
                String button1 = getButton1(ctx, id);

                // With both texts present the "_2" text comes first; example: id 16 yields
                // {button_10_2, button_10_1}.
                if (button2 != null && button1 != null)
                    return new String[]{button2, button1};
                // When "_2" is missing, the array holds only the "_1" text, which can itself be
                // null.
                return new String[]{button1};
        }
    }

    /**
     * Returns 0 when there are no preferences or no stored session, which differs from a real
     * session id, so shouldShow then shows the row.
     */
    public long getCreatedSession(Context ctx, int id) {
        SharedPreferences prefs = getPreferences(ctx);
        if (prefs != null)
            return prefs.getLong(SESSION_KEY + id, 0L);

        return 0L;
    }

    /**
     * Passed into each NotificationItem; ids not listed, for example 10, 15 to 23, 25, 29, 35, 45,
     * 47, 52 and 53, return true.
     */
    public final boolean isRepeatable(int id) {
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 24:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
                return false;
            default:
                return true;
        }
    }

    /**
     * Counts rows with isKnow = 1 in the given table, and returns 0 when the cursor is null or
     * empty.
     */
    public final int countKnownRows(Context ctx, String tableName) {
        int count = 0;
        // The table name is joined into the SQL as text, so callers pass fixed names such as
        // "progressWords".
        String sql = "Select Count() from " + tableName + " where isKnow = 1";

        Cursor resultSet = UserDataDatabase.getInstance(ctx).query(sql);

        if (resultSet != null) {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                count = resultSet.getInt(0);
            }
            resultSet.close();
        }
        return count;
    }

    /**
     * Looks for a file named after the native language code first, then the file "16"; returns
     * null when neither exists.
     */
    public final String getNotificationFilePath(Context ctx) {
        if (ctx == null)
            return null;

        String filePath = ctx.getFilesDir().getAbsolutePath() + "/inappnotifications/" + AppPreferences.getNativeLanguageCodeForDb(ctx);

        // Fall back to the default language file
        if (!new File(filePath).exists()) {
            filePath = ctx.getFilesDir().getAbsolutePath() + "/inappnotifications/16";
        }

        // Checked again because the "16" file may be missing too.
        if (new File(filePath).exists())
            return filePath;

        return null;
    }

    /**
     * A missing value reads as 0, so any cloud creation time counts as newer.
     */
    public long getTimestamp(Context ctx, String id) {
        SharedPreferences prefs = getPreferences(ctx);
        if (prefs != null)
            return prefs.getLong(TIMESTAMP_KEY + id, 0L);

        return 0L;
    }

    /**
     * Ids 3 to 9, 12, 13 and 54 read resources; all others read "message_<key>" from the JSON
     * file.
     */
    public String getMessage(Context ctx, int id) {
        if (ctx == null)
            return null;

        switch (id) {
            case 12:
                return ctx.getString(StringIds.notification_12_message);
            case 13:
                return ctx.getString(StringIds.notification_13_message);
            case 54:
                return ctx.getString(StringIds.notification_54_message);
            case 3:
                // getResources().getString and ctx.getString return the same resource text.
                return ctx.getResources().getString(StringIds.notification_3_message);
            case 4:
                return ctx.getResources().getString(StringIds.notification_4_message);
            case 5:
                return ctx.getString(StringIds.notification_5_message);
            case 6:
                return ctx.getString(StringIds.notification_6_message);
            case 7:
                return ctx.getString(StringIds.notification_7_message);
            case 8:
                return ctx.getString(StringIds.notification_8_message);
            case 9:
                return ctx.getString(StringIds.notification_9_message);
            default:
                // Ids with no mapping in getMessageId use key 0, so "message_0".
                return getLocalizedText(ctx, "message_", id, "");
        }
    }

    // Maps a notification id to its key number in the downloaded JSON file
    public final int getMessageId(int id) {
        switch (id) {
            case 14:
                return 1;
            case 15:
                return 2;
            case 16:
                return 10;
            case 17:
                return 11;
            case 18:
                return 6;
            case 19:
                return 7;
            case 20:
                return 3;
            case 21:
                return 5;
            case 22:
                return 4;
            case 23:
                return 9;
            case 24:
                return 8;
            case 25:
                return 12;
            case 26:
                return 25;
            case 27:
                return 26;
            case 28:
                return 13;
            case 29:
                return 14;
            case 30:
                return 15;
            case 31:
                return 16;
            case 32:
                return 17;
            case 33:
                return 19;
            case 34:
                return 20;
            case 35:
                return 23;
            case 36:
                return 18;
            case 37:
                return 21;
            case 38:
                return 22;
            case 39:
                return 24;
            case 40:
                return 28;
            case 41:
                return 29;
            case 42:
                return 30;
            case 43:
                return 31;
            case 44:
                return 32;
            case 45:
                return 33;
            case 46:
                return 34;
            case 47:
                return 27;
            case 48:
                return 35;
            case 49:
                return 36;
            case 50:
                return 37;
            case 51:
                return 38;
            case 52:
                return 39;
            case 53:
                return 40;
            // Ids 1, 2, 10, 11 and any unlisted id share key 0, so they read the same JSON
            // entries.
            default:
                return 0;
        }
    }

    /**
     * Builds the key from prefix, mapped id and suffix, reads the whole JSON file on each call,
     * and fills in score values for some ids.
     */
    public final String getLocalizedText(Context ctx, String prefix, int id, String suffix) {
        // The grouping character handed to formatWithSeparator for every number written into a
        // text.
        Character separator = ',';
        if (ctx == null)
            return null;

        String filePath = getNotificationFilePath(ctx);
        if (filePath != null) {
            // Example: id 16 with prefix "title_" and suffix "" gives "title_10"; with "button_"
            // and "_1" it gives "button_10_1".
            String key = prefix + getMessageId(id) + suffix;
            JSONObject json = readJsonFile(new File(filePath));

            try {
                String data;
                // isNull is true for a missing key and for JSON null; when readJsonFile returned
                // null this call throws, and the catch below makes the method return null.
                if (!json.isNull(key))
                    data = json.optString(key);
                else
                    data = null;

                if (data != null) {
                    switch (id) {
                        case 28:
                        case 29:
                            // The literal "20,000" in the text is replaced by the formatted
                            // destination score.
                            return data.replace("20,000", AppUtils.formatWithSeparator(AppUtils.getDestinationScore(ctx), separator));
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                            // The one format argument is the first value from getScores.
                            return AppUtils.formatOneArg(data, AppUtils.formatWithSeparator(new ProgressCalculator().getScores(ctx)[0], separator));
                        case 36:
                        case 37:
                            int current = new ProgressCalculator().getScores(ctx)[0];
                            // Example: a score of 6000 with a destination of 20000 fills in 6000
                            // and 14000, both formatted with ','.
                            return AppUtils.formatTwoArgs(data, AppUtils.formatWithSeparator(current, separator), AppUtils.formatWithSeparator(AppUtils.getDestinationScore(ctx) - current, separator));
                        default:
                            return data;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return null;
    }

    /**
     * Returns null when ctx, the database, the text file or the cursor is missing; otherwise a
     * list, possibly empty, ordered by time, newest first.
     */
    public ArrayList getNotifications(Context ctx) {
        if (ctx == null)
            return null;

        // The current language, passed to shouldShow for its subscription and setting tests.
        int language = AppUtils.getOrCreateStoredValue(ctx);

        Database db = UserDataDatabase.getInstance(ctx);
        if (db == null)
            return null;

        // Without the JSON file no localized text can be built, so nothing is listed.
        String filePath = getNotificationFilePath(ctx);
        if (filePath == null)
            return null;

        ArrayList list = new ArrayList<>();

        Cursor resultSet = db.query(getNotificationsQuery(ctx));

        if (resultSet != null) {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    int id = resultSet.getInt(resultSet.getColumnIndex("id"));
                    int rowLanguage = resultSet.getInt(resultSet.getColumnIndex("language"));
                    int app = resultSet.getInt(resultSet.getColumnIndex("app"));
                    String title = resultSet.getString(resultSet.getColumnIndex("title"));
                    String message = resultSet.getString(resultSet.getColumnIndex("message"));

                    long time = resultSet.getLong(resultSet.getColumnIndex("time"));

                    // whenShow is read as an int and passed to shouldShow as the state.
                    boolean show = shouldShow(ctx, id, language, resultSet.getInt(resultSet.getColumnIndex("whenShow")));

                    if (show) {
                        String[] buttons = getButtons(ctx, id);
                        // getButtons returns null only for a null ctx, which was ruled out above,
                        // so this normally passes.
                        if (buttons != null) {
                            // && binds tighter than ||, so a non-empty title or a non-empty
                            // message is enough; saveNotification stores "" for null text, so only
                            // addTextNotification rows take this branch.
                            if (title != null && !title.isEmpty() || message != null && !message.isEmpty()) {
                                // Rows with stored text get no subtitle and no additional data.
                                list.add(new NotificationItem(id, rowLanguage, app, 0, title, message, null, getButtons(ctx, id), getImageUrls(ctx, id), isRepeatable(id), time, null));
                            } else {
                                // Stored row has no text: use the localized texts
                                String data = resultSet.getString(resultSet.getColumnIndex("additionalData"));
                                String localizedTitle = getTitle(ctx, id);
                                String localizedMessage = getMessage(ctx, id);
                                // Rows without stored text are skipped unless both a localized
                                // title and a localized message exist.
                                if (localizedTitle != null && localizedMessage != null) {
                                    // An empty additionalData becomes null in the item.
                                    list.add(new NotificationItem(id, rowLanguage, app, 0, localizedTitle, localizedMessage, getSubtitle(ctx, id), buttons, getImageUrls(ctx, id), isRepeatable(id), time, data != null && !data.isEmpty() ? data : null));
                                }
                            }
                        }
                    }
                    // Every row advances the cursor, whether it was listed or skipped.
                    resultSet.moveToNext();
                }
            }
            resultSet.close();
            return list;
        }

        return null;
    }

    /**
     * Uses the same query and shouldShow filter as getNotifications but counts rows with a
     * localized title, ignoring stored text and message.
     */
    public int getNotificationCount(Context ctx) {
        if (ctx == null)
            return 0;

        int count = 0;
        int language = AppUtils.getOrCreateStoredValue(ctx);

        Database db = UserDataDatabase.getInstance(ctx);
        if (db == null)
            return 0;

        String filePath = getNotificationFilePath(ctx);
        if (filePath == null)
            return 0;

        Cursor resultSet = db.query(getNotificationsQuery(ctx));
        if (resultSet != null) {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    int id = resultSet.getInt(resultSet.getColumnIndex("id"));
                    int whenShow = resultSet.getInt(resultSet.getColumnIndex("whenShow"));
                    boolean show = shouldShow(ctx, id, language, whenShow);
                    if (show) {
                        String localizedTitle = getTitle(ctx, id);
                        // Example: a text row whose id has no localized title is listed by
                        // getNotifications but not counted here.
                        if (localizedTitle != null)
                            count++;
                    }
                    resultSet.moveToNext();
                }
            }
            resultSet.close();
        }

        return count;
    }

    /**
     * Selects unread global (language 0) and current-language rows whose whenShow is 0, 1 or a
     * time already past; a row with whenShow of now plus 7 days stays out until then.
     */
    public final String getNotificationsQuery(Context ctx) {
        return "Select * from Notifications where (language = 0 or language = " + AppUtils.getOrCreateStoredValue(ctx) + ") and readed = 0 and ((whenShow = 0 or whenShow = 1) or whenShow < " + AppUtils.getCurrentTime() + ") ORDER BY time DESC";
    }

    /**
     * Only ids 3 and 4 have subtitles; every other id gets null.
     */
    public String getSubtitle(Context ctx, int id) {
        if (ctx == null)
            return null;

        if (id == 3)
            return ctx.getResources().getString(StringIds.notification_3_subtitle);
        if (id == 4)
            return ctx.getResources().getString(StringIds.notification_4_subtitle);

        return null;
    }

    /**
     * Returns null for a null ctx, and callers then fall back to their defaults.
     */
    public final SharedPreferences getPreferences(Context ctx) {
        if (ctx != null)
            // The user's database name: the user id once signed in (the same value as
            // getCurrentUserId), "languages_user_data" for a guest, whose user id is null.
            return ctx.getSharedPreferences(prefsName + "_" + AppPreferences.getCurrentUserDb(ctx).substring(0, 14), Context.MODE_PRIVATE);
        return null;
    }

    /**
     * Uses the same split as getMessage: resource titles for fixed ids, "title_<key>" from the
     * JSON file for the rest.
     */
    public String getTitle(Context ctx, int id) {
        if (ctx == null)
            return null;

        switch (id) {
            case 12:
                return ctx.getString(StringIds.notification_12_title);
            case 13:
                return ctx.getString(StringIds.notification_13_title);
            case 54:
                return ctx.getString(StringIds.notification_54_title);
            case 3:
                return ctx.getResources().getString(StringIds.notification_3_title);
            case 4:
                return ctx.getResources().getString(StringIds.notification_4_title);
            case 5:
                return ctx.getString(StringIds.notification_5_title);
            case 6:
                return ctx.getString(StringIds.notification_6_title);
            case 7:
                return ctx.getString(StringIds.notification_7_title);
            case 8:
                return ctx.getString(StringIds.notification_8_title);
            case 9:
                return ctx.getString(StringIds.notification_9_title);
            default:
                // A null title keeps text-less rows out of both getNotifications and
                // getNotificationCount.
                return getLocalizedText(ctx, "title_", id, "");
        }
    }

    /**
     * Maps ids to pairs of numbers for findSubcategoryInfo; ids 25 to 27 share one pair, 30 to 35
     * share another, and unlisted ids get null.
     */
    public final String[] getImageUrls(Context ctx, int id) {
        if (ctx == null)
            return null;

        switch (id) {
            case 16:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 2);
            case 17:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 3);
            case 18:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 4);
            case 19:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 5);
            case 20:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 6);
            case 21:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 7);
            case 22:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 8);
            case 23:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 9);
            case 24:
                return new TutorialManager().findSubcategoryInfo(ctx, 6, 10);
            case 25:
            case 26:
            case 27:
                return new TutorialManager().findSubcategoryInfo(ctx, 11, 1);
            case 28:
            case 29:
                return new TutorialManager().findSubcategoryInfo(ctx, 11, 2);
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                return new TutorialManager().findSubcategoryInfo(ctx, 12, 1);
            case 36:
                return new TutorialManager().findSubcategoryInfo(ctx, 10, 1);
            case 37:
                return new TutorialManager().findSubcategoryInfo(ctx, 13, 2);
            case 38:
                return new TutorialManager().findSubcategoryInfo(ctx, 14, 1);
            case 41:
                return new TutorialManager().findSubcategoryInfo(ctx, 7, 1);
            case 43:
                return new TutorialManager().findSubcategoryInfo(ctx, 5, 2);
            case 45:
                return new TutorialManager().findSubcategoryInfo(ctx, 4, 1);
            case 46:
                return new TutorialManager().findSubcategoryInfo(ctx, 4, 7);
            case 47:
                return new TutorialManager().findSubcategoryInfo(ctx, 3, 11);
            case 49:
                return new TutorialManager().findSubcategoryInfo(ctx, 3, 8);
            case 50:
                return new TutorialManager().findSubcategoryInfo(ctx, 4, 3);
            case 51:
                return new TutorialManager().findSubcategoryInfo(ctx, 4, 2);
            case 52:
                return new TutorialManager().findSubcategoryInfo(ctx, 1, 1);
            case 53:
                return new TutorialManager().findSubcategoryInfo(ctx, 10, 2);
            default:
                break;
        }
        return null;
    }

    /**
     * Adds prompts 3 and 4 for the given language only when they were not already shown and are
     * available.
     */
    public void scheduleChannelPrompts(Context context, int language) {
        if (context == null)
            return;

        if (!AppPreferences.isPromptShown(context, language, 3) && AppUtils.isPromptThreeAvailable(context))
            addLanguageNotification(context, 3, language);

        if (!AppPreferences.isPromptShown(context, language, 4) && AppUtils.isPromptFourAvailable(context))
            addLanguageNotification(context, 4, language);
    }

    /**
     * Sets readed to 1 for the row with this id and language, creating the row first when none
     * exists.
     */
    public void markAsRead(Context ctx, int id, int language) { // MARK AS READED
        if (ctx == null)
            return;

        Database db = UserDataDatabase.getInstance(ctx);

        ContentValues values = new ContentValues();
        values.put("readed", Integer.valueOf(1));

        int rows = db.update("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(id), String.valueOf(language)});
        if (rows == 0) {
            // INSERT NEW RECORD
            saveNotification(ctx, id, language, 0, 0L, null, null, null);

            db.update("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(id), String.valueOf(language)});
        }
    }

    /**
     * Looks up the native-language JSON file in Firebase Storage and falls back to "16.json" when
     * the metadata request fails.
     */
    public void downloadFromStorage(final Context ctx) {
        if (ctx == null)
            return;

        // LOAD FROM SERVER
        String path = "inAppNotifications/android/" + AppPreferences.getNativeLanguageCodeForDb(ctx) + ".json";
        final StorageReference root = FirebaseStorage.getInstance("gs://app-resources.example").getReference();
        final StorageReference ref = root.child(path);

        ref.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata meta) {
                // The file name is the native language code, the same name getNotificationFilePath
                // looks for.
                handleDownload(InAppNotifications.this, ctx, ref, meta, String.valueOf(AppPreferences.getNativeLanguageCodeForDb(ctx)));
            }
        });

        ref.getMetadata().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                exception.getMessage();

                // Fall back to the default language file
                final StorageReference fallbackRef = root.child("inAppNotifications/android/16.json");

                fallbackRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata meta) {
                        // The fallback file is saved under the native language code, so readers
                        // find it under that name.
                        handleDownload(InAppNotifications.this, ctx, fallbackRef, meta, String.valueOf(AppPreferences.getNativeLanguageCodeForDb(ctx)));
                    }
                });

                ref.getMetadata().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                    }
                });
            }
        });
    }

    /**
     * Deletes global rows 7, 8 and 9, then re-adds each one whose step state is 0.
     */
    public void refreshProgressNotifications(Context ctx) {
        if (ctx == null)
            return;

        // 7, 8 and 9 are deletable ids, so their rows are deleted rather than marked read.
        removeProgressNotifications(ctx);
        new RemoteConfigReader();
        // Each re-added row has whenShow 0, so each posts GameEvent(25).
        if (AppPreferences.getStepSevenState(ctx) == 0)
            new InAppNotifications().addLanguageNotification(ctx, 7, 0);
        if (AppPreferences.getStepEightState(ctx) == 0)
            new InAppNotifications().addLanguageNotification(ctx, 8, 0);
        if (AppPreferences.getStepNineState(ctx) == 0)
            new InAppNotifications().addLanguageNotification(ctx, 9, 0);
    }

    /**
     * Counts subtopic records not yet counted, flags them, and schedules id 16 seven days out when
     * enough are new.
     */
    public final void checkNotification16(Context ctx) {
        if (ctx == null)
            return;

        int currentLanguage = AppUtils.getOrCreateStoredValue(ctx);

        // CHECK ALREADY EXISTS
        if (!canShow(ctx, currentLanguage, 16))
            return;

        ArrayList reviewResult = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(currentLanguage)).getSubtopics(ctx);
        if (reviewResult != null && !reviewResult.isEmpty()) {
            SharedPreferences prefs = getPreferences(ctx);
            if (prefs != null) {
                // CHECK REVIEWS VISITED
                int oldDone = 0;
                for (int i = 0; i < reviewResult.size(); i++) {
                    ReviewRecord reviewItem = (ReviewRecord) reviewResult.get(i);
                    // The key is review_16_<language>_<topic id>_<record id>; a missing key reads
                    // as true, meaning the record is new.
                    if (prefs.getBoolean(REVIEW_KEY + 16 + "_" + currentLanguage + "_" + reviewItem.getTopicId() + "_" + reviewItem.getId(), true)) {
                        oldDone++;

                        // SAVE THAT IS SHOWN
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            // The flag is set to false whether or not the notification fires, so a
                            // record counts at most once.
                            editor.putBoolean(REVIEW_KEY + 16 + "_" + currentLanguage + "_" + reviewItem.getTopicId() + "_" + reviewItem.getId(), false);
                            editor.apply();
                        }
                    }
                }

                // Example: two new records in a list of two give no notification, and those two
                // never count again; one new record in a list of three fires.
                if (oldDone >= 3 || (reviewResult.size() >= 3 && oldDone >= 1)) {
                    // 604800000 ms is 7 days (7 × 86400000).
                    addCourseNotification(ctx, 16, 1, AppUtils.getCurrentTime() + 604800000L);
                }
            }
        }
    }

    /**
     * Saves a global row (language 0, app 0) with the given whenShow.
     */
    public void addNotification(Context ctx, int id, long schedule) {
        saveNotification(ctx, id, 0, 0, schedule, null, null, null);
    }

    /**
     * Schedules id 23 seven days out when lessons hold at least 3 words, and retires it when they
     * hold none.
     */
    public final void checkNotification23(Context ctx) {
        if (ctx == null)
            return;

        int currentLanguage = AppUtils.getOrCreateStoredValue(ctx);

        if (!canShow(ctx, currentLanguage, 23))
            return;

        ArrayList progressResult = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(currentLanguage)).getLessons(ctx, currentLanguage, 2, 8);
        int known = 0;
        if (progressResult != null && !progressResult.isEmpty()) {
            for (int i = 0; i < progressResult.size(); i++) {
                known += ((ProgressSummary) progressResult.get(i)).getWordCount();
            }
        }

        // Totals of 1 or 2 neither add nor remove, so the row keeps its current state.
        if (known >= 3) {
            addCourseNotification(ctx, 23, 2, AppUtils.getCurrentTime() + 604800000L);
            return;
        }

        if (known == 0)
            removeNotification(ctx, 23, currentLanguage);
    }

    /**
     * Global row with whenShow 0, so it shows at once and posts GameEvent(25).
     */
    public void showNotification(Context ctx, int id) {
        saveNotification(ctx, id, 0, 0, 0L, null, null, null);
    }

    /**
     * Looks for any unit rating of 2 in the given state and tries state 3 only when state 2 finds
     * none.
     */
    public final void checkTopicalReviews(Context ctx, int state) {
        if (ctx == null)
            return;

        int currentLanguage = AppUtils.getOrCreateStoredValue(ctx);

        // Both ids are gated for the current language, the same language that
        // addCourseNotification and addNotificationWithData save with.
        boolean canShow22 = canShow(ctx, currentLanguage, 22);
        boolean canShow24 = canShow(ctx, currentLanguage, 24);
        if (!canShow22 && !canShow24)
            return;

        boolean hasProgress = false;

        ArrayList ruleResults = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(currentLanguage)).getUnits(ctx, currentLanguage, state);
        if (ruleResults != null && !ruleResults.isEmpty()) {
            for (Object ruleResult : ruleResults) {
                // One rating of 2 is enough; the loop stops at the first match.
                if (((RuleResult) ruleResult).getRating() == 2) {
                    hasProgress = true;
                    break;
                }
            }
        }

        if (hasProgress) {
            if (canShow22)
                addCourseNotification(ctx, 22, state, 1L);

            if (canShow24)
                addNotificationWithData(ctx, 24, state, 1L, String.valueOf(7));
            // A match in state 2 returns here, so state 3 is not checked.
            return;
        }

        // Both rows are retired before the state 3 attempt, so state 3 can add them back.
        if (canShow22)
            removeNotification(ctx, 22, currentLanguage);

        if (canShow24)
            removeNotification(ctx, 24, currentLanguage);

        // NOTHING FOUND FOR STATE 2: TRY STATE 3
        if (state == 2)
            checkTopicalReviews(ctx, 3);
    }

    /**
     * Saves a row for the given language with app 0 and whenShow 0.
     */
    public void addLanguageNotification(Context ctx, int id, int language) {
        saveNotification(ctx, id, language, 0, 0L, null, null, null);
    }

    /**
     * Counts child items over the lesson summaries: 5 or more schedules id 19 one day out, 0
     * retires it, and 1 to 4 leaves it as it is.
     */
    public final void checkNotification19(Context ctx, int state) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        if (!canShow(ctx, language, 19))
            return;

        ArrayList progressResult = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language)).getLessons(ctx, language, state, 4);
        int count = 0;
        if (progressResult != null && !progressResult.isEmpty()) {
            for (int i = 0; i < progressResult.size(); i++) {
                count += ((ProgressSummary) progressResult.get(i)).getChildren().size();
            }
        }

        if (count >= 5)
            addCourseNotification(ctx, 19, state, AppUtils.getCurrentTime() + 86400000L);
        else if (count == 0)
            removeNotification(ctx, 19, language);

        if (state == 2 && count == 0)
            checkNotification19(ctx, 3);
    }

    /**
     * Saves a row for the given language and app with the given whenShow.
     */
    public void addAppNotification(Context ctx, int id, int app, int language, long schedule) {
        saveNotification(ctx, id, language, app, schedule, null, null, null);
    }

    /**
     * A score of 3 or more on a lesson not yet flagged flags it and saves id 20 once per session;
     * a lower score retires id 20 when the lessons hold no words.
     */
    public void checkNotification20(Context ctx, int state, int lessonId, int score) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        if (!canShow(ctx, language, 20))
            return;

        SharedPreferences prefs = getPreferences(ctx);
        // The key is review_20_<language>_<lesson id>, so each lesson fires this at most once.
        if (score >= 3 && prefs != null && prefs.getBoolean(REVIEW_KEY + 20 + "_" + language + "_" + lessonId, true)) {
            // SAVE THAT IS SHOWN
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(REVIEW_KEY + 20 + "_" + language + "_" + lessonId, false);
                editor.apply();
            }
            addCourseNotification(ctx, 20, state, 1L);
        }

        if (score < 3) {
            int known = 0;
            ArrayList progressResult = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language)).getLessons(ctx, language, state, 5);
            if (progressResult != null && !progressResult.isEmpty()) {
                for (int i = 0; i < progressResult.size(); i++) {
                    known += ((ProgressSummary) progressResult.get(i)).getWordCount();
                }
            }

            if (known == 0)
                removeNotification(ctx, 20, language);
        }
    }

    /**
     * Upserts the row for (id, language): it updates first and inserts when no row matched.
     */
    public void saveNotification(Context ctx, int id, int language, int app, long schedule, String title, String message, String data) {
        if (ctx == null)
            return;

        Database db = UserDataDatabase.getInstance(ctx);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("id", Integer.valueOf(id));
            values.put("language", Integer.valueOf(language));
            // time is reset to now on every save, which restarts the cooldowns canShow measures
            // from it.
            values.put("time", Long.valueOf(AppUtils.getCurrentTime()));
            values.put("whenShow", Long.valueOf(schedule));
            values.put("app", Integer.valueOf(app));
            // Saving again makes a read row unread, so a retired notification comes back.
            values.put("readed", Integer.valueOf(0));

            // Null text is stored as "", which getNotifications takes as "use the localized text".
            values.put("title", (title == null) ? "" : title);
            values.put("message", (message == null) ? "" : message);
            values.put("additionalData", (data == null) ? "" : data);

            String whereClause = "id=? AND language=?";
            String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(language)};

            int rows = db.update("Notifications", values, whereClause, whereArgs);

            if (rows == 0) {
                // INSERT IF NOT EXISTS
                db.insert("Notifications", null, values);
            }
        }

        // Runs even when the database was missing, so the session stamp can exist without a row.
        if (schedule == 1L)
            saveCreatedSession(ctx, id);

        // A schedule of 0 means show at once, and GameEvent(25) is posted for it.
        if (schedule == 0L)
            EventBus.getDefault().post(new GameEvent(25));
    }

    /**
     * For each topic not yet flagged, flags it and saves id 17 seven days out.
     */
    public final void checkNotification17(Context ctx) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        if (!canShow(ctx, language, 17))
            return;

        ArrayList lessons = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language)).getTopics(ctx);
        if (lessons != null && !lessons.isEmpty()) {
            SharedPreferences prefs = getPreferences(ctx);
            for (int i = 0; i < lessons.size(); i++) {
                int lessonId = ((ReviewItem) lessons.get(i)).getId();
                if (prefs != null && prefs.getBoolean(REVIEW_KEY + 17 + "_" + language + "_" + lessonId, true)) {
                    // SAVE THAT IS SHOWN
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean(REVIEW_KEY + 17 + "_" + language + "_" + lessonId, false);
                        editor.apply();
                    }
                    // Several new topics each save the same row, and the last save sets its time
                    // and whenShow.
                    addCourseNotification(ctx, 17, 1, AppUtils.getCurrentTime() + 604800000L);
                }
            }
        }
    }

    /**
     * Saves a global row (language 0) with the given app and whenShow.
     */
    public void addGlobalAppNotification(Context ctx, int id, int app, long schedule) {
        saveNotification(ctx, id, 0, app, schedule, null, null, null);
    }

    /**
     * Walks lesson summaries and their children for one state, firing id 21 per completed lesson
     * and ids 18 or 24 per completed child.
     */
    public final void checkGrammarProgress(Context ctx, int state) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        boolean canShow21 = canShow(ctx, language, 21);
        boolean canShow18 = canShow(ctx, language, 18);
        boolean canShow24 = canShow(ctx, language, 24);
        if (!canShow21 && !canShow18 && !canShow24)
            return;

        SharedPreferences prefs = getPreferences(ctx);
        boolean hasGrammarProgress = false;
        boolean hasChallenge = false;
        boolean hasReview = false;

        ArrayList progressResult = new ReviewLoadTask(ctx, SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language)).getLessons(ctx, language, state, 6);
        if (progressResult != null && !progressResult.isEmpty()) {
            for (int i = 0; i < progressResult.size(); i++) {
                int lessonId = ((ProgressSummary) progressResult.get(i)).getId();

                // A lesson is flagged only once it reaches completion, so lessons not yet complete
                // are checked again on later calls.
                if (canShow21 && prefs != null && prefs.getBoolean(REVIEW_KEY + 21 + "_" + language + "_" + lessonId, true)) {
                    float[] result = new ProgressCalculator2().getLessonProgress(ctx, language, state, lessonId);

                    // Completion is result[1] plus result[2]; example: 0.6 and 0.4 sum to 1.0 and
                    // count.
                    float complete = result[1] + result[2];
                    if (complete >= 1.0F) {
                        // SAVE THAT IS SHOWN
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            editor.putBoolean(REVIEW_KEY + 21 + "_" + language + "_" + lessonId, false);
                            editor.apply();
                        }

                        addCourseNotification(ctx, 21, state, 1L);
                        hasGrammarProgress = true;
                    }
                }

                if (canShow18 || canShow24) {
                    for (int j = 0; j < ((ProgressSummary) progressResult.get(i)).getChildren().size(); j++) {
                        int lessonIdChallenge = ((ProgressSummary) progressResult.get(i)).getChildren().get(j).getId();
                        // Child flags use the id 18 key with both lesson and child ids, even when
                        // only id 24 is allowed.
                        if (prefs != null && prefs.getBoolean(REVIEW_KEY + 18 + "_" + language + "_" + lessonId + "_" + lessonIdChallenge, true)) {
                            float[] result = new ProgressCalculator2().getChallengeProgress(ctx, language, state, lessonId, lessonIdChallenge);

                            float complete = result[1] + result[2];
                            if (complete >= 1.0F) {
                                // SAVE THAT IS SHOWN
                                SharedPreferences.Editor editor = prefs.edit();
                                if (editor != null) {
                                    editor.putBoolean(REVIEW_KEY + 18 + "_" + language + "_" + lessonId + "_" + lessonIdChallenge, false);
                                    editor.apply();
                                }

                                if (canShow18) {
                                    // 604800000 ms puts id 18 seven days out, while id 24 below is
                                    // saved with whenShow 1.
                                    addCourseNotification(ctx, 18, state, AppUtils.getCurrentTime() + 604800000L);
                                    hasChallenge = true;
                                }

                                if (canShow24) {
                                    addNotificationWithData(ctx, 24, state, 1L, String.valueOf(3));
                                    hasReview = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // && binds tighter than ||: state 3 is tried when state is 2 and any allowed id did not
        // fire.
        if (state == 2 && (canShow21 && !hasGrammarProgress || canShow18 && !hasChallenge || canShow24 && !hasReview))
            checkGrammarProgress(ctx, 3);
    }

    /**
     * Saves a row for the current language and stores data in additionalData, which
     * getNotifications passes into the item.
     */
    public void addNotificationWithData(Context ctx, int id, int app, long schedule, String data) {
        saveNotification(ctx, id, AppUtils.getOrCreateStoredValue(ctx), app, schedule, null, null, data);
    }

    /**
     * Shows global id 25 when there is no active subscription and the product's end date is past;
     * otherwise retires it.
     */
    public void checkNotification25(Context ctx) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        if (isEnabled(ctx, 25)) {
            if (!SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language) && AppPreferences.isPastDate(ctx,
                    SubscriptionManager.getInstance(ctx)
                            .getProductById(AppUtils.isOneCourseApp(ctx) ? "com.fel.one.subscription" : "com.fel.all.subscription")
                            .getState().getPurchaseInfo().getEndDate())) {
                showNotification(ctx, 25);
                return;
            }
            removeGlobalNotification(ctx, 25);
        }
    }

    /**
     * Saves a row with stored title and message, the only path here that writes non-empty text.
     */
    public void addTextNotification(Context ctx, int id, int language, String title, String message) {
        saveNotification(ctx, id, language, 0, 0L, title, message, null);
    }

    /**
     * Schedules id 48 for the first open time plus 1814400000 ms (21 × 86400000, 21 days); nothing
     * happens without a first open time.
     */
    public final void checkNotification48(Context ctx) {
        if (ctx != null && isEnabled(ctx, 48)) {
            long accessDate = AppPreferences.getFirstOpenAppTimestamp(ctx);
            // canShow lets id 48 through only while no row exists, so once saved it is not
            // scheduled again.
            if (accessDate > 0L)
                scheduleNotification(ctx, 48, accessDate + 1814400000L);
        }
    }

    /**
     * Saves a global row with app 0, the same as addNotification.
     */
    public void scheduleNotification(Context ctx, int id, long schedule) {
        saveNotification(ctx, id, 0, 0, schedule, null, null, null);
    }

    /**
     * Id 40 needs a full course for the current language, which canShow tests.
     */
    public void checkNotification40(Context ctx) {
        if (ctx != null && isEnabled(ctx, 40))
            scheduleNotification(ctx, 40, 0L);
    }

    /**
     * Saves a row for the current language with the given app and whenShow.
     */
    public void addCourseNotification(Context ctx, int id, int app, long schedule) {
        saveNotification(ctx, id, AppUtils.getOrCreateStoredValue(ctx), app, schedule, null, null, null);
    }

    /**
     * For the current language, shows id 29 at once when there is no active subscription and the
     * score has reached the destination; otherwise retires it.
     */
    public void checkNotification29(Context ctx) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        if (canShow(ctx, language, 29)) {
            if (!SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language) && new ProgressCalculator().getScores(ctx)[0] >= AppUtils.getDestinationScore(ctx)) {
                addAppNotification(ctx, 29, 0, language, 0L);
                return;
            }
            removeNotification(ctx, 29, language);
        }
    }

    /**
     * Defaults to false, so an id is blocked only after setDontShow stored true.
     */
    public boolean isDismissed(Context ctx, int id) {
        SharedPreferences prefs = getPreferences(ctx);
        return prefs != null && prefs.getBoolean(DON_T_SHOW_KEY + id, false);
    }

    /**
     * Schedules id 46 unless setting "ch" for language 0 equals 1; canShow adds the ten-day wait.
     */
    public final void checkNotification46(Context ctx) {
        if (ctx != null && AppPreferences.getSettingValue(ctx, 0, "ch") != 1 && isEnabled(ctx, 46))
            scheduleNotification(ctx, 46, 0L);
    }

    // These are deleted instead of being marked as read
    public final boolean isDeletable(int id) {
        // Ids 2 to 9, 11 and 12 lose their rows, so canShow then sees no row for them.
        return id == 2 || id == 3 || id == 4 || id == 5 || id == 6 || id == 7 || id == 8 || id == 9 || id == 11 || id == 12;
    }

    /**
     * Adds global id 39 at once; canShow blocks it in a one-course app.
     */
    public void checkNotification39(Context ctx) {
        if (ctx != null && isEnabled(ctx, 39))
            addNotification(ctx, 39, 0L);
    }

    /**
     * Every check runs against the global row, language 0.
     */
    public final boolean isEnabled(Context ctx, int notificationId) {
        return canShow(ctx, 0, notificationId);
    }

    /**
     * Schedules id 45 unless setting "rs" for language 0 equals 1; canShow requires a day since
     * the session stamp.
     */
    public void checkNotification45(Context ctx) {
        if (ctx != null && AppPreferences.getSettingValue(ctx, 0, "rs") != 1 && isEnabled(ctx, 45))
            scheduleNotification(ctx, 45, 0L);
    }

    /**
     * Returns true only when language is 0 or current, the id is not dismissed, its own rules pass
     * and its cooldown group allows it; any exception returns false.
     */
    public final boolean canShow(Context ctx, int language, int id) {
        try {
            int currentLanguage = AppUtils.getOrCreateStoredValue(ctx);
            if ((language == 0 || language == currentLanguage) && !isDismissed(ctx, id)) {
                if (id == 23 && (!AppUtils.isFullCourse(currentLanguage) || !SubscriptionManager.getInstance(ctx).hasActiveCourseAccess(currentLanguage)))
                    return false;

                if (id == 39 && AppUtils.isOneCourseApp(ctx))
                    return false;

                if (id == 40 && !AppUtils.isFullCourse(currentLanguage))
                    return false;

                // Ids 26 and 27 are blocked while a subscription is active for the current
                // language.
                if ((id == 26 || id == 27) && SubscriptionManager.getInstance(ctx).isCurrentStatusActive(currentLanguage))
                    return false;

                if ((id == 41 || id == 42) && !SubscriptionManager.getInstance(ctx).hasActiveCourseAccess(currentLanguage))
                    return false;

                // Example: id 43 is blocked until the session count reaches 5.
                if (id == 43 && AppPreferences.getAppSessionCount(ctx) < 5)
                    return false;

                if (id == 44 && AppUtils.getAccountState(ctx) != 1)
                    return false;

                // NOT BEFORE ONE DAY
                if (id == 45 && (AppPreferences.getAppSessionIdCount(ctx) == 0L
                        || AppUtils.getCurrentTime() - AppPreferences.getAppSessionIdCount(ctx) < 86400000L))
                    return false;

                // NOT BEFORE TEN DAYS
                if (id == 46 && (AppPreferences.getFirstOpenAppTimestamp(ctx) == 0L
                        || AppUtils.getCurrentTime() - AppPreferences.getFirstOpenAppTimestamp(ctx) < 864000000L))
                    return false;

                if (id == 50 && AppPreferences.getSettingValue(ctx, currentLanguage, "sf") == 0)
                    return false;

                if (id == 53 && AppPreferences.isReferClicked(ctx))
                    return false;

                // GET DATA FROM LOCAL DATABASE
                Cursor resultSet = UserDataDatabase.getInstance(ctx).query("Select time, readed, additionalData, whenShow from Notifications where id = " + id + " and language = " + language);
                // With no row, time stays 0, which every group below treats as never saved.
                long time = 0L;
                int readed = 0;
                long whenShow = 0L;
                if (resultSet != null) {
                    if (resultSet.getCount() > 0) {
                        resultSet.moveToFirst();
                        time = resultSet.getLong(0);
                        readed = resultSet.getInt(1);
                        // additionalData is read but not used.
                        resultSet.getString(2);
                        whenShow = resultSet.getLong(3);
                    }
                    resultSet.close();
                }

                switch (id) {
                    case 13:
                    case 26:
                    case 27:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 46:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                        // One-shot ids: allowed only while no row was saved and it is unread.
                        if (time == 0L && readed == 0) // IF NOT READED & NOT SCHEDULE TIME
                            return true;
                        // Breaking out leads to the final return false.
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 24:
                    case 35:
                    case 52:
                        if (time != 0L) // IF READED & BEEN SEVEN DAYS
                            return readed == 1 && AppUtils.getCurrentTime() - time >= 604800000L;
                        return true;
                    case 22:
                        // IF NOT SCHEDULE TIME OR READED & 2 WEEKS
                        return time == 0L || readed == 1 && AppUtils.getCurrentTime() - time >= 1209600000L;
                    case 25:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 36:
                    case 37:
                    case 45:
                    case 47:
                    case 53:
                        // IF NOT SCHEDULE TIME OR READED & 30 DAYS
                        return time == 0L || readed == 1 && AppUtils.getCurrentTime() - time >= 2592000000L;
                    case 28:
                        // Id 28 is allowed again once its scheduled time has passed, read or not.
                        return time == 0L || whenShow < AppUtils.getCurrentTime();
                    case 29:
                        // Id 29 needs only that the row was read, with no waiting time.
                        return time == 0L || readed == 1;
                    default:
                        // Ids not listed, such as 21, have no cooldown.
                        return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Schedules id 43 unless the review prompt state equals 2.
     */
    public final void checkNotification43(Context ctx) {
        if (ctx != null && AppPreferences.getReviewPromptState(ctx) != 2 && isEnabled(ctx, 43))
            scheduleNotification(ctx, 43, 0L);
    }

    /**
     * Display-time filter; state is the row's whenShow, and the id rules below only run for other
     * values.
     */
    public final boolean shouldShow(Context ctx, int id, int language, int state) {
        if (isDismissed(ctx, id))
            return false;

        // Shown once per session
        if (state == 1)
            return AppPreferences.getAppSessionIdCount(ctx) != getCreatedSession(ctx, id);

        if (id == 25 || id == 26 || id == 27)
            return !SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language);

        if (id == 28)
            return !SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language);

        if (id == 35) {
            int[] counts = new CountStats().getCounts(ctx);
            // Id 35 shows while either of the first two counts is zero.
            return counts[0] == 0 || counts[1] == 0;
        }

        if (id == 41 || id == 42)
            return SubscriptionManager.getInstance(ctx).hasActiveCourseAccess(language);

        if (id == 52)
            return !AppUtils.isOfferUsed(ctx);

        if (id == 53)
            return !AppPreferences.isReferClicked(ctx);

        if (id == 50)
            return AppPreferences.getSettingValue(ctx, language, "sf") != 0;

        if (id == 36 || id == 37)
            return new ProgressCalculator().getScores(ctx)[0] < AppUtils.getDestinationScore(ctx);

        if (id == 29)
            return !SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language)
                    && new ProgressCalculator().getScores(ctx)[0] >= AppUtils.getDestinationScore(ctx);

        // Ids without a rule here always show.
        return true;
    }

    /**
     * For the current language, schedules id 28 one day after the deep-link offer time while the
     * offer is active; otherwise retires it.
     */
    public void checkNotification28(Context ctx) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        if (!canShow(ctx, language, 28))
            return;

        // This SubscriptionManager is from app.notify, a different class from the imported one.
        if (new app.notify.SubscriptionManager(ctx).isOfferActive()) {
            addAppNotification(ctx, 28, 0, language, AppPreferences.getDeepLinkOfferTime(ctx) + 86400000L);
            return;
        }
        removeNotification(ctx, 28, language);
    }

    /**
     * Reads the file into one byte array, decodes it as UTF-8 and parses it as a JSONObject;
     * returns null if the file is missing or reading or parsing fails.
     */
    public JSONObject readJsonFile(File file) {
        if (file.exists()) {
            try {
                InputStream stream = new BufferedInputStream(new FileInputStream(file));
                byte[] bytes = new byte[stream.available()];
                stream.read(bytes);
                stream.close();
                return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
                Logger.getInstance().log("roneoirinrer", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Id 41 also needs active course access, which canShow tests.
     */
    public void checkNotification41(Context ctx) {
        if (ctx != null && isEnabled(ctx, 41))
            scheduleNotification(ctx, 41, 0L);
    }

    /**
     * Deletes global rows 7, 8 and 9, which are deletable ids.
     */
    public void removeProgressNotifications(Context ctx) {
        if (ctx == null)
            return;

        InAppNotifications notifications = new InAppNotifications();
        notifications.removeNotification(ctx, 7, 0);
        notifications.removeNotification(ctx, 8, 0);
        notifications.removeNotification(ctx, 9, 0);
    }

    /**
     * Adds global id 38 at once while no row exists, the one-shot rule in canShow.
     */
    public void checkNotification38(Context ctx) {
        if (ctx != null && isEnabled(ctx, 38))
            addNotification(ctx, 38, 0L);
    }

    /**
     * Retires the global row (language 0) for the id.
     */
    public void removeGlobalNotification(Context ctx, int id) {
        removeNotification(ctx, id, 0);
    }

    /**
     * Schedules id 47 once per session when the user knows any word, or failing that any phrase;
     * with neither, the row is left untouched.
     */
    public final void checkNotification47(Context ctx) {
        if (ctx == null)
            return;

        if (isEnabled(ctx, 47)) {
            int learnedWords = countKnownRows(ctx, "progressWords");
            if (learnedWords > 0) {
                scheduleNotification(ctx, 47, 1L);
                return;
            }

            int learnedPhrases = countKnownRows(ctx, "progressPhrases");
            if (learnedPhrases > 0)
                scheduleNotification(ctx, 47, 1L);
        }
    }

    /**
     * Deletes rows of deletable ids and marks others read, keeping their time so canShow cooldowns
     * run from the last save.
     */
    public void removeNotification(Context ctx, int id, int language) {
        if (ctx == null)
            return;

        Database db = UserDataDatabase.getInstance(ctx);

        if (db != null) {
            // When no row matches, both branches change nothing.
            if (isDeletable(id)) {
                // DELETE
                db.delete("Notifications", "id=? AND language=?", new String[]{String.valueOf(id), String.valueOf(language)});
            } else {
                // MARK AS READED ONLY
                ContentValues values = new ContentValues();
                values.put("readed", Integer.valueOf(1));
                db.update("Notifications", values, "id=? AND language=?", new String[]{String.valueOf(id), String.valueOf(language)});
            }
        }

        // Marks prompts 3 and 4 as shown for this language even when the database was missing.
        if (id == 3 || id == 4)
            AppPreferences.setPromptShown(ctx, language, id, true);
    }

    /**
     * Maps the total score onto bands, adding the notification of each band reached and retiring
     * the others.
     */
    public void checkNotificationsByScore(Context ctx) {
        if (ctx == null)
            return;

        int language = AppUtils.getOrCreateStoredValue(ctx);
        int totalScore = new ProgressCalculator().getScores(ctx)[0];

        if (totalScore >= 500 && totalScore < 2500) {
            if (isEnabled(ctx, 30))
                addNotification(ctx, 30, 0L);
        } else {
            removeGlobalNotification(ctx, 30);
        }

        if (totalScore >= 2500 && totalScore < 5000) {
            if (isEnabled(ctx, 31))
                addNotification(ctx, 31, 0L);
        } else {
            removeGlobalNotification(ctx, 31);
        }

        if (totalScore >= 5000) {
            if (isEnabled(ctx, 32))
                addNotification(ctx, 32, 0L);
        } else {
            removeGlobalNotification(ctx, 32);
        }

        // This band overlaps the others: a score of 3000 adds 31 and 33 and retires 30, 32 and 34.
        if (totalScore >= 1000 && totalScore < 10000) {
            if (isEnabled(ctx, 33))
                addNotification(ctx, 33, 0L);
        } else {
            removeGlobalNotification(ctx, 33);
        }

        if (totalScore >= 10000) {
            if (isEnabled(ctx, 34))
                addNotification(ctx, 34, 0L);
        } else {
            removeGlobalNotification(ctx, 34);
        }

        int destinationScore = AppUtils.getDestinationScore(ctx);
        // The destination comes from getDestinationScore, so this band is empty when the
        // destination is 5000 or less.
        if (totalScore >= 5000 && totalScore < destinationScore && !SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language)) {
            if (isEnabled(ctx, 36))
                addNotification(ctx, 36, 0L);
        } else {
            removeGlobalNotification(ctx, 36);
        }

        // Id 37 is kept per language and also needs a challenge start time of 0.
        if (totalScore >= 10000 && totalScore < destinationScore && !SubscriptionManager.getInstance(ctx).isCurrentStatusActive(language) && new ChallengeManager().getStartedTime(ctx) == 0L) {
            if (canShow(ctx, language, 37))
                addAppNotification(ctx, 37, 0, language, 0L);
        } else {
            removeNotification(ctx, 37, language);
        }
    }

    /**
     * Stores the current session id for the id, so shouldShow hides a whenShow 1 row for the rest
     * of this session.
     */
    public void saveCreatedSession(Context context, int id) {
        SharedPreferences pref = getPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(SESSION_KEY + id, AppPreferences.getAppSessionIdCount(context));
                editor.apply();
            }
        }
    }

    public void checkNotification35(Context ctx) {
        if (ctx != null && isEnabled(ctx, 35))
            addNotification(ctx, 35, 0L);
    }

    /**
     * True blocks the id in canShow and shouldShow; false lets it through again.
     */
    public void setDontShow(Context ctx, int id, boolean dontShow) {
        SharedPreferences pref = getPreferences(ctx);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean(DON_T_SHOW_KEY + id, dontShow);
                editor.apply();
            }
        }
    }

    /**
     * Runs checks 43, 44 and 46 in that order; each one tests ctx itself.
     */
    public void checkPeriodicNotifications(Context ctx) {
        checkNotification43(ctx);
        checkNotification44(ctx);
        checkNotification46(ctx);
    }

    /**
     * Stores the cloud creation time read by getTimestamp under the same key.
     */
    public void saveTimestamp(Context ctx, String id, long timestamp) {
        SharedPreferences prefs = getPreferences(ctx);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(TIMESTAMP_KEY + id, timestamp);
                editor.apply();
            }
        }
    }

    /**
     * canShow lets id 44 through only when the account state is 1.
     */
    public final void checkNotification44(Context ctx) {
        if (ctx != null && isEnabled(ctx, 44))
            scheduleNotification(ctx, 44, 0L);
    }
}
