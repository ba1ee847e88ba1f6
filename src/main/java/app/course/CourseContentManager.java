/*
 * Keeps a user's favourite lists of words and phrases in SQLite, with progress tracking for each
 * entry. A shared "favorites" index table maps each user and course to a list, and each list has
 * its own table of rows keyed by courseID, parentID, itemID and typeID: typeID 1 is a folder, and
 * 2 and 3 are entries resolved against the word and phrase databases. Rows are never removed here;
 * sync 2 marks a row deleted and sync 0 marks it changed. Most mutations share one sequence: write
 * the rows, renumber sibling orderIDs, mark the ancestor folders unsynced, then start a
 * ProgressSyncTask for the table. Review progress is a cycle from 1 to 4 with 7, 14, 30 and 90 day
 * windows, used by nextCycle, isDue and recordAnswer.
 */
package app.course;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import lessons.LessonItem;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;
import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.media.RemoteConfigReader;

import org.json.JSONObject;

import app.res2.StringIds;

import model.AnswerBatch;
import model.AnswerRecord;
import model.FavoriteItem;
import favorites.FavoriteItem2;
import model.ProgressRecord;

import network.BaseRequest;
import network.RequestManager;

import app.storage.Database;
import app.storage.FavoritesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

import app.config.FavoriteLimitsConfig;

/**
 * Bound to one context and one course; courseId scopes most queries, and the favourite limits are
 * read once when the object is built.
 */
public class CourseContentManager {
    /**
     * Read from RemoteConfigReader in the constructor and compared against by canAddItem and
     * canAddSubItem; it does not change afterwards.
     */
    public FavoriteLimitsConfig limits;
    /**
     * Holds the optional sync callback; it is created on demand by getListenerHolder, and
     * saveItems reads the field directly and tolerates it being null.
     */
    public static class ListenerHolder {
        public SyncCallback listener;
    }

    public Context context;
    /**
     * Course used by most queries, though several methods take their own courseID argument
     * instead, which need not match this value.
     */
    public int courseId;
    public ListenerHolder listenerHolder;

    /**
     * Reads remote config for the limits here, so constructing the manager performs that lookup
     * before any other call.
     */
    public CourseContentManager(Context context, int courseId) {
        this.context = context;
        this.courseId = courseId;
        limits = new RemoteConfigReader().getFavoriteLimits(context);
    }

    /**
     * Returns the root folder of the list (parentID 0, itemID 1) for the given course, with its
     * progress attached, or null when the cursor is null or no row matches.
     */
    public AnswerRecord findRootItem(int courseID, String uid) {
        AnswerRecord root = null;
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        // The table name comes from AppUtils.getFavoriteId for the uid. This query does not filter
        // on sync, so a root row already marked deleted can still be returned.
        String sql = "Select * from " + AppUtils.getFavoriteId(context, uid) + " where parentID = 0 and itemID = 1 and courseID = " + courseID;
        Cursor c = db.rawQuery(sql);

        if (c != null) {
            if (c.getCount() > 0) {
                // Only the first matching row is read; any further matches are ignored.
                c.moveToFirst();

                ProgressRecord progress = new ProgressRecord(
                        c.getInt(c.getColumnIndex("answered")),
                        c.getInt(c.getColumnIndex("lastAnswer")),
                        c.getInt(c.getColumnIndex("cycle")),
                        c.getLong(c.getColumnIndex("timestamp"))
                );

                root = new AnswerRecord(
                        c.getInt(c.getColumnIndex("parentID")),
                        c.getInt(c.getColumnIndex("itemID")),
                        c.getInt(c.getColumnIndex("typeID")),
                        c.getString(c.getColumnIndex("name")),
                        c.getInt(c.getColumnIndex("sync")),
                        c.getInt(c.getColumnIndex("orderID")),
                        c.getInt(c.getColumnIndex("courseID"))
                );
                root.setProgress(progress);
            }
            c.close();
        }
        return root;
    }

    /**
     * Breadth-first walk over an in-memory row list that returns the itemIDs of every folder below
     * rootItemId, excluding the root itself. Entries are never followed or collected. For example,
     * with folder 2 under 1, folder 3 under 2 and word 5 under 2, a start at 1 yields [2, 3]. The
     * visited set keeps a folder from being added twice, even if parent links loop. Each dequeued
     * folder rescans the whole list.
     */
    public final List collectSubtreeIds(List items, int rootItemId) {
        List result = new ArrayList<>();
        Set visited = new HashSet<>();
        LinkedList queue = new LinkedList<>();

        queue.add(rootItemId);
        visited.add(rootItemId);

        while (!queue.isEmpty()) {
            // The queue holds boxed Integers, so the element is cast back before the parentId
            // comparison.
            int currentParentId = (int) queue.poll();

            for (Object o : items) {
                AnswerRecord item = (AnswerRecord) o;

                if (item.getParentId() == currentParentId && item.getTypeId() == 1) {
                    int childItemId = item.getItemId();

                    if (!visited.contains(childItemId)) {
                        result.add(childItemId);
                        queue.add(childItemId);
                        visited.add(childItemId);
                    }
                }
            }
        }
        return result;
    }

