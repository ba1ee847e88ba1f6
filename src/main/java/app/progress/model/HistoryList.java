/*
 * Pairs an int count with a raw ArrayList of entries. Both fields are public, and the constructor
 * keeps the given list reference, so the caller shares it.
 */
package app.progress.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HistoryList implements Serializable {

    public int count;
    public ArrayList entries;


    public HistoryList(int count, ArrayList entries) {
        this.count = count;
        this.entries = entries;
    }

    public int getCount() {
        return count;
    }
    public ArrayList getEntries() {
        return entries;
    }
}
