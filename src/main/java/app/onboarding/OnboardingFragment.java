/*
 * Shows the onboarding slider, whose pages come from a ProductTabAdapter, and keeps a
 * PageIndicatorView in step with the selected page. While autoPlay is true, a Runnable on
 * slideHandler moves the pager one page forward every three seconds and posts itself again,
 * wrapping from the last page back to the first. onResume starts this loop through
 * startAutoScroll. A touch on the slider, a user drag, the skip text, the intro action or onStop
 * each end it through stopAutoScroll, and it restarts only on the next onResume.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import com.norvotix.utils.AppUtils;
import com.rd.PageIndicatorView;

import app.media.TouchFadeListener;

import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

import app.store.ProductTabAdapter;

public class OnboardingFragment extends BaseFragment {

    /**
     * The runnable reads this on each tick and does not post itself again when it is false, so
     * clearing it ends the loop.
     */
    public boolean autoPlay;
    public final int slideIntervalMs = 3000;
    /**
     * Both stay null until onViewCreated, so startAutoScroll and stopAutoScroll check them before
     * touching the handler.
     */
    public Handler slideHandler;
    public Runnable slideRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.onboardingLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout sliderLayout = view.findViewById(ViewIds.sliderLayout);
        sliderLayout.setOnTouchListener(this::onTouchPause);
        ViewPager2 sliderViewPager = view.findViewById(ViewIds.sliderPager);
        // The pager's own saved state is left out when the parent hierarchy is saved and restored.
        sliderViewPager.setSaveFromParentEnabled(false);

        ProductTabAdapter adapter = new ProductTabAdapter(getActivity());
        sliderViewPager.setAdapter(adapter);

        PageIndicatorView pageIndicatorView = view.findViewById(ViewIds.pageIndicator);

        // The count is read once here, so the indicator keeps the page count the adapter had when
        // the view was made.
        pageIndicatorView.setCount(adapter.getItemCount());
        sliderViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                pageIndicatorView.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a drag stops the loop; the smooth setCurrentItem in the runnable settles
                // without dragging, so the auto-advance does not stop itself.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoScroll();
                }
            }
        });

        slideHandler = new Handler();
        slideRunnable = new Runnable() {

            // Captured once when the runnable is built, so later changes to the adapter's count
            // are not seen.
            public final int pageCount = adapter.getItemCount();

            @Override
            public void run() {
                if (autoPlay) {
                    int currentItem = sliderViewPager.getCurrentItem();
                    // With pageCount 4, items 0, 1 and 2 scroll to the next page with animation,
                    // and item 3 jumps straight to 0.
                    if (currentItem < pageCount - 1) {
                        sliderViewPager.setCurrentItem(currentItem + 1, true);
                    } else {
                        sliderViewPager.setCurrentItem(0, false);
                    }
                    slideHandler.postDelayed(this, slideIntervalMs);
                } else {
                    slideHandler.removeCallbacks(this);
                }
            }
        };

        TextView skipTextConfig = view.findViewById(ViewIds.skipText);
        new TouchFadeListener(skipTextConfig, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                stopAutoScroll();
                // Skip goes to the sign-in page (17 in OnboardingPagerFragment's numbering).
                callbacks.navigate(17);
                return false;
            }
        });
    }

    /**
     * Returns false so the touch is not consumed and the layout still handles it normally.
     */
    public final boolean onTouchPause(View view, MotionEvent event) {
        stopAutoScroll();
        return false;
    }

    public final void startAutoScroll() {
        autoPlay = true;
        if (slideHandler != null && slideRunnable != null) {
            // Removing first keeps repeated calls, such as a second onResume, from queueing two
            // ticks that would advance the pager twice per interval.
            slideHandler.removeCallbacks(slideRunnable);
            slideHandler.postDelayed(slideRunnable, slideIntervalMs);
        }
    }

    private void stopAutoScroll() {
        autoPlay = false;
        if (slideHandler != null && slideRunnable != null) {
            slideHandler.removeCallbacks(slideRunnable);
        }
    }

    @Override
    public void setupActions() {
        OnboardingItem message = new OnboardingItem(
                "onboard_introduction",
                -1,
                -1,
                getString(ResourceIds3.introTitle),
                getString(ResourceIds3.introActionLabel)
        );

        message.setCallback(new Callback() {
            @Override
            public void onAction(View view) {
                stopAutoScroll();

                if (callbacks != null) {
                    callbacks.show();
                }
            }
        });

        callbacks.showPage(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        startAutoScroll();
        AppUtils.setPageIndex(getActivity(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this, ticks would keep being posted to the pager while the page is not visible.
        stopAutoScroll();
    }
}
