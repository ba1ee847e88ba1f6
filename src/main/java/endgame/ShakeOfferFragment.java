/*
 * Presents an end-of-game discount offer and buys the plan the user picks through the billing
 * layer; the offer is either unlocked by shaking the device or shown straight away. onViewCreated
 * reads the category and the discounted product from the arguments and builds a fallback
 * subscription from a remote month count. It then picks mode 1 (the shake intro via bindIntroView)
 * or mode 2 (bindOffer), based on days passed since the stored show day. In the intro, the third
 * shake plays a closing clip and then calls bindOffer on the same root view. bindOffer lets the
 * user toggle between the discounted product and the fallback, and purchase() buys whichever one
 * selectedProduct holds.
 */
package endgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.widgets.textview.TextViewCustom;

import app.media.RemoteConfigReader;
import app.media.ScreenTracker;
import helpers.ShakeDetector;
import app.media.TouchFadeListener;

import app.billing.SubscriptionManager;

import app.R;

import org.greenrobot.eventbus.EventBus;

import compat.ColorUtils;

import dialogs.MessageDialog;

import events.GameEvent;

/**
 * Must be hosted by a FragmentActivity: close, onViewCreated and purchase cast the context to
 * FragmentActivity or Activity.
 */
public class ShakeOfferFragment extends Fragment {

    /**
     * Notified from onDestroyView each time the view is torn down, whatever path closed it.
     */
    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Mutable box for the dismiss callback, created lazily by getHolder so setDismissCallback can
     * run before anything else touches holder.
     */
    public static class CallbackHolder {
        public ShakeOfferFragment.DismissCallback callback;
    }

    /**
     * Stays null until getHolder or setDismissCallback runs; onDestroyView null-checks both it and
     * its callback.
     */
    public ShakeOfferFragment.CallbackHolder holder;
    /**
     * 1 while the shake intro is showing, 2 once the offer is bound; onDestroyView reads it to
     * decide whether to advance the skip value.
     */
    public int mode = 1;
    /**
     * product is the discounted offer from the arguments; defaultProduct is the regular
     * subscription chosen in onViewCreated from the remote month count.
     */
    public ProductPurchase.OfferHolder product, defaultProduct;
    /**
     * Month count shown in the fallback option's text; onViewCreated overwrites it with the remote
     * config value before any panel is bound.
     */
    public int count = 3;
    /**
     * The plan purchase() will buy; bindOffer starts it at product, and the two option containers
     * switch it.
     */
    public ProductPurchase.OfferHolder selectedProduct;
    /**
     * Blocks a second purchase flow while one is pending; both listener callbacks reset it.
     */
    public boolean purchasing = false;
    /**
     * Key for all per-category preference values; read from the "category" argument, 0 when
     * absent.
     */
    public int category = 0;
    /**
     * Counts shakes received in the intro; it is read before being incremented, so the third shake
     * sees 2.
     */
    public int stepIndex = 0;
    private ShakeDetector shakeDetector;


    /**
     * Creates the holder on first use and returns that same instance on every later call.
     */
    public ShakeOfferFragment.CallbackHolder getHolder() {
        if (holder != null) {
            return holder;
        }
        return holder = new ShakeOfferFragment.CallbackHolder();
    }




    // Maps the stored skip value to the next one
    public int getFlagsFor(int day) {
        // Steps the skip value along 0, 2, 4, 16, 32. Any other stored value, including 32 itself,
        // maps to 32, so the sequence stops there; for example, a stored 4 becomes 16.
        switch (day) {
            case 0:
                return 2;
            case 2:
                return 4;
            case 4:
                return 16;
            default:
                return 32;
        }
    }


    /**
     * Picks the Lottie asset for a discount percentage. Only exact multiples of ten from 10 to 70
     * have one; any other value, such as 25, gives an empty name.
     */
    public final String getAnimationFile(int percent) {
        switch (percent) {
            case 10:
                return "10off.json";
            case 20:
                return "20off.json";
            case 30:
                return "30off.json";
            case 40:
                return "40off.json";
            case 50:
                return "50off.json";
            case 60:
                return "60off.json";
            case 70:
                return "70off.json";
            default:
                return "";
        }
    }


