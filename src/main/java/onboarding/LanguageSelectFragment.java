/*
 * Shows the native-language list in a RecyclerView and republishes its step item whenever a
 * language is chosen. When the adapter reports its list is ready, the fragment scrolls so the
 * selected language sits near the middle. onStart also jumps straight to the selection if the
 * adapter already holds a valid one. Each resume stores 1 or 2 as the last visited onboarding
 * position, chosen by layout type.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import adapters.LanguageAdapter;
import app.R;

public class LanguageSelectFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public LanguageAdapter adapter;

    @Override
    public void addItems() {
        int layoutMode = getLayoutType() == 1 ? 35 : 66;
        OnboardingItem item = new OnboardingItem("screen_onb_select_native", R.drawable.tab_language_bg, layoutMode, getString(R.string.language_title),
                getString(R.string.start_learning_message));


        // The item's layout mode is reset to -1 when the current language id counts as special and
        // to 1 otherwise, whatever value was passed to the constructor.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            item.setLayoutMode(-1);
        else item.setLayoutMode(1);

        if (pagerCallback != null) {
            pagerCallback.onStepUpdated(item);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_language, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.setLastVisitedOnboarding(getActivity(), getLayoutType() != 1 ? 2 : 1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is created in onViewCreated, which runs before onStart, so it exists here.
        // The range check skips lists that have no selection or are not yet filled.
        int selectedPosition = adapter.getSelectedIndex();
        if (selectedPosition >= 0 && selectedPosition < adapter.getItemCount()) {
            recyclerView.scrollToPosition(selectedPosition);
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {

        recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Initialize adapter
        LanguageAdapter.LanguageAdapterCallback callback = new LanguageAdapter.LanguageAdapterCallback() {
            @Override
            public void onListReady() {
                // The 100 ms delay gives the list time to lay out so that visible positions are
                // known. Before layout they come back as -1, and scrollToSelected then gives up.
                recyclerView.postDelayed(() -> scrollToSelected(layoutManager), 100L);
            }

            @Override
            public void onLanguageSelected() {
                addItems();
            }

        };
        // The third argument tells the adapter whether a native language code is still missing
        // from preferences.
        adapter = new LanguageAdapter(getActivity(), callback, AppPreferences.isNativeLanguageCodeMissing(getActivity()));
        recyclerView.setAdapter(adapter);


    }

    // Scrolls past the selected language by half the visible rows so it ends up near the middle
    private void scrollToSelected(LinearLayoutManager layoutManager) {
        int selectedPosition = adapter.getSelectedIndex();
        if (selectedPosition < 0 || selectedPosition >= adapter.getItemCount()) {
            return;
        }

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (firstVisible == -1 || lastVisible == -1) {
            return;
        }

        // For example, with item 10 selected and rows 3 to 9 visible, half of 6 is 3, so the
        // target is 13; it is clamped into the list range below.
        int target = selectedPosition + Math.round(Math.abs(lastVisible - firstVisible) / 2.0F);

        if (target >= adapter.getItemCount()) {
            target = adapter.getItemCount() - 1;
        }

        if (target < 0) {
            target = 0;
        }

        recyclerView.smoothScrollToPosition(target);

    }
}
