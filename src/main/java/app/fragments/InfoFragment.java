/*
 * Presents an onboarding step built from the shared presenter chrome: a banner image, a title, a
 * close button and a select action that opens step 8. configureBanner sets all of these and
 * applies them. onStart runs it with animation and logs the screen on the first start only, and
 * showDefaultState reruns it without animation and enables the action.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;

import app.onboarding.OnboardingActionListener;
import app.onboarding.OnboardingPresenter;

public class InfoFragment extends OnboardingStepFragment {

    /**
     * Makes the first-start setup in onStart run once per instance, even though onStart repeats on
     * every return to the foreground.
     */
    public boolean started = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.f_info, container, false);
    }

    private void configureBanner(boolean animated) {

        if (getActivity() != null) {
            AppUtils.applyActivityColors(getActivity(), ColorIds.white, ColorIds.white);
        }
        if (presenter != null) {
            presenter.setBannerVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setBannerImage(DrawableIds.image_banner_video_default_v2);
            presenter.setImageVisibility(OnboardingPresenter.PanelState.VISIBLE);
            // The height is passed as a rounded int: 225.80644 becomes 226.
            presenter.setImageHeight(Math.round(225.80644f));
            presenter.setTitleVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setTitle(getString(StringIds.why_done_learn_title));


            presenter.setActionBarVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setCloseVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setActionVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setActionText(getString(StringIds.select));
            presenter.setActionListener(new OnboardingActionListener() {
                @Override
                public void onActionClicked() {
                    presenter.openStep(8);
                }

                @Override
                public void onCloseClicked() {
                    presenter.close();
                }
            });
            // Called after all the setters so they take effect at once, animated only on the first
            // start.
            presenter.applyState(animated);
        }
    }

    private void notifyActivityReady() {
        if (getActivity() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getActivity()).logWhyLearnReply();
        }
    }

    // ================= OnboardingStep =================

    @Override
    public void showDefaultState() {
        resetState();
        configureBanner(false);
        if (presenter != null) {
            // Enabled explicitly here, because the first-start path in onStart never sets the
            // enabled state itself.
            presenter.setActionEnabled(true);
        }
    }

    // ================= LIFECYCLE =================

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            configureBanner(true);
            notifyActivityReady();
        }
    }
}
