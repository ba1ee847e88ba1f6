package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.phoneme.Phoneme;

/**
 * A question of the alphabet quiz: its type (2..5 letter drawing, 110..129 quiz kinds), the layer
 * mode ("c" capital, "s" small), and the letter (or letters) it asks about.
 */
public class QuestionItem implements Serializable {
    public int categoryId;
    public int topicId;
    public int type;
    public int courseType;
    public String mode;
    public Phoneme media;
    public ArrayList<Phoneme> mediaList;

    public QuestionItem(int type) {
        this(type, "c");
    }

    public QuestionItem(int type, String mode) {
        this.type = type;
        this.mode = mode;
    }

    public QuestionItem(int categoryId, int topicId, int type, int courseType, String mode, Phoneme media) {
        this(type, mode);
        this.categoryId = categoryId;
        this.topicId = topicId;
        this.courseType = courseType;
        this.media = media;
    }

    public QuestionItem(int categoryId, int topicId, int type, int courseType, String mode, ArrayList<Phoneme> mediaList) {
        this(categoryId, topicId, type, courseType, mode, mediaList.isEmpty() ? null : mediaList.get(0));
        this.mediaList = mediaList;
    }

    public int getType() { return type; }

    public String getMode() { return mode; }
}
