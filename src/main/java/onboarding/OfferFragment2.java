/*
 * Shows an offer page whose call-to-action, like the step item's action, moves the pager to
 * position 7 on layout type 1 and to 13 otherwise. The close icon only asks the pager for the next
 * page. Both taps are handled inside TouchFadeListener click filters, which perform the navigation
 * themselves and then return false.
 */
package onboarding;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;
import app.media.TouchFadeListener;

public class OfferFragment2 extends BaseFragment {

    @Override
    public void addItems() {
        // Layout type 1 selects 140 and every other type 330; the step shows no title or message.
        int mode = getLayoutType() == 1 ? 140 : 330;
        OnboardingItem item = new OnboardingItem("screen_onb_offer", R.drawable.offer_bg, mode, null, null);

        item.setListener(new ActionListener() {
            @Override
            public void onAction(View view) {
                pagerCallback.onPageChanged(getLayoutType() == 1 ? 7 : 13);
            }
        });

        pagerCallback.onStepUpdated(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_offer, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        TextView titleText = root.findViewById(R.id.sub_title);
        titleText.setText(getResources().getString(R.string.offer_title));

        TextView ctaText = root.findViewById(R.id.sub_purchase_submit);
        TouchFadeListener ctaFade = new TouchFadeListener(ctaText, true);
        ctaFade.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                pagerCallback.onPageChanged(getLayoutType() == 1 ? 7 : 13);
                return false;
            }
        });

        View closeIcon = root.findViewById(R.id.close_icon);
        TouchFadeListener closeFade = new TouchFadeListener(closeIcon, true);
        closeFade.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // Unlike the call-to-action, closing does not jump to a fixed page but leaves the
                // next step to the pager.
                pagerCallback.onNextRequested();
                return false;
            }
        });
    }
}
