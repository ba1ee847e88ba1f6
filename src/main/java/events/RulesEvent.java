package events;

/**
 * EventBus event of the alphabet rules pager: action 2 the word page (wordId) was left.
 */
public class RulesEvent {

    private final int action;

    private final int wordId;

    public RulesEvent(int action, int wordId) {
        this.action = action;
        this.wordId = wordId;
    }

    public int getAction() {
        return action;
    }

    public int getWordId() {
        return wordId;
    }
}
