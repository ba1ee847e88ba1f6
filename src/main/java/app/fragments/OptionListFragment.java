/*
 * Lets the user pick one of five language levels from a vertical list and stores the pick through
 * AppPreferences, where LevelTextFragment reads it back. onViewCreated builds the list and
 * adapter, routes selections to onItemSelected, and toggles the start and end indicator views as
 * the list scrolls. On the first onStart the next button is disabled until an item is selected,
 * while onStepReady, used on re-entry, enables it at once. Panel state goes through the shared
 * presenter, and the question title is also passed to typeText, but only during the animated first
 * setup.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.OptionAdapter;
import app.adapters.OptionItem;
import app.presenter.OnboardingActionListener;
import app.presenter.OnboardingPresenter;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public class OptionListFragment extends OnboardingStepFragment
{
  /**
   * Guards onStart so that next is disabled and the animated setup runs only on the first start.
   */
  public boolean started = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(ResourceIdsPrimary.fragmentOptionList, container, false);
  }

  @Override
  public void onViewCreated(View mainView, Bundle savedInstanceState)
  {
    super.onViewCreated(mainView, savedInstanceState);

    View leftArrow = mainView.findViewById(ResourceIds.optionListStartIndicator);
    View rightArrow = mainView.findViewById(ResourceIds.optionListEndIndicator);
    RecyclerView recyclerView = mainView.findViewById(ResourceIds.optionList);

    // With no orientation given, LinearLayoutManager lays the list out vertically; the scroll
    // listener below only acts when the manager is a LinearLayoutManager.
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    ArrayList<OptionItem> list = new ArrayList<>();

    // Ids 1 to 5 are the values onItemSelected stores; only the first label is passed through
    // localizeText.
    list.add(new OptionItem(1, DrawableIds.languageLevelIcon1, AppUtils.localizeText(getActivity(), getString(StringIds.languageLevel1))));
    list.add(new OptionItem(2, DrawableIds.languageLevelIcon2, getString(StringIds.languageLevel2)));
    list.add(new OptionItem(3, DrawableIds.languageLevelIcon3, getString(StringIds.languageLevel3)));
    list.add(new OptionItem(4, DrawableIds.languageLevelIcon4, getString(StringIds.languageLevel4)));
    list.add(new OptionItem(5, DrawableIds.languageLevelIcon5, getString(StringIds.languageLevel5)));

    OptionAdapter adapter = new OptionAdapter(getActivity(), list);

    adapter.setOnItemSelectedListener(this::onItemSelected);
    recyclerView.setAdapter(adapter);
    // Each indicator is shown only while some item lies beyond its edge of the list.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy)
      {
        super.onScrolled(recyclerView, dx, dy);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (layoutManager instanceof LinearLayoutManager && adapter != null)
        {
          LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
          // Only completely visible positions count, so an item that is cut off at an edge still
          // counts as hidden; both calls return RecyclerView.NO_POSITION (-1) when no item is
          // fully visible.
          int firstVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
          int lastVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition();
          // This is the index of the last item: with five items it is 4, so a last fully visible
          // position of 3 shows the end indicator and 4 hides it.
          int totalItemCount = adapter.getItemCount() - 1;

          // Check start
          if (firstVisible > 0)
          {
            leftArrow.setVisibility(View.VISIBLE); // More items before
          }
          else
          {
            leftArrow.setVisibility(View.INVISIBLE); // At the start
          }

          // Check end
          if (lastVisible < totalItemCount)
          {
            rightArrow.setVisibility(View.VISIBLE); // More items after
          }
          else
          {
            rightArrow.setVisibility(View.INVISIBLE); // At the end
          }

        }
      }
    });
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (!started)
    {
      started = true;
      openStartupDialog();
      setupCards(true);

      if (presenter != null)
      {
        // Called after setupCards, so the step starts with next disabled until onItemSelected
        // enables it.
        presenter.setNextEnabled(false);
      }
    }
  }

  @Override
  public void onStepReady()
  {
    resetStep();
    setupCards(false);

    if (presenter != null)
    {
      // On re-entry next is enabled without waiting for a new selection.
      presenter.setNextEnabled(true);
    }
  }

  private void setupCards(boolean animated)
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
      // Math.round turns the fixed float into a progress of 129.
      presenter.setProgress(Math.round(129.03226F));
      presenter.setSkipVisibility(OnboardingPresenter.PanelState.VISIBLE);

      String localizedText = AppUtils.localizeText(getActivity(), getString(StringIds.languageLevelQuestion));
      presenter.setTitle(localizedText);

      // typeText runs only during the first, animated setup; on re-entry the title is simply set.
      if (animated)
      {
        typeText(localizedText);
      }

      presenter.setProgressVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setTitleVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setArrowVisibility(OnboardingPresenter.PanelState.VISIBLE);
      presenter.setButtonText(getString(StringIds.continueButton));
      // The primary click reports screen event 5; the secondary click finishes the step.
      presenter.setActionListener(new OnboardingActionListener()
      {
        @Override
        public void onPrimaryClick()
        {
          presenter.reportScreenEvent(5);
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
    // The event is logged only for an AuthOnboardingActivity host.
    if (getActivity() instanceof AuthOnboardingActivity)
    {
      ((AuthOnboardingActivity) getActivity()).logHowMuchCourse();
    }
  }

  /**
   * Only a selection acts; a deselect changes neither the next button nor the stored level, so the
   * last selected id stays saved. The id is stored even when there is no presenter.
   */
  public final void onItemSelected(boolean selected, int id)
  {
    if (selected)
    {
      if (presenter != null)
      {
        presenter.setNextEnabled(true);
      }

      AppPreferences.setOnboardingLanguageLevelValue(getActivity(), id);
    }
  }
}
