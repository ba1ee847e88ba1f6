/*
 * Onboarding step with a review carousel and download and rating labels. onViewCreated sets up a
 * ViewPager2 with a dot indicator and a self-reposting runnable that advances the pager every 3000
 * ms while autoScrollActive is true. onResume starts the loop, and a drag, a touch on the root
 * layout or onPause stops it. onPause also moves the pager one page on after 100 ms.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import reviews.ReviewPagerAdapter;
import com.norvotix.utils.AppPreferences;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.rd.PageIndicatorView;

public class ReviewInfoScreen extends BaseFragment {

    private TextView downloadsText;
    private TextView ratingText;
    private ViewPager2 pager;

    /**
     * Created in onViewCreated; start and stop check both for null, so calls made before that do
     * nothing.
     */
    private Handler scrollHandler;
    private Runnable scrollRunnable;
    /**
     * Read by the runnable on each run; once it is false the loop ends at the next run even if a
     * callback is still pending.
     */
    private boolean autoScrollActive;
    private final int autoScrollDelay = 3000;

    public ReviewInfoScreen() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.reviewInfoLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LinearLayout mainLayout = view.findViewById(ResourceIds.reviewRootLayout);
        downloadsText = view.findViewById(ResourceIds.downloadsText);
        ratingText = view.findViewById(ResourceIds.ratingText);

        mainLayout.setOnTouchListener((v, event) -> onScreenTouch(v, event));

        pager = view.findViewById(ResourceIds.reviewPager);

        ReviewPagerAdapter adapter = new ReviewPagerAdapter(getActivity());
        pager.setAdapter(adapter);

        PageIndicatorView dotsIndicator = view.findViewById(ResourceIds.pageIndicator);
        dotsIndicator.setCount(adapter.getItemCount());

        // Keep the indicator in sync with the pager
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                dotsIndicator.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a user drag stops auto-scroll here; it restarts at the next onResume.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoScroll();
                }
            }
        });

        // Setup auto-scroll handler
        scrollHandler = new Handler();
        scrollRunnable = new Runnable() {
            // The page count is captured once, when the runnable is built.
            private final int pageCount = adapter.getItemCount();

            @Override
            public void run() {
                if (autoScrollActive) {
                    // Example with 4 pages: 0→1→2→3 animate, then 3 jumps back to 0 without
                    // animation, each step 3000 ms apart.
                    if (pager.getCurrentItem() < pageCount - 1) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } else {
                        pager.setCurrentItem(0, false);
                    }
                    // The runnable reposts itself only while active, so the loop ends by itself
                    // once the flag is cleared.
                    scrollHandler.postDelayed(this, autoScrollDelay);
                }
            }
        };
    }

    @Override
    public void logScreenEvent() {
        int statId = getScreenType() == 1 ? 105 : 297;
        OnboardingItem item = new OnboardingItem("screen_onb_info_review", DrawableIds.onboardingHeader, statId, null, getString(StringIds.continueButton));
        pageListener.onStepUpdated(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoScroll();
        // 100 ms after pausing, the pager advances one page or wraps to 0 without animation. The
        // move is skipped if the fragment is detached or the pager has no adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (pager == null || pager.getAdapter() == null) return;

                if (pager.getCurrentItem() < pager.getAdapter().getItemCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                } else {
                    pager.setCurrentItem(0, false);
                }
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadsText.setText(getString(StringIds.downloadsCount, "500K+"));
        ratingText.setText(getString(StringIds.ratingLabel));
        // Each resume posts one runnable, and onPause removes pending ones, so a resume and pause
        // pair does not leave a second loop running.
        startAutoScroll();
        // Records this step as the last visited one: 3 for type 1 and 9 otherwise.
        AppPreferences.setLastVisitedOnboarding(getActivity(), getScreenType() == 1 ? 3 : 9);
    }

    //private methods
    private boolean onScreenTouch(View v, MotionEvent event) {
        stopAutoScroll();
        // Returning false leaves the touch unconsumed, so the touch still reaches other handlers
        // after auto-scroll stops.
        return false;
    }

    private void stopAutoScroll() {
        autoScrollActive = false;
        if (scrollHandler != null && scrollRunnable != null) {
            // Removing the pending callback stops the loop at once instead of waiting for the next
            // run to see the cleared flag.
            scrollHandler.removeCallbacks(scrollRunnable);
        }
    }

    private void startAutoScroll() {
        autoScrollActive = true;
        if (scrollHandler != null && scrollRunnable != null) {
            scrollHandler.postDelayed(scrollRunnable, autoScrollDelay);
        }
    }
}
