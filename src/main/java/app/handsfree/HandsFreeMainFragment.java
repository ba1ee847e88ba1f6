/*
 * Shows the topics and subtopics of one course so the user can tick them and start a hands-free
 * review session over the chosen words or phrases. A background DataLoadTask reads progress,
 * favorites, topic trees and known ids into fields; when it finishes, rebuildList turns the topic
 * tree for the current filter into ProgressSummary rows and hands them to a TopicsAdapter.
 * Checkbox and adapter callbacks change row states, and updateSummary then recounts the selected
 * items, estimates the playing time and enables the start button. Starting collects the selected
 * ids, loads questions with QuestionLoader and opens wpActivity. An EventBus subscription rebuilds
 * the list or refreshes the summary when settings change elsewhere.
 */
package app.handsfree;

import com.google.firebase.perf.FirebasePerformance;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.GameProgress;
import app.billing.LearningProgressTask;
import app.billing.QuestionLoader;
import app.media.BackgroundTask;
import app.media.TouchFadeListener;
import app.course.CourseContentManager;
import app.res2.AnimRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.UserDataDatabase;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import dialogs.DelayedDialog;

import app.review.model.ProgressSummary;

import app.tasks.LoadTaskParams;
import app.scores.ProgressItem;

import app.model.WordListParcel;

