/*
 * Plays one round of a words game against a local server, then reads the day back through
 * StudyTracker. It checks that the first entry of the week chart has a positive duration and that
 * the streak is exactly 1.
 */
package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.billing.StudyTracker;
import app.listen.WordsChooseFragment;
import localserver.LocalServer;

/** A words game's time is study time of the day, which the week chart and the streak read. */
@RunWith(RobolectricTestRunner.class)
public class StudyTimeTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        // Port 0 lets the server take any free port. The system property then points the app at
        // that port before any test starts the app.
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aWordsGamePickedInTheGameCircleCountsAsTheDaysStudy() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GamesTest.newProcess();
        wpActivity host = GamesTest.open(2);
        WordsChooseFragment game = (WordsChooseFragment) GamesTest.play(host, 208);
        // Taps firstLayout when randomIndex is 0 and secondLayout otherwise, so the tap follows
        // whichever layout the game chose for this round.
        GamesTest.tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
        GamesTest.finishRound(host);

        long now = System.currentTimeMillis();
        // With start and end both set to now, index 0 is read as the current day, and element 1 of
        // its long array is the duration checked.
        ArrayList<?> week = new StudyTracker().getWeekDurations(ctx, now, now); // the week chart's days
        assertTrue(((long[]) week.get(0))[1] > 0);
        // After this single round, element 1 of the streak array must be exactly 1.
        assertEquals(1, new StudyTracker().getStreak(ctx, 15)[1]);
    }
}
