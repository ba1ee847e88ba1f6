/*
 * The review-progress row's views are looked up once from the app.res2 ids when the row is
 * inflated. They are then handed out through getters, so the binder reaches them without further
 * lookups. The holder keeps no state of its own beyond these references.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import app.res2.R;

/** Review-progress row: loader, two tabs with a sliding indicator, the result grid and an info button. */
public class ProgressHolder extends RecyclerView.ViewHolder {

    private final LottieAnimationView lottieView;
    private final View percentView;
    private final TextView leftLabel;
    private final TextView rightLabel;
    /**
     * Kept as a LinearLayout, not a plain View, so its type is known to the binder, which may set
     * layout weights on its children.
     */
    private final LinearLayout weightView;
    /**
     * A nested list; it needs an adapter and a layout manager from the binder before it shows
     * anything.
     */
    private final RecyclerView gridView;
    private final View leftTab;
    private final View rightTab;
    private final View infoButton;

    public ProgressHolder(View itemView) {
        super(itemView);
        lottieView = itemView.findViewById(R.id.progressLottie);
        percentView = itemView.findViewById(R.id.progressPercent);
        leftLabel = itemView.findViewById(R.id.leftTabLabel);
        rightLabel = itemView.findViewById(R.id.rightTabLabel);
        weightView = itemView.findViewById(R.id.tabIndicatorWeight);
        gridView = itemView.findViewById(R.id.progressGrid);
        leftTab = itemView.findViewById(R.id.leftTabButton);
        rightTab = itemView.findViewById(R.id.rightTabButton);
        infoButton = itemView.findViewById(R.id.progressInfoButton);
    }

    public LottieAnimationView getLottieView() {
        return lottieView;
    }

    public View getPercentView() {
        return percentView;
    }

    public TextView getLeftLabel() {
        return leftLabel;
    }

    public TextView getRightLabel() {
        return rightLabel;
    }

    public LinearLayout getWeightView() {
        return weightView;
    }

    public RecyclerView getGridView() {
        return gridView;
    }

    public View getLeftTab() {
        return leftTab;
    }

    public View getRightTab() {
        return rightTab;
    }

    public View getInfoButton() {
        return infoButton;
    }
}
