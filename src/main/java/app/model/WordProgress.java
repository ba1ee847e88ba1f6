/*
 * Holds one progress record as fourteen final values fixed at construction and read back only
 * through getters, so a record never changes once it is built.
 */
package app.model;

/**
 * One word or phrase progress record (a progressWords / progressPhrases row or its cloud entry).
 * gameSession is true when a local row for the id already exists (the record updates it).
 */
public class WordProgress {
    /**
     * Key of the record: the id of the word or phrase that the row or cloud entry belongs to.
     */
    private final int wordId;
    private final int gamesPlayedStatus;
    private final int gamesBestAnswerStatus;
    private final int gamesLastAnswerStatus;
    /**
     * The long fields hold stamps and dates exactly as given; the class converts no units and
     * checks no ranges.
     */
    private final long sessionDayStamp;
    private final int activityState;
    private final int activityCycle;
    private final int changed;
    private final long activityCorrectAnswerDate;
    private final long activityExpiration;
    /**
     * isKnow is kept as an int next to the long knowEd, and neither is checked, so any value
     * passes through unchanged.
     */
    private final int isKnow;
    private final long knowEd;
    private final long learnedDay;
    private final boolean gameSession;

    /**
     * Takes all fourteen values by position, and many of them share the int or long type, so two
     * swapped arguments still compile and land in the wrong fields; callers must keep this order.
     */
    public WordProgress(int wordId, int gamesPlayedStatus, int gamesBestAnswerStatus, int gamesLastAnswerStatus,
                        long sessionDayStamp, int activityState, int activityCycle, int changed,
                        long activityCorrectAnswerDate, long activityExpiration, int isKnow, long knowEd,
                        long learnedDay, boolean gameSession) {
        this.wordId = wordId;
        this.gamesPlayedStatus = gamesPlayedStatus;
        this.gamesBestAnswerStatus = gamesBestAnswerStatus;
        this.gamesLastAnswerStatus = gamesLastAnswerStatus;
        this.sessionDayStamp = sessionDayStamp;
        this.activityState = activityState;
        this.activityCycle = activityCycle;
        this.changed = changed;
        this.activityCorrectAnswerDate = activityCorrectAnswerDate;
        this.activityExpiration = activityExpiration;
        this.isKnow = isKnow;
        this.knowEd = knowEd;
        this.learnedDay = learnedDay;
        this.gameSession = gameSession;
    }

    public int getWordId() { return wordId; }

    public int getGamesPlayedStatus() { return gamesPlayedStatus; }

    public int getGamesBestAnswerStatus() { return gamesBestAnswerStatus; }

    public int getGamesLastAnswerStatus() { return gamesLastAnswerStatus; }

    public long getSessionDayStamp() { return sessionDayStamp; }

    public int getActivityState() { return activityState; }

    public int getActivityCycle() { return activityCycle; }

    public int getChanged() { return changed; }

    public long getActivityCorrectAnswerDate() { return activityCorrectAnswerDate; }

    public long getActivityExpiration() { return activityExpiration; }

    public int getIsKnow() { return isKnow; }

    public long getKnowEd() { return knowEd; }

    public long getLearnedDay() { return learnedDay; }

    public boolean isGameSession() { return gameSession; }
}
