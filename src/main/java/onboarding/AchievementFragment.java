/*
 * Shows a grid of ten achievement entries as one onboarding step and reports that step's settings
 * to the pager. addScreenItem builds an OnboardingItem and hands it to pageListener. onCreateView
 * inflates the layout, and onViewCreated fills its RecyclerView through a FocusOptionAdapter. The
 * grid's column count comes from an integer resource.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import java.util.ArrayList;

import adapters.FocusOptionAdapter;
import adapters.ListItem;

public class AchievementFragment extends BaseFragment {

    @Override
    public void addScreenItem() {
        // pageListener is dereferenced without a null check, unlike ProfileFragment, so this must
        // only run once the listener has been set.
        OnboardingItem item = new OnboardingItem("screen_onb_achievement", DrawableIds.onboarding_background_new, 165, null, getString(StringIds.onboarding_achievement_action));
        pageListener.onStepUpdated(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_onboarding_achievement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getActivity() is used throughout without a null check, which relies on the fragment
        // being attached while its view is created.
        ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(DrawableIds.qa_name_pills, getActivity().getString(StringIds.achievement_label_pills)));
        items.add(new ListItem(DrawableIds.qa_name_tofla, getActivity().getString(StringIds.achievement_label_tofla)));
        items.add(new ListItem(DrawableIds.qa_name_explorer, getActivity().getString(StringIds.achievement_label_explorer)));
        items.add(new ListItem(DrawableIds.qa_name_achiever, getActivity().getString(StringIds.achievement_label_achiever)));
        items.add(new ListItem(DrawableIds.qa_name_ace, getActivity().getString(StringIds.achievement_label_ace)));
        items.add(new ListItem(DrawableIds.qa_name_victor, getActivity().getString(StringIds.achievement_label_victor)));
        items.add(new ListItem(DrawableIds.qa_name_advice, getActivity().getString(StringIds.achievement_label_advice)));
        items.add(new ListItem(DrawableIds.qa_name_sensei, getActivity().getString(StringIds.achievement_label_sensei)));
        items.add(new ListItem(DrawableIds.qa_name_master, getActivity().getString(StringIds.achievement_label_master)));
        // Only this last entry uses the three-argument ListItem constructor with true; the other
        // nine use the two-argument form.
        items.add(new ListItem(DrawableIds.qa_name_lingoace, getActivity().getString(StringIds.achievement_label_lingoace), true));

        FocusOptionAdapter pillsAdapter = new FocusOptionAdapter(getActivity(), items);
        RecyclerView pillsRecycler = (RecyclerView) view.findViewById(ResourceIds.recyclerViewAchievements);
        // Uses 3 columns when the layout_mode integer resource is 1 and 2 columns otherwise. For
        // example, the ten items fill four rows of 3, 3, 3 and 1 with three columns, or five full
        // rows with two.
        pillsRecycler.setLayoutManager(new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(IntegerRes.layout_mode) == 1 ? 3 : 2));
        pillsRecycler.setAdapter(pillsAdapter);
    }
}
