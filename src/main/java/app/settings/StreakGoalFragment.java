/*
 * Lets the learner pick one of four daily goals, set a reminder time and switch the streak
 * reminder on or off. A goal tap stores and uploads the goal at once. The reminder time lives in
 * an int array that the time picker edits in place; it is stored only when the view is destroyed,
 * after which all notifications are rescheduled and the close listener is told. The reminder
 * switch first checks that notifications and the "StreakGoal" channel are allowed. If they are
 * not, it shows a dialog and opens the system notification settings, and pendingPermissionReturn
 * lets the next resume switch the reminder on if access was granted there.
 */
package app.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.GoalAdapter;
import app.goals.GoalItem;
import app.media.TouchFadeListener;
import app.notify.NotificationScheduler;
import app.progress.SyncManager;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import dialogs.MessageDialog2;

import java.util.ArrayList;

/**
 * Daily goal screen where learners choose a goal and set the streak reminder.
 */
public class StreakGoalFragment extends BaseFragment
{
    private View rootView;
    /**
     * Hour at index 0 and minute at index 1, edited in place by the time picker listener.
     */
    private int[] reminderTime;
    /**
     * Copy of the stored time taken when the view is created; saveReminderTime compares against it
     * to tell whether the learner changed the time.
     */
    private int[] originalTime;

    /**
     * Set when the learner is sent to system settings. setupNotificationSwitch clears it only once
     * notifications are accessible, so the flag survives returns where access is still blocked.
     */
    private boolean pendingPermissionReturn = false;

    public StreakGoalFragment()
    {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.streakGoalLayout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Saving comes before scheduling, so the scheduler runs after the new reminder time has
        // been stored.
        if (getContext() != null)
        {
            saveReminderTime();
            new NotificationScheduler().scheduleAllNotifications(getContext());
        }
        if (closeListener != null)
        {
            closeListener.onClosed();
        }
    }

    /** Told when the screen closes (the week-goal chart reloads the goal then). */
    public interface CloseListener
    {
        void onClosed();
    }

    /**
     * Holds a single listener that each setCloseListener call replaces; when it is null, no one is
     * told.
     */
    private CloseListener closeListener;

