/*
 * Posts GameEvent objects on the default EventBus and checks what the hosting activity does for
 * each: opening fragments, rebuilding the tab, updating the navigation badge, starting a share
 * chooser or giving a game's input the keyboard. The activity comes from RoutesTest.start() and
 * games from GamesTest. After each event, post() idles so its effect is in place before the check.
 * A LocalServer runs for the whole class. After each test, GamesTest.newProcess() and a Firebase
 * sign-out reset the shared state, so tests do not see one another's singletons or user.
 */
package com.norvotix.activities;

import static com.norvotix.activities.RoutesTest.idle;
import static com.norvotix.activities.RoutesTest.start;
import static com.norvotix.activities.RoutesTest.tap;
import static com.norvotix.activities.RoutesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.baseGames.GamesTest;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.games.screens.ListenAndWriteFragment;
import app.lesson2.LessonFragment;
import app.review.ReviewFragment;
import events.GameEvent;
import localserver.LocalServer;
import model.FavoriteItem;
import store.StorePagerFragment;
import ui.profile.WelcomeFragment;

/** The events the screens and services post, and what the activity hosting them does with each. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class RouteEventsTest {
    /**
     * Started once, with its port set as the app's server address before any activity starts.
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

    @After
    public void closeSingletons() {
        // Runs after each test, so the next one starts from fresh process-wide state and with no
        // signed-in user.
        GamesTest.newProcess();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Looks only at the manager's top-level fragments and returns the first of the type, or null.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static void post(GameEvent event) {
        EventBus.getDefault().post(event);
        idle();
    }

    @Test
    public void mainScreenOpensWhatTheEventsAsk() throws Exception {
        MainActivity main = start();
        FragmentManager fm = main.getSupportFragmentManager();

        // 12, the course header's lock badge: the store's course page over the tab
        post(new GameEvent(12));
        StorePagerFragment store = find(fm, StorePagerFragment.class);
        assertNotNull(store);
        // The store records where it was opened from, 2 here, and opens on its first page.
        assertEquals(2, store.openFrom);
        assertEquals(0, store.selectedPage);
        // 18, a feature for signed-in users: the sign-in choices; 19, a guest's invite, too
        post(new GameEvent(18));
        assertTrue(fm.findFragmentByTag("performance_register_fragment_tag") instanceof WelcomeFragment);
        // The count taken before event 19 shows that the guest's invite adds another
        // WelcomeFragment, placed at the end of the list, rather than reusing the one already
        // open.
        int screens = fm.getFragments().size();
        post(new GameEvent(19));
        assertEquals(screens + 1, fm.getFragments().size());
        assertTrue(fm.getFragments().get(screens) instanceof WelcomeFragment);

        // 13: the review setup of the kind the code names (11, the words' rules from the stats
        // card; 1, the alphabet's subtopics from their notification) ...
        post(new GameEvent(13, 11));
        ReviewFragment rules = (ReviewFragment) fm.findFragmentByTag("review_fragment");
        // Code 11 opens the review for app 2 and subtopic 7, while code 1 below gives app 1 and
        // subtopic 1.
        assertEquals(2, rules.appId);
        assertEquals(7, rules.subtopicId);
        assertTrue(rules.getView().isShown());
        assertEquals(main.getString(app.res2.StringIds.reviewTitle), ((android.widget.TextView) rules.getView().findViewById(app.res2.ResourceIds.titleText)).getText().toString());
        android.view.View back = rules.getView().findViewById(app.res2.ResourceIds.backButton);

        // The back button removes the review fragment, so the next event opens a new one under the
        // same tag.
        tap(back);
        assertTrue(!rules.isAdded());
        post(new GameEvent(13, 1));
        ReviewFragment letters = (ReviewFragment) fm.findFragmentByTag("review_fragment");
        assertEquals(1, letters.appId);
        assertEquals(1, letters.subtopicId);
        // ... and 14 (a shared list imported) the course's own favourites, at their root folder
        post(new GameEvent(13, 14));
        LessonFragment favourites = (LessonFragment) fm.findFragmentByTag("fav_fragment_1");
        // The root folder arrives serialised in the fragment's arguments. Its table must equal the
        // course's favourites id, and that id must not be null.
        FavoriteItem root = (FavoriteItem) favourites.getArguments().getSerializable("favoriteMainData");
        assertEquals(1, root.getId());
        assertEquals(1, root.getCategory());
        assertEquals(AppUtils.getFavoriteId(main, null), root.getTable());
        assertNotNull(root.getTable());

        // 23 (a purchase) builds the tab again with the subscription
        Fragment tab = main.tabFragment;
        post(new GameEvent(23));
        // A new tab fragment instance replaces the old one.
        assertNotSame(tab, main.tabFragment);
        // 9 (another course), 8 (another native language) count the course's notifications again
        endgame.InAppNotifications notifications = new endgame.InAppNotifications();
        notifications.downloadFromStorage(main); // their texts, as the sign-in sync fetches them
        // Idles up to 100 times until the downloaded texts have a file path, since the download
        // finishes in the background.
        for (int i = 0; i < 100 && notifications.getNotificationFilePath(main) == null; i++) idle();
        notifications.scheduleNotification(main, 13, AppUtils.getCurrentTime() - 1000); // due, no badge event
        // Scheduling alone leaves the home badge unset.
        assertEquals(null, main.bottomNavigation.getBadge(R.id.nav_home));
        post(new GameEvent(9));
        assertTrue(main.getNotificationCount() > 0);
        // After event 9 the badge shows exactly the activity's recount.
        assertEquals(main.getNotificationCount(), main.bottomNavigation.getBadge(R.id.nav_home).getNumber());
    }

    @Test
    public void signedInInviteSharesTheUsersInviteLink() throws Exception {
        // The user is created before the activity starts, so it starts signed in and 19 shares
        // instead of opening the sign-in choices.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        MainActivity main = start();
        post(new GameEvent(19));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull("share chooser", chooser);
        // The shared text sits in the intent wrapped inside the chooser, and its link must end
        // with the user's id as the ref parameter.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("ref=" + AppUtils.getUserId(main, FirebaseAuth.getInstance().getCurrentUser())));
    }

    @Test
    public void gameHostGivesTheKeyboardToTheInput() throws Exception {
        // a topic's write-in game (212) from its Learn card's circle; the learner chose keyboard input
        wpActivity game = GamesTest.open(2);
        AppPreferences.getLanguageSettings(game).setKb(game, 1);
        ListenAndWriteFragment write = (ListenAndWriteFragment) GamesTest.play(game, 212);
        // The field is created and focused after the game starts, so the test waits for both.
        waitFor(() -> write.editText != null && write.editText.hasFocus());
        // The soft keyboard is shown for the focused field.
        assertTrue(shadowOf((InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
