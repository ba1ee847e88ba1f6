/*
 * Robolectric tests for the hints, each against a local server started once per class, with every
 * test beginning as a fresh app process. The first reaches the game circle through GamesTest,
 * expects a hand hint there, then drags the flash cards and expects a different, animated hand.
 * The second gives the learner one hint and spends it in find-image (202). It then presses
 * listen-and-write's (212) hint with the stock empty, hands the game's result to the captured main
 * screen by hand, and checks that the store opens on its hint page.
 */
package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.RoutesTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.billing.CountStats;
import app.games.screens.FindImageFragment;
import app.games.screens.ListenAndWriteFragment;
import app.listen.VocabularyFragmentBase;
import app.res2.ResourceIds;
import app.res2.ViewIds;
import dialogs.DialogsTest;
import hint.HandHintView;
import localserver.LocalServer;
import store.HintShopFragment;
import store.StorePagerFragment;

/**
 * The hints: the hand over the game circle's "play next" and the swipe hand once the flash cards
 * are dragged (the rules pager's tutorial overlay: AlphabetDashboardTest); a game's hint button
 * spends a hint of the learner's stock, and with none left opens the store's hint page.
 */
@RunWith(RobolectricTestRunner.class)
public class HintsTest {
    /**
     * Shared by both tests; port 0 lets the system choose a free port, and the system property
     * points the app's requests at it.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Without this reset, singletons and the event bus from an earlier test would carry over,
     * along with databases that point at that test's files.
     */
    @Before
    public void setUp() throws Exception {
        GamesTest.newProcess();
    }

    /**
     * Searches the activity's content root by tag, so it returns null when no hand is attached;
     * the first test's assertNotNull relies on that.
     */
    private static HandHintView hand(wpActivity host) {
        return (HandHintView) ((ViewGroup) host.findViewById(android.R.id.content)).findViewWithTag("hand_parent_view");
    }

    @Test
    public void circleTapHand_thenSwipeHandWhenTheFlashCardsAreDragged() throws Exception {
        wpActivity host = GamesTest.open(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        HandHintView tap = hand(host);
        assertNotNull("the circle's hand points at play next", tap);
        assertTrue(tap.getChildCount() > 0);

        VocabularyFragmentBase game = (VocabularyFragmentBase) GamesTest.play(host, 201);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The swipe repeats until the cards are swiped: frames run only as the clock is moved.
        ShadowChoreographer.setPaused(true);
        // A fake drag moves the pager with no touch events; with frames paused, the hint animation
        // this starts stays readable on the hand's image.
        game.pager.beginFakeDrag();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        HandHintView swipe = hand(host);
        // The swipe hand is a new view that replaces the circle's tap hand, so the lookup by tag
        // now finds a different object.
        assertNotSame(tap, swipe);
        assertNotNull("the hand swipes", swipe.handImage.getAnimation());
    }

    /**
     * 202's hint takes the learner's one hint (given as a reward gives it) and shows the answer;
     * 212's hint, with none left, closes the game, and the main screen opens the store's hint page.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public void hintButton_takesAHintFromTheStock_noneLeftOpensTheHintShop() throws Exception {
        // A one-element array so the anonymous callback can store into it; GamesTest.open starts
        // MainActivity itself and never returns it, so these callbacks capture it as it is
        // created.
        MainActivity[] main = new MainActivity[1];
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof MainActivity) main[0] = (MainActivity) a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        wpActivity host = GamesTest.open(2);
        // Gives the stock one hint before the game, so 202's hint has something to spend; after
        // the spend, index 0 of the counts is expected to read 0.
        new CountStats().addGameCounts(host, 1, 0);
        FindImageFragment find = (FindImageFragment) GamesTest.play(host, 202);
        DialogsTest.tap(find.getView().findViewById(ResourceIds.hintButton));
        assertEquals("the hint answers", 1, host.correctAnswers);
        assertEquals(0, new CountStats().getCounts(host)[0]);
        RoutesTest.picture(host, "game_202_hint");
        // Plays out 202's rounds and returns to the circle, which play needs before it can tap
        // 212's chip.
        GamesTest.finishRound(host);

        ListenAndWriteFragment write = (ListenAndWriteFragment) GamesTest.play(host, 212);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        RoutesTest.picture(host, "game_212");
        DialogsTest.tap(write.getView().findViewById(ViewIds.hint_button));
        // The stock is now empty, so the hint button ends the game host with RESULT_HINT_SHOP
        // instead of answering.
        assertTrue(host.isFinishing());
        assertEquals(wpActivity.RESULT_HINT_SHOP, shadowOf(host).getResultCode());
        // the main screen (the game's starter) receives the game's result
        shadowOf(main[0]).receiveResult(host.getIntent(), shadowOf(host).getResultCode(), null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StorePagerFragment store = null;
        for (Fragment f : main[0].getSupportFragmentManager().getFragments())
            if (f instanceof StorePagerFragment) store = (StorePagerFragment) f;
        assertNotNull("the store opens", store);
        assertEquals("on its hint page", 1, store.selectedPage);
        boolean shop = false;
        // Requires a hint-shop child that is actually shown, not just attached to the store's
        // pager.
        for (Fragment f : store.getChildFragmentManager().getFragments()) shop |= f instanceof HintShopFragment && f.getView().isShown();
        assertTrue(shop);
        RoutesTest.picture(main[0], "hint_shop_from_game");
    }
}
