package app.wordlists;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.WordItem;

/**
 * The words of one rule on the rules end screen, under the rule's name.
 */
public class WordGroup implements Serializable {
    public ArrayList<WordItem> words;
    public String title;

    public WordGroup(ArrayList<WordItem> words, String title) {
        this.words = words;
        this.title = title;
    }

    public ArrayList<WordItem> getWords() { return words; }

    public String getTitle() { return title; }
}
