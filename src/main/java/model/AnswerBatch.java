/*
 * Holds the rows for one favourite table and course so they can be passed as one unit to be
 * written. The constructor stores the caller's list itself, so later changes to that list show
 * through getRows.
 */
package model;

import java.util.List;

/**
 * Word and phrase rows to be written into one favourite table for one course in a single
 * transaction (CourseContentManager.saveAnswers).
 */
public class AnswerBatch {
    private final String tableName;
    private final int courseId;
    private final List<AnswerRow> rows;

    public AnswerBatch(String tableName, int courseId, List<AnswerRow> rows) {
        this.tableName = tableName;
        this.courseId = courseId;
        this.rows = rows;
    }

    public String getTableName() { return tableName; }

    public int getCourseId() { return courseId; }

    public List<AnswerRow> getRows() { return rows; }

    /**
     * One word or phrase row. It pairs the table columns of AnswerRecord (parent, item, type,
     * order, sync) with the review state that ProgressRecord holds (lastAnswer, cycle, timestamp).
     * The values are fixed at construction, so a changed row needs a new instance.
     */
    public static class AnswerRow {
        private final int parentId;
        private final int itemId;
        private final int typeId;
        private final int orderId;
        private final int lastAnswer;
        private final int cycle;
        private final long timestamp;
        private final int sync;

        public AnswerRow(int parentId, int itemId, int typeId, int orderId, int lastAnswer, int cycle, long timestamp, int sync) {
            this.parentId = parentId;
            this.itemId = itemId;
            this.typeId = typeId;
            this.orderId = orderId;
            this.lastAnswer = lastAnswer;
            this.cycle = cycle;
            this.timestamp = timestamp;
            this.sync = sync;
        }

        public int getParentId() { return parentId; }

        public int getItemId() { return itemId; }

        public int getTypeId() { return typeId; }

        public int getOrderId() { return orderId; }

        public int getLastAnswer() { return lastAnswer; }

        public int getCycle() { return cycle; }

        public long getTimestamp() { return timestamp; }

        public int getSync() { return sync; }
    }
}
