package app.billing;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.UserDataDatabase;

/**
 * Progress shares (0..1) the dashboard cards show. Words and phrases give three values
 * {progress, game progress, known}: items started, items learned through the games, and items
 * marked known, each over all items of the topic or subtopic, so game progress plus known reaching
 * 1 means the topic is complete. Alphabet letters and rules give one value from progressAbc.
 */
public class ProgressCalculator2 {

    /** Progress of a words (2) or phrases (3) topic. */
    public float[] getTopicProgress(Context context, int languageId, int appType, int topicId) {
        return toShares(new LearningProgressTask(context, languageId).getProgressStats(appType, topicId, -1));
    }

    /** Progress of one subtopic of a words (2) or phrases (3) topic. */
    public float[] getSubtopicProgress(Context context, int languageId, int appType, int topicId, int subtopicId) {
        return toShares(new LearningProgressTask(context, languageId).getProgressStats(appType, topicId, subtopicId));
    }

    /** Lesson (topic) progress, as getTopicProgress. */
    public float[] getLessonProgress(Context context, int languageId, int appType, int lessonId) {
        return getTopicProgress(context, languageId, appType, lessonId);
    }

    /** Challenge (subtopic) progress within a lesson, as getSubtopicProgress. */
    public float[] getChallengeProgress(Context context, int languageId, int appType, int lessonId, int challengeId) {
        return getSubtopicProgress(context, languageId, appType, lessonId, challengeId);
    }

    /** Word progress of the course over its selected levels. */
    public float getProgress(Context context, int languageId) {
        LearningProgressTask task = new LearningProgressTask(context, languageId);
        float ratio = task.getProgressRatio(2, new GameProgress(context).getSelectedLevels(languageId, 2));
        return Math.max(0f, ratio);
    }

    /** Progress of an alphabet topic or rule: the summed progress of its items over their count. */
    public float getMediaProgress(Context context, int languageId, int mediaId) {
        int total = countChildren(context, languageId, String.valueOf(mediaId));
        if (total == 0) return 0f;
        return Math.min(1f, sumProgress(context, languageId, String.valueOf(mediaId), null) / total);
    }

    /** Progress of one letter of an alphabet topic. */
    public float getSubMediaProgress(Context context, int languageId, int topicId, int subId) {
        return Math.min(1f, sumProgress(context, languageId, String.valueOf(topicId), subId));
    }

    /** Progress over all rules of the course (rule media of the type-5 entries with InfoN1 = 2). */
    public float getLanguageProgress(Context context, int languageId) {
        Database alphabet = AlphabetDatabase.getInstance(context);
        if (alphabet == null || !alphabet.isReady()) return 0f;
        ArrayList<String> ruleIds = new ArrayList<>();
        Cursor cursor = alphabet.database.rawQuery("Select MediaID from Media where ParentMediaID in (Select MediaID from Media where TypeID = 5 and LanguageID = ? and InfoN1 = 2)",
                new String[]{String.valueOf(languageId)});
        if (cursor != null) {
            while (cursor.moveToNext()) ruleIds.add(cursor.getString(0));
            cursor.close();
        }
        if (ruleIds.isEmpty()) return 0f;
        String ids = String.join(",", ruleIds);
        int total = countChildren(context, languageId, ids);
        if (total == 0) return 0f;
        return Math.min(1f, sumProgress(context, languageId, ids, null) / total);
    }

    /** stats from LearningProgressTask.getProgressStats: [not seen, due, new, learned, known]. */
    private float[] toShares(int[] stats) {
        int total = stats[0] + stats[1] + stats[2] + stats[3] + stats[4];
        if (total == 0) return new float[3];
        return new float[]{
                (float) (stats[1] + stats[2] + stats[3]) / total,
                (float) stats[3] / total,
                (float) stats[4] / total};
    }

    /** Number of media under the given parent ids (a comma-separated id list). */
    private int countChildren(Context context, int languageId, String parentIds) {
        Database alphabet = AlphabetDatabase.getInstance(context);
        if (alphabet == null || !alphabet.isReady()) return 0;
        int count = 0;
        Cursor cursor = alphabet.database.rawQuery("Select count() from Media where LanguageID = ? and ParentMediaID in (" + placeholders(parentIds) + ")",
                args(languageId, parentIds, null));
        if (cursor != null) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /** Summed progressAbc progress of the topics, or of one subtopic when subId is given. */
    private float sumProgress(Context context, int languageId, String topicIds, Integer subId) {
        Database user = UserDataDatabase.getInstance(context);
        if (user == null || !user.isReady()) return 0f;
        float sum = 0f;
        String sql = "Select Sum(Progress) from progressAbc where languageID = ? and TopicID in (" + placeholders(topicIds) + ")"
                + (subId != null ? " and SubtopicID = ?" : "");
        Cursor cursor = user.database.rawQuery(sql, args(languageId, topicIds, subId));
        if (cursor != null) {
            if (cursor.moveToFirst()) sum = cursor.getFloat(0);
            cursor.close();
        }
        return sum;
    }

    private static String placeholders(String ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.split(",").length; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    private static String[] args(int languageId, String ids, Integer subId) {
        ArrayList<String> list = new ArrayList<>();
        list.add(String.valueOf(languageId));
        for (String id : ids.split(",")) list.add(id.trim());
        if (subId != null) list.add(String.valueOf(subId));
        return list.toArray(new String[0]);
    }
}
