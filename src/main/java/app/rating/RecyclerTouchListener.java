/*
 * Turns raw touches on a RecyclerView into item callbacks, reporting a hold while a finger moves
 * over a cell and a release for any other action. Intercepting every gesture sends all events to
 * onTouchEvent, so the cells themselves never handle touches. The last touched position is
 * remembered so that a finger leaving the row still releases the last cell.
 */
package app.rating;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Adapter position of the last cell under the finger; -1 until one is touched.
     */
    public int lastPosition = -1;
    public ItemClickListener listener;

    public RecyclerTouchListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (listener == null) return;

        if (child != null) {
            lastPosition = rv.getChildAdapterPosition(child);
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
                listener.onItemHold(lastPosition);
            } else {
                // Any action other than a move over a cell, such as lifting the finger, counts as
                // a release of that cell.
                listener.onItemRelease(lastPosition);
            }
        } else if (lastPosition != -1){
            listener.onItemRelease(lastPosition);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Claiming every gesture keeps child views and scrolling from receiving these touches.
        return true;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // do nothing
    }

    public interface ItemClickListener {
        void onItemHold(int position);
        void onItemRelease(int position);
    }
}
