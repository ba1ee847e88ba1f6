/*
 * Edits the hands-free settings kept in AppPreferences: two counts under setting keys 2 and 3,
 * each driven by a seek bar, plus an on/off switch. Each seek bar's zero-based position maps to a
 * count one higher, which is shown in a label and saved as the bar moves. The on-screen back
 * button and the back key both run goBack. Tearing down the view posts RefreshEvent(1) on the
 * default EventBus.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import androidx.core.content.ContextCompat;

public class SettingsFragment extends Fragment {

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.handsFreeSettingsLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View settingsBack = view.findViewById(ResourceIds.backButton);

        // The touch filter runs the back action itself and then returns false.
        new TouchFadeListener(settingsBack, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View originalView) {
                goBack();
                return false;
            }
        });

        TextView soundsCounterText = view.findViewById(ResourceIds.firstCountText);
        // The label is filled here from the stored value because setProgress below notifies the
        // listener only when the position actually changes.
        int totalSounds = AppPreferences.getHandsFreeSetting(getActivity(), 2);
        if (totalSounds == 1)
            soundsCounterText.setText(getString(StringIds.countSingle));
        else soundsCounterText.setText(getString(StringIds.countFormat, String.valueOf(totalSounds)));
        ((TextView) view.findViewById(ResourceIds.firstMaxText)).setText(getString(StringIds.countFormat, String.valueOf(10)));

        SeekBar countSeekBar = view.findViewById(ResourceIds.firstCountSeekBar);
        countSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), DrawableIds.seekBarThumb));
        countSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Positions are zero-based and counts one-based: position 0 shows the single-count
                // text and saves 1, and position 4 shows and saves 5.
                progress++;
                if (progress == 1)
                    soundsCounterText.setText(getString(StringIds.countSingle));
                else soundsCounterText.setText(getString(StringIds.countFormat, String.valueOf(progress)));

                AppPreferences.setHandsFreeSetting(getActivity(), 2, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the final position again when the thumb is released, using the same +1
                // mapping.
                int progress = seekBar.getProgress();
                progress++;
                AppPreferences.setHandsFreeSetting(getActivity(), 2, progress);
            }
        });
        // Runs after the listener is attached, so a stored count of 3 moves the bar to 2 and
        // writes 3 back through onProgressChanged.
        countSeekBar.setProgress(totalSounds - 1);

        // Setting key 3 follows the same mapping and label rules as key 2 above.
        int boardSide = AppPreferences.getHandsFreeSetting(getActivity(), 3);
        TextView boardSideText = view.findViewById(ResourceIds.secondCountText);
        if (boardSide == 1)
            boardSideText.setText(getString(StringIds.countSingle));
        else boardSideText.setText(getString(StringIds.countFormat, String.valueOf(boardSide)));
        ((TextView) view.findViewById(ResourceIds.secondMaxText)).setText(getString(StringIds.countFormat, String.valueOf(10)));

        SeekBar sideSeekBar = view.findViewById(ResourceIds.secondCountSeekBar);
        sideSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), DrawableIds.seekBarThumb));
        sideSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress++;
                if (progress == 1)
                    boardSideText.setText(getString(StringIds.countSingle));
                else boardSideText.setText(getString(StringIds.countFormat, String.valueOf(progress)));

                AppPreferences.setHandsFreeSetting(getActivity(), 3, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                progress++;
                AppPreferences.setHandsFreeSetting(getActivity(), 3, progress);
            }
        });
        sideSeekBar.setProgress(boardSide - 1);

        SwitchCompat handSwitch = view.findViewById(ResourceIds.optionSwitch);
        // The checked state is set before the listener is attached, so the initial value is not
        // written back.
        handSwitch.setChecked(AppPreferences.isHandsFreeOptionEnabled(getActivity()));
        handSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setHandsFreeOptionEnabled(getActivity(), isChecked);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refocusing on every resume lets the root view receive the back key. Only the key-up of
        // back is consumed; every other key passes through.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void goBack() {
        if (getActivity() != null) {
            // AppUtils.showFragment runs before the back stack is popped, and nothing happens once
            // the fragment is detached.
            AppUtils.showFragment(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted on every view teardown, whether it comes through goBack or another path.
        EventBus.getDefault().post(new RefreshEvent(1));
    }
}
