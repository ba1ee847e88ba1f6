/*
 * A Serializable pair of an int score and a raw ArrayList of items. The constructor keeps the
 * given list reference, so the caller shares it.
 */
package app.progress.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ScoreList implements Serializable {

    public int score;
    public ArrayList items;


    public ScoreList(int score, ArrayList items) {
        this.score = score;
        this.items = items;
    }

    public int getScore() {
        return score;
    }
    public ArrayList getItems() {
        return items;
    }
}
