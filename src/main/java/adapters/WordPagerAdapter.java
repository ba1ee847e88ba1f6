/*
 * Each page is bound from one WordEntry of the shared list. The entry's type and id are looked up
 * through a QuestionLoader to get its presentation detail, and that detail supplies the shown
 * word, translation and picture. The adapter's own flags decide whether the options mark and the
 * translation can be seen. containsPosition and removeWord both work on that same list, so
 * positions checked or removed here match what the pager shows.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.billing.QuestionLoader;
import app.model.PhraseEntry;
import app.model.WordEntry;

/**
 * The flash-card pages of the vocabulary (and hands-free) pager: one page a word with its
 * picture, the word and, when shown, its translation. The options mark of a page carries the tag
 * "options_view_" + word id. The list is the screen's own, so a removed word leaves both.
 */
public class WordPagerAdapter extends RecyclerView.Adapter<WordPagerAdapter.PageHolder> {

    /**
     * Finds the page's four views once per inflated page, so later binds only set their contents.
     */
    public static class PageHolder extends RecyclerView.ViewHolder {
        public final ImageViewer image;
        public final TextViewCustom word;
        public final TextViewCustom translation;
        public final ImageView options;

        public PageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imagePlayer);
            word = itemView.findViewById(R.id.wordText);
            translation = itemView.findViewById(R.id.translationText);
            options = itemView.findViewById(R.id.wordOptions);
        }
    }

    public final FragmentActivity activity;
    public final ArrayList<WordEntry> words;
    public final boolean showTranslations;
    public final boolean handsFree;
    /**
     * Built once from the activity in the constructor, then asked again on every bind. A page
     * scrolled back into view is therefore looked up afresh, not taken from a cache kept here.
     */
    public final QuestionLoader loader;

    public WordPagerAdapter(FragmentActivity activity, ArrayList<WordEntry> words, boolean showTranslations, boolean handsFree) {
        this.activity = activity;
        this.words = words;
        this.showTranslations = showTranslations;
        this.handsFree = handsFree;
        this.loader = new QuestionLoader(activity);
    }

    /**
     * True only from 0 to size minus one. With three words, 2 gives true, while 3 and -1 give
     * false.
     */
    public boolean containsPosition(int position) {
        return position >= 0 && position < words.size();
    }

    /**
     * indexOf matches by equals and takes the first match, so only one copy of a repeated entry is
     * removed. A word not in the list changes nothing.
     */
    public void removeWord(WordEntry word) {
        int index = words.indexOf(word);
        if (index >= 0) {
            words.remove(index);
            // Sent after the list has shrunk, so the item count the pager reads matches the
            // removal at that old index.
            notifyItemRemoved(index);
        }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(activity).inflate(R.layout.item_word_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        WordEntry entry = words.get(position);
        holder.options.setTag("options_view_" + entry.getId());
        holder.options.setVisibility(handsFree ? View.GONE : View.VISIBLE);
        PhraseEntry detail = loader.loadPresentationDetail(entry.getType(), entry.getId());
        // A recycled page may still show another word, so both texts are cleared before returning
        // when no detail is found.
        if (detail == null) {
            holder.word.setText("");
            holder.translation.setText("");
            return;
        }
        holder.word.setText(AppUtils.getFullName(detail));
        holder.translation.setText(AppUtils.getTranslationOf(detail));
        // INVISIBLE rather than GONE keeps the translation's space, so the page layout is the same
        // with translations shown or hidden.
        holder.translation.setVisibility(showTranslations ? View.VISIBLE : View.INVISIBLE);
        // The picture is chosen from the entry's type together with the detail's subtopic id and
        // image.
        holder.image.showImage(false, entry.getType(), detail.getSubtopicId(), detail.getImage());
    }

    @Override
    public int getItemCount() {
        return words.size();
    }
}
