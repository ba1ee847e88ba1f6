package onboarding;

import android.view.View;
import android.widget.TextView;

import com.norvotix.dutch.R;
import com.norvotix.utils.ProductPurchase;

/**
 * Free-trial offer laid over the current screen (app.notify.SubscriptionManager, trial codes
 * m1t7/m3t7/m12t3/m12t7): the trial days and the price after them; the button buys the trial
 * offer.
 */
public class OfferFragmentTrial extends OfferFragment3 {

    public void setOffer(ProductPurchase.OfferDetail offer) {
        setSecondaryOffer(offer);
    }

    @Override
    public void bindOffer(View view) {
        ((TextView) view.findViewById(R.id.offerTitle)).setText(getString(R.string.offer_trial_title));
        view.findViewById(R.id.offerOldPrice).setVisibility(View.GONE);
        view.findViewById(R.id.offerPercent).setVisibility(View.GONE);
        if (secondaryOffer != null) {
            ((TextView) view.findViewById(R.id.offerNewPrice)).setText(getString(R.string.offer_trial_price, secondaryOffer.getTrialDays(), secondaryOffer.getFormattedPrice()));
        }
    }
}
