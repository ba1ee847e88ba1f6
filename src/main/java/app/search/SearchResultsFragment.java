/*
 * Loads the phrase list for the chosen language pair from the phrases database on a background
 * thread. It then narrows that list by a search text and a chain of option filters, and shows the
 * result in a RecyclerView with optional select-all support. Loading runs startLoadIfNeeded,
 * loadPhrases and onPhrasesLoaded, which hands off to reloadPhrases; its LoadPhrasesTask runs
 * filterPhrases and gives the hits to the adapter. A separate FilterPhrasesTask runs
 * buildResultSet, which uses filterByStep, filterAll and countPhrasesForOption to label filter
 * options with their match counts. allPhrases holds the full load, phrases the last delivered hits
 * that a lengthened query searches again, and query the current text; results and counts travel as
 * EventBus posts, received only between onStart and onStop.
 */
package app.search;

import com.google.firebase.perf.FirebasePerformance;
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
import com.google.firebase.perf.metrics.Trace;

import app.search2.SearchAdapter;
import app.R;
import app.media.BackgroundTask;
import app.media.RemoteConfigReader;
import app.config.FavoriteLimitsConfig;
import app.storage.PhrasesDatabase;
import events.MessageEvent;
import app.progress.model.CountHolder;
import app.progress.model.FilterItem;
import app.progress.model.HistoryList;
import app.progress.model.ModeCountEvent;
import app.progress.model.ResultList;
import app.progress.model.ScoreList;
import models.Phrase;
import models.PhraseBase;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.ThreadMode;

public class SearchResultsFragment extends BaseSearchFragment {

    /**
     * Set up in initViews. defaultComparator orders query hits through compareByLength. The other
     * two are picked by sortType when the search text is empty, 0 for phonemes and 1 for
     * translations, and both ignore case.
     */
    public Comparator byTranslationComparator;
    public Comparator byPhonemeComparator;
    public Comparator defaultComparator;

    /**
     * allPhrases is the full list built by loadPhrases and is written from the loading thread.
     * phrases holds the hits last delivered by LoadPhrasesTask, and filterPhrases, filterByStep
     * and filterAll set it to null when they return a non-empty list.
     */
    public ArrayList phrases;
    public ArrayList allPhrases;

    /**
     * The running tasks are kept so that reloadPhrases and onPhraseRequest can cancel the previous
     * one before starting another.
     */
    public LoadPhrasesTask loadPhrasesTask;
    public FilterPhrasesTask filterPhrasesTask;

    /**
     * Passed on to Phrase.matches for every search; set in onViewCreated from the stored language
     * value.
     */
    public boolean useSynonyms;
    /**
     * Each entry is used as a regular expression in filterPhrases, where every match in the search
     * text becomes a space before matching; both lists are also passed on to Phrase.matches.
     */
    public ArrayList leadingStopWords;
    public ArrayList trailingStopWords;
    public LottieAnimationView loadingView;

    public RecyclerView recyclerView;
    public SearchAdapter phraseAdapter;

    /**
     * Started in onViewCreated and stopped in onPhrasesLoaded once the first list has been
     * handled, so it spans the initial load.
     */
    public Trace searchTrace;

    /**
     * Read lazily from remote config on the first updateScrollButton call in selection mode, then
     * reused.
     */
    public FavoriteLimitsConfig pagingInfo;

