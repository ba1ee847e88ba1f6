package app.models;

/**
 * One reported part of a content report (ReportDetailFragment, ExerciseAdapter): id is the
 * reported language, index the item's database id, title the part's label, kind the part
 * ("word", "sentence", "illustration", "audio", "transcription" ...), value the reported content,
 * caption the suggested correction and extra the comment.
 */
public class LessonItem {
    public final int id;
    public final int index;
    public final String title;
    public final String kind;
    public final String value;
    public final String caption;
    public final String extra;

    public LessonItem(int id, int index, String title, String kind, String value, String caption, String extra) {
        this.id = id;
        this.index = index;
        this.title = title;
        this.kind = kind;
        this.value = value;
        this.caption = caption;
        this.extra = extra;
    }

    /** The row kind: 2 an illustration, 3 audio, 1 a text part. */
    public int getType() {
        if ("illustration".equalsIgnoreCase(kind)) return 2;
        if ("audio".equalsIgnoreCase(kind)) return 3;
        return 1;
    }
}
