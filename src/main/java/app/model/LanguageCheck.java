package app.model;

/**
 * An SQL condition choosing rules of one tab type.
 */
public class LanguageCheck {
    public String condition;
    public int type;

    public LanguageCheck(String condition, int type) {
        this.condition = condition;
        this.type = type;
    }

    public String getCondition() { return condition; }

    public int getType() { return type; }
}
