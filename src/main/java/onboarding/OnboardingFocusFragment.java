/*
 * Shows four focus options in a grid and reports its page state to the hosting pager through the
 * inherited callback. Picking an option calls onFocusSelected through the adapter's selection
 * listener. That method records whether the choice counts and sends the page item again, so the
 * action's enabled state tracks the selection. The item's action listener moves forward only while
 * hasSelection is true.
 */
package onboarding;

import adapters.FocusOptionAdapter;
import adapters.ListItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import app.res2.DrawableIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

public class OnboardingFocusFragment extends BaseFragment {

    /**
     * Set only by onFocusSelected and read both to enable the action and to gate
     * onContinueClicked, so the two always agree.
     */
    public boolean hasSelection = false;

    private void onContinueClicked(View view){
        if (hasSelection)
            callback.onForward();
    }

    @Override
    public void notifyPageState() {
        // A null message makes the host hide its message text while the hint is shown as the
        // subtitle.
        OnboardingItem item = new OnboardingItem("screen_onb_focus", DrawableIds.onboarding_background, 198, null,
                getString(StringIds.onboarding_hint));
        item.setActionEnabled(hasSelection);
        // The host uses this listener as its skip action too, so the skip button also moves
        // forward only after a selection.
        item.setActionListener(v -> onContinueClicked(v));
        if (callback != null)
            callback.onPageState(item);
    }

    public final void onFocusSelected(int position){
        // Only positions above 0 count as a selection, e.g. position 2 enables the action while
        // position 0 disables it again.
        hasSelection = position > 0;
        notifyPageState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.onboarding_focus_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(DrawableIds.focus_icon_first, getActivity().getString(StringIds.focus_option_first)));
        items.add(new ListItem(DrawableIds.focus_icon_second, getActivity().getString(StringIds.focus_option_second)));
        items.add(new ListItem(DrawableIds.focus_icon_third, getActivity().getString(StringIds.focus_option_third)));
        items.add(new ListItem(DrawableIds.focus_icon_fourth, getActivity().getString(StringIds.focus_option_fourth)));

        FocusOptionAdapter adapter = new FocusOptionAdapter(getActivity(), items);
        adapter.setSelectionListener(position -> onFocusSelected(position));

        RecyclerView rv = view.findViewById(ResourceIds.focusList);
        rv.setLayoutManager(new GridLayoutManager(getActivity(),
                getActivity().getResources().getInteger(IntegerRes.is_wide_layout) == 1 ? 3 : 2));
        rv.setAdapter(adapter);
    }
}
