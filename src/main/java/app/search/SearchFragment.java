/*
 * Shows a searchable word list. A background thread reads every searchable word pair into
 * allWords. Each query then runs a WordLoadTask that filters and text-matches the words and binds
 * the result to SearchResultsAdapter. GroupingTask answers HistoryList requests by counting how
 * many words each FilterItem would leave, and posts the labelled ResultList on EventBus. allWords,
 * cachedWords, searchText and narrowing are shared between the UI thread and these workers.
 * onViewCreated must run first, because it sets messageType, the strip patterns, both word lists,
 * the adapter and the comparators that the later steps read.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.config.FavoriteLimitsConfig;
import events.MessageEvent;
import app.media.BackgroundTask;
import app.media.RemoteConfigReader;
import app.phrase.PhraseBase;
import app.phrase.PhraseItem;
import app.progress.model.CountHolder;
import app.progress.model.FilterItem;
import app.progress.model.HistoryList;
import app.progress.model.ModeCountEvent;
import app.progress.model.ResultList;
import app.progress.model.ScoreList;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.search2.SearchResultsAdapter;
import app.storage.Database;
import app.storage.WordsDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends BaseSearchFragment {

    /**
     * Acts only in checkbox mode. It calls showResultList when the adapter has at least one row
     * and no more than maxResults minus getTopOffset() rows, and showEmptyState otherwise. The
     * limits config is read lazily into pagingConfig, which canSelectMore shares.
     */
    private void updateEmptyState() {
        if (!showCheckboxes) {
            return;
        }
        if (pagingConfig == null) {
            pagingConfig = new RemoteConfigReader().getFavoriteLimits(activity);
        }
        // Example ceiling: with maxResults 50 and an offset of 2 the limit is 48. So 1 to 48 rows
        // show the list, while 0 or 49 rows show the empty state.
        if (adapter != null
                && adapter.getItemCount() > 0
                && adapter.getItemCount() <= pagingConfig.maxResults - getTopOffset()) {
            showResultList();
        } else {
            showEmptyState();
        }
    }

    /**
     * Posts a CountHolder telling listeners whether the end of a scrollable list is in view. It
     * posts 8 when the content is taller than the RecyclerView and the last visible position has
     * reached the final adapter index. Every other case posts 0, including a list that fits on
     * screen.
     */
    @Override
    public void postScrollState() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // firstVisible receives the value of findLastVisibleItemPosition. With 20 rows
                // lastIndex is 19, so once row 19 is on screen the check below posts 8.
                int firstVisible = layoutManager.findLastVisibleItemPosition();
                int lastIndex = adapter.getItemCount() - 1;
                // A scroll range larger than the view height means the list can scroll at all; a
                // list that fits entirely always posts 0.
                if (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight()) {
                    if (firstVisible >= lastIndex) {
                        EventBus.getDefault().post(new CountHolder(8));
                    } else {
                        EventBus.getDefault().post(new CountHolder(0));
                    }
                } else {
                    EventBus.getDefault().post(new CountHolder(0));
                }
            }
        }
    }

    /** Number of rows selected now (selection mode). */
    public int selectedCount;

    /** The words have loaded, so rows may be added. */
    public boolean isReady() {
        return allWords != null && adapter != null;
    }

    /**
     * Forwards to onSelectedCountChanged, which only records the count that canSelectMore compares
     * against the limit.
     */
    public void setSelectedCount(int count) {
        onSelectedCountChanged(count);
    }

    public void onSelectedCountChanged(int count) {
        selectedCount = count;
    }

    /** Another row may be selected: the favourites list limit is not reached. */
    public boolean canSelectMore() {
        // Uses the same lazily loaded limits as updateEmptyState, so both methods agree on the
        // ceiling.
        if (pagingConfig == null) {
            pagingConfig = new RemoteConfigReader().getFavoriteLimits(activity);
        }
        // With maxResults 50 and getTopOffset() 2, the answer is true while selectedCount is 47.
        // It becomes false once the count reaches 48.
        return selectedCount < pagingConfig.maxResults - getTopOffset();
    }

    /**
     * Copies the adapter's selected ids into a list and posts them as ScoreList(2, ids). Nothing
     * is posted when the adapter is missing or no row is selected.
     */
    public void postSelectedWords() {
        if (adapter != null) {
            ArrayList<Integer> selectedIds =
                    new ArrayList<>(adapter.getSelectedIdsSet());
            if (selectedIds.size() > 0) {
                EventBus.getDefault().post(
                        new ScoreList(2, selectedIds));
            }
        }
    }

    /**
     * Builds one labelled FilterItem per request entry. Each label gives how many words remain if
     * that entry's value replaces its filter type among the other active filters. getGroupWords is
     * recomputed only when the type changes from the previous entry. So entries of types 3, 3, 4
     * compute two base lists, while 3, 4, 3 compute three. Runs on the GroupingTask worker and
     * reads allWords and the filter state.
     */
    private ResultList groupWords(HistoryList request) {
        ArrayList<FilterItem> filterItems = new ArrayList<>();
        ArrayList<PhraseBase> bucketWords = new ArrayList<>();
        ArrayList<PhraseBase> baseWords = collectFilteredWords();
        // allowedSizes stays null unless filter 5 is active, so the baseWords branch below can
        // only be taken while a filter-5 selection exists.
        List<Integer> allowedSizes = null;
        if (hasFilter(5)) {
            allowedSizes = getFilterValues(5);
        }
        int currentType = -1;
        for (int i = 0; i < request.getEntries().size(); i++) {
            if (currentType != ((FilterItem) request.getEntries().get(i)).getType()) {
                currentType = ((FilterItem) request.getEntries().get(i)).getType();
                // getGroupWords(currentType) leaves out the filter of currentType itself, so each
                // entry is counted against words not yet narrowed by its own type.
                bucketWords = getGroupWords(currentType);
            }
            // A type-5 entry whose id is not among the selected filter-5 values is counted against
            // collectFilteredWords instead. That list applies filters 2, 3, 9 and 6 but not 4 or
            // 5.
            if (((FilterItem) request.getEntries().get(i)).getType() == 5
                    && allowedSizes != null
                    && !allowedSizes.contains(((FilterItem) request.getEntries().get(i)).getId())) {
                filterItems.add(filterGroup(((FilterItem) request.getEntries().get(i)), baseWords));
            } else {
                filterItems.add(filterGroup(((FilterItem) request.getEntries().get(i)), bucketWords));
            }
        }
        // Tagged with 2, the same value this fragment stores in messageType.
        return new ResultList(2, filterItems);
    }

    /**
     * Ignores requests whose count differs from messageType. Otherwise it cancels any grouping
     * task still held in groupingTask and starts a fresh one on the request.
     */
    @Override
    public void onLoadingEvent(HistoryList request) {
        if (request.getCount() != messageType) {
            return;
        }
        if (groupingTask != null) {
            groupingTask.cancel();
        }
        groupingTask = new GroupingTask(this);
        groupingTask.execute(new HistoryList[]{request});
    }

    /**
     * Runs on the UI thread after collectWordsInBackground fills allWords. It returns early if the
     * activity, list or views are gone. With no query yet, allWords is sorted by secondary text
     * and bound directly. With a query, loadWords reruns the search so filters and text matching
     * apply. Both paths then hide the loading view, report the data as loaded and stop the trace
     * started in onViewCreated.
     */
    private void onWordsLoaded() {
        if (activity == null || allWords == null || adapter == null || recyclerView == null) {
            return;
        }
        // total records the full word count from the database, before any search or filter.
        total = allWords.size();
        if (searchText == null) {
            Collections.sort(allWords, secondaryComparator);
            adapter.updateData(allWords, null, visible);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else {
            loadWords();
        }
        hideLoading();
        onDataLoaded(2);
        searchTimer.stop();
    }

    /**
     * Worker-thread body started by loadIfVisible. onWordsLoaded is handed back through
     * runOnUiThread because it touches the adapter and the RecyclerView.
     */
    private void collectWordsInBackground() {
        if (activity == null) {
            return;
        }
        // Once this flag is set, later loadIfVisible calls start no further database query.
        loadingStarted = true;
        allWords = queryWords(activity);
        activity.runOnUiThread(this::onWordsLoaded);
    }

    /**
     * Cancels any WordLoadTask still held in loadTask, then starts a new one. The new task reads
     * searchText when it runs.
     */
    @Override
    public void loadWords() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new WordLoadTask(this);
        loadTask.execute(new Void[0]);
    }

    /**
     * Starts the one-time database load when the page is visible or in checkbox mode. Both
     * onViewCreated and setMenuVisibility call this, and loadingStarted stops repeats.
     */
    private void loadIfVisible() {
        if ((visible || showCheckboxes) && !loadingStarted) {
            showLoading();
            new Thread(this::collectWordsInBackground).start();
        }
    }

    /**
     * Trims the query and, on a visible page, records the previous query when the new one is
     * shorter. It then decides whether the search may narrow from the last result, stores the
     * query and reruns the search.
     */
    @Override
    public void onSearchTextChanged(String searchText) {
        // isEmpty is called on the parameter directly, so the new query must not be null.
        if (!searchText.isEmpty()) {
            searchText = searchText.trim();
        }
        // Fires only when the stored query is longer than the new one. For example, "cats"
        // followed by "cat" passes "cats" to addItemIfAbsent with 2 and false.
        if (visible && this.searchText != null && this.searchText.length() > searchText.length()) {
            AppUtils.addItemIfAbsent(activity, 2, this.searchText, false);
        }
        // narrowing is true only when the old and new queries are both non-empty and the new one
        // is longer, e.g. "ca" to "cat". The new query must also begin with the old one. When
        // true, the search starts from the previous results instead of all words.
        narrowing =
                this.searchText != null
                        && this.searchText.length() > 0
                        && searchText.length() > 0
                        && this.searchText.length() < searchText.length()
                        && searchText.startsWith(this.searchText);
        this.searchText = searchText;
        loadWords();
    }

    /**
     * Splits one search into two steps. doInBackground calls searchWords, and onPostExecute hands
     * the result to deliverWords. The fragment is held only through a WeakReference, and each step
     * re-reads it and stops when it is cleared or the fragment is being removed.
     */
    public static class WordLoadTask extends BackgroundTask {
        public final WeakReference fragmentRef;

        public WordLoadTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return searchInBackground((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverWords((ArrayList<PhraseBase>) result);
        }

        /**
         * Returns null when the fragment is gone or being removed, and deliverWords treats null as
         * nothing to show. searchText is read when the task runs, not when it was created.
         */
        public ArrayList<PhraseBase> searchInBackground(Void... params) {
            if (fragmentRef.get() == null
                    || ((SearchFragment) fragmentRef.get()).isRemoving()) {
                return null;
            }
            // The field searchText is passed here. searchWords strips patterns from its own copy,
            // so the field keeps the query as typed for compareByLength.
            return searchWordsFor(
                    (SearchFragment) fragmentRef.get(),
                    ((SearchFragment) fragmentRef.get()).searchText);
        }

        /**
         * Posts a ModeCountEvent carrying this page's messageType and the result size. It then
         * stores the result as cachedWords, rebinds the adapter with the query and visibility
         * flag, and re-evaluates the empty state.
         */
        public void deliverWords(ArrayList<PhraseBase> words) {
            super.onPostExecute(words);
            // An exception thrown by any of these UI updates is caught and dropped, so the
            // remaining steps of that delivery are skipped.
            try {
                if (fragmentRef.get() != null
                        && !((SearchFragment) fragmentRef.get()).isRemoving()
                        && words != null) {
                    EventBus.getDefault().post(
                            new ModeCountEvent(
                                    ((SearchFragment) fragmentRef.get()).messageType,
                                    words.size()));
                    // The stored list is what searchWords starts from when the next query is
                    // narrowing.
                    setCachedWords((SearchFragment) fragmentRef.get(), words);
                    getAdapter((SearchFragment) fragmentRef.get())
                            .updateData(
                                    words,
                                    ((SearchFragment) fragmentRef.get()).searchText,
                                    isPageVisible((SearchFragment) fragmentRef.get()));
                    getRecyclerView((SearchFragment) fragmentRef.get())
                            .setAdapter(getAdapter((SearchFragment) fragmentRef.get()));
                    refreshView((SearchFragment) fragmentRef.get());
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Saves the first visible row before the configuration change is applied. restoreScroll then
     * runs through a 1 ms post, so it comes after the current layout pass instead of inside it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null && adapter != null) {
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // Captured now because the layout may change before the delayed restoreScroll
                // runs.
                int scrollIndex = layoutManager.findFirstVisibleItemPosition();
                new Handler()
                        .postDelayed(
                                () -> restoreScroll(scrollIndex),
                                1);
            }
        }
    }

    /**
     * Re-setting the same adapter makes the RecyclerView rebind every row for the new
     * configuration before scrollToPosition jumps back. It uses recyclerView and adapter
     * unchecked, since it is only posted after both were seen non-null.
     */
    public final void restoreScroll(int scrollIndex) {
        recyclerView.setAdapter(adapter);
        updateEmptyState();
        recyclerView.scrollToPosition(scrollIndex);
    }

    /**
     * Inflates the search layout and forces right-to-left direction when AppUtils flags the
     * current language id as special.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIdsPrimary.searchWordsLayout, container, false);
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return rootView;
    }

    /**
     * Handles only events whose source is 2, and delivers them on the main thread. Type 107
     * redraws one row, and type 108 first marks that row as the expanded position. Position 0 is
     * skipped by both branches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(MessageEvent message) {
        if (message != null && message.getType() == 107 && message.getSource() == 2) {
            if (adapter != null && message.getPosition() != 0 && adapter != null) {
                adapter.notifyItemChanged(message.getPosition());
            }
        }
        if (message != null && message.getType() == 108 && message.getSource() == 2) {
            if (adapter != null && message.getPosition() != 0 && adapter != null) {
                adapter.setExpandedPosition(message.getPosition());
                adapter.notifyItemChanged(message.getPosition());
            }
        }
    }

    /**
     * The isRegistered check keeps a second onStart from registering twice, which EventBus rejects
     * with an exception.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Paired with onStart, so onMessageEvent receives nothing while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Order matters here. The trace starts first so it spans the database load. messageType,
     * visible, the strip patterns and both word lists are set before setupViews and loadIfVisible,
     * because the background load and later searches read them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchTimer = FirebasePerformance.getInstance().newTrace("SearchWords");
        searchTimer.start();
        activity = getActivity();
        // 2 is the value onLoadingEvent compares request counts against and deliverWords puts into
        // ModeCountEvent.
        messageType = 2;
        // Taken as visible at creation, so loadIfVisible starts loading at once. setMenuVisibility
        // overwrites the flag later.
        visible = true;
        // stripPatternsPrimary uses getLanguageId and stripPatternsSecondary uses
        // getOrCreateStoredValue. searchWords strips both sets from every query.
        stripPatternsPrimary = AppUtils.getMiddleSigns(getActivity(), AppUtils.getLanguageId(getActivity()));
        stripPatternsSecondary = AppUtils.getMiddleSigns(activity, AppUtils.getOrCreateStoredValue(getActivity()));
        cachedWords = new ArrayList<>();
        allWords = new ArrayList<>();
        setupViews(view);
        loadIfVisible();
    }

    /**
     * Tracks page visibility for deliverWords and onSearchTextChanged. It also starts the deferred
     * load the first time a hidden page becomes visible.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.visible = visible;
        loadIfVisible();
    }

    /**
     * Stops the animation and hides the view when it exists.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingView.cancelAnimation();
        }
        // Posted even when the loading view is missing, so listeners always hear that loading
        // ended.
        EventBus.getDefault().post(new MessageEvent(103));
    }

    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.playAnimation();
        }
    }

    /**
     * Page visibility, set by onViewCreated and setMenuVisibility.
     */
    public boolean visible;
    public Activity activity;
    public ArrayList<String> stripPatternsSecondary;
    public ArrayList<String> stripPatternsPrimary;
    /**
     * The three comparators are raw types built in setupViews and stay null until then.
     * onWordsLoaded and searchWords sort with them.
     */
    public Comparator lengthComparator;
    public Comparator primaryComparator;
    public Comparator secondaryComparator;
    /**
     * Set on the loading thread when the one-time database load begins; nothing here resets it.
     */
    public boolean loadingStarted = false;
    /**
     * Last search result stored by deliverWords, which searchWords starts from while narrowing.
     */
    public ArrayList<PhraseBase> cachedWords;
    /**
     * Every word returned by queryWords. It is the base for group counts and for every
     * non-narrowing search.
     */
    public ArrayList<PhraseBase> allWords;
    public WordLoadTask loadTask;
    public RecyclerView recyclerView;
    public SearchResultsAdapter adapter;
    public LottieAnimationView loadingView;
    /**
     * Latest grouping task, cancelled by onLoadingEvent before a new one starts.
     */
    public GroupingTask groupingTask;
    public Trace searchTimer;
    /**
     * Favourite limits, read on first use by updateEmptyState or canSelectMore and kept
     * afterwards.
     */
    public FavoriteLimitsConfig pagingConfig;
    /**
     * Kept so attachScrollListener can remove the previous listener before adding its replacement.
     */
    private RecyclerView.OnScrollListener scrollStateListener;

    /**
     * The select-all widgets are bound only in checkbox mode.
     */
    private void bindViews(View rootView) {
        if (showCheckboxes) {
            selectAllBar = (LinearLayout) rootView.findViewById(ResourceIds.selectAllLayout);
            selectAllCheck = (CheckBox) rootView.findViewById(ResourceIds.selectAllCheckBox);
            selectAllText = (TextView) rootView.findViewById(ResourceIds.selectAllLabel);
            // A touch sets userToggle before the check state changes. onCheckedChanged acts only
            // on flagged changes, so setChecked calls from the adapter's listener never select or
            // clear rows.
            selectAllCheck.setOnTouchListener(this::onRecyclerTouch);
            selectAllCheck.setOnCheckedChangeListener(this::onCheckedChanged);
        }
    }

    /**
     * Binds views, prepares the loading animation and the list, creates the adapter, wires its
     * callbacks and builds the three comparators.
     */
    private void setupViews(View rootView) {
        bindViews(rootView);
        loadingView = (LottieAnimationView) rootView.findViewById(ResourceIds.loadingAnimation);
        if (loadingView != null) {
            loadingView.setAnimation(AppUtils.getLoadingAnimationName(getActivity()));
        }
        recyclerView = (RecyclerView) rootView.findViewById(ResourceIds.searchList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        attachScrollListener();
        if (getActivity() != null) {
            adapter = new SearchResultsAdapter(getActivity(), showCheckboxes);
            // Ids in preselected are restored into the adapter before any rows are loaded.
            if (preselected != null) {
                adapter.restoreSelection(preselected);
            }
        }
        adapter.setListener(new SearchResultsAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean allSelected) {
                // Clearing the flag first makes the setChecked below a programmatic change, so
                // onCheckedChanged does not call selectAll or clearSelection back on the adapter.
                userToggle = false;
                selectAllCheck.setChecked(allSelected);
                selectAllText.setText(getString(allSelected
                        ? StringIds.deselectAll
                        : StringIds.selectAll));
            }

            @Override
            public void onItemSelected(int position) {
                // Hands the position to scrollToPosition, which brings the selected row into view.
                scrollToPositionFor(SearchFragment.this, position);
            }
        });
        // lengthComparator orders search hits by compareByLength. The other two comparators order
        // by primary or secondary text, ignoring case.
        lengthComparator = (Comparator<PhraseItem>) (first, second) ->
                compareByLength(first, second);
        primaryComparator = (Comparator<PhraseItem>) (first, second) ->
                first.getPrimaryText().compareToIgnoreCase(second.getPrimaryText());
        secondaryComparator = (Comparator<PhraseItem>) (first, second) ->
                first.getSecondaryText().compareToIgnoreCase(second.getSecondaryText());
    }

    /**
     * Returning false leaves the touch to the CheckBox itself, after the flag is set.
     */
    private boolean onRecyclerTouch(View view, MotionEvent motionEvent) {
        userToggle = true;
        return false;
    }

    /**
     * A touched change selects or clears all rows and updates the label. userToggle is reset
     * afterwards in every case, so the next programmatic change is ignored.
     */
    private void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (userToggle) {
            if (adapter != null) {
                if (isChecked) {
                    adapter.selectAll();
                } else {
                    adapter.clearSelection();
                }
            }
            selectAllText.setText(getString(isChecked
                    ? StringIds.deselectAll
                    : StringIds.selectAll));
        }
        userToggle = false;
    }

    /**
     * Replaces, rather than adds to, the scroll-state listener, so repeated calls leave only one
     * such listener. It calls postScrollState when the scroll state becomes 0, RecyclerView's idle
     * state, or 2, its settling state after a fling.
     */
    private void attachScrollListener() {
        if (recyclerView != null && (LinearLayoutManager) recyclerView.getLayoutManager() != null) {
            if (scrollStateListener != null) {
                recyclerView.removeOnScrollListener(scrollStateListener);
            }
            scrollStateListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                    // Dragging, state 1, is skipped, so the end-of-list check runs only after a
                    // fling starts or scrolling stops.
                    if ((newState == 2 || newState == 0) && getAdapter(SearchFragment.this) != null) {
                        SearchFragment.this.postScrollState();
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollStateListener);
        }
    }

    /**
     * Brings a row into view and ignores negative positions. With more than 10 rows after the
     * target, it scrolls first and refreshes rows once scrolling settles. Otherwise it refreshes
     * first and scrolls after a delay. For example, with 100 rows, position 85 leaves 15 and
     * scrolls first, while position 95 leaves 5 and refreshes first.
     */
    private void scrollToPosition(int position) {
        if (position > -1) {
            prepareForScroll();
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
                @Override
                public float calculateSpeedPerPixel(DisplayMetrics metrics) {
                    // LinearSmoothScroller reads this as milliseconds per pixel. At 440 dpi it
                    // gives 55/440 = 0.125 ms, so a 1000-pixel scroll takes about 125 ms.
                    return 55.0F / metrics.densityDpi;
                }

                @Override
                public int getVerticalSnapPreference() {
                    // -1 is LinearSmoothScroller.SNAP_TO_START, so the target row ends aligned
                    // with the top of the list.
                    return -1;
                }
            };
            if (adapter != null) {
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                // Far from the end: scroll first, refresh once the list has settled
                if (adapter.getItemCount() - position > 10) {
                    if (layoutManager != null) {
                        smoothScroller.setTargetPosition(position);
                        layoutManager.startSmoothScroll(smoothScroller);
                    }
                    // When the target is already the first fully visible row, the rows are
                    // refreshed at once and no listener is added.
                    if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() == position) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // One-shot listener. On the first idle state it removes itself, refreshes
                    // every row and rebuilds the regular scroll-state listener through
                    // attachScrollListener.
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView view, int newState) {
                            super.onScrollStateChanged(view, newState);
                            if (newState == 0) {
                                view.removeOnScrollListener(this);
                                getAdapter(SearchFragment.this).notifyDataSetChanged();
                                attachScrollListenerFor(SearchFragment.this);
                            }
                        }
                    });
                    return;
                }
                adapter.notifyDataSetChanged();
                // Near the end the refresh comes first. The scroll waits 350 ms, or 500 ms when
                // the target row is expanded, giving the refreshed layout time to settle.
                int delay = adapter.isExpanded(position) ? 500 : 350;
                new Handler().postDelayed(() -> {
                    if (layoutManager != null) {
                        smoothScroller.setTargetPosition(position);
                        layoutManager.startSmoothScroll(smoothScroller);
                    }
                }, delay);
            }
        }
    }

    /**
     * Shorter sort texts come first. On equal length, the text where searchText appears earlier
     * wins, and remaining ties fall back to case-insensitive order. For query "at", "at" (length
     * 2) precedes "cat" and "hat", which both have length 3 and index 1 and so fall back to "cat"
     * before "hat".
     */
    public final int compareByLength(PhraseItem first, PhraseItem second) {
        int firstLength = first.getSortText().length();
        int secondLength = second.getSortText().length();
        if (firstLength < secondLength) {
            return -1;
        }
        if (firstLength > secondLength) {
            return 1;
        }
        // indexOf is case-sensitive and returns -1 when the query is absent, so a text without an
        // exact-case match sorts before equal-length texts that contain it.
        int firstIndex = first.getSortText().indexOf(searchText);
        int secondIndex = second.getSortText().indexOf(searchText);
        if (firstIndex > secondIndex) {
            return 1;
        }
        if (firstIndex < secondIndex) {
            return -1;
        }
        return first.getSortText().compareToIgnoreCase(second.getSortText());
    }

    /**
     * These static accessors let the static nested tasks and anonymous listeners reach the
     * fragment's members through a fragment reference.
     */
    public static SearchResultsAdapter getAdapter(SearchFragment fragment) {
        return fragment.adapter;
    }

    public static RecyclerView getRecyclerView(SearchFragment fragment) {
        return fragment.recyclerView;
    }

    public static boolean isPageVisible(SearchFragment fragment) {
        return fragment.visible;
    }

    public static void setCachedWords(SearchFragment fragment, ArrayList<PhraseBase> words) {
        fragment.cachedWords = words;
    }

    public static void refreshView(SearchFragment fragment) {
        fragment.updateEmptyState();
    }

    public static ArrayList<PhraseBase> searchWordsFor(SearchFragment fragment, String searchText) {
        return fragment.searchWords(searchText);
    }

    public static ResultList groupWordsFor(SearchFragment fragment, HistoryList request) {
        return fragment.groupWords(request);
    }

    public static void attachScrollListenerFor(SearchFragment fragment) {
        fragment.attachScrollListener();
    }

    public static void scrollToPositionFor(SearchFragment fragment, int position) {
        fragment.scrollToPosition(position);
    }

    /**
     * Works like WordLoadTask but for group counts. groupWords runs in doInBackground, and
     * deliverGroups posts the ResultList on EventBus. A null result, from a cleared or removing
     * fragment, posts nothing.
     */
    public static class GroupingTask extends BackgroundTask {
        public final WeakReference fragmentRef;

        public GroupingTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return groupInBackground((HistoryList[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverGroups((ResultList) result);
        }

        /**
         * Only the first request is used; onLoadingEvent always passes an array of exactly one.
         */
        public ResultList groupInBackground(HistoryList... params) {
            if (fragmentRef.get() == null
                    || ((SearchFragment) fragmentRef.get()).isRemoving()) {
                return null;
            }
            return groupWordsFor(
                    (SearchFragment) fragmentRef.get(), params[0]);
        }

        public void deliverGroups(ResultList groups) {
            super.onPostExecute(groups);
            if (groups != null) {
                EventBus.getDefault().post(groups);
            }
        }
    }

    /**
     * Reads every searchable word pair in one SQL query. It joins the WordTranslations tables of
     * the stored language (primaryLang) and the current language id (secondaryLang) on WordID,
     * together with presentations and their groups. Level, exclusion and SearchVisible conditions
     * limit the rows. Each row becomes a PhraseItem carrying ids, texts, normalized texts and
     * display texts. Runs on the loading thread.
     */
    public ArrayList<PhraseBase> queryWords(Context context) {
        int primaryLang = AppUtils.getOrCreateStoredValue(context);
        int secondaryLang = AppUtils.getLanguageId(context);
        String primaryExclude = AppUtils.getMiddleSignsPattern(context, primaryLang);
        String secondaryExclude = AppUtils.getMiddleSignsPattern(context, secondaryLang);
        ArrayList<PhraseBase> results = new ArrayList<>();
        // attachDatabase is given the names used as prefixes in the query. For example, language 4
        // is read as Words_4.WordTranslations.
        Database db = WordsDatabase.getInstance(context);
        String primaryTable = "Words_" + primaryLang;
        String secondaryTable = "Words_" + secondaryLang;
        db.attachDatabase(context, primaryTable);
        db.attachDatabase(context, secondaryTable);
        // Groups pass only when LevelID is at most the lower of the two levels AppUtils reports.
        // With levels 3 and 5, LevelID <= 3 is kept. Alias x is the primaryLang table, whose
        // translation becomes NativeTranslation, and y is the secondaryLang table, whose
        // translation becomes LearnTranslation.
        String query =
                "Select z.PresentationID, z.WordID, z.TranslationWordID, "
                        + "z.AudioID, z.ImageID, "
                        + "x.PosID, x.GenderID as LearnGender, y.GenderID as NativeGender, "
                        + "x.NumberID, x.LanguageTranslation as NativeTranslation, "
                        + "y.LanguageTranslation as LearnTranslation, x.Phoneme, "
                        + "x.Prefix as NativePrefix, y.Prefix as LearnPrefix, x.Suffix, "
                        + "x.Transliteration, q.LevelID, q.TopicID, q.SubtopicID from "
                        + primaryTable
                        + ".WordTranslations x inner join "
                        + secondaryTable
                        + ".WordTranslations y on x.WordID = y.WordID "
                        + "inner join Presentations z on (x.WordID = z.TranslationWordID) "
                        + "inner join GroupRelations w on (w.PresentationID = z.PresentationID ) "
                        + "inner join Groups q on (q.GroupID = w.GroupID) "
                        + "and x.WordID in (Select TranslationWordID from Presentations where PresentationID in ( "
                        + "Select PresentationID from GroupRelations where GroupID in "
                        + "(Select GroupID from Groups where LevelID <= "
                        + Math.min(
                        AppUtils.getAudioLevelAvailableForApplication(context, 2, primaryLang),
                        AppUtils.getTranslationLevel(context, 2, secondaryLang))
                        + ")) and WordID not in (Select ItemID from ExcludeID where LanguageID = "
                        + "" + primaryLang + " or LanguageID = " + secondaryLang + ") and SearchVisible = 1) order by x.LanguageTranslation COLLATE NOCASE asc";
        // A null or empty cursor leaves the result list empty. Any cursor that was returned is
        // closed.
        Cursor cursor = db.rawQuery(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Column indexes are looked up once by the alias names in the select list, not per
                // row.
                int presentationIndex = cursor.getColumnIndex("PresentationID");
                int wordIndex = cursor.getColumnIndex("WordID");
                int translationIndex = cursor.getColumnIndex("TranslationWordID");
                int audioIndex = cursor.getColumnIndex("AudioID");
                int imageIndex = cursor.getColumnIndex("ImageID");
                int posIndex = cursor.getColumnIndex("PosID");
                int nativeGenderIndex = cursor.getColumnIndex("NativeGender");
                int learnGenderIndex = cursor.getColumnIndex("LearnGender");
                int numberIndex = cursor.getColumnIndex("NumberID");
                int nativeTextIndex = cursor.getColumnIndex("NativeTranslation");
                int learnTextIndex = cursor.getColumnIndex("LearnTranslation");
                int phonemeIndex = cursor.getColumnIndex("Phoneme");
                int nativePrefixIndex = cursor.getColumnIndex("NativePrefix");
                int learnPrefixIndex = cursor.getColumnIndex("LearnPrefix");
                int suffixIndex = cursor.getColumnIndex("Suffix");
                int transliterationIndex = cursor.getColumnIndex("Transliteration");
                int levelIndex = cursor.getColumnIndex("LevelID");
                int topicIndex = cursor.getColumnIndex("TopicID");
                int subtopicIndex = cursor.getColumnIndex("SubtopicID");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PhraseItem item = new PhraseItem();
                    item.setPresentationId(cursor.getInt(presentationIndex));
                    item.setWordId(cursor.getInt(wordIndex));
                    item.setTranslationWordId(cursor.getInt(translationIndex));
                    item.setAudioId(cursor.getInt(audioIndex));
                    item.setImageId(cursor.getInt(imageIndex));
                    item.setPosId(cursor.getInt(posIndex));
                    item.setLearnGenderId(cursor.getInt(learnGenderIndex));
                    item.setNativeGenderId(cursor.getInt(nativeGenderIndex));
                    item.setNumberId(cursor.getInt(numberIndex));
                    item.setLevelId(cursor.getInt(levelIndex));
                    item.setTopicId(cursor.getInt(topicIndex));
                    item.setSubtopicId(cursor.getInt(subtopicIndex));
                    // Native text is the prefix with every "#" removed, then the translation, then
                    // the suffix. NativePrefix must be non-null because replace is called on it.
                    String nativeText =
                            cursor.getString(nativePrefixIndex).replace("#", "")
                                    + cursor.getString(nativeTextIndex)
                                    + cursor.getString(suffixIndex);
                    item.setNativeText(nativeText);
                    // NFD splits accented letters into a base letter plus combining marks, and
                    // every non-ASCII char is then dropped. For example, "café" becomes "cafe",
                    // and letters with no ASCII base, such as Cyrillic, vanish entirely.
                    item.setNativeNormalized(
                            java.text.Normalizer.normalize(
                                    nativeText, java.text.Normalizer.Form.NFD)
                                    .replaceAll("[^\\p{ASCII}]", ""));
                    // The display form turns each match of the language's middle-sign pattern into
                    // a space and collapses runs of spaces. Without a pattern, the display equals
                    // the native text.
                    if (primaryExclude != null) {
                        nativeText = nativeText.replaceAll(primaryExclude, " ").replaceAll(" +", " ");
                    }
                    item.setNativeDisplay(nativeText);
                    // Learn fields are filled only when the two language ids differ.
                    if (primaryLang != secondaryLang) {
                        String learnText =
                                cursor.getString(learnPrefixIndex).replace("#", "")
                                        + cursor.getString(learnTextIndex);
                        item.setLearnText(learnText);
                        item.setLearnNormalized(
                                java.text.Normalizer.normalize(
                                        learnText, java.text.Normalizer.Form.NFD)
                                        .replaceAll("[^\\p{ASCII}]", ""));
                        // Unlike the native side, LearnDisplay is left unset when the language has
                        // no pattern.
                        if (secondaryExclude != null) {
                            item.setLearnDisplay(
                                    learnText.replaceAll(secondaryExclude, " ").replaceAll(" +", " "));
                        }
                    }
                    item.setPhoneme(cursor.getString(phonemeIndex));
                    // The transliteration and its normalized form are set only for non-empty
                    // values.
                    String transliteration = cursor.getString(transliterationIndex);
                    if (transliteration != null && !transliteration.isEmpty()) {
                        item.setTransliteration(transliteration);
                        item.setTransliterationNormalized(
                                java.text.Normalizer.normalize(
                                        transliteration, java.text.Normalizer.Form.NFD)
                                        .replaceAll("[^\\p{ASCII}]", ""));
                    }
                    results.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Base list for type-5 entries that are outside the selected values. Only filters 2, 3, 9 and
     * 6 are applied.
     */
    private ArrayList<PhraseBase> collectFilteredWords() {
        // Each stage copies survivors from scopedWords into tempList, swaps them in and clears
        // tempList for the next stage. A word is kept only if it passes every active stage.
        ArrayList<PhraseBase> filtered = new ArrayList<>();
        // Starts from allWords even while narrowing, since cachedWords already passed every
        // filter.
        ArrayList<PhraseBase> scopedWords = new ArrayList<>(allWords);
        if (hasActiveFilters()) {
            ArrayList<PhraseBase> tempList = new ArrayList<>();
            int currentFilter;
            if (isFilterEnabled()) {
                // Only the first filter-2 value is used. 0 keeps words not in pickedIds, 1 keeps
                // only those in it, and any other value keeps none.
                currentFilter = (Integer) getFilterValues(2).get(0);
                if (pickedIds != null) {
                    for (PhraseBase pb : scopedWords) {
                        switch (currentFilter) {
                            case 0:
                                if (!pickedIds.contains(pb.getWordId())) {
                                    tempList.add(pb);
                                }
                                break;
                            case 1:
                                if (pickedIds.contains(pb.getWordId())) {
                                    tempList.add(pb);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    scopedWords.clear();
                    scopedWords = new ArrayList<PhraseBase>(tempList);
                    tempList.clear();
                } else if (currentFilter == 1) {
                    scopedWords.clear();
                }
            }
            if (hasFilter(3)) {
                List<Integer> values = getFilterValues(3);
                for (PhraseBase pb : scopedWords) {
                    // Words missing from categoryMap fail the category stage, as do all words when
                    // the map is null.
                    if (categoryMap != null
                            && categoryMap.containsKey(pb.getWordId())
                            && values.contains(categoryMap.get(pb.getWordId()))) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
            if (hasFilter(9)) {
                List<Integer> values = getFilterValues(9);
                for (PhraseBase pb : scopedWords) {
                    if (values.contains(pb.getGenderId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
            if (hasFilter(6)) {
                List<Integer> values = getFilterValues(6);
                for (PhraseBase pb : scopedWords) {
                    // The cast relies on every word being a PhraseItem, which holds for lists
                    // built by queryWords.
                    if (values.contains(((PhraseItem) pb).getSubtopicId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
        }
        // As in getGroupWords, cachedWords is left as it is for the calls that follow.
        if (scopedWords.size() > 0) {
            filtered.addAll(scopedWords);
        }
        return filtered;
    }

    /**
     * Applies every active filter except the one of filterType to a copy of allWords, giving the
     * base that filterGroup narrows with a single value of that type. For example, with category 7
     * and level 2 active, the base for type 4 keeps category-7 words at any level. Each level
     * entry then counts the category-7 words at its own level.
     */
    public final ArrayList<PhraseBase> getGroupWords(int filterType) {
        ArrayList<PhraseBase> filtered = new ArrayList<>();
        // Starts from allWords even while narrowing, since cachedWords already passed every
        // filter.
        ArrayList<PhraseBase> scopedWords = new ArrayList<>(allWords);
        if (hasActiveFilters()) {
            ArrayList<PhraseBase> tempList = new ArrayList<>();
            int currentFilter;
            // For filterType 2 the picked stage is skipped, so each filter-2 entry counts words
            // from both picked and unpicked sides.
            if (isFilterEnabled() && filterType != 2) {
                currentFilter = (Integer) getFilterValues(2).get(0);
                if (pickedIds != null) {
                    for (PhraseBase pb : scopedWords) {
                        switch (currentFilter) {
                            case 0:
                                if (!pickedIds.contains(pb.getWordId())) {
                                    tempList.add(pb);
                                }
                                break;
                            case 1:
                                if (pickedIds.contains(pb.getWordId())) {
                                    tempList.add(pb);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    scopedWords.clear();
                    scopedWords = new ArrayList<PhraseBase>(tempList);
                    tempList.clear();
                } else if (currentFilter == 1) {
                    scopedWords.clear();
                }
            }
            // Each later stage follows the same rule: it applies only when its filter is active
            // and is not the type being grouped.
            if (hasFilter(3) && filterType != 3) {
                List<Integer> values = getFilterValues(3);
                for (PhraseBase pb : scopedWords) {
                    if (categoryMap != null
                            && categoryMap.containsKey(pb.getWordId())
                            && values.contains(categoryMap.get(pb.getWordId()))) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
            if (hasFilter(9) && filterType != 9) {
                List<Integer> values = getFilterValues(9);
                for (PhraseBase pb : scopedWords) {
                    if (values.contains(pb.getGenderId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
            if (hasFilter(4) && filterType != 4) {
                List<Integer> values = getFilterValues(4);
                for (PhraseBase pb : scopedWords) {
                    if (values.contains(pb.getLevelId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
            if (hasFilter(5) && filterType != 5) {
                List<Integer> values = getFilterValues(5);
                for (PhraseBase pb : scopedWords) {
                    if (values.contains(pb.getTopicId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
            if (hasFilter(6) && filterType != 6) {
                List<Integer> values = getFilterValues(6);
                for (PhraseBase pb : scopedWords) {
                    if (values.contains(((PhraseItem) pb).getSubtopicId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
            }
        }
        // cachedWords is left as it is, so every bucket in the same grouping run starts from the
        // same list.
        if (scopedWords.size() > 0) {
            filtered.addAll(scopedWords);
        }
        return filtered;
    }

    /**
     * Counts how many words in the base list match this entry's single id under its type. It
     * returns a new FilterItem with the count appended to the label. Unknown types apply no
     * filter, so their count is the whole base list.
     */
    private FilterItem filterGroup(FilterItem item, ArrayList<PhraseBase> words) {
        ArrayList<PhraseBase> scopedWords = new ArrayList<>(words);
        ArrayList<PhraseBase> tempList = new ArrayList<>();
        switch (item.getType()) {
            case 2:
                // Here the entry id picks the mode, the same way the filter-2 value does
                // elsewhere. 0 counts unpicked words and 1 counts picked ones.
                int filterIndex = item.getId();
                if (pickedIds != null) {
                    for (PhraseBase pb : scopedWords) {
                        switch (filterIndex) {
                            case 0:
                                if (!pickedIds.contains(pb.getWordId())) {
                                    tempList.add(pb);
                                }
                                break;
                            case 1:
                                if (pickedIds.contains(pb.getWordId())) {
                                    tempList.add(pb);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    scopedWords.clear();
                    scopedWords = new ArrayList<PhraseBase>(tempList);
                    tempList.clear();
                } else if (filterIndex == 1) {
                    scopedWords.clear();
                }
                break;
            case 3:
                int categoryId = item.getId();
                for (PhraseBase pb : scopedWords) {
                    if (categoryMap != null
                            && categoryMap.containsKey(pb.getWordId())
                            && categoryId == categoryMap.get(pb.getWordId())) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
                break;
            case 9:
                int genderId = item.getId();
                for (PhraseBase pb : scopedWords) {
                    if (genderId == pb.getGenderId()) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
                break;
            case 4:
                int levelId = item.getId();
                for (PhraseBase pb : scopedWords) {
                    if (levelId == pb.getLevelId()) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
                break;
            case 5:
                int topicId = item.getId();
                for (PhraseBase pb : scopedWords) {
                    if (topicId == pb.getTopicId()) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
                break;
            case 6:
                int subtopicId = item.getId();
                for (PhraseBase pb : scopedWords) {
                    if (subtopicId == ((PhraseItem) pb).getSubtopicId()) {
                        tempList.add(pb);
                    }
                }
                scopedWords.clear();
                scopedWords = new ArrayList<PhraseBase>(tempList);
                tempList.clear();
                break;
            default:
                break;
        }
        // A label "Nouns" with 12 matches becomes "Nouns (12)".
        String label = item.getLabel();
        label += " (" + scopedWords.size() + ")";
        return new FilterItem(item.getType(), item.getId(), label);
    }

    /**
     * Runs on the WordLoadTask worker. It starts from cachedWords when narrowing and that list has
     * words, otherwise from allWords, and returns an empty list when neither has any. Active
     * filters apply in the order 2, 3, 9, 4, 5, 6. An empty query then sorts the whole set, and
     * any other query keeps only matching words.
     */
    public final ArrayList<PhraseBase> searchWords(String searchText) {
        ArrayList<PhraseBase> tempList = new ArrayList<>();
        ArrayList<PhraseBase> initialWords;
        if (narrowing && cachedWords != null && !cachedWords.isEmpty()) {
            initialWords = new ArrayList<>(cachedWords);
        } else if (allWords != null && !allWords.isEmpty()) {
            initialWords = new ArrayList<>(allWords);
        } else {
            return new ArrayList<>();
        }
        // These stages use the same copy-then-swap steps as getGroupWords, but no filter type is
        // left out.
        if (hasActiveFilters()) {
            ArrayList<PhraseBase> filtered = new ArrayList<>();
            if (isFilterEnabled()) {
                int currentFilter = (Integer) getFilterValues(2).get(0);
                if (pickedIds != null) {
                    for (PhraseBase word : initialWords) {
                        switch (currentFilter) {
                            case 0:
                                if (!pickedIds.contains(word.getWordId())) {
                                    filtered.add(word);
                                }
                                break;
                            case 1:
                                if (pickedIds.contains(word.getWordId())) {
                                    filtered.add(word);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    initialWords.clear();
                    initialWords = new ArrayList<PhraseBase>(filtered);
                    filtered.clear();
                } else if (currentFilter == 1) {
                    initialWords.clear();
                }
            }
            if (hasFilter(3)) {
                List<Integer> values = getFilterValues(3);
                for (PhraseBase word : initialWords) {
                    if (categoryMap != null
                            && categoryMap.containsKey(word.getWordId())
                            && values.contains(categoryMap.get(word.getWordId()))) {
                        filtered.add(word);
                    }
                }
                initialWords.clear();
                initialWords = new ArrayList<PhraseBase>(filtered);
                filtered.clear();
            }
            if (hasFilter(9)) {
                List<Integer> values = getFilterValues(9);
                for (PhraseBase word : initialWords) {
                    if (values.contains(word.getGenderId())) {
                        filtered.add(word);
                    }
                }
                initialWords.clear();
                initialWords = new ArrayList<PhraseBase>(filtered);
                filtered.clear();
            }
            if (hasFilter(4)) {
                List<Integer> values = getFilterValues(4);
                for (PhraseBase word : initialWords) {
                    if (values.contains(word.getLevelId())) {
                        filtered.add(word);
                    }
                }
                initialWords.clear();
                initialWords = new ArrayList<PhraseBase>(filtered);
                filtered.clear();
            }
            if (hasFilter(5)) {
                List<Integer> values = getFilterValues(5);
                for (PhraseBase word : initialWords) {
                    if (values.contains(word.getTopicId())) {
                        filtered.add(word);
                    }
                }
                initialWords.clear();
                initialWords = new ArrayList<PhraseBase>(filtered);
                filtered.clear();
            }
            if (hasFilter(6)) {
                List<Integer> values = getFilterValues(6);
                for (PhraseBase word : initialWords) {
                    if (values.contains(((PhraseItem) word).getSubtopicId())) {
                        filtered.add(word);
                    }
                }
                initialWords.clear();
                initialWords = new ArrayList<PhraseBase>(filtered);
                filtered.clear();
            }
        }
        // For an empty query, sortMode 0 sorts by secondary text and 1 by primary text. Any other
        // mode keeps the order the words already had.
        if (searchText == null || searchText.isEmpty()) {
            if (initialWords.size() > 0) {
                tempList.addAll(initialWords);
                // deliverWords later stores the returned list as cachedWords.
                cachedWords = null;
            }
            if (sortMode == 0) {
                Collections.sort(tempList, secondaryComparator);
                return tempList;
            }
            if (sortMode == 1) {
                Collections.sort(tempList, primaryComparator);
            }
            return tempList;
        }
        // True when the language settings mode is 1. It is passed unchanged to PhraseItem.matches
        // as stripAccents.
        boolean primaryIsNative = AppPreferences.getLanguageSettings(activity).getMode() == 1;
        boolean stripAccents = primaryIsNative;
        if (initialWords.size() > 0) {
            // Every pattern from both strip sets becomes a space in the local query copy, and runs
            // of spaces collapse to one. This mirrors how display texts were built in queryWords.
            // For example, a pattern matching "-" turns "well-known" into "well known".
            for (String pattern : stripPatternsPrimary) {
                searchText = searchText.replaceAll(pattern, " ");
            }
            for (String pattern : stripPatternsSecondary) {
                searchText = searchText.replaceAll(pattern, " ");
            }
            searchText = searchText.replaceAll(" +", " ");
            for (PhraseBase word : initialWords) {
                // Matching is decided in PhraseItem.matches; the cast requires every candidate to
                // be a PhraseItem.
                if (((PhraseItem) word).matches(searchText, stripAccents)) {
                    tempList.add((PhraseItem) word);
                }
            }
        }
        // The surviving matches are ordered by compareByLength: shorter texts first, then earlier
        // matches, then alphabetical.
        Collections.sort(tempList, lengthComparator);
        return tempList;
    }
}
