/*
 * Describes a task with code, name, description, enabled flag, total and rank, plus a special
 * field derived from rank. Both constructors and setRank recompute special with the same rule.
 * Changing rank through setRank keeps the two in step, while writing the public rank field
 * directly does not.
 */
package app.model;

public class Task2 {

    public int id, code;
    public String name, description;
    public boolean enabled;

    public int total;
    public int rank, special;
    public int extra;

    /**
     * id stays 0 with this overload, and extra is set only here.
     */
    public Task2(int code, String name, String description, boolean enabled, int total, int rank, int extra) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.total = total;
        this.rank = rank;
        this.extra = extra;
        // special mirrors rank only when rank is 3: rank 3 gives special 3, and any other rank,
        // such as 2, gives 0.
        this.special = rank == 3 ? rank : 0;
    }

    /**
     * extra stays 0 with this overload.
     */
    public Task2(int id, int code, String name, String description, boolean enabled, int total, int rank) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
        this.total = total;
        this.rank = rank;
        this.special = rank == 3 ? rank : 0;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    public int getExtra() {
        return extra;
    }

    public int getSpecial() {
        return special;
    }

    public String getName() {
        return name;
    }

    public int getTotal() {
        return total;
    }

    public int getRank() {
        return rank;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Recomputes special with the constructors' rule, so it keeps matching the new rank.
     */
    public void setRank(int rank) {
        this.rank = rank;
        this.special = rank == 3 ? rank : 0;
    }

}
