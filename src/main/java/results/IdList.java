package results;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids read by a query: comma-joined (for an SQL "in (...)" list), their count and the ids.
 */
public class IdList {
    private final String ids;
    private final int count;
    private final List<Integer> idList;

    public IdList(String ids, int count, List<Integer> idList) {
        this.ids = ids;
        this.count = count;
        this.idList = idList != null ? idList : new ArrayList<>();
    }

    public String getIds() { return ids; }

    public String getJoinedIds() { return ids; }

    public int getCount() { return count; }

    public List<Integer> getIdList() { return idList; }
}
