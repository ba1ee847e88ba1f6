// Local stand-in for the Zendesk Help Center article screen (com.zendesk:support, not served by any
// registry). SupportTicketHelper.showArticle opens an article by id through its builder; as in the SDK,
// show() starts this screen with the article id. With no Help Center to load the article from, the
// screen shows the id it was asked for.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ViewArticleActivity extends Activity {
    public static final String EXTRA_ARTICLE_ID = "zendesk.article_id";

    public static Builder builder(long articleId) {
        return new Builder(articleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Help Center article " + getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0));
        setContentView(text);
    }

    public static class Builder {
        private final long articleId;

        Builder(long articleId) {
            this.articleId = articleId;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, ViewArticleActivity.class).putExtra(EXTRA_ARTICLE_ID, articleId);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
