package adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norvotix.utils.AppUtils;

import onboarding.AchievementFragment;
import onboarding.AgeSelectFragment;
import onboarding.AlmostDoneFragment;
import onboarding.BaseFragment;
import onboarding.CourseSelectFragment;
import onboarding.FamilyAdjustScreen;
import onboarding.FinalScreen;
import onboarding.LanguageSelectFragment;
import onboarding.OfferFragment;
import onboarding.OfferFragment2;
import onboarding.OnboardingConsentFragment;
import onboarding.OnboardingFocusFragment;
import onboarding.OnboardingNotifyFragment;
import onboarding.OnboardingOfferFragment;
import onboarding.OnboardingOfferFragment2;
import onboarding.OnboardingPagerFragment;
import onboarding.OnboardingPersonalizationFragment;
import onboarding.OnboardingRegisterFragment;
import onboarding.OnboardingSignInFragment;
import onboarding.PlacementEndScreen;
import onboarding.PlacementStartScreen;
import onboarding.PlacementTrialScreen;
import onboarding.ProfileFragment;
import onboarding.ProfileScreen;
import onboarding.ReminderFragment;
import onboarding.ReviewInfoScreen;
import onboarding.SubscriptionFragment;

import app.onboarding.OnboardingFragment;
import app.onboarding.ReviewGameFragment;
import app.onboarding.SignInFragment;

/**
 * The pages of OnboardingPagerFragment, one per screen id (0..27). The host's skip rules
 * (resolveScreen) and the pages' own jumps use these ids: 4-6 offers, 11 notifications, 12-14
 * age-gated pages, 15 family, 16 EU consent, 17-21 sign-in, register and profile,
 * 23-26 placement, 27 the last page.
 */
public class StepAdapter extends FragmentStateAdapter {
    private final Context context;
    private final int flowType;
    private final OnboardingPagerFragment.PageListener listener;

    public StepAdapter(FragmentActivity activity, int flowType, OnboardingPagerFragment.PageListener listener) {
        super(activity);
        this.context = activity;
        this.flowType = flowType;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return 28;
    }

    @Override
    public Fragment createFragment(int position) {
        BaseFragment page;
        switch (position) {
            case 1: page = new LanguageSelectFragment(); break;
            case 2: page = new CourseSelectFragment(); break;
            case 3: page = new ReviewInfoScreen(); break;
            case 4:
                // A user who already has premium access gets the single-offer paywall.
                page = AppUtils.hasPremiumAccess(context) ? new OnboardingOfferFragment2() : new OnboardingOfferFragment();
                break;
            case 5: page = new OfferFragment2(); break;
            case 6: page = new SubscriptionFragment(); break;
            case 7: page = new AlmostDoneFragment(); break;
            case 8: page = new AgeSelectFragment(); break;
            case 9: page = new OnboardingFocusFragment(); break;
            case 10: page = new ReminderFragment(); break;
            case 11: page = new OnboardingNotifyFragment(); break;
            case 12: page = new OfferFragment(); break;
            case 13: page = new OnboardingOfferFragment2(); break;
            case 14: page = new AchievementFragment(); break;
            case 15: page = new FamilyAdjustScreen(); break;
            case 16: page = new OnboardingConsentFragment(); break;
            // 17 offers sign-in or the pages 18 (register) and 19 (email sign-in, where a type 7
            // event lands with the address); sign-in and register go on to 20 or 21 (profile).
            case 17: page = new OnboardingSignInFragment(); break;
            case 18: page = new OnboardingRegisterFragment(); break;
            case 19: page = new SignInFragment(); break;
            case 20: page = new ProfileScreen(); break;
            case 21: page = new ProfileFragment(); break;
            case 22: page = new OnboardingPersonalizationFragment(); break;
            case 23: page = new ReviewGameFragment(); break;
            case 24: page = new PlacementEndScreen(); break;
            case 25: page = new PlacementTrialScreen(); break;
            case 26: page = new PlacementStartScreen(); break;
            case 27: page = new FinalScreen(); break;
            case 0:
            default: page = new OnboardingFragment(); break;
        }
        page.setPageListener(listener, flowType);
        return page;
    }
}
