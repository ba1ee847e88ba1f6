/*
 * Reads and writes a learner's per-item progress for words (game type 2) and phrases (other types)
 * in the user-data database, and runs as an AsyncTask whose background step records a batch of
 * answers. The task object holds the language ids and display settings that the query builders and
 * the mask filter read, so init, or a constructor that sets the needed fields, must run before any
 * query method. The query builders produce SQL listing item ids for levels, topics or subtopics.
 * The counting and ratio methods feed those ids into progress-table queries and bucket rows with
 * scoreBucket, by review cycle and by days since the last correct answer. ProgressUpdater writes
 * the answers in one transaction and retries on failure, and onPostExecute then clears sync flags,
 * starts follow-up updates and notifies the listener.
 */
package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.course.CourseContentManager;
import app.course.ProgressSyncTask;
import events.DashEvent;
import app.media.RemoteConfigReader;
import events.MessageEvent;
import app.model.GameEntry;
import results.IdList;
import models.UserSettings;
import app.progress.DataUpdateTask;
import app.res2.StringIds;
import app.model.WordEntry;
import models.WordResult;
import app.scores.ProgressItem;
import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import app.review.model.ProgressSummary;
import app.review.model.RuleResult;
import app.topics.Subtopic;
import app.topics.Topic;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class LearningProgressTask extends AsyncTask<Void, Void, Void> {
    /**
     * The value 8 is set by two constructors and makes applyFilterMask also drop the 209/304 game
     * flag when exactly one batch item matches. The value 10 makes updateProgress send each answer
     * to CourseContentManager instead of the progress table, and start a sync afterwards.
     */
    public int gameMode;
    public boolean showKnown, hardMode;
    /**
     * Held weakly so the task does not keep the Context alive. updateProgress skips the batch when
     * it is cleared; the other methods call get() directly.
     */
    public WeakReference<Context> contextWeakReference;
    /**
     * languageId selects the progress rows and the learning-language tables. translationLanguageId
     * is read from AppUtils in init and selects the translation tables and the topic and subtopic
     * titles.
     */
    public int languageId, translationLanguageId;
    /**
     * Game ids from AppPreferences when custom games are on. When it is not empty, updateProgress
     * builds the required mask from these games instead of from the full 255/4095 mask.
     */
    public List<Integer> selectedItems = new ArrayList<>();
    /**
     * These defaults stay in force for the constructor that skips init: unlocked, adult join off,
     * change notifications on.
     */
    public boolean unlocked = true, showAdult = false, notifyChanges = true;
    /**
     * The answer batch written by doInBackground. countMatchingGameItems reads it too, so
     * applyFilterMask results can depend on which batch is loaded.
     */
    public ArrayList<WordResult> items;
    /**
     * extraId and extraName are only passed on to CourseContentManager.recordAnswer, in gameMode
     * 10.
     */
    public int extraId;
    public String extraName;
    /**
     * Counts attempts of updateProgress. It is reset to 0 after a success or after the last
     * allowed retry.
     */
    public int retryCount = 0;
    /**
     * Created lazily by getListenerHolder. While it is null, no progress or completion callbacks
     * are made.
     */
    public ListenerHolder listener;

    /**
     * Sets gameMode 8 and passes the second argument to init as the language id.
     */
    public LearningProgressTask(Context contextWeakReference, int flashCardGameProgressListener) {
        this.gameMode = 8;
        init(contextWeakReference, flashCardGameProgressListener);
    }

    /**
     * Skips init, so translationLanguageId stays 0, showKnown and hardMode stay false, unlocked
     * stays true and selectedItems stays empty. updateProgress then uses the full 255/4095 mask,
     * reduced only by the gameMode 8 rule in applyFilterMask.
     */
    public LearningProgressTask(Context context, int languageId, ArrayList<WordResult> items, boolean notifyChanges) {
        this.gameMode = 8;
        this.contextWeakReference = new WeakReference<>(context);
        this.languageId = languageId;
        this.items = items;
        this.notifyChanges = notifyChanges;
    }

    /**
     * parentId becomes gameMode. With parentId 10, extraId and extraName identify the test whose
     * answers go to recordAnswer.
     */
    public LearningProgressTask(Context contextWeakReference, int languageId, ArrayList<WordResult> items, int parentId, int flashCardGameProgressListener, String testName) {
        this.extraId = flashCardGameProgressListener;
        this.extraName = testName;
        this.items = items;
        this.gameMode = parentId;
        init(contextWeakReference, languageId);
    }

    /**
     * gameMode is taken from the fourth argument, and the settings come from init.
     */
    public LearningProgressTask(Context contextWeakReference, int languageId, ArrayList<WordResult> items, int flashCardGameProgressListener) {
        this.items = items;
        this.gameMode = flashCardGameProgressListener;
        init(contextWeakReference, languageId);
    }

    /**
     * Loads the language's stored settings into the fields the query builders and masks read. It
     * returns this so it can be chained after construction.
     */
    public LearningProgressTask init(Context context, int languageId) {
        contextWeakReference = new WeakReference<>(context);
        this.languageId = languageId;
        translationLanguageId = AppUtils.getLanguageId(context);
        UserSettings settings = AppPreferences.getLanguageSettings(context);
        // A similar language locks the task: unlocked becomes false, and the mask filters and
        // counts change accordingly.
        unlocked = !AppUtils.isSimilarLanguage(context);
        showKnown = settings.getShowKnown() == 1;
        showAdult = settings.getShowAdult() == 1;
        hardMode = settings.getHardMode() == 1;
        // With custom games on, selectedItems is replaced by the stored list. Otherwise the
        // current list is emptied so that the full mask applies.
        if (settings.getCustomGames() == 1) {
            selectedItems = AppPreferences.getLearnGames(context);
        } else {
            selectedItems.clear();
        }

        // While locked, showKnown is switched off in the stored settings as well, not only in this
        // task.
        if (!unlocked) {
            settings.setShowKnown(context, 0);
            showKnown = false;
        }
        return this;
    }

    @Override
    public Void doInBackground(Void... voids) {
        new ProgressUpdater().updateProgress(items);
        return null;
    }

    /**
     * Sorts the review-state items of the levels into up to four stages. Each row from
     * buildWordsQuery (review rows only) needs a non-zero correct-answer date and state, and its
     * filtered best mask must equal the filtered full mask. It is then bucketed by scoreBucket,
     * and its id goes to stage 1 to 4; other buckets are dropped. A failing query leaves the
     * stages collected so far, and empty stages are left out of the result.
     */
    public ArrayList<RuleResult> getCategorizedItems(int gameTypeId, String levels) {
        long now = AppUtils.getCurrentTime();

        ArrayList<RuleResult> categories = new ArrayList<>();
        ArrayList<String> newItems = new ArrayList<>();
        ArrayList<String> beginnerItems = new ArrayList<>();
        ArrayList<String> intermediateItems = new ArrayList<>();
        ArrayList<String> masteredItems = new ArrayList<>();

        Database db = UserDataDatabase.getInstance(contextWeakReference.get());
        try {
            Cursor c = db.query(buildWordsQuery(gameTypeId, levels, null));
            if (c != null) {
                if (c.getCount() > 0) {
                    // Reference mask every enabled game must reach: 255 for words and 4095
                    // otherwise, minus the flags the settings switch off. Comparing both sides
                    // after the same filter means that games switched off never block a row.
                    int filterMask = applyFilterMask(gameTypeId, gameTypeId == 2 ? 255 : 4095);
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        // Columns follow buildWordsQuery: 0 is the id, 1 the correct-answer date,
                        // 2 the cycle, 3 the state and 4 the best mask.
                        if (c.getInt(1) != 0 && c.getInt(3) != 0 && applyFilterMask(gameTypeId, c.getInt(c.getColumnIndex("gamesBestAnswerStatus"))) == filterMask) {
                            long activityDate = c.getLong(1);
                            int activityCycle = c.getInt(2);
                            // Whole days since the last correct answer, truncated. For example,
                            // 90,000,000 ms is 90,000 s, which gives 1 day.
                            int days = (int) (((now - activityDate) / 1000) / 86400);
                            int scoreTier = new ProgressSql().scoreBucket(activityCycle, days);
                            c.getInt(0);
                            switch (scoreTier) {
                                case 1:
                                    newItems.add(c.getString(0));
                                    break;
                                case 2:
                                    beginnerItems.add(c.getString(0));
                                    break;
                                case 3:
                                    intermediateItems.add(c.getString(0));
                                    break;
                                case 4:
                                    masteredItems.add(c.getString(0));
                                    break;
                            }
                        }
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (Exception ignored) {
        }

        // Stages 1 to 3 are labelled with the reviewStage string and their number, and stage 4
        // uses reviewStageLast instead.
        if (!newItems.isEmpty())
            categories.add(new RuleResult(1, contextWeakReference.get().getResources().getString(StringIds.reviewStage, "1"), newItems, false));
        if (!beginnerItems.isEmpty())
            categories.add(new RuleResult(2, contextWeakReference.get().getResources().getString(StringIds.reviewStage, "2"), beginnerItems, false));
        if (!intermediateItems.isEmpty())
            categories.add(new RuleResult(3, contextWeakReference.get().getResources().getString(StringIds.reviewStage, "3"), intermediateItems, false));
        if (!masteredItems.isEmpty())
            categories.add(new RuleResult(4, contextWeakReference.get().getResources().getString(StringIds.reviewStageLast), masteredItems, false));
        return categories;
    }

    /**
     * Counts a topic's items by progress, limited to a subtopic when topId is not -1; groupId is
     * passed as the topic and topId as the subtopic. stats[4] holds rows marked known, and
     * stats[1] rows in bucket 5 or in bucket 0 with a non-zero cycle. stats[2] holds bucket 0 with
     * cycle 0, stats[3] any other bucket, and stats[0] the ids with no progress row.
     */
    public int[] getProgressStats(int gameTypeId, int groupId, int topId) {
        int[] stats = new int[5];
        long now = AppUtils.getCurrentTime();
        Database db = UserDataDatabase.getInstance(contextWeakReference.get());

        String sql;
        if (topId != -1) {
            sql = buildSubtopicQuery(gameTypeId, groupId, topId, AppUtils.getDisplayValue(contextWeakReference.get(), gameTypeId));
        } else {
            sql = buildTopicQuery(gameTypeId, groupId, AppUtils.getDisplayValue(contextWeakReference.get(), gameTypeId));
        }

        IdList wordIds = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);

        // group by p_WP_ID keeps one row per id, so each id lands in exactly one counter.
        String buildQuery = "Select activityCorrectAnswerDate, activityCycle, isKnow from " + ProgressSql.progressTable(gameTypeId)
                + " where languageID = " + languageId + " and p_WP_ID in(" + wordIds.getIds() + ") group by p_WP_ID";
        Cursor cursor = db.query(buildQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    long quotes = cursor.getLong(0);
                    int result_count = cursor.getInt(1);
                    int scoreTier = (int) ((now - quotes) / 1000 / 86400);

                    final int state = new ProgressSql().scoreBucket(result_count, scoreTier);

                    if (cursor.getInt(2) != 1) {
                        // cursor.getInt(1) is the cycle, so bucket 0 splits into rows that have
                        // started cycling and rows that have not.
                        if (state == 5 || (state == 0 && cursor.getInt(1) != 0)) {
                            stats[1]++;
                        } else if (state == 0) {
                            stats[2]++;
                        } else {
                            stats[3]++;
                        }
                    } else {
                        stats[4]++;
                    }
                    cursor.moveToNext();
                }
                // Ids without any row. For example, 10 ids with 2 known and 3, 1 and 1 in the
                // other counters leave 10 - 2 - 5 = 3. The value is clamped at 0 and stays 0 when
                // the query returns no row at all.
                stats[0] = Math.max(0, wordIds.getCount() - stats[4] - (stats[1] + stats[2] + stats[3]));
            }
            cursor.close();
        }
        return stats;
    }

    /**
     * Returns {distinct days, completed subtopics} for alphabet topic topId. The child media of
     * the type-5 roots with InfoN1 equal to topId are used as TopicIDs in progressAbc. Each
     * subtopic whose summed Progress reaches 1 counts once, and its DataTime date adds a day when
     * it differs from the previous row's date.
     */
    public int[] getMediaProgress(int topId) {
        Database db = UserDataDatabase.getInstance(contextWeakReference.get());
        int[] progressData = new int[2];

        Database alphabetDatabase = AlphabetDatabase.getInstance(contextWeakReference.get());
        // Collects the child ids as "a, b, c" for the IN list of the next query, with no separator
        // after the last row.
        Cursor cursor = alphabetDatabase.query("Select MediaID from Media where ParentMediaID in (Select MediaID from Media where languageID = " + languageId + " and TypeID = 5 and InfoN1 = " + topId + ")");
        StringBuilder builder = new StringBuilder();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    builder.append(cursor.getString(0));
                    if (!cursor.isLast())
                        builder.append(", ");
                    cursor.moveToNext();

                }
            }
            cursor.close();
        }

        cursor = db.query("SELECT SubtopicID, SUM(Progress), DataTime from " + "progressAbc"
                + " where languageID = " + languageId + " and DataTime > 0 and TopicID in (" + builder.toString() + ") group by SubtopicID order by DataTime ASC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Calendar calendar = AppUtils.getLocalCalendar();
                long prevTime = 0;

                // Formatting and then parsing with yyyy-MM-dd drops the time of day, so two times
                // on the same date give equal millis.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getFloat(1) >= 1f) {
                            calendar.setTime(dateFormat.parse(dateFormat.format(new Date(cursor.getLong(2)))));
                            // Rows are ordered by DataTime, so rows with the same date are
                            // adjacent. Completions on dates A, A and B give {2, 3}.
                            if (prevTime != calendar.getTimeInMillis()) {
                                progressData[0] += 1;
                            }
                            progressData[1] += 1;
                            prevTime = calendar.getTimeInMillis();
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception ignored) {
                }
            }
            cursor.close();
        }
        return progressData;
    }

    /**
     * Returns {rows of the topic's ids not marked known (from countKnown), id count minus ids
     * marked known}. For example, 12 ids with 3 marked known and 5 other ids with rows give {5,
     * 9}.
     */
    public int[] getKnownCounts(int gameTypeId, int catId, String levels) {
        Database userDb = UserDataDatabase.getInstance(contextWeakReference.get());

        String sql = buildTopicQuery(gameTypeId, catId, levels);
        IdList wordIds = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);

        // count() runs over distinct ids, so an id with several rows counts once.
        Cursor knownCursor = userDb.query("Select count() from (select distinct p_WP_ID from " + ProgressSql.progressTable(gameTypeId) + " where languageID = "
                + languageId + " and p_WP_ID in(" + wordIds.getIds() + ") and isKnow = 1) as a");
        int knownCount = 0;
        if (knownCursor != null) {
            if (knownCursor.getCount() > 0) {
                knownCursor.moveToFirst();
                knownCount = knownCursor.getInt(0);
            }
            knownCursor.close();
        }

        int learned = countKnown(gameTypeId, userDb, wordIds.getIds());

        int[] counts = new int[]{learned, wordIds.getCount() - knownCount};
        wordIds.getCount();
        return counts;
    }

    /**
     * Same result as getKnownCounts, limited to subtopic subId of topic catId.
     */
    public int[] getSubtopicKnownCounts(int gameTypeId, int catId, int subId, String levels) {
        Database userDb = UserDataDatabase.getInstance(contextWeakReference.get());

        String sql = buildSubtopicQuery(gameTypeId, catId, subId, levels);
        IdList wordIds = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);

        Cursor knownCursor = userDb.query("Select count() from (select distinct p_WP_ID from " + ProgressSql.progressTable(gameTypeId) + " where languageID = "
                + languageId + " and p_WP_ID in(" + wordIds.getIds() + ") and isKnow = 1) as a");
        int knownCount = 0;
        if (knownCursor != null) {
            if (knownCursor.getCount() > 0) {
                knownCursor.moveToFirst();
                knownCount = knownCursor.getInt(0);
            }
            knownCursor.close();
        }

        wordIds.getCount();
        int learned = countKnown(gameTypeId, userDb, wordIds.getIds());

        return new int[]{learned, wordIds.getCount() - knownCount};
    }

    /**
     * Counts the distinct ids in ids that have a row not marked known (isKnow != 1). ids must be a
     * comma-separated list. It returns 0 when the query fails or returns nothing.
     */
    public final int countKnown(int gameTypeId, Database db, String ids) {
        int knownCount = 0;
        try {
            Cursor cursor = db.query("Select Count() from (select distinct p_WP_ID from " + ProgressSql.progressTable(gameTypeId) + " where languageID = "
                    + languageId + " and isKnow != 1 and p_WP_ID in (" + ids + ")) as a");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    knownCount = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
        return knownCount;
    }

    /**
     * Returns {0, words in the review-state groups, words in the never-started groups}, each sum
     * adding the group word counts from getGroupItems with scoreOffset 6 and 4. counts[0] is never
     * set.
     */
    public int[] getGroupCounts(int gameTypeId) {
        int[] counts = new int[3];
        String levels = AppUtils.getDisplayValue(contextWeakReference.get(), gameTypeId);
        ArrayList<ProgressSummary> groupItems = getGroupItems(gameTypeId, levels, 6);
        ArrayList<ProgressSummary> suggestedItems = getGroupItems(gameTypeId, levels, 4);
        int suggestedCount = 0;
        int i = 0;
        while (i < suggestedItems.size()) {
            suggestedCount += suggestedItems.get(i).getWordCount();
            i++;
        }

        i = 0;
        int count = 0;
        while (i < groupItems.size()) {
            count += groupItems.get(i).getWordCount();
            i++;
        }

        counts[1] = count;
        counts[2] = suggestedCount;
        return counts;
    }

    /**
     * Returns 1 minus the share of the levels' items that are in review with every enabled game
     * done and a bucket other than 0 and 5. It returns -1 when the levels have no ids, when no
     * review row exists, or on any error.
     */
    public float getProgressRatio(int gameTypeId, String levels) {
        try {
            float progressRatio = -1;
            IdList wp = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, buildTranslationQuery(gameTypeId, levels));
            if (wp.getCount() > 0) {
                Cursor cursor = UserDataDatabase.getInstance(contextWeakReference.get()).query(buildWordsQuery(gameTypeId, levels, wp));
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        long now = AppUtils.getCurrentTime();
                        // Same reference mask as in getCategorizedItems; a row only counts when
                        // its filtered best mask equals it.
                        int filterMask = applyFilterMask(gameTypeId, gameTypeId == 2 ? 255 : 4095);
                        progressRatio = 0;
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int bestLearnStatus = applyFilterMask(gameTypeId, cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus")));
                            if (cursor.getInt(1) != 0 && (bestLearnStatus == filterMask)) {
                                long activityDate = cursor.getLong(1);
                                int activityCycle = cursor.getInt(2);
                                int days = (int) (((now - activityDate) / 1000) / 86400);
                                int scoreTier = new ProgressSql().scoreBucket(activityCycle, days);
                                cursor.getInt(0);
                                if (scoreTier != 0 && scoreTier != 5) {
                                    progressRatio++;
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            // For example, 20 ids and 5 counted rows give 1 - 5/20 = 0.75. The value -1 is only
            // kept when the cursor gave no rows.
            if (progressRatio >= 0) {
                return 1 - (progressRatio / wp.getCount());
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Keeps the entries not marked known whose id has no progress row with the gameMode flag in
     * its best mask. categoryItems must not be empty: with no ids, deleteCharAt(-1) throws.
     */
    public ArrayList<WordEntry> filterNotLearned(int gameTypeId, int gameMode, ArrayList<WordEntry> categoryItems) {
        ArrayList<WordEntry> notLearned = new ArrayList<>();
        StringBuilder idBuilder = new StringBuilder();

        for (WordEntry item : categoryItems)
            idBuilder.append(item.getWordId()).append(",");

        // Drops the trailing comma, so ids 3 and 7 become "3,7".
        idBuilder.deleteCharAt(idBuilder.length() - 1);


        String buildQuery = "select distinct p_WP_ID from " + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId
                + " and gamesBestAnswerStatus & " + AppUtils.getGameFlag(gameTypeId, gameMode) + " > 0 and p_WP_ID in (" + idBuilder + ")";

        Cursor c = UserDataDatabase.getInstance(contextWeakReference.get()).query(buildQuery);
        ArrayList<Integer> alreadyLearnedIds = new ArrayList<>();
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    alreadyLearnedIds.add(c.getInt(0));
                    c.moveToNext();
                }
            }
            c.close();
        }

        // An entry is dropped if it is marked known or if any of its rows already has the game
        // bit.
        for (WordEntry wordEntry : categoryItems) {
            wordEntry.getWordId();
            wordEntry.isKnown();
            alreadyLearnedIds.contains(wordEntry.getWordId());
            if (!wordEntry.isKnown() && !alreadyLearnedIds.contains(wordEntry.getWordId())) {
                notLearned.add(wordEntry);
            }
        }
        return notLearned;
    }

    /**
     * Counts the media rows of this language whose parent is topId; both array entries hold that
     * same count.
     */
    public int[] getMediaTotals(int topId) {
        Cursor cursor;
        int allCount = 0;
        Database alphabetDatabase = AlphabetDatabase.getInstance(contextWeakReference.get());
        String buildQuery = "Select count() from Media where languageId = " + languageId + " and parentMediaId = " + topId;
        cursor = alphabetDatabase.query(buildQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                allCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return new int[]{allCount, allCount};
    }

    /**
     * Same count as getMediaTotals for parent mediaParentId; both entries are equal.
     */
    public int[] getMediaCounts(int mediaParentId) {
        int allWordCounts = 0;
        Cursor cursor;
        Database alphabetDatabase = AlphabetDatabase.getInstance(contextWeakReference.get());
        cursor = alphabetDatabase.query("Select count() from Media where languageId = " + languageId + " and parentMediaId = " + mediaParentId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                allWordCounts = cursor.getInt(0);
            }
            cursor.close();
        }
        return new int[]{allWordCounts, allWordCounts};
    }

    /**
     * Counts media two levels below the type-5 roots of this language that have InfoN1 = 2; both
     * entries are equal.
     */
    public int[] getVideoCounts() {
        Cursor cursor;
        int allWordCounts = 0;
        Database alphabetDatabase = AlphabetDatabase.getInstance(contextWeakReference.get());
        String buildQuery = "Select count() from Media where ParentMediaID in (Select MediaId from Media where ParentMediaID in (Select MediaID from Media where TypeID = 5 and LanguageID = " + languageId + " and InfoN1 = 2))";
        cursor = alphabetDatabase.query(buildQuery);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                allWordCounts = cursor.getInt(0);
            }
            cursor.close();
        }
        return new int[]{allWordCounts, allWordCounts};
    }

    /**
     * Builds the topic tree of words for one list kind. For each subtopic from
     * getTopicsWithSubtopics, its ids are filtered by a query chosen by scoreOffset. Subtopics and
     * topics with remaining words become ProgressSummary entries carrying those word ids and
     * counts. Any exception stops the scan, and the groups built so far are returned.
     */
    public ArrayList<ProgressSummary> getGroupItems(int gameTypeId, String levels, int scoreOffset) {
        ArrayList<ProgressSummary> groups = new ArrayList<>();
        UserSettings userSettings = AppPreferences.getLanguageSettings(contextWeakReference.get());
        int langId = AppUtils.getLanguageId(contextWeakReference.get());
        // Games used by the per-game filters of offsets 4 and 5. The list is loaded with the
        // language id from AppUtils, the same source init uses for translationLanguageId.
        List<GameEntry> games = AppUtils.loadGames(contextWeakReference.get(), langId, gameTypeId, 9, scoreOffset, userSettings, 3);
        try {
            ArrayList<Topic> topics = getTopicsWithSubtopics(gameTypeId, levels);
            for (Topic topic : topics) {
                ArrayList<ProgressSummary> subItems = new ArrayList<>();
                int totalWords = 0;
                for (Subtopic subtopic : topic.getSubtopics()) {
                    if (!subtopic.getIds().isEmpty()) {
                        // Turns the id list into an SQL list: the strings 3 and 7 print as "[3,
                        // 7]" and become "(3, 7)".
                        String listString = Arrays.toString(subtopic.getIds().toArray(new String[subtopic.getIds().size()])).replace("[", "(").replace("]", ")");

                        topic.getId();
                        subtopic.getId();
                        Database progressDb = UserDataDatabase.getInstance(contextWeakReference.get());

                        String buildQuery;
                        switch (scoreOffset) {
                            // Rows never started (state 0 and cycle 0) and not marked known. The
                            // loop then keeps those whose best mask misses the flag of at least
                            // one game.
                            case 4:
                                buildQuery = "Select distinct p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from "
                                        + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId + " and p_WP_ID in " + listString
                                        + " and activityState == 0 and activityCycle == 0 and isKnow != 1";
                                break;

                            // Rows where some played game flag is missing from the last-answer
                            // mask. The loop then keeps those whose last mask misses the flag of
                            // at least one game.
                            case 5:
                                buildQuery = "Select distinct p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from "
                                        + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId + " and p_WP_ID in " + listString
                                        + " and (gamesPlayedStatus - gamesLastAnswerStatus) > 0 and isKnow != 1";
                                break;


                            // Keeps only ids with a non-empty Prefix in the word translations,
                            // then applies the review-state filter. When no such id exists, the
                            // subtopic is skipped.
                            case 8:
                                ArrayList<String> ids = getWordsWithPrefix(listString);
                                if (!ids.isEmpty()) {
                                    String prefixList = Arrays.toString(ids.toArray(new String[ids.size()])).replace("[", "(").replace("]", ")");
                                    buildQuery = "Select distinct p_WP_ID from "
                                            + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId + " and p_WP_ID in " + prefixList
                                            + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                } else {
                                    buildQuery = null;
                                }

                                break;

                            // Review-state rows: started, cycle above 0 and not marked known. This
                            // branch also serves offset 6.
                            default:
                                buildQuery = "Select distinct p_WP_ID from "
                                        + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId + " and p_WP_ID in " + listString
                                        + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                break;
                        }

                        if (buildQuery != null) {
                            Cursor cursor = progressDb.query(buildQuery);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    ArrayList<String> gameEntries = new ArrayList<>();
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        // Offsets 6 and 8 keep every returned row. The other
                                        // offsets check each game against columns 1 and 2, which
                                        // only the offset 4 and 5 queries select.
                                        if (scoreOffset == 6 || scoreOffset == 8) {
                                            gameEntries.add(cursor.getString(0));
                                        } else {
                                            int gameBestAnswerStatus = cursor.getInt(1);
                                            int gameLastAnswerStatus = cursor.getInt(2);

                                            for (GameEntry item : games) {
                                                int gameMask = AppUtils.getGameFlag(gameTypeId, item.getGameId());
                                                boolean greenFilter = scoreOffset == 4 && (gameBestAnswerStatus & gameMask) == 0;
                                                boolean orangeFilter = scoreOffset == 5 && (gameMask & gameLastAnswerStatus) == 0;
                                                cursor.getInt(0);
                                                item.getGameId();
                                                // break makes a word count once even when several
                                                // games match it.
                                                if (greenFilter || orangeFilter) {
                                                    gameEntries.add(cursor.getString(0));
                                                    break;
                                                }
                                            }

                                        }
                                        cursor.moveToNext();
                                    }
                                    // A subtopic only appears when at least one word passed, and
                                    // its words add to the topic total.
                                    if (!gameEntries.isEmpty()) {
                                        totalWords += gameEntries.size();
                                        subItems.add(new ProgressSummary(subtopic.getTitle(), subtopic.getId(), 0, gameEntries.size(), 0, gameEntries));
                                    }
                                }
                                cursor.close();
                            }
                        }
                    }
                }
                // Topics whose subtopics all came out empty are left out.
                if (!subItems.isEmpty()) {
                    groups.add(new ProgressSummary(topic.getTitle(), topic.getId(), topic.getIcon(), totalWords, 0, false, subItems));
                }
            }
        } catch (Exception ignored) {
        }

        // a single topic with a single subtopic is shown opened and selected
        if (groups.size() == 1 && groups.get(0).getChildren().size() == 1) {
            groups.get(0).setExpanded(true);
            groups.get(0).setStatus(1);
            groups.get(0).getChildren().get(0).setStatus(1);
        }

        return groups;
    }

    /**
     * Attaches Words_<stored value> to the words database and returns the WordIDs among ids that
     * have a non-empty Prefix in that language's translations. ids must already be a parenthesised
     * list such as "(3, 7)".
     */
    public final ArrayList<String> getWordsWithPrefix(String ids) {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor;
        Database wordsDatabase = WordsDatabase.getInstance(contextWeakReference.get());
        String dbName = "Words_" + AppUtils.getOrCreateStoredValue(contextWeakReference.get());
        wordsDatabase.attach(contextWeakReference.get(), dbName);
        String sql = "Select distinct WordID from " + dbName + ".WordTranslations where LanguageID = " + AppUtils.getOrCreateStoredValue(contextWeakReference.get()) + " and WordID in " + ids + " and length(Prefix) > 0";
        cursor = wordsDatabase.query(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Loads every topic with its translated title and, for each topic, the subtopics used in the
     * levels, each with the ids buildSubtopicQuery returns. The translation-language and
     * learning-language Words_ or Phrases_ databases are attached first, because the id queries
     * join their translation tables. Topics without any subtopic are dropped, but subtopics with
     * no ids are kept.
     */
    public final ArrayList<Topic> getTopicsWithSubtopics(int gameTypeId, String levels) {
        ArrayList<Topic> items = new ArrayList<>();
        String sql = "Select a.TopicID, b.LanguageTranslation from (Select TopicID from Topics group by TopicID) as a Join "
                + "TopicTranslations" + " as b on b.TopicID = a.TopicID and LanguageID = " + translationLanguageId;
        Cursor cursor;
        Database db = AppUtils.getDatabase(contextWeakReference.get(), gameTypeId);
        String translationDbName = gameTypeId == 2 ? "Words_" + translationLanguageId : "Phrases_" + translationLanguageId;
        String dbName = gameTypeId == 2 ? "Words_" + languageId : "Phrases_" + languageId;

        db.attach(contextWeakReference.get(), translationDbName);
        db.attach(contextWeakReference.get(), dbName);
        cursor = db.query(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int topicId = cursor.getInt(0);
                    String topicTitle = cursor.getString(1);
                    // Icon resource named by prefix and topic id, for example d_words_top_4 for
                    // word topic 4.
                    int topicIcon = AppUtils.getDrawableIdOrTransparent(contextWeakReference.get(), (gameTypeId == 2 ? "d_words_top_" : "d_ph_top_") + topicId);

                    ArrayList<Subtopic> subtopics = new ArrayList<>();

                    // Only subtopics that have a group in the given levels and a title in the
                    // translation language are listed.
                    Cursor cursor2 = db.query("Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + levels + ") group by SubtopicID) as sub Join "
                            + "SubtopicTranslations" + " as tr on LanguageID = " + translationLanguageId + " and sub.SubtopicID = tr.SubtopicID");

                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            while (!cursor2.isAfterLast()) {
                                int subtopicId = cursor2.getInt(0);
                                String subtopicTitle = cursor2.getString(1);

                                ArrayList<String> ids = new ArrayList<>();
                                Cursor cursor3 = db.query(buildSubtopicQuery(gameTypeId, topicId, subtopicId, levels));
                                if (cursor3 != null) {
                                    if (cursor3.getCount() > 0) {
                                        cursor3.moveToFirst();
                                        while (!cursor3.isAfterLast()) {
                                            ids.add(cursor3.getString(0));
                                            cursor3.moveToNext();
                                        }
                                    }
                                    cursor3.close();
                                }

                                subtopics.add(new Subtopic(subtopicId, subtopicTitle, ids));
                                cursor2.moveToNext();
                            }
                        }
                        cursor2.close();
                    }
                    if (!subtopics.isEmpty()) {
                        items.add(new Topic(topicId, topicTitle, topicIcon, subtopics));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Builds one ProgressItem per id. Its score is the mean of all columns in the first row of
     * buildStatsQuery for that id, and only a score of exactly 1 also gets its review state. An id
     * whose lookup throws is skipped, so the result can be shorter than ids; null or empty ids
     * give an empty list.
     */
    public ArrayList<ProgressItem> getScoresForIds(ArrayList<Integer> ids, int gameTypeId) {
        ArrayList<ProgressItem> scores = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            ProgressSql progressSql = new ProgressSql();
            Database db = UserDataDatabase.getInstance(contextWeakReference.get());
            for (Integer id : ids) {
                try {
                    ProgressItem item = new ProgressItem(id.intValue(), 0f, -1);
                    Cursor cursor = db.query(progressSql.buildStatsQuery(languageId, gameTypeId, String.valueOf(id), showKnown, hardMode, unlocked, 1, false, selectedItems));
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            float result = 0;
                            // Mean of the row's columns, for example 1, 1 and 0.5 give 0.833.
                            for (int i = 0; i < cursor.getColumnCount(); i++) result += cursor.getFloat(i);
                            item.setScore(result / cursor.getColumnCount());
                        }
                        cursor.close();
                    }

                    if (item.getScore() == 1) {
                        item.setState(getActivityState(gameTypeId, id));
                    }
                    scores.add(item);
                } catch (Exception ignored) {
                }
            }
        }
        return scores;
    }

    /**
     * Same score as getScoresForIds for one id, but the state is looked up for any score of 1 or
     * more. On failure the item is returned as first built.
     */
    public ProgressItem getScoreForId(int id, int gameTypeId) {
        ProgressItem item = new ProgressItem(0f, -1);
        try {
            ProgressSql progressSql = new ProgressSql();

            String sql = progressSql.buildStatsQuery(languageId, gameTypeId, String.valueOf(id), showKnown, hardMode, unlocked, 1, false, selectedItems);
            Cursor cursor = UserDataDatabase.getInstance(contextWeakReference.get()).query(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    float result = 0;
                    for (int i = 0; i < cursor.getColumnCount(); i++) result += cursor.getFloat(i);
                    item.setScore(result / cursor.getColumnCount());
                }
                cursor.close();
            }

            if (item.getScore() >= 1) {
                item.setState(getActivityState(gameTypeId, id));
            }
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Returns the scoreBucket of the id's review-state row (cycle above 0, not marked known) that
     * has a non-zero correct-answer date. When several rows qualify, the last one read wins; the
     * result is 0 when none qualifies or the query fails.
     */
    public final int getActivityState(int gameTypeId, int idRow) {
        int state = 0;

        try {
            long now = AppUtils.getCurrentTime();
            String sql = "Select activityCorrectAnswerDate, activityCycle from " + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId + " and p_WP_ID = " + idRow
                    + " and activityState != 0 and activityCycle > 0 and isKnow != 1";

            Cursor cursor = UserDataDatabase.getInstance(contextWeakReference.get()).query(sql);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        if (cursor.getLong(0) != 0) {
                            long activityDate = cursor.getLong(0);
                            int activityCycle = cursor.getInt(1);
                            int days = (int) (((now - activityDate) / 1000) / 86400);
                            state = new ProgressSql().scoreBucket(activityCycle, days);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return state;
    }

    /**
     * Review-state rows only; see the overload.
     */
    public final String buildWordsQuery(int gameTypeId, String levels, IdList wp) {
        return buildWordsQuery(gameTypeId, levels, wp, true);
    }

    /** reviewOnly false keeps the words in any state (learning, review or known). */
    public final String buildWordsQuery(int gameTypeId, String levels, IdList wp, boolean reviewOnly) {
        // With no ids given, all ids of the levels from buildTranslationQuery are used.
        if (wp == null) {
            wp = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, buildTranslationQuery(gameTypeId, levels));
        }

        // Callers read the columns by index: 0 is the id, 1 the correct-answer date, 2 the cycle,
        // 3 the state and 4 the best mask.
        String buildQuery = "Select distinct p_WP_ID, activityCorrectAnswerDate, activityCycle,"
                + " activityState, gamesBestAnswerStatus from " + ProgressSql.progressTable(gameTypeId) + " where languageID = "
                + languageId + (reviewOnly ? " and activityState != 0 and activityCycle > 0 and isKnow != 1" : "") + " and p_WP_ID in ("
                + wp.getIds() + ")";

        return buildQuery;
    }

    /**
     * Lists the ids presented in groups of the levels that also have a row in both the
     * translation-language and learning-language translation tables. levels is inserted as is into
     * IN (...), for example "1,2". When showAdult is true, a join on Words or Phrases keeps only
     * rows with Adult != 1.
     */
    public final String buildTranslationQuery(int gameTypeId, String levels) {
        String translationDbName = gameTypeId == 2 ? "Words_" + translationLanguageId + ".WordTranslations"
                : "Phrases_" + translationLanguageId + ".PhraseTranslations";
        String databaseName = gameTypeId == 2 ? "Words_" + languageId + ".WordTranslations"
                : "Phrases_" + languageId + ".PhraseTranslations";
        String tableName = gameTypeId == 2 ? "Words" : "Phrases";
        String idName = gameTypeId == 2 ? "WordID" : "PhraseID";
        return ("Select a." + idName + " from (Select " + idName + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in ("
                + levels + ")))) as a Join " + translationDbName + " as b on b." + idName + " = a." + idName + " Join "
                + databaseName + " as c on c." + idName + " = a." + idName
                + (showAdult ? " Join " + tableName + " as d on d." + idName
                + " = a." + idName + " and Adult != 1" : ""));
    }

    /**
     * Same id list as buildTranslationQuery, limited to the groups of one topic.
     */
    public final String buildTopicQuery(int gameTypeId, int topicId, String levels) {
        String translationDbName = gameTypeId == 2 ? "Words_" + translationLanguageId + ".WordTranslations"
                : "Phrases_" + translationLanguageId + ".PhraseTranslations";
        String databaseName = gameTypeId == 2 ? "Words_" + languageId + ".WordTranslations"
                : "Phrases_" + languageId + ".PhraseTranslations";
        String tableName = gameTypeId == 2 ? "Words" : "Phrases";
        String idName = gameTypeId == 2 ? "WordID" : "PhraseID";
        return ("Select a." + idName + " from (Select " + idName + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levels + ") and TopicID = " + topicId + "))) as a Join " + translationDbName + " as b on b." + idName + " = a." + idName + " Join "
                + databaseName + " as c on c." + idName + "  = a." + idName
                + (showAdult ? " Join " + tableName + " as d on d." + idName
                + " = a." + idName + " and Adult != 1" : ""));
    }

    /**
     * Same id list again, limited to the groups of one topic and subtopic. getTopicsWithSubtopics
     * and the ratio methods use it to list a subtopic's ids.
     */
    public final String buildSubtopicQuery(int gameTypeId, int topicId, int subtopicId, String levels) {
        String translationDbName = gameTypeId == 2 ? "Words_" + translationLanguageId + ".WordTranslations"
                : "Phrases_" + translationLanguageId + ".PhraseTranslations";
        String databaseName = gameTypeId == 2 ? "Words_" + languageId + ".WordTranslations"
                : "Phrases_" + languageId + ".PhraseTranslations";
        String tableName = gameTypeId == 2 ? "Words" : "Phrases";
        String idName = gameTypeId == 2 ? "WordID" : "PhraseID";
        return ("Select a." + idName + " from (Select " + idName + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levels + ") and TopicID = " + topicId + " and SubtopicID = " + subtopicId + "))) as a Join " + translationDbName + " as b on b." + idName + " = a." + idName + " Join "
                + databaseName + " as c on c." + idName + "  = a." + idName
                + (showAdult ? " Join " + tableName + " as d on d." + idName
                + " = a." + idName + " and Adult != 1" : ""));
    }

    /**
     * Clears from mask the flags of games the settings switch off. For words these are ids 212 and
     * 213 with showKnown, 209 when locked, and 213 and 214 in hard mode; other types use the
     * listed 303 to 311 ids. Applying it to both a row's best mask and the full mask stops
     * switched-off games from mattering in comparisons. With every setting off and gameMode not 8,
     * 255 comes back unchanged.
     */
    public final int applyFilterMask(int gameTypeId, int mask) {
        int currentMask = mask;
        if (gameTypeId == 2) {
            if (showKnown) {
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 212);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 213);
            }
            if (!unlocked) {
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 209);
            }
            if (hardMode) {
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 213);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 214);
            }
        } else {
            if (showKnown) {
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 306);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 311);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 308);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 309);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 307);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 310);
            }
            if (!unlocked) {
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 304);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 306);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 305);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 309);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 308);
            }
            if (hardMode) {
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 303);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 305);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 307);
                currentMask &= ~AppUtils.getGameFlag(gameTypeId, 311);
            }
        }
        // In gameMode 8, when exactly one batch item matches the first item's game, the 209/304
        // flag is dropped as well.
        if (gameMode == 8 && countMatchingGameItems() == 1) {
            return ~AppUtils.getGameFlag(gameTypeId, gameTypeId == 2 ? 209 : 304) & currentMask;
        } else {
            return currentMask;
        }
    }

    /**
     * Counts batch items whose iteration id equals the first item's game id, or all items when
     * that game id is 216 or 312; it returns -1 when there is no batch. For example, items (game
     * 210, iteration 210) and (game 210, iteration 211) give 1.
     */
    public final int countMatchingGameItems() {
        if (items != null && !items.isEmpty()) {
            int preloadedCount = 0;
            int preloadedGameId = items.get(0).getGameId();
            for (WordResult item : items) {
                if (item.getIterationId() == preloadedGameId || preloadedGameId == 216 || preloadedGameId == 312)
                    preloadedCount++;
            }
            return preloadedCount;
        }
        return -1;
    }

    /**
     * Returns the ids in review state, not marked known, whose learnedDay falls in a window and
     * that are still presented in the levels. daysOffset 0 means learned before 180 days ago, and
     * 1 means today from its start until now. Any other value, such as -7, means from seven days
     * before the start of today up to the start of today.
     */
    public ArrayList<String> getLearnedIdsByDay(int gameTypeId, int daysOffset, String levels) {
        ArrayList<String> learnedIds = new ArrayList<>();
        int days = new RemoteConfigReader().getStartWeekday(contextWeakReference.get());
        Calendar calendar = AppUtils.getLocalCalendar();
        calendar.setFirstDayOfWeek(days);
        calendar.setTimeInMillis(AppUtils.getStartOfToday());
        long endTime = AppUtils.getStartOfToday();
        long startTime;

        if (daysOffset == 0) {
            calendar.add(Calendar.DATE, -180);
            startTime = calendar.getTimeInMillis();
        } else if (daysOffset == 1) {
            calendar.setTimeInMillis(AppUtils.getStartOfToday());
            startTime = calendar.getTimeInMillis();
            endTime = AppUtils.getCurrentTime();
        } else {
            calendar.add(Calendar.DATE, daysOffset);
            startTime = calendar.getTimeInMillis();
            endTime = AppUtils.getStartOfToday();
        }

        try {
            AppUtils.formatDate(startTime, "yyyy-MM-dd-HH:mm");
            AppUtils.formatDate(endTime, "yyyy-MM-dd-HH:mm");
            Cursor cursor;
            // Offset 0 has only the upper bound, and the other windows include their start and
            // exclude their end.
            String buildQuery = ("Select distinct p_WP_ID from " + ProgressSql.progressTable(gameTypeId) + " where languageID = " + languageId + " and "
                    + (daysOffset == 0 ? "learnedDay" + " < " + startTime : "learnedDay" + " >= " + startTime + " and "
                    + "learnedDay" + " < " + endTime) + " and "
                    + "activityState" + " != " + 0 + " and "
                    + "activityCycle" + " > 0 and "
                    + "isKnow" + " != 1");
            cursor = UserDataDatabase.getInstance(contextWeakReference.get()).query(buildQuery);
            String ids = "";

            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    // The ids are wrapped in parentheses here because buildTranslationQueryIn
                    // inserts them right after IN.
                    ids = "(";
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ids += cursor.getString(0);
                        if (!cursor.isLast()) {
                            ids += ",";
                        }
                        cursor.moveToNext();
                    }

                    ids += ")";
                }
                cursor.close();
            }

            // With no learned ids the string stays empty and the second query is skipped.
            if (!ids.isEmpty()) {
                String buildSecondQuery = buildTranslationQueryIn(gameTypeId, levels, ids);

                Database db;
                // The second query runs on the words or phrases database because it reads
                // Presentations and the translation tables, not progress.
                if (gameTypeId == 2)
                    db = WordsDatabase.getInstance(contextWeakReference.get());
                else
                    db = PhrasesDatabase.getInstance(contextWeakReference.get());
                cursor = db.query(buildSecondQuery);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            learnedIds.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return learnedIds;
    }

    /**
     * buildTranslationQuery narrowed to ids, which must include their parentheses, for example
     * "(3,7)".
     */
    public final String buildTranslationQueryIn(int gameTypeId, String levels, String ids) {
        String translationDbName = gameTypeId == 2 ? "Words_" + translationLanguageId + ".WordTranslations"
                : "Phrases_" + translationLanguageId + ".PhraseTranslations";
        String databaseName = gameTypeId == 2 ? "Words_" + languageId + ".WordTranslations"
                : "Phrases_" + languageId + ".PhraseTranslations";
        String tableName = gameTypeId == 2 ? "Words" : "Phrases";
        String idName = gameTypeId == 2 ? "WordID" : "PhraseID";
        return ("Select a." + idName + " from (Select " + idName + " from Presentations where " + idName + " in " + ids + " and PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levels + ")))) as a Join " + translationDbName + " as b on b." + idName + " = a." + idName + " Join "
                + databaseName + " as c on c." + idName + " = a." + idName
                + (showAdult ? " Join " + tableName + " as d on d." + idName
                + " = a." + idName + " and Adult != 1" : ""));
    }

    /**
     * Returns {distinct learned days, rows with learnedDay, state and cycle all non-zero, rows
     * with all three zero}. It covers items with any best-answer flag that are not marked known,
     * grouped by id and ordered by learnedDay. Rows with only some of the three values set count
     * in neither entry 1 nor entry 2.
     */
    public int[] getDailyStats(int gameTypeId) {
        int[] progress = new int[3];
        Database db;
        Cursor cursor;
        String dbName;
        try {
            db = UserDataDatabase.getInstance(contextWeakReference.get());
            dbName = gameTypeId == 2 ? "FEL_Words.db" : "FEL_Phrases.db";
            // "FEL_Words.db" becomes "FEL_Words", the name used both to attach and later to
            // detach.
            dbName = dbName.replace(".db", "");
            String buildQuery = "SELECT learnedDay, activityState, activityCycle" +
                    "    FROM Groups AS g" +
                    "    LEFT JOIN GroupRelations AS gr ON g.GroupID = gr.GroupID" +
                    "    LEFT JOIN Presentations AS p ON p.PresentationID = gr.PresentationID" +
                    "    LEFT JOIN " + (gameTypeId == 2 ? "progressWords" : "progressPhrases") + " AS i ON i.p_WP_ID = p." + (gameTypeId == 2 ? "WordID" : "PhraseID") +
                    "    WHERE languageID = " + languageId + " and gamesBestAnswerStatus != 0 and isKnow != 1 group by p_WP_ID" +
                    "    ORDER BY learnedDay ASC";
            db.attach(contextWeakReference.get(), dbName);
            cursor = db.query(buildQuery);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Calendar calendar = AppUtils.getLocalCalendar();
                    long prevTime = 0;

                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // Same date reduction as in getMediaProgress. The ordering keeps equal
                            // dates adjacent, so each new date adds one to entry 0.
                            calendar.setTime(dateFormat.parse(dateFormat.format(new Date(cursor.getLong(0)))));
                            if (prevTime != calendar.getTimeInMillis()) {
                                progress[0] += 1;
                            }
                            if (cursor.getInt(cursor.getColumnIndex("learnedDay")) != 0 && cursor.getInt(cursor.getColumnIndex("activityState")) != 0 && cursor.getInt(cursor.getColumnIndex("activityCycle")) != 0) {
                                progress[1] += 1;
                            } else if (cursor.getInt(cursor.getColumnIndex("learnedDay")) == 0 && cursor.getInt(cursor.getColumnIndex("activityState")) == 0 && cursor.getInt(cursor.getColumnIndex("activityCycle")) == 0) {
                                progress[2] += 1;
                            }
                            prevTime = calendar.getTimeInMillis();
                            cursor.moveToNext();
                        }
                    } catch (Exception ignored) {
                    }
                }
                cursor.close();
            }
            // Detach only runs when nothing threw before it.
            db.detach(contextWeakReference.get(), dbName);
        } catch (Exception e) {
        }
        return progress;
    }

    /**
     * Runs on the main thread after doInBackground.
     */
    @Override
    public void onPostExecute(Void aVoid) {
        finishTask(aVoid);
    }

    /**
     * Sets the sync status for ids 2 and 3 to false and starts one DataUpdateTask for each. It
     * then posts MessageEvent 16 and calls onComplete on the listener set through
     * setProgressListener.
     */
    public void finishTask(Void aVoid) {
        AppPreferences.setSynchronizationStatus(contextWeakReference.get(), languageId, 2, false);
        AppPreferences.setSynchronizationStatus(contextWeakReference.get(), languageId, 3, false);

        new DataUpdateTask(contextWeakReference.get()).execute(languageId, 2, 3);
        new DataUpdateTask(contextWeakReference.get()).execute(languageId, 3, 3);

        EventBus.getDefault().post(new MessageEvent(16));
        if (listener != null) {
            listener.getListener().onComplete();
        }
    }

    /**
     * Replaces any listener already held, and creates the holder if needed.
     */
    public void setProgressListener(ProgressListener listener) {
        getListenerHolder().setListener(listener);
    }

    public final ListenerHolder getListenerHolder() {
        if (listener != null) return listener;
        listener = new ListenerHolder();
        return listener;
    }

    /**
     * onProgress gets a whole percentage during updateProgress, and onComplete comes from
     * finishTask.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onComplete();
    }

    /**
     * Lets the task keep one lazily created reference whose listener can be swapped.
     */
    public static class ListenerHolder {
        public ProgressListener listener;

        public ProgressListener getListener() {
            return listener;
        }

        public void setListener(ProgressListener listener) {
            this.listener = listener;
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        cancel(true);
    }

    /**
     * Progress shown on the game circle: for the words (or phrases) of the topic and subtopic in
     * the levels (the whole levels when topic or subtopic is not above 0), the share whose best
     * answers hold the game's flag (in learning or past it), or every game flag for the course.
     */
    public class ProgressCalculator {

        /**
         * Share of the items whose best mask holds this game's flag, counting rows in any state.
         */
        public float getGameProgress(int gameTypeId, int topicId, int subtopicId, int gameId, String levels) {
            return shareWithMask(gameTypeId, topicId, subtopicId, levels, AppUtils.getGameFlag(gameTypeId, gameId), true);
        }

        /**
         * Share of the review-state items whose best mask holds every flag the settings leave on.
         */
        public float getCourseProgress(int gameTypeId, int topicId, int subtopicId, String levels) {
            return shareWithMask(gameTypeId, topicId, subtopicId, levels, applyFilterMask(gameTypeId, gameTypeId == 2 ? 255 : 4095), false);
        }

        /**
         * The result is done divided by the id count, capped at 1: 8 ids with 6 matching rows give
         * 0.75. It returns 0 for no ids, for mask 0 or on any error.
         */
        private float shareWithMask(int gameTypeId, int topicId, int subtopicId, String levels, int mask, boolean anyState) {
            try {
                String idsQuery = subtopicId > 0 ? buildSubtopicQuery(gameTypeId, topicId, subtopicId, levels)
                        : topicId > 0 ? buildTopicQuery(gameTypeId, topicId, levels) : buildTranslationQuery(gameTypeId, levels);
                IdList wp = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, idsQuery);
                if (wp.getCount() <= 0 || mask == 0) return 0F;
                int done = 0;
                Cursor cursor = UserDataDatabase.getInstance(contextWeakReference.get()).query(buildWordsQuery(gameTypeId, levels, wp, !anyState));
                if (cursor != null) {
                    // moveToNext from before the first row visits every row, including a single
                    // one.
                    while (cursor.moveToNext()) {
                        int best = cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus"));
                        if ((best & mask) == mask) done++;
                    }
                    cursor.close();
                }
                return Math.min(1F, (float) done / wp.getCount());
            } catch (Exception e) {
                return 0F;
            }
        }
    }

    /**
     * Writes a batch of answers into the progress tables and offers the score helpers used by the
     * topic screens. Because it is an inner class, it reads the outer task's settings, ids and
     * listener directly.
     */
    public class ProgressUpdater extends ProgressSql {
        /**
         * In the review step, answer values 1 and 2 advance the cycle, and any other value
         * restarts it at cycle 1.
         */
        public final int STATE_NONE = -1, STATE_LEARNING = 1, STATE_REVIEW = 2;

        /**
         * Applies each answer to its progress row within one transaction, with the three indices
         * dropped for the batch and recreated after it. On failure the batch is rolled back and
         * the whole list is retried after 300 ms, up to three times. Attempts 1 to 3 retry, and a
         * fourth failure resets retryCount to 0. An empty list or a cleared Context counts as
         * success.
         */
        public void updateProgress(ArrayList<WordResult> progressResults) {
            retryCount++;
            boolean success = true;
            if (progressResults != null && !progressResults.isEmpty() && contextWeakReference != null && contextWeakReference.get() != null) {
                long currentTimestamp = AppUtils.getCurrentTime();
                CourseContentManager adaptiveManager = new CourseContentManager(contextWeakReference.get(), languageId);
                Database db = UserDataDatabase.getInstance(contextWeakReference.get());
                if (db != null) {
                    try {
                        // Opened first so the index drops, every row and the index re-creation
                        // commit or roll back together.
                        db.database.beginTransaction();
                        db.execute("DROP index wpIndex");
                        db.execute("DROP index bestIndex");
                        db.execute("DROP index actStateIndex");

                        int index = 0;
                        while (index < progressResults.size()) {
                            WordResult item = progressResults.get(index);
                            int gameTypeId = item.getType();
                            int wordId = item.getWordId();
                            if (gameMode != 10) {
                                // A stamped answer sets the time used for this item and for every
                                // later item in the batch that has no stamp of its own.
                                if (item.getTimestamp() > 0) {
                                    currentTimestamp = item.getTimestamp();
                                }

                                int gameMask = AppUtils.getGameFlag(gameTypeId, item.getGameId());
                                // Games 216 and 312 use their own flag for the iteration masks,
                                // and other games use the iteration id.
                                int gameId = (item.getGameId() == 216 || item.getGameId() == 312) ? item.getGameId() : item.getIterationId();
                                int iterationMask = AppUtils.getGameFlag(gameTypeId, gameId);

                                // mask a word needs in its best answers to count as fully played
                                int requiredMask;
                                // With custom games, the required mask is the base game 201/301
                                // plus the selected games of this type: below 300 for words and
                                // 300 and up for type 3. For example, words with selected games
                                // 203 and 305 give the flags of 201 and 203.
                                if (!selectedItems.isEmpty()) {
                                    List<Integer> selectedGames = AppPreferences.getLearnGames(contextWeakReference.get());
                                    int prefixMask = AppUtils.getGameFlag(gameTypeId, gameTypeId == 2 ? 201 : 301);
                                    for (int selectedGame : selectedGames) {
                                        if (gameTypeId == 2 && selectedGame < 300)
                                            prefixMask |= AppUtils.getGameFlag(gameTypeId, selectedGame);
                                        if (gameTypeId == 3 && selectedGame >= 300)
                                            prefixMask |= AppUtils.getGameFlag(gameTypeId, selectedGame);
                                    }
                                    requiredMask = applyFilterMask(gameTypeId, prefixMask);
                                } else {
                                    requiredMask = applyFilterMask(gameTypeId, gameTypeId == 2 ? 255 : 4095);
                                }
                                // Only live answers with no stamp raise the dashboard event, and
                                // only when notifyChanges is on.
                                if (item.getTimestamp() <= 0 && notifyChanges) {
                                    EventBus.getDefault().post(new DashEvent(gameTypeId, 102, wordId));
                                }

                                long sessionDay = currentTimestamp, correctDate = 0, expiration = 0, learnedDay = 0;
                                int gamesPlayed = 0, gamesBest = 0, gamesLast = 0, iterationsPlayed = 0, iterationsBest = 0,
                                        iterationsLast = 0, correctness = 0, activityState = 0, activityCycle = 0,
                                        sessionIterations = 0, timestamp = 0, changed = -1;
                                // 1 inserts a new row, 2 updates the existing one
                                int rowAction;

                                // Columns read below by index: 0 played, 1 best, 2 last, 3
                                // iterations played, 4 iterations best, 5 iterations last, 6
                                // correct date, 7 cycle, 8 state, 9 expiration, 10 session day, 11
                                // session iterations, 12 timestamp, 13 learnedDay.
                                Cursor cursor = db.query(selectStatusQuery(languageId, gameTypeId, wordId));
                                if (cursor != null) {
                                    // No row yet, so the item is inserted below with default
                                    // values.
                                    if (cursor.getCount() <= 0) {
                                        rowAction = 1;
                                    } else {
                                        cursor.moveToFirst();
                                        gamesPlayed = cursor.getInt(0) | gameMask;
                                        iterationsPlayed = cursor.getInt(3) | iterationMask;
                                        correctDate = cursor.getLong(6);
                                        activityCycle = cursor.getInt(7);
                                        activityState = cursor.getInt(8);
                                        // An unset expiration is taken as the current answer time.
                                        expiration = cursor.getLong(9) == 0 ? currentTimestamp : cursor.getLong(9);
                                        sessionDay = clampSessionDay(cursor.getLong(10));
                                        // When clampSessionDay replaced the day stamp, a new
                                        // session mask starts with only this iteration; otherwise
                                        // the iteration is added.
                                        sessionIterations = sessionDay != cursor.getLong(10) ? iterationMask
                                                : cursor.getInt(11) | iterationMask;
                                        timestamp = cursor.getInt(12);
                                        learnedDay = cursor.getLong(13);
                                        item.getIterationId();

                                        // A correct answer adds this game's bits to every mask.
                                        // changed becomes 1 only when the best mask gains this
                                        // game's bit, and timestamp records that bit.
                                        if (item.getAnswer() != 0) {
                                            gamesBest = cursor.getInt(1) | gameMask;
                                            gamesLast = cursor.getInt(2) | gameMask;
                                            iterationsBest = cursor.getInt(4) | iterationMask;
                                            iterationsLast = cursor.getInt(5) | iterationMask;
                                            if ((cursor.getInt(1) & gameMask) == 0) {
                                                timestamp |= gameMask;
                                                changed = 1;
                                            } else {
                                                changed = -1;
                                            }

                                            // A row already in review (cycle > 0) without the base
                                            // bit gets the base bit in all four masks, on top of
                                            // this game's bits.
                                            int questionMask = AppUtils.getGameFlag(gameTypeId, gameTypeId == 2 ? 201 : 301);
                                            if (activityCycle > 0 && (gamesBest & questionMask) == 0) {
                                                gamesBest = gamesBest | questionMask;
                                                gamesLast = gamesLast | questionMask;
                                                iterationsBest = iterationsBest | questionMask;
                                                iterationsLast = iterationsLast | questionMask;
                                                timestamp |= questionMask;
                                                changed = 1;
                                            }
                                            correctness = 1;
                                        } else {
                                            // A wrong answer keeps the best masks and clears this
                                            // game's bit from the last-answer masks.
                                            gamesBest = cursor.getInt(1);
                                            gamesLast = cursor.getInt(2) & ~gameMask;
                                            iterationsBest = cursor.getInt(4);
                                            iterationsLast = cursor.getInt(5) & ~iterationMask;
                                            changed = -1;
                                            correctness = 0;
                                        }

                                        // The best mask is filtered in the same way as
                                        // requiredMask, so switched-off games do not block
                                        // advancement.
                                        int bestLearnScoreMask = applyFilterMask(gameTypeId, gamesBest);
                                        item.getPoints();
                                        cursor.getInt(1);
                                        // Review advancement is considered only once the filtered
                                        // best mask holds every bit of the required mask.
                                        if ((bestLearnScoreMask & requiredMask) == requiredMask) {
                                            int previousState = cursor.getInt(8);
                                            item.getPoints();
                                            // Bucket computed from the cycle and the whole days
                                            // between the answer time and the stored correct date.
                                            int currentScore = scoreBucket(activityCycle, (int) ((currentTimestamp - correctDate) / 86400000L));
                                            // Any other answer value, including 0, restarts at
                                            // cycle 1. It keeps the stored correct date and state
                                            // and recomputes the due time from that date.
                                            if (item.getAnswer() != STATE_REVIEW && item.getAnswer() != STATE_LEARNING) {
                                                if ((timestamp & AppUtils.getGameFlag(gameTypeId, 411)) == 0)
                                                    timestamp |= AppUtils.getGameFlag(gameTypeId, 411);
                                                expiration = reviewDueMillis(1, correctDate);
                                                changed = 1;
                                                activityCycle = 1;
                                            } else if (activityCycle == 0 || (currentScore != 0 && currentScore != 5)) {
                                                if (item.getTimestamp() > 0) {
                                                    correctDate = item.getTimestamp();
                                                } else {
                                                    correctDate = AppUtils.getCurrentTime();
                                                }
                                                activityCycle++;
                                                if ((timestamp & AppUtils.getGameFlag(gameTypeId, 411)) == 0)
                                                    timestamp |= AppUtils.getGameFlag(gameTypeId, 411);
                                                // State 2 is kept once reached, reaching cycle 5
                                                // also sets it, and state 2 pins the cycle at 5. For
                                                // example, cycle 4 with state 1 becomes cycle 5 with
                                                // state 2, while cycle 2 with state 2 jumps to 5.
                                                activityState = previousState == 2 ? 2 : 1;
                                                if (activityCycle == 5)
                                                    activityState = 2;
                                                if (activityState == 2) {
                                                    activityCycle = 5;
                                                }
                                                expiration = reviewDueMillis(activityCycle, correctDate);
                                                // The first advancement of an item that had state 0
                                                // sets flag 412 and records its learned day.
                                                if (previousState == 0) {
                                                    timestamp |= AppUtils.getGameFlag(gameTypeId, 412);
                                                    learnedDay = correctDate;
                                                }
                                                changed = 1;
                                            }
                                        }
                                        rowAction = 2;
                                    }
                                    cursor.close();
                                } else {
                                    // Without a cursor the item is not written and success stays
                                    // false. All later items then skip their writes too, and the
                                    // batch is rolled back and retried.
                                    rowAction = -1;
                                    success = false;
                                }

                                if (success) {
                                    ProgressSql.progressTable(gameTypeId);
                                    // New row: a correct answer starts the best and last masks at
                                    // this game's bits, and a wrong one leaves them 0. The cycle,
                                    // state, correct date, expiration and learnedDay stay 0, while
                                    // changed is 1.
                                    if (rowAction == 1) {
                                        if (item.getAnswer() != 0) {
                                            timestamp |= gameMask;
                                            correctness = 1;
                                            gamesBest = gameMask;
                                            gamesLast = gamesBest;
                                            iterationsBest = iterationMask;
                                            iterationsLast = iterationsBest;
                                        }
                                        ContentValues values = new ContentValues();
                                        values.put("p_WP_ID", wordId);
                                        values.put("languageID", languageId);
                                        values.put("gamesPlayedStatus", gameMask);
                                        values.put("gamesBestAnswerStatus", gamesBest);
                                        values.put("gamesLastAnswerStatus", gamesLast);
                                        values.put("iterationsPlayedStatus", iterationMask);
                                        values.put("iterationsBestAnswerStatus", iterationsBest);
                                        values.put("iterationsLastAnswerStatus", iterationsLast);
                                        values.put("answers", 1);
                                        values.put("correctness", correctness);
                                        values.put("activityState", activityState);
                                        values.put("activityCorrectAnswerDate", correctDate);
                                        values.put("activityCycle", activityCycle);
                                        values.put("activityExpiration", expiration);
                                        values.put("sessionDayStamp", sessionDay);
                                        values.put("sessionIterationsPlayedStatus", iterationMask);
                                        values.put("sessionOptions", 0);
                                        values.put("views", 1);
                                        values.put("changed", 1);
                                        values.put("timestamp", timestamp);
                                        values.put("learnedDay", learnedDay);
                                        success = db.insert(ProgressSql.progressTable(gameTypeId), "", values);
                                    } else {
                                        // changed and learnedDay are written only when set, so
                                        // otherwise the stored values stay.
                                        String changedSql = changed != -1 ? "changed = " + changed + ", " : "";
                                        String learnedSql = learnedDay != 0 ? "learnedDay = " + learnedDay + ", " : "";
                                        // answers and views grow by 1, and correctness grows by 1
                                        // only on a correct answer.
                                        success = db.execute("update " + ProgressSql.progressTable(gameTypeId) + " set "
                                                + "gamesPlayedStatus" + " = " + gamesPlayed + ", "
                                                + "gamesBestAnswerStatus" + " = " + gamesBest + ", "
                                                + "gamesLastAnswerStatus" + " = " + gamesLast + ", " + "iterationsPlayedStatus" + " = "
                                                + iterationsPlayed + ", " + "iterationsBestAnswerStatus" + " = "
                                                + iterationsBest + ", " + "iterationsLastAnswerStatus" + " = "
                                                + iterationsLast + ", " + "answers" + " = "
                                                + "answers" + " + 1, " + "correctness" + " = " + "correctness"
                                                + " + " + correctness + ", " + "activityState" + " = "
                                                + activityState + ", " + "activityCorrectAnswerDate" + " = "
                                                + correctDate + ", " + "activityCycle" + " = " + activityCycle + ", "
                                                + "activityExpiration" + " = " + expiration + ", "
                                                + "sessionDayStamp" + " = " + sessionDay + ", "
                                                + "sessionIterationsPlayedStatus" + " = "
                                                + sessionIterations + ", " + "views" + " = " + "views" + " + 1, "
                                                + changedSql + learnedSql + "timestamp" + " = " + timestamp + " where "
                                                + "languageID" + " = " + languageId + " and " + "p_WP_ID" + " = "
                                                + wordId);
                                    }
                                    // A failed write stops the loop. The transaction is then not
                                    // marked successful, so the whole batch rolls back.
                                    if (!success) break;

                                    if (listener != null) {
                                        // Reported before the index moves on, so 4 items give 0,
                                        // 25, 50 and 75.
                                        float value = (float) index / progressResults.size() * 100f;
                                        listener.getListener().onProgress(Math.round(value));
                                    }
                                }
                            } else {
                                // gameMode 10 hands every answer and its correctness to
                                // CourseContentManager and writes nothing to the progress table
                                // here.
                                adaptiveManager.recordAnswer(extraName, gameTypeId, extraId, wordId,
                                        item.getAnswer() != 0);
                            }

                            index++;
                        }

                        // Indices are rebuilt on both progress tables whatever types the batch
                        // contained.
                        db.execute("create index wpIndex on " + ProgressSql.progressTable(2) + " (p_WP_ID)");
                        db.execute("create index bestIndex on " + ProgressSql.progressTable(2) + " (gamesBestAnswerStatus)");
                        db.execute("create index actStateIndex on " + ProgressSql.progressTable(2) + " (activityState)");

                        db.execute("create index wpIndex on " + ProgressSql.progressTable(3) + " (p_WP_ID)");
                        db.execute("create index bestIndex on " + ProgressSql.progressTable(3) + " (gamesBestAnswerStatus)");
                        db.execute("create index actStateIndex on " + ProgressSql.progressTable(3) + " (activityState)");

                        // The sync is started before the transaction is marked successful.
                        if (gameMode == 10) {
                            new ProgressSyncTask(contextWeakReference.get()).startSync();
                        }
                        if (success) db.database.setTransactionSuccessful();

                    } catch (Exception e) {
                        success = false;
                    } finally {
                        // endTransaction without setTransactionSuccessful rolls every write in the
                        // batch back.
                        SQLiteDatabase database = db.database;
                        if (database != null && database.inTransaction()) {
                            db.database.endTransaction();
                        }
                    }
                }
            }
            // Retries the same list after a 300 ms wait; an interrupted sleep retries at once.
            if (!success && retryCount <= 3) {
                try {
                    Thread.sleep(300);
                    updateProgress(progressResults);
                } catch (Exception ee) {
                    updateProgress(progressResults);
                }
            } else {
                retryCount = 0;
            }
        }

        /**
         * Returns the stored stamp when less than a full day separates its start of day from now,
         * and the current time otherwise. A stamp at 23:00 yesterday with now at 09:00 is 33 hours
         * from its day start, so it gives now. A stamp at 08:00 today is kept.
         */
        public final long clampSessionDay(long sessionDay) {
            long start = AppUtils.getStartOfDay(sessionDay);
            long diff = AppUtils.getCurrentTime() - start;
            long days = diff / (1000L * 60 * 60 * 24);
            AppUtils.getCurrentTime();
            // a day stamp older than today is replaced by the current time
            if (days >= 1) {
                start = AppUtils.getCurrentTime();
            } else {
                start = sessionDay;
            }
            return start;
        }

        /**
         * knownCount starts as the total minus the rows, then adds back the rows in bucket 0 or 5,
         * and the result scales progressScore by knownCount / totalCount. For example, 10 items
         * with 4 rows, one of them in bucket 5, give 7 and progressScore × 0.7. No rows returns
         * progressScore unchanged, and a null cursor or an error gives 0.
         */
        public final float scoreByCount(Database db, String selectQuery, float totalCount, float progressScore) {
            Cursor cursor;

            float knownCount = totalCount;
            try {
                cursor = db.query(selectQuery);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        knownCount = knownCount - cursor.getCount();
                        long now = AppUtils.getCurrentTime();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {

                            long activityDate = cursor.getLong(0);
                            int activityCycle = cursor.getInt(1);
                            int days = (int) (((now - activityDate) / 1000) / 86400);
                            int bucket = scoreBucket(activityCycle, days);

                            if (bucket == 0 || bucket == 5) {
                                knownCount += 1;
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                        return progressScore * (knownCount / totalCount);
                    }
                    cursor.close();
                    return progressScore;

                } else
                    return 0f;
            } catch (Exception ee) {
                return 0;
            }
        }

        /**
         * Divides each column of the first row by totalRecords and averages over the columns:
         * columns 6 and 4 with 10 records give (0.6 + 0.4) / 2 = 0.5. It returns 0 on a null or
         * empty cursor or an error, and logs the query whenever the result is 0.
         */
        public final float averageColumns(Database db, String query, float totalRecords) {
            float fullResult = 0f;
            Cursor cursor;
            try {
                cursor = db.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        float columnCount = cursor.getColumnCount();
                        float summaryResult = 0;
                        for (int i = 0; i < columnCount; i++) {
                            summaryResult += cursor.getFloat(i) / totalRecords;
                        }
                        fullResult = summaryResult / columnCount;
                    } else {
                        Log.e("djfkbnaskoireun", "cursor.getCount() < 0");
                        fullResult = 0f;
                    }
                    cursor.close();
                } else {
                    Log.e("djfkbnaskoireun", "cursor == null");
                    fullResult = 0f;
                }
            } catch (Exception e) {
                Log.e("djfkbnaskoireun", "" + e.getMessage());
            }
            if (fullResult == 0f) {
                Log.e("djfkbnaskoireun", query);
            }
            return fullResult;
        }

        /**
         * First column of the first row divided by totalCount, for example 3 of 12 gives 0.25. It
         * returns 0 for no row or on an error.
         */
        public final float firstColumnRatio(Database db, String countKnownQuery, float totalCount) {
            Cursor cursor;
            float knownRatio = 0f;
            try {
                cursor = db.query(countKnownQuery);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        knownRatio = cursor.getFloat(0) / totalCount;
                    }
                    cursor.close();
                }
            } catch (Exception ee) {
            }
            return knownRatio;
        }

        /**
         * Subtopic score: the ratio from countKnownQuery plus the column average of
         * buildStatsQuery over the subtopic's ids. It returns 0 when the subtopic has no ids.
         */
        public float calcTopicScore(int gameTypeId, int topicId, int subtopicId, String levels) {
            String sql = buildSubtopicQuery(gameTypeId, topicId, subtopicId, levels);
            IdList wordIds = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);

            if (wordIds.getCount() > 0) {
                Database db = UserDataDatabase.getInstance(contextWeakReference.get());
                float knownRatio = firstColumnRatio(db, countKnownQuery(languageId, gameTypeId, wordIds.getIds()), wordIds.getCount());
                // When locked, 0 is passed to buildStatsQuery instead of the count of rows not
                // marked known.
                int knownCount = unlocked ? countKnown(gameTypeId, db, wordIds.getIds()) : 0;
                return knownRatio + averageColumns(db,
                        buildStatsQuery(languageId, gameTypeId, wordIds.getIds(), showKnown, hardMode, unlocked, knownCount,
                                false, selectedItems), wordIds.getCount());
            }
            return 0f;
        }

        /**
         * Share of the ids marked known. When wordIds is null, the ids and countTest come from the
         * subtopic query; otherwise the given list and count are used as they are. A null db falls
         * back to the user-data database.
         */
        public final float calcKnownRatio(int gameTypeId, Database db, String levels, int topicId, int subtopicId, float countTest, String wordIds) {
            if (db == null) db = UserDataDatabase.getInstance(contextWeakReference.get());
            float knownRatio = 0f;
            try {
                if (wordIds == null) {
                    String sql = buildSubtopicQuery(gameTypeId, topicId, subtopicId, levels);
                    IdList idList = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);
                    countTest = idList.getCount();
                    wordIds = idList.getIds();
                }
                Cursor query = db.query("Select count() from (select distinct p_WP_ID from " + ProgressSql.progressTable(gameTypeId) + " where languageID = "
                        + languageId + " and p_WP_ID in(" + wordIds + ") and isKnow = 1) as a");
                if (query != null) {
                    if (query.getCount() > 0) {
                        query.moveToFirst();
                        // An int divided by a float gives a fractional ratio, for example 3 / 12f
                        // = 0.25.
                        knownRatio = query.getInt(0) / countTest;
                    }
                    query.close();
                }
            } catch (Exception ignored) {
            }

            return knownRatio;
        }

        /**
         * Share of the subtopic's ids not marked known whose best mask has any bit of this game's
         * flag. It returns 0 on an error.
         */
        public float calcBestRatio(int gameTypeId, int topicId, int subtopicId, int gameId, String levels) {
            float avgScore = 0f;
            try {
                String sql = buildSubtopicQuery(gameTypeId, topicId, subtopicId, levels);
                IdList wordIds = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);
                float totalCount = wordIds.getCount();
                String listString = wordIds.getIds();
                Database db = UserDataDatabase.getInstance(contextWeakReference.get());

                int mask = AppUtils.getGameFlag(gameTypeId, gameId);
                // Number of ids not marked known: 10 ids with a ratio of 0.2 give 8.
                float countWp = Math.round((1f - calcKnownRatio(gameTypeId, db, levels, topicId, subtopicId, totalCount, String.valueOf(listString))) * totalCount);
                wordIds.getCount();
                // SUM of the boolean counts the rows whose best mask shares any bit with the game
                // mask.
                String buildQuery = "Select SUM((gamesBestAnswerStatus & " + mask + ") > 0) as g " + " from (Select distinct p_WP_ID, gamesBestAnswerStatus from " + ProgressSql.progressTable(gameTypeId) + " where languageID = " +
                        languageId + " and p_WP_ID in(" + listString + ") and isKnow != 1)";
                Cursor cursor;
                cursor = db.query(buildQuery);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (countWp > 0) {
                            // For example, 6 of 8 gives 0.75; the result stays 0 when no id is
                            // left.
                            avgScore = cursor.getFloat(0) / countWp;
                        }
                    }

                    cursor.close();
                }
            } catch (Exception ignored) {
            }
            return avgScore;
        }

        /**
         * Returns {score, score scaled by scoreByCount, known ratio} for a subtopic. With no ids
         * all three are 0, and with a score of 0 the first two are 0 while the known ratio stays.
         */
        public float[] calcStatsFor(int gameTypeId, int topicId, int subtopicId, String levels) {
            float[] stats = new float[3];
            try {
                String sql = buildSubtopicQuery(gameTypeId, topicId, subtopicId, levels);
                IdList wordIds = AppUtils.getIdsForQuery(contextWeakReference.get(), gameTypeId, sql);
                if (wordIds.getCount() > 0) {
                    Database db = UserDataDatabase.getInstance(contextWeakReference.get());
                    stats[2] = firstColumnRatio(db, countKnownQuery(languageId, gameTypeId, wordIds.getIds()), wordIds.getCount());
                    countKnownQuery(languageId, gameTypeId, wordIds.getIds());
                    int knownCount;
                    if (unlocked) {
                        knownCount = countKnown(gameTypeId, db, wordIds.getIds());
                    } else {
                        knownCount = 0;
                    }

                    String buildQuery = buildStatsQuery(languageId, gameTypeId, wordIds.getIds(), showKnown, hardMode, unlocked, knownCount, false, selectedItems);
                    stats[0] = averageColumns(db, buildQuery, wordIds.getCount());
                    buildStatsQuery(languageId, gameTypeId, wordIds.getIds(), showKnown, hardMode, unlocked, knownCount, false, selectedItems);

                    if (stats[0] > 0) {
                        // Rows in active state and not marked known; scoreByCount counts those in
                        // bucket 0 or 5 as done.
                        String buildQuery2 = "SELECT distinct activityCorrectAnswerDate, activityCycle, activityState, p_WP_ID " +
                                "from " + ProgressSql.progressTable(gameTypeId) + " where p_WP_ID in(" + wordIds.getIds() + ") and languageID = " + languageId + " and activityState != 0 and isKnow != 1";
                        stats[1] = scoreByCount(db, buildQuery2, wordIds.getCount(), stats[0]);
                        return stats;
                    }
                    stats[0] = 0f;
                    stats[1] = 0f;
                    return stats;
                }
                Log.e("djfkbnaskoireun", "countWp <= 0");
                return stats;
            } catch (Exception e) {
                Log.e("oerihnvjkerrev" + gameTypeId, "" + e.getMessage());
            }
            return stats;
        }
    }
}
