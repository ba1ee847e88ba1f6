/*
 * Hosts the store screen as a two-tab ViewPager2 whose pages come from TabPagerAdapter. The
 * fragment arguments choose the start page and how the screen was opened. With openFrom 2 it shows
 * an exit button and handles the back key; with openFrom 1 it pads for the bottom bar and animates
 * in. onViewCreated reads those arguments, fixes the pager height, then builds the adapter and
 * tabs, and onDestroyView drops these references and releases the adapter's fragments.
 */
package store;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import animation.AnimationDirection;
import animation.AnimationOptions;
import animation.ViewAnimation;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.DimenIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.tabs.PagerHost;
import app.tabs.TabSetup;
import app.ui.TabPagerAdapter;

import events.ProgressEvent;

import hint.HintController;

public class StorePagerFragment extends Fragment {
    public View rootView;
    public PagerHost pagerTabs;
    public TabPagerAdapter pagerAdapter;
    /**
     * selectedPage is the page to open and then follows the shown tab; openFrom and action keep
     * these defaults unless the arguments replace them.
     */
    public int selectedPage = 0, openFrom = 1, action = 1;

    /**
     * Sets the pager to the screen height minus the bottom bar, so a 2000 px display with a 150 px
     * bar gives 1850 px. Needs pagerTabs set and a MainActivity host; with no context nothing
     * changes.
     */
    public final void updateViewHeight() {
        DisplayMetrics display = new DisplayMetrics();

        if (getContext() != null) {
            ((MainActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(display);

            int windowHeight = display.heightPixels - getContext().getResources().getDimensionPixelSize(DimenIds.bottom_bar_height);

            ViewGroup.LayoutParams params = pagerTabs.getViewPager().getLayoutParams();

            params.height = windowHeight;
            pagerTabs.getViewPager().setLayoutParams(params);
        }
    }

    /**
     * Skipped when detached. The page callback keeps selectedPage in step with the pager and tells
     * the adapter which tab is shown; TabSetup receives selectedPage, so it must already be set.
     */
    public final void setupPager() {
        /* Set pager support */
        if (getActivity() != null) {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), openFrom, getViewLifecycleOwner().getLifecycle(), action);
            pagerTabs.getViewPager().setAdapter(pagerAdapter);
            pagerTabs.addPageCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    selectedPage = position;
                    pagerAdapter.onTabSelected(position);
                }
            });
            new TabSetup(getContext(), rootView, pagerTabs, 1, selectedPage, 2,
                    getResources().getString(StringIds.store_tab_first),
                    getResources().getString(StringIds.store_tab_second), "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.store_pager_fragment, container, false);
    }

    /**
     * Refreshes the second tab and resets the pager to MATCH_PARENT both ways, replacing the fixed
     * height set by updateViewHeight.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pagerAdapter != null) {
            pagerAdapter.refreshSecondTab();
        }

        View v = rootView;
        if (v != null) {
            ViewPager2 pager = v.findViewById(ResourceIds.store_pager);
            if (pager != null) {
                ViewGroup.LayoutParams lp = pager.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    pager.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        View exit = view.findViewById(ResourceIds.back_button);
        View bottomHint = view.findViewById(ResourceIds.store_content);
        ViewPager2 viewPager = rootView.findViewById(ResourceIds.store_pager);
        pagerTabs = new PagerHost(viewPager);

        AppPreferences.incrementTutorial(getContext(), HintController.STORE_HINT, -1);

        // Any action other than -1 picks the page: 2 gives the second tab and anything else the
        // first. The action is then removed, so a later view creation from the same arguments
        // reads the default 1 and opens the first tab. An action of -1 restores currentPosition
        // instead, or 0 if it is absent. Without arguments the defaults stay.
        Bundle openParams = getArguments();
        if (openParams != null) {
            openFrom = openParams.getInt("openFrom", 1);
            action = openParams.getInt("action", 1);

            if (action != -1) {
                int pos = 0;

                if (action == 2) {
                    pos = 1;
                    selectedPage = 1;
                }
                selectedPage = pos;

                getArguments().remove("action");
            } else {
                selectedPage = openParams.getInt("currentPosition", 0);
            }
        }

        // openFrom 2 shows the exit button; openFrom 1 reserves bottom-bar height below the
        // content and the pager.
        exit.setVisibility(openFrom == 2 ? View.VISIBLE : View.GONE);
        bottomHint.setPadding(0, AppUtils.dpToPx(5.0F), 0, openFrom == 1 ? getResources().getDimensionPixelSize(DimenIds.bottom_bar_height) : 0);

        viewPager.setPadding(0, 0, 0, openFrom == 1 ? getResources().getDimensionPixelSize(DimenIds.bottom_bar_height) : 0);

        // Only an openFrom 1 entry slides the content in, over 360 ms.
        if (openFrom == 1) {
            View child = view.findViewById(ResourceIds.store_animated_layout);

            new ViewAnimation.AnimationBuilder(child)
                    .setOptions(new AnimationOptions().setDuration(360L).setDirection(AnimationDirection.IN))
                    .build()
                    .start();
        }

        TouchFadeListener touchFadeListener = new TouchFadeListener(exit, true);

        // The exit button and the back key both pass this fragment to AppUtils.showFragment.
        touchFadeListener.setClickFilter(iv -> {
            AppUtils.showFragment(getActivity(), StorePagerFragment.this);
            return false;
        });

        // The height is fixed before the adapter and tabs are built.
        updateViewHeight();
        setupPager();
    }

    /**
     * The adapter's fragments are released before its reference is dropped, and a ProgressEvent is
     * posted to the default EventBus after teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.pagerTabs = null;
        if (this.pagerAdapter != null) {
            this.pagerAdapter.releaseFragments();
        }
        this.pagerAdapter = null;
        org.greenrobot.eventbus.EventBus.getDefault().post(new ProgressEvent(1));
    }

    /**
     * Logs a screen view on every resume. The back key is consumed only when opened with openFrom
     * 2; otherwise the listener returns false and the key goes on to the host.
     */
    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_dashboard_store");
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (openFrom == 2) {
                        AppUtils.showFragment(getActivity(), StorePagerFragment.this);
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
