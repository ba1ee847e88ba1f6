package model;

import java.util.ArrayList;

/**
 * One row of the daily word challenge grid: the entered word and one cell per letter.
 */
public class WordRow {
    private String word;
    private final ArrayList<LetterCell> cells;

    public WordRow(String word, ArrayList cells) {
        this.word = word;
        this.cells = cells;
    }

    public String getWord() { return word; }

    public void setWord(String word) { this.word = word; }

    public ArrayList<LetterCell> getCells() { return cells; }
}
