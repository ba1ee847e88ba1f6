/*
 * Observes content changes and, on each one, tells a VolumeListener whether the music stream
 * volume is above a tenth of its maximum.
 */
package app.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * A ContentObserver for the AudioManager's STREAM_MUSIC volume.
 */
public class VolumeObserver extends ContentObserver {
    public AudioManager audioManager;
    public VolumeListener listener;

    public interface VolumeListener {
        void onVolumeChanged(boolean isOn);
    }

    public VolumeObserver(Context context, Handler handler, VolumeListener listener) {
        super(handler);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;         // don't report changes made by the app itself
    }

    @Override
    public void onChange(boolean selfChange) {
        if (listener != null) {
            // Both values are cast to float so the division is not integer division. With a
            // maximum of 15, level 1 gives 0.067 and reports off, while level 2 gives 0.133 and
            // reports on.
            float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float max = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // ratio above ~0.1 counts as "on", below as "off/muted"
            boolean soundOn = (currentVolume / max) > 0.1f;
            listener.onVolumeChanged(soundOn);
        }
    }
}
