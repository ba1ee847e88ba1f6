/*
 * Shows subscription offers as RecyclerView rows and keeps track of one selected row. Each item's
 * view type (0, 1 or 2) picks one of three row layouts and also decides how the row is styled
 * during binding. Tapping a row stores its adapter position in selectedPosition, tells the
 * listener, and rebinds every row. Rebinding gives the selected row full text opacity, a margin
 * and the selected colors, while every other row fades to half opacity. getSelectedProduct reads
 * the same selectedPosition, so it always returns the offer the user last tapped or the initial
 * index passed to the constructor.
 */
package app.store;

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

public class PlanListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final ArrayList items;
    public final SelectionListener listener;
    public boolean isPremium;
    /**
     * Index into items; getSelectedProduct reads it with no bounds check, so an empty list or an
     * out-of-range starting index throws IndexOutOfBoundsException there.
     */
    public int selectedPosition = 0;

    public interface SelectionListener {
        void onProductSelected(ProductPurchase.OfferDetail product);
    }

    public PlanListAdapter(Context context, ArrayList items, boolean isPremium, int selectedPosition, SelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.isPremium = isPremium;
        this.selectedPosition = selectedPosition;
    }

    public ProductPurchase.OfferDetail getSelectedProduct() {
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
        // The value returned here reaches onCreateViewHolder as its second argument and is checked
        // again in bindItem: 0 is the featured layout, 1 standard, 2 trial.
        return ((ListItem) items.get(position)).getViewType();
    }

    public void bindItem(
            final PlanViewHolder holder,
            final int position) {

        final boolean isSelected = position == selectedPosition;
        final ProductPurchase.OfferDetail product = ((ListItem) items.get(position)).getOffer();

        // Only the selected row gets the dimension-based margin on its highlight view; unselected
        // rows get 0, so the selected card looks inset.
        int margin = isSelected ? context.getResources().getDimensionPixelSize(DimenRes.cardMargin) : 0;

        float alpha = isSelected ? 1f : .5f;

        int months = product.getMonths();
        String count = "" + months + " ";

        // The savings title appears only for plans longer than three months; for example, a
        // 6-month offer shows it with the total price, while a 3-month offer hides it. Trial rows
        // use the trial wording instead when isPremium is set.
        if (product.getMonths() > 3) {
            holder.getTitleView().setVisibility(View.VISIBLE);
            String price = AppUtils.getPriceTotal(context, product.getPriceCurrencyCode(), product.getPriceAmountMicros());

            if (holder.getItemViewType() == 2 && isPremium) {
                holder.getTitleView().setText(context.getString(StringRes.savings_trial_text, price));
            } else {
                holder.getTitleView().setText(context.getString(StringRes.savings_format, String.valueOf(months), price));
            }
        } else {
            holder.getTitleView().setVisibility(View.GONE);
        }

        holder.getPriceView().setText(context.getString(StringRes.price_format, AppUtils.getPricePerMonth(context, product.getPriceCurrencyCode(), product.getPriceAmountMicros(), months)));


        // RecyclerView reuses holders only within the same view type, so this highlight color,
        // which is never set back here, stays on trial rows.
        if (holder.getItemViewType() == 2) {
            holder.getPriceView().setTextColor(ContextCompat.getColor(context, ColorRes.colorHighlight));
        }


        ((CardView) holder.getContainer()).setCardBackgroundColor(ContextCompat.getColor(context, isSelected ? ColorRes.colorSelectedBg : ColorRes.colorUnselectedBg));

        // The featured layout's highlight view is a ConstraintLayout that gets a drawable
        // background and new layout params. The other layouts cast it to CardView and change the
        // existing margin params in place, then call requestLayout. These casts only work if each
        // layout uses the matching view class.
        if (holder.getItemViewType() == 0) {
            ((ConstraintLayout) holder.getHighlightView()).setBackground(ContextCompat.getDrawable(context, isSelected ? DrawableRes.selectedPlanBackground : DrawableRes.unselectedPlanBackground));
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.getHighlightView().getLayoutParams();
            params.setMargins(margin, margin, margin, margin);
            holder.getHighlightView().setLayoutParams(params);
        } else {
            ((CardView) holder.getHighlightView()).setCardBackgroundColor(ContextCompat.getColor(context, isSelected ? ColorRes.colorSelectedCard : ColorRes.colorUnselectedCard));
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.getHighlightView().getLayoutParams();
            p.setMargins(margin, margin, margin, margin);
            holder.getHighlightView().requestLayout();
        }

        // findViewById returns null when a layout has no such id, so the subtitle and badge are
        // optional per layout.
        if (holder.getSubtitleView() != null) {

            if (holder.getItemViewType() == 2) {
                holder.getSubtitleView().setText(context.getString(StringRes.trial_label));
            } else {
                holder.getSubtitleView().setText(context.getString(StringRes.months_label, "6"));
            }
        }

        setAlphaRecursive((ViewGroup) holder.getContainer(), alpha);

        // A new listener is attached on every bind. The click records the holder's current adapter
        // position and notifies the listener. notifyDataSetChanged then rebinds all rows, so the
        // previously selected row also loses its highlight.
        new TouchFadeListener(holder.getContainer(), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                selectedPosition = holder.getAbsoluteAdapterPosition();
                if (listener != null) {
                    listener.onProductSelected(product);
                }
                notifyDataSetChanged();
                return false;
            }
        });

        // Badge text changes only for 12-month plans with one of two product ids, showing the
        // "current" wording when isPremium is set; any other product keeps the layout's own badge
        // text.
        if (holder.getBadgeView() != null && product.getMonths() == 12) {
            if (product.getProductId().equalsIgnoreCase("com.fel.one.subscription")) {
                holder.getBadgeView().setText(isPremium ? context.getString(StringRes.subscription_current) : context.getString(StringRes.subscription_default));
            }

            if (product.getProductId().equalsIgnoreCase("com.fel.one.family")) {
                holder.getBadgeView().setText(isPremium ? context.getString(StringRes.family_current) : context.getString(StringRes.family_default));
            }
        }

        if (holder.getBadgeView() != null) {
            holder.getBadgeView().setVisibility(View.VISIBLE);
        }

        // Plans under 12 months hide the badge that was just made visible and replace the earlier
        // subtitle with a month count, for example "1" with the singular word or "3" with the
        // plural.
        if (product.getMonths() < 12) {
            if (holder.getBadgeView() != null) {
                holder.getBadgeView().setVisibility(View.GONE);
            }

            if (holder.getSubtitleView() != null) {

                holder.getSubtitleView().setText(product.getMonths() == 1 ? product.getMonths() + " " + context.getResources().getString(StringRes.month_singular) : product.getMonths() + " " + context.getResources().getString(StringRes.month_plural));

            }
        }
    }

    // A helper method to set alpha to all text labels
    public final void setAlphaRecursive(ViewGroup vg, float alpha) {
        // Goes down through nested groups and sets alpha only on TextViews; images and other views
        // keep their opacity.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) setAlphaRecursive((ViewGroup) v, alpha);
            else if (v instanceof TextView) v.setAlpha(alpha);
        }
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int resId) {
        int layoutId;
        // The int here is the view type from getItemViewType; unknown values fall back to the
        // featured layout.
        switch (resId) {
            case 1:
                layoutId = LayoutRes.planItemStandard;
                break;
            case 2:
                layoutId = LayoutRes.planItemTrial;
                break;

            case 0:
            default:
                layoutId = LayoutRes.planItemFeatured;
        }

        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PlanViewHolder) holder, position);
    }

    /**
     * Caches the row's views once per inflated layout; any of them may be null if the layout lacks
     * that id.
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        public final View container,
                highlightView;
        public final TextView titleView,
                priceView,
                subtitleView,
                badgeView;

        public PlanViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(ViewIds.containerId);
            this.titleView = itemView.findViewById(ViewIds.titleId);

            this.highlightView = itemView.findViewById(ViewIds.highlightId);
            this.priceView = itemView.findViewById(ViewIds.priceId);
            this.subtitleView = itemView.findViewById(ViewIds.subtitleId);
            this.badgeView = itemView.findViewById(ViewIds.badgeId);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getPriceView() {
            return priceView;
        }

        public View getContainer() {
            return container;
        }

        public View getHighlightView() {
            return highlightView;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }

        public TextView getBadgeView() {
            return badgeView;
        }


    }

}
