/*
 * Shows a settings screen of five slider rows, each picking a numeric limit; every new value is
 * stored locally and then uploaded through SyncManager. onViewCreated reads the preferred language
 * and the remote config limits, then hands each row view to setupRow with its storage keys (offset
 * and step), minimum, current value and string ids. setupRow wires up the slider, labels and reset
 * button of one row. The slider holds values relative to the row minimum, and its maximum grows in
 * steps of 100 through roundToStep. When the fragment is destroyed, an optional DestroyListener is
 * notified.
 */
package app.settings;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.config.FavoriteLimitsConfig;
import app.progress.SyncManager;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class SeekBarFragment extends BaseFragment {
    /**
     * Holds the last value loaded or committed by any row. Each setupRow call and each row's
     * stop-touch and reset handlers overwrite it, so all five rows share this one field.
     */
    public int selectedValue;

    /**
     * Optional callback, set through setListener and run from onDestroy.
     */
    public DestroyListener listener;

    public interface DestroyListener {
        void onDestroyed();
    }

    public void setListener(DestroyListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentLimits, container, false);
    }

    // Picks the slider maximum that fits the given value
    public final int roundToStep(int value) {
        // Each boundary sits 10 below the max it returns, so below 390 the result always exceeds
        // the value by more than 10: 85 gives 100, 90 gives 200 and 250 gives 300. From 390 upward
        // the result stays at 500.
        if (value < 90)
            return 100;
        else if (value < 190)
            return 200;
        else if (value < 290)
            return 300;
        else if (value < 390)
            return 400;
        else
            return 500;
    }

    /**
     * Binds one row. type is the preferred-language value from onViewCreated, and step selects the
     * storage path. Step 0 writes the default index keyed by type. Any other step writes the
     * setting keyed by type, offset and step, the same key onViewCreated reads back through
     * getSettingInt. Nothing happens while the fragment is detached or when the row view is null.
     */
    public final void setupRow(final int type, final int offset, final int step, View rowView, int minValue, int value, int titleRes, int metricRes, int metricValueRes) {
        if (getContext() != null && rowView != null) {

            selectedValue = value;

            int selectedMaxValue = roundToStep(selectedValue);
            TextView viewTitle = rowView.findViewById(ResourceIds.limitTitle);
            TextView viewMetric = rowView.findViewById(ResourceIds.limitMetric);
            TextView currentText = rowView.findViewById(ResourceIds.limitCurrentValue);
            TextView minText = rowView.findViewById(ResourceIds.limitMinValue);
            TextView maxText = rowView.findViewById(ResourceIds.limitMaxValue);
            SeekBar seekBar = rowView.findViewById(ResourceIds.limitSeekBar);
            LinearLayout resetValue = rowView.findViewById(ResourceIds.limitResetButton);
            viewTitle.setText(getResources().getString(titleRes));
            viewMetric.setText(getResources().getString(metricRes));
            minText.setText(getResources().getString(metricValueRes, String.valueOf(minValue)));
            maxText.setText(getResources().getString(metricValueRes, String.valueOf(selectedMaxValue)));
            currentText.setText(getResources().getString(metricValueRes, String.valueOf(selectedValue)));
            // A SeekBar counts up from 0, so the bar stores value minus minValue and the labels
            // add minValue back. Example: minValue 10 and value 150 give roundToStep(150) = 200, a
            // bar max of 190 and a progress of 140, with labels 10, 150 and 200.
            seekBar.setMax(selectedMaxValue - minValue);
            seekBar.setProgress(selectedValue - minValue);
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), DrawableIds.seekbarThumbCircle));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates the current-value label on every progress change, whether or not the
                    // user made it. Nothing is saved until the touch ends.
                    currentText.setText(getResources().getString(metricValueRes, String.valueOf(progress + minValue)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    // On release the value is committed and the max is recomputed from it.
                    // Dragging a 10 to 100 bar to its end gives a value of 100, so roundToStep
                    // returns 200, the max label becomes 200 and the bar max animates from 90 to
                    // 190, leaving room to drag further next time.
                    selectedValue = progress + minValue;
                    int dynamicMax = roundToStep(selectedValue);
                    maxText.setText(getResources().getString(metricValueRes, String.valueOf(dynamicMax)));
                    currentText.setText(getResources().getString(metricValueRes, String.valueOf(selectedValue)));

                    animateMax(seekBar, dynamicMax - minValue);

                    // This is the same branch the reset handler uses: the value is stored locally
                    // first, then uploaded under the same "ir" key with the matching offset and
                    // step.
                    if (step == 0) {
                        AppPreferences.setSettingDefaultIndex(getContext(), type, "ir", selectedValue);
                        new SyncManager().uploadProgress(getContext(), "ir", selectedValue);
                    } else {
                        AppPreferences.setSetting(getContext(), type, offset, "ir", step, selectedValue);
                        new SyncManager().uploadProgressValue(getContext(), "ir", offset, step, selectedValue);
                    }

                }
            });

            // Reset sets the row back to its minimum and shrinks the max to roundToStep(minValue);
            // for a minimum of 10 that gives a label of 100 and a bar max of 90. The minimum is
            // then saved and uploaded through the same branch as a drag.
            new TouchFadeListener(resetValue, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {

                    selectedValue = minValue;
                    int dynamicMax = roundToStep(selectedValue);

                    maxText.setText(getResources().getString(metricValueRes, String.valueOf(dynamicMax)));
                    currentText.setText(getResources().getString(metricValueRes, String.valueOf(selectedValue)));

                    // setMax runs first, so ProgressBar clamps any old progress to the smaller
                    // range; the progress is then set to 0 to match the minimum.
                    seekBar.setMax(dynamicMax - minValue);
                    seekBar.setProgress(0);
                    animateProgress(seekBar, selectedValue - minValue);

                    if (step == 0) {
                        AppPreferences.setSettingDefaultIndex(getContext(), type, "ir", selectedValue);
                        new SyncManager().uploadProgress(getContext(), "ir", selectedValue);
                    } else {
                        AppPreferences.setSetting(getContext(), type, offset, "ir", step, selectedValue);
                        new SyncManager().uploadProgressValue(getContext(), "ir", offset, step, selectedValue);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Animates the bar maximum from its current value to targetMax over 350 ms with an
     * accelerate-decelerate curve, setting the max on each frame.
     */
    public final void animateMax(SeekBar seekBar, int targetMax) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getMax(), targetMax);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setMax((Integer) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Works like animateMax but moves the progress instead; its second argument is the target
     * progress, not a maximum.
     */
    public final void animateProgress(SeekBar seekBar, int targetMax) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), targetMax);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekBar.setProgress((Integer) animation.getAnimatedValue());
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            openScreen(32);
            // Every stored limit below is keyed by this type, so each preferred-language value
            // keeps its own set of limits.
            int type = AppUtils.getPreferredLanguage(getContext());
            FavoriteLimitsConfig limits = new RemoteConfigReader().getFavoriteLimits(getContext());
            // Only children 0, 2, 3, 5 and 6 of limitRows are bound; indexes 1 and 4 are left
            // alone. The first row uses step 0 with the remote config minLimit and limit, so it
            // takes the default-index storage path.
            setupRow(type, 0, 0, ((LinearLayout) view.findViewById(ResourceIds.limitRows)).getChildAt(0), limits.minLimit, limits.limit, StringIds.repetitionTitle, StringIds.repetitionWarning, StringIds.repetitionMetricValue);
            // The other four rows pair offset 2 or 3 with step 1 or 2. Each takes its minimum from
            // the remote config minValue and its start value from getSettingInt, using the same
            // type, offset, "ir" and step that setupRow writes back.
            setupRow(type, 2, 1, ((LinearLayout) view.findViewById(ResourceIds.limitRows)).getChildAt(2), new RemoteConfigReader().getFavoriteLimits(getContext()).minValue, AppPreferences.getSettingInt(getContext(), type, 2, "ir", 1), StringIds.learnTitle, StringIds.learnMetric, StringIds.favoritesMetricValue);
            setupRow(type, 2, 2, ((LinearLayout) view.findViewById(ResourceIds.limitRows)).getChildAt(3), new RemoteConfigReader().getFavoriteLimits(getContext()).minValue, AppPreferences.getSettingInt(getContext(), type, 2, "ir", 2), StringIds.revisionTitle, StringIds.learnMetric, StringIds.favoritesMetricValue);
            setupRow(type, 3, 1, ((LinearLayout) view.findViewById(ResourceIds.limitRows)).getChildAt(5), new RemoteConfigReader().getFavoriteLimits(getContext()).minValue, AppPreferences.getSettingInt(getContext(), type, 3, "ir", 1), StringIds.learnTitle, StringIds.writeLearnMetric, StringIds.writeFavoritesMetricValue);
            setupRow(type, 3, 2, ((LinearLayout) view.findViewById(ResourceIds.limitRows)).getChildAt(6), new RemoteConfigReader().getFavoriteLimits(getContext()).minValue, AppPreferences.getSettingInt(getContext(), type, 3, "ir", 2), StringIds.revisionTitle, StringIds.writeLearnMetric, StringIds.writeFavoritesMetricValue);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus in touch mode lets the root view's key listener receive key events. On release,
        // the back key closes screen 32, matching openScreen(32) in onViewCreated, and consumes
        // the event; other keys fall through.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeScreen(32);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener runs after the base class teardown, and only while the fragment still has a
        // context and a listener has been set.
        if (getContext() != null && listener != null) {
            listener.onDestroyed();
        }
    }
}
