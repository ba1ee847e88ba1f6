/*
 * Computes a course's progress scores on a background thread and hands them to a listener on the
 * main thread. doInBackground reads the course id from its first parameter and averages media
 * progress for the alphabet part. It then scores each word and phrase level through levelScores,
 * which relies on querySubtopicIds, averageScores and the calculator field set just before each
 * level loop. Every per-level result and the alphabet value are written through ProgressStore, and
 * two progress ratios go to AppPreferences. A ScoreResult is built from whatever was accumulated,
 * even if a step threw, and onPostExecute passes it to the listener kept in the holder.
 */
package app.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.model.ScoreResult;

import ui.Logger;

/**
 * The Integer parameter is the course id; only the first one is read.
 */
public class LevelProgressTask extends AsyncTask<Integer, Void, ScoreResult> {

    public interface ResultListener { void onResult(ScoreResult result); }

    /**
     * Created lazily by holder(), so setListener works on a fresh task; deliverResult reads the
     * field directly and skips delivery while it is still null.
     */
    public static class ListenerHolder { public ResultListener listener; }
    public ListenerHolder holder;
    public final ListenerHolder holder() { return holder != null ? holder : (holder = new ListenerHolder()); }

    public void setListener(ResultListener l) { holder().listener = l; }

    /**
     * A weak reference, so the running task does not keep the context reachable; get() returns
     * null once the context has been collected.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Assigned in doInBackground before each level loop; levelScores calls it for every subtopic,
     * so if levelScores runs before it is set, the failure is caught inside levelScores and zeros
     * are returned.
     */
    public LearningProgressTask.ProgressUpdater calculator;
    /**
     * Inserted verbatim into an SQL IN clause in levelScores, so it must already be a valid
     * comma-separated id list; it selects the topics for every word level, while each level's own
     * id only narrows the subtopics.
     */
    public final String wordLevelIds;
    public final String phraseLevelIds;


    public LevelProgressTask(Context context, String wordLevelIds, String phraseLevelIds) {
        this.contextRef = new WeakReference<>(context);
        this.wordLevelIds = wordLevelIds;
        this.phraseLevelIds = phraseLevelIds;
    }

