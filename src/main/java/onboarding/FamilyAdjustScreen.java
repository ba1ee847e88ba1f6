/*
 * Onboarding step that hosts a family sharing child fragment and turns its two callbacks into
 * navigation. logScreenEvent reports a step item whose stat id depends on getScreenType().
 * onViewCreated builds the child and passes it the stored family offer id. It wires the child's
 * invite callback to a page change chosen by EU membership and screen type, and its cancel
 * callback to an exit request, then adds the child to the layout's container.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import store.FamilySharingFragment;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FamilyAdjustScreen extends BaseFragment {

    public FamilyAdjustScreen() {
    }

    @Override
    public void logScreenEvent() {
        // Screen type 1 selects one stat id; any other value selects the other.
        int statId = getScreenType() == 1 ? 525 : 594;
        OnboardingItem item = new OnboardingItem("screen_onb_family_adjust", DrawableIds.onboardingHeader, statId, null, null);
        pageListener.onStepUpdated(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.familyAdjustLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            FamilySharingFragment familyFragment = new FamilySharingFragment();
            // The offer id is read once, when the view is created, and handed to the child
            // together with the subscription flag.
            familyFragment.setSubscription(true, AppPreferences.getFamilySubscriptionOfferId(getActivity()));
            familyFragment.setInviteListener(new FamilySharingFragment.InviteListener() {
                @Override
                public void onInvite() {
                    // The target page is chosen by EU membership first, then by screen type: EU
                    // with type 1 goes to 16 and EU with another type to 13; outside the EU, type
                    // 1 goes to 23 and another type to 25.
                    if (AppUtils.isInEuropeanUnion(getActivity())) {
                        pageListener.onPageChanged(getScreenType() == 1 ? 16 : 13);
                    } else {
                        pageListener.onPageChanged(getScreenType() == 1 ? 23 : 25);
                    }
                }
            });
            familyFragment.setCancelListener(new FamilySharingFragment.CancelListener() {
                @Override
                public void onCancel() {
                    pageListener.onExitRequested();
                }
            });
            // The child is added through getChildFragmentManager, so it is tied to this fragment's
            // lifecycle. Any exception during setup is swallowed, which leaves the container
            // empty.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(ResourceIds.familyFragmentContainer, familyFragment, null)
                    .commit();
        } catch (Exception ignored) {
        }
    }
}
