package question;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.MediaItem;

/**
 * A word question of the alphabet quiz: type, the words of the round, the word asked and the
 * answer chosen (null until answered).
 */
public class Question implements Serializable {
    public int categoryId;
    public int topicId;
    public int type;
    public int courseType;
    public ArrayList<MediaItem> words;
    public MediaItem word;
    public MediaItem answer;

    public Question(int categoryId, int topicId, int type, int courseType, ArrayList<MediaItem> words, MediaItem word, MediaItem answer) {
        this.categoryId = categoryId;
        this.topicId = topicId;
        this.type = type;
        this.courseType = courseType;
        this.words = words;
        this.word = word;
        this.answer = answer;
    }

    public int getType() { return type; }

    public MediaItem getWord() { return word; }
}
