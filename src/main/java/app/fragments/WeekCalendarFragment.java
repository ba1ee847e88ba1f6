/*
 * Shows a seven-day strip that starts at the current day. bindCalendar builds short, capitalized
 * weekday names from the current time in the app's locale, flags the first one, and after layout
 * hands them to a DayAdapter whose cells are one seventh of the strip's width. On a configuration
 * change the fragment inflates a new layout inside its existing root and binds the calendar again,
 * so labels and widths follow the new configuration. Presenter panels are set with animation on
 * the first onStart and without it from onStepReady, which also enables next; the first start also
 * logs an event through the host activity.
 */
package app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.DayAdapter;
import app.adapters.DayItem;
import app.presenter.OnboardingActionListener;
import app.presenter.OnboardingPresenter;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeekCalendarFragment extends OnboardingStepFragment
{
  /**
   * Guards onStart so that animated setup and the log run only on the first start.
   */
  public boolean started = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIdsPrimary.fragmentWeekCalendar, container, false);
  }

  @Override
  public void onViewCreated(View mainView, Bundle savedInstanceState)
  {
    super.onViewCreated(mainView, savedInstanceState);

    bindCalendar(mainView);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    try
    {
      // The fragment's existing root acts as the frame; onCreateView inflates with attachToRoot
      // false, so the addView call below is what attaches the new layout.
      ViewGroup frame = (ViewGroup) getView();

      if (frame == null || getActivity() == null)
      {
        return;
      }

      // Old children are removed without requesting a layout; the later addView call triggers one.
      frame.removeAllViewsInLayout();
      View mainView = this.onCreateView(getActivity().getLayoutInflater(), frame, null);

      if (mainView != null)
      {
        bindCalendar(mainView);
        frame.addView(mainView);
      }
    }
    catch (NullPointerException ignore)
    {

    }
  }

  private void bindCalendar(View mainView)
  {
    TextView title = mainView.findViewById(ResourceIds.weekTitle);
    title.setText(getString(StringIds.weekTitle, ""));

    RecyclerView recycler = mainView.findViewById(ResourceIds.weekDays);
    FragmentActivity activity = getActivity();

    // A horizontal layout that is not reversed, so day 0 sits at the start edge.
    recycler.setLayoutManager(new SpeedyLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

    ArrayList<DayItem> days = new ArrayList<>();

    Locale locale = AppUtils.getCurrentLocale(getActivity());

    Calendar calendar = Calendar.getInstance(locale);
    // The strip begins at the time returned by AppUtils.getCurrentTime, not at the Calendar
    // default.
    calendar.setTimeInMillis(AppUtils.getCurrentTime());

    // Example: starting on a Wednesday in an English locale gives Wed, Thu, Fri, Sat, Sun, Mon,
    // Tue, with only Wed flagged.
    for (int i = 0; i < 7; i++)
    {
      String dayText = capitalize(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
      days.add(new DayItem(dayText, i == 0));
      calendar.add(Calendar.DATE, 1);
    }

    // Posted so that the recycler has been measured before showDays reads its width.
    recycler.post(() -> this.showDays(recycler, days));
  }

  public final void showDays(RecyclerView recycler, ArrayList<DayItem> items)
  {
    // Skips the work when the fragment has lost its activity, or the activity is finishing, by the
    // time the posted call runs.
    if (getActivity() == null || getActivity().isFinishing())
    {
      return;
    }

    // Integer division: a 1000 px strip gives 142 px cells, which leaves 6 px unused.
    int cellWidth = recycler.getMeasuredWidth() / 7;

    recycler.setAdapter(new DayAdapter(getActivity(), items, cellWidth, true));
    // Layout is suppressed after the adapter is set, which stops further layout passes and
    // scrolling on the strip.
    recycler.suppressLayout(true);
  }

  /**
   * Upper-cases only the first character, using the default locale; null and empty strings come
   * back unchanged.
   */
  public final String capitalize(String str)
  {
    if (str == null || str.isEmpty())
    {
      return str;
    }

    return str.substring(0, 1).toUpperCase() + str.substring(1);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!started)
    {
      started = true;
      openStartupDialog();
      setupButtons(true);
    }
  }

  @Override
  public void onStepReady()
  {
    resetStep();
    setupButtons(false);

    if (presenter != null)
    {
      // Next is enabled only on re-entry; the first start leaves its state to the presenter.
      presenter.setNextEnabled(true);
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
      presenter.setHintVisibility(OnboardingPresenter.PanelState.INVISIBLE);
      presenter.setNextVisibility(OnboardingPresenter.PanelState.INVISIBLE);
      presenter.setSkipVisibility(OnboardingPresenter.PanelState.GONE);
      presenter.setProgressVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setTitleVisibility(OnboardingPresenter.PanelState.INVISIBLE);
      presenter.setArrowVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setButtonText(getString(StringIds.weekButton));
      // The primary click reports screen event 19; the secondary click finishes the step.
      presenter.setActionListener(new OnboardingActionListener()
      {
        @Override
        public void onPrimaryClick()
        {
          presenter.reportScreenEvent(19);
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
    // The streak event is logged only for an AuthOnboardingActivity host.
    if (getActivity() instanceof AuthOnboardingActivity)
    {
      ((AuthOnboardingActivity) getActivity()).logStreakOne();
    }
  }
}
