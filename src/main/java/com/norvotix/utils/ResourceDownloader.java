/*
 * Downloads course content from a Firebase Storage bucket into app storage and reports progress
 * through EventBus DownloadEvents, listener callbacks and GameProgress level states. Each bucket
 * object is copied by fetch(), which hands a boolean to a callback. Level packs and the alphabet
 * pack are then unpacked by background tasks. Translation databases are fetched one after another
 * by fetchDatabases. The running map is shared by the level, placement and cancel methods: it
 * marks work in flight by key, so a repeated request is ignored and a cancelled level (false) is
 * dropped when its fetch or unzip returns. One shared instance is kept by getInstance and holds
 * the application context weakly, so most entry points return early once that context has been
 * cleared.
 */
package com.norvotix.utils;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.liulishuo.filedownloader.FileDownloader;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.media.AchievementManager;
import downloadevents.DownloadEvent;
import ui.Logger;

/**
 * Fetches the course content that does not ship with the app from the resources bucket:
 * level sound packs (android/levels/type/course/group_level.zip, unzipped by UnzipAssetsTask into
 * SoundsDirectory), the per-language translation databases (android/databases/Words_id.db and
 * Phrases_id.db), the course alphabet (android/databases/FEL_Alphabet_Android_id.db and
 * android/alphabet/id.zip, unzipped by CheckAssetsTask into AlphabetDirectory), the achievements
 * archive (through FileDownloader and AchievementDownloadListener) and the profile image.
 */
public class ResourceDownloader {
    /**
     * Bucket URL given to FirebaseStorage.getInstance for every reference; the object paths used
     * in this class are relative to its root.
     */
    public static final String BUCKET = "gs://app-resources.example";

    /**
     * Set by the first getInstance call and reused afterwards; later calls only update inTrial.
     */
    public static ResourceDownloader instance;

    /**
     * Holds the application context weakly, so get() can return null; most entry points check that
     * first.
     */
    public WeakReference<Context> context;
    public boolean inTrial;
    /**
     * When false, downloadLevel returns without fetching; the database, alphabet and achievement
     * methods do not read it.
     */
    public boolean downloadAllowed = true;
    /**
     * Kept across runs: it is told about each database that actually arrives (onUpdate) and about
     * the end of every database run (onFinished).
     */
    public ProgressListener progressListener;
    /**
     * One-shot listeners: fetchDatabases calls onFinished on each of them when a run completes and
     * then clears the list, so each is told once.
     */
    public final ArrayList<ProgressListener> progressListeners = new ArrayList<>();
    /**
     * Keys in flight are level keys from levelKey plus "placement"; true means running, and false,
     * set by cancelDownload, tells a pending callback to discard its result.
     */
    public final HashMap<String, Boolean> running = new HashMap<>();

    /**
     * type is the 2 or 3 passed to fetchDatabases; languageId is -1 for the run that covers the
     * course and interface language.
     */
    public interface ProgressListener {
        boolean onFinished(int type, int languageId);

        boolean onUpdate(int type, int languageId);

        default void onClose() {
        }
    }

    public interface CompletionCallback {
        void onComplete();
    }

    public interface BooleanCallback {
        void onResult(Boolean result);
    }

    /**
     * One level of a batch, given as its type and number; downloadLevelsBatch fetches it as group
     * 1 of the given course.
     */
    public static class LevelItem {
        public final int type;
        public final int level;

        public LevelItem(int type, int level) {
            this.type = type;
            this.level = level;
        }

        public int getType() {
            return type;
        }

        public int getLevel() {
            return level;
        }
    }

    public ResourceDownloader(Context context, boolean inTrial) {
        this.context = new WeakReference<>(context.getApplicationContext());
        this.inTrial = inTrial;
    }

    /**
     * Creates the instance lazily with the first caller's context. Each later call replaces
     * inTrial but keeps the stored context, which only setContext changes.
     */
    public static synchronized ResourceDownloader getInstance(Context context, boolean inTrial) {
        if (instance == null) {
            instance = new ResourceDownloader(context, inTrial);
        }
        instance.inTrial = inTrial;
        return instance;
    }

    /**
     * Maps app ids 1 to 3 to names; any other id gives "App" plus the id, e.g. 7 gives App7.
     */
    public static String getAppName(int appId) {
        switch (appId) {
            case 1:
                return "Alphabet";
            case 2:
                return "Words";
            case 3:
                return "Phrases";
            default:
                return "App" + appId;
        }
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
    }

    public boolean isInTrial() {
        return inTrial;
    }

