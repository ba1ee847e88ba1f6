/*
 * Builds and refreshes a vertical list of topic cards for one language course, reading topics and
 * subtopics from one of three database classes chosen by appType (1 alphabet, 2 words, anything
 * else phrases). generate() compares the stored course, interface language, premium state,
 * settings and level ids with those of the last finished pass and clears the cached lists when any
 * differ, then starts an ExampleThread that builds one DashboardItem per topic id into
 * displayItems. Binding then runs one item at a time on the UI thread: loadItemAsync,
 * bindItemView, configureItemView and generateNext call each other in a chain until no index is
 * left, when the saved ids are updated and onGenerated fires. Tapping a topic header loads its
 * subtopic cards into an ExpandableCard and scrolls the NestedScrollView to it. The fields items,
 * mediaIds, topicIds, displayItems, scrollTarget and pendingScrollIndex carry state between these
 * steps.
 */
package app.billing;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import app.challenge.ChallengeManager;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import dashboard.DashboardCard;
import dashboard.DashboardItem;
import dashboard.ProgressValues;

import dialogs.MessageDialog2;
import dialogs.ProgressDialog;

import events.GameEvent;
import models.UserSettings;

import hint.HintController;
import hint.HintOptions;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import org.greenrobot.eventbus.EventBus;

import androidx.core.content.ContextCompat;

import ui.Logger;

import xc.ExpandableCard;

/**
 * The context and both views are held only through weak references, and most methods call get() on
 * them directly, so every method here expects the Activity and its views to still exist when it
 * runs.
 */
public class CourseDashboard {

    /**
     * Position codes for a topic card, computed by getTopicPosition from its index in mediaIds:
     * first, middle or last, or 5 for a fresh alphabet pass with a single topic; configureItemView
     * adds a bottom margin for codes 3 and 5.
     */
    private static final int POS_FIRST_CARD = 1;
    private static final int POS_MIDDLE_CARD = 2;
    private static final int POS_LAST_CARD = 3;
    private static final int POS_ONLY_CARD_WITH_LEVELS = 5;

    /**
     * Sentinel ids for cards that have no database row: -146 is the extra card appended after the
     * last words/phrases subtopic, -145 the tutorial card placed first in a rules list; both are
     * compared with getId() to pick layouts, heights and click handling.
     */
    private static final int WP_MORE_FOLDER_BUTTON = -146;
    private static final int WP_TOTORIAL_FOLDER = -145;

    /**
     * Delay in milliseconds before the scrollY animation that follows an expansion when appType is
     * 1; other app types start it with no delay. ANIMATION_DURATION is the length of those scrollY
     * animations.
     */
    private static final int DELAY_TIME = 200;
    private static final long ANIMATION_DURATION = 400;

    /**
     * Set only by the five-argument constructor; with the two-argument constructor they stay null,
     * and bindItemView then does nothing, so binding cards needs the constructor that takes the
     * views.
     */
    public WeakReference<NestedScrollView> scrollViewRef;
    public WeakReference<LinearLayout> linearLayoutRef;

    public final WeakReference<Context> contextRef;
    public final int appType;

    /**
     * Values the current pass uses; generate() replaces them only when it detects a change. The
     * saved* and lastLevelIds fields take these values only when generateNext runs out of items,
     * so during a pass that follows a change the two sets differ and isItemChanged reports every
     * item as changed.
     */
    public int languageId;
    public int interfaceLanguageId;
    public String levelIds;

    public int savedLanguageId; //hold lastly generated language id
    public int savedInterfaceLanguageId; //hold lastly generated interface language id
    /**
     * isPremium keeps the subscription state seen by the last generate() and is compared with the
     * live state on the next call. ready is cleared when a pass starts and set once the first
     * changed item starts binding; sendItemBack only moves on to the next item while it is true.
     */
    public boolean isPremium, ready;

    /**
     * Level ids as of the last finished pass; isItemChanged and isCurrentCourse compare it,
     * ignoring case, with levelIds, and generate() calls equalsIgnoreCase on it, so it must never
     * be null.
     */
    public String lastLevelIds;

    /**
     * scrollTarget follows the scroll position through the listener set in the five-argument
     * constructor and is overwritten with a card's top plus 7 dp before animated scrolls.
     * pendingScrollIndex is -1 when no scroll is waiting; scrollAfterLayout sets it to a topic
     * order and scrollIfReachedPending clears it once it scrolls.
     */
    public int scrollTarget;
    public int pendingScrollIndex = -1;
    /**
     * Entry card of the first subtopic of the first topic in the words app (appType 2); set in
     * bindCardContent and used as the anchor in showHintOverlay, which does nothing while it is
     * null.
     */
    public View firstCardView;
    public UserSettings userSettings;
    /**
     * Recreated in every generate() for the current languageId, so counts always come from the
     * course being built; the five-argument constructor leaves it null until then.
     */
    public LearningProgressTask dbHelper;
    /**
     * Thread of the running pass; generate() and destroy() cancel it before anything else.
     */
    public ExampleThread thread;

    /**
     * items holds the list last shown, passed into generate(), from which opened state, cards and
     * previous progress are carried over and unchanged rows are detected. mediaIds is the ordered
     * topic id list from the database, cached until generate() clears it. topicIds lists the ids
     * still to display; the thread prunes ids that produce no item from both lists.
     */
    public ArrayList<DashboardItem> items;
    public ArrayList<Integer> mediaIds;
    public ArrayList<Integer> topicIds;

    /**
     * Items built by the current thread, in the same order as topicIds after pruning; generateNext
     * reads both lists with the same index, so the two must stay the same length.
     */
    public final ArrayList<DashboardItem> displayItems = new ArrayList<>();
    public AsyncLayoutInflater viewInflaterHelper;

    /**
     * fresh is true when generate() got no topic ids or discarded them; it selects code 5 in
     * getTopicPosition and lets the thread update lastIndex. cachedLevel and cachedVersion keep
     * the adult mode and version from the last generate(), -1 before the first. lastIndex is the
     * topic count passed to onGenerated.
     */
    public boolean fresh = false;
    public int cachedLevel = -1;
    public int cachedVersion = -1;
    public int lastIndex = 0;


    /**
     * Created on first use by getListenerHolder; every callback site checks both the holder and
     * its listener for null, so a dashboard with no listener still builds.
     */
    public ListenerHolder listenerHolder;

    public static class ListenerHolder {
        public DashboardListener listener;
    }

    public interface DashboardListener {
        /**
         * Called once, when generateNext finds no index left, after the saved ids have been
         * updated.
         */
        void onGenerated(int lastIndex);

        /**
         * Called when a topic header or unlocked entry is tapped while isCurrentCourse is false.
         */
        void onPremiumRequired();

        /**
         * Called for a tap on an unlocked entry card while the course is current, and for any tap
         * on the tutorial name.
         */
        void onCardClicked(int languageId, int appType, DashboardItem item, DashboardCard card, int position, ArrayList<DashboardCard> cards);

        /**
         * Called after each changed item has been bound; items that isItemChanged reports
         * unchanged are skipped without this call.
         */
        void onItemBound(int position, int topicOrder, DashboardItem item);

        /**
         * Called when a topic header is tapped while the course is current, before the card is
         * expanded or collapsed.
         */
        void onTopicOpened(int languageId, int appType, DashboardItem item, int position);

    }


    /**
     * Run by configureItemView after a topic card has been filled; loadItemAsync passes one that
     * reports the item and moves on to the next index.
     */
    public interface OnDoneCallback {
        void onDone();
    }

    /**
     * Reads the stored course language, level ids, interface language, settings and premium state,
     * and sets the saved and last values equal to them so the first pass compares items against
     * these. No views or inflater are created, so this instance cannot bind cards.
     */
    public CourseDashboard(Context context, int appType) {
        this.contextRef = new WeakReference<>(context);
        this.appType = appType;

        // store state
        languageId = AppUtils.getOrCreateStoredValue(context);
        levelIds = AppUtils.getDisplayValue(context, appType);
        // Equal current and saved values mean that, unless generate() finds a change,
        // isItemChanged compares each new item with the previous one and skips unchanged rows.
        lastLevelIds = levelIds;
        savedLanguageId = languageId;

        interfaceLanguageId = AppUtils.getLanguageId(context);
        savedInterfaceLanguageId = interfaceLanguageId;

        // DB helper
        dbHelper = new LearningProgressTask(context, languageId);
        // init runs with the same context and language id right after construction; generate()
        // repeats this pair whenever it recreates the helper.
        dbHelper.init(context, languageId);

        // settings
        userSettings = AppPreferences.getLanguageSettings(context);
        // Premium state is checked for this course's language id; generate() checks it again and
        // resets the cached lists when it differs.
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        isPremium = subscriptionManager.isCurrentStatusActive(languageId);
    }


