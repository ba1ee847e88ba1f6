/*
 * Holds the texts of one rule card with its media id; the fields are public and mutable, all set
 * together by the constructor, and the class is Serializable so a card can be stored or passed
 * whole.
 */
package app.model;

import java.io.Serializable;

/**
 * The rule card: media id, letter, "/transcription/", short sound-type label and its description.
 */
public class RuleInfo implements Serializable {
    public int mediaId;
    public String title;
    /**
     * Stored as given; the constructor adds no slashes around it.
     */
    public String transcription;
    public String typeLabel;
    public String typeText;

    public RuleInfo(int mediaId, String title, String transcription, String typeLabel, String typeText) {
        this.mediaId = mediaId;
        this.title = title;
        this.transcription = transcription;
        this.typeLabel = typeLabel;
        this.typeText = typeText;
    }

    public int getMediaId() { return mediaId; }

    public String getTitle() { return title; }

    public String getTranscription() { return transcription; }

    public String getTypeLabel() { return typeLabel; }

    public String getTypeText() { return typeText; }
}
