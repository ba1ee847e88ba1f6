/*
 * Loads review sections for a language and session off the main thread. loadData picks a query by
 * section type, sums a count for that section and stores it before returning the ReviewResult.
 * onPostExecute passes that result to the result listener when it is non-null. Type 9 instead
 * walks every section in turn through loadAndNotify, reports each to the progress listener, and
 * returns null so no final result is delivered. The query helpers read the alphabet and user-data
 * databases directly or go through LearningProgressTask.
 */
package app.review2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import app.review.model.GroupItem;
import app.review.model.ProgressSummary;
import app.review.model.ReviewItem;
import app.review.model.ReviewRecord;
import app.review.model.ReviewResult;
import app.review.model.RuleResult;

import com.norvotix.utils.AppUtils;

import app.billing.LearningProgressTask;
import app.res2.DrawableIds;
import app.res2.StringIds;
import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.UserDataDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Background loader for review lists. It saves a count for each section in SharedPreferences and
 * hands a ReviewResult to the result listener. The context is held weakly so the task does not
 * keep it alive.
 */
public class ReviewLoadTask extends AsyncTask<Integer, Void, ReviewResult> {

    /**
     * Name of the private SharedPreferences file that holds every saved section count.
     */
    public final String prefsName = "languages_review_params";
    /**
     * A key is this prefix plus language, session and section type joined by underscores; language
     * 4, session 2, type 5 gives "review_count_4_2_5".
     */
    public final String countKeyPrefix = "review_count_";

    /**
     * loadData returns null once this reference has been cleared.
     */
    public WeakReference<Context> contextRef;
    public Callbacks callbacks;
    /**
     * When true, queryTopics can keep qualifying topics from any row, instead of only the first
     * four rows.
     */
    public boolean showAll;

    public ReviewLoadTask(Context context, boolean showAll) {
        contextRef = new WeakReference<>(context);
        this.showAll = showAll;
    }

    public interface ProgressListener {
        void onProgress(int loadingType, ReviewResult partialResult, int count);

        void onComplete();
    }

    public interface ResultListener {
        void onResult(ReviewResult result);
    }

    /**
     * Holds both listeners. getCallbacks creates it on first use, so each setter fills its own
     * slot without clearing the other.
     */
    public static class Callbacks {
        public ResultListener resultListener;
        public ProgressListener progressListener;
    }

