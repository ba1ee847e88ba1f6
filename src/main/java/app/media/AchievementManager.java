/*
 * Tracks four kinds of achievements for a course, types 1 to 4 (words, sentences, streak and
 * time). Level definitions come from the achievements.json asset, and progress is read from
 * LearningProgressTask and StudyTracker. A value per type, user and course is kept in the
 * language_achievements SharedPreferences file and compared with level numbers. The find* methods
 * map progress to the highest reached level, and findCurrentAchievement uses the stored values to
 * pick a level whose reward is still due, adding in the rewards of skipped levels. Badge images
 * arrive as a password-protected zip that a background thread extracts, rescales for screen
 * density and moves into filesDir/Achievements, after which resources_state becomes 2. Stored
 * values are reconciled in both directions with one Firestore document per user and course.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.billing.LearningProgressTask;
import app.billing.StudyTracker;
import app.res2.StringIds;

import net.lingala.zip4j.ZipFile;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import net.lingala.zip4j.exception.ZipException;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.DocumentSnapshot;

import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Besides the extractionFailed flag the instance keeps no state; each call rereads the asset, the
 * preferences or Firestore. That lets AchievementLevel create a throwaway manager just to load an
 * image.
 */
public class AchievementManager
{
    /**
     * One level of one achievement type, built from an entry of achievements.json or as the
     * all-zero fallback that the find* methods return when no level is reached.
     */
    public static class AchievementLevel implements Serializable
    {
        public final int type;                    // 1 words, 2 sentences, 3 streak, 4 time
        public final int level;                   // Level number
        public final String name;                 // Achievement name from JSON
        public final String displayText;          // Text to display
        public final String subText;              // Secondary text to display
        public final int threshold;               // Value needed to reach the achievement
        public boolean unlocked;
        /**
         * Reward amounts per slot. findCurrentAchievement reads and adds indexes 0 to 3, so the
         * JSON reward arrays need at least four entries. The array is changed in place when
         * skipped rewards are summed.
         */
        public int[] rewards;

        /**
         * Fallback with type 0, level 0 and four zero rewards; callers recognise "nothing reached"
         * by the level of 0.
         */
        public AchievementLevel()
        {
            this.type = 0;
            this.level = 0;
            this.name = "";
            this.displayText = "";
            this.subText = "";
            this.threshold = 0;
            this.rewards = new int[4];
        }

        /**
         * The rewards array is stored as given, so whoever passes it shares it with this object.
         */
        public AchievementLevel(int type, int level, String name, String displayText, String subText, int threshold, int[] rewards)
        {
            this.type = type;
            this.level = level;
            this.name = name;
            this.displayText = displayText;
            this.subText = subText;
            this.threshold = threshold;
            this.rewards = rewards;
        }

        /**
         * Returns null when the file is absent or cannot be decoded, as loadAchievementImage does.
         */
        public Bitmap loadFinishedImage(Context context)
        {
            AchievementManager manager = new AchievementManager();
            return manager.loadAchievementImage(context, getFinishedImageFileName());
        }

        public String getFinishedImageFileName()
        {
            // Types 1, 2 and 3 map to wo, se and st, and any other type, including 0 from the
            // fallback, maps to ti. For type 1 and level 3 the result is wo_f_3, which is then
            // matched against wo_f_3.png.
            return (type == 1 ? "wo" : (type == 2 ? "se" : (type == 3 ? "st" : "ti"))) + "_f_" + level;
        }

        public Bitmap loadImage(Context context)
        {
            AchievementManager manager = new AchievementManager();
            return manager.loadAchievementImage(context, getImageFileName());
        }

        /**
         * Same prefix rule without the _f_ infix: type 2 and level 1 give se_1, the file that the
         * extraction checks use as their marker.
         */
        public String getImageFileName()
        {
            return (type == 1 ? "wo" : (type == 2 ? "se" : (type == 3 ? "st" : "ti"))) + "_" + level;
        }

    }

    /**
     * Path segments and field names of the Firestore document used by both sync methods:
     * app/c_v1/u/{user id}/ac/{courseId}, with one numeric field per achievement type.
     */
    public final String rootCollection = "app";
    public final String progressCollection = "c_v1";
    public final String userCollection = "u";
    public final String achievementCollection = "ac";
    public final String wordsField = "wo";
    public final String sentencesField = "se";
    public final String streakField = "st";
    public final String timeField = "ti";

    public void release()
    {

    }

