package models;

import java.io.Serializable;

/**
 * One answer of a game for the progress table: content type (2 words, 3 phrases ...), word id, the
 * game it was given in (also its iteration id), the answer (0 wrong, 1 right, 2 right with a hint)
 * and when it was given (0: now).
 */
public class WordResult implements Serializable {

    public int type;
    public int wordId;
    public int gameId;
    public int iterationId;
    public int answer;
    public long timestamp;

    /** A right answer. */
    public WordResult(int type, int wordId, int gameId, long timestamp) {
        this(type, wordId, gameId, 1, timestamp);
    }

    public WordResult(int type, int wordId, int gameId, int answer, long timestamp) {
        this.type = type;
        this.wordId = wordId;
        this.gameId = gameId;
        this.iterationId = gameId;
        this.answer = answer;
        this.timestamp = timestamp;
    }

    public int getType() { return type; }

    public int getWordId() { return wordId; }

    public int getGameId() { return gameId; }

    public int getIterationId() { return iterationId; }

    public int getAnswer() { return answer; }

    public int getResult() { return answer; }

    public int getCorrect() { return answer; }

    public int getPoints() { return answer; }

    public long getTimestamp() { return timestamp; }
}
