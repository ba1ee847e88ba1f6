/*
 * Binds the rows of a home-screen RecyclerView. Each row's StatsItem view type picks a holder in
 * onCreateViewHolder and a bind method in onBindViewHolder. The bind methods fill rows with
 * progress rings, a lesson pager with segmented tabs, a week calendar with a streak, challenge
 * stats with a live countdown, a two-tab review grid and an achievements entry. Several of them
 * load data on another thread or through callbacks, then touch views only once layout gives those
 * views a measured size. State shared across binds includes a weak context, the selected review
 * tab with its two result lists, a cached hint height and the one pending countdown handler.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.holder.CalendarHolder;
import app.adapter.holder.EmptyHolder;
import app.adapter.holder.LevelHolder;
import app.adapter.holder.PromoHolder;
import app.adapter.holder.ProgressHolder;
import app.billing.LearningProgressTask;
import app.billing.ProgressStore;
import app.billing.StudyTracker;
import app.billing.SubscriptionManager;
import app.challenge.ChallengeDialog;
import app.challenge.ChallengeManager;
import events.GameEvent;
import app.home.model.DayItem;
import app.home.model.StatsItem;
import app.home.model.StatsList;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.AnimIds;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.review.list.PromoFragment;
import app.review.list.WeekGoalController;
import app.review.model.ReviewResult;
import app.review.model.RuleResult;
import app.review2.ReviewLoadTask;
import app.tabs.SegmentedBar;
import compat.ColorUtils;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.utils.SupportTicketHelper;
import com.norvotix.widgets.circleProgress.CircleProgressView;
import com.norvotix.widgets.textview.TextViewCustom;

import dialogs.ItemStyleDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Items are held untyped, but every element must be a StatsItem because getItemViewType casts each
 * one.
 */
public class HomeAdapter extends RecyclerView.Adapter {

    /**
     * Handler and runnable of the pending countdown refresh. updateCountdown removes and clears
     * both before scheduling a new pair, so this adapter keeps at most one refresh chain.
     */
    public Handler handler;
    public Runnable refreshRunnable;

    /**
     * Open height of the hint panel, taken the first time setPanelVisible measures a positive
     * height. A value of 0 means it is not yet known and will be measured again on the next call.
     */
    public int cachedHeight = 0;

    /**
     * The context is held weakly so the adapter does not keep the activity alive. Many methods
     * check it for null, and several cast it to MainActivity, Activity or FragmentActivity.
     */
    public WeakReference<Context> contextRef;

    /**
     * Row models, one per adapter position; for type 1 the item also supplies the StatsList that
     * is bound.
     */
    public ArrayList items;
    public LayoutInflater inflater;
    public SupportTicketHelper analytics;

    /**
     * Read once at construction and passed to the progress, review and streak queries below.
     */
    public final int courseId;
    /**
     * Substituted for the literal "#000000" in HTML-formatted strings, so highlighted numbers take
     * this color.
     */
    public final String colorHex;

    /**
     * The inflater and the help-article helper are built once from the given context, while the
     * context itself is kept only weakly.
     */
    public HomeAdapter(Context context, ArrayList list) {
        contextRef = new WeakReference<>(context);

        this.items = list;
        this.inflater = LayoutInflater.from(context);

        this.analytics = new SupportTicketHelper(context);

        this.courseId = AppUtils.getOrCreateStoredValue(context);
        this.colorHex = AppUtils.getTextColor(context);
    }

    /**
     * Review tab on show: 2 for the left (primary) list and 3 for the right (secondary) list. The
     * same value is passed to LevelAdapter as its type.
     */
    public int selectedTab = 2;

    /**
     * Rule results for the two review tabs. They are replaced when ReviewLoadTask reports, then
     * reordered in place by fillWeekItems to ids 1 to 4.
     */
    public ArrayList primaryItems = new ArrayList<>();
    public ArrayList secondaryItems = new ArrayList<>();

    /**
     * Maps each pager to the last page-change callback registered on it, so a rebind of the same
     * pager can unregister the old callback. The weak keys let discarded pagers be collected.
     */
    private final Map<ViewPager2, ViewPager2.OnPageChangeCallback> pageCallbacks = new WeakHashMap<>();

