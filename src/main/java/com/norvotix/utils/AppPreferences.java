/*
 * Reads and writes the app's persisted state through a set of static getter and setter pairs over
 * Android SharedPreferences files: the main languages file, plus separate files for challenges,
 * courses, sync status, tutorials and user settings. Each pair builds its key from a fixed prefix
 * plus values such as the current user database name, the stored course, a language or a page
 * number, and reads it back with a default. Most getters return the same default when the context
 * is null, because the file accessors near the end return null then. Per-user keys go through
 * getCurrentUserDb, so setCurrentUserDb redirects them to another user's values. A few methods
 * derive decisions rather than plain values: purchase checks, goal and streak days, challenge
 * dialog timing, resource version checks, settings fallbacks and the hands-free and session
 * counters.
 */
package com.norvotix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import products.LifetimeProduct;
import models.UserSettings;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media.RemoteConfigReader;

import app.progress.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Declared abstract and holds only static methods, so callers use the class name directly. Each
 * method takes a Context as its first argument and opens the matching preferences file on every
 * call.
 */
public abstract class AppPreferences {

    /**
     * Answers true ("not owned") for a null context or offer id, for any offer
     * AppUtils.isFreeTrialProduct rejects, and when the stored purchase set is absent or empty. It
     * answers false only when the course code is in that set or in AppUtils.getCombinedList().
     * Example: a free-trial offer, stored set {"a"} and course code "a" give false; course code
     * "b", if the combined list lacks it too, gives true.
     */
    public static boolean isNotInPurchases(Context context, String courseCode, String productOfferId) {
        if (context == null || productOfferId == null) {
            return true;
        }
        // Only free-trial offers are checked against past purchases; any other offer id is
        // reported as allowed at once, before storage is read.
        if (!AppUtils.isFreeTrialProduct(productOfferId)) {
            return true;
        }
        // The set comes from getAllUserPurchases, so it is null until addAllUserPurchase has
        // written something.
        Set<String> allPurchases = getAllUserPurchases(context);
        if (allPurchases == null || allPurchases.isEmpty())
            return true;
        if (allPurchases.contains(courseCode) || AppUtils.getCombinedList().contains(courseCode))
            return false;
        return true;
    }

    /**
     * Requires a priced offer, then asks isNotInPurchases with the offer's product id as the
     * course code and its offer id as the trial id. A null context or null detail gives false
     * here, the opposite of the true that isNotInPurchases returns for a null context.
     */
    public static boolean isOfferAllowed(Context context, ProductPurchase.OfferDetail offerDetail) {
        return context != null && offerDetail != null && offerDetail.hasPrice()
                && AppPreferences.isNotInPurchases(context, offerDetail.getProductId(), offerDetail.getOffer());
    }

    /**
     * Passes only an item whose one-time offer has no price, that is not already present, and that
     * isNotInPurchases accepts with an empty offer id; the empty id goes through
     * AppUtils.isFreeTrialProduct like any other value.
     */
    public static boolean isItemAllowed(Context context, LifetimeProduct item) {
        return context != null && item != null && !item.getProduct().getOneTimeOffer().hasPrice() && !item.isPresent() && AppPreferences.isNotInPurchases(context, item.getProductId(), "");
    }

