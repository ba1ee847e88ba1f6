/*
 * Supplies shared lookups that map an integer entry type to reward values and to strings from
 * Android resources. Subclass constructors set the static day and week offsets and the resolver
 * and prefix fields; TaskHelper's constructor sets all four. A type with no matching branch falls
 * back to an array of four zeros or an empty string.
 */
package app.task;

import android.content.Context;

import app.media.RemoteConfigReader;
import app.res2.R;
import models.UserSettings;

import com.norvotix.utils.AppUtils;

//contains methods and variables shared by task helpers
public abstract class BaseTaskHelper {

    /**
     * Static, so all helper instances share whatever value the most recent constructor wrote.
     */
    public static int weekOffset;
    public static int dayOffset;

    public UserSettings resolver;
    public String prefix;


    /**
     * Types 2, 3 and 4 or 5 read RemoteConfigReader with selectors 1, 2 and 3, and type 6 takes
     * AppUtils level limits. Every other type, including 7, keeps the default zeros.
     */
    public int[] getRewardIcons(Context context, int entryType) {
        int[] result = {0, 0, 0, 0};

        if (entryType == 2) {
            // The array returned by RemoteConfigReader replaces the default outright, so its
            // length is whatever that call returns.
            result = new RemoteConfigReader().getYouTodayEarn(context, 1);
        } else if (entryType == 3) {
            result = new RemoteConfigReader().getYouTodayEarn(context, 2);
        } else if (entryType == 4 || entryType == 5) {
            result = new RemoteConfigReader().getYouTodayEarn(context, 3);
        } else if (entryType == 6) {
            //challenge
            result = AppUtils.getLevelLimits(true, 1);
        } else if (entryType == 7) {
            //no rewards
        }

        return result;
    }


    /**
     * The checks are separate ifs, but each tests a distinct type, so at most one matches. Types
     * other than 4, 5, 6 and 8 give an empty string.
     */
    public String getSubtitle(Context context, int entryType) {
        String result = "";

        if (entryType == 4) {
            result = context.getResources().getString(R.string.exercise_shuffle_name_17);
        }

        if (entryType == 6) {
            result = context.getResources().getString(R.string.exercise_phonetic_name_14);
        }

        if (entryType == 5) {
            result = context.getResources().getString(R.string.exercise_type_speak_16);
        }

        if (entryType == 8) {
            result = context.getResources().getString(R.string.daily_new_language_8);
        }

        return result;
    }

    //for igr mode
    public String getLabel(Context context, int type) {
        // Codes 1 to 9 each map to one resource string; any other code, including 0, falls through
        // to an empty string.
        switch (type) {
            case 1: {
                return context.getResources().getString(R.string.last_time_fail_5);
            }
            case 2: {
                return context.getResources().getString(R.string.question_5);
            }
            case 3: {
                return context.getResources().getString(R.string.days_ago_5);
            }
            case 4: {
                return context.getResources().getString(R.string.levels_completed_5);
            }
            case 5: {
                return context.getResources().getString(R.string.level_missed_5);
            }
            case 6: {
                return context.getResources().getString(R.string.igr_slow_5);
            }
            case 7: {
                return context.getResources().getString(R.string.igr_new_5);
            }
            case 8: {
                return context.getResources().getString(R.string.igr_skipped_5);
            }
            case 9: {
                return context.getResources().getString(R.string.lazy_5);
            }
        }

        return "";
    }
}
