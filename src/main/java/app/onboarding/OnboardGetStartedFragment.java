/*
 * Onboarding page that fills in the get-started description and sends the host a page message with
 * the get-started button text.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class OnboardGetStartedFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentOnboardGetStarted, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView desctiption = view.findViewById(ViewIds.getStartedDescription);
        // The literal "320+" is passed as the format argument of the description string.
        desctiption.setText(getResources().getString(ResourceIds3.getStartedDescription, "320+"));
    }

    @Override
    public void sendPageMessage() {
        // The title is null, so only the button text is supplied.
        listener.onPageMessage(new OnboardingItem("onboard_getstarted", ResourceIds.onboardPage, 1000, null, getString(ResourceIds3.getStartedButton)));
    }
}
