/*
 * Last onboarding step: it reports a step item with a fixed stat id and the final button label,
 * and fills a count label in its inflated layout.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FinalScreen extends BaseFragment {

    public FinalScreen() {
    }

    @Override
    public void logScreenEvent() {
        // The stat id here is fixed at 1000 and does not depend on getScreenType(), unlike the
        // other steps.
        OnboardingItem item = new OnboardingItem("screen_onb_final", DrawableIds.onboardingHeader, 1000, null, getString(StringIds.finalButton));
        pageListener.onStepUpdated(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.finalLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView freeCountText = view.findViewById(ResourceIds.freeCountText);
        // The count is a literal string passed as the format argument of the label resource; it is
        // not computed.
        freeCountText.setText(getResources().getString(StringIds.freeCountLabel, "320+"));
    }
}
