/*
 * Downloads tutorial JSON files from Firebase Storage into the app's files directory and reads
 * them back as category entries. downloadTutorials asks for a label file per language, falling
 * back to the file named 16 when its metadata cannot be read, plus a shared tutorials file that
 * maps category and subcategory ids to file references. handleDownload fetches a file only when
 * the remote creation time is newer than the one saved in SharedPreferences or the local copy is
 * missing. Only the label file drives the StatusListener. loadCategories and findSubcategoryInfo
 * join the two local files by category key and subcategory key, and per-subcategory watched flags
 * share the same preferences.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TutorialManager {

    /**
     * onReady and onError report only on the per-language label file; the shared tutorials file
     * never triggers them.
     */
    public interface StatusListener {
        void onReady();

        void onError(String errorMessage);
    }

    private static class StatusListenerHolder {
        private StatusListener listener;
    }

    /**
     * Created lazily by getOrCreateHolder; while it is null, download results are not reported to
     * anyone.
     */
    private StatusListenerHolder holder;

    private static final String PREFS_NAME = "video_tutorial_settings";
    /**
     * A saved time is keyed by local file name, for example videoTutorialJsonTime_tutorials for
     * the shared file.
     */
    private static final String JSON_TIME_PREFIX = "videoTutorialJsonTime_";
    private static final String WATCHED_KEY_PREFIX = "tutorial_watched_";

    // region Download Tutorial
    public void downloadTutorials(final Context appContext) {
        // Every request here is asynchronous, so the loadCategories call at the end reads whatever
        // files are already on disk, and its result is discarded.
        if (appContext != null) {
            int language = AppUtils.getLanguageId(appContext);
            String tutorialPath = "tutorials/android/" + language + ".json";

            final FirebaseStorage storage = FirebaseStorage.getInstance("gs://media-bucket.example");
            final StorageReference storageRef = storage.getReference().child(tutorialPath);
            // Success and failure are attached to two separate getMetadata calls, so two metadata
            // requests go out for the same file.
            storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    handleDownload(appContext, storageRef, storageMetadata, String.valueOf(AppUtils.getLanguageId(appContext)));
                }
            });

            storageRef.getMetadata().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.getMessage();
                    // In the fallback, the downloaded content is still saved under the current
                    // language id's name, because handleDownload gets that id as fileName.
                    final StorageReference storageRef = storage.getReference().child("tutorials/android/16.json");
                    storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                        @Override
                        public void onSuccess(StorageMetadata storageMetadata) {
                            handleDownload(appContext, storageRef, storageMetadata, String.valueOf(AppUtils.getLanguageId(appContext)));
                        }
                    });

                    storageRef.getMetadata().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // An error is reported only when the metadata of both the language
                            // file and the fallback file cannot be read.
                            if (holder != null && holder.listener != null) {
                                holder.listener.onError("" + e.getMessage());
                            }
                        }
                    });
                }
            });

            // The shared file is requested in parallel with the label file, and a failure reading
            // its metadata is not reported.
            final StorageReference appCategoriesReference = storage.getReference().child("tutorials/android/tutorials.json");
            appCategoriesReference.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    handleDownload(appContext, appCategoriesReference, storageMetadata, "tutorials");
                }
            });
        }

        if (appContext != null) {
            loadCategories(appContext);
        }
    }

    private void handleDownload(
            final Context appContext,
            final StorageReference storageRef,
            final StorageMetadata storageMetadata,
            final String fileName
    ) {
        if (appContext != null) {
            // This is 0 when the file was never saved, so a first run always downloads.
            long actualJsonTime = getJsonTime(appContext, fileName);
            long remotejsonTime = storageMetadata.getCreationTimeMillis();

            String filesDir = appContext.getFilesDir().getAbsolutePath() + "/tutorials/";

            final File localfile = new File(filesDir, fileName);

            // Either condition triggers a download: a saved time of 100 with a remote time of 200
            // downloads, and equal times still download when the local file was deleted.
            if (actualJsonTime < remotejsonTime || !localfile.exists()) {
                AppUtils.createDirectory(filesDir);

                storageRef.getFile(localfile).addOnSuccessListener(
                        new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // The time is saved only after a successful download, so a failed
                                // download is tried again on the next call.
                                setJsonTime(appContext, fileName, remotejsonTime);

                                // The name is compared case-insensitively, which keeps the shared
                                // file's completion from signalling readiness.
                                if (!fileName.equalsIgnoreCase("tutorials")) {
                                    if (holder != null && holder.listener != null) {
                                        holder.listener.onReady();
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (exception.getMessage() != null) {
                            exception.getMessage();
                        }

                        if (!fileName.equalsIgnoreCase("tutorials")) {
                            if (holder != null && holder.listener != null) {
                                holder.listener.onError("" + exception.getMessage());
                            }
                        }
                    }
                });
            } else {
                if (!fileName.equalsIgnoreCase("tutorials")) {
                    if (holder != null && holder.listener != null) {
                        holder.listener.onReady();
                    }
                }
            }
        }
    }


    /**
     * Returns 0 when the context is null or the key was never written.
     */
    public long getJsonTime(Context context, String fileName) {
        SharedPreferences prefs = getPrefs(context);
        return prefs != null ? prefs.getLong(JSON_TIME_PREFIX + fileName, 0) : 0;
    }

    public void setJsonTime(Context context, String fileName, long time) {
        SharedPreferences prefs = getPrefs(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(JSON_TIME_PREFIX + fileName, time);
                editor.apply();
            }
        }
    }

    /**
     * The key joins both ids, for example tutorial_watched_3_7; it is false when the key is absent
     * or the context is null.
     */
    public boolean isWatched(Context context, int categoryId, int subcategoryId) {
        SharedPreferences prefs = getPrefs(context);
        return prefs != null && prefs.getBoolean(WATCHED_KEY_PREFIX + categoryId + "_" + subcategoryId, false);
    }

    public void setWatched(Context context, int categoryId, int subcategoryId, boolean watched) {
        SharedPreferences prefs = getPrefs(context);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(WATCHED_KEY_PREFIX + categoryId + "_" + subcategoryId, watched);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null context, and callers then treat the value as unset and skip writes.
     */
    private SharedPreferences getPrefs(Context context) {
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    // endregion

    // region Categories Items Info
    public class TutorialEntry {
        private int id;
        private String name;
        /**
         * loadCategories does not fill this in, so it stays false until setWatched is called on
         * the entry.
         */
        private boolean watched;
        /**
         * Set only on category entries, where it holds subcategory TutorialEntry objects; it is
         * null for subcategory entries.
         */
        private ArrayList items;
        /**
         * Set only on subcategory entries, from the shared tutorials file; it is null for category
         * entries.
         */
        private String fileName;

        public TutorialEntry(int id, String name, ArrayList items) {
            this.id = id;
            this.name = name;
            this.items = items;
        }

        public TutorialEntry(int id, String name, String fileName) {
            this.id = id;
            this.name = name;
            this.fileName = fileName;
        }

        public int getId() {
            return id;
        }

        public ArrayList getItems() {
            return items;
        }

        public String getName() {
            return name;
        }

        public String getFileName() {
            return fileName;
        }

        public boolean isWatched() {
            return watched;
        }

        public void setWatched(boolean watched) {
            this.watched = watched;
        }
    }

    /**
     * Reads the number of bytes reported by available() in one read and parses them as UTF-8 JSON.
     * A missing file or a parse failure returns null.
     */
    public JSONObject readJsonFile(File file) {
        if (file.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                return new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The label file uses the current language id, falling back to the file named 16 when it is
     * missing. A subcategory is kept only when the shared file has an entry for both its category
     * key and its subcategory key, and a category left with no subcategories is dropped. For
     * example, labels {"3":{"category":"A","subcategory":{"7":"B","8":"C"}}} and shared
     * {"3":{"7":"f"}} give one category 3 holding item 7.
     */
    public ArrayList loadCategories(Context appContext) {
        ArrayList<TutorialEntry> entries = new ArrayList<TutorialEntry>();

        int language = AppUtils.getLanguageId(appContext);
        String tutorials = appContext.getFilesDir().getAbsolutePath() + "/tutorials/" + language;

        if (!new File(tutorials).exists()) {
            tutorials = appContext.getFilesDir().getAbsolutePath() + "/tutorials/16";
        }

        String categories = appContext.getFilesDir().getAbsolutePath() + "/tutorials/tutorials";

        JSONObject tutorialsJson = readJsonFile(new File(tutorials));
        JSONObject catecoriesJson = readJsonFile(new File(categories));

        // A missing file makes a null JSON object throw here, and so does a non-numeric key; the
        // catch then returns the entries built so far, possibly none.
        try {
            Iterator keys = tutorialsJson.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject data = tutorialsJson.getJSONObject(key);
                String category_name = data.getString("category");
                JSONObject sub = data.getJSONObject("subcategory");
                ArrayList<TutorialEntry> items = new ArrayList<TutorialEntry>();

                Iterator subs_keys = sub.keys();

                while (subs_keys.hasNext()) {
                    String subKey = (String) subs_keys.next();
                    if (!catecoriesJson.isNull(key) && !catecoriesJson.getJSONObject(key).isNull(subKey)) {
                        String fileUrl = catecoriesJson.getJSONObject(key).getString(subKey);
                        String name = sub.getString(subKey);
                        items.add(new TutorialEntry(Integer.parseInt(subKey), name, fileUrl));
                    }
                }

                if (!items.isEmpty()) {
                    entries.add(new TutorialEntry(Integer.parseInt(key), category_name, items));
                }
            }

            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).getId();
                entries.get(i).getName();

                for (int j = 0; j < entries.get(i).getItems().size(); j++) {
                    ((TutorialEntry) entries.get(i).getItems().get(j)).getId();
                    ((TutorialEntry) entries.get(i).getItems().get(j)).getName();
                    ((TutorialEntry) entries.get(i).getItems().get(j)).getFileName();
                }
            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                e.getMessage();
            }
        }

        return entries;
    }

    /**
     * Returns {categoryId, subcategoryId, name, file reference} using the same label-file
     * fallback. It returns null when any level is absent, when the name is empty, or when a file
     * cannot be read, because the null object throws and the exception is caught.
     */
    public String[] findSubcategoryInfo(Context context, int categoryId, int subcategoryId) {
        String[] data = new String[4];
        int languageId = AppUtils.getLanguageId(context);
        String labelsPath = context.getFilesDir().getAbsolutePath() + "/tutorials/" + languageId;

        if (!new File(labelsPath).exists()) {
            labelsPath = context.getFilesDir().getAbsolutePath() + "/tutorials/16";
        }

        String videosPath = context.getFilesDir().getAbsolutePath() + "/tutorials/tutorials";
        JSONObject jsonLabels = readJsonFile(new File(labelsPath));
        JSONObject jsonVideos = readJsonFile(new File(videosPath));
        try {
            if (jsonLabels.isNull(String.valueOf(categoryId))) return null;
            if (jsonLabels.getJSONObject(String.valueOf(categoryId)).isNull("subcategory")) return null;

            JSONObject subcategory =
                    jsonLabels.getJSONObject(String.valueOf(categoryId)).getJSONObject("subcategory");

            if (subcategory.isNull(String.valueOf(subcategoryId))) return null;

            String subcategoryName =
                    subcategory.getString(String.valueOf(subcategoryId));

            if (subcategoryName.isEmpty()) return null;
            if (jsonVideos.isNull(String.valueOf(categoryId))) return null;

            if (jsonVideos.getJSONObject(String.valueOf(categoryId)).isNull(String.valueOf(subcategoryId))) {
                return null;
            }

            data[0] = String.valueOf(categoryId);
            data[1] = String.valueOf(subcategoryId);
            data[2] = subcategoryName;
            data[3] = jsonVideos.getJSONObject(String.valueOf(categoryId)).getString(String.valueOf(subcategoryId));

            return data;

        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    // endregion

    private StatusListenerHolder getOrCreateHolder() {
        if (holder != null) {
            return holder;
        }

        holder = new StatusListenerHolder();
        return holder;
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and null clears it.
     */
    public void setStatusListener(StatusListener listener) {
        getOrCreateHolder().listener = listener;
    }

}