    public void setCloseListener(CloseListener listener)
    {
        closeListener = listener;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Checked again on every resume because notification access may have changed in system
        // settings. rootView is set in onViewCreated, which runs before the first resume.
        setupNotificationSwitch(rootView);

        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            closeScreen(9);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getContext() != null)
        {
            updateHeader(9);

            // The panel background is applied only on device type 2.
            if (deviceType == 2)
            {
                LinearLayout main = rootView.findViewById(ResourceIds.rootLayout);
                if (main != null)
                {
                    main.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.panelBackground));
                }
            }

            reminderTime = settings.getReminderTime();
            // The clone is needed: without it both fields would share one array, the picker's
            // edits would change the baseline too, and a changed time would never be detected.
            originalTime = reminderTime.clone();
            int hour = reminderTime[0];
            int minute = reminderTime[1];

            // Must follow the assignment of reminderTime, which setupTimePicker both reads and
            // writes.
            setupTimePicker(view);

            setupGoalList(view);
            setupNotificationSwitch(view);
        }
    }

    private void setupTimePicker(View view)
    {
        TimePicker timePickerStart = view.findViewById(ResourceIds.reminderTimePicker);

        // In 24-hour view the stored hour, 0 to 23, is set and read directly at index 0.
        timePickerStart.setIs24HourView(true);
        timePickerStart.setHour(reminderTime[0]);
        timePickerStart.setMinute(reminderTime[1]);

        timePickerStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker timePickerStart, int hourOfDay, int minute)
            {
                // Writes into the shared array rather than into settings; nothing is stored until
                // saveReminderTime runs.
                reminderTime[0] = hourOfDay;
                reminderTime[1] = minute;
            }
        });
    }

    private void saveReminderTime()
    {
        if (getContext() == null)
            return;

        // Uploads under key "t" only when the hour or minute differs from the baseline. For
        // example, 20:00 changed to 20:30 is uploaded, while 20:00 left unchanged is not.
        if (originalTime[0] != reminderTime[0] || originalTime[1] != reminderTime[1])
        {
            new SyncManager().uploadProgress(getContext(), "t", reminderTime);
        }

        // The local setting is written every time, whether or not it changed.
        settings.setReminderTime(getContext(), reminderTime);
        // a pending streak reminder keeps its time: a changed time sets it anew
        if (originalTime[0] != reminderTime[0] || originalTime[1] != reminderTime[1])
        {
            new NotificationScheduler().resetStreakReminder(getContext());
        }
    }

    private void setupGoalList(View view)
    {
        if (getContext() != null)
        {
            ArrayList<GoalItem> goals = buildGoalItems(getContext());
            RecyclerView rvGoals = view.findViewById(ResourceIds.settingsList);
            rvGoals.setLayoutManager(new LinearLayoutManager(getContext()));

            // The goal list is built once, and later taps update the same GoalItem objects instead
            // of rebuilding them.
            GoalAdapter adapter = new GoalAdapter(getContext(), goals, false);
            rvGoals.setAdapter(adapter);
            adapter.setGoalClickListener(new GoalAdapter.GoalClickListener()
            {
                @Override
                public void onGoalClick(GoalItem goal, int position)
                {
                    if (getContext() != null)
                    {
                        // The choice is stored and uploaded even when the tapped goal was already
                        // selected.
                        settings.setDailyGoal(getContext(), goal.getGoalId());
                        new SyncManager().uploadProgress(getContext(), "go", settings.getDailyGoal());

                        // Marks the tapped goal and unmarks any other selected goal, notifying
                        // each row it touches. For example, with goal 2 selected and goal 4
                        // tapped, indexes 1 and 3 are redrawn and the header is refreshed twice.
                        for (int i = 0; i < goals.size(); i++)
                        {
                            if (goals.get(i).getGoalId() == goal.getGoalId())
                            {
                                goals.get(i).setSelected(true);
                                adapter.notifyItemChanged(i);
                                updateHeader(9);
                            }
                            else if (goals.get(i).isSelected())
                            {
                                goals.get(i).setSelected(false);
                                adapter.notifyItemChanged(i);
                                updateHeader(9);
                            }
                        }
                    }
                }
            });
        }
    }

    private ArrayList<GoalItem> buildGoalItems(Context context)
    {
        ArrayList<GoalItem> items = new ArrayList<>();

        // Four fixed goal rows with ids 1 to 4. Each description fills goalDescriptionFormat with
        // that level's value from settings.getGoalValue, and a row is selected when its id equals
        // the stored daily goal.
        items.add(new GoalItem(1, DrawableIds.goalLevel1Icon, context.getResources().getString(StringIds.goalLevel1Title), context.getResources().getString(StringIds.goalDescriptionFormat, String.valueOf(settings.getGoalValue(context, 1))), isGoalSelected(1)));
        items.add(new GoalItem(2, DrawableIds.goalLevel2Icon, context.getResources().getString(StringIds.goalLevel2Title), context.getResources().getString(StringIds.goalDescriptionFormat, String.valueOf(settings.getGoalValue(context, 2))), isGoalSelected(2)));
        items.add(new GoalItem(3, DrawableIds.goalLevel3Icon, context.getResources().getString(StringIds.goalLevel3Title), context.getResources().getString(StringIds.goalDescriptionFormat, String.valueOf(settings.getGoalValue(context, 3))), isGoalSelected(3)));
        items.add(new GoalItem(4, DrawableIds.goalLevel4Icon, context.getResources().getString(StringIds.goalLevel4Title), context.getResources().getString(StringIds.goalDescriptionFormat, String.valueOf(settings.getGoalValue(context, 4))), isGoalSelected(4)));

        return items;
    }

    private boolean isGoalSelected(int type)
    {
        return type == settings.getDailyGoal();
    }

    private void setupNotificationSwitch(View view)
    {
        if (getActivity() == null)
            return;

        TimePicker timePickerStart = view.findViewById(ResourceIds.reminderTimePicker);
        SwitchCompat Switch = view.findViewById(ResourceIds.reminderSwitch);

        // Both start true, so with no NotificationManager the switch behaves as if notifications
        // are allowed, and the app-level settings page stays the dialog's target.
        boolean isNotificationAccessible = true;
        boolean toSettingsFull = true;
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // When app-wide notifications are off, the channel is not checked and toSettingsFull
            // stays true, so the dialog later opens the app's notification settings rather than
            // the channel's.
            isNotificationAccessible = notificationManager.areNotificationsEnabled();
            if (isNotificationAccessible)
            {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("StreakGoal");
                // With no "StreakGoal" channel, toSettingsFull stays true and the app-level
                // settings page is used.
                if (notificationChannel != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // On API 26 and later the channel counts as blocked when its importance is
                        // IMPORTANCE_NONE.
                        isNotificationAccessible = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                    else
                    {
                        isNotificationAccessible = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
                    }

                    notificationChannel.getImportance();
                    settings.getReminderEnabled();

                    // The channel exists, so the dialog can point straight at that channel's
                    // settings page.
                    toSettingsFull = false;
                }
            }
        }


        // Runs only after a return from system settings with access now granted: the reminder is
        // switched on, its channel is enabled and "rs" 1 is uploaded, then the flag is cleared.
        if (pendingPermissionReturn && isNotificationAccessible)
        {
            settings.setReminderEnabled(getContext(), 1);
            new NotificationScheduler().setChannelState(getContext(), "StreakGoal", true);
            new SyncManager().uploadProgress(getContext(), "rs", 1);
            pendingPermissionReturn = false;
        }

        boolean isOn = settings.getReminderEnabled() == 1 ? true : false;
        // Copied into final locals so that the click filter and the dialog callbacks see the state
        // found by this check.
        final boolean openChannelSettings = !toSettingsFull;
        final boolean notificationsEnabled = isNotificationAccessible;
        // The switch shows on only when the reminder is enabled and notifications are accessible.
        // For example, with the reminder enabled but notifications blocked, the switch shows off
        // and the picker sits at half opacity.
        Switch.setChecked(isOn && isNotificationAccessible);
        timePickerStart.setAlpha(isOn && isNotificationAccessible ? 1.0f : 0.5f);

        // A new listener is attached on each call, and this method runs on view creation and on
        // every resume.
        TouchFadeListener touchFadeListener = new TouchFadeListener(Switch, true);
        touchFadeListener.setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View v)
            {
                if (notificationsEnabled)
                {
                    // The switch is toggled first, and its new checked state becomes the stored
                    // value.
                    Switch.toggle();
                    int newSettingsValue = Switch.isChecked() ? 1 : 0;
                    settings.setReminderEnabled(getContext(), newSettingsValue);

                    // Turning the reminder on also enables the channel and uploads "sg" 1; turning
                    // it off only uploads "rs" 0.
                    if (newSettingsValue == 1)
                    {
                        new NotificationScheduler().setChannelState(getContext(), "StreakGoal", true);
                        new SyncManager().uploadProgress(getContext(), "sg", 1);
                    }

                    new SyncManager().uploadProgress(getContext(), "rs", newSettingsValue);
                    // The view passed in is the root, so animateTimePicker finds the picker
                    // beneath it.
                    animateTimePicker(view, newSettingsValue);
                }
                else
                {
                    MessageDialog2 dlg = new MessageDialog2(getContext());
                    dlg.showSimple(getString(StringIds.notificationDialogTitle),
                            getString(StringIds.notificationDialogMessage),
                            getString(StringIds.notificationDialogPositive),
                            getString(StringIds.notificationDialogNegative),
                            true);

                    dlg.setCloseListener(new MessageDialog2.CloseListener()
                    {
                        @Override
                        public void onClose()
                        {
                            if (getContext() != null)
                            {
                                // Set before leaving for system settings so that the next resume
                                // can switch the reminder on.
                                pendingPermissionReturn = true;

                                Intent intent;

                                // Opens the channel page when the channel exists and app
                                // notifications were on, and the app page otherwise.
                                if (openChannelSettings)
                                {
                                    intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                                            .putExtra(Settings.EXTRA_CHANNEL_ID, "StreakGoal");
                                }
                                else
                                {
                                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());

                                }

                                startActivity(intent);
                            }
                        }
                    });
                }

                // Returns false on both paths.
                return false;
            }
        });
    }

    private void animateTimePicker(View v, int newState)
    {
        if (v != null)
        {
            TimePicker timePickerStart = v.findViewById(ResourceIds.reminderTimePicker);

            if (timePickerStart != null)
            {
                // Fades the picker to full opacity when the reminder is on and to half when it is
                // off, over 300 ms. These are the same alphas setupNotificationSwitch sets without
                // animation.
                float alpha = newState == 1 ? 1.0f : 0.5f;
                timePickerStart.animate()
                        .alpha(alpha)
                        .setDuration(300)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        }
    }
}
