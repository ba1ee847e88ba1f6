/*
 * Exercises recovery of the achievement images when their local archive will not unpack. A local
 * HTTP server is started once per class, and its address is published through the app.server.base
 * system property. Each test binds the file-downloader's service through Robolectric and starts
 * MainActivity as a returning learner. It then plants a three-byte archive and asks
 * AchievementManager to unpack it. waitFor advances the main looper and real time together until
 * the expected resources state, error count or readiness appears.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.storage.FirebaseStorage;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.ResourceDownloader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.billing.CompletedCourses;
import app.storage.UserDataDatabase;
import localserver.LocalServer;

/** The achievement images archive: fetched again over HTTP when an archive fails to unpack. */
@RunWith(RobolectricTestRunner.class)
public class AchievementDownloadTest {
    private static LocalServer server;
    private MainActivity main;
    private File archive;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        server.start(0);
        // The port is read back from the server after it starts, so the base address always
        // matches the port it actually bound.
        System.setProperty("app.server.base", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The library's download service, bound as the device would bind it.
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> service = FileDownloadService.SeparateProcessService.class;
        IBinder binder = Robolectric.setupService(service).onBind(new Intent(app, service));
        // Registering this binder on the shadow application means the downloader's bindService
        // call gets a connected service instead of one that never connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
        // Clears the downloader singleton so a test does not inherit one built around an earlier
        // test's activity.
        ResourceDownloader.instance = null;
        // A returning user on the main screen; an earlier download left a broken archive to unpack.
        AppPreferences.setFirstApplicationStartUpOff(app);
        new CompletedCourses(app).select(15);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        archive = new File(main.getFilesDir(), "Achievements/Achievements.zip");
    }

    @After
    public void tearDown() {
        FileDownloader.getImpl().unBindService();
        ResourceDownloader.instance = null;
        UserDataDatabase.closeAll();
    }

    private void unpackBrokenArchive() throws Exception {
        archive.getParentFile().mkdirs();
        // Three bytes are not a valid zip, so the unpack fails and the recovery path runs;
        // resources state 1 is set first so every call starts from the same state, whatever the
        // previous call left.
        Files.write(archive.toPath(), new byte[]{1, 2, 3});
        AchievementManager.setResourcesState(main, 1);
        new AchievementManager().ensureAchievementsUnzipped(main);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass advances simulated main-looper time by 50 ms and sleeps 25 ms of real time for
        // background downloads, up to 400 passes (about 20 s simulated, 10 s real); the final
        // assertion fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aFailedUnpackFetchesTheArchiveOverHttpAndUnpacksIt() throws Exception {
        unpackBrokenArchive();
        waitFor(() -> AchievementManager.isAchievementsReady(main));
        assertTrue(new File(main.getFilesDir(), "Achievements/se_1.png").length() > 0);
        // The single failed unpack is counted once, and the successful refetch adds nothing to the
        // count.
        assertEquals(1, AchievementManager.getErrorCount(main));
    }

    /** Missing in storage: nothing arrives; a second failure in a row resets the count, fetching nothing. */
    @Test
    public void anArchiveMissingInStorageLeavesTheImagesUnready() throws Exception {
        String storage = System.getProperty(FirebaseStorage.ROOT_PROPERTY);
        // Points storage at a directory under the cache that holds no archive, so the fetch finds
        // nothing.
        System.setProperty(FirebaseStorage.ROOT_PROPERTY, main.getCacheDir() + "/empty-storage");
        try {
            unpackBrokenArchive();
            waitFor(() -> AchievementManager.getResourcesState(main) == 0 && AchievementManager.getErrorCount(main) == 1);
            unpackBrokenArchive();
            // A second failure in a row brings the error count back to 0, while the resources
            // state stays 0.
            waitFor(() -> AchievementManager.getResourcesState(main) == 0 && AchievementManager.getErrorCount(main) == 0);
            // Ten further 50 ms steps give any late download time to land before the test checks
            // that nothing arrived.
            for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertFalse(AchievementManager.isAchievementsReady(main));
            assertFalse(archive.exists());
        } finally {
            // Restores the previous storage root so later tests in the same JVM are unaffected.
            System.setProperty(FirebaseStorage.ROOT_PROPERTY, storage);
        }
    }
}
