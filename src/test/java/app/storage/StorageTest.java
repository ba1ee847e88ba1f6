/*
 * Robolectric tests of content storage: downloads by ResourceDownloader, words and translations
 * read through QuestionLoader and AppUtils, level packs unzipped for the games, and old user
 * databases upgraded by UserDataDatabase. Each test starts with course 15 current. Afterwards the
 * database singletons are closed and the downloader instance is dropped, so the next test opens
 * fresh ones. Background results come back through a one-element boolean array that a callback
 * sets, since a lambda can only capture effectively final locals. waitFor polls that flag while
 * running the main looper.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.storage.FirebaseStorage;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.billing.GameProgress;
import app.billing.QuestionLoader;
import app.media.MediaFiles;
import app.model.WordEntry;

/** The content and user databases and the level packs, as the learning jobs read them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final int COURSE = 15;
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AppPreferences.setCurrentCourseCode(ctx, COURSE);
    }

    @After
    public void closeSingletons() {
        // Closing the shared instances lets the next test's getInstance open its files again,
        // including a database another test rebuilds by hand.
        WordsDatabase.closeInstance();
        UserDataDatabase.closeAll();
        ResourceDownloader.instance = null;
    }

    /**
     * Waits up to 200 × 25 ms = 5 s, idling the main looper each pass so posted callbacks can set
     * the flag, then fails if it never did.
     */
    private static void waitFor(boolean[] flag) throws InterruptedException {
        for (int i = 0; i < 200 && !flag[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("background work finished", flag[0]);
    }

    @Test
    public void courseWordsComeFromShippedContentAndDownloadedTranslations() throws Exception {
        boolean[] done = {false};
        ResourceDownloader.getInstance(ctx, false).downloadDatabase(2, () -> done[0] = true);
        waitFor(done);

        QuestionLoader loader = new QuestionLoader(ctx, 8, COURSE, AppUtils.getLanguageId(ctx), "1", 1, 1,
                AppPreferences.getLanguageSettings(ctx));
        ArrayList<WordEntry> words = loader.loadAll(2);
        // loadAll(2) must return 3 words, the first with id 1, built from the shipped content and
        // the downloaded translations.
        assertEquals(3, words.size());
        assertEquals(1, words.get(0).getId());
        assertTrue(ctx.getDatabasePath("FEL_Words.db").isFile());
        assertEquals("huis", AppUtils.getTranslationForItem(ctx, 2, COURSE, 1));
    }

    /** A translation database the storage does not give is not reported as arrived. */
    @Test
    public void aTranslationDatabaseThatDoesNotArriveIsNotReportedDone() {
        // The storage root is pointed at an empty folder under the cache and restored in finally,
        // so later tests read the usual root.
        String storage = System.getProperty(FirebaseStorage.ROOT_PROPERTY);
        System.setProperty(FirebaseStorage.ROOT_PROPERTY, ctx.getCacheDir() + "/empty-storage");
        try {
            boolean[] done = {false};
            ResourceDownloader.getInstance(ctx, false).downloadDatabase(2, () -> done[0] = true);
            // A single idle is enough here, since with nothing to fetch the callback must not have
            // run and no Words_15.db may exist.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(done[0]);
            assertFalse(ctx.getDatabasePath("Words_" + COURSE + ".db").exists());
        } finally {
            System.setProperty(FirebaseStorage.ROOT_PROPERTY, storage);
        }
    }

    @Test
    public void wordMarkedKnownIsReadBackFromTheUserDatabase() {
        // The item is marked known and then unknown, so both directions of the stored flag are
        // read back.
        AppUtils.updateProgress(ctx, COURSE, 2, 3, true);
        assertTrue(AppUtils.isItemKnown(ctx, COURSE, 2, 3));
        AppUtils.updateProgress(ctx, COURSE, 2, 3, false);
        assertFalse(AppUtils.isItemKnown(ctx, COURSE, 2, 3));
    }

    @Test
    public void levelPackIsDownloadedAndUnzippedWhereTheGamesReadIt() throws Exception {
        boolean[] done = {false};
        ResourceDownloader.getInstance(ctx, false).startDownload(2, COURSE, 1, 1, () -> done[0] = true);
        waitFor(done);

        File dir = new File(ctx.getFilesDir(), "SoundsDirectory/" + AppUtils.getFolderName(2) + COURSE);
        // Only "1.zip" must remain in the pack folder, not "1_1.zip"; the sound Uri for the level
        // must point at a non-empty file, and the level's stored state must be 1.
        assertFalse(new File(dir, "1_1.zip").exists());
        assertTrue(new File(dir, "1.zip").isFile());
        Uri sound = MediaFiles.getSoundUriByType(ctx, 2, 1, COURSE);
        assertTrue(new File(sound.getPath()).length() > 0);
        assertEquals(1, new GameProgress(ctx).storedState(COURSE, 2, 1));

        // A pack the storage does not hold leaves the level not downloaded.
        ResourceDownloader.getInstance(ctx, false).startDownload(2, COURSE, 9, 9, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, new GameProgress(ctx).storedState(COURSE, 2, 9));
    }

    @Test
    public void settingsOfAnOldUserDatabaseSurviveItsUpgrade() {
        // a user database left by app version 4: its settings still in the userSettings table
        File file = ctx.getDatabasePath("languages_user_data.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Notifications (id integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL)");
        for (String table : new String[]{"progressWords", "progressPhrases"})
            old.execSQL("CREATE TABLE " + table + " (id INTEGER primary key autoincrement, p_WP_ID INTEGER, languageID INTEGER, "
                    + "activityState INTEGER DEFAULT (0), activityCorrectAnswerDate NUMERIC DEFAULT (0), activityCycle INTEGER DEFAULT (0))");
        old.execSQL("CREATE TABLE userSettings (id integer primary key autoincrement, sound INTEGER DEFAULT (1), speechRate FLOAT DEFAULT (0.6), "
                + "goal INTEGER DEFAULT (1), child INTEGER DEFAULT (0), imageQuality INTEGER DEFAULT (1), learnArticles INTEGER DEFAULT (0), "
                + "justToSpeak INTEGER DEFAULT (0), transliteration INTEGER DEFAULT (0), keyboard INTEGER DEFAULT (0), userFbLike INTEGER DEFAULT (-1))");
        old.execSQL("INSERT INTO userSettings (sound) VALUES (0)");
        old.setVersion(4);
        old.close();

        // Opening the singleton on a version 4 file runs the upgrade before the settings are read.
        UserDataDatabase.getInstance(ctx);
        assertEquals(0, AppPreferences.getLanguageSettings(ctx).getSound());
    }

    @Test
    public void aSignedInUsersDatabaseOfVersionOneIsUpgraded() {
        // a signed-in user's database left by app version 1: alphabet progress and bees in their old tables
        AppPreferences.setCurrentUserDb(ctx, "user_one");
        File file = ctx.getDatabasePath("user_one.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Notifications (id integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL)");
        for (String table : new String[]{"progressWords", "progressPhrases"})
            old.execSQL("CREATE TABLE " + table + " (id INTEGER primary key autoincrement, p_WP_ID INTEGER, languageID INTEGER, activityState INTEGER, "
                    + "activityCorrectAnswerDate NUMERIC, activityCycle INTEGER, changed INTEGER, timestamp NUMERIC)");
        old.execSQL("CREATE TABLE progressAlphabet (languageID integer, TopicID integer, SubtopicID integer, GameID integer, GameType integer, Progress decimal, DataTime integer)");
        old.execSQL("INSERT INTO progressAlphabet VALUES (15, 13, 11, 0, 0, 1, 5)");
        old.execSQL("CREATE TABLE earnings (id integer primary key autoincrement, languageID integer, bees integer, flowers integer)");
        old.execSQL("INSERT INTO earnings (languageID, bees, flowers) VALUES (15, 7, 3)");
        old.execSQL("CREATE TABLE userSettings (id integer primary key autoincrement, sound integer, speechRate float, goal integer, child integer, "
                + "imageQuality integer, learnArticles integer, keyboard integer, userFbLike integer, easyHints integer, smartHints integer, crownHints integer)");
        old.execSQL("INSERT INTO userSettings (sound, easyHints) VALUES (1, 4)");
        old.setVersion(1);
        old.close();

        UserDataDatabase db = UserDataDatabase.getInstance(ctx);
        assertTrue(db.isOpen());
        // After the upgrade, earnings must have courseID and appID columns, the alphabet progress
        // must be in progressAbc and easyHints in a hints table.
        android.database.Cursor c = db.rawQuery("Select courseID, appID, bees, (Select Progress from progressAbc), (Select easyHints from hints) from earnings");
        c.moveToFirst();
        // Expected values trace to the old rows: course 15 from languageID, appID 2 filled in by
        // the upgrade, 7 bees, Progress 1 and easyHints 4.
        assertEquals("15 2 7 1 4", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4));
        c.close();
    }
}
