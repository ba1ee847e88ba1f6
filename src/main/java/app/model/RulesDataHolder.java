package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps a list of the rules pager across a saved state.
 */
public class RulesDataHolder implements Serializable {
    public ArrayList list;

    public RulesDataHolder(ArrayList list) {
        this.list = list;
    }

    public ArrayList getList() { return list; }
}
