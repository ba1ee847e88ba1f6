/*
 * Sends one fixed page state to the host callback, with a screen name, background, progress 99, a
 * message and a hint, and inflates its layout.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

public class OnboardingPersonalizationFragment extends BaseFragment {

    @Override
    public void notifyPageState() {
        // The host animates the shared progress bar toward 99 when the bar is already visible, and
        // shows both the message and the hint.
        callback.onPageState(new OnboardingItem("screen_onb_personalization", DrawableIds.onboarding_background, 99,
                getString(StringIds.personalization_message), getString(StringIds.onboarding_hint)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.onboarding_personalization_fragment, container, false);
    }
}
