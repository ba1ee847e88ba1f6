/*
 * Shows a waiting step with a "wait a moment" message and no drawable (-1), and records onboarding
 * position 7 as the last visited one.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvotix.utils.AppPreferences;

import app.R;

public class AlmostDoneFragment extends BaseFragment {

    @Override
    public void addItems() {
        OnboardingItem item = new OnboardingItem("screen_onb_almost_done", -1, 245, null, getString(R.string.wait_a_moment));
        pagerCallback.onStepUpdated(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_almost_done, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after super.onResume on every resume, so returning to this page writes the
        // same value again.
        AppPreferences.setLastVisitedOnboarding(getActivity(), 7);
    }

}