    public Activity activity;
    public boolean isVisibleToUser;
    /**
     * Guards startLoadIfNeeded against starting a second loading thread while it is set;
     * onViewCreated resets it to false.
     */
    public boolean isLoading = false;
    /**
     * Kept so attachScrollListener can remove the previous listener before adding a new one,
     * leaving one attached.
     */
    private RecyclerView.OnScrollListener scrollStateListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The first visible position is read now, before the layout changes, and restored after
        // the adapter is set again.
        if (recyclerView != null && phraseAdapter != null) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (manager != null) {
                final int ind = manager.findFirstVisibleItemPosition();

                // The Handler uses the main thread's looper, so the work runs after the current
                // configuration pass with a 1 ms delay. Setting the adapter again makes the
                // RecyclerView rebind its rows, after which the select-all state is refreshed and
                // the list returns to the remembered position.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(phraseAdapter);
                        updateScrollButton();
                        recyclerView.scrollToPosition(ind);
                    }
                }, 1);

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_phrases, container, false);

        // The layout direction becomes right-to-left when AppUtils.isSpecialLanguage reports true
        // for the current language id.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return root;
    }

    @Override
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events of type 107 for mode 3 with a position other than 0 refresh a row; position
        // 0 is ignored by both branches. ThreadMode.MAIN delivers the event on the main thread,
        // where adapter calls are allowed.
        if (event != null && event.getType() == 107 && event.getMode() == 3 && phraseAdapter != null && event.getPosition() != 0) {
            RecyclerView.Adapter adapter = phraseAdapter;
            if (adapter != null) {
                adapter.notifyItemChanged(event.getPosition());
            }
        }

        // Type 108 also moves the adapter's selected index to the given position before that row
        // is redrawn.
        if (event != null && event.getType() == 108 && event.getMode() == 3 && phraseAdapter != null && event.getPosition() != 0) {
            SearchAdapter adapter = phraseAdapter;
            if (adapter != null) {
                adapter.setSelectedIndex(event.getPosition());
                phraseAdapter.notifyItemChanged(event.getPosition());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second register call for the same subscriber, hence the check.
        // Unregistering in onStop means events posted while the fragment is stopped are not
        // received.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The trace measures from here until onPhrasesLoaded stops it.
        searchTrace = FirebasePerformance.getInstance().newTrace("SearchPhrases");
        searchTrace.start();

        activity = getActivity();

        // mode is set to 3 before any loading starts. onPhraseRequest answers only requests whose
        // count equals it, and LoadPhrasesTask reports it with each ModeCountEvent.
        mode = 3;
        // Resetting visibility here means that outside selection mode the first load waits for
        // setMenuVisibility(true); in selection mode startLoadIfNeeded below loads at once.
        isVisibleToUser = false;

        // The first list is built for the language id and the second for the stored value;
        // filterPhrases strips entries of both lists from the search text.
        leadingStopWords = AppUtils.getMiddleSigns(activity, AppUtils.getLanguageId(getActivity()));
        trailingStopWords = AppUtils.getMiddleSigns(activity, AppUtils.getOrCreateStoredValue(getActivity()));

        useSynonyms = AppUtils.hasNoPhraseSpaces(getActivity(), AppUtils.getOrCreateStoredValue(getActivity()));

        // Fresh empty lists are set before the views and the loader start, so loading begins from
        // empty lists for this view.
        phrases = new ArrayList();
        allPhrases = new ArrayList();
        isLoading = false;

        // initViews must run first because it creates the adapter and recycler view that
        // onPhrasesLoaded needs. activity must also be set above, since loadPhrasesInBackground
        // does nothing without it.
        initViews(view);
        startLoadIfNeeded();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Each visibility change tries to start loading; becoming visible triggers the first load
        // outside selection mode, and the isLoading guard stops further calls while it is set.
        isVisibleToUser = menuVisible;
        startLoadIfNeeded();
    }

    private void initViews(View root) {
        // The select-all views are bound only in selection mode.
        bindOptionViews(root);

        loadingView = (LottieAnimationView) root.findViewById(R.id.loading_animation);

        if (loadingView != null) {
            loadingView.setAnimation(AppUtils.getLoadingAnimationName(getActivity()));
        }

        recyclerView = (RecyclerView) root.findViewById(R.id.phrases_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Attached after the layout manager is set, since attachScrollListener does nothing while
        // the recycler view has no layout manager.
        attachScrollListener();

        if (getActivity() != null) {
            // The adapter receives the ids already selected, when there are any, so an earlier
            // selection is shown again.
            phraseAdapter = new SearchAdapter(getActivity(), isSelectionMode);
            if (selectedIds != null) {
                phraseAdapter.setSelectedIds(selectedIds);
            }
        }

        phraseAdapter.setListener(new SearchAdapter.SelectionListener() {
            @Override
            public void onAllSelectionChanged(boolean allSelected) {
                // The flag is cleared before setChecked so the checked-change callback that
                // follows does not take this change for a tap and call selectAll or deselectAll
                // again.
                isCheckBoxTouched = false;
                selectAllCheckBox.setChecked(allSelected);
                selectAllText.setText(getString(allSelected ? R.string.deselect_all : R.string.select_all));
            }

            @Override
            public void onItemOpened(int position) {
                // Opening an item scrolls it to the top of the list through scrollToPosition.
                scrollToPosition(position);
            }
        });

        // compareByLength reads the query field, so sorting with this comparator needs a non-null
        // query.
        defaultComparator = (Comparator<Phrase>) (lhs, rhs) -> compareByLength(lhs, rhs);

        // compareToIgnoreCase needs non-null translations and phonemes on every compared phrase.
        byTranslationComparator = (Comparator<Phrase>) (lhs, rhs) -> lhs.getTranslation().compareToIgnoreCase(rhs.getTranslation());

        byPhonemeComparator = (Comparator<Phrase>) (lhs, rhs) -> lhs.getPhoneme().compareToIgnoreCase(rhs.getPhoneme());
    }

    public final void bindOptionViews(View root) {
        if (isSelectionMode) {
            selectAllLayout = (LinearLayout) root.findViewById(R.id.select_all_layout);
            selectAllCheckBox = (CheckBox) root.findViewById(R.id.select_all_checkbox);
            selectAllText = (TextView) root.findViewById(R.id.select_all_text);
            // The touch listener runs before the checked change, so a user tap sets
            // isCheckBoxTouched in time for onSelectAllCheckedChanged to act on it.
            selectAllCheckBox.setOnTouchListener(this::onSelectAllTouched);
            selectAllCheckBox.setOnCheckedChangeListener(this::onSelectAllCheckedChanged);
        }
    }

    // Marks the check change as user-initiated.
    public final boolean onSelectAllTouched(View view, MotionEvent event) {
        isCheckBoxTouched = true;
        // Returning false leaves the touch unconsumed, so the check box still toggles itself.
        return false;
    }

    public final void onSelectAllCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only a change that started with a touch selects or deselects all rows; a change set in
        // code only resets the flag.
        if (isCheckBoxTouched) {
            if (phraseAdapter != null) {
                if (isChecked) {
                    phraseAdapter.selectAll();
                } else {
                    phraseAdapter.deselectAll();
                }
            }
            selectAllText.setText(getString(isChecked ? R.string.deselect_all : R.string.select_all));
        }
        // Cleared after every change so the next change made in code is not taken for a tap.
        isCheckBoxTouched = false;
    }

    public final void attachScrollListener() {
        if (recyclerView != null) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (lm != null) {
                // Without this removal each call, including the one after a long scroll in
                // scrollToPosition, would add another listener and updateScrollState would run
                // several times per state change.
                if (scrollStateListener != null) {
                    recyclerView.removeOnScrollListener(scrollStateListener);
                }
                scrollStateListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // The scroll state is recomputed when a fling starts to settle and when
                        // scrolling stops, not while the user drags.
                        if ((newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) && phraseAdapter != null) {
                            updateScrollState();
                        }
                    }
                };
                recyclerView.addOnScrollListener(scrollStateListener);
            }
        }
    }

    public final void startLoadIfNeeded() {
        // Loads only when the page is visible or the fragment is in selection mode.
        if (isVisibleToUser || isSelectionMode) {
            if (!isLoading) {
                isLoading = true;
                showLoading();
                // The database read runs on a plain thread, and loadPhrasesInBackground brings the
                // result back to the main thread.
                new Thread(this::loadPhrasesInBackground).start();
            }
        }
    }

    public final void loadPhrasesInBackground() {
        // activity is captured in onViewCreated; when it is null nothing is loaded and
        // onPhrasesLoaded is not posted.
        if (activity != null) {
            isLoading = true;
            // loadPhrases runs on the worker thread, and allPhrases is replaced whole when it
            // returns.
            allPhrases = loadPhrases(activity);
            // runOnUiThread moves the rest onto the main thread, where views may be touched.
            activity.runOnUiThread(this::onPhrasesLoaded);
        }
    }

    public final void onPhrasesLoaded() {
        // If the adapter or recycler view is missing when the load ends, the list stays in
        // allPhrases without being shown and the trace is not stopped.
        if (activity != null && allPhrases != null && phraseAdapter != null && recyclerView != null) {
            // totalCount is the size of the full load, before any search text or filter.
            totalCount = allPhrases.size();

            // With no search text yet, the full list goes to the adapter in database order.
            // Otherwise reloadPhrases runs the search and the filters on a LoadPhrasesTask, which
            // updates the adapter when done.
            if (query == null) {
                phraseAdapter.updateData(allPhrases, null, isVisibleToUser);
                recyclerView.setAdapter(phraseAdapter);
                updateScrollButton();
            } else {
                reloadPhrases();
            }

            // The loading view is hidden and onDataLoaded(3) is called as soon as the full list is
            // in memory, even while reloadPhrases is still building the filtered list.
            hideLoading();
            onDataLoaded(3);
            searchTrace.stop();
        }
    }

    public final void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(LottieAnimationView.VISIBLE);
            loadingView.playAnimation();
        }
    }

    public final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(LottieAnimationView.INVISIBLE);
            loadingView.cancelAnimation();
        }
        // The MessageEvent of type 103 is posted even when there is no loading view.
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(103));
    }

    public final void scrollToPosition(int position) {
        // Negative positions are ignored.
        if (position > -1) {
            prepareScrollToItem();

            // SNAP_TO_START puts the target row at the top of the list. The speed is 55 ms per
            // inch divided by the screen density, so at 440 dpi a pixel takes 0.125 ms and a
            // 2000-pixel scroll about 250 ms.
            LinearSmoothScroller smoothScroll = new LinearSmoothScroller(activity) {
                @Override
                public int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    float MILLISECONDS_PER_INCH = 55f;
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };

            if (phraseAdapter != null) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int prefHideTimeout;

                // When more than 10 rows follow the target, the scroll starts at once. With 30
                // rows, position 5 leaves 25 and scrolls at once, while position 25 leaves 5 and
                // takes the delayed branch below.
                if ((phraseAdapter.getItemCount() - position) > 10) {
                    if (linearLayoutManager != null) {
                        smoothScroll.setTargetPosition(position);
                        linearLayoutManager.startSmoothScroll(smoothScroll);
                    }

                    // This is checked right after the scroll starts, so it holds when the target
                    // is already the first fully visible row, and then the rows are refreshed at
                    // once.
                    if (linearLayoutManager != null && linearLayoutManager.findFirstCompletelyVisibleItemPosition() == position) {
                        phraseAdapter.notifyDataSetChanged();
                    } else {
                        // Otherwise a one-shot listener waits for the idle state (0), then removes
                        // itself, refreshes all rows and reattaches the scroll-state listener.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                if (newState == 0) {
                                    recyclerView.removeOnScrollListener(this);
                                    phraseAdapter.notifyDataSetChanged();
                                    attachScrollListener();
                                }
                            }
                        });
                    }
                } else {
                    // Near the end of the list the rows are refreshed first, and the scroll waits
                    // 500 ms when the target item is expanded and 350 ms when it is not.
                    phraseAdapter.notifyDataSetChanged();

                    if (phraseAdapter.isItemExpanded(position)) {
                        prefHideTimeout = 500;
                    } else {
                        prefHideTimeout = 350;
                    }
                    new Handler().postDelayed(() -> {
                        if (linearLayoutManager != null) {
                            smoothScroll.setTargetPosition(position);
                            linearLayoutManager.startSmoothScroll(smoothScroll);
                        }
                    }, prefHideTimeout);
                }
            }
        }
    }

    @Override
    public void updateScrollState() {
        if (recyclerView != null) {
            boolean hideScroll, scrolledToEnd;

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (linearLayoutManager != null) {
                // hideScroll is true while the last row is not yet visible, and moreData is true
                // when the content is taller than the recycler view. Only moreData without
                // hideScroll counts as scrolled to the end.
                int posVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                int lastVisibleItem = phraseAdapter.getItemCount() - 1;

                hideScroll = posVisibleItem < lastVisibleItem;
                int verticalExtent = recyclerView.computeVerticalScrollRange();
                int recyclerContainerHeight = recyclerView.getHeight();
                boolean moreData = verticalExtent > recyclerContainerHeight;
                // With 20 rows and last visible position 19, hideScroll is false; a scroll range
                // of 3000 pixels in a 1500-pixel view makes moreData true, so CountHolder(8) is
                // posted. A short list that fits the view posts CountHolder(0).
                scrolledToEnd = moreData && !hideScroll;

                if (scrolledToEnd) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new CountHolder(8));
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new CountHolder(0));
                }
            }
        }
    }

    @Override
    public void onPhraseRequest(HistoryList selectedFilter) {
        // Requests for other modes are ignored. A new request cancels the previous
        // FilterPhrasesTask before another one starts.
        if (selectedFilter.getCount() == mode) {
            if (filterPhrasesTask != null) {
                filterPhrasesTask.cancel();
            }

            filterPhrasesTask = new FilterPhrasesTask(this);
            filterPhrasesTask.execute(selectedFilter);
        }
    }

    @Override
    public void reloadPhrases() {
        // The previous search task is cancelled before a new one reads the current query.
        if (loadPhrasesTask != null) {
            loadPhrasesTask.cancel();
        }

        loadPhrasesTask = new LoadPhrasesTask(this);
        loadPhrasesTask.execute();
    }

    @Override
    public void onSearchTextChanged(String searchText) {
        if (!searchText.isEmpty()) {
            // An empty text stays empty; any other text loses surrounding whitespace before it is
            // compared or stored.
            searchText = searchText.trim();
        }

        // When the visible page's previous text is longer than the new one, as in "cats" becoming
        // "cat", the previous text is passed to AppUtils.addItemIfAbsent with mode 3 before it is
        // replaced.
        if (isVisibleToUser && query != null && query.length() > searchText.length()) {
            AppUtils.addItemIfAbsent(activity, 3, query, false);
        }

        // True only when both the old and the new text are non-empty and the new one is longer and
        // starts with the old one, as in "ca" to "cat". filterPhrases then searches the previous
        // result list in phrases instead of allPhrases; a change such as "cat" to "ca" searches
        // all phrases again.
        isNarrowingSearch = query != null && query.length() > 0 && searchText.length() > 0 && query.length() < searchText.length() && searchText.startsWith(query);

        // query must be set before reloadPhrases, because LoadPhrasesTask reads the field when it
        // runs.
        query = searchText;
        reloadPhrases();
    }

    public void publishPendingResults() {
        if (phraseAdapter != null) {
            // The selected ids are copied and posted as a ScoreList for mode 3; nothing is posted
            // when no item is selected.
            ArrayList data = new ArrayList(phraseAdapter.getSelectedIds());
            if (data.size() > 0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ScoreList(3, data));
            }
        }
    }

    // Applies every active filter except the one of the given step.
    public final ArrayList filterByStep(int stepId) {

        // With 100 query hits and active level and topic filters, filterByStep(4) applies only the
        // topic filter. If 30 phrases remain, each level option is then counted among those 30, so
        // its count reflects the other active filters.
        ArrayList filtered = new ArrayList();
        // The starting pool is the query hits before any active filter; the steps below run on
        // that pool.
        ArrayList searchData = new ArrayList(filterPhrases(query, false));

        // With no active filter, the pool is returned unchanged.
        if (hasActiveFilters()) {
            ArrayList prepareData = new ArrayList();
            int option;
            int filterID;

            // Step 2 keeps phrases by membership in practicedIds: option 1 keeps listed ids,
            // option 0 keeps the others, and any other value keeps none. Only the first option is
            // read, so the list must not be empty. With practicedIds null, option 1 empties the
            // pool and other options leave it unchanged.
            if (isPracticeStatusFilterActive() && stepId != 2) {
                ArrayList opt = getFilterOptions(2);
                option = (int) (opt.get(0));

                if (practicedIds != null) {
                    for (Object entry : searchData) {
                        PhraseBase phrase = (PhraseBase) entry;
                        switch (option) {
                            case 1:
                                if (practicedIds.contains(phrase.getId())) {
                                    prepareData.add(phrase);
                                }
                                break;

                            case 0:
                                if (!practicedIds.contains(phrase.getId())) {
                                    prepareData.add(phrase);
                                }
                                break;
                        }
                    }

                    // The kept phrases become the pool for the next step, and every step below
                    // ends the same way.
                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                } else if (option == 1) {
                    searchData.clear();
                }
            }

            // Step 3 keeps phrases whose entry in practiceScores is one of the selected options.
            // Phrases without a score are dropped, and all phrases are dropped when practiceScores
            // is null.
            if (isFilterActive(3) && stepId != 3) {

                ArrayList opt = getFilterOptions(3);

                for (Object entry : searchData) {
                    PhraseBase phrase = (PhraseBase) entry;
                    if (practiceScores != null && practiceScores.containsKey(phrase.getId())) {
                        if (opt.contains(practiceScores.get(phrase.getId()))) {
                            prepareData.add(phrase);
                        }
                    }
                }

                searchData.clear();
                searchData = new ArrayList(prepareData);
                prepareData.clear();
            }

            // Steps 4, 5 and 6 keep phrases whose level, topic or subtopic id is among the
            // selected options, so an empty option list empties the pool.
            if (isFilterActive(4) && stepId != 4) {

                ArrayList opt = getFilterOptions(4);
                PhraseBase item;

                for (Object phrase : searchData) {
                    item = (PhraseBase) phrase;
                    filterID = item.getLevelId();
                    if (opt.contains(filterID)) {
                        prepareData.add(item);
                    }
                }

                searchData.clear();
                searchData = new ArrayList(prepareData);
                prepareData.clear();
            }

            if (isFilterActive(5) && stepId != 5) {

                ArrayList opt = getFilterOptions(5);
                PhraseBase item;

                for (Object phrase : searchData) {
                    item = (PhraseBase) phrase;
                    filterID = item.getTopicId();
                    if (opt.contains(filterID)) {
                        prepareData.add(item);
                    }
                }

                searchData.clear();
                searchData = new ArrayList(prepareData);
                prepareData.clear();
            }

            if (isFilterActive(6) && stepId != 6) {

                ArrayList opt = getFilterOptions(6);
                PhraseBase item;

                for (Object phrase : searchData) {
                    item = (PhraseBase) phrase;
                    filterID = item.getSubtopicId();
                    if (opt.contains(filterID)) {
                        prepareData.add(item);
                    }
                }

                searchData.clear();
                searchData = new ArrayList(prepareData);
                prepareData.clear();
            }

            // Step 8 reads only the first option. An empty list or -1 leaves the pool unchanged;
            // otherwise only phrases with that audio type stay. The elements must be Phrase, not
            // only PhraseBase.
            if (isFilterActive(8) && stepId != 8) {
                ArrayList opt = getFilterOptions(8);
                Phrase item;
                int optIndex = -1;

                if (opt != null && opt.size() > 0) {
                    optIndex = (int) opt.get(0);
                }

                if (optIndex != -1) {
                    for (Object phrase : searchData) {
                        item = (Phrase) phrase;
                        if (item.getAudioType() == optIndex) {
                            prepareData.add(item);
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                }

            }

            if (isFilterActive(9) && stepId != 9) {

                // Copying lets opt be cleared and refilled below without changing the list that
                // getFilterOptions returned.
                ArrayList opt = new ArrayList(getFilterOptions(9));

                // The first option picks a set of variation types: 1 keeps types 3, 4, 5 and 7,
                // and 2 keeps types 1, 2, 6 and 8. A missing option, -1 or any other value leaves
                // the pool unchanged.
                if (opt.size() > 0 && (int) opt.get(0) != -1) {
                    int optIndex = (int) opt.get(0);
                    opt.clear();

                    if (optIndex == 1) {
                        opt.add(3);
                        opt.add(4);
                        opt.add(5);
                        opt.add(7);
                    } else if (optIndex == 2) {
                        opt.add(1);
                        opt.add(2);
                        opt.add(6);
                        opt.add(8);
                    }

                    if (!opt.isEmpty()) {
                        Phrase item;
                        for (Object phrase : searchData) {
                            item = (Phrase) phrase;
                            if (opt.contains(item.getVariationType())) {
                                prepareData.add(item);
                            }
                        }

                        searchData.clear();
                        searchData = new ArrayList(prepareData);
                        prepareData.clear();
                    }
                }
            }
        }

        // An empty pool returns a new empty list and leaves phrases untouched.
        if (searchData.size() > 0) {
            filtered.addAll(searchData);
            phrases = null;
        }

        return filtered;
    }

    // Same as filterByStep, but ignores the filters of steps 5 and 6.
    public final ArrayList filterAll() {
        // The pool is built as in filterByStep, from the query hits without any filter.
        ArrayList filtered = new ArrayList();
        ArrayList searchData = new ArrayList(filterPhrases(query, false));

        if (hasActiveFilters()) {
            ArrayList prepareData = new ArrayList();
            int option;
            int filterID;

            // Steps 2, 3, 4, 8 and 9 follow below with the same rules and order as in
            // filterByStep, but no step is skipped.
            if (isPracticeStatusFilterActive()) {
                ArrayList opt = getFilterOptions(2);
                option = (int) (opt.get(0));

                if (practicedIds != null) {
                    for (Object entry : searchData) {
                        PhraseBase phrase = (PhraseBase) entry;
                        switch (option) {
                            case 1:
                                if (practicedIds.contains(phrase.getId())) {
                                    prepareData.add(phrase);
                                }
                                break;

                            case 0:
                                if (!practicedIds.contains(phrase.getId())) {
                                    prepareData.add(phrase);
                                }
                                break;
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                } else if (option == 1) {
                    searchData.clear();
                }
            }

            if (isFilterActive(3)) {

                ArrayList opt = getFilterOptions(3);

                for (Object entry : searchData) {
                    PhraseBase phrase = (PhraseBase) entry;
                    if (practiceScores != null && practiceScores.containsKey(phrase.getId())) {
                        if (opt.contains(practiceScores.get(phrase.getId()))) {
                            prepareData.add(phrase);
                        }
                    }
                }

                searchData.clear();
                searchData = new ArrayList(prepareData);
                prepareData.clear();
            }

            if (isFilterActive(4)) {

                ArrayList opt = getFilterOptions(4);
                PhraseBase item;

                for (Object phrase : searchData) {
                    item = (PhraseBase) phrase;
                    filterID = item.getLevelId();
                    if (opt.contains(filterID)) {
                        prepareData.add(item);
                    }
                }

                searchData.clear();
                searchData = new ArrayList(prepareData);
                prepareData.clear();
            }

            if (isFilterActive(8)) {
                ArrayList opt = getFilterOptions(8);
                Phrase item;
                int optIndex = -1;

                if (opt != null && opt.size() > 0) {
                    optIndex = (int) opt.get(0);
                }

                if (optIndex != -1) {
                    for (Object phrase : searchData) {
                        item = (Phrase) phrase;
                        if (item.getAudioType() == optIndex) {
                            prepareData.add(item);
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                }

            }

            if (isFilterActive(9)) {

                ArrayList opt = new ArrayList(getFilterOptions(9));

                if (opt.size() > 0 && (int) opt.get(0) != -1) {
                    int optIndex = (int) opt.get(0);
                    opt.clear();

                    if (optIndex == 1) {
                        opt.add(3);
                        opt.add(4);
                        opt.add(5);
                        opt.add(7);
                    } else if (optIndex == 2) {
                        opt.add(1);
                        opt.add(2);
                        opt.add(6);
                        opt.add(8);
                    }

                    if (!opt.isEmpty()) {
                        Phrase item;
                        for (Object phrase : searchData) {
                            item = (Phrase) phrase;
                            if (opt.contains(item.getVariationType())) {
                                prepareData.add(item);
                            }
                        }

                        searchData.clear();
                        searchData = new ArrayList(prepareData);
                        prepareData.clear();
                    }
                }
            }
        }

        if (searchData.size() > 0) {
            filtered.addAll(searchData);
            phrases = null;
        }

        return filtered;
    }

    public final ResultList buildResultSet(HistoryList selectedFilter) {
        // aggregate gets one labelled FilterItem per entry, in entry order.
        ArrayList aggregate = new ArrayList();
        ArrayList currentData = new ArrayList();
        // currentId starts at -1, so the first entry computes a pool.
        int currentId = -1;

        ArrayList step5Options = null;

        // The active topic options are read once; null means step 5 has no active filter.
        if (isFilterActive(5)) {
            step5Options = getFilterOptions(5);
        }

        for (int i = 0; i < selectedFilter.getEntries().size(); i++) {
            // A pool is computed only when the step id differs from the previous entry's, so
            // adjacent entries of one step share one filterByStep call. Steps 4, 4, 5, 5 build two
            // pools, while 4, 5, 4 build three.
            if (currentId != ((FilterItem) selectedFilter.getEntries().get(i)).getStepId()) {
                currentId = ((FilterItem) selectedFilter.getEntries().get(i)).getStepId();
                currentData = filterByStep(currentId);
            }

            // A topic option that is not among the active topic options is counted against
            // filterAll, which leaves out both topic and subtopic filters. The step-5 pool would
            // still apply the subtopic filter. filterAll runs again for each such entry.
            if ((((FilterItem) selectedFilter.getEntries().get(i)).getStepId() == 5) && step5Options != null && !step5Options.contains(((FilterItem) selectedFilter.getEntries().get(i)).getOptionId())) {
                ArrayList altData = filterAll();
                aggregate.add(countPhrasesForOption((FilterItem) selectedFilter.getEntries().get(i), altData));
            } else {
                aggregate.add(countPhrasesForOption((FilterItem) selectedFilter.getEntries().get(i), currentData));
            }
        }

        // The result carries mode 3, and FilterPhrasesTask posts it.
        return new ResultList(3, aggregate);
    }

    public final FilterItem countPhrasesForOption(FilterItem filter, ArrayList pool) {

        // The pool is copied, so the caller's list is not changed and can be shared by several
        // options.
        ArrayList filtered = new ArrayList(pool);
        ArrayList prepareData = new ArrayList();
        int option;
        String optionText;
        int filterID;

        switch (filter.getStepId()) {

            // Step 2 counts as in filterByStep: option 1 counts practiced ids, 0 counts the
            // others, and any other option counts none. With practicedIds null, option 1 counts 0
            // and other options count the whole pool.
            case 2:
                option = filter.getOptionId();

                if (practicedIds != null) {
                    for (Object entry : filtered) {
                        PhraseBase phrase = (PhraseBase) entry;
                        switch (option) {
                            case 1:
                                if (practicedIds.contains(phrase.getId())) {
                                    prepareData.add(phrase);
                                }
                                break;

                            case 0:
                                if (!practicedIds.contains(phrase.getId())) {
                                    prepareData.add(phrase);
                                }
                                break;
                        }
                    }

                    filtered.clear();
                    filtered = new ArrayList(prepareData);
                    prepareData.clear();
                } else if (option == 1) {
                    filtered.clear();
                }

                break;

            case 3:
                option = filter.getOptionId();

                for (Object entry : filtered) {
                    PhraseBase phrase = (PhraseBase) entry;
                    if (practiceScores != null && practiceScores.containsKey(phrase.getId())) {
                        // practiceScores values must be Integer or this line throws. A phrase
                        // without a score is never counted.
                        if (option == practiceScores.get(phrase.getId()).intValue()) {
                            prepareData.add(phrase);
                        }
                    }
                }

                filtered.clear();
                filtered = new ArrayList(prepareData);
                prepareData.clear();
                break;

            // Steps 4, 5 and 6 count phrases whose level, topic or subtopic id equals the option.
            case 4:
                option = filter.getOptionId();

                for (Object phrase : filtered) {
                    filterID = ((PhraseBase) phrase).getLevelId();
                    if (option == filterID) {
                        prepareData.add(phrase);
                    }
                }

                filtered.clear();
                filtered = new ArrayList(prepareData);
                prepareData.clear();
                break;

            case 5:
                option = filter.getOptionId();

                for (Object phrase : filtered) {
                    filterID = ((PhraseBase) phrase).getTopicId();
                    if (option == filterID) {
                        prepareData.add(phrase);
                    }
                }

                filtered.clear();
                filtered = new ArrayList(prepareData);
                prepareData.clear();
                break;

            case 6:
                option = filter.getOptionId();

                PhraseBase item;

                for (Object phrase : filtered) {
                    item = (PhraseBase) phrase;
                    filterID = item.getSubtopicId();
                    if (option == filterID) {
                        prepareData.add(item);
                    }
                }

                filtered.clear();
                filtered = new ArrayList(prepareData);
                prepareData.clear();
                break;

            // An audio option of -1 counts the whole pool; any other option counts phrases with
            // that audio type.
            case 8:
                option = filter.getOptionId();
                Phrase phraseAudioItem;

                if (option != -1) {
                    for (Object phrase : filtered) {
                        phraseAudioItem = (Phrase) phrase;
                        if (phraseAudioItem.getAudioType() == option) {
                            prepareData.add(phraseAudioItem);
                        }
                    }

                    filtered.clear();
                    filtered = new ArrayList(prepareData);
                    prepareData.clear();

                }

                break;

            // Option 1 counts variation types 3, 4, 5 and 7, and option 2 counts 1, 2, 6 and 8;
            // any other option leaves the pool whole.
            case 9:
                ArrayList opt = new ArrayList();
                option = filter.getOptionId();

                switch (option) {
                    case 1:
                        opt.add(3);
                        opt.add(4);
                        opt.add(5);
                        opt.add(7);
                        break;

                    case 2:
                        opt.add(1);
                        opt.add(2);
                        opt.add(6);
                        opt.add(8);
                        break;
                }

                if (!opt.isEmpty()) {

                    Phrase subItem;

                    for (Object phrase : filtered) {
                        subItem = (Phrase) phrase;
                        if (opt.contains(subItem.getVariationType())) {
                            prepareData.add(subItem);
                        }
                    }

                    filtered.clear();
                    filtered = new ArrayList(prepareData);
                    prepareData.clear();
                }

                break;

            // Other step ids count the whole pool.
            default:
                break;

        }

        // The count is appended to the title, so a title "X" with 12 matches becomes "X (12)". The
        // returned item keeps the step and option ids of the input.
        optionText = filter.getTitle() + " (" + filtered.size() + ")";

        return new FilterItem(filter.getStepId(), filter.getOptionId(), optionText);
    }

    public final ArrayList filterPhrases(String searchText) {
        // Runs the search with all active filters, as LoadPhrasesTask needs.
        return filterPhrases(searchText, true);
    }

    private ArrayList filterPhrases(String searchText, boolean applyFilters) {

        // Stays empty when there is no source data, so a search before loading finishes returns an
        // empty list without sorting.
        ArrayList filtered = new ArrayList();
        ArrayList searchData = null;
        int option;

        // The narrowed source is used only while phrases holds a non-empty list and the filters
        // are applied, since phrases already passed them. The filter methods set phrases to null
        // whenever they return results, so a search that follows them starts again from
        // allPhrases.
        if (applyFilters && isNarrowingSearch && phrases != null && !phrases.isEmpty()) {
            searchData = new ArrayList(phrases);
        } else if (allPhrases != null && !allPhrases.isEmpty()) {
            searchData = new ArrayList(allPhrases);
        }

        if (searchData != null && !searchData.isEmpty()) {
            int filterID;

            // The filters run before the text match, so the text is matched only against phrases
            // that passed them. Steps 2, 3 and 4 below use the same rules as in filterByStep.
            if (applyFilters && hasActiveFilters()) {
                ArrayList prepareData = new ArrayList();
                ArrayList opt;

                if (isPracticeStatusFilterActive()) {
                    opt = getFilterOptions(2);
                    option = (int) (opt.get(0));

                    if (practicedIds != null) {
                        for (Object entry : searchData) {
                            PhraseBase phrase = (PhraseBase) entry;
                            switch (option) {
                                case 1:
                                    if (practicedIds.contains(phrase.getId())) {
                                        prepareData.add(phrase);
                                    }
                                    break;

                                case 0:
                                    if (!practicedIds.contains(phrase.getId())) {
                                        prepareData.add(phrase);
                                    }
                                    break;
                            }
                        }

                        searchData.clear();
                        searchData = new ArrayList(prepareData);
                        prepareData.clear();
                    } else if (option == 1) {
                        searchData.clear();
                    }
                }

                if (isFilterActive(3)) {

                    opt = getFilterOptions(3);

                    for (Object entry : searchData) {
                        PhraseBase phrase = (PhraseBase) entry;
                        if (practiceScores != null && practiceScores.containsKey(phrase.getId())) {

                            if (opt.contains(practiceScores.get(phrase.getId()))) {
                                prepareData.add(phrase);
                            }
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                }

                if (isFilterActive(4)) {

                    opt = getFilterOptions(4);
                    PhraseBase item;

                    for (Object phrase : searchData) {
                        item = (PhraseBase) phrase;
                        filterID = item.getLevelId();
                        if (opt.contains(filterID)) {
                            prepareData.add(item);
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                }

                // Topic and subtopic are filtered here and in filterByStep, which skips only the
                // step given to it; filterAll skips both.
                if (isFilterActive(5)) {

                    opt = getFilterOptions(5);
                    PhraseBase item;

                    for (Object phrase : searchData) {
                        item = (PhraseBase) phrase;
                        filterID = item.getTopicId();
                        if (opt.contains(filterID)) {
                            prepareData.add(item);
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                }

                if (isFilterActive(6)) {

                    opt = getFilterOptions(6);
                    PhraseBase item;

                    for (Object phrase : searchData) {
                        item = (PhraseBase) phrase;
                        filterID = item.getSubtopicId();
                        if (opt.contains(filterID)) {
                            prepareData.add(item);
                        }
                    }

                    searchData.clear();
                    searchData = new ArrayList(prepareData);
                    prepareData.clear();
                }

                // Steps 8 and 9 follow the filterByStep rules: a missing or -1 option, or an
                // unknown variation choice, leaves the pool unchanged.
                if (isFilterActive(8)) {
                    opt = getFilterOptions(8);
                    Phrase item;
                    int optIndex = -1;

                    if (opt != null && opt.size() > 0) {
                        optIndex = (int) opt.get(0);
                    }

                    if (optIndex != -1) {
                        for (Object phrase : searchData) {
                            item = (Phrase) phrase;
                            if (item.getAudioType() == optIndex) {
                                prepareData.add(item);
                            }
                        }

                        searchData.clear();
                        searchData = new ArrayList(prepareData);
                        prepareData.clear();
                    }

                }

                if (isFilterActive(9)) {

                    opt = new ArrayList(getFilterOptions(9));

                    if (opt.size() > 0 && (int) opt.get(0) != -1) {

                        int optIndex = (int) opt.get(0);
                        opt.clear();

                        if (optIndex == 1) {
                            opt.add(3);
                            opt.add(4);
                            opt.add(5);
                            opt.add(7);
                        } else if (optIndex == 2) {
                            opt.add(1);
                            opt.add(2);
                            opt.add(6);
                            opt.add(8);
                        }

                        if (!opt.isEmpty()) {
                            Phrase item;
                            for (Object phrase : searchData) {
                                item = (Phrase) phrase;
                                if (opt.contains(item.getVariationType())) {
                                    prepareData.add(item);
                                }
                            }

                            searchData.clear();
                            searchData = new ArrayList(prepareData);
                            prepareData.clear();
                        }
                    }
                }
            }

            // With no search text, the filtered pool is sorted by sortType: 0 by phoneme, 1 by
            // translation, both ignoring case. Any other sortType keeps the source order, which
            // for allPhrases is the database order by translation.
            if (searchText == null || searchText.isEmpty()) {
                if (searchData.size() > 0) {
                    filtered.addAll(searchData);
                    phrases = null;
                }

                option = sortType;

                switch (option) {
                    case 0:
                        Collections.sort(filtered, byPhonemeComparator);
                        break;

                    case 1:
                        Collections.sort(filtered, byTranslationComparator);
                        break;

                }

                return filtered;
            }

            // Accent handling is passed to Phrase.matches as true only when the language settings'
            // accent marks mode is 1.
            boolean shouldCheckAccentMarks = AppPreferences.getLanguageSettings(activity).getAccentMarksMode() == 1;

            if (searchData.size() > 0) {
                // Each stop sign is applied as a regular expression. If a list held ",", the text
                // "hi, you" would become "hi  you" and then "hi you" after the collapse below. A
                // sign at either end leaves one space there, as no trim follows.
                for (Object sign : leadingStopWords) {
                    searchText = searchText.replaceAll((String) sign, " ");
                }

                for (Object sign : trailingStopWords) {
                    searchText = searchText.replaceAll((String) sign, " ");
                }

                searchText = searchText.replaceAll(" +", " ");

                for (Object phrase : searchData) {
                    // Elements must be Phrase for this cast; the match rules are inside
                    // Phrase.matches.
                    if (((Phrase) phrase).matches(searchText, shouldCheckAccentMarks, useSynonyms, leadingStopWords, trailingStopWords)) {
                        filtered.add(phrase);
                    }
                }

            }

            // Hits are ordered by compareByLength, so shorter texts come first.
            Collections.sort(filtered, defaultComparator);
        }

        return filtered;
    }

    public final int compareByLength(Phrase first, Phrase second) {
        // Shorter searchable text sorts first: for query "ca", "cat" with 3 characters comes
        // before "scar" with 4.
        int firstSize = first.getSearchableText().length();
        int secondSize = second.getSearchableText().length();

        if (firstSize < secondSize) {
            return -1;
        } else if (firstSize > secondSize) {
            return 1;
        }

        // For equal lengths, the earlier position of the query decides: "cab" (index 0) comes
        // before "oca" (index 1). indexOf is case-sensitive and returns -1 when the query does not
        // occur as typed, which sorts that phrase before any with a match.
        int firstIndex = first.getSearchableText().indexOf(query);
        int secondIndex = second.getSearchableText().indexOf(query);

        int indexCompare = Integer.compare(firstIndex, secondIndex);
        if (indexCompare == 0) {
            // Equal length and position fall back to case-insensitive alphabetical order.
            return first.getSearchableText().compareToIgnoreCase(second.getSearchableText());
        }
        return indexCompare;
    }

    public ArrayList loadPhrases(Context context) {
        ArrayList tempArray = new ArrayList();

        // languageIn comes from the stored value and languageOut from the language id. Equal ids
        // use a single-language query; otherwise the query joins both translation databases.
        int languageIn = AppUtils.getOrCreateStoredValue(context);
        int languageOut = AppUtils.getLanguageId(context);
        boolean intraLanguage = languageIn == languageOut;
        // These patterns are applied to the stored texts of each row, the first to the translation
        // and the second to the native translation.
        String leadingStopWordsRegex = AppUtils.getMiddleSignsPattern(context, languageIn);
        String trailingStopWordsRegex = AppUtils.getMiddleSignsPattern(context, languageOut);

        Cursor cursorPhrases;
        String query;
        int indexOfPresentationID;
        int indexOfPhraseID;
        int indexOfTranslationPhraseID;
        int indexOfAudioID;
        int indexOfImageID;
        int indexOfPhrases_phonId;
        String phrase;
        String phrasePhonetic;

        int indexOfLangTranslation1;
        int indexOfLangTranslation2;

        int indexOfManWoman;
        int indexOfInformal;
        int indexOfTransliteration;

        int indexOfLevel;
        int indexOfTopic;
        int indexOfSubtopic;

        PhrasesDatabase db = PhrasesDatabase.getInstance(context);
        Phrase item;
        String value;

        if (intraLanguage) {
            String tableName = "Phrases_" + languageIn;
            // The "Phrases_<id>" database is attached before the query, so its PhraseTranslations
            // table can be named with that prefix.
            db.attachDatabase(context, tableName);

            // Rows are limited to groups whose LevelID is at most the lower of the audio level and
            // the translation level. Phrases listed in ExcludeID for the language are left out,
            // and only SearchVisible = 1 rows remain. Through the joins with GroupRelations and
            // Groups, a presentation in several groups yields one row per group, each with that
            // group's level, topic and subtopic.
            query = "Select q.PresentationID, q.PhraseID, q.TranslationPhraseID, q.AudioID, q.ImageID, " +
                    " x.LanguageTranslation, x.Phoneme , z.ManWoman, z.Informal, x.Transliteration, t.LevelID, t.TopicID, t.SubtopicID" +
                    " from " + tableName + ".PhraseTranslations x" +
                    " inner Join Phrases z on (z.PhraseID = q.TranslationPhraseID)" +
                    " inner join Presentations q on (x.PhraseID = q.TranslationPhraseID)" +
                    " inner join GroupRelations w on (w.PresentationID = q.PresentationID )" +
                    " inner join Groups t on (t.GroupID = w.GroupID)" +
                    " and x.PhraseID in (Select TranslationPhraseID from Presentations where PresentationID in ( Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID <= " + Math.min(AppUtils.getAudioLevelAvailableForApplication(context, 3, languageIn), AppUtils.getTranslationLevel(context, 3, languageIn)) + ")) and PhraseID not in (Select ItemID from ExcludeID where LanguageID = " + languageIn + ") and SearchVisible = 1)" +
                    " order by x.LanguageTranslation COLLATE NOCASE asc";

            cursorPhrases = db.rawQuery(query);
            if (cursorPhrases != null) {

                // An empty result closes the cursor and returns an empty list.
                if (cursorPhrases.getCount() > 0) {
                    indexOfPresentationID = cursorPhrases.getColumnIndex("PresentationID");
                    indexOfPhraseID = cursorPhrases.getColumnIndex("PhraseID");
                    indexOfTranslationPhraseID = cursorPhrases.getColumnIndex("TranslationPhraseID");
                    indexOfAudioID = cursorPhrases.getColumnIndex("AudioID");
                    indexOfImageID = cursorPhrases.getColumnIndex("ImageID");

                    indexOfLangTranslation1 = cursorPhrases.getColumnIndex("LanguageTranslation");
                    indexOfPhrases_phonId = cursorPhrases.getColumnIndex("Phoneme");

                    indexOfManWoman = cursorPhrases.getColumnIndex("ManWoman");
                    indexOfInformal = cursorPhrases.getColumnIndex("Informal");
                    indexOfTransliteration = cursorPhrases.getColumnIndex("Transliteration");

                    indexOfLevel = cursorPhrases.getColumnIndex("LevelID");
                    indexOfTopic = cursorPhrases.getColumnIndex("TopicID");
                    indexOfSubtopic = cursorPhrases.getColumnIndex("SubtopicID");

                    // The cursor is walked from the first row until past the last, adding one
                    // Phrase per row in the query's order.
                    cursorPhrases.moveToFirst();
                    while (!cursorPhrases.isAfterLast()) {
                        item = new Phrase();
                        item.setPresentationId(cursorPhrases.getInt(indexOfPresentationID));
                        item.setPhraseId(cursorPhrases.getInt(indexOfPhraseID));
                        item.setTranslationPhraseId(cursorPhrases.getInt(indexOfTranslationPhraseID));

                        item.setAudioId(cursorPhrases.getInt(indexOfAudioID));
                        item.setImageId(cursorPhrases.getInt(indexOfImageID));

                        value = cursorPhrases.getString(indexOfLangTranslation1);

                        item.setTranslation(value);
                        // NFD splits accented letters into a base letter and a combining mark, and
                        // dropping non-ASCII characters then keeps the base letter, so "café"
                        // becomes "cafe". Letters with no ASCII base are removed entirely. The
                        // translation must not be null, as Normalizer.normalize rejects null.
                        item.setTranslationNormalized(Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        item.setLevelId(cursorPhrases.getInt(indexOfLevel));
                        item.setTopicId(cursorPhrases.getInt(indexOfTopic));
                        item.setSubtopicId(cursorPhrases.getInt(indexOfSubtopic));

                        // The searchable text has pattern matches replaced by spaces and runs of
                        // spaces collapsed, while the displayed translation keeps the original
                        // value.
                        if (leadingStopWordsRegex != null) {
                            value = value.replaceAll(leadingStopWordsRegex, " ").replaceAll(" +", " ");
                        }
                        item.setTranslationSearchable(value);

                        phrasePhonetic = cursorPhrases.getString(indexOfPhrases_phonId);
                        item.setPhoneme(phrasePhonetic);
                        item.setManWoman(cursorPhrases.getInt(indexOfManWoman));
                        item.setInformal(cursorPhrases.getInt(indexOfInformal));

                        // Transliteration fields are set only for a non-empty value, so phrases
                        // without one keep the Phrase defaults.
                        value = cursorPhrases.getString(indexOfTransliteration);
                        if (value != null && !value.isEmpty()) {
                            item.setTransliteration(value);
                            item.setTransliterationNormalized(Normalizer.normalize(value, Normalizer.Form.NFD)
                                    .replaceAll("[^\\p{ASCII}]", ""));
                        }

                        tempArray.add(item);
                        cursorPhrases.moveToNext();
                    }
                }
                // The cursor is closed whether or not it had rows.
                cursorPhrases.close();
            }
        } else {
            // The join on PhraseID pairs each phrase's languageIn text with its languageOut text,
            // and the inner join leaves out phrases missing in either database.
            String tableName_in = "Phrases_" + languageIn;
            String tableName_out = "Phrases_" + languageOut;
            String columnName_in = "Translation_" + languageIn;
            String columnName_out = "Translation_" + languageOut;
            String columnName_phoin = "Phoneme_" + languageIn;

            String phrasePhonetic_noun;

            // Both language databases are attached, as the query below reads a PhraseTranslations
            // table from each.
            db.attachDatabase(context, tableName_in);
            db.attachDatabase(context, tableName_out);

            // The Translation_<id> and Phoneme_<id> aliases give the two LanguageTranslation
            // columns distinct names, which the cursor reads back below. Exclusions here cover
            // both languages.
            query = "Select q.PresentationID, q.PhraseID, q.TranslationPhraseID, q.AudioID, q.ImageID, " +
                    " x.LanguageTranslation as " + columnName_in + ", y.LanguageTranslation as " + columnName_out + ", x.Phoneme as " + columnName_phoin + " " +
                    ", z.ManWoman, z.Informal, x.Transliteration, t.LevelID, t.TopicID, t.SubtopicID" +
                    " from " + tableName_in + ".PhraseTranslations x" +
                    " inner Join " + tableName_out + ".PhraseTranslations y on (x.PhraseID = y.PhraseID)" +
                    " inner Join Phrases z on (z.PhraseID = q.TranslationPhraseID)" +
                    " inner join Presentations q on (x.PhraseID = q.TranslationPhraseID)" +
                    " inner join GroupRelations w on (w.PresentationID = q.PresentationID )" +
                    " inner join Groups t on (t.GroupID = w.GroupID)" +
                    " and x.PhraseID in (Select TranslationPhraseID from Presentations where PresentationID in ( Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID <= " + Math.min(AppUtils.getAudioLevelAvailableForApplication(context, 3, languageIn), AppUtils.getTranslationLevel(context, 3, languageOut)) + ")) and PhraseID not in (Select ItemID from ExcludeID where LanguageID = " + languageIn + " or LanguageID = " + languageOut + ") and SearchVisible = 1)" +
                    " order by " + columnName_in + " COLLATE NOCASE asc";

            cursorPhrases = db.rawQuery(query);
            if (cursorPhrases != null) {

                if (cursorPhrases.getCount() > 0) {
                    indexOfPresentationID = cursorPhrases.getColumnIndex("PresentationID");
                    indexOfPhraseID = cursorPhrases.getColumnIndex("PhraseID");
                    indexOfTranslationPhraseID = cursorPhrases.getColumnIndex("TranslationPhraseID");
                    indexOfAudioID = cursorPhrases.getColumnIndex("AudioID");
                    indexOfImageID = cursorPhrases.getColumnIndex("ImageID");

                    indexOfLangTranslation1 = cursorPhrases.getColumnIndex(columnName_in);
                    indexOfLangTranslation2 = cursorPhrases.getColumnIndex(columnName_out);
                    // The phoneme comes from the languageIn database only.
                    indexOfPhrases_phonId = cursorPhrases.getColumnIndex(columnName_phoin);

                    indexOfManWoman = cursorPhrases.getColumnIndex("ManWoman");
                    indexOfInformal = cursorPhrases.getColumnIndex("Informal");
                    indexOfTransliteration = cursorPhrases.getColumnIndex("Transliteration");

                    indexOfLevel = cursorPhrases.getColumnIndex("LevelID");
                    indexOfTopic = cursorPhrases.getColumnIndex("TopicID");
                    indexOfSubtopic = cursorPhrases.getColumnIndex("SubtopicID");

                    cursorPhrases.moveToFirst();
                    while (!cursorPhrases.isAfterLast()) {
                        item = new Phrase();
                        item.setPresentationId(cursorPhrases.getInt(indexOfPresentationID));
                        item.setPhraseId(cursorPhrases.getInt(indexOfPhraseID));
                        item.setTranslationPhraseId(cursorPhrases.getInt(indexOfTranslationPhraseID));

                        item.setAudioId(cursorPhrases.getInt(indexOfAudioID));
                        item.setImageId(cursorPhrases.getInt(indexOfImageID));

                        phrase = cursorPhrases.getString(indexOfLangTranslation1);
                        item.setTranslation(phrase);
                        item.setTranslationNormalized(Normalizer.normalize(phrase, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                        item.setLevelId(cursorPhrases.getInt(indexOfLevel));
                        item.setTopicId(cursorPhrases.getInt(indexOfTopic));
                        item.setSubtopicId(cursorPhrases.getInt(indexOfSubtopic));

                        if (leadingStopWordsRegex != null) {
                            phrase = phrase.replaceAll(leadingStopWordsRegex, " ").replaceAll(" +", " ");
                        }
                        item.setTranslationSearchable(phrase);

                        // The languageOut text becomes the native translation, with its own
                        // normalized form and a searchable form built from trailingStopWordsRegex.
                        // It must also not be null.
                        phrasePhonetic_noun = cursorPhrases.getString(indexOfLangTranslation2);
                        item.setNativeTranslation(phrasePhonetic_noun);

                        item.setNativeTranslationNormalized(Normalizer.normalize(phrasePhonetic_noun, Normalizer.Form.NFD)
                                .replaceAll("[^\\p{ASCII}]", ""));

                        if (trailingStopWordsRegex != null) {
                            phrasePhonetic_noun = phrasePhonetic_noun.replaceAll(trailingStopWordsRegex, " ").replaceAll(" +", " ");
                        }
                        item.setNativeTranslationSearchable(phrasePhonetic_noun);

                        phrasePhonetic = cursorPhrases.getString(indexOfPhrases_phonId);
                        item.setPhoneme(phrasePhonetic);

                        item.setManWoman(cursorPhrases.getInt(indexOfManWoman));
                        item.setInformal(cursorPhrases.getInt(indexOfInformal));

                        value = cursorPhrases.getString(indexOfTransliteration);
                        if (value != null && !value.isEmpty()) {
                            item.setTransliteration(value);
                            item.setTransliterationNormalized(Normalizer.normalize(value, Normalizer.Form.NFD)
                                    .replaceAll("[^\\p{ASCII}]", ""));
                        }

                        tempArray.add(item);
                        cursorPhrases.moveToNext();
                    }
                }
                cursorPhrases.close();
            }

        }

        return tempArray;
    }

    /**
     * Holds the fragment only through a weak reference, so a pending task does not keep it
     * reachable. Both the background step and the delivery check that the fragment still exists
     * and is not being removed.
     */
    public static class FilterPhrasesTask extends BackgroundTask<HistoryList, Void, ResultList> {

        public final WeakReference<SearchResultsFragment> methodRef;

        public FilterPhrasesTask(SearchResultsFragment fragment) {
            methodRef = new WeakReference<>(fragment);
        }

        @Override
        public ResultList doInBackground(HistoryList[] params) {
            // Runs on the task's background thread and builds the counts for the first HistoryList
            // only.
            return loadInBackground(params);
        }

        @Override
        public void onPostExecute(ResultList object) {
            deliverResult(object);
        }

        public ResultList loadInBackground(final HistoryList... entries) {
            // Returns null, skipping the work, when the fragment is gone or being removed.
            if (methodRef.get() != null && !methodRef.get().isRemoving()) {
                return methodRef.get().buildResultSet(entries[0]);
            }

            return null;
        }

        public void deliverResult(ResultList data) {
            super.onPostExecute(data);

            // The ResultList is posted only while the fragment still exists and is not being
            // removed.
            if (methodRef.get() != null && !methodRef.get().isRemoving()) {
                org.greenrobot.eventbus.EventBus.getDefault().post(data);
            }
        }
    }

    /**
     * Runs the filtered search for the current query in the background, then hands the hits to the
     * adapter when it completes.
     */
    public static class LoadPhrasesTask extends BackgroundTask<Void, Void, ArrayList> {

        public final WeakReference<SearchResultsFragment> methodRef;

        public LoadPhrasesTask(SearchResultsFragment fragment) {
            methodRef = new WeakReference<>(fragment);
        }

        @Override
        public ArrayList doInBackground(Void[] params) {
            return loadInBackground(params);
        }


        @Override
        public void onPostExecute(ArrayList object) {
            deliverPhrases(object);
        }

        public ArrayList loadInBackground(final Void... params) {
            if (methodRef.get() != null && !methodRef.get().isRemoving()) {
                // The query field is read when the task runs, so a newer query set before then is
                // the one searched.
                return methodRef.get().filterPhrases(methodRef.get().query);
            }

            return null;
        }

        public void deliverPhrases(ArrayList data) {
            super.onPostExecute(data);

            // A failure in any step below, such as a missing adapter or recycler view, is caught
            // and ends delivery, leaving the remaining steps undone.
            try {
                if (methodRef.get() != null && !methodRef.get().isRemoving()) {
                    // A null result, from a task that found the fragment gone, changes nothing.
                    if (data != null) {
                        // The hit count for this fragment's mode is posted before the list is
                        // shown.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ModeCountEvent(methodRef.get().mode, data.size()));
                        // Storing the hits in phrases lets the next lengthened query search only
                        // them.
                        methodRef.get().phrases = data;
                        methodRef.get().phraseAdapter.updateData(data, methodRef.get().query, methodRef.get().isVisibleToUser);
                        methodRef.get().recyclerView.setAdapter(methodRef.get().phraseAdapter);
                        methodRef.get().updateScrollButton();
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    public final void updateScrollButton() {
        // Only selection mode has a select-all control.
        if (isSelectionMode) {
            if (pagingInfo == null) {
                pagingInfo = new RemoteConfigReader().getFavoriteLimits(activity);
            }

            // Select-all is enabled only for a non-empty list that fits within maxItems minus the
            // reserved count. With maxItems 50 and 10 reserved, 40 rows enable it and 41 disable
            // it.
            if (phraseAdapter != null && phraseAdapter.getItemCount() > 0 && phraseAdapter.getItemCount() <= pagingInfo.maxItems - getReservedItemCount()) {
                enableSelectAll();
            } else {
                disableSelectAll();
            }
        }
    }

}
