// Local stand-in for the Zendesk Help Center article screen (com.zendesk:support, not served by any
// registry). SupportTicketHelper.showArticle opens an article by id through its builder; with no
// Help Center to load it from, show() opens nothing.
package zendesk.support.guide;

import android.content.Context;

public class ViewArticleActivity {

    public static Builder builder(long articleId) {
        return new Builder(articleId);
    }

    public static class Builder {
        private final long articleId;

        Builder(long articleId) {
            this.articleId = articleId;
        }

        public void show(Context context) {
        }
    }
}
