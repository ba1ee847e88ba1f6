package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.media.TouchFadeListener;
import app.notify.NotificationScheduler;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;

/**
 * Onboarding page that asks the user to allow notifications.
 * When the page is resumed after it was paused while notifications were off,
 * the next page is requested.
 */
public class OnboardingNotifyFragment extends BaseFragment {
    // Lifecycle marker: 3 after onStart, 1 or 0 after onPause, 2 after onStop
    public int lifecycleState = 0;
    // Whether notifications were enabled at start, or the user has already come back to the page
    public boolean permissionGranted;

    @Override
    public void createPageItem() {
        // Builds the page item and hands it to the page listener
        int topSpace = getFlowMode() == 1 ? 385 : 462;
        OnboardingItem item = new OnboardingItem("screen_onb_notify_permission", DrawableIds.onboardingBackground, topSpace, null, getString(StringIds.allowNotificationsText));
        item.setButtonClickListener(v -> OnboardingNotifyFragment.this.onEnableClick(v));
        pageListener.onPageItemCreated(item);
    }

    /**
     * Function to check if notifications are enabled or not
     *
     * @return boolean. True if are, or False if not
     */
    public final boolean isNotificationsEnabled() {
        boolean consent = false;
        try {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    consent = notificationManager.areNotificationsEnabled();
                }
            }
        } catch (Exception ignored) {
        }
        return consent;
    }

    /**
     * Handle user action on enable button
     *
     * @param view The clicked view
     */
    public final void onEnableClick(View view) {
        requestNotificationPermission();
    }

    /**
     * Requests the notification permission, or uses the older API fallback;
     * moves on if notifications are already enabled
     */
    public final void requestNotificationPermission() {
        if (getActivity() == null) return;

        // permissionGranted is set in onStart from the system state, so a user with notifications
        // already on skips the request and moves on.
        if (!permissionGranted) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions go
            // through the scheduler. The outcome is not read from a permission result here.
            // onResume handles it after the request has paused the page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
            } else {
                NotificationScheduler scheduler = new NotificationScheduler();
                scheduler.requestNotifications(getActivity());
            }
        } else {
            pageListener.onNextRequested();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentOnboardingNotify, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks a pause while notifications were off, which is what the permission dialog causes.
        lifecycleState = !permissionGranted ? 1 : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any resume after such a pause advances the page, whether the user allowed or denied;
        // only an allow is logged. Setting permissionGranted makes the next pause store 0, so the
        // page advances at most once per start.
        if (lifecycleState == 1) {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    if (notificationManager.areNotificationsEnabled()) {
                        ((AuthOnboardingActivity) getActivity()).logNotificationsAllowed();
                    }
                }
            }
            if (pageListener != null) {
                pageListener.onNextRequested();
            }
            permissionGranted = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before every resume that follows a stop, so the flag is refreshed from the system.
        // State 3 keeps a return from the background from advancing the page.
        permissionGranted = isNotificationsEnabled();
        lifecycleState = 3;
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleState = 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView skipOnboarding = view.findViewById(ResourceIds.notifySkipButton);
        new TouchFadeListener(skipOnboarding, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View button) {
                // Skip moves on without asking for the permission.
                pageListener.onNextRequested();
                return false;
            }
        });
    }
}
