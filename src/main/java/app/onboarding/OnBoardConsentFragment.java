/*
 * Hosts a two-step consent flow inside the onboarding page, using the child fragment manager so
 * the consent pages live in this fragment's consentContainer. A ProgressPage shows first;
 * accepting opens page 17, while declining swaps in an InfoPage whose accept also opens page 17
 * and whose decline does nothing.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import consent.ChildPage;
import consent.InfoPage;
import consent.ProgressPage;
import app.res.ResourceIds2;
import app.res.ResourceIds;
import app.res.ViewIds;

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
        // Any exception while building or committing the pages is swallowed, leaving the container
        // as it was.
        try {
            // first fragment
            ChildPage fragment = new ProgressPage();
            fragment.setEmbedded(true);

            fragment.setListener(new ChildPage.Listener() {
                @Override
                public void onPositive() {
                    // Both accept paths lead to the same page, so the outcome does not depend on
                    // which consent page was accepted.
                    navigator.openPage(17);
                }

                @Override
                public void onNegative() {
                    ChildPage desc = new InfoPage();
                    desc.setListener(new ChildPage.Listener() {
                        @Override
                        public void onPositive() {
                            navigator.openPage(17);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });

                    desc.setEmbedded(true);
                    // replace takes the ProgressPage out of the container, so only one consent
                    // page is shown at a time.
                    getChildFragmentManager().beginTransaction().replace(ViewIds.consentContainer, desc, null).commit();
                }
            });

            getChildFragmentManager().beginTransaction().replace(ViewIds.consentContainer, fragment, null).commit();
        } catch (Exception e) { }
    }
    //endregion
}
