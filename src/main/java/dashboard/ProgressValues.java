/*
 * Holds three progress pairs, each a previous value and a current one. All six fields are final
 * and are set only in the six-argument constructor, which the shorter constructors call.
 */
package dashboard;

import java.io.Serializable;

/**
 * Progress of a dashboard topic or card: the current progress, game progress and known progress,
 * each with the previous value the bars animate from.
 */
public class ProgressValues implements Serializable {

    private final float previousProgress, progress;
    private final float previousGameProgress, gameProgress;
    private final float previousKnownProgress, knownProgress;

    public ProgressValues() {
        // All six values are zero, so no bar animates.
        this(0f, 0f, 0f, 0f, 0f, 0f);
    }

    public ProgressValues(float previousProgress, float progress) {
        // Only the main pair is set: (0.2f, 0.5f) moves that bar from 0.2 to 0.5, while the game
        // and known pairs stay at zero.
        this(previousProgress, progress, 0f, 0f, 0f, 0f);
    }

    public ProgressValues(float previousProgress, float progress, float previousGameProgress, float gameProgress,
                          float previousKnownProgress, float knownProgress) {
        this.previousProgress = previousProgress;
        this.progress = progress;
        this.previousGameProgress = previousGameProgress;
        this.gameProgress = gameProgress;
        this.previousKnownProgress = previousKnownProgress;
        this.knownProgress = knownProgress;
    }

    public float getPreviousProgress() { return previousProgress; }

    public float getProgress() { return progress; }

    public float getPreviousGameProgress() { return previousGameProgress; }

    public float getGameProgress() { return gameProgress; }

    public float getPreviousKnownProgress() { return previousKnownProgress; }

    public float getKnownProgress() { return knownProgress; }
}