    public void setDownloadAllowed(boolean allowed) {
        this.downloadAllowed = allowed;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    /**
     * Builds a reference under the bucket root from a slash-separated path, e.g.
     * android/databases/Words_5.db.
     */
    public final StorageReference reference(String path) {
        return FirebaseStorage.getInstance(BUCKET).getReference().child(path);
    }

    /**
     * Copies one object of the bucket to the target file; the callback gets whether it arrived.
     */
    public final void fetch(String path, File target, BooleanCallback callback) {
        // Creates any missing parent directories before getFile writes to the target path.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The callback runs once: with true on success, or with false after the error is logged.
        // Task listeners registered this way run on the main thread.
        reference(path).getFile(target)
                .addOnSuccessListener(snapshot -> callback.onResult(true))
                .addOnFailureListener(e -> {
                    Logger.getInstance().error(new Throwable("download " + path + ": " + e.getMessage()));
                    callback.onResult(false);
                });
    }

    /**
     * Resolves a name in the app's databases directory; it needs a live context, because
     * context.get() is dereferenced here.
     */
    public final File databaseFile(String name) {
        return context.get().getDatabasePath(name);
    }

    /**
     * Joins the four numbers with underscores, e.g. type 2, course 5, group 1, level 3 gives
     * 2_5_1_3.
     */
    public final String levelKey(int type, int course, int group, int level) {
        return type + "_" + course + "_" + group + "_" + level;
    }

    // region levels
    public void enqueueDownload(int type, int course, int group, int level) {
        // Has no completion runnable; the level key doubles as the event key.
        downloadLevel(type, course, group, level, null, levelKey(type, course, group, level), -1);
    }

    public void startDownload(int type, int course, int group, int level, Runnable done) {
        downloadLevel(type, course, group, level, done, levelKey(type, course, group, level), -1);
    }

    public void startDownload(int type, int course, int group, int level, Runnable done, int appType, int position) {
        downloadLevel(type, course, group, level, done, levelKey(type, course, group, level), position);
    }

    public void downloadLevel(int type, int course, int group, int level, Runnable done) {
        downloadLevel(type, course, group, level, done, levelKey(type, course, group, level), -1);
    }

    public void downloadLevel(int type, int course, int group, int level, Runnable done, int appType, int position) {
        downloadLevel(type, course, group, level, done, levelKey(type, course, group, level), position);
    }

    /**
     * Fetches android/levels/type/course/group_level.zip into SoundsDirectory/folder+course/ and
     * unpacks it there; posts DownloadEvent(key, 100, 1) when done, (key, 0, 2) on failure.
     */
    public final void downloadLevel(int type, int course, int group, int level, Runnable done, String key, int position) {
        // The running key is rebuilt from the numbers on its own, apart from the event key, so
        // batch calls that share one event key still guard each level separately.
        String runKey = levelKey(type, course, group, level);
        // Returns when downloads are off, the context is gone or this level is already running; a
        // level flagged false after a cancel may start again.
        if (!downloadAllowed || context.get() == null || Boolean.TRUE.equals(running.get(runKey))) {
            return;
        }
        running.put(runKey, true);
        // The level shows as downloading (3) until the pack is unpacked (1) or the fetch fails (5).
        new app.billing.GameProgress(context.get()).setState(course, type, group, level, 3);
        String name = group + "_" + level + ".zip";
        // For example, type 2, course 5, group 1, level 3 gives files/SoundsDirectory/ +
        // getFolderName(2) + 5/1_3.zip.
        File target = new File(context.get().getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderName(type) + course + "/" + name);
        // Announces the start with progress 0 and state 3 before the fetch begins.
        EventBus.getDefault().post(new DownloadEvent(key, 0, 3));
        fetch("android/levels/" + type + "/" + course + "/" + name, target, ok -> {
            // A cancel arrived during the fetch: the result is dropped, the state set by
            // cancelDownload stays, and no event is posted.
            if (Boolean.FALSE.equals(running.get(runKey))) {
                running.remove(runKey);
                return;
            }
            // On failure the key is freed so the level can be requested again, and the level is
            // marked 5.
            if (!ok) {
                running.remove(runKey);
                new app.billing.GameProgress(context.get()).setState(course, type, group, level, 5);
                EventBus.getDefault().post(new DownloadEvent(key, 0, 2));
                return;
            }
            ArrayList<String> files = new ArrayList<>();
            files.add(target.getAbsolutePath());
            UnzipAssetsTask task = new UnzipAssetsTask();
            task.setListener(result -> {
                // remove returns the last flag, so one call frees the key and detects a cancel
                // made during the unzip; a key already cleared by cancelAllDownloads yields null
                // and still completes.
                if (Boolean.FALSE.equals(running.remove(runKey))) {
                    return;
                }
                // Both the level state (1 or 5) and the event state (1 or 2) follow the unzip
                // result; done runs only here, never after a failed fetch or a cancel.
                new app.billing.GameProgress(context.get()).setState(course, type, group, level, result ? 1 : 5);
                EventBus.getDefault().post(new DownloadEvent(key, 100, result ? 1 : 2));
                if (done != null) {
                    done.run();
                }
            });
            task.execute(files);
        });
    }

    public void downloadLevelsBatch(int course, ArrayList<LevelItem> levels) {
        if (levels == null) {
            return;
        }
        for (LevelItem level : levels) {
            // Every item uses group 1 and the shared event key favourite_progress; each still gets
            // its own running key, so items that are already running are skipped.
            downloadLevel(level.getType(), course, 1, level.getLevel(), null, "favourite_progress", -1);
        }
    }

    /**
     * What the placement test reads: the words and phrases translations of the course and the
     * interface language (missing ones are fetched), then the course's level 0 pack; a database
     * that does not arrive ends the run there.
     */
    public void downloadPlacementResources() {
        // containsKey blocks a second run whatever the stored flag is, so nothing starts while the
        // key is present.
        if (context.get() == null || running.containsKey("placement")) {
            return;
        }
        running.put("placement", true);
        // Chains words (2) and then phrases (3). A failed database fetch removes "placement" and
        // never calls the callback, so the chain stops there and a later call can start over.
        downloadDatabase(2, () -> downloadDatabase(3, () -> {
            running.remove("placement");
            // Fetches level 0 of group 0 of type 2 for the stored course, reported under
            // favourite_progress.
            downloadLevel(2, AppUtils.getOrCreateStoredValue(context.get()), 0, 0, null, "favourite_progress", -1);
        }));
    }

    public void downloadLevelDb(int type, int course) {
        downloadDatabase(type, null);
    }

    public void cancelDownload(int type, int course, int group, int level) {
        // Sets the flag to false instead of removing it, so the pending fetch or unzip callback
        // sees the cancel and removes the key itself.
        running.put(levelKey(type, course, group, level), false);
        if (context.get() != null) {
            // Marks the level 5 at once, the same state a failed fetch leaves.
            new app.billing.GameProgress(context.get()).setState(course, type, group, level, 5);
        }
    }

    public void cancelAllDownloads() {
        // Forgets every key. In-flight level callbacks then find null, which they do not treat as
        // a cancel, and a placement run may start again.
        running.clear();
    }

    /**
     * True when a default level of the current course has no unpacked sounds yet.
     */
    public boolean needsUpdate() {
        Context ctx = context.get();
        if (ctx == null) {
            return false;
        }
        int course = AppUtils.getOrCreateStoredValue(ctx);
        File words = new File(ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderName(2) + course);
        File phrases = new File(ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderName(3) + course);
        // Only checks that the type 2 and type 3 sound folders of the course exist as directories;
        // their contents are not examined.
        return !words.isDirectory() || !phrases.isDirectory();
    }
    // endregion

    // region databases
    /**
     * Type 2 fetches Words_course.db and Words_native.db, type 3 the Phrases_ files, when missing;
     * the callback runs once both are there.
     */
    public void downloadDatabase(int type, CompletionCallback callback) {
        Context ctx = context.get();
        if (ctx == null) {
            return;
        }
        // Any type other than 2 takes the Phrases_ prefix.
        String prefix = type == 2 ? "Words_" : "Phrases_";
        ArrayList<String> names = new ArrayList<>();
        // The course file is listed first, then the interface-language file. If both ids are
        // equal, the same name appears twice and the second entry is skipped as already present.
        names.add(prefix + AppUtils.getOrCreateStoredValue(ctx) + ".db");
        names.add(prefix + AppUtils.getLanguageId(ctx) + ".db");
        // languageId -1 marks a run that covers the current course and language rather than one
        // language.
        fetchDatabases(names, 0, type, -1, callback);
    }

    public void downloadDbsForLanguage(int languageId) {
        ArrayList<String> names = new ArrayList<>();
        names.add("Words_" + languageId + ".db");
        names.add("Phrases_" + languageId + ".db");
        // Reports type 2 to the listeners for both files, together with this language id.
        fetchDatabases(names, 0, 2, languageId, null);
    }

    public void downloadLanguage(int languageId) {
        downloadDbsForLanguage(languageId);
    }

    public boolean hasBothDbs(int languageId) {
        // Tests existence only, so an empty file counts as present here, while fetchDatabases
        // would fetch it again.
        return context.get() != null && databaseFile("Words_" + languageId + ".db").exists()
                && databaseFile("Phrases_" + languageId + ".db").exists();
    }

    public boolean isLanguageDownloaded(int languageId) {
        return hasBothDbs(languageId);
    }

    /**
     * Walks the names recursively from index. Each missing file is fetched and the next step
     * starts in its success callback, so downloads run one at a time in list order.
     */
    public final void fetchDatabases(ArrayList<String> names, int index, int type, int languageId, CompletionCallback callback) {
        if (index >= names.size()) {
            // Iterates a copy, so changes made to the list inside onFinished do not disturb the
            // loop; the clear afterwards also drops anything added there.
            for (ProgressListener listener : new ArrayList<>(progressListeners)) {
                listener.onFinished(type, languageId);
            }
            progressListeners.clear();
            if (progressListener != null) {
                progressListener.onFinished(type, languageId);
            }
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        File target = databaseFile(names.get(index));
        if (target.length() > 0) { // an empty file is missing
            fetchDatabases(names, index + 1, type, languageId, callback);
            return;
        }
        fetch("android/databases/" + names.get(index), target, ok -> {
            if (!ok) { // nothing is finished: what did not arrive stays missing and is fetched again, by a placement run too
                // Deletes any partly written file so that the next run sees a zero length.
                target.delete();
                running.remove("placement");
                return;
            }
            // onUpdate fires only for files that were actually fetched, not for ones skipped as
            // present.
            if (progressListener != null) {
                progressListener.onUpdate(type, languageId);
            }
            fetchDatabases(names, index + 1, type, languageId, callback);
        });
    }
    // endregion

    // region alphabet
    /**
     * Fetches the course alphabet database and its media pack (AlphabetDirectory/course/), unless
     * already there or unless forced.
     */
    public void downloadAlphabetResources(boolean force) {
        Context ctx = context.get();
        if (ctx == null) {
            return;
        }
        int course = AppUtils.getOrCreateStoredValue(ctx);
        File db = databaseFile("FEL_Alphabet_Android_" + course + ".db");
        // The database's existence alone skips the whole step unless force is set, even when its
        // media pack is absent.
        if (db.exists() && !force) {
            return;
        }
        // Fetches the database first and then the pack; a failure of either deletes the database,
        // so the next call fetches both again.
        fetch("android/databases/FEL_Alphabet_Android_" + course + ".db", db, ok -> {
            if (!ok) {
                db.delete();
                EventBus.getDefault().post(new DownloadEvent("alphabet_" + course, 0, 2));
                return;
            }
            // For example, course 5 gives files/AlphabetDirectory/5/5.zip.
            File pack = new File(ctx.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + course + "/" + course + ".zip");
            fetch("android/alphabet/" + course + ".zip", pack, packOk -> {
                if (!packOk) {
                    db.delete();
                    EventBus.getDefault().post(new DownloadEvent("alphabet_" + course, 0, 2));
                    return;
                }
                ArrayList<String> files = new ArrayList<>();
                files.add(pack.getAbsolutePath());
                CheckAssetsTask task = new CheckAssetsTask();
                // The event key is alphabet_ plus the course, with progress 100 and state 1 or 2
                // from the check result; earlier failures post progress 0 with state 2.
                task.setListener(result -> EventBus.getDefault().post(new DownloadEvent("alphabet_" + course, 100, result ? 1 : 2)));
                task.execute(files);
            });
        });
    }
    // endregion

    // region achievements and profile
    /**
     * Downloads Achievements/Achievements.zip through FileDownloader when the achievement images
     * are not there yet; AchievementDownloadListener unpacks it.
     */
    public void fetchAchievementsIfNeeded() {
        Context ctx = context.get();
        // A resources state of 1 skips the download; any other value starts it.
        if (ctx == null || AchievementManager.getResourcesState(ctx) == 1) {
            return;
        }
        String path = ctx.getFilesDir().getAbsolutePath() + "/Achievements/Achievements.zip";
        // The storage object is first resolved to a download URL, which FileDownloader then writes
        // to files/Achievements/Achievements.zip.
        reference("android/achievements/Achievements.zip").getDownloadUrl().addOnSuccessListener((Uri uri) -> {
            // Calls setup with the captured context before getImpl is used.
            FileDownloader.setup(ctx);
            FileDownloader.getImpl().create(uri.toString())
                    .setPath(path)
                    .setListener(new AchievementDownloadListener(this))
                    .start();
        });
    }

    /**
     * Stores the signed-in user's profile/uid/big.png as files/big.png.
     */
    public void downloadBigImage(Context ctx) {
        // Needs a signed-in user, whose uid forms the object path.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (ctx == null || user == null) {
            return;
        }
        File target = new File(ctx.getFilesDir().getAbsolutePath() + "/big.png");
        // The result is not used; a failure has already been logged inside fetch.
        fetch("profile/" + user.getUid() + "/big.png", target, ok -> {
        });
    }
    // endregion
}
