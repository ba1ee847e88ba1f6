package models;

import java.io.Serializable;

/**
 * A phrase found by the phrase search: the ids and flags the filters read. Phrase holds the texts.
 */
public abstract class PhraseBase implements Serializable {

    protected int presentationId, phraseId, translationPhraseId, audioId, imageId;
    protected int levelId, topicId, subtopicId, manWoman, informal;
    protected String translation, phoneme;

    public void setPresentationId(int v) { presentationId = v; }
    public void setPhraseId(int v) { phraseId = v; }
    public void setTranslationPhraseId(int v) { translationPhraseId = v; }
    public void setAudioId(int v) { audioId = v; }
    public void setImageId(int v) { imageId = v; }
    public void setLevelId(int v) { levelId = v; }
    public void setTopicId(int v) { topicId = v; }
    public void setSubtopicId(int v) { subtopicId = v; }
    public void setManWoman(int v) { manWoman = v; }
    public void setInformal(int v) { informal = v; }
    public void setTranslation(String s) { translation = s; }
    public void setPhoneme(String s) { phoneme = s; }

    /** The phrase id, the key of favourites and progress. */
    public int getId() { return phraseId; }
    public int getLevelId() { return levelId; }
    public int getTopicId() { return topicId; }
    public int getSubtopicId() { return subtopicId; }
    /** Formal/informal flag (filter 8). */
    public int getAudioType() { return informal; }
    /** Speaker variation 1..8 (filter 9). */
    public int getVariationType() { return manWoman; }
    public String getTranslation() { return translation; }
    public String getPhoneme() { return phoneme; }
}
