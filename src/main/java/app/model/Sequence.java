/*
 * Holds a time, step, index and count. The shorter constructors default time to 0 and step to 1,
 * so new Sequence(4, 10) matches new Sequence(0L, 1, 4, 10).
 */
package app.model;

public class Sequence {
    public long time;
    public int step;
    public int index;
    public int count;

    public Sequence(int index, int count) {
        this.time = 0;
        this.step = 1;

        this.index = index;
        this.count = count;
    }

    public Sequence(long time, int index, int count) {
        this.time = time;
        this.step = 1;

        this.index = index;
        this.count = count;
    }

    public Sequence(long time, int step, int index, int count) {
        this.time = time;
        this.step = step;

        this.index = index;
        this.count = count;
    }
}
