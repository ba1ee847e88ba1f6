/*
 * Supplies a fixed set of 22 ViewPager2 pages for the onboarding and purchase flow, mapping each
 * position to one fragment class. Every fragment receives the same navigator, so pages can move
 * the flow without referring to the adapter. Position 4 is decided when that page is created:
 * premium access gives the pricing page, and otherwise a subscription state code picks among
 * several purchase screens. The activity is held weakly and only used as a Context for those two
 * lookups.
 */
package app.store;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.helpers.SubscriptionState;
import app.onboarding.AgeFragment;
import app.onboarding.ForgotPasswordFragment;
import app.onboarding.FreeTrialFragment;
import app.onboarding.InfoFragment;
import app.onboarding.InfoScreenFragment;
import app.onboarding.NotificationReminderFragment;
import app.onboarding.OnBoardConsentFragment;
import app.onboarding.OnboardCourseFragment;
import app.onboarding.OnboardFamilyFragment;
import app.onboarding.OnboardGameFragment;
import app.onboarding.OnboardGetStartedFragment;
import app.onboarding.OnboardNativeFragment;
import app.onboarding.OnboardPaywallFragment;
import app.onboarding.OnboardPlanFragment;
import app.onboarding.OnboardPricingFragment;
import app.onboarding.OnboardReviewsFragment;
import app.onboarding.OnboardSettingsFragment;
import app.onboarding.OnboardTrialFragment;
import app.onboarding.OnboardingFlow;
import app.onboarding.OnboardingFragment;
import app.onboarding.PlacementResultFragment;
import app.onboarding.PricingFragment;
import app.onboarding.ReviewGameFragment;
import app.onboarding.SignInFragment;
import app.onboarding.SubscriptionFragment;
import app.onboarding.TrialOnboardingFragment;
import app.onboarding.TrialFragment;
import app.onboarding.TrialPurchaseFragment;
import app.store.common.BaseFragment;

import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;

public class PlanPagerAdapter extends FragmentStateAdapter {
    /**
     * Held weakly so the adapter does not keep the activity alive. get() can return null once the
     * activity is gone, and that null would then be passed to the position-4 checks.
     */
    public final WeakReference activityRef;

    public final OnboardingFlow.Navigator listener;

    public PlanPagerAdapter(FragmentActivity activity, OnboardingFlow.Navigator listener) {
        super(activity);
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Must match the highest case below plus one (21 + 1). A larger count would show extra
        // OnboardingFragment pages through the default branch.
        return 22;
    }

    @Override
    public Fragment createFragment(int position) {
        BaseFragment fragment;

        switch (position) {
            case 1:
                fragment = new OnboardNativeFragment();
                break;
            case 2:
                fragment = new OnboardCourseFragment();
                break;
            case 3:
                fragment = new OnboardReviewsFragment();
                break;
            case 4:
                // Checked each time this page is created, so a page rebuilt after access changes
                // can become a different fragment class at the same position.
                if (AppUtils.hasPremiumAccess((Context) activityRef.get())) {
                    fragment = new PricingFragment();
                    break;
                }

                SubscriptionState state = new SubscriptionState();

                // Codes 3 and 4 share the subscription screen, and 5, 6 and 7 each get their own
                // screen. Any other code falls through to the paywall.
                switch (state.getState((Context) activityRef.get())) {
                    case 3:
                    case 4:
                        fragment = new SubscriptionFragment();
                        break;
                    case 5:
                        fragment = new OnboardPricingFragment();
                        break;
                    case 6:
                        fragment = new TrialPurchaseFragment();
                        break;
                    case 7:
                        fragment = new OnboardTrialFragment();
                        break;
                    default:
                        fragment = new OnboardPaywallFragment();
                        break;
                }
                break;
            case 5:
                fragment = new TrialOnboardingFragment();
                break;
            case 6:
                fragment = new TrialFragment();
                break;
            case 7:
                fragment = new InfoFragment();
                break;
            case 8:
                fragment = new AgeFragment();
                break;
            case 9:
                fragment = new OnboardSettingsFragment();
                break;
            case 10:
                fragment = new OnboardPlanFragment();
                break;
            case 11:
                fragment = new NotificationReminderFragment();
                break;
            case 12:
                fragment = new OnboardGameFragment();
                break;
            case 13:
                fragment = new OnboardFamilyFragment();
                break;
            case 14:
                fragment = new OnBoardConsentFragment();
                break;
            case 15:
                fragment = new SignInFragment();
                break;
            case 16:
                fragment = new ForgotPasswordFragment();
                break;
            case 17:
                fragment = new ReviewGameFragment();
                break;
            case 18:
                fragment = new PlacementResultFragment();
                break;
            case 19:
                fragment = new FreeTrialFragment();
                break;
            case 20:
                fragment = new InfoScreenFragment();
                break;
            case 21:
                fragment = new OnboardGetStartedFragment();
                break;
            // Position 0 and any position without its own case both create the first onboarding
            // page.
            case 0:
            default:
                fragment = new OnboardingFragment();
                break;
        }

        // Set after the switch so every branch, including the nested position-4 choices, gets the
        // navigator before ViewPager2 attaches the fragment.
        fragment.setNavigator(this.listener);

        return fragment;
    }
}