    @Override
    public ScoreResult doInBackground(Integer... params) {
        // Read before the try block, so a call with no parameters throws instead of returning
        // zeros.
        int courseId = params[0];

        float progressAlphabet = 0, progressWords = 0, progressPhrases = 0;
        // Index 0, 1 and 2 match the "in", "ac" and "kn" rows that ProgressStore.saveLevelProgress
        // writes.
        float[] wordScores = new float[3];
        float[] phraseScores = new float[3];
        float[] totalScores = new float[3];

        // Any exception ends the work early; the values gathered up to that point are still
        // returned.
        try {
            ProgressStore db = new ProgressStore();

            // Alphabet progress
            if (AppUtils.hasDescriptorForApplication(contextRef.get(), 1, courseId)) {
                progressAlphabet = queryMediaProgress();
                // The alphabet value goes into the first two total slots only and is not counted
                // in levelCount, so it is later divided by the number of word and phrase levels.
                // Example: alphabet 0.6 plus two word levels (0.2, 0.4, 0) and (0.4, 0.2, 0) give
                // totals (1.2, 1.2, 0), divided by 2 to (0.6, 0.6, 0).
                totalScores[0] += progressAlphabet;
                totalScores[1] += progressAlphabet;
                db.saveCourseProgress(contextRef.get(), courseId, progressAlphabet);
            }

            GameProgress game = new GameProgress(contextRef.get());
            // Shared by the word and phrase loops, so the totals are averaged over both kinds of
            // level together.
            float levelCount = 0;

            // Words progress
            if (AppUtils.hasDescriptorForApplication(contextRef.get(), 2, courseId)) {
                // A ProgressUpdater for this course must be in place before levelScores runs in
                // the loop below.
                calculator = new LearningProgressTask(contextRef.get(), courseId).new ProgressUpdater();
                ArrayList<GameProgress.LevelState> levels = game.getLevels(courseId, 2);
                float wordLevelCount = 0;

                for (GameProgress.LevelState level : levels) {
                    // The level id is passed as a string because querySubtopicIds puts it into SQL
                    // text.
                    float[] levelScores = levelScores(2, String.valueOf(level.getLevelId()));
                    wordScores[0] += levelScores[0];
                    wordScores[1] += levelScores[1];
                    wordScores[2] += levelScores[2];
                    totalScores[0] += levelScores[0];
                    totalScores[1] += levelScores[1];
                    totalScores[2] += levelScores[2];
                    levelCount++;
                    db.saveLevelProgress(contextRef.get(), courseId, 2,
                            String.valueOf(level.getLevelId()), levelScores);
                    wordLevelCount++;
                }

                // The guard skips the division when nothing scored: with no levels wordLevelCount
                // is 0 and the sums stay 0, so no division by zero happens. A type whose levels
                // all scored 0 also stays at 0.
                if (wordScores[0] > 0 || wordScores[1] > 0 || wordScores[2] > 0) {
                    wordScores[0] /= wordLevelCount;
                    wordScores[1] /= wordLevelCount;
                    wordScores[2] /= wordLevelCount;
                }
            }

            // Phrases progress
            if (AppUtils.hasDescriptorForApplication(contextRef.get(), 3, courseId)) {
                // Replaces the word calculator, so phrase levels are scored with a fresh updater.
                calculator = new LearningProgressTask(contextRef.get(), courseId).new ProgressUpdater();
                ArrayList<GameProgress.LevelState> levels = game.getLevels(courseId, 3);
                float phraseLevelCount = 0;

                for (GameProgress.LevelState level : levels) {
                    float[] levelScores = levelScores(3, String.valueOf(level.getLevelId()));
                    phraseScores[0] += levelScores[0];
                    phraseScores[1] += levelScores[1];
                    phraseScores[2] += levelScores[2];
                    totalScores[0] += levelScores[0];
                    totalScores[1] += levelScores[1];
                    totalScores[2] += levelScores[2];
                    levelCount++;
                    db.saveLevelProgress(contextRef.get(), courseId, 3,
                            String.valueOf(level.getLevelId()), levelScores);
                    phraseLevelCount++;
                }

                if (phraseScores[0] > 0 || phraseScores[1] > 0 || phraseScores[2] > 0) {
                    phraseScores[0] /= phraseLevelCount;
                    phraseScores[1] /= phraseLevelCount;
                    phraseScores[2] /= phraseLevelCount;
                }
            }

            // Total scores
            if (levelCount > 0 && (totalScores[0] > 0 || totalScores[1] > 0 || totalScores[2] > 0)) {
                totalScores[0] /= levelCount;
                totalScores[1] /= levelCount;
                totalScores[2] /= levelCount;
            }

            // Progress ratios
            progressWords = new LearningProgressTask(contextRef.get(), courseId).getProgressRatio(2, game.getSelectedLevels(courseId, 2));
            progressPhrases = new LearningProgressTask(contextRef.get(), courseId).getProgressRatio(3, game.getSelectedLevels(courseId, 3));

            AppPreferences.setStatsBattery(contextRef.get(), courseId, 2, progressWords);
            AppPreferences.setStatsBattery(contextRef.get(), courseId, 3, progressPhrases);

            Logger.getInstance().log("ureiovnerv", courseId + " " + totalScores[0]);

        } catch (Exception ex) {}

        // Also reached after an exception, with partly filled arrays.
        return new ScoreResult(progressAlphabet, wordScores, phraseScores, totalScores);
    }

