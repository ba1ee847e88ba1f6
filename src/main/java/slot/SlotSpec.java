package slot;

/**
 * A quiz slot plan (Media TypeID 2): the question type and how many questions of it.
 */
public class SlotSpec {
    public int type;
    public int count;

    public SlotSpec(int type, int count) {
        this.type = type;
        this.count = count;
    }

    public int getType() { return type; }

    public int getCount() { return count; }
}
