package app.data;

/** A row of app.adapters.ClickableListAdapter: the value it shows. */
public class ListEntry {
    public final Object value;

    public ListEntry(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
