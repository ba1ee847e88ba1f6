package zendesk.support.guide;

import java.util.List;

import xq.f_2;

public interface HelpCenterMvp$Model {
    void getSettings(f_2 callback);

    /**
     * Narrows the query by category, section and label lists; answers through the callback.
     */
    void search(List<Long> categoryIds, List<Long> sectionIds, String query, String[] labels, f_2 callback);
}
