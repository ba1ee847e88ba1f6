/*
 * Loads lesson content in the background from the alphabet database and delivers it one item at a
 * time through a CallbackHandler to the listener kept in a ListenerHolder. For each RuleItem,
 * doInBackground picks random child words and parses each word's comma-separated symbol field into
 * a WordInfo. It wraps the word in a LessonItem and sends it as a type 101 LearningItem. Unless
 * isFinal is set, it then calls buildItemList for the next batch of rule items and sends them in
 * one type 120 LearningItem. Build with the six-argument constructor and call setListener before
 * the task runs, because only that constructor creates the handler.
 */
package app.lesson;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.model.LearningItem;
import app.model.LessonItem;
import app.model.MediaOrder;
import app.model.RuleItem;
import app.model.WordInfo;

import java.util.ArrayList;
import java.util.Objects;

import app.media.CallbackHandler;

import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.UserDataDatabase;

/**
 * The fields are read by doInBackground and buildItemList on the background thread, so set them
 * before execute is called.
 */
public class LearningItemLoader extends AsyncTask<Context, Void, Void> {

    /**
     * Rule items processed in order; buildItemList also reads the state of the first one, so the
     * list must not be empty when isFinal is false.
     */
    public ArrayList<RuleItem> items;
    /**
     * Word media id left out of every rule's random word query through the MediaID != condition.
     */
    public int mediaId;
    /**
     * Parent id whose child groups buildItemList draws the next words from; it also keys the
     * wrong-exceptions lookup.
     */
    public int subtopicId;
    /**
     * Number of words requested per rule item; forced to 1 when isFinal is set.
     */
    public int count;
    /**
     * When a rule item's media id equals this value, that rule gets one word fewer than count.
     */
    public int skipId;

    /**
     * A final run asks for a single word per rule and sends no type 120 follow-up message.
     */
    public boolean isFinal;

    /**
     * Set only by the six-argument constructor; every loaded item passes through it.
     */
    public CallbackHandler handler;

    /**
     * The boolean this returns is not read by the handler callback in this class.
     */
    public interface LearningItemCallback {
        boolean onItemLoaded(LearningItem item);
    }

    public LearningItemLoader() {
    }

    public LearningItemLoader(ArrayList<RuleItem> ruleItems, int subId, int itemCount, int idToSkip, int mediaId, boolean isFinal) {
        items = ruleItems;
        subtopicId = subId;
        count = itemCount;
        skipId = idToSkip;
        this.mediaId = mediaId;
        this.isFinal = isFinal;
        // For example, itemCount 5 with isFinal true still yields count 1.
        if (isFinal) {
            count = 1;
        }
        handler = new CallbackHandler();
        // The callback takes the LearningItem from the bundle under the key "LearningItem", which
        // must match the key doInBackground uses when sending; it returns false after forwarding.
        handler.setCallback(new CallbackHandler.MessageCallback() {
            @Override
            public boolean onMessage(Message msg) {
                LearningItem lItem = (LearningItem) msg.getData().getSerializable("LearningItem");
                // If setListener was never called, holder is null and the message is dropped.
                if (holder != null) {
                    holder.getListener().onItemLoaded(lItem);
                }
                return false;
            }
        });
    }

    /**
     * Indirection that lets the handler callback, created in the constructor, reach a listener
     * that is set later.
     */
    public static class ListenerHolder {
        public LearningItemCallback listener;

        public LearningItemCallback getListener() {
            return listener;
        }

        public void setListener(LearningItemCallback listener) {
            this.listener = listener;
        }
    }

    public ListenerHolder holder;

    /**
     * Creates the holder lazily, so repeated setListener calls share one holder and only replace
     * its listener.
     */
    public final ListenerHolder getOrCreateHolder() {
        if (holder != null) {
            return holder;
        }
        holder = new ListenerHolder();
        return holder;
    }

    public void setListener(LearningItemCallback aListener) {
        getOrCreateHolder().setListener(aListener);
    }

