/*
 * Shows a result dialog whose Lottie animation, once it finishes, closes the dialog and opens an
 * offer screen in the host activity. Callers set the result type and the product or offer-detail
 * lists, then call show. The type and lists are read only when the animation ends. The context is
 * cast to Activity, MainActivity and FragmentActivity, so it must be all three.
 */
package dialogs;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.ProductPurchase;

import java.util.ArrayList;

import app.res2.AnimRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.ResourceIdsTertiary;
import onboarding.OfferFragment3;
import onboarding.OfferPagerFragment;

public class AnimatedResultDialog extends BaseDialog {

    private final Context context;
    /**
     * Chooses what opens after the animation: 1 uses detailList, 2 uses productList, and any other
     * value only closes the dialog.
     */
    private int resultType;
    /**
     * Raw list read only in onAnimationEnd, so it may be set any time before the animation
     * finishes; its two entries are cast to ProductPurchase.
     */
    private ArrayList productList;
    /**
     * Read at the same point as productList; its entries are cast to ProductPurchase.OfferDetail
     * and go to the two-offer fragment.
     */
    private ArrayList detailList;
    public AnimatedResultDialog(Context context){
        this.context = context;
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
    }
    public void setProductList(ArrayList list) {
        productList = list;
    }
    public void setDetailList(ArrayList list) {
        detailList = list;
    }
    public void setResultType(int type) {
        resultType = type;
    }
    public void show(boolean animate) {
        if (!((Activity) context).isFinishing()) {
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.animatedResultDialog);

            setupWindow();
            // With animate true the dialog only runs its entry animation: no Lottie animation is
            // loaded or listened to, so no offer screen follows.
            if(animate)
                showWithAnimation();
            else
            {
                dialog.show();
                LottieAnimationView animationView = dialog.findViewById(ResourceIds.animationView);
                animationView.setAnimation(ResourceIdsTertiary.resultAnimation);

                animationView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(@NonNull Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(@NonNull Animator animator) {
                        // The dialog's closing animation is started first, and the fragment
                        // transaction below is committed in the same callback without waiting for
                        // it to finish.
                        dismissWithAnimation();
                        switch (resultType)
                        {
                            case 2:
                                // Exactly two products are needed: a null list, or one with one or
                                // three entries, opens nothing and leaves the user on the current
                                // screen.
                                if(productList != null && productList.size() == 2)
                                {
                                    ((MainActivity) context).prepareForOffer();
                                    // The transaction adds rather than replaces, so the pager goes
                                    // into fragmentContainer alongside whatever that container
                                    // already holds.
                                    FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                                    OfferPagerFragment fragment = new OfferPagerFragment();

                                    fragment.setOpenedFromDialog(true);
                                    fragment.setFirstProduct((ProductPurchase) productList.get(0));
                                    fragment.setSecondProduct((ProductPurchase) productList.get(1));

                                    // Only an enter animation is set; the 0 exit argument means no
                                    // animation when this fragment is later removed.
                                    transaction.setCustomAnimations(AnimRes.fragmentEnter, 0);
                                    transaction.add(ResourceIds.fragmentContainer, fragment).commit();
                                }
                                break;
                            case 1:
                                if(context == null)
                                    break;
                                // Same exact-two rule as case 2, here for offer details.
                                if(detailList != null && detailList.size() == 2)
                                {
                                    ((MainActivity) context).prepareForOffer();
                                    FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                                    OfferFragment3 fragment = new OfferFragment3();

                                    fragment.setOpenedFromDialog(true);
                                    fragment.setFirstOffer((ProductPurchase.OfferDetail) detailList.get(0));
                                    fragment.setSecondOffer((ProductPurchase.OfferDetail) detailList.get(1));

                                    transaction.setCustomAnimations(AnimRes.fragmentEnter, 0);
                                    transaction.add(ResourceIds.fragmentContainer, fragment).commit();
                                }
                                break;
                        }
                    }
                    @Override
                    public void onAnimationCancel(@NonNull Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(@NonNull Animator animator) {
                    }
                });
                // Playback starts only after the listener is attached, so the end callback is in
                // place before the animation can finish.
                animationView.playAnimation();
            }

        }
    }

}
