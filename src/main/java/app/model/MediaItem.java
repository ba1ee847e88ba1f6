package app.model;

import java.io.Serializable;

/**
 * A word of the alphabet course (Media TypeID 14) with the rule it belongs to: its media id and
 * parent, the word (InfoS1), the word the rule's form is looked up in (InfoS2), the rule's name
 * (the form), and the rule's media and parent ids.
 */
public class MediaItem implements Serializable {
    public int id;
    public int parentId;
    public String word;
    public String formType;
    public String formName;
    public int formId;
    public int infoType;

    public MediaItem(int id, int parentId, String word, String formType, String formName, int formId, int infoType) {
        this.id = id;
        this.parentId = parentId;
        this.word = word;
        this.formType = formType;
        this.formName = formName;
        this.formId = formId;
        this.infoType = infoType;
    }

    public int getId() { return id; }

    public int getParentId() { return parentId; }

    public String getWord() { return word; }

    public String getFormType() { return formType; }

    public String getFormName() { return formName; }

    public int getFormId() { return formId; }

    public int getInfoType() { return infoType; }
}
