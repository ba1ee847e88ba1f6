/*
 * Shows NotificationItem rows in a RecyclerView and keeps the list in step with stored
 * notifications: removeItem and clearAll first delete the stored copy through InAppNotifications,
 * then change the list and notify the RecyclerView. The list passed to the constructor is kept as
 * the same object, so removals here also change the caller's list. Click handlers are set in
 * onBindViewHolder, and the dismiss button goes through removeItem, so a dismissal from the row
 * and one from code take the same path.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.models.NotificationItem;
import app.res2.R;
import endgame.InAppNotifications;

/**
 * The in-app notification list. A row shows title, subtitle and message with up to two buttons:
 * the first starts the notification's action (onActionStarted, then onActionClick with its id),
 * the second dismisses it. Tapping the row reports onItemClick. A dismissed row is removed from
 * the list and from storage (InAppNotifications.removeNotification).
 */
public class NotificationItemAdapter extends RecyclerView.Adapter<NotificationItemAdapter.ViewHolder> {

    /**
     * onActionStarted and onActionClick are called one after the other with the same id.
     * onItemRemoved gets the position the row had before it was removed.
     */
    public interface ItemAdapterListener {
        void onActionStarted(int id);

        void onItemRemoved(int position);

        void onItemClick(NotificationItem item);

        void onActionClick(int id);
    }

    private final Context context;
    private final ArrayList<NotificationItem> items;
    private ItemAdapterListener listener;

    public NotificationItemAdapter(Context context, ArrayList<NotificationItem> items) {
        this.context = context;
        // A null list becomes an empty one, so isEmpty, getItemCount and clearAll never meet null.
        this.items = items != null ? items : new ArrayList<>();
    }

    public void setListener(ItemAdapterListener listener) {
        this.listener = listener;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Dismisses every row.
     */
    public void clearAll() {
        // One InAppNotifications serves every removal. Unlike removeItem, this does not call
        // onItemRemoved, and it redraws the whole list with notifyDataSetChanged.
        InAppNotifications notifications = new InAppNotifications();
        for (NotificationItem item : items) {
            notifications.removeNotification(context, item.getId(), item.getLanguageId());
        }
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored. This includes RecyclerView.NO_POSITION (-1), which
        // getAdapterPosition returns for a row that is no longer bound.
        if (position < 0 || position >= items.size()) {
            return;
        }
        NotificationItem item = items.remove(position);
        new InAppNotifications().removeNotification(context, item.getId(), item.getLanguageId());
        // The adapter is notified only after the item has left the list, so getItemCount already
        // matches when the RecyclerView asks.
        notifyItemRemoved(position);
        if (listener != null) {
            listener.onItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final NotificationItem item = items.get(position);
        setText(holder.title, item.getTitle());
        setText(holder.subtitle, item.getSubtitle());
        setText(holder.message, item.getMessage());
        String[] buttons = item.getButtons();
        // The first array entry labels the first button and the second entry the second. A missing
        // entry passes null, which hides that button.
        setText(holder.firstButton, buttons != null && buttons.length > 0 ? buttons[0] : null);
        setText(holder.secondButton, buttons != null && buttons.length > 1 ? buttons[1] : null);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        holder.firstButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onActionStarted(item.getId());
                listener.onActionClick(item.getId());
            }
        });
        // The position is read when the button is tapped, not when the row is bound, because
        // earlier removals may have shifted the row.
        holder.secondButton.setOnClickListener(v -> removeItem(holder.getAdapterPosition()));
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty field takes no room and the row collapses.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, subtitle, message;
        final Button firstButton, secondButton;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.notificationTitle);
            subtitle = view.findViewById(R.id.notificationSubtitle);
            message = view.findViewById(R.id.notificationMessage);
            firstButton = view.findViewById(R.id.notificationFirstButton);
            secondButton = view.findViewById(R.id.notificationSecondButton);
        }
    }
}
