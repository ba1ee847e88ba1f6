/*
 * Shows the free-trial page after the placement test: it reads the placement result and the
 * subscription state when the view is created, then lets the user either continue to the course
 * list or buy the subscription product. onViewCreated fills resultCount, notBoughtAll,
 * hasSubscription and countLabel, and configurePage reads all four, so configurePage has to run
 * after the view exists. A purchase flows through launchPurchase, the billing listeners,
 * finishTrial and recordPurchase, which stores the placement level and saves order progress
 * offline, uploading it when the save returns status 5.
 */
package app.onboarding;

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

import java.util.ArrayList;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.billing.Product;
import app.compat.ContextCompatHelper;
import app.courses.CourseListFragment;
import app.dialogs.LoadingDialog;
import app.dialogs.MessageDialog;
import app.media.TouchFadeListener;
import app.media.PlacementTest;
import app.model.Order;
import app.res.AnimationIds;
import app.res.ColorIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;
import app.store.OfflineStore;
import app.store.SubscriptionStore;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProgressSync;

public class FreeTrialFragment extends BaseFragment {
    /**
     * Set in onViewCreated; together with hasSubscription it selects the continue path over the
     * purchase path for the navigator button, the card and the title.
     */
    public boolean notBoughtAll;
    public boolean hasSubscription;

    /**
     * Placement difficulty from PlacementTest; shown on the count label when above 1 and passed to
     * the offline save and the upload.
     */
    public int resultCount;
    public TextView countLabel;

    //region Fragment Lifecycle
    public FreeTrialFragment() {
    }