    /**
     * Goes through getHolder so the holder exists even if this is the first call.
     */
    public void setDismissCallback(ShakeOfferFragment.DismissCallback callback) {
        getHolder().callback = callback;
    }




    /**
     * Does nothing once the fragment is detached, because getContext is then null and the casts
     * below need a FragmentActivity.
     */
    private void close() {
        if (getContext() != null) {

            AppUtils.initActivity((FragmentActivity) getContext());
            AppUtils.showFragment((FragmentActivity) getContext(), ShakeOfferFragment.this);
            // The back key, the close button and a successful purchase all end here, so this event
            // is posted on every close path that has a context.
            EventBus.getDefault().post(new GameEvent(7));
        }
    }

    /**
     * Buys selectedProduct, so bindOffer must have run first; before that, selectedProduct is
     * null.
     */
    private void purchase() {
        // Repeated taps on either buy text are ignored while a flow is pending.
        if (purchasing) return;

        // A network type of 0 is treated as offline and shows the error dialog instead of starting
        // billing.
        if (AppUtils.getNetworkType(getContext()) != 0) {
            purchasing = true;
            final BillingManager billingManager = BillingManager.getInstance(getContext());
            // Sets the listener on the BillingManager returned by getInstance, routing this flow's
            // result back into this fragment.
            billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(Purchase purchase) {
                    purchasing = false;
                    close();
                }

                @Override
                public void onPurchaseFailed(BillingResult errorCode) {
                    purchasing = false;

                    // The result may arrive after detach; without a context no dialog is shown,
                    // but purchasing has already been reset.
                    if (getContext() != null) {
                        // A user cancel stays silent; any other failure shows the billing debug
                        // message in a titled dialog.
                        if (errorCode.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                            new MessageDialog().showTitledMessage(ShakeOfferFragment.this.getContext(), ShakeOfferFragment.this.getContext().getResources().getString(R.string.offer_purchase_title), ShakeOfferFragment.this.getContext().getResources().getString(R.string.offer_purchase_message, errorCode.getDebugMessage()));
                        }
                    }
                }
            });


