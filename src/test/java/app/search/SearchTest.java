/*
 * Runs MainActivity as a returning learner of the Dutch course and checks several areas: the
 * favourites' word and phrase search with a text query and a level filter, adding, renaming and
 * deleting favourite lists within the configured limits, daily challenge stats restored from the
 * cloud, and the challenge's month-by-month word download. main writes the start-up preferences
 * and the per-level game state, then builds the activity on the More tab. Downloads and searches
 * finish off the main thread, so the tests poll with waitFor, which drains the main looper between
 * checks. The @After hook resets the singletons so each test starts like a new process.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.billing.GameProgress;
import app.challenge.ChallengeManager;
import app.config.FavoriteLimitsConfig;
import app.course.CourseContentManager;
import app.media.RemoteConfigReader;
import app.phrase.PhraseBase;
import app.storage.ChallengeDatabase;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;
import model.FavoriteItem;
import search.FavoriteSearchFragment;

/** Search, favourites and the daily word challenge, in MainActivity as a returning user. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Each test is a new app process: the app's singletons go with the old one's files. */
    @After
    public void closeSingletons() {
        WordsDatabase.closeInstance();
        PhrasesDatabase.releaseInstance();
        UserDataDatabase.closeAll();
        ResourceDownloader.instance = null;
        // a signed-in account would sync on the next start and rebuild the tab over the search
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The preferences and game state are written before the activity is built, so the start sees a
     * returning learner with levels already chosen.
     */
    private static MainActivity main() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setFirstApplicationStartUpOff(ctx);
        new CompletedCourses(ctx).setSelected(15); // the Dutch course, as the course list picks it
        // a returning learner has level 1 of words and phrases selected: the start fetches their
        // translation databases (Words_/Phrases_<course and native>.db) from storage
        new GameProgress(ctx).setState(AppUtils.getOrCreateStoredValue(ctx), 2, 0, 1, 2);
        new GameProgress(ctx).setState(AppUtils.getOrCreateStoredValue(ctx), 3, 0, 1, 2);
        // opened on the More tab: the Learn tab's dashboard (CourseDashboard) fails on idle for now
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create();
        // The tab is selected between create and start, so the first tab shown is More.
        c.get().selectTab(R.id.nav_settings);
        MainActivity main = c.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Both files must exist before a search, since the word and phrase searches read them once the
     * start has fetched them.
     */
    private static void waitForDatabases(MainActivity main) throws InterruptedException {
        waitFor(() -> main.getDatabasePath("Words_16.db").exists() && main.getDatabasePath("Phrases_16.db").exists());
    }

    /**
     * Makes the shadow connectivity service report a connected Wi-Fi network through both the
     * older NetworkInfo API and NetworkCapabilities, so online checks made with either API see a
     * network.
     */
    private static void online(MainActivity main) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // asked once a round: the search threads may swap the lists between two asks
        boolean met = false;
        // At most 1500 rounds of a 20 ms sleep plus a looper drain. met keeps the answer that
        // ended the loop, so the assertion below does not ask a second time.
        for (int i = 0; i < 1500 && !(met = done.getAsBoolean()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", met);
    }

    /** The favourites' search as BaseFavoritesFragment.openSearchFragment opens it. */
    private static FavoriteSearchFragment openSearch(MainActivity main, int mode) {
        FavoriteSearchFragment search = new FavoriteSearchFragment();
        // These tests use mode 2 for the word search and mode 3 for the phrase search.
        search.setSearchEnabled(true);
        search.setMode(mode);
        // Added to the activity's fragment container under the same tag the app gives it, then
        // idled so its views exist.
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, search, "fav_search_frag").commit();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    @Test
    public void wordSearchFindsCourseWordsAndALevelChipNarrowsThem() throws Exception {
        MainActivity main = main();
        waitForDatabases(main);
        FavoriteSearchFragment search = openSearch(main, 2);
        // Waits until the word list has loaded and the adapter shows rows; the word count taken
        // next is the unfiltered total.
        waitFor(() -> search.allWords != null && !search.allWords.isEmpty() && search.adapter.getItemCount() > 0);
        int all = search.allWords.size();

        PhraseBase first = search.allWords.get(0);
        // Searching for the first word's own text must keep that word and drop at least one other
        // word.
        String query = ((app.phrase.PhraseItem) first).getPrimaryText();
        search.onSearchTextChanged(query);
        // searchText equal to the query shows the change was taken up; cachedWords holds the
        // filtered result.
        waitFor(() -> query.equals(search.searchText) && search.cachedWords != null && !search.cachedWords.isEmpty());
        assertTrue(search.cachedWords.contains(first));
        assertTrue(search.cachedWords.size() < all);

        // the filter panel's level chip (type 4) of the first word's level
        search.onSearchTextChanged("");
        // The filter panel is opened for mode 2 with the unfiltered word count.
        SearchFilterFragment panel = SearchFilterFragment.newInstance(2, all, false);
        main.openScreen(panel, "search_filter");
        shadowOf(Looper.getMainLooper()).idle();
        // Chips are tagged filter_<type>_<id>, so the first word's level chip is found with its
        // level id.
        View label = panel.getView().findViewWithTag("filter_4_" + first.getLevelId());
        assertNotNull("level chip", label);
        View chip = label;
        while (!chip.hasOnClickListeners()) chip = (View) chip.getParent();
        chip.performClick();
        // The list is captured inside the wait, so the assertions below check the same list the
        // wait accepted even if a search thread later replaces cachedWords.
        java.util.concurrent.atomic.AtomicReference<java.util.List<PhraseBase>> shown = new java.util.concurrent.atomic.AtomicReference<>();
        waitFor(() -> {
            shown.set(search.cachedWords);
            return search.hasFilter(4) && shown.get() != null && !shown.get().isEmpty()
                    && shown.get().stream().allMatch(w -> w.getLevelId() == first.getLevelId());
        });
        assertTrue(shown.get().contains(first));
        assertTrue("a word of another level is filtered out", shown.get().size() < all);
    }

    @Test
    public void phraseSearchFindsCoursePhrases() throws Exception {
        MainActivity main = main();
        waitForDatabases(main);
        FavoriteSearchFragment search = openSearch(main, 3);
        // The phrase results are a child page of the search, tagged fav_search_phrases.
        Fragment page = search.getChildFragmentManager().findFragmentByTag("fav_search_phrases");
        SearchResultsFragment phrases = (SearchResultsFragment) page;
        waitFor(() -> phrases.allPhrases != null && !phrases.allPhrases.isEmpty());
        int all = phrases.allPhrases.size();
        String text = ((models.PhraseBase) phrases.allPhrases.get(0)).getTranslation();
        // Takes the first whitespace-separated token of the translation; for example " the big
        // house" gives "the", and the trim keeps a leading space from producing an empty token.
        String word = text.trim().split("\\s+")[0];
        phrases.onSearchTextChanged(word);
        // The search must narrow the list without emptying it, and the first phrase must survive
        // because its own first word was the query.
        waitFor(() -> phrases.phrases != null && !phrases.phrases.isEmpty() && phrases.phrases.size() < all);
        assertTrue(phrases.phrases.contains(phrases.allPhrases.get(0)));
    }

    @Test
    public void favouriteListsAddRenameDeleteWithinTheConfiguredLimits() {
        MainActivity main = main();
        // the remote config stand-in keeps the code's defaults
        FavoriteLimitsConfig limits = new RemoteConfigReader().getFavoriteLimits(main);
        FavoriteLimitsConfig defaults = new FavoriteLimitsConfig();
        assertEquals(defaults.maxItemsInGroup, limits.maxItemsInGroup);
        // The default's playItems is compared with the read config's activePlayItems.
        assertEquals(defaults.playItems, limits.activePlayItems);

        CourseContentManager manager = new CourseContentManager(main, AppUtils.getOrCreateStoredValue(main));
        // A new top-level list (null parent, id 0) is allowed.
        assertTrue(manager.canAddItem(null, 0));
        FavoriteItem list = manager.addFolderItem(null, 0, "Kitchen");
        String fid = list.getTableName();
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(101);
        manager.addItems(fid, list.getItemId(), 2, ids);
        ArrayList<?> children = manager.loadChildren(fid, list.getItemId());
        assertEquals(1, children.size());
        assertEquals(101, ((FavoriteItem) children.get(0)).getItemId());

        list.setName("Home");
        // The list's top folder is the child of id 0 in its own table, so it is renamed and read
        // back under parent 0.
        manager.renameItem(fid, 0, list);
        assertEquals("Home", ((FavoriteItem) manager.loadChildren(fid, 0).get(0)).getName());
        // deleting a list's top folder removes the list itself
        int lists = AppUtils.getFavorites(main).size();
        // Deleting with parent 0 and the list itself removes the entire list.
        manager.deleteItem(0, list);
        assertEquals(lists - 1, AppUtils.getFavorites(main).size());

        // a folder under the list counts against folderLimit
        manager.limits.folderLimit = 1;
        FavoriteItem second = manager.addFolderItem(null, 0, "Garden");
        manager.addFolderItem(second.getTableName(), second.getItemId(), "Tools");
        // With folderLimit 1, the single folder Tools fills Garden, so another add under Garden is
        // refused.
        assertFalse(manager.canAddItem(second.getTableName(), second.getItemId()));
    }

    @Test
    public void dailyChallengeStatsComeBackFromTheCloud() throws Exception {
        // an account made earlier, signed in here through the app's e-mail form
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        // The account exists but is signed out, so the sign-in below has to go through the app's
        // own form.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = main();
        online(main);
        main.signInWithEmailForm(2, "ann@example.com", "secret1");
        // The form signs in asynchronously, so the test waits for it.
        waitFor(main::isUserSignedIn);
        ChallengeManager challenge = ChallengeManager.getInstance(main);
        ArrayList<String> tries = new ArrayList<>();
        tries.add("HOUSE");
        // Saves one game with a single try; stats[0] is expected to count it as 1.
        challenge.saveProgress(main, 1, 1, tries);
        assertEquals(1, challenge.getStats(main)[0]);
        challenge.uploadProgress(main, AppUtils.getOrCreateStoredValue(main));
        shadowOf(Looper.getMainLooper()).idle();

        // a new device: no local row; the cloud row comes back under the local user
        ChallengeDatabase.getInstance(main).runSql("delete from progress");
        // The challenge's last-change mark goes back to 0, as on a device that has never played.
        AppPreferences.setChallengeLastChanges(main, AppUtils.getOrCreateStoredValue(main), 0);
        assertEquals(0, challenge.getStats(main)[0]);
        // The stats return only by downloading the cloud row uploaded above.
        challenge.downloadChallengeStats(main, AppUtils.getOrCreateStoredValue(main), false);
        waitFor(() -> challenge.getStats(main)[0] == 1);
    }

    /**
     * The word service answers any month: the challenge's month download (this month, and the
     * next, which it asks when a month gives no word for today) stores every day of the month with
     * a word of the course that the challenge can play.
     */
    @Test
    public void theWordServiceGivesEveryDayOfThisAndTheNextMonthAPlayableWord() throws Exception {
        MainActivity main = main();
        online(main);
        // Waits until the course's word database has grown beyond 4096 bytes, since the
        // challenge's words are read from it below.
        waitFor(() -> main.getDatabasePath("Words_15.db").length() > 4096);
        ChallengeManager challenge = ChallengeManager.getInstance(main);
        // Round 0 checks this month and round 1 checks the next month.
        for (int retry = 0; retry < 2; retry++) {
            java.util.Calendar month = AppUtils.getLocalCalendar();
            month.setTimeInMillis(AppUtils.getCurrentDayStart());
            month.add(java.util.Calendar.MONTH, retry);
            month.set(java.util.Calendar.DAY_OF_MONTH, 1);
            // first is the day number of the month's first day and days is the month's length. For
            // example, a 30-day month starting at day N needs rows for days N through N+29.
            int first = AppUtils.daysSinceEpoch(month.getTimeInMillis()), days = month.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
            String rows = "select day, wordID from words where courseID = 15 and day between " + first + " and " + (first + days - 1);
            challenge.downloadWords(main, 15, retry);
            // Done when every day of the month has a row for course 15; the cursor is closed
            // before returning so polling does not leak cursors.
            waitFor(() -> {
                android.database.Cursor c = ChallengeDatabase.getInstance(main).rawQuery(rows);
                int n = c.getCount();
                c.close();
                return n == days;
            });
            android.database.Cursor c = ChallengeDatabase.getInstance(main).rawQuery(rows);
            while (c.moveToNext()) {
                String word = AppUtils.getWordTranslationText(main, 15, c.getInt(1));
                // Each stored word id is turned into its text, which the challenge must accept as
                // a playable word.
                assertTrue("day " + c.getInt(0) + ": " + word, challenge.isValidWord(main, 15, word));
            }
            c.close();
        }
    }
}
