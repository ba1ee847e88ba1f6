package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;

/**
 * Onboarding page with no bound views. It is described only by the OnboardingItem below, which sets
 * no click listener.
 */
public class InfoScreenFragment extends BaseFragment {

    //region Fragment Lifecycle
    public InfoScreenFragment() {
    }

    @Override
    public void configurePage() {
        navigator.showPage(new OnboardingItem(null, ResourceIds.pageImage, 900, null, getString(ResourceIds3.infoScreenButton)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentInfoScreen, container, false);
    }
    //endregion
}
