package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The right or the wrong words of a phrases game, handed to the results screen.
 */
public class WordListSerializable implements Serializable {

    private final ArrayList<WordItem> words;

    public WordListSerializable(ArrayList<WordItem> words) {
        this.words = words;
    }

    public ArrayList<WordItem> getWords() {
        return words;
    }
}
