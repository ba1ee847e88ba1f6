package model;

/**
 * One letter of a challenge row and its score: 0 empty, 1 right place, 2 elsewhere in the word,
 * 3 not in the word.
 */
public class LetterCell {
    private String letter;
    private int state;

    public LetterCell(String letter, int state) {
        this.letter = letter;
        this.state = state;
    }

    public String getLetter() { return letter; }

    public void setLetter(String letter) { this.letter = letter; }

    public int getState() { return state; }

    public void setState(int state) { this.state = state; }
}
