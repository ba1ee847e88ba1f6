/*
 * Supplies StyledText rows to a list view and colors each row by its type: type 0 gets the default
 * text color and any other type gets the accent color. getView ignores convertView and inflates a
 * fresh row on every call.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.content.StyledText;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {

    public final Context context;
    public final LayoutInflater inflater;
    public final ArrayList items;

    public TextListAdapter(Context context, ArrayList values) {
        this.context = context;
        items = values;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = inflater.inflate(ResourceIdsPrimary.textListItemLayout, parent, false);
        TextView textView = rowView.findViewById(ResourceIds.listItemText);
        textView.setText(((StyledText) items.get(position)).getText());
        // Example: items of type 0, 1 and 5 are drawn in default, accent and accent colors.
        if (((StyledText) items.get(position)).getType() == 0) {
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(context, ColorIds.textDefault));
        } else {
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(context, ColorIds.textAccent));
        }
        return rowView;
    }
}
