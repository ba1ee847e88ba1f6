/*
 * Asks the user to turn on notifications during onboarding and advances once that is done or
 * skipped. The enable button either requests the POST_NOTIFICATIONS permission or creates the
 * channel directly, and the skip button calls next. channelEnabled and pauseState are shared by
 * the lifecycle callbacks so that coming back from the permission dialog advances the page, since
 * the permission branch itself does not navigate.
 */
package app.onboarding;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.media.TouchFadeListener;
import app.notifications.ChannelCreator;
import androidx.core.app.ActivityCompat;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class NotificationReminderFragment extends BaseFragment {

    public boolean channelEnabled;
    /**
     * States: 3 after onStart, 1 or 0 after onPause depending on channelEnabled, 2 after onStop. A
     * pause with no stop, as when the permission dialog covers the activity, goes 3 to 1, and the
     * next onResume advances and marks the channel enabled; going to the background passes through
     * 2 and then 3 in onStart, so that resume does not advance.
     */
    public int pauseState = 0;
    public final String channelId = "HandsFreeChannel";

    //region Fragment Lifecycle
    public NotificationReminderFragment() {
    }

    @Override
    public void configurePage() {
        OnboardingItem message = new OnboardingItem(null, ResourceIds.pageImage, 495, null, getString(ResourceIds3.enableNotificationsButton));
        message.setClickListener((view) -> { onEnableClicked(view); });
        navigator.showPage(message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentNotificationReminder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView skip = view.findViewById(ViewIds.skipButton);
        TouchFadeListener skipHandler = new TouchFadeListener(skip, true);
        skipHandler.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                navigator.next();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pauseState == 1) {
            if (navigator != null) {
                navigator.next();
            }

            channelEnabled = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        pauseState = channelEnabled ? 0 : 1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The channel check is repeated on each start, so a channel created while the app was in
        // the background is seen before the next resume.
        channelEnabled = hasStreakChannel();
        pauseState = 3;
    }

    @Override
    public void onStop() {
        super.onStop();

        pauseState = 2;
    }
    //endregion

    //region Permissions
    public final boolean hasStreakChannel() {
        try {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                // Matches the channel id "StreakGoal" ignoring case; a detached fragment or any
                // exception from the notification service gives false.
                for (NotificationChannel c : channels) {
                    String channelId = c.getId();
                    if (channelId.equalsIgnoreCase("StreakGoal")) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception ignored) { }

        return false;
    }

    public final void requestNotificationPermission() {
        if (getActivity() != null) {
            // An existing channel skips the request and moves on at once.
            if (channelEnabled) {
                navigator.next();
            } else {
                // On API 33 and above the notification permission is requested, below it the channel is created
                boolean enableSound = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;

                // The permission branch does not navigate. Advancing then happens in onResume or
                // through the skip button.
                if (!enableSound) {
                   // Request code 777 goes to the activity; nothing in this fragment reads the
                   // permission result, so the pauseState handling in onResume decides whether the
                   // page advances.
                   ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
                } else {
                    new ChannelCreator().create(getContext());
                    channelEnabled = true;
                    navigator.next();
                }
            }
        }
    }
    //endregion

    //region Actions
    public final void onEnableClicked(View view) {
        requestNotificationPermission();
    }
    //endregion
}
