package com.norvotix.activities.baseGames;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;

import app.media.TutorialManager;
import events.MessageEvent;

/**
 * Plays one tutorial video (extras categoryID, subcategoryID, subcategory = its title, url) in a
 * web view. The video is marked as watched; on leaving, MessageEvent 105 lets the tutorial list
 * restore its configuration and redraw the row.
 */
public class YoutubePlayerActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int categoryID = getIntent().getIntExtra("categoryID", 0);
        int subcategoryID = getIntent().getIntExtra("subcategoryID", 0);
        setTitle(getIntent().getStringExtra("subcategory"));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // the video's title above the player, which takes the rest of the screen
        TextView title = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setTextSize(18);
        title.setText(getTitle());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(title);
        page.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(page);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        new TutorialManager().setWatched(this, categoryID, subcategoryID, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        EventBus.getDefault().post(new MessageEvent(105));
    }
}