    // Lazy getter
    public final ListenerHolder getListenerHolder() {
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
        }
        return listenerHolder;
    }

    /**
     * Next list order for a user in a course: the highest orderID in the favorites index plus one.
     * With orders 1 to 4 present, the result is 5. The default of 1 stays only when the cursor is
     * null or returns no row.
     */
    public int nextFavoriteOrder(String uid, int courseID) {
        int order = 1;
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        // String.valueOf turns a null uid into the text "null", which is then escaped and matched
        // literally.
        String sql = "Select Max(orderID) from favorites where uid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uid)) + " and course = " + courseID;
        Cursor cur = database.rawQuery(sql);
        if (cur != null) {
            if(cur.getCount() > 0) {
                cur.moveToFirst();
                order = cur.getInt(0) + 1;
            }
            cur.close();
        }

        return order;
    }

    /**
     * Finds the lowest free folder itemID in the course by scanning folder IDs in ascending order
     * for a gap, counting from 1. For IDs 1, 2 and 5, the step from 2 to 5 yields 3. For IDs 1, 2
     * and 3 there is no gap, so the result is 4. For [2] alone, the result is 3, because 1 is
     * treated as taken. Rows of every parent and soft-deleted rows are included, so their IDs stay
     * reserved.
     */
    public final int nextAvailableItemId(String fid, int courseID, int parentID) {
        int itemID = -1;
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        String sql = "Select itemID from " + fid + " where courseID = " + courseID + " and typeID = 1 order by itemID asc";
        Cursor cur = database.rawQuery(sql);
        if (cur != null) {
            if (cur.getCount() > 0) {
                int prevID = 1;
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // A jump of more than one between neighbours means prevID + 1 is unused; equal
                    // or consecutive IDs just advance prevID.
                    if (cur.getInt(0) - prevID > 1) {
                        itemID = prevID + 1;
                        break;
                    } else{
                        prevID = cur.getInt(0);
                    }
                    cur.moveToNext();
                }

                // No gap was found, so the new ID follows the largest one.
                if(itemID == -1){
                    cur.moveToLast();
                    itemID = cur.getInt(0) + 1;
                }
            }
            cur.close();
        }
        // An empty table or a null cursor falls back to ID 1.
        if(itemID == -1) itemID = 1;
        return itemID;
    }
    // Advances the review cycle only when the answer falls into the time window of the current cycle
    public final int nextCycle(int result, long timestamp) {
        long currDate = 0;
        if(timestamp > 0) currDate = AppUtils.getCurrentTime() - timestamp;

        switch (result) {
            case 0:
                return 1;
            case 1:
                if(currDate >= TimeUnit.DAYS.toMillis(7) && currDate < TimeUnit.DAYS.toMillis(14))
                    result = 2;
                break;
            case 2:
                if(currDate >= TimeUnit.DAYS.toMillis(14) && currDate < TimeUnit.DAYS.toMillis(30))
                    result = 3;
                break;
            case 3:
                if(currDate >= TimeUnit.DAYS.toMillis(30) && currDate < TimeUnit.DAYS.toMillis(90))
                    result = 4;
                break;
            case 4:
                break;
            default:
                result = 5;
                break;
        }
        return result;
    }
    /**
     * Same Max + 1 as nextFavoriteOrder, but it takes the uid from the current user's database
     * file name with ".db" removed and uses the field courseId. It falls back to 0 instead of 1
     * when no row is read.
     */
    public final int nextFavoriteOrderForUser() {
        int order = 0;
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        String sql = "Select Max(orderID) from favorites where uid = " + DatabaseUtils.sqlEscapeString(uid) + " and course = " + courseId;
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor result;
        result = db.rawQuery(sql);
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();
                order = result.getInt(0) + 1;
            }
            result.close();
        }
        return order;
    }
    /**
     * Next orderID for a folder under parentID. Folders and entries are numbered independently;
     * entries use nextOrderInParentForWords. Soft-deleted rows are not filtered here, so their
     * orders still count toward the maximum.
     */
    public final int nextOrderInParent(String fid, int parentID) {
        int order = 0;
        String sql = "Select Max(orderID) from " + fid + " where courseID = " + courseId + " and parentID = " + parentID + " and typeID = 1";
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor result;
        result = db.rawQuery(sql);
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();
                order = result.getInt(0) + 1;
            }
            result.close();
        }
        return order;
    }
    /**
     * Same as nextOrderInParent, but over entries of both types 2 and 3, which share one order
     * sequence within a folder.
     */
    public final int nextOrderInParentForWords(String fid, int parentID) {
        int order = 0;
        String sql = "Select Max(orderID) from " + fid + " where courseID = " + courseId + " and parentID = " + parentID + " and (typeID = 2 or typeID = 3)";
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor result;
        result = db.rawQuery(sql);
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();
                order = result.getInt(0) + 1;
            }
            result.close();
        }
        return order;
    }

    /**
     * Returns two fractions over every entry below parentID, including nested folders: [0] is the
     * share answered, and [1] is that share minus the share currently due. For example, 4 entries
     * with 3 answered and 1 due give [0.75, 0.5]. With no entries, both values stay 0 instead of
     * dividing by zero. The table is reloaded on every call.
     */
    public final float[] getProgress(String fid, int parentID) {
        float[] result = new float[2];
        ArrayList items = collectLeafAnswers(parentID, loadFavoriteItems(context, fid, courseId), new HashSet<>());

        float answeredTotal = 0;
        float dueTotal = 0;

        for (Object object : items) {
            ProgressRecord record = (ProgressRecord) object;
            answeredTotal += record.answered;
            // isDue takes the cycle stored with each entry, so entries at cycle 0 never count as
            // due.
            dueTotal += isDue(record.cycle, record.timestamp) ? 1 : 0;
        }

        if (!items.isEmpty()) {
            result[0] = answeredTotal / items.size();
            result[1] = result[0] - (dueTotal / items.size());
        }

        int itemsCount = items.size();

        return result;
    }

    /**
     * Depth-first collection of the ProgressRecord of each non-folder row under parentID,
     * descending into subfolders. The visited set is shared across the recursion, so a folder
     * reached twice, or through a parent loop, contributes only once. Rows must carry progress,
     * which loadFavoriteItems supplies.
     */
    public final ArrayList collectLeafAnswers(int parentID, ArrayList items, Set visited) {
        ArrayList finalItemsList = new ArrayList();

        if (visited.contains(parentID)) {
            return finalItemsList;
        }
        visited.add(parentID);

        for (Object o : items) {
            AnswerRecord item = (AnswerRecord) o;

            if (item.getParentId() == parentID) {
                if (item.getTypeId() == 1) {
                    finalItemsList.addAll(collectLeafAnswers(item.getItemId(), items, visited));
                } else {
                    int lastAnswer = item.getProgress().lastAnswer;
                    int cycle = item.getProgress().cycle;
                    long timestamp = item.getProgress().timestamp;

                    finalItemsList.add(item.getProgress());
                }
            }
        }

        return finalItemsList;
    }

    /**
     * Counts the live folders directly under parentID; nested levels are not counted. The table is
     * reloaded on each call.
     */
    public final int countChildFolders(String fid, int parentID) {
        int result = 0;

        for (Object object : loadFavoriteItems(context, fid, courseId)) {
            AnswerRecord item = (AnswerRecord) object;
            if (item.getParentId() == parentID && item.getTypeId() == 1) result += 1;
        }

        return result;
    }
    /**
     * Counts the live non-folder entries directly under parentID, reloading the table each time.
     */
    public final int countChildItems(String fid, int parentID) {
        int result = 0;

        for (Object object : loadFavoriteItems(context, fid, courseId)) {
            AnswerRecord item = (AnswerRecord) object;
            if (item.getParentId() == parentID && item.getTypeId() != 1) result += 1;
        }

        return result;
    }

    /**
     * Depth-first walk like collectLeafAnswers that returns int[]{type, itemID, lastAnswer} for
     * each entry below parentId. Any non-folder type other than 2 is reported as 3. A record
     * without progress reports lastAnswer -1; getAnswerStates passes rows from loadCourseItems,
     * which are built without calling setProgress.
     */
    public final ArrayList collectAnswerStates(ArrayList items, int parentId, Set visited) {
        ArrayList result = new ArrayList();
        if (visited.contains(parentId)) return result;
        visited.add(parentId);

        for (Object o : items) {
            AnswerRecord item = (AnswerRecord) o;
            if (item.getParentId() == parentId) {
                if (item.getTypeId() == 1) {
                    result.addAll(collectAnswerStates(items, item.getItemId(), visited));
                } else {
                    int typeID = (item.getTypeId() == 2) ? 2 : 3;
                    int lastAnswer = (item.getProgress() != null) ? item.getProgress().lastAnswer : -1;
                    result.add(new int[]{typeID, item.getItemId(), lastAnswer});
                }
            }
        }
        return result;
    }

    /**
     * Looks up one word (typeID 2) or phrase (any other type) in two attached databases: the
     * course's table and the app language's table. It joins them on the item column, so ret[0]
     * holds the course-language text and ret[1] the other. Both entries stay null when the context
     * is null, the cursor is null or the item has no row in both tables.
     */
    public final String[] loadTranslations(Context context, int typeID, int courseID, int langID, int itemID) {
        String[] ret = new String[2];
        if (context != null) {
            String tableBase = typeID == 2 ? "Words_" : "Phrases_";
            String translationTable = typeID == 2 ? ".WordTranslations" : ".PhraseTranslations";

            String tableCourse = tableBase + courseID;
            String tableLang = tableBase + langID;
            String itemColumn = typeID == 2 ? "WordID" : "PhraseID";

            String cmd = "Select l.LanguageTranslation, p.LanguageTranslation from " +
                    "(Select * from " + tableCourse + translationTable + " where " + itemColumn + " = " + itemID + ") as l " +
                    "Join " + tableLang + translationTable + " as p on p." + itemColumn + " = l." + itemColumn;

            Database db = typeID == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context);

            // Both databases are attached before the query because the SQL addresses their tables
            // through the attached schema names.
            db.attachDatabase(context, tableCourse);
            db.attachDatabase(context, tableLang);

            Cursor res = db.query(cmd);

            if (res != null) {
                if (res.getCount() > 0) {
                    res.moveToFirst();
                    ret[0] = res.getString(0);
                    ret[1] = res.getString(1);
                }
                res.close();
            }
        }
        return ret;
    }

    /**
     * Writes a folder through upsertItem or an entry through upsertAnswer, in both cases with sync
     * 0. It then renumbers only that type group under the parent, so the item's own orderId may be
     * shifted to close gaps.
     */
    public final void insertItem(String fid, int courseID, int parentID, FavoriteItem item) {
        if (item.getTypeId() == 1) {
            upsertItem(fid, courseID, parentID, item.getItemId(), item.getName(), item.getOrderId(), 0);
            reorderChildren(fid, courseID, parentID, item.getTypeId());
        } else {
            upsertAnswer(fid, courseID, parentID, item.getItemId(), item.getTypeId(), item.getOrderId(), item.getLastAnswer(), item.getCycle(), item.getTimestamp(), 0);
            reorderChildren(fid, courseID, parentID, item.getTypeId());
        }
    }

    /**
     * Moves items from oldParentID to newParentID. Each item is first written under the new
     * parent, then its row under the old parent is marked deleted. The upserts key on parentID, so
     * the two rows are distinct whenever the parents differ. Afterwards both types are renumbered
     * under the new parent, both ancestor chains are marked unsynced, a sync starts and the
     * callback is notified.
     */
    public void saveItems(String fid, ArrayList list, int oldParentID, int newParentID) {
        for (Object obj : list) {
            FavoriteItem item = (FavoriteItem) obj;
            insertItem(fid, courseId, newParentID, item);
            markDeleted(fid, oldParentID, item.getItemId(), item.getTypeId());
        }

        // A typeID of 0 makes reorderChildren renumber both folders and entries in one call.
        reorderChildren(fid, courseId, newParentID, 0);
        markParentsUnsynced(fid, oldParentID);
        markParentsUnsynced(fid, newParentID);

        new ProgressSyncTask(context).executeWith(fid);

        // Reads the holder without creating it, so no callback object is allocated when nobody
        // registered one.
        ListenerHolder h = listenerHolder;
        if (h != null && h.listener != null) {
            h.listener.onSynced();
        }
    }

    /**
     * Counts the lists of type 3 returned by AppUtils.getFavorites and allows one more only while
     * that count is below typeThreeListLimit.
     */
    public boolean canAddItem() {
        int favCount = 0;
        for (Object o : AppUtils.getFavorites(context)) {
            if (((FavoriteItem2) o).getType() == 3) {
                favCount++;
            }
        }

        int favLimit = limits.typeThreeListLimit;
        return favCount < favLimit;
    }

    /**
     * At 0, the value checks how many lists may exist: lists of any type except 3 are counted
     * against listLimit. Any other value is used as a parent itemID, and the folders directly
     * under it are counted against folderLimit.
     */
    public boolean canAddItem(String fid, int parentTypeID) {
        if (parentTypeID == 0) {
            int favCount = 0;

            for (Object o : AppUtils.getFavorites(context)) {
                if(((FavoriteItem2) o).getType() != 3) {
                    favCount++;
                }
            }

            int foldersLimit = limits.listLimit;
            return favCount < foldersLimit;
        } else {
            int currFolders = countChildFolders(fid, parentTypeID);
            int folderLimit = limits.folderLimit;
            return currFolders < folderLimit;
        }
    }

    /**
     * The entries under the given parent are counted before fid is checked. With a null fid, that
     * count's query fails inside loadRecords and yields 0, and the result is false anyway.
     */
    public boolean canAddSubItem(String fid , int parentTypeID) {
        int currItems = countChildItems(fid, parentTypeID);
        int itemLimit = limits.itemLimit;
        return fid != null && currItems < itemLimit;
    }

    /**
     * True when the user's current list has a row for this item in the stored course that is not
     * marked deleted. A langID of 2 looks for a word row; any other value looks for a phrase row.
     */
    public boolean hasPendingSync(Context context, int langID, int wordID) {
        boolean result = false;
        String fid = AppUtils.getFavoriteId(context, null);

        if (fid != null) {
            int courseID = AppUtils.getOrCreateStoredValue(context);
            int typeID = langID == 2 ? 2 : 3;

            String sql = "Select * from " + fid + " where courseID = " + courseID + " and typeID = " + typeID +
                    " and itemID = " + wordID + " and sync != 2";

            FavoritesDatabase db = FavoritesDatabase.getInstance(context);
            Cursor res = db.rawQuery(sql);
            if (res != null) {
                if (res.getCount() > 0) {
                    result = true;
                }
                res.close();
            }
        }

        return result;
    }

    /**
     * Decides whether an entry is due for review: more than 7, 14, 30 or 90 days must have passed
     * since its timestamp for cycles 1 to 4. Cycle 0 and unknown cycles are never due, and a
     * timestamp of zero or less is never due. For example, cycle 2 last stamped 15 days ago is
     * due. Because a correct answer after the nextCycle window keeps both the cycle and the old
     * timestamp, such an entry stays due.
     */
    public final boolean isDue(int result, long timestamp) {
        long currDate = 0;
        if(timestamp > 0) currDate = AppUtils.getCurrentTime() - timestamp;
        switch (result) {
            case 0:
                return false;
            case 1:
                return currDate > TimeUnit.DAYS.toMillis(7);
            case 2:
                return currDate > TimeUnit.DAYS.toMillis(14);
            case 3:
                return currDate > TimeUnit.DAYS.toMillis(30);
            case 4:
                return currDate > TimeUnit.DAYS.toMillis(90);
        }
        return false;
    }
    /**
     * Handles the deep-link server response: only code 1 builds a plain-text share chooser
     * carrying the returned URL. Any parse error or missing key throws and is caught here without
     * effect. A null progressItem shares an empty list name.
     */
    public final void shareResult(AnswerRecord progressItem, String favouriteName, String result) {
        try {
            JSONObject res = new JSONObject(result);
            int code = res.getInt("code");

            if (code == 1) {
                String url = res.getString("url");
                Uri uri = Uri.parse(url);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String subject = context.getResources().getString(StringIds.shareSubject);
                String text = context.getResources().getString(StringIds.shareText, progressItem != null ? progressItem.getName() : "", favouriteName,
                        uri.toString());

                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                share.putExtra(Intent.EXTRA_TEXT, text);

                context.startActivity(Intent.createChooser(share, context.getResources().getString(StringIds.shareChooserTitle)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks up the folder chain starting from childID: it finds that folder's live row, reads its
     * parentID, sets the row to sync 0 and repeats with the parent. For a chain 5 → 3 → 1 → 0, a
     * call with 5 marks folders 5, 3 and 1, then stops at 0. The recursion relies on the chain
     * reaching 0 or a missing row.
     */
    public final void markParentsUnsynced(String fid, int childID) {
        int parentID = -1;

        if (childID != 0) {
            FavoritesDatabase db = FavoritesDatabase.getInstance(context);
            // Any live folder with this itemID in the course matches; only the first row's
            // parentID is used.
            String getParentSql = "Select * from " + fid + " where courseID = " + courseId + " and itemID = " + childID + " and typeID = 1 and sync != 2";
            Cursor resultGet = db.rawQuery(getParentSql);
            if (resultGet != null) {
                if (resultGet.getCount() > 0) {
                    resultGet.moveToFirst();
                    parentID = resultGet.getInt(resultGet.getColumnIndex("parentID"));
                }
                resultGet.close();
            }

            if(parentID != -1){
                ContentValues values = new ContentValues();
                values.put("sync", 0);
                db.updateRows(fid, values, "courseID = ? and itemID = ? and parentID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(childID), String.valueOf(parentID), String.valueOf(1)});

                markParentsUnsynced(fid, parentID);
            }
        }
    }

    /**
     * Soft-deletes an entry wherever it occurs in the user's current list. The second argument is
     * passed on as the item ID, and langID 2 selects the word type while any other value selects
     * phrases.
     */
    public void clearChildren(int langID, int typeID) {
        String fid = AppUtils.getFavoriteId(context, null);
        int newTypeID = langID == 2 ? 2 : 3;
        markChildrenDeleted(fid, typeID, newTypeID);
    }
    /**
     * Writes each object's own orderId to its row and marks both rows changed. The exchange
     * therefore has to already be reflected in the objects: favoriteItem1's row receives
     * favoriteItem1.getOrderId(). The table name comes from favoriteItem1 for both updates.
     */
    public void swapOrder(int parentID, FavoriteItem favoriteItem1, FavoriteItem favoriteItem2) {
        int itemID1 = favoriteItem1.getItemId();
        int itemID2 = favoriteItem2.getItemId();
        String fid = favoriteItem1.getTableName();

        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("orderID", favoriteItem1.getOrderId());
        values.put("sync", 0);
        database.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(parentID), String.valueOf(itemID1), String.valueOf(favoriteItem1.getTypeId())});
        values = new ContentValues();
        values.put("orderID", favoriteItem2.getOrderId());
        values.put("sync", 0);
        database.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(parentID), String.valueOf(itemID2), String.valueOf(favoriteItem2.getTypeId())});
        markParentsUnsynced(fid, parentID);
        new ProgressSyncTask(context).executeWith(fid);
    }
    /**
     * Stores the IDs of the game items for words (type 2), followed by those for phrases (type 3),
     * in preferences under this table name, and flags that the stored list changed.
     */
    public void saveFavoriteOrder(String fid) {
        ArrayList wordsList = AppUtils.loadGameItems(context, fid, 2);
        ArrayList phrasesList = AppUtils.loadGameItems(context, fid, 3);

        List<Integer> ids = new ArrayList<>();
        for (Object word : wordsList) {
            ids.add(((LessonItem) word).getId());
        }
        for (Object phrase : phrasesList) {
            ids.add(((LessonItem) phrase).getId());
        }
        AppPreferences.setFavoriteGames(context, fid, ids);
        AppPreferences.setFavoriteGamesChanged(context, fid, true);
    }

    /**
     * Records an answer for one entry. A correct answer also recomputes the review cycle from the
     * stored row through nextCycle, while a wrong answer leaves the cycle and timestamp untouched.
     * For example, a correct answer on cycle 1 stamped 10 days ago stores cycle 2 with the current
     * time. The same answer 3 days after stamping keeps cycle 1 and the old timestamp. With no
     * stored row, the cycle becomes 1.
     */
    public void recordAnswer(String fid, int typeID, int parentID, int itemID, boolean isCorrect) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();

        if (isCorrect) {
            // This lookup filters only by item and non-folder type, so the first matching row may
            // belong to another parent, course or entry type than the row updated below.
            String cycleSql = "Select * from " + fid + " where itemID = " + itemID + " and typeID != 1 and sync != 2";
            Cursor res = database.rawQuery(cycleSql);

            long newTimestamp = AppUtils.getCurrentTime();
            int newCycle = 1;

            if (res != null) {
                if (res.getCount() > 0) {
                    res.moveToFirst();
                    int oldCycle = res.getInt(res.getColumnIndex("cycle"));
                    long oldTimestamp = res.getLong(res.getColumnIndex("timestamp"));
                    newCycle = nextCycle(oldCycle, oldTimestamp);
                    // The timestamp only moves forward when the cycle advances
                    if (newCycle <= oldCycle) newTimestamp = oldTimestamp;
                }
                res.close();
            }
            values.put("cycle", newCycle);
            values.put("timestamp", newTimestamp);
        }

        values.put("answered", 1);
        values.put("lastAnswer", isCorrect ? 1 : 0);
        values.put("sync", 0);

        // Only the live row under this parent and course is updated; any typeID other than 2 is
        // treated as a phrase.
        database.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(parentID), String.valueOf(itemID), String.valueOf(typeID == 2 ? 2 : 3)});

        markParentsUnsynced(fid, parentID);
    }

    /**
     * Builds a deep-link payload for the list root of this course and user, posts it as JSON
     * through the shared request queue, and passes the response body to shareResult. Request
     * errors are ignored.
     */
    public void shareItem(String uid) {
        AnswerRecord progressItem = findRootItem(courseId,uid);
        String favouriteName = AppUtils.getLanguageTitleOrDefault(context, courseId);

        JSONObject result = AppUtils.buildDeepLinkJson(context, "favid", uid, context.getResources().getString(StringIds.deepLinkTitle),
                context.getResources().getString(StringIds.deepLinkDescription, progressItem != null ? progressItem.getName() : "", favouriteName), "https://static.example/app/resources/appshare.png");
        BaseRequest postRequest = new BaseRequest(1, ServerUrl.of("https://deeplink.example/api/v1"), response -> {
            shareResult(progressItem, favouriteName, response);
        }, error -> {
        }) {

            @Override
            public byte[] getBody() {
                try {
                    return result.toString().getBytes(StandardCharsets.UTF_8);
                } catch (Exception uee) {
                    return null;
                }
            }

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        RequestManager.getQueue(context).add(postRequest);
    }

    /**
     * Renumbers the live folders under a parent to 1..n in their current orderID sequence,
     * rewriting and marking unsynced only the rows whose number changes. For example, orders 2, 2,
     * 7 become 1, 2, 3, with all three rows updated, while orders 1, 3 change only the second row.
     * Rows with equal orderIDs keep whatever relative order the query returns.
     */
    public final void reorderFolderItems(String fid, int courseID, int parentID) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        String sql = "Select itemID, orderID from " + fid + " where courseID = " + courseID + " and parentID = " + parentID + " and typeID = 1 and sync != 2 order by orderID ASC";
        Cursor result = database.rawQuery(sql);
        ArrayList list = new ArrayList();
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    list.add(new int[]{result.getInt(0), result.getInt(1)});
                    result.moveToNext();
                }
            }
            result.close();
        }
        if (!list.isEmpty()) {
            int i = 0;
            while (i < list.size()) {
                // Incrementing first makes i the 1-based target position while i - 1 indexes the
                // list.
                i++;
                if (((int[]) list.get(i - 1))[1] != i) {
                    ContentValues values = new ContentValues();
                    values.put("orderID", i);
                    values.put("sync", 0);
                    database.updateRows(fid, values, "courseID =? and parentID =? and typeID =? and itemID =? and sync != 2", new String[]{String.valueOf(courseID), String.valueOf(parentID), String.valueOf(1), String.valueOf(((int[]) list.get(i - 1))[0])});
                }
            }
        }
    }
    /**
     * Dispatches renumbering by type: 1 renumbers folders, 2 or 3 renumber entries, 0 renumbers
     * both, and any other value does nothing.
     */
    public final void reorderChildren(String fid, int courseID, int parentID, int typeID) {
        if (typeID == 1 || typeID == 0) {
            reorderFolderItems(fid, courseID, parentID);
        }
        if (typeID == 2 || typeID == 3 || typeID == 0) {
            reorderTypedItems(fid, courseID, parentID);
        }
    }

    /**
     * Replaces any earlier callback; saveItems is the only method here that invokes it.
     */
    public void setSyncCallback(SyncCallback callback) {
        getListenerHolder().listener = callback;
    }

    public interface SyncCallback {
        void onSynced();
    }

    /**
     * Like reorderFolderItems, but words and phrases are renumbered together as one sequence. Each
     * row's own typeID is used in the update key, so a word and a phrase sharing an itemID are not
     * confused.
     */
    public final void reorderTypedItems(String fid, int courseID, int parentID) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        String sql = "Select itemID, typeID, orderID from " + fid + " where courseID = " + courseID + " and parentID = " + parentID + " and (typeID = 2 or typeID = 3) and sync != 2 order by orderID ASC";
        Cursor result = database.rawQuery(sql);
        ArrayList<int[]> listAll = new ArrayList<>();
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    listAll.add(new int[]{result.getInt(0), result.getInt(1), result.getInt(2)});
                    result.moveToNext();
                }
            }
            result.close();
        }
        if (!listAll.isEmpty()) {
            int i = 0;
            while (i < listAll.size()) {
                i++;
                if (listAll.get(i - 1)[2] != i) {
                    ContentValues values = new ContentValues();
                    values.put("orderID", i);
                    values.put("sync", 0);
                    database.updateRows(fid, values, "courseID =? and parentID =? and typeID =? and itemID =? and sync != 2", new String[]{String.valueOf(courseID), String.valueOf(parentID), String.valueOf(listAll.get(i - 1)[1]), String.valueOf(listAll.get(i - 1)[0])});
                }
            }
        }
    }
    /**
     * Adds an index row linking the current user, course and fid, unless one already exists.
     * Nothing is inserted when the cursor is null.
     */
    public void addFavorite(String fid, int courseID, int type, int order) {
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");

        FavoritesDatabase database = FavoritesDatabase.getInstance(context);

        String sql = "Select * from favorites where uid = " + DatabaseUtils.sqlEscapeString(uid) + " and course = " + courseID + " and fid = " + DatabaseUtils.sqlEscapeString(String.valueOf(fid));
        Cursor result = database.rawQuery(sql);
        if (result != null) {
            if (result.getCount() <= 0) {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("course", courseID);
                values.put("fid", fid);
                values.put("type", type);
                values.put("orderID", order);

                database.insertRow("favorites", null, values);
            }
            result.close();
        }
    }
    /**
     * Adds the item to the default folder of the user's current list, as a word when type is 2 and
     * as a phrase otherwise.
     */
    public void addNewItem(int type, int itemID) {
        String fid = AppUtils.getFavoriteId(context, null);
        insertDefaultItem(fid, itemID, type != 2 ? 3 : 2);
    }

    /**
     * Creates a new list. Type 2 is always allowed; any other type is created only while the user
     * has no type 1 list for the course, and otherwise null is returned. The ID comes from a new
     * Firestore document reference generated on the client. The index stores the bare ID, while
     * the table and the returned object use the "f_" prefixed name.
     */
    public FavoriteItem2 createFavoriteFolder(int type) {
        if (type == 2 || !hasFavoriteList(context, courseId)) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            FavoritesDatabase database = FavoritesDatabase.getInstance(context);

            String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            String fid = db.collection("app").document("c_v1").collection("f").document().getId();
            String tableName = "f_" + fid;

            // A type 1 list takes order 0, stores the game order and gets its root folder (itemID
            // 1, parentID 0) at once. Other types get the next user order here and receive their
            // root later through addFolderItem.
            if (type == 1) saveFavoriteOrder(tableName);
            int order = type == 1 ? 0 : nextFavoriteOrderForUser();
            database.ensureTable(tableName);

            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("course", courseId);
            values.put("fid", fid);
            values.put("type", type);
            values.put("orderID", order);
            database.insertRow("favorites", null, values);

            if(type == 1) upsertItem(tableName, courseId, 0, 1, context.getResources().getString(StringIds.defaultFolderName), 0, 0);

            return new FavoriteItem2(tableName, type, order);
        }
        return null;
    }
    /**
     * Inserts or updates a folder row keyed by course, parent and itemID, among live rows only. A
     * soft-deleted row with the same key therefore gets a fresh row beside it. The returned item
     * carries the list's type as loaded by AppUtils.loadFavorite.
     */
    public FavoriteItem upsertItem(String fid, int courseID, int parentID, int itemID, String name, int orderID, int sync) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        FavoriteItem2 root = AppUtils.loadFavorite(context, fid);
        ContentValues values = new ContentValues();
        values.put("itemID", itemID);
        values.put("parentID", parentID);
        values.put("courseID", courseID);
        values.put("typeID", 1);
        values.put("name", name);
        values.put("orderID", orderID);
        values.put("sync", sync);

        String sql = "Select * from " + fid + " where courseID = " + courseID + " and parentID = " + parentID + " and itemID = " + itemID + " and typeID = 1 and sync != 2";
        Cursor result = db.rawQuery(sql);

        boolean goodResult = false;
        if (result != null) {
            if (result.getCount() > 0) {
                goodResult = true;
            }
            result.close();
        }
        if (goodResult) {
            db.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = 1 and sync != 2", new String[]{String.valueOf(courseID), String.valueOf(parentID), String.valueOf(itemID)});
        } else {
            db.insertRow(fid, null, values);
        }
        return new FavoriteItem(fid, root.getType(), 1, itemID, name, 0);
    }
    /**
     * Creates a folder. At parent 0 it first creates a new type 2 list, switches fid to that table
     * and stores its game order. Elsewhere it takes the next sibling folder order. The itemID is
     * the lowest free one, so a new list's top folder gets ID 1 because the table starts empty.
     */
    public FavoriteItem addFolderItem(String fid, int parentID, String name) {
        int order = 0;
        if (parentID == 0) {
            FavoriteItem2 root = createFavoriteFolder(2);
            if(root != null) {
                order = root.getOrder();
                fid = root.getTableName();
                saveFavoriteOrder(fid);
            }
        } else {
            order = nextOrderInParent(fid, parentID);
        }
        FavoriteItem item = upsertItem(fid, courseId, parentID, nextAvailableItemId(fid, courseId, parentID), name, order, 0);
        markParentsUnsynced(fid, parentID);
        new ProgressSyncTask(context).executeWith(fid);
        return item;
    }
    /**
     * Appends an entry with zeroed progress to folder 1, the list root, at the end of its entries,
     * then renumbers, marks the ancestors unsynced and starts a sync.
     */
    public final void insertDefaultItem(String fid, int itemID, int typeID) {
        int order = nextOrderInParentForWords(fid, 1);
        upsertAnswer(fid, courseId, 1, itemID, typeID, order, 0, 0, 0L, 0);
        reorderChildren(fid, courseId, 1, typeID);
        markParentsUnsynced(fid, 1);
        new ProgressSyncTask(context).executeWith(fid);
    }

    /**
     * Inserts or updates an entry row keyed by course, parent, item and type among live rows. The
     * name is stored empty because entry text comes from the translation databases, and "answered"
     * is not written, so an update leaves it as it was.
     */
    public void upsertAnswer(String fid, int courseID, int parentID, int itemID, int typeID, int orderID, int lastAnswer, int cycle, long timestamp, int sync) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("itemID", itemID);
        values.put("parentID", parentID);
        values.put("courseID", courseID);
        values.put("typeID", typeID);
        values.put("name", "");
        values.put("orderID", orderID);

        values.put("lastAnswer", lastAnswer);
        values.put("cycle", cycle);
        values.put("timestamp", timestamp);

        values.put("sync", sync);

        String sql = "Select * from " + fid + " where courseID = " + courseID + " and parentID = " + parentID + " and itemID = " + itemID + " and typeID = " + typeID + " and sync != 2";
        Cursor result = db.rawQuery(sql);
        boolean goodResult = false;
        if (result != null) {
            if (result.getCount() > 0) {
                goodResult = true;
            }
            result.close();
        }
        if (goodResult) db.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseID), String.valueOf(parentID), String.valueOf(itemID), String.valueOf(typeID)});
        else
            db.insertRow(fid, null, values);
    }
    /**
     * Appends the given item IDs as consecutive entries after the current highest order under the
     * parent, all with zeroed progress and sync 0. For example, a current maximum of 4 gives the
     * orders 5, 6 and so on. They are written in one batch, renumbered, and the ancestors are
     * marked before one sync starts. A null or empty list does nothing.
     */
    public void addItems(String fid, int parentID, int typeID, ArrayList result) {
        if(result != null && !result.isEmpty()) {
            int order = nextOrderInParentForWords(fid, parentID);
            ArrayList rows = new ArrayList();
            for (Object o : result) {
                int itemID = (int) o;
                rows.add(new AnswerBatch.AnswerRow(parentID, itemID, typeID, order, 0, 0, 0L, 0));
                order++;
            }
            AnswerBatch batch = new AnswerBatch(fid, courseId, rows);
            saveAnswers(batch);
            reorderChildren(fid, courseId, parentID, typeID);
            markParentsUnsynced(fid, parentID);
            new ProgressSyncTask(context).executeWith(fid);
        }
    }
    /**
     * Writes a batch of entry rows in one transaction. Each row is first updated by its key among
     * live rows, and only rows whose update changes nothing are inserted afterwards. Any exception
     * ends the transaction without marking it successful, so the whole batch is rolled back, and
     * the error is not rethrown.
     */
    public void saveAnswers(AnswerBatch answerBatch) {
        SQLiteDatabase db = FavoritesDatabase.getInstance(context).getWritableDatabase();
        SQLiteStatement updateStatement = null;
        SQLiteStatement insertStatement = null;
        try {
            updateStatement = db.compileStatement(
                    "UPDATE " + answerBatch.getTableName() + " SET " +
                            "name =?, orderID =?, lastAnswer =?, cycle =?, timestamp =?, sync =? " +
                            "WHERE itemID =? AND parentID =? AND courseID =? AND typeID =? " +
                            "AND sync != 2"
            );
            // The transaction starts after the update statement is compiled, so a compile failure
            // leaves no transaction open.
            db.beginTransaction();

            List<AnswerBatch.AnswerRow> answers = answerBatch.getRows();
            List<AnswerBatch.AnswerRow> answersForInsert = new ArrayList<>();

            // Rows that match nothing in the update are inserted afterwards
            for (AnswerBatch.AnswerRow a : answers) {
                updateStatement.clearBindings();

                updateStatement.bindString(1, "");
                updateStatement.bindLong(2, a.getOrderId());
                updateStatement.bindLong(3, a.getLastAnswer());
                updateStatement.bindLong(4, a.getCycle());
                updateStatement.bindLong(5, a.getTimestamp());
                updateStatement.bindLong(6, a.getSync());

                updateStatement.bindLong(7, a.getItemId());
                updateStatement.bindLong(8, a.getParentId());
                updateStatement.bindLong(9, answerBatch.getCourseId());
                updateStatement.bindLong(10, a.getTypeId());

                int rows = updateStatement.executeUpdateDelete();
                if (rows == 0) {
                    answersForInsert.add(a);
                }
            }

            if (!answersForInsert.isEmpty()) {
                insertStatement = db.compileStatement(
                        "INSERT INTO " + answerBatch.getTableName() +
                                " (itemID, parentID, courseID, typeID, name, orderID, lastAnswer, cycle, timestamp, sync) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                );
                for (AnswerBatch.AnswerRow a : answersForInsert) {
                    insertStatement.clearBindings();

                    insertStatement.bindLong(1, a.getItemId());
                    insertStatement.bindLong(2, a.getParentId());
                    insertStatement.bindLong(3, answerBatch.getCourseId());
                    insertStatement.bindLong(4, a.getTypeId());

                    insertStatement.bindString(5, "");
                    insertStatement.bindLong(6, a.getOrderId());
                    insertStatement.bindLong(7, a.getLastAnswer());
                    insertStatement.bindLong(8, a.getCycle());
                    insertStatement.bindLong(9, a.getTimestamp());
                    insertStatement.bindLong(10, a.getSync());

                    insertStatement.executeInsert();
                }
            }
            // Marking success here is what lets the endTransaction in finally commit; the catch
            // path skips it.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // The finally block checks inTransaction again, so ending the transaction here
            // prevents a second end.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (updateStatement != null) {
                updateStatement.close();
            }
            if (insertStatement != null) {
                insertStatement.close();
            }
        }
    }
    /**
     * Soft-deletes an item and the folders and entries beneath it, then renumbers, marks the
     * ancestors unsynced and syncs. Deleting the root folder (itemID 1) of a list whose favourite
     * type is not 1 also calls deleteFavorite for that table.
     */
    public void deleteItem(int parentID, FavoriteItem item) {
        markDeletedRecursive(item.getTableName(), parentID, item.getItemId(), item.getTypeId(), item.getFavoriteType());
        reorderChildren(item.getTableName(), courseId, parentID, item.getTypeId());
        markParentsUnsynced(item.getTableName(), parentID);
        new ProgressSyncTask(context).executeWith(item.getTableName());
        if (item.getTypeId() == 1 && item.getFavoriteType() != 1 && item.getItemId() == 1)
            new ProgressSyncTask(context).deleteFavorite(item.getTableName());
    }

    /**
     * Marks the row deleted. For a folder that is neither top-level nor itemID 1, it then recurses
     * into the children that loadChildren still reports as live. loadChildren builds full items,
     * including progress and translation lookups, just to supply each child's ID and type.
     */
    public final void markDeletedRecursive(String fid, int parentID, int itemID, int typeID, int levelToEnd) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("sync", 2);
        database.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(parentID), String.valueOf(itemID), String.valueOf(typeID)});

        if (typeID == 1 && parentID != 0 && itemID != 1) {
            ArrayList items = loadChildren(fid, itemID);
            for (Object o : items) {
                FavoriteItem favItem = (FavoriteItem) o;
                markDeletedRecursive(fid, itemID, favItem.getItemId(), favItem.getTypeId(), favItem.getFavoriteType());
            }
        }
    }
    /**
     * Soft-deletes every live occurrence of one item, whichever parent holds it. Each affected
     * parent is renumbered and its ancestors are marked unsynced. One sync then runs only if any
     * occurrence was found.
     */
    public void markChildrenDeleted(String fid, int itemID, int typeID) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);

        ArrayList parentsIDs = new ArrayList();
        String sql = "Select parentID from " + fid + " where courseID = " + courseId + " and itemID = " + itemID + " and typeID = " + typeID + " and sync != 2";
        Cursor result = database.rawQuery(sql);
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    parentsIDs.add(result.getInt(0));
                    result.moveToNext();
                }
            }
            result.close();
        }

        if (!parentsIDs.isEmpty()) {
            for (Object o : parentsIDs) {
                int parentID = (int) o;
                markDeleted(fid, parentID, itemID, typeID);
                reorderChildren(fid, courseId, parentID, typeID);
                markParentsUnsynced(fid, parentID);
            }
            new ProgressSyncTask(context).executeWith(fid);
        }
    }

    /**
     * Soft-delete of a single row: it only sets sync to 2 and does no renumbering or ancestor
     * marking.
     */
    public final void markDeleted(String fid, int parentID, int itemID, int typeID) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("sync", 2);
        database.updateRows(fid, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(parentID), String.valueOf(itemID), String.valueOf(typeID)});
    }
    /**
     * The row is renamed in item.getTableName(), while ancestor marking and the sync use the fid
     * argument.
     */
    public void renameItem(String fid, int parentID, FavoriteItem item) {
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("sync", 0);

        database.updateRows(item.getTableName(), values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2", new String[]{String.valueOf(courseId), String.valueOf(parentID), String.valueOf(item.getItemId()), String.valueOf(item.getTypeId())});
        markParentsUnsynced(fid, parentID);
        new ProgressSyncTask(context).executeWith(fid);
    }

    /**
     * The langID argument is matched against the course column of the index.
     */
    public boolean isFavorite(String uid, int langID, String fid) {
        boolean result = false;

        String UID = uid;
        String sql = "Select fid from favorites where uid = " + DatabaseUtils.sqlEscapeString(String.valueOf(UID)) + " and course = " + langID + " and fid = " + DatabaseUtils.sqlEscapeString(String.valueOf(fid));
        FavoritesDatabase database = FavoritesDatabase.getInstance(context);
        Cursor res = database.rawQuery(sql);
        if (res != null) {
            if (res.getCount() > 0) {
                result = true;
            }
            res.close();
        }

        return result;
    }
    /**
     * getAnswerStates passes rows built without progress, so lastAnswer comes back as -1 unless
     * AnswerRecord supplies progress itself.
     */
    public ArrayList getAnswerStates(String fid, int parentID) {
        return collectAnswerStates(loadCourseItems(fid, courseId), parentID, new HashSet<>());
    }
    /**
     * Returns the live children of a parent as display items. Folders carry their progress and one
     * level of their own children, and entries carry translations and review state. In the CASE
     * ordering, folders get NULL and entries get 1, and SQLite sorts NULL first, so folders come
     * before entries, each group by orderID. A null fid at parent 0 yields one placeholder default
     * folder instead.
     */
    public ArrayList loadChildren(String fid, int parentID) {
        ArrayList items = new ArrayList();
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        if (fid != null) {
            FavoriteItem2 root = AppUtils.loadFavorite(context, fid);
            String sql = "Select * from " + fid + " where courseID = " + courseId + " and parentID = " + parentID + " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";
            Cursor result = db.rawQuery(sql);
            if (result != null) {
                if (result.getCount() > 0) {
                    result.moveToFirst();
                    while (!result.isAfterLast()) {
                        int itemID = result.getInt(result.getColumnIndex("itemID"));
                        int typeID = result.getInt(result.getColumnIndex("typeID"));
                        String name = result.getString(result.getColumnIndex("name"));
                        int order = result.getInt(result.getColumnIndex("orderID"));
                        if (typeID == 1) {
                            // The progress covers the whole subtree, while childItems below holds
                            // only the direct children; grandchildren folders appear without their
                            // own children.
                            float[] myResult = getProgress(fid, itemID);
                            ArrayList childItems = new ArrayList();

                            String nextSql = "Select * from " + fid + " where courseID = " + courseId + " and parentID = " + itemID + " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";
                            Cursor next = db.rawQuery(nextSql);
                            if (next != null) {
                                if (next.getCount() > 0) {
                                    next.moveToFirst();
                                    while (!next.isAfterLast()) {
                                        int nextItemID = next.getInt(next.getColumnIndex("itemID"));
                                        int nextTypeID = next.getInt(next.getColumnIndex("typeID"));
                                        String nextName = next.getString(next.getColumnIndex("name"));
                                        int nextOrder = next.getInt(next.getColumnIndex("orderID"));
                                        if (nextTypeID == 1) {
                                            childItems.add(new FavoriteItem(fid, root.getType(), nextTypeID, nextItemID, nextName, nextOrder));
                                        } else {
                                            int lastAnswer = next.getInt(next.getColumnIndex("lastAnswer"));
                                            int cycle = next.getInt(next.getColumnIndex("cycle"));
                                            long timestamp = next.getLong(next.getColumnIndex("timestamp"));

                                            String[] translations = loadTranslations(context, nextTypeID == 2 ? 2 : 3, courseId, AppUtils.getLanguageId(context), nextItemID);
                                            childItems.add(new FavoriteItem(fid, root.getType(), nextTypeID, nextItemID, translations[0], translations[1], nextOrder, lastAnswer, cycle, timestamp));
                                        }

                                        next.moveToNext();
                                    }
                                }
                                next.close();
                            }

                            items.add(new FavoriteItem(fid, root.getType(), typeID, itemID, name, myResult, order, childItems));
                        } else {
                            int lastAnswer = result.getInt(result.getColumnIndex("lastAnswer"));
                            int cycle = result.getInt(result.getColumnIndex("cycle"));
                            long timestamp = result.getLong(result.getColumnIndex("timestamp"));
                            String[] translations = loadTranslations(context, typeID == 2 ? 2 : 3, courseId, AppUtils.getLanguageId(context), itemID);
                            items.add(new FavoriteItem(fid, root.getType(), typeID, itemID, translations[0], translations[1], order, lastAnswer, cycle, timestamp));
                        }

                        result.moveToNext();
                    }
                }
                result.close();
                // A null cursor skips this return and falls through to the empty list below.
                return items;
            }
        } else {
            if (parentID == 0)
                items.add(new FavoriteItem(null, 1, 1, 1, context.getResources().getString(StringIds.defaultFolderName), new float[2], 0, new ArrayList<FavoriteItem>()));
        }
        return items;
    }
    /**
     * Collects the item IDs whose first int[] element equals langID from the first top-level item
     * of the primary list, as expanded by getAllItems. It returns an empty list when there is no
     * primary list or no top-level item.
     */
    public ArrayList getFavoriteIdsOfType(int langID) {
        ArrayList allIDs = new ArrayList();
        String fid = AppUtils.getPrimaryFavoriteId(context);
        if (fid != null) {
            ArrayList roots = loadChildren(fid, 0);
            if (!roots.isEmpty()) {
                ArrayList items = ((FavoriteItem) roots.get(0)).getAllItems(context);
                for (Object o : items) {
                    int[] item = (int[]) o;
                    if(item[0] == langID) {
                        allIDs.add(item[1]);
                    }
                }
            }
        }

        return allIDs;
    }
    /**
     * Counts only the folders below itemID; entries are not included.
     */
    public int countDescendants(String fid, int itemID) {
        return collectSubtreeIds(loadCourseItems(fid, courseId), itemID).size();
    }

    /**
     * The live rows (sync != 2) of the course in table fid, each with its answer progress, as
     * AnswerRecord.
     */
    public final ArrayList loadFavoriteItems(Context context, String fid, int courseID) {
        // The table name is concatenated into the SQL, while the course ID is bound as a
        // parameter.
        return loadRecords(context, "Select * from " + fid + " where courseID = ? and sync != 2 order by orderID", courseID);
    }

    /**
     * Every row of the course in table fid, deleted ones (sync 2) included, so that a sync can
     * remove them remotely.
     */
    public final ArrayList<AnswerRecord> loadAnswerRecords(Context context, String fid, int courseID) {
        return loadRecords(context, "Select * from " + fid + " where courseID = ? order by orderID", courseID);
    }

    /**
     * Shared reader for both loaders. A query error, such as a missing table, produces an empty
     * list instead of an exception, and each record gets its ProgressRecord attached.
     */
    private ArrayList<AnswerRecord> loadRecords(Context context, String sql, int courseID) {
        ArrayList<AnswerRecord> items = new ArrayList<>();
        Cursor c;
        try {
            c = FavoritesDatabase.getInstance(context).getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(courseID)});
        } catch (Exception e) {
            c = null;
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    AnswerRecord item = new AnswerRecord(
                            c.getInt(c.getColumnIndex("parentID")),
                            c.getInt(c.getColumnIndex("itemID")),
                            c.getInt(c.getColumnIndex("typeID")),
                            c.getString(c.getColumnIndex("name")),
                            c.getInt(c.getColumnIndex("sync")),
                            c.getInt(c.getColumnIndex("orderID")),
                            c.getInt(c.getColumnIndex("courseID")));
                    item.setProgress(new ProgressRecord(
                            c.getInt(c.getColumnIndex("answered")),
                            c.getInt(c.getColumnIndex("lastAnswer")),
                            c.getInt(c.getColumnIndex("cycle")),
                            c.getLong(c.getColumnIndex("timestamp"))));
                    items.add(item);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return items;
    }

    /**
     * True when the current user already has a main favourite list (type 1) for the course.
     */
    public final boolean hasFavoriteList(Context context, int courseID) {
        return countFavorites(context, courseID, " and type = 1") > 0;
    }

    /**
     * True when the current user has any favourite list for the course.
     */
    public final boolean hasLocalData(Context context, int courseID) {
        return countFavorites(context, courseID, "") > 0;
    }

    /**
     * The filter is appended verbatim to the SQL, and the user is identified by the current
     * database file name without ".db". The count is 0 when the cursor is null.
     */
    private int countFavorites(Context context, int courseID, String typeFilter) {
        int count = 0;
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        Cursor c = FavoritesDatabase.getInstance(context).getReadableDatabase().rawQuery("Select count(*) from favorites where uid = ? and course = ?" + typeFilter, new String[]{uid, String.valueOf(courseID)});
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }
        return count;
    }

    /**
     * True when this course's word content is on the device, which a shared list needs to be
     * shown.
     */
    public final boolean hasLocalContent() {
        return AppUtils.isContentAvailable(context, 2, courseId);
    }

    /**
     * Loads the live rows of a course in the same folder-first order as loadChildren, but without
     * progress, so callers needing answers use loadFavoriteItems.
     */
    public final ArrayList loadCourseItems(String fid, int courseID) {
        ArrayList items = new ArrayList();
        String sql = "Select * from " + fid + " where courseID = " + courseID + " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor res = db.rawQuery(sql);
        if (res != null) {
            if (res.getCount() > 0) {
                res.moveToFirst();
                while (!res.isAfterLast()) {
                    items.add(new AnswerRecord(
                            res.getInt(res.getColumnIndex("parentID")),
                            res.getInt(res.getColumnIndex("itemID")),
                            res.getInt(res.getColumnIndex("typeID")),
                            res.getString(res.getColumnIndex("name")),
                            res.getInt(res.getColumnIndex("sync")),
                            res.getInt(res.getColumnIndex("orderID")),
                            res.getInt(res.getColumnIndex("courseID"))));
                    res.moveToNext();
                }
            }
            res.close();
        }
        return items;
    }
}
