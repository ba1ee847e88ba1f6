/*
 * Drives long-press reordering of FavoriteAdapter rows through ItemTouchHelper. onMove forwards a
 * move to the adapter only when the two view types may swap. Row holders that implement
 * ItemSelectionListener are told when they are picked up and when they are released. Swiping is
 * switched off and its drawing is suppressed, so only drags take effect.
 */
package app.review2;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.report.ui.FavoriteAdapter;

public class ReviewItemTouchCallback extends ItemTouchHelper.Callback {

    public final FavoriteAdapter adapter;

    public ReviewItemTouchCallback(FavoriteAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Items may only be moved between matching view types (2 and 3 are interchangeable)
        if (source.getItemViewType() == 1 && target.getItemViewType() == 1 ||
                source.getItemViewType() == 2 && target.getItemViewType() == 2 ||
                source.getItemViewType() == 3 && target.getItemViewType() == 3 ||
                source.getItemViewType() == 2 && target.getItemViewType() == 3 ||
                source.getItemViewType() == 3 && target.getItemViewType() == 2
        ) {
            // Binding adapter positions report the move in the adapter's own indexing. Returning
            // true tells ItemTouchHelper the row now sits at the target; returning false keeps it
            // where it was.
            adapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            return true;
        }

        return false;

    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {

    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Swipe frames are not drawn, so a swipe gesture does not translate the row; drag frames
        // use the default drawing.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Any non-idle state, drag or swipe, notifies the holder before the default handling runs;
        // the release is reported from clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemSelectionListener) {
                ((ItemSelectionListener) viewHolder).onItemSelected(viewHolder);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemSelectionListener) {
            ((ItemSelectionListener) viewHolder).onItemCleared(viewHolder);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        // A grid allows drags in all four directions and sets no swipe flags. A list allows
        // vertical drags and declares start/end swipe flags, but isItemViewSwipeEnabled keeps
        // swipes from starting by touch.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        else
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }
}
