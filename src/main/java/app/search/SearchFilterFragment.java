/*
 * Builds and runs a search filter screen for words (mode 2) or phrases (any other mode): a stack
 * of chip sections loaded from resources and the content databases, plus a result count and apply,
 * clear, back and language controls. Chip taps update the selection fields and are published on
 * the EventBus as FilterChangeEvents, each followed by a HistoryList of all chip labels. Incoming
 * ModeCountEvent and ResultList events update the count text and chip labels. Sections sit at
 * fixed indices of sectionContainer and are replaced in place, so a topic tap can rebuild the
 * subtopic section at index 4.
 */
package app.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.utils.AppUtils;
import com.nex3z.flowlayout.FlowLayout;

import events.MessageEvent;

import app.progress.model.CountHolder;
import app.progress.model.FilterChangeEvent;
import app.progress.model.FilterItem;
import app.progress.model.FilterOption;
import app.progress.model.HistoryList;
import app.progress.model.ModeCountEvent;
import app.progress.model.ResultList;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.res2.AnimRes;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

public class SearchFilterFragment extends Fragment {

    /**
     * Holds the sections at the indices set by buildAllSections; the chip click handlers and
     * updateFilterLabel find chips inside it by tag.
     */
    public LinearLayout sectionContainer;
    public LinearLayout applyButton;
    public Spinner languageSpinner;
    /**
     * Read from the arguments; when true, leaving the screen makes the activity's bottom bar
     * visible again.
     */
    public boolean showBottomBar;
    /**
     * Stays -1 until a language is chosen; onViewCreated reapplies a stored value to a recreated
     * spinner.
     */
    public int spinnerPosition = -1;
    public TextView resultText;
    public TextView countHint;

    // Single-select section tracking, -1 when nothing is selected
    public int favouriteFilter = -1;
    public int hideFilter = -1;
    public int formalFilter = -1;
    public int genderFilter = -1;

    /**
     * Filled lazily by createSection or createFilterChip from the activity's system service, then
     * reused.
     */
    public LayoutInflater inflater; // cached inflater

    // Multi-select section tracking
    public ArrayList<Integer> categoryIds = new ArrayList<>();
    public ArrayList<Integer> levelIds = new ArrayList<>();

    /**
     * Topic ids currently selected; loadSubtopics turns them into the subtopic list.
     */
    public ArrayList<Integer> topicIds = new ArrayList<>();
    /**
     * addSubtopicSection may replace this field with a new list, so references taken earlier do
     * not see later changes.
     */
    public ArrayList<Integer> subtopicIds = new ArrayList<>();             // all subtopic ids after topic select
    public ArrayList<Integer> selectedSubtopicIds = new ArrayList<>();     // selected subtopic ids ( user press )


    public ArrayList<Integer> posIds = new ArrayList<>();


    /**
     * False only during the first build in onViewCreated; createFilterChip records FilterItems
     * only then, so rebuilds from clear or topic taps add no duplicates.
     */
    public boolean viewsBuilt = false;


    /**
     * Set by FilterToggleListener on expand and cleared when a subtopic section is built with no
     * options; while true, createSection lets the subtopic flow show up to 100 rows and skips the
     * overflow listener.
     */
    public boolean subtopicsExpanded = false;

    // Items emitted for the chips that were built
    public ArrayList<FilterItem> filterItems = new ArrayList<>();
    /**
     * Rebuilt on each addSubtopicSection call from the current topics, and appended to the other
     * items by emitFilterItems.
     */
    public ArrayList<FilterItem> subtopicItems = new ArrayList<>();


    public int filterMode = 2; // 2 - words, otherwise phrases

    /**
     * These keys must match the ones read back in onViewCreated; if a key is missing, the fragment
     * keeps its defaults: mode 2, count 0 and no bottom bar.
     */
    public static SearchFilterFragment newInstance(int mode, int resultCount, boolean showBottomBar) {
        SearchFilterFragment fragment = new SearchFilterFragment();
        Bundle bundles = new Bundle();
        bundles.putInt("search_filter_main_fragment_1", mode);
        bundles.putInt("search_filter_main_fragment_2", resultCount);
        bundles.putBoolean("search_filter_main_fragment_3", showBottomBar);
        fragment.setArguments(bundles);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(ResourceIdsPrimary.layoutSearchFilter, container, false);

        int languageId = AppUtils.getLanguageId(getActivity());
        // Special languages get a right-to-left layout direction for the whole screen.
        if (AppUtils.isSpecialLanguage(getActivity(), languageId)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on each resume gives the root view focus again, so its key listener keeps
        // receiving Back.
        bindBackKey();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids EventBus's error when the same subscriber registers twice; registration
        // spans onStart to onStop, so events posted while stopped are not delivered here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays 0 when no count argument was passed, which disables the apply button in
        // updateCountText.
        int resultCount = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("search_filter_main_fragment_1")) {
                filterMode = bundle.getInt("search_filter_main_fragment_1");
            }

            if (bundle.containsKey("search_filter_main_fragment_2")) {
                resultCount = bundle.getInt("search_filter_main_fragment_2");
            }

            if (bundle.containsKey("search_filter_main_fragment_3")) {
                showBottomBar = bundle.getBoolean("search_filter_main_fragment_3");
            }

        }


