/*
 * Wraps one mutable int, readable directly or through getValue.
 */
package app.progress.model;

public class CountHolder {

    public int value;

    public CountHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
