package app.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Row of a stats view type that binds nothing. */
public class EmptyHolder extends RecyclerView.ViewHolder {

    public EmptyHolder(View itemView) {
        super(itemView);
    }
}
