package app.model;

/**
 * A letter of the alphabet (Media TypeID 9 under an active group): id, letter, its other form and
 * sound type.
 */
public class LetterEntry {
    public int mediaId;
    public String letter;
    public String variant;
    public String soundType;

    public LetterEntry(int mediaId, String letter, String variant, String soundType) {
        this.mediaId = mediaId;
        this.letter = letter;
        this.variant = variant;
        this.soundType = soundType;
    }

    public int getMediaId() { return mediaId; }

    public String getLetter() { return letter; }

    public String getVariant() { return variant; }

    public String getType() { return soundType; }
}
