/*
 * Offers a subscription with a free trial after placement. When the offer no longer applies, it
 * routes the user to the course list or the beginner screen instead. onViewCreated computes two
 * flags, notPurchased (whether the yearly free-trial offer is no longer allowed) and trialUsed
 * (the active subscription status), and only then binds the buttons, whose behaviour and labels
 * depend on them. A successful purchase goes through onPurchased to completePurchase. That method
 * records the placement level, prepares content for travel ids 2 and 3 via syncLevel, and closes
 * the host activity.
 */
package app.placement;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ResourceDownloader;

import java.util.ArrayList;

import app.billing.GameProgress;
import app.billing.SubscriptionManager;
import lessons.LessonInfo;
import app.media.PlacementTest;
import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.AnimRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.ui.levelpicker.LevelsMainFragment;
import dialogs.DelayedDialog;
import dialogs.MessageDialog;

/** Checks whether a premium placement path should be offered. */
public class TrialPlacementFragment extends Fragment
{
    /**
     * True when AppPreferences no longer allows the yearly free-trial offer. Together with
     * trialUsed it switches both buttons to their continue behaviour.
     */
    public boolean notPurchased;
    /**
     * True when the stored account's subscription status is active; set in onViewCreated and
     * refreshed in syncLevel.
     */
    public boolean trialUsed;
    public boolean fromSplash;
    /**
     * Difficulty from PlacementTest, set in bindPlacementOptions and later read by syncLevel and
     * completePurchase, so binding must run first.
     */
    public int courseCount;

