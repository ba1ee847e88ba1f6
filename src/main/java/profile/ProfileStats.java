/*
 * Immutable holder of five int counters, set once through the constructor and read back through
 * one getter each. The positional names carry no meaning of their own, so the order of the
 * constructor arguments alone decides which counter each getter returns.
 */
package profile;

/**
 * The profile's counters in display order: flowers, bees, then easy, smart and crown hints.
 */
public class ProfileStats {

    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;
    private final int fourthValue;
    private final int fifthValue;

    /**
     * Values are stored exactly as passed, with no range check, so zero or negative counts are
     * kept unchanged.
     */
    public ProfileStats(int firstValue, int secondValue, int thirdValue, int fourthValue, int fifthValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
        this.fifthValue = fifthValue;
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    public int getThirdValue() {
        return thirdValue;
    }

    public int getFourthValue() {
        return fourthValue;
    }

    public int getFifthValue() {
        return fifthValue;
    }
}
