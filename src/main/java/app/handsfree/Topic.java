/*
 * Holds a titled topic with an ordered list of rows, each row carrying a title and a list of
 * integer ids, and copies both through clone.
 */
package app.handsfree;

import java.util.ArrayList;

public class Topic {
    private int id;
    private String title;
    private ArrayList<Row> rows;

    public Topic(int id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public Topic clone() {
        // Copies the row list with a clone of each row; a null or empty list leaves the copy's
        // children null.
        Topic section = new Topic(id, title);
        if (rows != null && !rows.isEmpty()) {
            ArrayList<Row> rowArrayList = new ArrayList<>();
            for (Row row : rows)
                rowArrayList.add(row.clone());
            section.setChildren(rowArrayList);
        }
        return section;
    }

    //region GETTERS/SETTERS
    public int getId() {
        return id;
    }

    public ArrayList<Row> getChildren() {
        return rows;
    }

    public String getTitle() {
        return title;
    }

    public void setChildren(ArrayList<Row> rows) {
        this.rows = rows;
    }
    //endregion

    public static class Row {
        private int id;
        private String title;
        private ArrayList<Integer> lessons;

        public Row(int id, String title, ArrayList<Integer> lessons) {
            this.id = id;
            this.title = title;
            this.lessons = lessons;
        }

        @Override
        public Row clone() {
            // The copy reuses the same lessons list, so a change to one row's ids also shows in
            // its clone.
            return new Row(id, title, lessons);
        }

        //region GETTERS/SETTERS
        public int getId() {
            return id;
        }

        public ArrayList<Integer> getChildren() {
            return lessons;
        }

        public String getTitle() {
            return title;
        }

        /** The row's word ids (its children). */
        public ArrayList<Integer> getWordIds() {
            return getChildren();
        }

        /**
         * Writes the same field as setChildren, which getWordIds and getChildren both read back.
         */
        public void setWordIds(ArrayList<Integer> wordIds) {
            setChildren(wordIds);
        }

        public void setChildren(ArrayList<Integer> children) {
            this.lessons = children;
        }
        //endregion
    }

}
