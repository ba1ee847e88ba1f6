package hint;

/**
 * Hint kinds counted per game: the code of each is the game id it belongs to.
 */
public final class HintFunctionsTypes {

    /** Memory (match pairs) game of words and phrases. */
    public static final int MemoryWP = 209;

    private HintFunctionsTypes() {
    }
}
