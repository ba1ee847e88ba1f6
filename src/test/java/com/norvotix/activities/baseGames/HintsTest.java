package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.listen.VocabularyFragmentBase;
import hint.HandHintView;
import localserver.LocalServer;

/**
 * The hints: the hand over the game circle's "play next" and the swipe hand once the flash cards
 * are dragged (the rules pager's tutorial overlay: AlphabetDashboardTest).
 */
@RunWith(RobolectricTestRunner.class)
public class HintsTest {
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

    @Before
    public void setUp() throws Exception {
        GamesTest.newProcess();
    }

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
        game.pager.beginFakeDrag();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        HandHintView swipe = hand(host);
        assertNotSame(tap, swipe);
        assertNotNull("the hand swipes", swipe.handImage.getAnimation());
    }
}
