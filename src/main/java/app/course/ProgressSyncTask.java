/*
 * Syncs a learner's favorites and their answer progress with Firestore, then offers to import a
 * shared favorite whose id is saved in preferences. doInBackground checks sign-in, access and
 * network, then starts a chain in which each Firestore listener calls the next step: user
 * metadata, shared group content, answer progress, then the next favorite by index. After the last
 * upload, uploadLastChange pulls favorites changed since a stored time, rebuilds their tables and
 * calls startSyncIfReady. working is reported to the SyncCallback, and busy keeps a second import
 * prompt from starting.
 */
package app.course;

import com.google.firebase.firestore.DocumentReference;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.Timestamp;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import events.GameEvent;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.FieldValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import dialogs.MessageDialog2;
import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import app.res2.R;

import com.google.firebase.auth.FirebaseUser;

import app.billing.CompletedCourses;
import app.billing.SubscriptionManager;

import org.greenrobot.eventbus.EventBus;

import model.AnswerBatch;
import model.AnswerRecord;
import favorites.FavoriteItem2;
import events.ProgressEvent;

import app.storage.FavoritesDatabase;

/**
 * An AsyncTask instance can execute only once, so each sync or single-favorite import builds a new
 * ProgressSyncTask; the constructor fixes the course and content store for that run. Several
 * methods cast the context to AuthOnboardingActivity, so it must be that activity.
 */
@SuppressWarnings({"rawtypes", "unchecked", "ConstantConditions", "Convert2Lambda"})
public class ProgressSyncTask extends AsyncTask<String, Void, Void> {

    // Created on demand by getListener; notifyListener does nothing while it or its callback is
    // null.
    public ResultHolder listener;
    // Held weakly and read with get() at each use, including casts to AuthOnboardingActivity for
    // UI work.
    public final WeakReference<Context> contextRef;
    // Course chosen at construction by AppUtils.getOrCreateStoredValue; doInBackground uses it,
    // while later steps receive the course as a parameter.
    public final int courseId;
    // Content store bound to courseId; answers are read and written through it and through
    // FavoritesDatabase directly.
    public final CourseContentManager store;
    // Passed to the SyncCallback as needGroups. Failure paths set it false and onItemFetched sets
    // it true.
    public boolean working;
    // Guard for the import prompt: startSyncIfReady returns at once while it is true. Cleared by
    // error paths, onUpdateFinished, resetBusy and the dialog listeners through setBusy.
    public boolean busy;

    public interface SyncCallback {
        /**
         * Receives working at the moment onPostExecute runs.
         */
        void onSyncFinished(boolean needGroups);
    }

    public static class ResultHolder {
        public SyncCallback callback;
    }

    // Creates the holder lazily so setListener works before any callback has been set.
    public final ResultHolder getListener() {
        return (listener != null) ? listener : (listener = new ResultHolder());
    }

    public ProgressSyncTask(Context context) {
        contextRef = new WeakReference<>(context);
        courseId = AppUtils.getOrCreateStoredValue(context);
        store = new CourseContentManager(context, courseId);
    }

    // Static accessors let the dialog listener classes reach this task's context, busy flag and
    // import step.
    public static WeakReference<Context> getContextRef(ProgressSyncTask task) {
        return task.contextRef;
    }

    public static void setBusy(ProgressSyncTask task, boolean busy) {
        task.busy = busy;
    }

    public static void doUpdateLanguage(ProgressSyncTask task, DelayedDialog dialog, String userId, int courseId, String favId) {
        task.updateLanguage(dialog, userId, courseId, favId);
    }

    public void setListener(SyncCallback listener) {
        this.getListener().callback = listener;
    }

    // No argument makes doInBackground sync every favorite.
    public void startSync() {
        execute();
    }

    // Passing an id makes doInBackground upload only that favorite.
    public void executeWith(String favoriteId) {
        execute(favoriteId);
    }

    @Override
    public Void doInBackground(String... strings) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Stops before any network work unless the user is signed in to the activity and Firebase,
        // has access to courseId, and getNetworkType is non-zero; startSyncIfReady still gets a
        // chance to open the import prompt.
        if (!((AuthOnboardingActivity) contextRef.get()).isUserSignedIn() || user == null || !SubscriptionManager.getInstance(contextRef.get()).hasActiveCourseAccess(courseId) || !(AppUtils.getNetworkType(contextRef.get()) != 0)) {
            working = false;
            startSyncIfReady();
            return null;
        }

