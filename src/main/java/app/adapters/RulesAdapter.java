/*
 * Fills one three-field page layout for every LearningItem in the list. onBindViewHolder chooses
 * the content from the item's chapter type and from which of its parts are present. Each bind
 * first blanks all fields, then fills only the ones the chosen branch uses.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.LearningItem;
import app.model.LessonItem;
import app.model.RuleInfo;
import app.model.RuleItem;

/**
 * Pages of the alphabet rules pager: a rule card (chapter 119: letter, transcription, sound type),
 * a word of a rule (101: the coloured word, its pronunciation and translation) and the list of the
 * next rules (120).
 */
public class RulesAdapter extends RecyclerView.Adapter<RulesAdapter.PageHolder> {

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom title;
        public final TextViewCustom subtitle;
        public final TextViewCustom text;

        public PageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.rulesPageTitle);
            subtitle = itemView.findViewById(R.id.rulesPageSubtitle);
            text = itemView.findViewById(R.id.rulesPageText);
        }
    }

    public final Context context;
    /**
     * A raw list: every element must be a LearningItem, or the cast in onBindViewHolder throws
     * ClassCastException.
     */
    public final ArrayList items;
    public final int gameType;

    public RulesAdapter(Context context, ArrayList items, int gameType) {
        this.context = context;
        this.items = items;
        this.gameType = gameType;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.item_rules_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        LearningItem item = (LearningItem) items.get(position);
        // Holders are reused, and the next-rules branch sets only the text field. Without this
        // reset, the title and subtitle of a previous page would remain.
        holder.title.setText("");
        holder.subtitle.setText("");
        holder.text.setText("");
        // A chapter 119 item without rule info falls through to the lesson branch. If it has no
        // lesson either, the page stays blank.
        if (item.getChapterType() == 119 && item.getRuleInfo() != null) {
            RuleInfo info = item.getRuleInfo();
            holder.title.setText(info.getTitle());
            holder.subtitle.setText(info.getTranscription());
            holder.text.setText(info.getTypeLabel() + " " + info.getTypeText());
        } else if (item.getChapterType() == 120 && item.getNextItems() != null) {
            StringBuilder names = new StringBuilder();
            for (RuleItem rule : item.getNextItems()) {
                // Names are joined by newlines with none before the first: rules A, B, C give
                // "A\nB\nC". An empty list leaves the text empty.
                if (names.length() > 0) names.append("\n");
                names.append(rule.getName());
            }
            holder.text.setText(names.toString());
        } else if (item.getLessonItem() != null) {
            LessonItem lesson = item.getLessonItem();
            // setTextHtml is used because the word's HTML carries the colouring that plain setText
            // would not render.
            holder.title.setTextHtml(lesson.getWordHtml());
            holder.subtitle.setText(lesson.getPronunciation());
            holder.text.setText(lesson.getInfo());
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero pages.
        return items != null ? items.size() : 0;
    }
}
