/*
 * Shows a swipeable sequence of sound-rule pages in a ViewPager2 and builds a TutorialOverlay for
 * each page as it is selected. setupPager makes the opening pages from database queries: two
 * header pages from loadRulesData in tutorial mode, a lesson header page from buildRuleInfo, or a
 * first word page from loadWordAndMedia. It hands learningList to a RulesAdapter and, 500 ms
 * later, starts a LearningItemLoader that appends the remaining pages and refreshes the adapter.
 * Swipes, the arrow buttons and the tutorial's action listener all end in onPageSelected, which
 * moves currentPosition and reports progress, chapter type and title to rulesActivity. A
 * music-stream silence check, a settings content observer and EventBus messages decide when the
 * no-sound pop-up shows, and the page list, rule list, repeat count and positions survive through
 * the saved instance state.
 */
package rules;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.R;
import app.adapters.RulesAdapter;
import events.RulesEvent;
import app.lesson.FormRangeLoader;
import app.lesson.LearningItemLoader;
import app.media.ScreenTracker;
import app.media.ValueHolder;
import app.media.VolumeObserver;
import app.model.FormPosition;
import app.model.LanguageCheck;
import app.model.LearningItem;
import app.model.LearningListHolder;
import app.model.LessonItem;
import app.model.RuleInfo;
import app.model.RuleItem;
import app.model.RulesDataHolder;
import app.model.WordInfo;
import com.google.firebase.perf.FirebasePerformance;
import app.rules.listenfill.BaseFragment;
import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.tutorial.TutorialOverlay;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Reads currentPosition, parentMediaId, lessonMediaId, gameType and rulesActivity from its
 * BaseFragment superclass; currentPosition is the index of the page this fragment treats as shown,
 * and it is moved both by the arrow methods and by onPageSelected.
 */
public class RulesVocabularyFragment extends BaseFragment {

    public Context context;
    public RulesAdapter adapter;
    /**
     * RuleItem list. In normal mode it holds one item per child rule of parentMediaId; in tutorial
     * mode it holds at most six, one per LanguageCheck condition. Index 0 is the rule
     * loadWordAndMedia builds its word page from.
     */
    public ArrayList rulesData;
    /**
     * LearningItem pages shown by the adapter; built in setupPager, appended to by the loader
     * callback and set to null in onDestroyView.
     */
    public ArrayList learningList;
    public ViewPager2 pager;
    /**
     * Background loader for the remaining pages; cancelled in onDestroyView while it has not
     * finished.
     */
    public LearningItemLoader soundTask;
    /**
     * No-sound pop-up looked up in the activity's decor view rather than in this fragment's
     * layout, which is why onDestroyView hides it explicitly.
     */
    public View volumeOverlay;
    /**
     * True while the no-sound pop-up may still be shown by start-up and observer checks; it is
     * read once per view creation and cleared when the user closes the pop-up or selects any page
     * after the first.
     */
    public boolean hintsEnabled;
    public VolumeObserver settingsObserver;
    /**
     * When true the list starts with a lesson header page, which adds one to both the expected
     * page count and the progress denominator.
     */
    public boolean firstRule = true;
    public boolean tutorialAlphabet;
    public boolean paused = false;
    /**
     * How many times each rule is repeated; -1 means not chosen yet, and setupPager picks it with
     * randomSlot right after loading the rules.
     */
    public int limit = -1;
    /**
     * -1 when absent. A word id here makes loadWordAndMedia load that word instead of a random one
     * and triggers moveNotifRuleToFront with notifRuleId.
     */
    public int notifWordId;
    public int notifRuleId;
    /**
     * Static, so its value is shared by every instance of this fragment; it is also saved and
     * restored through the bundle.
     */
    public static int scenePosition = -1;

    public int lastPronuncedSound = 0;
    public TutorialOverlay howTos ;
    /**
     * Chapter type of the shown page; compared on each selection to decide whether the header
     * title changes.
     */
    public int currentRuleType = 0;
    /**
     * Rule media id and word id returned by loadWordAndMedia and passed to LearningItemLoader;
     * both stay 0 when firstRule is true or in tutorial mode.
     */
    public int wordMediaId = 0;
    public int wordRowId = 0;
    public boolean destroyedFlag = false;

    // Whether the pages still have to be built (and loaded in the background).
    public boolean needsReload = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rules_vocabulary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Times the whole view setup; the stop() at the end of this method closes the trace.
        Trace rulesTrace = FirebasePerformance.startTrace("RulesVocabulary");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        pager =  view.findViewById(R.id.vp_rules);
        leftArrow = view.findViewById(R.id.rules_left_arrow_layout);
        rightArrow = view.findViewById(R.id.rules_right_arrow_layout);
        // Read once per view creation; the start-up pop-up and the volume observer act only while
        // this stays true.
        hintsEnabled=AppPreferences.consumeShowNoSoundPerSession(getActivity());


        // With arguments present, a missing firstRule key yields false even though the field
        // starts as true.
        if (getArguments() != null){
            firstRule = getArguments().getBoolean("firstRule", false);
            tutorialAlphabet = getArguments().getBoolean("tutorialAlphabet", false);
            notifWordId = getArguments().getInt("NotifWordID", -1);
            notifRuleId = getArguments().getInt("NotifRuleID", -1);
        }

