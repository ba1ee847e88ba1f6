package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The wrong options of a choice game kept across a configuration change.
 */
public class WrongWordsHolder implements Serializable {

    private final ArrayList words;

    public WrongWordsHolder(ArrayList words) {
        this.words = words;
    }

    public ArrayList getWords() {
        return words;
    }

    public ArrayList getList() {
        return words;
    }

    public boolean isEmpty() {
        return words == null || words.isEmpty();
    }
}
