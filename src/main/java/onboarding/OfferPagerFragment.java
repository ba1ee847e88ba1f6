package onboarding;

import android.view.View;
import android.widget.TextView;

import com.norvotix.dutch.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.ProductPurchase;

/**
 * Lifetime discount offer laid over the current screen (app.notify.SubscriptionManager and
 * AnimatedResultDialog): the first lifetime product's price struck through beside the second,
 * discounted one, which the button buys as a one-time purchase.
 */
public class OfferPagerFragment extends OfferFragment3 {

    public ProductPurchase firstProduct, secondProduct;

    public void setFirstProduct(ProductPurchase product) {
        this.firstProduct = product;
    }

    public void setSecondProduct(ProductPurchase product) {
        this.secondProduct = product;
    }

    @Override
    public void bindOffer(View view) {
        ((TextView) view.findViewById(R.id.offerTitle)).setText(getString(R.string.offer_discount_title));
        if (firstProduct == null || secondProduct == null) {
            return;
        }
        showPrices(view, firstProduct.getOneTimeOffer().getFormattedPrice(), secondProduct.getOneTimeOffer().getFormattedPrice(), secondProduct.getOneTimeOffer().getDiscountPercent());
    }

    @Override
    public void startPurchase(BillingManager billing) {
        if (secondProduct != null) {
            billing.startLifetimePurchase(getActivity(), secondProduct);
        }
    }
}
