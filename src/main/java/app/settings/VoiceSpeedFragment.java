/*
 * Lets the user set two voice playback speeds, one for words (type 2) and one for phrases (any
 * other type, here 3), each with a seek bar whose 0 to 100 progress maps linearly onto 0.5 to 2.0.
 * Releasing the bar or pressing the reset row stores the new speed in settings, uploads it through
 * SyncManager and plays one random audio clip from the matching database at that speed. A
 * SoundEffectPlayer is created on first playback and reused, and onDestroy cancels its pending
 * playback and calls the optional ReleaseListener.
 */
package app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;
import app.progress.SyncManager;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;
import com.norvotix.utils.AppUtils;
import endgame.InAppNotifications;

public class VoiceSpeedFragment extends BaseFragment
{
    /**
     * Callback handed in through setListener and called from onDestroy.
     */
    public interface ReleaseListener
    {
        void release();
    }

    public final float maxSpeed = 2.0f;
    public final float minSpeed = 0.5f;

    /**
     * Equals 1.5, the span of speeds that the 100 seek bar steps cover.
     */
    public final float speedRange = maxSpeed - minSpeed;

    public ReleaseListener listener;
    /**
     * Created lazily by playRandomAudio and kept for later clips.
     */
    public SoundEffectPlayer player;

    public void setListener(ReleaseListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.voiceSpeedLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        View wordsRow = view.findViewById(ResourceIds.wordsSpeedRow);
        View phrasesRow = view.findViewById(ResourceIds.phrasesSpeedRow);

        setupSpeedRow(wordsRow, 2);
        setupSpeedRow(phrasesRow, 3);
    }

    /**
     * Fills one speed row chosen by type and wires its seek bar and reset button; does nothing
     * without a context. trackScreen runs once per row, so twice per created view.
     */
    public final void setupSpeedRow(View root, int type)
    {
        if(getContext() != null)
        {
            trackScreen(31);

            float currentSpeed;
            if (type == 2)
            {
                currentSpeed = settings.getWordsSpeed();
            }
            else
            {
                currentSpeed = settings.getPhrasesSpeed();
            }

            // Only the upper bound is applied here; a stored 2.5 shows as 2.0, while 1.25 stays
            // 1.25.
            float speed = Math.min(currentSpeed, maxSpeed);

            TextView titleView = root.findViewById(ResourceIds.speedTitle);
            TextView subtitleView = root.findViewById(ResourceIds.speedDescription);
            TextView valueView = root.findViewById(ResourceIds.speedValue);
            SeekBar seekBar = root.findViewById(ResourceIds.speedSeekBar);
            LinearLayout touchLayout = root.findViewById(ResourceIds.speedResetButton);

            titleView.setText(getResources().getString(type == 2 ? StringIds.wordsSpeedTitle : StringIds.phrasesSpeedTitle));
            subtitleView.setText(getResources().getString(type == 2 ? StringIds.wordsSpeedDescription : StringIds.phrasesSpeedDescription));
            valueView.setText(getResources().getString(StringIds.speedValueFormat, String.valueOf(AppUtils.roundFloat(speed, 1))));

            // seek bar progress 0..100 maps linearly onto minSpeed..maxSpeed
            int progress = Math.round(((speed - minSpeed) / speedRange) * 100f);

            seekBar.setMax(100);

            // Example: a speed of 1.25 gives (0.75 / 1.5) × 100 = 50, and 2.0 gives 100.
            seekBar.setProgress(progress);

            seekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.seekBarThumb));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Updates only the label, on every change including programmatic ones;
                    // progress 37 gives 0.5 + 0.37 × 1.5 = 1.055 before AppUtils.roundFloat.
                    // Nothing is saved here.
                    float value = AppUtils.roundFloat(minSpeed + (progress / 100f) * speedRange, 1);
                    valueView.setText(getResources().getString(StringIds.speedValueFormat, String.valueOf(value)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Saving happens only on release, so one drag causes one settings write, one
                    // upload and one sample clip, using the same formula as the label.
                    float newSpeed = AppUtils.roundFloat(minSpeed + (seekBar.getProgress() / 100f) * speedRange, 1);

                    saveSpeedSetting(type, newSpeed);

                    playRandomAudio(type, newSpeed);

                    new InAppNotifications().removeGlobalNotification(getContext(), 48);
                }
            });

            // resets the speed to normal
            new TouchFadeListener(touchLayout, true).setClickFilter(v ->
            {
                // (1.0 − 0.5) / 1.5 × 100 = 33.33 rounds to 33, which maps back to 0.995 rather
                // than 1.0, so the label is set to 1.0 after setProgress, overwriting what
                // onProgressChanged just wrote, and exactly 1.0 is saved.
                int resetProgress = Math.round(((1.0f - minSpeed) / speedRange) * 100f);

                seekBar.setProgress(resetProgress);
                valueView.setText(getResources().getString(StringIds.speedValueFormat, String.valueOf(1.0f)));

                saveSpeedSetting(type, 1.0f);

                playRandomAudio(type, 1.0f);
                return false;
            });
        }
    }

    public final void playRandomAudio(int type, float speed)
    {
        if (getContext() != null)
        {
            // Picks one random AudioID among presentations linked through GroupRelations to groups
            // whose LevelID is 1; the same query runs on the words database for type 2 and on the
            // phrases database otherwise.
            String sql = "Select AudioID " +
                    "from Presentations " +
                    "where PresentationID in (Select PresentationID " +
                    "from GroupRelations " +
                    "where GroupID in (Select GroupID " +
                    "from Groups " +
                    "where LevelID in (1))) order by random() limit 1";

            Cursor cursor = (type == 2 ? WordsDatabase.getInstance(getContext()) : PhrasesDatabase.getInstance(getContext())).rawQuery(sql);

            // An empty result plays nothing; the cursor is closed in both cases.
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    if (player == null)
                    {
                        player = new SoundEffectPlayer(getContext());
                    }

                    player.playWithDefaultId(type, cursor.getInt(0), speed);
                }

                cursor.close();
            }
        }
    }

    /**
     * Stores the speed locally for the row's type, then uploads it under key sr together with the
     * type, so words and phrases speeds stay apart.
     */
    public final void saveSpeedSetting(int type, float speed)
    {
        if(type == 2)
        {
            settings.setWordsSpeed(getContext(), speed);
        }
        else
        {
            settings.setPhrasesSpeed(getContext(), speed);
        }

        new SyncManager().uploadProgressForCourse(getContext(), "sr", type, speed);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(getView() != null)
        {
            // Focus lets the root view receive keys; only the release of the back key is consumed
            // and passed to goBack, and other events return false.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if(keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            goBack(31);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both the player and the listener are optional, so each is used only if it was set.
        if(player != null)
        {
            player.cancelPendingPlayback();
        }

        if(listener != null)
        {
            listener.release();
        }
    }
}
