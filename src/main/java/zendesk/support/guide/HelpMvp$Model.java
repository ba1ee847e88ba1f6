/*
 * Contract for loading articles, either from lists of category and section ids or from one
 * SectionItem; each call takes label strings and answers through a callback.
 */
package zendesk.support.guide;

import java.util.List;

import com.zendesk.service.ZendeskCallback;

import zendesk.support.SectionItem;

public interface HelpMvp$Model {

    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labels, ZendeskCallback callback);

    void getArticlesForSection(SectionItem section, String[] labels, ZendeskCallback callback);
}
