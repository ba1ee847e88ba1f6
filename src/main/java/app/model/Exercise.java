/*
 * Holds one exercise record as public, mutable fields that several constructors fill in different
 * subsets. Any field a constructor does not set keeps its Java default (0, null or false). Four
 * overloads delegate to the (id, order, name, count) constructor and then add title, enabled,
 * level or tag on top. The five-argument title/enabled form and the seven-argument form assign
 * their fields directly. Every field is public, but only enabled has a setter.
 */
package app.model;

public class Exercise {

    public int id;
    public int order;
    public int type;
    public int level;
    public String name;
    public String title;
    public String tag;
    public int count;

    public boolean enabled;

    /**
     * count, type and level stay 0 and tag stays null here, so this form suits records that carry
     * no count.
     */
    public Exercise(int id, int order, String name, String title, boolean enabled) {
        this.id = id;
        this.order = order;
        this.name = name;
        this.title = title;

        this.enabled = enabled;
    }

    public Exercise(int id, int order, String name, int count) {
        this.id = id;
        this.order = order;
        this.name = name;

        this.count = count;
    }

    public Exercise(int id, int order, String name, String title, int count) {
        this(id, order, name, count);

        this.title = title;
    }

    public Exercise(int id, int order, String name, int count, boolean enabled) {
        this(id, order, name, count);

        this.enabled = enabled;
    }

    public Exercise(int id, int order, String name, String title, int count, boolean enabled) {
        this(id, order, name, count);

        this.title = title;
        this.enabled = enabled;
    }

    /**
     * Only overload that sets level and tag; type stays 0.
     */
    public Exercise(int id, int order, String name, String title, int level, String tag, int count, boolean enabled) {
        this(id, order, name, count);

        this.level = level;
        this.title = title;
        this.tag = tag;
        this.enabled = enabled;
    }

    /**
     * Only overload that sets type, while level and tag keep their defaults. count comes before
     * type in the arguments, so (1, 2, "a", "b", 5, 3, true) gives count 5 and type 3.
     */
    public Exercise(int id, int order, String name, String title, int count, int type, boolean enabled) {
        this.id = id;
        this.order = order;
        this.type = type;
        this.name = name;
        this.title = title;
        this.count = count;

        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public int getOrder() {
        return order;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
