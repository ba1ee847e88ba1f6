package app.state;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The letter lists of the listen-and-write game kept across a re-creation of the screen.
 */
public class LetterListState implements Serializable {

    private final ArrayList letters;

    public LetterListState(ArrayList letters) {
        this.letters = letters;
    }

    public ArrayList getLetters() {
        return letters;
    }
}
