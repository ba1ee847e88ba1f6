/*
 * Shows a time-limited subscription offer and starts its purchase. The constructor creates the
 * Dialog and keeps the context. showOffer fills in the active-subscription stats, then queries
 * BillingManager and shows the dialog only when non-empty subscription details arrive;
 * populateOffer then writes the prices, the discount and a one-day countdown from the stored
 * hot-offer time. The close button, a cancel and the purchase button each call the ConsumeListener
 * kept in DismissHolder and stop the countdown; the purchase button then hands the offer to
 * startPurchase. Timer expiry only dismisses.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;

import app.billing.SubscriptionManager;
import app.media.CountdownController;
import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

import events.ListEvent;
import events.MessageEvent;

import java.util.ArrayList;

public class PremiumOfferDialog extends BaseDialog {

    public interface ConsumeListener {
        /**
         * The boolean result is not read anywhere in this class.
         */
        boolean consume();
    }

    public Context context;
    public DismissHolder dismissHolder;
    /**
     * Created in populateOffer and null until then, which is why each close path checks it.
     */
    public CountdownController countdownTimer;

    public void setConsumeListener(ConsumeListener l) {
        getOrCreateDismissHolder().listener = l;
    }

    /**
     * The Dialog exists from construction so showOffer can configure it. Each Dialog can go
     * through showOffer only once, because the no-title feature cannot be requested after content
     * is set.
     */
    public PremiumOfferDialog(Context context) {
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }

    /**
     * withRotation chooses showWithAnimation over a plain dialog.show once the details load.
     */
    public void showOffer(boolean withRotation) {
        if (((Activity) context).isFinishing())
            return;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.premiumOfferDialog);

        setupWindow();

        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(ResourceIds.offerStatsLayout);
        AppUtils.updateStatsView(context, mainLayout, SubscriptionManager.getInstance(context).findActiveSubscription(context));
        // The promotion block is hidden when the layout has one; the null check skips a layout
        // without it.
        View promotionView = (RelativeLayout) dialog.findViewById(ResourceIds.offerPromotionLayout);
        if (promotionView != null)
            promotionView.setVisibility(View.GONE);
        // The promotion view is logged only when the host is AuthOnboardingActivity.
        if (context instanceof AuthOnboardingActivity)
            ((AuthOnboardingActivity) context).logViewPromotion("Premium Hot Offer");

        BillingManager fLibBillingManager = BillingManager.getInstance(context);
        fLibBillingManager.setSubscriptionCallback(new BillingManager.SubscriptionListener() {
            @Override
            public void onLoaded(ArrayList<app.model.Slot> subscriptionDetails) {
                // The result arrives through a callback, so the Activity is checked again and the
                // view work is posted to the UI thread.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-null, non-empty result shows the dialog. onError does
                            // nothing, so after an error or an empty list the dialog never
                            // appears.
                            if (subscriptionDetails != null && !subscriptionDetails.isEmpty()) {
                                if (withRotation)
                                    showWithAnimation();
                                else
                                    dialog.show();

                                // Both offers come from the first Slot's state: the promo offer
                                // that is sold, and the monthly offer that serves as the
                                // discount's base.
                                populateOffer(subscriptionDetails.get(0).getState().getPromoOffer(), subscriptionDetails.get(0).getState().getMonthly());
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
            }
        });
        fLibBillingManager.querySubscriptionById("com.fel.all.subscription");
    }

    public final void populateOffer(final ProductPurchase.OfferDetail offerDetails, final ProductPurchase.OfferDetail offerDetailsPerMonth) {

        final TextView offerDiscount = (TextViewCustom) dialog.findViewById(ResourceIds.offerDiscountText);
        final TextView textPrice = (TextViewCustom) dialog.findViewById(ResourceIds.offerPriceText);
        final TextView textPricePerMonth = (TextViewCustom) dialog.findViewById(ResourceIds.offerMonthlyPriceText);
        final TextViewCustom offerTimer = (TextViewCustom) dialog.findViewById(ResourceIds.offerTimerText);
        final TextView purchaseTitleView = (TextViewCustom) dialog.findViewById(ResourceIds.offerPurchaseTitleText);

        final TextView durationView = (TextViewCustom) dialog.findViewById(ResourceIds.offerDurationText);

        final LinearLayout menuLayout = (LinearLayout) dialog.findViewById(ResourceIds.offerCloseLayout);
        final LinearLayout purchaseLayout = (LinearLayout) dialog.findViewById(ResourceIds.offerPurchaseLayout);

        final String currencyCode = offerDetails.getPriceCurrencyCode();
        final long priceMicros = offerDetails.getPriceAmountMicros();
        // For the discount below, a promo of 59,990,000 micros against a monthly price of
        // 9,990,000 micros gives 59.99 / 12 / 9.99 × 100 ≈ 50.04. Dividing by 5 and rounding gives
        // 10, times 5 is 50, so the argument is 100 − 50 followed by "%", which is "50%". The
        // divisor is a fixed 12; monthsCount feeds only the per-month price.
        int monthsCount = offerDetails.getMonths();

        durationView.setText("/" + context.getResources().getString(StringIds.offerDurationUnit));

        // Discount of the offer's monthly rate against the monthly price, rounded to a step of 5 percent
        offerDiscount.setText(context.getResources().getString(StringIds.offerDiscountFormat, (100-(Math.round((((float) offerDetails.getPriceAmountMicros() / (1 * 1000000L)) / 12 / ((float) offerDetailsPerMonth.getPriceAmountMicros() / (1 * 1000000L)) * 100) / 5) * 5)) + "%"));
        purchaseTitleView.setText(context.getResources().getString(StringIds.offerPurchaseTitle));
        textPricePerMonth.setText(AppUtils.getPricePerMonth(context, currencyCode, priceMicros, monthsCount) );
        textPrice.setText(offerDetails.getFormattedPrice());

        final long hotOfferTime = AppPreferences.getHotOffer(context);

        // The offer runs for one day from its stored start time
        countdownTimer = new CountdownController(context, offerTimer, hotOfferTime, hotOfferTime + 86400000L);
        // On expiry the dialog is dismissed, but the ConsumeListener is not called.
        countdownTimer.setListener(new CountdownController.FinishListener() {
            @Override
            public void onFinished() {
                dismissWithAnimation();
            }
        });
        countdownTimer.startTimer();

        // Cancelling also stops the countdown, so it cannot dismiss the dialog later.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (dismissHolder != null && dismissHolder.listener != null)
                    dismissHolder.listener.consume();
                if (countdownTimer != null)
                    countdownTimer.cancelTimer();
            }
        });

        new TouchFadeListener(menuLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {

                if (dismissHolder != null && dismissHolder.listener != null)
                    dismissHolder.listener.consume();
                if (countdownTimer != null)
                    countdownTimer.cancelTimer();
                dismissWithAnimation();

                return false;
            }

        });
        // The dialog is dismissed before the purchase flow starts. The tapped view is passed on so
        // startPurchase can dim it while the purchase runs.
        new TouchFadeListener(purchaseLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                if (dismissHolder != null && dismissHolder.listener != null)
                    dismissHolder.listener.consume();
                if (countdownTimer != null)
                    countdownTimer.cancelTimer();
                dismissWithAnimation();

                startPurchase(context, view, offerDetails);

                return false;
            }
        });
    }

    /**
     * A null offer does nothing, and the context must be a FragmentActivity. The button is dimmed
     * to half alpha and restored whether the purchase succeeds or fails. Success also posts a
     * ListEvent and an UPDATE_PREMIUM MessageEvent on the default EventBus.
     */
    public final void startPurchase(final Context context, View view, ProductPurchase.OfferDetail offerDetails) {
        BillingManager fLibBillingManager = BillingManager.getInstance(context);

        if (offerDetails != null) {
            final View button = view;

            if (button != null)
                button.setAlpha(0.5f);

            fLibBillingManager.startPurchaseCheck((FragmentActivity) context, offerDetails);

            fLibBillingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(Purchase purchase) {
                    if (button != null)
                        button.setAlpha(1.0f);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(1));
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(MessageEvent.UPDATE_PREMIUM.intValue()));
                }

                @Override
                public void onPurchaseFailed(com.android.billingclient.api.BillingResult result) {
                    if (button != null)
                        button.setAlpha(1.0f);
                }
            });

        }

    }

    /**
     * Creates the holder on first use and returns that same instance afterwards, so
     * setConsumeListener and the dialog callbacks share it.
     */
    public DismissHolder getOrCreateDismissHolder() {
        if (dismissHolder != null) return dismissHolder;
        return dismissHolder = new DismissHolder();
    }

    public static class DismissHolder {
        public ConsumeListener listener;
    }

    /**
     * A fresh Dialog is built before showOffer because the old one already has its content set.
     * The refreshed offer appears without the rotation animation.
     */
    public Refresher createRefresher() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing())
                    dismissWithAnimation();

                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
                    showOffer(false);
                }
            }
        };
    }
}
