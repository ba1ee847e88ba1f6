/*
 * Shows a welcome screen with the stored nickname and email address, plus a tappable row that
 * sends an email account request when the user is signed in. The shared presenter chrome is
 * reduced to an enabled select action that completes onboarding. On the first start the animated
 * configuration is delayed by the fragment_animator duration, while showDefaultState applies it at
 * once without animation. The screen is logged once per instance.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.onboarding.OnboardingActionListener;
import app.onboarding.OnboardingPresenter;

public class WelcomeFragment extends OnboardingStepFragment {

    /**
     * Makes the delayed dialog and the logging in onStart happen once per instance, even though
     * onStart repeats on every return to the foreground.
     */
    public boolean started = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.f_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {

        // welcome text with the user's nickname
        TextView txtName = view.findViewById(ResourceIds.txtName);
        String name = AppPreferences.getUserNickName(getActivity());
        // The nickname fills the argument of the welcomeTo format string.
        txtName.setText(getString(StringIds.welcomeTo, name));

        TextView txtMail = view.findViewById(ResourceIds.txtMail);
        String userMail = AppPreferences.getUserMail(getActivity());
        txtMail.setText(userMail);

        LinearLayout rv_row = view.findViewById(ResourceIds.rv_row);
        // The address is read once here and captured, so a tap sends the value stored when the
        // view was built.
        new TouchFadeListener(rv_row, true).setClickFilter(v -> {
            openItem(userMail, v);
            return false;
        });

    }

    public final boolean openItem(String gotMail, View item) {

        // Sends the request only when an activity is attached and the user is signed in; otherwise
        // the tap does nothing.
        if (getActivity() != null && ((AuthOnboardingActivity) getActivity()).isUserSignedIn()) {
            ((AuthOnboardingActivity) getActivity()).sendEmailAccountRequest(gotMail, true, true);
        }

        return false;
    }

    /**
     * Unlike the other steps, this one keeps the action bar and action visible and enables the
     * action here, so it responds as soon as applyState runs.
     */
    private void configureDialog(boolean animated) {
        if (getActivity() != null) {
            AppUtils.applyActivityColors(getActivity(), ColorIds.white, ColorIds.white);
        }
        if (presenter != null) {
            presenter.setCloseVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setBannerVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setImageVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setTitleVisibility(OnboardingPresenter.PanelState.GONE);
            presenter.setActionVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setActionBarVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setActionEnabled(true);
            presenter.setActionText(getString(StringIds.select));
            presenter.setActionListener(new OnboardingActionListener() {
                @Override
                public void onActionClicked() {
                    // The host is cast to SplashActivity to finish onboarding.
                    if (getActivity() != null)
                        ((SplashActivity) getActivity()).completeOnboarding(true);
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
     * Target of the delayed call posted from onStart, which always configures with animation.
     */
    public final void showDialog() {
        configureDialog(true);
    }

    private void notifyActivityReady() {
        if (getActivity() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getActivity()).logConfirmEmail();
        }
    }

    @Override
    public void showDefaultState() {
        resetState();
        configureDialog(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;


            if (getActivity() != null) {
                // start animation and delay it to see changes


                Handler handler = new Handler();
                // The delay is the fragment_animator integer resource in milliseconds; the
                // surrounding check means getResources() is never reached with no activity
                // attached.
                handler.postDelayed(this::showDialog, getActivity().getResources().getInteger(IntegerRes.fragment_animator));
            }
            // Logging runs right away, before the delayed dialog configuration.
            notifyActivityReady();
        }
    }
}
