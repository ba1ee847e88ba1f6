/*
 * Reads daily task state stored as JSON in the "languages_daily_tasks" SharedPreferences and turns
 * it into icons, reward values and localized descriptions. Each task entry is keyed by the user
 * prefix, type and index. loadState parses an entry into a ProgressData whose category (1, 2 or 3)
 * picks the branch in getStatusIcon, getTaskRewards and getTaskDescription. The constructor sets
 * prefix and the shared offsets, so it runs before any lookup. The find methods filter candidate
 * groups against a size range read from RemoteConfigReader.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.billing.LearningProgressTask;
import app.challenge.ChallengeManager;
import models.ReviewItem;
import app.media.RemoteConfigReader;
import app.review.model.GroupItem;
import app.review.model.ProgressSummary;
import app.review.model.RuleResult;
import app.res2.R;
import app.review2.ReviewLoadTask;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskHelper extends BaseTaskHelper {

    /**
     * Created on first use by getCache; it holds a single entry, which setCacheEntry overwrites.
     */
    public Cache cache;

    //keys of the stored task json
    public final String taskIdKey = "taskId";
    /**
     * These names must match the keys inside each stored task. ProgressData reads category,
     * subcategory, appId and state with getInt, which throws when one of them is missing.
     */
    public final String categoryKey = "category";
    public final String subcategoryKey = "subcategory";
    public final String appIdKey = "appId";
    public final String levelsKey = "levels";
    public final String dayKey = "day";
    public final String stateKey = "state";
    public final String progressKey = "progress";
    public final String lockedKey = "locked";
    public final String specKey = "spec";
    public final String topicKey = "topic";
    public final String subtopicKey = "subtopic";
    public final String forgottenKey = "forgotten";
    public final String timeKey = "time";
    public final String valueKey = "value";
    public final String unitsKey = "units";

    /**
     * Sets the user prefix used in every preference key. It also overwrites the static offsets
     * shared by all helpers, so each new TaskHelper refreshes them for every instance.
     */
    public TaskHelper(Context context) {
        resolver = AppPreferences.getLanguageSettings(context);
        prefix = AppPreferences.getCurrentUserDb(context);
        BaseTaskHelper.dayOffset = AppUtils.getOrCreateStoredValue(context);
        BaseTaskHelper.weekOffset = AppUtils.getTodayDayNumber();
    }

    /**
     * Returns null for a null context; saveCompletion checks for that null, while loadState calls
     * getString on the result directly.
     */
    public static SharedPreferences getPreferences(Context context) {
        return (context != null) ? context.getSharedPreferences("languages_daily_tasks", Context.MODE_PRIVATE) : null;
    }

    public Cache getCache() {
        // Creates the Cache on the first call and returns that same instance afterwards.
        return (cache != null) ? cache : (cache = new Cache());
    }

    public boolean isAvailable(Context context) {
        // True only when AppUtils reports the challenge as ready.
        return !AppUtils.isChallengeReady(context) ? false : true;
    }

    public void onStart(Context context) {

    }

    public void warmUp(Context context) {

    }

    public void refresh(Context context, boolean micro, boolean onStart, int relative) {

    }

    public int getDefaultValue(Context context, int type, int index) {
        return 0;
    }

    /**
     * Loads the stored state for this type and index. Categories 1, 2 and 3 pick the missed, new
     * and review icons, and any other category, including 0 when nothing is stored, returns 0.
     */
    public int getStatusIcon(Context context, int type, int index) {
        ProgressData data = loadState(context, type, index);

        switch (data.category) {
            case 1: {
                return R.drawable.ic_daily_missed;
            }
            case 2: {
                return R.drawable.ic_daily_new;
            }
            case 3: {
                return R.drawable.ic_daily_review;
            }
        }

        return 0;
    }

    /**
     * Maps category 1, 2 and 3 to reward types 2, 3 and 4. Category 3 therefore reads
     * RemoteConfigReader with selector 3, and an unknown or empty state yields four zeros.
     */
    public int[] getTaskRewards(Context context, int type, int index) {
        ProgressData data = loadState(context, type, index);

        switch (data.category) {
            case 1: {
                return getRewardIcons(context, 2);
            }
            case 2: {
                return getRewardIcons(context, 3);
            }
            case 3: {
                return getRewardIcons(context, 4);
            }
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * Builds the list of daily entries. Only the challenge contributes: a ReviewItem(1) followed
     * by a challenge item carrying progress, rewards, icon and mark. Without a challenge alphabet
     * the list comes back empty.
     */
    public ArrayList buildItems(Context context, int mode, boolean blocked, boolean free) {

        int today = AppUtils.getTodayDayNumber();

        boolean isSpeechModeEnabled = AppUtils.getDisplayValue(context, 2).equals("1");
        boolean isTrainingModeEnabled = AppUtils.getDisplayValue(context, 3).equals("1");


        ArrayList<ReviewItem> result = new ArrayList<>();

        boolean hasChallenge = AppUtils.hasChallengeAlphabet(context);

        if (hasChallenge) {
            // Added before the challenge entry, so it sits first in the list.
            result.add(new ReviewItem(1));
        }

        if (hasChallenge) {
            float progress = new ChallengeManager().getProgressFraction(context);

            String challenge = context.getResources().getString(R.string.day_lessons_challenge_17);
            int[] rewards = getRewardIcons(context, 6);
            int icon = R.drawable.chall_rec;

            long remaining = new ChallengeManager().getRemainingMillis(context);

            // mark stays 3 while time remains. Once remaining reaches 0, mark becomes 1 if
            // progress is 0 and 2 otherwise; for example, remaining 0 with progress 0.4 gives 2.
            int mark = 3;
            if (remaining == 0) {
                if (progress == 0) {
                    mark = 1;
                } else mark = 2;
            }

            // The progress fraction becomes a whole percent by truncation, so 0.456 gives 45. The
            // item is enabled unless blocked is true.
            result.add(new ReviewItem(6, challenge, rewards, icon, mark, !blocked, (int) (progress * 100)));
        }

        result.size();

        return result;
    }

    /**
     * Writes under the key prefix_type_index_mode_completed, so type 2, index 0 and mode 1 give
     * prefix + "_2_0_1_completed". apply saves in the background, and a null context writes
     * nothing.
     */
    public void saveCompletion(Context context, int type, int index, int mode, int value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(prefix + "_" + type + "_" + index + "_" + mode + "_completed", value);
                editor.apply();
            }
        }
    }

    public ProgressData loadState(Context context, int type, int index) {
        // Reads the key prefix_type_index, without a mode part. When nothing is stored it gets an
        // empty string, which ProgressData turns into an all-default state with category 0.
        String jsonData = getPreferences(context).getString(prefix + "_" + type + "_" + index, "");

        return new ProgressData(index, jsonData);
    }

    /**
     * Builds a localized sentence from the stored state. Category 1 uses the missed text with the
     * second topic translation, and category 2 uses the new text with entry 0 of the unit config.
     * Category 3 picks one of three review texts, and any other category returns an empty string.
     */
    public String getTaskDescription(Context context, int type, int index) {
        String result = "";

        ProgressData data = loadState(context, type, index);

        switch (data.category) {
            case 1: {
                //missed topic
                String[] topicTranslation = AppUtils.getTopicTranslations(context, data.appId, data.topic, data.subtopic, AppUtils.getLanguageId(context));

                result = context.getResources().getString(R.string.daily_missed_missed_8, topicTranslation[1]);
                break;
            }

            case 2: {
                int[] levels = new RemoteConfigReader().getYouTodayUnits(context);

                // appId 2 selects the _EGA_ string variant here and in the review branches below.
                result = context.getResources().getString(data.appId == 2 ? R.string.daily_review_new_EGA_8 : R.string.daily_review_new_8, String.valueOf(levels[0]));
                break;
            }

            case 3: {
                //review mode

                if (data.subcategory == 7) {
                    // For subcategory 7, a forgotten value of 4 uses the fixed text; any other
                    // value is inserted as a number, so 2 gives the counted text with "2".
                    String forgottenLabel = data.forgotten == 4 ? context.getResources().getString(R.string.ignore_made_5)
                            : context.getResources().getString(R.string.ignore_made_count_5, String.valueOf(data.forgotten));

                    result = context.getResources().getString(data.appId == 2 ? R.string.daily_missed_igr_EGA_8 : R.string.daily_missed_igr_8, context.getResources().getString(R.string.exercise_igr_simple_name_8), forgottenLabel);
                    break;
                }

                // Subcategory 3 fills its label from getLabel with the stored time code, so a time
                // outside 1 to 9 leaves the label empty.
                if (data.subcategory == 3) {
                    //review igr mode
                    result = context.getResources().getString(data.appId == 2 ? R.string.daily_missed_igr_EGA_8 : R.string.daily_missed_igr_8, context.getResources().getString(R.string.exercise_igr_name_8), getLabel(context, data.time));
                    break;
                }

                // Any other subcategory gets the slow-review text with a subtitle from
                // getSubtitle. That subtitle is empty unless the subcategory is 4, 5, 6 or 8.
                String[] topicTranslation = AppUtils.getTopicTranslations(context, data.appId, data.topic, data.subtopic, AppUtils.getLanguageId(context));
                result = context.getResources().getString(data.appId == 2 ? R.string.daily_review_slow_EGA_8 : R.string.daily_review_slow_8, getSubtitle(context, data.subcategory), topicTranslation[0], topicTranslation[1]);
                break;
            }

        }

        return result;
    }


    public void setCacheEntry(CacheEntry entry) {
        // Passes getCache(), which is never null, so the cache exists before its entry is
        // replaced.
        Cache.setEntry(getCache(), entry);
    }


    /**
     * Parsed view of one stored task entry. It is an inner, non-static class because it reads the
     * key names from the enclosing TaskHelper, so it can only be created through an instance.
     */
    public class ProgressData {
        public int category;
        public int subcategory;
        public int appId;
        public String levels;
        public int day;
        public int state;
        public float progress;
        public boolean locked;

        public int taskId;

        public int topic;
        public int subtopic;
        public int forgotten;
        public int time;
        public float value;
        public int units;

        /**
         * Fields keep zero, false or null defaults when data is null or empty. taskId always comes
         * from the index argument, never from the JSON.
         */
        public ProgressData(int index, String data) {
            this.category = 0;
            this.subcategory = 0;
            this.appId = 0;
            this.state = 0;

            this.progress = 0;
            this.locked = false;

            Log.e("lvenkrvujernk", "" + data);

            this.taskId = index;

            if (data != null && !data.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    // category, subcategory, appId and state are required; a missing key throws
                    // JSONException, which surfaces as a RuntimeException.
                    category = jsonObject.getInt(categoryKey);
                    subcategory = jsonObject.getInt(subcategoryKey);
                    appId = jsonObject.getInt(appIdKey);

                    if (!jsonObject.isNull(levelsKey)) levels = jsonObject.getString(levelsKey);
                    // day is read only when category is nonzero, so with category 0 it may be
                    // absent and stays 0.
                    day = (category != 0) ? jsonObject.getInt(dayKey) : 0;
                    state = jsonObject.getInt(stateKey);
                    if (!jsonObject.isNull(progressKey))
                        progress = (float) jsonObject.getDouble(progressKey);
                    if (!jsonObject.isNull(lockedKey))
                        locked = jsonObject.getBoolean(lockedKey);


                    //read spec object
                    if (!jsonObject.isNull(specKey)) {
                        // spec is optional. Each of its six fields is read only when present and
                        // non-null, and otherwise keeps its default of 0.
                        JSONObject spec = jsonObject.getJSONObject(specKey);

                        if (!spec.isNull(topicKey)) {
                            topic = spec.getInt(topicKey);
                        }

                        if (!spec.isNull(subtopicKey)) {
                            subtopic = spec.getInt(subtopicKey);
                        }

                        if (!spec.isNull(forgottenKey)) {
                            forgotten = spec.getInt(forgottenKey);
                        }

                        if (!spec.isNull(timeKey)) {
                            time = spec.getInt(timeKey);
                        }

                        if (!spec.isNull(valueKey)) {
                            value = (float) spec.getDouble(valueKey);
                        }

                        if (!spec.isNull(unitsKey)) {
                            units = spec.getInt(unitsKey);
                        }
                    }


                } catch (JSONException e) {
                    // Malformed or incomplete JSON propagates unchecked to the caller of loadState
                    // and on to getStatusIcon, getTaskRewards and getTaskDescription.
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * Asks LearningProgressTask for groups with selector 4 and returns pickBestGroup's choice, or
     * null when none come back. findAlternativeGroup differs only in passing 5.
     */
    public ProgressSummary findPrimaryGroup(Context context, int state, int days, String simple) {
        LearningProgressTask task = new LearningProgressTask(context, state);
        ArrayList<ProgressSummary> groups = task.getGroupItems(days, simple, 4);

        if (!groups.isEmpty()) {
            return pickBestGroup(groups);
        }


        return null;
    }

    public ProgressSummary findAlternativeGroup(Context context, int state, int days, String simple) {
        LearningProgressTask task = new LearningProgressTask(context, state);
        ArrayList<ProgressSummary> groups = task.getGroupItems(days, simple, 5);

        if (!groups.isEmpty()) {
            return pickBestGroup(groups);
        }

        return null;
    }

    /**
     * Sorts categorized results by priority, highest first, and returns the first one whose item
     * count lies within the inclusive range from entries 1 and 2 of the unit config. With a range
     * of 3 to 6, a top result of 8 items is skipped and a next one of 4 is returned; null when
     * nothing fits.
     */
    public RuleResult findSuitableTask(Context context, int state, int days, String simple) {
        LearningProgressTask task = new LearningProgressTask(context, state);
        ArrayList<RuleResult> groups = task.getCategorizedItems(days, simple);

        if (!groups.isEmpty()) {
            groups.sort(new Comparator<RuleResult>() {
                @Override
                public int compare(RuleResult o1, RuleResult o2) {
                    // Putting o2 before o1 gives descending order.
                    return Integer.compare(o2.getPriority(), o1.getPriority());
                }
            });


            // Entries 1 and 2 bound the group size here; getTaskDescription shows entry 0.
            int[] levelNames = new RemoteConfigReader().getYouTodayUnits(context);

            for (RuleResult group : groups) {
                if (group.getItems().size() >= levelNames[1] && group.getItems().size() <= levelNames[2]) {
                    //there are that exercise in range
                    return group;
                }
            }

        }


        return null;
    }

    /**
     * Applies the same size-range filter as findSuitableTask, but to review groups from
     * ReviewLoadTask ordered by getCount, largest first. The sort key is getCount while the filter
     * checks the size of getItems, so the two can differ.
     */
    public GroupItem findSecondaryGroup(Context context, int mode, int taskIndex) {
        ReviewLoadTask task = new ReviewLoadTask(context, true);
        ArrayList<GroupItem> groups = task.queryReviewGroups(context, mode, taskIndex);

        if (!groups.isEmpty()) {
            groups.sort(new Comparator<GroupItem>() {
                @Override
                public int compare(GroupItem o1, GroupItem o2) {
                    return Integer.compare(o2.getCount(), o1.getCount());
                }
            });

            for (GroupItem group : groups) {
                group.getLabel();
                group.getCount();
            }

            int[] levelNames = new RemoteConfigReader().getYouTodayUnits(context);

            for (GroupItem group : groups) {
                if (group.getItems().size() >= levelNames[1] && group.getItems().size() <= levelNames[2]) {
                    //there are that exercise in range
                    return group;
                }
            }

        }

        return null;
    }


    /**
     * Sorts the list and each group's children by points, ascending, in place, so the caller's
     * lists come back reordered. It returns null when no group is chosen.
     */
    public final ProgressSummary pickBestGroup(ArrayList<ProgressSummary> groupList) {

        //sort groups and their children by points ascending
        groupList.sort(Comparator.comparingInt(ProgressSummary::getPoints));

        for (ProgressSummary group : groupList) {
            if (group.getChildren() != null && !group.getChildren().isEmpty()) {
                group.getChildren().sort(Comparator.comparingInt(ProgressSummary::getPoints));
            }
        }

        ProgressSummary bestGroup = null;

        for (ProgressSummary element : groupList) {
            if (bestGroup == null && element.getChildren() != null && !element.getChildren().isEmpty()) {
                for (ProgressSummary child : groupList) {
                    if (bestGroup == null && child.getPoints() > 0) {
                        bestGroup = element;
                    }
                }

            }
        }

        return bestGroup;
    }

    /**
     * Holds at most one CacheEntry. setEntry is static and takes the cache as an argument.
     */
    public static class Cache {
        public CacheEntry entry;

        public static void setEntry(Cache cache, CacheEntry entry) {
            cache.entry = entry;
        }
    }

    /**
     * Has no methods, so any class that implements it can be stored as a cache entry.
     */
    public interface CacheEntry {

    }
}
