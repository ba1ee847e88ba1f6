package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.norvotix.activities.AuthOnboardingActivity;

import events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Onboarding sign-in page. Starts the credential picker or moves to one of two other pages,
 * and moves on when a matching sign-in event arrives.
 */
public class OnboardingSignInFragment extends BaseFragment {

    /**
     * Used both on first creation and after a configuration change, because rebuilt views carry no
     * click listeners.
     */
    private void bindButtons(View v) {
        View authGoogle = v.findViewById(ResourceIds.signInButton);
        new TouchFadeListener(authGoogle, true).setClickFilter(view -> OnboardingSignInFragment.this.onSignInClick(view));

        View launchPicker = v.findViewById(ResourceIds.signInAltButton);
        new TouchFadeListener(launchPicker, true).setClickFilter(view -> OnboardingSignInFragment.this.onFirstOptionClick(view));

        View launchPickerFallback = v.findViewById(ResourceIds.signInOtherButton);
        new TouchFadeListener(launchPickerFallback, true).setClickFilter(view -> OnboardingSignInFragment.this.onSecondOptionClick(view));
    }

    private boolean onSignInClick(View v) {
        if (getActivity() != null) {
            ((AuthOnboardingActivity) getActivity()).launchCredentialPicker(1, false);
        }
        return false;
    }

    /**
     * Page numbers depend on flow mode: 19 or 21 here, 18 or 20 for the second option.
     */
    private boolean onFirstOptionClick(View v) {
        int nextPage = getFlowMode() == 1 ? 19 : 21;
        pageListener.onPageChanged(nextPage);
        return false;
    }

    private boolean onSecondOptionClick(View v) {
        int nextPage = getFlowMode() == 1 ? 18 : 20;
        pageListener.onPageChanged(nextPage);
        return false;
    }

    @Override
    public void createPageItem() {
        int topSpace = getFlowMode() == 1 ? 665 : 693;
        OnboardingItem item = new OnboardingItem("screen_onb_sign_in", DrawableIds.onboardingBackground, topSpace, null, null);
        pageListener.onPageItemCreated(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout into the existing root so resources for the new configuration
        // apply. A NullPointerException during the rebuild is swallowed and leaves the old views.
        try {
            ViewGroup container = (ViewGroup) getView();
            if (container != null && getActivity() != null) {
                View outro = onCreateView(getActivity().getLayoutInflater(), container, null);
                if (outro != null) {
                    bindButtons(outro);
                    container.removeAllViewsInLayout();
                    container.addView(outro);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentOnboardingSignIn, container, false);
    }

    /**
     * Sticky, so a sign-in result posted before registration is still delivered once registered.
     * Type 2 with status 1 moves to page 21 in flow mode 1, otherwise 23; other events are
     * ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null && event.getType() == 2) {
            if (event.getStatus() == 1) {
                int nextPage = getFlowMode() == 1 ? 21 : 23;
                pageListener.onPageChanged(nextPage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, and onResume can run again
        // without onPause in between, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered in onPause, so no page change is attempted while another page is shown
        // (the pager pauses the pages it moves away from).
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindButtons(view);
    }
}
