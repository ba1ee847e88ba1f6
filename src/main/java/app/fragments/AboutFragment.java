/*
 * Shows an onboarding step whose own layout holds the current phrase, a flag, terms links, a
 * collapsible panel and several sign-in buttons, while the shared onboarding chrome driven through
 * presenter is hidden. setupViews wires the views once the layout exists. onStart configures the
 * presenter and logs the screen only on the first start, and showDefaultState reapplies the same
 * configuration without animation. Between onResume and onStop the fragment listens on the default
 * EventBus, and a message with code 2 either moves to step 23 or ends onboarding, depending on the
 * host activity.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import app.onboarding.OnboardingActionListener;
import app.onboarding.OnboardingPresenter;

import events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class AboutFragment extends OnboardingStepFragment {

    /**
     * Makes the presenter setup and the logging call in onStart run once per fragment instance,
     * even though onStart fires again each time the fragment returns to the foreground.
     */
    public boolean started = false;

    /**
     * Delivered on the main thread, so the presenter and activity can be used directly, and only
     * code 2 is acted on. An AuthOnboardingActivity that needs the premium prompt, or any other
     * host, goes to step 23. Otherwise the host is cast to SplashActivity to finish onboarding.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            if (event.getCode() == 2) {
                if (getActivity() instanceof AuthOnboardingActivity) {
                    if (((AuthOnboardingActivity) getActivity()).isPremiumPromptNeeded())
                        presenter.goToStep(23);
                    else
                        ((SplashActivity) getActivity()).completeOnboarding(true);
                } else
                    presenter.goToStep(23);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.f_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        // Close
        View btn_close = view.findViewById(ResourceIds.btn_close);
        new TouchFadeListener(btn_close, true).setClickFilter(v -> {
            if (presenter != null)
                presenter.close();
            return false;
        });

        TextView txt_selectedLevel = view.findViewById(ResourceIds.txt_selectedLevel);
        String levelName = AppUtils.getCurrentPhrase(getActivity());
        // When no phrase is stored, the text from the layout stays in place.
        if (levelName != null) {
            txt_selectedLevel.setText(levelName);
        }

        //current Flag
        ImageView img_flag = view.findViewById(ResourceIds.img_flag);
        // Looks up a drawable whose resource name is "flag_" followed by the stored value, so the
        // image follows whatever that value holds.
        int flagImageId = AppUtils.getDrawableIdOrTransparent(getActivity(), "flag_" + AppUtils.getOrCreateStoredValue(getActivity()));
        img_flag.setImageResource(flagImageId);

        TextView txtTerms = view.findViewById(ResourceIds.txtTerms);
        // The terms string is a format with three arguments: two anchor tags whose link text is
        // swapped for localized titles, and an escaped ampersand that Html.fromHtml renders as a
        // plain "&".
        String terms = getString(StringIds.termiPrivacy,
                "<a href=\"https://www.langapp.example/termsapp/\">Terms</a>".replace("Terms", getString(StringIds.termsTitle)),
                "<a href=\"https://www.langapp.example/privacyapp/\">Privacy Policy.</a>".replace("Privacy Policy.", getString(StringIds.privacyTitle)),
                "&amp;");
        Spanned result = Html.fromHtml(terms, Html.FROM_HTML_MODE_LEGACY);
        // LinkMovementMethod is what makes the anchor spans respond to taps; without it the links
        // are drawn but do nothing.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        txtTerms.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ColorIds.Edit_01));
        txtTerms.setText(result);

        View btnExpandMain = view.findViewById(ResourceIds.btnExpandMain);
        ExpandableRelativeLayout exp_main = view.findViewById(ResourceIds.exp_main);
        ExpandableRelativeLayout exp_1 = view.findViewById(ResourceIds.exp_1);

        TextView txtBannerTitle = view.findViewById(ResourceIds.txtBannerTitle);
        TextView txt1 = view.findViewById(ResourceIds.txt1);
        TextView txt3 = view.findViewById(ResourceIds.txt3);

        // Sets the timing of the staged panel swap below. With a duration D of 400 ms, a click
        // collapses exp_main at 0, expands exp_1 at 400, sets the banner title at 600 and sets the
        // two body texts at 800.
        int animationDuration = getActivity().getResources().getInteger(IntegerRes.content_animator);
        new TouchFadeListener(btnExpandMain, true).setClickFilter(v -> {
            exp_main.collapse();

            // A Handler built with no looper binds to the current thread's looper, and the click
            // arrives on the main thread, so every delayed step runs there too.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                exp_1.expand();

                Handler handlerAddons = new Handler();
                handlerAddons.postDelayed(() -> {
                    txtBannerTitle.post(() -> {
                        txtBannerTitle.setText(StringIds.aboutTitle);
                    });
                }, animationDuration / 2);

                // Reuses the outer handler, and this delay counts from the moment exp_1 starts
                // expanding, not from the click.
                handler.postDelayed(() -> {
                    txt1.post(() -> {
                        txt1.setText(StringIds.premiumBadTitle);
                    });
                    txt3.post(() -> {
                        txt3.setText(StringIds.premiumOffer);
                    });

                }, animationDuration);

            }, animationDuration);

            return false;
        });

        View btn_continue = view.findViewById(ResourceIds.btn_continue);
        // Each of these handlers calls into AuthOnboardingActivity after only a null check on
        // getActivity(), so the fragment depends on being hosted by that activity.
        new TouchFadeListener(btn_continue, true).setClickFilter(this::openSection);

        View btnHint = view.findViewById(ResourceIds.btnHint);
        new TouchFadeListener(btnHint, true).setClickFilter(this::showHint);

        View btnFacebookContinue = view.findViewById(ResourceIds.btnFacebookContinue);
        new TouchFadeListener(btnFacebookContinue, true).setClickFilter(this::openTabThree);

        View btnMicrosoftContinue = view.findViewById(ResourceIds.btnMicrosoftContinue);
        new TouchFadeListener(btnMicrosoftContinue, true).setClickFilter(this::openTabOne);

        View btnYahooContinue = view.findViewById(ResourceIds.btnYahooContinue);
        new TouchFadeListener(btnYahooContinue, true).setClickFilter(this::openTabTwo);

    }

    public final boolean openSection(View v) {

        if (getActivity() != null) {
            ((AuthOnboardingActivity) getActivity()).launchCredentialPicker(1, true);
        }

        return false;
    }

    public final boolean showHint(View v) {

        if (presenter != null) {
            // Moves to step 22 instead of showing anything in place, and does nothing when no
            // presenter is attached.
            presenter.goToStep(22);
        }

        return false;
    }

    public final boolean openTabThree(View v) {

        if (getActivity() != null)
            ((AuthOnboardingActivity) getActivity()).signInWithFacebook(1);

        return false;
    }

    private boolean openTabOne(View v) {

        if (getActivity() != null)
            ((AuthOnboardingActivity) getActivity()).signInWithMicrosoft(1);

        return false;
    }

    private boolean openTabTwo(View v) {

        if (getActivity() != null) {
            ((AuthOnboardingActivity) getActivity()).signInWithYahoo(1);
        }

        return false;
    }

    /**
     * Hides every part of the shared chrome so that only this fragment's layout is seen. The
     * action callback is empty because the action is hidden, while close still closes the flow.
     * applyState comes last so all the settings above take effect together.
     */
    private void configurePanel(boolean animated) {
        if (getActivity() != null) {
            AppUtils.applyActivityColors(getActivity(), ColorIds.white, ColorIds.white);
        }
        if (presenter != null) {
            presenter.setCloseVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setBannerVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setImageVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setTitleVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setActionVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setActionBarVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setActionListener(new OnboardingActionListener() {
                @Override
                public void onActionClicked() {
                }

                @Override
                public void onCloseClicked() {
                    presenter.close();
                }
            });
            presenter.applyState(animated);
        }
    }

    /**
     * Logging hook called only from the first onStart; it is skipped under any other host
     * activity.
     */
    private void notifyActivityReady() {
        if (getActivity() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getActivity()).logRegisterAccount();
        }
    }

    // ================= OnboardingStep =================

    @Override
    public void showDefaultState() {
        // resetState runs first so the configuration below is applied on a cleared state, without
        // animation.
        resetState();
        configurePanel(false);
    }

    // ================= LIFECYCLE =================

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            configurePanel(true);
            notifyActivityReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, so this check lets onResume run
        // again without error.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so events arrive only while the fragment is
        // between resume and stop.
        EventBus.getDefault().unregister(this);
    }
}
