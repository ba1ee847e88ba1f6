/*
 * Shows a subscription picker that cannot be cancelled by back or outside taps. It lists offers
 * built from the product slots and lets a switch move between free-trial and regular yearly
 * prices. show inflates the layout and wires the switch, close and restore controls, then calls
 * rebuildAdapter. rebuildAdapter rebuilds the item list through buildItems and replaces the
 * RecyclerView adapter, keeping the selected position. Selections, restores and closing are
 * reported to the Listener.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.media.TouchFadeListener;
import app.model.Slot;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;
import items.ListItem;
import com.norvotix.utils.ProductPurchase;
import com.norvotix.utils.AppUtils;
import adapters.PurchaseAdapter;

public class PurchaseOptionsDialog extends BaseDialog {

    private final Context context;
    private final ArrayList products;
    private final Listener listener;
    private View restoreButton;
    private TextView countText;
    private TextView summaryText;
    private SwitchCompat toggleSwitch;
    private PurchaseAdapter adapter;
    /**
     * Replaced on every rebuildAdapter call; the switch and restore handlers index it with the
     * adapter's selected position.
     */
    private ArrayList items;
    private RecyclerView recyclerView;

    public PurchaseOptionsDialog(Context context, ArrayList products, Listener listener) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
        this.products = products;
        this.listener = listener;
        // The context is cast to Activity here and in show, so it must be an Activity.
        initSlideOffset((android.app.Activity) context);
        this.setCancelable(false);
    }
    /**
     * Reads toggleSwitch, so it may run only after show has found the views.
     */
    private ArrayList buildItems() {
        items = new ArrayList();
        for (Slot detail : (ArrayList<Slot>) products) {
            boolean isFamily = detail.getKey().equalsIgnoreCase("com.fel.one.family");
            // Family products get item type 1 and others get 0; with the switch on each shows its
            // yearly free-trial offer, otherwise its plain yearly offer.
            items.add(new ListItem(isFamily ? 1 : 0, toggleSwitch.isChecked() ? detail.getState().getYearlyFreeTrial() : detail.getState().getYearly()));
        }

        // Only the first subscription product adds its extra offers.
        for (Slot detail : (ArrayList<Slot>) products) {
            // Example: products [subscription, family] yield four items: subscription yearly,
            // family yearly, then subscription semi-annual and quarterly. The count never depends
            // on the switch, so a kept selected position stays valid after a rebuild.
            if (detail.getKey().equalsIgnoreCase("com.fel.one.subscription")) {
                items.add(new ListItem(1, detail.getState().getSemiAnnual()));
                items.add(new ListItem(1, detail.getState().getQuarterly()));
                break;
            }
        }

        return items;
    }

    private void onOptionSelected(ProductPurchase.OfferDetail details) {
        if(listener != null) {
            listener.onItemSelected(details, toggleSwitch.isChecked());
        }
        // A trial applies only to 12-month offers, so picking a shorter one turns the switch off.
        // That fires the switch listener, which rebuilds the list and notifies the listener again
        // with isFreeTrial false.
        if(toggleSwitch.isChecked() && details.getMonths() < 12)
        {
            toggleSwitch.toggle();
        }

        summaryText.setText(context.getResources().getString(toggleSwitch.isChecked() && details.getMonths() == 12 ? StringIds.summaryYearlyTrial : StringIds.summaryDefault));
    }
    private void rebuildAdapter()
    {
        // Position 0 on the first build; after that, the old adapter's selection carries over.
        int selected = 0;
        if(adapter != null)
        {
            selected = adapter.getSelectedPosition();
        }
        adapter = new PurchaseAdapter(context, buildItems(), toggleSwitch.isChecked(), selected,  offer -> onOptionSelected(offer));
        // The trial summary shows only when the switch is on and the selected offer lasts 12
        // months.
        summaryText.setText(context.getResources().getString(toggleSwitch.isChecked() && adapter.getSelectedOffer().getMonths() == 12 ? StringIds.summaryYearlyTrial : StringIds.summaryDefault));
        recyclerView.setAdapter(adapter);
    }

    public void show(boolean animate, boolean isYear) {
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.purchaseOptionsDialog);

            // Neither back nor outside taps close the dialog, so among the controls set up here
            // only the close text closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            final View contentView = dialog.findViewById(ResourceIds.insetContainer);
            AppUtils.applySystemInsetsPadding(contentView);

            setupWindow();

            toggleSwitch = dialog.findViewById(ResourceIds.optionSwitch);
            // Set before the listener is attached, so the initial state does not trigger a
            // rebuild.
            toggleSwitch.setChecked(isYear);
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    rebuildAdapter();
                    if (listener != null)
                        listener.onItemSelected(((ListItem) items.get(adapter.getSelectedPosition())).getOffer(), toggleSwitch.isChecked());
                    // countText is updated only when the switch changes, not on first show.
                    countText.setText(context.getString(isChecked ? StringIds.switchOnLabel : StringIds.switchOffLabel));
                }

            });

            final TextView closeText = dialog.findViewById(ResourceIds.closeText);
            TouchFadeListener closeTouchListener = new TouchFadeListener(closeText, true);
            closeTouchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // The close text and restore button are hidden at once, so neither can be
                    // tapped again while the dialog animates out.
                    closeText.setText(context.getResources().getString(StringIds.closingLabel));
                    closeText.setVisibility(View.GONE);
                    restoreButton.setVisibility(View.GONE);
                    if (listener != null)
                        listener.onCancel();
                    dismissWithAnimation();
                    return false;
                }
            });

            countText = dialog.findViewById(ResourceIds.countText);

            // recyclerView and summaryText must be found before rebuildAdapter runs at the end of
            // show, because it uses both.
            recyclerView = dialog.findViewById(ResourceIds.optionsList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            summaryText = dialog.findViewById(ResourceIds.summaryText);

            restoreButton = dialog.findViewById(ResourceIds.restoreButton);
            TouchFadeListener restoreTouchListener = new TouchFadeListener(restoreButton, true);
            restoreTouchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // Restore reports the currently selected offer and leaves the dialog open.
                    if (listener != null)
                        listener.onRestore(((ListItem) items.get(adapter.getSelectedPosition())).getOffer());
                    return false;
                }
            });
            rebuildAdapter();
            if (animate)
                showWithAnimation();
            else
                dialog.show();
        }
    }

    /**
     * Closes without animation and without calling onCancel.
     */
    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public interface Listener {
        void onItemSelected(ProductPurchase.OfferDetail details, boolean isFreeTrial);
        void onRestore(ProductPurchase.OfferDetail details);
        void onCancel();
    }
}
