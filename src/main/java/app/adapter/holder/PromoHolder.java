package app.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Week-goal row; WeekGoalController binds its item view. */
public class PromoHolder extends RecyclerView.ViewHolder {

    public PromoHolder(View itemView) {
        super(itemView);
    }
}
