/*
 * Compares an old and a new list of TaskItem for RecyclerView's DiffUtil. Items match by id and
 * contents match by equals. When the contents differ, a Bundle payload carries the new item so an
 * adapter can bind a partial update. Both lists are held by reference, not copied.
 */
package app.task;

import android.os.Bundle;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

import app.item.TaskItem;

public class DiffCallback extends DiffUtil.Callback {

    public ArrayList<TaskItem> oldList, newList;

    public DiffCallback(ArrayList<TaskItem> oldList, ArrayList<TaskItem> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }


    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }


    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the id alone, so an item whose id changed is treated as one removal plus one
        // insertion.
        return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Uses TaskItem.equals; DiffUtil asks this only for pairs whose ids already matched.
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    //called when the items are the same but their contents differ
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {

        TaskItem oldItem = oldList.get(oldItemPosition);
        TaskItem newItem = newList.get(newItemPosition);

        // Both checks write the same "newData" key, so a state change and a count change together
        // still produce one entry holding the new item.
        Bundle bundle = new Bundle();

        //here add all changes conditions
        if (oldItem.getState() != newItem.getState()) {
            bundle.putSerializable("newData", newItem);
        }


        // Compares the first three count entries one by one, so getCounts must return at least
        // three values for both items.
        if (oldItem.getCounts()[0] != newItem.getCounts()[0] || oldItem.getCounts()[1] != newItem.getCounts()[1] || oldItem.getCounts()[2] != newItem.getCounts()[2])
            bundle.putSerializable("newData", newItem);


        // Returning null when neither check fired makes DiffUtil report the change without a
        // payload, so the adapter rebinds the whole item.
        if (bundle.isEmpty())
            return null;
        else return bundle;
    }
}
