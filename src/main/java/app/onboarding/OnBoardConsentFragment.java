package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.consent.ConsentDetailsFragment;
import app.consent.ConsentFragment;
import app.consent.ConsentIntroFragment;
import app.res.ResourceIds2;
import app.res.ResourceIds;
import app.res.ViewIds;

/**
 * Hosts the consent screens in consentContainer as child fragments. Confirming on either screen
 * opens page 17.
 */
public class OnBoardConsentFragment extends BaseFragment {

    public OnBoardConsentFragment() {
    }

    //region Fragment Lifecycle
    @Override
    public void configurePage() {
        navigator.showPage(new OnboardingItem("OnBoardConsentFirstScreen", ResourceIds.pageImage,630, null, null));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentOnBoardConsent, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            // first fragment
            ConsentFragment fragment = new ConsentIntroFragment();
            // Onboarding mode is set before the fragment reaches the child fragment manager; the
            // details screen does the same.
            fragment.setOnboardingMode(true);

            fragment.setListener(new ConsentFragment.Listener() {
                @Override
                public void onConfirm() {
                    navigator.openPage(17);
                }

                @Override
                public void onShowDetails() {
                    ConsentFragment desc = new ConsentDetailsFragment();
                    desc.setListener(new ConsentFragment.Listener() {
                        @Override
                        public void onConfirm() {
                            navigator.openPage(17);
                        }

                        @Override
                        public void onShowDetails() {

                        }
                    });

                    desc.setOnboardingMode(true);
                    getChildFragmentManager().q().s(ViewIds.consentContainer, desc, null).i();
                }
            });

            // Any exception during setup is swallowed, which can leave the container without a
            // consent screen.
            getChildFragmentManager().q().c(ViewIds.consentContainer, fragment, null).i();
        } catch (Exception e) { }
    }
    //endregion
}