        // Restores both lists, the positions and the repeat count; any of the holders may be
        // missing, leaving the matching field null and forcing a rebuild.
        if (savedInstanceState != null){//reload the ArrayList and RulesData

            LearningListHolder learningHolder = (LearningListHolder) savedInstanceState.getSerializable("Learning_ArrayList");
            if(null != learningHolder){
                learningList = learningHolder.getList();
            }
            RulesDataHolder rulesHolder = (RulesDataHolder) savedInstanceState.getSerializable("Rules_Data");

            if(null != rulesHolder){
                rulesData = rulesHolder.getList();
            }

            scenePosition = savedInstanceState.getInt("scene_position");
            lastPronuncedSound = savedInstanceState.getInt("lastPronuncedSound");
            // The default of 1 applies only when the key is absent; a saved -1 comes back as -1.
            limit = savedInstanceState.getInt("limit", 1);

            // Rebuild the pages only when the restored list does not hold all of them.
            needsReload = tutorialAlphabet || learningList == null || rulesData == null
                    || limit * rulesData.size() + (firstRule ? 2 : 1) != learningList.size();
        }

        // Must follow the argument and state reads, since setupPager uses needsReload,
        // tutorialAlphabet, firstRule and limit. A restored list counts as complete when its size
        // is limit pages per rule plus one, plus one more with firstRule: limit 2, three rules and
        // firstRule expect 2*3+2 = 8 pages.
        setupPager();

