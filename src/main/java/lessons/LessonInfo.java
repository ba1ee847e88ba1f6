package lessons;

import java.util.ArrayList;

/**
 * A lesson group of a course (a GroupID of the Category table) with its levels (LevelIDs). The
 * default category of a course is a group holding its one default level.
 */
public class LessonInfo {
    private final int groupId;
    private final ArrayList<LevelItem> levels = new ArrayList<>();

    public LessonInfo(int groupId) {
        this.groupId = groupId;
    }

    /** Makes the given level the group's one level. */
    public void setLevel(LevelItem level) {
        levels.clear();
        levels.add(level);
    }

    public int getId() { return groupId; }

    public int getGroupId() { return groupId; }

    public int getLessonId() { return groupId; }

    public int getCategoryId() { return groupId; }

    public int getLevel() { return groupId; }

    public ArrayList<LevelItem> getLevels() { return levels; }

    public ArrayList<LevelItem> getCategories() { return levels; }

    public ArrayList<LevelItem> getChildren() { return levels; }

    /** An entry of a lesson's list. */
    public interface Item {
        int getId();
    }

    /** One level of a lesson: its LevelID, title and whether it is marked. */
    public static class LevelItem implements Item {
        private final int id;
        private final String title;
        private final boolean marked;

        public LevelItem(int id) {
            this(id, null, false);
        }

        public LevelItem(int id, String title, boolean marked) {
            this.id = id;
            this.title = title;
            this.marked = marked;
        }

        public int getId() { return id; }

        public int getLevelNumber() { return id; }

        public String getTitle() { return title; }

        public boolean isMarked() { return marked; }
    }
}
