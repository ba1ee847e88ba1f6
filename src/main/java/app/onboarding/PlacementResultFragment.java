/*
 * Shows the placement test result and sends the user on to the next onboarding page based on the
 * difficulty count and whether a course subscription exists. updateResultCard reruns on every
 * resume, reading both values into fields, filling the title, description and card, and attaching
 * a fresh card listener; the navigator button set up in configurePage reads the same fields when
 * tapped. Subscribed users get the course list placed in the main container 500 ms before page 20
 * opens.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.compat.ContextCompatHelper;
import app.courses.CourseListFragment;
import app.media.TouchFadeListener;
import app.media.PlacementTest;
import app.res.AnimationIds;
import app.res.ColorIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;
import app.store.SubscriptionStore;

import com.norvotix.utils.AppUtils;

public class PlacementResultFragment extends BaseFragment {

    public View rootView;
    /**
     * Difficulty from PlacementTest; a value of 1 selects the single-result texts and flips which
     * branch the button and the card take.
     */
    public int resultCount;
    public boolean hasSubscription;

    //region LifeCycle
    public PlacementResultFragment() {
    }

    @Override
    public void configurePage() {
        OnboardingItem message = new OnboardingItem("placement_results", ResourceIds.pageImage, 765, null, getString(ResourceIds3.placementResultsButton));
        message.setClickListener(new BaseFragment.ClickListener() {
            @Override
            public void onClick(@Nullable View view) {
                // Button branches: a count of 1 saves the result and opens page 20; any other
                // count shows the course list then page 20 for subscribers, or page 19 otherwise.
                // The card below splits the other way round.
                if (resultCount == 1) {
                    // The flag false is passed here, unlike the purchase path in
                    // FreeTrialFragment, which passes true.
                    AppUtils.savePlacementResult(getActivity(), resultCount, false);
                    navigator.openPage(20);
                } else {
                    if (hasSubscription) {
                        showCourseList();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigator.openPage(20);
                            }
                        }, 500);
                    } else {
                        navigator.openPage(19);
                    }
                }
            }
        });
        navigator.showPage(message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds2.fragmentPlacementResult, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs before super.onResume and on every resume, so a result changed while away is shown
        // on return; rootView is set in onCreateView, which precedes onResume.
        updateResultCard();
        super.onResume();
    }
    //endregion

    //region Populate
    public void updateResultCard() {
        resultCount = PlacementTest.getInstance(getActivity()).getDifficulty();
        String countString = String.valueOf(resultCount);

        hasSubscription = SubscriptionStore.getInstance(getActivity()).hasCourseSubscription(AppUtils.getOrCreateStoredValue(getActivity()));

        String titleText = getString(ResourceIds3.placementResultsTitle, countString);
        CharSequence descriptionText = null;
        if (resultCount == 1) {
            descriptionText = getString(ResourceIds3.placementResultsSingle);
        } else {
            // Html.fromHtml with flags 0 uses the legacy mode; for a count of 3 both the title and
            // this description are formatted with the string "3".
            descriptionText = Html.fromHtml(getString(ResourceIds3.placementResultsDescription, countString), 0);
        }

        TextView text1 = rootView.findViewById(ViewIds.resultTitle);
        text1.setText(Html.fromHtml(titleText, 0));

        TextView text2 = rootView.findViewById(ViewIds.resultDescription);
        text2.setText(descriptionText);

        CardView cardView = rootView.findViewById(ViewIds.resultCard);

        // A new listener is made on each resume; the card saves the result before any branch, even
        // when no navigator is attached.
        TouchFadeListener courseHandler = new TouchFadeListener(cardView, true);
        courseHandler.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                AppUtils.savePlacementResult(getActivity(), resultCount, false);
                if (navigator != null) {
                    // For a count of 1, subscribers get the course list and page 20 after 500 ms,
                    // others page 19; any other count goes straight to page 20.
                    if (resultCount == 1) {
                        if (hasSubscription) {
                            showCourseList();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigator.openPage(20);
                                }
                            }, 500);
                        } else {
                            navigator.openPage(19);
                        }
                    } else {
                        navigator.openPage(20);
                    }
                }
                return false;
            }
        });

        cardView.setCardBackgroundColor(ContextCompatHelper.getColor(getActivity(), ColorIds.cardBackground));

        TextView cardTitle = cardView.findViewById(ViewIds.buttonText);
        // The card label switches on the same test, so a count of 1 uses the single text and, say,
        // 4 the general one.
        cardTitle.setText(getString(resultCount == 1 ? ResourceIds3.placementResultsCardSingle : ResourceIds3.placementResultsCard));
        cardTitle.setTextColor(ContextCompatHelper.getColor(getActivity(), ColorIds.textColor));
    }
    //endregion

    //region Actions
    private void showCourseList() {
        if (getActivity() != null) {
            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().q();
            transaction.setCustomAnimations(AnimationIds.enter, AnimationIds.exit);
            transaction.c(ViewIds.mainContainer, CourseListFragment.newInstance(AppUtils.getOrCreateStoredValue(getActivity()),2, false, true), "courses_all_list_fragment").i();
        }
    }
    //endregion
}
