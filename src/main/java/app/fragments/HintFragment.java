/*
 * Shows a hint bubble for an onboarding step and mirrors the bubble and its arrow for languages
 * that AppUtils.isSpecialLanguage flags. On the first start the hint text is wrapped to the
 * container's measured width, passed to the presenter, and faded in, and a SurveyDialog then opens
 * on the title view. onViewCreated must run before onStart, because the typing path reads the
 * views bound there. The first onStart also sets the presenter panels with animation and logs an
 * event through the host activity. onStepReady later resets the step, reapplies the panels without
 * animation and sets the plain hint text.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import compat.ColorUtils;
import app.onboarding.SurveyDialog;

import app.presenter.OnboardingActionListener;
import app.presenter.OnboardingPresenter;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;

public class HintFragment extends OnboardingStepFragment
{
  /**
   * Guards onStart so that typing, animated setup and the log happen only once per instance.
   */
  public boolean started = false;

  /**
   * These references are filled in bindViews and stay null until onViewCreated has run, which is
   * why showTitle and startTypingAnimation check them.
   */
  public LinearLayout hintContainer;
  public TextView titleView;
  public View arrowView;

  private void updateArrow()
  {
    // One flag picks both the bubble drawable and the arrow's horizontal flip, so the two always
    // match: true gives hintBubbleMirrored and scaleX -1, false gives hintBubble and scaleX 1.
    boolean isSpecial = AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));

    titleView.setBackground(ColorUtils.getDrawable(getActivity(), isSpecial ? DrawableIds.hintBubbleMirrored : DrawableIds.hintBubble));
    arrowView.setScaleX(isSpecial ? -1 : 1);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIdsPrimary.fragmentHint, container, false);
  }

  @Override
  public void onViewCreated(View mainView, Bundle savedInstanceState)
  {
    super.onViewCreated(mainView, savedInstanceState);

    bindViews(mainView);
  }

  private void bindViews(View mainView)
  {
    titleView = mainView.findViewById(ResourceIds.hintTitle);
    hintContainer = mainView.findViewById(ResourceIds.hintContainer);
    arrowView = mainView.findViewById(ResourceIds.hintArrow);

    // The orientation is set as soon as the views are found, before any text is shown.
    updateArrow();
  }

  private void showTitle()
  {
    if (titleView != null && getActivity() != null)
    {
      // Sets the full text at once with no fade; this is the path used when the step is
      // re-entered.
      titleView.setText(getActivity().getString(StringIds.hintText));
    }
  }

  private void startTypingAnimation()
  {
    // Returns quietly when the views are not bound yet or the fragment has no activity.
    if (hintContainer == null || titleView == null || getActivity() == null)
    {
      return;
    }

    String text = getActivity().getString(StringIds.hintText);

    // wait for layout so we know width
    hintContainer.post(() -> typeHint(text));
  }

  @Override
  public void onStepReady()
  {
    resetStep();
    setupButtons(false);
    showTitle();
  }

  /**
   * Must run after layout because it reads the container's measured width, which is 0 before the
   * first measure pass.
   */
  public final void typeHint(String fullText)
  {
    // start invisible + empty
    titleView.setAlpha(0f);
    titleView.setText("");

    // Leaves a 50 dp margin; if dpToPx(50) returns 150 px, a 1080 px container gives a wrap width
    // of 930 px.
    int width = hintContainer.getMeasuredWidth() - (AppUtils.dpToPx(50.0f));

    String wrappedText = AppUtils.wrapTextToFit(titleView, width, fullText);

    if (presenter != null)
    {
      // The presenter receives the wrapped text, with false as the second argument, before the
      // fade starts.
      presenter.setHint(wrappedText.toString(), false);
    }

    // The wrapped text goes in as the hint, not the text, and hint color 0 is fully transparent,
    // so nothing is visible while the text stays empty.
    titleView.setHint(wrappedText);
    titleView.setHintTextColor(0);

    if (getActivity() != null)
    {
      // Delay and duration come from integer resources; without an activity no fade runs and the
      // title stays at alpha 0.
      final int delay = getActivity().getResources().getInteger(IntegerRes.hintAnimationDelay);
      final int duration = getActivity().getResources().getInteger(IntegerRes.hintAnimationDuration);

      // The SurveyDialog opens only when the fade ends, and it receives the wrapped text rather
      // than the original.
      titleView.animate().alpha(1f).setStartDelay(delay).setDuration(duration).withEndAction(() -> showHint(wrappedText));
    }
  }

  public final void showHint(String text)
  {
    (new SurveyDialog()).show(titleView, text);
  }

  private void openStartupDialog()
  {
    // The habit event is logged only for an AuthOnboardingActivity host.
    if (getActivity() instanceof AuthOnboardingActivity)
    {
      ((AuthOnboardingActivity) getActivity()).logBuildHabit();
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!started)
    {
      started = true;

      setupButtons(true);
      // Only schedules the typing; the actual wrapping waits for the post made in
      // startTypingAnimation, so openStartupDialog runs before it.
      startTypingAnimation();
      openStartupDialog();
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
      presenter.setTitleVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setHintVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setIcon(DrawableIds.onboardingIcon);
      presenter.setNextVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setSkipVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setArrowVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setProgressVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setNextEnabled(true);
      presenter.setButtonText(getActivity().getString(StringIds.continueButton));
      // The primary click reports screen event 18; the secondary click finishes the step.
      presenter.setActionListener(new OnboardingActionListener()
      {
        @Override
        public void onPrimaryClick()
        {
          presenter.reportScreenEvent(18);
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
