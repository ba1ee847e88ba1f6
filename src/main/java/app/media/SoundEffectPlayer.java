/*
 * Plays sound clips through Android MediaPlayer and estimates how long each will last, so callers
 * can time what follows. playSound resolves a clip URI through MediaFiles. It either starts the
 * clip at once or posts the start on a Handler after a delay, and stores a duration estimate that
 * getDelay later returns. Clips use effectPlayer and the fixed feedback resources use a separate
 * mainPlayer; cancelPendingPlayback releases the clip player and removes any posted start. One
 * SoundListener set through setListener gets the start, completion and error callbacks, and the
 * muted flag, read once at construction, suppresses playback.
 */
package app.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Objects;

import app.billing.CompletedCourses;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import org.greenrobot.eventbus.EventBus;
import ui.Logger;

public class SoundEffectPlayer {
    /**
     * Each callback receives the sound type that was passed to playSound as forceType; this class
     * ignores the boolean results.
     */
    public interface SoundListener {
        boolean onStart(int soundID);

        boolean onCompletion(int soundID);

        boolean onError(int soundID);
    }

    /**
     * Fallback duration in milliseconds, returned whenever a clip, its URI or its metadata cannot
     * be read.
     */
    private final int defaultDelay = 2000;
    /**
     * Fixed at construction, so changing the stored setting later does not affect an instance that
     * already exists.
     */
    private final boolean muted;

    /**
     * Estimate left by the last playSound call; it stays 0 until the first call, which makes
     * getDelay return the default.
     */
    private long lastDuration = 0;

    /**
     * Held weakly so this player does not keep a Context alive; methods check it for null before
     * resolving URIs or creating players.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Player for the feedback resources; it is replaced and released under the instance lock in
     * playFeedback.
     */
    private MediaPlayer mainPlayer;
    /**
     * Player for the current clip; startPlayback sets it and the error path clears it.
     */
    private MediaPlayer effectPlayer;

    /**
     * Set together with pendingRunnable when a start is delayed, and cleared together with it in
     * cancelPendingPlayback.
     */
    private Handler handler;
    private Runnable pendingRunnable;

    private ListenerHolder listeners;

    /**
     * Created lazily by getListeners; until then every callback site sees a null holder and
     * reports nothing.
     */
    private static class ListenerHolder {
        private SoundListener startListener;
        private SoundListener completionListener;
        private SoundListener errorListener;
    }

    public SoundEffectPlayer(Context context) {
        contextRef = new WeakReference<>(context);
        // Playback is muted only when the stored "dm" setting equals 1; a missing setting reads as
        // 0.
        muted = AppPreferences.getSettingValue(context, 0, "dm") == 1;
    }

    /**
     * Floors a known estimate at one second and otherwise uses the default: a lastDuration of 600
     * gives 1000, and 0 gives 2000.
     */
    public long getDelay() {
        if (lastDuration > 0) {
            return Math.max(lastDuration, 1000);
        }
        return defaultDelay;
    }

    /**
     * Uses the sound type stored by CompletedCourses. Any exception, including one from the URI
     * lookup, yields the 2000 ms default.
     */
    public long getTutorialDuration(int sectionID, int categoryId) {
        int duration = defaultDelay;
        if (contextRef.get() != null) {
            try {
                Uri soundUri = MediaFiles.getSoundUriForCourse(contextRef.get(), categoryId, sectionID);
                int soundType = new CompletedCourses(contextRef.get()).getSoundType();
                duration = computeDuration(soundUri, soundType, categoryId);
            } catch (Exception e) {
                duration = defaultDelay;
            }
        }
        return duration;
    }

    /**
     * Same as getTutorialDuration, but with a sound type chosen by the caller instead of the
     * stored one.
     */
    public long getSoundDuration(int sectionID, int categoryId, int soundType) {
        int duration = defaultDelay;
        if (contextRef.get() != null) {
            try {
                Uri soundUri = MediaFiles.getSoundUriByType(contextRef.get(), categoryId, sectionID, soundType);
                duration = computeDuration(soundUri, soundType, categoryId);
            } catch (Exception e) {
                duration = defaultDelay;
            }
        }
        return duration;
    }

