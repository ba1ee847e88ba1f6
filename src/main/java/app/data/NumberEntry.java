package app.data;

/** A cell of app.adapters.NumberGridAdapter: the number it shows. */
public class NumberEntry {
    public final int number;

    public NumberEntry(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