    /**
     * Returns the raw string set from the languages file; null when the key was never written or
     * the context is null. Callers must not change the returned set: SharedPreferences requires
     * the instance from getStringSet to stay untouched, which is why the writers below copy it
     * first.
     */
    public static Set getAllUserPurchases(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getStringSet("all_user_purchases", null);
        }
        return null;
    }

    /**
     * Adds one code to the purchase set. A code that is already there leaves the set as it was,
     * since a set holds no duplicates.
     */
    public static void addAllUserPurchase(Context context, String courseCode) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            Set<String> set = preferences.getStringSet("all_user_purchases", null);
            // The stored set is copied into a new HashSet instead of being changed in place.
            // SharedPreferences forbids modifying the instance getStringSet returns, and passing a
            // fresh set to putStringSet makes the change take effect.
            Set<String> updatedSet = new HashSet<>();
            if (set != null)
                updatedSet.addAll(set);
            updatedSet.add(courseCode);
            if (editor != null) {
                editor.putStringSet("all_user_purchases", updatedSet);
                editor.apply();
            }
        }
    }

    /**
     * One int per course code under available_resource_<code>; a later call for the same course
     * overwrites the earlier number.
     */
    public static void setAvailableResource(Context context, String courseCode, int productNumber) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("available_resource_" + courseCode, productNumber);
                editor.apply();
            }
        }
    }

    /**
     * Returns 0 for a course with no stored number and also for a null context, so a stored 0 and
     * an absent key look the same to callers.
     */
    public static int getAvailableResource(Context context, String courseCode) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("available_resource_" + courseCode, 0);
        }
        return 0;
    }

    /**
     * Only true is written to this key; no method of this class writes false to it, so once set
     * the flag stays until the file is cleared.
     */
    public static void setPurchaseStateSent(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("was_send_purchase_state", true);
                editor.apply();
            }
        }
    }

    /**
     * False until setPurchaseStateSent has run, and false for a null context.
     */
    public static boolean wasPurchaseStateSent(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("was_send_purchase_state", false);
        }
        return false;
    }

    /**
     * Maps a product id to a course code under purchases_<productId>; getPurchase reads it back.
     */
    public static void setPurchase(Context context, String productId, String courseCode) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("purchases_" + productId, courseCode);
            editor.apply();
        }
    }

    /**
     * Null when the product id was never stored, after clearPurchases, or with a null context.
     */
    public static String getPurchase(Context context, String productId) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("purchases_" + productId, null);
        }
        return null;
    }

    /**
     * Writing a null string is treated by SharedPreferences as removing the key, so getPurchase
     * afterwards returns its null default.
     */
    public static void clearPurchases(Context context, String productId) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("purchases_" + productId, null);
            editor.apply();
        }
    }

    /**
     * Kept in the separate challenge file, one long per month number; a later call for the same
     * month overwrites the value.
     */
    public static void setChallengeMonthTime(Context context, int month, long time) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("challenge_month_time_" + month, time);
                editor.apply();
            }
        }
    }

    /**
     * 0 when the month has no stored time or the context is null.
     */
    public static long getChallengeMonthTime(Context context, int month) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            return preferences.getLong("challenge_month_time_" + month, 0);
        }
        return 0;
    }

    /**
     * Stores the start of today, not the current time, so that isGoalPending and isStreakPending
     * can compare for equality. The keys are per stored course, so each course keeps its own day.
     */
    public static void setLastGoalTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Both keys get the same start-of-day value in one edit, so isGoalPending and
                // isStreakPending turn false together for the stored course.
                editor.putLong("last_goal_time_" + AppUtils.getOrCreateStoredValue(context), AppUtils.getStartOfToday());
                editor.putLong("last_streak_time_" + AppUtils.getOrCreateStoredValue(context), AppUtils.getStartOfToday());
                editor.apply();
            }
        }
    }

    /**
     * True unless today's start was stored for the current course. An unset key reads 0 and so
     * counts as pending. Example: a stored start of yesterday differs from today's start, giving
     * true until setLastGoalTime runs again.
     */
    public static boolean isGoalPending(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        long todayStart = AppUtils.getStartOfToday();
        long lastGoalTime = 0;
        if (preferences != null) {
            lastGoalTime = preferences.getLong("last_goal_time_" + AppUtils.getOrCreateStoredValue(context), 0);
        }
        // Equality, not an ordering test: any stored value other than exactly today's start,
        // earlier or later, counts as pending.
        return todayStart != lastGoalTime;
    }

    /**
     * Returns the count kept beside the session time, 1 when unset. setAppSessionId resets it to
     * 1, and no method of this class writes another value to app_session_id_count.
     */
    public static int getAppSessionId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("app_session_id_count", 1);
        }
        return 1;
    }

    /**
     * Starts a new session: the current time from AppUtils.getCurrentTime goes to app_session_id
     * and the count restarts at 1, both written in one apply.
     */
    public static void setAppSessionId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("app_session_id", AppUtils.getCurrentTime());
                editor.putInt("app_session_id_count", 1);
                editor.apply();
            }
        }
    }

    /**
     * Reads the long under app_session_id, which is the session start time setAppSessionId wrote,
     * or 0 when none was stored.
     */
    public static long getAppSessionIdCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("app_session_id", 0);
        }
        return 0;
    }

    /**
     * Global rather than per user database, so there is one value for the whole install.
     */
    public static void setLastTrackedUserId(Context context, String userId) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("last_tracked_user_id", userId);
                editor.apply();
            }
        }
    }

    /**
     * Null when never stored or when the context is null.
     */
    public static String getLastTrackedUserId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("last_tracked_user_id", null);
        }
        return null;
    }

    /**
     * Stored in the languages file as given; a null id removes the key, so getCurrentUserId then
     * returns null.
     */
    public static void setCurrentUserId(Context context, String userId) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("current_user_id", userId);
                editor.apply();
            }
        }
    }

    public static String getCurrentUserId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("current_user_id", null);
        }
        return null;
    }

    /**
     * Overwrites any earlier referrer id; there is one value per install.
     */
    public static void setReferUserId(Context context, String userId) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("refer_user_id", userId);
                editor.apply();
            }
        }
    }

    /**
     * Falls back to the literal "not_referred" both when the key is absent and when the context is
     * null, so callers can compare against that string instead of checking for null.
     */
    public static String getReferUserId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("refer_user_id", "not_referred");
        }
        return "not_referred";
    }

    /**
     * 0 means no first-open time has been accepted yet; setFirstOpenAppTimestamp can also leave -1
     * here.
     */
    public static long getFirstOpenAppTimestamp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("first_open_app_timestamp", 0);
        }
        return 0;
    }

    // Stores the first positive timestamp once; -1 overwrites an existing value.
    public static void setFirstOpenAppTimestamp(Context context, long timestamp) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                long existed = preferences.getLong("first_open_app_timestamp", 0);
                // Example trace: stored 0 and timestamp 1000 stores 1000; stored 1000 and
                // timestamp 2000 is ignored; stored 1000 and -1 stores -1; after that the stored
                // -1 is neither 0 nor positive, so every later call is ignored. A timestamp of 0,
                // or a negative one other than -1, is never written.
                if ((existed == 0 && timestamp > 0) || (existed > 0 && timestamp == -1)) {
                    editor.putLong("first_open_app_timestamp", timestamp);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Takes the wall-clock time from Calendar.getInstance(), not from AppUtils.getCurrentTime as
     * most other time setters in this class do.
     */
    public static void setPurchasesLastTryTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("purchases_last_try_time", Calendar.getInstance().getTimeInMillis());
            editor.apply();
        }
    }

    /**
     * Returns a boxed Long; 0 both when the key is absent (see clearPurchasesLastTryTime) and when
     * the context is null.
     */
    public static Long getPurchasesLastTryTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("purchases_last_try_time", 0);
        }
        return 0L;
    }

    /**
     * Saves the course that AppUtils.getOrCreateStoredValue returns at the time of the call, not
     * one passed in.
     */
    public static void setLastSavedCourseForPatch(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_last_saved_course_for_patch", AppUtils.getOrCreateStoredValue(context));
                editor.apply();
            }
        }
    }

    /**
     * -1 when no course was ever saved or the context is null.
     */
    public static int getLastSavedCourseForPatch(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_last_saved_course_for_patch", -1);
        }
        return -1;
    }

    /**
     * Stamps the current time from AppUtils.getCurrentTime; getLastPatchFileDownload reads it
     * back.
     */
    public static void setLastPatchFileDownload(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("pref_last_patch_file_download", AppUtils.getCurrentTime());
                editor.apply();
            }
        }
    }

    /**
     * 0 when no download time was stored or the context is null.
     */
    public static long getLastPatchFileDownload(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("pref_last_patch_file_download", 0);
        }
        return 0;
    }

    /**
     * Turns the tutorial switch off in the tutorial file. From then on getTutorialValue returns 10
     * for every game without reading the per-game counters, until clearTutorialState removes the
     * switch.
     */
    public static void setTutorialStateOff(Context context) {
        SharedPreferences preferences = AppPreferences.getTutorialPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("tutorial_st", false);
                editor.apply();
            }
        }
    }

    /**
     * While the switch is on (its default) it returns the per-language, per-game counter, 0 if
     * unset. With the switch off or a null context it returns the fixed 10. Example: switch on and
     * tutorial_2_5 holding 3 gives 3 for lang 2, game 5; switch off gives 10.
     */
    public static int getTutorialValue(Context context, int lang, int gameCode) {
        SharedPreferences preferences = AppPreferences.getTutorialPreferences(context);
        if (preferences != null && preferences.getBoolean("tutorial_st", true)) {
            return preferences.getInt("tutorial_" + lang + "_" + gameCode, 0);
        }
        return 10;
    }

    /**
     * Scene 4 always counts as shown without touching storage. Other scenes read a per-scene flag
     * in the main languages file, whose default is true only for scene 2; the same default applies
     * with a null context.
     */
    public static boolean isTutorialScene(Context context, int value) {
        if (value == 4)
            return true;

        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("tutorial_scene_" + value, value == 2);
        }
        return value == 2;
    }

    /**
     * Stored in the languages file, not the tutorial file, so clearTutorialState leaves these
     * scene flags untouched.
     */
    public static void setTutorialScene(Context context, int value, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("tutorial_scene_" + value, state);
                editor.apply();
            }
        }
    }

    /**
     * Writes the per-language, per-game counter that getTutorialValue reads while the tutorial
     * switch is on.
     */
    public static void setTutorialValue(Context context, int lang, int gameCode, int value) {
        SharedPreferences preferences = AppPreferences.getTutorialPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("tutorial_" + lang + "_" + gameCode, value);
                editor.apply();
            }
        }
    }

    /**
     * Read-add-write through getTutorialValue: with the switch on, an unset counter goes from 0 to
     * 1; with the switch off the read gives 10, so 11 is written into the per-game key.
     */
    public static void incrementTutorial(Context context, int lang, int gameCode) {
        int currentValue = AppPreferences.getTutorialValue(context, lang, gameCode);
        int newValue = currentValue + 1;
        AppPreferences.setTutorialValue(context, lang, gameCode, newValue);
    }

    /**
     * Wipes the whole tutorial file, both the per-game counters and the on/off switch, so the
     * switch reads true again and counters restart from 0.
     */
    public static void clearTutorialState(Context context) {
        SharedPreferences preferences = AppPreferences.getTutorialPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Only true is written; no method of this class resets this flag to false.
     */
    public static void setAudioSpeechDenied(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_audio_speech_denied", true);
                editor.apply();
            }
        }
    }

    /**
     * False until setAudioSpeechDenied has run, and false with a null context.
     */
    public static boolean isAudioSpeechDenied(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_audio_speech_denied", false);
        }
        return false;
    }

    /**
     * Keyed by the current user database name, so each user keeps a separate time; changing
     * setCurrentUserDb changes which value getVal20kTime sees.
     */
    public static void setVal20kTime(Context context, long time) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("val_20k_time_" + currentUser, time);
                editor.apply();
            }
        }
    }

    /**
     * The user name is fetched before the null check; with a null context it is the default name
     * and the method still returns 0.
     */
    public static long getVal20kTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getLong("val_20k_time_" + currentUser, 0);
        }
        return 0;
    }

    /**
     * Plain boolean flag, false when unset or without a context.
     */
    public static boolean isScreenState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("screen_state", false);
        }
        return false;
    }

    /**
     * Overwrites the single screen_state flag shared by the whole install.
     */
    public static void setScreenState(Context context, boolean screenValue) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("screen_state", screenValue);
                editor.apply();
            }
        }
    }

    /**
     * Stores the play state directly; toggleHandsFreePlayState flips the same key.
     */
    public static void setHandsFreePlayState(Context context, boolean screenValue) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_state", screenValue);
                editor.apply();
            }
        }
    }

    /**
     * False when unset, so hands-free playback starts off on a fresh install.
     */
    public static boolean isHandsFreePlayState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_hands_free_play_state", false);
        }
        return false;
    }

    /**
     * The prev and next flags are written only by these fixed On and Off setters, each storing a
     * literal true or false.
     */
    public static void setHandsFreePlayPrevOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_prev", false);
                editor.apply();
            }
        }
    }

    public static void setHandsFreePlayPrevOn(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_prev", true);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or when the context is null.
     */
    public static boolean isHandsFreePlayPrev(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_hands_free_play_prev", false);
        }
        return false;
    }

    /**
     * Sets the next flag to true; setHandsFreePlayNextOff writes false to the same key.
     */
    public static void setHandsFreePlayNextOn(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_next", true);
                editor.apply();
            }
        }
    }

    public static void setHandsFreePlayNextOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_next", false);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or when the context is null.
     */
    public static boolean isHandsFreePlayNext(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_hands_free_play_next", false);
        }
        return false;
    }

    /**
     * Reads the current value through isHandsFreePlayState and writes its opposite. apply()
     * updates the in-memory copy at once, so a second toggle made right after sees the result of
     * the first, even before the disk write finishes.
     */
    public static void toggleHandsFreePlayState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_play_state", !AppPreferences.isHandsFreePlayState(context));
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isHandsFreeSettingStart(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_hands_free_setting_start", false);
        }
        return false;
    }

    /**
     * Overwrites the single start flag for the whole install.
     */
    public static void setHandsFreeSettingStart(Context context, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_setting_start", state);
                editor.apply();
            }
        }
    }

    /**
     * One float per language and game pair, keyed as stats_battery_<lang>_<gameCode>.
     */
    public static void setStatsBattery(Context context, int lang, int gameCode, float value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putFloat("stats_battery_" + lang + "_" + gameCode, value);
                editor.apply();
            }
        }
    }

    /**
     * The key joins language and course with underscores, e.g. lang 3 and course 7 give
     * pref_hands_free_settings_filter_3_7. Unset pairs read 1, as does a null context.
     */
    public static int getHandsFreeSettingsFilter(Context context, int lang, int course) {
        String prefName = "pref_hands_free_settings_filter_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefName, 1);
        }
        return 1;
    }

    /**
     * Writes the same per-language, per-course key the getter builds, so both must join the parts
     * in the same way.
     */
    public static void setHandsFreeSettingsFilter(Context context, int lang, int course, int value) {
        String prefName = "pref_hands_free_settings_filter_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(prefName, value);
                editor.apply();
            }
        }
    }

    /**
     * Per language and course, default 1; same key layout as the filter setting.
     */
    public static int getHandsFreeSettingsOrder(Context context, int lang, int course) {
        String prefName = "pref_hands_free_settings_order_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefName, 1);
        }
        return 1;
    }

    public static void setHandsFreeSettingsOrder(Context context, int lang, int course, int value) {
        String prefName = "pref_hands_free_settings_order_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(prefName, value);
                editor.apply();
            }
        }
    }

    /**
     * Per language and course, default 1.
     */
    public static int getHandsFreeSettingsPronunciation(Context context, int lang, int course) {
        String prefName = "pref_hands_free_settings_pronunciation_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefName, 1);
        }
        return 1;
    }

    public static void setHandsFreeSettingsPronunciation(Context context, int lang, int course, int value) {
        String prefName = "pref_hands_free_settings_pronunciation_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(prefName, value);
                editor.apply();
            }
        }
    }

    /**
     * The pause is a float, 2.0 when unset or without a context.
     */
    public static float getHandsFreeSettingsPause(Context context, int lang, int course) {
        String prefName = "pref_hands_free_settings_pause_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getFloat(prefName, 2.0F);
        }
        return 2.0F;
    }

    /**
     * Stored with putFloat; reading this key with getInt would throw, so the getter uses getFloat
     * as well.
     */
    public static void setHandsFreeSettingsPause(Context context, int lang, int course, float value) {
        String prefName = "pref_hands_free_settings_pause_" + lang + "_" + course;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putFloat(prefName, value);
                editor.apply();
            }
        }
    }

    /**
     * One global flag, not per language or course.
     */
    public static boolean isHandsFreeSettingsPauseRepeatLoop(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_hands_free_settings_pause_repeat_loop", false);
        }
        return false;
    }

    public static void setHandsFreeSettingsPauseRepeatLoop(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_settings_pause_repeat_loop", value);
                editor.apply();
            }
        }
    }

    /**
     * The repeat count is per language only, with no course part in the key; default 1.
     */
    public static int getHandsFreeRepeatCount(Context context, int lang) {
        String prefName = "pref_hands_free_settings_repeat_count_" + lang;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt(prefName, 1);
        }
        return 1;
    }

    public static void setHandsFreeRepeatCount(Context context, int lang, int value) {
        String prefName = "pref_hands_free_settings_repeat_count_" + lang;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(prefName, value);
                editor.apply();
            }
        }
    }

    /**
     * One flag for the install, written with whatever value the caller passes.
     */
    public static void setHandsFreeViewed(Context context, boolean handsFreeViewedValue) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_hands_free_viewed", handsFreeViewedValue);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isHandsFreeViewed(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_hands_free_viewed", false);
        }
        return false;
    }

    /**
     * The language code is appended to the prefix with no separator. Only false is ever written to
     * these keys here.
     */
    public static void setPlacementTestForCourseOff(Context context, int languageCode) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_placement_test_for_course" + languageCode, false);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the single stored level.
     */
    public static void setPlacementLevelReady(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_placement_level_ready", value);
                editor.apply();
            }
        }
    }

    /**
     * -1 marks that no level has been stored, and is also returned for a null context.
     */
    public static int getPlacementLevelReady(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_placement_level_ready", -1);
        }
        return -1;
    }

    /**
     * Always stores 1, the version isImageResourceMissing compares against.
     */
    public static void setImageResourcesVersionOne(Context context, int level0, int level1, int level2) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_image_resources_version_" + level0 + "_" + level1 + "_" + level2, 1);
                editor.apply();
            }
        }
    }

    /**
     * Compares against 1, which is both the getter's default and the only value the setter writes,
     * so it is true only when some value below 1 was stored under that key.
     */
    public static boolean isImageResourceMissing(Context context, int level0, int level1, int level2) {
        int currentVersion = getImageResourcesVersion(context, level0, level1, level2);
        return currentVersion < 1;
    }

    /**
     * Key joins the three levels with underscores; unset reads 1.
     */
    public static int getImageResourcesVersion(Context context, int level0, int level1, int level2) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_image_resources_version_" + level0 + "_" + level1 + "_" + level2, 1);
        }
        return 1;
    }

    /**
     * Stores the version needsAudioResourceUpdate requires for that course: 1 for course 2 and 2
     * for every other course.
     */
    public static void setAudioResourcesVersion(Context context, int courseCode, int gameType, int level) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                int value = courseCode == 2 ? 1 : 2;
                editor.putInt("pref_audio_resources_version_" + courseCode + "_" + gameType + "_" + level, value);
                editor.apply();
            }
        }
    }

    /**
     * Example: course 5 with nothing stored reads the default 1, below the required 2, so it needs
     * an update until setAudioResourcesVersion writes 2. For course 2 the required version equals
     * the default 1, so it reports no update even when nothing is stored.
     */
    public static boolean needsAudioResourceUpdate(Context context, int course, int level0, int level1) {
        int currentVersion = getAudioResourcesVersion(context, course, level0, level1);
        int requiredVersion = course == 2 ? 1 : 2;
        return currentVersion < requiredVersion;
    }

    /**
     * The three parameters fill the same key slots as the setter's courseCode, gameType and level,
     * in that order; unset reads 1.
     */
    public static int getAudioResourcesVersion(Context context, int level0, int level1, int level2) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_audio_resources_version_" + level0 + "_" + level1 + "_" + level2, 1);
        }
        return 1;
    }

    /**
     * Writes 3, which is also the getter's default, so a stored value and an absent key read the
     * same.
     */
    public static void setAlphabetResourcesVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_alphabet_resources_version", 3);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isNewAlphabetSoundFull(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_new_alphabet_sound_full", false);
        }
        return false;
    }

    /**
     * Overwrites the single flag with the value passed.
     */
    public static void setNewAlphabetSoundFull(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_new_alphabet_sound_full", value);
                editor.apply();
            }
        }
    }

    /**
     * 3 when unset and 3 with a null context.
     */
    public static int getAlphabetResourcesVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_alphabet_resources_version", 3);
        }
        return 3;
    }

    /**
     * Stores the flag that isEndGameFavorite reads.
     */
    public static void setEndGameFavorite(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("end_game_favorite", value);
                editor.apply();
            }
        }
    }

    /**
     * Reads true on a fresh install but false with a null context, so "unset" and "no context"
     * give different answers.
     */
    public static boolean isEndGameFavorite(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("end_game_favorite", true);
        }
        return false;
    }

    /**
     * Stores the flag that isEndGameInvite reads.
     */
    public static void setEndGameInvite(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("end_game_invite", value);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isEndGameInvite(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("end_game_invite", true);
        }
        return false;
    }

    /**
     * Separate key from end_game_invite, so the two invite flags are set and read independently.
     */
    public static void setEndGameInviteSession(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("end_game_invite_session", value);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isEndGameInviteSession(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("end_game_invite_session", true);
        }
        return false;
    }

    /**
     * Stored as a long, read back by getEndGameRate with default 0.
     */
    public static void setEndGameRate(Context context, long value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("end_game_rate", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getEndGameRate(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("end_game_rate", 0);
        }
        return 0L;
    }

    /**
     * Stores the flag that isEndGameLevel reads.
     */
    public static void setEndGameLevel(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("end_game_level", value);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isEndGameLevel(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("end_game_level", true);
        }
        return false;
    }

    /**
     * Adds one to the value getSkipEndGameAnimation returns, so the count starts from 0 and grows
     * by one per call.
     */
    public static void incrementSkipEndGameAnimation(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                int setCount = AppPreferences.getSkipEndGameAnimation(context);
                editor.putInt("skip_end_game_animation", setCount + 1);
                editor.apply();
            }
        }
    }

    /**
     * 0 when no skip has been counted or the context is null.
     */
    public static int getSkipEndGameAnimation(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("skip_end_game_animation", 0);
        }
        return 0;
    }

    /**
     * Only true is written; access is remembered per user database name.
     */
    public static void setUserAccess(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("user_access_" + AppPreferences.getCurrentUserDb(context), true);
                editor.apply();
            }
        }
    }

    /**
     * False for a user that never got access and for a null context.
     */
    public static boolean hasUserAccess(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("user_access_" + AppPreferences.getCurrentUserDb(context), false);
        }
        return false;
    }

    /**
     * Per user database name; overwrites the earlier count.
     */
    public static void setGuestCount(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("guest_count_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getGuestCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("guest_count_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Stores the nickname as given. A null nickname removes the key, so getUserNickName then
     * returns "".
     */
    public static void setUserNickName(Context context, String nickName) {
        if (nickName != null && nickName.contains(" ")) {
            int position = nickName.indexOf(" ");
        }
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("pref_user_nick_name", nickName);
                editor.apply();
            }
        }
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getUserNickName(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("pref_user_nick_name", "");
        }
        return "";
    }

    /**
     * A null email removes the key, since putString with null acts as remove.
     */
    public static void setUserMail(Context context, String email) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("pref_user_mail", email);
                editor.apply();
            }
        }
    }

    /**
     * Uses the preferences without a null check, so it needs a non-null context, unlike the
     * setter.
     */
    public static String getUserMail(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getString("pref_user_mail", "");
    }

    /**
     * A null name removes the key, so getUserNormalName then reads "".
     */
    public static void setUserNormalName(Context context, String name) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("pref_user_normal_name", name);
                editor.apply();
            }
        }
    }

    /**
     * Like getUserMail, it needs a non-null context because the preferences are used without a
     * check.
     */
    public static String getUserNormalName(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getString("pref_user_normal_name", "");
    }

    /**
     * One global value, replaced on each call.
     */
    public static void setOnboardingEmailInUse(Context context, String email) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("pref_onboarding_email_in_use", email);
                editor.apply();
            }
        }
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getOnboardingEmailInUse(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("pref_onboarding_email_in_use", "");
        }
        return "";
    }

    /**
     * Stores the flag that isOnboardingShowLanguageShort reads.
     */
    public static void setOnboardingShowLanguageShort(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_onboarding_show_language_short", value);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isOnboardingShowLanguageShort(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_onboarding_show_language_short", true);
        }
        return false;
    }

    /**
     * Stores the flag that isOnboardingSkipRegister reads.
     */
    public static void setOnboardingSkipRegister(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_onboarding_skip_register", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isOnboardingSkipRegister(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_onboarding_skip_register", false);
        }
        return false;
    }

    /**
     * Stores the flag that isOnboardingAdParam reads.
     */
    public static void setOnboardingAdParam(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_onboarding_ad_param", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isOnboardingAdParam(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_onboarding_ad_param", false);
        }
        return false;
    }

    /**
     * Overwrites the single stored level value.
     */
    public static void setOnboardingLanguageLevelValue(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_onboarding_language_level_value", value);
                editor.apply();
            }
        }
    }

    /**
     * -1 when no level has been stored, or with a null context.
     */
    public static int getOnboardingLanguageLevelValue(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_onboarding_language_level_value", -1);
        }
        return -1;
    }

    /**
     * Overwrites the single stored user value.
     */
    public static void setOnboardingLanguageUserValue(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_onboarding_language_user_value", value);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without a context.
     */
    public static int getOnboardingLanguageUserValue(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_onboarding_language_user_value", -1);
        }
        return -1;
    }

    /**
     * The int is part of the key, not the stored value: each value gets its own true flag.
     * Example: value 2 sets pref_onboarding_test_data_downloading_2.
     */
    public static void setOnboardingTestDataDownloading(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_onboarding_test_data_downloading_" + value, true);
                editor.apply();
            }
        }
    }

    /**
     * False for any value never passed to the setter.
     */
    public static boolean isOnboardingTestDataDownloading(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_onboarding_test_data_downloading_" + value, false);
        }
        return false;
    }

    /**
     * Stored with AppUtils.getCurrentTime, but read back against System.currentTimeMillis by
     * getDaysSinceLastOpenLevel.
     */
    public static void setLastOpenTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("pref_last_open_time", AppUtils.getCurrentTime());
                editor.apply();
            }
        }
    }

    // 3 after 30 days of absence, 2 after 7 days, otherwise 1.
    public static int getDaysSinceLastOpenLevel(Context context){
        // Needs a non-null context, because the preferences are used without a null check.
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        // An unset time reads 0, so with no stored open the difference runs from the epoch and
        // lands in level 3.
        long lastUsageTime = preferences.getLong("pref_last_open_time" , 0);
        long currentTime = System.currentTimeMillis();
        long daysSinceLastUsage = (currentTime - lastUsageTime);
        // The 30L makes the product a long; 30 days is 2,592,000,000 ms, more than an int can hold
        // (2,147,483,647).
        long day30millis = 30L * 24 * 60 * 60 * 1000;
        if (daysSinceLastUsage >= day30millis){
            return 3;
        }
        long day7millis = 7L * 24 * 60 * 60 * 1000;
        // Example: 10 days away is 864,000,000 ms, below the 30-day mark but at least 604,800,000,
        // giving 2.
        if (daysSinceLastUsage >= day7millis){
            return 2;
        }
        return 1;
    }

    /**
     * One age for the install, overwritten on each call.
     */
    public static void setUserAge(Context context, int age) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("user_age", age);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getUserAge(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("user_age", 0);
        }
        return 0;
    }

    /**
     * Overwrites the stored sign-in type.
     */
    public static void setUserSignInType(Context context, int type) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_user_sign_in_type", type);
                editor.apply();
            }
        }
    }

    /**
     * Default 3 when unset. It needs a non-null context, since the preferences are used without a
     * check.
     */
    public static int getUserSignInType(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getInt("pref_user_sign_in_type", 3);
    }

    /**
     * Stores the flag that isUserLevelsAvailable reads.
     */
    public static void setUserLevelsAvailability(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_user_levels_availability", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isUserLevelsAvailable(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_user_levels_availability", false);
        }
        return false;
    }

    /**
     * Stores the flag that isConsentScreenShow reads.
     */
    public static void setConsentScreenShow(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_consent_screen_show", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isConsentScreenShow(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_consent_screen_show", false);
        }
        return false;
    }

    /**
     * The key joins the page with a hyphen, pref_consent_settings-<fromPage>, so each page keeps
     * its own flag.
     */
    public static void setConsentSettings(Context context, boolean value, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_consent_settings-" + fromPage, value);
                editor.apply();
            }
        }
    }

    /**
     * False for any page never stored, and with a null context.
     */
    public static boolean isConsentSettings(Context context, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_consent_settings-" + fromPage, false);
        }
        return false;
    }

    /**
     * Only true is written to the global rate flag.
     */
    public static void setRateAppState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("rate_app_state", true);
                editor.apply();
            }
        }
    }

    /**
     * Page-specific flag, separate from the global rate_app_state key; setting one does not set
     * the other.
     */
    public static void setRateAppStateFor(Context context, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("rate_app_state_" + fromPage, true);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isRateAppState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("rate_app_state", false);
        }
        return false;
    }

    /**
     * False for any page never marked.
     */
    public static boolean isRateAppStateFor(Context context, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("rate_app_state_" + fromPage, false);
        }
        return false;
    }

    /**
     * Adds one to the stored count for that user string on each call; resetGeneralSessionCount
     * sets it back to 0.
     */
    public static void setGeneralSessionCount(Context context, String user) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("val_general_session_count_" + user, getGeneralSessionCount(context, user) + 1);
                editor.apply();
            }
        }
    }

    /**
     * The user string is appended to the key as given, so it must match the one used when
     * counting.
     */
    public static int getGeneralSessionCount(Context context, String user) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("val_general_session_count_" + user, 0);
        }
        return 0;
    }

    /**
     * Writes 0 rather than removing the key; the getter reads 0 either way.
     */
    public static void resetGeneralSessionCount(Context context, String user) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("val_general_session_count_" + user, 0);
                editor.apply();
            }
        }
    }

    /**
     * The key is rate_app_earning-<value>-<fromPage> and holds rateVal.
     */
    public static void setRateAppEarning(Context context, int value, int fromPage, int rateVal) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("rate_app_earning-" + value + "-" + fromPage, rateVal);
                editor.apply();
            }
        }
    }

    /**
     * Sums four keys whose first number is this method's fromPage argument and whose second number
     * runs 0 to 3. Those are the entries setRateAppEarning wrote with value equal to that argument
     * and fromPage 0 to 3. Example: with only -2-0 = 5 and -2-3 = 1 stored, argument 2 gives 6.
     */
    public static int getRateAppEarningTotal(Context context, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            int outTotal = 0;
            for (int ic = 0; ic < 4; ic++) {
                int ivalue = preferences.getInt("rate_app_earning-" + fromPage + "-" + ic, 0);
                outTotal = outTotal + ivalue;
            }
            return outTotal;
        }
        return 0;
    }

    /**
     * One cycle value for the install, overwritten on each call.
     */
    public static void setShareAndEarnDialogCycle(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("share_and_earn_dialog_cycle", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getShareAndEarnDialogCycle(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("share_and_earn_dialog_cycle", 0);
        }
        return 0;
    }

    /**
     * Adds one to the counter that needsTranslateDatabaseUpdate checks; it must pass 1 before
     * translation updates are reported.
     */
    public static void incrementAppSessionCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("app_session_count", getAppSessionCount(context) + 1);
                editor.apply();
            }
        }
    }

    /**
     * 0 on a fresh install or with a null context.
     */
    public static int getAppSessionCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("app_session_count", 0);
        }
        return 0;
    }

    /**
     * Separate counter from app_session_count, under start_app_session; it also grows by one per
     * call.
     */
    public static void incrementStartAppSession(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            int sessionCount = preferences.getInt("start_app_session", 0);
            if (editor != null) {
                editor.putInt("start_app_session", sessionCount + 1);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getStartAppSession(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("start_app_session", 0);
        }
        return 0;
    }

    /**
     * Overwrites the current appearance value; setAppearanceStatePrevious keeps the earlier one
     * under its own key.
     */
    public static void setAppearanceState(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("appearance_state", value);
                editor.apply();
            }
        }
    }

    /**
     * -1 means no appearance has been chosen yet.
     */
    public static int getAppearanceState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("appearance_state", -1);
        }
        return -1;
    }

    /**
     * Written separately, so the caller decides when the previous value is saved.
     */
    public static void setAppearanceStatePrevious(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("appearance_state_previous", value);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without a context.
     */
    public static int getAppearanceStatePrevious(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("appearance_state_previous", -1);
        }
        return -1;
    }

    /**
     * Overwrites the single stored value.
     */
    public static void setReviewLastApp(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("review_last_app", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getReviewLastApp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("review_last_app", 0);
        }
        return 0;
    }

    /**
     * Overwrites the single stored value.
     */
    public static void setLastApp(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("last_app", value);
                editor.apply();
            }
        }
    }

    /**
     * Defaults to 2, not 0, both when unset and with a null context.
     */
    public static int getLastApp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("last_app", 2);
        }
        return 2;
    }

    /**
     * The code is appended with no separator. Only false is written here, so the flag starts true
     * and is switched off once per code.
     */
    public static void setPhrasesAudioPlacementOff(Context context, int code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_phrases_audio_placement" + code, false);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isPhrasesAudioPlacement(Context context, int code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_phrases_audio_placement" + code, true);
        }
        return false;
    }

    /**
     * One global image flag, without a code.
     */
    public static void setPhrasesImagePlacementOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_phrases_image_placement", false);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isPhrasesImagePlacement(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_phrases_image_placement", true);
        }
        return false;
    }

    /**
     * Same pattern as the phrases audio flag: the code is appended directly and only false is
     * written.
     */
    public static void setWordsAudioPlacementOff(Context context, int code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_words_audio_placement" + code, false);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isWordsAudioPlacement(Context context, int code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_words_audio_placement" + code, true);
        }
        return false;
    }

    /**
     * Turns the global words image flag off.
     */
    public static void setWordsImagePlacementOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_words_image_placement", false);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isWordsImagePlacement(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_words_image_placement", true);
        }
        return false;
    }

    /**
     * Marks the phrases database at 30, against the getter's default 1 on a fresh install.
     */
    public static void setPhrasesDatabaseVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_phrases_database_version", 30);
                editor.apply();
            }
        }
    }

    /**
     * 1 when unset or without a context.
     */
    public static int getPhrasesDatabaseVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_phrases_database_version", 1);
        }
        return 1;
    }

    /**
     * Stores the flag that hasPhrasesDatabaseExists reads.
     */
    public static void setPhrasesDatabaseExists(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_phrases_database_exists", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean hasPhrasesDatabaseExists(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_phrases_database_exists", false);
        }
        return false;
    }

    /**
     * Writes exactly the 18 that isPhrasesLevelsDatabaseVersionOk checks with >=.
     */
    public static void setPhrasesLevelsDatabaseVersion18(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_last_phrases_levels_database_version", 18);
                editor.apply();
            }
        }
    }

    /**
     * Unset reads 0, so an install that never called the setter is not ok; a stored value of 18 or
     * more is.
     */
    public static boolean isPhrasesLevelsDatabaseVersionOk(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            int lastVersion = preferences.getInt("pref_last_phrases_levels_database_version", 0);
            if (lastVersion >= 18)
                return true;
        }
        return false;
    }

    /**
     * Writes exactly the 19 that isWordsLevelsDatabaseVersionOk checks with >=.
     */
    public static void setWordsLevelsDatabaseVersion19(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_last_words_levels_database_version", 19);
                editor.apply();
            }
        }
    }

    /**
     * Unset reads 0 and fails; 19 or more passes. A null context also gives false.
     */
    public static boolean isWordsLevelsDatabaseVersionOk(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            int lastVersion = preferences.getInt("pref_last_words_levels_database_version", 0);
            if (lastVersion >= 19)
                return true;
        }
        return false;
    }

    /**
     * Stores 16; the getter's default for a fresh install is 1.
     */
    public static void setCoursesDatabaseVersion16(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_courses_database_version", 16);
                editor.apply();
            }
        }
    }

    /**
     * 1 when unset or without a context.
     */
    public static int getCoursesDatabaseVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_courses_database_version", 1);
        }
        return 1;
    }

    /**
     * Stores the flag that hasCoursesDatabaseExists reads.
     */
    public static void setCoursesDatabaseExists(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_courses_database_exists", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean hasCoursesDatabaseExists(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_courses_database_exists", false);
        }
        return false;
    }

    /**
     * Stores 34; the getter's default is 1.
     */
    public static void setWordsDatabaseVersion34(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_words_database_version", 34);
                editor.apply();
            }
        }
    }

    /**
     * 1 when unset or without a context.
     */
    public static int getWordsDatabaseVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_words_database_version", 1);
        }
        return 1;
    }

    /**
     * Stores the flag that hasWordsDatabaseExist reads.
     */
    public static void setWordsDatabaseExists(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_words_database_exists", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean hasWordsDatabaseExist(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_words_database_exists", false);
        }
        return false;
    }

    /**
     * True for any non-empty stored string; an absent key and a stored empty string both give
     * false.
     */
    public static boolean hasNewOnBoardingOffer(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String onBoardingOffer = preferences.getString("new_on_boarding_offer", "");
            return !onBoardingOffer.isEmpty();
        }
        return false;
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getNewOnBoardingOffer(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("new_on_boarding_offer", "");
        }
        return "";
    }

    /**
     * Only true is written to this flag.
     */
    public static void setUpgradeOldNewAppDialog(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("val_dialog_upgrade_old_new_app", true);
                editor.apply();
            }
        }
    }

    /**
     * False until setUpgradeOldNewAppDialog has run.
     */
    public static boolean isUpgradeOldNewAppDialog(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("val_dialog_upgrade_old_new_app", false);
        }
        return false;
    }

    /**
     * Stores the flag that isNeedToUploadOldAppData reads.
     */
    public static void setNeedToUploadOldAppData(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("need_to_upload_old_app_data", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isNeedToUploadOldAppData(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("need_to_upload_old_app_data", false);
        }
        return false;
    }

    /**
     * Stores the need_to_synchronise_old_app flag with the value passed.
     */
    public static void setNeedToSynchroniseOldApp(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("need_to_synchronise_old_app", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getShowSurvey(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_show_survey", 0);
        }
        return 0;
    }

    /**
     * Overwrites the single stored survey value.
     */
    public static void setShowSurvey(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_show_survey", value);
                editor.apply();
            }
        }
    }

    /**
     * The key appends lang and phrases straight after each other, e.g. lang 3 and phrases 1 give
     * ..._31. An update is needed only after more than one app session and while the stored
     * version is below 2; setTranslateDatabaseVersion writes that 2. A null context returns false.
     */
    public static boolean needsTranslateDatabaseUpdate(Context context, int lang, int phrases) {
        if (context != null) {
            SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
            int outVersion = 1;
            if (preferences != null) {
                outVersion = preferences.getInt("pref_dbs_translate_database_version_" + lang + phrases, 1);
            }
            int valPhrasesDatabaseVersionTemp = 2;
            // Uses the app_session_count counter from incrementAppSessionCount, so during the
            // first counted session (count 0 or 1) no update is reported.
            int session = AppPreferences.getAppSessionCount(context);
            return session > 1 && valPhrasesDatabaseVersionTemp > outVersion;
        }
        return false;
    }

    /**
     * Writes the same 2 that needsTranslateDatabaseUpdate compares with, under the same
     * concatenated key.
     */
    public static void setTranslateDatabaseVersion(Context context, int lang, int phrases) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                int valPhrasesDatabaseVersionTemp = 2;
                editor.putInt("pref_dbs_translate_database_version_" + lang + phrases, valPhrasesDatabaseVersionTemp);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the group value for phrases.
     */
    public static void setCourseGroupsCreatedForPhrases(Context context, int group) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_course_language_groups_created_for_phrases", group);
                editor.apply();
            }
        }
    }

    /**
     * -1 means no group has been recorded yet.
     */
    public static int getCourseGroupsCreatedForPhrases(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_course_language_groups_created_for_phrases", -1);
        }
        return -1;
    }

    /**
     * Overwrites the group value for words.
     */
    public static void setCourseGroupsCreatedForWords(Context context, int group) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_course_language_groups_created_for_words", group);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without a context.
     */
    public static int getCourseGroupsCreatedForWords(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_course_language_groups_created_for_words", -1);
        }
        return -1;
    }

    /**
     * Read back by getGroupsCreatedForPhrases, which uses the same key.
     */
    public static void setNativeLanguageGroupsCreatedForPhrases(Context context, int group) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_native_language_groups_created_for_phrases", group);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without a context.
     */
    public static int getGroupsCreatedForPhrases(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_native_language_groups_created_for_phrases", -1);
        }
        return -1;
    }

    /**
     * Read back by getGroupsCreatedForWords, which uses the same key.
     */
    public static void setNativeLanguageGroupsCreatedForWords(Context context, int group) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_native_language_groups_created_for_words", group);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without a context.
     */
    public static int getGroupsCreatedForWords(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_native_language_groups_created_for_words", -1);
        }
        return -1;
    }

    /**
     * One order value per page number.
     */
    public static void setWordsOrder(Context context, int fromPage, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("words_order_" + fromPage, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 for a page never stored.
     */
    public static int getWordsOrder(Context context, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("words_order_" + fromPage, 0);
        }
        return 0;
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getHandsFreeHidden(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_hands_free_hidden", 0);
        }
        return 0;
    }

    /**
     * Overwrites the single stored value.
     */
    public static void setHandsFreeHidden(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_hands_free_hidden", value);
                editor.apply();
            }
        }
    }

    /**
     * Only true is written to this flag.
     */
    public static void setOldProgressDialog(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("old_progress_dialog", true);
                editor.apply();
            }
        }
    }

    /**
     * False until setOldProgressDialog has run.
     */
    public static boolean isOldProgressDialog(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("old_progress_dialog", false);
        }
        return false;
    }

    /**
     * One id per code, overwritten on each call.
     */
    public static void setExceptOrderId(Context context, int code, int id) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("except_order_id_" + code, id);
                editor.apply();
            }
        }
    }

    /**
     * -1 for a code never stored.
     */
    public static int getExceptOrderId(Context context, int code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("except_order_id_" + code, -1);
        }
        return -1;
    }

    /**
     * Kept in the separate sync file, one flag per word and phrase pair, so clearSynchronisation
     * can wipe them all without touching the main file.
     */
    public static void setSynchronizationStatus(Context context, int word, int phrase, boolean status) {
        SharedPreferences preferences = AppPreferences.getFirebasePreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("synchronization_status_" + word + "_" + phrase, status);
                editor.apply();
            }
        }
    }

    /**
     * Shortcut that always stores true; the null check here only skips the call.
     */
    public static void setSynchronizationStatusOn(Context context, int word, int phrase) {
        if (context != null) {
            setSynchronizationStatus(context, word, phrase, true);
        }
    }

    /**
     * False for any pair never marked, and with a null context.
     */
    public static boolean isSynchronizationStatus(Context context, int word, int phrase) {
        SharedPreferences preferences = AppPreferences.getFirebasePreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("synchronization_status_" + word + "_" + phrase, false);
        }
        return false;
    }

    /**
     * Clears the whole sync file, so the status of every pair reads false again.
     */
    public static void clearSynchronisation(Context context) {
        SharedPreferences preferences = AppPreferences.getFirebasePreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Each manual value records something different. 1 stores the current time and the flag; 2
     * stores the start of today and clears the first-popup flag for the stored course, ignoring
     * state; 3 stores only the flag. Any other value writes nothing but still calls apply.
     */
    public static void setChallengeDialogState(Context context, int manual, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                if (manual == 1) {
                    editor.putLong("challenge_dialog_state_" + manual + "_time", AppUtils.getCurrentTime());
                }
                if (manual == 2) {
                    // Both manual-2 keys include the stored course, so each course keeps its own
                    // once-a-day record.
                    editor.putLong("challenge_dialog_state_" + AppUtils.getOrCreateStoredValue(context) + "_" + manual + "_time", AppUtils.getCurrentDayStart());
                    editor.putBoolean("challenge_dialog_state_" + AppUtils.getOrCreateStoredValue(context) + "_" + manual + "_firstPopup", false);
                }
                if (manual == 1 || manual == 3)
                    editor.putBoolean("challenge_dialog_state_" + manual, state);
                editor.apply();
            }
        }
    }

    /**
     * For manual 2 the answer depends on time, not on a stored flag; the other manual values read
     * a plain flag.
     */
    public static boolean isChallengeDialogShown(Context context, int manual) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (manual == 2) {
            long timeOfShow = 0;
            long currentTime = AppUtils.getCurrentTime();
            if (preferences != null) {
                timeOfShow = preferences.getLong("challenge_dialog_state_" + AppUtils.getOrCreateStoredValue(context) + "_" + manual + "_time", 0);
            }
            long timeOfAppUse = 0;
            if (preferences != null) {
                timeOfAppUse = preferences.getLong("challenge_dialog_state_1_time", 0);
            }
            // Time since the manual-1 call. An unset manual-1 time reads 0, which makes this span
            // larger than a day.
            long timeOfReturn = currentTime - timeOfAppUse;
            // Within a day of the manual-1 time, the answer is true only while the first-popup
            // flag (true until a manual-2 call clears it) holds and at least five minutes have
            // passed. Example: 10 minutes after the manual-1 call with no manual-2 call yet gives
            // true; 3 minutes gives false.
            if (timeOfReturn < 24 * 60 * 60 * 1000) {
                return preferences != null
                        && preferences.getBoolean("challenge_dialog_state_" + AppUtils.getOrCreateStoredValue(context) + "_" + manual + "_firstPopup", true)
                        && timeOfReturn >= 5 * 60 * 1000;
            }
            // More than a day after the manual-1 time, the answer is whether the manual-2 record
            // is older than today's start; a manual-2 call makes it false until the day changes.
            return timeOfShow < AppUtils.getCurrentDayStart();
        }
        // Other kinds read the stored flag, true when unset; a null context gives false.
        return preferences != null && preferences.getBoolean("challenge_dialog_state_" + manual, true);
    }

    /**
     * Stamps the word with today's day number, so getChallengeWord and getChallengeWorkId return
     * it only on the same day. The keys live in the challenge file, one set per stored course.
     */
    public static void setChallengeWord(Context context, int wordID, String word) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String prefix = "challenge_" + AppUtils.getOrCreateStoredValue(context);
            if (editor != null) {
                editor.putInt(prefix + "_day", AppUtils.getTodayDayNumber());
                // The id key is spelled _worID, and getChallengeWorkId reads the same spelling;
                // both sides must keep it.
                editor.putInt(prefix + "_worID", wordID);
                editor.putString(prefix + "_word", word);
                editor.apply();
            }
        }
    }

    public static String getChallengeWord(Context context) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            int day = AppUtils.getTodayDayNumber();
            String prefix = "challenge_" + AppUtils.getOrCreateStoredValue(context);
            // A word saved on an earlier day makes both getters return their empty value (null or
            // 0) without removing it.
            if (preferences.getInt(prefix + "_day", 0) == day) {
                return preferences.getString(prefix + "_word", null);
            }
        }
        return null;
    }

    /**
     * Same day check as getChallengeWord; 0 when the day differs, nothing was stored or the
     * context is null.
     */
    public static int getChallengeWorkId(Context context) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            int day = AppUtils.getTodayDayNumber();
            String prefix = "challenge_" + AppUtils.getOrCreateStoredValue(context);
            if (preferences.getInt(prefix + "_day", 0) == day) {
                return preferences.getInt(prefix + "_worID", 0);
            }
        }
        return 0;
    }

    /**
     * One hint per user and course: a new call overwrites the last word, id and hint together.
     */
    public static void setChallengeHint(Context context, int wordID, String word, String wordHint) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String prefix = "challenge_" + AppPreferences.getCurrentUserDb(context) + "_" + AppUtils.getOrCreateStoredValue(context) + "_hint_";
            if (editor != null) {
                editor.putInt(prefix + "wordID", wordID);
                editor.putString(prefix + "word", word);
                editor.putString(prefix + "wordHint", wordHint);
                editor.apply();
            }
        }
    }

    public static String getChallengeHint(Context context, int wordId, String word) {
        SharedPreferences preferences = AppPreferences.getChallengePreferences(context);
        if (preferences != null) {
            String prefix = "challenge_" + AppPreferences.getCurrentUserDb(context) + "_" + AppUtils.getOrCreateStoredValue(context) + "_hint_";
            int storedWordId = preferences.getInt(prefix + "wordID", 0);
            String storedWord = preferences.getString(prefix + "word", null);
            // Returns the stored hint only when both the id and the word match, the word compared
            // ignoring case; otherwise "". The word argument must not be null, since
            // equalsIgnoreCase is called on it. Example: stored 12 and "Casa", asked 12 and "casa"
            // gives the hint; asked 13 gives "".
            if (storedWordId == wordId && word.equalsIgnoreCase(storedWord)) {
                // A hint stored as null was removed by putString, so a matching id and word can
                // still return null here instead of "".
                return preferences.getString(prefix + "wordHint", null);
            }
        }
        return "";
    }

    /**
     * One long per user and word id.
     */
    public static void setChallengeLastChanges(Context context, int wordId, long changes) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("challenge_last_changes_" + currentUser + "_" + wordId, changes);
                editor.apply();
            }
        }
    }

    /**
     * 0 for a word with no recorded change.
     */
    public static long getChallengeLastChanges(Context context, int wordId) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getLong("challenge_last_changes_" + currentUser + "_" + wordId, 0);
        }
        return 0;
    }

    /**
     * One long per user and page.
     */
    public static void setFavoritesLastChanges(Context context, int fromPage, long changes) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("favorites_last_changes_" + currentUser + "_" + fromPage, changes);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getFavoritesLastChanges(Context context, int fromPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getLong("favorites_last_changes_" + currentUser + "_" + fromPage, 0);
        }
        return 0;
    }

    /**
     * Keyed by both user and stored course, so a course switch reads a different flag.
     */
    public static void setFavoritesSync(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            int currentCourse = AppUtils.getOrCreateStoredValue(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("favorites_sync_" + currentUser + "_" + currentCourse, value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset; with a null context the user and course lookups still run before
     * preferences is checked.
     */
    public static boolean isFavoritesSync(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        int currentCourse = AppUtils.getOrCreateStoredValue(context);
        return preferences != null && preferences.getBoolean("favorites_sync_" + currentUser + "_" + currentCourse, false);
    }

    /**
     * Routes each field code to its own key shape in the user settings file, each key starting
     * with setting_<user db>. The value must match the field: an Integer for int fields, a Float
     * for "sr", an int[] with at least two items for "t"; another type throws ClassCastException.
     */
    public static void setSetting(Context context, int lang, int course, String field, int index, Object value) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                switch (field) {
                    // These nine codes are keyed by language only, setting_<user>_<lang>_<field>,
                    // the shape getSettingValue reads with its course argument in the lang slot.
                    case "tr":
                    case "kb":
                    case "sf":
                    case "sk":
                    case "rs":
                    case "js":
                    case "la":
                    case "go":
                    case "sm":
                        editor.putInt("setting_" + currentUser + "_" + lang + "_" + field, (int) value);
                        break;
                    case "ir":
                        // With course 0, "ir" is stored like the fields above; otherwise the key
                        // also carries course and index, the shape getSettingInt reads.
                        if (course == 0) {
                            editor.putInt("setting_" + currentUser + "_" + lang + "_" + field, (int) value);
                        } else {
                            editor.putInt("setting_" + currentUser + "_" + lang + "_" + course + "_" + field + "_" + index, (int) value);
                        }
                        break;
                    case "sr":
                        // With course 0, "sr" becomes a per-user value, read as sr in
                        // getLanguageSettingsForCourse. Other courses give
                        // setting_<user>_<lang>_<course>_sr, which getSettingFloat reads, as do
                        // the _2_sr and _3_sr reads when lang is the stored course.
                        if (course == 0) {
                            editor.putFloat("setting_" + currentUser + "_" + field, (float) value);
                        } else {
                            editor.putFloat("setting_" + currentUser + "_" + lang + "_" + course + "_" + field, (float) value);
                        }
                        break;
                    case "t":
                        // times[0] is saved as the hour and times[1] as the minute, the _t_h and
                        // _t_m keys getSettingTimes reads.
                        int[] times = (int[]) value;
                        editor.putInt("setting_" + currentUser + "_" + lang + "_" + field + "_h", times[0]);
                        editor.putInt("setting_" + currentUser + "_" + lang + "_" + field + "_m", times[1]);
                        break;
                    default:
                        // Any other code is a per-user value with no language slot, such as "so",
                        // "dm" and "ch" read in getLanguageSettingsForCourse.
                        editor.putInt("setting_" + currentUser + "_" + field, (int) value);
                        break;
                }
                // One apply after the switch, so a "t" call writes its hour and minute together.
                editor.apply();
            }
        }
    }

    /**
     * Language, course and index are all 0, so "ir" and "sr" take their course-0 shapes.
     */
    public static void setSettingOnDefault(Context context, String field, Object value) {
        setSetting(context, 0, 0, field, 0, value);
    }

    /**
     * Passes its course argument into the language slot with course 0; applyLifetimeSettings and
     * applyDefaultSettings use it for "so".
     */
    public static void setSettingDefaultIndex(Context context, int course, String field, Object value) {
        setSetting(context, course, 0, field, 0, value);
    }

    /**
     * Fixes the index at 0, which matters only for "ir" with a non-zero course.
     */
    public static void setSettingWithDefault(Context context, int lang, int course, String field, Object value) {
        setSetting(context, lang, course, field, 0, value);
    }

    /**
     * The course argument fills the slot that setSetting calls lang. Defaults when unset are 1 for
     * "go" and "rs", -1 for "dm", 1 for "so", and 0 otherwise. With a null context only "go"
     * returns 1; "rs", "so" and "dm" then give 0.
     */
    public static int getSettingValue(Context context, int course, String field) {
        SharedPreferences preferences = getUserSettingsPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            switch (field) {
                case "tr":
                case "kb":
                case "sf":
                case "sk":
                case "rs":
                case "js":
                case "go":
                case "la":
                case "sm":
                case "ir":
                    // Example: user db x.db, course 3 and field "go" read setting_x.db_3_go,
                    // falling back to 1.
                    return preferences.getInt("setting_" + currentUser + "_" + course + "_" + field, (field.equalsIgnoreCase("go") || field.equalsIgnoreCase("rs")) ? 1 : 0);
                default:
                    return preferences.getInt("setting_" + currentUser + "_" + field, field.equalsIgnoreCase("dm") ? -1 : field.equalsIgnoreCase("so") ? 1 : 0);
            }
        }
        return field.equalsIgnoreCase("go") ? 1 : 0;
    }

    /**
     * Caps the stored float at 2.0; unset reads 1.0. Example: stored 2.5 comes back as 2.0, while
     * a stored 0.8 stays 0.8.
     */
    public static float getSettingFloat(Context context, int lang, int course, String field) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            float outValue = preferences.getFloat("setting_" + currentUser + "_" + lang + "_" + course + "_" + field, 1.0F);
            return Math.min(outValue, 2.0F);
        }
        return 1.0F;
    }

    /**
     * When unset, falls back to RemoteConfigReader.getReviewItemLimit for this context, using a
     * reader built on each call. A null context returns 1 for "go" and 0 otherwise.
     */
    public static int getSettingInt(Context context, int lang, int course, String field, int index) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
            return preferences.getInt("setting_" + currentUser + "_" + lang + "_" + course + "_" + field + "_" + index, remoteConfigReader.getReviewItemLimit(context));
        }
        return (field.equalsIgnoreCase("go")) ? 1 : 0;
    }

    /**
     * Reads setting_<user>_kb, a key without language or course slots, with default 0.
     */
    public static int getKeyboardType(Context context) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            return preferences.getInt("setting_" + AppPreferences.getCurrentUserDb(context) + "_kb", 0);
        }
        return 0;
    }

    // Falls back to the default user's time, then to the hour of the first run.
    public static int[] getSettingTimes(Context context, int courseCode) {
        // Starts as {0, 0}, so with a null context neither value is -1 and that pair is returned
        // without the fallbacks.
        int[] outSettings = new int[2];
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            // -1 marks an unset hour or minute; either one missing triggers the fallback below.
            outSettings[0] = preferences.getInt("setting_" + currentUser + "_" + courseCode + "_t_h", -1);
            outSettings[1] = preferences.getInt("setting_" + currentUser + "_" + courseCode + "_t_m", -1);
        }
        if (outSettings[0] == -1 || outSettings[1] == -1) {
            // The default user's keys (user name languages_user_data.db) are tried next and, when
            // both exist, passed to UserSettings.saveReminderTime.
            outSettings[0] = preferences.getInt("setting_languages_user_data.db_" + courseCode + "_t_h", -1);
            outSettings[1] = preferences.getInt("setting_languages_user_data.db_" + courseCode + "_t_m", -1);
            if (outSettings[0] != -1 && outSettings[1] != -1) {
                new UserSettings().saveReminderTime(context, outSettings);
            } else {
                // Last resort: the hour of the first run time, with minute 0. Example: a first run
                // that calendar reads as 14:37 gives {14, 0}; an unset first run reads 0 and gives
                // the hour of time 0 in that calendar.
                long currentPeriod = AppPreferences.getFirstRunAppTime(context);
                Calendar calendar = AppUtils.getLocalCalendar();
                calendar.setTimeInMillis(currentPeriod);
                outSettings[0] = calendar.get(Calendar.HOUR_OF_DAY);
                outSettings[1] = 0;
            }
        }
        return outSettings;
    }

    // All values are read for the stored course.
    public static UserSettings getLanguageSettingsForCourse(Context context, int courseCode) {
        UserSettings outSettings = new UserSettings();
        int currentCourse = AppUtils.getOrCreateStoredValue(context);
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            // so and sr are per-user values without a course; their defaults here are 1 and 0.6.
            int so = preferences.getInt("setting_" + currentUser + "_so", 1);
            float sr = preferences.getFloat("setting_" + currentUser + "_sr", 0.6F);
            // ir and lr come from the per-course sr keys with course slots 2 and 3, each capped at
            // 2.0 like getSettingFloat.
            float ir = Math.min(preferences.getFloat("setting_" + currentUser + "_" + currentCourse + "_2_sr", 1.0F), 2.0F);
            float lr = Math.min(preferences.getFloat("setting_" + currentUser + "_" + currentCourse + "_3_sr", 1.0F), 2.0F);
            int go = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_go", -1);
            // -1 marks an unset go. The default user's value is tried, then 1, and the result is
            // passed to UserSettings.saveGoSetting.
            if (go == -1) {
                go = preferences.getInt("setting_languages_user_data.db_" + currentCourse + "_go", -1);
                if (go == -1)
                    go = 1;
                UserSettings tempSettings = new UserSettings();
                tempSettings.saveGoSetting(context, go);
            }
            int rs = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_rs", 1);
            // Reminder times go through getSettingTimes, which can copy them from the default user
            // or derive them from the first run time.
            int[] times = AppPreferences.getSettingTimes(context, currentCourse);
            int ch = preferences.getInt("setting_" + currentUser + "_ch", 0);
            int la = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_la", 1);
            int darkMode = preferences.getInt("setting_" + currentUser + "_dm", -1);
            // A dm value of 1 forces js to 0 regardless of what is stored.
            int js = darkMode == 1 ? 0 : preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_js", 0);
            int sm = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_sm", 0);
            int tr = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_tr", 1);
            int keyboardType = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_kb", 0);
            int sf = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_sf", 0);
            // The per-course keyboard type is kept only when AppUtils.isNotExcludedLanguage
            // accepts the course; otherwise 0.
            int kb = AppUtils.isNotExcludedLanguage(currentCourse) ? keyboardType : 0;
            int dp = preferences.getInt("setting_" + currentUser + "_dp", 0);
            int cg = preferences.getInt("setting_" + currentUser + "_cg", 0);
            // Values are passed by position, so their order must match the UserSettings
            // constructor; the seventh argument is the constant 1.
            outSettings = new UserSettings(so, sr, ir, lr, go, ch, 1, la, js, sm, tr, kb, dp, sf, rs, times, darkMode, cg);
            // sk is set on the built object after construction rather than through the
            // constructor.
            outSettings.sk = preferences.getInt("setting_" + currentUser + "_" + currentCourse + "_sk", 0);
        }
        // With a null context the plain new UserSettings() built at the start is returned.
        return outSettings;
    }

    /**
     * Passes the stored course, the same one getLanguageSettingsForCourse reads for every value.
     */
    public static UserSettings getLanguageSettings(Context context) {
        return getLanguageSettingsForCourse(context, AppUtils.getOrCreateStoredValue(context));
    }

    /**
     * Main store for nearly all keys here; it is null only for a null context, which is why most
     * methods check for null. MODE_PRIVATE keeps the file readable only by this app.
     */
    public static SharedPreferences getLanguagesPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("languages_preferences", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Challenge words, hints and month times live here, apart from the main file.
     */
    public static SharedPreferences getChallengePreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("languages_challenge", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Holds only the per-course notification flags.
     */
    public static SharedPreferences getCoursesPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("languages_courses", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Holds only the sync status flags, which clearSynchronisation wipes as a whole.
     */
    public static SharedPreferences getFirebasePreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("languages_fireBase", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Tutorial counters and switch; clearTutorialState clears this file as a whole.
     */
    public static SharedPreferences getTutorialPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("tutorial_state", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Per-user settings written by setSetting and read by the settings getters, plus mode flags
     * and family data.
     */
    public static SharedPreferences getUserSettingsPreferences(Context context) {
        if (context != null) {
            return context.getSharedPreferences("languages_user_settings", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Temporary counters are skipped for the default user database: for languages_user_data.db
     * nothing is written.
     */
    public static void resetBeesTemp(Context context, int lang, int totalGames) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                if (!currentUser.equalsIgnoreCase("languages_user_data.db")) {
                    editor.putInt("bees_temp_" + currentUser + "_" + lang + "_" + totalGames, 0);
                    editor.apply();
                }
            }
        }
    }

    public static void addBeesTemp(Context context, int lang, int totalGames, int levels) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                if (!currentUser.equalsIgnoreCase("languages_user_data.db")) {
                    int currentValue = preferences.getInt("bees_temp_" + currentUser + "_" + lang + "_" + totalGames, 0);
                    // A negative stored value counts as 0 before adding. Example: stored -3 plus 4
                    // gives 4; stored 2 plus 4 gives 6.
                    int newValue = Math.max(0, currentValue) + levels;
                    editor.putInt("bees_temp_" + currentUser + "_" + lang + "_" + totalGames, newValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads for any user, the default one included, even though the writers skip that user; 0 when
     * unset.
     */
    public static int getBeesTemp(Context context, int lang, int totalGames) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            return preferences.getInt("bees_temp_" + currentUser + "_" + lang + "_" + totalGames, 0);
        }
        return 0;
    }

    /**
     * No write for the default user database, as with the bees counter.
     */
    public static void resetFlowersTemp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                if (!currentUser.equalsIgnoreCase("languages_user_data.db")) {
                    editor.putInt("flowers_temp_" + currentUser, 0);
                    editor.apply();
                }
            }
        }
    }

    public static void addFlowersTemp(Context context, int levels) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                if (!currentUser.equalsIgnoreCase("languages_user_data.db")) {
                    int currentValue = preferences.getInt("flowers_temp_" + currentUser, 0);
                    // Same clamp as the bees counter: a negative stored value is treated as 0
                    // before levels are added.
                    int newValue = Math.max(0, currentValue) + levels;
                    editor.putInt("flowers_temp_" + currentUser, newValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getFlowersTemp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            return preferences.getInt("flowers_temp_" + currentUser, 0);
        }
        return 0;
    }

    public static void addHintsTemp(Context context, int gameCode, int levels) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                if (!currentUser.equalsIgnoreCase("languages_user_data.db")) {
                    int currentValue = preferences.getInt("hints_temp_" + currentUser + "_" + gameCode, 0);
                    // Unlike the bees and flowers versions, the stored value is added as is,
                    // without raising a negative one to 0.
                    int newValue = currentValue + levels;
                    editor.putInt("hints_temp_" + currentUser + "_" + gameCode, newValue);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Per user and game code, 0 when unset.
     */
    public static int getHintsTemp(Context context, int gameCode) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            return preferences.getInt("hints_temp_" + currentUser + "_" + gameCode, 0);
        }
        return 0;
    }

    /**
     * One page value for the install.
     */
    public static void setLastVisitedOnboarding(Context context, int lastPage) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_last_visited_onboarding", lastPage);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset. It needs a non-null context, since the preferences are used without a check.
     */
    public static int getLastVisitedOnboarding(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getInt("pref_last_visited_onboarding", -1);
    }

    /**
     * The int names the slot; resetFreeHintsValues clears slots 1 and 2.
     */
    public static void setFreeHintsValues(Context context, int value, int freeHints) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("free_hints_values_" + value, freeHints);
                editor.apply();
            }
        }
    }

    /**
     * 0 for a slot never stored.
     */
    public static int getFreeHintsValues(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("free_hints_values_" + value, 0);
        }
        return 0;
    }

    /**
     * Writes 0 to slots 1 and 2 only; any other slot keeps its value.
     */
    public static void resetFreeHintsValues(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("free_hints_values_1", 0);
                editor.putInt("free_hints_values_2", 0);
                editor.apply();
            }
        }
    }

    /**
     * Kept in the courses file, one flag per language and field pair.
     */
    public static void setCourseNotif(Context context, int lang, int field, boolean status) {
        SharedPreferences preferences = AppPreferences.getCoursesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("course_notif_" + lang + "_" + field, status);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isCourseNotifEnabled(Context context, int lang, int field) {
        SharedPreferences preferences = getCoursesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("course_notif_" + lang + "_" + field, false);
        }
        return false;
    }

    public static int getNativeLanguageCodeForDb(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        // Starts from AppUtils.getMaxLevelNumber as the last-resort default, used also for a null
        // context.
        int defaultNativeLang = AppUtils.getMaxLevelNumber(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            if (!currentUser.equalsIgnoreCase("languages_user_data.db")) {
                // For a non-default user, the default user's stored code becomes the fallback.
                // Example: default user holds 7 and the current user has no code, giving 7; if the
                // current user stored 4, that 4 wins.
                defaultNativeLang = preferences.getInt("pref_native_language_code_languages_user_data.db", defaultNativeLang);
            }
            return preferences.getInt("pref_native_language_code_" + currentUser, defaultNativeLang);
        }
        return defaultNativeLang;
    }

    /**
     * With global true, or a null context, the system language id from
     * AppUtils.getSystemLanguageId is returned without reading storage.
     */
    public static int getNativeLanguageCode(Context context, boolean global) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null && !global) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            return preferences.getInt("pref_native_language_code_" + currentUser, AppUtils.getSystemLanguageId(context));
        }
        return AppUtils.getSystemLanguageId(context);
    }

    /**
     * -1 serves as the "missing" marker; a null context also counts as missing.
     */
    public static boolean isNativeLanguageCodeMissing(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            int nativeCode = preferences.getInt("pref_native_language_code_" + currentUser, -1);
            return nativeCode == -1;
        }
        return true;
    }

    /**
     * Stores first, then passes the same value to SyncManager.uploadTransactionId.
     */
    public static void setNativeLanguageCodeAndSync(Context context, Integer value) {
        setNativeLanguageCode(context, value);
        new SyncManager().uploadTransactionId(context, value);
    }

    /**
     * Stores the code without the SyncManager call that setNativeLanguageCodeAndSync adds.
     */
    public static void setNativeLanguageCodeOnly(Context context, Integer value) {
        setNativeLanguageCode(context, value);
    }

    public static void setNativeLanguageCode(Context context, Integer value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                // putInt unboxes value, so a null Integer throws NullPointerException here.
                editor.putInt("pref_native_language_code_" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * Sets the per-user total directly, with no clamp, unlike addFlowers.
     */
    public static void setFlowers(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                editor.putInt("flowers_" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getFlowers(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            return preferences.getInt("flowers_" + currentUser, 0);
        }
        return 0;
    }

    public static void addFlowers(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                int currentValue = preferences.getInt("flowers_" + currentUser, 0);
                int newValue = currentValue + value;
                // The sum is clamped at 0. Example: 5 plus -8 gives -3, so 0 is stored; 5 plus 3
                // stores 8.
                editor.putInt("flowers_" + currentUser, newValue >= 0 ? newValue : 0);
                editor.apply();
            }
        }
    }

    /**
     * Resets only the default user's total, whatever user is current.
     */
    public static void resetFlowersLanguagesUserData(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("flowers_languages_user_data.db", 0);
                editor.apply();
            }
        }
    }

    /**
     * Reads the default user's total regardless of the current user.
     */
    public static int getFlowersDefault(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("flowers_languages_user_data.db", 0);
        }
        return 0;
    }

    public static void setLastFlowersEarned(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String currentUser = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                // The user name follows the prefix with no separator.
                editor.putInt("last_flowers_earned" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getLastFlowersEarned(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("last_flowers_earned" + currentUser, 0);
        }
        return 0;
    }

    /**
     * Overwrites the stored animations flag.
     */
    public static void setAnimationsState(Context context, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("app_animations_state", state);
                editor.apply();
            }
        }
    }

    /**
     * Enabled only when the stored flag (default true) is on and AppUtils.isReviewModeAvailable is
     * false; a null context gives false.
     */
    public static boolean isAnimationsEnabled(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("app_animations_state", true) && !AppUtils.isReviewModeAvailable(context);
        }
        return false;
    }

    /**
     * Stores the flag that isHotOfferEnabled reads; setHotOffer also writes false here for a zero
     * offer.
     */
    public static void setHotOfferState(Context context, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("hot_offer_state", state);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isHotOfferEnabled(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("hot_offer_state", true);
        }
        return false;
    }

    public static void setHotOffer(Context context, long state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("hot_offer", state);
                editor.apply();
            }
        }
        // A value of 0 also switches hot_offer_state off through a second write done in its own
        // apply.
        if (state == 0) {
            setHotOfferState(context, false);
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getHotOffer(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("hot_offer", 0);
        }
        return 0;
    }

    /**
     * Overwrites the stored trial offer value.
     */
    public static void setTrialOffer(Context context, long value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("trial_offer", value);
                editor.apply();
            }
        }
    }

    /**
     * One scroll position per value, so each list restores its own place.
     */
    public static void setGamesScrollY(Context context, int value, int scrollY) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("games_scroll_y_" + value, scrollY);
                editor.apply();
            }
        }
    }

    /**
     * 0 (the top) when unset.
     */
    public static int getGamesScrollY(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("games_scroll_y_" + value, 0);
        }
        return 0;
    }

    /**
     * A single scroll position for the more menu.
     */
    public static void setMoreMenuScrollY(Context context, int scrollY) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("more_menu_scroll_y", scrollY);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getMoreMenuScrollY(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("more_menu_scroll_y", 0);
        }
        return 0;
    }

    /**
     * Overwrites the font size value.
     */
    public static void setTextFontDimension(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("text_font_dimension", value);
                editor.apply();
            }
        }
    }

    /**
     * Defaults to 1 when unset or without a context.
     */
    public static int getTextFontDimension(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("text_font_dimension", 1);
        }
        return 1;
    }

    /**
     * getHardPayValue reads it back, with -1 when unset.
     */
    public static void setHardPayValue(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_hard_pay_value", value);
                editor.apply();
            }
        }
    }

    /**
     * Per offer and user; the user name comes last in the key.
     */
    public static void setShakeOfferIndex(Context context, int offer, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("shake_offer_index_" + offer + "_" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getShakeOfferIndex(Context context, int offer) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("shake_offer_index_" + offer + "_" + currentUser, 0);
        }
        return 0;
    }

    /**
     * Per offer and user, overwritten on each call.
     */
    public static void setSkipShakeDays(Context context, int offer, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("skip_shake_days_" + offer + "_" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static int getSkipShakeDays(Context context, int offer) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("skip_shake_days_" + offer + "_" + currentUser, 0);
        }
        return 0;
    }

    /**
     * Stores today's day number from AppUtils.getTodayDayNumber, not a time.
     */
    public static void setShakeShowDay(Context context, int offer) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("shake_show_day_" + offer + "_" + currentUser, AppUtils.getTodayDayNumber());
                editor.apply();
            }
        }
    }

    /**
     * 0 when the offer was never shown for this user.
     */
    public static int getShakeShowDay(Context context, int offer) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("shake_show_day_" + offer + "_" + currentUser, 0);
        }
        return 0;
    }

    /**
     * Per offer and user index of the shown offer.
     */
    public static void setShakeOfferShowIndex(Context context, int offer, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("shake_offer_show_index_" + offer + "_" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getShakeOfferShowIndex(Context context, int offer) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("shake_offer_show_index_" + offer + "_" + currentUser, 0);
        }
        return 0;
    }

    /**
     * -1 marks no stored value.
     */
    public static int getHardPayValue(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_hard_pay_value", -1);
        }
        return -1;
    }

    /**
     * The field name is appended after one_signal_ as given.
     */
    public static void setOneSignalValue(Context context, String field, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("one_signal_" + field, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 for a field never stored.
     */
    public static int getOneSignalValue(Context context, String field) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("one_signal_" + field, 0);
        }
        return 0;
    }

    /**
     * One timestamp for the install under one_signal_timeStamp.
     */
    public static void setOneSignalTimestamp(Context context, long timestamp) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("one_signal_timeStamp", timestamp);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getOneSignalTimestamp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("one_signal_timeStamp", 0);
        }
        return 0;
    }

    /**
     * One long per user, module and time slot; the user name is read before the null check, so it
     * runs even with a null context.
     */
    public static void setTimestamp(Context context, int module, int time, long timestamp) {
        String currentUser = AppPreferences.getCurrentUserDb(context);
        String field = "timeStamp_" + currentUser + "_" + module + "_" + time;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong(field, timestamp);
                editor.apply();
            }
        }
    }

    /**
     * 0 for a combination never stored.
     */
    public static long getTimestamp(Context context, int module, int time) {
        String currentUser = AppPreferences.getCurrentUserDb(context);
        String field = "timeStamp_" + currentUser + "_" + module + "_" + time;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong(field, 0);
        }
        return 0;
    }

    public static void setCnlTimestamp(Context context, String field, long timestamp) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Skipped for the default user database, so only real users get these timestamps.
            if (editor != null && !AppPreferences.getCurrentUserDb(context).equalsIgnoreCase("languages_user_data.db")) {
                editor.putLong("cnl_timestamp_" + AppPreferences.getCurrentUserDb(context) + "_" + field, timestamp);
                editor.apply();
            }
        }
    }

    /**
     * Reads for any user, the default one included, returning 0 there since nothing is written for
     * it.
     */
    public static long getCnlTimestamp(Context context, String field) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("cnl_timestamp_" + AppPreferences.getCurrentUserDb(context) + "_" + field, 0);
        }
        return 0;
    }

    public static void setCurrentUserDb(Context context, String db) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Appends ".db" to the given name. Example: "abc" is stored as "abc.db". Per-user
                // keys throughout this class read this value, so changing it switches which stored
                // values they see.
                editor.putString("current_user_db", db + ".db");
                editor.apply();
            }
        }
    }

    /**
     * languages_user_data.db is the default user both when unset and without a context.
     */
    public static String getCurrentUserDb(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("current_user_db", "languages_user_data.db");
        }
        return "languages_user_data.db";
    }

    /**
     * Per user, so each user keeps its own current course.
     */
    public static void setCurrentCourseCode(Context context, int code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String currentUser = AppPreferences.getCurrentUserDb(context);
                editor.putInt("current_course_code_" + currentUser, code);
                editor.apply();
            }
        }
    }

    /**
     * -1 when this user has no course set.
     */
    public static int getCurrentCourseCode(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("current_course_code_" + currentUser, -1);
        }
        return -1;
    }

    /**
     * One version number for the install.
     */
    public static void setLastDbVersion(Context context, int version) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("last_db_version", version);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getLastDbVersion(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("last_db_version", 0);
        }
        return 0;
    }

    /**
     * Stores the action string as given.
     */
    public static void setFirebaseActionUrl(Context context, String action) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("firebase_message_action_url", action);
                editor.apply();
            }
        }
    }

    /**
     * Clears by writing "", which the getter cannot tell apart from an absent key.
     */
    public static void clearFirebaseActionUrl(Context context) {
        AppPreferences.setFirebaseActionUrl(context, "");
    }

    /**
     * Needs a non-null context, since the preferences are used without a check.
     */
    public static String getFirebaseMessageActionUrl(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getString("firebase_message_action_url", "");
    }

    /**
     * Stores the token string as given.
     */
    public static void setFirebaseToken(Context context, String token) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("firebase_message_token", token);
                editor.apply();
            }
        }
    }

    /**
     * Writes "", the same value the getter returns for an absent key.
     */
    public static void clearFirebaseToken(Context context) {
        AppPreferences.setFirebaseToken(context, "");
    }

    /**
     * Needs a non-null context, as the preferences are used without a check.
     */
    public static String getFirebaseMessageToken(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getString("firebase_message_token", "");
    }

    // Counts 1..5, then wraps back to 0.
    public static void incrementShowAdCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            int newValue = 0;
            int currentValue = preferences.getInt("show_ad_count", 0);
            // A stored value above 4, 5 included, resets to 0; 4 becomes 5.
            if (currentValue <= 4) {
                newValue = currentValue + 1;
            }
            if (editor != null) {
                editor.putInt("show_ad_count", newValue);
                editor.apply();
            }
        }
    }

    /**
     * Sets the counter to 0 directly, whatever its value.
     */
    public static void resetShowAdCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("show_ad_count", 0);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getShowAdCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("show_ad_count", 0);
        }
        return 0;
    }

    /**
     * True until setCleanOldAlphabetDataOff runs; a null context gives false.
     */
    public static boolean isCleanOldAlphabetData(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_clean_old_alphabet_data",  true);
        }
        return false;
    }

    /**
     * Only false is written here.
     */
    public static void setCleanOldAlphabetDataOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_clean_old_alphabet_data", false);
                editor.apply();
            }
        }
    }

    /**
     * False until setCheckDeviceRam has run.
     */
    public static boolean isDeviceRamChecked(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_check_device_ram", false);
        }
        return false;
    }

    /**
     * Only true is written to this flag.
     */
    public static void setCheckDeviceRam(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_check_device_ram", true);
                editor.apply();
            }
        }
    }

    /**
     * Stores the flag that isNeedResetFreeHints reads.
     */
    public static void setNeedResetFreeHints(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("need_reset_free_hints", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isNeedResetFreeHints(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("need_reset_free_hints", false);
        }
        return false;
    }

    /**
     * Stores the flag that isNeedShowGoogleInAppReview reads.
     */
    public static void setNeedShowGoogleInAppReview(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("need_show_google_in_app_review", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isNeedShowGoogleInAppReview(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("need_show_google_in_app_review", false);
        }
        return false;
    }

    /**
     * The user name follows offer_text_id with no separator.
     */
    public static void setOfferTextId(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("offer_text_id" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    public static int getOfferTextId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("offer_text_id" + currentUser, 0);
        }
        return 0;
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isDialogPriorityState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("dialog_priority_state", false);
        }
        return false;
    }

    /**
     * One flag for the install.
     */
    public static void setDialogPriorityState(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("dialog_priority_state", value);
                editor.apply();
            }
        }
    }

    /**
     * Each element is stored as its String.valueOf text in a set, so order and duplicates are
     * lost. getLearnGames parses them with Integer.parseInt, so the elements should be whole
     * numbers.
     */
    public static void setLearnGames(Context context, List gameCodes) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            Set<String> games = new HashSet<>();
            for (int ic = 0; ic < gameCodes.size(); ic++) {
                games.add(String.valueOf(gameCodes.get(ic)));
            }
            gameCodes.toString();
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Per user database, so each user keeps its own game list.
                editor.putStringSet("learn_games_" + currentUser, games);
                editor.apply();
            }
        }
    }

    /**
     * Returns an empty list when nothing is stored or the context is null. The order follows the
     * set's iteration, not the list that was saved.
     */
    public static List getLearnGames(Context context) {
        List outList = new ArrayList();
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            Set<String> games = preferences.getStringSet("learn_games_" + currentUser, null);
            if (games != null) {
                for (String game : games) {
                    // A stored text that is not a whole number would throw NumberFormatException
                    // here.
                    outList.add(Integer.parseInt(game));
                }
            }
        }
        String s = outList.toString();
        return outList;
    }

    /**
     * Keyed by the prefix only, not by user; the same string-set storage as setLearnGames, so
     * order and duplicates are lost.
     */
    public static void setFavoriteGames(Context context, String prefix, List gameCodes) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            Set<String> gamesList = new HashSet<>();
            for (int ic = 0; ic < gameCodes.size(); ic++) {
                gamesList.add(String.valueOf(gameCodes.get(ic)));
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putStringSet("favorite_games_" + prefix, gamesList);
                editor.apply();
            }
        }
    }

    /**
     * Returns the stored games as Integers after two filters; an empty list when nothing is stored
     * or the context is null.
     */
    public static List getFavoriteGames(Context context, String prefix) {
        List outList = new ArrayList();
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            Set<String> gamesList = preferences.getStringSet("favorite_games_" + prefix, null);
            if (gamesList != null) {
                boolean similarLangauge = AppUtils.isSimilarLanguage(context);
                // dm is read through getSettingValue's per-user branch, default -1; only a stored
                // 1 narrows the list.
                int stateDM = AppPreferences.getSettingValue(context, 0, "dm");
                boolean allGamesAllowed = stateDM != 1;
                for (String gameCode : gamesList) {
                    int currentGame = Integer.parseInt(gameCode);
                    // Games 209 and 304 are left out while AppUtils.isSimilarLanguage holds.
                    if (similarLangauge && (currentGame == 209 || currentGame == 304))
                        continue;
                    // With dm 1, only games that AppUtils.isPremiumLevel accepts are kept.
                    if (!allGamesAllowed && !AppUtils.isPremiumLevel(currentGame))
                        continue;
                    outList.add(currentGame);
                }
            }
        }
        return outList;
    }

    /**
     * One changed flag per field, keyed favorite_games_<field>_changed.
     */
    public static void setFavoriteGamesChanged(Context context, String field, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("favorite_games_" + field + "_changed", value);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, so a field counts as changed until set false; a null context gives false.
     */
    public static boolean isFavoriteGamesChanged(Context context, String field) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("favorite_games_" + field + "_changed", true);
        }
        return false;
    }

    /**
     * A single saved string; removeSavedFavorite deletes it.
     */
    public static void setSavedFavorite(Context context, String value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("saved_favorite", value);
                editor.apply();
            }
        }
    }

    /**
     * Null when unset, after removeSavedFavorite, or without a context.
     */
    public static String getSavedFavorite(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("saved_favorite", null);
        }
        return null;
    }

    /**
     * Removes the key, so getSavedFavorite returns null afterwards.
     */
    public static void removeSavedFavorite(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.remove("saved_favorite");
                editor.apply();
            }
        }
    }

    /**
     * Per user database.
     */
    public static void setFavoriteChooseGamesScreen(Context context, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String currentUser = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                editor.putBoolean("favorite_choose_games_screen_" + currentUser, state);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isFavoriteChooseGamesScreen(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getBoolean("favorite_choose_games_screen_" + currentUser, true);
        }
        return false;
    }

    /**
     * Stores the flag that isShowPushNotificationAboutTrial reads.
     */
    public static void setShowPushNotificationAboutTrial(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_show_push_notification_about_trial", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isShowPushNotificationAboutTrial(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_show_push_notification_about_trial", false);
        }
        return false;
    }

    public static void setTrialDialogShowedTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            // Stores the time only the first time; later calls find a non-zero value and leave it
            // as it is.
            if (preferences.getLong("pref_trial_dialog_showed_time", 0) == 0){
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putLong("pref_trial_dialog_showed_time", AppUtils.getCurrentTime());
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 until the trial dialog time is first recorded.
     */
    public static long getTrialDialogShowedTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("pref_trial_dialog_showed_time", 0);
        }
        return 0;
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isInfoToolbarTimestampWarning(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("info_toolbar_timestamp_warning", false);
        }
        return false;
    }

    /**
     * One warning flag for the install.
     */
    public static void setInfoToolbarTimestampWarning(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("info_toolbar_timestamp_warning", value);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the stored toolbar time.
     */
    public static void setInfoToolbarTimestamp(Context context, long value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("info_toolbar_timestamp", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getInfoToolbarTimestamp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("info_toolbar_timestamp", 0);
        }
        return 0;
    }

    /**
     * Storing 0 is read back as 20000 by the getter.
     */
    public static void setFlowersSubscriptionPrice(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("flowers_subscription_price", value);
                editor.apply();
            }
        }
    }

    public static int getFlowersSubscriptionPrice(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            int value = preferences.getInt("flowers_subscription_price", 0);
            // 0 stands for "not set" and maps to 20000. Example: stored 0 gives 20000; stored
            // 15000 gives 15000.
            if (value == 0)
                return 20000;
            else
                return value;
        }
        return 20000;
    }

    /**
     * Stamps the current time from AppUtils.getCurrentTime.
     */
    public static void setLastSeenTodayTasks(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("pref_last_seen_today_tasks", AppUtils.getCurrentTime());
                editor.apply();
            }
        }
    }

    public static boolean isTodayLastSeen(Context context){
        Instant instant = Instant.ofEpochMilli(AppPreferences.getLastSeenTodayTasks(context));
        ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());

        Instant instant2 = Instant.ofEpochMilli(AppUtils.getCurrentTime());
        ZonedDateTime zonedDateTime2 = instant2.atZone(ZoneId.systemDefault());

        // Compares calendar dates in the system default zone, not elapsed time: a stamp at 23:59
        // and a check at 00:01 are different days. An unset stamp reads -1 ms, a moment before the
        // epoch, which is not today.
        return zonedDateTime.toLocalDate().equals(zonedDateTime2.toLocalDate());
    }

    /**
     * Needs a non-null context, since the preferences are used without a check; -1 when unset.
     */
    public static Long getLastSeenTodayTasks(Context context){
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences.getLong("pref_last_seen_today_tasks", -1);
    }

    /**
     * Stored as a string set, so the order and any duplicates of the list are lost.
     */
    public static void setScreenViewList(Context context, List values) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            Set<String> temp = new HashSet<>();
            for (int ic = 0; ic < values.size(); ic++) {
                temp.add(String.valueOf(values.get(ic)));
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putStringSet("screen_view_list", temp);
                editor.apply();
            }
        }
    }

    /**
     * Parses each entry back to an Integer; an empty list when nothing is stored.
     */
    public static List getScreenViewList(Context context) {
        List outList = new ArrayList();
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            Set<String> temp = preferences.getStringSet("screen_view_list", null);
            if (temp != null) {
                for (String game : temp) {
                    outList.add(Integer.parseInt(game));
                }
            }
        }
        return outList;
    }

    /**
     * Re-arms or clears the once-per-session flag that consumeShowNoSoundPerSession reads.
     */
    public static void setShowNoSoundPerSession(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_show_no_sound_per_session", value);
                editor.apply();
            }
        }
    }

    /**
     * Returns the flag (true when unset) and then sets it false, so only the first call answers
     * true until setShowNoSoundPerSession(true) re-arms it. With a null context it returns true
     * and stores nothing.
     */
    public static boolean consumeShowNoSoundPerSession (Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        boolean value = true;
        if (preferences != null) {
            value = preferences.getBoolean("pref_show_no_sound_per_session", true);
            AppPreferences.setShowNoSoundPerSession(context, false);
        }
        return value;
    }

    public static void setFirstStartAppTimestamp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Written only while the stored value is 0, so the first start time is kept from
                // then on.
                if (preferences.getLong("first_start_app_timestamp",0) == 0){
                    editor.putLong("first_start_app_timestamp", AppUtils.getCurrentTime());
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 until setFirstStartAppTimestamp has run.
     */
    public static long getFirstStartAppTimestamp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("first_start_app_timestamp", 0);
        }
        return 0;
    }

    /**
     * Only false is written here.
     */
    public static void setFirstApplicationStartUpOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_first_application_start_up", false);
                editor.apply();
            }
        }
    }

    /**
     * True when unset and also true with a null context, unlike most boolean getters here.
     */
    public static boolean isFirstApplicationStartUp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_first_application_start_up", true);
        }
        return true;
    }

    /**
     * Only false is written to this first-session flag.
     */
    public static void setFirstApplicationStartUpFirstSessionOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_first_application_start_up_first_session", false);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the last paid value.
     */
    public static void setLastPaidSku(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("last_paid_sku", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getLastPaidSku(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("last_paid_sku", 0);
        }
        return 0;
    }

    /**
     * The field name is appended after remote_config_json_; the JSON text is stored as given.
     */
    public static void setRemoteConfigJson(Context context, String field, String value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("remote_config_json_" + field, value);
                editor.apply();
            }
        }
    }

    /**
     * Null when no JSON was stored for that field.
     */
    public static String getRemoteConfigJson(Context context, String field) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("remote_config_json_" + field, null);
        }
        return null;
    }

    /**
     * Stores the flag that isPurchaseEnd reads.
     */
    public static void setPurchaseEnd(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("purchase_end", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isPurchaseEnd(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("purchase_end", false);
        }
        return false;
    }

    /**
     * Adds the two incoming numbers to the stored pair, so inform needs at least two items.
     * Example: stored {3, 1} plus {2, 0} gives {5, 1}.
     */
    public static void addPurchaseHintInform(Context context, int[] inform) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            int hint0 = preferences.getInt("purchase_hint_inform_1", 0);
            int hint1 = preferences.getInt("purchase_hint_inform_2", 0);
            int[] temp = new int[]{
                    inform[0] + hint0,
                    inform[1] + hint1};
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("purchase_hint_inform_1", temp[0]);
            editor.putInt("purchase_hint_inform_2", temp[1]);
            editor.apply();
        }
    }

    /**
     * Sets both counters back to 0.
     */
    public static void resetPurchaseHintInform(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("purchase_hint_inform_1", 0);
            editor.putInt("purchase_hint_inform_2", 0);
            editor.apply();
        }
    }

    /**
     * Returns {0, 0} when unset or without a context.
     */
    public static int[] getPurchaseHintInform(Context context) {
        int[] inform = new int[2];
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            inform[0] = preferences.getInt("purchase_hint_inform_1", 0);
            inform[1] = preferences.getInt("purchase_hint_inform_2", 0);
        }
        return inform;
    }

    /**
     * Overwrites the transfer count.
     */
    public static void setFlowersTransferCount(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("flowers_transfer_count", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getFlowersTransferCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("flowers_transfer_count", 0);
        }
        return 0;
    }

    /**
     * Stored under its own key, apart from flowers_transfer_count.
     */
    public static void setFlowersTransferCountTransferred(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("flowers_transfer_count_transferred", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getFlowersTransferCountTransferred(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("flowers_transfer_count_transferred", 0);
        }
        return 0;
    }

    /**
     * In the user settings file; the user string follows family_members with no separator.
     */
    public static void setFamilyMembers(Context context, String user, String data) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("family_members" + user, data);
                editor.apply();
            }
        }
    }

    /**
     * Null when no data was stored for that user.
     */
    public static String getFamilyMembers(Context context, String user) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            return preferences.getString("family_members" + user, null);
        }
        return null;
    }

    /**
     * One long for the install.
     */
    public static void setFamilyOffer(Context context, long value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("family_offer", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getFamilyOffer(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("family_offer", 0);
        }
        return 0;
    }

    /**
     * One long for the install.
     */
    public static void setLifetimeOffer(Context context, long value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("lifetime_offer", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getLifetimeOffer(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("lifetime_offer", 0);
        }
        return 0;
    }

    /**
     * Stores the offer id string as given.
     */
    public static void setFamilySubscriptionOfferId(Context context, String value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("family_subscription_offer_id", value);
                editor.apply();
            }
        }
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getFamilySubscriptionOfferId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("family_subscription_offer_id", "");
        }
        return "";
    }

    /**
     * Overwrites the stored count.
     */
    public static void setNotificationEarningFbLike(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_notification_earning_fb_like", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getNotificationEarningFbLike(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_notification_earning_fb_like", 0);
        }
        return 0;
    }

    /**
     * Overwrites the stored count.
     */
    public static void setNotificationEarningFbShare(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_notification_earning_fb_share", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getNotificationEarningFbShare(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_notification_earning_fb_share", 0);
        }
        return 0;
    }

    /**
     * Overwrites the stored count.
     */
    public static void setNotificationEarningInsFollow(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_notification_earning_ins_follow", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getNotificationEarningInsFollow(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_notification_earning_ins_follow", 0);
        }
        return 0;
    }

    /**
     * Overwrites the stored count under its own key.
     */
    public static void setNotificationEarningInsShare(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_notification_earning_ins_share", value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the fixed number 1841; any exception while writing is caught and ignored.
     */
    public static void setWhatsNewBuildNumber(Context context) {
        try {
            SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("whats_new_build_number", 1841);
                    editor.apply();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 1841 when unset, without a context, or when any exception is thrown, so callers
     * always get a number.
     */
    public static int getWhatsNewBuildNumber(Context context) {
        try {
            SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
            if (preferences != null) {
                return preferences.getInt("whats_new_build_number", 1841);
            }
        } catch (Exception e) {
        }
        return 1841;
    }

    /**
     * Stores the flag that isShowWhatsNewScreen reads.
     */
    public static void setShowWhatsNewScreen(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_show_whats_new_screen", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isShowWhatsNewScreen(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_show_whats_new_screen", false);
        }
        return false;
    }

    /**
     * One flag per language, false until set.
     */
    public static boolean isDashFirstStart(Context context, int lang) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("dash_first_start_" + lang, false);
        }
        return false;
    }

    /**
     * Overwrites the flag for that language only.
     */
    public static void setDashFirstStart(Context context, int lang, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("dash_first_start_" + lang, state);
                editor.apply();
            }
        }
    }

    /**
     * False for a language never switched on.
     */
    public static boolean isDashTabApp(Context context, int lang) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("dash_tab_app_" + lang, false);
        }
        return false;
    }

    /**
     * Clears languages 1, 2 and 3 only; flags for other language numbers keep their values.
     */
    public static void resetDashTabApps(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("dash_tab_app_1", false);
                editor.putBoolean("dash_tab_app_2", false);
                editor.putBoolean("dash_tab_app_3", false);
                editor.apply();
            }
        }
    }

    /**
     * Sets one language's tab flag; setDashTabAppOff clears it.
     */
    public static void setDashTabAppOn(Context context, int lang) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("dash_tab_app_" + lang, true);
                editor.apply();
            }
        }
    }

    /**
     * Writes false for that language only.
     */
    public static void setDashTabAppOff(Context context, int lang) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("dash_tab_app_" + lang, false);
                editor.apply();
            }
        }
    }

    /**
     * Per user and type, stored as given.
     */
    public static void setFindPairsSkipTimestamp(Context context, int type, long timestamp) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("find_pairs_skip_" + currentUser + "_" + type + "_timestamp", timestamp);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getFindPairsSkipTimestamp(Context context, int type) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getLong("find_pairs_skip_" + currentUser + "_" + type + "_timestamp", 0);
        }
        return 0;
    }

    // Moves the skip step up or down, kept within 0..5.
    public static void updateFindPairsSkip(Context context, int type, boolean increase) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            int newValue = 0;
            String currentUser = AppPreferences.getCurrentUserDb(context);
            int currentValue = preferences.getInt("find_pairs_skip_" + currentUser + "_" + type + "_step", 0);
            if (increase) {
                currentValue++;
                newValue = Math.min(5, currentValue);
            } else {
                currentValue--;
                newValue = Math.max(0, currentValue);
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("find_pairs_skip_" + currentUser + "_" + type + "_step", newValue);
                editor.apply();
            }
        }
    }

    /**
     * Maps the stored step to a duration. Example: step 2 gives 15; an unset step reads 0 and
     * gives 5.
     */
    public static int getFindPairsSkipDuration(Context context, int type) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        int[] durationList = new int[]{5, 10, 15, 20, 25, 30};
        int step = 0;
        if (preferences != null) {
            step = preferences.getInt("find_pairs_skip_" + currentUser + "_" + type + "_step", 0);
        }
        // Relies on the step staying within 0..5, as updateFindPairsSkip keeps it; another stored
        // value would throw ArrayIndexOutOfBoundsException.
        return durationList[step];
    }

    /**
     * 0 when no offer time was stored.
     */
    public static long getDeepLinkOfferTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("deep_link_offer__time", 0);
        }
        return 0;
    }

    /**
     * Falls back to a fixed product id both when unset and without a context.
     */
    public static String getDeepLinkProductId(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("deep_link_offer__productId", "com.fel.one.subscription");
        }
        return "com.fel.one.subscription";
    }

    /**
     * Null when no sku was stored.
     */
    public static String getDeepLinkSku(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("deep_link_offer__sku", null);
        }
        return null;
    }

    /**
     * Writes all four offer fields in one apply, so they are updated together.
     */
    public static void setDeepLinkOffer(Context context, String productId, long time, String sku, int discount) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("deep_link_offer__productId", productId);
                editor.putLong("deep_link_offer__time", time);
                editor.putString("deep_link_offer__sku", sku);
                editor.putInt("deep_link_offer__discount", discount);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isDeepLinkOnboardingCatched(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("deep_link_onboarding_catched", false);
        }
        return false;
    }

    /**
     * Stores the flag that isDeepLinkOnboardingCatched reads.
     */
    public static void setDeepLinkOnboardingCatched(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("deep_link_onboarding_catched", value);
                editor.apply();
            }
        }
    }

    /**
     * The extension string is appended directly to the prefix; unset reads 1.
     */
    public static int getDeepLinkParamOnboard(Context context, String extension) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("deep_link_param_onboard" + extension, 1);
        }
        return 1;
    }

    /**
     * Stored under the same concatenated key the getter builds.
     */
    public static void setDeepLinkParamOnboard(Context context, String extension, int valueCode) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("deep_link_param_onboard" + extension, valueCode);
                editor.apply();
            }
        }
    }

    public static boolean isUserApplyTagForChildren(Context context) {
        if (context != null) {
            // Reads the separate UserPreferences file, not one of the accessors above.
            SharedPreferences preferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("user_apply_tag_for_children", false);
            }
        }
        return false;
    }

    public static boolean isUserUp(Context context) {
        if (context != null) {
            // Also reads the UserPreferences file; false when unset.
            SharedPreferences preferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("up", false);
            }
        }
        return false;
    }

    public static boolean isLanguageCodeSet(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (preferences != null) {
                String defCode = "+++";
                String code = preferences.getString("uLangCode", defCode);
                // "+++" serves as a marker default: any stored code, even an empty one, differs
                // from it and counts as set.
                return !code.equals(defCode);
            }
        }
        return false;
    }

    public static String getUserLangCode(Context context) {
        String value = "en";
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (preferences != null) {
                // Returns "en" when no code is stored or the context is null.
                value = preferences.getString("uLangCode", value);
            }
        }
        return value;
    }

    /**
     * Stores the uid as given.
     */
    public static void setRemoveAccountUid(Context context, String value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("remove_account_uid", value);
                editor.apply();
            }
        }
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getRemoveAccountUid(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("remove_account_uid", "");
        }
        return "";
    }

    /**
     * Stores the invite_and_earn_top flag.
     */
    public static void setInviteAndEarnTop(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("invite_and_earn_top", value);
                editor.apply();
            }
        }
    }

    /**
     * Only true is written to this flag.
     */
    public static void setDialogHiddenWp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("dialog_hidden_wp_state", true);
                editor.apply();
            }
        }
    }

    /**
     * The user string follows the prefix with no separator and should be given without ".db", as
     * getUserCreationTime strips it.
     */
    public static void setUserCreationTime(Context context, String user, long timeValue) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("user_creation_time" + user, timeValue);
                editor.apply();
            }
        }
    }

    public static long getUserCreationTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        // Strips ".db" so the key matches the bare user name used by setUserCreationTime. Example:
        // current user abc.db reads user_creation_timeabc.
        String currentUser = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        if (preferences != null) {
            // With no stored time the current time is returned, so an unknown user looks newly
            // created.
            return preferences.getLong("user_creation_time" + currentUser, AppUtils.getCurrentTime());
        }
        return AppUtils.getCurrentTime();
    }

    /**
     * Stores the flag that isShowRuleExp reads.
     */
    public static void setShowRuleExp(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("show_rule_exp", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isShowRuleExp(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("show_rule_exp", false);
        }
        return false;
    }

    public static void setFirstRunAppTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            // Stored only while the value is 0, so the first run time is kept from then on.
            if (preferences.getLong("first_run_app_time", 0) == 0) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putLong("first_run_app_time", AppUtils.getCurrentTime());
                    editor.apply();
                }
            }
        }
    }

    /**
     * 0 until setFirstRunAppTime has run; getSettingTimes uses this for its last fallback.
     */
    public static long getFirstRunAppTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("first_run_app_time", 0);
        }
        return 0;
    }

    /**
     * Overwritten on every call, unlike the first run time.
     */
    public static void setLastRunAppTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("last_run_app_time", AppUtils.getCurrentTime());
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getLastRunAppTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("last_run_app_time", 0);
        }
        return 0;
    }

    /**
     * Stamps the current time from AppUtils.getCurrentTime.
     */
    public static void setLastErrorReport(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("last_error_report", AppUtils.getCurrentTime());
                editor.apply();
            }
        }
    }

    /**
     * 0 until the first report is stamped.
     */
    public static long getLastErrorReport(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("last_error_report", 0);
        }
        return 0;
    }

    /**
     * Per user; the user name follows referred_count with no separator.
     */
    public static void resetReferredCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("referred_count" + currentUser, 0);
                editor.apply();
            }
        }
    }

    public static void addReferredCount(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            int currentValue = preferences.getInt("referred_count" + currentUser, 0);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Adds value to the per-user count; a negative value lowers it with no clamp.
                editor.putInt("referred_count" + currentUser, currentValue + value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getReferredCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("referred_count" + currentUser, 0);
        }
        return 0;
    }

    /**
     * Per-user total, set directly rather than added to.
     */
    public static void setReferredTotalCount(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("referred_total_count" + currentUser, value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getReferredTotalCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("referred_total_count" + currentUser, 0);
        }
        return 0;
    }

    /**
     * One topic per course and level.
     */
    public static void setLastOpenedTopic(Context context, int courseCode, int level, int topic) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("lastOpenedTopic_" + courseCode + "_" + level , topic);
                editor.apply();
            }
        }
    }

    /**
     * -1 when no topic has been opened for that course and level.
     */
    public static int getLastOpenedTopic(Context context, int courseCode, int level) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("lastOpenedTopic_" + courseCode + "_" + level , -1);
        }
        return -1;
    }

    /**
     * A null value is ignored. Otherwise it copies the stored set into a new HashSet before
     * adding, for the same reason as addAllUserPurchase.
     */
    public static void addPurchaseOrder(Context context, String value) {
        if (value == null)
            return;
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            Set<String> set = preferences.getStringSet("all_user_purchases_order", null);
            Set<String> updatedSet = new HashSet<>();
            if (set != null)
                updatedSet.addAll(set);
            updatedSet.add(value);
            if (editor != null) {
                editor.putStringSet("all_user_purchases_order", updatedSet);
                editor.apply();
            }
        }
    }

    /**
     * Per user; a null tag removes the key.
     */
    public static void setAdOfferDashboard(Context context, String userTag) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("ad_offer_dashboard_" + currentUser, userTag);
                editor.apply();
            }
        }
    }

    /**
     * Null when unset or without a context.
     */
    public static String getAdOfferDashboard(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getString("ad_offer_dashboard_" + currentUser, null);
        }
        return null;
    }

    // Cycles the session counter through 1..3.
    public static void setAdOfferDashboardSession(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            int value = AppPreferences.getAdOfferDashboardSession(context);
            // Unset reads 0 and becomes 1; 1 becomes 2, 2 becomes 3, and 3 or any larger value
            // goes back to 1.
            if (value >= 3) {
                value = 0;
            }
            if (editor != null) {
                editor.putInt("ad_offer_dashboard_" + currentUser + "_session", value + 1);
                editor.apply();
            }
        }
    }

    /**
     * 0 only before the first session is recorded or without a context.
     */
    public static int getAdOfferDashboardSession(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getInt("ad_offer_dashboard_" + currentUser + "_session", 0);
        }
        return 0;
    }

    /**
     * Stamps the current time from AppUtils.getCurrentTime.
     */
    public static void setSurveyLastShowTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("survey_last_show_time" , AppUtils.getCurrentTime());
                editor.apply();
            }
        }
    }

    /**
     * 0 until a survey has been shown.
     */
    public static long getSurveyLastShowTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getLong("survey_last_show_time" , 0);
        }
        return 0;
    }

    /**
     * Needs a non-null context, since the preferences are used without a check. Writes with
     * commit(), which blocks until the data is on disk, unlike the apply() used elsewhere.
     */
    public static void addSearchSuggestion(Context context, int course, String query) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        //set suggest list
        int maxSize = 10;
        JSONArray sjarray = new JSONArray();
        List<String> srslist = getSearchSuggestions(context, course);
        // The newest query goes first. A query already in the list is not removed, so repeating
        // one stores it twice.
        srslist.add(0, query);
        // Trims to the first ten once the list reaches ten. Example: nine stored plus one new
        // gives ten kept; ten stored plus one new drops the oldest.
        if (srslist.size() > maxSize - 1) {
            srslist = new ArrayList<>(srslist.subList(0, maxSize));
        }
        for (int ic = 0; ic < srslist.size(); ic++) {
            sjarray.put(srslist.get(ic));
        }
        editor.putString("pref_search_suggestion_" + course, sjarray.toString());
        editor.commit();
    }

    /**
     * Returns an empty list when nothing is stored. Text that is not a JSON array throws in the
     * constructor, which is caught and printed, and the list stays empty.
     */
    public static ArrayList getSearchSuggestions(Context context, int course) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String srsjstring = preferences.getString("pref_search_suggestion_" + course, null);
        ArrayList srslist = new ArrayList();
        if (srsjstring != null) {
            try {
                JSONArray slvals = new JSONArray(srsjstring);
                for (int ic = 0; ic < slvals.length(); ic++) {
                    srslist.add(slvals.optString(ic));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return srslist;
    }

    /**
     * One screen value for the install.
     */
    public static void setLastOnboardingScreenOpened(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_last_onboarding_screen_opened" , value);
                editor.apply();
            }
        }
    }

    /**
     * -1 when unset or without a context.
     */
    public static int getLastOnboardingScreenOpened(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_last_onboarding_screen_opened" , -1);
        }
        return -1;
    }

    /**
     * Per current user and the int passed; only true is written.
     */
    public static void setAlphabetMigrated(Context context, int user) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String currentUser = AppPreferences.getCurrentUserDb(context);
            if (editor != null) {
                editor.putBoolean("alphabet_migrated_" + currentUser + "_" + user, true);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isAlphabetMigrated(Context context, int user) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getBoolean("alphabet_migrated_" + currentUser + "_" + user , false);
        }
        return false;
    }

    /**
     * Same rule as isGoalPending but on the streak key: true unless today's start is stored for
     * the stored course, and true when the key is unset.
     */
    public static boolean isStreakPending(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        long lastGoalTime = 0;
        if (preferences != null) {
            lastGoalTime = preferences.getLong("last_streak_time_" + AppUtils.getOrCreateStoredValue(context), 0);
        }
        long todayStart = AppUtils.getStartOfToday();
        if (todayStart == lastGoalTime) {
            return false;
        }
        return true;
    }

    /**
     * A null code removes the key, leaving the getter's "".
     */
    public static void setCountryCode(Context context, String code) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("pref_country_code", code);
                editor.apply();
            }
        }
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getCountryCode(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("pref_country_code", "");
        }
        return "";
    }

    /**
     * Per user database.
     */
    public static void setRevertTrialStartDay(Context context, long day) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong("revert_trial_start_day_" + currentUser, day);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static long getRevertTrialStartDay(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        if (preferences != null) {
            return preferences.getLong("revert_trial_start_day_" + currentUser, 0);
        }
        return 0;
    }

    /**
     * The state key adds _state to the per-user start-day key, so the two values sit side by side.
     */
    public static void setRevertTrialState(Context context, boolean state) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            String currentUser = AppPreferences.getCurrentUserDb(context);
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("revert_trial_start_day_" + currentUser + "_state", state);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isRevertTrialState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        String currentUser = AppPreferences.getCurrentUserDb(context);
        return preferences != null && preferences.getBoolean("revert_trial_start_day_" + currentUser + "_state", true);
    }

    /**
     * Only true is written here.
     */
    public static void setIntegrityCheckCompleted(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("integrity_check_completed", true);
                editor.apply();
            }
        }
    }

    /**
     * False until setIntegrityCheckCompleted has run.
     */
    public static boolean isIntegrityCheckCompleted(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences != null && preferences.getBoolean("integrity_check_completed", false);
    }

    /**
     * Stores the result string as given.
     */
    public static void setIntegrityCheckResult(Context context, String result) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("integrity_check_result", result);
                editor.apply();
            }
        }
    }

    /**
     * Empty string when unset or without a context.
     */
    public static String getIntegrityCheckResult(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getString("integrity_check_result", "");
        }
        return "";
    }

    /**
     * User and index are joined with no separator. Example: user "u" and index 2 give
     * pref_profile_images_uploaded_u2.
     */
    public static void setProfileImagesUploaded(Context context, String user, int index, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_profile_images_uploaded_" + user + index, value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isProfileImagesUploaded(Context context, String user, int index) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences != null && preferences.getBoolean("pref_profile_images_uploaded_" + user + index, false);
    }

    /**
     * Clears indexes 1, 2 and 3 only.
     */
    public static void resetProfileImagesUploaded(Context context, String user) {
        setProfileImagesUploaded(context, user, 1, false);
        setProfileImagesUploaded(context, user, 2, false);
        setProfileImagesUploaded(context, user, 3, false);
    }

    /**
     * Sets the session flag to true; setLevelWarningSessionOff writes false to the same key.
     */
    public static void setLevelWarningSessionOn(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_level_warning_session", true);
                editor.apply();
            }
        }
    }

    /**
     * Writes false to the session flag.
     */
    public static void setLevelWarningSessionOff(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_level_warning_session", false);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isLevelWarningSession(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_level_warning_session", true);
        }
        return false;
    }

    /**
     * Stores the flag that isLevelWarningShow reads.
     */
    public static void setLevelWarningShow(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_level_warning_show", value);
                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with a null context.
     */
    public static boolean isLevelWarningShow(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_level_warning_show", true);
        }
        return false;
    }

    /**
     * Stores the week start string as given.
     */
    public static void setStartOfWeek(Context context, String value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("start_of_week", value);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the last tab number.
     */
    public static void setStoreLastTab(Context context, int tab) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("store_last_tab", tab);
                editor.apply();
            }
        }
    }

    /**
     * Removes the time setPurchasesLastTryTime stored, so getPurchasesLastTryTime reads its default.
     */
    public static void clearPurchasesLastTryTime(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("purchases_last_try_time");
            editor.apply();
        }
    }

    /**
     * Per user database.
     */
    public static void setLastThreshold(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_last_threshold_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getLastThreshold(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_last_threshold_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getStoredSetting(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_stored_setting_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * One variant for the install.
     */
    public static void setOfferVariant(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_offer_variant", value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getOfferVariant(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_offer_variant", 0);
        }
        return 0;
    }

    /**
     * Per user database.
     */
    public static void setCancelPromptState(Context context, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("pref_cancel_prompt_state_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getCancelPromptState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_cancel_prompt_state_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getAccessLevel(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_access_level_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getUsageCount(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_usage_count_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * One value for the install, 0 when unset.
     */
    public static int getOfferImageMode(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_offer_image_mode", 0);
        }
        return 0;
    }

    /**
     * 0 when unset or without a context.
     */
    public static int getReviewPromptState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_review_prompt_state", 0);
        }
        return 0;
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getStepSevenState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_step_seven_state_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getStepEightState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_step_eight_state_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getStepNineState(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_step_nine_state_" + AppPreferences.getCurrentUserDb(context), 0);
        }
        return 0;
    }

    /**
     * Per user, false when unset.
     */
    public static boolean isReferClicked(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_refer_clicked_" + AppPreferences.getCurrentUserDb(context), false);
        }
        return false;
    }

    /**
     * Gives the same answer as isFavoritesSync for the current user and course.
     */
    public static boolean isFavouritesEnabled(Context context) {
        return isFavoritesSync(context);
    }

    /**
     * Stores the flag that isSwitchEnabled reads.
     */
    public static void setSwitchEnabled(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_appearance_switch", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isSwitchEnabled(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("pref_appearance_switch", false);
        }
        return false;
    }

    /**
     * Stores the flag that isHandsFreeOptionEnabled reads.
     */
    public static void setHandsFreeOptionEnabled(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("hands_free_option", value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isHandsFreeOptionEnabled(Context context) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean("hands_free_option", false);
        }
        return false;
    }

    /**
     * One flag for the install.
     */
    public static void setSignInState(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_sign_in_state", value);
                editor.apply();
            }
        }
    }

    /**
     * Per user database.
     */
    public static void setFreePlanState(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_free_plan_state_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * One flag for the install.
     */
    public static void setResourcesDownloaded(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_resources_downloaded", value);
                editor.apply();
            }
        }
    }

    /**
     * Per user database.
     */
    public static void setSubscriptionSyncPending(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_subscription_sync_pending_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * Kept in the user settings file, per user.
     */
    public static void setRemindersEnabled(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("setting_mode_reminders_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * Kept in the user settings file, per user.
     */
    public static void setSoundsEnabled(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("setting_mode_sounds_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * Kept in the user settings file, per user.
     */
    public static void setHintsEnabled(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("setting_mode_hints_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * Kept in the user settings file, per user.
     */
    public static void setSettingsApplied(Context context, boolean value) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("setting_mode_applied_" + AppPreferences.getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * Flags 2 to 11 of the mode settings that AppUtils.applyModeFlags writes, one key per user and
     * flag.
     */
    public static void setSettingEnabled(Context context, int setting, boolean value) {
        SharedPreferences preferences = AppPreferences.getUserSettingsPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("setting_mode_" + AppPreferences.getCurrentUserDb(context) + "_" + setting, value);
                editor.apply();
            }
        }
    }

    /**
     * Lifetime mode turns the per-user "so" sound setting off; the default mode sets it back to
     * its default 1 (see getSettingValue).
     */
    public static void applyLifetimeSettings(Context context) {
        // The default branch of setSetting ignores the language slot, so this writes
        // setting_<user>_so, the key getLanguageSettingsForCourse reads as so.
        setSettingDefaultIndex(context, 0, "so", 0);
    }

    public static void applyDefaultSettings(Context context) {
        // Writes 1 to the same setting_<user>_so key.
        setSettingDefaultIndex(context, 0, "so", 1);
    }

    /**
     * The hands-free counters (2: sounds per item, 3: board side) hold counts that start at 1.
     */
    public static void setHandsFreeSetting(Context context, int setting, int value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("hands_free_setting_" + setting, value);
                editor.apply();
            }
        }
    }

    /**
     * 1 when unset or without a context.
     */
    public static int getHandsFreeSetting(Context context, int setting) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("hands_free_setting_" + setting, 1);
        }
        return 1;
    }

    /**
     * Per user, per language and per prompt id; InAppNotifications records prompts 3 and 4.
     */
    public static void setPromptShown(Context context, int language, int id, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_prompt_shown_" + AppPreferences.getCurrentUserDb(context) + "_" + language + "_" + id, value);
                editor.apply();
            }
        }
    }

    /**
     * False when unset or without a context.
     */
    public static boolean isPromptShown(Context context, int language, int id) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        return preferences != null && preferences.getBoolean("pref_prompt_shown_" + AppPreferences.getCurrentUserDb(context) + "_" + language + "_" + id, false);
    }

    /**
     * Per user, language and app id.
     */
    public static void setSyncState(Context context, int language, int appId, boolean value) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("pref_sync_state_" + AppPreferences.getCurrentUserDb(context) + "_" + language + "_" + appId, value);
                editor.apply();
            }
        }
    }

    /**
     * Counts of words and phrases met in the current session ("words" or "phrases").
     */
    public static int getSessionItemCount(Context context, String type) {
        SharedPreferences preferences = AppPreferences.getLanguagesPreferences(context);
        if (preferences != null) {
            return preferences.getInt("pref_session_item_count_" + type, 0);
        }
        return 0;
    }

    /**
     * True when the time is before now (AppUtils.getCurrentTime).
     */
    public static boolean isPastDate(Context context, long time) {
        // The context is not used; only the given time and the current time are compared.
        return time < AppUtils.getCurrentTime();
    }

    /**
     * The purchase set (all_user_purchases) holds the product ids bought by this user; a course
     * plan counts for the course in use, which hasPremiumAccess passes.
     */
    public static boolean hasCourseSubscription(Context context, int course) {
        Set purchases = getAllUserPurchases(context);
        // A null purchase set or a course of zero or below returns false before any lookup.
        if (purchases == null || course <= 0) {
            return false;
        }
        // True when any id from AppUtils.getOneSubscriptionIds is in the set; failing that, one
        // fixed product id is checked last.
        for (Object productId : AppUtils.getOneSubscriptionIds()) {
            if (purchases.contains(productId)) {
                return true;
            }
        }
        return purchases.contains("com.fel.one.subscription");
    }

    public static boolean hasCourseLifetime(Context context, int course) {
        Set purchases = getAllUserPurchases(context);
        // A null set or a course of zero or below returns false at once.
        if (purchases == null || course <= 0) {
            return false;
        }
        // True as soon as one id from AppUtils.getOneLifetimeIds is in the purchase set.
        for (Object productId : AppUtils.getOneLifetimeIds()) {
            if (purchases.contains(productId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFullSubscription(Context context) {
        Set purchases = getAllUserPurchases(context);
        if (purchases == null) {
            return false;
        }
        // A single fixed product id decides the answer; false when no purchases are stored.
        return purchases.contains("com.fel.all.subscription");
    }

    public static boolean hasFullLifetime(Context context) {
        Set purchases = getAllUserPurchases(context);
        if (purchases == null) {
            return false;
        }
        // True as soon as one id from AppUtils.getPremiumLifetimeIds is found in the purchase set.
        for (Object productId : AppUtils.getPremiumLifetimeIds()) {
            if (purchases.contains(productId)) {
                return true;
            }
        }
        return false;
    }
}
