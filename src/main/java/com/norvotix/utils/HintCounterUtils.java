package com.norvotix.utils;

import android.content.Context;

/**
 * Hints left for a game (the count the games spend through BaseGameFragment.registerHintUse).
 */
public final class HintCounterUtils {

    private HintCounterUtils() {
    }

    /**
     * Hints left for the game code; the level does not change the count.
     */
    public static int getHintCount(Context context, int gameCode, int level) {
        return AppPreferences.getHintsTemp(context, gameCode);
    }
}
