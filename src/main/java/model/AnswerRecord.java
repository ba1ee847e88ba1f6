package model;

/**
 * One row of a favourite table (f_<fid>): a folder (typeID 1), word (2) or phrase (3) under its
 * parent folder, with its name, sync state (0 changed, 1 synced, 2 deleted), order and course, and
 * for words and phrases their answer progress.
 */
public class AnswerRecord {
    private final int parentId;
    private final int itemId;
    private final int typeId;
    private final String name;
    private final int sync;
    private final int orderId;
    private final int courseId;
    private ProgressRecord progress;

    public AnswerRecord(int parentId, int itemId, int typeId, String name, int sync, int orderId, int courseId) {
        this.parentId = parentId;
        this.itemId = itemId;
        this.typeId = typeId;
        this.name = name;
        this.sync = sync;
        this.orderId = orderId;
        this.courseId = courseId;
    }

    public int getParentId() { return parentId; }

    public int getItemId() { return itemId; }

    public int getTypeId() { return typeId; }

    public String getName() { return name; }

    public String getTitle() { return name; }

    public int getStatus() { return sync; }

    public int getOrder() { return orderId; }

    public int getCourseId() { return courseId; }

    public ProgressRecord getProgress() { return progress; }

    public void setProgress(ProgressRecord progress) { this.progress = progress; }
}