            // Lifetime offers use the one-time purchase path with the holder's purchase field;
            // subscriptions go through startPurchaseCheck with its offer field.
            if (!selectedProduct.getOffer().isLifetime()) {
                billingManager.startPurchaseCheck((Activity) getContext(), selectedProduct.offer);
            } else {
                billingManager.startLifetimePurchase((Activity) getContext(), selectedProduct.purchase);
            }

        } else {
            new MessageDialog().showTitledMessage(getContext(), getResources().getString(R.string.net_error_title), getResources().getString(R.string.net_error_text));
        }
    }

    /**
     * Switches the layout from the intro to the offer panel and wires up plan selection and
     * buying. It is called directly from onViewCreated on a same-day visit, or from the end of the
     * intro's closing clip.
     */
    public final void bindOffer(View rootView) {
        if (getContext() == null || rootView == null) return;

        final View bottomIntro = rootView.findViewById(R.id.trial_offer_general);
        final View offerConstraint = rootView.findViewById(R.id.lifetime_offer_container);
        final View annualOffer = rootView.findViewById(R.id.annual_container);
        final View weeklyOffer = rootView.findViewById(R.id.weekly_container);

        final CheckBox checkboxAnnual = rootView.findViewById(R.id.annual_checkbox);
        final CheckBox checkboxWeekly = rootView.findViewById(R.id.weekly_checkbox);

        final TextViewCustom discountText = rootView.findViewById(R.id.discount_text);
        final TextViewCustom annualClose = rootView.findViewById(R.id.annual_close);
        final TextViewCustom weeklyClose = rootView.findViewById(R.id.weekly_close);


        final LottieAnimationView animation = rootView.findViewById(R.id.animation);


        final TextView unlockText = rootView.findViewById(R.id.unlock_text);
        final TextView price = rootView.findViewById(R.id.price);
        final TextView oldPrice = rootView.findViewById(R.id.old_price);
        final TextViewCustom pricePerWeek = rootView.findViewById(R.id.week_price);


        final TextView annualText = rootView.findViewById(R.id.annual_txt);
        final TextView weeklyText = rootView.findViewById(R.id.weekly_text);
        final TextView terms = rootView.findViewById(R.id.terms_txt);

        final TextViewCustom offerText = rootView.findViewById(R.id.title);

        offerText.setText(getContext().getResources().getString(R.string.offer_title));

        // Set here as well as in onViewCreated, so that reaching the offer from the intro stops
        // onDestroyView from advancing the skip value.
        mode = 2;
        // Reaching the offer resets the category's skip value to 0, which restarts the getFlagsFor
        // sequence.
        AppPreferences.setSkipShakeDays(getContext(), category, 0);

        if (getContext() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getContext()).logOfferShakeEnd();
        }


        unlockText.setText(AppUtils.localizeText(getActivity(), getString(R.string.word_shake_unlock_popup)));
        annualText.setText(AppUtils.localizeText(getActivity(), getString(R.string.word_shake_unlock_popup)));

        // Uses count and defaultProduct, both set in onViewCreated before either panel is bound.
        weeklyText.setText(getContext().getResources().getString(R.string.shake_offer_more_store, String.valueOf(count), defaultProduct.getOffer().getFormattedPrice()));

        // The discount drives both the animation file and the badge text; for example, 30 gives
        // 30off.json and "30%".
        int percent = product.getOffer().getDiscountPercent();

        // Lifetime case: compares against the full lifetime one-time price and hides the
        // per-period figure and the fallback option container.
        if (product.getOffer().isLifetime()) {

            price.setText(getContext().getResources().getString(R.string.shake_offer_main_price, product.getOffer().getFormattedPrice()));

            SpannableString content = new SpannableString(SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.premium.lifetime").getOneTimeOffer().getFormattedPrice());
            // A span from 0 to the full length strikes through the whole reference price.
            content.setSpan(new StrikethroughSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            oldPrice.setText(content);

            pricePerWeek.setVisibility(View.GONE);
            weeklyOffer.setVisibility(View.GONE);

        } else {

            // Subscription case: compares against the regular yearly price and shows a derived
            // per-period price.
            price.setText(getContext().getResources().getString(R.string.shake_offer_main_price_weekly, product.getOffer().getFormattedPrice()));

            SpannableString content = new SpannableString(SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.subscription").getYearly().getFormattedPrice());
            content.setSpan(new StrikethroughSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            oldPrice.setText(content);
            // The per-period figure comes from AppUtils.getPricePerMonth, given the offer's
            // currency code, its price in micros and a divisor of 12.
            pricePerWeek.setText(getContext().getResources().getString(R.string.shake_offer_price_per_week, AppUtils.getPricePerMonth(getContext(), product.getOffer().getPriceCurrencyCode(), product.getOffer().getPriceAmountMicros(), 12)));

            pricePerWeek.setVisibility(View.VISIBLE);
        }

        ColorStateList color = ColorUtils.getColorStateList(getContext(), R.color.link_color);


        // Fills the terms string's two placeholders with anchor tags and parses the result into
        // link spans.
        Spanned spanned = Html.fromHtml(getContext().getResources().getString(R.string.store_premium_terms, "<a href=\"https://www.langapp.example/termsapp/\">Terms</a>", "<a href=\"https://www.langapp.example/privacyapp/\">Privacy Policy.</a>"), Html.FROM_HTML_MODE_LEGACY);

        // Without LinkMovementMethod the parsed links would render but not respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setLinkTextColor(color);
        terms.setText(spanned);


        bottomIntro.setVisibility(View.GONE);
        offerConstraint.setVisibility(View.VISIBLE);

        // Setting alpha to 0 with zero duration first makes the 250 ms fade-in start from fully
        // transparent.
        offerConstraint.animate().alpha(0).setDuration(0).start();
        offerConstraint.animate().alpha(1).setDuration(250).start();

        ((ConstraintLayout.LayoutParams) animation.getLayoutParams()).dimensionRatio = "3:2";

        // The layout ratio set just above gives the discount animation a 3:2 frame, and the
        // animation loops without end.
        animation.setRepeatCount(LottieDrawable.INFINITE);
        animation.setAnimation(getAnimationFile(percent));
        animation.playAnimation();

        discountText.setText(getContext().getResources().getString(R.string.shake_offer_discount, String.valueOf(percent) + "%"));

        final View finalAnnualOffer = annualOffer;
        final View finalWeeklyOffer = weeklyOffer;
        final CheckBox finalCheckboxAnnual = checkboxAnnual;
        final CheckBox finalCheckboxWeekly = checkboxWeekly;
        final TextViewCustom finalAnnualClose = annualClose;
        final TextViewCustom finalWeeklyClose = weeklyClose;
        final TextViewCustom finalDiscountText = discountText;

        // The initial state matches a tap on the annual container: product selected, red discount
        // badge, and both buy texts set to the list-close string.
        finalAnnualOffer.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.shake_active));
        finalWeeklyOffer.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.shake_not_active));
        finalDiscountText.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.red_background));

        finalCheckboxAnnual.setChecked(true);
        finalCheckboxWeekly.setChecked(false);

        finalAnnualClose.setText(getContext().getResources().getString(R.string.shake_offer_list_close));
        finalWeeklyClose.setText(getContext().getResources().getString(R.string.shake_offer_list_close));

        selectedProduct = product;

        // Both buy texts start the same purchase; which plan is bought depends only on
        // selectedProduct at tap time.
        new TouchFadeListener(finalAnnualClose, true).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        new TouchFadeListener(finalWeeklyClose, true).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });


        // Guarded by getContext because a tap may arrive after detach, when drawables and strings
        // cannot be loaded.
        new TouchFadeListener(finalAnnualOffer, true).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    finalAnnualOffer.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.shake_active));
                    finalWeeklyOffer.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.shake_not_active));
                    finalDiscountText.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.red_background));

                    finalCheckboxAnnual.setChecked(true);
                    finalCheckboxWeekly.setChecked(false);

                    finalAnnualClose.setText(getContext().getResources().getString(R.string.shake_offer_list_close));
                    finalWeeklyClose.setText(getContext().getResources().getString(R.string.shake_offer_list_close));

                    selectedProduct = product;

                }
            }
        });

        // Selecting the fallback turns the badge green, sets both buy texts to the default string,
        // and makes purchase() buy defaultProduct.
        new TouchFadeListener(finalWeeklyOffer, true).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) {
                    finalAnnualOffer.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.shake_not_active));
                    finalWeeklyOffer.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.shake_active));
                    finalDiscountText.setBackground(ColorUtils.getDrawable(getContext(), R.drawable.green_background));

                    finalCheckboxAnnual.setChecked(false);
                    finalCheckboxWeekly.setChecked(true);

                    finalAnnualClose.setText(getContext().getResources().getString(R.string.shake_offer_default));
                    finalWeeklyClose.setText(getContext().getResources().getString(R.string.shake_offer_default));

                    selectedProduct = defaultProduct;

                }
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated unbound; onViewCreated decides which panel gets filled in.
        return inflater.inflate(R.layout.shake_offer_fragment_layout, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopping and clearing the detector here pairs with its creation in bindIntroView.
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }

        // Only a teardown during the intro advances the skip value, so 0 becomes 2 and 16 becomes
        // 32. After bindOffer, mode is 2 and the value was already reset to 0.
        if (mode == 1) {
            AppPreferences.setSkipShakeDays(getContext(), category, getFlagsFor(AppPreferences.getSkipShakeDays(getContext(), category)));
        }

        // The callback fires on every view teardown, including those after a purchase or a back
        // press.
        if (holder != null && holder.callback != null)
            holder.callback.onDismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_shake_offer");

        // Runs again on each resume; the view must take focus to receive key events at all.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Acting only on ACTION_UP closes once per press; returning false for
                    // everything else leaves other keys to default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                        close();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returns before the FragmentActivity cast when the fragment is detached.
        if (getContext() == null) return;
        AppUtils.setOrientation((FragmentActivity) getContext(), 1);

        // product must be supplied in the arguments, because bindOffer reads it without a check.
        if (getArguments() != null) {
            category = getArguments().getInt("category", 0);
            product = (ProductPurchase.OfferHolder) getArguments().getSerializable("product");

        }

        if (getContext() instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) getContext()).logOfferShakeStart();
        }

        final View closeButton = view.findViewById(R.id.close_btn);

        // close() runs from the touch filter itself, and the false result is returned to
        // TouchFadeListener.
        new TouchFadeListener(closeButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                close();

                return false;
            }
        });


        // The remote month count chooses the fallback plan and also fills count for the offer
        // text.
        int months = new RemoteConfigReader().getMinMonths(getContext());
        count = months;

        // 12 maps to yearly, 1 to monthly, 6 to semi-annual, and any other value, such as 3, to
        // quarterly.
        defaultProduct = new ProductPurchase.OfferHolder(months == 12 ? SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.subscription").getYearly() : months == 1 ? SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.subscription").getMonthly() : months == 6 ? SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.subscription").getSemiAnnual() : SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.subscription").getQuarterly());

        int today = AppUtils.getTodayDayNumber();

        // With a stored show day of 200 and today 201, the difference is 1, giving mode 1 and the
        // intro; on the same day the difference is 0 and the offer is shown directly.
        mode = today - AppPreferences.getShakeShowDay(getContext(), category) >= 1 ? 1 : 2;

        if (mode == 1) {
            // The stored show day is updated before the intro is bound, which feeds the mode test
            // on the next visit.
            AppPreferences.setShakeShowDay(getContext(), category);
            bindIntroView(view);
        } else {
            bindOffer(view);
        }

        // Posted half a second after binding, on a Handler for the current thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new GameEvent(6));
            }
        }, 500);


    }


    /**
     * Shows the intro panel with the first looping animation and installs a ShakeDetector whose
     * listener steps through the intro by shake count.
     */
    public final void bindIntroView(View rootView) {
        if (getContext() == null || rootView == null) return;

        final LottieAnimationView animation = rootView.findViewById(R.id.animation);


        final TextView title = rootView.findViewById(R.id.title);

        final View bottomIntro = rootView.findViewById(R.id.trial_offer_general);
        final View offerConstraint = rootView.findViewById(R.id.lifetime_offer_container);

        bottomIntro.setVisibility(View.VISIBLE);
        offerConstraint.setVisibility(View.GONE);

        title.setText(getContext().getResources().getString(R.string.shake_offer_text));

        animation.setAnimation("stup_1_3x4.json");

        animation.setRepeatCount(LottieDrawable.INFINITE);


        ShakeDetector detector = new ShakeDetector(getContext());
        // Kept in the field so onDestroyView can stop it if the user leaves mid-intro.
        shakeDetector = detector;
        detector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            // The first shake starts the intro, the third one reveals the offer
            @Override
            public void onShake() {
                // First shake: plays stup_2a once, then its end listener switches to looping
                // stup_2b. Listeners are cleared first so an older end handler cannot fire.
                if (stepIndex == 0) {
                    animation.pauseAnimation();
                    animation.removeAllAnimatorListeners();


                    // Registered before playAnimation so the end of the one-shot clip is caught.
                    animation.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);

                            animation.removeAllAnimatorListeners();
                            animation.pauseAnimation();

                            animation.setAnimation("stup_2b_3x4.json");
                            animation.setRepeatCount(LottieDrawable.INFINITE);
                            animation.playAnimation();
                        }
                    });

                    animation.setAnimation("stup_2a_3x4.json");
                    animation.setRepeatCount(0);
                    animation.playAnimation();
                } else if (stepIndex > 1) {
                    // The detector is stopped before the closing clip starts.
                    detector.stop();

                    animation.removeAllAnimatorListeners();
                    animation.pauseAnimation();

                    animation.setAnimation("stup_2c_3x4.json");
                    animation.setRepeatCount(0);
                    animation.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);

                            animation.removeAllAnimatorListeners();
                            animation.cancelAnimation();

                            // Counts completed reveals for this category before the offer is
                            // bound.
                            AppPreferences.setShakeOfferShowIndex(getContext(), category, AppPreferences.getShakeOfferIndex(getContext(), category) + 1);

                            // bindOffer sets mode to 2, so leaving after this point no longer
                            // advances the skip value.
                            bindOffer(rootView);
                        }
                    });
                    animation.playAnimation();
                }

                // Incremented after the checks, so each branch sees the number of earlier shakes.
                stepIndex++;
            }
        });

    }

}
