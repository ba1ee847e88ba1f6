/*
 * Binds the store rows of a RecyclerView from a list of StoreItem. Each row is checked in order as
 * a guest-pass row, a course access row built from its PurchaseState, an offer row or a
 * lifetime-product row. Taps go out through ItemListener: a row that is not owned reports itself
 * for selection, and the action button either reports unsubscribe or resubscribe or opens a family
 * plan's document. selectedPosition marks the one highlighted row. setItems takes it from the
 * first item flagged selected and setSelectedPosition replaces it, and each redraws all rows.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.utils.ProductPurchase;

import java.util.ArrayList;

import app.media.TouchFadeListener;
import app.model.PurchaseState;
import app.model.StoreItem;

/**
 * Rows of the store list (StoreCoursesFragment): offers and lifetime products to pick, course
 * access rows (subscribe / unsubscribe with flowers) and the guest-pass row. One row is
 * highlighted as selected; tapping a purchasable row selects it through the listener.
 */
public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.Holder> {

    /**
     * onItemAction fires on taps on rows that are not owned, onDocumentOpen on the family button,
     * and onStateAction on the subscribe button.
     */
    public interface ItemListener {
        void onItemAction(StoreItem item, int position);

        void onDocumentOpen(String offerId);

        void onStateAction(PurchaseState purchaseState);
    }

    public final Context context;
    public ArrayList<StoreItem> items;
    public ItemListener itemListener;
    /**
     * -1 when no row is highlighted.
     */
    public int selectedPosition;

    public StoreAdapter(Context context, ArrayList<StoreItem> items) {
        this.context = context;
        setItems(items);
    }

    public void setItems(ArrayList<StoreItem> items) {
        // null becomes an empty list, so the count and the binding below always get a list.
        this.items = items != null ? items : new ArrayList<>();
        selectedPosition = -1;
        // Only the first item flagged selected is used; any later flags are ignored.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSelected()) {
                selectedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // The type reaches the recycler, but every type is inflated from the same layout and told
        // apart in onBindViewHolder.
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.store_item_offer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        StoreItem item = items.get(position);
        // The selected row gets a translucent teal highlight with alpha 40 of 255.
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.argb(40, 0, 150, 136) : Color.TRANSPARENT);
        holder.details.setText(item.getDetailsText() != null ? item.getDetailsText() : "");
        holder.footer.setText(item.getFooterText() != null ? item.getFooterText() : "");
        // Holders are reused, so the action button is hidden and the texts are reset on each bind;
        // the branches below show the button again where needed.
        holder.action.setVisibility(View.GONE);

        // The guest-pass row has no price and no tap handler, so a tap cannot select it.
        if (item.getType() == 0) {
            holder.title.setText(context.getString(R.string.store_guest_pass));
            holder.price.setText("");
            holder.itemView.setOnClickListener(null);
            return;
        }

        // A course access row takes precedence over offer and lifetime data on the same item.
        if (item.getPurchaseState() != null) {
            PurchaseState state = item.getPurchaseState();
            holder.title.setText(state.getName());
            // Without a subtitle, the price reads as the subscribe-with-flowers text formatted
            // with the state's price.
            holder.price.setText(state.getSubtitle() != null ? state.getSubtitle()
                    : context.getString(R.string.store_subscribe_flowers, state.getPrice()));
            // Subscribed (6) rows offer unsubscribe, recently ended (7) rows offer resubscribe.
            if (state.getState() == 6 || state.getState() == 7) {
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setText(context.getString(state.getState() == 6 ? R.string.store_unsubscribe : R.string.store_resubscribe));
                // The lambda captures this bind's state, so a recycled holder gets the right state
                // once it is bound again.
                new TouchFadeListener(holder.action, true).setClickFilter(v -> {
                    if (itemListener != null) itemListener.onStateAction(state);
                    return false;
                });
            }
        } else if (item.getOffer() != null) {
            ProductPurchase.OfferDetail offer = item.getOffer();
            holder.title.setText(item.getTitle() != null ? item.getTitle()
                    : context.getString(R.string.store_months, offer.getMonths()));
            // Owned rows show the owned label. Other rows show the optional price text, two spaces
            // and then the formatted store price, or only the formatted price.
            holder.price.setText(item.isOwned() ? context.getString(R.string.store_owned)
                    : item.getPriceText() != null ? item.getPriceText() + "  " + nonNull(offer.getFormattedPrice())
                    : nonNull(offer.getFormattedPrice()));
            // An owned family plan opens its member list.
            if (item.isOwned() && offer.isFamily()) {
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setText(context.getString(R.string.store_manage_family));
                new TouchFadeListener(holder.action, true).setClickFilter(v -> {
                    if (itemListener != null) itemListener.onDocumentOpen(offer.getDocumentId());
                    return false;
                });
            }
        } else if (item.getLifetimeProduct() != null) {
            holder.title.setText(context.getString(R.string.store_lifetime));
            holder.price.setText(item.isOwned() ? context.getString(R.string.store_owned)
                    : nonNull(item.getLifetimeProduct().getProduct().getOneTimeOffer().getFormattedPrice()));
        }

        // Owned rows lose the tap handler, so they cannot be picked again.
        if (item.isOwned()) {
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setOnClickListener(v -> {
                // The position is read at tap time rather than bind time, so the current item is
                // reported even after rows move; NO_POSITION during a removal is ignored.
                int pos = holder.getAdapterPosition();
                if (itemListener != null && pos != RecyclerView.NO_POSITION) {
                    itemListener.onItemAction(items.get(pos), pos);
                }
            });
        }
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    /**
     * Caches the row's five text views so binding does not search the view tree again.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView price;
        public final TextView details;
        public final TextView footer;
        public final TextView action;

        public Holder(View view) {
            super(view);
            title = view.findViewById(R.id.storeItemTitle);
            price = view.findViewById(R.id.storeItemPrice);
            details = view.findViewById(R.id.storeItemDetails);
            footer = view.findViewById(R.id.storeItemFooter);
            action = view.findViewById(R.id.storeItemAction);
        }
    }
}
