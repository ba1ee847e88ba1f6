/*
 * Lets the user pick a repeat count for the favorites reminder with a seek bar and saves each
 * committed value locally and remotely. onViewCreated reads the user level and the configured
 * limits, then fills the labels and wires the seek bar, reset and close controls. The bar's scale
 * is a rounded ceiling above the current value, so releasing near the top grows the scale with an
 * animation. Closing first notifies any registered OnDoneListener through a lazily created holder,
 * then passes this fragment to AppUtils.showFragment.
 */
package app.lesson2;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.config.FavoriteLimitsConfig;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.progress.SyncManager;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import compat.ColorUtils;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class ReminderFragment extends Fragment {

    /**
     * Wraps the callback so a listener can be set before or after the holder is first requested,
     * without a separate null state in the fragment.
     */
    public static class ListenerHolder {

        public OnDoneListener listener;

        public ListenerHolder() {

        }

    }

    public interface OnDoneListener {
        void onDone();
    }

    public ListenerHolder listenerHolder;

    /**
     * Creates the holder on first use and returns that same instance afterwards.
     */
    public final ListenerHolder getListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }

        return listenerHolder = new ListenerHolder();
    }

    /**
     * The listener runs before the fragment is passed to AppUtils.showFragment, so it is notified
     * while this fragment is still active; with no listener it only does the latter.
     */
    public void close() {
        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onDone();
        }

        AppUtils.showFragment(getActivity(), this);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        getListenerHolder().listener = listener;
    }

    /**
     * Stays 30 until onViewCreated replaces it with the configured current value; after that it
     * follows each committed seek or reset.
     */
    public int intervalValue = 30;
    public int userLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_reminder, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in the lesson screen, the root view takes focus so a back-key release closes it the
        // same way as the close button.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            View.OnKeyListener keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                        return true;
                    }
                    return false;
                }
            };
            getView().setOnKeyListener(keyListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            // The user level is the slot under which the "ir" setting is stored on every save
            // below.
            userLevel = AppUtils.getOrCreateStoredValue(getContext());
            FavoriteLimitsConfig favoriteLimits = new RemoteConfigReader().getFavoriteLimits(getContext());
            intervalValue = favoriteLimits.currentValue;
            final int minValue = favoriteLimits.minValue;
            // The upper end shown depends on the current value, not on a configured maximum. For
            // example, min 10 and current 30 give a top of 100, a bar range of 0 to 90 and a
            // progress of 20.
            int maxValue = roundToStep(intervalValue);

            View close = view.findViewById(ResourceIds.close);
            TextView title = view.findViewById(ResourceIds.title);
            TextView description = view.findViewById(ResourceIds.description);

            TextView note = view.findViewById(ResourceIds.note);
            final TextView currentValue = view.findViewById(ResourceIds.currentValue);
            final TextView minText = view.findViewById(ResourceIds.minValue);
            final TextView maxText = view.findViewById(ResourceIds.maxValue);
            final SeekBar seekBar = view.findViewById(ResourceIds.seekBar);

            final LinearLayout resetButton = view.findViewById(ResourceIds.resetButton);

            title.setText(getResources().getString(StringIds.favorites_lesson_reminder));
            description.setText(getResources().getString(StringIds.favorites_lesson_reminder_description));
            note.setText(getResources().getString(StringIds.favorites_lesson_reminder_note));

            minText.setText(getResources().getString(StringIds.value_word_times, String.valueOf(minValue)));
            maxText.setText(getResources().getString(StringIds.value_word_times, String.valueOf(maxValue)));

            currentValue.setText(getResources().getString(StringIds.value_word_times, String.valueOf(intervalValue)));

            // The SeekBar range starts at zero, so every progress value is offset by minValue to
            // get the count shown.
            seekBar.setMax(maxValue - minValue);
            seekBar.setProgress(intervalValue - minValue);
            seekBar.setThumb(ColorUtils.getDrawable(getContext(), DrawableIds.seekbar_thumb));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates only the label while dragging; nothing is stored until the touch
                    // ends.
                    currentValue.setText(getResources().getString(StringIds.value_word_times, String.valueOf(progress + minValue)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Despite its name this holds the progress, not the maximum. Continuing the
                    // example, releasing at progress 80 gives 90, which rounds to a top of 200, so
                    // the bar's max animates from 90 to 190.
                    int seekBarMax = seekBar.getProgress();
                    intervalValue = (seekBarMax + minValue);
                    int scaleMax = roundToStep(intervalValue);

                    maxText.setText(getResources().getString(StringIds.value_word_times, String.valueOf(scaleMax)));
                    currentValue.setText(getResources().getString(StringIds.value_word_times, String.valueOf(intervalValue)));

                    animateMax(seekBar, scaleMax - minValue);

                    // save value
                    AppPreferences.setSettingDefaultIndex(getContext(), userLevel, "ir", intervalValue);

                    SyncManager syncManager = new SyncManager();
                    syncManager.uploadProgress(getContext(), "ir", intervalValue);
                }
            });

            TouchFadeListener resetListener = new TouchFadeListener(resetButton, true);
            resetListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // Resetting jumps back to the minimum, recomputes the top from it and sets the
                    // range at once without animation, then saves and uploads like a committed
                    // drag.
                    intervalValue = minValue;
                    int maxValue = roundToStep(intervalValue);
                    maxText.setText(getResources().getString(StringIds.value_word_times, String.valueOf(maxValue)));
                    currentValue.setText(getResources().getString(StringIds.value_word_times, String.valueOf(intervalValue)));

                    seekBar.setMax(maxValue - minValue);
                    seekBar.setProgress(0);
                    animateProgress(seekBar, intervalValue - minValue);

                    AppPreferences.setSettingDefaultIndex(getContext(), userLevel, "ir", intervalValue);

                    SyncManager syncManager = new SyncManager();
                    syncManager.uploadProgress(getContext(), "ir", intervalValue);
                    return false;
                }
            });

            TouchFadeListener closeListener = new TouchFadeListener(close, true);
            closeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    close();
                    return false;
                }
            });

        }
    }

    /**
     * Maps a value to a scale top in steps of 100, leaving headroom of at least 10. For example,
     * 89 gives 100, 150 gives 200, 389 gives 400, and anything 390 or more gives 500.
     */
    private int roundToStep(int raw) {
        if (raw < 90) return 100;
        if (raw < 190) return 200;
        if (raw < 290) return 300;
        if (raw < 390) return 400;

        return 500;
    }

    /**
     * Moves the bar's maximum from its current value to target over 350 ms, setting the max on
     * each animation frame so the scale changes smoothly.
     */
    private void animateMax(SeekBar seekBar, int target) {
        ValueAnimator anim = ValueAnimator.ofInt(seekBar.getMax(), target);
        anim.setDuration(350);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setMax((int) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Works like animateMax, but animates the progress instead of the maximum.
     */
    private void animateProgress(SeekBar seekBar, int target) {
        ValueAnimator anim = ValueAnimator.ofInt(seekBar.getProgress(), target);
        anim.setDuration(350);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setProgress((int) animation.getAnimatedValue());
            }
        });
    }

}