    /**
     * Expects at least three params: language, session and section type; fewer throws
     * ArrayIndexOutOfBoundsException. Returns null when the context is gone, for type 9 and for
     * unknown types in other sessions, and deliverResult then drops it.
     */
    public ReviewResult loadData(Integer... params) {

        if (contextRef == null || contextRef.get() == null)
            return null;

        int languageID = params[0];
        int sessionID = params[1];
        int type = params[2];

        // Type 9 loads every section and reports each one through the progress listener
        if (type == 9) {
            // The null return means onPostExecute delivers nothing; for this type every section
            // reaches the caller through onProgress.
            loadAndNotify(languageID, sessionID);
            return null;
        } else {
            // Session 1 has only two sections. Type 1 gives subtopics counted by entries, and any
            // other type falls through to topics counted by summed word counts.
            if (sessionID == 1) {
                if (type == 1) {
                    ArrayList<ReviewRecord> listSubTopics = querySubtopics(contextRef.get());
                    ReviewResult result = new ReviewResult(listSubTopics, null);
                    // The stored count here is the number of subtopics, not words.
                    saveReviewCount(contextRef.get(), languageID, sessionID, type, result.getSubtopics().size());
                    return result;
                } else {
                    ArrayList<ReviewItem> listTopicsLang = queryTopics(contextRef.get());
                    ReviewResult result = new ReviewResult(null, listTopicsLang);
                    int totalWords = 0;
                    if (result.getTopics() != null) {
                        for (Object item : result.getTopics()) {
                            totalWords += ((ReviewItem) item).getWordCount();
                        }
                    }
                    saveReviewCount(contextRef.get(), languageID, sessionID, type, totalWords);
                    return result;
                }
            } else {

                switch (type) {
                    case 3: {
                        ArrayList<GroupItem> listGroupItems = queryReviewGroups(contextRef.get(), languageID, sessionID);
                        ReviewResult result = new ReviewResult(listGroupItems, null, null);
                        // Counted as the total of words across all groups; groups of 4 and 6 words
                        // store 10.
                        int totalWords = 0;
                        if (result.getGroups() != null) {
                            for (int i = 0; i < result.getGroups().size(); i++) {
                                totalWords += ((GroupItem) result.getGroups().get(i)).getWords().size();
                            }
                        }
                        saveReviewCount(contextRef.get(), languageID, sessionID, type, totalWords);
                        return result;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 8: {
                        // The four lesson types share one query that receives the type, and each
                        // stores the sum of the lessons' word counts.
                        ArrayList<ProgressSummary> listProgressLessons = queryLessons(contextRef.get(), languageID, sessionID, type);
                        ReviewResult result = new ReviewResult(null, listProgressLessons, null);
                        int totalWords = 0;
                        if (result.getLessons() != null) {
                            for (int i = 0; i < result.getLessons().size(); i++) {
                                totalWords += ((ProgressSummary) result.getLessons().get(i)).getWordCount();
                            }
                        }
                        saveReviewCount(contextRef.get(), languageID, sessionID, type, totalWords);
                        return result;
                    }
                    case 7: {
                        ArrayList<RuleResult> listRules = queryUnits(contextRef.get(), languageID, sessionID);
                        ReviewResult result = new ReviewResult(null, null, listRules);
                        // Each rule adds the size of its item list to the stored count.
                        int totalWords = 0;
                        if (result.getRules() != null) {
                            for (int i = 0; i < result.getRules().size(); i++) {
                                totalWords += ((RuleResult) result.getRules().get(i)).getItems().size();
                            }
                        }
                        saveReviewCount(contextRef.get(), languageID, sessionID, type, totalWords);
                        return result;
                    }
                    // Ignores the given session and loads units for sessions 2 and 3 side by side;
                    // no count is stored for this type.
                    case 10: {
                        ArrayList<RuleResult> listRules = queryUnits(contextRef.get(), languageID, 2);
                        ArrayList<RuleResult> listRevision = queryUnits(contextRef.get(), languageID, 3);
                        return new ReviewResult(new ArrayList[]{listRules, listRevision});
                    }
                    default:
                        return null;
                }
            }
        }
    }

    /**
     * When reached from doInBackground, this runs on the worker thread, so onProgress and
     * onComplete are called there and not on the main thread. Each section is queried, saved and
     * reported only while a progress listener is set; with none, nothing is queried or stored.
     * Session 1 reports types 1 and 2. Other sessions report types 3 to 7, then type 8 for session
     * 2 only, then onComplete.
     */
    public final void loadAndNotify(int languageID, int sessionID) {

        if (sessionID == 1) {

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<ReviewRecord> listSubTopics = querySubtopics(contextRef.get());
                ReviewResult result = new ReviewResult(listSubTopics, null);
                saveReviewCount(contextRef.get(), languageID, sessionID, 1, result.getSubtopics().size());
                callbacks.progressListener.onProgress(1, result, result.getSubtopics().size());
            }

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<ReviewItem> listTopicsLang = queryTopics(contextRef.get());
                ReviewResult result = new ReviewResult(null, listTopicsLang);
                int totalWords = 0;
                if (result.getTopics() != null) {
                    for (Object item : result.getTopics()) {
                        totalWords += ((ReviewItem) item).getWordCount();
                    }
                }
                saveReviewCount(contextRef.get(), languageID, sessionID, 2, totalWords);
                callbacks.progressListener.onProgress(2, result, totalWords);
            }

        } else {

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<GroupItem> listGroupItems = queryReviewGroups(contextRef.get(), languageID, sessionID);
                ReviewResult result = new ReviewResult(listGroupItems, null, null);
                int totalWords = 0;
                if (result.getGroups() != null) {
                    for (int i = 0; i < result.getGroups().size(); i++) {
                        totalWords += ((GroupItem) result.getGroups().get(i)).getWords().size();
                    }
                }
                saveReviewCount(contextRef.get(), languageID, sessionID, 3, totalWords);
                callbacks.progressListener.onProgress(3, result, totalWords);
            }

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<ProgressSummary> listProgressLessons = queryLessons(contextRef.get(), languageID, sessionID, 4);
                ReviewResult result = new ReviewResult(null, listProgressLessons, null);
                int totalWords = 0;
                if (result.getLessons() != null) {
                    for (int i = 0; i < result.getLessons().size(); i++) {
                        totalWords += ((ProgressSummary) result.getLessons().get(i)).getWordCount();
                    }
                }
                saveReviewCount(contextRef.get(), languageID, sessionID, 4, totalWords);
                callbacks.progressListener.onProgress(4, result, totalWords);
            }

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<ProgressSummary> listProgressLessons = queryLessons(contextRef.get(), languageID, sessionID, 5);
                ReviewResult result = new ReviewResult(null, listProgressLessons, null);
                int totalWords = 0;
                if (result.getLessons() != null) {
                    for (int i = 0; i < result.getLessons().size(); i++) {
                        totalWords += ((ProgressSummary) result.getLessons().get(i)).getWordCount();
                    }
                }
                saveReviewCount(contextRef.get(), languageID, sessionID, 5, totalWords);
                callbacks.progressListener.onProgress(5, result, totalWords);
            }

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<ProgressSummary> listProgressLessons = queryLessons(contextRef.get(), languageID, sessionID, 6);
                ReviewResult result = new ReviewResult(null, listProgressLessons, null);
                int totalWords = 0;
                if (result.getLessons() != null) {
                    for (int i = 0; i < result.getLessons().size(); i++) {
                        totalWords += ((ProgressSummary) result.getLessons().get(i)).getWordCount();
                    }
                }
                saveReviewCount(contextRef.get(), languageID, sessionID, 6, totalWords);
                callbacks.progressListener.onProgress(6, result, totalWords);
            }

            if (callbacks != null && callbacks.progressListener != null) {
                ArrayList<RuleResult> listRules = queryUnits(contextRef.get(), languageID, sessionID);
                ReviewResult result = new ReviewResult(null, null, listRules);
                int totalWords = 0;
                if (result.getRules() != null) {
                    for (int i = 0; i < result.getRules().size(); i++) {
                        totalWords += ((RuleResult) result.getRules().get(i)).getItems().size();
                    }
                }
                saveReviewCount(contextRef.get(), languageID, sessionID, 7, totalWords);
                callbacks.progressListener.onProgress(7, result, totalWords);
            }

            // Section 8 is part of this walk only for session 2, although loadData serves type 8
            // for any session other than 1.
            if (sessionID == 2) {
                if (callbacks != null && callbacks.progressListener != null) {
                    ArrayList<ProgressSummary> listProgressLessons = queryLessons(contextRef.get(), languageID, sessionID, 8);
                    ReviewResult result = new ReviewResult(null, listProgressLessons, null);
                    int totalWords = 0;
                    if (result.getLessons() != null) {
                        for (int i = 0; i < result.getLessons().size(); i++) {
                            totalWords += ((ProgressSummary) result.getLessons().get(i)).getWordCount();
                        }
                    }
                    saveReviewCount(contextRef.get(), languageID, sessionID, 8, totalWords);
                    callbacks.progressListener.onProgress(8, result, totalWords);
                }
            }

            // Signals the end of the walk after the last section has been reported.
            if (callbacks != null && callbacks.progressListener != null) {
                callbacks.progressListener.onComplete();
            }
        }
    }

    /**
     * Creates the holder on first use and returns the same instance afterwards.
     */
    public Callbacks getCallbacks() {
        if (callbacks == null)
            callbacks = new Callbacks();
        return callbacks;
    }

    public ArrayList getSubtopics(Context context) {
        return querySubtopics(context);
    }

    @Override
    public ReviewResult doInBackground(Integer... params) {
        return loadData(params);
    }

    /**
     * Reads the count written by saveReviewCount under the same key. It returns -1 when there is
     * no context or no count has been stored yet, which keeps that case apart from a saved 0.
     */
    public int getReviewCount(Context context, int languageID, int sessionID, int loadingType) {

        final SharedPreferences preferences = getPrefs(context);
        if (preferences != null) {
            return preferences.getInt(countKeyPrefix + languageID + "_" + sessionID + "_" + loadingType, -1);
        }

        return -1;
    }

    public ArrayList<RuleResult> getUnits(Context context, int languageID, int sessionID) {
        return queryUnits(context, languageID, sessionID);
    }

    public ArrayList<ProgressSummary> getLessons(Context context, int languageID, int sessionID, int lessonType) {
        return queryLessons(context, languageID, sessionID, lessonType);
    }

    public ArrayList<ReviewItem> getTopics(Context context) {
        return queryTopics(context);
    }

    /**
     * Returns null without a context, and callers treat that as nothing to read or write.
     */
    public final SharedPreferences getPrefs(Context context) {
        if (context != null)
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return null;
    }

    /**
     * Builds a new LearningProgressTask on each call; the level string comes from
     * AppUtils.getDisplayValue for the session and is passed through unchanged.
     */
    public final ArrayList<RuleResult> queryUnits(Context context, int languageID, int sessionID) {

        String levels = AppUtils.getDisplayValue(context, sessionID);

        LearningProgressTask task = new LearningProgressTask(context, languageID);
        return task.getCategorizedItems(sessionID, levels);
    }

    public final ArrayList<ProgressSummary> queryLessons(Context context, int languageID, int sessionID, int lessonType) {

        String levels = AppUtils.getDisplayValue(context, sessionID);

        LearningProgressTask task = new LearningProgressTask(context, languageID);
        return task.getGroupItems(sessionID, levels, lessonType);
    }

    public final ArrayList<ReviewItem> queryTopics(Context context) {

        ArrayList<ReviewItem> list = new ArrayList();
        Database db = AlphabetDatabase.getInstance(context);
        Database usDB = UserDataDatabase.getInstance(context);

        // Each row holds the topic id, two title parts that are joined later, and t, the number of
        // child media under the topic. The language comes from AppUtils.getOrCreateStoredValue,
        // not from a parameter.
        Cursor cursorTopics = db.query("Select a.MediaID, l.InfoS1, l.InfoS2, (Select count() from Media where ParentMediaID = a.MediaID) as t from (Select MediaID, InfoN2 from Media where TypeId = 7 and ParentMediaID in (Select MediaID from Media where TypeID = 5 and infoN1 = 2 and LanguageID = " + AppUtils.getOrCreateStoredValue(context) + ")) as a Join Media as l on l.MediaID = a.InfoN2");

        if (cursorTopics != null) {

            if (cursorTopics.getCount() > 0) {
                cursorTopics.moveToFirst();
                while (!cursorTopics.isAfterLast()) {

                    // The inner grouping yields one row per distinct SubtopicID, so the outer
                    // count is the number of this topic's subtopics with any progress.
                    Cursor cursorSubTopics = usDB.query("Select count() from (Select count() from progressAbc where languageID = " + AppUtils.getOrCreateStoredValue(context) + " and TopicID = " + cursorTopics.getInt(0) + " group By SubtopicID)");

                    if (cursorSubTopics != null) {

                        if (cursorSubTopics.getCount() > 0) {
                            cursorSubTopics.moveToFirst();

                            // getPosition counts query rows, not kept items. Without showAll, only
                            // rows 0 to 3 are considered, even if some of them are skipped below.
                            if (cursorTopics.getPosition() <= 3 || showAll) {
                                // Kept only when every child has progress: a t of 5 needs 5
                                // distinct subtopics, and 4 skips the topic.
                                if (cursorSubTopics.getInt(0) == cursorTopics.getInt(3))
                                    list.add(new ReviewItem(cursorTopics.getInt(0), cursorTopics.getInt(3), cursorTopics.getString(1) + cursorTopics.getString(2), context.getResources().getString(StringIds.topic_word_count, String.valueOf(cursorTopics.getInt(3))), false));
                            }
                        }
                        cursorSubTopics.close();
                    }

                    cursorTopics.moveToNext();
                }
            }
            // A null cursor or an empty result yields an empty list.
            cursorTopics.close();
        }

        return list;
    }

    /**
     * Builds up to nine groups from learned ids by day offset, each with ids 1 to 9 in a fixed
     * order and its own title and icon. Empty groups are left out, so a group's id need not match
     * its list position. For session 3, every group is then marked for test.
     */
    public ArrayList<GroupItem> queryReviewGroups(Context context, int languageID, int sessionID) {

        ArrayList<GroupItem> list = new ArrayList<>();

        String levels = AppUtils.getDisplayValue(context, sessionID);

        String groupTitle_1 = context.getResources().getString(StringIds.review_group_plus_1);
        String groupTitle0 = context.getResources().getString(StringIds.review_group_minus_1);
        String groupTitle_3 = context.getResources().getString(StringIds.review_group_minus_3);
        String groupTitle_7 = context.getResources().getString(StringIds.review_group_minus_7);
        String groupTitle_14 = context.getResources().getString(StringIds.review_group_minus_14);
        String groupTitle_30 = context.getResources().getString(StringIds.review_group_minus_30);
        String groupTitle_90 = context.getResources().getString(StringIds.review_group_minus_90);
        String groupTitle_180 = context.getResources().getString(StringIds.review_group_minus_180);
        String groupTitle1 = context.getResources().getString(StringIds.review_group_zero);

        LearningProgressTask task = new LearningProgressTask(context, languageID);

        // Day arguments in order are 1, -1, -3, -7, -14, -30, -90, -180, then 0, which becomes
        // group 9.
        ArrayList groupList_1 = task.getLearnedIdsByDay(sessionID, 1, levels);
        ArrayList groupList0 = task.getLearnedIdsByDay(sessionID, -1, levels);
        ArrayList groupList_3 = task.getLearnedIdsByDay(sessionID, -3, levels);
        ArrayList groupList_7 = task.getLearnedIdsByDay(sessionID, -7, levels);
        ArrayList groupList_14 = task.getLearnedIdsByDay(sessionID, -14, levels);
        ArrayList groupList_30 = task.getLearnedIdsByDay(sessionID, -30, levels);
        ArrayList groupList_90 = task.getLearnedIdsByDay(sessionID, -90, levels);
        ArrayList groupList_180 = task.getLearnedIdsByDay(sessionID, -180, levels);
        ArrayList groupList1 = task.getLearnedIdsByDay(sessionID, 0, levels);

        if (!groupList_1.isEmpty()) {
            // Shuffled before it is passed to GroupItem, so the word order can change on each
            // load.
            Collections.shuffle(groupList_1);
            list.add(new GroupItem(1, groupTitle_1, groupList_1, DrawableIds.review_group_plus_1_icon, false));
        }

        if (!groupList0.isEmpty()) {
            Collections.shuffle(groupList0);
            list.add(new GroupItem(2, groupTitle0, groupList0, DrawableIds.review_group_minus_1_icon, false));
        }

        if (!groupList_3.isEmpty()) {
            Collections.shuffle(groupList_3);
            list.add(new GroupItem(3, groupTitle_3, groupList_3, DrawableIds.review_group_minus_3_icon, false));
        }

        if (!groupList_7.isEmpty()) {
            Collections.shuffle(groupList_7);
            list.add(new GroupItem(4, groupTitle_7, groupList_7, DrawableIds.review_group_minus_7_icon, false));
        }

        if (!groupList_14.isEmpty()) {
            Collections.shuffle(groupList_14);
            list.add(new GroupItem(5, groupTitle_14, groupList_14, DrawableIds.review_group_minus_14_icon, false));
        }

        if (!groupList_30.isEmpty()) {
            Collections.shuffle(groupList_30);
            list.add(new GroupItem(6, groupTitle_30, groupList_30, DrawableIds.review_group_minus_30_icon, false));
        }

        if (!groupList_90.isEmpty()) {
            Collections.shuffle(groupList_90);
            list.add(new GroupItem(7, groupTitle_90, groupList_90, DrawableIds.review_group_minus_90_icon, false));
        }

        if (!groupList_180.isEmpty()) {
            Collections.shuffle(groupList_180);
            list.add(new GroupItem(8, groupTitle_180, groupList_180, DrawableIds.review_group_minus_180_icon, false));
        }

        if (!groupList1.isEmpty()) {
            Collections.shuffle(groupList1);
            list.add(new GroupItem(9, groupTitle1, groupList1, DrawableIds.review_group_zero_icon, false));
        }

        if (sessionID == 3) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).markForTest();
            }
        }

        return list;
    }

    /**
     * Selects subtopics that are grandchildren of the language's type-5 media with InfoN1 = 1,
     * again taking the language from AppUtils.getOrCreateStoredValue. Each one is kept when it has
     * at least one progressAbc row for its topic and subtopic pair.
     */
    public final ArrayList<ReviewRecord> querySubtopics(Context context) {

        ArrayList<ReviewRecord> list = new ArrayList();

        Database db = AlphabetDatabase.getInstance(context);
        Database usDB = UserDataDatabase.getInstance(context);

        Cursor cursorTopics = db.query("Select ParentMediaID, MediaID, InfoS1, InfoS2 from Media where ParentMediaId in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TypeId = 5 and InfoN1 = 1))");

        if (cursorTopics != null) {

            if (cursorTopics.getCount() > 0) {
                cursorTopics.moveToFirst();
                while (!cursorTopics.isAfterLast()) {

                    Cursor cursorWords = usDB.query("Select count() from progressAbc where languageID = " + AppUtils.getOrCreateStoredValue(context) + " and TopicID = " + cursorTopics.getInt(0) + " And SubtopicID = " + cursorTopics.getInt(1));

                    if (cursorWords != null) {

                        if (cursorWords.getCount() > 0) {
                            cursorWords.moveToFirst();

                            int topicID = cursorTopics.getInt(0);
                            int subTopicID = cursorTopics.getInt(1);
                            String title = cursorTopics.getString(2);

                            int wordNr = cursorWords.getInt(0);

                            // A wordNr of 0 drops the subtopic; 1 or more keeps it with both title
                            // columns.
                            if (wordNr >= 1)
                                list.add(new ReviewRecord(cursorTopics.getInt(0), cursorTopics.getInt(1), cursorTopics.getString(2), cursorTopics.getString(3), false));
                        }
                        cursorWords.close();
                    }

                    cursorTopics.moveToNext();
                }
            }
            cursorTopics.close();
        }

        return list;
    }

    /**
     * Nothing is passed on for a null result or when no result listener is set.
     */
    public void deliverResult(ReviewResult result) {
        if (result != null) {
            if (callbacks != null && callbacks.resultListener != null)
                callbacks.resultListener.onResult(result);
        }
    }

    @Override
    public void onPostExecute(ReviewResult result) {
        // Runs on the main thread after doInBackground finishes.
        deliverResult(result);
    }

    public void setProgressListener(ProgressListener progressListener) {
        getCallbacks().progressListener = progressListener;
    }

    public void setResultListener(ResultListener resultListener) {
        getCallbacks().resultListener = resultListener;
    }

    /**
     * Overwrites any earlier count for the same key, including with 0; apply writes in the
     * background without waiting. Without a context the count is simply not saved.
     */
    public void saveReviewCount(Context context, int languageID, int sessionID, int loadingType, int nrOfWords) {

        final SharedPreferences preferences = getPrefs(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(countKeyPrefix + languageID + "_" + sessionID + "_" + loadingType, nrOfWords);
                editor.apply();
            }
        }
    }
}
