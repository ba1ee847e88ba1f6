/*
 * Wraps the inherited word search's own view in a frame below a custom bar that holds close, a
 * search field and Done. The setters must run before the view is created, because onCreateView and
 * onViewCreated read the mode, ids, checkbox flag and limit. searchMode decides where text changes
 * and Done go: to the inherited word search or to the phrase child page. Results come back as a
 * ScoreList event through onScoreList, which forwards only the kind matching the mode.
 */
package search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.media.RemoteConfigReader;
import app.progress.model.ScoreList;
import app.res2.R;
import app.search.SearchFragment;
import app.search.SearchResultsFragment;

/**
 * The search a favourite list adds entries from, shown under the tag "fav_search_frag". It is the
 * word search in checkbox mode (mode 2); for phrases (mode 3) it holds the phrase search in
 * selection mode as a child page. Entries already in the list start selected. Done posts the
 * selection (ScoreList 2 or 3), which is handed to the result listener before the page closes;
 * closing reports onClosed.
 */
public class FavoriteSearchFragment extends SearchFragment {

    public interface SearchResultListener {
        void onClosed();

        void onResult(ScoreList scoreList);
    }

    private static final String PHRASES_TAG = "fav_search_phrases";

    /**
     * Defaults to the word path. Only 3 selects the phrase child page; any other value behaves
     * like 2.
     */
    private int searchMode = 2;
    /**
     * Handed to the phrase page as its preselected ids; it is read only in onCreateView.
     */
    private ArrayList<Integer> sentenceIds;
    /**
     * Zero or negative keeps the inherited paging config as it is.
     */
    private int searchLimit;
    private SearchResultListener resultListener;
    /**
     * Created only in mode 3 and null otherwise, which is why both text and Done callbacks check
     * it.
     */
    private SearchResultsFragment phrasePage;

    /**
     * Also copied into the phrase page's selection mode when that page is created.
     */
    public void setSearchEnabled(boolean enabled) {
        showCheckboxes = enabled;
    }

    public void setMode(int mode) {
        searchMode = mode;
    }

    public void setWordIds(ArrayList<Integer> ids) {
        preselected = ids;
    }

    public void setSentenceIds(ArrayList<Integer> ids) {
        sentenceIds = ids;
    }

    /** The most entries one search may add. */
    public void setConfig(int limit) {
        searchLimit = limit;
    }

    public void setResultListener(SearchResultListener listener) {
        resultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 12 dp converted to pixels; at density 2.0 this is 24 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // A clickable root consumes taps on its empty areas, so they do not fall through to views
        // underneath this page.
        root.setClickable(true);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView close = new TextView(context);
        close.setText(R.string.fav_close);
        close.setPadding(pad, pad, pad, pad);
        close.setOnClickListener(v -> close());
        EditText field = new EditText(context);
        field.setHint(R.string.fav_search_hint);
        field.setSingleLine(true);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In mode 3 the typed text goes only to the phrase page, and the hidden word
                // search receives nothing.
                if (searchMode == 3) {
                    if (phrasePage != null) {
                        phrasePage.onSearchTextChanged(s.toString());
                    }
                } else {
                    onSearchTextChanged(s.toString());
                }
            }
        });
        TextView done = new TextView(context);
        done.setText(R.string.fav_done);
        done.setPadding(pad, pad, pad, pad);
        // The selection is published before close(), which removes this page and reports onClosed.
        // In mode 3 without a phrase page nothing is published, but the page still closes.
        done.setOnClickListener(v -> {
            if (searchMode == 3) {
                if (phrasePage != null) {
                    phrasePage.publishPendingResults();
                }
            } else {
                postSelectedWords();
            }
            close();
        });
        bar.addView(close);
        // Zero width with weight 1 lets the field take all the space left between the two buttons.
        bar.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(done);
        root.addView(bar);

        FrameLayout content = new FrameLayout(context);
        // The child fragment transaction needs a container id, so the frame gets a freshly
        // generated one.
        content.setId(View.generateViewId());
        // The word search view is always built and kept; in mode 3 it only stays hidden.
        View words = super.onCreateView(inflater, content, savedInstanceState);
        content.addView(words);
        if (searchMode == 3) {
            words.setVisibility(View.GONE);
            phrasePage = new SearchResultsFragment();
            phrasePage.isSelectionMode = showCheckboxes;
            phrasePage.selectedIds = sentenceIds;
            // The page's fields are set before the add, and commit runs the add asynchronously.
            getChildFragmentManager().beginTransaction().add(content.getId(), phrasePage, PHRASES_TAG).commit();
        }
        // Zero height with weight 1 makes the results fill everything below the bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A positive limit replaces pagingConfig with fresh remote limits whose maxResults is
        // overridden. For example, setConfig(50) gives a maxResults of 50.
        if (searchLimit > 0) {
            pagingConfig = new RemoteConfigReader().getFavoriteLimits(getActivity());
            pagingConfig.maxResults = searchLimit;
        }
    }

    /** The selection posted by Done (words 2, phrases 3). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScoreList(ScoreList scoreList) {
        // Only a ScoreList whose score equals the mode is forwarded. A word selection (2) is
        // ignored while in phrase mode (3), and the reverse also holds.
        if (scoreList.getScore() == searchMode && resultListener != null) {
            resultListener.onResult(scoreList);
        }
    }

    private void close() {
        // The isAdded guard avoids asking for a fragment manager after the page has been removed.
        // commitAllowingStateLoss lets removal run even after state was saved. onClosed is
        // reported whether or not the removal happened.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (resultListener != null) {
            resultListener.onClosed();
        }
    }
}
