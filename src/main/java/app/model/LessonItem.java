package app.model;

import java.io.Serializable;

/**
 * A word shown under a rule: its topic and subtopic, the rule (whose sound is played), the word with
 * its highlighted representation, pronunciation, translation info, the parent rule's text, the
 * symbol info and the range the rule's form takes.
 */
public class LessonItem implements Serializable {
    public int topicId;
    public int subtopicId;
    public int soundId;
    public int wordId;
    public String wordHtml;
    public String word;
    public String pronunciation;
    public String info;
    public String parentInfo;
    public WordInfo wordInfo;
    public int rangeStart;
    public int rangeEnd;
    public int state;

    public LessonItem(int topicId, int subtopicId, int soundId, int wordId, String wordHtml, String word, String pronunciation,
                      String info, String parentInfo, WordInfo wordInfo, int rangeStart, int rangeEnd, int state) {
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.soundId = soundId;
        this.wordId = wordId;
        this.wordHtml = wordHtml;
        this.word = word;
        this.pronunciation = pronunciation;
        this.info = info;
        this.parentInfo = parentInfo;
        this.wordInfo = wordInfo;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.state = state;
    }

    public int getSoundId() { return soundId; }

    public int getWordId() { return wordId; }

    public String getWordHtml() { return wordHtml; }

    public String getWord() { return word; }

    public String getPronunciation() { return pronunciation; }

    public String getInfo() { return info; }

    public String getParentInfo() { return parentInfo; }

    /** The word's Media id (TypeID 14). */
    public int getId() { return wordId; }

    /** The letter the rule belongs to: the rule's parent Media (TypeID 9). */
    public int getLetterId() { return subtopicId; }

    /** The rule whose sound is played (TypeID 11). */
    public int getRuleId() { return soundId; }

    /** The letter's transcription (its InfoS1). */
    public String getTranscription() { return parentInfo; }

    public String getWordTranscription() { return pronunciation; }
}
