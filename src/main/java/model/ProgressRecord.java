package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored progress row. Two tables use this one class:
 * - a favourite word or phrase (CourseContentManager): answered, lastAnswer, review cycle and the
 *   cycle's start time;
 * - the daily word challenge (ChallengeManager, table "progress"): games played and guessed, the
 *   streak, the last day and word with its tries ("," separated), the tries histogram and the
 *   sync flag (0 waiting for upload, 1 sent).
 */
public class ProgressRecord {
    public int answered;
    public int lastAnswer;
    public int cycle;
    public long timestamp;

    private String user;
    private int course;
    private int played;
    private int guessed;
    private int inRow;
    private int lastDay;
    private int lastWordId;
    private String lastTries;
    private long try1, try2, try3, try4, try5, try6;
    private int sync;

    public ProgressRecord(int answered, int lastAnswer, int cycle, long timestamp) {
        this.answered = answered;
        this.lastAnswer = lastAnswer;
        this.cycle = cycle;
        this.timestamp = timestamp;
    }

    public ProgressRecord(String user, int course, int played, int guessed, int inRow, int lastDay, int lastWordId,
                          String lastTries, long try1, long try2, long try3, long try4, long try5, long try6, int sync) {
        this.user = user;
        this.course = course;
        this.played = played;
        this.guessed = guessed;
        this.inRow = inRow;
        this.lastDay = lastDay;
        this.lastWordId = lastWordId;
        this.lastTries = lastTries;
        this.try1 = try1;
        this.try2 = try2;
        this.try3 = try3;
        this.try4 = try4;
        this.try5 = try5;
        this.try6 = try6;
        this.sync = sync;
    }

    public int getPlayed() { return played; }

    public int getGuessed() { return guessed; }

    public int getInRow() { return inRow; }

    public int getLastDay() { return lastDay; }

    public int getLastWordId() { return lastWordId; }

    /** The stored tries split at ","; an empty or missing value gives an empty list. */
    public List<String> getLastTries() {
        List<String> result = new ArrayList<>();
        if (lastTries != null && !lastTries.isEmpty()) {
            for (String s : lastTries.split(",")) {
                result.add(s);
            }
        }
        return result;
    }

    /** The tries histogram as six Long values (guessed at try 1 .. 6). */
    public List<Long> getStats() {
        List<Long> stats = new ArrayList<>();
        stats.add(try1);
        stats.add(try2);
        stats.add(try3);
        stats.add(try4);
        stats.add(try5);
        stats.add(try6);
        return stats;
    }

    public long getTry1() { return try1; }

    public long getTry2() { return try2; }

    public long getTry3() { return try3; }

    public long getTry4() { return try4; }

    public long getTry5() { return try5; }

    public long getTry6() { return try6; }

    public int getSync() { return sync; }
}
