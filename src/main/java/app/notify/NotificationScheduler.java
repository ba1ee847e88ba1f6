/*
 * Schedules the app's local reminder notifications as exact AlarmManager broadcasts to
 * AlarmReceiver. loadPushNotifications reads the Firebase Storage metadata of a per-language JSON
 * file, checkAndDownload downloads that file when it is newer or missing, and
 * scheduleAllNotifications then runs the individual schedule methods. Every schedule method ends
 * in setAlarm, which keys an alarm by type, course and id, skips keys that already have a pending
 * notification, and records the scheduled time. cancelAlarm rebuilds the same intent to cancel the
 * alarm and resets that record to 0, so methods that must move an alarm call cancelAlarm before
 * setAlarm.
 */
package app.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.media.RemoteConfigReader;

import app.billing.CompletedCourses;
import app.billing.StudyTracker;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.notifications.AlarmReceiver;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Time calculation, state storage and id helpers used here (computeNotificationTime,
 * setNotificationState, getNotificationId, hasPendingNotification and others) are inherited from
 * NotificationScheduler2.
 */
public class NotificationScheduler extends NotificationScheduler2 {
    /**
     * Channels are set up before any lookup, so they exist even when both storage lookups fail.
     * The remote name is built from the language id, for example id 5 gives
     * pushnotifications/android/5.json.
     */
    public void loadPushNotifications(final Context context) {
        if (context == null) return;

        setupNotificationChannels(context);

        final String fileName = AppUtils.getLanguageId(context) + ".json";
        final String innerPath = "pushnotifications/android/" + fileName;
        final StorageReference firebaseFile = FirebaseStorage.getInstance("gs://app-resources.example").getReference();
        final StorageReference reference = firebaseFile.child(innerPath);
        // Success and failure are attached to two separate getMetadata tasks; only this success
        // path and the fallback below lead to checkAndDownload.
        reference.getMetadata().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                checkAndDownload(context, reference, storageMetadata);
            }
        });

        // When the language file's metadata cannot be read, the fixed default file is tried
        // instead; if that lookup fails too, no listener handles it and this call schedules
        // nothing.
        reference.getMetadata().addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e.getMessage() != null)
                    e.getMessage();

                // Fall back to the default notifications file
                final String defaultFile = "pushnotifications/android/16.json";
                final StorageReference defaultReference = firebaseFile.child(defaultFile);
                defaultReference.getMetadata().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        checkAndDownload(context, defaultReference, storageMetadata);
                    }
                });
            }
        });
    }

    /**
     * Downloads when the stored download time is older than the remote creation time or no local
     * copy exists, otherwise schedules at once. Example: stored 1000 and remote 2000 gives 1000 <
     * 2000, so the file is fetched; equal values with a local file present go straight to
     * scheduleAllNotifications.
     */
    public final void checkAndDownload(final Context context, StorageReference file, final StorageMetadata storageMetadata) {
        if (context == null) return;

        long lastTime = getNotificationJsonTime(context);
        long storageMetadataCreationTimeMillis = storageMetadata.getCreationTimeMillis();

        // The local copy is <filesDir>/notifications/<languageId>, without the .json suffix,
        // whichever remote file (language or default) was fetched.
        String localDir = context.getFilesDir().getAbsolutePath() + "/notifications/";
        File localFileJson = new File(localDir, String.valueOf(AppUtils.getLanguageId(context)));

        localFileJson.exists();

        // Download only when the remote file is newer or no local copy exists
        if (lastTime < storageMetadataCreationTimeMillis || !localFileJson.exists()) {

            // The directory must exist before getFile writes into it.
            AppUtils.createDirectory(localDir);
            file.getFile(localFileJson).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The creation time is saved only after a successful download, so after a
                    // failed one the comparison above still calls for a download on the next
                    // check.
                    setNotificationJsonTime(context, storageMetadataCreationTimeMillis);
                    rescheduleAll(NotificationScheduler.this, context);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e.getMessage() != null)
                        e.getMessage();
                    // Scheduling still runs when the download fails.
                    rescheduleAll(NotificationScheduler.this, context);
                }
            });
        } else {
            scheduleAllNotifications(context);
        }
    }

    /**
     * Sets SHARE and TRIAL, then review, discount, course and streak alarms. Because setAlarm
     * skips keys that already have a pending notification, repeated calls leave existing alarms at
     * their recorded times.
     */
    public final void scheduleAllNotifications(Context context) {
        if (context == null) return;

        boolean firstRun = AppPreferences.isFirstApplicationStartUp(context);
        // The last argument to computeNotificationTime is 1 on the first application start-up and
        // 2 afterwards.
        setAlarm(context, "SHARE", 0, 1, getAnalyticsEvent("SHARE"), computeNotificationTime(context, "SHARE", 0, 1, firstRun ? 1 : 2));
        setAlarm(context, "TRIAL", 0, 1, getAnalyticsEvent("TRIAL"), computeNotificationTime(context, "TRIAL", 0, 1, firstRun ? 1 : 2));

        scheduleReview(context);
        scheduleDiscounts(context);
        scheduleCourse(context);
        scheduleStreakReminder(context);
    }

    /**
     * Before API 33 notifications need no runtime permission: the channels are made and the app's
     * notification settings are opened, where the user turns them on (the page reads the result
     * when it resumes).
     */
    public void requestNotifications(Activity activity) {
        if (activity == null) return;

        setupNotificationChannels(activity);
        AppUtils.openNotificationSettings(activity);
    }

    /**
     * Static forwarder to scheduleAllNotifications, called from the download listeners with
     * NotificationScheduler.this.
     */
    public static void rescheduleAll(NotificationScheduler notificationScheduler, Context context) {
        notificationScheduler.scheduleAllNotifications(context);
    }

    /**
     * Static forwarder to checkAndDownload on the given scheduler.
     */
    public static void handleMetadata(NotificationScheduler scheduler, Context context, StorageReference reference, StorageMetadata storageMetadata) {
        scheduler.checkAndDownload(context, reference, storageMetadata);
    }

    public void scheduleExpiredSoon(Context context) {

        if (context == null) return;

        int course = AppUtils.getOrCreateStoredValue(context);

        // Cancelling first resets the stored time for this key to 0 before setAlarm runs its
        // pending check, so a newly computed time can replace the old one.
        cancelAlarm(context, "3_DAYS_EXPIRED", course, 0);
        setAlarm(context, "3_DAYS_EXPIRED", course, 0, getAnalyticsEvent("3_DAYS_EXPIRED"), computeNotificationTime(context, "3_DAYS_EXPIRED", course, 0, 1));
    }

    /**
     * There is no cancel first, so an already pending RATE_NOTIFICATION keeps its earlier time.
     */
    public void scheduleRateReminder(Context context) {
        if (context == null) return;

        setAlarm(context, "RATE_NOTIFICATION", 0, 0, getAnalyticsEvent("RATE_NOTIFICATION"), computeNotificationTime(context, "RATE_NOTIFICATION", 0, 0, 1));
    }


    /**
     * Same set-once behaviour as scheduleRateReminder: a pending TRIAL_END_NOTIFICATION is not
     * moved.
     */
    public void scheduleTrialEnd(Context context) {
        if (context == null) return;

        setAlarm(context, "TRIAL_END_NOTIFICATION", 0, 0, getAnalyticsEvent("TRIAL_END_NOTIFICATION"), computeNotificationTime(context, "TRIAL_END_NOTIFICATION", 0, 0, 1));
    }

    /**
     * Uses the caller's absolute time directly instead of computeNotificationTime; a time of 0 or
     * less schedules nothing.
     */
    public void scheduleExpired(Context context, long expiredTime) {
        if (context == null) return;

        setAlarm(context, "EXPIRED", 0, 1, getAnalyticsEvent("EXPIRED"), expiredTime);
    }

    public void scheduleChallenge(Context context) {
        if (context == null) return;

        // Challenge alarms exist only when AppUtils.hasChallengeAlphabet is true; otherwise any
        // existing CHALLENGE alarm is left untouched.
        if (!AppUtils.hasChallengeAlphabet(context))
            return;

        int course = AppUtils.getOrCreateStoredValue(context);

        cancelAlarm(context, "CHALLENGE", course, 0);
        setAlarm(context, "CHALLENGE", course, 0, getAnalyticsEvent("CHALLENGE"), computeNotificationTime(context, "CHALLENGE", course, 0, 1));
    }

    /**
     * Has no cancel step, so it only fills in a missing streak alarm; resetStreakReminder is the
     * variant that moves it.
     */
    public void scheduleStreakReminder(Context context) {
        if (context == null) return;

        int course = AppUtils.getOrCreateStoredValue(context);

        setAlarm(context, "REMINDERSTREAK", course, 0, getAnalyticsEvent("REMINDERSTREAK"), computeNotificationTime(context, "REMINDERSTREAK", course, 0, 1));
    }

    public void resetStreakReminder(Context context) {
        int course = AppUtils.getOrCreateStoredValue(context);
        // Cancelling resets the stored time, letting scheduleStreakReminder compute and set a
        // fresh time.
        cancelAlarm(context, "REMINDERSTREAK", course, 0);

        scheduleStreakReminder(context);
    }

    /**
     * COMPLETEDAILY is set only when the daily goal time has changed and today's study time is
     * still below the goal.
     */
    public void scheduleCompleteDaily(Context context) {
        if (context == null) return;

        int course = AppUtils.getOrCreateStoredValue(context);

        // With an unchanged goal time the method only reads the pending state and returns without
        // scheduling anything.
        if (!hasDailyGoalTimeChanged(context)) {
            if (hasPendingNotification(context, "COMPLETEDAILY", course, 0)) {
                describeNotification("COMPLETEDAILY", 0);
                getAnalyticsEvent("COMPLETEDAILY");

                long _comDailyPrevTime = getNotificationStateTime(context, "COMPLETEDAILY", course, 0);
                AppUtils.formatDate(_comDailyPrevTime, "HH:mm:ss, dd.MM.yyyy");

            } else {
                describeNotification("COMPLETEDAILY", 0);
                getAnalyticsEvent("COMPLETEDAILY");
            }
            return;
        }

        // The goal comes from RemoteConfigReader for the course's "go" setting and is compared
        // below against whole minutes.
        int _dailyGoalTime = new RemoteConfigReader().getDailyGoalTime(context, AppPreferences.getSettingValue(context, course, "go"));

        // The clock source is chosen by AppUtils.isMoldovaEnabled; scheduleDiscounts and
        // scheduleCourse make the same choice.
        long curTime = AppUtils.isMoldovaEnabled(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        ArrayList<long[]> _exitLessonTimes = new StudyTracker().getWeekDurations(context, curTime, curTime);

        // No entries, or a zero or negative duration in entry 0, leaves nothing to compare, so no
        // alarm is set.
        if (_exitLessonTimes.isEmpty()) return;
        if (_exitLessonTimes.get(0)[1] <= 0) return;

        // Milliseconds to whole minutes, truncated: 1,500,000 ms / 1000 = 1500 s, / 60 = 25; with
        // a goal of 30, 25 < 30 and the reminder is scheduled.
        int currDurationTime = (int) ((_exitLessonTimes.get(0)[1] / 1000) / 60);

        if (currDurationTime < _dailyGoalTime) {
            cancelAlarm(context, "COMPLETEDAILY", course, 0);
            setDailyGoalTime(context);

            setAlarm(context, "COMPLETEDAILY", course, 0, getAnalyticsEvent("COMPLETEDAILY"), computeNotificationTime(context, "COMPLETEDAILY", course, 0, 1));
        }
    }

    public void scheduleDailyReminder(Context context) {
        if (context == null) return;

        // The next reminder id is taken before the cancel below, which targets the last id that
        // setAlarm recorded.
        int notificationIndex = getNextDailyReminderId(context);

        cancelAlarm(context, "DAILYREMINDER", 0, getDailyRemainderLastId(context));
        setAlarm(context, "DAILYREMINDER", 0, notificationIndex, getAnalyticsEvent("DAILYREMINDER"), computeNotificationTime(context, "DAILYREMINDER", 0, notificationIndex, 1));
    }

    /**
     * Tries discount ids 1 to 25 and sets only those more than one day (AlarmManager.INTERVAL_DAY,
     * 86,400,000 ms) after now. For example, a time 30 hours ahead is set, while one 20 hours
     * ahead or already past is skipped.
     */
    public final void scheduleDiscounts(Context context) {
        long curTime = AppUtils.isMoldovaEnabled(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        for (int notificationId = 1; notificationId <= 25; notificationId++) {
            long id = computeNotificationTime(context, "DISCOUNT", 0, notificationId, 1);
            if (id - curTime > AlarmManager.INTERVAL_DAY) {
                setAlarm(context, "DISCOUNT", 0, notificationId, getAnalyticsEvent("DISCOUNT"), id);
            }
        }
    }

    public final void scheduleCourse(Context context) {
        long curTime = AppUtils.isMoldovaEnabled(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        // The course here comes from CompletedCourses rather than AppUtils.getOrCreateStoredValue,
        // which the other methods use.
        int course = new CompletedCourses(context).getCourseCode();
        long firstTime = computeNotificationTime(context, "COURSE", course, 1, 1);
        long secondTime = computeNotificationTime(context, "COURSE", course, 2, 1);

        // Each course alarm must also be more than a day ahead, like the discount alarms.
        if (firstTime - curTime > AlarmManager.INTERVAL_DAY) {
            setAlarm(context, "COURSE", course, 1, getAnalyticsEvent("COURSE"), firstTime);
        }
        // The second course notification is only set when it falls on another day
        if (secondTime - curTime > AlarmManager.INTERVAL_DAY && AppUtils.daysSinceEpoch(firstTime) != AppUtils.daysSinceEpoch(secondTime)) {
            setAlarm(context, "COURSE", course, 2, getAnalyticsEvent("COURSE"), secondTime);
        }
    }

    /**
     * Index 0 of either progress array being nonzero enables REVIEW id 1, and index 1 of either
     * reaching 10 enables id 2. Example: word [0, 12] with phrase [0, 3] sets only id 2.
     */
    public void scheduleReview(Context context) {
        if (context == null) return;

        int[] wordProgress = getLearningProgress(context, 2);
        int[] phraseProgress = getLearningProgress(context, 3);
        if (wordProgress[0] != 0 || phraseProgress[0] != 0) {
            setAlarm(context, "REVIEW", 0, 1, getAnalyticsEvent("REVIEW"), computeNotificationTime(context, "REVIEW", 0, 1, 1));
        }
        if (wordProgress[1] >= 10 || phraseProgress[1] >= 10) {
            setAlarm(context, "REVIEW", 0, 2, getAnalyticsEvent("REVIEW"), computeNotificationTime(context, "REVIEW", 0, 2, 1));
        }
    }

    /**
     * Each SUBSCRIPTION id is set only when shouldSendProgressReminder passes for that id;
     * scheduleAllNotifications does not call this method.
     */
    public void scheduleSubscription(Context context) {
        if (context == null) return;

        if (shouldSendProgressReminder(context, 1)) {
            setAlarm(context, "SUBSCRIPTION", 0, 1, getAnalyticsEvent("SUBSCRIPTION"), computeNotificationTime(context, "SUBSCRIPTION", 0, 1, 1));
        }
        if (shouldSendProgressReminder(context, 2)) {
            setAlarm(context, "SUBSCRIPTION", 0, 2, getAnalyticsEvent("SUBSCRIPTION"), computeNotificationTime(context, "SUBSCRIPTION", 0, 2, 1));
        }
    }

    /**
     * Rebuilds the AlarmReceiver intent with action getAnalyticsEvent(type) and request code
     * getNotificationId(type, id). PendingIntent matching ignores extras, so this cancels a
     * setAlarm alarm only when that alarm used the same action, which holds for callers passing
     * getAnalyticsEvent(type).
     */
    public void cancelAlarm(Context context, String type, int course, int id) {
        if (context == null) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.setAction(getAnalyticsEvent(type));

            intent.putExtra("type", type);
            intent.putExtra("course", course);
            intent.putExtra("id", id);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getNotificationId(type, id), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);

                // The stored time is reset only when an AlarmManager was obtained.
                setNotificationState(context, type, course, id, 0);
            }
        }
    }

    /**
     * DISCOUNT, in any letter case, runs the full 25-id discount pass instead of one id. Other
     * types pass 2 as the last argument of computeNotificationTime.
     */
    public void scheduleNotification(Context context, String type, int course, int id, String action) {
        if (type.equalsIgnoreCase("DISCOUNT")) {
            scheduleDiscounts(context);
            return;
        }
        setAlarm(context, type, course, id, action, computeNotificationTime(context, type, course, id, 2));
    }

    public void setAlarm(Context context, String type, int course, int id, String action, long time) {
        // Times of 0 or less are ignored.
        if (context == null || time <= 0) return;

        try {
            // An existing pending notification wins: its time is only formatted and nothing is
            // rescheduled, which is why callers that move an alarm cancel it first.
            if (hasPendingNotification(context, type, course, id)) {
                describeNotification(type, id);
                AppUtils.formatDate(getNotificationStateTime(context, type, course, id), "HH:mm:ss, dd.MM.yyyy");
                return;
            }

            // The request code depends on type and id but not on course, so two courses with the
            // same type and id share one PendingIntent.
            int notificationId = getNotificationId(type, id);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmReceiver.class);

            intent.setAction(action);

            intent.putExtra("type", type);
            intent.putExtra("course", course);
            intent.putExtra("id", id);

            // FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent so the new extras
            // take effect; FLAG_IMMUTABLE is required for PendingIntents on recent Android
            // versions.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            boolean _canExactAlarms = AppUtils.canScheduleExactAlarms(context);

            // Without exact-alarm permission no alarm is set and no state is recorded for the key.
            if (alarmManager != null && _canExactAlarms) {
                // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the
                // AllowWhileIdle variant lets the alarm fire during Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);

                describeNotification(type, id);
                AppUtils.formatDate(time, "HH:mm:ss, dd.MM.yyyy");
                setNotificationState(context, type, course, id, time);
                if (type.equalsIgnoreCase("DAILYREMINDER")) {
                    // Use the preferred expression set, otherwise alternate from the last one used
                    int next = getDailyRemainderValue(context, "expression_prefer");
                    int previous = getDailyRemainderValue(context, "expression");
                    // Example: with no preference stored, previous 0 or 2 gives 1 and previous 1
                    // gives 2, so the sets alternate 1, 2, 1; a nonzero preference is used as is.
                    if (next == 0) next = previous == 0 ? 1 : previous == 2 ? 1 : 2;
                    setDailyRemainder(context, "expression", next);
                    // The id is stored per inactivity bucket and expression set, and also as the
                    // last id that scheduleDailyReminder cancels on its next run.
                    setDailyRemainder(context, "current_id_" + getInactivityBucket(context) + "_" + next, id);
                    setDailyRemainderLastId(context, id);
                }
            }
        } catch (Exception ignored) {
        }
    }

}
