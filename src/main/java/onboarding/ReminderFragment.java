/*
 * Shows the onboarding step for choosing a daily reminder time in a 24-hour TimePicker. The shared
 * time array holds [hour, minute]; the picker listener updates it and onResume replaces it with
 * the stored time. The step's action, saveReminder, stores reminder mode 1 and the time, uploads
 * the time through SyncManager and moves on. The skip link moves to the same page without saving
 * anything.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.TouchFadeListener;
import app.progress.SyncManager;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppPreferences;

import models.UserSettings;

import java.util.Calendar;

public class ReminderFragment extends BaseFragment {

    public TimePicker timePicker;
    /**
     * Index 0 is the hour and index 1 the minute; it is created in onViewCreated and reassigned in
     * onResume, and the picker listener writes into whichever array it holds at that moment.
     */
    public int[] time;
    public UserSettings reminderPrefs;

    @Override
    public void addItems() {
        int height = getMode() == 1 ? 350 : 264;
        OnboardingItem item = new OnboardingItem("screen_onb_reminder", DrawableIds.onboardingImage, height, null, getString(StringIds.nextLabel));
        item.setActionListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                saveReminder();
            }
        });
        pageListener.onStepUpdated(item);
    }

    public final void saveReminder() {
        // Reminder mode 1 is stored before the time, and both are saved before the page changes.
        reminderPrefs.setReminderMode(getContext(), 1);
        reminderPrefs.setReminderTime(getContext(), time);
        new SyncManager().uploadProgress(getContext(), "t", time);
        // The target page depends on the mode: 11 in mode 1, 9 otherwise; the skip link uses the
        // same targets.
        pageListener.onPageChanged(getMode() == 1 ? 11 : 9);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.reminderFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        time = new int[2];
        reminderPrefs = AppPreferences.getLanguageSettings(getActivity());

        timePicker = view.findViewById(ResourceIds.reminderTimePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int min) {
                time[0] = hour;
                time[1] = min;
            }
        });

        TextView save = view.findViewById(ResourceIds.reminderSkip);
        new TouchFadeListener(save, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                pageListener.onPageChanged(getMode() == 1 ? 11 : 9);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        // Loaded on each resume, so the picker shows the saved time when the user returns to this
        // page.
        time = reminderPrefs.getReminderTime();

        int hour = time[0];
        int min = time[1];

        // no stored time yet: start from the current hour
        if (hour == 0 && min == 0) {
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        timePicker.setHour(hour);
        timePicker.setMinute(min);

        // The base onResume runs only after the picker has been set.
        super.onResume();
    }
}
