package app.tabs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.norvotix.dutch.R;

import app.media.TouchFadeListener;

/**
 * Labelled tab row over a PagerHost: finds the tab labels (tab_first_label .. tab_third_label) in
 * the screen's root view, shows the first tabCount titles, switches the pager on a tap and lets
 * the host colour the labels as the pages move. style is the host's colour scheme (1 = light).
 */
public class TabSetup {

    public TabSetup(Context context, View root, PagerHost host, int style, int selectedTab, int tabCount,
                    String firstTitle, String secondTitle, String thirdTitle) {
        TextView[] labels = {root.findViewById(R.id.tab_first_label), root.findViewById(R.id.tab_second_label),
                root.findViewById(R.id.tab_third_label)};
        String[] titles = {firstTitle, secondTitle, thirdTitle};

        host.setTabColors(Color.GRAY, style == 1 ? Color.BLACK : Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        host.setTabViews(null, null, labels[0], labels[1], labels[2]);

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) continue;
            if (i >= tabCount) {
                labels[i].setVisibility(View.GONE);
                continue;
            }
            labels[i].setText(titles[i]);
            final int tab = i;
            new TouchFadeListener(labels[i], true).setClickFilter(v -> {
                host.setCurrentItem(tab, true);
                return false;
            });
        }
        host.setCurrentTab(selectedTab);
    }
}
