package app.wordlists;

/**
 * The rule a group of words belongs to, by name.
 */
public class ParentInfo {
    public String name;

    public ParentInfo(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
