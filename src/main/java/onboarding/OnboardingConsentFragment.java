/*
 * Supplies the consent page of the onboarding pager and hosts a child consent page inside it.
 * createPageItem reports the page's item to pageListener. onViewCreated places an embedded
 * ProgressPage in the consent container, and declining it swaps in an InfoPage in the same
 * container. Accepting either child page moves the pager to the same next page.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import consent.ChildPage;
import consent.InfoPage;
import consent.ProgressPage;

public class OnboardingConsentFragment extends BaseFragment {

    @Override
    public void createPageItem() {
        // Flow mode 1 gets 560 as top space, any other mode 429.
        int topSpace = getFlowMode() == 1 ? 560 : 429;
        OnboardingItem item = new OnboardingItem("screen_onb_consent", DrawableIds.onboardingBackground, topSpace, null, null);
        pageListener.onPageItemCreated(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentOnboardingConsent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any exception while building or committing the child page is swallowed, which leaves the
        // container without a child.
        try {
            ChildPage progressPage = new ProgressPage();
            progressPage.setEmbedded(true);
            progressPage.setListener(new ChildPage.Listener() {
                @Override
                public void onPositive() {
                    // Flow mode 1 goes to page 23, any other mode to page 14; the InfoPage handler
                    // below makes the same choice.
                    int nextPage = getFlowMode() == 1 ? 23 : 14;
                    pageListener.onPageChanged(nextPage);
                }

                @Override
                public void onNegative() {
                    // Replacing in consentContainer swaps the ProgressPage out, so only one child
                    // page is shown at a time.
                    ChildPage infoPage = new InfoPage();
                    infoPage.setListener(new ChildPage.Listener() {
                        @Override
                        public void onPositive() {
                            int nextPage = getFlowMode() == 1 ? 23 : 14;
                            pageListener.onPageChanged(nextPage);
                        }

                        // Declining on the InfoPage does nothing, so the InfoPage stays shown.
                        @Override
                        public void onNegative() {
                        }
                    });
                    infoPage.setEmbedded(true);
                    getChildFragmentManager().beginTransaction().replace(ResourceIds.consentContainer, infoPage, null).commit();
                }
            });
            getChildFragmentManager().beginTransaction().replace(ResourceIds.consentContainer, progressPage, null).commit();
        } catch (Exception ignored) {
        }
    }
}
