/*
 * Lets the user choose a game package to buy, across three views tracked in viewState: an intro
 * offer (1), a list of up to three packages (2) and the full list (3). loadItems turns the store
 * products into HintOption rows with formatted prices and two price values from remote config, and
 * the adapter draws those rows. Every view builds a new Dialog into the inherited dialog field, so
 * the BaseDialog animations act on the latest one. Confirming a row sends its ProductPurchase to
 * primaryListener.onItemSelected; closing any view resets viewState to 1 and calls onClosed.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ProductPurchase;

import events.GameEvent;
import app.config.GamePackagesConfig;

import hints.HintOption;

import java.util.ArrayList;

public class GamePickerDialog extends BaseDialog {

    /**
     * setListeners puts the same callback in both slots.
     */
    public static class PickerListenerHolder {
        public PickerCallback primaryListener;
        public PickerCallback selectListener;
    }

    public final Context context;
    /**
     * Null until loadItems gets a non-empty list; the adapter then shows no rows.
     */
    public ArrayList<HintOption> items;
    public PickerListenerHolder listeners;
    public int viewState = 1;
    /**
     * When true, showState(1) opens the short list instead of the intro offer.
     */
    public boolean skipIntro = false;

    public interface PickerCallback {
        /**
         * The boolean results are not read by this class.
         */
        boolean onItemSelected(ProductPurchase product);

        boolean onClosed();
    }

    /**
     * No Dialog is created here; dialog stays null until showState opens a view.
     */
    public GamePickerDialog(Context context, ArrayList<ProductPurchase> items, boolean skipIntro) {
        this.context = context;
        this.skipIntro = skipIntro;

        loadItems(items);
    }

    /**
     * Dismisses nothing itself, so every caller pairs it with dismissWithAnimation; onClosed is
     * sent only when setListeners or getOrCreateListeners has supplied a primary listener.
     */
    public final void dismissAndReset() {
        viewState = 1;

        if (listeners == null) {

            return;
        }
        if (listeners.primaryListener != null) {
            listeners.primaryListener.onClosed();
        }
    }

    /**
     * A null or empty list leaves the current items untouched; otherwise the rows are rebuilt in
     * input order and products whose id matches none of the five cases are skipped. Example: three
     * products, one with an unknown id, give two rows. Each row gets the store price formatted
     * from the offer's currency code and micros, plus entries 0 and 1 of that package's remote
     * price array.
     */
    public final void loadItems(ArrayList<ProductPurchase> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        GamePackagesConfig config = new RemoteConfigReader().getGamePackagePrices(context);

        this.items = new ArrayList<>();

        for (ProductPurchase item : items) {
            String currency = item.getOneTimeOffer().getPriceCurrencyCode();
            String price = AppUtils.getPriceTotal(context, currency, item.getOneTimeOffer().getPriceAmountMicros());

            switch (item.getProductId()) {
                case "com.fel.all.gamepackage":
                    this.items.add(new HintOption(item, price, config.gamePackagePrices[0], config.gamePackagePrices[1], false));

                    break;

                case "com.fel.all.gamepackage1":
                    this.items.add(new HintOption(item, price, config.gamePackage1Prices[0], config.gamePackage1Prices[1], false));

                    break;

                case "com.fel.all.gamepackage2":
                    this.items.add(new HintOption(item, price, config.gamePackage2Prices[0], config.gamePackage2Prices[1], false));

                    break;

                case "com.fel.all.gamepackage3":
                    this.items.add(new HintOption(item, price, config.gamePackage3Prices[0], config.gamePackage3Prices[1], false));

                    break;

                case "com.fel.all.gamepackage4":
                    this.items.add(new HintOption(item, price, config.gamePackage4Prices[0], config.gamePackage4Prices[1], false));

                    break;
            }
        }
    }

    private void showInitialDialog() {
        // A finishing activity gets no dialog, and viewState is left as it was.
        if (!((Activity) context).isFinishing()) {
            viewState = 1;

            dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.gamePickerIntroDialog);

            setupWindow();

            ImageView btnClose = dialog.findViewById(ResourceIds.introCloseButton);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithAnimation();
                    dismissAndReset();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissWithAnimation();
                    dismissAndReset();
                }
            });

            TextView newUserScratch = dialog.findViewById(ResourceIds.newUserScratchText);
            TextView btnOpenAll = dialog.findViewById(ResourceIds.openAllButton);
            TextView offerText = dialog.findViewById(ResourceIds.offerText);

            TouchFadeListener scratchFade = new TouchFadeListener(newUserScratch, true);

            // Posts a GameEvent(18) on the default EventBus and then asks the host activity for
            // the new-user offer; the context must be an AbstractActivity here.
            scratchFade.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(18));

                    ((AbstractActivity) context).handleNewUserOffer();

                    return false;
                }
            });

            TouchFadeListener openAllFade = new TouchFadeListener(btnOpenAll, true);

            openAllFade.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // The intro Dialog is closed at once, without animation, before showSelection
                    // overwrites the dialog field and the reference to it is lost.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    showSelection(false);

                    return false;
                }
            });

            // The offer text uses the first two counts, so the returned array needs at least two
            // entries.
            int[] freeHintsAmount = new RemoteConfigReader().getNewUserHintCounts(context);

            offerText.setText(context.getResources().getString(StringIds.newUserHintsOffer, String.valueOf(freeHintsAmount[0]), String.valueOf(freeHintsAmount[1])));

            showWithAnimation();

            // Replaces the backdrop listener from setupWindow, so here a tap closes the view
            // regardless of cancelable and also notifies onClosed.
            View backContainer = dialog.findViewById(ResourceIds.backContainer);
            if (backContainer != null) {
                backContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAndReset();
                        dismissWithAnimation();
                    }
                });
            }
        }
    }

    /**
     * Created lazily so listeners can be attached before or after a view is shown.
     */
    public PickerListenerHolder getOrCreateListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new PickerListenerHolder();

        return listeners;
    }

    public int getViewState() {
        return viewState;
    }

    public void setListeners(PickerCallback callback) {
        getOrCreateListeners().primaryListener = callback;
        getOrCreateListeners().selectListener = callback;
    }

    // 1: intro offer, 2: short package list, 3: full package list
    public void showState(int state) {
        // With skipIntro set, a request for the intro becomes the short list; a value outside 1 to
        // 3 matches no case below and opens nothing.
        if (state == 1 && skipIntro) {
            state = 2;
        }

        switch (state) {
            case 1:
                showInitialDialog();

                break;
            case 2:
                showSelection(false);

                break;
            case 3:
                showSelection(true);

                break;
        }
    }

    public final void showSelection(boolean showAll) {
        if (!((Activity) context).isFinishing()) {
            dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.gamePickerSelectionDialog);

            // A fresh adapter starts with selectedPosition 0, so the first package is preselected
            // each time this view opens.
            GameAdapter adapter = new GameAdapter(context);

            ImageView btnClose = dialog.findViewById(ResourceIds.selectionCloseButton);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithAnimation();
                    dismissAndReset();
                }
            });

            TextView btnConfirm = dialog.findViewById(ResourceIds.selectionConfirmButton);

            TouchFadeListener confirmFade = new TouchFadeListener(btnConfirm, true);
            confirmFade.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // Confirming resets viewState to 1 and does not call onClosed; only
                    // onItemSelected is sent.
                    viewState = 1;

                    dismissWithAnimation();

                    // Guards the lookup: with items null the list shows no rows but
                    // selectedPosition is still 0, and a row tapped while detached can store -1
                    // (RecyclerView.NO_POSITION); both skip the callback.
                    if (items != null && !items.isEmpty() && adapter.selectedPosition >= 0 && adapter.selectedPosition < items.size()) {
                        if (listeners != null && listeners.primaryListener != null) {
                            listeners.primaryListener.onItemSelected(items.get(adapter.selectedPosition).getProductPurchase());
                        }
                    }

                    return false;
                }
            });

            RecyclerView recyclerView = dialog.findViewById(ResourceIds.packageList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            TextView btnSuggestHelp = dialog.findViewById(ResourceIds.suggestHelpButton);

            // showAll opens straight to the full list; otherwise the suggest button expands the
            // same adapter in place and moves viewState from 2 to 3 without a new Dialog.
            if (showAll) {
                viewState = 3;

                adapter.expand();

                btnSuggestHelp.setVisibility(View.GONE);
            } else {
                viewState = 2;

                btnSuggestHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewState = 3;

                        btnSuggestHelp.setVisibility(View.GONE);
                        adapter.expand();
                    }
                });
            }

            recyclerView.setAdapter(adapter);

            // Runs after setContentView so setupWindow can find backContainer, and before
            // showWithAnimation so the window is transparent and full-size when it appears.
            setupWindow();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissAndReset();
                    dismissWithAnimation();
                }
            });

            showWithAnimation();

            // As in the intro view, this replaces setupWindow's backdrop listener, ignoring
            // cancelable and sending onClosed.
            View backContainer = dialog.findViewById(ResourceIds.backContainer);
            if (backContainer != null) {
                backContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAndReset();
                        dismissWithAnimation();
                    }
                });
            }
        }
    }

    /**
     * Inner class so it reads the outer items list and context directly; expanded controls the row
     * count and selectedPosition marks the single chosen row.
     */
    public class GameAdapter extends RecyclerView.Adapter<GameViewHolder> {

        public LayoutInflater inflater;
        public boolean expanded = false;
        public int selectedPosition = 0;

        public GameAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(ResourceIdsPrimary.gamePickerItem, parent, false);

            return new GameViewHolder(view);
        }

        /**
         * One-way: nothing in this class collapses the list again.
         */
        public void expand() {
            expanded = true;

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * The selected row gets the highlight background and checked radio icon and the rest are
         * cleared, which matters because recycled holders keep the previous row's look.
         */
        public void bindItem(@NonNull GameViewHolder holder, int position) {
            if (position == selectedPosition) {
                holder.container.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.selectedItemBackground));
                holder.iconView.setImageResource(DrawableIds.radioChecked);
            } else {
                holder.container.setBackground(null);
                holder.iconView.setImageResource(DrawableIds.radioUnchecked);
            }

            holder.countText.setText(String.valueOf(items.get(position).getNumberC()));
            holder.titleText.setText(String.valueOf(items.get(position).getNumberD()));
            holder.stageText.setText(items.get(position).getText());

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinding every row is what clears the highlight from the previously
                    // selected one.
                    selectedPosition = holder.getAbsoluteAdapterPosition();

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Example: with five packages the collapsed list has three rows and the expanded list
            // five; with two packages both give two.
            if (items == null || items.size() == 0) {
                return 0;
            }

            // The collapsed list shows at most three packages
            return expanded ? items.size() : Math.min(3, items.size());
        }
    }

    /**
     * Looks up the row views once per inflated gamePickerItem view; the container must be a
     * LinearLayout in that layout.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView titleText;
        public TextView countText;
        public TextView stageText;
        public ImageView iconView;

        public GameViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(ResourceIds.itemContainer);
            titleText = itemView.findViewById(ResourceIds.itemTitle);
            countText = itemView.findViewById(ResourceIds.itemCount);
            stageText = itemView.findViewById(ResourceIds.itemStage);
            iconView = itemView.findViewById(ResourceIds.itemIcon);
        }
    }
}
