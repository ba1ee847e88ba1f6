package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ProductPurchase;

import app.media.TouchFadeListener;
import app.res.ColorRes;
import app.res.DimenRes;
import app.res.DrawableRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds;
import items.ListItem;

import java.util.ArrayList;

/**
 * Purchase offer list of the paywalls: one card per {@link ListItem}, the selected card at full
 * alpha with a margin. The flag given at construction marks the trial (or family) variant of the
 * yearly text. A tap selects the row and tells the listener, if any.
 */
public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.OfferViewHolder> {

    public interface SelectionListener {
        void onOfferSelected(ProductPurchase.OfferDetail offer);
    }

    private final Context context;
    private final ArrayList items;
    private final boolean trial;
    private final SelectionListener listener;
    private int selectedPosition;

    public PurchaseAdapter(Context context, ArrayList items, boolean trial, int selectedPosition, SelectionListener listener) {
        this.context = context;
        this.items = items;
        this.trial = trial;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    public ProductPurchase.OfferDetail getSelectedOffer() {
        return ((ListItem) items.get(selectedPosition)).getOffer();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ListItem) items.get(position)).getViewType();
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        switch (viewType) {
            case 1:
                layoutId = LayoutRes.planItemStandard;
                break;
            case 2:
                layoutId = LayoutRes.planItemTrial;
                break;
            default:
                layoutId = LayoutRes.planItemFeatured;
        }
        return new OfferViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final OfferViewHolder holder, int position) {
        final boolean isSelected = position == selectedPosition;
        final ProductPurchase.OfferDetail offer = ((ListItem) items.get(position)).getOffer();
        int margin = isSelected ? context.getResources().getDimensionPixelSize(DimenRes.cardMargin) : 0;
        int months = offer.getMonths();

        if (months > 3) {
            String price = AppUtils.getPriceTotal(context, offer.getPriceCurrencyCode(), offer.getPriceAmountMicros());
            if (holder.getItemViewType() == 2 && trial) {
                holder.titleView.setText(context.getString(StringRes.savings_trial_text, price));
            } else {
                holder.titleView.setText(context.getString(StringRes.savings_format, String.valueOf(months), price));
            }
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        holder.priceView.setText(context.getString(StringRes.price_format,
                AppUtils.getPricePerMonth(context, offer.getPriceCurrencyCode(), offer.getPriceAmountMicros(), months)));
        if (holder.getItemViewType() == 2) {
            holder.priceView.setTextColor(ContextCompat.getColor(context, ColorRes.colorHighlight));
        }

        if (holder.container instanceof CardView) {
            ((CardView) holder.container).setCardBackgroundColor(ContextCompat.getColor(context, isSelected ? ColorRes.colorSelectedBg : ColorRes.colorUnselectedBg));
        }
        if (holder.highlightView instanceof ConstraintLayout) {
            holder.highlightView.setBackground(ContextCompat.getDrawable(context, isSelected ? DrawableRes.selectedPlanBackground : DrawableRes.unselectedPlanBackground));
        } else if (holder.highlightView instanceof CardView) {
            ((CardView) holder.highlightView).setCardBackgroundColor(ContextCompat.getColor(context, isSelected ? ColorRes.colorSelectedCard : ColorRes.colorUnselectedCard));
        }
        if (holder.highlightView != null && holder.highlightView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) holder.highlightView.getLayoutParams()).setMargins(margin, margin, margin, margin);
            holder.highlightView.requestLayout();
        }

        if (holder.subtitleView != null) {
            if (months < 12) {
                holder.subtitleView.setText(months == 1 ? months + " " + context.getString(StringRes.month_singular) : months + " " + context.getString(StringRes.month_plural));
            } else if (holder.getItemViewType() == 2) {
                holder.subtitleView.setText(context.getString(StringRes.trial_label));
            } else {
                holder.subtitleView.setText(context.getString(StringRes.months_label, String.valueOf(months)));
            }
        }
        if (holder.badgeView != null) {
            if (months < 12) {
                holder.badgeView.setVisibility(View.GONE);
            } else if (offer.isFamily()) {
                holder.badgeView.setText(context.getString(trial ? StringRes.family_current : StringRes.family_default));
            } else {
                holder.badgeView.setText(context.getString(trial ? StringRes.subscription_current : StringRes.subscription_default));
            }
        }

        if (holder.container instanceof ViewGroup) {
            setTextAlpha((ViewGroup) holder.container, isSelected ? 1f : .5f);
        }

        new TouchFadeListener(holder.container, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                int pos = holder.getAbsoluteAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;
                selectedPosition = pos;
                if (listener != null) {
                    listener.onOfferSelected(offer);
                }
                notifyDataSetChanged();
                return false;
            }
        });
    }

    private void setTextAlpha(ViewGroup vg, float alpha) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) setTextAlpha((ViewGroup) v, alpha);
            else if (v instanceof TextView) v.setAlpha(alpha);
        }
    }

    public static class OfferViewHolder extends RecyclerView.ViewHolder {
        final View container, highlightView;
        final TextView titleView, priceView, subtitleView, badgeView;

        OfferViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.containerId);
            highlightView = itemView.findViewById(ViewIds.highlightId);
            titleView = itemView.findViewById(ViewIds.titleId);
            priceView = itemView.findViewById(ViewIds.priceId);
            subtitleView = itemView.findViewById(ViewIds.subtitleId);
            badgeView = itemView.findViewById(ViewIds.badgeId);
        }
    }
}
