/*
 * Shows the first auth screen with account choices and passes each choice to the hosting
 * onboarding activity or opens another fragment. bindViews wires the terms links, a credential
 * card, a register button, three provider sign-in buttons, and a more button that swaps one
 * expandable area for another in timed steps. onConfigurationChanged reuses bindViews to rebuild
 * the layout in place when the orientation changes. While resumed the fragment listens on EventBus
 * and leaves on a type 2 message. When its view goes and neither auth screen tag is present, the
 * main activity is told the auth screens closed.
 */
package ui.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media.TouchFadeListener;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import events.MessageEvent;

import org.greenrobot.eventbus.ThreadMode;

public class WelcomeFragment extends Fragment {

    /**
     * The orientation the current layout was built for. It is -1 until onViewCreated sets it.
     */
    public int orientation = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIdsPrimary.fragmentWelcome, container, false);
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        orientation = AppUtils.getOrientation(getActivity());
        bindViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getActivity() != null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null) {
            ((MainActivity) getActivity()).onAuthScreensClosed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check avoids registering twice when onResume repeats without an onStop, which
        // EventBus would reject.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // The subscription is sticky and runs on the main thread, so a type 2 event posted before
        // this screen resumed still replaces it once it registers.
        if (event != null && event.getType() == 2) {
            AppUtils.replaceFragment(getActivity(), WelcomeFragment.this, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds only on a real orientation change, and no state is carried into the new tree.
        // If a NullPointerException occurs, the old tree stays, and the orientation is recorded
        // either way.
        if (orientation != newConfig.orientation) {
            try {
                ViewGroup self = (ViewGroup) getView();
                if (self != null && getActivity() != null) {
                    View view = onCreateView(getActivity().getLayoutInflater(), self, null);

                    if (view != null) {
                        bindViews(view);
                        self.removeAllViewsInLayout();
                        self.addView(view);
                    }
                }
            } catch (NullPointerException ignored) {
            }

            orientation = newConfig.orientation;
        }
    }

    private void openSignIn() {
        AppUtils.showFragment(getActivity(), WelcomeFragment.this);
    }

    private void bindViews(View view) {
        RelativeLayout loginBtn = view.findViewById(ResourceIds.backButton);
        // The back button leads to sign-in through AppUtils.showFragment with this fragment.
        loginBtn.setOnClickListener(v -> openSignIn());

        TextView termsText = view.findViewById(ResourceIds.termsText);
        // The ampersand is passed escaped because the text goes through Html.fromHtml, where
        // "&amp;" renders as "&".
        String msg = getString(StringIds.termsAndPrivacy, "<a href=\"https://www.learnapp.example/termsapp/\">Terms</a>", "<a href=\"https://www.learnapp.example/privacyapp/\">Privacy Policy.</a>", "&amp;");
        Spanned sp = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);

        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinkTextColor(androidx.core.content.ContextCompat.getColorStateList(getActivity(), ColorIds.linkColor));
        termsText.setText(sp);

        // The card asks the activity to launch its credential picker with the arguments 4 and
        // true. The activity check covers taps that arrive after detaching.
        CardView profile = view.findViewById(ResourceIds.credentialCard);
        new TouchFadeListener(profile, true)
                .setClickFilter(v -> {
                    if (getActivity() != null) {
                        ((AuthOnboardingActivity) getActivity()).launchCredentialPicker(4, true);
                    }
                    return false;
                });

        View register = view.findViewById(ResourceIds.registerButton);
        new TouchFadeListener(register, true)
                .setClickFilter(v -> {
                    openRegister();
                    return false;
                });

        View more = view.findViewById(ResourceIds.moreButton);
        ExpandableRelativeLayout expCenter = view.findViewById(ResourceIds.expandableCenter);
        ExpandableRelativeLayout expBottom = view.findViewById(ResourceIds.expandableBottom);
        TextView profileTxt = view.findViewById(ResourceIds.profileText);
        TextView registerTxt = view.findViewById(ResourceIds.registerText);
        TextView loginTxt = view.findViewById(ResourceIds.loginText);

        // Read once at bind time and used as the step length for the more button's sequence.
        int animTime = getActivity().getResources().getInteger(IntegerRes.animationDuration);

        new TouchFadeListener(more, true)
                .setClickFilter(v -> {
                    // With a 400 ms animation length, the centre area collapses at 0, the bottom
                    // area starts expanding at 400, the profile text changes at 600, and the
                    // register and login texts change at 800. Each text change is posted to its
                    // own view's queue.
                    expCenter.collapse();

                    // Texts change once the second layout has started expanding
                    new Handler().postDelayed(() -> {
                        expBottom.expand();

                        new Handler().postDelayed(() -> profileTxt.post(() -> profileTxt.setText(StringIds.expandedProfileText)), animTime / 2);
                        new Handler().postDelayed(() -> {
                            registerTxt.post(() -> registerTxt.setText(StringIds.expandedRegisterText));
                            loginTxt.post(() -> loginTxt.setText(StringIds.expandedLoginText));
                        }, animTime);
                    }, animTime);

                    return false;
                });

        // Each provider button passes 1 to its sign-in method on the activity and does nothing
        // while detached.
        View facebook = view.findViewById(ResourceIds.facebookButton);
        new TouchFadeListener(facebook, true)
                .setClickFilter(v -> {
                    if (getActivity() != null) {
                        ((AuthOnboardingActivity) getActivity()).signInWithFacebook(1);
                    }
                    return false;
                });

        View courses = view.findViewById(ResourceIds.microsoftButton);
        new TouchFadeListener(courses, true)
                .setClickFilter(v -> {
                    if (getActivity() != null) {
                        ((AuthOnboardingActivity) getActivity()).signInWithMicrosoft(1);
                    }
                    return false;
                });

        View support = view.findViewById(ResourceIds.yahooButton);
        new TouchFadeListener(support, true)
                .setClickFilter(v -> {
                    if (getActivity() != null) {
                        ((AuthOnboardingActivity) getActivity()).signInWithYahoo(1);
                    }
                    return false;
                });
    }

    public void openRegister() {
        // Skipped while detached or finishing. The register screen is added on top of this one
        // rather than replacing it, under the register tag that both screens' onDestroyView
        // checks. commitAllowingStateLoss lets the commit go through even after the activity state
        // has been saved.
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.enterAnimation, AnimRes.exitAnimation);
            transaction.add(ResourceIds.fragmentContainer,
                    new RegisterFragment(),
                    "performance_register_fragment_tag")
                    .commitAllowingStateLoss();
        }
    }
}
