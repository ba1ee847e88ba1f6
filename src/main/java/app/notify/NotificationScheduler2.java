/*
 * Decides when, on which channel and under which id each kind of local notification is shown, and
 * keeps its bookkeeping in one private preferences file. Notification kinds are plain strings such
 * as REVIEW or DISCOUNT. Mapping methods turn a kind into an analytics event, a numeric id, a
 * channel and an int flag. computeNotificationTime turns a kind plus category, index and state
 * into an epoch-millisecond trigger time. Every stored value goes through getPreferences and the
 * key prefixes held in the fields, so each setter and its getter must build the same key. Gate
 * checks such as enabled channels, allowed hours, pending slots and progress thresholds read that
 * shared state and the user-data database.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import results.IdList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.progress.model.LevelSession;
import app.billing.GameProgress;
import app.billing.ProgressSql;
import app.billing.SubscriptionManager;
import app.res2.StringIds;
import app.storage.Database;
import app.storage.UserDataDatabase;

public abstract class NotificationScheduler2 {
    /**
     * Name of the private SharedPreferences file opened by getPreferences; every getter and setter
     * in the class, and the scan in getScheduledTimes, uses only this file.
     */
    public final String prefsFileName = "notifications_settings";
    /**
     * Prefix for the last notification-JSON time; the language id is appended, so each language
     * keeps its own value, e.g. notificationJsonTime_3 for language id 3.
     */
    public final String jsonTimeKeyPrefix = "notificationJsonTime_";
    /**
     * Prefix for per-notification trigger times; keys take the form
     * notification_state_<type>_<category>_<index>, with the index part dropped for DAILYREMINDER.
     */
    public final String notificationStatePrefix = "notification_state_";
    public final String discountIndexKey = "discount_index";
    public final String holidaySkuKey = "holiday_sku";
    /**
     * Prefix for the daily-reminder integer store; callers append their own key such as expression
     * or current_id_2_1, and the last-id pair appends last_id.
     */
    public final String dailyRemainderPrefix = "daily_remainder_";
    /**
     * Prefix for the moment the daily goal was set, suffixed with AppUtils.getOrCreateStoredValue
     * so each stored value gets its own entry.
     */
    public final String dailyGoalTimePrefix = "daily_goal_time_";
    /**
     * Prefix for channel on/off flags, suffixed with the current user database id and the channel
     * name so switches are kept per user.
     */
    public final String channelStatePrefix = "channel_state_";

    /**
     * Maps a notification kind to an analytics event name; several kinds share one name, e.g. five
     * dashboard kinds all give open_dashboard, and an unknown kind yields the string nothing. A
     * null kind throws NullPointerException, as with every String switch in this class.
     */
    public String getAnalyticsEvent(String type) {
        switch (type) {
            case "REVIEW":
                return "open_review";
            case "SUBSCRIPTION":
            case "TRIAL":
                return "open_store";
            case "RATE_NOTIFICATION":
                return "rate_offer";
            case "REMINDERSTREAK":
            case "COMPLETEDAILY":
            case "DAILYREMINDER":
            case "CHALLENGE":
            case "COURSE":
                return "open_dashboard";
            case "3_DAYS_EXPIRED":
                return "open_reverse_trial_offer";
            case "EXPIRED":
                return "open_deep_link";
            case "SHARE":
                return "open_share";
            case "TRIAL_END_NOTIFICATION":
                return "open_tools";
            case "DISCOUNT":
                return "open_deep_discount";
            default:
                return "nothing";
        }
    }

    /**
     * Gives the system notification id for a kind, so a later notification posted under the same
     * id replaces the earlier one. SUBSCRIPTION, DISCOUNT and COURSE add uniqueId to a base so
     * several can be shown at once, e.g. DISCOUNT with uniqueId 3 gives 1103. The other kinds
     * ignore uniqueId and get a fixed id, and an unknown kind gets 0.
     */
    public int getNotificationId(String type, int uniqueId) {
        switch (type) {
            case "REVIEW":
                return 1003;
            case "SUBSCRIPTION":
                return uniqueId + 1003;
            case "RATE_NOTIFICATION":
                return 1008;
            case "REMINDERSTREAK":
                return 1400;
            case "3_DAYS_EXPIRED":
                return 1700;
            case "COMPLETEDAILY":
                return 1300;
            case "EXPIRED":
                return 1002;
            case "DAILYREMINDER":
                return 1001;
            case "CHALLENGE":
                return 1500;
            case "SHARE":
                return 1006;
            case "TRIAL":
                return 1007;
            case "TRIAL_END_NOTIFICATION":
                return 1600;
            case "DISCOUNT":
                return uniqueId + 1100;
            case "COURSE":
                return uniqueId + 1200;
            default:
                return 0;
        }
    }

    /**
     * Chooses the channel id a kind is posted on; these ids must match those created in
     * setupNotificationChannels, and unknown kinds fall back to Alerts.
     */
    public String getChannelForType(String type) {
        switch (type) {
            case "REVIEW":
            case "DAILYREMINDER":
                return "Alerts";
            case "SUBSCRIPTION":
            case "EXPIRED":
            case "TRIAL_END_NOTIFICATION":
                return "SubscriptionPremium";
            case "RATE_NOTIFICATION":
            case "SHARE":
            case "COURSE":
                return "Engagement";
            case "REMINDERSTREAK":
            case "COMPLETEDAILY":
                return "StreakGoal";
            case "3_DAYS_EXPIRED":
            case "TRIAL":
            case "DISCOUNT":
                return "Promotions";
            default:
                return "Alerts";
        }
    }

    /**
     * Alias of isChannelEnabled that takes a channel id; isTypeEnabled is the matching check that
     * starts from a notification kind.
     */
    public boolean isChannelAllowed(Context context, String channel) {
        return isChannelEnabled(context, channel);
    }

    /**
     * Creates only the StreakGoal channel, at high importance. setupNotificationChannels reuses an
     * existing channel object and keeps its importance, so a StreakGoal channel first made here
     * stays high, while one first made there starts at default.
     */
    public void createStreakGoalChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case no channel is created and the method
        // returns quietly.
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    "StreakGoal",
                    context.getString(StringIds.notificationGroupStreakGoal),
                    NotificationManager.IMPORTANCE_HIGH
            );
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Sends one analytics event carrying the message id, message name, device time and language id
     * as parameters.
     */
    public void logNotificationEvent(Context context, String eventName, String messageId, String messageName) {
        long deviceTime;

        // The clock source follows AppUtils.isMoldovaEnabled: when true the system calendar time
        // is used, otherwise AppUtils.getCurrentTime(); the same choice recurs throughout this
        // class wherever "now" is needed.
        deviceTime = AppUtils.isMoldovaEnabled(context) ?
                Calendar.getInstance().getTimeInMillis() :
                AppUtils.getCurrentTime();

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();

        params.putString("message_id", messageId);
        params.putString("message_name", messageName);
        params.putLong("message_device_time", deviceTime);
        params.putInt("message_language", AppUtils.getLanguageId(context));

        analytics.logEvent(eventName, params);
    }

    /**
     * Stores the JSON time for the current language only; getNotificationJsonTime reads it back
     * through the same language-suffixed key and returns 0 when nothing was stored.
     */
    public void setNotificationJsonTime(Context context, long jsonTime) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(jsonTimeKeyPrefix + AppUtils.getLanguageId(context), jsonTime);
                editor.apply();
            }
        }
    }

    /**
     * Records the trigger time for one notification slot, and writing 0 is how a slot is cleared.
     * The key must be built exactly as in getNotificationStateTime: COURSE, category 12, index 1
     * gives notification_state_COURSE_12_1, while DAILYREMINDER gives
     * notification_state_DAILYREMINDER_<category> for any index, so all daily reminders of one
     * category share one slot.
     */
    public void setNotificationState(Context context, String type, int category, int index, long timestamp) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) return;

        // fixedIndex differs from index only for DAILYREMINDER, and for that kind the key leaves
        // the index out anyway.
        int fixedIndex = type.equalsIgnoreCase("DAILYREMINDER") ? 0 : index;
        SharedPreferences.Editor editor = prefs.edit();
        // The test ignores case but the key keeps the caller's spelling, so dailyreminder and
        // DAILYREMINDER both drop the index yet land in different slots.
        String key = notificationStatePrefix
                + type + "_"
                + category
                + (type.equalsIgnoreCase("DAILYREMINDER") ? "" : "_" + fixedIndex);

        if (editor != null) {
            editor.putLong(key, timestamp);
            editor.apply();
        }
    }

    /**
     * Saves a channel switch for the user database currently selected; switches stored for other
     * users are left as they are.
     */
    public void setChannelState(Context context, String channel, boolean isEnabled) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String userId = AppPreferences.getCurrentUserDb(context);

            if (editor != null) {
                editor.putBoolean(channelStatePrefix + userId + "_" + channel, isEnabled);
                editor.apply();
            }
        }
    }

    /**
     * A channel with no stored switch counts as enabled, so channels start switched on; with a
     * null context there are no preferences and the answer is false.
     */
    public boolean isChannelEnabled(Context context, String channel) {
        SharedPreferences prefs = getPreferences(context);
        String userId = AppPreferences.getCurrentUserDb(context);

        return prefs != null && prefs.getBoolean(channelStatePrefix + userId + "_" + channel, true);
    }

    /**
     * Reads the slot written by setNotificationState using the same key rules; a missing slot or a
     * null context yields 0, which hasPendingNotification treats as nothing scheduled.
     */
    public long getNotificationStateTime(Context context, String type, int category, int index) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            String key = notificationStatePrefix
                    + type + "_"
                    + category
                    + (type.equalsIgnoreCase("DAILYREMINDER") ? "" : "_" + index);

            return prefs.getLong(key, 0L);
        }
        return 0L;
    }

    public long getNotificationJsonTime(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs != null ? prefs.getLong(jsonTimeKeyPrefix + AppUtils.getLanguageId(context), 0L) : 0L;
    }

    /**
     * Remembers the last daily-reminder id under daily_remainder_last_id; the getter returns 0
     * when none was saved.
     */
    public void setDailyRemainderLastId(Context context, int id) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(dailyRemainderPrefix + "last_id", id);
                editor.apply();
            }
        }
    }

    public int getDailyRemainderLastId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs != null ? prefs.getInt(dailyRemainderPrefix + "last_id", 0) : 0;
    }

    /**
     * Generic integer store under the daily_remainder_ prefix; getNextDailyReminderId reads
     * expression_prefer, expression and current_id_<bucket>_<type> through the matching getter,
     * and isDailyReminderWindow writes daily_state here.
     */
    public void setDailyRemainder(Context context, String key, int value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(dailyRemainderPrefix + key, value);
                editor.apply();
            }
        }
    }

    /**
     * Missing keys read as 0, which getNextDailyReminderId treats as "no preference" and as a
     * counter that has not started yet.
     */
    public int getDailyRemainderValue(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        return prefs != null ? prefs.getInt(dailyRemainderPrefix + key, 0) : 0;
    }

    /**
     * Stamps the current time as the moment the daily goal was set, under the same suffixed key
     * that hasDailyGoalTimeChanged reads.
     */
    public void setDailyGoalTime(Context context) {
        SharedPreferences prefs = getPreferences(context);
        long currentTime = AppUtils.isMoldovaEnabled(context) ?
                Calendar.getInstance().getTimeInMillis() :
                AppUtils.getCurrentTime();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(dailyGoalTimePrefix + AppUtils.getOrCreateStoredValue(context), currentTime);
                editor.apply();
            }
        }
    }

    /**
     * Reports whether the stored goal time falls on a different calendar day than today. With
     * nothing stored the time is 0, whose day start differs from today's, so the answer is true; a
     * stamp from earlier today gives false.
     */
    public boolean hasDailyGoalTimeChanged(Context context) {
        SharedPreferences prefs = getPreferences(context);
        long storedTime = 0L;

        if (prefs != null) {
            storedTime = prefs.getLong(dailyGoalTimePrefix + AppUtils.getOrCreateStoredValue(context), 0L);
        }

        long startOfStoredDay = AppUtils.getStartOfDay(storedTime);
        long startOfToday = AppUtils.getStartOfToday();

        return startOfStoredDay != startOfToday;
    }

    /**
     * Stores one discount index shared by all users and languages; getDiscountIndex returns 0 when
     * it was never set.
     */
    public void setDiscountIndex(Context context, int discountIndex) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(discountIndexKey, discountIndex);
                editor.apply();
            }
        }
    }

    public int getDiscountIndex(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs != null ? prefs.getInt(discountIndexKey, 0) : 0;
    }

    public void setHolidaySku(Context context, String sku) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(holidaySkuKey, sku);
                editor.apply();
            }
        }
    }

    /**
     * Returns the stored holiday SKU, or the built-in default string when none was stored or the
     * context is null.
     */
    public String getHolidaySku(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs != null ? prefs.getString(holidaySkuKey, "m12d50") : "m12d50";
    }

    /**
     * Creates or refreshes the six app channels in one batch, then deletes the General and
     * Reminders channels if they exist. Names and descriptions come from string resources on each
     * run, so running it again re-applies them in the current app language. An existing channel
     * object is reused so its importance and user settings stay; only a missing channel takes its
     * importance from getChannelImportance.
     */
    public void setupNotificationChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        List<String> channels = new ArrayList<>();
        channels.add("StreakGoal");
        channels.add("Alerts");
        channels.add("Engagement");
        channels.add("SubscriptionPremium");
        channels.add("SubscriptionFlowers");
        channels.add("Promotions");
        List<NotificationChannel> notificationChannels = new ArrayList<>();
        Resources resources = context.getResources();

        // Starting values for the loop; the switch below replaces both for every id in the list.
        String channelName = "Notifications";
        String channelDescription = null;

        // Each listed id has its own switch case, so the text is set fresh per channel; an id
        // added to the list without a case would carry over the previous channel's name and
        // description.
        for (String channel : channels) {
            switch (channel) {
                case "StreakGoal":
                    channelName = resources.getString(StringIds.notificationGroupStreakGoal);
                    channelDescription = resources.getString(StringIds.notificationDescriptionStreakGoal);
                    break;
                case "Alerts":
                    channelName = resources.getString(StringIds.notificationGroupAlerts);
                    channelDescription = resources.getString(StringIds.notificationDescriptionAlerts);
                    break;
                case "Engagement":
                    channelName = resources.getString(StringIds.notificationGroupEngagement);
                    channelDescription = resources.getString(StringIds.notificationDescriptionEngagement);
                    break;
                case "SubscriptionPremium":
                    channelName = resources.getString(StringIds.notificationGroupSubscriptionPremium);
                    channelDescription = resources.getString(StringIds.notificationDescriptionSubscriptionPremium);
                    break;
                case "SubscriptionFlowers":
                    channelName = resources.getString(StringIds.notificationGroupSubscriptionFlower);
                    channelDescription = resources.getString(StringIds.notificationDescriptionSubscriptionFlower);
                    break;
                case "Promotions":
                    channelName = resources.getString(StringIds.notificationGroupPromotions);
                    channelDescription = resources.getString(StringIds.notificationDescriptionPromotions);
                    break;
            }

            // For an existing channel only the name and description change, which keeps the
            // importance it was created with; a new channel is built with getChannelImportance.
            NotificationChannel existingChannel = manager.getNotificationChannel(channel);
            NotificationChannel notificationChannel;

            if (existingChannel != null) {
                notificationChannel = existingChannel;
                notificationChannel.setName(channelName);
            } else {
                notificationChannel = new NotificationChannel(
                        channel,
                        channelName,
                        getChannelImportance(channel)
                );
            }

            if (channelDescription != null) {
                notificationChannel.setDescription(channelDescription);
            }

            notificationChannels.add(notificationChannel);
        }

        // With six fixed ids the list cannot be empty here, but the guard skips the system call
        // for an empty batch.
        if (!notificationChannels.isEmpty()) {
            // createNotificationChannels updates the channels whose ids already exist and creates
            // the missing ones in a single call.
            manager.createNotificationChannels(notificationChannels);
        }

        // Remove channels from older app versions
        if (manager.getNotificationChannel("General") != null) {
            // Each delete runs only when the system still reports that channel id.
            manager.deleteNotificationChannel("General");
        }

        if (manager.getNotificationChannel("Reminders") != null) {
            manager.deleteNotificationChannel("Reminders");
        }
    }

    /**
     * Importance given to a newly created channel: Alerts and Engagement low, Promotions high, and
     * StreakGoal, SubscriptionPremium, SubscriptionFlowers or any other id default.
     */
    public int getChannelImportance(String channel) {
        switch (channel) {
            case "Alerts":
            case "Engagement":
                return NotificationManager.IMPORTANCE_LOW;
            case "Promotions":
                return NotificationManager.IMPORTANCE_HIGH;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    /**
     * Builds a short debug label in which the category is printed under the name id, e.g. type:
     * COURSE, id: 12.
     */
    public String describeNotification(String type, int category) {
        return "type: " + type + ", id: " + category;
    }

    /**
     * Checks the stored switch of the channel that getChannelForType picks for this kind, so kinds
     * sharing a channel are switched on and off together.
     */
    public boolean isTypeEnabled(Context context, String type) {
        return isChannelEnabled(context, getChannelForType(type));
    }

    /**
     * Allows posting while the hour of day is 7 to 21 inclusive, that is from 07:00 to 21:59; at
     * 21:45 the hour is 21 and passes, at 22:05 it fails. 3_DAYS_EXPIRED skips the window
     * entirely.
     */
    public boolean isInAllowedHours(Context context, String type) {
        if (type.equalsIgnoreCase("3_DAYS_EXPIRED")) {
            return true;
        }

        // Unless isMoldovaEnabled is true, the local calendar is moved to
        // AppUtils.getCurrentTime() so the hour follows the app's clock.
        Calendar calendar = AppUtils.getLocalCalendar();
        if (!AppUtils.isMoldovaEnabled(context)) {
            calendar.setTimeInMillis(AppUtils.getCurrentTime());
        }

        calendar.get(Calendar.HOUR_OF_DAY);
        return calendar.get(Calendar.HOUR_OF_DAY) >= 7 &&
                calendar.get(Calendar.HOUR_OF_DAY) <= 21;
    }

    /**
     * Tells whether this slot holds a trigger time still in the future. A time that has passed is
     * reset to 0 as a side effect, so the next call finds an empty slot. An empty slot also takes
     * that branch, because the current time is at least 0, and is written as 0 again.
     */
    public boolean hasPendingNotification(Context context, String type, int category, int index) {
        long currentTime = AppUtils.isMoldovaEnabled(context) ?
                Calendar.getInstance().getTimeInMillis() :
                AppUtils.getCurrentTime();

        long notificationTime = getNotificationStateTime(context, type, category, index);
        if (currentTime >= notificationTime) {
            setNotificationState(context, type, category, index, 0);
            return false;
        } else {
            return notificationTime > 0;
        }
    }

    /**
     * Counts due learning items in the selected levels and returns {completedItems, activeItems};
     * type 2 works on words, any other value on phrases. It lists active ids in the progress
     * table, narrows them to items in groups of the levels from GameProgress, then reads each
     * item's last correct-answer date and cycle. Any exception stops the work and the counts
     * reached so far are returned, 0 and 0 if it fails before the loop.
     */
    public int[] getLearningProgress(Context context, int type) {
        int activeItems = 0;
        int completedItems = 0;

        try {
            long currentTime = AppUtils.isMoldovaEnabled(context) ?
                    Calendar.getInstance().getTimeInMillis() :
                    AppUtils.getCurrentTime();

            int userLanguageId = AppUtils.getOrCreateStoredValue(context);
            GameProgress gameProgress = new GameProgress(context);
            // levelIds is pasted into an IN clause below, so it must be a comma-separated list of
            // level ids.
            String levelIds = gameProgress.getLevelIds(type);

            Database userData = UserDataDatabase.getInstance(context);
            // type 2 selects the word tables (progressWords, Words, WordID); any other value
            // selects the phrase tables.
            String progressTable = type == 2 ? "progressWords" : "progressPhrases";
            String idColumn;
            String tableName;

            // Active means a non-zero activityState, at least one activityCycle, and isKnow other
            // than 1, all for the current stored language id.
            String activeQuery = "Select p_WP_ID from " + progressTable +
                    " where languageID = " + userLanguageId +
                    " and activityState != 0 and activityCycle > 0 and isKnow != 1";
            IdList activeIds = runIdQuery(context, activeQuery);

            if (type == 2) {
                idColumn = "WordID";
                tableName = "Words";
            } else {
                idColumn = "PhraseID";
                tableName = "Phrases";
            }

            // Walks Presentations, GroupRelations and Groups so only items shown in a presentation
            // of a group in one of the selected levels remain.
            String subquery = "Select " + idColumn + " from " + tableName +
                    " where " + idColumn + " in (Select " + idColumn +
                    " from Presentations where PresentationID in (Select PresentationID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " +
                    idColumn + " in (" + activeIds.getJoinedIds() + ")) and GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + "))))";

            // AppUtils.getIdsForQuery resolves the subquery into the id list for the final query;
            // columns are then read by position, 1 for the answer date and 2 for the cycle.
            String finalQuery = "Select p_WP_ID, activityCorrectAnswerDate, activityCycle from " +
                    progressTable + " where languageID = " + userLanguageId +
                    " and p_WP_ID in (" + AppUtils.getIdsForQuery(context, type, subquery).getJoinedIds() + ")";

            Cursor cursor = userData.rawQuery(finalQuery);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Rows with no correct answer yet, stored as date 0, are skipped and count
                    // toward neither total.
                    if (cursor.getInt(1) != 0) {
                        long correctAnswerTime = cursor.getLong(1);
                        int activityCycle = cursor.getInt(2);
                        // Whole days since the last correct answer, truncated toward zero: 6.5
                        // days gives 6.
                        int timePassed = (int) ((currentTime - correctAnswerTime) / (1000 * 60 * 60 * 24));

                        // An item is active when ProgressSql gives a non-zero review state for its
                        // cycle and age, and also completed once that age is at least 5 days; an
                        // item answered 3 days ago adds only to activeItems.
                        if (new ProgressSql().getReviewState(activityCycle, timePassed) != 0) {
                            if (timePassed >= 5) {
                                completedItems++;
                            }
                            activeItems++;
                        }
                    }
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Silently handle errors
        }

        return new int[]{completedItems, activeItems};
    }

    /**
     * True when the stored DAILYREMINDER trigger lies strictly between 23 and 25 hours after the
     * last app run. A last run at 08:00 and a reminder at 08:00 the next day are 24 hours apart
     * and qualify; a slot cleared to 0 gives a negative difference and fails.
     */
    public boolean isDailyReminderWindow(Context context) {
        long lastRunTime = AppPreferences.getLastRunAppTime(context);
        long timeDifference = getNotificationStateTime(context, "DAILYREMINDER", 0, 0) - lastRunTime;

        boolean isWindow = timeDifference > (23 * 60 * 60 * 1000L) &&
                timeDifference < (25 * 60 * 60 * 1000L);

        // A hit is recorded as daily_state = 1 in the daily-reminder store; a miss leaves the
        // earlier value in place.
        if (isWindow) {
            setDailyRemainder(context, "daily_state", 1);
        }

        return isWindow;
    }

    /**
     * Decides whether a progress reminder fits the user's state. Both branches need flowers
     * divided by the max level number to be from 0.7 up to, but not including, 1.0. State 1 also
     * needs zero moves in the cached session; any other state needs moves, stars equal to 2 and at
     * most 3 whole days until the session's duration timestamp.
     */
    public boolean shouldSendProgressReminder(Context context, int state) {
        long currentTime = AppUtils.isMoldovaEnabled(context) ?
                Calendar.getInstance().getTimeInMillis() :
                AppUtils.getCurrentTime();

        LevelSession session = SubscriptionManager.getInstance(context)
                .getCachedStatus(AppUtils.getOrCreateStoredValue(context));

        // getCachedStatus is asked for the value from AppUtils.getOrCreateStoredValue, and a null
        // status would throw a NullPointerException here.
        boolean hasProgress = session.getMoves() != 0;
        boolean isWeekly = session.getStars() == 2;
        // getDuration is treated as an end timestamp: 2.5 days ahead truncates to 2, and an end
        // already passed gives a negative count, which also meets the at-most-3 test.
        int totalDays = (int) ((session.getDuration() - currentTime) / (24 * 60 * 60 * 1000L));
        // The float cast avoids integer division: 35 flowers of 50 gives 0.7 and qualifies, 50 of
        // 50 gives 1.0 and does not. A max of 0 gives Infinity or NaN, and both fail the range
        // check.
        float completionRate = (float) AppPreferences.getFlowers(context) / AppUtils.getMaxLevelNumber(context);

        if (state == 1) {
            return !hasProgress && completionRate >= 0.7f && completionRate < 1.0f;
        } else {
            return hasProgress && isWeekly && completionRate >= 0.7f &&
                    completionRate < 1.0f && totalDays <= 3;
        }
    }

    // Collects stored 13-digit timestamps that fall on the same day as the given time
    public ArrayList<Long> getScheduledTimes(Context context, long currentTime) {
        ArrayList<Long> times = new ArrayList<>();
        SharedPreferences prefs = getPreferences(context);

        if (prefs != null) {
            // Every entry in the file is examined whatever its key, so any stored 13-digit number
            // counts, not only notification slots; int counters are too short to pass the length
            // test.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getValue().toString().length() == 13 &&
                        entry.getValue().toString().matches("\\d+(?:\\.\\d+)?")) {
                    // Same day means equal AppUtils.daysSinceEpoch values, not a distance of under
                    // 24 hours.
                    if (AppUtils.daysSinceEpoch(currentTime) ==
                            AppUtils.daysSinceEpoch(Long.parseLong(entry.getValue().toString()))) {
                        times.add(Long.parseLong(entry.getValue().toString()));
                    }
                }
            }
        }
        return times;
    }

    /**
     * Returns 1 for EXPIRED, REMINDERSTREAK, SUBSCRIPTION and DAILYREMINDER and 0 for every other
     * kind; the result is an int flag rather than a boolean.
     */
    public int isExactAlarmType(String type) {
        switch (type) {
            case "EXPIRED":
            case "REMINDERSTREAK":
            case "SUBSCRIPTION":
            case "DAILYREMINDER":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Groups users by whole days since first run: 0 to 7 days gives 1, 8 to 23 gives 2, and 24 or
     * more gives 3. For example 10.9 days truncates to 10 and lands in bucket 2, while a first-run
     * time in the future gives a negative count and bucket 1.
     */
    public int getInactivityBucket(Context context) {
        long currentTime = AppUtils.isMoldovaEnabled(context) ?
                Calendar.getInstance().getTimeInMillis() :
                AppUtils.getCurrentTime();

        long firstRunTime = AppPreferences.getFirstRunAppTime(context);
        int daysSinceFirstRun = (int) ((currentTime - firstRunTime) / (24 * 60 * 60 * 1000L));

        if (daysSinceFirstRun <= 7) return 1;
        if (daysSinceFirstRun <= 23) return 2;
        return 3;
    }

    // Each inactivity bucket cycles through its own id range per expression type
    public int getNextDailyReminderId(Context context) {
        // Ids form six ranges of three: bucket 1 uses 1–3 or 4–6, bucket 2 uses 7–9 or 10–12, and
        // bucket 3 uses 13–15 or 16–18, the first range for expression type 1 and the second for
        // type 2. The method only computes the next id and stores nothing, so the rotation
        // advances only when current_id_<bucket>_<type> is written back through setDailyRemainder.
        int bucket = getInactivityBucket(context);
        int expressionType = getDailyRemainderValue(context, "expression_prefer");
        int expression = getDailyRemainderValue(context, "expression");
        // With no stored preference the type comes from expression: 0 or 2 select type 1, any
        // other value selects type 2.
        if (expressionType == 0) {
            expressionType = expression != 0 && expression != 2 ? 2 : 1;
        }
        // A counter below its range snaps to the range start and one past the end wraps back; for
        // bucket 2 and type 1, a stored 0 gives 7, 8 gives 9, and 9 gives 7.
        int currentId = getDailyRemainderValue(context, "current_id_" + bucket + "_" + expressionType);

        // An expression type other than 1 or 2 falls through every inner branch and returns the
        // stored counter unchanged.
        if (bucket == 1) {
            if (expressionType == 1) {
                // This range is bounded only above: a stored 0 gives 1, 2 gives 3, and 3 or more
                // returns 1.
                if (++currentId > 3) {
                    return 1;
                }
            } else if (expressionType == 2) {
                currentId++;
                if (currentId > 6 || currentId < 4) {
                    currentId = 4;
                }
            }
        } else if (bucket == 2) {
            if (expressionType == 1) {
                if (++currentId > 9 || currentId < 7) {
                    currentId = 7;
                }
            } else if (expressionType == 2) {
                if (++currentId > 12 || currentId < 10) {
                    currentId = 10;
                }
            }
        } else if (bucket == 3) {
            if (expressionType == 1) {
                if (++currentId > 15 || currentId < 13) {
                    currentId = 13;
                }
            } else if (expressionType == 2) {
                if (++currentId > 18 || currentId < 16) {
                    currentId = 16;
                }
            }
        } else {
            return 1;
        }
        return currentId;
    }

    /**
     * Computes the epoch-millisecond trigger time for one kind, starting from
     * AppUtils.getLocalCalendar(), which is moved to AppUtils.getCurrentTime() unless
     * isMoldovaEnabled is true. Category and index matter only for DISCOUNT and COURSE, and state
     * for most other kinds. Several branches return 0 instead of a time: past DISCOUNT or COURSE
     * dates, 3_DAYS_EXPIRED without state 1 and a positive end time, and TRIAL_END_NOTIFICATION
     * without state 1. Random hours and minutes make repeated calls differ.
     */
    public long computeNotificationTime(Context context, String type, int category, int index, int state) {
        int hour;
        int minute;

        Calendar calendar = AppUtils.getLocalCalendar();
        if (!AppUtils.isMoldovaEnabled(context)) {
            calendar.setTimeInMillis(AppUtils.getCurrentTime());
        }

        switch (type) {
            case "REVIEW":
                // State 3 keeps today's date and minute and picks hour 7, 8 or 9; any other state
                // goes 5 days ahead to a random time between 10:00 and 11:59.
                if (state == 3) {
                    hour = new Random().nextInt(3) + 7;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                } else {
                    calendar.add(Calendar.DATE, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(2) + 10);
                    calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                }
                break;

            case "COMPLETEDAILY":
                // State 1 fires 20 minutes from now, state 3 two hours from now capped at the 21
                // hour (20:30 becomes 21:30), and other states keep the current time. After 22:00
                // the two hours cross midnight and the cap no longer applies, so 22:30 becomes
                // 00:30 the next day.
                if (state == 1) {
                    calendar.add(Calendar.MINUTE, 20);
                } else if (state == 3) {
                    calendar.add(Calendar.HOUR_OF_DAY, 2);
                    if (calendar.get(Calendar.HOUR_OF_DAY) > 21) {
                        calendar.set(Calendar.HOUR_OF_DAY, 21);
                    }
                }
                // Seconds are zeroed in every COMPLETEDAILY case so the trigger lands on a whole
                // minute.
                calendar.set(Calendar.SECOND, 0);
                break;

            // Schedules for tomorrow at the current minute, trying hours from 19 down to 9 and
            // taking the latest one not already used by a stored time falling on today.
            case "CHALLENGE":
                int originalMinute = calendar.get(Calendar.MINUTE);
                long tomorrowStart = AppUtils.getCurrentDayStart() + 24 * 60 * 60 * 1000L;
                Calendar tempCalendar = AppUtils.getLocalCalendar();
                tempCalendar.setTimeInMillis(tomorrowStart);

                List<Integer> availableHours = new ArrayList<>();
                // startHour is the hour at tomorrow's start if it lies in 9 to 21, else 19; with a
                // start at hour 0 the candidate list is 19, 18, down to 9.
                int startHour = tempCalendar.get(Calendar.HOUR_OF_DAY) >= 9 && tempCalendar.get(Calendar.HOUR_OF_DAY) <= 21 ?
                        tempCalendar.get(Calendar.HOUR_OF_DAY) : 19;
                int currentHour = tempCalendar.get(Calendar.HOUR_OF_DAY);

                for (int i = startHour; i >= 1; i--) {
                    if (i >= 9 && i <= 19) {
                        availableHours.add(i);
                    }
                }

                ArrayList<Long> scheduledTimes = getScheduledTimes(context, AppUtils.getCurrentTime());
                Collections.sort(scheduledTimes);

                // Skip hours already taken by other notifications scheduled today
                Calendar timeCalendar = AppUtils.getLocalCalendar();
                // Each stored time from today removes its hour from the candidates; stored times
                // at 19:10 and 18:40 leave 17 as the first pick.
                for (int i = 0; i < scheduledTimes.size(); i++) {
                    timeCalendar.setTimeInMillis(scheduledTimes.get(i));
                    int scheduledHour = timeCalendar.get(Calendar.HOUR_OF_DAY);
                    if (availableHours.contains(scheduledHour)) {
                        availableHours.remove(Integer.valueOf(scheduledHour));
                    }
                }

                calendar.setTimeInMillis(tomorrowStart);
                calendar.set(Calendar.MINUTE, originalMinute);

                // The list was built in descending order, so index 0 is the latest free hour. With
                // every hour taken, the hour becomes 21 when tomorrow starts outside 9 to 21,
                // otherwise that start hour minus 2.
                if (!availableHours.isEmpty()) {
                    calendar.set(Calendar.HOUR_OF_DAY, availableHours.get(0));
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY,
                            tempCalendar.get(Calendar.HOUR_OF_DAY) >= 9 && tempCalendar.get(Calendar.HOUR_OF_DAY) <= 21 ?
                                    tempCalendar.get(Calendar.HOUR_OF_DAY) - 2 : 21);
                }

                calendar.getTimeInMillis();
                break;

            case "REMINDERSTREAK":
                // Uses the user's reminder setting, index 0 as the hour and index 1 as the minute,
                // for the current stored value.
                int[] settingTimes = AppPreferences.getSettingTimes(context, AppUtils.getOrCreateStoredValue(context));
                calendar.set(Calendar.HOUR_OF_DAY, settingTimes[0]);
                calendar.set(Calendar.MINUTE, settingTimes[1]);
                calendar.add(Calendar.SECOND, 0);

                // A setting already past today moves to tomorrow: 08:30 read at 10:00 gives 08:30
                // the next day.
                if (calendar.getTimeInMillis() < AppUtils.getCurrentTime()) {
                    calendar.add(Calendar.DATE, 1);
                }
                break;

            case "DAILYREMINDER":
                AppUtils.getLocalCalendar().setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                // The hour and minute come from the base calendar, so the reminder lands one day
                // after now at the same clock time.
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                break;

            case "SHARE":
                // State 1 moves 5 days ahead and state 2 moves 30 days. Every state then ends at
                // 20:00 plus a random minute, so the hour set for state 3 is replaced, and state 3
                // and other states stay on today's date.
                if (state == 1) {
                    calendar.add(Calendar.DATE, 5);
                } else if (state == 2) {
                    calendar.add(Calendar.DATE, 30);
                } else if (state == 3) {
                    hour = new Random().nextInt(3) + 7;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                }
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                break;

            case "TRIAL":
                // Same date steps as SHARE, but every state ends at 12:00 plus a random minute.
                if (state == 1) {
                    calendar.add(Calendar.DATE, 5);
                } else if (state == 2) {
                    calendar.add(Calendar.DATE, 30);
                } else if (state == 3) {
                    hour = new Random().nextInt(3) + 7;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                }
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                break;

            // Index 1 to 25 picks a month and day in the current year. An index outside that range
            // keeps today's date.
            case "DISCOUNT":
                switch (index) {
                    case 1:
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 11);
                        break;
                    case 2:
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 24);
                        break;
                    case 3:
                        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 14);
                        break;
                    case 4:
                        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 21);
                        break;
                    case 5:
                        calendar.set(Calendar.MONTH, Calendar.MARCH);
                        calendar.set(Calendar.DAY_OF_MONTH, 8);
                        break;
                    case 6:
                        calendar.set(Calendar.MONTH, Calendar.MARCH);
                        calendar.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 7:
                        calendar.set(Calendar.MONTH, Calendar.APRIL);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 8:
                        calendar.set(Calendar.MONTH, Calendar.APRIL);
                        calendar.set(Calendar.DAY_OF_MONTH, 15);
                        break;
                    case 9:
                        calendar.set(Calendar.MONTH, Calendar.MAY);
                        calendar.set(Calendar.DAY_OF_MONTH, 15);
                        break;
                    case 10:
                        calendar.set(Calendar.MONTH, Calendar.MAY);
                        calendar.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 11:
                        calendar.set(Calendar.MONTH, Calendar.JUNE);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 12:
                        calendar.set(Calendar.MONTH, Calendar.JUNE);
                        calendar.set(Calendar.DAY_OF_MONTH, 20);
                        break;
                    case 13:
                        calendar.set(Calendar.MONTH, Calendar.JULY);
                        calendar.set(Calendar.DAY_OF_MONTH, 17);
                        break;
                    case 14:
                        calendar.set(Calendar.MONTH, Calendar.JULY);
                        calendar.set(Calendar.DAY_OF_MONTH, 11);
                        break;
                    case 15:
                        calendar.set(Calendar.MONTH, Calendar.AUGUST);
                        calendar.set(Calendar.DAY_OF_MONTH, 4);
                        break;
                    case 16:
                        calendar.set(Calendar.MONTH, Calendar.AUGUST);
                        calendar.set(Calendar.DAY_OF_MONTH, 12);
                        break;
                    case 17:
                        calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        break;
                    case 18:
                        calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 29);
                        break;
                    case 19:
                        calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 5);
                        break;
                    case 20:
                        calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 29);
                        break;
                    case 21:
                        calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 16);
                        break;
                    case 22:
                        // Last Friday of November
                        Calendar blackFridayCalendar = AppUtils.getLocalCalendar();
                        blackFridayCalendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                        blackFridayCalendar.set(Calendar.DAY_OF_MONTH,
                                blackFridayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                        // From the last day of November, a weekday before Friday steps back and
                        // Saturday adjusts by one: a Thursday 30th (5) gives 30 − 1 − 5 = 24, and
                        // a Saturday 30th (7) gives 30 + 6 − 7 = 29.
                        int dayOfWeek = blackFridayCalendar.get(Calendar.DAY_OF_WEEK);
                        if (dayOfWeek < Calendar.FRIDAY) {
                            blackFridayCalendar.set(Calendar.DAY_OF_MONTH,
                                    blackFridayCalendar.get(Calendar.DAY_OF_MONTH) - 1 - dayOfWeek);
                        } else {
                            blackFridayCalendar.set(Calendar.DAY_OF_MONTH,
                                    blackFridayCalendar.get(Calendar.DAY_OF_MONTH) + Calendar.FRIDAY - dayOfWeek);
                        }

                        // The whole instant is copied, but the hour and minute are overwritten
                        // further down from the last app run.
                        calendar.setTimeInMillis(blackFridayCalendar.getTimeInMillis());
                        break;
                    case 23:
                        // First Monday of December
                        Calendar mondayCalendar = AppUtils.getLocalCalendar();
                        mondayCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        mondayCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
                        mondayCalendar.set(Calendar.MONTH, Calendar.DECEMBER);

                        // The day of month read from the helper calendar is applied to December in
                        // the target calendar's own year.
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, mondayCalendar.get(Calendar.DAY_OF_MONTH));
                        break;
                    case 24:
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 25);
                        break;
                    case 25:
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 31);
                        break;
                }

                // DISCOUNT takes its time of day from the last app run: that hour if it lies in 7
                // to 21, else 9, plus that minute. A last run at 23:10 gives 09:10 on the chosen
                // date.
                Calendar lastRunCalendar = AppUtils.getLocalCalendar();
                lastRunCalendar.setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                int lastRunHour = lastRunCalendar.get(Calendar.HOUR_OF_DAY);
                int targetHour = (lastRunHour >= 7 && lastRunHour <= 21) ? lastRunHour : 9;
                calendar.set(Calendar.HOUR_OF_DAY, targetHour);
                calendar.set(Calendar.MINUTE, lastRunCalendar.get(Calendar.MINUTE));

                // A date already past this year yields 0 instead of rolling over to next year.
                if (calendar.getTimeInMillis() < AppUtils.getCurrentTime()) {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "COURSE":
                // Each category picks a pair of dates, the first for index 1 and the second for
                // any other index; a category with no case keeps today's date.
                switch (category) {
                    case 3:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 18);
                        }
                        break;
                    case 4:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 28);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 6:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        }
                        break;
                    case 8:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 3);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 22);
                        }
                        break;
                    case 9:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 11);
                        }
                        break;
                    case 10:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 11:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 12:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 8);
                        }
                        break;
                    case 13:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 28);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 28);
                        }
                        break;
                    case 14:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        }
                        break;
                    case 15:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 27);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        }
                        break;
                    case 16:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 4);
                        }
                        break;
                    case 19:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 12);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                        }
                        break;
                    case 20:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 21:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        }
                        break;
                    case 24:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        }
                        break;
                    case 25:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 25);
                        }
                        break;
                    case 28:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JANUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 19);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 29);
                        }
                        break;
                    case 29:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 14);
                        }
                        break;
                    case 30:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 15);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 13);
                        }
                        break;
                    case 32:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 17);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 34:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 35:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 18);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 11);
                        }
                        break;
                    case 37:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 44:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 17);
                        }
                        break;
                    case 45:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 18);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                        }
                        break;
                    case 46:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 11);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 20);
                        }
                        break;
                    case 47:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.MAY);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.OCTOBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        }
                        break;
                    case 48:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 31);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.MARCH);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        }
                        break;
                    case 49:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 24);
                        }
                        break;
                    case 51:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 5);
                        }
                        break;
                    case 53:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        }
                        break;
                    case 55:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JUNE);
                            calendar.set(Calendar.DAY_OF_MONTH, 6);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 10);
                        }
                        break;
                    case 58:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 10);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 29);
                        }
                        break;
                    case 59:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 23);
                        }
                        break;
                    case 60:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.AUGUST);
                            calendar.set(Calendar.DAY_OF_MONTH, 24);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 9);
                        }
                        break;
                    case 62:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.APRIL);
                            calendar.set(Calendar.DAY_OF_MONTH, 30);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 2);
                        }
                        break;
                    case 65:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                            calendar.set(Calendar.DAY_OF_MONTH, 21);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 7);
                        }
                        break;
                    case 80:
                        if (index == 1) {
                            calendar.set(Calendar.MONTH, Calendar.JULY);
                            calendar.set(Calendar.DAY_OF_MONTH, 4);
                        } else {
                            calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
                            calendar.set(Calendar.DAY_OF_MONTH, 26);
                        }
                        break;
                }

                Calendar courseCalendar = AppUtils.getLocalCalendar();
                courseCalendar.setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                int courseLastRunHour = courseCalendar.get(Calendar.HOUR_OF_DAY);
                // Unlike DISCOUNT the upper bound is exclusive and the fallback hour is 7: a last
                // run at 21:05 gives 07:05, one at 14:20 gives 14:20.
                int courseHour = (courseLastRunHour >= 7 && courseLastRunHour < 21) ? courseLastRunHour : 7;
                calendar.set(Calendar.HOUR_OF_DAY, courseHour);
                calendar.set(Calendar.MINUTE, courseCalendar.get(Calendar.MINUTE));

                // A course date already past this year also yields 0.
                if (calendar.getTimeInMillis() < AppUtils.getCurrentTime()) {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "SUBSCRIPTION":
                // State 1 targets hour 11 today, or tomorrow once the hour is past 11; state 2
                // targets hour 11 ten days ahead; state 3 keeps today at hour 7 to 9.
                if (state == 1) {
                    if (calendar.get(Calendar.HOUR_OF_DAY) > 11) {
                        calendar.add(Calendar.DATE, 1);
                        AppUtils.formatDate(calendar.getTimeInMillis(), "HH:mm:ss, yyyy-MM-dd");
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                } else if (state == 2) {
                    calendar.add(Calendar.DATE, 10);
                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                } else if (state == 3) {
                    hour = new Random().nextInt(3) + 7;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    AppUtils.formatDate(calendar.getTimeInMillis(), "HH:mm:ss, yyyy-MM-dd");
                }
                // The random 0–59 minutes are added to the current minute, so the time can roll
                // into the next hour: state 1 at 14:40 with 30 added becomes 12:10 tomorrow.
                calendar.add(Calendar.MINUTE, new Random().nextInt(60));
                break;

            case "3_DAYS_EXPIRED":
                // The cached status's duration is used as an absolute trigger time, not as a
                // length.
                long expirationTime = SubscriptionManager.getInstance(context)
                        .getCachedStatus(AppUtils.getOrCreateStoredValue(context))
                        .getDuration();

                // Only state 1 with a positive duration schedules anything; other cases return 0.
                if (state == 1 && expirationTime > 0) {
                    calendar.setTimeInMillis(expirationTime);
                } else {
                    calendar.setTimeInMillis(0);
                }
                break;

            case "EXPIRED":
                // State 3 keeps today at hour 7 to 9 with the current minute; any other state is
                // exactly 10 days after the app's current time.
                if (state == 3) {
                    hour = new Random().nextInt(3) + 7;
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                } else {
                    calendar.setTimeInMillis(AppUtils.getCurrentTime() + 10 * 24 * 60 * 60 * 1000L);
                }
                break;

            case "RATE_NOTIFICATION":
                // Exactly 24 hours after the app's current time, whatever the state.
                calendar.setTimeInMillis(AppUtils.getCurrentTime() + 24 * 60 * 60 * 1000L);
                break;

            case "TRIAL_END_NOTIFICATION":
                // State 1 fires 5 days ahead at a random time between 10:00 and 12:59; any other
                // state returns 0.
                if (state == 1) {
                    calendar.add(Calendar.DATE, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 10);
                    calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                } else {
                    calendar.setTimeInMillis(0);
                }
                break;

            default:
                AppUtils.getLocalCalendar().setTimeInMillis(AppPreferences.getLastRunAppTime(context));
                // Any other kind fires tomorrow at 10:00, keeping the current seconds.
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                calendar.set(Calendar.MINUTE, 0);
                break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Single entry point to the preferences file; a null context gives null, and every caller in
     * this class checks for that before use.
     */
    public final SharedPreferences getPreferences(Context context) {
        return context != null ? context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE) : null;
    }

    // Runs a single-column id query and returns the ids joined by commas, their count and list
    public final IdList runIdQuery(Context context, String sql) {
        // The joined string has no trailing comma because the last row is appended without one:
        // rows 4, 7 and 9 give 4,7,9 with count 3. An empty result or a null cursor gives an empty
        // string, count 0 and an empty list.
        StringBuilder idBuilder = new StringBuilder();
        Cursor cursor = UserDataDatabase.getInstance(context).rawQuery(sql);
        List<Integer> ids = new ArrayList<>();
        int count = 0;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The list takes each id as an int while the string copies the column text, so
                    // both come from column 0 of the same row.
                    ids.add(cursor.getInt(0));
                    if (cursor.isLast()) {
                        idBuilder.append(cursor.getString(0));
                    } else {
                        idBuilder.append(cursor.getString(0)).append(",");
                    }
                    count++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return new IdList(idBuilder.toString(), count, ids);
    }
}
