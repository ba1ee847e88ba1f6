package model;

import android.content.Context;

import com.norvotix.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

import app.course.CourseContentManager;

/**
 * One entry of a favourite list (a row of f_<fid>) as the favourite screens show it: a folder
 * (type 1, with its progress and children) or a word (2) or phrase (3) with its texts in the course
 * and the user's language and its review state. The table is the list's table name and the
 * category the list's favourite type (1 main list, 2 own list, 3 imported list).
 */
public class FavoriteItem implements Serializable {
    private String table;
    private int category;
    private int typeId;
    private int itemId;
    private String name;
    private String translation;
    private int orderId;
    private int lastAnswer;
    private int cycle;
    private long timestamp;
    private float[] progress = new float[2];
    private ArrayList<FavoriteItem> children = new ArrayList<>();
    private boolean checked;

    public FavoriteItem() {
    }

    public FavoriteItem(String table, int category, int typeId, int itemId, String name, int orderId) {
        this.table = table;
        this.category = category;
        this.typeId = typeId;
        this.itemId = itemId;
        this.name = name;
        this.orderId = orderId;
    }

    public FavoriteItem(String table, int category, int typeId, int itemId, String name, String translation, int orderId, int lastAnswer, int cycle, long timestamp) {
        this(table, category, typeId, itemId, name, orderId);
        this.translation = translation;
        this.lastAnswer = lastAnswer;
        this.cycle = cycle;
        this.timestamp = timestamp;
    }

    public FavoriteItem(String table, int category, int typeId, int itemId, String name, float[] progress, int orderId, ArrayList<FavoriteItem> children) {
        this(table, category, typeId, itemId, name, orderId);
        this.progress = progress;
        this.children = children;
    }

    public int getId() { return itemId; }

    public void setId(int id) { this.itemId = id; }

    public int getItemId() { return itemId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getTranslation() { return translation; }

    public String getTable() { return table; }

    public String getTableName() { return table; }

    public void setTable(String table) { this.table = table; }

    public int getCategory() { return category; }

    public int getFavoriteType() { return category; }

    public void setCategory(int category) { this.category = category; }

    public int getTypeId() { return typeId; }

    public int getType() { return typeId; }

    public int getItemType() { return typeId; }

    public int getOrderId() { return orderId; }

    public void setOrderId(int orderId) { this.orderId = orderId; }

    public int getLastAnswer() { return lastAnswer; }

    public int getCycle() { return cycle; }

    public long getTimestamp() { return timestamp; }

    public float[] getProgress() { return progress; }

    public ArrayList<FavoriteItem> getChildren() { return children; }

    public void setChildren(ArrayList children) { this.children = children; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    /**
     * The playable units of this entry, each int[]{type (2 word, 3 phrase), itemID, lastAnswer}:
     * for a folder every word and phrase below it, for a word or phrase itself.
     */
    public ArrayList<int[]> getUnits(Context context) {
        if (typeId > 1) {
            ArrayList<int[]> one = new ArrayList<>();
            one.add(new int[]{typeId == 2 ? 2 : 3, itemId, lastAnswer});
            return one;
        }
        ArrayList<int[]> units = new ArrayList<>();
        if (table != null) {
            for (Object o : new CourseContentManager(context, AppUtils.getOrCreateStoredValue(context)).getAnswerStates(table, itemId)) {
                units.add((int[]) o);
            }
        }
        return units;
    }

    public ArrayList<int[]> getAllItems(Context context) {
        return getUnits(context);
    }
}