    /**
     * Reads the duration metadata, floors it at 1000 ms and lengthens it for speeds below 1. For
     * example, a 3000 ms clip at speed 0.75 gets multiplier 1.25 and returns 3750, while speeds of
     * 1 or more never shorten it. A missing duration makes requireNonNull throw, and that, a parse
     * failure or an OutOfMemoryError returns the default.
     */
    private int computeDuration(Uri uri, int soundType, int categoryId) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(contextRef.get(), uri);

            float userSpeed = AppPreferences.getSettingFloat(
                    contextRef.get(),
                    soundType,
                    categoryId,
                    "sr"
            );

            int durationMs = Integer.parseInt(
                    Objects.requireNonNull(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    )
            );

            durationMs = Math.max(durationMs, 1000);

            // slower playback lengthens the expected duration
            float multiplier = userSpeed < 1f
                    ? 1f + (1f - userSpeed)
                    : 1f;

            return (int) (durationMs * multiplier);

        } catch (Exception | OutOfMemoryError e) {
            return defaultDelay;
        } finally {
            // Releasing in finally frees the retriever on both the success and the fallback path;
            // release errors are swallowed so they cannot replace the returned value.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private ListenerHolder getListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new ListenerHolder();
        return listeners;
    }

    /**
     * Runs on the Handler once the delay has elapsed; startPlayback re-checks the context and the
     * muted flag at that time.
     */
    private void playAfterDelay(int soundType, Uri soundUri, float speed) {
        startPlayback(soundType, soundUri, speed);
    }


    private void onCompletion(int soundType, MediaPlayer mp) {
        if (listeners != null && listeners.completionListener != null) {
            listeners.completionListener.onCompletion(soundType);
        }
    }

    /**
     * Returning false makes MediaPlayer also call the completion listener after the error
     * listener. The field is dropped and the player is released after these callbacks finish.
     */
    private boolean onPlaybackError(Uri soundUri, int soundType, MediaPlayer mp, int what, int extra) {
        Logger.getInstance().logError(new Throwable("playSoundNow->Error:" + soundUri.toString() + "=" + what + "-" + extra));
        // Clearing the field first keeps a later cancelPendingPlayback from releasing the same
        // player a second time.
        effectPlayer = null;
        new Handler().post(() -> releasePlayer(mp));
        if (listeners != null && listeners.errorListener != null) {
            listeners.errorListener.onError(soundType);
        }
        return false;
    }


    /**
     * Returns the estimated duration in ms. A missing context or a forceType of 0 reports an error
     * and returns 2000, while a muted player returns 2000 silently. For immediate plays with
     * changeId other than 1, a ValueHolder(1) event is posted before the URI is resolved. A null
     * URI returns 2000 without an error callback.
     */
    public long playSound(int sectionId, int changeId, String position, int forceType, float speed, long delay) {
        lastDuration = defaultDelay;

        if (muted) return lastDuration;

        if (forceType == 0 || contextRef.get() == null) {
            if (listeners != null && listeners.errorListener != null) {
                listeners.errorListener.onError(forceType);
            }
            return lastDuration;
        }

        // Cancelling first means a new request always replaces the previous clip and any posted
        // start, so only one start can be pending.
        cancelPendingPlayback();

        if (delay == 0 && changeId != 1) {
            EventBus.getDefault().post(new ValueHolder(1));
        }

        Uri soundUri = MediaFiles.getSoundUri(
                contextRef.get(), sectionId, changeId, position, forceType
        );

        if (soundUri == null) return lastDuration;

        // The delayed start captures the URI, type and speed; a later playSound or
        // cancelPendingPlayback removes it before it runs.
        if (delay > 0) {
            handler = new Handler();
            pendingRunnable = () -> playAfterDelay(forceType, soundUri, speed);

            handler.postDelayed(pendingRunnable, delay);
        } else {
            startPlayback(forceType, soundUri, speed);
        }

        // The estimate is computed even when the start is delayed, and it does not include the
        // delay itself.
        lastDuration = computeDuration(soundUri, sectionId, changeId);
        return lastDuration;
    }


    /**
     * Uses the value from AppUtils.getOrCreateStoredValue as sectionId and setId as changeId, with
     * no position and no delay.
     */
    public void playWithDefaultId(int setId, int id, float speed) {
        if (contextRef.get() != null) {
            Context context = contextRef.get();
            int languageId = AppUtils.getOrCreateStoredValue(context);
            playSound(languageId, setId, null, id, speed, 0);
        }
    }

    /**
     * Maps types 0 to 3 to four raw resources, and any other value plays nothing. Work runs on a
     * new thread and exceptions are swallowed, so the method returns true whatever happens.
     */
    public boolean playFeedback(int feedbackType) {
        Context context = contextRef.get();
        if (context != null) {
            if (!muted) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Uri sourceUri = null;

                            switch (feedbackType) {
                                case 0:
                                    sourceUri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/wrong");
                                    break;
                                case 1:
                                    sourceUri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/correct");
                                    break;
                                case 2:
                                    sourceUri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/wingame");
                                    break;
                                case 3:
                                    sourceUri = Uri.parse("android.resource://" + contextRef.get().getPackageName() + "/raw/failgame");
                                    break;
                            }

                            if (sourceUri != null) {
                                sourceUri.toString();
                                // Locking the instance makes release, create and start one step,
                                // so two feedback threads cannot replace mainPlayer while the
                                // other is starting it.
                                synchronized (SoundEffectPlayer.this) {
                                    releasePlayer(mainPlayer);
                                    mainPlayer = MediaPlayer.create(contextRef.get(), sourceUri);
                                    mainPlayer.start();
                                }
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }).start();
            }
        }
        return true;
    }

    /**
     * Applies a speed only when it is not 1 and lies within 0.4 to 2.0; other values play at
     * normal speed. The start listener fires after start(), and the completion and error listeners
     * are attached after that. MediaPlayer.create returns null on failure, and the resulting
     * exception goes to the error listener.
     */
    private void startPlayback(int soundType, Uri soundUri, float speed) {
        final Context context = contextRef.get();
        if (context == null || muted) return;

        try {
            effectPlayer = MediaPlayer.create(context, soundUri);

            if (speed != 1f && speed >= 0.4f && speed <= 2.0f) {
                PlaybackParams params = new PlaybackParams();
                params.setSpeed(speed);
                effectPlayer.setPlaybackParams(params);
            }

            effectPlayer.start();

            if (listeners != null && listeners.startListener != null) {
                listeners.startListener.onStart(soundType);
            }

            effectPlayer.setOnCompletionListener(mp -> onCompletion(soundType, mp));

            effectPlayer.setOnErrorListener((mp, what, extra) -> onPlaybackError(soundUri, soundType, mp, what, extra));
        } catch (Exception e) {

            if (listeners != null && listeners.errorListener != null) {
                listeners.errorListener.onError(soundType);
            }
        }
    }

    /**
     * Null is accepted. The player is released only when getAudioSessionId returns a non-zero id
     * without throwing; otherwise it is left alone.
     */
    private void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        int sessionId = 0;
        try {
            sessionId = player.getAudioSessionId();
        } catch (Exception ignored) {
        }
        if (sessionId != 0) {
            player.release();
        }
    }


    /**
     * One listener receives all three kinds of callback; passing null clears all of them.
     */
    public void setListener(SoundListener start) {
        getListeners().startListener = start;
        getListeners().completionListener = start;
        getListeners().errorListener = start;
    }

    /**
     * Releases the clip player but leaves the field set. The Handler and runnable are removed only
     * when both exist.
     */
    public void cancelPendingPlayback() {
        releasePlayer(effectPlayer);

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

}
