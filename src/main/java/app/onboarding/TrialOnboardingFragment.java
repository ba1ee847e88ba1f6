/*
 * Shows the trial onboarding page: it inflates the layout, sets the description text, and wires
 * two touch-fade controls to the onboarding listener inherited from BaseFragment. One control asks
 * that listener to open page 7 and the other calls skip. showTrialOffer builds an OnboardingItem
 * whose button also opens page 7, then hands it to the listener's showMessage.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;

import app.media.TouchFadeListener;
import res.R;

public class TrialOnboardingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.apt_trial_onboarding_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView priceText = view.findViewById(R.id.tvTrialPurchaseText);
        priceText.setText(getResources().getString(R.string.trial_onboarding_text));

        TextView purchaseButton = view.findViewById(R.id.tvDismissButton);
        // The view found by the tvDismissButton id moves onboarding forward to page 7 when tapped.
        new TouchFadeListener(purchaseButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                listener.openPage(7);
                return false;
            }
        });

        View dismissButton = view.findViewById(R.id.clTrialPurchaseSwipeActive);
        new TouchFadeListener(dismissButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // The swipe-area view ends the flow through skip instead of opening a page.
                listener.skip();
                return false;
            }
        });
    }

    @Override
    public void showTrialOffer() {
        OnboardingItem microEvent = new OnboardingItem("onboard_trial", R.drawable.onboard_trial_image, 180, null, null);
        microEvent.setButtonListener(new ButtonListener() {
            @Override
            public void onClick(View view) {
                listener.openPage(7);
            }
        });

        listener.showMessage(microEvent);
    }

}