        sectionContainer = view.findViewById(ResourceIds.sectionContainer);
        applyButton = view.findViewById(ResourceIds.applyButton);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAndApply();
            }
        });

        NestedScrollView scrollView = view.findViewById(ResourceIds.scrollView);

        LinearLayout btnClear = view.findViewById(ResourceIds.clearButton);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset runs only when at least one of the listed filters holds a value;
                // otherwise only the spinner reset below happens.
                if (hideFilter != -1 || !categoryIds.isEmpty() || !levelIds.isEmpty()
                        || !topicIds.isEmpty() || !subtopicIds.isEmpty() || !posIds.isEmpty()
                        || formalFilter != -1 || genderFilter != -1) {
                    favouriteFilter = -1;
                    hideFilter = -1;
                    categoryIds.clear();
                    levelIds.clear();
                    topicIds.clear();
                    subtopicIds.clear();
                    selectedSubtopicIds.clear();
                    posIds.clear();
                    formalFilter = -1;
                    genderFilter = -1;
                    // Sections are rebuilt from the cleared fields. Because viewsBuilt is already
                    // true, no FilterItems are added again, and with no topics left the subtopic
                    // section shows its empty text.
                    buildAllSections();

                    // emit reset
                    postEvent(3, -1, new ArrayList<>());
                    // Returns the scroll position to the top once the rebuilt sections have
                    // replaced the old ones.
                    scrollView.fullScroll(View.FOCUS_UP);

                }
                // Runs even when nothing was cleared; it posts a language change only if the
                // position was not already 0.
                setSpinnerPosition(0);
            }
        });


        resultText = view.findViewById(ResourceIds.resultText);
        countHint = view.findViewById(ResourceIds.countHint);

        LinearLayout btnBack = view.findViewById(ResourceIds.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // emit
                postEvent(3, -1, new ArrayList<>());
                // The back button resets the filters through event type 3 before removing the
                // fragment, while apply and the Back key only hide it.
                removeAndApply();
            }
        });


        // language mode
        int uiLangID = AppUtils.getOrCreateStoredValue(getActivity());
        int currentLangID = AppUtils.getLanguageId(getActivity());
        if (uiLangID == currentLangID){
            // both languages are the same, hide the language switch
            view.findViewById(ResourceIds.languageModeLayout).setVisibility(View.GONE);
        }else {
            boolean specialLang = AppUtils.isSpecialLanguage(getActivity(), currentLangID);
            // Position 0 is the stored language and position 1 the current one; setSpinnerPosition
            // receives these indices. For special languages each name starts with the Unicode
            // left-to-right mark, so it reads left to right inside the right-to-left layout.
            String[] languageNames = {
                    (specialLang ? "\u200E" : "") + (AppUtils.getLanguageName(getActivity(), uiLangID)) ,
                    (specialLang ? "\u200E" : "") + (AppUtils.getLanguageName(getActivity(), currentLangID))
            };

            languageSpinner = view.findViewById(ResourceIds.languageSpinner);
            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), ResourceIdsPrimary.layoutSpinnerItem, languageNames);
            languageSpinner.setAdapter(languageAdapter);

            // Restores a choice made before the view was recreated; -1 leaves the adapter's
            // default selection.
            if (spinnerPosition != -1){
                languageSpinner.setSelection(spinnerPosition);
            }

            languageSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // This fires right when the Spinner is clicked
                        showLanguagePicker();
                    }
                    return true; // Return true so the Spinner doesn't try to open its own list
                }
            });

        }

        // Order matters. Chip creation fills filterItems, so the sections must exist before
        // emitFilterItems runs, and viewsBuilt must still be false while they are built.
        buildAllSections();

        updateCountText(resultCount);
        emitFilterItems();

        viewsBuilt = true;

        EventBus.getDefault().post(new CountHolder(8));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ModeCountEvent event) {
        // Counts for the other mode are ignored, and the null check skips events that arrive
        // before onViewCreated has found the views.
        if (event != null && event.getMode() == filterMode && resultText != null) {
            updateCountText(event.getCount());
        }
    }

    /**
     * Adds TopicPickerDialog to the activity's dialog container with the current position
     * preselected, and routes its choice through setSpinnerPosition. commitAllowingStateLoss lets
     * the commit go through even after the activity has saved its state.
     */
    public void showLanguagePicker() {
        if (getActivity() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            TopicPickerDialog dialog = new TopicPickerDialog();
            dialog.setSelectedPosition(spinnerPosition);

            dialog.setOnSelectedListener(new TopicPickerDialog.OnSelectedListener() {
                @Override
                public void onSelected(int position) {
                    setSpinnerPosition(position);
                }
            });

            // Attach the dialog to its container
            transaction.add(ResourceIds.dialogContainer, dialog, null);

            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * Posts CountHolder(8), applies the index and rebinds the Back key one second later; the
     * no-argument Handler uses the looper of the calling thread.
     */
    public void selectAndRefresh(int index) {
        // 1. Update UI Selection
        EventBus.getDefault().post(new CountHolder(8));
        setSpinnerPosition(index);

        // 2. Rebind the back key after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindBackKey();
            }
        }, 1000);
    }


    public void setSpinnerPosition(int index) {
        // An equal position is skipped, so repeating a choice posts nothing. The event carries
        // type 5, -1 where other events carry the mode, and the new index.
        if (spinnerPosition != index) {
            spinnerPosition = index;
            if (languageSpinner != null) {
                languageSpinner.setSelection(index);
            }

            // emit language mode change
            EventBus.getDefault().post(new FilterChangeEvent(5, -1, spinnerPosition, null));

        }
    }


    /**
     * Adds the topic section at the given position.
     */
    public final void addTopicSection(int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            // Replacing in place: the view at this index is removed only if one exists, then the
            // new section is inserted at the same index, so the other sections keep their
            // positions; every add*Section method follows this pattern.
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        ArrayList<FilterOption> topics = loadTopics(getActivity(), filterMode);
        // No empty text is passed, so a topic list without rows shows just the header.
        View section = createSection(5, getString(StringIds.topicTitle), topics, null);

        sectionContainer.addView(section, position);

    }


    /**
     * Recomputes subtopicIds and subtopicItems for the current topics and posts them. With
     * fullRebuild it also replaces the view at this index. Subtopic chip taps call it without a
     * rebuild, so their chips stay as they are.
     */
    public final void addSubtopicSection(int position, boolean fullRebuild) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (fullRebuild) {
            if (sectionContainer != null) {
                if (sectionContainer.getChildCount() > position) {
                    sectionContainer.removeViewAt(position);
                }
            }
        }

        // ─── Reconcile subtopicIds with selectedSubtopicIds ───

        if (selectedSubtopicIds.size() == 0) {
            // Nothing is manually selected → default to ALL from the selected topics
            subtopicIds.clear();
            // Example: topics [3] whose subtopics are 10 and 11 give subtopicIds [10, 11].
            ArrayList<FilterOption> allAvailable = loadSubtopics(getActivity(), filterMode, topicIds);
            if (allAvailable != null && allAvailable.size() > 0) {
                for (FilterOption opt : allAvailable) {
                    subtopicIds.add(opt.getId());
                }
            }
        } else {
            // Keep the user's manual selection, build a NEW list (don't alias)
            subtopicIds.clear();
            // Example: after the user taps subtopic 10 this becomes [10]; tapping it again empties
            // selectedSubtopicIds, and the branch above restores [10, 11].
            subtopicIds = new ArrayList<>(selectedSubtopicIds);
        }

        // The same query runs again to build the chip options and subtopicItems; empty topicIds
        // give an empty list without touching the database.
        ArrayList<FilterOption> topics = loadSubtopics(getActivity(), filterMode, topicIds);
        subtopicItems.clear();

        for (FilterOption opt : topics) {
            subtopicItems.add(new FilterItem(6, opt.getId(), opt.getLabel()));
        }


        // push subtopics after the topic change
        postEvent(1, 6, subtopicIds);

        if (fullRebuild) {
            View section = createSection(6,
                    getString(StringIds.subtopicTitle), topics, getString(StringIds.noSubtopicsText));
            sectionContainer.addView(section, position);
        }


    }


    public final void updateCountText(int count) {
        // Mode 2 uses its own count string; the count is passed in as text.
        String text = filterMode == 2
                ? getString(StringIds.resultCountTextMode2, String.valueOf(count))
                : getString(StringIds.resultCountText, String.valueOf(count));
        resultText.setText(text);

        // Applying is allowed only when there is at least one result.
        applyButton.setEnabled(count > 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resultText.getLayoutParams();

        if (count == 0) {
            countHint.setVisibility(View.GONE);
            // Same margin above and below while the hint is hidden
            int large = getResources().getDimensionPixelSize(DimenIds.largeTextSize);
            int gap = getResources().getDimensionPixelSize(DimenIds.smallTextSize);
            // Example: with a large size of 24 px, a small size of 14 px and dpToPx(3.5f)
            // returning 7, the margin is 17 px above and below.
            int vMargin = (large - gap) + AppUtils.dpToPx(3.5f);
            params.setMargins(0, vMargin, 0, vMargin);
            resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenIds.largeTextSize));

        } else {
            countHint.setVisibility(View.VISIBLE);
            // With the hint visible the margins return to zero and the smaller text size is used.
            params.setMargins(0, 0, 0, 0);
            resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenIds.smallTextSize));
        }

        // The params are changed in place, and setting them again is what requests the new layout.
        resultText.setLayoutParams(params);
    }

    // ════════════════════════════════════════════════════════
    //  VIEW FACTORIES
    // ════════════════════════════════════════════════════════

    /**
     * Creates a section: header TextView + FlowLayout with chips from the given options.
     */
    public final View createSection(int type, String header, ArrayList<FilterOption> options, String emptyString) {

        // Section types used by the callers: 2 hide, 3 mode, 4 level, 5 topic, 6 subtopic, 7 word
        // type, 8 favourite, 9 gender. The same number selects the chip click branch.
        if (getActivity() == null) {
            return null;
        }
        // The inflater is created once from the activity and cached in the field for later
        // sections and chips.
        LayoutInflater prefInflater = inflater;
        if (inflater == null) {
            prefInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater = prefInflater;
        }

        if (prefInflater == null) {
            return null;
        }

        // Inflated without a parent; the caller inserts the returned view into sectionContainer.
        View view = prefInflater.inflate(ResourceIdsPrimary.layoutFilterSection, null);

        if (view != null) {
            TextView txtTitle = view.findViewById(ResourceIds.sectionTitle);
            txtTitle.setText(header);


            // without options show the empty text
            if (options != null && !options.isEmpty()) {

                FlowLayout flowLayout = view.findViewById(ResourceIds.sectionFlow);

                if (type == 6) {
                    // expanded subtopics show all rows
                    if (subtopicsExpanded) {
                        flowLayout.setMaxRows(100);
                    }
                }

                // Receives the hidden chips when FilterToggleListener expands the section.
                FlowLayout overflowLayout = view.findViewById(ResourceIds.sectionOverflowFlow);

                // toggle text for the rows past the second one
                TextView txtEmpty = view.findViewById(ResourceIds.sectionShowMore);

                for (FilterOption option : options) {
                    // The type is passed both as the chip type and as the chip's mode argument, so
                    // inside createFilterChip that parameter equals the section type.
                    View chip = createFilterChip(type, option, type);
                    flowLayout.addView(chip);
                }


                // An expanded subtopic section already shows its rows, so it gets no overflow
                // handling; every other section waits for its first layout to decide which chips
                // to hide.
                if (type != 6 || !subtopicsExpanded) {
                    // The small gap dimension is the vertical tolerance the overflow listener
                    // allows when comparing chip tops.
                    int tolerance = getActivity().getResources().getDimensionPixelSize(DimenIds.smallGap);
                    // Global listener that fires 'after addView'
                    ViewTreeObserver main = flowLayout.getViewTreeObserver();
                    main.addOnGlobalLayoutListener(new FilterOverflowListener(this, flowLayout, tolerance, txtEmpty, overflowLayout));
                }

            } else {
                // set text for empty string
                if (emptyString != null) {
                    if (type == 6) {
                        // A subtopic section with no options drops the expanded state, so the next
                        // non-empty subtopic list starts collapsed.
                        subtopicsExpanded = false;
                    }

                    TextView txtEmpty = view.findViewById(ResourceIds.sectionEmptyText);
                    txtEmpty.setVisibility(View.VISIBLE);
                    txtEmpty.setText(emptyString);
                }
            }
        }


        return view;
    }


    /**
     * Event type 1 carries changed values, 2 asks for a refresh and 3 resets; valueAll holds the
     * section type or -1. Each filter change also republishes all chip labels through
     * emitFilterItems.
     */
    public final void postEvent(int eventType, int valueAll, ArrayList<Integer> value) {
        EventBus.getDefault().post(new FilterChangeEvent(eventType, filterMode, valueAll, value));
        emitFilterItems();
    }


    /**
     * Creates a single selectable filter chip and wires its click handler.
     */
    public final View createFilterChip(int type, FilterOption option, int filterMode) {

        if (getActivity() == null) {
            return null;
        }

        LayoutInflater prefInflater = inflater;
        if (inflater == null) {
            prefInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater = prefInflater;
        }

        if (prefInflater == null) {
            return null;
        }

        View chip = prefInflater.inflate(ResourceIdsPrimary.layoutFilterChip, null);


        if (chip != null) {
            LinearLayout llMain = chip.findViewById(ResourceIds.chipContainer);
            // The container carries the option id as its tag.
            llMain.setTag(option.getId());


            ImageView imgTagSearch = chip.findViewById(ResourceIds.chipIcon);
            TextView txtName = chip.findViewById(ResourceIds.chipLabel);

            // subtopics already picked by the user start selected
            if (filterMode == 6 && selectedSubtopicIds.contains(option.getId())) {
                chip.setSelected(true);
                if (option.getSelectedIcon() != -1) {
                    // An icon value of -1 means none; other values are turned into strings and
                    // resolved to drawables by AppUtils.getDrawableIdOrTransparent.
                    imgTagSearch.setImageResource(AppUtils.getDrawableIdOrTransparent(getActivity(), String.valueOf(option.getSelectedIcon())));
                }
            } else {
                if (option.getDefaultIcon() != -1) {
                    imgTagSearch.setImageResource(AppUtils.getDrawableIdOrTransparent(getActivity(), String.valueOf(option.getDefaultIcon())));
                }
            }

            // Set a tag so the update functions can find this chip later
            txtName.setTag("filter_" + type + "_" + option.getId());
            // Example: type 5 with id 12 gives the tag "filter_5_12", the key updateFilterLabel
            // searches for.
            txtName.setText(option.getLabel());


            // fill the list only on the first build
            if (!viewsBuilt) {
                filterItems.add(new FilterItem(type, option.getId(), option.getLabel()));
            }

            // ─── Tap toggle ───
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read before any change; every branch below uses the state as it was when the
                    // tap arrived.
                    boolean isSelected = chip.isSelected();

                    // only one chip of these sections may be selected
                    if (type == 1 || type == 2 || type == 8 || type == 9) {
                        String tag;


                        // A selected chip of a single-select section carries the section's word as
                        // its plain tag, so findViewWithTag finds the previously selected chip
                        // anywhere in sectionContainer.
                        switch (type) {
                            case 1:
                                tag = "favourite";
                                break;
                            case 2:
                                tag = "hide";
                                break;
                            case 8:
                                tag = "formal_informal";
                                break;
                            case 9:
                                tag = "man_woman";
                                break;

                            default:
                                tag = "";
                        }

                        View oldChip = sectionContainer.findViewWithTag(tag);
                        // If the tapped chip was itself the selected one, it is found here too and
                        // cleared with its tags; the code below then leaves it deselected.
                        if (oldChip != null && oldChip.isSelected()) {
                            oldChip.setSelected(false);

                            // Icons stored on the previously selected chip
                            String iconSelectString = (String) oldChip.getTag(ResourceIds.tagSelectedIcon);
                            String iconDefaultString = (String) oldChip.getTag(ResourceIds.tagDefaultIcon);

                            if (getActivity() != null && iconSelectString != null && iconDefaultString != null && option.getSelectedIcon() != -1 && option.getDefaultIcon() != -1) {
                                ImageView imgTagRemove = oldChip.findViewById(ResourceIds.chipIcon);
                                if (imgTagRemove != null) {
                                    // The old chip's icon is set back from the stored strings;
                                    // which one is used depends on the tapped chip's previous
                                    // state.
                                    String drawableIconString = (!isSelected ? iconDefaultString : iconSelectString);
                                    imgTagRemove.setImageResource(AppUtils.getDrawableIdOrTransparent(getActivity(), drawableIconString));
                                }


                            }

                            // Dropping the marker tag keeps later lookups from finding this chip.
                            oldChip.setTag(null);
                            oldChip.setTag(ResourceIds.tagSelectedIcon, null);
                            oldChip.setTag(ResourceIds.tagDefaultIcon, null);


                        }


                        // Only a chip that becomes selected keeps the marker tag and its icon ids,
                        // which the next tap in the same section uses to restore it.
                        if (!isSelected) {
                            chip.setTag(tag);
                            // keep the selected and default icons on the chip
                            chip.setTag(ResourceIds.tagSelectedIcon, String.valueOf(option.getSelectedIcon()));
                            chip.setTag(ResourceIds.tagDefaultIcon, String.valueOf(option.getDefaultIcon()));

                        } else {
                            // Clear the tag so nothing weird happens if the view is reused

                            chip.setTag(null);
                            chip.setTag(ResourceIds.tagSelectedIcon, null);
                            chip.setTag(ResourceIds.tagDefaultIcon, null);
                        }
                    }


                    if (getActivity() != null && option.getSelectedIcon() != -1 && option.getDefaultIcon() != -1) {
                        // Example: a chip that was not selected shows its selected icon after the
                        // tap, and the other way round.
                        imgTagSearch.setImageResource(AppUtils.getDrawableIdOrTransparent(getActivity(), String.valueOf((isSelected ? option.getDefaultIcon() : option.getSelectedIcon()))));
                    }

                    // reverse in view selected
                    chip.setSelected(!isSelected);

                    // Multi-select sections (3 mode, 4 level, 7 word type) add or remove the
                    // option id in their list. Single-select ones store the id or -1 and post it
                    // in a one-item list.
                    switch (type) {
                        case 3:
                            if (!isSelected) {
                                categoryIds.add(option.getId());
                            } else {
                                // Integer.valueOf makes this remove the value rather than the
                                // element at that index.
                                categoryIds.remove(Integer.valueOf(option.getId()));
                            }

                            // values categoryIds
                            postEvent(1, type, categoryIds);
                            break;
                        case 4:
                            if (!isSelected) {
                                levelIds.add(option.getId());
                            } else {
                                levelIds.remove(Integer.valueOf(option.getId()));
                            }

                            // values level ids
                            postEvent(1, type, levelIds);
                            break;

                        case 2:
                            if (!isSelected) {
                                hideFilter = option.getId();
                            } else {
                                hideFilter = -1;
                            }

                            // Example: selecting option 1 posts [1]; deselecting it posts [-1].
                            ArrayList<Integer> valueAll = new ArrayList<>();
                            valueAll.add(hideFilter);

                            // values hide filter
                            postEvent(1, type, valueAll);
                            break;

                        case 1:
                            if (!isSelected) {

                                favouriteFilter = option.getId();

                            } else {
                                favouriteFilter = -1;
                            }

                            ArrayList<Integer> valueAllFav = new ArrayList<>();
                            valueAllFav.add(favouriteFilter);

                            // values favourite filter
                            postEvent(1, type, valueAllFav);

                            break;

                        case 5:
                            // topic chip list
                            if (!isSelected) {
                                // Select this topic
                                topicIds.add(option.getId());
                                // When the user has picked subtopics, the topic list is not sent;
                                // event type 2 with an empty list asks for a refresh instead.
                                if (selectedSubtopicIds.isEmpty()) {
                                    postEvent(1, 5, topicIds);
                                } else {
                                    // subtopics are selected, ask for a refresh
                                    postEvent(2, 5, new ArrayList<>());

                                }

                                // Full rebuild of subtopic section
                                addSubtopicSection(4, true);

                            } else {
                                // DESELECT this topic
                                topicIds.remove(Integer.valueOf(option.getId()));

                                // Remove ONLY this topic's subtopics
                                ArrayList<Integer> singleTopic = new ArrayList<>();
                                singleTopic.add(option.getId());
                                // SearchFilterFragment.this is needed because createFilterChip's
                                // filterMode parameter hides the field here.
                                ArrayList<FilterOption> theseSubtopics = loadSubtopics(getActivity(), SearchFilterFragment.this.filterMode, singleTopic);

                                if (theseSubtopics != null && theseSubtopics.size() > 0) {
                                    for (FilterOption sub : theseSubtopics) {
                                        // Example: deselecting topic 3, whose subtopics are 10 and
                                        // 11, removes both ids from the two lists; subtopics of
                                        // the other selected topics stay.
                                        subtopicIds.remove(Integer.valueOf(sub.getId()));
                                        selectedSubtopicIds.remove(Integer.valueOf(sub.getId()));
                                    }
                                }

                                if (selectedSubtopicIds.isEmpty()) {
                                    postEvent(1, 5, topicIds);

                                } else {
                                    // subtopics are selected, ask for a refresh
                                    postEvent(2, 5, new ArrayList<>());

                                }

                                // Full rebuild of subtopic section
                                addSubtopicSection(4, true);

                            }


                            break;


                        case 6:
                            if (!isSelected) {
                                // subtopicIds changes here too, but addSubtopicSection below
                                // recomputes it from selectedSubtopicIds, or from all subtopics
                                // when none are left.
                                selectedSubtopicIds.add(option.getId());
                                subtopicIds.add(option.getId());
                            } else {
                                selectedSubtopicIds.remove(Integer.valueOf(option.getId()));
                                subtopicIds.remove(Integer.valueOf(option.getId()));
                            }

                            if (selectedSubtopicIds.isEmpty()) {
                                // nothing selected, push topic event
                                postEvent(1, 5, topicIds);
                            } else {
                                // subtopics selected, ask for a refresh
                                postEvent(2, 5, new ArrayList<>());
                            }

                            // refresh subtopic ids without rebuilding the section
                            addSubtopicSection(4, false);

                            // Posted after the recompute, so this event carries the reconciled
                            // subtopic ids.
                            postEvent(1, type, subtopicIds);


                            break;


                        case 7:
                            // set POS - parts of speech
                            if (!isSelected) {
                                posIds.add(option.getId());
                            } else {
                                posIds.remove(Integer.valueOf(option.getId()));
                            }

                            // values posIds
                            postEvent(1, type, posIds);

                            break;

                        case 8:
                            // set formal informal
                            if (!isSelected) {
                                formalFilter = option.getId();
                            } else {
                                formalFilter = -1;
                            }
                            ArrayList<Integer> formalValue = new ArrayList<>();
                            formalValue.add(formalFilter);

                            // values formalFilter
                            postEvent(1, type, formalValue);
                            break;

                        case 9:
                            // set gender
                            if (!isSelected) {
                                genderFilter = option.getId();
                            } else {
                                genderFilter = -1;
                            }
                            ArrayList<Integer> genderValue = new ArrayList<>();
                            genderValue.add(genderFilter);

                            // values gender id
                            postEvent(1, type, genderValue);
                            break;
                    }

                }
            });
        }


        return chip;
    }


    /*
     * Update a single chip's label text for the given filter type and entry id.
     * Finds the chip inside sectionContainer by matching the label text element tag.
     */
    public final void updateFilterLabel(int type, int entryId, String newLabel) {
        // Does nothing when called before the view exists.
        if (sectionContainer == null) return;
        // Look up the TextView directly by the tag it was given at creation
        TextView labelView = sectionContainer.findViewWithTag("filter_" + type + "_" + entryId);
        if (labelView != null) {
            labelView.setText(newLabel);
        }

    }

    /**
     * Receives a batch of updated labels. Replaces every chip label
     * for the matching type + id pair.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultList event) {
        if (event != null && event.getRank() == filterMode) {
            // The values are cast to FilterItem entries without a check; each one relabels the
            // chip whose label tag matches its type and id.
            for (FilterItem item : (ArrayList<FilterItem>) event.getValues()) {
                updateFilterLabel(item.getType(), item.getId(), item.getLabel());
            }
        }
    }


    /**
     * Hides rather than removes, so the fragment and its selection fields stay in the fragment
     * manager; removeAndApply below does the same with remove. Both post event type 4 with 1 when
     * the user has picked subtopics and 0 otherwise.
     */
    private void hideAndApply() {
        if (getActivity() != null) {

            if (showBottomBar) {
                showBottomNavigation();
            }

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
            transaction.hide(this).commitAllowingStateLoss();


            EventBus.getDefault().post(new FilterChangeEvent(4, filterMode, (!selectedSubtopicIds.isEmpty() ? 1 : 0), null));

            MessageEvent backEvent = new MessageEvent(99);
            EventBus.getDefault().post(backEvent);

            EventBus.getDefault().post(new CountHolder(0));
        }
    }

    public final void removeAndApply() {
        if (getActivity() != null) {

            if (showBottomBar) {
                showBottomNavigation();
            }

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
            transaction.remove(this).commitAllowingStateLoss();


            EventBus.getDefault().post(new FilterChangeEvent(4, filterMode, (!selectedSubtopicIds.isEmpty() ? 1 : 0), null));

            MessageEvent backEvent = new MessageEvent(99);
            EventBus.getDefault().post(backEvent);

            EventBus.getDefault().post(new CountHolder(0));
        }
    }

    public final void showBottomNavigation() {
        // Looks the bar up under the activity's content view, which needs an attached activity;
        // both callers check for one first.
        LinearLayout bottomBar = getActivity().getWindow().getDecorView().findViewById(android.R.id.content).findViewById(ResourceIds.bottomBarContainer);
        bottomBar.setVisibility(View.VISIBLE);
    }


    public final void bindBackKey() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (getView() == null) {
            return;
        }

        // The root view must be focusable in touch mode and hold focus, or key events never reach
        // its listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Back is handled, so one press applies once; other keys return
                // false and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    hideAndApply();
                    return true;
                }

                return false;
            }
        });
    }


    public final void addFavouriteSection(int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        // Built with section type 8, so these chips are single-select.
        ArrayList<FilterOption> favourite = buildFavouriteOptions(getActivity());
        View section = createSection(8, getString(StringIds.favouriteTitle), favourite, null);
        sectionContainer.addView(section, position);


    }

    public final void addHideSection(int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        ArrayList<FilterOption> hide = buildHideOptions(getActivity());
        // Mode 2 uses its own title string.
        int id = (filterMode == 2 ? StringIds.hideTitleMode2 : StringIds.hideTitle);
        String language = getString(id);
        View section = createSection(2, language, hide, null);
        sectionContainer.addView(section, position);

    }

    public final void addGenderSection(int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        ArrayList<FilterOption> gender = buildGenderOptions(getActivity());
        View section = createSection(9, getString(StringIds.genderTitle), gender, null);
        sectionContainer.addView(section, position);


    }

    public final void addModeSection(int position, int mode) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        ArrayList<FilterOption> modes = buildModeOptions(getActivity(), mode);
        View section = createSection(3, getString(StringIds.modeSectionTitle), modes, null);
        sectionContainer.addView(section, position);


    }

    public final void addLevelSection(int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        ArrayList<FilterOption> levels = loadLevels(getActivity(), filterMode);
        View section = createSection(4, getString(StringIds.levelTitle), levels, null);
        sectionContainer.addView(section, position);
    }


    public final void addWordTypeSection(int position) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (sectionContainer != null) {
            if (sectionContainer.getChildCount() > position) {
                sectionContainer.removeViewAt(position);
            }
        }

        ArrayList<FilterOption> wordTypes = loadWordTypes(getActivity());
        View section = createSection(7, getString(StringIds.wordTypeTitle), wordTypes, null);
        sectionContainer.addView(section, position);


    }


    /**
     * Builds all filter sections into the sectionContainer.
     * Call this once to populate or rebuild the entire UI.
     */
    public final void buildAllSections() {

        // hide
        addHideSection(0);
        // mode
        addModeSection(1, filterMode);

        // level section
        addLevelSection(2);

        // topic section
        addTopicSection(3);

        // sub topic
        addSubtopicSection(4, true);

        // Mode 2 puts the word type section at index 5; other modes put favourite at 5 and gender
        // at 6.
        if (filterMode == 2) {
            // word type
            addWordTypeSection(5);
        } else {
            addFavouriteSection(5);

            // man woman
            addGenderSection(6);

        }


    }

    public final ArrayList<FilterOption> buildModeOptions(Context context, int mode) {
        ArrayList<FilterOption> modes = new ArrayList<>();
        // Each mode option uses one icon as both default and selected icon, so a tap leaves it
        // unchanged; ids run from 1 to 6, and mode 2 picks the alternative labels.
        int defaultIcon = DrawableIds.modeOneIcon;
        modes.add(new FilterOption(defaultIcon, defaultIcon, context.getResources().getString(mode == 2 ? StringIds.modeOneAltLabel : StringIds.modeOneLabel), 1));

        defaultIcon = DrawableIds.modeTwoIcon;
        modes.add(new FilterOption(defaultIcon, defaultIcon, context.getResources().getString(mode == 2 ? StringIds.modeTwoAltLabel : StringIds.modeTwoLabel), 2));

        defaultIcon = DrawableIds.modeThreeIcon;
        modes.add(new FilterOption(defaultIcon, defaultIcon, context.getResources().getString(mode == 2 ? StringIds.modeThreeAltLabel : StringIds.modeThreeLabel), 3));

        defaultIcon = DrawableIds.modeFourIcon;
        modes.add(new FilterOption(defaultIcon, defaultIcon, context.getResources().getString(mode == 2 ? StringIds.modeFourAltLabel : StringIds.modeFourLabel), 4));

        defaultIcon = DrawableIds.modeFiveIcon;
        modes.add(new FilterOption(defaultIcon, defaultIcon, context.getResources().getString(mode == 2 ? StringIds.modeFiveAltLabel : StringIds.modeFiveLabel), 5));

        defaultIcon = DrawableIds.modeSixIcon;
        modes.add(new FilterOption(defaultIcon, defaultIcon, context.getResources().getString(mode == 2 ? StringIds.modeSixAltLabel : StringIds.modeSixLabel), 6));

        return modes;
    }


    public final ArrayList<FilterOption> buildFavouriteOptions(Context context) {
        ArrayList<FilterOption> modes = new ArrayList<>();

        // These ids are the values posted for the section: off is 0 and on is 1.
        modes.add(new FilterOption(context.getResources().getString(StringIds.favouriteOffLabel), 0));
        modes.add(new FilterOption(context.getResources().getString(StringIds.favouriteOnLabel), 1));

        return modes;
    }

    public final ArrayList<FilterOption> buildHideOptions(Context context) {
        ArrayList<FilterOption> modes = new ArrayList<>();

        // The on option comes first with id 1; off has id 0.
        modes.add(new FilterOption(context.getResources().getString(StringIds.hideOnLabel), 1));
        modes.add(new FilterOption(context.getResources().getString(StringIds.hideOffLabel), 0));

        return modes;
    }

    public final ArrayList<FilterOption> loadLevels(Context context, int mode) {

        ArrayList<FilterOption> levels = new ArrayList<>();
        // Mode 2 reads the words database, any other mode the phrases database.
        Database dbContentLocal = (mode == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context));

        String query = "Select LanguageTranslation, LevelID from LevelTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " order by LevelID asc";
        Cursor c = dbContentLocal.rawQuery(query);
        if (c != null) {
            if (c.getCount() > 0) {
                int systemLang = AppUtils.getOrCreateStoredValue(context);
                int maxAudio = AppUtils.getAudioLevelAvailableForApplication(context, mode, systemLang);

                int maxTranslation = AppUtils.getTranslationLevel(context, mode, AppUtils.getLanguageId(context));

                // Example: audio up to level 3 and translations up to level 5 give maxFilter 3, so
                // only levels with an id of at most 3 become chips.
                int maxFilter = Math.min(maxAudio, maxTranslation);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String txt = c.getString(0);
                    int id = c.getInt(1);

                    // only add levels within both audio and translation limits
                    if (id <= maxFilter) {
                        FilterOption option = new FilterOption(txt, id);
                        levels.add(option);
                    }

                    c.moveToNext();
                }
            }
            // The cursor is closed whether or not it had rows.
            c.close();
        }

        return levels;
    }


    public final ArrayList<FilterOption> buildGenderOptions(Context context) {
        ArrayList<FilterOption> modes = new ArrayList<>();

        modes.add(new FilterOption(context.getResources().getString(StringIds.genderManLabel), 1));
        modes.add(new FilterOption(context.getResources().getString(StringIds.genderWomanLabel), 2));

        return modes;
    }


    public final ArrayList<FilterOption> loadWordTypes(Context context) {


        ArrayList<FilterOption> list = new ArrayList<>();

        // noun,verb
        Database db = WordsDatabase.getInstance(context);

        // The attached database name follows the stored language value, and the first query reads
        // from that schema.
        String dbName = "Words_" + AppUtils.getOrCreateStoredValue(context);

        // attach database first.
        db.attachDatabase(context, dbName);


        String query = "Select PosID from " + dbName + ".WordTranslations group by PosID HAVING COUNT(*) > 0";
        Cursor c = db.rawQuery(query);
        String totalPosIds = "";


        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();


                while (!c.isAfterLast()) {
                    // Builds a comma-separated id list; example: rows 1, 2 and 5 give "1,2,5",
                    // with no comma after the last row.
                    totalPosIds += c.getInt(0);
                    if (!c.isLast()) {
                        totalPosIds += ",";
                    }

                    c.moveToNext();
                }
            }
            c.close();
        }


        // Offers only the parts of speech that occur in the attached translations, labelled in the
        // current language and ordered by id.
        query = "Select LanguageTranslation, PosID from PosTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and PosID in (" + totalPosIds + ") order by PosID asc";
        c = db.rawQuery(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String name = c.getString(0);
                    int id = c.getInt(1);


                    list.add(new FilterOption(name, id));

                    c.moveToNext();
                }
            }
            c.close();
        }

        return list;
    }

    public final ArrayList<FilterOption> loadSubtopics(Context context, int mode, ArrayList<Integer> topicIds) {

        ArrayList<FilterOption> list = new ArrayList<>();
        // No topics means no subtopics, and the database is not queried.
        if (topicIds == null || topicIds.isEmpty()) {
            return list;
        }

        String topicValues = "";

        for (int i = 0; i < topicIds.size(); i++) {
            // Example: [3, 7] becomes "3,7".
            topicValues += topicIds.get(i);
            if (i < topicIds.size() - 1) {
                topicValues += ",";
            }
        }

        Database dbContentLocal = (mode == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context));
        // The subquery groups by SubtopicID, so a subtopic shared by several topics appears once;
        // results are ordered by label.
        String query = "Select LanguageTranslation, SubtopicID from SubtopicTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and SubtopicID in (Select SubtopicID from Groups where TopicID in ( " + topicValues + " ) group by SubtopicID) order by LanguageTranslation asc";
        Cursor c = dbContentLocal.rawQuery(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String name = c.getString(0);
                    int id = c.getInt(1);

                    list.add(new FilterOption(name, id));

                    c.moveToNext();
                }
            }
            c.close();
        }

        return list;
    }


    public final ArrayList<FilterOption> loadTopics(Context context, int mode) {
        // Name, Topic id
        ArrayList<FilterOption> list = new ArrayList<>();
        Database dbContentLocal = (mode == 2 ? WordsDatabase.getInstance(context) : PhrasesDatabase.getInstance(context));

        // Topics are labelled in the current language and ordered by id.
        String query = "Select LanguageTranslation, TopicID from TopicTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " order by TopicID asc";
        Cursor c = dbContentLocal.rawQuery(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String name = c.getString(0);
                    int id = c.getInt(1);
                    FilterOption option = new FilterOption(name, id);
                    list.add(option);

                    c.moveToNext();
                }
            }
            c.close();
        }

        return list;
    }


    public final void emitFilterItems() {
        if (filterItems != null) {
            // The posted list is a new ArrayList, so later changes to filterItems or subtopicItems
            // do not alter it.
            ArrayList<FilterItem> items = new ArrayList<>(filterItems);
            if (subtopicItems != null) {
                // Subtopic items are appended to a copy of filterItems before the list is sent
                // with the current mode.
                items.addAll(subtopicItems);
            }
            EventBus.getDefault().post(new HistoryList(filterMode, items));
        }
    }


}
