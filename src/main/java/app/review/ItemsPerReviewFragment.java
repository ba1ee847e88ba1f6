/*
 * Shows a seek bar whose progress is offset by the remote minimum, so that progress 0 means min
 * items. The screen reads the stored count from AppPreferences, writes it back when the user lets
 * go of the bar, and then notifies an optional listener. The close control and the Back key both
 * remove the fragment through AppUtils.
 */
package app.review;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.config.FavoriteLimitsConfig;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.R;

/**
 * Review sub-screen: how many items one review takes for an app (argument AppID) and list
 * (subtopicID 3 = setting index 1, others index 2), stored as the course's "ir" setting, within the
 * remote favourite limits. Each change is saved at once and reported to the listener.
 */
public class ItemsPerReviewFragment extends Fragment {

    /**
     * Called after each saved change, so the owner can refresh whatever shows the count.
     */
    public interface ItemsChangedListener {
        void onItemsChanged();
    }

    private ItemsChangedListener itemsChangedListener;

    public void setItemsChangedListener(ItemsChangedListener listener) {
        this.itemsChangedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.items_per_review_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) return;

        Bundle args = getArguments();
        final int appId = args != null ? args.getInt("AppID", 2) : 2;
        // subtopicID 3 selects setting index 1. Any other value, including a missing argument read
        // as 0, selects index 2.
        final int index = (args != null ? args.getInt("subtopicID", 0) : 0) == 3 ? 1 : 2;
        final int course = AppUtils.getOrCreateStoredValue(getContext());
        // min and limit come from the remote configuration each time the view is created, so a
        // changed config takes effect on the next opening.
        FavoriteLimitsConfig limits = new RemoteConfigReader().getFavoriteLimits(getContext());
        final int min = limits.minValue;

        final TextView valueText = view.findViewById(R.id.itemsPerReviewValue);
        SeekBar seekBar = view.findViewById(R.id.itemsPerReviewSeekBar);
        // Progress runs from 0 to limit minus min. For example, min 5 and limit 20 give a maximum
        // of 15. If limit is below min, the maximum is clamped to 0 rather than set negative.
        seekBar.setMax(Math.max(0, limits.limit - min));
        int current = AppPreferences.getSettingInt(getContext(), course, appId, "ir", index);
        // The stored count is turned into progress by subtracting min. With min 5, a stored 8
        // becomes progress 3, and a value below min becomes progress 0.
        seekBar.setProgress(Math.max(0, current - min));
        valueText.setText(String.valueOf(current));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // This updates only the label while dragging, showing progress plus min; progress
                // 3 with min 5 shows 8. Nothing is saved until tracking stops.
                valueText.setText(String.valueOf(progress + min));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The fragment may have been detached by the time the touch ends. Without a
                // context, nothing is saved and no listener is called.
                if (getContext() == null) return;
                // The count is stored as progress plus min, the inverse of the load step, so a
                // later load restores the same bar position.
                AppPreferences.setSetting(getContext(), course, appId, "ir", index, bar.getProgress() + min);
                if (itemsChangedListener != null) {
                    itemsChangedListener.onItemsChanged();
                }
            }
        });

        new TouchFadeListener(view.findViewById(R.id.itemsPerReviewClose), true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                close();
                return false;
            }
        });

        // A key listener only receives events while its view has focus. That is why the root view
        // is made focusable and asks for focus here.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // Reacting only to ACTION_UP closes the screen once per Back press instead of on both
            // key down and key up.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
            return false;
        });
    }

    /** Removes this screen. */
    public void close() {
        // Once detached, getActivity() is null and close() does nothing.
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
