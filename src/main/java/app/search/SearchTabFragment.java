/*
 * Builds the tab's view in code: a single-line search field, a row of two equal-width labels and a
 * frame that hosts both search pages as child fragments. Every edit of the field is passed to both
 * pages, so the hidden page keeps up with the query. The pages are looked up by tag or added once
 * in onViewCreated. showPage then shows one page, hides the other, sets which one has its menu
 * visible and bolds the matching label. The watcher and the labels use words and phrases, which
 * are only set in onViewCreated.
 */
package app.search;

import android.content.Context;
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

import androidx.fragment.app.Fragment;

import app.res2.R;

/**
 * The Translate tab (MainActivity's navTranslate): the word search (SearchFragment, mode 2) and the
 * phrase search (SearchResultsFragment, mode 3) as two pages under one search field. The field
 * hands its text to both pages (onSearchTextChanged); the two labels above them switch the page
 * shown, which the pages read through setMenuVisibility.
 */
public class SearchTabFragment extends Fragment {

    public EditText field;
    public TextView wordsLabel, phrasesLabel;
    public SearchFragment words;
    public SearchResultsFragment phrases;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 12 dp in pixels; at density 2.0 this gives 24 px of padding on each side of a label.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.mainContentBackground);
        // A clickable root consumes taps on the empty parts of the tab, so they do not reach views
        // beneath it.
        root.setClickable(true);

        field = new EditText(context);
        field.setHint(R.string.search_tab_hint);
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
                // The hidden page also gets the text, so switching pages shows results for the
                // current query without another edit.
                words.onSearchTextChanged(s.toString());
                phrases.onSearchTextChanged(s.toString());
            }
        });
        root.addView(field);

        LinearLayout pages = new LinearLayout(context);
        wordsLabel = new TextView(context);
        wordsLabel.setText(R.string.search_tab_words);
        phrasesLabel = new TextView(context);
        phrasesLabel.setText(R.string.search_tab_phrases);
        for (TextView label : new TextView[]{wordsLabel, phrasesLabel}) {
            label.setPadding(pad, pad, pad, pad);
            // Only the phrase label passes true; a tap on the word label shows the word page.
            label.setOnClickListener(v -> showPage(v == phrasesLabel));
            // Width 0 with weight 1 splits the row evenly between the two labels.
            pages.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(pages);

        FrameLayout content = new FrameLayout(context);
        content.setId(R.id.searchTabContent);
        // Height 0 with weight 1 makes the content frame fill the height left below the field and
        // the labels.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is rebuilt, the pages restored by the child manager are found under their
        // tags and reused.
        words = (SearchFragment) getChildFragmentManager().findFragmentByTag("search_words");
        phrases = (SearchResultsFragment) getChildFragmentManager().findFragmentByTag("search_phrases");
        if (words == null || phrases == null) {
            words = new SearchFragment();
            phrases = new SearchResultsFragment();
            // commitNow adds the pages at once, so the showPage call below can show and hide them
            // straight away.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.searchTabContent, words, "search_words")
                    .add(R.id.searchTabContent, phrases, "search_phrases")
                    .commitNow();
        }
        // The word page is shown first whenever the view is built.
        showPage(false);
    }

    /** Shows the phrase page (true) or the word page. */
    public void showPage(boolean phrasePage) {
        getChildFragmentManager().beginTransaction()
                .show(phrasePage ? phrases : words)
                .hide(phrasePage ? words : phrases)
                .commitNow();
        // Menu visibility tells each page whether it is the one in front.
        words.setMenuVisibility(!phrasePage);
        phrases.setMenuVisibility(phrasePage);
        wordsLabel.setTypeface(null, phrasePage ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
        phrasesLabel.setTypeface(null, phrasePage ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }
}
