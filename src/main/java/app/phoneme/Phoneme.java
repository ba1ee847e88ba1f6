package app.phoneme;

import java.io.Serializable;

/**
 * A letter (phoneme) of the alphabet, Media TypeID 9: media id, text, its letter and second form
 * (' ' for none), phonetics, sound type ("vowel", "cons", ...) and the parent group.
 */
public class Phoneme implements Serializable {
    public int mediaId;
    public String text;
    public char letter;
    public char secondaryLetter;
    public String phonetics;
    public String soundType;
    public int parentId;

    public Phoneme(int mediaId, String text, char letter, char secondaryLetter, String phonetics, String soundType, int parentId) {
        this.mediaId = mediaId;
        this.text = text;
        this.letter = letter;
        this.secondaryLetter = secondaryLetter;
        this.phonetics = phonetics;
        this.soundType = soundType;
        this.parentId = parentId;
    }

    public int getMediaId() { return mediaId; }

    public String getText() { return text; }

    public char getLetter() { return letter; }

    public char getSecondaryLetter() { return secondaryLetter; }

    public String getPhonetics() { return phonetics; }

    public String getSoundType() { return soundType; }

    public int getParentId() { return parentId; }
}
