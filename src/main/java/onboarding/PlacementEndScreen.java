/*
 * Shows the placement test result and routes the user onward. bindResultsUi runs from onResume and
 * reads the level from PlacementTest and the subscription status into the courseCount and
 * isSubscribed fields. It then fills the texts and the button and starts a curtain animation sized
 * by the level. The step item's action and the card's click filter both route on those two fields,
 * so they act on the values from the last resume. For subscribed users a route can first open the
 * courses list over the activity and change page 500 ms later.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.billing.SubscriptionManager;
import compat.ColorUtils;
import app.media.PlacementTest;
import app.media.TouchFadeListener;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.ui.levelpicker.LevelsMainFragment;
import com.norvotix.utils.AppUtils;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.norvotix.fragments.startup.data.PartialOverlayView;

public class PlacementEndScreen extends BaseFragment {

    /**
     * Stored in onCreateView because bindResultsUi looks up its views on it, so binding needs
     * onCreateView to have run first.
     */
    private View rootView;
    /**
     * Placement level from PlacementTest.getDifficulty(); a value of 1 selects the single-course
     * texts and routes.
     */
    private int courseCount;
    private boolean isSubscribed;

    public PlacementEndScreen() {
    }

    @Override
    public void logScreenEvent() {
        int statId = getScreenType() == 1 ? 805 : 825;

        OnboardingItem item = new OnboardingItem(
                "screen_onb_placement_end",
                DrawableIds.onboardingHeader,
                statId,
                null,
                getString(StringIds.placementEndButton)
        );
        // For courseCount 1 the action goes straight to page 26 for type 1, otherwise 28. For any
        // other count, subscribed users get the courses list and then that page after 500 ms, and
        // the rest go to 25 or 27. The card click filter in bindResultsUi applies the subscription
        // test in the opposite branch.
        item.setActionListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                if (courseCount == 1) {
                    pageListener.onPageChanged(getScreenType() == 1 ? 26 : 28);
                } else {
                    if (isSubscribed) {
                        openCoursesList();
                        // The page change is posted 500 ms after the courses list transaction is
                        // committed, on the current thread's looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pageListener.onPageChanged(getScreenType() == 1 ? 26 : 28);
                            }
                        }, 500);
                    } else {
                        pageListener.onPageChanged(getScreenType() == 1 ? 25 : 27);
                    }
                }
            }
        });
        pageListener.onStepUpdated(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsPrimary.placementEndLayout, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        // Binding runs on every resume, before super.onResume(), so courseCount and isSubscribed
        // are re-read each time the step is shown.
        bindResultsUi();
        super.onResume();
    }

    public void bindResultsUi() {
        courseCount = PlacementTest.getInstance(getActivity()).getDifficulty();
        String courseCountLabel = String.valueOf(courseCount);
        // The status is checked for the id from AppUtils.getOrCreateStoredValue, the same id later
        // passed to the courses list.
        isSubscribed = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

        TextView congratsText = rootView.findViewById(ResourceIds.congratsText);
        // The level is inserted as a string into an HTML-formatted resource and parsed with the
        // legacy mode.
        congratsText.setText(Html.fromHtml(getString(StringIds.placementLevelTitle, courseCountLabel), Html.FROM_HTML_MODE_LEGACY));

        TextView coursesText = rootView.findViewById(ResourceIds.coursesText);
        if (courseCount == 1) {
            coursesText.setText(getString(StringIds.singleCourseMessage));
        } else {
            coursesText.setText(Html.fromHtml(getString(StringIds.coursesMessage, courseCountLabel), Html.FROM_HTML_MODE_LEGACY));
        }

        CardView container = rootView.findViewById(ResourceIds.placementEndButton);
        // A new TouchFadeListener is attached to the same card on each resume.
        new TouchFadeListener(container, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // Nothing routes while pageListener is null. With courseCount 1, subscribed users
                // get the courses list and then page 26 or 28 after 500 ms, and others go to 25 or
                // 27. Any other count goes straight to 26 or 28.
                if (pageListener != null) {
                    if (courseCount == 1) {
                        if (isSubscribed) {
                            openCoursesList();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pageListener.onPageChanged(getScreenType() == 1 ? 26 : 28);
                                }
                            }, 500);
                        } else {
                            pageListener.onPageChanged(getScreenType() == 1 ? 25 : 27);
                        }
                    } else {
                        pageListener.onPageChanged(getScreenType() == 1 ? 26 : 28);
                    }
                }
                return false;
            }
        });
        container.setCardBackgroundColor(ColorUtils.getColor(getActivity(), ColorIds.buttonBackground));

        TextView buttonText = container.findViewById(ResourceIds.buttonText);
        buttonText.setText(getString(courseCount == 1 ? StringIds.singleCourseButton : StringIds.coursesButton));
        buttonText.setTextColor(ColorUtils.getColor(getActivity(), ColorIds.buttonTextColor));

        PartialOverlayView overlayView = rootView.findViewById(ResourceIds.curtainOverlay);

        // Both curtain bitmaps are decoded from resources again on every resume.
        Bitmap imgBck = BitmapFactory.decodeResource(getResources(), DrawableIds.curtainBack);
        Bitmap imgFront = BitmapFactory.decodeResource(getResources(), DrawableIds.curtainFront);
        overlayView.setImages(imgBck, imgFront);
        // Example: level 3 gives 3 × 8.9 + 3.3 = 30.0 percent, so the curtain animates from
        // fraction 0 to 0.3 over 1000 ms; level 10 gives 92.3 percent, a fraction of 0.923.
        double percentage = courseCount * 8.9 + 3.3;

        ValueAnimator curtainAnim = ValueAnimator.ofFloat(0f, (float) (percentage / 100));
        curtainAnim.setDuration(1000);
        curtainAnim.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            overlayView.setFraction(progress);
        });
        curtainAnim.start();
    }

    //private methods
    private void openCoursesList() {
        // When the fragment is detached no list is added, but the callers still post their delayed
        // page change.
        if (getActivity() != null) {
            androidx.fragment.app.FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();

            transaction.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
            // Adds to the activity's main container, outside this fragment's own view, tagged so
            // the list can be found by name.
            transaction.add(ResourceIds.mainContainer, LevelsMainFragment.newInstance(AppUtils.getOrCreateStoredValue(getActivity()), 2, false, true), "courses_all_list_fragment").commit();
        }
    }
}
