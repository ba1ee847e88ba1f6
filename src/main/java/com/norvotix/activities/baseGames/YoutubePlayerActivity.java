package com.norvotix.activities.baseGames;

import android.os.Bundle;
import android.webkit.WebView;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int categoryID = getIntent().getIntExtra("categoryID", 0);
        int subcategoryID = getIntent().getIntExtra("subcategoryID", 0);
        setTitle(getIntent().getStringExtra("subcategory"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        new TutorialManager().setWatched(this, categoryID, subcategoryID, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new MessageEvent(105));
    }
}