    /**
     * Gets a level's three scores in two steps: each topic's scores are the mean of calcStatsFor
     * over its subtopics in this level, and the level's scores are the mean over topics that have
     * subtopics. Example: topic A with subtopics (0.2, 0.4, 0) and (0.4, 0.6, 0) gives (0.3, 0.5,
     * 0); topic B with none is skipped; topic C with one subtopic (0.5, 0.5, 0.5) keeps it; the
     * level gets (0.4, 0.5, 0.25). Any exception returns zeros.
     */
    public final float[] levelScores(int typeId, String levelId) {
        float[] levelScores = new float[3];

        try {
            ArrayList<Integer> topics = new ArrayList<>();
            ArrayList<float[]> subtopics = new ArrayList<>();

            // Get topics
            String query;
            Database db;
            // Type 2 reads the words database; every other type reads the phrases one.
            if (typeId == 2) {
                query = "Select TopicID from Topics where TopicID in (Select TopicID from Groups where LevelID in (" + wordLevelIds + ")) order by OrderID";
                db = WordsDatabase.getInstance(contextRef.get());
            } else {
                query = "Select TopicID from Topics where TopicID in (Select TopicID from Groups where LevelID in (" + phraseLevelIds + ")) order by OrderID";
                db = PhrasesDatabase.getInstance(contextRef.get());
            }
            Cursor cursor = db.rawQuery(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        topics.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            if (!topics.isEmpty()) {
                for (int topicId : topics) {
                    ArrayList<Integer> subtopicsList = querySubtopicIds(typeId, levelId, topicId);

                    if (!subtopicsList.isEmpty()) {
                        float[] topicScores = new float[3];

                        for (int subtopicId : subtopicsList) {
                            float[] tmp = calculator.calcStatsFor(typeId, topicId, subtopicId, levelId);
                            topicScores[0] += tmp[0];
                            topicScores[1] += tmp[1];
                            topicScores[2] += tmp[2];
                        }

                        // The list was checked non-empty above, so the size is at least 1.
                        topicScores[0] /= subtopicsList.size();
                        topicScores[1] /= subtopicsList.size();
                        topicScores[2] /= subtopicsList.size();

                        subtopics.add(topicScores);
                    }
                }

                // If no topic has subtopics, the list is empty and the level scores stay zero.
                if (!subtopics.isEmpty()) {
                    levelScores = averageScores(typeId, subtopics);
                }
            }
        } catch (Exception ex) {}

        return levelScores;
    }

    /**
     * Returns 0 when the cursor is null or any step throws. An empty media list also gives 0.
     */
    public final float queryMediaProgress() {
        try {
            ArrayList<int[]> mediaList = new ArrayList<>();
            ArrayList<float[]> progressList = new ArrayList<>();

            // Get media topics IDs
            String query = "Select a.MediaID, b.InfoN1 from (Select MediaID, ParentMediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = "
                    + AppUtils.getOrCreateStoredValue(contextRef.get())
                    + " and TypeID = 5 and (InfoN1 = 1 or InfoN1 = 2)) order by OrderID) as a Join Media as b on a.ParentMediaID = b.MediaID";
            // Selects the child media of the language's parent entries that have TypeID 5 and
            // InfoN1 1 or 2, each paired with its parent's InfoN1; the language id comes from
            // AppUtils.getOrCreateStoredValue.
            Cursor cursor = AppUtils.getDatabase(contextRef.get(), 1).rawQuery(query);

            // A null cursor skips scoring and falls through to return 0.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        mediaList.add(new int[]{cursor.getInt(0), cursor.getInt(1)});
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // Get scores for each media
                ProgressCalculator2 calculator = new ProgressCalculator2();
                int langId = AppUtils.getOrCreateStoredValue(contextRef.get());

                for (int[] media : mediaList) {
                    float[] scores = new float[1];
                    // Each progress value is wrapped in a one-element array so averageScores with
                    // type 1 can average it.
                    scores[0] = calculator.getMediaProgress(contextRef.get(), langId, media[0]);
                    progressList.add(scores);
                }

                // Mean of the per-media values; for example, 0.0, 0.5 and 1.0 give 0.5. The empty
                // check keeps averageScores from dividing by zero.
                return progressList.isEmpty() ? 0 : averageScores(1, progressList)[0];
            }
        } catch (Exception ex) {}

        return 0;
    }

    @Override
    public void onPostExecute(ScoreResult result) {
        // AsyncTask runs this on the main thread, so the listener is called there.
        deliverResult(result);
    }

    public void deliverResult(ScoreResult result) {
        if (holder != null && holder.listener != null) {
            holder.listener.onResult(result);
        }
    }

    /**
     * Returns the subtopic ids for one topic in the given level or levels, since levelId sits
     * inside an IN clause; on a null cursor or an exception it returns the ids read so far,
     * possibly none.
     */
    public final ArrayList<Integer> querySubtopicIds(int typeId, String levelId, int topicId) {
        Database db = typeId == 2
                ? WordsDatabase.getInstance(contextRef.get())
                : PhrasesDatabase.getInstance(contextRef.get());
        ArrayList<Integer> list = new ArrayList<>();

        try {
            String query = "Select SubtopicID from Groups where LevelID in (" + levelId + ") and TopicID = " + topicId;
            Cursor cursor = db.rawQuery(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        list.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {}

        return list;
    }

    // Type 1 averages a single value, other types three
    public final float[] averageScores(int typeId, ArrayList<float[]> scores) {
        // Expects a non-empty list, and both callers check that first. For types other than 1,
        // each entry needs at least three values.
        float[] result = new float[typeId == 1 ? 1 : 3];

        for (float[] fArr : scores) {
            result[0] += fArr[0];

            if (typeId != 1) {
                result[1] += fArr[1];
                result[2] += fArr[2];
            }
        }

        result[0] /= scores.size();

        if (typeId != 1) {
            result[1] /= scores.size();
            result[2] /= scores.size();
        }

        return result;
    }
}
