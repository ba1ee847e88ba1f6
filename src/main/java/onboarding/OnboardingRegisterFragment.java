/*
 * Shows the sign-in and registration step of onboarding and routes each button to a numbered
 * destination through navigationListener. onCreateView inflates the layout and works out two
 * flags. One records whether a family subscription offer is on record, from the stored offer id or
 * a purchased, active family yearly plan. The other, hasAccount, comes from
 * AppUtils.isInEuropeanUnion. bindViews, run in onStart and after a configuration change, uses
 * those flags to hide or wire the create-account button and sets up the policy links and login
 * buttons. While resumed, the fragment is registered on the default EventBus, and a type 2
 * MessageEvent moves the flow on.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.SubscriptionManager;
import events.MessageEvent;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import app.media.TouchFadeListener;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingRegisterFragment extends BaseFragment
{
    /**
     * Current inflated layout; bindViews reads it, and onConfigurationChanged swaps it for a
     * freshly inflated one.
     */
    public View rootView;
    /**
     * True when a family offer id is stored or found in onCreateView; it hides the create-account
     * button.
     */
    public boolean hasLocalProfiles = false;
    /**
     * Holds the AppUtils.isInEuropeanUnion result; only onCreateAccountClick reads it, and only
     * for onboarding type 1.
     */
    public boolean hasAccount = false;

    public OnboardingRegisterFragment()
    {

    }

    @Override
    public void sendScreenInfo()
    {
        int height;

        // Height 490 for onboarding type 1, 561 for any other type.
        if (getOnboardingType() == 1)
        {
            height = 490;
        }
        else
        {
            height = 561;
        }

        navigationListener.onScreenInfo(new OnboardingItem("screen_onb_register", DrawableIds.onboarding_register_image, height, null, null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(ResourceIdsPrimary.fragment_register, container, false);

        // A stored non-empty family offer id counts as already having local profiles, before the
        // purchase state is checked.
        hasLocalProfiles = !AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty();

        hasAccount = AppUtils.isInEuropeanUnion(getActivity());

        // Both checks read the yearly offer of the family product: one asks for a purchase token,
        // the other for an active state.
        boolean boughtForOne = SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.family").getState().getYearly().hasPurchaseToken();
        boolean boughtForAll = SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.family").getState().getYearly().isActive();

        // The family yearly plan must hold a purchase that is still active. Saving the offer id makes the
        // preference check above true on later creations.
        if (boughtForOne && boughtForAll)
        {
            hasLocalProfiles = true;
            String id = SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.family").getState().getYearly().getOffer();
            AppPreferences.setFamilySubscriptionOfferId(getActivity(), id);
        }

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event)
    {
        // Only type 2 events act. The target is 20 or 22 when the activity needs the premium
        // prompt, else 21 or 23, the first of each pair for onboarding type 1. A detached fragment
        // takes the second branch.
        if (event != null && event.getType() == 2)
        {
            if (getActivity() != null && ((AuthOnboardingActivity)getActivity()).isPremiumPromptNeeded())
            {
                navigationListener.onNavigate(getOnboardingType() == 1 ? 20 : 22);
            }
            else
            {
                navigationListener.onNavigate(getOnboardingType() == 1 ? 21 : 23);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber, so the registration is
        // checked first.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        bindViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Kept so that a NullPointerException while rebuilding puts the old layout back.
        View previousRoot = rootView;

        try
        {
            ViewGroup rootContainer = (ViewGroup) getView();

            if (rootContainer == null || getActivity() == null)
            {
                return;
            }

            // Re-inflating through onCreateView also recomputes both flags and may store the
            // family offer id again.
            rootView = onCreateView(getActivity().getLayoutInflater(), rootContainer, null);

            if (rootView != null)
            {
                bindViews();
                // The new views are bound before they replace the old children of the fragment's
                // root view.
                rootContainer.removeAllViewsInLayout();
                rootContainer.addView(rootView);
            }
        }
        catch (NullPointerException ignored)
        {
            rootView = previousRoot;
        }
    }

    public final void bindViews()
    {
        TextView policy = rootView.findViewById(ResourceIds.policy_text);

        // The links and the "&amp;" entity go in as format arguments. Html.fromHtml turns them
        // into anchors and a literal ampersand.
        Spanned sp = Html.fromHtml(getString(StringIds.register_terms_and_privacy, "<a href=\"https://www.learning-app.example/termsapp/\">Terms</a>", "<a href=\"https://www.learning-app.example/privacyapp/\">Privacy Policy.</a>", "&amp;"), 0);

        // LinkMovementMethod makes the anchors in the spanned text respond to taps.
        policy.setMovementMethod(LinkMovementMethod.getInstance());
        policy.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ColorIds.policy_link_color));

        policy.setText(sp);

        TextView login = rootView.findViewById(ResourceIds.login_button);

        TouchFadeListener loginListener = new TouchFadeListener(login, true);
        loginListener.setClickFilter(this::onLoginClick);

        TextView createAccount = rootView.findViewById(ResourceIds.create_account_button);

        // With a family offer on record, the create-account button is hidden and gets no listener.
        // Otherwise its touch area is enlarged and it is wired to onCreateAccountClick.
        if (hasLocalProfiles)
        {
            createAccount.setVisibility(View.GONE);
        }
        else
        {
            AppUtils.expandTouchArea(getActivity(), createAccount, 2);

            TouchFadeListener createAccountListener = new TouchFadeListener(createAccount, true);
            createAccountListener.setClickFilter(this::onCreateAccountClick);
        }

        TouchFadeListener credentialLoginListener = new TouchFadeListener(rootView.findViewById(ResourceIds.credential_login_button), true);
        credentialLoginListener.setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // Asks the host to open its credential picker with arguments 1 and true; the cast
                // needs an AuthOnboardingActivity host.
                if (getActivity() != null)
                {
                    ((AuthOnboardingActivity)getActivity()).launchCredentialPicker(1, true);
                }

                return false;
            }
        });

        TouchFadeListener alternativeLoginListener = new TouchFadeListener(rootView.findViewById(ResourceIds.alternative_login_button), true);
        alternativeLoginListener.setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // Destination 14 for onboarding type 1, 17 otherwise.
                navigationListener.onNavigate(getOnboardingType() == 1 ? 14 : 17);
                return false;
            }
        });

        TouchFadeListener alternativeRegisterListener = new TouchFadeListener(rootView.findViewById(ResourceIds.alternative_register_button), true);
        alternativeRegisterListener.setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // Destination 13 for onboarding type 1, 16 otherwise.
                navigationListener.onNavigate(getOnboardingType() == 1 ? 13 : 16);
                return false;
            }
        });
    }

    private boolean onLoginClick(View view)
    {
        // Navigates to 17 for either onboarding type.
        navigationListener.onNavigate(17);

        return false;
    }

    private boolean onCreateAccountClick(View view)
    {
        // Type 1 goes to 16 when hasAccount is true and 23 when it is false; every other type goes
        // to 25.
        if (getOnboardingType() == 1)
        {
            if (hasAccount)
            {
                navigationListener.onNavigate(16);
            }
            else
            {
                navigationListener.onNavigate(23);
            }
        }
        else
        {
            navigationListener.onNavigate(25);
        }

        return false;
    }

    @Override
    public void onPause()
    {
        // Pairs with the register in onResume: a page the pager has moved away from is paused,
        // not stopped, and must not act on another page's sign-in result.
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
