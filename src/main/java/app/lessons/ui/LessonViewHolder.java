/*
 * Holds the child views of one lesson list row so a RecyclerView adapter can bind data without
 * searching the view tree on every bind. The constructor resolves each view once from the row it
 * is given, and the public fields and their getters return those same references. An id missing
 * from the row's layout leaves its field null, so the holder only works with a layout that
 * contains all eight ids.
 */
package app.lessons.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import app.res2.ResourceIds;

public class LessonViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout rootLayout;
    public CheckBox checkBox;
    public LinearLayout contentLayout;
    public TextViewCustom subtitleText;
    public TextViewCustom detailText;
    public TextViewCustom titleText;
    public View divider;
    public TextViewCustom badgeText;

    /**
     * Runs once per created row; recycled rows reuse these references, so binding code must reset
     * any state it changes on them.
     */
    public LessonViewHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(ResourceIds.title_text);
        subtitleText = itemView.findViewById(ResourceIds.subtitle_text);
        detailText = itemView.findViewById(ResourceIds.detail_text);
        rootLayout = itemView.findViewById(ResourceIds.root_layout);
        badgeText = itemView.findViewById(ResourceIds.badge_text);
        divider = itemView.findViewById(ResourceIds.divider);
        contentLayout = itemView.findViewById(ResourceIds.content_layout);
        checkBox = itemView.findViewById(ResourceIds.check_box);
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public TextViewCustom getSubtitleText() {
        return subtitleText;
    }

    public TextViewCustom getDetailText() {
        return detailText;
    }

    public TextViewCustom getTitleText() {
        return titleText;
    }

    public View getDivider() {
        return divider;
    }

    public TextViewCustom getBadgeText() {
        return badgeText;
    }
}