        // Without an id every favorite is uploaded starting at index 0, or, when there are none,
        // sync goes straight to downloading with no current id.
        if (strings.length == 0) {
            ArrayList<FavoriteItem2> items = AppUtils.getFavorites(contextRef.get());
            if (!items.isEmpty()) {
                uploadGroup(courseId, items, 0);
            } else {
                uploadLastChange(courseId, null);
            }
        } else {
            FavoriteItem2 item = AppUtils.loadFavorite(contextRef.get(), strings[0]);
            // A favorite that did not load has a null id, so nothing is uploaded and working is
            // cleared.
            if (item.getId() != null) {
                ArrayList<FavoriteItem2> single = new ArrayList<>();
                single.add(item);
                uploadGroup(courseId, single, 0);
            } else {
                working = false;
            }
        }
        // The Firestore calls started above finish through listeners after this returns, so
        // onPostExecute may report working before the chain ends.
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        notifyListener(aVoid);
    }

    // First step for list.get(index): merges order, type, language and a server timestamp into the
    // user's app/c_v1/u/<uid>/f/<tag> document, where tag is the id without its prefix, then
    // passes the group payload to uploadLanguageMeta. The favorite's game ids join the payload
    // only when preferences mark them changed and the list is not empty.
    public final void uploadGroup(final int course, ArrayList<FavoriteItem2> list, final int index) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            final FavoriteItem2 item = list.get(index);
            final String tag = AppUtils.stripFavoritePrefix(item.getId());
            final ArrayList<AnswerRecord> records = store.loadAnswerRecords(contextRef.get(), item.getId(), course);
            Map<String, Object> payload = buildUploadMap(records);

            payload.toString();

            if (AppPreferences.isFavoriteGamesChanged(contextRef.get(), item.getId())) {
                List<Integer> gameIds = AppPreferences.getFavoriteGames(contextRef.get(), item.getId());
                if (!gameIds.isEmpty()) {
                    payload.put("games", gameIds);
                }
            }

            final FirebaseFirestore fire = FirebaseFirestore.getInstance();

            Map<String, Object> meta = new HashMap<>();
            meta.put("last_change", FieldValue.serverTimestamp());
            meta.put("order", item.getOrder());
            meta.put("language_id", course);
            meta.put("type", item.getType());

            // A failure ends the chain with working false; later favorites in the list are not
            // uploaded.
            ProgressSyncTask task = this;
            fire.collection("app")
                    .document("c_v1")
                    .collection("u")
                    .document(AppUtils.getUserId(contextRef.get(), user))
                    .collection("f")
                    .document(tag)
                    .set(meta, SetOptions.merge())
                    .addOnSuccessListener(unused -> task.uploadLanguageMeta(payload, item, user, course, fire, tag, list, index, records, unused))
                    .addOnFailureListener(e -> task.onGroupFailure(e));

        } else {
            working = false;
        }
    }

    // Writes the group payload to the shared app/c_v1/f/<tag> document with owner uid, language
    // and timestamp. An empty payload, meaning no local records, or a favorite of type 3 skips
    // that write and goes straight to uploadAnswers.
    public final void uploadLanguageMeta(Map payload, FavoriteItem2 item, FirebaseUser user, int course, FirebaseFirestore fire, String tag, ArrayList<FavoriteItem2> list, int index, ArrayList<AnswerRecord> records, Void unused) {

        if (!payload.isEmpty() && item.getType() != 3) {

            payload.put("uid", AppUtils.getUserId(contextRef.get(), user));
            payload.put("language_id", course);
            payload.put("last_change", FieldValue.serverTimestamp());

            ProgressSyncTask task = this;
            fire.collection("app")
                    .document("c_v1")
                    .collection("f")
                    .document(tag)
                    .set(payload, SetOptions.merge())
                    .addOnCompleteListener(metaTask -> task.onMetaUploaded(course, list, index, records, metaTask))
                    .addOnFailureListener(e -> task.onMetaFailure(e));

        } else {
            uploadAnswers(course, list, index, records);
        }
    }

    // Continues only when the shared write succeeded; otherwise the chain stops with working
    // false.
    public final void onMetaUploaded(int course, ArrayList<FavoriteItem2> list, int index, ArrayList<AnswerRecord> records, Task<Void> metaTask) {
        if (metaTask.isSuccessful()) {
            metaTask.getResult();
            uploadAnswers(course, list, index, records);
        } else {
            metaTask.getException();
            working = false;
        }
    }

    // Failure listeners such as this one end the chain by clearing working; no retry is made.
    public final void onMetaFailure(Exception e) {
        working = false;
    }

    public final void onGroupFailure(Exception e) {
        working = false;
    }

    // Uploads answered rows of list.get(index) to the user's app/c_v1/u/<uid>/p/<tag> document.
    // When loadAnswersMap finds no answered row it returns an empty map, and the chain moves to
    // the next favorite without a network call.
    public final void uploadAnswers(final int course, final ArrayList<FavoriteItem2> list, final int index, final ArrayList<AnswerRecord> records) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            final String tag = AppUtils.stripFavoritePrefix(list.get(index).getId());

            Map<String, Object> answers = loadAnswersMap(contextRef.get(), list.get(index).getId(), records);

            answers.toString();

            if (answers.size() > 0) {

                // Marks the progress document live again, clearing the deleted flag that
                // deleteFavorite writes.
                answers.put("deleted", false);

                ProgressSyncTask task = this;
                FirebaseFirestore.getInstance().collection("app")
                        .document("c_v1")
                        .collection("u")
                        .document(AppUtils.getUserId(contextRef.get(), user))
                        .collection("p")
                        .document(tag)
                        .get()
                        .addOnCompleteListener(fetchTask -> task.onAnswersFetched(answers, course, list, index, fetchTask))
                        .addOnFailureListener(e -> task.onFirestoreFailure(e));

            } else {
                continueUpload(course, list, index);
            }

        } else {
            working = false;
        }
    }

    // Index step of the chain. For a list of three, index 0 and 1 call uploadGroup with 1 and 2,
    // and index 2 calls uploadLastChange with the last favorite's id as currentId.
    public final void continueUpload(int course, ArrayList<FavoriteItem2> list, int index) {
        if (index == list.size() - 1) {
            uploadLastChange(course, list.get(index).getId());
        } else {
            uploadGroup(course, list, index + 1);
        }
    }

    // Reads the progress document first; both branches merge the same map into the same reference
    // and differ only in the completion handler.
    public final void onAnswersFetched(Map answers, int course, ArrayList<FavoriteItem2> list, int index, Task<DocumentSnapshot> fetchTask) {
        if (fetchTask.isSuccessful() && fetchTask.getResult() != null) {

            fetchTask.getResult();
            DocumentSnapshot doc = fetchTask.getResult();

            if (doc.getData() != null) {
                final DocumentReference ref = doc.getReference();
                doc.getId();
                doc.getData();
                doc.getReference().getPath();
                ProgressSyncTask task = this;
                ref.set(answers, SetOptions.merge())
                        .addOnCompleteListener(saveTask -> task.onAnswersSaved(course, list, index, saveTask))
                        .addOnFailureListener(e -> task.onAnswersFailure(e));
            } else {
                ProgressSyncTask task = this;
                fetchTask.getResult()
                        .getReference()
                        .set(answers, SetOptions.merge())
                        .addOnCompleteListener(uploadTask -> task.onAnswersUploaded(course, list, index, uploadTask))
                        .addOnFailureListener(e -> task.onAnswersUploadFailure(e));
            }

        } else {
            fetchTask.getException();
            working = false;
        }
    }

    // Advances whatever the outcome of saveTask; a failed write also reaches onAnswersFailure.
    public final void onAnswersSaved(int course, ArrayList<FavoriteItem2> list, int index, Task<Void> saveTask) {
        continueUpload(course, list, index);
    }

    public final void onAnswersFailure(Exception e) {
        working = false;
    }

    // Unlike onAnswersSaved, advances only when the write succeeded.
    public final void onAnswersUploaded(int course, ArrayList<FavoriteItem2> list, int index, Task<Void> uploadTask) {
        if (uploadTask.isSuccessful()) {
            uploadTask.getResult();
            continueUpload(course, list, index);
        } else {
            working = false;
        }
    }

    public final void onAnswersUploadFailure(Exception e) {
        working = false;
    }

    public final void onFirestoreFailure(Exception e) {
        e.getMessage();
        working = false;
    }

    // Download step: queries the user's favorite documents for this course whose last_change is
    // after the time stored for the course, so only changes since the previous download arrive. A
    // stored value of 0 makes the bound the epoch, so every favorite for the course matches.
    public final void uploadLastChange(final int course, final String currentId) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // No connection or no user ends the sync with working false.
        if (!(AppUtils.getNetworkType(contextRef.get()) != 0) || user == null) {
            working = false;
            return;
        }

        final FirebaseFirestore fire = FirebaseFirestore.getInstance();

        ProgressSyncTask task = this;
        fire.collection("app")
                .document("c_v1")
                .collection("u")
                .document(AppUtils.getUserId(contextRef.get(), user))
                .collection("f")
                .whereGreaterThan("last_change", new Timestamp(new Date(AppPreferences.getFavoritesLastChanges(contextRef.get(), course))))
                .whereEqualTo("language_id", course)
                .get()
                .addOnFailureListener(e -> task.onLastChangeFailure(e))
                .addOnSuccessListener(doc -> task.onLastChangeFetched(user, course, currentId, doc));
    }

    public final void onLastChangeFailure(Exception e) {
        e.getMessage();
        working = false;
    }

    // The connection is checked again because the query result can arrive after it dropped.
    public final void onLastChangeFetched(FirebaseUser user, int course, String currentId, QuerySnapshot doc) {

        if (!(AppUtils.getNetworkType(contextRef.get()) != 0)) {
            working = false;
            return;
        }

        AppUtils.getUserId(contextRef.get(), user);
        AppPreferences.getFavoritesLastChanges(contextRef.get(), course);

        // First-run case: nothing stored, no server documents and no local data for the course. A
        // default folder is created, sync is marked done and ProgressEvent(2) is posted without
        // downloading.
        if (AppPreferences.getFavoritesLastChanges(contextRef.get(), course) <= 0 && doc.getDocuments().isEmpty() && !store.hasLocalData(contextRef.get(), course)) {

            store.createFavoriteFolder(1);
            AppPreferences.setFavoritesSync(contextRef.get(), true);

            EventBus.getDefault().post(new ProgressEvent(2));

        } else {
            // Only the document at the last index gets finalItem true, which triggers the closing
            // steps in onProgressUploaded. An empty result in this branch changes nothing, so the
            // sync flag keeps its previous value.
            int size = doc.getDocuments().size();
            for (int i = 0; i < size; i++) {
                DocumentSnapshot result = doc.getDocuments().get(i);
                if (result != null && result.getData() != null) {
                    result.getData();
                    applyServerItem(course, currentId, result, i == size - 1);
                }
            }
        }
    }

    // Values are parsed through String.valueOf, so numbers stored as Long or as text both parse; a
    // missing field turns into "null" and makes parseInt throw. The shared app/c_v1/f/<docId>
    // document is fetched next.
    public final void applyServerItem(final int course, final String currentId, DocumentSnapshot result, final boolean finalItem) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null || !(AppUtils.getNetworkType(contextRef.get()) != 0)) {
            return;
        }

        final String docId = result.getId();
        Map<String, Object> docMap = result.getData();

        if (docMap != null) {
            final int order = Integer.parseInt(String.valueOf(docMap.get("order")));
            final int type = Integer.parseInt(String.valueOf(docMap.get("type")));
            final int lang = Integer.parseInt(String.valueOf(docMap.get("language_id")));
            Timestamp stamp = (Timestamp) docMap.get("last_change");

            // Written for each document in loop order, so the stored bound ends as the timestamp
            // of the last document processed and the next download asks only for later changes.
            if (stamp != null) {
                AppPreferences.setFavoritesLastChanges(contextRef.get(), course, stamp.toDate().getTime());
            }

            ProgressSyncTask task = this;
            FirebaseFirestore.getInstance()
                    .collection("app")
                    .document("c_v1")
                    .collection("f")
                    .document(docId)
                    .get()
                    .addOnFailureListener(e -> task.onItemFetchFailure(e))
                    .addOnSuccessListener(doc -> task.onItemFetched(docId, lang, type, order, course, finalItem, currentId, doc));
        }
    }

    public final void onItemFetchFailure(Exception e) {
        e.getMessage();
        working = false;
    }

    // A fetched shared document gives the local table name for docId; the table is created if
    // needed and the favorite registered before the user's progress for it is read.
    public final void onItemFetched(String docId, int lang, int type, int order, int course, boolean finalItem, String currentId, DocumentSnapshot next) {

        working = true;

        if (next != null) {

            String tableName = AppUtils.getFavoriteId(contextRef.get(), docId);

            next.getData();

            FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());
            db.ensureTable(tableName);
            store.addFavorite(docId, lang, type, order);

            uploadLessonProgress(course, tableName, docId, type, order, next.getData(), finalItem);

        } else {
            // Without a shared document the table name falls back to currentId, and null
            // serverData makes onProgressUploaded skip the rebuild.
            uploadLessonProgress(course, currentId, docId, 0, 0, null, finalItem);
        }
    }

    // Requests app/c_v1/u/<user>/p/<currentId> and passes the DocumentSnapshot to
    // onProgressUploaded, which applies it locally. Returns without touching working when
    // currentId is null.
    public final void uploadLessonProgress(final int courseId, final String tableName, final String currentId, final int type, final int order, final Map<String, Object> serverData, final boolean finalItem) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (!(AppUtils.getNetworkType(contextRef.get()) != 0) || currentId == null || user == null) {
            return;
        }

        AppUtils.getUserId(contextRef.get(), user);

        ProgressSyncTask task = this;
        FirebaseFirestore.getInstance()
                .collection("app")
                .document("c_v1")
                .collection("u")
                .document(AppUtils.getUserId(contextRef.get(), user))
                .collection("p")
                .document(currentId)
                .get()
                .addOnFailureListener(e -> task.onProgressFailure(e))
                .addOnSuccessListener(doc -> task.onProgressUploaded(serverData, courseId, tableName, type, order, finalItem, doc));
    }

    public final void onProgressFailure(Exception e) {
        e.getMessage();
        working = false;
    }

    // Applies one downloaded favorite: when serverData is present, the group rows are reset and
    // rebuilt from it, then the user's progress document is written onto the matching rows. For
    // the final item the sync is marked done, startSyncIfReady may open the import prompt, extra
    // tables are pruned when AppUtils.isMoldovaEnabled is true, and ProgressEvent(2) is posted.
    public final void onProgressUploaded(Map<String, Object> serverData, int courseId, String tableName, int type, int order, boolean finalItem, DocumentSnapshot document) {
        document.getId();
        Map<String, Object> element = document.getData();
        if (serverData != null) {
            try {
                resetSyncFlags(courseId, tableName);
                applyDownloadedData(tableName, courseId, serverData, type, order);
            } catch (Throwable t) {
                saveAnswersLocally(contextRef.get(), courseId, tableName, element);

                if (finalItem) {

                    AppPreferences.setFavoritesSync(contextRef.get(), true);
                    startSyncIfReady();

                    if (AppUtils.isMoldovaEnabled(contextRef.get())) {
                        pruneFavoriteTables();
                    }

                    EventBus.getDefault().post(new ProgressEvent(2));
                }
                throw t;
            }
        }
        saveAnswersLocally(contextRef.get(), courseId, tableName, element);

        if (finalItem) {

            AppPreferences.setFavoritesSync(contextRef.get(), true);
            startSyncIfReady();

            if (AppUtils.isMoldovaEnabled(contextRef.get())) {
                pruneFavoriteTables();
            }

            EventBus.getDefault().post(new ProgressEvent(2));
        }
    }

    // Clears a favorite's table before a rebuild. For the course, every non-group row is deleted,
    // and every group row unless its parentID is 0 or its itemID is 1. The root row with parentID
    // 0, itemID 1 and typeID 1 is then marked sync 1. Runs only when the database is open and the
    // table exists.
    public final void resetSyncFlags(int courseId, String tableName) {

        FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());
        if (db.isOpen() && db.tableExists(tableName) && db.tableExists(tableName)) {
            db.deleteRows(tableName, "courseID = ? and ((parentID != ? and itemID != ? and typeID = ?) or typeID != ?)", new String[]{String.valueOf(courseId), "0", "1", String.valueOf(1), String.valueOf(1)});
            ContentValues values = new ContentValues();
            values.put("sync", 1);
            db.updateRows(tableName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ?", new String[]{String.valueOf(courseId), "0", "1", String.valueOf(1)});
        }
    }

    // Reverses buildUploadMap. With order 2, "g_0_5" = {o: 4, t: "Verbs"} upserts group 5 under 0
    // with order 2, because level 0 takes the favorite's order, and "w_5_42" = 3 adds a row with
    // parent 5, item 42, type 2 and value 3. Entries that fail to parse are skipped. Only favorite
    // types 1 to 3 are applied.
    public final void applyDownloadedData(String tableName, int course, Map<String, Object> source, int type, int order) {
        if (source != null && (type == 1 || type == 2 || type == 3)) {
            ArrayList<AnswerBatch.AnswerRow> batch = new ArrayList<>();
            for (String key : source.keySet()) {
                // Any key containing groups reads the groups entry itself, not the matched key.
                if (key.contains("groups")) {
                    Map<String, Object> grpMap = (Map<String, Object>) source.get("groups");
                    if (grpMap != null) {
                        final int unit = 1;
                        for (String id : grpMap.keySet()) {
                            boolean group = String.valueOf(id).contains("g_");
                            if (group) {
                                String tag = "g_";
                                try {
                                    Map<String, Object> inner = (Map<String, Object>) grpMap.get(id);
                                    if (inner != null) {
                                        id = id.replace(tag, "");
                                        StringTokenizer tk = new StringTokenizer(id, "_");
                                        int level = Integer.parseInt(tk.nextToken());
                                        int groupId = Integer.parseInt(tk.nextToken());
                                        int groupOrder = (level == 0) ? order : Integer.parseInt(String.valueOf(inner.get("o")));
                                        String title = String.valueOf(inner.get("t"));
                                        store.upsertItem(tableName, course, level, groupId, title, groupOrder, 1);
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                int itemType;
                                String typeTag;
                                // Any non-group key without w_ is read as a phrase, type 3, with
                                // p_ stripped.
                                if (id.contains("w_")) {
                                    itemType = 2;
                                    typeTag = "w_";
                                } else {
                                    itemType = 3;
                                    typeTag = "p_";
                                }
                                try {
                                    int ans = Integer.parseInt(String.valueOf(grpMap.get(id)));
                                    id = id.replace(typeTag, "");
                                    StringTokenizer tk = new StringTokenizer(id, "_");
                                    int parentId = Integer.parseInt(tk.nextToken());
                                    int itemId = Integer.parseInt(tk.nextToken());
                                    batch.add(new AnswerBatch.AnswerRow(parentId, itemId, itemType, ans, 0, 0, 0L, unit));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } else {
                    Object value = source.get(key);
                    // Game ids arrive from Firestore as Longs and are stored as Integers under the
                    // table name.
                    if ("games".equals(key) && value != null) {
                        ArrayList<Long> raw = (ArrayList<Long>) value;
                        ArrayList<Integer> ids = new ArrayList<>();
                        for (Long n : raw) {
                            ids.add(Integer.parseInt(String.valueOf(n)));
                        }
                        AppPreferences.setFavoriteGames(contextRef.get(), tableName, ids);
                    }
                    Objects.toString(value);
                }
            }
            // Rows are saved in one batch after every key has been read.
            if (!batch.isEmpty()) {
                store.saveAnswers(new AnswerBatch(tableName, course, batch));
            }
        }
    }

    // Reads the p map of the user's progress document. A key "w_42" updates item 42 with type 2;
    // any other key is read as "p_<id>" with type 3. A key whose remainder is not a number makes
    // parseInt throw.
    public final void saveAnswersLocally(Context context, int courseId, String tableName, Map<String, Object> result) {

        if (result == null || result.isEmpty()) {
            return;
        }

        Map<String, Object> answersMap = (Map<String, Object>) result.get("p");

        if (answersMap != null) {
            int type;
            for (String id : answersMap.keySet()) {
                type = 3;
                if (id.contains("w_")) {
                    type = 2;
                }
                saveAnswers(context, courseId, tableName, Integer.parseInt(id.replace((type == 2) ? "w_" : "p_", "")), type, (ArrayList<Object>) answersMap.get(id));
            }
        }
    }

    // data needs at least four entries, or indexing throws. Only existing rows are updated;
    // nothing is inserted. A timestamp that is not a Timestamp is stored as 0.
    public final void saveAnswers(Context context, int courseId, String tableName, int itemId, int type, ArrayList<Object> data) {

        if (data == null || data.isEmpty()) {
            return;
        }

        // Entries follow the order loadAnswersMap writes them: answered, lastAnswer, cycle,
        // timestamp.
        ContentValues values = new ContentValues();
        values.put("answered", Integer.parseInt(String.valueOf(data.get(0))));
        values.put("lastAnswer", Integer.parseInt(String.valueOf(data.get(1))));
        values.put("cycle", Integer.parseInt(String.valueOf(data.get(2))));

        Timestamp timestamp = data.get(3) instanceof Timestamp ? (Timestamp) data.get(3) : null;

        values.put("timestamp", (timestamp != null) ? timestamp.toDate().getTime() : 0L);

        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        if (db.isOpen() && db.tableExists(tableName)) {
            db.updateRows(tableName, values, "courseID = ? and itemID = ? and typeID = ?", new String[]{String.valueOf(courseId), String.valueOf(itemId), String.valueOf(type)});
        }
    }

    // Example: a group with parent 1, item 7, order 3 and title "Food" becomes "g_1_7" = {o: 3, t:
    // "Food"}. A word with parent 7, item 42 and order 2 becomes "w_7_42" = 2. A record with
    // status 2 sends FieldValue.delete() instead of its value. No records give an empty map.
    public final Map<String, Object> buildUploadMap(ArrayList<AnswerRecord> answers) {

        Map<String, Object> result = new HashMap<>();

        if (!answers.isEmpty()) {
            Map<String, Object> mapItems = new HashMap<>();

            for (AnswerRecord a : answers) {
                if (a.getTypeId() == 1) {
                    HashMap<String, Object> mapMisc = new HashMap<>();
                    mapMisc.put("o", a.getOrder());
                    mapMisc.put("t", a.getTitle());
                    mapItems.put("g_" + a.getParentId() + "_" + a.getItemId(), (a.getStatus() == 2) ? FieldValue.delete() : mapMisc);
                } else {
                    mapItems.put((a.getTypeId() == 2 ? "w_" : "p_") + a.getParentId() + "_" + a.getItemId(), (a.getStatus() == 2) ? FieldValue.delete() : a.getOrder());
                }
            }
            // Nested under groups, so the merge write in uploadLanguageMeta changes only these
            // keys and FieldValue.delete() removes single keys.
            result.put("groups", mapItems);
        }
        return result;
    }

    // Collects item ids reachable from parentId by following group records (typeID 1) down to
    // their items. With group 7 under 1, words 42 and 43 under 7, then phrase 9 under 1, in that
    // order, the result is "42,43,9". Only the top call with parentId 1 drops the trailing comma,
    // so the nested call returns "42,43,".
    public final String buildIdList(int parentId, ArrayList<AnswerRecord> answers) {

        StringBuilder builder = new StringBuilder();

        for (AnswerRecord a : answers) {
            if (a.getParentId() == parentId) {
                if (a.getTypeId() == 1) {
                    builder.append(buildIdList(a.getItemId(), answers));
                } else {
                    builder.append(a.getItemId()).append(",");
                }
            }
        }

        if (builder.length() > 0 && parentId == 1) {
            builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        }

        return builder.toString();
    }

    // True only when exactly one record matches itemId and type and it has status 2. One such
    // record with status 2 gives true; two matching records give false even if one has status 2.
    public final boolean hasSingleAnswer(int itemId, int type, ArrayList<AnswerRecord> answers) {

        boolean hasSingle = false;
        int count = 0;

        for (AnswerRecord a : answers) {
            if (a.getItemId() == itemId && a.getTypeId() == type) {
                if (a.getStatus() == 2 && !hasSingle) {
                    hasSingle = true;
                }
                count++;
            }
        }

        return count == 1 && hasSingle;
    }

    // Builds the p map for uploadAnswers from rows whose itemID is among the ids under root 1 and
    // whose answered is 1. Each becomes "w_<item>" for type 2 or "p_<item>" otherwise, holding
    // [answered, lastAnswer, cycle, Timestamp], the layout saveAnswers reads back. A row with
    // typeID 2 and itemID 42 gives "w_42" = [1, lastAnswer, cycle, stamp].
    public final Map<String, Object> loadAnswersMap(Context context, String tableName, ArrayList<AnswerRecord> answers) {

        Map<String, Object> result = new HashMap<>();

        if (answers == null || answers.isEmpty()) {
            return result;
        }

        String idList = buildIdList(1, answers);
        Map<String, Object> list = new HashMap<>();

        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        if (db.isOpen() && db.tableExists(tableName)) {
            Cursor cursor = db.rawQuery("Select * from " + tableName + " where itemID in (" + idList + ")");
            if (cursor != null) {
                if (db.isOpen() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(cursor.getColumnIndex("answered")) == 1) {
                            int type = cursor.getInt(cursor.getColumnIndex("typeID"));
                            int itemId = cursor.getInt(cursor.getColumnIndex("itemID"));
                            String idVal = ((type == 2) ? "w_" : "p_") + itemId;
                            ArrayList<Object> arr = new ArrayList<>();
                            arr.add(cursor.getInt(cursor.getColumnIndex("answered")));
                            arr.add(cursor.getInt(cursor.getColumnIndex("lastAnswer")));
                            arr.add(cursor.getInt(cursor.getColumnIndex("cycle")));
                            long milli = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            Date date = new Date();
                            date.setTime(milli);
                            Timestamp stamp = new Timestamp(date);
                            arr.add(stamp);
                            // A lone record with status 2 sends a delete for the key instead of
                            // the values.
                            list.put(idVal, hasSingleAnswer(itemId, type, answers) ? FieldValue.delete() : arr);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        // Only a non-empty result carries p and last_change; an empty map makes uploadAnswers skip
        // this favorite.
        if (!list.isEmpty()) {
            result.put("p", list);
            result.put("last_change", FieldValue.serverTimestamp());
        }

        return result;
    }

    // Keeps the type-1 favorite table with the most rows and deletes every other one through
    // deleteFavorite. With f_a at 10 rows, f_b at 25 and f_c at 3, f_b stays. Fewer than two
    // tables, or all counts 0, deletes nothing. A table whose count fails is logged and, not being
    // the winner, is passed to deleteFavorite. Equal maximum counts keep whichever HashMap
    // iteration reaches first.
    public final void pruneFavoriteTables() {

        ArrayList<String> tables = new ArrayList<>();
        FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());
        String tag;

        Cursor cursor = db.rawQuery("SELECT DISTINCT fid FROM favorites WHERE type = 1 AND fid IS NOT NULL");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tag = "f_" + cursor.getString(cursor.getColumnIndexOrThrow("fid"));
                tables.add(tag);
            }
            cursor.close();

            if (tables.size() < 2) {
                return;
            }

            Map<String, Integer> counts = new HashMap<>();
            for (String t : tables) {
                try {
                    Cursor cur = db.rawQuery("SELECT COUNT(*) AS total_rows FROM " + t);
                    if (cur != null && cur.moveToFirst()) {
                        int count = cur.getInt(cur.getColumnIndexOrThrow("total_rows"));
                        counts.put(t, count);
                    }
                    if (cur != null) cur.close();
                } catch (Exception e) {
                    Log.e("DatabaseHelper", "Table not found: " + t, e);
                }
            }

            //find winner
            String bestTable = null;
            int maxCount = 0;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                // Strictly greater, so a table needs at least one row to win.
                if (entry.getValue() > maxCount) {
                    maxCount = entry.getValue();
                    bestTable = entry.getKey();
                }
            }
            if (bestTable != null) {
                for (String t : tables) {
                    if (!t.equals(bestTable)) {
                        deleteFavorite(t);
                    }
                }
            }
        }
    }

    // Runs only if the table exists: its favorites row and the table go first. When signed in, the
    // user's f document is deleted and, once that succeeds, deleted true is merged into the user's
    // p document. Local data is removed whatever the remote result.
    public void deleteFavorite(String tag) {

        String favoriteId = AppUtils.stripFavoritePrefix(tag);
        FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());

        if (db.tableExists(tag)) {
            db.deleteRows("favorites", "fid = ? ", new String[]{favoriteId});
            db.dropTable(tag);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {
                final FirebaseFirestore fire = FirebaseFirestore.getInstance();

                fire.collection("app")
                        .document("c_v1")
                        .collection("u")
                        .document(AppUtils.getUserId(contextRef.get(), user))
                        .collection("f")
                        .document(favoriteId)
                        .delete()
                        .addOnSuccessListener(unused -> {
                            Map<String, Object> uMap = new HashMap<>();
                            uMap.put("deleted", true);
                            fire.collection("app")
                                    .document("c_v1")
                                    .collection("u")
                                    .document(AppUtils.getUserId(contextRef.get(), user))
                                    .collection("p")
                                    .document(favoriteId)
                                    .set(uMap, SetOptions.merge());
                        });
            }
        }
    }

    // Reports working as needGroups; without a registered callback the result is dropped.
    public void notifyListener(Void aVoid) {
        if (listener != null && listener.callback != null) {
            listener.callback.onSyncFinished(working);
        }
    }

    // Registers favId as a type-3 favorite at the next order for the user and course, then runs a
    // new task for that favorite alone. That task's completion reaches onUpdateFinished on this
    // task.
    public final void updateLanguage(DelayedDialog dialog, String userId, int courseId, String favId) {
        CourseContentManager helper = store;
        helper.addFavorite(favId, courseId, 3, helper.nextFavoriteOrder(userId, courseId));

        ProgressSyncTask temp = new ProgressSyncTask(contextRef.get());
        final ProgressSyncTask task = this;
        temp.setListener(needGroups -> task.onUpdateFinished(dialog, needGroups));
        temp.executeWith(AppUtils.getFavoriteId(contextRef.get(), favId));
    }

    // Clears busy on this task, not on the helper task, then shows the success dialog on the UI
    // thread.
    public final void onUpdateFinished(DelayedDialog dialog, boolean needGroups) {

        busy = false;

        ProgressSyncTask task = this;
        ((AuthOnboardingActivity) contextRef.get()).runOnUiThread(() -> task.showUpdateSuccess(dialog));
    }

    // Dismisses the waiting dialog opened by PurchaseDialogListener, then posts GameEvent(13, 14)
    // when the info dialog closes.
    public final void showUpdateSuccess(DelayedDialog dialog) {

        dialog.dismiss();
        MessageDialog info = new MessageDialog();
        info.show(contextRef.get(), contextRef.get().getString(R.string.purchase_title), contextRef.get().getResources().getString(R.string.info_update_purchase));
        info.setOnCloseListener(() -> {
            GameEvent event = new GameEvent(13, 14);
            EventBus.getDefault().post(event);
        });
    }

    // The message depends on whether courseId is among the CompletedCourses ids; the choices go to
    // PurchaseDialogListener.
    public final void showPurchaseDialog(int courseId, FirebaseUser user, String currentId) {

        CompletedCourses completed = new CompletedCourses(contextRef.get());
        int title = completed.getIds().contains(courseId) ? R.string.purchase_message1 : R.string.purchase_message2;
        String message = contextRef.get().getResources().getString(title, AppUtils.getLanguageTitleOrDefault(contextRef.get(), courseId));

        MessageDialog2 purchaseDialog = new MessageDialog2(contextRef.get());
        purchaseDialog.showWithIcon(contextRef.get().getString(R.string.purchase_title), message, contextRef.get().getResources().getString(R.string.purchase_update), contextRef.get().getResources().getString(R.string.purchase_close), true, R.drawable.logo_favorite);
        purchaseDialog.setChoiceListener(new PurchaseDialogListener(this, courseId, completed, user, currentId));
    }

    // Shown when the user lacks access to the favorite's language; RetryDialogListener clears busy
    // on either choice.
    public final void showRetryDialog() {
        MessageDialog2 networkError = new MessageDialog2(contextRef.get());
        networkError.show(contextRef.get().getResources().getString(R.string.purchase_title), contextRef.get().getResources().getString(R.string.purchase_error_message), contextRef.get().getResources().getString(R.string.tryagain), contextRef.get().getResources().getString(R.string.cancel), true);
        networkError.setChoiceListener(new RetryDialogListener(this));
    }

    // Shown when checkActivityState fails; ErrorDialogListener clears busy on either choice.
    public final void showErrorDialog() {
        MessageDialog2 networkError = new MessageDialog2(contextRef.get());
        networkError.show(contextRef.get().getResources().getString(R.string.purchase_title), contextRef.get().getResources().getString(R.string.purchase_subscription_error), contextRef.get().getResources().getString(R.string.go_to_webpage), contextRef.get().getResources().getString(R.string.continue_button), true);
        networkError.setChoiceListener(new ErrorDialogListener(this));
    }

    // busy is cleared only when this message closes, through resetBusy.
    public final void showMessage(String message) {
        ProgressSyncTask task = this;
        ((AuthOnboardingActivity) contextRef.get()).runOnUiThread(() -> task.showErrorMessage(message));
    }

    public final void showErrorMessage(String message) {
        MessageDialog errorDialog = new MessageDialog();
        errorDialog.show(contextRef.get(), contextRef.get().getString(R.string.purchase_title), message);
        ProgressSyncTask task = this;
        errorDialog.setOnCloseListener(() -> task.resetBusy());
    }

    public final void resetBusy() {
        busy = false;
    }

    // Import prompt for a favorite id saved in preferences. busy is set before any async work, so
    // later calls, such as the one at the end of a download, return at once. The branches below
    // either clear it or leave it to a dialog whose handler clears it.
    public final void startSyncIfReady() {

        if (busy) {
            return;
        }

        String currentId = AppPreferences.getSavedFavorite(contextRef.get());
        if (currentId != null) {

            busy = true;
            // When the activity check fails, busy stays set until the error dialog's handler runs.
            if (AppUtils.checkActivityState(contextRef.get())) {

                // Without local course content the saved id is dropped and an error message is
                // shown.
                if (!store.hasLocalContent()) {
                    busy = false;
                    AppPreferences.removeSavedFavorite(contextRef.get());
                    String error = contextRef.get().getResources().getString(R.string.purchase_language_error);
                    showMessage(error);
                    return;
                }

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (!(AppUtils.getNetworkType(contextRef.get()) != 0) || user == null) {
                    busy = false;
                    AppPreferences.removeSavedFavorite(contextRef.get());
                    return;
                }

                final FirebaseFirestore fire = FirebaseFirestore.getInstance();
                ProgressSyncTask task = this;
                fire.collection("app")
                        .document("c_v1")
                        .collection("f")
                        .document(currentId)
                        .get()
                        .addOnFailureListener(e -> task.onFavoriteFailure(e))
                        .addOnSuccessListener(doc -> task.onLanguageLoaded(user, currentId, doc));

            } else {
                ProgressSyncTask task = this;
                ((AuthOnboardingActivity) contextRef.get()).runOnUiThread(() -> task.showErrorDialog());
            }
        }
    }

    // A failed fetch drops the saved id without telling the user.
    public final void onFavoriteFailure(Exception e) {
        busy = false;
        AppPreferences.removeSavedFavorite(contextRef.get());
        e.getMessage();
    }

    // For each key holding language_id: with access, either report the favorite as already
    // imported or offer to add it; without access, offer a retry. A document without such a key
    // clears busy and the saved id.
    public final void onLanguageLoaded(FirebaseUser user, String currentId, DocumentSnapshot doc) {

        // Connection lost during the fetch: the import is abandoned without a message.
        if (!(AppUtils.getNetworkType(contextRef.get()) != 0)) {
            busy = false;
            AppPreferences.removeSavedFavorite(contextRef.get());
            return;
        }

        // busy stays set until this message closes.
        if (doc == null) {
            showMessage(contextRef.get().getResources().getString(R.string.purchase_language_error2));
            return;
        }

        Map<String, Object> meta = doc.getData();
        boolean found = false;
        if (meta != null) {
            for (String k : meta.keySet()) {
                if (k.contains("language_id")) {
                    found = true;

                    final int lang = Integer.parseInt(String.valueOf(meta.get(k)));

                    if (SubscriptionManager.getInstance(contextRef.get()).hasActiveCourseAccess(lang)) {

                        // Already imported for this user and language: the saved id is dropped and
                        // a message names the favorite's root item, or busy is cleared when that
                        // item is not found.
                        if (store.isFavorite(AppUtils.getUserId(contextRef.get(), user), lang, currentId)) {
                            AppPreferences.removeSavedFavorite(contextRef.get());
                            AnswerRecord item = store.findRootItem(lang, currentId);
                            if (item != null) {
                                String message = contextRef.get().getResources().getString(R.string.purchase_language_imported, item.getTitle(), AppUtils.getLanguageTitleOrDefault(contextRef.get(), lang));
                                showMessage(message);
                            } else {
                                busy = false;
                                AppPreferences.removeSavedFavorite(contextRef.get());
                            }
                        } else {
                            ProgressSyncTask task = this;
                            ((AuthOnboardingActivity) contextRef.get()).runOnUiThread(() -> task.showPurchaseDialog(lang, user, currentId));
                        }
                    } else {
                        ProgressSyncTask task = this;
                        ((AuthOnboardingActivity) contextRef.get()).runOnUiThread(() -> task.showRetryDialog());
                    }
                }
            }
        }
        if (!found) {
            busy = false;
            AppPreferences.removeSavedFavorite(contextRef.get());
        }
    }
}
