/*
 * Builds each result row from a WordItem at bind time: the word (or its transliteration), an
 * optional translation and a mark. The mark depends on the adapter-wide correct flag, not on the
 * item. A tap passes the holder, the bound item and the row's current position to the listener,
 * and is skipped while the row has no position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.WordItem;
import app.res2.DrawableIds;

/**
 * The right or the wrong words of a finished game on the end screen: a mark (right or wrong) and
 * the word with its translation; displayMode 1 writes the transliteration where there is one. A
 * tap reports the row.
 */
public class WordAdapter extends RecyclerView.Adapter<WordAdapter.WordViewHolder> {

    public interface OnWordClickListener {
        void onWordClick(WordViewHolder holder, WordItem item, int position);
    }

    public static class WordViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextViewCustom text;

        public WordViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.wordIcon);
            text = itemView.findViewById(R.id.wordText);
        }

        public ImageView getIconView() {
            return icon;
        }

        public TextViewCustom getTextView() {
            return text;
        }
    }

    public final Context context;
    public final ArrayList<WordItem> words;
    public final int lessonType;
    public final int gameMode;
    /**
     * A single flag for the whole list: true gives every row answerCorrect and false gives every
     * row answerWrong.
     */
    public final boolean correct;
    /**
     * Only the value 1 changes the output. Any other value shows the word's text.
     */
    public final int displayMode;
    public OnWordClickListener listener;

    public WordAdapter(Context context, ArrayList<WordItem> words, int lessonType, int gameMode, boolean correct, int displayMode) {
        this.context = context;
        this.words = words;
        this.lessonType = lessonType;
        this.gameMode = gameMode;
        this.correct = correct;
        this.displayMode = displayMode;
    }

    public void setOnWordClickListener(OnWordClickListener listener) {
        this.listener = listener;
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_result_word, parent, false));
    }

    @Override
    public void onBindViewHolder(final WordViewHolder holder, int position) {
        final WordItem item = words.get(position);
        // The transliteration is used only when displayMode is 1 and it is non-empty. A null or
        // empty one falls back to getText, so the row always has a word.
        String word = displayMode == 1 && item.getTransliteration() != null && !item.getTransliteration().isEmpty() ? item.getTransliteration() : item.getText();
        String translation = item.getTranslation();
        // Example: word "A" and translation "B" give "A - B". With a null or empty translation the
        // row shows just "A", with no dangling dash.
        holder.getTextView().setText(translation != null && !translation.isEmpty() ? word + " - " + translation : word);
        holder.getIconView().setImageResource(correct ? DrawableIds.answerCorrect : DrawableIds.answerWrong);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it reflects moves since binding.
                // NO_POSITION means the row is being removed or is not yet laid out, and the tap
                // is ignored.
                int pos = holder.getBindingAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onWordClick(holder, item, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows instead of throwing.
        return words != null ? words.size() : 0;
    }
}
