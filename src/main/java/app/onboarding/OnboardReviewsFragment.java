/*
 * Shows a reviews page in the onboarding flow as a ViewPager2 that advances itself every
 * scrollDelay milliseconds while the fragment is resumed, with a PageIndicatorView kept in step
 * through a page-change callback. onViewCreated wires the views and builds the handler and
 * runnable, onResume fills the texts and starts scrolling, and onPause, a touch or a drag stops
 * it. The autoScrolling flag and the handler's pending post are shared state: the runnable reposts
 * itself only while the flag is true, so stopping clears both.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import res.Layouts;
import app.res.ResourceIds;
import res.Strings;
import app.res.ViewIds;
import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import reviews.ReviewPagerAdapter;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.rd.PageIndicatorView;

public class OnboardReviewsFragment extends BaseFragment {

    public ViewPager2 pager;
    public Handler handler;
    public Runnable scrollRunnable;
    public TextView installsCountView;
    public TextView descriptionView;
    /**
     * Checked by the runnable before each step, so a run already taken off the queue does not
     * repost once stopAutoScroll has cleared it.
     */
    public boolean autoScrolling;
    /**
     * Milliseconds between automatic page changes, used for the first post and for every repost.
     */
    public final int scrollDelay = 3000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(Layouts.onboardReviews, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout pagerContainer = (LinearLayout) view.findViewById(ViewIds.reviewsContainer);
        installsCountView = (TextView) view.findViewById(ViewIds.installsCountText);
        descriptionView = (TextView) view.findViewById(ViewIds.descriptionText);

        // Pause auto-scroll while the user touches the pager.
        pagerContainer.setOnTouchListener((v, event) -> {
            stopAutoScroll();
            return false; // let the ViewPager2 handle the touch
        });

        pager = (ViewPager2) view.findViewById(ViewIds.reviewsPager);
        ReviewPagerAdapter adapter = new ReviewPagerAdapter(getActivity());
        pager.setAdapter(adapter);

        PageIndicatorView indicator = (PageIndicatorView) view.findViewById(ViewIds.pageIndicator);
        // The dot count is set once from the adapter at view creation.
        indicator.setCount(adapter.getItemCount());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                indicator.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a user drag stops the loop, so the runnable's own setCurrentItem calls do
                // not cancel it.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoScroll();
                }
            }
        });

        // Infinite loop: from the last page, jump to the first without animation.
        handler = new Handler();
        scrollRunnable = new Runnable() {
            // Captured once when the runnable is built; with 5 items, pages 0 to 3 advance with
            // animation and page 4 jumps back to 0.
            public final int itemCount = adapter.getItemCount();

            @Override
            public void run() {
                if (autoScrolling) {
                    if (pager.getCurrentItem() < itemCount - 1) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } else {
                        pager.setCurrentItem(0, false);
                    }
                    // Reposting keeps the loop going until stopAutoScroll clears the flag or
                    // removes the pending post.
                    handler.postDelayed(this, scrollDelay);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        installsCountView.setText(getString(Strings.installsCount, "500K+"));
        descriptionView.setText(getString(Strings.reviewsDescription));
        startAutoScroll();

        // Written on every resume, not only the first.
        AppPreferences.setLastOnboardingScreenOpened(getActivity(), 3);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
        // Shortly after pausing, move to the next page without animation, wrapping to the first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && pager != null && pager.getAdapter() != null) {
                    if (pager.getCurrentItem() < pager.getAdapter().getItemCount() - 1) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                    } else {
                        pager.setCurrentItem(0, false);
                    }
                }
            }
        }, 100);
    }

    private void startAutoScroll() {
        autoScrolling = true;
        // Before onViewCreated has built the handler, the flag is still set but nothing is posted.
        if (handler != null && scrollRunnable != null) {
            // Each call adds another post, so two starts without a stop between them leave two
            // self-reposting chains running.
            handler.postDelayed(scrollRunnable, scrollDelay);
        }
    }

    private void stopAutoScroll() {
        autoScrolling = false;
        if (handler != null && scrollRunnable != null) {
            // removeCallbacks drops every pending post of this runnable, so one stop ends all
            // chains.
            handler.removeCallbacks(scrollRunnable);
        }
    }

    @Override
    public void logScreenView() {
        // The title is resolved from resources at the moment the event is built.
        eventTracker.track(new OnboardingItem("onboard_reviews",
                ResourceIds.pageConstantOnboard,
                135,
                null,
                getString(Strings.onboardReviewsTitle)));
    }
}
