package app.model;

/**
 * A course language as listed from the courses database: its id and its name.
 */
public class LanguageItem {
    private final Integer id;
    private final String name;

    public LanguageItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() { return id; }

    public String getName() { return name; }
}