        if (getActivity() != null && getActivity().getWindow() != null) {
            volumeOverlay = getActivity().getWindow().getDecorView().findViewById(R.id.sound_pop_up);
            ImageView closeOverlayButton = getActivity().getWindow().getDecorView().findViewById(R.id.ivCloseNoSound);
            // Enlarges the close button's touch target before its listener is attached.
            AppUtils.expandTouchArea(getActivity(), closeOverlayButton, 2);
            closeOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing also clears hintsEnabled, so later volume observer callbacks for
                    // this view leave the pop-up alone.
                    hintsEnabled = false;
                    volumeOverlay.setVisibility(View.GONE);
                }
            });

            boolean isDeviceSilent = false;

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Volume as a fraction of the maximum: with a maximum of 15, level 1 gives 0.067
                // and counts as silent, level 2 gives 0.133 and does not. A zero level is always
                // silent.
                float currentVolumeLevel = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume((AudioManager.STREAM_MUSIC));
                isDeviceSilent = currentVolumeLevel > 0.1f ? false : true; // -> la cat din total-ul de sunet ramane mai putin de 10% consideram silentios
            }
            if (volumeOverlay != null) {
                // At start the pop-up appears only when the stream is near silent and the
                // per-session hint is still enabled.
                if (isDeviceSilent && hintsEnabled) {
                    volumeOverlay.setVisibility(View.VISIBLE);
                }
            }

            // The observer delivers its callbacks through a Handler created on this thread, and
            // its listener changes the pop-up only while hintsEnabled is true.
            settingsObserver = new VolumeObserver(getActivity(), new Handler(), new VolumeObserver.VolumeListener() {
                @Override
                public void onVolumeChanged(boolean isDeviceSilent) {
                    if (hintsEnabled) {
                        if (isDeviceSilent) {
                            volumeOverlay.setVisibility(View.GONE);
                        } else {
                            volumeOverlay.setVisibility(View.VISIBLE);
                        }
                    }

                }
            });

            // Watches Settings.System and all its descendant URIs; the same observer is
            // unregistered in onDestroyView.
            getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }

        // Only the left arrow gets an initial state here; the right arrow is first updated when a
        // scroll settles.
        leftArrow.setVisibility(currentPosition > 0 ? View.VISIBLE : View.INVISIBLE);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPage();
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });

        rulesTrace.stop();
    }

    /**
     * Builds the TutorialOverlay for the page at index isScene with the given sound id and idle
     * timer. Nothing happens while paused, when the index is past the list, when the page's
     * chapter type is 120, or when neither tutorial mode nor tutorial scene 2 in AppPreferences is
     * active.
     */
    public final void playItemOnScrolled(int isScene, int soundId, long idleTimer) {
        if(!paused && (tutorialAlphabet || AppPreferences.isTutorialScene(context, 2)) && isScene < learningList.size() &&
                ((LearningItem) learningList.get(isScene)).getChapterType() != 120) {

            FormPosition range = null;
            AbstractActivity act = (AbstractActivity) context;
            int frameType = 3;
            // Chapter type 119 pages are built here with no lesson item, so no form range is
            // loaded and frame type 3 is used; other pages look up sound parts by their word id
            // and use frame type 4.
            if (((LearningItem) learningList.get(isScene)).getChapterType() == 119) {
                range = null;
                frameType = 3;
            } else {
                String spn[] = AppUtils.getSoundParts(context, ((LearningItem) learningList.get(isScene)).getLessonItem().getWordId());
                // A range needs at least two sound parts, passed as spn[1] then spn[0]; fewer
                // parts or a null result leave range null.
                if (spn != null && spn.length > 1)
                    range = new FormRangeLoader().loadPosition(spn[1], spn[0]);
                frameType = 4;
            }

            if(range != null)
                range.prepare();

            // Replaces any earlier overlay in howTos, so onPause reaches only the latest one;
            // rulesData must be non-null here because its size is passed in.
            howTos = new TutorialOverlay(act, range, frameType, isScene, false, tutorialAlphabet,
                    idleTimer, soundId, rulesData.size());

            if (tutorialAlphabet) {
                // In tutorial mode the overlay's action smooth-scrolls to the next page, which
                // re-enters onPageSelected and builds the next overlay; on the last page the
                // action does nothing, and every action returns false.
                howTos.setActionListener(new TutorialOverlay.OnActionListener() {
                    @Override
                    public boolean onAction(int soundId) {
                        if (tutorialAlphabet && !paused && pager != null && pager.getAdapter() != null) {
                            int nextPageNumber = pager.getCurrentItem() + 1;
                            adapter.getItemCount();
                            if (nextPageNumber < adapter.getItemCount()) {
                                pager.setCurrentItem(nextPageNumber, true);
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    public LinearLayout leftArrow;
    public LinearLayout rightArrow;
    /**
     * Running fake-drag animation; cancelled before a new one starts so two drags never overlap.
     */
    public Animator scrollAnimator;
    /**
     * Last animated pixel value, used to turn the animator's absolute values into per-frame drag
     * deltas; reset to 0 whenever an animation ends or is cancelled.
     */
    public int scrollOffset = 0;

    /**
     * Builds the first pages, attaches the adapter and page callback, syncs header and progress
     * with currentPosition, and schedules the background loader. Without an activity it does
     * nothing.
     */
    public void setupPager(){
        if (getActivity() != null) {

            // With a complete restored list every query is skipped and the restored pages are
            // shown as they are.
            if(needsReload) {
                learningList = new ArrayList<>();

            // Tutorial mode: the two header pages come from loadRulesData, which also refills
            // rulesData with the tutorial rules.
            if(tutorialAlphabet) {
                learningList = loadRulesData();
            }else {
                // Rules are queried only when none were restored; one RuleItem per child of
                // parentMediaId, in cursor order.
                if(rulesData == null) {
                    Cursor c1 = AlphabetDatabase.getInstance(getActivity()).rawQuery("Select MediaID, InfoS1, TypeID, ParentMediaID, MediaID from Media " +
                            "where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TypeID = 11 and ParentMediaID = " + parentMediaId);
                    rulesData = new ArrayList();

                    if (c1 != null) {
                        if (c1.getCount() > 0) {
                            c1.moveToFirst();
                            while (!c1.isAfterLast()) {
                                rulesData.add(new RuleItem(c1.getInt(0), c1.getString(1), c1.getString(2), c1.getString(3), c1.getString(4), -1));
                                c1.moveToNext();
                            }
                        }
                        c1.close();
                    }

                    // The repeat count is chosen after the rule count is known, so fewer rules get
                    // more repeats.
                    if(limit == -1){
                        limit = randomSlot(rulesData.size());
                    }
                }

                // Reordering happens before loadWordAndMedia reads index 0 and before the loader
                // receives rulesData.
                if(notifWordId != - 1){
                    moveNotifRuleToFront();
                }

                // Only the first row of the lesson query is used; if it returns nothing,
                // buildRuleInfo gets an empty list, returns null and no header page is added.
                if(firstRule) {
                    String q1;
                    Database db = AlphabetDatabase.getInstance(getActivity());
                    q1 = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6 from Media " +
                            "where LanguageID = " + AppUtils.getOrCreateStoredValue(context) +
                            " and TypeID = 9 And MediaID IN(SELECT InfoN2 from Media " +
                            "where TypeID = 7 AND MediaID = " + lessonMediaId + ")";

                    ArrayList vowelRule = new ArrayList();
                    Cursor c3 = db.rawQuery(q1);
                    if (c3 != null) {
                        if (c3.getCount() > 0) {
                            c3.moveToFirst();
                            vowelRule.add(new RuleItem(c3.getInt(0), c3.getString(1), c3.getString(2), c3.getString(3), c3.getString(4), -1));
                        }
                        c3.close();
                    }

                    RuleInfo info = buildRuleInfo(vowelRule);
                    if(info != null)
                        learningList.add(new LearningItem("",
                                119, info, null, null));
                }else {
                    // Otherwise the first page is a word for rulesData.get(0), which
                    // loadWordAndMedia appends itself; at least one rule must exist.
                    int[] func = loadWordAndMedia();
                    wordMediaId = func[0];
                    wordRowId = func[1];
                }
            }
            }

            adapter = new RulesAdapter(getActivity(), learningList, gameType);

            pager.setAdapter(adapter);
            // All page changes pass through this callback, whether from a swipe, an arrow button
            // or the tutorial's action listener.
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);

                    // Arrows are updated only once the scroll settles, so they reflect the final
                    // page; the right arrow hides on the last page.
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        leftArrow.setVisibility(currentPosition > 0 ? View.VISIBLE : View.INVISIBLE);
                        rightArrow.setVisibility(currentPosition != learningList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Selecting any page after the first retires the no-sound pop-up for this
                    // view.
                    if (position > 0 && volumeOverlay != null) {
                        hintsEnabled = false;
                        volumeOverlay.setVisibility(View.GONE);
                    }

                    if (learningList != null && learningList.size() > position) {

                    // currentPosition still holds the page being left, so a RulesEvent with code 2
                    // and that page's word id is posted before the position moves.
                    boolean firstRuleScrolled = currentPosition < learningList.size() && ((LearningItem) learningList.get(currentPosition)).getLessonItem() != null;
                    if (firstRuleScrolled) {
                            EventBus.getDefault().post(new RulesEvent(2, ((LearningItem) learningList.get(currentPosition)).getLessonItem().getWordId()));
                    }


                    currentPosition = position;

                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("who", 1);
                    data.putInt("what", ((LearningItem) learningList.get(position)).getChapterType());

                    msg.setData(data);

                    // Chapter type 120 pages get no overlay. Others use the lesson item's sound
                    // id, or -1 without one, plus an idle timer of 900, and onWordSelected
                    // receives the word id.
                    if (((LearningItem) learningList.get(position)).getChapterType() != 120) {
                        int sound = -1;
                        int timer = 900;

                        if(((LearningItem) learningList.get(position)).getLessonItem() != null) {
                            sound = ((LearningItem) learningList.get(position)).getLessonItem().getSoundId();
                            onWordSelected(((LearningItem) learningList.get(position)).getLessonItem().getWordId());
                        }

                        playItemOnScrolled(currentPosition, sound, timer);
                    }

                    // The title animates only when the chapter type differs from the previously
                    // shown page.
                    boolean changeTitle = false;
                    if(currentRuleType != ((LearningItem) learningList.get(position)).getChapterType())
                        changeTitle = true;
                    currentRuleType = ((LearningItem) learningList.get(position)).getChapterType();

                    int firstRulePage = firstRule ? 1 : 0;
                    // Progress is the page number over limit*rules + header + 1: with limit 2,
                    // three rules and firstRule, index 3 gives 4/8 = 0.5 and the last of the 8
                    // pages gives 1.0.
                    float barProgress = ((float)(currentPosition + 1))/((float)(((limit * rulesData.size() + firstRulePage) + 1)));

                    rulesActivity.updateProgress(true, barProgress);
                    rulesActivity.setCurrentChapterType(currentRuleType);
                    rulesActivity.updateTitle(AppUtils.getMediaOrGameName(context, 1, currentRuleType), changeTitle);
                    }
                }

            });

            // Guards against an empty list, such as when no word or header page could be built.
            if (currentPosition < learningList.size()) {
                currentRuleType = ((LearningItem) learningList.get(currentPosition)).getChapterType();
            }
            rulesActivity.setCurrentChapterType(currentRuleType);
            // The last argument tells the header whether the first page is shown.
            rulesActivity.setupHeader(1, 101, AppUtils.getMediaOrGameName(context, 1, currentRuleType), currentPosition == 0);

            int currentLength = learningList.size();

            // A non-zero position is applied without animation and reports progress through
            // onPageSelected; at position 0 no page change fires, so the first progress value is
            // reported here with false instead of true.
            if(currentPosition != 0)
                pager.setCurrentItem(currentPosition);
            else if(rulesData != null && !rulesData.isEmpty()){
                float barProgressRules = ((float)(currentPosition + 1))/((float)(((limit * rulesData.size() + (firstRule ? 1 : 0) + 1))));
                rulesData.size();
                rulesActivity.updateProgress(false, barProgressRules);
            }

            // The loader starts 500 ms after setup. needsReload is checked inside the delayed task
            // and cleared once the loader is executed, so a complete restored list never starts
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (needsReload) {
                        soundTask = new LearningItemLoader(rulesData, parentMediaId, limit, wordMediaId, wordRowId, tutorialAlphabet);
                        soundTask.setListener(new LearningItemLoader.LearningItemCallback() {
                            @Override
                            public boolean onItemLoaded(LearningItem item) {
                                // The null check drops items that arrive after onDestroyView
                                // cleared the list; each accepted item triggers a full adapter
                                // refresh.
                                if (learningList != null) {
                                    learningList.add(item);

                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                return false;
                            }
                        });
                        soundTask.execute(context);
                        needsReload = false;
                    }
                }
            }, 500);
        }
    }

    // --- afiseaza pagina precedenta ---
    public void showPreviousPage() {
        // currentPosition moves first; onPageSelected then sets it to the page actually selected.
        if (pager != null && pager.getAdapter() != null && currentPosition > 0) {
            currentPosition--;
            pager.setCurrentItem(currentPosition, true);
        }
    }

    // --- afiseaza urmatoarea pagina la atingerea lui next ---
    public void showNextPage() {
        if (pager != null && pager.getAdapter() != null) {
            // Stops on the last page, so currentPosition never passes the list end.
            if (currentPosition >= learningList.size() - 1) return;
            currentPosition++;
            // Right-to-left languages and releases before Android P use a plain smooth scroll;
            // only left-to-right layouts on P and later take the fake-drag path.
            if (AppUtils.isRtlLanguage(getContext())) {
                pager.setCurrentItem(currentPosition, true);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                pager.setCurrentItem(currentPosition, true);
            } else
            {
                // Animate the page change through a fake drag.
                if (scrollAnimator != null)
                    scrollAnimator.cancel();
                // If beginFakeDrag returns false the new animator is created but not started, and
                // currentPosition has already been advanced.
                scrollAnimator = createScrollAnimator(true);
                if (pager.beginFakeDrag())
                    scrollAnimator.start();
            }
        }
    }

    /**
     * Animates from 0 to pager width minus 1 over 700 ms with accelerate-decelerate easing,
     * dragging the pager by each frame's change. forward drags with negative pixels. A 1080-pixel
     * pager is dragged 1079 pixels in total, and endFakeDrag then lets the pager settle.
     */
    public final Animator createScrollAnimator(final boolean forward) {
        ValueAnimator scrollAnimator = ValueAnimator.ofInt(0, pager.getWidth() - 1);
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Ends the drag only while one is active and the fragment is still attached; a
                // NullPointerException is swallowed, and scrollOffset is reset either way so the
                // next animation starts its deltas from 0.
                try {
                    if (pager != null && pager.isFakeDragging() && !isRemoving() && isAdded()) {
                        pager.endFakeDrag();
                    }
                } catch (NullPointerException e) {

                }
                scrollOffset = 0;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Same ending as a finished animation, so cancelling in showNextPage leaves the
                // pager out of fake-drag mode.
                try {
                    if (pager != null && pager.isFakeDragging() && !isRemoving() && isAdded()) {
                        pager.endFakeDrag();
                    }
                } catch (NullPointerException e) {

                }
                scrollOffset = 0;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // On a repeat the drag is ended and begun again from offset 0.
                try {
                    if (pager != null && pager.isFakeDragging() && !isRemoving() && isAdded()) {
                        pager.endFakeDrag();
                    }
                    scrollOffset = 0;
                    if (pager != null)
                        pager.beginFakeDrag();
                } catch (NullPointerException e) {
                    scrollOffset = 0;
                }
            }
        });

        scrollAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    // Example: values 0, 120 and 300 yield drags of -120 then -180 when forward,
                    // and +120 then +180 otherwise.
                    int currentOffset = (int) animation.getAnimatedValue();
                    int deltaOffset = currentOffset - scrollOffset;
                    scrollOffset = currentOffset;
                    // Frames with no change are skipped; exceptions thrown by the drag are logged
                    // instead of propagating.
                    if (pager != null && pager.isFakeDragging() && !isRemoving() && isAdded() && deltaOffset != 0) {
                        pager.fakeDragBy(deltaOffset * (forward ? -1 : 1));
                    }
                } catch (NullPointerException npe) {
                    Log.e("oijesdfvoire", "oijesdfvoire:" + npe.getMessage());
                } catch (IllegalStateException e) {
                    Log.e("oijesdfvoire", "IllegalStateException " + e.getMessage());
                }
            }
        });

        scrollAnimator.setDuration(700);

        return scrollAnimator;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears paused so selections made after returning build overlays again.
        paused = false;

        new ScreenTracker().trackScreen(getActivity(), "screen_alpha_rules_vocabulary_game");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here and in onResume, set in onPause; playback on scroll and tutorial page turns
        // are ignored while paused.
        paused = false;
        // The registration check prevents a second register call; onStop unregisters, so events
        // arrive only between start and stop.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        destroyedFlag = true;
        paused = true;
        // Only the most recent overlay is paused.
        if(howTos != null)
            howTos.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        destroyedFlag = false;

        // cancel(true) may interrupt the loader's background work; a finished loader is left
        // alone.
        if (soundTask != null && soundTask.getStatus() != AsyncTask.Status.FINISHED) {
            soundTask.cancel(true);
        }

        // Clearing the list makes any late loader callback drop its item instead of adding to a
        // detached adapter.
        learningList = null;
        soundTask = null;

        if (volumeOverlay != null) {
            volumeOverlay.setVisibility(View.GONE);
        }

        // Pairs with the registration in onViewCreated so the observer does not outlive the view.
        if (getActivity() != null && settingsObserver != null)
            getActivity().getContentResolver().unregisterContentObserver(settingsObserver);

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lists are wrapped in holders so they can be stored as Serializable values; onViewCreated
        // reads them back under the same keys.
        outState.putSerializable("Learning_ArrayList", new LearningListHolder(learningList));
        outState.putSerializable("Rules_Data", new RulesDataHolder(rulesData));
        outState.putInt("scene_position", scenePosition);
        outState.putInt("lastPronuncedSound", lastPronuncedSound);
        outState.putInt("limit", limit);
    }

    /**
     * Runs on the main thread. Only value 1 triggers the volume check, and unlike the start-up
     * check it shows the pop-up whenever the stream is near silent, whatever hintsEnabled holds;
     * it never hides the pop-up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ValueHolder valueHolder) {
        if(valueHolder != null) {
            if (valueHolder.getValue() == 1 && getActivity() != null) {
                float currentVolumeLevel = 0;

                boolean isDeviceSilent = false;

                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    currentVolumeLevel = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume((AudioManager.STREAM_MUSIC));
                    isDeviceSilent = currentVolumeLevel > 0.1f ? false : true; // -> la cat din total-ul de sunet ramane mai putin de 10% consideram silentios
                }

                if (volumeOverlay != null && isDeviceSilent) {
                    volumeOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Picks how many times each rule is repeated, based on the number of rules.
    public final int randomSlot(int count){
        // Repeat count per rule from the rule count: 1 rule gives 5 or 6, 2 give 3 or 4, 3 give 2
        // or 3, 4 give 1 or 2; 0 or 5 and more rules give 1.
        int ret = 1;

        // A negative count also reaches the default branch and yields 1.
        switch (count){
            case 1:{
                Random r = new Random();
                ret = r.nextInt(2) + 5;
                break;
            }
            case 2:{
                Random r = new Random();
                ret = r.nextInt(2) + 3;
                break;
            }
            case 3:{
                Random r = new Random();
                ret = r.nextInt(2) + 2;
                break;
            }
            case 4:{
                Random r = new Random();
                ret = r.nextInt(2) + 1;
                break;
            }
            default: break;
        }
        return ret;
    }

    /**
     * Moves the first rule whose media id equals notifRuleId to index 0, keeping the others in
     * order. Inserting at 0 shifts the match to poz + 1, which is then removed: [A,B,C] with C
     * matching becomes [C,A,B,C], then [C,A,B]. With no match the list is unchanged.
     */
    public final void moveNotifRuleToFront(){
        for (int poz = 0; poz < rulesData.size(); poz++){
            if(((RuleItem)rulesData.get(poz)).getMediaId() == notifRuleId){
                rulesData.add(0, (RuleItem)rulesData.get(poz));
                rulesData.remove(poz + 1);
                break;
            }
        }

        for (int poz = 0; poz < rulesData.size(); poz++){

            int idRegulei = ((RuleItem)rulesData.get(poz)).getMediaId();
            String idSunetuluiRegulei = ((RuleItem)rulesData.get(poz)).getName();
        }
    }

    /**
     * Returns the tutorial header pages and, as a side effect, replaces rulesData with the
     * tutorial rules. Without an activity it returns an empty list and leaves rulesData untouched.
     */
    public final ArrayList loadRulesData(){
        ArrayList output = new ArrayList<>();
        if (getActivity() != null) {
            // Two passes, one for InfoS6 "vowel" and one for "cons", each taking at most one row;
            // a pass with no row adds no page, so zero to two header pages result.
            for(int poz = 0; poz < 2; poz++) {

                String tabCharcter = "vowel";
                if(poz == 1)
                    tabCharcter = "cons";
                String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6 from Media " +
                        "where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TypeID = 9 " +
                        "And InfoS6 = '" + tabCharcter + "' Limit 1";

                Cursor c = AlphabetDatabase.getInstance(getActivity()).rawQuery(query);

                ArrayList vowelRule = null;
                if (c != null) {
                    if (c.getCount() > 0) {
                        vowelRule = new ArrayList();
                        c.moveToFirst();

                        vowelRule.add(new RuleItem(c.getInt(0),
                                c.getString(1), c.getString(2), c.getString(3), c.getString(4), -1));

                    }
                    c.close();
                }

                if (vowelRule != null && !vowelRule.isEmpty()) {
                    RuleInfo info = buildRuleInfo(vowelRule);
                    if (info != null) {
                        output.add(new LearningItem("",
                                119, info, null, null));
                    }
                }
            }

            // rulesData is emptied or created before the refill so only tutorial rules remain in
            // it.
            String q1 = "";
            if(rulesData != null && rulesData.size() > 0)
                rulesData.clear();
            else
                rulesData = new ArrayList();

            // Six conditions, each tagged with a type from 1 to 6 that is stored in the resulting
            // RuleItem; the first condition matches several InfoS1 substrings at once.
            ArrayList tabs = new ArrayList();
            tabs.add(new LanguageCheck("(InfoS1 LIKE ('%vowel%') or InfoS1 LIKE ('%vowel%') or InfoS1 LIKE ('%cons%') or InfoS1 LIKE ('%letter%') or " +
                    "InfoS1 LIKE ('%vowelcons%') or InfoS1 LIKE ('%diphthong%') or InfoS1 LIKE ('%triphthong%') or InfoS1 LIKE ('%vowelcons%'))", 1));
            tabs.add(new LanguageCheck("InfoS1 LIKE ('%begin%')", 2));
            tabs.add(new LanguageCheck("InfoS1 LIKE ('%end%')", 3));
            tabs.add(new LanguageCheck("\u2205", 4));
            tabs.add(new LanguageCheck("InfoS1 LIKE ('%,stressed%')", 5));
            tabs.add(new LanguageCheck("InfoS1 LIKE ('%,unstressed%')", 6));

            for (int i = 0; i < tabs.size(); i++) {

                // The condition equal to the marker character gets its own query: the first child
                // of any type-9 media whose InfoS1 equals that character. All others take the
                // shortest matching type-11 InfoS1 for the current language.
                if(((LanguageCheck)tabs.get(i)).getCondition().equalsIgnoreCase("\u2205")){
                    q1 = "Select MediaID, InfoS1, TypeID, ParentMediaID from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " " +
                            "and ParentMediaID in(Select MediaID from Media where TypeID = 9 " +
                            "and InfoS1 LIKE ('\u2205')) Limit 1";
                }else {
                    q1 = "Select MediaID, InfoS1, TypeID, ParentMediaID from Media " +
                            "where TypeID = 11 and LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and " + ((LanguageCheck) tabs.get(i)).getCondition() + " ORDER BY LENGTH(InfoS1) ASC LIMIT 1";
                }
                Cursor c = AlphabetDatabase.getInstance(getActivity()).rawQuery(q1);

                // At most one rule per condition; conditions with no row are skipped, so rulesData
                // can end up with fewer than six items.
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        rulesData.add(new RuleItem(c.getInt(0),
                                c.getString(1), c.getString(2), c.getString(3), "", ((LanguageCheck)tabs.get(i)).getType()));

                        ((LanguageCheck)tabs.get(i)).getCondition();
                        c.getString(1);
                    }
                    c.close();
                }
            }
        }
        return output;

    }

    /**
     * Turns the first RuleItem of the list into a RuleInfo for a header page; the rest of the list
     * is ignored, and a null or empty list returns null.
     */
    public final RuleInfo buildRuleInfo(ArrayList data) {
        if(data != null && !data.isEmpty()) {
            // Labels and descriptions come from two fixed media entries, one shown for vowel and
            // vowelcons sounds and the other for cons sounds.
            String vowelLabel = "[" + AppUtils.getMediaInfo(context, "InfoShort", 56) + "]";
            String consonantLabel = "[" + AppUtils.getMediaInfo(context, "InfoShort", 55) + "]";

            String vowelText = AppUtils.getMediaInfo(context, "Info", 56);
            String consonantText = AppUtils.getMediaInfo(context, "Info", 55);


            // The title joins name and suffix with no separator, and the transcription is wrapped
            // in slashes.
            String title = ((RuleItem) data.get(0)).getName() + ((RuleItem) data.get(0)).getSuffix();
            String transcription = "/" + ((RuleItem) data.get(0)).getTranscription() + "/";
            String typeLabel = "";
            String typeText = "";

            // The sound type is trimmed before comparing; any other type leaves the label and text
            // empty.
            if (((RuleItem) data.get(0)).getSoundType().trim().equals("vowel")) {
                typeLabel = vowelLabel;
                typeText = vowelText;
            } else if (((RuleItem) data.get(0)).getSoundType().trim().equals("cons")) {
                typeLabel = consonantLabel;
                typeText = consonantText;
            } else if (((RuleItem) data.get(0)).getSoundType().trim().equals("vowelcons")) {
                typeLabel = vowelLabel;
                typeText = vowelText;
            }

            return new RuleInfo(((RuleItem) data.get(0)).getMediaId(), title, transcription, typeLabel, typeText);
        }
        return null;
    }

    /**
     * Appends one chapter type 101 page for rulesData.get(0) and returns {rule media id, word id}.
     * It needs a non-empty rulesData and a non-null learningList; without an activity it returns
     * {0, 0} and adds nothing.
     */
    public final int[] loadWordAndMedia(){
        int[] wareOutput = new int[2];

        String q1 = "";

        if (getActivity() != null) {

            int countSound = 0;

            int ruleMediaId = ((RuleItem) rulesData.get(0)).getMediaId();
            Database db = AlphabetDatabase.getInstance(getActivity());

            // Without a notification word, one random word under the rule (type 14 children) is
            // picked; with one, that exact word is loaded.
            if(notifWordId == -1)
                q1 = "Select c.WordID, d.InfoS3, c.Word, c.WordRep, c.simbol from " +
                    "(Select b.WordID as WordID, b.Word as Word, b.WordRep as WordRep, b.simpol as simbol from " +
                    "(Select MediaID, InfoS1 from Media " +
                    "where MediaID in (Select ParentMediaID from Media " +
                    "where MediaID = " + ruleMediaId + ")) as a " +
                    "JOIN WordParameters as b " +
                    "where WordID in (Select MediaID from Media " +
                    "where ParentMediaID = " + ruleMediaId + " and TypeID = 14)) " +
                    "as c Left JOIN Media as d " +
                    "where d.MediaID = c.WordID " +
                    "order by random() Limit 1";
            else
                q1 = "Select a.MediaID, a.InfoS3, a.InfoS1, b.WordRep, b.simpol from (Select MediaID, InfoS1, InfoS3 from Media " +
                        "where MediaID = " + notifWordId + ")" +
                        "as a Left Join WordParameters as b on b.WordID = a.MediaID";

            Cursor c3 = db.rawQuery(q1);

            int savedMediaId = 0;
            int savedWordDbId = 0;
            String savedWordTranscription = "";
            String savedWord = "";
            String savedSound = "";
            String info = "";
            String parentInfo = "";
            String savedSoundsStr = "";
            WordInfo winfo = null;
            LessonItem lessonItem = null;

            if (c3 != null) {
                if (c3.getCount() > 0) {
                    c3.moveToFirst();
                    savedWordDbId = c3.getInt(0);
                    // Three fixed colour codes in the stored transcription are swapped for
                    // AppUtils highlight colours 1, 2 and 3.
                    savedWordTranscription = c3.getString(3).replace("#00AFF0", AppUtils.getHighlightColor(context, 1));
                    savedWordTranscription = savedWordTranscription.replace("#363636", AppUtils.getHighlightColor(context, 2));
                    savedWordTranscription = savedWordTranscription.replace("#868686", AppUtils.getHighlightColor(context, 3));
                    savedWord = c3.getString(2);
                    savedMediaId = c3.getInt(0);
                    savedSound = c3.getString(1);
                    savedSoundsStr = c3.getString(4);

                    q1 = "Select InfoS1 from Media " +
                            "where MediaID in (Select ParentMediaID from Media " +
                            "where MediaID = " + ruleMediaId + ")";

                    // parentInfo is the InfoS1 of the rule's parent; it stays empty when the
                    // parent has no row.
                    Cursor parentCursor = db.rawQuery(q1);

                    if (parentCursor != null) {
                        if (parentCursor.getCount() > 0) {
                            parentCursor.moveToFirst();
                            parentInfo = parentCursor.getString(0);
                        }
                        parentCursor.close();
                    }

                    // The symbol column is a comma separated list of single characters; "e" stands for -1.
                    String s = "";
                    String d = "";
                    String e = "";
                    String g = "";
                    String h = "";
                    // Each non-comma character fills the next of five slots, so every value must
                    // be a single character and a sixth character is ignored. "a,2,e,3,4" gives s
                    // "a", d "2", e "-1", g "3", h "4".
                    for (int i = 0; i < savedSoundsStr.length(); i++) {
                        if (savedSoundsStr.charAt(i) == ',') {
                            continue;
                        } else {
                            switch (countSound) {
                                case 0: {
                                    s = Character.toString(savedSoundsStr.charAt(i));
                                    break;
                                }
                                case 1: {
                                    d = Character.toString(savedSoundsStr.charAt(i));
                                    break;
                                }
                                case 2: {
                                    e = Character.toString(savedSoundsStr.charAt(i));
                                    if(e.equals("e")){
                                        e = "-1";
                                    }
                                    break;
                                }
                                case 3: {
                                    g = Character.toString(savedSoundsStr.charAt(i));
                                    if(g.equals("e")){
                                        g = "-1";
                                    }
                                    break;
                                }
                                case 4: {
                                    h = Character.toString(savedSoundsStr.charAt(i));
                                    if(h.equals("e")){
                                        h = "-1";
                                    }
                                    break;
                                }
                            }
                            countSound++;
                        }
                    }

                    // Integer.parseInt needs d, e, g and h to be filled with digits or "e"; fewer
                    // than five symbols leave empty slots and make it throw NumberFormatException.
                    winfo = new WordInfo(savedWordTranscription, savedWord, Integer.parseInt(g), Integer.parseInt(h),
                            Integer.parseInt(e), "", "", savedWord.length(), true, s, Integer.parseInt(d), new int[]{0,1}, null);


                    // The translation uses AppUtils.getLanguageId, not the stored value used for
                    // the Media queries, and info stays empty when no translation row exists.
                    q1 = "Select Info from MediaTranslations " +
                            "where LanguageID = " + AppUtils.getLanguageId(context) +
                            " and MediaID = " + savedMediaId;

                    Cursor translationCursor = db.rawQuery(q1);

                    if (translationCursor != null) {
                        if (translationCursor.getCount() > 0) {
                            translationCursor.moveToFirst();
                            info = translationCursor.getString(0);
                        }
                        translationCursor.close();
                    }

                    int type = 0;
                    int id = 0;
                    // type becomes the parent of the rule's grandparent and id the rule's parent;
                    // both stay 0 when the chain has no row.
                    q1 = "Select a.ParentMediaID, b.MediaID from (Select ParentMediaID from Media " +
                            "where MediaID in (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where mediaID = " + ruleMediaId + "))) as a " +
                            "Join Media as b " +

                            "where MediaID in (Select ParentMediaID from Media " +
                            "where MediaID = " + ruleMediaId + ")";

                    Cursor parentsCursor = db.rawQuery(q1);

                    if (parentsCursor != null) {
                        if (parentsCursor.getCount() > 0) {
                            parentsCursor.moveToFirst();
                            type = parentsCursor.getInt(0);
                            id = parentsCursor.getInt(1);
                        }
                        parentsCursor.close();
                    }

                    // The form range start and end are looked up by the rule's name.
                    FormRangeLoader rangeLoader = new FormRangeLoader(context);
                    lessonItem = new LessonItem(type, id, ruleMediaId, savedMediaId, savedWordTranscription, savedWord, info, savedSound, parentInfo,
                            winfo, rangeLoader.getRangeStart(((RuleItem) rulesData.get(0)).getName()),
                            rangeLoader.getRangeEnd(((RuleItem) rulesData.get(0)).getName()), -1);
                }
                c3.close();
            }

            // The page is added even when no word row was found, in which case its lesson item is
            // null.
            learningList.add(new LearningItem(((RuleItem) rulesData.get(0)).getName(), 101, null, lessonItem, null));

            // The word id is 0 when the word query returned no row.
            wareOutput[0] = ruleMediaId;
            wareOutput[1] = savedWordDbId;
        }

        return wareOutput;
    }
}