    /** Binds the trial options. */
    private void bindPlacementOptions(View view)
    {
        courseCount = PlacementTest.getInstance(getActivity()).getDifficulty();

        TextView trialDesTv = view.findViewById(ResourceIds.placement_trial_description);
        // Example: a difficulty of 4 fills the description with "4". A difficulty of 1 or less
        // hides it with INVISIBLE, which keeps its space in the layout.
        if (courseCount > 1)
            trialDesTv.setText(getString(StringIds.placement_trial_description, String.valueOf(courseCount)));
        else
            trialDesTv.setVisibility(View.INVISIBLE);

        TextView buttonTv = view.findViewById(ResourceIds.placement_trial_info);

        LinearLayout subscribeLl = (LinearLayout) view.findViewById(ResourceIds.placement_trial_subscribe_button);
        new TouchFadeListener(subscribeLl, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // Both flags are read at click time. If either is set, the offer is skipped and
                // the course list opens; otherwise the purchase flow starts and is given this
                // button to dim and restore.
                if (notPurchased || trialUsed)
                    showCoursesList();
                else
                    purchaseSubscription(subscribeLl);

                return false;
            }
        });

        LinearLayout withoutLl = (LinearLayout) view.findViewById(ResourceIds.placement_trial_skip_button);
        new TouchFadeListener(withoutLl, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // With either flag set, the skip button leads to the beginner screen; otherwise it
                // closes the activity without subscribing.
                if (notPurchased || trialUsed)
                    showBeginnerPlacement();
                else
                    close(TrialPlacementFragment.this);
                return false;
            }
        });

        // Labels change only in continue mode; otherwise the layout's own labels stay. This is why
        // onViewCreated computes the flags before binding.
        if (!notPurchased && !trialUsed)
            return;

        TextView buttonTv2 = view.findViewById(ResourceIds.placement_trial_subscribe_text);
        buttonTv2.setText(getString(StringIds.placement_trial_continue));
        buttonTv.setText(StringIds.placement_trial_continue_info);
    }

    /** Shows the course list screen. */
    private void showCoursesList()
    {
        if (getActivity() != null)
        {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
            // Added on top of this fragment, with fromSplash passed along.
            ft.add(ResourceIds.fragment_container, LevelsMainFragment.newInstance(AppUtils.getOrCreateStoredValue(getActivity()), 2, false, fromSplash), "courses_all_list_fragment").commit();
        }
    }

    /** Prepares the content of the given level for the current account. */
    public final void syncLevel(Integer travelId)
    {
        // Refreshes trialUsed, which is passed to both the status lookup and the downloader.
        trialUsed = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

        final int accountId = AppUtils.getOrCreateStoredValue(getActivity());
        final GameProgress gameProgress = new GameProgress(getActivity());

        // When no default category exists for this travel id and account, nothing is prepared.
        LessonInfo lesson = AppUtils.getDefaultCategory(getActivity(), travelId, accountId);

        if (lesson != null)
        {
            try
            {
                // Any exception from the status lookup or the download request is caught and
                // dropped, so completePurchase still syncs the next id and closes.
                int catId = lesson.getCategoryId();

                // Status 5 queues a download for this category.
                if (gameProgress.getLevelStatus(accountId, travelId, catId, courseCount, trialUsed) == 5)
                    ResourceDownloader.getInstance(getActivity(), trialUsed).enqueueDownload(travelId, accountId, catId, courseCount);
            }
            catch (Exception e)
            {

            }
        }
    }

    /** Stores the placement level, prepares its content and closes the screen. */
    public final void completePurchase()
    {
        // Stores courseCount as the ready placement level first. Then ids 2 and 3 are synced in
        // turn, and the activity is closed.
        AppPreferences.setPlacementLevelReady(getActivity(), courseCount);

        syncLevel(2);
        syncLevel(3);

        finishWithResult();
    }

    /** Returns the notPurchased flag of the given fragment. */
    public static boolean getNotPurchased(TrialPlacementFragment trialPlacementFragment)
    {
        // The static accessors and helpers below only forward to fields and instance methods of
        // the given fragment; onPurchased is the entry the purchase listener uses.
        return trialPlacementFragment.notPurchased;
    }

    /** Returns the trialUsed flag of the given fragment. */
    public static boolean getTrialUsed(TrialPlacementFragment trialPlacementFragment)
    {
        return trialPlacementFragment.trialUsed;
    }

    /** Completes the placement after a successful purchase. */
    public static void onPurchased(TrialPlacementFragment trialPlacementFragment)
    {
        trialPlacementFragment.completePurchase();
    }

    /** Closes the screen. */
    public static void close(TrialPlacementFragment trialPlacementFragment)
    {
        trialPlacementFragment.finishWithResult();
    }

    /** Opens the course list screen. */
    public static void openCourses(TrialPlacementFragment trialPlacementFragment)
    {
        trialPlacementFragment.showCoursesList();
    }

    /** Opens the beginner placement screen. */
    public static void openBeginnerPlacement(TrialPlacementFragment trialPlacementFragment)
    {
        trialPlacementFragment.showBeginnerPlacement();
    }

    /** Starts the purchase flow. */
    public static void startPurchase(TrialPlacementFragment trialPlacementFragment, View subscribeButton)
    {
        trialPlacementFragment.purchaseSubscription(subscribeButton);
    }

    /** Shows the beginner screen using the selected path. */
    public final void showBeginnerPlacement()
    {
        if (getActivity() != null)
        {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
            Fragment fragment = new BeginnerPlacementFragment();
            Bundle arg = new Bundle();
            // BeginnerPlacementFragment reads this key in onViewCreated, keeping the splash result
            // code on that path.
            arg.putBoolean("splash", fromSplash);
            fragment.setArguments(arg);
            ft.add(ResourceIds.fragment_container, fragment, "placement_beginner_fragment_tag").commit();
        }
    }

    /** Finishes the activity and returns the requested result. */
    private void finishWithResult()
    {
        // Only an AbstractActivity host is closed. Orientation is handed back to the user before
        // closing, and result 888 is set only on the splash path.
        if (getActivity() instanceof AbstractActivity)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            if (fromSplash)
                getActivity().setResult(888);

            ((AbstractActivity) getActivity()).closeActivity();
        }
    }

    /** Starts the subscription purchase flow. */
    public final void purchaseSubscription(View button)
    {
        // A waiting dialog is shown at once; it is cancelled when products load, when loading
        // reports an error, or when a purchase fails.
        final DelayedDialog dialog = new DelayedDialog();
        dialog.show2(getContext());

        final BillingManager billing = BillingManager.getInstance(getContext());

        billing.setSubscriptionCallback(new BillingManager.SubscriptionListener()
        {
            @Override
            public void onLoaded(ArrayList available)
            {
                // UI work is posted to the main thread only when the fragment's context is an
                // Activity; once detached, getContext returns null and nothing happens.
                if (getContext() instanceof Activity)
                {
                    ((Activity) getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (button != null)
                                button.setAlpha(0.5f);

                            dialog.cancel();

                            // The purchase starts from the first loaded product's yearly
                            // free-trial state; with a null or empty list, the flow ends after the
                            // dialog is cancelled.
                            if (available != null && !available.isEmpty())
                            {
                                billing.startPurchaseCheck(getActivity(), ((Slot) available.get(0)).getState().getYearlyFreeTrial());
                                billing.setPurchaseListener(new BillingManager.PurchaseListener()
                                {
                                    @Override
                                    public void onPurchase(Purchase purchase)
                                    {
                                        if (button != null)
                                            button.setAlpha(1f);

                                        // On success the button is restored and the hot-offer
                                        // value reset to 0 before completePurchase runs.
                                        AppPreferences.setHotOffer(getContext(), 0L);
                                        onPurchased(TrialPlacementFragment.this);
                                    }

                                    @Override
                                    public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult)
                                    {
                                        if (button != null)
                                            button.setAlpha(1f);

                                        // The dialog is cancelled only while the fragment is
                                        // attached; the button alpha is restored either way.
                                        if (getContext() != null)
                                        {
                                            dialog.cancel();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                // A load error is reported only while attached, with the billing message inserted
                // into the error text.
                if (getContext() != null)
                {
                    dialog.cancel();
                    new MessageDialog().showTitledMessage(getContext(), getResources().getString(StringIds.billing_error_title), getResources().getString(StringIds.billing_error_message, errorMessage));
                }
            }
        });

        billing.querySubscriptionById("com.fel.one.subscription");
    }

    //region Lifecycle

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            ViewGroup grContainer = (ViewGroup) getView();
            if (grContainer != null && getActivity() != null)
            {
                // Rebuild in place: onCreateView re-inflates and re-locks portrait.
                // bindPlacementOptions then re-reads courseCount and reapplies the labels from the
                // current flags. A NullPointerException while rebuilding is caught and ignored.
                grContainer.removeAllViewsInLayout();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = onCreateView(inflater, grContainer, null);
                if (view != null)
                {
                    bindPlacementOptions(view);
                    grContainer.addView(view);
                }
            }
        }
        catch (NullPointerException ex)
        {
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(ResourceIdsPrimary.fragment_placement_trial, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null)
        {
            // The root must hold focus to get key events; releasing the back key closes the
            // activity and is consumed.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        close(TrialPlacementFragment.this);
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        if (getArguments() != null)
            fromSplash = getArguments().getBoolean("splash", false);

        // getProductById is dereferenced directly, so the product must already be known to
        // SubscriptionManager here. Both flags are set before bindPlacementOptions, which depends
        // on them.
        notPurchased = !AppPreferences.isOfferAllowed(getActivity(), SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.subscription").getState().getYearlyFreeTrial());
        trialUsed = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getActivity()));

        bindPlacementOptions(view);

        // Outside the splash path the host must be a wpActivity, whose header is hidden.
        if (!fromSplash && getActivity() != null)
            ((wpActivity) getActivity()).headerView.setVisibility(View.GONE);

    }

    //endregion
}