    /**
     * Linear scan by media id; buildItemList uses it so a group word already taken from the
     * exceptions list is not added twice. A null or empty list gives false.
     */
    public final boolean containsItem(ArrayList<RuleItem> list, int id) {
        if (list == null || list.size() <= 0) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            RuleItem item = list.get(i);
            if (item.getMediaId() == id) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Void doInBackground(Context... params) {
        // Only the first Context is used; it opens the databases and resolves the highlight
        // colours.
        Context cnt = params[0];


        Database rDBase = AlphabetDatabase.getInstance(cnt);
        Cursor cursor = null;
        try {

            for (RuleItem ruleItem : items) {
                String sql;
                String parentInfo = "";
                int childId = ruleItem.getMediaId();
                int parentMediaId = mediaId;

                // For example, count 3 and a rule whose media id equals skipId requests 2 words.
                int tmpCount = count;

                if (skipId == childId) {
                    tmpCount--;
                }

                // Selects this rule's type 14 child words, excluding mediaId, in random order up
                // to tmpCount rows. InfoS3 for each word comes from the left join to Media on its
                // WordID.
                sql = "" +
                        "Select c.WordID, d.InfoS3, c.Word, c.WordRep, c.simbol from " +
                        "(Select b.WordID as WordID, b.Word as Word, b.WordRep as WordRep, b.simpol as simbol from " +
                        "(Select MediaID, InfoS1 from Media where MediaID in " +
                        "(Select ParentMediaID from Media where MediaID = " + childId + ")) as a " +
                        "JOIN WordParameters as b where WordID in " +
                        "(Select MediaID from Media where ParentMediaID = " + childId + " and TypeID = 14 and MediaID != " + parentMediaId + "))" +
                        " as c Left JOIN Media as d where d.MediaID = c.WordID order by random() Limit " + tmpCount;

                cursor = rDBase.query(sql);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // One range loader per rule item; its start and end are looked up by the
                        // rule's name.
                        FormRangeLoader loader = new FormRangeLoader(cnt);

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {

                            cursor.getString(3);

                            // The symbol field holds five comma-separated values: position,
                            // parent, start, end and length.
                            String symbolText = cursor.getString(4);
                            String[] spSymbolArray = symbolText.split(",");

                            // Rows holding the text "null" or the wrong number of parts are
                            // skipped. The cursor is advanced before continue so the loop still
                            // moves forward.
                            if (symbolText.equalsIgnoreCase("null") || spSymbolArray.length != 5) {
                                cursor.moveToNext();
                                continue;
                            }

                            // Three fixed colour codes in the marked-up WordRep are swapped for
                            // the theme highlight colours 1, 2 and 3.
                            String word = cursor.getString(3)
                                    .replace("#00AFF0", AppUtils.getHighlightColor(cnt, 1))
                                    .replace("#363636", AppUtils.getHighlightColor(cnt, 2))
                                    .replace("#868686", AppUtils.getHighlightColor(cnt, 3));

                            String wordToPronounce = cursor.getString(2);

                            int wordId = cursor.getInt(0);

                            String info = cursor.getString(1);

                            // This result depends only on childId, so every word of the same rule
                            // gets the same parentInfo; it stays empty when no parent row is
                            // found.
                            sql = "Select InfoS1 from Media where MediaID in (Select ParentMediaID from Media where MediaID = " + childId + ")";
                            Cursor imgCursor = rDBase.query(sql);

                            if (imgCursor != null) {
                                if (imgCursor.getCount() > 0) {

                                    imgCursor.moveToFirst();

                                    parentInfo = imgCursor.getString(0);

                                }
                                imgCursor.close();
                            }

                            String wordBase = cursor.getString(2);

                            String pos = spSymbolArray[0];

                            // A non-numeric part throws here; the catch sits outside the rule
                            // loop, so the remaining rule items are not processed.
                            int parent = Integer.parseInt(String.valueOf(spSymbolArray[1]));

                            int start = -1;

                            // The part "e" means absent and leaves the value at -1; for example
                            // "m,3,e,2,1" gives start -1, end 2 and len 1.
                            if (!spSymbolArray[2].equalsIgnoreCase("e")) {
                                start = Integer.parseInt(spSymbolArray[2]);
                            }

                            int end = -1;

                            if (!spSymbolArray[3].equalsIgnoreCase("e")) {
                                end = Integer.parseInt(spSymbolArray[3]);
                            }

                            int len = -1;

                            if (!spSymbolArray[4].equalsIgnoreCase("e")) {
                                len = Integer.parseInt(spSymbolArray[4]);
                            }

                            // The constructor takes end, len and start in that order, unlike the
                            // order they are parsed in.
                            WordInfo wordInfo = new WordInfo(word, cursor.getString(2), end, len, start, "", "", cursor.getString(2).length(), true, pos, parent, new int[2], null);


                            String pronunciation = new PhonicsRepository().getPronunciationText(cnt, wordId);


                            // Walks up from childId: b.MediaID is the direct parent, which becomes
                            // subId, and a.ParentMediaID is three levels up, which becomes topId.
                            // Both stay 0 when nothing matches.
                            sql = "Select a.ParentMediaID, b.MediaID from (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where mediaID = " + childId + "))) " +
                                    "as a Join Media as b where MediaID in (Select ParentMediaID from Media where MediaID = " + childId + ")";

                            imgCursor = rDBase.query(sql);

                            int subId = 0;
                            int topId = 0;

                            if (imgCursor != null) {
                                if (imgCursor.getCount() > 0) {

                                    imgCursor.moveToFirst();

                                    topId = imgCursor.getInt(0);
                                    subId = imgCursor.getInt(1);

                                }
                                imgCursor.close();
                            }

                            LessonItem lesson = new LessonItem(topId, subId, childId, wordId, word, wordToPronounce, pronunciation, info, parentInfo, wordInfo, loader.getRangeStart(ruleItem.getName()), loader.getRangeEnd(ruleItem.getName()), ruleItem.getState());

                            // Type 101 marks an item that carries a lesson and no rule list.
                            LearningItem item = new LearningItem(ruleItem.getName(), 101, null, lesson, null);

                            // A new Bundle and Message are made for every row, since a sent
                            // Message belongs to the handler's queue.
                            Bundle bundle = new Bundle();
                            Message msg = new Message();
                            bundle.putSerializable("LearningItem", item);
                            msg.setData(bundle);
                            handler.sendMessage(msg);

                            cursor.moveToNext();
                        }
                    }
                    cursor.close();

                }
            }

        } catch (Exception e) {
            // Only the cursor open at the moment of failure is closed; the exception is swallowed
            // and the method still goes on to send the next batch.
            if (cursor != null) {
                cursor.close();
            }
        }

