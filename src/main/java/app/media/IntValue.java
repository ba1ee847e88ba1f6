/*
 * Holds one immutable int, exposed as a public final field and through a getter.
 */
package app.media;

public class IntValue {

    public final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
