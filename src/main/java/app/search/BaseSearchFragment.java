package app.search;

import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.progress.model.FilterChangeEvent;
import app.progress.model.HistoryList;
import app.settings.BaseFragment;
import app.storage.UserDataDatabase;
import events.MessageEvent;

/**
 * Base of the word search (SearchFragment, mode 2) and the phrase search (SearchResultsFragment,
 * mode 3). It keeps the filters chosen in SearchFilterFragment (FilterChangeEvent) per filter type,
 * the learnt ids and progress states the "hide" and "mode" filters compare with, and the
 * selection-mode state. The two pages read the same members under different names; each pair
 * below is one value.
 */
public class BaseSearchFragment extends BaseFragment {

    /** Selection mode (a favourites list picks items): showCheckboxes / isSelectionMode. */
    public boolean showCheckboxes, isSelectionMode;
    /** Ids chosen before the page opened. */
    public ArrayList preselected, selectedIds;
    /** The select-all bar of selection mode. */
    public LinearLayout selectAllBar, selectAllLayout;
    public CheckBox selectAllCheck, selectAllCheckBox;
    public TextView selectAllText;
    /** True while a check change comes from the user's tap. */
    public boolean userToggle, isCheckBoxTouched;
    /** This page's mode: 2 words, 3 phrases. */
    public int messageType, mode;
    /** The current query. */
    public String searchText, query;
    /** The new query extends the previous one, so the previous results are searched. */
    public boolean narrowing, isNarrowingSearch;
    public int total, totalCount;
    /** Order of the list for an empty query. */
    public int sortMode, sortType;
    /** Ids of the items learnt (known). */
    public HashSet<Integer> pickedIds, practicedIds;
    /** Item id to its progress state (activityState). */
    public HashMap<Integer, Integer> categoryMap, practiceScores;
    /** The items the host keeps above the list (header rows); they count against the limit. */
    public int reservedItems;

    /** Filter type to the chosen option ids. */
    private final HashMap<Integer, ArrayList<Integer>> filters = new HashMap<>();
    /** The panel's last request, run again when the data has loaded. */
    private HistoryList pendingRequest;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loadProgress(context);
    }

    /** Reads the learnt ids and the progress states of this course's words and phrases. */
    private void loadProgress(Context context) {
        pickedIds = practicedIds = new HashSet<>();
        categoryMap = practiceScores = new HashMap<>();
        String table = this instanceof SearchResultsFragment ? "progressPhrases" : "progressWords";
        Cursor cursor = UserDataDatabase.getInstance(context).rawQuery(
                "select p_WP_ID, activityState, isKnow from " + table);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            categoryMap.put(id, cursor.getInt(1));
            if (cursor.getInt(2) == 1) {
                pickedIds.add(id);
            }
        }
        cursor.close();
    }

    private int pageMode() {
        return this instanceof SearchResultsFragment ? 3 : 2;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterChange(FilterChangeEvent event) {
        if (event.getMode() != -1 && event.getMode() != pageMode()) {
            return;
        }
        switch (event.getAction()) {
            case 1:
                if (event.getValues() == null || event.getValues().isEmpty()) {
                    filters.remove(event.getValue());
                } else {
                    filters.put(event.getValue(), new ArrayList<>(event.getValues()));
                }
                break;
            case 2:
                filters.remove(event.getValue());
                break;
            case 3:
                filters.clear();
                break;
            default:
                return;
        }
        loadWords();
        reloadPhrases();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryList(HistoryList request) {
        if (request.getCount() != pageMode()) {
            return;
        }
        pendingRequest = request;
        onLoadingEvent(request);
        onPhraseRequest(request);
    }

    /** The page's data has loaded: the panel's last request is counted again on it. */
    public void onDataLoaded(int mode) {
        if (pendingRequest != null && pendingRequest.getCount() == mode) {
            onLoadingEvent(pendingRequest);
            onPhraseRequest(pendingRequest);
        }
    }

    public boolean hasFilter(int type) {
        return filters.containsKey(type);
    }

    public boolean isFilterActive(int type) {
        return hasFilter(type);
    }

    public ArrayList getFilterValues(int type) {
        ArrayList<Integer> values = filters.get(type);
        return values != null ? values : new ArrayList<Integer>();
    }

    public ArrayList getFilterOptions(int type) {
        return getFilterValues(type);
    }

    public boolean hasActiveFilters() {
        return !filters.isEmpty();
    }

    /** The learnt/not learnt filter (type 2) is set. */
    public boolean isFilterEnabled() {
        return hasFilter(2);
    }

    public boolean isPracticeStatusFilterActive() {
        return hasFilter(2);
    }

    public int getTopOffset() {
        return reservedItems;
    }

    public int getReservedItemCount() {
        return reservedItems;
    }

    /** The select-all bar is offered. */
    public void showResultList() {
        enableSelectAll();
    }

    public void showEmptyState() {
        disableSelectAll();
    }

    public void enableSelectAll() {
        LinearLayout bar = selectAllBar != null ? selectAllBar : selectAllLayout;
        if (bar != null) {
            bar.setVisibility(android.view.View.VISIBLE);
        }
    }

    public void disableSelectAll() {
        LinearLayout bar = selectAllBar != null ? selectAllBar : selectAllLayout;
        if (bar != null) {
            bar.setVisibility(android.view.View.GONE);
        }
    }

    /** The list is about to scroll to an opened row: the host hides its keyboard. */
    public void prepareForScroll() {
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void prepareScrollToItem() {
        prepareForScroll();
    }

    // Overridden by the pages: each implements the names it uses.
    public void postScrollState() { }
    public void updateScrollState() { }
    public void onLoadingEvent(HistoryList request) { }
    public void onPhraseRequest(HistoryList request) { }
    public void loadWords() { }
    public void reloadPhrases() { }
    public void onSearchTextChanged(String searchText) { }
    public void onMessageEvent(MessageEvent event) { }
}
