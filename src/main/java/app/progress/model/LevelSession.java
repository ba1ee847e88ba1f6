/*
 * Holds one level session's record as public mutable fields with getter and setter pairs. The
 * constructor sets the starting values, and setName also derives the family-plan flag from the
 * name.
 */
package app.progress.model;

public class LevelSession {

    public int id;
    public String name;
    public int stars;
    public String title;
    public long timeSpent;
    public long duration;
    public int moves;
    public long lastPlayed;
    public int hints;
    public int errors;
    public boolean flagged;
    public boolean familyPlan;

    public LevelSession(int id) {
        this.id = id;
        this.name = "";
        // Stars start at -1, so a session whose stars were never set can be told apart from one
        // set to 0.
        stars = -1;
        title = null;
        timeSpent = 0L;
        duration = 0L;
        moves = 0;
        lastPlayed = 0L;
        hints = errors = 0;
        // familyPlan is not assigned here and keeps Java's default false. title starts as null,
        // while name starts as an empty string.
        flagged = false;
    }


    public int getStars() {
        return stars;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public int getId() {
        return id;
    }

    public int getHints() {
        return hints;
    }

    public int getErrors() {
        return errors;
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public int getMoves() {
        return moves;
    }

    public boolean isFamilyPlan() {
        return familyPlan;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A value set here is replaced by the next setName call, so it only sticks when it is called
     * after setName.
     */
    public void setFamilyPlan(boolean familyPlan) {
        this.familyPlan = familyPlan;
    }

    public void setHints(int hints) {
        this.hints = hints;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public void setName(String name) {
        this.name = name;
        // familyPlan is recomputed on every name change and is true only when the name contains
        // "family_plan_"; for example, "pack_family_plan_3" gives true. A null name throws
        // NullPointerException here, after the name field has already been set.
        familyPlan = name.contains("family_plan_");
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setMoves(int moves) {
        this.moves = moves;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
