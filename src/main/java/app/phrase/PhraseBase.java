/*
 * Stores the numeric ids of one search result in protected fields that are set one at a time
 * through setters. A subclass can read the fields directly, and the filters read them through the
 * getters.
 */
package app.phrase;

import java.io.Serializable;

/**
 * A word found by the word search: the ids the filters read. PhraseItem holds the texts.
 */
public abstract class PhraseBase implements Serializable {

    /**
     * Each id stays 0 until its setter is called; nothing here checks that an id was ever set.
     */
    protected int presentationId, wordId, translationWordId, audioId, imageId, posId;
    protected int learnGenderId, nativeGenderId, numberId, levelId, topicId, subtopicId;

    public void setPresentationId(int presentationId) { this.presentationId = presentationId; }
    public void setWordId(int wordId) { this.wordId = wordId; }
    public void setTranslationWordId(int translationWordId) { this.translationWordId = translationWordId; }
    public void setAudioId(int audioId) { this.audioId = audioId; }
    public void setImageId(int imageId) { this.imageId = imageId; }
    public void setPosId(int posId) { this.posId = posId; }
    public void setLearnGenderId(int learnGenderId) { this.learnGenderId = learnGenderId; }
    public void setNativeGenderId(int nativeGenderId) { this.nativeGenderId = nativeGenderId; }
    public void setNumberId(int numberId) { this.numberId = numberId; }
    public void setLevelId(int levelId) { this.levelId = levelId; }
    public void setTopicId(int topicId) { this.topicId = topicId; }
    public void setSubtopicId(int subtopicId) { this.subtopicId = subtopicId; }

    /**
     * The same wordId is also returned by PhraseItem as getId and getGroupId.
     */
    public int getWordId() { return wordId; }
    /** The gender of the word in the language learnt. */
    public int getGenderId() { return learnGenderId; }
    public int getPosId() { return posId; }
    /**
     * Level, topic and subtopic come back exactly as they were set, or 0 if never given.
     */
    public int getLevelId() { return levelId; }
    public int getTopicId() { return topicId; }
    public int getSubtopicId() { return subtopicId; }
}
