/*
 * Row holders implement this to react when a drag or swipe starts and ends.
 */
package app.review2;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemSelectionListener {
    void onItemSelected(RecyclerView.ViewHolder viewHolder);
    void onItemCleared(RecyclerView.ViewHolder viewHolder);
}
