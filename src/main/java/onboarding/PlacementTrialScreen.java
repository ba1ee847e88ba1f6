/*
 * Offers a trial after the placement test or, when no trial applies, opens the courses list.
 * onViewCreated reads the level, whether the yearly free trial offer is allowed and the
 * subscription status into fields, and finds trialText. logScreenEvent depends on those fields and
 * on trialText: it builds the step item and fills the trial info. The step action either starts a
 * billing flow through BillingManager or opens the courses list and changes page 500 ms later. A
 * successful purchase records the level, queues course downloads and moves on, while the secondary
 * card only changes page.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.billing.GameProgress;
import app.billing.SubscriptionManager;
import compat.ColorUtils;
import lessons.LessonInfo;
import app.media.PlacementTest;
import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.ui.levelpicker.LevelsMainFragment;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ResourceDownloader;
import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class PlacementTrialScreen extends BaseFragment {

    /**
     * Assigned at the end of onViewCreated and dereferenced in logScreenEvent, so logScreenEvent
     * relies on the view having been created.
     */
    private TextView trialText;
    /**
     * True when AppPreferences.isOfferAllowed returns false for the product's yearly free trial.
     */
    private boolean notPurchased;
    private boolean subscribed;
    /**
     * Placement level from PlacementTest.getDifficulty(), later stored as the ready level and
     * passed to progress and download calls.
     */
    private int coursesCount;

    public PlacementTrialScreen() {
    }

    @Override
    public void logScreenEvent() {
        // The trial label shows only when the offer is allowed and no subscription is active; any
        // other combination shows the open courses label.
        int headerText = !notPurchased && !subscribed ? StringIds.startTrialButton : StringIds.openCoursesButton;
        int statId = getScreenType() == 1 ? 875 : 891;

        OnboardingItem item = new OnboardingItem(
                "screen_onb_placement_trial",
                DrawableIds.onboardingHeader,
                statId,
                null,
                getString(headerText)
        );
        item.setActionListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                // This action and the secondary card test the same condition but lead to different
                // results: this one starts a purchase or opens the list, and the card only changes
                // page.
                if (!notPurchased && !subscribed) { // Trial available - start the purchase
                    startPurchaseFlow(view);
                } else { // Start courses list
                    openCoursesList();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageListener.onPageChanged(getScreenType() == 1 ? 27 : 29);
                        }
                    }, 500);
                }
            }
        });
        pageListener.onStepUpdated(item);

        // Only counts above 1 fill the info text; for example, 4 produces the trial info with "4".
        // A count of 1 or less hides the text but keeps its space, because INVISIBLE is used
        // rather than GONE.
        if (coursesCount > 1) {
            trialText.setText(getString(StringIds.trialCoursesInfo, String.valueOf(coursesCount)));
        } else {
            trialText.setVisibility(View.INVISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.placementTrialLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        coursesCount = PlacementTest.getInstance(getActivity()).getDifficulty();
        // Takes the subscription product's yearly free trial and asks preferences whether that
        // offer is still allowed.
        notPurchased = !AppPreferences.isOfferAllowed(getActivity(), SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.subscription").getState().getYearlyFreeTrial());
        subscribed = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

        TextView topText = view.findViewById(ResourceIds.trialTopText);
        // The layout's default title stays only while the trial is offered; otherwise the unlocked
        // title replaces it.
        if (notPurchased || subscribed) {
            topText.setText(StringIds.trialUnlockedTitle);
        }

        CardView container = view.findViewById(ResourceIds.trialButton);
        container.setCardBackgroundColor(ColorUtils.getColor(getActivity(), ColorIds.buttonBackground));

        TextView buttonText = container.findViewById(ResourceIds.buttonText);
        buttonText.setText(StringIds.trialSecondaryButton);
        buttonText.setTextColor(ColorUtils.getColor(getActivity(), ColorIds.buttonTextColor));

        // The secondary button skips the purchase. It goes to page 26 or 28 when the trial is
        // offered, and to 27 or 29 otherwise, with type 1 taking the lower number.
        new TouchFadeListener(container, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (pageListener != null) {
                    if (!notPurchased && !subscribed) { // Trial available
                        pageListener.onPageChanged(getScreenType() == 1 ? 26 : 28);
                    } else { // Start courses list
                        pageListener.onPageChanged(getScreenType() == 1 ? 27 : 29);
                    }
                }
                return false;
            }
        });

        trialText = view.findViewById(ResourceIds.trialText);
    }

    /**
     * Adds the full courses list over the activity's main container under a tag; nothing is added
     * while detached.
     */
    private void openCoursesList() {
        if (getActivity() != null) {
            androidx.fragment.app.FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();

            transaction.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
            transaction.add(ResourceIds.mainContainer, LevelsMainFragment.newInstance(AppUtils.getOrCreateStoredValue(getActivity()), 2, false, true), "courses_all_list_fragment").commit();
        }
    }


    //private methods
    private void startPurchaseFlow(View v) {
        // The pressed view is dimmed while billing runs and set back to full alpha on purchase,
        // purchase failure or query error.
        if (v != null) {
            v.setAlpha(0.5f);
        }
        // A progress dialog stays up until the subscription query answers.
        DelayedDialog delayedDialog = new DelayedDialog();
        delayedDialog.show(getContext());

        BillingManager billingManager = BillingManager.getInstance(getContext());
        // The callback is registered before the query is started at the end of this method.
        billingManager.setSubscriptionCallback(new BillingManager.SubscriptionListener() {
            @Override
            public void onLoaded(ArrayList aList) {
                // The result is handled on the UI thread. If the context is not an Activity,
                // nothing runs and the dialog stays open.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            delayedDialog.cancel();
                            // Only the first returned slot's yearly free trial is purchased; a
                            // null or empty list just closes the dialog.
                            if (aList != null && !aList.isEmpty()) {
                                billingManager.startPurchaseCheck(getActivity(), ((Slot) aList.get(0)).getState().getYearlyFreeTrial());
                                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                                    @Override
                                    public void onPurchase(Purchase aPurchase) {
                                        if (v != null) {
                                            v.setAlpha(1f);
                                        }

                                        // Clear hot offer value
                                        AppPreferences.setHotOffer(getContext(), 0L);

                                        // On success the level is recorded, course downloads are
                                        // queued and the step is left.
                                        recordTrialStart();
                                    }

                                    @Override
                                    public void onPurchaseFailed(com.android.billingclient.api.BillingResult aResponse) {
                                        if (v != null) {
                                            v.setAlpha(1f);
                                        }
                                        if (getContext() != null) {
                                            delayedDialog.cancel();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String aMessage) {
                if (v != null) {
                    v.setAlpha(1f);
                }
                if (getContext() != null) {
                    delayedDialog.cancel();
                    // The error dialog's message is formatted with the text passed to onError.
                    new MessageDialog().showTitledMessage(getContext(), getResources().getString(StringIds.purchaseErrorTitle), getResources().getString(StringIds.purchaseErrorMessage, aMessage));
                }
            }
        });
        // This product id is the same one read in onViewCreated to decide whether the trial is
        // offered.
        billingManager.querySubscriptionById("com.fel.one.subscription");
    }

    private void recordTrialStart() {
        // The placement level is stored before progress is synced for course ids 2 and 3, in that
        // order.
        AppPreferences.setPlacementLevelReady(getActivity(), coursesCount);
        syncCourseProgress(2);
        syncCourseProgress(3);

        // Leaves for page 27 with type 1 and 29 otherwise, the same target as the open-courses
        // route.
        pageListener.onPageChanged(getScreenType() == 1 ? 27 : 29);
    }

    private void syncCourseProgress(Integer aId) {
        // The status is re-read for each course, so getState and the downloader receive the status
        // as it stands after the purchase.
        subscribed = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

        int previousLevel;
        int userId = AppUtils.getOrCreateStoredValue(getActivity());
        GameProgress gameProgress = new GameProgress(getActivity());
        LessonInfo lesson_info = AppUtils.getDefaultCategory(getActivity(), aId, userId);
        // Without a default category for the course id, nothing happens for that course.
        if (lesson_info != null) {
            try {
                previousLevel = lesson_info.getLevel();
                // A download is queued only when getState returns 5 for this user, course,
                // previous level and placement level. Any exception is swallowed and skips that
                // course.
                if (gameProgress.getState(userId, aId, previousLevel, coursesCount, subscribed) == 5) {
                    ResourceDownloader downloader = ResourceDownloader.getInstance(getActivity(), subscribed);
                    downloader.enqueueDownload(aId, userId, previousLevel, coursesCount);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
