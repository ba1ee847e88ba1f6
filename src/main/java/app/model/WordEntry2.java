package app.model;

import java.io.Serializable;

/**
 * One answer option of a choice game, read from the Words/Phrases databases: the word or phrase id,
 * its native text (words only), the learned-language text, the image and audio ids and the
 * transliteration (script text).
 */
public class WordEntry2 implements Serializable {

    public int id;
    public String nativeText;
    public String word;
    public int imageId;
    public int audioId;
    public String scriptText;

    public WordEntry2(int id, String nativeText, String word, int imageId, int audioId, String scriptText) {
        this.id = id;
        this.nativeText = nativeText;
        this.word = word;
        this.imageId = imageId;
        this.audioId = audioId;
        this.scriptText = scriptText;
    }

    /** A phrase: no native text. */
    public WordEntry2(int id, String word, int imageId, int audioId, String scriptText) {
        this(id, null, word, imageId, audioId, scriptText);
    }

    public int getId() { return id; }

    public int getWordId() { return id; }

    public String getWord() { return word; }

    public String getNativeText() { return nativeText; }

    public int getImageId() { return imageId; }

    public int getAudioId() { return audioId; }

    public String getScriptText() { return scriptText; }

    public String getForeign() { return word; }

    public String getNative() { return nativeText; }

    /** The script text, else the word. */
    public String getVariant() { return scriptText != null ? scriptText : word; }

    public int getMediaData() { return imageId; }

    public int getImage() { return imageId; }

    public String getText() { return word; }

    /** Options carry no grammar group. */
    public String getGroupKey() { return null; }
}
