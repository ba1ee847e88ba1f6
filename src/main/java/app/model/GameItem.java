package app.model;

import java.io.Serializable;

/**
 * One option of a picture choice game: the word id, its native translation, its learned-language
 * name, the variant text (script or word) and the image id; active while it can still be chosen.
 */
public class GameItem implements Serializable {

    public int wordId;
    public String translation;
    public String title;
    public String variant;
    public int mediaData;
    public boolean active;

    public GameItem(int wordId, String translation, String title, String variant, int mediaData, boolean active) {
        this.wordId = wordId;
        this.translation = translation;
        this.title = title;
        this.variant = variant;
        this.mediaData = mediaData;
        this.active = active;
    }

    public int getId() { return wordId; }

    public int getWordId() { return wordId; }

    public String getTranslation() { return translation; }

    public String getTitle() { return title; }

    public String getVariant() { return variant; }

    public int getMediaData() { return mediaData; }

    public int getImageIndex() { return mediaData; }

    public int getImage() { return mediaData; }

    public boolean isActive() { return active; }

    public void setActive(boolean active) { this.active = active; }
}
