/*
 * Onboarding page that embeds a FamilySharingFragment in its container, set to subscription mode
 * with the family offer id stored in AppPreferences. Invite opens page 14 when the user has
 * premium access and page 17 otherwise, and cancel sends the host back one page. Any exception
 * during setup is caught and ignored, so the page then shows without the child fragment.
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

import com.norvotix.utils.AppUtils;

import store.FamilySharingFragment;
import com.norvotix.utils.AppPreferences;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ViewIds;

public class OnboardFamilyFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentOnboardFamily, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            FamilySharingFragment accountFragment = new FamilySharingFragment();
            accountFragment.setSubscription(true, AppPreferences.getFamilySubscriptionOfferId(getActivity()));
            accountFragment.setInviteListener(new FamilySharingFragment.InviteListener() {
                @Override
                public void onInvite() {
                    if (AppUtils.hasPremiumAccess(getActivity())) {
                        listener.openPage(14);
                    } else {
                        listener.openPage(17);
                    }
                }
            });

            accountFragment.setCancelListener(new FamilySharingFragment.CancelListener() {
                @Override
                public void onCancel() {
                    listener.onBack();
                }
            });

            // replace keeps a single child in the container when the view is created again.
            getChildFragmentManager().beginTransaction().replace(ViewIds.familyContainer, accountFragment, null).commit();
        } catch (Exception e) {

        }
    }

    @Override
    public void sendPageMessage() {
        // Passes no title or button text, only null for both.
        listener.onPageMessage(new OnboardingItem("OnBoardFamilyMembers", ResourceIds.onboardPage, 585, null, null));
    }
}
