/*
 * Callback for asking the owner to begin dragging the given row holder.
 */
package app.review2;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