    /**
     * Wires the achievements row: the info button opens a help article, and the details area adds
     * a PromoFragment.
     */
    public final void bindAchievementsHolder(RecyclerView.ViewHolder holder) {

        View infoButton = holder.itemView.findViewById(ResourceIds.achievementsInfoButton);
        View linearBackground = holder.itemView.findViewById(ResourceIds.achievementsDetailsButton);

        new TouchFadeListener(infoButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // A new helper is built from the current context at tap time instead of reusing
                // the field.
                SupportTicketHelper analytics = new SupportTicketHelper(contextRef.get());
                analytics.showArticle(contextRef.get(), 26153115118993L);
                return false;
            }
        });

        new TouchFadeListener(linearBackground, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                try {
                    MainActivity mainActivity = (MainActivity) contextRef.get();

                    FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();

                    // Slide direction follows the language, so RTL languages get the mirrored
                    // enter and exit animations.
                    int enter = AppUtils.isRtlLanguage(contextRef.get()) ? AnimIds.enterRtl : AnimIds.enterLtr;
                    int exit = AppUtils.isRtlLanguage(contextRef.get()) ? AnimIds.exitRtl : AnimIds.exitLtr;

                    ft.setCustomAnimations(enter, exit);

                    PromoFragment fragment = new PromoFragment();
                    // The fragment is added on top of the container, not swapped in, and it
                    // carries a fixed tag.
                    ft.add(ResourceIds.fragmentContainer, fragment, "AchievementsInfoFragment").commit();
                } catch (IllegalArgumentException ex) {
                    ex.getMessage();
                } catch (Exception e) {
                    e.getMessage();
                }

                return false;
            }
        });
    }

    /**
     * Binds the review card: it shows a loading animation, runs ReviewLoadTask, fills a two-column
     * grid for the selected tab, and wires the tab switch, the percent view and the info button.
     */
    public final void bindProgressHolder(RecyclerView.ViewHolder holder) {
        ProgressHolder progressHolder = (ProgressHolder) holder;

        // The whole bind is skipped when the context is gone or its activity is finishing; the
        // cast assumes a MainActivity.
        if (contextRef == null || contextRef.get() == null || ((MainActivity) contextRef.get()).isFinishing())
            return;

        // State before data arrives: the spinner plays, the percent view is dimmed to 0.6, and the
        // left tab is bold with the indicator weight at 0.
        progressHolder.getLottieView().setAnimation(AppUtils.getLoadingAnimationName(contextRef.get()));
        progressHolder.getLottieView().playAnimation();
        progressHolder.getLottieView().setVisibility(View.VISIBLE);
        progressHolder.getLottieView().animate().alpha(1.0f).setDuration(350).start();
        progressHolder.getPercentView().setAlpha(0.6f);

        progressHolder.getLeftLabel().setTypeface(Typeface.DEFAULT_BOLD);
        progressHolder.getRightLabel().setTypeface(Typeface.DEFAULT);

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) progressHolder.getWeightView().getLayoutParams();
        leftParams.weight = 0f;
        progressHolder.getWeightView().setLayoutParams(leftParams);

        // The task is told whether the course subscription is active, and its result arrives in
        // the listener below.
        ReviewLoadTask task = new ReviewLoadTask(contextRef.get(), SubscriptionManager.getInstance(contextRef.get()).isCurrentStatusActive(courseId));

        task.setResultListener(new ReviewLoadTask.ResultListener() {
            @Override
            public void onResult(ReviewResult result) {
                // A null result or a missing primary list leaves the spinner running and the grid
                // unfilled.
                if (result == null || result.getPrimaryItems() == null) return;

                progressHolder.getLottieView().cancelAnimation();
                progressHolder.getLottieView().setVisibility(View.GONE);
                progressHolder.getLottieView().animate().alpha(0f).setDuration(350).start();

                primaryItems = result.getPrimaryItems();
                secondaryItems = result.getSecondaryItems();

                // Emptiness is tested here, before fillWeekItems pads each list to four entries;
                // after that neither list is empty, so later code uses hasNonEmptyItems. For
                // example, primary [] with secondary [r3] selects tab 3, and if both are empty the
                // previous selectedTab stays.
                if (!primaryItems.isEmpty() || !secondaryItems.isEmpty()) {
                    progressHolder.getPercentView().setAlpha(1f);
                    selectedTab = !primaryItems.isEmpty() ? 2 : 3;
                }

                // Both lists are reordered in place to rule ids 1 to 4, so each tab's grid has
                // four cells.
                fillWeekItems(primaryItems);
                fillWeekItems(secondaryItems);

                // The grid is filled from the list that matches the tab chosen above.
                setupGrid(selectedTab, progressHolder.getGridView(), selectedTab == 2 ? primaryItems : secondaryItems);
            }
        });
        task.execute(this.courseId, 0, 10);

        // The left tab selects list 2: it bolds its label, slides the indicator from its current
        // weight to 0, and undims the percent view only if some rule has items.
        new TouchFadeListener(progressHolder.getLeftTab(), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                selectedTab = 2;
                progressHolder.getLeftLabel().setTypeface(Typeface.DEFAULT_BOLD);
                progressHolder.getRightLabel().setTypeface(Typeface.DEFAULT);
                animateWeight(progressHolder.getWeightView(), ((LinearLayout.LayoutParams) progressHolder.getWeightView().getLayoutParams()).weight, 0f);
                progressHolder.getPercentView().setAlpha(hasNonEmptyItems(primaryItems) ? 1f : 0.6f);
                setupGrid(selectedTab, progressHolder.getGridView(), primaryItems);
                return false;
            }
        });

        // The right tab mirrors the left one: it selects list 3 and slides the indicator weight to
        // 1.
        new TouchFadeListener(progressHolder.getRightTab(), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                selectedTab = 3;
                progressHolder.getLeftLabel().setTypeface(Typeface.DEFAULT);
                progressHolder.getRightLabel().setTypeface(Typeface.DEFAULT_BOLD);
                animateWeight(progressHolder.getWeightView(), ((LinearLayout.LayoutParams) progressHolder.getWeightView().getLayoutParams()).weight, 1f);
                progressHolder.getPercentView().setAlpha(hasNonEmptyItems(secondaryItems) ? 1f : 0.6f);
                setupGrid(selectedTab, progressHolder.getGridView(), secondaryItems);
                return false;
            }
        });

        // Posts an event for the tab that has content. Tab 2 with items posts (13, 11). Otherwise,
        // secondary items post (13, 12), which also happens on tab 2 when every primary rule is
        // empty. With no items anywhere, nothing is posted.
        new TouchFadeListener(progressHolder.getPercentView(), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {

                if (selectedTab == 2 && hasNonEmptyItems(primaryItems)) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(13, 11));
                } else if (hasNonEmptyItems(secondaryItems)) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(13, 12));
                }
                return false;
            }
        });

        // The info button is optional in this layout, so it is wired only when present.
        if (progressHolder.getInfoButton() != null) {
            new TouchFadeListener(progressHolder.getInfoButton(), true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (contextRef != null && contextRef.get() != null)
                        analytics.showArticle(contextRef.get(), 360037709934L);
                    return false;
                }
            });
        }

    }

    /**
     * Binds a progress-ring row. It fills the statsList segments with course progress (on a worker
     * thread when none is loaded yet), passes them to the tabs view on the UI thread, then sets up
     * the lesson pager and the footer link.
     */
    public final void bindCircleProgress(RecyclerView.ViewHolder holder, StatsList statsList) {

        if (contextRef != null && contextRef.get() != null) {

            final LevelHolder levelHolder = (LevelHolder) holder;

            // The empty view shows when AppUtils reports no activity; in that case the segments
            // are shown as given, with no loading.
            boolean hasActivity = AppUtils.checkActivityState(contextRef.get());
            levelHolder.getEmptyView().setVisibility(hasActivity ? View.GONE : View.VISIBLE);

            if (hasActivity) {
                // Data is loaded only when every segment has zero count and zero progress, so a
                // row bound again after a load reuses the filled segments.
                if (!hasProgress(statsList.getSegments())) {
                    // Counts and progress come from store queries, so they run on a plain thread;
                    // only setItems goes back to the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            if (contextRef != null && contextRef.get() != null) {
                                // Any failure in the queries is swallowed. The segments may then
                                // be partly updated, and setItems is not called.
                                try {

                                    boolean hasDescriptor = AppUtils.hasDescriptorForLanguage(contextRef.get(), courseId);
                                    boolean hasVideo = AppUtils.hasMediaForLanguage(contextRef.get(), courseId);

                                    ProgressStore progressStore = new ProgressStore();

                                    // Segment indexes shift with which media slots exist: the
                                    // descriptor slot comes first, then video, then group 2 and
                                    // group 3. For example, video only puts video at 0, group 2 at
                                    // 1 and group 3 at 2; with neither, the groups are at 0 and 1.
                                    if (hasDescriptor) {
                                        int[] counts = new LearningProgressTask(contextRef.get(), courseId).getMediaProgress(1);
                                        // For media segments only counts[1] of the returned array
                                        // is used, as the count.
                                        statsList.getSegments().get(0).setProgress(progressStore.queryProgress(contextRef.get(), courseId, 1));
                                        statsList.getSegments().get(0).setCount(counts[1]);
                                    }

                                    // Each later slot is written only if the list is long enough
                                    // to hold its shifted index.
                                    if (statsList.getSegments().size() > (hasDescriptor ? 1 : 0) && hasVideo) {
                                        int[] counts = new LearningProgressTask(contextRef.get(), courseId).getMediaProgress(2);
                                        statsList.getSegments().get(hasDescriptor ? 1 : 0).setProgress(progressStore.queryProgress(contextRef.get(), courseId, 2));
                                        statsList.getSegments().get(hasDescriptor ? 1 : 0).setCount(counts[1]);
                                    }

                                    if (statsList.getSegments().size() > (hasDescriptor && hasVideo ? 2 : ((hasDescriptor || hasVideo) ? 1 : 0))) {
                                        int[] counts = new LearningProgressTask(contextRef.get(), courseId).getGroupCounts(2);
                                        // Group slots take progress from the first entry of the
                                        // level-type query, the count from counts[1] and the total
                                        // from counts[2].
                                        statsList.getSegments().get(hasDescriptor && hasVideo ? 2 : ((hasDescriptor || hasVideo) ? 1 : 0)).setProgress(progressStore.queryLevelTypeProgress(contextRef.get(), courseId, 2)[0]);
                                        statsList.getSegments().get(hasDescriptor && hasVideo ? 2 : ((hasDescriptor || hasVideo) ? 1 : 0)).setCount(counts[1]);
                                        statsList.getSegments().get(hasDescriptor && hasVideo ? 2 : ((hasDescriptor || hasVideo) ? 1 : 0)).setTotal(counts[2]);
                                    }

                                    if (statsList.getSegments().size() > (hasDescriptor && hasVideo ? 3 : ((hasDescriptor || hasVideo) ? 2 : 1))) {
                                        int[] counts = new LearningProgressTask(contextRef.get(), courseId).getGroupCounts(3);
                                        statsList.getSegments().get(hasDescriptor && hasVideo ? 3 : ((hasDescriptor || hasVideo) ? 2 : 1)).setProgress(progressStore.queryLevelTypeProgress(contextRef.get(), courseId, 3)[0]);
                                        statsList.getSegments().get(hasDescriptor && hasVideo ? 3 : ((hasDescriptor || hasVideo) ? 2 : 1)).setCount(counts[1]);
                                        statsList.getSegments().get(hasDescriptor && hasVideo ? 3 : ((hasDescriptor || hasVideo) ? 2 : 1)).setTotal(counts[2]);
                                    }

                                    ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The view gets a new list that holds the same segment
                                            // objects.
                                            levelHolder.getTabsView().setItems(new ArrayList<>(statsList.getSegments()));
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }
                    }.start();
                } else {
                    ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The segments already hold progress, so they are shown directly.
                            levelHolder.getTabsView().setItems(new ArrayList<>(statsList.getSegments()));
                        }
                    });
                }
            } else {
                ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no activity, the segments are shown as given, with no progress
                        // loaded.
                        levelHolder.getTabsView().setItems(new ArrayList<>(statsList.getSegments()));
                    }
                });
            }

            // The pager and its tabs are set up on every bind, whatever the activity state.
            bindLessonPagerHolder(levelHolder);

            // The footer link is optional in this layout.
            if (levelHolder.getFooterLink() != null) {
                new TouchFadeListener(levelHolder.getFooterLink(), true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        if (contextRef != null && contextRef.get() != null)
                            analytics.showArticle(contextRef.get(), 360037836934L);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Returns true as soon as any segment has a positive count or progress. A null or empty list
     * counts as no progress, which makes the caller load data.
     */
    public final boolean hasProgress(ArrayList<CircleProgressView.StatsData> segments) {
        if (segments == null || segments.isEmpty()) return false;

        for (CircleProgressView.StatsData s : segments) {
            if (s.getCount() > 0 || s.getProgress() > 0) return true;
        }

        return false;
    }

    /**
     * Binds the week calendar row. With no activity it shows a placeholder week built locally;
     * otherwise it shows StudyTracker's day items and streak figures. The week list is filled only
     * after layout gives it a width.
     */
    public final void bindCalendarHolder(RecyclerView.ViewHolder holder) {
        final CalendarHolder calendarHolder = (CalendarHolder) holder;

        // Returns early when the context is gone or a required view is missing from this holder's
        // layout.
        if (contextRef == null || contextRef.get() == null || calendarHolder.weekList == null || calendarHolder.panel == null)
            return;

        new TouchFadeListener(calendarHolder.clickArea, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if (contextRef != null)
                    analytics.showArticle(contextRef.get(), 5913882952081L);
                return false;
            }
        });

        // The panel is visible only while there is no activity.
        boolean hasActivity = AppUtils.checkActivityState(contextRef.get());

        calendarHolder.panel.setVisibility(hasActivity ? View.GONE : View.VISIBLE);
        calendarHolder.weekList.setLayoutManager(new SpeedyLinearLayoutManager(contextRef.get(), 0, false));

        // The first weekday comes from remote config, and the same value sets both the calendar's
        // week start and the day it moves to.
        RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
        int startDay = remoteConfigReader.getStartWeekday(contextRef.get());

        Locale locale = AppUtils.getCurrentLocale(contextRef.get());
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(AppUtils.getCurrentTime());
        // Today's weekday is read before the calendar moves, so the matching cell can be flagged
        // later.
        int todayFlag = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.setFirstDayOfWeek(startDay);
        // Moves to startDay within the current week, so the loop walks seven days from the
        // configured first day. For example, a Monday start on a Wednesday gives Mon to Sun, with
        // the third cell as today.
        calendar.set(Calendar.DAY_OF_WEEK, startDay);

        // The activity check is repeated here; without activity the row gets a placeholder week
        // with default icons and zero counts.
        if (!AppUtils.checkActivityState(contextRef.get())) {
            ArrayList<DayItem> dayItems = new ArrayList<>();

            for (int i = 0; i < 7; i++) {
                String name = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
                calendar.get(Calendar.DAY_OF_MONTH);
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                int icon = DrawableIds.dayDefaultIcon;

                // Only the weekday is compared, and seven consecutive days have distinct weekdays,
                // so exactly one cell is marked today.
                boolean isToday = (dayOfWeek == todayFlag);

                dayItems.add(new DayItem(icon, name, isToday, false));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Cell width depends on the list's measured width, so the adapter is created in a
            // one-shot layout listener. The listener removes itself first so it does not run on
            // every later layout.
            calendarHolder.weekList.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            calendarHolder.weekList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            calendarHolder.lottieView.setVisibility(View.GONE);
                            // For example, a 1050 px list gives 150 px per day; integer division
                            // drops any remainder.
                            int spanWidth = calendarHolder.weekList.getMeasuredWidth() / 7;

                            CardAdapter adapter = new CardAdapter(contextRef.get(), dayItems, spanWidth, true, true);

                            calendarHolder.weekList.setAdapter(adapter);
                            // Layout is then suppressed, so the seven fixed cells are not laid out
                            // or scrolled again.
                            calendarHolder.weekList.suppressLayout(true);
                        }
                    });

            // The placeholder texts show a count of 0, using the plural hint string and the
            // singular count label.
            calendarHolder.hintText.setTextHtml(contextRef.get().getResources().getString(StringIds.dayCountMany, String.valueOf(0)).replace("#000000", colorHex));
            calendarHolder.countText.setText(String.valueOf(0));
            calendarHolder.labelText.setText(contextRef.get().getResources().getString(StringIds.countLabelOne));
            calendarHolder.background.setBackground(ColorUtils.getDrawable(contextRef.get(), DrawableIds.calendarBackground));
            calendarHolder.hintText.setVisibility(View.VISIBLE);

        } else {

            // The empty view is hidden while loading and shown again once the list is filled.
            calendarHolder.emptyView.setVisibility(View.INVISIBLE);

            calendarHolder.lottieView.setAnimation(AppUtils.getLoadingAnimationName(contextRef.get()));
            calendarHolder.lottieView.playAnimation();
            calendarHolder.lottieView.setVisibility(View.VISIBLE);
            calendarHolder.lottieView.animate().alpha(1.0f).setDuration(350).start();

            // The listener is set before requestWeekDurations is called, so the week items it
            // reports reach this callback.
            StudyTracker tracker = new StudyTracker();
            tracker.setListener(new StudyTracker.StudyCallback() {
                @Override
                public void onResult(ArrayList items) {
                    if (contextRef != null && contextRef.get() != null) {
                        // Filling waits for the week list's next layout pass, as in the
                        // placeholder path, so the width is known.
                        calendarHolder.weekList.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        calendarHolder.weekList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        calendarHolder.lottieView.cancelAnimation();
                                        calendarHolder.lottieView.setVisibility(View.GONE);
                                        calendarHolder.lottieView.animate().alpha(0f).setDuration(350).start();

                                        if (contextRef != null && contextRef.get() != null && items != null) {

                                            int spanWidth = calendarHolder.weekList.getMeasuredWidth() / 7;

                                            CardAdapter adapter = new CardAdapter(contextRef.get(), items, spanWidth, true, true);

                                            calendarHolder.weekList.setAdapter(adapter);
                                            calendarHolder.weekList.suppressLayout(true);
                                        }
                                        // The empty view comes back after the fill, whether or not
                                        // items arrived.
                                        calendarHolder.emptyView.setVisibility(View.VISIBLE);
                                    }
                                });

                        // The done background is used only if some day is both selected and done.
                        boolean isSelectedDayDone = false;

                        for (Object item : items) {
                            DayItem dayItem = (DayItem) item;
                            if (dayItem.isSelected() && dayItem.isDone()) {
                                isSelectedDayDone = true;
                                break;
                            }
                        }

                        // info[0] drives the hint text and picks the singular string when it is
                        // exactly 1. info[1] is the large count and picks the singular label when
                        // it is exactly 1.
                        int[] info = tracker.getStreak(contextRef.get(), courseId);

                        calendarHolder.hintText.setTextHtml(contextRef.get().getResources().getString(info[0] == 1 ? StringIds.dayCountOne : StringIds.dayCountMany, String.valueOf(info[0])).replace("#000000", colorHex));
                        calendarHolder.countText.setText(String.valueOf(info[1]));
                        calendarHolder.background.setBackground(ColorUtils.getDrawable(contextRef.get(), isSelectedDayDone ? DrawableIds.calendarBackgroundDone : DrawableIds.calendarBackground));
                        calendarHolder.labelText.setText(contextRef.get().getString(info[1] == 1 ? StringIds.countLabelOne : StringIds.countLabelMany));
                    }
                }
            });
            tracker.requestWeekDurations(contextRef.get());
        }
    }

    /**
     * Builds the lesson pager. Tab ids 0 and 1 are added only when the descriptor and media checks
     * pass, while 2 and 3 are always added. Pager positions are indexes into that list, and the
     * pager starts on id 2.
     */
    public final void bindLessonPagerHolder(LevelHolder levelHolder) {

        if (contextRef == null || contextRef.get() == null || levelHolder.getPager() == null)
            return;

        // Holds tab ids, not positions; indexOf boxes an int id and finds its position. For
        // example, video only gives [1, 2, 3], so id 2 is position 1.
        ArrayList tabs = new ArrayList<>();

        boolean hasLanguageDescriptor = AppUtils.hasDescriptorForLanguage(contextRef.get(), courseId);

        boolean hasLessonVideo = AppUtils.hasMediaForLanguage(contextRef.get(), courseId);

        if (hasLanguageDescriptor) tabs.add(0);
        if (hasLessonVideo) tabs.add(1);

        tabs.add(2);
        tabs.add(3);

        AppPagerAdapter pagerAdapter = new AppPagerAdapter((FragmentActivity) contextRef.get(), tabs);
        // Swiping is disabled, so pages change only through the tab controls.
        levelHolder.getPager().setUserInputEnabled(false);
        levelHolder.getPager().setAdapter(pagerAdapter);

        // Without either media slot a two-segment bar is shown; otherwise there are three
        // segments, starting with the media title.
        if (!hasLanguageDescriptor && !hasLessonVideo) {

            SegmentedBar bar = new SegmentedBar(contextRef.get(), levelHolder.getTabsContainer(), 0, contextRef.get().getResources().getString(StringIds.levelTwoTabTitle), contextRef.get().getResources().getString(StringIds.levelThreeTabTitle));
            bar.setListener(new SegmentedBar.SelectionListener() {
                @Override
                public void onSelected(int id) {
                    if (levelHolder.getPager() != null) {
                        // An id not in tabs gives -1 and is ignored.
                        int position = tabs.indexOf(id);
                        if (position >= 0) {
                            levelHolder.getPager().setCurrentItem(position);
                        }
                    }
                }
            });
        } else {
            SegmentedBar bar = new SegmentedBar(contextRef.get(), levelHolder.getTabsContainer(), 1, contextRef.get().getResources().getString(StringIds.mediaTabTitle), contextRef.get().getResources().getString(StringIds.levelTwoTabTitle), contextRef.get().getResources().getString(StringIds.levelThreeTabTitle));
            bar.setListener(new SegmentedBar.SelectionListener() {
                @Override
                public void onSelected(int index) {
                    if (levelHolder.getPager() != null) {
                        int position = tabs.indexOf(index);
                        if (position >= 0) {
                            levelHolder.getPager().setCurrentItem(position);
                        }
                        // The left and right tab buttons are reset after each selection in the
                        // media bar.
                        setupTabButtons(levelHolder);
                    }
                }
            });
        }

        int startPosition = tabs.indexOf(2);
        if (startPosition >= 0) {
            levelHolder.getPager().setCurrentItem(startPosition);
        }

        // Replaces any callback left by an earlier bind of this pager, so one callback is active
        // per pager.
        ViewPager2.OnPageChangeCallback oldCallback = pageCallbacks.get(levelHolder.getPager());
        if (oldCallback != null) levelHolder.getPager().unregisterOnPageChangeCallback(oldCallback);

        ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                Objects.toString(tabs.get(position));
                // Keeps the segmented view in step with the page, using the tab id at that
                // position.
                levelHolder.getTabsView().setCurrentSelected((int) tabs.get(position));
                // The hint panel is toggled only when both media slots exist: it opens for ids 0
                // and 1 and closes for 2 and 3.
                if (hasLanguageDescriptor && hasLessonVideo) {
                    setPanelVisible(levelHolder, (int) tabs.get(position) == 0 || (int) tabs.get(position) == 1);
                }
            }
        };
        pageCallbacks.put(levelHolder.getPager(), pageCallback);
        levelHolder.getPager().registerOnPageChangeCallback(pageCallback);

        // Puts the left and right tab strip in its starting state for this bind.
        setupTabButtons(levelHolder);

        // The hint panel starts hidden on each bind, and setPanelVisible animates it later.
        levelHolder.getHintView().setVisibility(View.GONE);

        // When the pager has no height yet, its height is set after layout from its first child;
        // if there is no child, nothing is resized.
        View child = levelHolder.getPager().getChildAt(0);
        if (child != null) {
            if (levelHolder.getPager().getMeasuredHeight() == 0) {
                child.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (contextRef != null) {
                                    int measuredHeight = child.getMeasuredHeight();
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) levelHolder.getPager().getLayoutParams();
                                    // The height becomes the child's measured height plus the
                                    // pagerExtraHeight dimension.
                                    params.height = measuredHeight + contextRef.get().getResources().getDimensionPixelSize(DimenIds.pagerExtraHeight);
                                    levelHolder.getPager().setLayoutParams(params);
                                    child.getMeasuredHeight();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Resets a level row's left and right tab strip to the left state and wires the two buttons to
     * pager pages 0 and 1. Each call creates new TouchFadeListener objects.
     */
    public final void setupTabButtons(LevelHolder levelHolder) {
        LinearLayout weightView = levelHolder.itemView.findViewById(ResourceIds.tabIndicatorWeight);
        View leftTab = levelHolder.itemView.findViewById(ResourceIds.leftTabButton);
        View rightTab = levelHolder.itemView.findViewById(ResourceIds.rightTabButton);

        TextView leftLabel = levelHolder.itemView.findViewById(ResourceIds.leftTabLabel);
        TextView rightLabel = levelHolder.itemView.findViewById(ResourceIds.rightTabLabel);

        leftLabel.setTypeface(Typeface.DEFAULT_BOLD);
        rightLabel.setTypeface(Typeface.DEFAULT);

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) weightView.getLayoutParams();
        leftParams.weight = 0f;
        weightView.setLayoutParams(leftParams);

        new TouchFadeListener(leftTab, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                leftLabel.setTypeface(Typeface.DEFAULT_BOLD);
                rightLabel.setTypeface(Typeface.DEFAULT);
                animateWeight(weightView, ((LinearLayout.LayoutParams) weightView.getLayoutParams()).weight, 0f);
                levelHolder.getPager().setCurrentItem(0);
                return false;
            }
        });

        new TouchFadeListener(rightTab, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                leftLabel.setTypeface(Typeface.DEFAULT);
                rightLabel.setTypeface(Typeface.DEFAULT_BOLD);
                animateWeight(weightView, ((LinearLayout.LayoutParams) weightView.getLayoutParams()).weight, 1f);
                levelHolder.getPager().setCurrentItem(1);
                return false;
            }
        });
    }

    /**
     * Animates a LinearLayout weight from start to end over 300 ms, writing it into the layout
     * params each frame. Callers pass the current weight as start, so a tap during an animation
     * carries on from where the indicator is. In this class, 0 means left and 1 means right.
     */
    public final void animateWeight(LinearLayout weightView, float start, float end) {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) weightView.getLayoutParams();
                params.weight = (Float) animation.getAnimatedValue();
                weightView.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Returns true if any rule result has at least one item, and false for an empty list. It is
     * used instead of isEmpty because fillWeekItems pads lists with empty placeholders.
     */
    public final boolean hasNonEmptyItems(ArrayList<RuleResult> ruleResults) {
        for (RuleResult res : ruleResults) {
            if (!res.getItems().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Puts the given rules into a two-column grid whose cells are half the list's measured width,
     * for example 360 px for a 720 px list; before layout that width is 0. Tapping a cell opens
     * ItemStyleDialog with the rule's id.
     */
    public final void setupGrid(int type, RecyclerView recyclerView, ArrayList items) {
        LevelAdapter levelAdapter = new LevelAdapter(contextRef.get(), type, items, recyclerView.getMeasuredWidth() / 2);
        recyclerView.setAdapter(levelAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(contextRef.get(), 2));

        levelAdapter.setListener(new LevelAdapter.OnLevelClickListener() {
            @Override
            public void onItemClick(RuleResult item) {
                ItemStyleDialog dialog = new ItemStyleDialog();
                dialog.show(contextRef.get(), item.getId());
            }
        });
    }

    /**
     * Opens or closes the hint panel by animating its height and alpha over 500 ms. Closing runs
     * only when the panel is currently visible, and nothing animates when the height is already at
     * the target.
     */
    public final void setPanelVisible(LevelHolder levelHolder, boolean shouldShow) {

        if (shouldShow || (levelHolder != null && levelHolder.getHintView() != null && levelHolder.getHintView().getVisibility() == View.VISIBLE)) {

            // The panel is made visible before either animation, so it can be measured and shrink
            // from its current height.
            levelHolder.getHintView().setVisibility(View.VISIBLE);
            // The first positive measurement is kept as the open height; a result of 0 leaves the
            // cache empty so a later call tries again.
            if (cachedHeight <= 0) {
                cachedHeight = Math.max(0, levelHolder.getHintView().getMeasuredHeight());
            }

            int startHeight = levelHolder.getHintView().getMeasuredHeight();
            // For example, with a cached 240 px, opening animates from 0 to 240, and closing
            // animates from 240 to 0 and then sets GONE.
            int endHeight = shouldShow ? cachedHeight : 0;

            if (startHeight != endHeight) {

                levelHolder.getHintView().animate()
                        .alpha(shouldShow ? 1f : 0f)
                        .setDuration(500)
                        .start();

                ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams params = levelHolder.getHintView().getLayoutParams();
                        params.height = val;
                        levelHolder.getHintView().setLayoutParams(params);
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // A closing panel becomes GONE only at the end, so the shrink stays
                        // visible.
                        levelHolder.getHintView().setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {

                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Binds the challenge stats row: a countdown title, three HTML stat lines, one horizontal bar
     * per weekly entry scaled to their sum, and the challenge action.
     */
    public final void bindStatsHolder(RecyclerView.ViewHolder holder) {

        if (contextRef != null && contextRef.get() != null) {

            ChallengeManager challengeManager = new ChallengeManager();

            TextViewCustom learnedText = holder.itemView.findViewById(ResourceIds.statsLearnedText);
            TextViewCustom yesterdayText = holder.itemView.findViewById(ResourceIds.statsYesterdayText);
            TextViewCustom weekText = holder.itemView.findViewById(ResourceIds.statsWeekText);

            View background = holder.itemView.findViewById(ResourceIds.challengeActionText);
            LinearLayout weekBarLayout = holder.itemView.findViewById(ResourceIds.weekBarContainer);

            ImageView accordButton = holder.itemView.findViewById(ResourceIds.statsInfoButton);
            // The info button's listener is attached in a posted runnable, so it runs on a later
            // pass of the UI message loop, after this bind returns.
            accordButton.post(new Runnable() {
                @Override
                public void run() {
                    new TouchFadeListener(accordButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View view) {
                            if (contextRef != null)
                                analytics.showArticle(contextRef.get(), 5925535031697L);
                            return false;
                        }
                    });
                }
            });
            // Starts or restarts the countdown title for this row.
            updateCountdown(holder.itemView);

            // statsData[0], [1] and [2] feed the learned, yesterday and week lines, in that order.
            int[] statsData = challengeManager.getStats(contextRef.get());
            ArrayList<Integer> weekData = challengeManager.getTries(contextRef.get());

            learnedText.setTextHtml(contextRef.get().getResources().getString(StringIds.statsLearnedFormat, String.valueOf(statsData[0])).replace("#000000", colorHex));
            yesterdayText.setTextHtml(contextRef.get().getResources().getString(StringIds.statsYesterdayFormat, String.valueOf(statsData[1])).replace("#000000", colorHex));
            weekText.setTextHtml(contextRef.get().getResources().getString(StringIds.statsWeekFormat, String.valueOf(statsData[2])).replace("#000000", colorHex));

            // Old bars are cleared before new ones are inflated, so a rebind does not add
            // duplicates.
            weekBarLayout.removeAllViewsInLayout();

            // Adds one bar row per weekData entry; total is their sum and scales every bar.
            int total = 0;
            for (int i = 0; i < weekData.size(); i++) {
                weekBarLayout.addView(inflater.inflate(ResourceIdsPrimary.weekBarItem, null), -1, -2);
                total += weekData.get(i);
            }

            int finalTotal = total;
            // Bar widths need the track's measured width, so they are set in a one-shot layout
            // listener.
            weekBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    weekBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    boolean isRtl = AppUtils.isRtlLanguage(contextRef.get());

                    for (int i = 0; i < weekBarLayout.getChildCount(); i++) {
                        // Child i matches weekData entry i, since the rows were added in that
                        // order.
                        int value = weekData.get(i);

                        View container = weekBarLayout.getChildAt(i);

                        if (container != null) {
                            View track = container.findViewById(ResourceIds.barTrack);
                            View bar = container.findViewById(ResourceIds.barFill);

                            TextView count = container.findViewById(ResourceIds.barIndexText);
                            TextView shortLabel = container.findViewById(ResourceIds.barValueInsideText);
                            TextView fullLabel = container.findViewById(ResourceIds.barValueOutsideText);

                            count.setText(String.valueOf(i + 1));
                            // The outside label's width is read before its text changes, so it
                            // comes from the label's previous layout.
                            int width = fullLabel.getMeasuredWidth();

                            fullLabel.setText(String.valueOf(value));
                            shortLabel.setText(String.valueOf(value));

                            // Backgrounds alternate by row parity, with mirrored variants for RTL.
                            int backgroundRes = (i % 2 == 0) ? (isRtl ? DrawableIds.weekBarEvenRtl : DrawableIds.weekBarEven) : (isRtl ? DrawableIds.weekBarOddRtl : DrawableIds.weekBarOdd);
                            bar.setBackground(ColorUtils.getDrawable(contextRef.get(), backgroundRes));
                            // Bar width = track width × value / total. For example, a 600 px track
                            // with values 2, 3 and 5 gives 120, 180 and 300 px. When every value
                            // is 0, 0f/0f is NaN and the int cast gives 0.
                            int barWidth = (int) (track.getMeasuredWidth() * ((float) value / (float) finalTotal));

                            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();
                            barParams.width = barWidth;
                            bar.setLayoutParams(barParams);

                            // The value shows inside the bar when the bar is wider than the text
                            // length times the earlier label width, and beside it otherwise. For
                            // example, a three-digit value with width 40 needs more than 120 px.
                            if (barWidth > (String.valueOf(fullLabel.getText()).length() * width)) {
                                shortLabel.setVisibility(View.VISIBLE);
                                fullLabel.setVisibility(View.GONE);
                            } else {
                                shortLabel.setVisibility(View.GONE);
                                fullLabel.setVisibility(View.VISIBLE);
                            }
                            fullLabel.getMeasuredWidth();
                        }
                    }
                }
            });

            // Created during the bind, so it is attached before the listener in the posted
            // runnable above.
            new TouchFadeListener(accordButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    return false;
                }
            });

            // The challenge action posts GameEvent 34 when no time is left and otherwise opens
            // ChallengeDialog; the cast assumes a MainActivity.
            new TouchFadeListener(background, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {

                    if (contextRef != null && contextRef.get() != null) {
                        if (challengeManager.getRemainingMillis(contextRef.get()) == 0) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(34));
                        } else {
                            new ChallengeDialog().showDialog(((MainActivity) contextRef.get()).getSupportFragmentManager());
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Refreshes the challenge title and action, then schedules itself again while time remains.
     * Any earlier scheduled refresh is removed first, so repeated binds do not stack timers.
     */
    public final void updateCountdown(View view) {
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
            refreshRunnable = null;
        }

        // Checked after the cancel, so a vanished context or a null view also ends the chain.
        if (contextRef == null || contextRef.get() == null || view == null) return;

        TextViewCustom title = view.findViewById(ResourceIds.challengeTitleText);
        TextView action = view.findViewById(ResourceIds.challengeActionText);

        if (title != null && action != null) {

            ChallengeManager challengeManager = new ChallengeManager();

            long millisLeft = challengeManager.getRemainingMillis(contextRef.get());

            // Zero remaining time means the challenge is ready; any other value shows the wait
            // texts, filled with time[0] and time[1] from getTimeLeft.
            if (millisLeft == 0) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(ColorUtils.getColor(contextRef.get(), ColorIds.challengeTitleColor));

                title.setText(contextRef.get().getResources().getString(StringIds.challengeReadyTitle));
                action.setText(contextRef.get().getResources().getString(StringIds.challengeStartAction));

            } else {
                title.setTypeface(Typeface.DEFAULT);
                title.setTextColor(ColorUtils.getColor(contextRef.get(), ColorIds.challengeTitleColor));

                String[] time = challengeManager.getTimeLeft();
                // The wait title and the formatted time are joined with a CRLF before the HTML is
                // set.
                title.setTextHtml(contextRef.get().getResources().getString(StringIds.challengeWaitTitle) + "\r\n" + contextRef.get().getResources().getString(StringIds.challengeTimeLeftFormat, time[0], time[1]).replace("#000000", colorHex));

                action.setText(contextRef.get().getResources().getString(StringIds.challengeWaitAction));
            }

            if (millisLeft != 0) {

                // Time left until the next day = (current day start + 24 h) − now.
                Calendar now = AppUtils.getUtcCalendar();
                now.setTimeInMillis(AppUtils.getCurrentTime());

                Calendar end = AppUtils.getLocalCalendar();

                long currentUtcMillis = AppUtils.getCurrentDayStart();
                long tomorrowUtcMillis = currentUtcMillis + (24 * 60 * 60 * 1000);
                end.setTimeInMillis(tomorrowUtcMillis);
                long diffMillis = end.getTimeInMillis() - now.getTimeInMillis();

                // For example, diffMillis 5,430,000 gives hours 1, minutes 90 % 60 = 30, and a
                // remainder of 30,000 ms, so the next refresh comes after 30,100 ms.
                long hours = diffMillis / (60 * 60 * 1000);
                long minutes = (diffMillis / (60 * 1000)) % 60;
                // time left until the next full minute of the countdown
                long remainder = diffMillis - (hours * (60 * 60 * 1000) + minutes * (60 * 1000));

                // The new Handler uses the calling thread's looper, and its runnable calls this
                // method again with the same view.
                handler = new Handler();

                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown(view);
                    }
                };

                // Adding 100 ms makes the refresh fire just after the minute boundary, not on it.
                long delay = remainder + (long) 100;

                long boundedDelay = Math.min(delay, 60_000); // максимум 60 сек

                handler.postDelayed(refreshRunnable, boundedDelay);
            }
        }

    }

    /**
     * Rewrites the list in place to exactly four entries, ids 1 to 4 in order, using the first
     * match for each id and a placeholder when one is absent; other ids are dropped. For example,
     * ids [3, 1, 7] become [1, placeholder 2, 3, placeholder 4]. Because the caller's list is
     * changed, primaryItems and secondaryItems change too.
     */
    public final void fillWeekItems(ArrayList<RuleResult> items) {

        // The list is copied first because it is cleared before the lookups.
        ArrayList<RuleResult> copy = new ArrayList<>(items);
        items.clear();

        items.add(findItemById(copy, 1));
        items.add(findItemById(copy, 2));
        items.add(findItemById(copy, 3));
        items.add(findItemById(copy, 4));
    }

    /**
     * Returns the first result with this id, or a new one with an empty string, an empty item list
     * and false when there is no match.
     */
    public final RuleResult findItemById(ArrayList<RuleResult> items, int id) {
        for (RuleResult r : items) {
            if (r.getId() == id) {
                return r;
            }
        }

        return new RuleResult(id, "", new ArrayList<>(), false);
    }

    @Override
    public int getItemCount() {
        // One row per element of items.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((StatsItem) items.get(position)).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatches by view type, and types with no case here bind nothing. Type 2 is handed to a
        // new WeekGoalController on every bind.
        switch (holder.getItemViewType()) {

            case 1:
                bindCircleProgress(holder, ((StatsItem) items.get(position)).getStats());
                break;

            case 2:
                new WeekGoalController().bind(contextRef.get(), holder.itemView);
                break;

            case 3:
                bindCalendarHolder(holder);
                break;

            case 5:
                bindProgressHolder(holder);
                break;

            case 4:
                bindStatsHolder(holder);
                break;

            case 9:
                bindAchievementsHolder(holder);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates the layout for each view type, and unknown types fall back to an empty row.
        // Types 1 and 9 share LevelHolder, and types 4 and 5 share ProgressHolder with different
        // layouts.
        switch (viewType) {

            case 1:
                return new LevelHolder(inflater.inflate(ResourceIdsPrimary.circleProgressItem, parent, false));

            case 4:
                return new ProgressHolder(inflater.inflate(ResourceIdsPrimary.statsItem, parent, false));

            case 3:
                return new CalendarHolder(inflater.inflate(ResourceIdsPrimary.calendarItem, parent, false));

            case 9:
                return new LevelHolder(inflater.inflate(ResourceIdsPrimary.achievementsItem, parent, false));

            case 2:
                return new PromoHolder(inflater.inflate(ResourceIdsPrimary.promoItem, parent, false));

            case 5:
                return new ProgressHolder(inflater.inflate(ResourceIdsPrimary.progressItem, parent, false));

            default:
                return new EmptyHolder(inflater.inflate(ResourceIdsPrimary.emptyItem, parent, false));
        }
    }
}
