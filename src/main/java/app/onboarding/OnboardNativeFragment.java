/*
 * Onboarding page for choosing the native language from a LanguageAdapter list. Selecting a
 * language sends the page message again, and once the list is ready it smooth-scrolls so the
 * selected entry sits near the middle of the visible rows. Each page message sets the text
 * direction to -1 for a language AppUtils reports as special and 1 otherwise. Each resume records
 * 1 as the last onboarding screen opened.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import adapters.LanguageAdapter;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

public class OnboardNativeFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated, and read by onStart and by the scroll callback.
     */
    public RecyclerView recyclerView;
    public LanguageAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentOnboardNative, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.setLastOnboardingScreenOpened(getActivity(), 1);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        //init adapter
        recyclerView = view.findViewById(ViewIds.nativeLanguagesList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        LanguageAdapter.LanguageAdapterCallback adapterListener = new LanguageAdapter.LanguageAdapterCallback() {
            @Override
            public void onLanguageSelected() {
                sendPageMessage();
            }

            @Override
            public void onListReady() {
                // Posted so it runs after layout, when the visible positions are known.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        // Math.abs makes the span independent of order; if rows 10 to 16 are
                        // visible, count is 6 and offset is 3.
                        int count = Math.abs(firstVisible - lastVisible);
                        int offset = Math.round((float) count / 2f);
                        // With selected index 20 and offset 3 the list scrolls toward 23, which
                        // leaves the selected row about three rows above the bottom edge.
                        recyclerView.smoothScrollToPosition(adapter.getSelectedIndex() + offset);
                    }
                });
            }
        };

        // The third argument tells the adapter whether no native language code is stored yet.
        adapter = new LanguageAdapter(getActivity(), adapterListener, AppPreferences.isNativeLanguageCodeMissing(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Jumps to the selection without animation; onListReady later adjusts it with a smooth
        // scroll.
        recyclerView.scrollToPosition(adapter.getSelectedIndex());

    }

    @Override
    public void sendPageMessage() {
        // The title ends with a line break.
        OnboardingItem msg = new OnboardingItem("onboard_native", ResourceIds.onboardPage, 45, getString(ResourceIds3.chooseNativeTitle) + "\n", getString(ResourceIds3.continueButton));
        // The code is read on every message, so the direction follows a newly selected language.
        if (AppUtils.isSpecialLanguage(getActivity(), AppPreferences.getNativeLanguageCodeForDb(getActivity()))) {
            msg.setDirection(-1);
        } else {
            msg.setDirection(1);
        }

        if (listener != null)
            listener.onPageMessage(msg);
    }
}
