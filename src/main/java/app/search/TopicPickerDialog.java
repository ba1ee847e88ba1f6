/*
 * Builds a full-screen dimmed overlay with a white column of rows centred on it. The row texts
 * come from the adapter of the languageSpinner found in the host activity. The selected position
 * is read when the rows are built, while the listener is read when a row is tapped. With no
 * spinner or adapter there are no rows, and a tap on the overlay just closes it.
 */
package app.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res2.ResourceIds;

/**
 * The search language picker, shown in dialogContainer over the filter panel: one row per entry
 * of the panel's language spinner; a tap reports the row's position and closes the picker, a tap
 * outside closes it.
 */
public class TopicPickerDialog extends Fragment {

    public interface OnSelectedListener {
        void onSelected(int position);
    }

    /**
     * -1 matches no row, so no row is marked until a position is set.
     */
    private int selectedPosition = -1;
    private OnSelectedListener listener;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(0x80000000);
        root.setClickable(true);
        root.setOnClickListener(v -> close());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        View spinner = getActivity() != null ? getActivity().findViewById(ResourceIds.languageSpinner) : null;
        Adapter names = spinner instanceof Spinner ? ((Spinner) spinner).getAdapter() : null;
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        // The null check in the loop condition means no rows are added when there is no spinner
        // adapter.
        for (int i = 0; names != null && i < names.getCount(); i++) {
            final int position = i;
            TextView row = new TextView(inflater.getContext());
            row.setText(String.valueOf(names.getItem(i)));
            row.setPadding(padding, padding, padding, padding);
            // The row at the chosen position is marked as selected.
            row.setSelected(i == selectedPosition);
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelected(position);
                }
                // Closing comes after the report, so the listener runs while the picker is still
                // added.
                close();
            });
            list.addView(row);
        }
        return root;
    }

    private void close() {
        if (isAdded()) {
            // isAdded skips the removal once the picker has left its manager.
            // commitAllowingStateLoss lets a tap close it even after the host's state has been
            // saved.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