    /**
     * Shown code uses 0 (nothing usable), 1 (treated by ensureAchievementsUnzipped as an archive
     * waiting for extraction) and 2 (extraction finished). The write goes through apply, so it is
     * asynchronous, and a null context is ignored.
     */
    public static void setResourcesState(Context context, int state)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("resources_state", state);
            editor.apply();
        }
    }

    /**
     * Returns 0 both when the key was never written and when the context is null.
     */
    public static int getResourcesState(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
            return prefs.getInt("resources_state", 0);

        return 0;
    }

    /**
     * Count that extractArchive uses to allow one automatic re-download after a failed extraction;
     * 0 when unset or when the context is null.
     */
    public static int getErrorCount(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
            return prefs.getInt("resources_error_count", 0);

        return 0;
    }

    /**
     * Adds one to the stored count, starting from 0 when the key is unset.
     */
    public static void incrementErrorCount(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("resources_error_count", prefs.getInt("resources_error_count", 0) + 1);
            editor.apply();
        }
    }

    public static void resetErrorCount(Context context)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("resources_error_count", 0);
            editor.apply();
        }
    }

    /**
     * One private preferences file holds the resource state, the error count, the achievement
     * values and the reward marks. The result is null only for a null context, and every caller in
     * this class checks for that before use.
     */
    public static SharedPreferences getPreferences(Context context)
    {
        if (context != null)
            return context.getSharedPreferences("language_achievements", Context.MODE_PRIVATE);

        return null;
    }

    /**
     * Keys of the words section are parsed as level numbers; a non-numeric key throws
     * NumberFormatException, which is not caught here. Each entry's value becomes the threshold,
     * and both display strings are format resources filled with that value as a string.
     */
    public ArrayList<AchievementLevel> loadWordAchievements(Context context)
    {
        // 1. Read JSON from assets
        // 2. Parse the "words" object
        // 3. Convert each word achievement to AchievementLevel class
        // Return list of AchievementLevel classes

        ArrayList<AchievementLevel> achievements = new ArrayList<>();

        // On a JSONException the entries built so far are returned without the sort. A missing
        // section or an unreadable asset gives an empty list.
        try
        {
            // Opens and parses the whole asset again on every call.
            JSONObject jsonObject = readJsonSection(context, "words");

            if (jsonObject != null)
            {
                Iterator<String> keys = jsonObject.keys();

                // Both format strings are fetched once, outside the loop, because the same pattern
                // serves every words level.
                String pattern = context.getResources().getString(StringIds.wordsAchievementText);
                String subText = context.getResources().getString(StringIds.wordsAchievementSubText);

                while (keys.hasNext())
                {
                    String key = keys.next();
                    int level = Integer.parseInt(key);
                    JSONObject levelObject = jsonObject.getJSONObject(key);

                    int value = levelObject.getInt("value");
                    String name = levelObject.getString("name");
                    int[] rewards = toIntArray(levelObject.getJSONArray("reward"));

                    // With value 50 the threshold is 50, and both texts are their patterns
                    // formatted with "50".
                    achievements.add(new AchievementLevel(1, level, name, String.format(pattern, String.valueOf(value)), String.format(subText, String.valueOf(value)), value, rewards));
                }

                // JSONObject does not guarantee key order, so entries are sorted by level. The
                // find* methods and the reward summing rely on this ascending order by index.
                achievements.sort(new Comparator<AchievementLevel>()
                {
                    @Override
                    public int compare(AchievementLevel a1, AchievementLevel a2)
                    {
                        return Integer.compare(a1.level, a2.level);
                    }
                });
            }

        } catch (JSONException e)
        {
            // Do nothing
        }

        return achievements;
    }

    /**
     * Mirrors loadWordAchievements for the sentences section, using type 2 and the sentences
     * format resources.
     */
    public ArrayList<AchievementLevel> loadSentenceAchievements(Context context)
    {
        // 1. Read JSON from assets
        // 2. Parse the "sentences" object
        // 3. Convert each sentence achievement to AchievementLevel class
        // Return list of AchievementLevel classes

        ArrayList<AchievementLevel> achievements = new ArrayList<>();

        try
        {
            JSONObject jsonObject = readJsonSection(context, "sentences");

            if (jsonObject != null)
            {
                Iterator<String> keys = jsonObject.keys();

                String pattern = context.getResources().getString(StringIds.sentencesAchievementText);
                String subText = context.getResources().getString(StringIds.sentencesAchievementSubText);

                while (keys.hasNext())
                {
                    String key = keys.next();
                    int level = Integer.parseInt(key);
                    JSONObject levelObject = jsonObject.getJSONObject(key);

                    int value = levelObject.getInt("value");
                    String name = levelObject.getString("name");
                    int[] rewards = toIntArray(levelObject.getJSONArray("reward"));

                    achievements.add(new AchievementLevel(2, level, name, String.format(pattern, String.valueOf(value)), String.format(subText, String.valueOf(value)), value, rewards));
                }

                // Sorting by level keeps index order equal to level order for the finders and the
                // reward loops.
                achievements.sort(new Comparator<AchievementLevel>()
                {
                    @Override
                    public int compare(AchievementLevel a1, AchievementLevel a2)
                    {
                        return Integer.compare(a1.level, a2.level);
                    }
                });
            }

        } catch (JSONException e)
        {
            // Do nothing
        }

        return achievements;
    }

    /**
     * Mirrors loadWordAchievements for the streak section, using type 3 and the streak format
     * resources.
     */
    public ArrayList<AchievementLevel> loadStreakAchievements(Context context)
    {
        ArrayList<AchievementLevel> achievements = new ArrayList<>();

        try
        {
            JSONObject jsonObject = readJsonSection(context, "streak");

            if (jsonObject != null)
            {
                Iterator<String> keys = jsonObject.keys();

                String pattern = context.getResources().getString(StringIds.streakAchievementText);
                String subText = context.getResources().getString(StringIds.streakAchievementSubText);

                while (keys.hasNext())
                {
                    String key = keys.next();
                    int level = Integer.parseInt(key);
                    JSONObject levelObject = jsonObject.getJSONObject(key);

                    int value = levelObject.getInt("value");
                    String name = levelObject.getString("name");
                    int[] rewards = toIntArray(levelObject.getJSONArray("reward"));

                    achievements.add(new AchievementLevel(3, level, name, String.format(pattern, String.valueOf(value)), String.format(subText, String.valueOf(value)), value, rewards));
                }

                // Sorting by level keeps index order equal to level order for the finders and the
                // reward loops.
                achievements.sort(new Comparator<AchievementLevel>()
                {
                    @Override
                    public int compare(AchievementLevel a1, AchievementLevel a2)
                    {
                        return Integer.compare(a1.level, a2.level);
                    }
                });
            }

        } catch (JSONException e)
        {
            // Do nothing
        }

        return achievements;
    }

    /**
     * Time entries differ from the other sections: the format resource is chosen per entry, and
     * getString with a format argument fills it instead of String.format.
     */
    public ArrayList<AchievementLevel> loadTimeAchievements(Context context)
    {
        ArrayList<AchievementLevel> achievements = new ArrayList<>();

        try
        {
            JSONObject jsonObject = readJsonSection(context, "time");

            if (jsonObject != null)
            {
                Iterator<String> keys = jsonObject.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    int level = Integer.parseInt(key);
                    JSONObject levelObject = jsonObject.getJSONObject(key);

                    int value = levelObject.getInt("value");
                    String name = levelObject.getString("name");

                    // Levels up to 6 use the Minutes resources. Higher levels use the OneHour
                    // resources when value is 1 and the Hours resources otherwise; for example,
                    // level 7 with value 1 selects timeAchievementOneHourText.
                    String pattern = context.getResources().getString(level <= 6 ? StringIds.timeAchievementMinutesText : (value == 1 ? StringIds.timeAchievementOneHourText : StringIds.timeAchievementHoursText), String.valueOf(value));
                    String subText = context.getResources().getString(level <= 6 ? StringIds.timeAchievementMinutesSubText : (value == 1 ? StringIds.timeAchievementOneHourSubText : StringIds.timeAchievementHoursSubText), String.valueOf(value));

                    int[] rewards = toIntArray(levelObject.getJSONArray("reward"));

                    achievements.add(new AchievementLevel(4, level, name, pattern, subText, value, rewards));
                }

                // Sorted by level like the other sections, which findTimeAchievement's index-based
                // unit split relies on.
                achievements.sort(new Comparator<AchievementLevel>()
                {
                    @Override
                    public int compare(AchievementLevel a1, AchievementLevel a2)
                    {
                        return Integer.compare(a1.level, a2.level);
                    }
                });
            }

        } catch (JSONException e)
        {
            // Do nothing
        }

        return achievements;
    }

    /**
     * Returns only the named top-level object of achievements.json, or null, so each loader call
     * repeats the asset read and the full parse.
     */
    public static JSONObject readJsonSection(Context context, String section)
    {
        String json;
        try
        {
            InputStream is = context.getAssets().open("achievements.json");
            // The stream's available() count is used as the whole file size, and a single read
            // fills the buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex)
        {
            // Do nothing
            return null;
        }
        // Returns null when the text is not valid JSON or the section key is missing; the loaders
        // then return an empty list.
        try
        {
            JSONObject root = new JSONObject(json);
            return root.getJSONObject(section);
        } catch (JSONException e)
        {
            // Do nothing
        }
        return null;
    }

    /**
     * Returns the entry whose threshold range contains the progress. With thresholds [10, 50,
     * 100], progress 60 gives the second entry, 150 gives the last, and 5 gives the level-0
     * fallback. A preloaded list saves a reread of the asset, and null loads one. The list must be
     * non-empty, since the check after the loop indexes size - 1.
     */
    public AchievementLevel findWordAchievement(Context context, int courseId, ArrayList<AchievementLevel> wordAchievements)
    {
        // Progress is element 1 of the array returned by getDailyStats(2).
        int progress = new LearningProgressTask(context, courseId).getDailyStats(2)[1];

        if (wordAchievements == null)
            wordAchievements = loadWordAchievements(context);

        for (int i = 0; i < wordAchievements.size(); i++)
        {
            int threshold = wordAchievements.get(i).threshold;

            // At the last index the upper bound is that same entry, so the test cannot pass there;
            // reaching or passing the top threshold is handled after the loop.
            if (progress >= wordAchievements.get(i).threshold && progress < wordAchievements.get(Math.min(wordAchievements.size() - 1, i + 1)).threshold)
            {
                return wordAchievements.get(i);
            }
        }

        // Covers progress at or above the highest threshold, which the loop never returns.
        if (progress >= wordAchievements.get(wordAchievements.size() - 1).threshold)
            return wordAchievements.get(wordAchievements.size() - 1);

        return new AchievementLevel(); // To avoid NULL
    }

    /**
     * Same search as findWordAchievement, with progress taken from element 1 of getDailyStats(3).
     */
    public AchievementLevel findSentenceAchievement(Context context, int courseId, ArrayList<AchievementLevel> sentenceAchievements)
    {
        int progress = new LearningProgressTask(context, courseId).getDailyStats(3)[1];

        if (sentenceAchievements == null)
            sentenceAchievements = loadSentenceAchievements(context);

        for (int i = 0; i < sentenceAchievements.size(); i++)
        {
            // At the last index the upper bound is that same entry, so the top level is returned
            // only by the check below.
            if (progress >= sentenceAchievements.get(i).threshold && progress < sentenceAchievements.get(Math.min(sentenceAchievements.size() - 1, i + 1)).threshold)
            {
                return sentenceAchievements.get(i);
            }
        }

        if (progress >= sentenceAchievements.get(sentenceAchievements.size() - 1).threshold)
            return sentenceAchievements.get(sentenceAchievements.size() - 1);

        return new AchievementLevel(); // To avoid NULL
    }

    /**
     * Same search as findWordAchievement, with progress taken from element 1 of
     * StudyTracker.getStreak.
     */
    public AchievementLevel findStreakAchievement(Context context, int courseId, ArrayList<AchievementLevel> streakAchievements)
    {
        int progress = new StudyTracker().getStreak(context, courseId)[1];

        if (streakAchievements == null)
            streakAchievements = loadStreakAchievements(context);

        for (int i = 0; i < streakAchievements.size(); i++)
        {
            // At the last index the upper bound is that same entry, so the top level is returned
            // only by the check below.
            if (progress >= streakAchievements.get(i).threshold && progress < streakAchievements.get(Math.min(streakAchievements.size() - 1, i + 1)).threshold)
            {
                return streakAchievements.get(i);
            }
        }

        if (progress >= streakAchievements.get(streakAchievements.size() - 1).threshold)
            return streakAchievements.get(streakAchievements.size() - 1);

        return new AchievementLevel(); // To avoid NULL
    }

    /**
     * Same search as the other finders, but thresholds are compared in two units: entries at
     * indexes 0 to 5 use progress, and later entries use progress / 60.
     */
    public AchievementLevel findTimeAchievement(Context context, int courseId, ArrayList<AchievementLevel> timeAchievements)
    {
        // Integer division by 60 of the value from getTotalDays, so 150 becomes 2.
        int progress = new StudyTracker().getTotalDays(context, courseId) / 60; // get total minutes

        if (timeAchievements == null)
            timeAchievements = loadTimeAchievements(context);

        for (int i = 0; i < timeAchievements.size(); i++)
        {
            // At index 5 the upper bound uses value / 60, because the next entry is in the larger
            // unit. With progress 90, index 5 tests 90 against its own threshold but 90 / 60 = 1
            // against the threshold at index 6.
            int value = i <= 5 ? progress : progress / 60;
            int level = timeAchievements.get(i).threshold;

            // get time value
            if (value >= timeAchievements.get(i).threshold && (i != 5 ? value : value / 60) < timeAchievements.get(Math.min(timeAchievements.size() - 1, i + 1)).threshold)
            {
                return timeAchievements.get(i);
            }
        }

        // The top check always uses progress / 60, the unit of the later entries.
        if ((progress / 60) >= timeAchievements.get(timeAchievements.size() - 1).threshold)
            return timeAchievements.get(timeAchievements.size() - 1);

        return new AchievementLevel(); // To avoid NULL
    }

    /**
     * These four wrappers pass null, so each call reads and parses the asset again.
     */
    public AchievementLevel getWordAchievement(Context context, int courseId)
    {
        return findWordAchievement(context, courseId, null);
    }

    public AchievementLevel getSentenceAchievement(Context context, int courseId)
    {
        return findSentenceAchievement(context, courseId, null);
    }

    public AchievementLevel getStreakAchievement(Context context, int courseId)
    {
        return findStreakAchievement(context, courseId, null);
    }

    public AchievementLevel getTimeAchievement(Context context, int courseId)
    {
        return findTimeAchievement(context, courseId, null);
    }

    /**
     * Picks one achievement whose current level is above the stored value for its type. Time is
     * checked first, then streak, then words only when achievementType is 2, and sentences only
     * when it is 3. Returns null when the activity state check fails or nothing is pending. The
     * returned object's rewards include those of the skipped levels.
     */
    public AchievementLevel findCurrentAchievement(Context context, int achievementType)
    {
        if (AppUtils.checkActivityState(context))
        {
            // The course id comes from AppUtils.getOrCreateStoredValue, not from a parameter.
            int courseId = AppUtils.getOrCreateStoredValue(context);

            int timeValueCurrent = getAchievementValue(context, courseId, 4);
            AchievementLevel timeAchievement = getTimeAchievement(context, courseId);

            // A stored value below the current level means that level's reward has not been handed
            // out yet.
            if (timeValueCurrent < timeAchievement.level)
            {
                // You need to adjust rewards

                int gap = timeAchievement.level - timeValueCurrent;

                // With a gap of 1 only the current level's own rewards apply; larger gaps add the
                // rewards of the levels in between.
                if (gap > 1)
                {
                    // get achievements with rewards

                    ArrayList<AchievementManager.AchievementLevel> achievements = loadTimeAchievements(context);

                    // Adds the rewards at list indexes from stored value - 1 up to level - 2. For
                    // stored 2 and level 5, indexes 1, 2 and 3 are added to the current entry's
                    // own rewards. The list loaded here is separate from the one behind
                    // timeAchievement, so only the returned object changes.
                    for (int i = Math.max(0, timeValueCurrent - 1); i < timeAchievement.level - 1; i++)
                    {
                        timeAchievement.rewards[0] += achievements.get(i).rewards[0];
                        timeAchievement.rewards[1] += achievements.get(i).rewards[1];
                        timeAchievement.rewards[2] += achievements.get(i).rewards[2];
                        timeAchievement.rewards[3] += achievements.get(i).rewards[3];
                    }
                }

                return timeAchievement;
            } else
            {
                // Streak is considered only when no time reward is pending.
                int streakValue = getAchievementValue(context, courseId, 3);
                AchievementLevel streakAchievement = getStreakAchievement(context, courseId);

                if (streakValue < streakAchievement.level)
                {
                    int gap = streakAchievement.level - streakValue;

                    if (gap > 1)
                    {
                        // get achievements with rewards

                        ArrayList<AchievementManager.AchievementLevel> achievements = loadStreakAchievements(context);

                        // Same index range as the time loop: stored 1 and level 4 add indexes 0, 1
                        // and 2.
                        for (int i = Math.max(0, streakValue - 1); i < streakAchievement.level - 1; i++)
                        {
                            streakAchievement.rewards[0] += achievements.get(i).rewards[0];
                            streakAchievement.rewards[1] += achievements.get(i).rewards[1];
                            streakAchievement.rewards[2] += achievements.get(i).rewards[2];
                            streakAchievement.rewards[3] += achievements.get(i).rewards[3];
                        }
                    }

                    return streakAchievement;
                } else if (achievementType == 2)
                {
                    // Reached only for achievementType 2, when neither time nor streak has
                    // anything pending.
                    int wordValue = getAchievementValue(context, courseId, 1);
                    AchievementLevel wordAchievement = getWordAchievement(context, courseId);

                    if (wordValue < wordAchievement.level)
                    {
                        int gap = wordAchievement.level - wordValue;

                        if (gap > 1)
                        {
                            // get achievements with rewards

                            ArrayList<AchievementManager.AchievementLevel> achievements = loadWordAchievements(context);

                            // Same summing as for time and streak, applied to the freshly loaded
                            // words list.
                            for (int i = Math.max(0, wordValue - 1); i < wordAchievement.level - 1; i++)
                            {
                                wordAchievement.rewards[0] += achievements.get(i).rewards[0];
                                wordAchievement.rewards[1] += achievements.get(i).rewards[1];
                                wordAchievement.rewards[2] += achievements.get(i).rewards[2];
                                wordAchievement.rewards[3] += achievements.get(i).rewards[3];
                            }
                        }

                        return wordAchievement;
                    }
                }

                // Reached for achievementType 3 after time and streak had nothing pending; for
                // type 2 this test fails and the method returns null.
                if (achievementType == 3)
                {
                    int sentenceValue = getAchievementValue(context, courseId, 2);
                    AchievementLevel sentenceAchievement = getSentenceAchievement(context, courseId);

                    if (sentenceValue < sentenceAchievement.level)
                    {
                        int gap = sentenceAchievement.level - sentenceValue;

                        if (gap > 1)
                        {
                            // get achievements with rewards

                            ArrayList<AchievementManager.AchievementLevel> achievements = loadSentenceAchievements(context);

                            // Same summing as for the other types, applied to the freshly loaded
                            // sentences list.
                            for (int i = Math.max(0, sentenceValue - 1); i < sentenceAchievement.level - 1; i++)
                            {
                                sentenceAchievement.rewards[0] += achievements.get(i).rewards[0];
                                sentenceAchievement.rewards[1] += achievements.get(i).rewards[1];
                                sentenceAchievement.rewards[2] += achievements.get(i).rewards[2];
                                sentenceAchievement.rewards[3] += achievements.get(i).rewards[3];
                            }
                        }

                        return sentenceAchievement;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Restarts extraction when needed. In state 2 it does so only if the se_1.png marker is
     * missing and the archive still exists; in state 1 it does so whenever the archive exists.
     * State 1 without an archive resets to 0, and state 0 does nothing.
     */
    public void ensureAchievementsUnzipped(Context context)
    {
        getResourcesState(context);

        // A missing marker with state 2 means a previous run set the state but the images are
        // gone, so the kept archive is extracted again.
        if (getResourcesState(context) == 2 && !new File(context.getFilesDir() + File.separator + "Achievements" + File.separator + "se_1.png").exists())
        {
            File zipFile = new File(context.getFilesDir() + File.separator + "Achievements" + File.separator + ACHIEVEMENT_ARCHIVE_NAME);

            if (zipFile.exists())
                unzipAchievementsAsync(context, new File(context.getFilesDir().getAbsolutePath() + File.separator + "Achievements" + File.separator + ACHIEVEMENT_ARCHIVE_NAME));
        } else if (getResourcesState(context) == 1)
        {
            File zipFile = new File(context.getFilesDir() + File.separator + "Achievements" + File.separator + ACHIEVEMENT_ARCHIVE_NAME);

            if (zipFile.exists())
                unzipAchievementsAsync(context, new File(context.getFilesDir().getAbsolutePath() + File.separator + "Achievements" + File.separator + ACHIEVEMENT_ARCHIVE_NAME));
            else
                setResourcesState(context, 0);
        }
    }

    /**
     * Ready means both state 2 and the se_1.png marker being present; either one alone returns
     * false.
     */
    public static boolean isAchievementsReady(Context ctx)
    {
        if (getResourcesState(ctx) == 2)
            return new File(ctx.getFilesDir() + File.separator + "Achievements" + File.separator + "se_1.png").exists();

        return false;
    }

    /**
     * Looks up fileName plus .png in filesDir/Achievements ignoring case and takes the first
     * match. Returns null for a null context, a missing directory or file, or a file BitmapFactory
     * cannot decode.
     */
    public Bitmap loadAchievementImage(Context context, String fileName)
    {
        if (context != null)
        {
            File dir = new File(context.getFilesDir() + File.separator + "Achievements");
            boolean exist = dir.exists();
            boolean isDirectory = dir.isDirectory();

            File imageFile = null;

            if (exist && isDirectory)
            {
                // The case-insensitive filter lets a stored file such as SE_1.PNG match the
                // lowercase names built by AchievementLevel.
                File[] files = dir.listFiles((d, name) -> name.equalsIgnoreCase(fileName + ".png"));

                if (files != null && files.length > 0)
                    imageFile = files[0];
            }

            if (imageFile != null && imageFile.exists())
            {
                // BitmapFactory to Decode Image
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                if (bitmap != null)
                    return bitmap;
                else
                    Log.e("lvjenvkruevrser", "Failed to decode image");
            } else
            {
                Log.e("lvjenvkruevrser", "Image file not found");
            }
        }

        return null;
    }

    /**
     * Archive name under filesDir/Achievements, and the password constant that extractArchive
     * applies to it.
     */
    private final static String ACHIEVEMENT_ARCHIVE_NAME = "Achievements.zip";
    private final static String ACHIEVEMENT_ARCHIVE_TEMP_PASS = "ACHIEVEMENTS_ZIP_PASSWORD";

    /**
     * Instance flag set by extractArchive and read right after it on the extraction thread, to
     * stop before any files are moved.
     */
    private boolean extractionFailed;

    /**
     * Returns at once; extraction, scaling and copying run on a new thread, and a null or missing
     * archive does nothing. On success every extracted file ends up in filesDir/Achievements, the
     * cache copies, the cache folder and the archive are removed, and the state becomes 2.
     */
    public final void unzipAchievementsAsync(Context context, File zipFile)
    {
        if (zipFile == null || !zipFile.exists())
            return;

        new Thread()
        {
            @Override
            public void run()
            {
                /*
                 * Extract into the cache folder first so the images can be scaled before they are moved to the files folder
                 */
                String unzipPath = context.getCacheDir() + File.separator + "Achievements" ;
                // On failure extractArchive has already reset the state and deleted the archive,
                // so the thread just returns.
                extractArchive(context, zipFile, unzipPath);
                if (extractionFailed)
                    return;

                File dir = new File(unzipPath);
                // listFiles returns null when the folder is missing or unreadable; in that case
                // the state stays unchanged and the archive is kept.
                File[] files = dir.listFiles();

                if (files != null)
                {
                    String finalPathToNotice = context.getFilesDir() + File.separator + "Achievements" + File.separator;
                    // Creates the destination folder, and any missing parents, before the first
                    // copy or save.
                    new File(finalPathToNotice).mkdirs();

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // Computed once for all files, since every image uses the same factor.
                    float displayScale = computeDensityScale(context);
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    for (File file : files)
                    {
                        if (file.isFile())
                        {
                            // Names containing _f_ are copied unscaled, and so is every file when
                            // the scale is 1. All other files are decoded, resized and re-encoded
                            // as PNG.
                            if (file.getName().contains("_f_") || displayScale == 1)
                                copyFile(file, finalPathToNotice + file.getName());
                            else
                                decodeAndScaleImage(file, finalPathToNotice, options, displayScale);

                            // Each cache copy is deleted after handling, so the folder holds no
                            // extracted files by the time dir.delete runs.
                            file.delete();
                        }
                    }

                    dir.delete();
                    // The state is set before the archive is deleted; isAchievementsReady also
                    // requires the marker file, so the state alone does not mark the images
                    // usable.
                    setResourcesState(context, 2);
                    zipFile.delete();
                }
            }
        }.start();
    }

    /**
     * For the five listed buckets the factor equals densityDpi / 640: 120 gives 0.1875, 320 gives
     * 0.5 and 480 gives 0.75. Any other density, such as 640 or 420, returns 1, which makes the
     * extraction loop copy images unscaled.
     */
    public static float computeDensityScale(Context context)
    {
        switch (context.getResources().getDisplayMetrics().densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW: // ldpi  , 120
                return 0.1875f;
            case DisplayMetrics.DENSITY_MEDIUM: // mdpi, 160 -- base density
                return 0.25f;
            case DisplayMetrics.DENSITY_HIGH: // hdpi, 240
                return 0.375f;
            case DisplayMetrics.DENSITY_XHIGH: // xhdpi , 320
                return 0.5f;
            case DisplayMetrics.DENSITY_XXHIGH: // xxhdpi, 480
                return 0.75f;
            default:
                return 1f;
        }
    }

    /**
     * Decodes with the given options and multiplies both sides by displayScale with rounding, so a
     * 400x300 image at 0.5 becomes 200x150. Writes a PNG with the same name under pathToSave. An
     * undecodable file is logged and skipped, so no copy is written, while the caller still
     * deletes the cache file.
     */
    public final void decodeAndScaleImage(File file, String pathToSave, BitmapFactory.Options options, float displayScale)
    {
        Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (sourceBitmap == null)
        {
            Log.e("kjhevbrjhybejrve", "Failed to decode the source image. ");
            return;
        }

        int targetWidth = Math.round((float) sourceBitmap.getWidth() * displayScale);
        int targetHeight = Math.round((float) sourceBitmap.getHeight() * displayScale);

        try
        {
            Bitmap scaledCacheImage = scaleBitmap(sourceBitmap, targetWidth, targetHeight);

            saveBitmapAsPng(scaledCacheImage, pathToSave + file.getName());
        } finally
        {
            // The source bitmap is recycled even when scaling or saving throws; saveBitmapAsPng
            // recycles the scaled one.
            sourceBitmap.recycle();
        }
    }

    public final Bitmap scaleBitmap(Bitmap source, int targetWidth, int
            targetHeight)
    {
        // The final true enables bilinear filtering for smoother downscaled badges.
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. The bitmap is recycled whether the
     * write succeeds or fails, so callers must not use it afterwards.
     */
    public final void saveBitmapAsPng(Bitmap image, String path)
    {
        try (FileOutputStream writer = new FileOutputStream(path))
        {
            image.compress(Bitmap.CompressFormat.PNG, 100, writer);
            image.recycle();
        } catch (IOException error)
        {
            image.recycle();
        }
    }

    /**
     * Copies byte for byte in 1 KB chunks, creating or overwriting the destination. A missing
     * source is logged and skipped, and I/O errors are only logged.
     */
    public void copyFile(File sourceFile, String destinationPath)
    {
        File cacheFile = new File(destinationPath);

        if (!sourceFile.exists())
        {
            Log.e("kjhevbrjhybejrve", "Cache file does not exist");
            return;
        }

        try (FileInputStream fis = new FileInputStream(sourceFile);
             FileOutputStream fos = new FileOutputStream(cacheFile))
        {

            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at end of file; only the length actually read is
            // written each pass.
            while ((length = fis.read(buffer)) > 0)
            {
                fos.write(buffer, 0, length);
            }
        } catch (IOException e)
        {
            Log.e("kjhevbrjhybejrve", "Failed to copy image from cache to files " + e.getMessage());
        }
    }

    /**
     * Extracts every archive entry into targetPath and records the outcome in extractionFailed,
     * which is cleared at the start. Only ZipException is handled. On it the state returns to 0,
     * the archive is deleted, and a fresh download is requested on alternate failures.
     */
    public final void extractArchive(Context context, File file, String targetPath)
    {
        extractionFailed = false;
        try
        {
            ZipFile archive = new ZipFile(file);
            archive.setPassword(ACHIEVEMENT_ARCHIVE_TEMP_PASS.toCharArray());

            File outputFolder = new File(targetPath);
            // Removes an earlier output folder before the folder is recreated for this run.
            if (outputFolder.exists())
                outputFolder.delete();

            outputFolder.mkdirs();

            // Entries are extracted one by one into targetPath, keeping the paths stored in the
            // archive.
            for (FileHeader entry : archive.getFileHeaders())
            {
                archive.extractFile(entry, targetPath);
            }

        } catch (ZipException e)
        {
            extractionFailed = true;
            // The reported text combines the archive path, the target path and the exception
            // message, or NULL when the message is absent.
            FirebaseCrashlytics.getInstance().recordException(new Throwable("unzipFile:" + file + "___" + targetPath + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));
            e.getMessage();

            // State 0 makes ensureAchievementsUnzipped and isAchievementsReady stop treating the
            // resources as present.
            setResourcesState(context, 0);

            if (file.exists())
                file.delete();

            // With a count of 0, the first failure raises it to 1 and starts a download; the next
            // failure resets it to 0 without downloading. At most one automatic retry follows each
            // pair of failures.
            if (getErrorCount(context) == 0)
            {
                Log.e("kjhevbrjhybejrve", "ErrorCount = 0");
                incrementErrorCount(context);
                ResourceDownloader.getInstance(context, true).fetchAchievementsIfNeeded();
            } else
                resetErrorCount(context);

            ((Activity) context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The toast is posted on the UI thread and shown only in debug mode; the cast
                    // requires context to be an Activity.
                    if (AppUtils.isDebugMode(context))
                        Toast.makeText(context, "Error while unzipping file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sync achievements with Firestore: upload local values that are higher than the cloud ones, otherwise keep the cloud values locally
     */
    public void uploadAchievementsToCloud(Context context, int courseId)
    {
        // Runs only with a non-null context, a network type other than 0 and a passing activity
        // state check. The Firestore read starts from a new thread, and its callback does the
        // merge.
        if (context != null && AppUtils.getNetworkType(context) != 0 && AppUtils.checkActivityState(context))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    // Get authenticated user from Firebase Authentication
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                    // Without a signed-in user nothing is read or written.
                    if (user != null)
                    {
                        String tag = AppUtils.getUserId(context, user);

                        // Local achievement values

                        int words = getAchievementValue(context, courseId, 1);
                        // Local values are read before the request, so changes made while it is in
                        // flight are not part of the comparison.
                        int sentences = getAchievementValue(context, courseId, 2);
                        int streak = getAchievementValue(context, courseId, 3);
                        int time = getAchievementValue(context, courseId, 4);

                        // Cloud achievement values

                        FirebaseFirestore db = FirebaseFirestore.getInstance();

                        // Only success is handled; a failed read leaves both the local values and
                        // the cloud document unchanged.
                        db.collection(rootCollection)
                                .document(progressCollection)
                                .collection(userCollection)
                                .document(tag)
                                .collection(achievementCollection)
                                .document(String.valueOf(courseId))
                                .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>()
                        {
                            @Override
                            public void onSuccess(DocumentSnapshot snap)
                            {
                                // For an existing document each type is decided separately. A
                                // local value above the cloud one is queued for upload; otherwise
                                // the cloud value replaces the local one, unless that type's
                                // reward is marked. For example, local words 3 and cloud 5 with no
                                // mark set the local value to 5 and upload nothing for words.
                                if (snap.exists())
                                {
                                    // A missing field counts as 0, so any positive local value for
                                    // it is uploaded.
                                    double wordsDb = snap.getDouble(wordsField) != null ? snap.getDouble(wordsField) : 0;
                                    double sentencesDb = snap.getDouble(sentencesField) != null ? snap.getDouble(sentencesField) : 0;
                                    double streakDb = snap.getDouble(streakField) != null ? snap.getDouble(streakField) : 0;
                                    double timeDb = snap.getDouble(timeField) != null ? snap.getDouble(timeField) : 0;

                                    Map<String, Object> data = new HashMap<>();

                                    // Equal values fall to the else branch and rewrite the local
                                    // value with the same number when unmarked.
                                    if (words > wordsDb)
                                        data.put(wordsField, words);
                                    else if (!isRewardMarked(context, courseId, 1))
                                        setAchievementValue(context, courseId, 1, (int) wordsDb); // set cloud values to local DB of application

                                    if (sentences > sentencesDb)
                                        data.put(sentencesField, sentences);
                                    else if (!isRewardMarked(context, courseId, 2))
                                        setAchievementValue(context, courseId, 2, (int) sentencesDb); // set cloud values to local DB of application

                                    if (streak > streakDb)
                                        data.put(streakField, streak);
                                    else if (!isRewardMarked(context, courseId, 3))
                                        setAchievementValue(context, courseId, 3, (int) streakDb); // set cloud values to local DB of application

                                    if (time > timeDb)
                                        data.put(timeField, time);
                                    else if (!isRewardMarked(context, courseId, 4))
                                        setAchievementValue(context, courseId, 4, (int) timeDb); // set cloud values to local DB of application

                                    // A merge writes only the queued fields and leaves the rest of
                                    // the document as it is; nothing is written when no local
                                    // value was higher.
                                    if (!data.isEmpty())
                                        db.collection(rootCollection)
                                                .document(progressCollection)
                                                .collection(userCollection)
                                                .document(tag)
                                                .collection(achievementCollection)
                                                .document(String.valueOf(courseId))
                                                .set(data, SetOptions.merge());
                                } else
                                {
                                    // When snap.exists() is false, all four local values are written,
                                    // zeros included.
                                    Map<String, Object> data = new HashMap<>();
                                    // For a new document, every local value is written, including
                                    // zeros.
                                    data.put(wordsField, words);
                                    data.put(sentencesField, sentences);
                                    data.put(streakField, streak);
                                    data.put(timeField, time);

                                    db.collection(rootCollection)
                                            .document(progressCollection)
                                            .collection(userCollection)
                                            .document(tag)
                                            .collection(achievementCollection)
                                            .document(String.valueOf(courseId))
                                            .set(data, SetOptions.merge());
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Set firestore values of achievements to local DB where they are greater than the local ones
     */
    public void downloadAchievementsFromCloud(Context context, int courseId)
    {
        // Unlike the upload, the request starts on the calling thread; the callbacks run later.
        // The success callback only raises local values and never lowers them.
        if (context != null && AppUtils.getNetworkType(context) != 0 && AppUtils.checkActivityState(context))
        {
            // Get authenticated user from Firebase Authentication
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // Without a signed-in user nothing is fetched.
            if (user != null)
            {
                String tag = AppUtils.getUserId(context, user);

                FirebaseFirestore db = FirebaseFirestore.getInstance();

                db.collection(rootCollection)
                        .document(progressCollection)
                        .collection(userCollection)
                        .document(tag)
                        .collection(achievementCollection)
                        .document(String.valueOf(courseId))
                        .get().addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        e.getMessage();
                    }
                }).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>()
                {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot)
                    {
                        documentSnapshot.getId();

                        Objects.toString(documentSnapshot.get(wordsField));
                        Objects.toString(documentSnapshot.get(sentencesField));
                        Objects.toString(documentSnapshot.get(streakField));
                        Objects.toString(documentSnapshot.get(timeField));

                        // Local achievement values

                        int localWords = getAchievementValue(context, courseId, 1);
                        // Local values are read inside the callback, so they reflect any writes
                        // made while the request was pending.
                        int localSentences = getAchievementValue(context, courseId, 2);
                        int localStreak = getAchievementValue(context, courseId, 3);
                        int localTime = getAchievementValue(context, courseId, 4);

                        // Cloud achievement values - Just look if they are greater than local achievements

                        Double cloudWords = documentSnapshot.getDouble(wordsField);
                        Double cloudSentences = documentSnapshot.getDouble(sentencesField);
                        Double cloudStreak = documentSnapshot.getDouble(streakField);
                        Double cloudTime = documentSnapshot.getDouble(timeField);

                        // A missing field, or a document that does not exist, gives null and
                        // leaves the local value unchanged. intValue truncates toward zero, so a
                        // cloud value of 7.0 is stored as 7.
                        if (cloudWords != null && cloudWords > localWords)
                            setAchievementValue(context, courseId, 1, cloudWords.intValue());

                        if (cloudSentences != null && cloudSentences > localSentences)
                            setAchievementValue(context, courseId, 2, cloudSentences.intValue());

                        if (cloudStreak != null && cloudStreak > localStreak)
                            setAchievementValue(context, courseId, 3, cloudStreak.intValue());

                        if (cloudTime != null && cloudTime > localTime)
                            setAchievementValue(context, courseId, 4, cloudTime.intValue());
                    }
                });
            }
        }
    }

    /**
     * The key is the type prefix followed by the current user db name and the course id, e.g.
     * words_achievement_ + userDb + _7 for course 7. Any type outside 1 to 3 writes the time key.
     */
    public void setAchievementValue(Context context, int courseId, int type, int value)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            // The same mapping appears in getAchievementValue; both must stay in step or stored
            // values are read under a different key.
            String key = (type == 1 ? "words_achievement_" : (type == 2 ? "sentences_achievement_" : (type == 3 ? "streak_achievement_" : "time_achievement_")));
            String userDb = AppPreferences.getCurrentUserDb(context);

            editor.putInt(key + userDb + "_" + courseId, value);

            editor.apply();
        }
    }

    /**
     * Marks are kept per user, course and type. uploadAchievementsToCloud will not overwrite a
     * marked type with the cloud value, and revokeLatestReward acts only on a marked type.
     */
    public void setRewardMarked(Context context, int courseId, int type, boolean isMarked)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            String key = "mark_rewarded_";
            String userDb = AppPreferences.getCurrentUserDb(context);

            editor.putBoolean(key + userDb + "_" + courseId + "_" + type, isMarked);

            editor.apply();
        }
    }

    /**
     * An unset mark and a null context both read as false.
     */
    public boolean isRewardMarked(Context context, int courseId, int type)
    {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
        {
            String key = "mark_rewarded_";
            String userDb = AppPreferences.getCurrentUserDb(context);

            return prefs.getBoolean(key + userDb + "_" + courseId + "_" + type, false);
        }

        return false;
    }

    /**
     * On a background thread, sets the stored value of the given type to the current level minus
     * 1, never below 0, and clears the mark. findCurrentAchievement then sees that level as
     * pending again; for example, current level 4 stores 3. Does nothing unless the activity state
     * check passes and the type is marked.
     */
    public void revokeLatestReward(final Context context, final int courseId, final int type)
    {
        if (AppUtils.checkActivityState(context) && isRewardMarked(context, courseId, type))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    AchievementManager.AchievementLevel achievementWords = getWordAchievement(context, courseId);
                    int currentWordsLevel = achievementWords.level;

                    AchievementManager.AchievementLevel achievementTime = getTimeAchievement(context, courseId);
                    int currentTimeLevel = achievementTime.level;

                    if (type == 1)
                    {
                        // The level is recomputed from the current progress at this moment, not
                        // taken from the stored value.
                        setAchievementValue(context, courseId, type, Math.max(0, getWordAchievement(context, courseId).level - 1));
                        setRewardMarked(context, courseId, type, false);
                    }

                    if (type == 2)
                    {
                        setAchievementValue(context, courseId, type, Math.max(0, getSentenceAchievement(context, courseId).level - 1));
                        setRewardMarked(context, courseId, type, false);
                    }

                    if (type == 3)
                    {
                        setAchievementValue(context, courseId, type, Math.max(0, getStreakAchievement(context, courseId).level - 1));
                        setRewardMarked(context, courseId, type, false);
                    }

                    if (type == 4)
                    {
                        setAchievementValue(context, courseId, type, Math.max(0, getTimeAchievement(context, courseId).level - 1));
                        setRewardMarked(context, courseId, type, false);
                    }

                    achievementWords = getWordAchievement(context, courseId);
                    currentWordsLevel = achievementWords.level;

                    achievementTime = getTimeAchievement(context, courseId);
                    currentTimeLevel = achievementTime.level;
                }
            }.start();
        }
    }

    /**
     * Returns 0 when the key is unset or the context is null; the key is built the same way as in
     * setAchievementValue.
     */
    public int getAchievementValue(Context context, int courseId, int type)
    {
        SharedPreferences prefs = getPreferences(context);
        String userDb = AppPreferences.getCurrentUserDb(context);
        String key = (type == 1 ? "words_achievement_" : (type == 2 ? "sentences_achievement_" : (type == 3 ? "streak_achievement_" : "time_achievement_")));
        if (prefs != null)
        {
            return prefs.getInt(key + userDb + "_" + courseId, 0);
        }

        return 0;
    }

    /**
     * Converts each element with getInt; a non-numeric element throws JSONException, which the
     * load methods catch and answer with the entries built so far.
     */
    public static int[] toIntArray(JSONArray jsonArray) throws JSONException
    {
        int[] intArray = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++)
        {
            intArray[i] = jsonArray.getInt(i);
        }
        return intArray;
    }
}