    @Override
    public void configurePage() {
       // Either flag being true switches the button to the continue label, matching the branch the
       // click listener below takes.
       String buttonTitle = notBoughtAll || hasSubscription ? getString(ResourceIds3.freeTrialContinueButton) : getString(ResourceIds3.freeTrialButton);
       OnboardingItem message = new OnboardingItem("placement_freetrial", ResourceIds.pageImage, 855, null, buttonTitle);
       message.setClickListener(new ClickListener() {
                    @Override
                    public void onClick(@Nullable View view) {
                        if (notBoughtAll || hasSubscription) {
                            showCoursesFragment();

                            // The course list transaction is queued first and the page opens 500
                            // ms later through a new Handler bound to the calling thread's looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigator.openPage(21);
                                }
                            }, 500);
                        } else {
                            launchPurchase(view);
                        }
                    }
       });

        navigator.showPage(message);

        // For example resultCount 3 formats the count string with "3"; a count of 1 or less hides
        // the label with INVISIBLE, so it still keeps its space in the layout.
        if (resultCount > 1) {
            countLabel.setText(getString(ResourceIds3.freeTrialCount, String.valueOf(resultCount)));
        } else {
            countLabel.setVisibility(View.INVISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentFreeTrial, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        resultCount = PlacementTest.getInstance(getActivity()).getDifficulty();

        // True when the product id looked up for "com.fel.one.subscription" is not reported as
        // purchased.
        notBoughtAll = !AppUtils.isPurchased(getActivity(), SubscriptionStore.getInstance(getContext()).getProduct("com.fel.one.subscription").getDetails().getProductId()) ;
        hasSubscription = SubscriptionStore.getInstance(getActivity()).hasCourseSubscription(AppUtils.getOrCreateStoredValue(getActivity()));

        TextView textTitle = view.findViewById(ViewIds.trialTitle);
        if (notBoughtAll || hasSubscription) {
            textTitle.setText(ResourceIds3.freeTrialTitleSubscribed);
        }

        CardView cardView = view.findViewById(ViewIds.trialCard);
        cardView.setCardBackgroundColor(ContextCompatHelper.getColor(getActivity(), ColorIds.cardBackground));

        TextView subscribeTitle = cardView.findViewById(ViewIds.buttonText);
        subscribeTitle.setText(ResourceIds3.freeTrialCardText);
        subscribeTitle.setTextColor(ContextCompatHelper.getColor(getActivity(), ColorIds.textColor));

        // Tapping the card navigates to a page instead of buying: page 21 on the continue path,
        // page 20 otherwise; the tap does nothing when no navigator is attached.
        TouchFadeListener subscribeHandler = new TouchFadeListener(cardView, true);
        subscribeHandler.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if (navigator != null) {
                    if (notBoughtAll || hasSubscription) {
                        navigator.openPage(21);
                    } else {
                        navigator.openPage(20);
                    }
                }
                return false;
            }
        });

        countLabel = view.findViewById(ViewIds.trialCount);
    }
    //endregion

    //region Actions
    private void showCoursesFragment() {
        // Returns early when the fragment is detached, because the transaction is built from the
        // activity's fragment manager.
        if (getActivity() == null) {
            return;
        }

        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().q();
        transaction.setCustomAnimations(AnimationIds.enter, AnimationIds.exit);
        transaction.c(ViewIds.mainContainer, CourseListFragment.newInstance(AppUtils.getOrCreateStoredValue(getActivity()),2, false, true), "courses_all_list_fragment").i();
    }

    private void finishTrial() {
        // The placement level is stored before any order is recorded; products 2 and 3 are then
        // recorded in that order, each independently of the other.
        AppPreferences.setPlacementLevelReady(getActivity(), resultCount);

        recordPurchase(Integer.valueOf(2));
        recordPurchase(Integer.valueOf(3));

        // navigate away
        navigator.openPage(21);
    }
    //endregion

    //region Progress
    private void recordPurchase(Integer productID) {
        // hasSubscription is re-read on every call, so the value saved and uploaded reflects the
        // state after the purchase rather than the one read when the view was created.
        hasSubscription = SubscriptionStore.getInstance(getActivity()).hasCourseSubscription(AppUtils.getOrCreateStoredValue(getActivity()));
        int courseID = AppUtils.getOrCreateStoredValue(getActivity());
        OfflineStore offline = new OfflineStore(getActivity());
        Order order = AppUtils.getOrder(getActivity(), productID, courseID);

        // With no order for this product and course nothing is saved; any exception from the save
        // or the upload is swallowed, so a failure on product 2 does not stop product 3.
        if (order != null) {
            try {
                int orderID = order.getId();
                int status = offline.save(courseID, productID.intValue(), orderID, resultCount, hasSubscription);

                // Only a save status of 5 triggers the upload through ProgressSync; any other
                // status keeps the progress in the offline store alone.
                if (status == 5) {
                    ProgressSync.getInstance(getActivity(), hasSubscription).upload(productID, courseID, orderID, resultCount);
                }
            } catch (Exception ignored) {}
        }
    }
    //endregion

    //region Billing
    private void launchPurchase(View view) {
        // The tapped view is dimmed to half opacity while billing runs; the error, purchase and
        // purchase-failed callbacks set it back to 1.
        if (view != null) {
            view.setAlpha(0.5f);
        }

        LoadingDialog loader = new LoadingDialog();
        loader.show(getContext());

        BillingManager m = BillingManager.getInstance(getContext());
        m.setProductListener(new BillingManager.ProductListener() {
            @Override
            public void onError(String msg) {
                if (view != null) {
                    view.setAlpha(1f);
                }

                // When the fragment is no longer attached the loader is left as is and no dialog
                // is shown, since getResources needs an attached fragment.
                if (getContext() != null) {
                    loader.dismiss();

                    MessageDialog messageByBottomView = new MessageDialog();

                    String title = getResources().getString(ResourceIds3.purchaseErrorTitle);
                    String message = getResources().getString(ResourceIds3.purchaseErrorMessage, msg);

                    messageByBottomView.show(getContext(), title, message);
                }
            }

            @Override
            public void onProductsLoaded(ArrayList product) {
                // View and dialog work is posted with runOnUiThread; a context that is not an
                // Activity, including a null one after detaching, makes this callback do nothing.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.dismiss();

                            if (product != null && !product.isEmpty()) {
                                // Only the first loaded product is bought; an empty or null list
                                // just closes the loader.
                                m.launchPurchase(getActivity(), ((Product) product.get(0)).getDetails().getProductId());
                                m.setPurchaseListener(new BillingManager.PurchaseListener() {
                                    @Override
                                    public void onPurchase(Purchase purchase) {
                                        if (view != null) {
                                            view.setAlpha(1f);
                                        }

                                        // On success the placement result is saved with the flag
                                        // true, the purchase time is set to 0, and finishTrial
                                        // stores progress and opens page 21.
                                        AppUtils.savePlacementResult(getActivity(), resultCount, true);
                                        AppUtils.setPurchaseTime(getContext(), 0L);
                                        finishTrial();
                                    }

                                    @Override
                                    public void onPurchaseFailed(BillingResult billingResult) {
                                        if (view != null) {
                                            view.setAlpha(1f);
                                        }

                                        if (getContext() != null) {
                                            loader.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        // The product is queried by the same id string that onViewCreated looks up to set
        // notBoughtAll.
        m.queryProduct("com.fel.one.subscription");
    }
    //endregion
}
