package app.model;

/**
 * Scores one LevelProgressTask run computed for a course: the alphabet progress (app 1), the word
 * scores (app 2) and the phrase scores (app 3), each array in the order in, ac, kn, and the totals.
 */
public class ScoreResult {

    private final float courseOneScore;
    private final float[] courseTwoScores;
    private final float[] courseThreeScores;
    private final float[] totalScores;

    public ScoreResult(float courseOneScore, float[] courseTwoScores, float[] courseThreeScores, float[] totalScores) {
        this.courseOneScore = courseOneScore;
        this.courseTwoScores = courseTwoScores;
        this.courseThreeScores = courseThreeScores;
        this.totalScores = totalScores;
    }

    public float getCourseOneScore() { return courseOneScore; }

    public float[] getCourseTwoScores() { return courseTwoScores; }

    public float[] getCourseThreeScores() { return courseThreeScores; }

    public float[] getTotalScores() { return totalScores; }
}
