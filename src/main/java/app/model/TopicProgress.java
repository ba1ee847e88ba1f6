/*
 * Immutable progress record for one topic and subtopic pair: the constructor fixes all six fields
 * and the getters only read them, so a changed record must be rebuilt rather than edited.
 */
package app.model;

/**
 * One alphabet progress record (a progressAbc row or its cloud entry "<topic>_<subtopic>").
 */
public class TopicProgress {
    private final int topicId;
    private final int subtopicId;
    private final float progress;
    private final long dataTime;
    private final long timestamp;
    /**
     * Kept as an int, not a boolean; this class gives its values no meaning.
     */
    private final int changed;

    public TopicProgress(int topicId, int subtopicId, float progress, long dataTime, long timestamp, int changed) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.progress = progress;
        this.dataTime = dataTime;
        this.timestamp = timestamp;
        this.changed = changed;
    }

    public int getTopicId() { return topicId; }

    public int getSubtopicId() { return subtopicId; }

    public float getProgress() { return progress; }

    public long getDataTime() { return dataTime; }

    public long getTimestamp() { return timestamp; }

    public int getChanged() { return changed; }
}
