/*
 * Shows a reply to the language level stored in AppPreferences, which OptionListFragment writes.
 * Levels 2 to 5 each map to their own reply string, and any other value falls back to the level 1
 * reply. Panels are set through the shared presenter: animated on the first onStart, and without
 * animation from onStepReady, which also enables the next button. The first start also logs an
 * event through the host activity.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.presenter.OnboardingActionListener;
import app.presenter.OnboardingPresenter;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class LevelTextFragment extends OnboardingStepFragment
{
  /**
   * Guards onStart so that animated setup and the log run only on the first start.
   */
  public boolean started = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIdsPrimary.fragmentLevelText, container, false);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!started)
    {
      started = true;
      setupButtons(true);
      openStartupDialog();
    }
  }

  @Override
  public void onStepReady()
  {
    resetStep();
    setupButtons(false);

    if (presenter != null)
    {
      // Next is enabled only on re-entry; the first start leaves its enabled state as the
      // presenter already had it.
      presenter.setNextEnabled(true);
    }
  }

  private void openStartupDialog()
  {
    if (getActivity() instanceof AuthOnboardingActivity)
    {
      ((AuthOnboardingActivity) getActivity()).logHowMuchCourseReply();
    }
  }

  private void setupButtons(boolean animated)
  {
    if (getActivity() != null)
    {
      AppUtils.applyActivityColors(getActivity(), ColorIds.onboardingBackground, ColorIds.onboardingBackground);
    }

    if (presenter != null)
    {
      presenter.setHintVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setIcon(DrawableIds.onboardingIcon);
      presenter.setNextVisibility(OnboardingPresenter.PanelState.VISIBLE);
      // Math.round turns the fixed float into a progress of 161.
      presenter.setProgress(Math.round(161.29031F));
      presenter.setSkipVisibility(OnboardingPresenter.PanelState.VISIBLE);

      String title;
      // The level is read again on each setup, so a level changed later in OptionListFragment
      // shows up the next time this step is set up.
      int languageLevel = AppPreferences.getOnboardingLanguageLevelValue(getActivity());
      switch (languageLevel)
      {
        case 2:
          title = getString(StringIds.languageLevelReply2);
          break;
        case 3:
          title = getString(StringIds.languageLevelReply3);
          break;
        case 4:
          title = getString(StringIds.languageLevelReply4);
          break;
        case 5:
          title = getString(StringIds.languageLevelReply5);
          break;
        // Level 1, 0, negative values and anything above 5 all use the level 1 reply.
        default:
          title = getString(StringIds.languageLevelReply1);
          break;
      }

      presenter.setTitle(title);
      presenter.setProgressVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setTitleVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setArrowVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setButtonText(getString(StringIds.continueButton));
      // The primary click reports action 6; the secondary click finishes the step.
      presenter.setActionListener(new OnboardingActionListener()
      {
        @Override
        public void onPrimaryClick()
        {
          presenter.reportAction(6);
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
}
