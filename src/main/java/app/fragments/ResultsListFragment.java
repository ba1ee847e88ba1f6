/*
 * Lets the user pick among seven reasons in a RecyclerView and shows a matching title in the
 * shared presenter chrome, with the select action enabled only while something is picked. The
 * adapter reports each change of selected indexes to onSelectionChanged, which stores
 * hasSelection, toggles the action and then calls showErrorMessage to swap the title. Every title
 * is passed to setSizedTitle together with longestLabel, so all variants share one reference
 * string. onStart configures the banner and logs the screen once per instance, and a scroll
 * listener shows edge shadows while rows lie past either edge.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppUtils;

import app.onboarding.OnboardingActionListener;
import app.onboarding.OnboardingPresenter;

import app.adapters.ItemAdapter;

import java.util.ArrayList;

import app.models.ListItem;

public class ResultsListFragment extends OnboardingStepFragment {

    public boolean started = false;

    /**
     * Holds whether the last reported selection was non-empty, so onStart can restore the action's
     * enabled state instead of enabling it outright.
     */
    public boolean hasSelection = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.f_result_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View shadowTop = view.findViewById(ResourceIds.shadow_top);
        View shadowBottom = view.findViewById(ResourceIds.shadow_bottom);

        RecyclerView recyclerView = view.findViewById(ResourceIds.rv_track);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The order of this list fixes the indexes the adapter reports, which showErrorMessage
        // maps to titles: 0 is the first entry here and 6 the last.
        ArrayList<ListItem> listItems = new ArrayList<>();
        listItems.add(new ListItem(DrawableIds.why_do_you_learn_sign_v2, getString(StringIds.trackWhyDoYou)));
        listItems.add(new ListItem(DrawableIds.how_was_the_application_sign_v2, getString(StringIds.trackHowWasApp)));
        listItems.add(new ListItem(DrawableIds.did_you_learn_language_sign_v2, getString(StringIds.trackDidYouLearn)));
        listItems.add(new ListItem(DrawableIds.be_honest_v2, getString(StringIds.trackBeHonest)));
        listItems.add(new ListItem(DrawableIds.what_would_change_v2, getString(StringIds.trackWhatWouldChange)));
        listItems.add(new ListItem(DrawableIds.what_did_you_like_v2, getString(StringIds.trackWhatDidYouLike)));
        listItems.add(new ListItem(DrawableIds.what_did_you_miss_sign_v2, getString(StringIds.trackWhatDidYouMiss)));
        ItemAdapter itemAdapter = new ItemAdapter(getActivity(), listItems);
        itemAdapter.setOnSelectionChangedListener(menuIds -> {
            onSelectionChanged(menuIds);
        });
        recyclerView.setAdapter(itemAdapter);

        // show the edge shadows only while more items can be scrolled to
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (lm instanceof LinearLayoutManager && adapter != null) {
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    // Both calls return -1 when no row is fully visible; the top shadow then hides
                    // and, in a non-empty list, the bottom one shows. For example, with 7 rows,
                    // first 2 and last 5 show both shadows, first 0 hides the top one, and last 6
                    // hides the bottom one.
                    int first = llm.findFirstCompletelyVisibleItemPosition();
                    int last = llm.findLastCompletelyVisibleItemPosition();
                    int count = adapter.getItemCount();

                    if (first > 0) {
                        shadowTop.setVisibility(View.VISIBLE);
                    } else {
                        shadowTop.setVisibility(View.INVISIBLE);
                    }

                    if (last < count - 1) {
                        shadowBottom.setVisibility(View.VISIBLE);
                    } else {
                        shadowBottom.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

    }

    private void configureBanner(boolean animated) {

        if (getActivity() != null) {
            AppUtils.applyActivityColors(getActivity(), ColorIds.white, ColorIds.white);
        }
        if (presenter != null) {
            presenter.setBannerVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setBannerImage(DrawableIds.image_banner_video_default_v2);
            presenter.setImageVisibility(OnboardingPresenter.PanelState.VISIBLE);
            // The height is passed as a rounded int: 193.54839 becomes 194.
            presenter.setImageHeight(Math.round(193.54839f));
            presenter.setTitleVisibility(OnboardingPresenter.PanelState.VISIBLE);
            // The same localized prompt is also measured in longestLabel and restored by
            // showErrorMessage on an empty selection.
            String title = AppUtils.localizeText(getActivity(), getString(StringIds.trackFields));
            presenter.setSizedTitle(title, longestLabel());
            // The title is announced only on the animated first start, not when showDefaultState
            // reapplies the banner.
            if (animated) {
                announce(title);
            }
            presenter.setActionBarVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setCloseVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setActionVisibility(OnboardingPresenter.PanelState.VISIBLE);
            presenter.setActionText(getString(StringIds.select));
            presenter.setActionListener(new OnboardingActionListener() {
                @Override
                public void onActionClicked() {
                    presenter.goToStep(7);
                }

                @Override
                public void onCloseClicked() {
                    presenter.close();
                }
            });
            // Called after all the setters so the whole configuration is applied together.
            presenter.applyState(animated);
        }

    }

    private void notifyActivityReady() {
        if (getActivity() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getActivity()).logTrackScreen();
        }
    }

    @Override
    public void showDefaultState() {
        resetState();
        configureBanner(false);
        if (presenter != null) {
            presenter.setActionEnabled(true);
        }
    }

    /**
     * Chooses the title for the current selection. No selection restores the prompt, more than one
     * item shows the single-choice message, and exactly one shows that index's title, so [3] gives
     * trackBeHonestTitle and [1, 4] gives trackOnlySelectError. Index 6 or any other value leaves
     * value null, so the title is not changed or reapplied. A chosen title is sized, applied with
     * animation and highlighted.
     */
    public final void showErrorMessage(ArrayList<Integer> selectedItems) {

        if (getActivity() != null && presenter != null) {
            String value = null;
            if (selectedItems.isEmpty()) {
                value = AppUtils.localizeText(getActivity(), getActivity().getString(StringIds.trackFields));
            } else if (selectedItems.size() > 1) {
                value = getActivity().getString(StringIds.trackOnlySelectError);
            } else {
                if (selectedItems.get(0) == 0)
                    value = getActivity().getString(StringIds.trackWhyDoYouTitle);
                else if (selectedItems.get(0) == 1)
                    value = getActivity().getString(StringIds.trackHowWasAppTitle);
                else if (selectedItems.get(0) == 2)
                    value = getActivity().getString(StringIds.trackDidYouLearnTitle);
                else if (selectedItems.get(0) == 3)
                    value = getActivity().getString(StringIds.trackBeHonestTitle);
                else if (selectedItems.get(0) == 4)
                    value = getActivity().getString(StringIds.trackWhatWouldChangeTitle);
                else if (selectedItems.get(0) == 5)
                    value = getActivity().getString(StringIds.trackWhatDidYouLikeTitle);
            }
            if (value != null) {
                presenter.setSizedTitle(value, longestLabel());
                presenter.applyState(true);
                presenter.highlightTitle();
            }
        }

    }

    /**
     * Returns the label with the most characters among the prompt, the multiple-selection message
     * and six per-item titles. With equal lengths the earlier one wins because the comparison is
     * strict. It calls getActivity() without a check, so an activity must be attached.
     */
    public final String longestLabel() {
        ArrayList<String> labels = new ArrayList<>();
        labels.add(AppUtils.localizeText(getActivity(), getActivity().getString(StringIds.trackFields)));
        labels.add(getActivity().getString(StringIds.trackOnlySelectError));
        labels.add(getActivity().getString(StringIds.trackWhyDoYouTitle));
        labels.add(getActivity().getString(StringIds.trackHowWasAppTitle));
        labels.add(getActivity().getString(StringIds.trackDidYouLearnTitle));
        labels.add(getActivity().getString(StringIds.trackBeHonestTitle));
        labels.add(getActivity().getString(StringIds.trackWhatWouldChangeTitle));
        labels.add(getActivity().getString(StringIds.trackWhatDidYouLikeTitle));
        String longest = "";
        for (String label : labels) {
            if (label.length() > longest.length()) {
                longest = label;
            }
        }
        return longest;
    }

    /**
     * hasSelection and the action state change only while a presenter is attached, but
     * showErrorMessage runs either way.
     */
    public final void onSelectionChanged(ArrayList<Integer> selectedItems) {
        if (presenter != null) {
            hasSelection = !selectedItems.isEmpty();
            presenter.setActionEnabled(hasSelection);
        }
        showErrorMessage(selectedItems);
    }

    // ================= LIFECYCLE =================

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            // Logs the screen, configures the banner, then sets the enabled state from
            // hasSelection. On a first start that is false, so the action stays disabled until a
            // row is picked.
            notifyActivityReady();
            configureBanner(true);
            if (presenter != null)
                presenter.setActionEnabled(hasSelection);
        }
    }

}