    /**
     * Takes the course language from the caller instead of the stored value and never reads
     * userSettings, isPremium or dbHelper, so generate() has to run before any method that queries
     * the database through them.
     */
    public CourseDashboard(Context context, int language_id, int app_type, NestedScrollView scrollView, LinearLayout linearLayout) {
        this.contextRef = new WeakReference<>(context);
        languageId = language_id;
        levelIds = AppUtils.getDisplayValue(context, app_type);
        lastLevelIds = levelIds;
        savedLanguageId = language_id;

        interfaceLanguageId = AppUtils.getLanguageId(context);
        savedInterfaceLanguageId = interfaceLanguageId;
        appType = app_type;
        this.scrollViewRef = new WeakReference<>(scrollView);
        this.linearLayoutRef = new WeakReference<>(linearLayout);
        viewInflaterHelper = new AsyncLayoutInflater(context);
        // Tracks the current scroll y, except that a jump to 0 from more than 300 px keeps the
        // previous target: scrolling from 800 to 0 keeps 800, while scrolling from 200 to 0 stores
        // 0. loadItemAsync later scrolls back to this target when the first card is bound again.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, sx, sy, osx, osy) -> {
            scrollTarget = sy == 0 && osy > 300 ? scrollTarget : sy;
        });
    }


    public void setCallbacks(DashboardListener listener) {
        // The holder is created on demand, so a listener can be set before or after generate().
        getListenerHolder().listener = listener;
    }

    public final ListenerHolder getListenerHolder() {
        if (listenerHolder != null)
            return listenerHolder;
        return listenerHolder = new ListenerHolder();
    }

    /**
     * Shows a hint anchored on firstCardView with a 50 ms delay, only when the context is a
     * MainActivity and a first entry card has already been bound; otherwise it returns without
     * doing anything.
     */
    public void showHintOverlay(HintController controller) {
        if (contextRef != null && controller instanceof HintController && contextRef.get() instanceof MainActivity && contextRef != null)
            if (contextRef != null && firstCardView != null) {
                HintOptions options = new HintOptions(appType, -1, firstCardView, null, true, null, -1, -1);
                long delay = 50;
                if (contextRef.get() instanceof MainActivity)
                    controller.showHint((Activity) contextRef.get(), options, delay);
            }
    }


    /**
     * Runs on the UI thread because the first call comes from ExampleThread and the work touches
     * views. pos is a position code, topicOrder the child index in the LinearLayout, and
     * currentTopicIndex the index into topicIds and displayItems from which generateNext
     * continues.
     */
    public final void loadItemAsync(final int pos, final int topicOrder, final int currentTopicIndex, final DashboardItem item) {
        ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unchanged item keeps its existing view and the chain moves straight to the
                // next index, so such items get no onItemBound call.
                boolean isChanged = isItemChanged(topicOrder, item);
                Logger.getInstance().log("fliherveuiklvrev" + appType, isChanged + " " + item.getId());

                if (isChanged) { // bind to DB data
                    // Set before binding so sendItemBack, which runs once the card has been
                    // configured, continues the chain.
                    ready = true; // Mark that we have started
                    bindItemView(pos, topicOrder, item, () -> sendItemBack(pos, topicOrder, item, currentTopicIndex));
                    // Rebinding the first card restores the position saved in scrollTarget; with
                    // positive targets only, a list at the top is left alone.
                    if (pos == POS_FIRST_CARD && scrollTarget > 0)
                        animateScrollTo(scrollTarget);
                } else
                    generateNext(currentTopicIndex + 1); //load next
            }

            // DashboardItem sent
            private void sendItemBack(int pos, int topicOrder, DashboardItem item, int currentTopicIndex) {
                // Reports the bound item and then moves to the next index; each step of the chain
                // waits for this callback, so items bind strictly in order.
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onItemBound(pos, topicOrder, item);
                if (ready) generateNext(currentTopicIndex + 1); //load next
            }

        });
    }

    /**
     * Decides whether the child at topicOrder must be inflated again or only rebound. It is
     * inflated again when there is no child there, when this is the last card and extra children
     * follow it, or, for appType 1, when the child's tag is not "letters" or "rules" plus
     * languageId. Example: 8 children and the last card at order 5 remove children 6 and 7, then
     * child 5, and a new view is added at 5.
     */
    public final void bindItemView(int pos, int topicOrder, DashboardItem item, OnDoneCallback done) {
        View currentView = null;
        // With no layout reference, no item or no inflater nothing happens and done is never
        // called, so the chain stops at this item.
        if (linearLayoutRef != null && item != null && viewInflaterHelper != null) {
            LinearLayout linearLayout = linearLayoutRef.get();

            if (linearLayout.getChildAt(topicOrder) == null || (pos == POS_LAST_CARD && linearLayout.getChildCount() > topicOrder + 1) || (appType == 1 && linearLayout.getChildAt(topicOrder).getTag() != null && !String.valueOf(linearLayout.getChildAt(topicOrder).getTag()).equalsIgnoreCase((!item.isRules() ? "letters" : "rules") + languageId))) {
                if (pos == POS_LAST_CARD && linearLayout.getChildCount() > topicOrder + 1)
                    linearLayout.removeViews(topicOrder + 1, linearLayout.getChildCount() - topicOrder - 1);
                if (linearLayout.getChildAt(topicOrder) != null)
                    linearLayout.removeViewAt(topicOrder);

                // Inflation is asynchronous: the callback adds the view at topicOrder and then
                // configures it, so done runs only after the new view exists.
                if (appType == 1) {
                    if (item.getId() == WP_TOTORIAL_FOLDER)
                        viewInflaterHelper.inflate(ResourceIdsPrimary.alphabetTopic, null, (view, resId, parent) -> onTutorialCreated(topicOrder, item, pos, done, view, resId, parent));
                    else
                        viewInflaterHelper.inflate(ResourceIdsPrimary.alphabetTopic, null, (view, resId, parent) -> onRulesCreated(item, topicOrder, pos, done, view, resId, parent));
                } else
                    viewInflaterHelper.inflate(ResourceIdsPrimary.wordsPhrasesTopic, null, (view, resId, parent) -> onWpCreated(topicOrder, item, pos, done, view, resId, parent));
            }
            //only update data
            else {
                // The child already has the right layout, so only its data and listeners are
                // refreshed.
                currentView = linearLayout.getChildAt(topicOrder);
                configureItemView(currentView, pos, topicOrder, item, done);
            }
        }
    }


    /**
     * Starts a new pass. The previous thread is only flagged as cancelled and stops at its next
     * check. Stored language, interface language, level ids, premium state and settings are read
     * again; if any differs from the last finished pass the passed lists and mediaIds are
     * discarded. Example: after a course switch, items and topicIds become null, loadTopicIds
     * queries mediaIds again and fresh becomes true.
     */
    public void generate(ArrayList<DashboardItem> items, ArrayList<Integer> topicIds) {
        if (thread != null) {
            thread.cancel();
        }
        int language_id = AppUtils.getOrCreateStoredValue(contextRef.get());
        int interfaceLanguage = AppUtils.getLanguageId(contextRef.get());
        String lvl_ids = AppUtils.getDisplayValue(contextRef.get(), appType);
        boolean isPremiumNow = SubscriptionManager.getInstance(contextRef.get()).isCurrentStatusActive(language_id);
        userSettings = AppPreferences.getLanguageSettings(contextRef.get());

        // cachedLevel is compared only after it has been set once, while cachedVersion starts at
        // -1 and is always compared, so the first call resets the lists unless getVersion()
        // returns -1.
        if (
                isPremiumNow != isPremium || language_id != savedLanguageId || interfaceLanguage != savedInterfaceLanguageId || (cachedLevel != -1 && cachedLevel != userSettings.getAdultMode()) || cachedVersion != userSettings.getVersion() || !lastLevelIds.equalsIgnoreCase(lvl_ids)
        ) { // course, interface language, premium state or settings changed: start over
            topicIds = null;
            items = null;
            mediaIds = null;
            languageId = language_id;
            interfaceLanguageId = interfaceLanguage;
            levelIds = lvl_ids;
        }
        // Saved after the comparison so the next call detects changes against these values.
        cachedLevel = userSettings.getAdultMode();
        cachedVersion = userSettings.getVersion();
        this.items = items;

        // Must be set before loadTopicIds fills topicIds, because fresh records whether the ids
        // came from the caller or from the database.
        fresh = null == topicIds;

        // Returns the passed list unchanged, or a copy of mediaIds when none was passed.
        this.topicIds = loadTopicIds(topicIds);

        isPremium = isPremiumNow;
        // A new helper is built on every pass so its counts follow the possibly changed
        // languageId.
        dbHelper = new LearningProgressTask(contextRef.get(), languageId);
        dbHelper.init(contextRef.get(), languageId);

        Logger.getInstance().log("jrenioregtrekv", "start generate dashboard course: " + languageId + ", app:" + appType);
        // Cleared so that the new pass sets it again when its first changed item starts binding.
        ready = false;

        // Restart generating
        thread = new ExampleThread();
        // start() also clears the cancelled flag before the thread begins.
        thread.start();
    }

    /**
     * Queries the database only while mediaIds is null or empty. For appType 1 it collects
     * MediaIDs of children of the language's TypeID 5 rows with infoN1 1, together with the
     * language's TypeID 5 rows with infoN1 2; other types read TopicIDs from Topics by OrderID. An
     * empty result leaves mediaIds null, so a null topicIds stays null and the thread exits
     * without building items. Any exception is caught and the argument is returned as passed.
     */
    public final ArrayList<Integer> loadTopicIds(ArrayList<Integer> topicIds) {
        try {
            if (mediaIds == null || mediaIds.isEmpty()) {
                // Here the filter is the only clause, so it starts with "where"; the thread's
                // per-topic query appends the same filter with "and".
                String adultCondition = userSettings.getAdultMode() == 1 ? "where Adult != 1" : " ";

                Database words = null;

                if (appType == 2)
                    words = WordsDatabase.getInstance(contextRef.get());
                else {
                    if (appType == 1)
                        words = AlphabetDatabase.getInstance(contextRef.get());
                    else
                        words = PhrasesDatabase.getInstance(contextRef.get());
                }

                // Only column 0 is read, so for appType 1 the OrderID column serves only the union
                // and the ordering.
                Cursor cursor = words.rawQuery(appType == 1 ? "Select MediaID, OrderID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 1 order by orderID) Union Select MediaID, OrderID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 2 order by orderID" : "Select TopicID from Topics " + adultCondition + " order by OrderID");

                if (cursor != null) {
                    if (words.isOpen() && cursor.getCount() > 0) {
                        mediaIds = new ArrayList<>();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            mediaIds.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            // A separate copy, so removing an id from topicIds never changes mediaIds; the thread
            // removes ids from each list on its own.
            if (topicIds == null && mediaIds != null)
                topicIds = new ArrayList<>(mediaIds);

        } catch (Exception e) {

        }
        return topicIds;
    }

    /**
     * Background pass that builds a DashboardItem for every topic id. cancel() only sets a flag
     * that is checked before the first step, before each topic and before binding starts, so a
     * query already running completes first.
     */
    public class ExampleThread extends Thread {
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                if (cancelled) return;
                // Cleared here, before any early return, so a new pass never binds items left by
                // an earlier one.
                displayItems.clear();

                // Preload all items from DB
                final ArrayList<DashboardItem> all = new ArrayList<>();
                // Without topic ids or a context the thread ends without binding anything, and
                // onGenerated is not called.
                if (topicIds == null || contextRef.get() == null)
                    return;

                // Iterates a copy because ids that produce no item are removed from topicIds
                // inside the loop.
                ArrayList<Integer> topicsCopy = new ArrayList<>(topicIds);
                // On the very first application start every item gets empty ProgressValues instead
                // of computed progress; the flag is cleared right away, so only this pass does so.
                boolean isLaunchApp = AppPreferences.isFirstApplicationStartUp(contextRef.get());
                if (isLaunchApp)
                    AppPreferences.setFirstApplicationStartUpOff(contextRef.get());

                Database words = null;

                if (appType == 1)
                    words = AlphabetDatabase.getInstance(contextRef.get());
                else if (appType == 2)
                    words = WordsDatabase.getInstance(contextRef.get());
                else words = PhrasesDatabase.getInstance(contextRef.get());

                for (int j = 0; j < topicsCopy.size(); j++) {
                    if (cancelled) return;
                    int topicId = topicsCopy.get(j);
                    // topicOrder is the index in mediaIds, or 0 if the id is not there; exist is
                    // the item with this id from the previous list, which supplies opened state,
                    // cards and previous progress.
                    int topicOrder = indexOfTopic(topicId);
                    DashboardItem exist = findItemById(topicId);
                    Logger.getInstance().log("klejmrvelrvev", "t: " + topicsCopy.get(j) + " " + j + " " + topicId + " " + topicOrder);
                    DashboardItem loaded = null;
                    if (appType == 1) {
                        // Reads one Media row with this MediaID and TypeID 7 or 5. An InfoN1 value
                        // of 2 makes it a rules topic, which gets the rules title and image, video
                        // counts and progress from computeProgress with word set to true.
                        String query = "Select MediaID, InfoS1, InfoN1, orderID from Media where LanguageID = " + languageId + " and (TypeID = 7 or typeID = 5) and MediaID = " + topicId;

                        Logger.getInstance().log("uhreutrkbkbkgj" + appType, query);

                        Cursor cursorTopic = words.rawQuery(query);
                        if (cursorTopic != null) {
                            if (words.isOpen() && cursorTopic.getCount() > 0) {
                                cursorTopic.moveToFirst();
                                boolean withRules = cursorTopic.getInt(2) == 2 ? true : false;

                                int languageLevel = cursorTopic.getInt(0);
                                String name = contextRef.get().getResources().getString(withRules ? StringIds.rulesTitle : StringIds.lettersTitle);
                                // For languageId 35 in a special language, non-rules topics take
                                // one of two titles, picked by whether the orderID column equals
                                // 1.
                                if (!withRules && AppUtils.isSpecialLanguage(contextRef.get()) && languageId == 35) {
                                    int orderType = cursorTopic.getInt(3);
                                    name = contextRef.get().getResources().getString(orderType == 1 ? StringIds.lettersTitleFirstOrder : StringIds.lettersTitleSecondOrder);
                                }

                                // For languageId 3 the image is looked up by the row's MediaID,
                                // otherwise by the topic id.
                                int imgRes = getTopImageRes(languageId == 3 ? languageLevel : topicId, withRules);
                                int[] totalInt = withRules ? dbHelper.getVideoCounts() : dbHelper.getMediaCounts(topicId);
                                // Previous progress comes from the existing item with this id, so
                                // the bar animates from what was shown before to the new value.
                                ProgressValues progress = isLaunchApp ? new ProgressValues() : computeProgress(exist != null ? exist.getProgress() : null, topicId, withRules);
                                Logger.getInstance().logValue("jehbrvuiebvueriv", topicId);

                                // Opened state and cards are carried over, so a topic that was
                                // expanded is expanded again when rebound.
                                boolean opened = exist != null && exist.isOpened();
                                ArrayList cards = exist != null ? exist.getCards() : new ArrayList<>();
                                loaded = new DashboardItem(languageLevel, name, imgRes, progress, cards, totalInt, opened, withRules);
                            }
                            cursorTopic.close();
                        } else
                            Logger.getInstance().log("mroeinvrevr", "alphabet cursor == null");
                    } else {
                        // A words or phrases topic only produces an item when it has at least one
                        // subtopic in the selected levels; other topics are removed from the lists
                        // below.
                        if (hasLevels(topicId, levelIds)) {
                            String topicName = "";

                            String adultCondition = userSettings.getAdultMode() == 1 ? " and Adult != 1 " : " ";
                            // Joins the topic with its translation in the interface language, with
                            // the adult filter inside the subquery; when no row matches, up_pair
                            // keeps nulls and the item gets a null name.
                            String query = "Select top.TopicID, tr.LanguageTranslation, top.OrderID from (Select TopicID, OrderID from Topics where TopicID = " + topicId + adultCondition + ") as top Join TopicTranslations as tr on tr.LanguageID = " + AppUtils.getLanguageId(contextRef.get()) + " and top.TopicID = tr.TopicID";
                            String[] up_pair = new String[2];

                            Cursor cursorTopic = words.rawQuery(query);

                            if (cursorTopic != null) {
                                if (cursorTopic.getCount() > 0) {
                                    cursorTopic.moveToFirst();
                                    up_pair[0] = cursorTopic.getString(0);
                                    up_pair[1] = cursorTopic.getString(1);
                                }
                                cursorTopic.close();
                            }

                            topicName = up_pair[1];

                            // counts[0] and counts[1] are shown by bindTopicCard as learned and
                            // total ("8" and "/20").
                            int[] knownInt = dbHelper.getKnownCounts(appType, topicId, levelIds);
                            int imgRes = getTopImageForType(appType, topicId);
                            boolean opened = exist != null && exist.getId() == topicId && exist.isOpened();
                            // Same previous-versus-current rule as the alphabet branch, but with
                            // all three progress values.
                            ProgressValues progress = isLaunchApp ? new ProgressValues() : computeItemProgress(exist != null ? exist.getProgress() : null, topicId);
                            ArrayList cards = exist != null ? exist.getCards() : new ArrayList<>();
                            loaded = new DashboardItem(topicId, topicName, imgRes, progress, cards, knownInt, opened);
                        }
                    }

                    // Topics that produced no item are removed from both topicIds and mediaIds so
                    // that indexes into topicIds, displayItems and mediaIds keep pointing at the
                    // same topics. Example: topicIds [4, 7, 9] where 7 has no levels leaves
                    // topicIds [4, 9], displayItems [item 4, item 9], and indexOfTopic(9) becomes
                    // 1.
                    if (loaded != null)
                        all.add(loaded);
                    else {
                        if (topicIds != null) {
                            int index = topicIds.indexOf(topicId);
                            if (index != -1)
                                topicIds.remove(index);
                        }
                        if (mediaIds != null) {
                            int index = mediaIds.indexOf(topicId);
                            if (index != -1)
                                mediaIds.remove(index);
                        }
                    }

                    // Updated after every topic while the pass is fresh, so it ends equal to the
                    // number of topics left in mediaIds.
                    if (mediaIds != null && !mediaIds.isEmpty() && fresh)
                        lastIndex = mediaIds.size();
                }

                // Start actual generating if conditions are correct
                if (!cancelled && !all.isEmpty()) {
                    // Binding starts from index 0 with the first kept topic's layout index and
                    // position code; loadItemAsync moves the work to the UI thread and this thread
                    // ends.
                    displayItems.addAll(all);

                    // Non-empty results mean at least one id was kept, so topicIds has an element
                    // 0.
                    int topicId = topicIds.get(0);
                    int beginPosition = indexOfTopic(topicId);
                    int position = getTopicPosition(topicId);
                    loadItemAsync(position, beginPosition, 0, displayItems.get(0));
                }

            } catch (Exception e) {

            }
        }

        @Override
        public synchronized void start() {
            cancelled = false;
            super.start();
        }
    }

    /**
     * Index of a topic in the loaded media id list
     */
    public final int indexOfTopic(int entryId) {
        if (mediaIds != null) {
            for (int i = 0; i < mediaIds.size(); i++) {
                if (mediaIds.get(i) == entryId) return i;
            }
        }
        return 0;
    }

    /**
     * Alphabet topics use one fixed image; words and phrases topics look up a drawable named from
     * a prefix and the topic id, for example "d_words_top_12"; any other appType keeps the default
     * image.
     */
    public final int getTopImageForType(int appType, int topicId) {
        int imgId = DrawableIds.defaultTopImage;
        if (appType == 1)
            imgId = DrawableIds.alphabetTopImage;
        else if (appType == 2) {
            String res_name = "d_words_top_" + topicId;
            imgId = AppUtils.getDrawableIdOrTransparent(contextRef.get(), res_name);
        } else if (appType == 3) {
            String res_name = "d_ph_top_" + topicId;
            imgId = AppUtils.getDrawableIdOrTransparent(contextRef.get(), res_name);
        }
        return imgId;
    }



    //auto scroll
    public final void animateScrollTo(int targetY) {
        if (AppUtils.hasChallengeAlphabet(contextRef.get()) && new ChallengeManager().canPlayChallenge(contextRef.get()))
            return;

        ValueAnimator animator = ValueAnimator.ofInt(scrollViewRef.get().getScrollY(), targetY);
        animator.setDuration(0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            int animatedY = (int) animation.getAnimatedValue();
            // The scroll view is fetched again on each update because the weak reference may be
            // cleared while the animator runs.
            if (scrollViewRef.get() != null) {
                scrollViewRef.get().scrollTo(0, animatedY);
            }
        });
        animator.start();
    }

    /**
     * Returns true, meaning bind again, unless the course, interface language and level ids equal
     * those of the last finished pass and a previous item with the same id, names and progress
     * sits at topicOrder. Alphabet items compare progress, or only the name when the new item has
     * no progress; words and phrases items compare state, both counts, name and all three progress
     * values. Example: previous and new progress 0.4 with equal counts returns false, so the row
     * is skipped.
     */
    public final boolean isItemChanged(int topicOrder, DashboardItem newItem) {
        boolean canAdd = true;
        if (languageId == savedLanguageId && interfaceLanguageId == savedInterfaceLanguageId && levelIds.equalsIgnoreCase(lastLevelIds)) {
            if (items != null && topicOrder < items.size()) {
                DashboardItem item = items.get(topicOrder);
                // No previous item at this order, or one without progress, counts as a change.
                if (item != null && item.getProgress() != null && newItem != null) {
                    if (item.getId() == newItem.getId() && item.getName() != null && newItem.getName() != null) {
                        if (appType == 1) {
                            // The first alphabet topic, or the second one in a special language,
                            // also compares the lock state of its last card, so a change of lock
                            // state rebinds it even when progress is equal.
                            if (topicOrder == 0 || (AppUtils.isSpecialLanguage(contextRef.get()) && topicOrder == 1)) {
                                if (item.getProgress().getProgress() != newItem.getProgress().getProgress())
                                    return true;
                                else {
                                    if (item.getCards() != null && !item.getCards().isEmpty() && newItem.getCards() != null && !newItem.getCards().isEmpty()) {
                                        if (((DashboardCard) item.getCards().get(item.getCards().size() - 1)).isLocked() != ((DashboardCard) newItem.getCards().get(newItem.getCards().size() - 1)).isLocked())
                                            return true;
                                    }
                                    return false;
                                }
                            }
                            if (newItem.getProgress() == null) {
                                return !item.getName().equalsIgnoreCase(newItem.getName());
                            }

                            return item.getProgress().getProgress() != newItem.getProgress().getProgress();
                        } else {
                            if (item.getState() == newItem.getState() && item.getCounts()[0] == newItem.getCounts()[0] && item.getCounts()[1] == newItem.getCounts()[1] && item.getName().equalsIgnoreCase(newItem.getName()) && item.getProgress().getProgress() == newItem.getProgress().getProgress() && item.getProgress().getGameProgress() == newItem.getProgress().getGameProgress() && item.getProgress().getKnownProgress() == newItem.getProgress().getKnownProgress())
                                return false;
                            canAdd = true;
                        }
                    }
                }
            }
        }
        return canAdd;
    }

    /**
     * Find child/entry item by id (internal)
     */
    public final DashboardCard findChildById(DashboardItem topicItem, int wordId) {
        if (topicItem != null && topicItem.getCards() != null) {
            for (Object child : topicItem.getCards()) {
                DashboardCard ci = (DashboardCard) child;
                if (ci.getId() == wordId) return ci;
            }
        }
        return null;
    }

    /**
     * Returns code 5 for a fresh alphabet pass with a single topic; otherwise the position of the
     * id in mediaIds decides. Example: mediaIds [4, 9, 12] gives 4 → 1, 9 → 2, 12 → 3, and an
     * absent id also gives 1. A one-element list returns 1 because index 0 is checked first.
     * mediaIds must not be null here.
     */
    public final int getTopicPosition(int topicId) {
        if (appType == 1 && fresh && topicIds.size() == 1) {
            return POS_ONLY_CARD_WITH_LEVELS;
        }

        for (int i = 0; i < mediaIds.size(); i++) {
            if (mediaIds.get(i) == topicId) {
                if (i == 0) return POS_FIRST_CARD;
                else if (i == mediaIds.size() - 1) return POS_LAST_CARD;
                else return POS_MIDDLE_CARD;
            }
        }
        return POS_FIRST_CARD;
    }


    /**
     * Only flags the thread; items already posted to the UI thread keep binding and continue the
     * chain.
     */
    public void destroy() {
        if (thread != null) {
            Logger.getInstance().log("jrenioregtrekv", "destroy generate dashboard " + languageId + " " + appType);
            thread.cancel();
        }
    }

    /**
     * Binds the item at the given index, or finishes generating when there is none left
     */
    public final void generateNext(int pos) {
        if (topicIds != null && !topicIds.isEmpty() && pos >= 0 && pos < topicIds.size() && pos < displayItems.size()) {
            final DashboardItem item = displayItems.get(pos);
            final int topicId = topicIds.get(pos);
            int topicOrder = indexOfTopic(topicId);
            int currentTopicIndex = getTopicPosition(topicId);

            Logger.getInstance().log("rnoeivneokrvev" + appType, topicIds.size() + " " + mediaIds.size() + " " + topicId + " " + topicOrder + " " + pos + " " + currentTopicIndex + " " + displayItems.size());

            loadItemAsync(currentTopicIndex, topicOrder, pos, item);
        } else {
            this.savedLanguageId = languageId;
            this.savedInterfaceLanguageId = interfaceLanguageId;
            this.lastLevelIds = levelIds;
            Logger.getInstance().log("jrenioregtrekv", "end generate dashboard course: " + languageId + ", app:" + appType);
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onGenerated(lastIndex);
        }
    }

    /**
     * Fills the topic header, adds the bottom margin for the last card, wires the header tap,
     * reopens the remembered or first topic, and triggers any pending scroll. done runs at the end
     * even when view is null, so the chain always continues.
     */
    public final void configureItemView(View view, int position, int topicOrder, DashboardItem item, OnDoneCallback done) {
        if (view != null) {
            bindTopicCard(view, item, topicOrder);
            if (position == POS_LAST_CARD || position == POS_ONLY_CARD_WITH_LEVELS) {
                LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) view.getLayoutParams());
                layoutParams.setMargins(0, 0, 0, contextRef.get().getResources().getDimensionPixelSize(DimenIds.lastCardMargin));
            }

            // The single alphabet card is opened and scrolled to instead of getting a header tap
            // listener.
            if (topicOrder == 0 && appType == 1 && position == POS_ONLY_CARD_WITH_LEVELS) {
                item.setOpened(true);
                scrollAfterLayout(view, topicOrder);
            } else
                new TouchFadeListener(view.findViewById(ResourceIds.card), true).setClickFilter(createClickListener(view, item, topicOrder));

            // Reopens the topic last tapped in this course and app type, only while the view has
            // no ExpandableCard yet, that is, right after inflation.
            if (view.findViewById(ResourceIds.expandableCard) == null && AppPreferences.getLastOpenedTopic(contextRef.get(), languageId, appType) == item.getId()) {
                item.setOpened(true); //not added
                scrollAfterLayout(view, topicOrder);
            }

            // Each bound card may be the one at which a waiting scroll should run.
            scrollIfReachedPending(topicOrder);

            boolean opened = item.isOpened();

            ExpandableCard expCard = view.findViewById(ResourceIds.expandableCard);

            // An opened item or an already expanded card is filled without animation, so a rebind
            // keeps its subtopics visible.
            if (opened || expCard != null && expCard.isExpanded()) {
                AppPreferences.setDashFirstStart(contextRef.get(), appType, true);
                populateItemViews(view, item, topicOrder, false);
            } else {
                // For words and phrases, the first topic is expanded once on the first dashboard
                // start; the stored flag keeps it from happening again.
                if (appType == 2 || appType == 3) { // expand the first topic on the first dashboard start
                    if (topicOrder == 0 && !AppPreferences.isDashFirstStart(contextRef.get(), appType)) {
                        AppPreferences.setDashFirstStart(contextRef.get(), appType, true);
                        populateItemViews(view, item, topicOrder, false);
                    }
                }
            }
        }

        done.onDone();
    }

    /**
     * With animate true this is a user toggle: an expanded card is collapsed and nothing is
     * reloaded. Otherwise the item is marked opened, its subtopic cards are reloaded from the
     * database, the container is rebuilt when missing or when its child count differs, and each
     * entry's view is rebound in place or inflated. position is the topic order and sets the
     * colors.
     */
    public final void populateItemViews(View parent, DashboardItem item, int position, boolean animate) {
        ArrayList<DashboardCard> entries = null;

        ViewGroup levelLayout = parent.findViewById(ResourceIds.levelContainer);
        ExpandableCard expCard = parent.findViewById(ResourceIds.expandableCard);
        LinearLayout innerEntries = parent.findViewById(ResourceIds.entriesContainer);

        if (animate && expCard != null && expCard.isExpanded()) { //close item
            expCard.collapse();
            item.setOpened(false);
            return;
        }

        item.setOpened(true); // when first open - update items list

        // The previous item with this id is passed in so each card keeps its earlier progress as
        // the start of its animation.
        entries = appType == 1 ? loadAlphabetSubtopics(contextRef.get(), findItemById(item.getId()), item.getId(), item.isRules()) : loadTopics(contextRef.get(), findItemById(item.getId()), item.getId(), appType, levelIds, false);
        item.setCards(entries);

        // Rebuilding clears the level layout and adds a new ExpandableCard with a vertical entries
        // container. It is collapsed at once only when no container existed before, so
        // bindCardContent's expand call after the last entry opens it. Example: going from 5 to 6
        // entries rebuilds the container but does not collapse it first.
        if (expCard == null || innerEntries == null || innerEntries.getChildCount() != entries.size()) { //after clear
            levelLayout.removeAllViews();

            expCard = new ExpandableCard(contextRef.get());
            expCard.setId(ResourceIds.expandableCard);
            levelLayout.addView(expCard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (innerEntries == null)
                expCard.collapseImmediately();

            innerEntries = new LinearLayout(contextRef.get());
            innerEntries.setId(ResourceIds.entriesContainer);
            innerEntries.setOrientation(LinearLayout.VERTICAL);
            expCard.addView(innerEntries, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        for (int k = 0; k < entries.size(); k++) { //create item

            DashboardCard entry = entries.get(k);
            boolean isLetter = entry.getId() == WP_TOTORIAL_FOLDER;

            String card_type;
            if (appType == 1)
                card_type = isLetter ? "tutorial_view" : item.isRules() ? "rule_view" : "abc_view";
            else
                card_type = entry.getId() == WP_MORE_FOLDER_BUTTON ? "more_view" : "wp_view";

            // Child tags are set by addCardView to the card type; a child whose tag matches is
            // reused, otherwise a layout for the type is inflated and addCardView replaces the
            // child at k.
            if (innerEntries.getChildAt(k) != null && String.valueOf(innerEntries.getChildAt(k).getTag()).equalsIgnoreCase(card_type)) //update
                bindCardContent(parent, innerEntries.getChildAt(k), item, entry, entries, position, k, animate);
            else {
                int header;
                if (appType == 1)
                    header = isLetter ? ResourceIdsPrimary.tutorialEntry : item.isRules() ? ResourceIdsPrimary.ruleEntry : ResourceIdsPrimary.letterEntry;
                else
                    header = entry.getId() == WP_MORE_FOLDER_BUTTON ? ResourceIdsPrimary.moreEntry : ResourceIdsPrimary.wordsPhrasesEntry;

                // Copies into finals so the inflation callback can capture them.
                final LinearLayout entriesLayout = innerEntries;
                final ArrayList<DashboardCard> finalEntries = entries;
                final int pos = k;
                viewInflaterHelper.inflate(header, null, (view, resId, group) -> addCardView(card_type, isLetter, entry, entriesLayout, pos, parent, item, finalEntries, position, animate, view, resId, group));
            }
        }

    }

    /**
     * view_item is the topic card and view one entry row inside it. The tutorial card only wires
     * its name; the more card sets its button text; a regular card gets color, lock styling,
     * progress, and a tap handler chosen by its lock state. After the last entry the
     * ExpandableCard is expanded and told whether a more card exists.
     */
    public final void bindCardContent(View view_item, View view, DashboardItem topicItem, DashboardCard entry, ArrayList<DashboardCard> entries, int position, int pos, boolean animate) {
        if (entry.getId() == WP_TOTORIAL_FOLDER) {
            TextViewCustom tut_name_text = view.findViewById(ResourceIds.tutorialName);
            tut_name_text.setText(entry.getName());
            // A tap on the tutorial name reports onCardClicked without checking the course or lock
            // state.
            new TouchFadeListener(tut_name_text, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onCardClicked(languageId, appType, topicItem, entry, position, entries);
                    }
                    return false;
                }
            });
        } else {
            TextViewCustom entry_name = view.findViewById(ResourceIds.entryName);
            entry_name.setText(entry.getName());

            CardView entry_card = view.findViewById(ResourceIds.card);
            entry_card.setCardBackgroundColor(ContextCompat.getColor(contextRef.get(), getBackgroundColorRes(position)));
            // Locked cards lose their elevation and keep the elevation they had otherwise.
            entry_card.setElevation(entry.isLocked() ? 0 : entry_card.getElevation());

            if (entry.getId() == WP_MORE_FOLDER_BUTTON) {
                TextViewCustom moreButton = view.findViewById(ResourceIds.moreButton);
                // The text depends on isPremium; the tap posts GameEvent 10 in the words app and
                // 11 otherwise.
                moreButton.setText(contextRef.get().getResources().getString(isPremium ? StringIds.viewMoreUnlock : StringIds.viewMoreUpgrade));
                new TouchFadeListener(moreButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View clickedView) {
                        EventBus.getDefault().post(new GameEvent(appType == 2 ? 10 : 11));
                        return false;
                    }
                });

            } else {
                // Locked entries are drawn at 40% opacity with the locked icon.
                view.setAlpha(entry.isLocked() ? 0.4f : 1f);
                ImageView check_icon = (ImageView) view.findViewById(ResourceIds.lockIcon);
                if (check_icon != null) {
                    check_icon.setImageResource(entry.isLocked() ? DrawableIds.lockedIcon : DrawableIds.unlockedIcon);
                }

                if (appType == 1) {
                    ProgressBar letterProgress = view.findViewById(ResourceIds.letterProgress);
                    // animateProgress scales the fractions by 1000, so 0.3 to 0.7 animates the bar
                    // from 300 to 700.
                    animateProgress(letterProgress, entry.getProgress().getPreviousProgress(), entry.getProgress().getProgress());

                    if (topicItem.isRules()) {
                        TextViewCustom subtitleText = view.findViewById(ResourceIds.topicSubtitle);
                        subtitleText.setText(contextRef.get().getResources().getString(StringIds.ruleItems, String.valueOf(entry.getCounts()[0])));
                    }

                } else {
                    TextView textview = view.findViewById(ResourceIds.entryItemsCount);
                    ProgressBar pb_topic = view.findViewById(ResourceIds.topicProgress);
                    ProgressBar pb_game = view.findViewById(ResourceIds.gameProgress);
                    ProgressBar pb_known = view.findViewById(ResourceIds.knownProgress);

                    View bottomView_item = view.findViewById(ResourceIds.statsButton);

                    // Known progress is added to both the topic and game bars. Example: known 0.2,
                    // progress 0.3, game 0.1 give bars of 0.5, 0.3 and 0.2, for both the previous
                    // and current values.
                    float previousKnownProgress = entry.getProgress().getPreviousKnownProgress();
                    float previousTopicBar = entry.getProgress().getPreviousProgress() + previousKnownProgress;
                    float previousGameBar = entry.getProgress().getPreviousGameProgress() + previousKnownProgress;

                    float knownProgress = entry.getProgress().getKnownProgress();
                    float topicBar = knownProgress + entry.getProgress().getProgress();
                    float gameBar = knownProgress + entry.getProgress().getGameProgress();

                    if (appType == 2 && position == 0 && pos == 0)
                        firstCardView = entry_card;

                    textview.setText(contextRef.get().getResources().getString(appType == 2 ? StringIds.wordItems : StringIds.phraseItems, String.valueOf(entry.getCounts()[1])));

                    animateProgress(pb_topic, previousTopicBar, topicBar);
                    animateProgress(pb_game, previousGameBar, gameBar);
                    animateProgress(pb_known, previousKnownProgress, knownProgress);

                    pb_known.setProgressDrawable(ContextCompat.getDrawable(contextRef.get(), getProgressDrawableRes(position)));

                    new TouchFadeListener(bottomView_item, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            // position % 6 + 1 gives a color index from 1 to 6 for the stats
                            // dialog, the same cycle getBackgroundColorRes uses.
                            new ProgressDialog().showStats(contextRef.get(), position % 6 + 1, appType, topicItem.getId(), entry.getId(), topicBar, gameBar, knownProgress, entry.getCounts()[1]);
                            return false;
                        }
                    });
                }


                // The touch listener is cleared first so a card that was unlocked at its previous
                // binding no longer starts the entry; a tap shows the locked dialog, whose second
                // button posts GameEvent 3.
                if (entry.isLocked()) {//if paywall not set option when click
                    entry_card.setOnTouchListener(null);
                    entry_card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entries without items get the empty locked title and message, the
                            // others the plain locked texts.
                            boolean isAlphabet = entry.getItems() == null || entry.getItems().isEmpty();
                            MessageDialog2 msgDialog = new MessageDialog2(contextRef.get());

                            String title = isAlphabet ? contextRef.get().getResources().getString(StringIds.lockedEmptyTitle) : contextRef.get().getResources().getString(StringIds.lockedTitle);
                            String descr = isAlphabet ? contextRef.get().getResources().getString(StringIds.lockedEmptyMessage) : contextRef.get().getResources().getString(StringIds.lockedMessage);
                            String button1 = contextRef.get().getResources().getString(StringIds.lockedCancelButton);
                            String button2 = contextRef.get().getResources().getString(StringIds.lockedUnlockButton);

                            msgDialog.showSimple(title, descr, button1, button2, true);
                            msgDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                @Override
                                public boolean onPrimary() {
                                    return false;
                                }

                                @Override
                                public boolean onSecondary() {
                                    EventBus.getDefault().post(new GameEvent(3));
                                    return false;
                                }
                            });

                        }
                    });
                } else {
                    // The click listener a locked binding set is removed, then a tap stores this
                    // topic as last opened and, while the course is current, reports the card;
                    // isLocked is read again at tap time, so a card locked after binding shows the
                    // dialog instead.
                    entry_card.setOnClickListener(null);
                    new TouchFadeListener(entry_card, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            AppPreferences.setLastOpenedTopic(contextRef.get(), languageId, appType, topicItem.getId());
                            if (isCurrentCourse(savedLanguageId)) {
                                if (!entry.isLocked()) {
                                    if (listenerHolder != null && listenerHolder.listener != null) {
                                        listenerHolder.listener.onCardClicked(languageId, appType, topicItem, entry, position, entries);
                                    }
                                } else {
                                    String title = "";
                                    String message = "";
                                    boolean isAlphabet = (entry.getItems() == null || entry.getItems().isEmpty());
                                    title = isAlphabet ? contextRef.get().getResources().getString(StringIds.lockedEmptyTitle) : contextRef.get().getResources().getString(StringIds.lockedTitle);
                                    message = isAlphabet ? contextRef.get().getResources().getString(StringIds.lockedEmptyMessage) : contextRef.get().getResources().getString(StringIds.lockedMessage);

                                    MessageDialog2 msgDialog = new MessageDialog2(contextRef.get());
                                    msgDialog.showSimple(title, message, contextRef.get().getResources().getString(StringIds.lockedCancelButton), contextRef.get().getResources().getString(StringIds.lockedUnlockButton), true);
                                    msgDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                        @Override
                                        public boolean onPrimary() {
                                            return false;
                                        }

                                        @Override
                                        public boolean onSecondary() {
                                            EventBus.getDefault().post(new GameEvent(3));
                                            return false;
                                        }
                                    });
                                }
                            } else {
                                if (listenerHolder != null && listenerHolder.listener != null)
                                    listenerHolder.listener.onPremiumRequired();
                            }

                            return false;
                        }
                    });
                }
            }

        }


        // Runs once per topic, after the last entry, so the expansion starts only when all rows
        // are bound. Animated expansion scrolls the topic card to its top plus 7 dp after
        // DELAY_TIME for the alphabet and without delay otherwise; a rebind expands at once.
        if (pos == entries.size() - 1) {
            boolean hasMoreButton = false;

            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getId() == WP_MORE_FOLDER_BUTTON) {
                    hasMoreButton = true;
                }
            }

            ExpandableCard expCard = (ExpandableCard) view_item.findViewById(ResourceIds.expandableCard);
            expCard.setMoreLevelsExist(hasMoreButton);
            if (animate) {
                expCard.expand();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollTarget = view_item.getTop() + AppUtils.dpToPx(7);
                        ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
                        animator.setInterpolator(new FastOutSlowInInterpolator());
                        animator.setDuration(ANIMATION_DURATION);
                        animator.start();
                    }
                }, appType == 1 ? DELAY_TIME : 0);

            } else
                expCard.expandImmediately();
        }
    }

    /**
     * Adapter used as a header tap filter; it always returns false.
     */
    public final boolean onCardClick(View parent, DashboardItem item, int position, View v) {
        onTopicClicked(parent, item, position);
        return false;
    }

    /**
     * While the course is current the listener is told first; for any id but the tutorial the
     * topic is stored as last opened, a scroll is scheduled only if the card is collapsed, so
     * opening scrolls and closing does not, and then the card is toggled. Otherwise
     * onPremiumRequired is called.
     */
    public void onTopicClicked(View parent, DashboardItem item, int position) {
        if (isCurrentCourse(savedLanguageId)) {
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onTopicOpened(languageId, appType, item, position);

            if (item.getId() != WP_TOTORIAL_FOLDER) {
                AppPreferences.setLastOpenedTopic(contextRef.get(), languageId, appType, item.getId());
                ExpandableCard expCard = parent.findViewById(ResourceIds.expandableCard);
                if (expCard != null) {
                    if (!expCard.isExpanded()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollTarget = parent.getTop() + AppUtils.dpToPx(7);
                                ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
                                animator.setInterpolator(new FastOutSlowInInterpolator());
                                animator.setDuration(ANIMATION_DURATION);
                                animator.start();
                            }
                        }, appType == 1 ? DELAY_TIME : 0);
                    }
                }
                // do open/close and update view
                populateItemViews(parent, item, position, true);
            }
        } else {
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onPremiumRequired();
        }
    }

    /**
     * True only without premium, from index 10 for topic items and from index 4 otherwise.
     * Example: non-premium letters (isTopicItem true) give false at index 9 and true at 10; with
     * premium it is always false. The result goes into the last DashboardCard argument.
     */
    public final boolean shouldShowMore(boolean isTopicItem, int pos) {
        return (isTopicItem && pos >= 10 || !isTopicItem && pos >= 4) && !isPremium;
    }

    /**
     * A closed item is opened through onTopicClicked, with the same course check; an opened one is
     * only scrolled to its top plus 7 dp.
     */
    public void onFirstItemClicked(View parent, DashboardItem item, int position) {
        boolean isOpened = item.isOpened();
        if (!isOpened) {
            item.setOpened(false); //reset state
            onTopicClicked(parent, item, position); //open
        } else {// already opened: just scroll to it
            scrollTarget = parent.getTop() + AppUtils.dpToPx(7);
            ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.setDuration(ANIMATION_DURATION);
            animator.start();
        }
    }

    /**
     * Find original item by id (from stored items)
     */
    public final DashboardItem findItemById(int topicId) {
        if (items != null && !items.isEmpty()) {
            for (DashboardItem it : items)
                if (it.getId() == topicId) return it;
        }
        return null;
    }

    /**
     * Positions past the end append the view instead: with 3 children, position 5 adds it as child
     * 3.
     */
    public final void addViewAt(View childView, int position) {
        if (position < linearLayoutRef.get().getChildCount())
            linearLayoutRef.get().addView(childView, position);
        else
            linearLayoutRef.get().addView(childView);
    }


    /**
     * Row heights are 65 dp for the tutorial card, 132 dp for the more card and 92 dp for the
     * others. The tag lets populateItemViews reuse the row later, and the old child at pos is
     * removed so the new one takes its index.
     */
    public final void addCardView(String card_type, boolean isLetter, DashboardCard entry, LinearLayout innerEntries, int pos, View view_item, DashboardItem item, ArrayList<DashboardCard> entries, int position, boolean animate, View childView, int resId, ViewGroup parent) {
        childView.setTag(card_type);
        ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(isLetter ? 65 : entry.getId() == -146 ? 132 : 92));

        if (innerEntries.getChildAt(pos) != null)
            innerEntries.removeViewAt(pos);
        innerEntries.addView(childView, pos, imageParams);
        bindCardContent(view_item, childView, item, entry, entries, position, pos, animate);
    }

    /**
     * Runs the full subtopic query and only checks that it returned a row, so a failing query
     * counts as no levels.
     */
    public final boolean hasLevels(int topicId, String levelIds) {
        ArrayList<String[]> list = loadSubtopicNames(contextRef.get(), topicId, appType, levelIds);
        return list.size() != 0;
    }

    /**
     * True when the course has subtopics of this topic in levels outside the selected ones, as
     * counted by countSubtopics.
     */
    public final boolean hasNewSubtopics(int appType, int topicId) {
        int[] total_ids = countSubtopics(contextRef.get(), appType, topicId);
        return total_ids[1] > 0;
    }

    /**
     * Alphabet subtopics (letters or rules) of the selected topic
     */
    public ArrayList<DashboardCard> loadAlphabetSubtopics(Context context, DashboardItem target, int selectedId, boolean isRules) {
        ArrayList<DashboardCard> list = new ArrayList<>();
        try {
            Database words = AlphabetDatabase.getInstance(context);

            if (isRules)
                list.add(new DashboardCard(WP_TOTORIAL_FOLDER, context.getResources().getString(StringIds.tutorialFolderName), null, null, null, false));

            int typeId = isRules ? 7 : 9;

            String query;
            if (isRules)
                query = "Select t.MediaID, l.InfoS1, l.InfoS2 from (Select * from Media where LanguageID = " + languageId + " and TypeID = 7 and ParentMediaID = " + selectedId + " order by OrderID ASC) as t Join Media as l on l.MediaId = t.InfoN2";
            else
                query = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + languageId + " and TypeID = " + typeId + " and ParentMediaID = " + selectedId + " order by OrderID ASC";

            Logger.getInstance().log("gfegrdsfsdeger", "Alphabet Subtopic query: " + query);

            ArrayList<String[]> values = new ArrayList<>();

            Cursor cursor = words.rawQuery(query);
            if (cursor != null) {
                if (words.isOpen() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String[] id_values = {cursor.getString(0), cursor.getString(1), cursor.getString(2)};
                        values.add(id_values);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            if (!values.isEmpty()) {

                ProgressCalculator2 appProgressCalculator = new ProgressCalculator2();

                for (int i = 0; i < values.size(); i++) {
                    // Columns were read as strings and are parsed back; a non-numeric id throws
                    // and ends the list at this point.
                    int entryId = Integer.parseInt(values.get(i)[0]);

                    String entryName = values.get(i)[1];
                    String newString = values.get(i)[2];
                    if (newString != null)
                        entryName = entryName + newString;

                    // Rules use the entry's own media progress; letters use progress relative to
                    // the selected parent topic.
                    float currentProgress = isRules ? appProgressCalculator.getMediaProgress(context, languageId, entryId) : appProgressCalculator.getSubMediaProgress(context, languageId, selectedId, entryId);

                    DashboardCard currentChild = findChildById(target, entryId);
                    float previousProgress = currentChild != null ? currentChild.getProgress().getProgress() : 0;

                    ProgressValues progress = new ProgressValues(previousProgress, currentProgress);

                    boolean is_more = shouldShowMore(!isRules, i);

                    // Letter cards always get counts {1, 1}; rules cards get their totals from
                    // dbHelper.
                    int[] total_ints = new int[]{1, 1};

                    if (isRules)
                        total_ints = dbHelper.getMediaTotals(entryId);

                    list.add(new DashboardCard(entryId, entryName, null, progress, total_ints, is_more));
                }
            }
        } catch (Exception re) {

        }
        return list;
    }

    /**
     * The tutorial view is tagged "tutorial" plus languageId, added at topicOrder and configured;
     * configureItemView then calls done, continuing the chain.
     */
    public final void onTutorialCreated(int topicOrder, DashboardItem item, int currentTopicIndex, OnDoneCallback done, View view, int resId, ViewGroup parent) {
        view.setTag("tutorial" + languageId);
        addViewAt(view, topicOrder);
        configureItemView(view, currentTopicIndex, topicOrder, item, done);
    }

    public final void onRulesCreated(DashboardItem item, int topicOrder, int currentTopicIndex, OnDoneCallback done, View view, int resId, ViewGroup parent) {
        // bindItemView compares this tag with the item's kind on the next pass to decide whether
        // the alphabet view must be inflated again.
        view.setTag((!item.isRules() ? "letters" : "rules") + languageId);
        addViewAt(view, topicOrder);
        configureItemView(view, currentTopicIndex, topicOrder, item, done);
    }

    public final void onWpCreated(int topicOrder, DashboardItem item, int currentTopicIndex, OnDoneCallback done, View view, int resId, ViewGroup parent) {
        // Words and phrases views share one tag, which bindItemView does not check.
        view.setTag("wp");
        addViewAt(view, topicOrder);
        configureItemView(view, currentTopicIndex, topicOrder, item, done);
    }

    // Progress of a words/phrases topic; the previous values are kept from the already shown item
    public ProgressValues computeItemProgress(final ProgressValues target, int topicId) {

        ProgressCalculator2 calculator = new ProgressCalculator2();
        float[] data = calculator.getTopicProgress(contextRef.get(), languageId, appType, topicId);

        final float progress = data[0];
        final float gameProgress = data[1];
        final float knownProgress = data[2];

        float previousProgress = progress; //set default
        float previousGameProgress = gameProgress;
        float previousKnownProgress = knownProgress;

        if (target != null) {
            previousProgress = target.getProgress();
            previousGameProgress = target.getGameProgress();
            previousKnownProgress = target.getKnownProgress();
        }

        return new ProgressValues(previousProgress, progress, previousGameProgress, gameProgress, previousKnownProgress, knownProgress);
    }

    /**
     * word true reads the language-wide progress, which the thread uses for rules topics; false
     * reads the progress of the single media topic. Previous progress follows the same rule as
     * computeItemProgress.
     */
    public ProgressValues computeProgress(ProgressValues target, int topicId, boolean word) {

        float progress;
        ProgressCalculator2 calculator = new ProgressCalculator2();

        if (word)
            progress = calculator.getLanguageProgress(contextRef.get(), languageId);
        else
            progress = calculator.getMediaProgress(contextRef.get(), languageId, topicId);

        float previousProgress = target != null ? target.getProgress() : progress;

        return new ProgressValues(previousProgress, progress);
    }

    // [subtopics in the selected levels, subtopics only in other levels of the course]
    public final int[] countSubtopics(Context context, int appType, int topicId) {
        int[] resCounts = new int[2];
        try {
            String query = "Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in(" + levelIds + ") group by SubtopicID";
            String query_strong = "Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (Select LevelID from Category where LanguageID = " + languageId + ") group by SubtopicID";

            Database words = null;
            if (appType == 2)
                words = WordsDatabase.getInstance(context);
            else
                words = PhrasesDatabase.getInstance(context);

            Cursor cursor = words.rawQuery(query);
            if (cursor != null) {
                resCounts[0] = cursor.getCount();
                cursor.close();
            }
            Cursor cursor1 = words.rawQuery(query_strong);
            if (cursor1 != null) {
                // The second count is the whole course minus the selected levels, so it can only
                // be positive when some subtopics lie outside them.
                resCounts[1] = cursor1.getCount() - resCounts[0];
                cursor1.close();
            }
        } catch (Exception e) {

        }
        return resCounts;
    }

    /**
     * Builds one card per subtopic with learned and total counts and progress; with cancelAsync
     * the progress query is skipped and all values are 0. Previous values come from the matching
     * card in target. After the last subtopic, a more card with zero progress is added when other
     * levels hold more subtopics, its text showing how many. A null context or any exception
     * returns what was built so far.
     */
    public ArrayList<DashboardCard> loadTopics(Context context, DashboardItem target, int selectedId, int appType, String levels, boolean cancelAsync) {
        ArrayList<DashboardCard> list = new ArrayList<>();
        if (context == null) return list;
        try {
            ArrayList<String[]> values = loadSubtopicNames(context, selectedId, appType, levels);
            if (!values.isEmpty()) {
                Resources resources = context.getResources();
                boolean hasMore = hasNewSubtopics(appType, selectedId);

                for (int i = 0; i < values.size(); i++) {
                    boolean isLast = i == values.size() - 1; // the "more" item goes after the last subtopic

                    int entryId = Integer.parseInt(values.get(i)[0]);
                    int[] elcount = dbHelper.getSubtopicKnownCounts(appType, selectedId, entryId, levels);
                    String entryName = values.get(i)[1];

                    float[] data;
                    if (cancelAsync)
                        data = new float[3];
                    else
                        data = new ProgressCalculator2().getSubtopicProgress(context, languageId, appType, selectedId, entryId);

                    float currentProgress = data[0];
                    float gameProgress = data[1];
                    float knownProgress = data[2];

                    float previousProgress = currentProgress;
                    float previousGameProgress = gameProgress;
                    float previousKnownProgress = knownProgress;
                    DashboardCard currentChild = findChildById(target, entryId);

                    Logger.getInstance().log("ifjruiortbtr" + this.appType, entryName);
                    if (currentChild != null) {
                        previousProgress = currentChild.getProgress().getProgress();
                        previousGameProgress = currentChild.getProgress().getGameProgress();
                        previousKnownProgress = currentChild.getProgress().getKnownProgress();
                    }

                    ProgressValues progress = new ProgressValues(previousProgress, currentProgress, previousGameProgress, gameProgress, previousKnownProgress, knownProgress);

                    list.add(new DashboardCard(
                            entryId,
                            entryName,
                            "",
                            progress, elcount));

                    if (isLast && hasMore) {//add more categories item
                        int[] total_ids = countSubtopics(context, this.appType, selectedId);
                        // The more card reuses the counts of the last subtopic and shows
                        // countSubtopics' second value, so 4 subtopics outside the selected levels
                        // appear as "4" in the string.
                        list.add(new DashboardCard(WP_MORE_FOLDER_BUTTON, resources.getString(appType == 2 ? StringIds.addWordsCategory : StringIds.addPhrasesCategory, String.valueOf(total_ids[1])), null, new ProgressValues(0f, 0f, 0f, 0f, 0f, 0f), elcount));
                    }
                }
            } else Logger.getInstance().log("fdsfmsdfsd", "cursor == null");
        } catch (Exception re) {

        }
        return list;
    }

    /**
     * Subtopic ids and translated names of a topic in the given levels
     */
    public final ArrayList<String[]> loadSubtopicNames(Context context, int selectedId, int appType, String levels) {
        ArrayList<String[]> list = new ArrayList<>();
        Database database = null;
        try {
            if (appType == 2)
                database = WordsDatabase.getInstance(context);
            else
                database = PhrasesDatabase.getInstance(context);

            Cursor cursor = null;

            int interfaceLanguage = AppUtils.getLanguageId(context);
            int courseLanguage = languageId;

            String isTestUser = "";
            if (userSettings.getAdultMode() == 1)
                isTestUser = "and c.Adult != 1";
            else
                isTestUser = " ";

            boolean affectKnown = new GameProgress(context).hasTranslationTables(appType, courseLanguage);

            String query;
            if (affectKnown) {
                // keep only subtopics that have entries in both language tables
                String databasePrefix = appType == 2 ? "Words_" : "Phrases_";
                String translationId = appType == 2 ? "WordID" : "PhraseID";
                String translationsTable = appType == 2 ? ".WordTranslations" : ".PhraseTranslations";

                String interfaceDatabase = databasePrefix + interfaceLanguage;
                String courseDatabase = databasePrefix + courseLanguage;
                database.attachDatabase(context, interfaceDatabase);
                database.attachDatabase(context, courseDatabase);

                query = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + selectedId + " and LevelID in (" + levels + ") and (Select " + translationId + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levels + ") and TopicID = " + selectedId + ")) and " + translationId + " in (Select " + translationId + " from " + interfaceDatabase + translationsTable + ") and " + translationId + " in (Select " + translationId + " from " + courseDatabase + translationsTable + ")) != 0 group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + interfaceLanguage + " and sub.SubtopicID = tr.SubtopicID Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + isTestUser + " order by c.OrderID";
            } else {
                query = "Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + selectedId + " and LevelID in (" + levels + ") group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + interfaceLanguage + " and sub.SubtopicID = tr.SubtopicID Join Subtopics as c on c.SubtopicID = sub.SubtopicID " + isTestUser + " order by c.OrderID";
            }

            Logger.getInstance().log("oeirhioeefdgddfr" + this.appType, query);
            cursor = database.rawQuery(query);
            if (cursor != null) {
                if (database.isOpen() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String[] id_values = {cursor.getString(0), cursor.getString(1)};
                        list.add(id_values);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * position % 6 + 1 cycles through 1 to 6, so positions 0 and 6 give color 1 and 7 gives color
     * 2. A negative position yields 0 or less and falls through to the first color.
     */
    public final int getBackgroundColorRes(int position) {
        switch (position % 6 + 1) {
            case 2:
                return ColorIds.cardBackground2;
            case 3:
                return ColorIds.cardBackground3;
            case 4:
                return ColorIds.cardBackground4;
            case 5:
                return ColorIds.cardBackground5;
            case 6:
                return ColorIds.cardBackground6;
            case 1:
                return ColorIds.cardBackground1;
        }
        return ColorIds.cardBackground1;
    }


    /**
     * Same six-step cycle as the background colors, so a topic's known-progress bar matches its
     * card.
     */
    public final int getProgressDrawableRes(int position) {
        switch (position % 6 + 1) {
            case 2:
                return DrawableIds.knownProgress2;
            case 3:
                return DrawableIds.knownProgress3;
            case 4:
                return DrawableIds.knownProgress4;
            case 5:
                return DrawableIds.knownProgress5;
            case 6:
                return DrawableIds.knownProgress6;
            case 1:
                return DrawableIds.knownProgress1;
        }
        return DrawableIds.knownProgress1;
    }

    /**
     * Same cycle, for the count texts.
     */
    public final int getTextColorRes(int position) {
        switch (position % 6 + 1) {
            case 2:
                return ColorIds.accent2;
            case 3:
                return ColorIds.accent3;
            case 4:
                return ColorIds.accent4;
            case 5:
                return ColorIds.accent5;
            case 6:
                return ColorIds.accent6;
            case 1:
                return ColorIds.accent1;
        }
        return ColorIds.accent1;
    }

    /**
     * Returns the same color ids as getTextColorRes; bindTopicCard uses it to tint the completed
     * icon.
     */
    public final int getIconRes(int position) {
        switch (position % 6 + 1) {
            case 2:
                return ColorIds.accent2;
            case 3:
                return ColorIds.accent3;
            case 4:
                return ColorIds.accent4;
            case 5:
                return ColorIds.accent5;
            case 6:
                return ColorIds.accent6;
            case 1:
                return ColorIds.accent1;
        }
        return ColorIds.accent1;
    }

    /**
     * Rules use a fixed image. For languageId 3 the drawable name also includes the language id,
     * as in "d_abc_top_3_40"; otherwise a name that resolves to 0 falls back to the letters image.
     */
    public final int getTopImageRes(int languageLevelId, boolean isRule) {
        int imgRes = DrawableIds.lettersTopImage;
        if (isRule)
            imgRes = DrawableIds.rulesTopImage;
        else {
            if (languageId == 3) {
                String res_name = "d_abc_top_" + languageId + "_" + languageLevelId;
                imgRes = AppUtils.getDrawableId(contextRef.get(), res_name);
            } else {
                String res_name = "d_abc_top_" + languageLevelId;
                imgRes = AppUtils.getDrawableId(contextRef.get(), res_name);
                if (imgRes == 0)
                    imgRes = DrawableIds.lettersTopImage;
            }
        }
        return imgRes;
    }


    /**
     * Fractions are scaled by 1000 into integer progress steps: 0.25 to 0.6 animates from 250 to
     * 600 over 360 ms.
     */
    public final void animateProgress(ProgressBar progressBar, float fromProgress, float toProgress) {
        ValueAnimator animator = ValueAnimator.ofInt((int) (fromProgress * 1000), (int) (toProgress * 1000));
        animator.setDuration(360);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Callers pass savedLanguageId, so this is true only when the stored course equals the one of
     * the last finished pass and the level ids have not changed since.
     */
    public final boolean isCurrentCourse(int languageId) {
        return AppUtils.getOrCreateStoredValue(contextRef.get()) == languageId && levelIds.equalsIgnoreCase(lastLevelIds);
    }

    /**
     * Wraps onCardClick so the header tap opens or closes this topic at its order.
     */
    public final TouchFadeListener.TouchFilter createClickListener(View view, DashboardItem item, int position) {
        return clickedView -> onCardClick(view, item, position, clickedView);
    }

    /**
     * Fills a topic header: background, icon and name for all types. Alphabet topics other than
     * the tutorial show letter progress, count and subtitle; words and phrases show learned and
     * total counts, three stacked bars and a stats button. Both show the completed icon only when
     * the main value reaches 1.
     */
    public final void bindTopicCard(View item, DashboardItem entry, int position) {
        if (entry == null || item == null) {
            return;
        }

        View topic_view = item.findViewById(ResourceIds.topicView);
        // The first topic's view is tagged only when appType equals AppUtils.getPreferredLanguage.
        if (position == 0 && appType == AppUtils.getPreferredLanguage(contextRef.get()) && topic_view != null) {
            topic_view.setTag("topicFirstDashboard");
        }

        int topicId = entry.getId();

        CardView container = item.findViewById(ResourceIds.card);
        ImageView topicIcon = item.findViewById(ResourceIds.topicIcon);

        TextView tutorialTextView = item.findViewById(ResourceIds.topicName);

        TextView textView = item.findViewById(ResourceIds.topicSubtitle);
        ImageView topArrow_icon = item.findViewById(ResourceIds.completedIcon);

        container.setCardBackgroundColor(ContextCompat.getColor(contextRef.get(), getBackgroundColorRes(position)));
        topicIcon.setImageResource(entry.getImageRes());
        tutorialTextView.setText(entry.getName());

        if (appType == 1) {
            if (topicId != WP_TOTORIAL_FOLDER) {
                final TextView topCountArchitectText = item.findViewById(ResourceIds.letterCount);

                ProgressBar pb_known = item.findViewById(ResourceIds.letterProgress);
                animateProgress(pb_known, entry.getProgress().getPreviousProgress(), entry.getProgress().getProgress());

                topCountArchitectText.setTextColor(ContextCompat.getColor(contextRef.get(), getTextColorRes(position)));
                topCountArchitectText.setText(String.valueOf(entry.getCounts()[0]));

                int textResId = entry.isRules() ? StringIds.rulesSubtitle : StringIds.lettersSubtitle;

                textView.setText(contextRef.get().getResources().getString(textResId));

                // Progress of exactly 1.0 tints and shows the completed icon; 0.99 hides it but
                // keeps the view's space.
                if (entry.getProgress().getProgress() >= 1f) {
                    AppUtils.tintDrawable(topArrow_icon.getDrawable(), ContextCompat.getColor(contextRef.get(), getIconRes(position)));
                }

                topArrow_icon.setVisibility(entry.getProgress().getProgress() >= 1f ? View.VISIBLE : View.INVISIBLE);
            }

        } else {
            final TextView topCountLearnText = item.findViewById(ResourceIds.learnedCount);
            final TextView topCountTotalText = item.findViewById(ResourceIds.totalCount);

            ProgressBar pb_topic = item.findViewById(ResourceIds.topicProgress);
            ProgressBar pb_game = item.findViewById(ResourceIds.gameProgress);
            ProgressBar pb_known = item.findViewById(ResourceIds.knownProgress);

            final View bottomView = item.findViewById(ResourceIds.statsButton);

            // Same stacking as entry cards: known progress is added to the topic and game bars,
            // and topicBar is what decides the completed icon.
            float previousKnownProgress = entry.getProgress().getPreviousKnownProgress();
            float previousTopicBar = entry.getProgress().getPreviousProgress() + previousKnownProgress;
            float previousGameBar = previousKnownProgress + entry.getProgress().getPreviousGameProgress();

            float knownProgress = entry.getProgress().getKnownProgress();
            float topicBar = knownProgress + entry.getProgress().getProgress();
            float gameBar = knownProgress + entry.getProgress().getGameProgress();

            topCountLearnText.setTextColor(ContextCompat.getColor(contextRef.get(), getTextColorRes(position)));
            topCountLearnText.setText(String.valueOf(entry.getCounts()[0]));

            topCountTotalText.setTextColor(ContextCompat.getColor(contextRef.get(), getTextColorRes(position)));
            topCountTotalText.setText("/" + entry.getCounts()[1]);

            textView.setText(contextRef.get().getResources().getString(appType == 2 ? StringIds.wordsSubtitle : StringIds.phrasesSubtitle));

            animateProgress(pb_topic, previousTopicBar, topicBar);
            animateProgress(pb_game, previousGameBar, gameBar);
            animateProgress(pb_known, previousKnownProgress, knownProgress);

            pb_known.setProgressDrawable(ContextCompat.getDrawable(contextRef.get(), getProgressDrawableRes(position)));

            if (topicBar >= 1f) {
                AppUtils.tintDrawable(topArrow_icon.getDrawable(), ContextCompat.getColor(contextRef.get(), getIconRes(position)));
            }

            topArrow_icon.setVisibility(topicBar >= 1f ? View.VISIBLE : View.INVISIBLE);

            new TouchFadeListener(bottomView, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // The stats dialog gets -1 as the entry id because it opens for the whole
                    // topic.
                    new ProgressDialog().showStats(contextRef.get(), position % 6 + 1, appType, entry.getId(), -1, topicBar, gameBar, knownProgress, entry.getCounts()[1]);
                    return false;
                }
            });
        }

    }

    /**
     * Waits for the next layout pass, removing the listener first so it runs once, then stores the
     * card's top plus 7 dp as scrollTarget and the order as pending. If the card is the last topic
     * it scrolls at once, since no later card will reach scrollIfReachedPending.
     */
    public final void scrollAfterLayout(View view, int pos) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                scrollTarget = view.getTop() + AppUtils.dpToPx(7);
                //scroll pending topic
                pendingScrollIndex = pos;

                if (mediaIds != null && !mediaIds.isEmpty() && pendingScrollIndex >= 0) {
                    if (pendingScrollIndex == mediaIds.size() - 1)
                        scrollIfReachedPending(mediaIds.size() - 1);
                }

            }
        });
    }

    /**
     * Scrolls once the bound order reaches four past the pending one or the last topic, whichever
     * is smaller. Example: 10 topics with pending 2 scroll when order 6 binds; with pending 8 at
     * order 9. Clearing the pending index makes it scroll only once; the animation lasts 500 ms
     * for the alphabet and 200 ms otherwise.
     */
    public final void scrollIfReachedPending(int topicOrder) {
        if (mediaIds != null && !mediaIds.isEmpty() && scrollTarget >= 0 && pendingScrollIndex >= 0) {

            if (topicOrder >= Math.min(mediaIds.size() - 1, pendingScrollIndex + 4)) {

                pendingScrollIndex = -1;

                //scroll to pending topic
                ObjectAnimator animator = ObjectAnimator.ofInt(scrollViewRef.get(), "scrollY", scrollTarget);
                animator.setInterpolator(new FastOutSlowInInterpolator());
                animator.setDuration(appType == 1 ? 500 : 200);
                animator.start();
            }
        }
    }

}
