/*
 * Carries one lesson's display and progress data in public fields. A single constructor sets every
 * field and getters read them back. Nothing changes after construction except by writing a field
 * directly.
 */
package app.model;

public class Lesson {

    public int id;
    public String title;
    public String description;
    public String summary;

    public int unit;
    public long duration;
    public int count;

    public boolean done;
    public int stars;

    public int position;

    /**
     * The argument order differs from the field order: position is third, and description and
     * summary come last after done and stars, so callers must follow this signature exactly.
     */
    public Lesson(int id, String title, int position, int unit, long duration, int count, boolean done, int stars, String description, String summary) {
        this.id = id;
        this.title = title;
        this.position = position;
        this.unit = unit;
        this.duration = duration;
        this.count = count;

        this.done = done;
        this.stars = stars;

        this.description = description;
        this.summary = summary;
    }

    public int getUnit() {
        return unit;
    }

    public int getId() {
        return id;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public int getStars() {
        return stars;
    }

    public int getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

}
