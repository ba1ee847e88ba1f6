/*
 * Hosts a three-page ViewPager2 with swiping disabled, opening on page 1, and ties a help icon to
 * whether page 0 has been seen. onViewCreated finds the views, reads the "action" argument and the
 * stored intro flag, then builds the tab list, the adapter and the icon state in that order.
 * onResume redraws the icon and rebuilds the pager header when the activity's selected menu is
 * menu_you. The first arrival on page 0 marks the intro as seen a second later and hides the icon.
 * Event-bus messages, received between onStart and onStop, can recreate the activity or return to
 * page 1.
 */
package app.review.list;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.perf.metrics.Trace;

import app.adapter.MainPagerAdapter;

import app.tabs.PagerHost;
import app.tabs.SecondaryPagerHeader;

import events.GameEvent;

import events.MessageEvent;

import app.task.TaskHelper;

import app.media.ScreenTracker;

import app.res2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.firebase.perf.FirebasePerformance;

import animation.AnimationDirection;
import animation.AnimationOptions;
import animation.ViewAnimation.AnimationBuilder;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends Fragment {

    public AppBarLayout appBar;
    public MainPagerAdapter pagerAdapter;
    /**
     * Page identifiers handed to the adapter and the header; setupTabs refills it with 0, 1 and 2,
     * so repeated calls never duplicate entries.
     */
    public final ArrayList<Integer> tabs = new ArrayList<>();
    public PagerHost pagerController;
    public ImageView icon;
    public SecondaryPagerHeader tutorial;
    /**
     * Loaded from preferences in onViewCreated; while true the help icon stays hidden and the page
     * callback does nothing.
     */
    public boolean introShown;
    /**
     * Set from the "action" argument and passed to the adapter; stays -1 when the fragment has no
     * arguments.
     */
    public int initialTab = -1;

    private void setupTabs() {
        // Cleared first because showTutorial calls this again on every qualifying resume.
        tabs.clear();
        tabs.add(0);
        tabs.add(1);
        tabs.add(2);
    }

    private void setupPager() {
        if (getActivity() == null) return;
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), tabs, getViewLifecycleOwner().getLifecycle(), initialTab);
        if (pagerController != null) {
            pagerController.getViewPager().setAdapter(pagerAdapter);
            // Always starts on the middle page without animation; initialTab only reaches the
            // adapter.
            pagerController.setCurrentItem(1, false);
            pagerController.getViewPager().registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Only the first arrival on page 0 counts, and the one-second delay updates
                    // the icon, the stored date and GameEvent 41 after the page has been shown.
                    if (!introShown && position == 0) {
                        new Handler().postDelayed(() -> {
                            introShown = true;
                            updateIcon();
                            AppPreferences.setLastSeenTodayTasks(getActivity());
                            EventBus.getDefault().post(new GameEvent(41));
                        }, 1000);
                    }
                }
            });
        }
    }

    private void showTutorial() {
        if (getActivity() == null) return;
        setupTabs();
        // The previous header is released before a new one replaces it, so each resume leaves a
        // single header in use.
        if (tutorial != null) {
            tutorial.release();
        }
        // Depends on pagerController created in onViewCreated, and passes the current page so the
        // header starts in step with the pager.
        tutorial = new SecondaryPagerHeader(getActivity(), appBar, pagerController, tabs, pagerController.getViewPager().getCurrentItem());
        tutorial.show();
    }

    public final void updateIcon() {
        if (icon != null) {
            // Visible only when TaskHelper reports availability and the intro has not been seen;
            // GONE otherwise, so it takes no layout space.
            icon.setVisibility(new TaskHelper(getContext()).isAvailable(getContext()) && !introShown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts a {@link MessageEvent} with code 10 when the flag is set, otherwise with code 5.
     */
    public void postRefresh(boolean isUserGenerated) {
        int code = isUserGenerated ? 10 : 5;
        EventBus.getDefault().post(new MessageEvent(code, null));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_main_tabs, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The header is released and the adapter's items cleared before both references are
        // dropped.
        if (tutorial != null) {
            tutorial.release();
        }
        tutorial = null;
        if (pagerAdapter != null) {
            pagerAdapter.clearItems();
        }
        pagerAdapter = null;
        pagerController = null;
    }

    /**
     * Sticky delivery hands over the latest MessageEvent posted before registration as soon as
     * onStart registers; MAIN runs it on the UI thread, where recreate and setCurrentItem must
     * run.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null)
            switch (event.getCode()) {
                // Code 2 recreates the host activity; code 201 scrolls back to the middle page
                // with animation; other codes are ignored.
                case 2:
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().recreate();
                    break;
                case 201:
                    if (pagerController != null && pagerController.getViewPager() != null) {
                        pagerController.getViewPager().setCurrentItem(1, true);
                    }
                    break;
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_dashboard_you");
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).selectedMenuId == R.id.menu_you) {
            showTutorial();
        }
        updateIcon();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so events arrive only while the fragment is
        // started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace brackets the whole view setup and is stopped even when there is no context.
        Trace trace = FirebasePerformance.startTrace("YouFragment");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            if (getArguments() != null) {
                initialTab = getArguments().getInt("action");
            }
            new AnimationBuilder(view.findViewById(R.id.background))
                    .with(new AnimationOptions()
                            .setDuration(360L)
                            .setDirection(AnimationDirection.IN))
                    .build()
                    .start();
            ViewPager2 pager = view.findViewById(R.id.view_pager);
            // With swiping off, pages change only through setCurrentItem calls.
            pager.setUserInputEnabled(false);
            appBar = view.findViewById(R.id.app_bar);
            pagerController = new PagerHost(pager);
            icon = view.findViewById(R.id.help_icon);
            introShown = AppPreferences.isTodayLastSeen(getActivity());
            // Tabs must exist before setupPager builds the adapter, and introShown must be loaded
            // before updateIcon reads it.
            setupTabs();
            setupPager();
            updateIcon();
        }
        trace.stop();
    }


}