import models.UserSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class HandsFreeMainFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult when the review activity is opened.
     */
    private final static int REQUEST_SESSION = 777;

    /**
     * Held weakly so the background task and delayed callbacks do not keep a finished activity
     * alive; set in onViewCreated, so methods that use it need the view to have been created
     * first.
     */
    public WeakReference<Context> activityRef;
    /**
     * checkedByUser is raised by a touch on the select-all box so that onSelectAllChanged can
     * ignore the calls to setChecked made from code; allowExit decides whether the host's bottom
     * menu is shown again when the view is destroyed.
     */
    public boolean checkedByUser, allowExit = true;
    /**
     * Chooses the course content: 2 selects the Words tables, icons and summary strings, and any
     * other value selects the Phrases ones.
     */
    public int appId;

    public CheckBox selectAllCheckBox;
    public TextView selectAllLabel, summaryText;
    public RecyclerView recyclerView;

    public LinearLayout startButton, contentLayout, emptyLayout, headerContainer;

    /**
     * Id lists filled by the load methods: learningIds and learnedIds come from progress scores,
     * reviewIds from favorites and knownIds from items marked as known; loadTopics uses the first
     * three to split words into the filtered topic lists.
     */
    public ArrayList learningIds, reviewIds, knownIds, learnedIds;
    /**
     * One topic tree for each filter; getCurrentList picks one of them from listMode.
     */
    public ArrayList<Topic> allTopics, topicsLearning, topicsLearned, topicsReview;
    /**
     * Rows the adapter shows and that selection callbacks change; rebuilt from the current filter
     * each time rebuildList runs.
     */
    public ArrayList<ProgressSummary> displayItems;

    public QuestionLoader reviewTask;
    public DataLoadTask loadTask;
    public DelayedDialog audioPlayer;
    public UserSettings userSettings;
    /**
     * tipAdded stops the progress tip being added twice per view; headerShown records that the
     * filter header sits at index 0 of headerContainer; showAllTopics holds the access level seen
     * during the last build, so refresh events can tell whether it has changed.
     */
    public boolean tipAdded, headerShown, showAllTopics;
    /**
     * Active filter: 2 learning, 3 learned, 4 review, and 1 or any other value shows all topics.
     */
    public int listMode;

    public HandsFreeMainFragment() {
    }

    /**
     * Keeps the course id for this instance; after the fragment is recreated with the no-argument
     * constructor, the id comes back from the saved state instead.
     */
    public HandsFreeMainFragment(int appId) {
        this.appId = appId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onViewCreated can restore appId when the system recreates the fragment
        // without it.
        outState.putInt("app_id", appId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onStart can run again while the fragment is still registered, and
        // EventBus rejects a second registration of the same subscriber.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration made in onStart, so no events reach the fragment while it is
        // stopped.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it touches views. Type 1 rereads the stored filter and
     * rebuilds the list only if the filter or the access level differs from the last build; it
     * always recounts the summary, since settings such as pause or repeat count change the time
     * estimate. Type 2 only takes back key focus.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshEvent event) {
        if (event != null) {
            switch (event.getType()) {
                case 1:
                    int mode = AppPreferences.getHandsFreeSettingsFilter(activityRef.get(), AppUtils.getOrCreateStoredValue(activityRef.get()), appId);
                    // showAllTopics was set by the last buildTopicItems call, so a change in
                    // access means known words must be filtered differently and the rows need
                    // rebuilding.
                    if (listMode != mode || showAllTopics != AppUtils.hasAccessLevel(getActivity(), appId)) {
                        listMode = mode;
                        rebuildList();
                    }
                    updateSummary();
                    break;
                case 2:
                    requestKeyFocus();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is claimed each time the fragment resumes, so the back key goes to onBackKey and
        // not to the activity.
        requestKeyFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIdsPrimary.fragmentLayout, container, false);
        // Languages that AppUtils flags as special are laid out right to left by flipping the root
        // layout.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            v.findViewById(ResourceIds.rootLayout).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Measures how long view setup takes with a Firebase Performance trace, which is stopped
        // at the end of this method.
        Trace myTrace = FirebasePerformance.startTrace("HandsFreeMainFragment");

        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // appId is 0 after recreation through the no-argument constructor, so the saved value
            // is restored before anything reads it.
            appId = savedInstanceState.getInt("app_id");
        }
        activityRef = new WeakReference<>(getActivity());
        tipAdded = false;

        // The filter is stored for each pair of stored value and course, and it decides which
        // topic list rebuildList shows.
        listMode = AppPreferences.getHandsFreeSettingsFilter(activityRef.get(), AppUtils.getOrCreateStoredValue(activityRef.get()), appId);

        headerContainer = (LinearLayout) view.findViewById(ResourceIds.headerContainer);

        contentLayout = (LinearLayout) view.findViewById(ResourceIds.contentLayout);
        emptyLayout = (LinearLayout) view.findViewById(ResourceIds.emptyLayout);

        startButton = (LinearLayout) view.findViewById(ResourceIds.startButton);
        // The back button goes through onStartClick to showExitDialog, the same path the back key
        // takes in onBackKey.
        new TouchFadeListener(view.findViewById(ResourceIds.backButton), true).setClickFilter(this::onStartClick);

        RelativeLayout toSettings = (RelativeLayout) view.findViewById(ResourceIds.settingsButton);
        // Opens TopicsFragment for this course over the current content in the shared fragment
        // container, using the custom enter and exit animations.
        new TouchFadeListener(toSettings, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                FragmentTransaction ft = ((androidx.appcompat.app.AppCompatActivity) activityRef.get()).getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(AnimRes.enterAnim,
                        AnimRes.exitAnim);
                Fragment newFragment = new TopicsFragment(appId);
                ft.add(ResourceIds.fragmentContainer, newFragment, "").commit();
                return false;
            }
        });

        selectAllCheckBox = (CheckBox) view.findViewById(ResourceIds.selectAllCheckBox);
        selectAllLabel = (TextView) view.findViewById(ResourceIds.selectAllLabel);
        // The touch listener runs before the checked-change listener, which lets
        // onSelectAllChanged tell a tap from a setChecked call in updateSummary or dismissHeader.
        selectAllCheckBox.setOnTouchListener(this::onSelectTouch);
        selectAllCheckBox.setOnCheckedChangeListener(this::onSelectAllChanged);

        recyclerView = (RecyclerView) view.findViewById(ResourceIds.topicsList);
        startButton = (LinearLayout) view.findViewById(ResourceIds.startButton);
        // If the hands-free play state flag is not set, a SessionFragment is shown first and the
        // review starts from its finish callback; otherwise the review starts at once.
        new TouchFadeListener(startButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if(!AppPreferences.isHandsFreePlayState(getActivity())) {
                    SessionFragment appSession = new SessionFragment(appId);
                    appSession.setOnFinishListener(new SessionFragment.SessionListener() {
                        @Override
                        public void onFinish() {
                            startReview();
                            // The session fragment is removed 500 ms after the review is started,
                            // while the loading dialog opens.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(appSession).commit();
                                }
                            }, 500);
                        }
                    });
                    getActivity().getSupportFragmentManager().beginTransaction().add(ResourceIds.fragmentContainer, appSession, null).commit();
                } else
                    startReview();

                return false;
            }
        });

        summaryText = (TextView) view.findViewById(ResourceIds.summaryText);

        // The start button stays disabled and the summary shows zero counts until the load
        // finishes and updateSummary counts a selection.
        setStartEnabled(false);
        startLoadTask();

        myTrace.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both tasks are cancelled so their callbacks do not rebuild the list or open the review
        // after the view is gone; loadTask is also cleared so startLoadTask does not cancel it
        // again.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        if (reviewTask != null) {
            reviewTask.cancel(true);
        }

        if (activityRef.get() != null) {
            // Casts the host to MainActivity, so this fragment expects to sit in that activity.
            if (allowExit)
                ((MainActivity)activityRef.get()).showBottomMenu();
        }
    }

    /**
     * Settings are read again first because loadTopics uses the adult filter from userSettings. A
     * running load is cancelled before a new one starts, so only one task fills the shared lists.
     */
    public final void startLoadTask() {
        userSettings = AppPreferences.getLanguageSettings(activityRef.get());
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new DataLoadTask(this);
        loadTask.execute(new Void[0]);
    }

    /**
     * Turns the current selection into id entries, shows a non-dismissable dialog after a 500 ms
     * delay, and runs QuestionLoader for game type 9. The result opens wpActivity only if the
     * loader returned a list and the fragment is still attached; the dialog is cancelled in every
     * case.
     */
    public final void startReview() {
        String[] displayArray = collectSelectedWords();
        ArrayList displayList = AppUtils.buildIdEntries(appId, displayArray);

        final DelayedDialog dialog = new DelayedDialog();
        dialog.disableDismiss();
        dialog.showDelayed(activityRef.get(), 500);

        reviewTask = new QuestionLoader(activityRef.get(), 9, AppUtils.getOrCreateStoredValue(activityRef.get()), AppUtils.getLanguageId(activityRef.get()));
        reviewTask.setResultListener(new QuestionLoader.ResultListener() {
            @Override
            public void onResult(ArrayList word_IDs) {
                dialog.cancel();
                if (word_IDs != null && isAdded()) {
                    Intent intent = new Intent(activityRef.get(), wpActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("reviewAppID", appId);
                    bundle.putInt("gameTypeFlag", 9);
                    bundle.putParcelable("listWordsID", new WordListParcel(word_IDs));
                    bundle.putInt("reviewType", 111);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_SESSION);
                }
            }
        });
        reviewTask.execute(new LoadTaskParams(appId, displayList));
    }

    // Click listeners

    public final boolean onSelectTouch(View view, MotionEvent event) {
        // Returning false lets the checkbox handle the touch as usual and toggle; the flag only
        // marks the next change as made by the user.
        checkedByUser = true;
        return false;
    }

    /**
     * Only a change that follows a user touch sets every group and every child to 1 or 0,
     * including children with a count of zero, then redraws the whole list and recounts. The flag
     * is always reset, so a later setChecked from code is ignored.
     */
    public final void onSelectAllChanged(CompoundButton compoundButton, boolean check) {
        if (checkedByUser) {
            if(displayItems != null && displayItems.size() > 0) {
                for (ProgressSummary topic : displayItems) {
                    topic.setState(check ? 1 : 0);
                    if(topic.getChildren() != null && topic.getChildren().size() > 0) {
                        for (Object row : topic.getChildren())
                            ((ProgressSummary) row).setState(check ? 1 : 0);
                    }
                }
                if (recyclerView.getAdapter() != null)
                    recyclerView.getAdapter().notifyDataSetChanged();
            }

            updateSummary();
            // The label text is chosen from the new state: checked shows the checked text and
            // unchecked shows the unchecked text.
            selectAllLabel.setText(!check ? activityRef.get().getString(StringIds.selectAllUncheckedText) : activityRef.get().getString(StringIds.selectAllCheckedText));
        }

        checkedByUser = false;
    }

    private boolean onStartClick(View view) {
        showExitDialog();
        return false;
    }

    /**
     * headerShown is cleared before dismissHeader runs, so addContinueHeader in the rebuild does
     * not remove index 0 a second time after dismissHeader has already removed the header. Posting
     * defers the view change until the click handling has finished.
     */
    public final void onContinueClick(View view) {
        headerShown = false;
        headerContainer.post(this::dismissHeader);
    }

    /**
     * Acts only on key up, so one back press opens the exit dialog once; returning true stops the
     * activity from handling the same press.
     */
    public final boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return false;
    }

    /**
     * Removes the first-use hint that rebuildList added, when its close button is tapped.
     */
    public final boolean removeHeaderView(View header, View view) {
        headerContainer.removeView(header);
        return false;
    }

    // Helpers

    public final void dismissHeader() {
        // Removes the filter header from index 0, switches to the all-topics filter, stores it and
        // rebuilds. The checkbox is reset from code, so onSelectAllChanged ignores it because
        // checkedByUser is false.
        headerContainer.removeViewAt(0);
        listMode = 1;
        AppPreferences.setHandsFreeSettingsFilter(activityRef.get(), AppUtils.getOrCreateStoredValue(activityRef.get()), appId, listMode);
        rebuildList();
        selectAllCheckBox.setChecked(false);
        selectAllLabel.setText(activityRef.get().getString(StringIds.selectAllUncheckedText));
    }

    /**
     * The root view must be focusable in touch mode and focused, or its key listener never
     * receives the back key.
     */
    public final void requestKeyFocus() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this::onBackKey);
        }
    }

    private void showExitDialog() {
        AppUtils.showFragment(getActivity(), this);
    }

    /**
     * Disabling also shows zero counts in the summary, with the words or phrases format chosen by
     * appId, so a stale count is never left beside a dead button.
     */
    public final void setStartEnabled(boolean enable) {
        if (startButton != null) {
            startButton.setEnabled(enable);
            if (enable) {
                startButton.setAlpha(1f);
            } else {
                startButton.setAlpha(0.6f);
                if (summaryText != null) {
                    summaryText.setText(appId == 2 ? activityRef.get().getString(StringIds.wordsSummaryFormat, "0", "0") : activityRef.get().getString(StringIds.phrasesSummaryFormat, "0", "0"));
                }
            }
        }
    }

    /**
     * Copies the topics of the current filter by calling clone on each one, builds display rows
     * from those copies, and then shows the list or the empty layout. buildTopicItems may replace
     * a row's word ids to drop known words, so it works on the clones and not on the cached lists.
     */
    private void rebuildList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityRef.get()));

        if(displayItems != null && displayItems.size() > 0)
            displayItems.clear();

        ArrayList cloneList = new ArrayList();
        if (getCurrentList() != null) {
            for(Topic topic : getCurrentList()) {
                cloneList.add(topic.clone());
            }
        }

        displayItems = buildTopicItems(cloneList);

        // The filter header is rebuilt on every rebuild, before the tip and hint are added after
        // it in headerContainer.
        addContinueHeader();

        if(displayItems.size() > 0) {
            addProgressTip();

            // The first-use hint is shown once: the preference is set as soon as the hint is
            // inflated, before it is even added.
            if (!AppPreferences.isHandsFreeViewed(activityRef.get()) && headerContainer != null) {
                LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View header = inflater.inflate(ResourceIdsPrimary.firstUseHint, null);
                    if (header != null) {
                        AppPreferences.setHandsFreeViewed(activityRef.get(), true);

                        LinearLayout contHead = (LinearLayout) header.findViewById(ResourceIds.hintCloseButton);
                        if (contHead != null) {
                            new TouchFadeListener(contHead, true).setClickFilter(view -> removeHeaderView(header, view));
                        }

                        headerContainer.addView(header);
                    }
                }
            }

            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            TopicsAdapter adapter = new TopicsAdapter(activityRef.get(), appId, displayItems);
            recyclerView.setAdapter(adapter);
            adapter.setSelectionListener(new TopicsAdapter.SelectionListener() {
                // Sets the group to the new state and passes it on only to children that have at
                // least one item, so empty subtopics never become selected and never add to
                // collectSelectedWords. Only that group's position is redrawn.
                @Override
                public void onGroupStateChanged(int groupPosition, int state) {
                    displayItems.get(groupPosition).setState(state);
                    for(int i = 0; i < displayItems.get(groupPosition).getChildren().size(); i++) {
                        if(displayItems.get(groupPosition).getChildren().get(i).getCount() > 0)
                            displayItems.get(groupPosition).getChildren().get(i).setState(state);
                    }

                    updateSummary();

                    if(recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyItemChanged(groupPosition);
                }

                // Recomputes a group's state after one child changes. The loop ends with selected
                // true only if no child has state 0, and empty true if any child has a nonzero
                // state. Example: children in states 1, 0, 1 give selected false and empty true,
                // so the group becomes 2. For a group in state 0, the code sets 1 when all
                // children are selected, sets 2 when only some are, and leaves it alone when none
                // are. A group in state 1 or 2 becomes 0, 1 or 2 to match.
                @Override
                public void onChildStateChanged(int groupPosition, int childPosition, int state) {
                    displayItems.get(groupPosition).getChildren().get(childPosition).setState(state);

                    // States: 0 = none selected, 1 = all selected, 2 = partly selected
                    boolean selected = true;
                    boolean empty = false;
                    for(int i = 0; i < displayItems.get(groupPosition).getChildren().size(); i++) {
                        if(displayItems.get(groupPosition).getChildren().get(i).getState() == 0)
                            selected = false;
                        else
                            empty = true;

                        // Once both a cleared child and a set child have been seen, neither flag
                        // can change again, so the scan can stop early.
                        if(!selected && empty)
                            break;
                    }

                    if(displayItems.get(groupPosition).getState() != 1 && displayItems.get(groupPosition).getState() != 2) {
                        if(displayItems.get(groupPosition).getState() == 2 || displayItems.get(groupPosition).getState() == 0) {
                            if(selected)
                                displayItems.get(groupPosition).setState(1);
                            else if(empty)
                                displayItems.get(groupPosition).setState(2);
                        }
                    } else if(!selected && !empty)
                        displayItems.get(groupPosition).setState(0);
                    else if(selected)
                        displayItems.get(groupPosition).setState(1);
                    else if(displayItems.get(groupPosition).getState() != 2)
                        displayItems.get(groupPosition).setState(2);

                    updateSummary();

                    if(recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyItemChanged(groupPosition);
                }

                @Override
                public void onScrollToLast() {
                    // Scrolls to the last row, whose index is one less than the row count.
                    recyclerView.smoothScrollToPosition(displayItems.size() - 1);
                }
            });
        } else {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the header added by the previous call, then adds a filter header at index 0 for any
     * filter other than 1. Its reset button leads to onContinueClick and from there back to the
     * all-topics filter.
     */
    public final void addContinueHeader() {
        if(headerShown && headerContainer.getChildCount() > 0)
            headerContainer.removeViewAt(0);
        headerShown = false;

        if(listMode != 1) {
            headerShown = true;

            LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View header = inflater.inflate(ResourceIdsPrimary.filterHeader, null);

                TextView title = header.findViewById(ResourceIds.filterTitle);
                title.setText(getHeaderText());

                View button = header.findViewById(ResourceIds.filterResetButton);
                button.setOnClickListener(view -> onContinueClick(view));

                headerContainer.addView(header, 0);
            }
        }
    }

    /**
     * Shows a tip at most once per created view; tipAdded is set even when no tip is added, so the
     * lookups are not repeated on each rebuild. The tip appears only when the ParamID2 value for
     * the app language is lower than the value for the stored language, and GameProgress returns
     * non-empty text.
     */
    public final void addProgressTip() {
        if(!tipAdded) {
            int langID = queryParamId(AppUtils.getLanguageId(activityRef.get()));
            if (langID < queryParamId(AppUtils.getOrCreateStoredValue(activityRef.get()))) {
                LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View tip = inflater.inflate(ResourceIdsPrimary.progressTip, null);

                    if (tip != null) {
                        TextView text = (TextView) tip.findViewById(ResourceIds.tipText);
                        String toGame = new GameProgress(activityRef.get()).getTipText(appId, langID);

                        if (toGame != null && !toGame.isEmpty()) {
                            text.setText(activityRef.get().getString(StringIds.progressTipFormat, toGame));
                            headerContainer.addView(tip);
                        }
                    }
                }
            }

            tipAdded = true;
        }
    }

    /**
     * Title for the filter header; filter 1 and unknown values give an empty string, though
     * addContinueHeader only asks for a title when the filter is not 1.
     */
    public final String getHeaderText() {
        switch (listMode) {
            case 2: return activityRef.get().getString(StringIds.learningFilterTitle);
            case 3: return activityRef.get().getString(StringIds.learnedFilterTitle);
            case 4: return activityRef.get().getString(StringIds.reviewFilterTitle);
        }
        return "";
    }

    /**
     * Maps listMode to the cached topic tree; every value other than 2, 3 and 4 falls back to all
     * topics. The result can be null before the first load completes, which rebuildList checks
     * for.
     */
    public final ArrayList<Topic> getCurrentList() {
        switch (listMode) {
            case 2:
                return topicsLearning;
            case 3:
                return topicsLearned;
            case 4:
                return topicsReview;
            default:
                return allTopics;
        }
    }

    /**
     * Turns topics into group rows with one child row per subtopic; topics without children are
     * skipped. The icon name is built from the course and topic id, e.g. topic 5 in course 2 gives
     * "d_words_top_5". Without the access level, and with known ids loaded, each subtopic's ids
     * are cut to those not known, and that shortened list replaces the row's ids. Example:
     * subtopics of 4 and 6 ids with 2 known in the first give a group count of 2 + 6 = 8.
     */
    public final ArrayList<ProgressSummary> buildTopicItems(ArrayList input) {
        showAllTopics = AppUtils.hasAccessLevel(getActivity(), appId);
        ArrayList<ProgressSummary> tempItems = new ArrayList<>();
        if (input != null) {
            int totalCount, topicId, iconId;
            String topicTitle;
            for (Object item : input) {
                Topic topic = (Topic) item;
                if(topic.getChildren() != null && topic.getChildren().size() > 0) {
                    totalCount = 0;
                    topicId = topic.getId();
                    topicTitle = topic.getTitle();
                    String icon = "d_" + (appId == 2 ? "words_top_" : "ph_top_") + topicId;
                    iconId = AppUtils.getDrawableIdOrTransparent(activityRef.get(), icon);

                    ArrayList wordItems = new ArrayList();

                    for (Object child : topic.getChildren()) {
                        Topic.Row row = (Topic.Row) child;
                        if(!showAllTopics && !knownIds.isEmpty()) {
                            ArrayList unknownIds = new ArrayList();
                            for(Object id : row.getWordIds()) {
                                if(!knownIds.contains(id)) {
                                    unknownIds.add(id);
                                }
                            }

                            row.setWordIds(unknownIds);
                            totalCount += unknownIds.size();
                        } else
                            totalCount += row.getWordIds().size();

                        int topicRowId = row.getId();
                        String topicRowTitle = row.getTitle();
                        // Child rows keep their word ids as strings, which collectSelectedWords
                        // later relies on when it builds a String array.
                        wordItems.add(new ProgressSummary(topicRowTitle, topicRowId, 0,  row.getWordIds().size(), 0, toStringList(row.getWordIds())));
                    }

                    tempItems.add(new ProgressSummary(topicTitle, topicId, iconId, totalCount, 0, false, wordItems));
                }
            }
        }

        return tempItems;
    }

    /**
     * Every item must be an Integer, as the ids added from cursor getInt are, or the cast throws;
     * null or empty input gives an empty list.
     */
    public final ArrayList toStringList(ArrayList input) {
        ArrayList list = new ArrayList();
        if(input != null && input.size() > 0) {
            for(Object item : input)
                list.add(String.valueOf((Integer) item));
        }

        return list;
    }

    /**
     * Reads ParamID2 from the LanguageDescriptors row for this course, descriptor 1 and the given
     * language. It returns 0 when the database or cursor is missing or no row matches, and takes
     * the first row if several match.
     */
    public final int queryParamId(int languageId) {
        CoursesDatabase coursesDatabase = CoursesDatabase.getInstance(activityRef.get());
        if (coursesDatabase != null) {
            Cursor cursor = coursesDatabase.rawQuery("Select ParamID2 from LanguageDescriptors where AppID = " + appId + " and DescriptorID = " + 1 + " and LanguageID = " + languageId);
            if (cursor != null) {
                int sysLang = 0;

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    sysLang = cursor.getInt(0);
                }
                cursor.close();
                return sysLang;
            }
        }
        return 0;
    }

    /**
     * Reads the distinct ids with any progress in the current stored language, then sorts them by
     * score: below 1 goes to learning, exactly 1 to learned, and higher scores to neither list.
     * With no started ids, both lists keep their previous values, which are null on the first
     * load; loadTopics checks for null before it uses them.
     */
    public final void loadLearningIds() {
        int currLangID = AppUtils.getOrCreateStoredValue(getActivity());

        ArrayList startedIds = new ArrayList();

        Cursor startedItems = UserDataDatabase.getInstance(getActivity()).rawQuery("Select Distinct p_WP_ID from " + (appId == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + currLangID);
        if (startedItems != null) {
            if (startedItems.getCount() > 0) {
                startedItems.moveToFirst();
                while (!startedItems.isAfterLast()) {
                    startedIds.add(startedItems.getInt(0));
                    startedItems.moveToNext();
                }
            }
            startedItems.close();
        }

        if(!startedIds.isEmpty()) {
            learningIds = new ArrayList();
            learnedIds = new ArrayList();
            ArrayList items = new LearningProgressTask(getActivity(), currLangID).getScoresForIds(startedIds, appId);
            if(!items.isEmpty()) {
                for(Object entry : items) {
                    ProgressItem item = (ProgressItem) entry;
                    if(item.getScore() < 1)
                        learningIds.add(item.getId());
                    else if(item.getScore() == 1)
                        learnedIds.add(item.getId());

                }
            }
        }
    }

    /**
     * Favorites of this course's type serve as the review list used by filter 4.
     */
    public final void loadReviewIds() {
        reviewIds = new CourseContentManager(activityRef.get(), AppUtils.getOrCreateStoredValue(activityRef.get())).getFavoriteIdsOfType(appId);
    }

    /**
     * Always builds a new list, so knownIds is never null after this runs, even when no rows
     * match; buildTopicItems uses it to hide known items from users without the access level.
     */
    public final void loadKnownIds() {
        int currLangID = AppUtils.getOrCreateStoredValue(getActivity());

        knownIds = new ArrayList();
        // Same progress table as loadLearningIds, limited to items flagged with isKnow = 1.
        Cursor dictItems = UserDataDatabase.getInstance(getActivity()).rawQuery("Select Distinct p_WP_ID from " + (appId == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + currLangID + " and isKnow = 1");
        if (dictItems != null) {
            if (dictItems.getCount() > 0) {
                dictItems.moveToFirst();
                while (!dictItems.isAfterLast()) {
                    knownIds.add(dictItems.getInt(0));
                    dictItems.moveToNext();
                }
            }
            dictItems.close();
        }
    }

    /**
     * Builds four parallel topic trees in one pass: all subtopics with all their ids, plus
     * learned, learning and review trees that keep only the subtopics and topics that still have
     * matching ids. Each word id is tested against learnedIds, learningIds and reviewIds, so those
     * must be loaded first. Every topic goes into allTopics, even one with no subtopics;
     * buildTopicItems drops those later.
     */
    public final void loadTopics() {
        if (activityRef.get() != null) {
            Database database = AppUtils.getDatabase(activityRef.get(), appId);
            if (database != null) {
                int mainLang = AppUtils.getLanguageId(activityRef.get());
                // Reads every topic with its translation in the app language.
                Cursor dbItems = database.rawQuery("Select top.TopicID, tr.LanguageTranslation from (Select TopicID, OrderID from Topics where TopicID in (Select TopicID from Topics order by OrderID) ) as top Join TopicTranslations as tr on tr.LanguageID = "
                        + mainLang + " and top.TopicID = tr.TopicID");

                if (dbItems != null) {
                    if (dbItems.getCount() > 0) {
                        int forLangID = AppUtils.getLanguageId(activityRef.get());
                        int currLangID = AppUtils.getOrCreateStoredValue(activityRef.get());

                        String secLangSelection;
                        // With the adult filter set to 1, subtopics marked Adult are left out;
                        // otherwise a blank clause is added in its place.
                        if (userSettings.getAdultFilter() == 1) {
                            secLangSelection = "and c.Adult != 1";
                        } else {
                            secLangSelection = " ";
                        }

                        String trTablePrefix = appId == 2 ? "Words_" : "Phrases_";
                        String idWLang = appId == 2 ? "WordID" : "PhraseID";
                        String trTableSuffix = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";

                        // The query table names join the prefix, a language id and the suffix;
                        // e.g. course 2 with language 3 gives "Words_3.WordTranslations". The
                        // first name uses the app language and the second uses the stored
                        // language.
                        String tempWordsLangTable = trTablePrefix + forLangID;
                        String tempWordsLangTSoundTable = trTablePrefix + currLangID;

                        String mainTable = appId == 2 ? "Words" : "Phrases";

                        GameProgress gameHelper = new GameProgress(activityRef.get());
                        String levels = gameHelper.getLevelIds(appId);

                        // Both translation tables are prepared before the queries below refer to
                        // them.
                        database.prepareTempTable(activityRef.get(), tempWordsLangTable);
                        database.prepareTempTable(activityRef.get(), tempWordsLangTSoundTable);

                        allTopics = new ArrayList<>();
                        topicsLearned = new ArrayList<>();
                        topicsLearning = new ArrayList<>();
                        topicsReview = new ArrayList<>();
                        dbItems.moveToFirst();
                        while (!dbItems.isAfterLast()) {
                            ArrayList children, learnedChildren, learningChildren, reviewChildren;
                            int topID = dbItems.getInt(0);
                            String topTr = dbItems.getString(1);

                            Topic parentItem = new Topic(topID, topTr);
                            Topic parentItemLearned = new Topic(topID, topTr);
                            Topic parentItemLearning = new Topic(topID, topTr);
                            Topic parentItemReview = new Topic(topID, topTr);

                            // Picks this topic's subtopics in the allowed levels, with a condition
                            // on a scalar subquery over the topic's presentations whose ids exist
                            // in both translation tables. Results are joined to subtopic
                            // translations in the app language and to Subtopics for the optional
                            // adult clause and the sort order.
                            String query = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topID +
                                    " and LevelID in (" + levels + ") and (Select " + idWLang +
                                    " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" +
                                    levels + ") and TopicID = " + topID + ")) and " + idWLang + " in (Select " + idWLang + " from " +
                                    tempWordsLangTable + trTableSuffix + ") and " + idWLang + " in (Select " + idWLang + " from " + tempWordsLangTSoundTable + trTableSuffix +
                                    ")) != 0 group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " +
                                    forLangID +
                                    " and sub.SubtopicID = tr.SubtopicID Join Subtopics as c on c.SubtopicID = sub.SubtopicID " +
                                    secLangSelection + " order by c.OrderID";

                            Cursor aTopItems = database.rawQuery(query);
                            if (aTopItems != null) {
                                if (aTopItems.getCount() > 0) {
                                    children = new ArrayList();
                                    learnedChildren = new ArrayList();
                                    learningChildren = new ArrayList();
                                    reviewChildren = new ArrayList();

                                    String imagesJoin = (appId == 2 ? " Join Images as b on b.ImageID = a.ImageID " : " ");
                                    String softFilter  = (userSettings.getAdultFilter() == 1 ? " and w.Adult = 0 " : " ");

                                    aTopItems.moveToFirst();
                                    while (!aTopItems.isAfterLast()) {
                                        ArrayList subTopWordsIDs, learnedWordIds, learningWordIds, reviewWordIds;
                                        int subTopID = aTopItems.getInt(0);
                                        String subTopTr = aTopItems.getString(1);

                                        subTopWordsIDs = new ArrayList();
                                        learnedWordIds = new ArrayList();
                                        learningWordIds = new ArrayList();
                                        reviewWordIds = new ArrayList();

                                        // Lists the ids of every presentation in this subtopic's
                                        // groups within the allowed levels that also have a
                                        // main-table row and rows in both translation tables. For
                                        // words an image join is added, the adult filter applies
                                        // to the main table, and the order follows GroupRelations.
                                        String query2 = "Select a." + idWLang +
                                                ", a.ImageID, a.PresentationID from (Select " + idWLang +
                                                ", ImageID, PresentationID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" +
                                                levels + ") and TopicID =  " + topID + " and SubtopicID = " + subTopID +
                                                "))) as a " + imagesJoin +
                                                "Join GroupRelations as c on a.PresentationID = c.PresentationID Join " +
                                                mainTable + " as w Join " + tempWordsLangTable + trTableSuffix + " as q Join " + tempWordsLangTSoundTable + trTableSuffix + " as z on a." +
                                                idWLang + " = w." + idWLang + " and a." + idWLang + " = q." + idWLang + " and a." + idWLang +
                                                " = z." + idWLang + softFilter + " order by c.OrderID";

                                        Cursor aSubTopWords = database.rawQuery(query2);
                                        if (aSubTopWords != null) {
                                            if (aSubTopWords.getCount() > 0) {
                                                aSubTopWords.moveToFirst();
                                                while (!aSubTopWords.isAfterLast()) {
                                                    int wordId = aSubTopWords.getInt(0);
                                                    subTopWordsIDs.add(wordId);

                                                    // A word can land in several filtered lists at once,
                                                    // for example learned and review.
                                                    if(learnedIds != null && learnedIds.contains(wordId))
                                                        learnedWordIds.add(wordId);

                                                    if(learningIds != null && learningIds.contains(wordId))
                                                        learningWordIds.add(wordId);

                                                    if(reviewIds != null && reviewIds.contains(wordId))
                                                        reviewWordIds.add(wordId);

                                                    aSubTopWords.moveToNext();
                                                }
                                            }
                                            aSubTopWords.close();
                                        }

                                        // A subtopic goes into the full tree even when its query
                                        // returned no words; the filtered trees get it only with
                                        // at least one matching id.
                                        children.add(new Topic.Row(subTopID, subTopTr, subTopWordsIDs));
                                        if(learnedWordIds.size() > 0)
                                            learnedChildren.add(new Topic.Row(subTopID, subTopTr, learnedWordIds));

                                        if(learningWordIds.size() > 0)
                                            learningChildren.add(new Topic.Row(subTopID, subTopTr, learningWordIds));

                                        if(reviewWordIds.size() > 0)
                                            reviewChildren.add(new Topic.Row(subTopID, subTopTr, reviewWordIds));

                                        aTopItems.moveToNext();
                                    }
                                    parentItem.setChildren(children);
                                    if(learnedChildren.size() > 0)
                                        parentItemLearned.setChildren(learnedChildren);

                                    if(learningChildren.size() > 0)
                                        parentItemLearning.setChildren(learningChildren);

                                    if(reviewChildren.size() > 0)
                                        parentItemReview.setChildren(reviewChildren);
                                }
                                aTopItems.close();
                            }

                            allTopics.add(parentItem);
                            if(parentItemLearned.getChildren() != null && parentItemLearned.getChildren().size() > 0)
                                topicsLearned.add(parentItemLearned);

                            if(parentItemLearning.getChildren() != null && parentItemLearning.getChildren().size() > 0)
                                topicsLearning.add(parentItemLearning);

                            if(parentItemReview.getChildren() != null && parentItemReview.getChildren().size() > 0)
                                topicsReview.add(parentItemReview);


                            dbItems.moveToNext();
                        }
                    }
                    dbItems.close();
                }
            }
        }
    }

    /**
     * Gathers the ids of every child row whose state is not 0, whatever the group's own state, in
     * list order. The cast to String[] works because buildTopicItems stored the ids as strings
     * through toStringList.
     */
    public final String[] collectSelectedWords() {
        ArrayList ids = new ArrayList();
        if(displayItems != null && !displayItems.isEmpty()) {
            for(ProgressSummary topic : displayItems) {
                if(topic.getChildren() != null && !topic.getChildren().isEmpty()) {
                    for(Object child : topic.getChildren()) {
                        ProgressSummary row = (ProgressSummary) child;
                        if(row.getState() != 0)
                            ids.addAll(row.getWordIds());
                    }
                }
            }
        }

        return (String[])ids.toArray(new String[ids.size()]);
    }

    /**
     * A group in state 1 adds its full count; any other group adds the counts of its children with
     * nonzero state and marks the selection as not full. The estimated seconds are
     * (n·wordTime·factor + n·pause + n)·repeat; e.g. 10 words, wordTime 1, factor 2, pause 1.5 and
     * repeat 2 give (20 + 15 + 10)·2 = 90, shown as "01:30". The pause-loop setting shows an
     * infinity sign instead.
     */
    public final void updateSummary() {
        int totalWords = 0;
        boolean fullSelected = true;

        if(displayItems != null && !displayItems.isEmpty()) {
            fullSelected = true;
            for(ProgressSummary topic : displayItems) {
                if(topic.getState() == 1) {
                    totalWords += topic.getCount();
                    continue;
                }

                if(topic.getChildren() != null && !topic.getChildren().isEmpty()) {
                    for(Object child : topic.getChildren()) {
                        ProgressSummary row = (ProgressSummary) child;
                        if(row.getState() != 0)
                            totalWords += row.getCount();
                    }
                }

                fullSelected = false;
            }
        }

        if(totalWords > 0) {
            setStartEnabled(true);
            String cardsCountString = String.valueOf(totalWords);
            String time;
            // Phrases get two time units per item and words one.
            int wordTime = appId == 2 ? 1 : 2;
            int languageCorrectionFactor = 1;
            // For languages AppUtils does not flag as similar, the time doubles unless the
            // pronunciation setting is 3.
            if(!AppUtils.isSimilarLanguage(getActivity())) {
                int pronunciation = AppPreferences.getHandsFreeSettingsPronunciation(getActivity(), AppUtils.getOrCreateStoredValue(getActivity()), appId);
                languageCorrectionFactor = (pronunciation != 3) ? 2 : 1;
            }

            int repeat = AppPreferences.getHandsFreeRepeatCount(getActivity(), appId);
            boolean noPause = AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity());
            float pause = AppPreferences.getHandsFreeSettingsPause(getActivity(), AppUtils.getOrCreateStoredValue(getActivity()), appId);

            if(noPause) {
                time = "\u221e";
            } else {
                time = DateUtils.formatElapsedTime(Math.round(((totalWords * wordTime * languageCorrectionFactor) + (totalWords * pause) + totalWords) * repeat));
            }

            summaryText.setText(appId == 2 ? activityRef.get().getString(StringIds.wordsSummaryFormat, cardsCountString, String.valueOf(time)) : activityRef.get().getString(StringIds.phrasesSummaryFormat, cardsCountString, String.valueOf(time)));
        } else
            setStartEnabled(false);




        // The checkbox and label are set to match the rows; because checkedByUser is false here,
        // onSelectAllChanged does not push this state back into the rows.
        if(totalWords > 0 && fullSelected) {
            selectAllCheckBox.setChecked(true);
            selectAllLabel.setText(activityRef.get().getString(StringIds.selectAllCheckedText));
        } else {
            selectAllCheckBox.setChecked(false);
            selectAllLabel.setText(activityRef.get().getString(StringIds.selectAllUncheckedText));
        }
    }

    /**
     * Cancels the dialog held in audioPlayer, if one exists and the activity is still reachable.
     */
    private void stopAudio() {
        if (audioPlayer != null && activityRef.get() != null) {
            audioPlayer.cancel();
        }
    }

    /**
     * Creates the non-dismissable dialog once, then shows it again on later calls.
     */
    private void startAudio() {
        if (activityRef.get() != null) {
            if (audioPlayer == null) {
                audioPlayer = new DelayedDialog();
                audioPlayer.disableDismiss();
            }
            audioPlayer.show(activityRef.get());
        }
    }

    //region ASYNC TASK

    public static class DataLoadTask extends BackgroundTask<Void, Void, Void> {

        /**
         * Holds the fragment weakly, so a load that is still running does not keep a destroyed
         * fragment alive; every callback checks that it still exists and is not being removed.
         */
        public final WeakReference activityRef;

        public DataLoadTask(HandsFreeMainFragment context) {
            activityRef = new WeakReference(context);
        }

        @Override
        public Void doInBackground(Void... params) {
            // loadLearningIds and loadReviewIds must run before loadTopics, because loadTopics
            // sorts each word into the learned, learning and review lists.
            if (activityRef.get() != null && !((HandsFreeMainFragment) activityRef.get()).isRemoving()) {
                ((HandsFreeMainFragment) activityRef.get()).loadLearningIds();
                ((HandsFreeMainFragment) activityRef.get()).loadReviewIds();
                ((HandsFreeMainFragment) activityRef.get()).loadTopics();
                ((HandsFreeMainFragment) activityRef.get()).loadKnownIds();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // On success the dialog is cancelled and the list is rebuilt on the main thread from
            // the fields the background step filled.
            super.onPostExecute(result);
            if (activityRef.get() != null && !((HandsFreeMainFragment) activityRef.get()).isRemoving()) {
                ((HandsFreeMainFragment) activityRef.get()).stopAudio();
                ((HandsFreeMainFragment) activityRef.get()).rebuildList();
            }
        }

        @Override
        public void onCancelled() {
            // On cancellation, if the fragment is still present and not being removed, it shows
            // the dialog held in audioPlayer.
            super.onCancelled();

            if (activityRef.get() != null && !((HandsFreeMainFragment) activityRef.get()).isRemoving()) {
                ((HandsFreeMainFragment) activityRef.get()).startAudio();
            }
        }
    }

    //endregion
}
