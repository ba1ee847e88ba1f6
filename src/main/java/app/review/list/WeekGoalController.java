/*
 * Draws a seven-day study-time bar chart for a chosen week, with today's minutes or the week's
 * date range, the goal, the daily average and a comparison with the previous week. bind stores the
 * context, loads the goal and text colour, renders the current week and wires taps that change
 * week, reset it, open the goal screen or show a help article. updateWeekView keeps weekOffset,
 * loads totals through loadDailyTotals, derives the scale and average, fills the views and then
 * calls updateComparison and animateBarHeight. Each day entry pairs a timestamp with study
 * milliseconds.
 */
package app.review.list;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SupportTicketHelper;
import com.norvotix.widgets.graphGoal.GoalGraphView;
import com.norvotix.widgets.textview.TextViewCustom;

import app.settings.StreakGoalFragment;

import events.GameEvent;
import models.UserSettings;

import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;

import app.res2.R;

import app.billing.StudyTracker;

import org.greenrobot.eventbus.EventBus;

import yc.GoalBarItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeekGoalController {

    /**
     * Set by bind; every other method reads it, so bind must run first.
     */
    public Context context;
    /**
     * Goal settings for the stored course; reloaded after the goal screen closes.
     */
    public UserSettings goal;
    /**
     * 0 is the current week, -1 the week before, and so on; updateWeekView keeps it at 0 or below.
     */
    public int weekOffset = 0;
    /**
     * Text colour that replaces the #000000 placeholder in the HTML strings.
     */
    public String colorHex;

    public void bind(final Context context, final View root) {
        this.context = context;
        // Returning here leaves the views unfilled and no tap handlers set.
        if (context == null) return;

        colorHex = AppUtils.getTextColor(context);
        goal = AppPreferences.getLanguageSettingsForCourse(context, AppUtils.getOrCreateStoredValue(context));

        LinearLayout noTrackingInfo = root.findViewById(R.id.layoutNoTrackingInfo);
        if (noTrackingInfo != null) {
            // The hint is shown when activity tracking is off, the case in which loadDailyTotals
            // returns zero totals.
            noTrackingInfo.setVisibility(AppUtils.checkActivityState(context) ? View.GONE : View.VISIBLE);
        }

        updateWeekView(root, 0);

        TextView tvTodayDetails = root.findViewById(R.id.tvTodayDetails);
        new TouchFadeListener(tvTodayDetails, true).setClickFilter(view -> {
            // Tapping the details text jumps back to the current week.
            updateWeekView(root, 0);
            return false;
        });
        LinearLayout weekPrev = root.findViewById(R.id.weekPrev);
        new TouchFadeListener(weekPrev, true).setClickFilter(view -> {
            updateWeekView(root, -1);
            return false;
        });

        LinearLayout weekNext = root.findViewById(R.id.weekNext);
        new TouchFadeListener(weekNext, true).setClickFilter(view -> {
            updateWeekView(root, 1);
            return false;
        });

        View weekDayList = root.findViewById(R.id.tablet_name_game_score);
        new TouchFadeListener(weekDayList, true).setClickFilter(view -> {
            openGoalDetails(root);
            return false;
        });

        ImageView ivHelpIcon4CenturyBrowsing = root.findViewById(R.id.ivHelpIcon4CenturyBrowsing);
        new TouchFadeListener(ivHelpIcon4CenturyBrowsing, true).setClickFilter(view -> {
            if (context != null) {
                SupportTicketHelper supportTicketHelper = new SupportTicketHelper(context);
                supportTicketHelper.showArticle(context, 5913662980753L);
            }
            return false;
        });
    }

    public final void updateWeekView(View view, int offsetChange) {
        // Change 0 resets to this week, -2 redraws the same week (used after the goal screen
        // closes), and any other value moves and clamps at 0: from -1, +1 gives 0, and from 0, +1
        // gives min(1, 0) = 0.
        if (offsetChange == 0) {
            weekOffset = 0;
        } else if (offsetChange != -2) {
            weekOffset = Math.min(weekOffset + offsetChange, 0);
        }

        Locale locale = AppUtils.getCurrentLocale(context);
        int startDayOfWeek = new RemoteConfigReader().getStartWeekday(context);

        Calendar calStart = Calendar.getInstance(locale);
        calStart.setTimeInMillis(AppUtils.getCurrentTime());
        calStart.setFirstDayOfWeek(startDayOfWeek);
        // Setting DAY_OF_WEEK to the configured first weekday moves the date to the start of the
        // current week, keeping the current time of day.
        calStart.set(Calendar.DAY_OF_WEEK, startDayOfWeek);

        calStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        calStart.getTimeInMillis();

        if (weekOffset < 0) {
            // An offset of -2 moves the start 14 days back.
            calStart.add(Calendar.DATE, weekOffset * 7);
        }

        calStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        calStart.getTimeInMillis();

        long weekStartTime = calStart.getTimeInMillis();
        // The end is six days after the start, giving a seven-day inclusive window; the calendar
        // is then stepped back so the loop starts on the first day.
        calStart.add(Calendar.DATE, 6);

        calStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        calStart.getTimeInMillis();

        long weekEndTime = calStart.getTimeInMillis();

        calStart.add(Calendar.DATE, -6);
        calStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        calStart.getTimeInMillis();

        // A 15-minute goal gives 900,000 ms.
        long goalThresholdMillis = goal.getGoalMinutes(context) * 60L * 1000L;
        ArrayList<GoalBarItem> barItems = new ArrayList<>();
        ArrayList<long[]> weekData = loadDailyTotals(weekStartTime, weekEndTime);

        long maxDayMillis = maxDailyMillis(weekData);
        // The scale includes the goal so the goal line always fits: a 15-minute goal and a best
        // day of 30 minutes give 1,800,000 ms and maxMinutes 30.
        long maxCompare = Math.max(goalThresholdMillis, maxDayMillis);
        int maxMinutes = (int) maxCompare / 1_000 / 60;

        // Computed over the shown week; updateComparison only uses it when weekOffset is 0.
        int averageMinutes = averageDailyMinutes(weekData);

        int todayMinutes = 0;
        Calendar calTarget = Calendar.getInstance(locale);
        calTarget.setTimeInMillis(AppUtils.getCurrentTime());

        // The entries are read as consecutive days starting at calStart, which advances one day
        // per entry; the entry on today's date supplies todayMinutes.
        for (long[] dayData : weekData) {
            boolean isToday = calTarget.get(Calendar.YEAR) == calStart.get(Calendar.YEAR) &&
                    calTarget.get(Calendar.MONTH) == calStart.get(Calendar.MONTH) &&
                    calTarget.get(Calendar.DAY_OF_MONTH) == calStart.get(Calendar.DAY_OF_MONTH);

            if (isToday) {
                todayMinutes = (int) (dayData[1] / 1_000 / 60);
            }

            String dayName = calStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
            // Bar height as a share of the scale: with 1,800,000 ms, a 540,000 ms day gives 0.3; a
            // zero scale draws flat bars instead of dividing by zero.
            float value = maxCompare > 0 ? (float) dayData[1] / maxCompare : 0f;
            // A day exactly at the goal counts as reached.
            boolean reached = dayData[1] >= goalThresholdMillis;

            barItems.add(new GoalBarItem(value, dayName, (int) (dayData[1] / 1000 / 60), reached, isToday));

            DateFormat formatToday = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            String date = formatToday.format(new Date(dayData[0]));
            long time = dayData[1];
            long time1 = calStart.getTimeInMillis();

            long days = AppUtils.daysSinceEpoch(dayData[0]);
            long value1 = dayData[0];
            calStart.add(Calendar.DATE, 1);
        }

        GoalGraphView graphView = view.findViewById(R.id.bars);
        graphView.setBars(barItems);
        TextView tvTapDetails = view.findViewById(R.id.tvMaxText);
        TextView tvZeroDetails = view.findViewById(R.id.tvZeroText);
        LinearLayout weekNext = view.findViewById(R.id.weekNext);
        TextViewCustom tvWeekData = view.findViewById(R.id.tvWeekData);
        TextView tvWeekDataDetails = view.findViewById(R.id.tvTodayDetails);
        TextViewCustom tvGoalText = view.findViewById(R.id.goal_name_edit_text);
        TextView tvAvgValue = view.findViewById(R.id.dailyAvgValue);

        tvTapDetails.setText(context.getResources().getString(R.string.realtime_study_statistics_graph_max_label_text, String.valueOf(maxMinutes)));
        // The zero label reuses the maximum-label string with "0" to mark the bottom of the scale.
        tvZeroDetails.setText(context.getResources().getString(R.string.realtime_study_statistics_graph_max_label_text, "0"));
        tvGoalText.setTextHtml(context.getResources().getString(R.string.setup_language_you_goal_1, String.valueOf(goalThresholdMillis / 1000 / 60)).replace("#000000", colorHex));
        tvAvgValue.setText(context.getResources().getString(R.string.realtime_study_statistics_graph_daily_avg, String.valueOf(averageMinutes)).replace("#000000", colorHex));
        tvWeekDataDetails.animate().alpha(1f).setDuration(200).start(); // display text
        updateComparison(view, averageMinutes, weekOffset);
        // The current week shows today's minutes and hides the details text and the next button,
        // since weekOffset cannot rise above 0.
        if (weekOffset == 0) {
            tvWeekData.setTextHtml(context.getResources().getString(R.string.realtime_study_statistics_graph_today_label_text, String.valueOf(todayMinutes)).replace("#000000", colorHex));
            tvWeekDataDetails.setVisibility(View.GONE);
            tvWeekDataDetails.animate().alpha(0f).setDuration(200).start();
            weekNext.setVisibility(View.INVISIBLE);
            weekNext.animate().alpha(0f).setDuration(200).start();
        } else {
            // Past weeks show the range from the first and last entries' timestamps, and reveal
            // the details text that taps back to the current week.
            long firstDay = weekData.get(0)[0];
            long lastDay = weekData.get(weekData.size() - 1)[0];
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            String formattedFirstDay = dateFormat.format(new Date(firstDay));
            String formattedLastDay = dateFormat.format(new Date(lastDay));
            String dateRangeText = formattedFirstDay + " - " + formattedLastDay;
            tvWeekData.setText(dateRangeText.replace("#000000", colorHex));
            tvWeekDataDetails.setVisibility(View.VISIBLE);
            tvWeekDataDetails.animate().alpha(1f).setDuration(200).start();
            weekNext.setVisibility(View.VISIBLE);
            weekNext.animate().alpha(1f).setDuration(200).start();
        }

        animateBarHeight(view, maxMinutes);
    }
    public final void updateComparison(View view, int averageMinutes, int offset) {
        LinearLayout compareContainer = view.findViewById(R.id.lastTimeCompareContainer);

        // Hidden for past weeks and when this week's average is 0; since the average is positive
        // past this point, the percentage below never divides by zero.
        if (offset != 0 || averageMinutes <= 0) {
            compareContainer.setVisibility(View.GONE);
            compareContainer.animate().alpha(0f).setDuration(200).start();
            return;
        }

        Locale locale = AppUtils.getCurrentLocale(context);
        RemoteConfigReader remoteConfigReader = new RemoteConfigReader();

        int startDay;
        startDay = remoteConfigReader.getStartWeekday(context);
        Calendar calCompare = Calendar.getInstance(locale);
        calCompare.setTimeInMillis(AppUtils.getCurrentTime());
        calCompare.setFirstDayOfWeek(startDay);
        calCompare.set(Calendar.DAY_OF_WEEK, startDay);

        // The compared window runs from seven days before this week's first day up to the day
        // before that first day.
        calCompare.add(Calendar.DATE, -7);
        long prevWeekStart = calCompare.getTimeInMillis();

        calCompare.add(Calendar.DATE, 6);
        long prevWeekEnd = calCompare.getTimeInMillis();

        ArrayList<long[]> prevWeekData = loadDailyTotals(prevWeekStart, prevWeekEnd);
        int prevAverageMinutes = averageDailyMinutes(prevWeekData);

        // Also hidden when the previous week has no recorded time.
        if (prevAverageMinutes <= 0) {
            compareContainer.setVisibility(View.GONE);
            compareContainer.animate().alpha(0f).setDuration(200).start();
            return;
        }

        compareContainer.setVisibility(View.VISIBLE);
        compareContainer.animate().alpha(1f).setDuration(200).start();

        ImageView ivCompareTrendIcon = view.findViewById(R.id.ivLastTimeCompareTrendIcon);
        TextViewCustom tvCompareValue = view.findViewById(R.id.tvLastTimeCompareValue);
        TextView tvCompareLabel = view.findViewById(R.id.tvLastTimeCompareLabel);

        int maxCompareMinutes = Math.max(averageMinutes, prevAverageMinutes);
        int minCompareMinutes = Math.min(averageMinutes, prevAverageMinutes);
        // The difference is taken against the larger average and truncated: 30 against 20 gives
        // 10/30, so 33%; 20 against 25 gives 5/25, so 20%.
        int diffPct = (int) (((float) (maxCompareMinutes - minCompareMinutes) / maxCompareMinutes) * 100);

        String compareText;
        // The label is hidden only for equal averages.
        if (prevAverageMinutes == averageMinutes) {
            // Same daily average as the compared week
            compareText = context.getResources().getString(R.string.last_time_comparison_daily_equal);
            compareText = compareText.replace("#000000", colorHex);
            tvCompareLabel.setVisibility(View.GONE);
        } else if (averageMinutes > prevAverageMinutes) {
            // Daily average is higher than in the compared week
            compareText = context.getResources().getString(R.string.last_time_comparison_daily_increase, diffPct + "%");
            compareText = compareText.replace("#000000", colorHex);
            tvCompareLabel.setVisibility(View.VISIBLE);
        } else {
            // Daily average is lower than in the compared week
            compareText = context.getResources().getString(R.string.last_time_comparison_daily_decrease, diffPct + "%");
            compareText = compareText.replace("#000000", colorHex);
            tvCompareLabel.setVisibility(View.VISIBLE);
        }

        int trendIcon;
        // Green up arrow for a rise, red down arrow for a drop, grey level arrow when the averages
        // match.
        if (prevAverageMinutes < averageMinutes) {
            trendIcon = R.drawable.ps_arrow_up_green_stats;
        } else if (prevAverageMinutes > averageMinutes) {
            trendIcon = R.drawable.ps_arrow_down_red_stats;
        } else {
            trendIcon = R.drawable.ps_arrow_horizon_grey_stats;
        }
        tvCompareValue.setTextHtml(compareText);
        ivCompareTrendIcon.setImageResource(trendIcon);
    }

    public final void animateBarHeight(View view, int maxMinutes) {
        if (context == null) return;

        int goalMinutes = goal.getGoalMinutes(context);
        float maxBarHeight = context.getResources().getDimensionPixelSize(R.dimen.ps_small_icon_size);

        RelativeLayout barContainer = view.findViewById(R.id.barContainer);
        ImageView ivGoalStroke = view.findViewById(R.id.ivGoalStroke);

        int startHeight = barContainer.getMeasuredHeight();
        // From updateWeekView, maxMinutes comes from a scale that includes the goal, so the ratio
        // stays between 0 and 1.
        float targetRatio = maxMinutes > 0 ? (float) goalMinutes / maxMinutes : 0f;

        // The height spans 15% to 95% of the icon-size dimension: 100 px with a 15-minute goal on
        // a 30-minute scale gives 0.8·100·0.5 + 15 = 55 px.
        int targetHeight = (int) (0.8f * maxBarHeight * targetRatio + 0.15f * maxBarHeight);

        // Starts from the container's current measured height, so each redraw continues from the
        // previous height.
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, targetHeight);
        animator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) barContainer.getLayoutParams();
            params.height = animatedValue;
            barContainer.setLayoutParams(params);

            ConstraintLayout.LayoutParams bGoalBar = (ConstraintLayout.LayoutParams) ivGoalStroke.getLayoutParams();
            int bFullBarHeight = (int) maxBarHeight;
            int goalStrokeHeight = ivGoalStroke.getMeasuredHeight();
            int visibleHeight = animatedValue;
            // The offset centres the stroke on the container's top edge; it is clamped between 70%
            // of the stroke height and the full bar height minus the stroke, so 55 px with a 10 px
            // stroke gives 50, within 7 to 90.
            int offset = visibleHeight - goalStrokeHeight / 2;
            int fullOffset = bFullBarHeight - ivGoalStroke.getMeasuredHeight();
            bGoalBar.bottomMargin = Math.max((int) (ivGoalStroke.getMeasuredHeight() * 0.7f), Math.min(offset, fullOffset));
            ivGoalStroke.setLayoutParams(bGoalBar);
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Requires context to be a MainActivity, as the cast shows; the goal screen is added over
     * fragmentContainer with slide directions mirrored for right-to-left languages.
     */
    public final void openGoalDetails(View v) {
        StreakGoalFragment reviewFragment = new StreakGoalFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("session", AppUtils.getCurrentTime());
        bundle.putInt("openFrom", 3);
        bundle.putInt("MenuID", 9);
        bundle.putInt("action", -1);
        reviewFragment.setArguments(bundle);

        FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppUtils.isRtlLanguage(context) ? R.anim.slide_in_left_abs : R.anim.slide_in_right_abs, AppUtils.isRtlLanguage(context) ? R.anim.slide_out_right_abs : R.anim.slide_out_left_abs);
        transaction.add(R.id.fragmentContainer, reviewFragment).commit();

        // After closing, waits 500 ms, reloads the goal and redraws with -2 so the week being
        // viewed is kept.
        reviewFragment.setCloseListener(new StreakGoalFragment.CloseListener() {
            @Override
            public void onClosed() {
                new Handler().postDelayed(() -> {
                    goal = AppPreferences.getLanguageSettingsForCourse(context, AppUtils.getOrCreateStoredValue(context));
                    updateWeekView(v, -2);
                }, 500);
            }
        });

        // GameEvent 6 is posted 200 ms after the goal screen is added.
        new Handler().postDelayed(() -> EventBus.getDefault().post(new GameEvent(6)), 200);
    }

    public final ArrayList<long[]> loadDailyTotals(long start, long end) {
        // With tracking on, totals for the range come from StudyTracker; otherwise seven zero-time
        // entries for the current week are built and start and end are not used.
        if (AppUtils.checkActivityState(context)) {
            return new StudyTracker().getWeekDurations(context, start, end);
        } else {
            ArrayList<long[]> days = new ArrayList<>();
            int weekdayIndex;

            weekdayIndex = new RemoteConfigReader().getStartWeekday(context);
            Calendar cal = Calendar.getInstance(AppUtils.getCurrentLocale(context));
            cal.setTimeInMillis(AppUtils.getCurrentTime());
            cal.setFirstDayOfWeek(weekdayIndex);
            cal.set(Calendar.DAY_OF_WEEK, weekdayIndex);
            for (int i = 0; i < 7; i++) {
                // Each timestamp carries the current time of day on its weekday.
                days.add(new long[]{cal.getTimeInMillis(), 0L});
                cal.add(Calendar.DATE, 1);
            }
            return days;
        }
    }

    public final int averageDailyMinutes(ArrayList<long[]> weekData) {
        long totalWeekMillis = 0;
        for (long[] dayData : weekData) {
            totalWeekMillis += dayData[1];
        }
        // Divides by seven whatever the list size: 210 minutes in total gives 30, and an empty
        // list gives 0.
        return (int) (totalWeekMillis / 1000 / 60) / 7;
    }

    public final long maxDailyMillis(ArrayList<long[]> weekData) {
        // Starts at 0, so an empty list or all-zero days give 0.
        long max = 0;
        for (long[] dayData : weekData) {
            if (max < dayData[1]) {
                max = dayData[1];
            }
        }
        return max;
    }
}
