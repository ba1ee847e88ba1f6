/*
 * Intro step for the placement test: it inflates a static layout and reports a step item with a
 * continue label and a stat id chosen by getScreenType(); it adds no interaction of its own.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PlacementStartScreen extends BaseFragment {

    public PlacementStartScreen() {
    }

    @Override
    public void logScreenEvent() {
        // Type 1 selects 910; any other value selects 924.
        int statId = getScreenType() == 1 ? 910 : 924;
        OnboardingItem item = new OnboardingItem("screen_onb_placement_start", DrawableIds.onboardingHeader, statId, null, getString(StringIds.continueButton));
        pageListener.onStepUpdated(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.placementStartLayout, container, false);
    }
}
