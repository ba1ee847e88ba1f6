/*
 * Pairs an int rank with a raw ArrayList of values. The constructor keeps the given list
 * reference, so callers share it.
 */
package app.progress.model;

import java.util.ArrayList;

public class ResultList {

    public int rank;
    public ArrayList values;


    public ResultList(int rank, ArrayList values) {
        this.rank = rank;
        this.values = values;
    }

    public int getRank() {
        return rank;
    }
    public ArrayList getValues() {
        return values;
    }
}