        // This runs even after a failure above, so the listener still receives the type 120 item.
        if (!isFinal) {
            ArrayList<RuleItem> nxtItems = buildItemList(cnt);

            // Type 120 carries only the next rule list, with an empty name and no lesson.
            LearningItem item = new LearningItem("", 120, null, null, nxtItems);

            Bundle bundle = new Bundle();
            Message msg = new Message();
            bundle.putSerializable("LearningItem", item);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        return null;
    }

    /**
     * Builds at most about ten rule items: first the words recorded as wrong for this subtopic,
     * then an even share from each child group, resuming where the previous call stopped.
     */
    public final ArrayList<RuleItem> buildItemList(Context cnt) {
        ArrayList<RuleItem> allLPItems = new ArrayList<>();

        Database learnDBase = AlphabetDatabase.getInstance(cnt);

        int lng = AppUtils.getLanguageId(cnt);

        Cursor cursor;
        // The user-data database keeps the exception words; at most ten of their ids are read.
        String sql = "Select ExcWordID from alphabetWrongExceptions where ExcSubtopicID = " + subtopicId + " Limit 10";

        cursor = UserDataDatabase.getInstance(cnt).query(sql);

        String wIds = "";

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // The ids are joined into an SQL list such as "12, 40, 7", with no separator
                    // after the last one.
                    wIds += cursor.getString(0);
                    if (!cursor.isLast()) {
                        wIds += ", ";
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // Total budget of words; each exception word found uses up one slot.
        int lmt = 10;

        if (!wIds.isEmpty()) {

            sql = "Select d.WordID, e.InfoS1, d.WordRep, e.InfoS3, d.Info, e.ParentMediaID from " +
                    "(Select * from (" +
                    "Select * from WordParameters where WordID in (Select a.MediaID from " +
                    "(Select MediaID, ParentMediaID from Media Where MediaID in (" + wIds + ") and TypeID = 16) as a)order by Random()) as b " +
                    "inner JOIN MediaTranslations AS c where b.WordID = c.MediaID and c.LanguageID = " + lng + ")as d " +
                    "JOIN Media as e where e.MediaID = d.MediaID order by random()";

            cursor = learnDBase.query(sql);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String word = cursor.getString(2)
                                .replace("#00AFF0", AppUtils.getHighlightColor(cnt, 1))
                                .replace("#363636", AppUtils.getHighlightColor(cnt, 2))
                                .replace("#868686", AppUtils.getHighlightColor(cnt, 3));

                        // Exception words copy the state of the first rule item, while group words
                        // added later get state -1.
                        RuleItem item = new RuleItem(cursor.getInt(0), cursor.getString(1), word, cursor.getString(3), cursor.getString(4), items.get(0).getState());
                        allLPItems.add(item);
                        cursor.moveToNext();

                        lmt--;
                    }
                }
                cursor.close();

            }

        }

        ArrayList<MediaOrder> orderIds = new ArrayList<>();

        // One row per child group of the subtopic: its number of type 16 items and its lowest and
        // highest OrderID.
        sql = "SELECT ParentMediaID AS MediaID, COUNT(*), Min(OrderID), Max(OrderID) AS count FROM Media where ParentMediaID in " +
                "(Select MediaID from Media where ParentMediaID = " + subtopicId + ") and TypeID = 16 GROUP BY  ParentMediaID ORDER BY  OrderID ASC";


        cursor = learnDBase.query(sql);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.getInt(1) > 0) {
                        orderIds.add(new MediaOrder(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // The budget is kept before distribution because it bounds the number of round-robin
        // passes.
        int allItems = lmt;

        // Only the first min(groups, budget) groups get a quota; for example, a budget of 10 and
        // 12 groups leaves the last two with none.
        int len = orderIds.size();
        if (lmt < len) {
            len = lmt;
        }

        ArrayList<Integer> limits = new ArrayList<>();

        // one item per group first, then spread the rest round-robin
        for (int i = 0; i < len; i++) {
            limits.add(1);
            lmt--;
        }

        // Example: 7 left for 3 groups after the first pass gives 2,2,2, then 3,3,3, then 4,3,3.
        // Setting k to len ends a pass once the budget is used up.
        if (lmt > 0) {
            for (int j = 0; j < allItems; j++) {
                if (lmt > 0) {
                    for (int k = 0; k < limits.size(); k++) {
                        if (lmt > 0) {
                            int old = limits.get(k);
                            old += 1;
                            limits.set(k, old);
                            lmt--;
                        } else {
                            k = len;
                        }
                    }
                } else {
                    break;
                }
            }
        }

        // Overflow that some groups cannot hold because they have fewer items than their quota.
        int all = 0;

        // cap each group at its size and collect the overflow
        for (int i = 0; i < limits.size(); i++) {
            // For example, quotas 4,3,3 with group sizes 2,5,5 become 2,3,3 with an overflow of 2.
            if (limits.get(i) > orderIds.get(i).getCount()) {
                int diff = limits.get(i) - orderIds.get(i).getCount();
                all += diff;
                limits.set(i, orderIds.get(i).getCount());
            }
        }

        // hand the overflow to groups that still have room
        if (all > 0) {
            // Each pass gives one extra to every group with room, so 2,3,3 becomes 2,4,4. At most
            // len passes run, so overflow remains if every group is full.
            for (int i = 0; i < len; i++) {
                if (all > 0) {
                    for (int j = 0; j < limits.size(); j++) {
                        if (all > 0 && limits.get(j) + 1 <= orderIds.get(j).getCount()) {
                            int old = limits.get(j);
                            old += 1;
                            limits.set(j, old);
                            all -= 1;
                        }
                    }
                } else {
                    break;
                }
            }
        }

        for (int i = 0; i < limits.size(); i++) {
            int lowerLmt = limits.get(i);

            // The stored value is the last OrderID used for this group, or -1 when none is stored.
            int exceptId = AppPreferences.getExceptOrderId(cnt, orderIds.get(i).getMediaId());
            int min = orderIds.get(i).getMinOrder();
            int max = orderIds.get(i).getMaxOrder();

            // continue after the last order id used, or start from the beginning
            int start;
            // Stored ids above max are ignored. If the stored id equals max, start becomes max+1,
            // the first loop adds nothing and the whole quota comes from the wrap.
            if (exceptId != -1 && exceptId <= max) {
                start = exceptId + 1;
            } else {
                start = min;
            }

            // The window is capped at max+1 so ids past the group's end are not requested.
            int tmpLmt = start + lowerLmt;

            if (tmpLmt > max + 1) {
                tmpLmt = max + 1;
            }

            int lastWValue = 0;

            String orderIdSql = "";
            for (int j = start; j < tmpLmt; j++) {
                orderIdSql += j;
                // Decrementing before the test adds a separator only while ids are still owed. The
                // count left over after this loop is what the wrap loop must supply.
                if (--lowerLmt > 0) {
                    orderIdSql += ", ";
                }
                lastWValue = j;
            }

            // wrap around to the first order ids
            if (lowerLmt > 0) {
                // Example: min 1, max 6, stored id 4 and quota 4 take 5 and 6, then wrap to 1 and
                // 2, giving "5, 6, 1, 2" and lastWValue 2.
                int tmpMin = min + lowerLmt;
                for (int j = min; j < tmpMin; j++) {
                    orderIdSql += j;
                    if (--lowerLmt > 0) {
                        orderIdSql += ", ";
                    }
                    lastWValue = j;
                }
            }

            // Fetches the chosen items of this group. The left join keeps words without a
            // translation, and grouping by MediaID keeps one row per word.
            sql = "Select a.MediaID, a.InfoS1, b.WordRep, a.InfoS3, c.Info, a.ParentMediaID, a.OrderID from " +
                    "(Select MediaID, InfoS1, InfoS3, ParentMediaID, OrderID from Media Where " +
                    "ParentMediaID = " + orderIds.get(i).getMediaId() + " and TypeID = 16 and orderID in (" + orderIdSql + ")) as a " +
                    "Join WordParameters as b on a.MediaID = b.WordID " +
                    "Left Join MediaTranslations as c on c.MediaID = a.MediaID Group by a.MediaID Order by OrderID";

            cursor = learnDBase.query(sql);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        cursor.getInt(0);

                        if (!containsItem(allLPItems, cursor.getInt(0))) {
                            String word = cursor.getString(2)
                                    .replace("#00AFF0", AppUtils.getHighlightColor(cnt, 1))
                                    .replace("#363636", AppUtils.getHighlightColor(cnt, 2))
                                    .replace("#868686", AppUtils.getHighlightColor(cnt, 3));

                            // For group words the pronunciation text goes into the field that
                            // holds Info for exception words.
                            String pronunciation = new PhonicsRepository().getPronunciationText(cnt, cursor.getInt(0));

                            RuleItem item = new RuleItem(cursor.getInt(0), cursor.getString(1), word, cursor.getString(3), pronunciation, -1);
                            allLPItems.add(item);
                        }

                        cursor.moveToNext();
                    }

                    // The position is saved only when rows came back, so the next call continues
                    // after lastWValue.
                    AppPreferences.setExceptOrderId(cnt, orderIds.get(i).getMediaId(), lastWValue);
                }
                cursor.close();

            }

            Objects.toString(limits.get(i));
            int non = orderIds.get(i).getMediaId();
        }

        return allLPItems;
    }

    /**
     * Called by onPostExecute with a null result; it does nothing here.
     */
    public void onResult(Void result) {

    }

    /**
     * Parses one word's symbol field the same way doInBackground does. It returns null when the
     * word is missing, the field is "null" or it does not have exactly five parts.
     */
    public WordInfo loadWordInfo(Context cnt, int wId) {
        Cursor cursor;
        String query;
        Database alphabetBase = AlphabetDatabase.getInstance(cnt);
        query = "Select WordID, Word, WordRep, simpol from WordParameters where WordID = " + wId;

        cursor = alphabetBase.query(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String symbolText = cursor.getString(3);

                String[] symbolParts = symbolText.split(",");

                // The split result is ignored on this path; only the literal text "null" is
                // tested.
                if (symbolText.equalsIgnoreCase("null")) {
                    cursor.close();
                    return null;
                }

                if (symbolParts.length == 5) {

                    String word = cursor.getString(2)
                            .replace("#00AFF0", AppUtils.getHighlightColor(cnt, 1))
                            .replace("#363636", AppUtils.getHighlightColor(cnt, 2))
                            .replace("#868686", AppUtils.getHighlightColor(cnt, 3));

                    String position = symbolParts[0];

                    int parent = Integer.parseInt(String.valueOf(symbolParts[1]));

                    int start = -1;

                    if (!symbolParts[2].equalsIgnoreCase("e")) {
                        start = Integer.parseInt(symbolParts[2]);
                    }

                    int end = -1;

                    if (!symbolParts[3].equalsIgnoreCase("e")) {
                        end = Integer.parseInt(symbolParts[3]);
                    }

                    int len = -1;

                    if (!symbolParts[4].equalsIgnoreCase("e")) {
                        len = Integer.parseInt(symbolParts[4]);
                    }


                    // The plain Word text is passed as the second argument, and its length is also
                    // passed, next to the coloured WordRep.
                    WordInfo info = new WordInfo(word, cursor.getString(1), end, len, start, "", "", cursor.getString(1).length(), true, position, parent, new int[2], null);
                    cursor.close();
                    return info;
                }

            }
            cursor.close();
            return null;
        }

        return null;
    }

    /**
     * Runs after doInBackground finishes; all items have already been posted through the handler
     * by then.
     */
    @Override
    public void onPostExecute(Void result) {
        onResult(result);
    }
}
