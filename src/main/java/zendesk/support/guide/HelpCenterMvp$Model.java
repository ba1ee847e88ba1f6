/*
 * Contract for fetching help-center settings and running searches; neither method returns a value,
 * so results come back through a ZendeskCallback.
 */
package zendesk.support.guide;

import java.util.List;

import com.zendesk.service.ZendeskCallback;

public interface HelpCenterMvp$Model {
    void getSettings(ZendeskCallback callback);

    void search(List<Long> categoryIds, List<Long> sectionIds, String query, String[] labels, ZendeskCallback callback);
}
