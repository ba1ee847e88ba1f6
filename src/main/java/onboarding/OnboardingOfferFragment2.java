/*
 * Shows the subscription paywall step of onboarding and starts the purchase. onCreateView picks
 * one of two layouts from RemoteConfigReader.getOfferScreen. onViewCreated fills that layout's
 * texts, wires the terms and privacy links, and labels the buy button with the monthly or yearly
 * offer chosen by the remote subscription period. Tapping the button runs purchaseSubscription,
 * which asks the shared BillingManager for the product, launches the purchase from the first
 * returned slot and, on success, marks the fragment purchased and navigates onward. sendScreenInfo
 * and onResume report this screen's layout data and visit to the hosting onboarding flow.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.widgets.textview.TextViewCustom;

import app.billing.SubscriptionManager;
import dialogs.DelayedDialog;
import dialogs.MessageDialog;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import java.util.ArrayList;

public class OnboardingOfferFragment2 extends BaseFragment
{
    /**
     * Chooses the single-product id over the all-product id for the button label and the billing
     * query; onCreateView sets it to true before either is used.
     */
    public boolean oneSubscription = false;
    /**
     * Set only in the purchase success callback inside purchaseSubscription.
     */
    public boolean purchased = false;
    /**
     * Created in onCreateView, so it is null until the view is inflated; onViewCreated and the
     * purchase callbacks both read it.
     */
    public RemoteConfigReader plan;

    public OnboardingOfferFragment2()
    {

    }

    @Override
    public void sendScreenInfo()
    {
        // Height handed to OnboardingItem depends on the onboarding flow: type 1 gets 140, any
        // other type gets 330.
        int height;

        if (getOnboardingType() == 1)
        {
            height = 140;
        }
        else
        {
            height = 330;
        }

        int imageRes;

        // Offer image mode 1 sends -1 instead of a drawable id, e.g. mode 1 with onboarding type 2
        // yields an item with image -1 and height 330.
        if (AppPreferences.getOfferImageMode(getActivity()) == 1)
        {
            imageRes = -1;
        }
        else
        {
            imageRes = DrawableIds.onboarding_offer_image;
        }

        OnboardingItem item = new OnboardingItem("screen_onb_offer", imageRes, height, null, null);
        item.setOfferScreen(true);
        navigationListener.onScreenInfo(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        plan = new RemoteConfigReader();

        oneSubscription = true;

        // Offer screen value 1 selects the counts layout and any other value selects the features
        // layout; onViewCreated branches on the same value to fill the matching views.
        return inflater.inflate(plan.getOfferScreen(getContext()) == 1 ? ResourceIdsPrimary.fragment_offer_counts : ResourceIdsPrimary.fragment_offer_features, container, false);
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState)
    {
        // Everything below needs a Context for resources and preferences, so a detached fragment
        // skips all binding, including the buy button's listener.
        if (getContext() != null)
        {
            LinearLayout smallOffer = root.findViewById(ResourceIds.small_offer_layout);

            // Since onCreateView has already set oneSubscription to true, this hides the small
            // offer block regardless of the flag.
            if (AppUtils.isFlagEnabled(getActivity()) || oneSubscription)
            {
                smallOffer.setVisibility(View.GONE);
            }

            // Counts layout: each count text is looked up, null-checked and filled from the stored
            // available-resource number for its key. Otherwise the four feature texts are set
            // without null checks, so the features layout must contain all four views.
            if (plan.getOfferScreen(getContext()) == 1)
            {
                // The courses count is filled only when the flag is off.
                if (!AppUtils.isFlagEnabled(getContext()))
                {
                    TextView coursesText = root.findViewById(ResourceIds.courses_text);

                    if (coursesText != null)
                    {
                        coursesText.setText(getResources().getString(StringIds.offer_courses_count, String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"))));
                    }
                }

                TextView wordsText = root.findViewById(ResourceIds.words_text);

                if (wordsText != null)
                {
                    wordsText.setText(getResources().getString(StringIds.offer_words_count, String.valueOf(AppPreferences.getAvailableResource(getContext(), "words"))));
                }

                TextView phrasesText = root.findViewById(ResourceIds.phrases_text);

                if (phrasesText != null)
                {
                    phrasesText.setText(getResources().getString(StringIds.offer_phrases_count, String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))));
                }
            }
            else
            {
                ((TextView)root.findViewById(ResourceIds.premium_feature_text)).setText(getResources().getString(StringIds.offer_premium_feature, "\uD83D\uDC51"));
                ((TextView)root.findViewById(ResourceIds.languages_feature_text)).setText(getResources().getString(StringIds.offer_languages_feature, "34"));
                ((TextView)root.findViewById(ResourceIds.words_feature_text)).setText(getResources().getString(StringIds.offer_words_feature, "6000"));
                ((TextView)root.findViewById(ResourceIds.phrases_feature_text)).setText(getResources().getString(StringIds.offer_phrases_feature, "5000"));
            }

            // Terms and privacy texts are optional. Each opens its web page through an ACTION_VIEW
            // intent, and any exception from startActivity, such as no app able to handle the
            // link, is swallowed so the tap does nothing.
            TextView terms = root.findViewById(ResourceIds.terms_text);

            if (terms != null)
            {
                TouchFadeListener touchListener = new TouchFadeListener(terms, true);
                touchListener.setClickFilter(new TouchFadeListener.TouchFilter()
                {
                    @Override
                    public boolean accept(View view)
                    {
                        if (getActivity() != null)
                        {
                            try
                            {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-app.example/termsapp")));
                            }
                            catch (Exception e)
                            {

                            }
                        }

                        return false;
                    }
                });
            }

            TextView privacy = root.findViewById(ResourceIds.privacy_text);

            if (privacy != null)
            {
                TouchFadeListener touchListener = new TouchFadeListener(privacy, true);
                touchListener.setClickFilter(new TouchFadeListener.TouchFilter()
                {
                    @Override
                    public boolean accept(View view)
                    {
                        if (getActivity() != null)
                        {
                            try
                            {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-app.example/privacyapp")));
                            }
                            catch (Exception e)
                            {

                            }
                        }

                        return false;
                    }
                });
            }

            // The counts layout uses the fixed button title. Otherwise the label comes from
            // AppUtils.getCongratsMessage for the product's monthly offer when the remote period
            // equals "monthly" ignoring case, and the yearly offer for null or any other value,
            // e.g. "MONTHLY" picks monthly and "weekly" picks yearly.
            String button;

            if (plan.getOfferScreen(getContext()) == 1)
            {
                button = getString(StringIds.offer_button_title);
            }
            else
            {
                String period = plan.getSubscriptionPeriod(getContext());
                boolean monthly = (period != null && period.equalsIgnoreCase("monthly"));

                if (oneSubscription)
                {
                    button = AppUtils.getCongratsMessage(getContext(), monthly ? SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.subscription").getState().getMonthly() : SubscriptionManager.getInstance(getContext()).getProductById("com.fel.one.subscription").getState().getYearly());
                }
                else
                {
                    button = AppUtils.getCongratsMessage(getContext(), monthly ? SubscriptionManager.getInstance(getContext()).getProductById("com.fel.all.subscription").getState().getMonthly() : SubscriptionManager.getInstance(getContext()).getProductById("com.fel.all.subscription").getState().getYearly());
                }
            }

            // The purchase button and its text view are used without null checks, so both layouts
            // must contain them.
            View purchase = root.findViewById(ResourceIds.purchase_button);

            TextViewCustom sub = purchase.findViewById(ResourceIds.purchase_button_text);

            sub.setText(button);

            TouchFadeListener touchListener = new TouchFadeListener(purchase, true);
            touchListener.setClickFilter(new TouchFadeListener.TouchFilter()
            {
                @Override
                public boolean accept(View view)
                {
                    // The whole root is passed as the view to dim while the purchase is in
                    // progress.
                    purchaseSubscription(root);

                    return false;
                }
            });
        }
    }

    /**
     * Dims the given view to half opacity and shows a DelayedDialog. It then registers the
     * subscription callback on the shared BillingManager before querying the product, so the
     * query's result reaches this listener. On load, the first returned slot supplies the offer
     * for startPurchaseCheck, and a purchase listener handles success or failure. A query error
     * restores opacity and, while still attached, replaces the dialog with an error message.
     */
    public final void purchaseSubscription(final View loading)
    {
        if (loading != null)
        {
            loading.setAlpha(0.5f);
        }

        final DelayedDialog dialog = new DelayedDialog();
        dialog.show(getContext());

        final BillingManager billingManager = BillingManager.getInstance(getContext());
        billingManager.setSubscriptionCallback(new BillingManager.SubscriptionListener()
        {
            @Override
            public void onLoaded(final ArrayList list)
            {
                // Loaded results are handled only when the fragment's context is a SplashActivity,
                // and the work is posted to its UI thread because it touches the dialog and views.
                if (getContext() instanceof SplashActivity)
                {
                    ((SplashActivity)getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialog.cancel();

                            // This local String shadows the plan field, which is why the field is
                            // reached through OnboardingOfferFragment2.this.
                            String plan = OnboardingOfferFragment2.this.plan.getSubscriptionPeriod(getContext());

                            // A null or empty list ends here after the dialog is closed, with no
                            // purchase started.
                            if (list != null && !list.isEmpty())
                            {
                                // Same rule as the button label: a period of "monthly", ignoring
                                // case, picks the monthly offer of the first slot; null or
                                // anything else picks the yearly one.
                                boolean monthly = (plan != null && plan.equalsIgnoreCase("monthly"));

                                if (oneSubscription)
                                {
                                    billingManager.startPurchaseCheck(getActivity(), monthly ? ((Slot)list.get(0)).getState().getMonthly() :((Slot)list.get(0)).getState().getYearly() );
                                }
                                else
                                {
                                    billingManager.startPurchaseCheck(getActivity(), monthly ? ((Slot)list.get(0)).getState().getMonthly() : ((Slot)list.get(0)).getState().getYearly());
                                }

                                billingManager.setPurchaseListener(new BillingManager.PurchaseListener()
                                {
                                    @Override
                                    public void onPurchase(Purchase purchase)
                                    {
                                        // On success, the paywall purchase is logged only for an
                                        // AuthOnboardingActivity host. The hot offer preference is
                                        // then reset to 0, and navigation goes to 7 for onboarding
                                        // type 1, otherwise 3.
                                        if (getActivity() instanceof AuthOnboardingActivity)
                                        {
                                            ((AuthOnboardingActivity)getActivity()).logPaywallPurchase();
                                        }

                                        if (loading != null)
                                        {
                                            loading.setAlpha(1f);
                                        }

                                        purchased = true;
                                        AppPreferences.setHotOffer(getContext(), 0);

                                        navigationListener.onNavigate(getOnboardingType() == 1 ? 7 : 3);
                                    }

                                    @Override
                                    public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult)
                                    {
                                        // Failure only restores opacity and closes the dialog,
                                        // leaving the user on this screen to try again.
                                        if (loading != null)
                                        {
                                            loading.setAlpha(1f);
                                        }

                                        dialog.cancel();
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
                if (loading != null)
                {
                    loading.setAlpha(1f);
                }

                // The dialog is cancelled and the message shown only while a Context exists, since
                // both need one; the error text fills the message's format argument.
                if (getContext() != null)
                {
                    dialog.cancel();

                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.showTitledMessage(getContext(), getResources().getString(StringIds.purchase_error_title), getResources().getString(StringIds.purchase_error_message, errorMessage));
                }
            }
        });

        // Runs last so the callback above is already in place; the product id follows
        // oneSubscription.
        billingManager.querySubscriptionById(oneSubscription ? "com.fel.one.subscription" : "com.fel.all.subscription");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The cast assumes the host is an AuthOnboardingActivity. The stored last-visited step is
        // 4 for onboarding type 1 and 10 otherwise.
        if (getActivity() != null)
        {
            ((AuthOnboardingActivity) getActivity()).logOnboardingPaywall();
            AppPreferences.setLastVisitedOnboarding(getActivity(), getOnboardingType() == 1 ? 4 : 10);
        }
    }
}
