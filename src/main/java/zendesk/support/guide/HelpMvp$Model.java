package zendesk.support.guide;

import java.util.List;

import xq.f_2;

import zendesk.support.SectionItem;

public interface HelpMvp$Model {

    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labels, f_2 callback);

    /**
     * Loads articles for one section only, limited by the given labels.
     */
    void getArticlesForSection(SectionItem section, String[] labels, f_2 callback);
}
