package app.model;

import java.io.Serializable;

/**
 * A rule or phoneme row of the alphabet Media table: id, name (InfoS1), suffix (InfoS2),
 * transcription, sound type ("vowel", "cons", ...) and the learning state or tab type.
 */
public class RuleItem implements Serializable {
    public int mediaId;
    public String name;
    public String suffix;
    public String transcription;
    public String soundType;
    public int state;

    public RuleItem(int mediaId, String name, String suffix, String transcription, String soundType, int state) {
        this.mediaId = mediaId;
        this.name = name;
        this.suffix = suffix;
        this.transcription = transcription;
        this.soundType = soundType;
        this.state = state;
    }

    public int getMediaId() { return mediaId; }

    public String getName() { return name; }

    public String getSuffix() { return suffix; }

    public String getTranscription() { return transcription; }

    public String getSoundType() { return soundType; }

    public int getState() { return state; }
}
