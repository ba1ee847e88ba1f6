package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

import app.billing.StudyTracker;
import app.chooser.ChooseGamesCircleFragment;
import app.listen.WordsChooseFragment;
import app.res2.ResourceIds;

/** A words game's time is study time of the day, which the week chart and the streak read. */
@RunWith(RobolectricTestRunner.class)
public class StudyTimeTest {

    @Test
    public void aWordsGamePickedInTheGameCircleCountsAsTheDaysStudy() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        GamesTest.installCourse(ctx);
        wpActivity host = GamesTest.open(2, 1, 1);
        ChooseGamesCircleFragment circle = (ChooseGamesCircleFragment) host.getCurrentFragment();
        RecyclerView chips = circle.getView().findViewById(ResourceIds.gamesRecyclerView);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: the chips lay out
        int chip = 0;
        while (circle.chipAdapter.items.get(chip).getGameId() != 208) chip++;
        chips.findViewHolderForAdapterPosition(chip).itemView.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        WordsChooseFragment game = (WordsChooseFragment) host.getCurrentFragment();
        GamesTest.tap(game.randomIndex == 0 ? game.firstLayout : game.secondLayout);
        GamesTest.finishRound(host);

        long now = System.currentTimeMillis();
        ArrayList<?> week = new StudyTracker().getWeekDurations(ctx, now, now); // the week chart's days
        assertTrue(((long[]) week.get(0))[1] > 0);
        assertEquals(1, new StudyTracker().getStreak(ctx, 15)[1]);
    }
}
