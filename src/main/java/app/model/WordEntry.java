package app.model;

import java.io.Serializable;

/**
 * One item (word, phrase or letter) of a game round: its content type (2 words, 3 phrases ...), its
 * id, its audio id and whether the user already knows it. The rounds travel to the game screens in
 * a WordListParcel, so the item is Serializable.
 */
public class WordEntry implements Serializable {

    public int type;
    public int id;
    public int audioId;
    public boolean known;
    public int groupId;
    public boolean wrong;
    public boolean hidden;

    public WordEntry(int type, int id, int audioId, boolean known) {
        this.type = type;
        this.id = id;
        this.audioId = audioId;
        this.known = known;
    }

    public int getType() { return type; }

    public int getId() { return id; }

    public int getWordId() { return id; }

    public int getAudioId() { return audioId; }

    public int getGroupId() { return groupId; }

    public boolean isLearned() { return known; }

    public boolean isKnown() { return known; }

    public boolean isWrong() { return wrong; }

    public void setWrong(boolean wrong) { this.wrong = wrong; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
