package app.scores;

/**
 * The learning score of one item: its id, a score from 0 to 1 (the mean of its game results) and
 * its activity state (-1 while unknown).
 */
public class ProgressItem {

    public int id;
    public float score;
    public int state;

    public ProgressItem(int id, float score, int state) {
        this.id = id;
        this.score = score;
        this.state = state;
    }

    public ProgressItem(float score, int state) {
        this(0, score, state);
    }

    public int getId() { return id; }

    public float getScore() { return score; }

    public void setScore(float score) { this.score = score; }

    public int getState() { return state; }

    /** The score under the names the search rows read it. */
    public float getFraction() { return score; }

    public float getProgress() { return score; }

    /** The activity state under the names the search rows read it. */
    public int getStage() { return state; }

    public int getLevel() { return state; }

    public void setState(int state) { this.state = state; }
}
