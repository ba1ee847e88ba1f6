/*
 * Mutable holder for one int; value is public and can be written directly, and getValue reads it.
 */
package app.media;

public class ValueHolder {
    public int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
