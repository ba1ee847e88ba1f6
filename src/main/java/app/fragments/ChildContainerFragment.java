/*
 * Hosts a nested page inside an onboarding step: once its view exists it shows a ProgressPage in
 * childPageContainer, and when that page reports a skip it swaps in an InfoPage that has its own
 * listener. Both pages send the same screen event to the shared presenter when they signal next.
 * On the first onStart it hides every presenter panel, installs a listener whose secondary click
 * finishes the step, and logs a privacy-consent event through the host activity. Later re-entries
 * go through onStepReady, which resets the step and reapplies the panels without animation.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.pages.ChildPage;
import app.pages.InfoPage;
import app.pages.ProgressPage;
import app.presenter.OnboardingActionListener;
import app.presenter.OnboardingPresenter;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;

public class ChildContainerFragment extends OnboardingStepFragment
{
  /**
   * Guards onStart so the animated setup and the consent log run only on the first start of this
   * instance; nothing in this class sets it back to false.
   */
  public boolean started = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIdsPrimary.fragmentChildContainer, container, false);
  }

  @Override
  public void onViewCreated(View mainView, Bundle savedInstanceState)
  {
    super.onViewCreated(mainView, savedInstanceState);

    // Runs after super.onViewCreated, so the child page is attached to a view that already exists.
    showChildFragment();
  }

  private void showChildFragment()
  {
    // Any exception while building or attaching a page is caught and dropped, which leaves the
    // container without a page.
    try
    {
      ChildPage page = new ProgressPage();

      page.setAnimated(true);
      page.setPageListener(new ChildPage.PageListener()
      {
        @Override
        public void onNext()
        {
          // Both pages send event 27, so the event alone does not say which page raised it.
          presenter.reportScreenEvent(27);
        }

        @Override
        public void onSkip()
        {
          // A skip on the first page builds a fresh InfoPage whose own skip does nothing, so at
          // most two pages are shown one after the other.
          ChildPage page = new InfoPage();

          page.setPageListener(new ChildPage.PageListener()
          {
            @Override
            public void onNext()
            {
              presenter.reportScreenEvent(27);
            }

            @Override
            public void onSkip()
            {

            }
          });

          page.setAnimated(true);
          getChildFragmentManager().s().t(ResourceIds.childPageContainer, page, null).i();
        }
      });

      getChildFragmentManager().s().t(ResourceIds.childPageContainer, page, null).i();
    }
    catch (Exception e)
    {
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!started)
    {
      started = true;

      // Animated panel changes happen only here, on the first start; onStepReady passes false.
      setupButtons(true);
      openStartupDialog();
    }
  }

  @Override
  public void onStepReady()
  {
    resetStep();
    // Re-entry cannot reach the onStart path because started is already true, so the panels are
    // reapplied here without animation.
    setupButtons(false);
  }

  private void setupButtons(boolean animated)
  {
    if (getActivity() != null)
    {
      // Both color arguments use the same onboarding background id.
      AppUtils.applyActivityColors(getActivity(), ColorIds.onboardingBackground, ColorIds.onboardingBackground);
    }

    if (presenter != null)
    {
      presenter.setTitleVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setHintVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setNextVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setSkipVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setArrowVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setProgressVisibility(OnboardingPresenter.PanelState.GONE);

      // The primary click does nothing; only the secondary click acts, by ending the step through
      // the presenter.
      presenter.setActionListener(new OnboardingActionListener()
      {
        @Override
        public void onPrimaryClick()
        {

        }

        @Override
        public void onSecondaryClick()
        {
          presenter.finishStep();
        }
      });

      presenter.setAnimated(animated);
    }
  }

  private void openStartupDialog()
  {
    // The consent event is logged only when the host is an AuthOnboardingActivity; any other host,
    // or no activity at all, skips it.
    if (getActivity() instanceof AuthOnboardingActivity)
    {
      ((AuthOnboardingActivity) getActivity()).logPrivacyConsent();
    }
  }
}
