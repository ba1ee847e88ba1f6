/*
 * Shows a plain information page made only of its inflated layout and the navigator's button, and
 * records it as the last onboarding screen opened each time it resumes.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.res.ResourceIds2;
import app.res.ResourceIds3;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class InfoFragment extends BaseFragment {

    //region Fragment Lifecycle
    public InfoFragment() {
    }

    @Override
    public void configurePage() {
        navigator.showPage(new OnboardingItem(null, -1, 315, null, getString(ResourceIds3.infoButton)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentInfo, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Written on every resume, not only the first, so the recorded screen stays current when
        // the user comes back to this page.
        AppPreferences.setLastOnboardingScreenOpened(getActivity(), 7);
    }
    //endregion
}
