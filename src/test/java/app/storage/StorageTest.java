package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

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
        WordsDatabase.closeInstance();
        UserDataDatabase.closeAll();
        ResourceDownloader.instance = null;
    }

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
        assertEquals(3, words.size());
        assertEquals(1, words.get(0).getId());
        assertTrue(ctx.getDatabasePath("FEL_Words.db").isFile());
        assertEquals("huis", AppUtils.getTranslationForItem(ctx, 2, COURSE, 1));
    }

    @Test
    public void wordMarkedKnownIsReadBackFromTheUserDatabase() {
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
}
