package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import models.WordResult;

/**
 * The answers of a game session, handed to the results screen.
 */
public class ResultListSerializable implements Serializable {

    private final ArrayList<WordResult> results;

    public ResultListSerializable(ArrayList<WordResult> results) {
        this.results = results;
    }

    public ArrayList<WordResult> getResults() {
        return results;
    }
}
