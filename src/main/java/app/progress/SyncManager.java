/*
 * Moves a signed-in user's data between the local SQLite databases and the cloud: the realtime
 * database under v1/users/<id> and the Firestore document app/c_v1/u/<id>. checkCloudAndSync
 * decides whether the account is new to the cloud and passes that answer to syncUserData. When a
 * guest database file exists, syncUserData then merges the guest data into the user's databases,
 * replaces only the courses, or switches to the account and prompts. Both merge paths call
 * clearLocalState before attaching guest tables, then push pending flowers, bees, hints and course
 * data up. Failures are reported as false through the inherited state's callback, and most
 * realtime database writes run only when AppUtils.needsConsentPrompt holds.
 */
package app.progress;

import android.content.Context;
import android.content.res.Resources;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;

import app.media.RemoteConfigReader;

import app.storage.ChallengeDatabase;
import app.storage.Database;
import app.storage.ProgressDatabase;
import app.storage.StatsDatabase;
import app.storage.UserDataDatabase;

import dialogs.MessageDialog2;

import events.ListEvent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.res2.StringIds;

import models.UserSettings;

import app.billing.CountStats;
import app.billing.ProgressCalculator;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Synchronizes the signed-in user's data (courses, progress, flowers, bees,
 * hints and subscription flower price) between the local SQLite databases,
 * Firestore and the realtime database.
 */
public class SyncManager extends CloudSync {

    /**
     * Reads the user's is/cc node to learn whether the account has cloud data yet. With no network
     * it reports false through the callback at once, and with no signed-in user it returns without
     * any callback. The context must be an AuthOnboardingActivity, since it is cast to one to get
     * the user.
     */
    public void checkCloudAndSync(final Context context, final boolean showDialog, final int state) {
        if (AppUtils.getNetworkType(context) == 0) {
            if (this.state != null && this.state.callback != null) {
                this.state.callback.onResult(false);
            }
            return;
        }

        FirebaseUser firebaseUser = ((AuthOnboardingActivity) context).getSignedInUser();
        if (firebaseUser != null) {
            AppUtils.getUserId(context, firebaseUser);
            // The cloud lookup is skipped and the sync treated as first when showDialog is true,
            // or when isFlagEnabled and isNeedToUploadOldAppData both hold.
            if (showDialog || (AppUtils.isFlagEnabled(context) && AppPreferences.isNeedToUploadOldAppData(context))) {
                syncUserData(context, AppUtils.getUserId(context, firebaseUser), true, state);

            } else {
                // An absent value at v1/users/<id>/is/cc gives isFirst true in onDataChange below.
                DatabaseReference dref = FirebaseDatabase.getInstance().getReference().child("v1").child("users").child(AppUtils.getUserId(context, firebaseUser)).child("is").child("cc");
                ValueEventListener listener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        error.getCode();
                        error.getMessage();
                        if (SyncManager.this.state != null && SyncManager.this.state.callback != null) {
                            SyncManager.this.state.callback.onResult(false);
                        }
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        snapshot.getValue();
                        syncUserData(context, AppUtils.getUserId(context, firebaseUser), snapshot.getValue() == null, state);
                    }
                };
                // A single-value listener fires once and then detaches, so each call leads to at
                // most one syncUserData run or one false result.
                dref.addListenerForSingleValueEvent(listener);
            }
        }
    }

    /**
     * Entry point: checks if local user data exists and either
     * merges it with the signed-in account or replaces its courses.
     * Afterwards uploads or fetches the subscription flower price.
     */
    public final void syncUserData(Context context, String userId, boolean isFirst, int state) {
        // Any exception thrown here, including from dialog setup or preference writes, is caught
        // at the end and reported as false through the callback.
        try {
            // The database named "A" is only asked for its path to find the app's database
            // directory; the file itself need not exist.
            String dbDirPath = context.getDatabasePath("A").getParent();

            // Without the guest database file nothing local is merged, and only the subscription
            // price step below runs.
            if (new File(dbDirPath + "//languages_user_data.db").exists()) {
                if (isFirst) {
                    // The four earning notification counters are reset to zero before any data is
                    // moved.
                    AppPreferences.setNotificationEarningFbLike(context, 0);
                    AppPreferences.setNotificationEarningFbShare(context, 0);
                    AppPreferences.setNotificationEarningInsFollow(context, 0);
                    AppPreferences.setNotificationEarningInsShare(context, 0);
                    UserDataDatabase.getInstance(context);

                    // With guest progress there is a merge or a choice; without it the guest
                    // courses simply replace the account's courses.
                    if (hasProgress(context)) {
                        // When the flag is enabled and old data is still pending, the merge runs
                        // without asking.
                        if (AppUtils.isFlagEnabled(context) && AppPreferences.isNeedToUploadOldAppData(context)) {
                            mergeLocalDatabases(context, userId, state);

                        } else {
                            AppPreferences.setDialogPriorityState(context, true);
                            MessageDialog2 dialog = new MessageDialog2(context);
                            Resources res = context.getResources();
                            dialog.showSimple(res.getString(StringIds.SYNC_DIALOG_TITLE), res.getString(StringIds.SYNC_DIALOG_MESSAGE), res.getString(StringIds.SYNC_DIALOG_PRIMARY), res.getString(StringIds.SYNC_DIALOG_SECONDARY), true);
                            // Primary replaces only the courses, while secondary merges every
                            // guest table. Both run from the dialog's callback, after syncUserData
                            // has returned and the price step below has already run.
                            dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                @Override
                                public boolean onPrimary() {
                                    replaceCoursesFromLocal(context, userId);
                                    return false;
                                }

                                @Override
                                public boolean onSecondary() {
                                    mergeLocalDatabases(context, userId, state);
                                    return false;
                                }
                            });
                        }
                    } else {
                        replaceCoursesFromLocal(context, userId);
                    }
                } else {
                    // The account already has cloud data. States 1 and 4 first call applyModeFlags
                    // with false, then the app switches to the account's databases without merging
                    // anything.
                    if (state == 1 || state == 4) {
                        AppUtils.applyModeFlags(context, false);
                    }
                    clearLocalState(context, userId);
                    // Age is uploaded only when positive, so an age of zero or less is never
                    // written.
                    if (AppPreferences.getUserAge(context) > 0) {
                        uploadProgress(context, "ua", AppPreferences.getUserAge(context));
                    }

                    // The hot offer and the ac and tr timestamps restart at zero for the account
                    // being switched to.
                    AppPreferences.setHotOffer(context, 0);
                    AppPreferences.setCnlTimestamp(context, "ac", 0);
                    AppPreferences.setCnlTimestamp(context, "tr", 0);

                    showSyncPrompt(context, state);
                }
            }

            // A first sync writes the remote-config price to Firestore, while a returning account
            // reads back the price stored there earlier.
            if (isFirst) {
                uploadSubscriptionPrice(context);
            } else {
                fetchSubscriptionPrice(context);
            }

        } catch (Exception e) {
            e.getMessage();
            if (this.state != null && this.state.callback != null) {
                this.state.callback.onResult(false);
            }
        }
    }

    /**
     * Moves the guest user data (the languages_user_data databases) into the
     * signed-in user's databases, carries over the settings and merges
     * flowers, bees and hints.
     */
    public final void mergeLocalDatabases(Context context, String emailId, int state) {
        Database userDb;
        Database statsDb;
        Database progressDb;

        // The guest settings and the language id are read before clearLocalState runs, then
        // written back as defaults once the tables have been copied.
        UserSettings settings = AppPreferences.getLanguageSettings(context);
        int langId = AppUtils.getOrCreateStoredValue(context);

        // clearLocalState must run first: it releases the database instances and records emailId
        // as the current user database before getInstance is called again.
        clearLocalState(context, emailId);
        userDb = UserDataDatabase.getInstance(context);

        if (userDb != null) {
            try {
                userDb.attach(context, "languages_user_data");
                // All copies and deletes below share one transaction, so a failure part way
                // through rolls back every statement.
                userDb.database.beginTransaction();

                // The user database's own userSettings table is dropped rather than merged; the
                // settings are restored from preferences further down.
                userDb.execSQL("DROP TABLE userSettings");
                // INSERT with SELECT * needs both tables to have the same columns in the same
                // order. A copied row that clashes with a unique key in the target throws, and the
                // whole transaction fails.
                userDb.execSQL("INSERT INTO Notifications SELECT * FROM languages_user_data.Notifications");
                userDb.execSQL("INSERT INTO alphabetWordsState SELECT * FROM languages_user_data.alphabetWordsState");
                userDb.execSQL("INSERT INTO alphabetWrongExceptions SELECT * FROM languages_user_data.alphabetWrongExceptions");
                userDb.execSQL("INSERT INTO progressAbc SELECT * FROM languages_user_data.progressAbc");
                userDb.execSQL("INSERT INTO progressWords SELECT * FROM languages_user_data.progressWords");
                userDb.execSQL("INSERT INTO progressPhrases SELECT * FROM languages_user_data.progressPhrases");
                userDb.execSQL("INSERT INTO earnings SELECT * FROM languages_user_data.earnings");
                userDb.execSQL("INSERT INTO hints SELECT * FROM languages_user_data.hints");
                userDb.execSQL("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");

                // Copied rows are removed from the guest file so that a later merge cannot insert
                // them twice; Notifications there is copied but left in place.
                userDb.execSQL("DELETE FROM languages_user_data.alphabetWordsState");
                userDb.execSQL("DELETE FROM languages_user_data.alphabetWrongExceptions");
                userDb.execSQL("DELETE FROM languages_user_data.progressAbc");
                userDb.execSQL("DELETE FROM languages_user_data.progressWords");
                userDb.execSQL("DELETE FROM languages_user_data.progressPhrases");
                userDb.execSQL("DELETE FROM languages_user_data.earnings");
                userDb.execSQL("DELETE FROM languages_user_data.hints");
                // The guest keeps only the course row for the current language. For example, with
                // langId 7 every Courses row whose LanguageID is not 7 is deleted.
                userDb.execSQL("DELETE FROM languages_user_data.Courses where LanguageID != " + langId);

                userDb.database.setTransactionSuccessful();
                userDb.detach(context, "languages_user_data");
            } catch (Exception e) {
                // Ending the transaction without setTransactionSuccessful rolls it back. After
                // false is reported the merge returns, so stats, progress, settings and the flag
                // at the end are not touched.
                if (userDb.database.inTransaction()) {
                    userDb.database.endTransaction();
                }
                if (this.state != null && this.state.callback != null) {
                    this.state.callback.onResult(false);
                }
                return;
            } finally {
                if (userDb.database.inTransaction()) {
                    userDb.database.endTransaction();
                }
            }
        }

        statsDb = StatsDatabase.getInstance(context);

        if (statsDb != null) {
            try {
                // Stats and progress each attach the guest data under their own alias. A failure
                // in either rolls back only that database, and the merge goes on without reporting
                // it.
                statsDb.attach(context, "D_languages_user_data");
                statsDb.database.beginTransaction();

                statsDb.execSQL("INSERT INTO inAppDuration SELECT * FROM D_languages_user_data.inAppDuration");
                statsDb.execSQL("DELETE FROM D_languages_user_data.inAppDuration");
                statsDb.execSQL("INSERT INTO inGameDuration SELECT * FROM D_languages_user_data.inGameDuration");
                statsDb.execSQL("DELETE FROM D_languages_user_data.inGameDuration");
                statsDb.execSQL("INSERT INTO streak SELECT * FROM D_languages_user_data.streak");
                statsDb.execSQL("DELETE FROM D_languages_user_data.streak");

                statsDb.database.setTransactionSuccessful();
                statsDb.detach(context, "D_languages_user_data");
            } catch (Exception e) {
                if (statsDb.database.inTransaction()) {
                    statsDb.database.endTransaction();
                }
            } finally {
                if (statsDb.database.inTransaction()) {
                    statsDb.database.endTransaction();
                }
            }
        }

        progressDb = ProgressDatabase.getInstance(context);
        if (progressDb != null) {
            try {
                progressDb.attach(context, "P_languages_user_data");
                progressDb.database.beginTransaction();

                progressDb.execSQL("INSERT INTO levelProgress SELECT * FROM P_languages_user_data.levelProgress");
                progressDb.execSQL("INSERT INTO totalProgress SELECT * FROM P_languages_user_data.totalProgress");
                progressDb.execSQL("INSERT INTO dashboardProgress SELECT * FROM P_languages_user_data.dashboardProgress");

                progressDb.execSQL("DELETE FROM P_languages_user_data.levelProgress");
                progressDb.execSQL("DELETE FROM P_languages_user_data.totalProgress");
                progressDb.execSQL("DELETE FROM P_languages_user_data.dashboardProgress");

                progressDb.database.setTransactionSuccessful();
                progressDb.detach(context, "P_languages_user_data");
            } catch (Exception e) {
                if (progressDb.database.inTransaction()) {
                    progressDb.database.endTransaction();
                }
            } finally {
                if (progressDb.database.inTransaction()) {
                    progressDb.database.endTransaction();
                }
            }
        }

        // Guest settings become the account's defaults: so, sr, ch, dp and cg globally, and la,
        // js, sm, tr and kb for the current language id. The so setting is always set to 1.
        AppPreferences.setSettingOnDefault(context, "so", 1);
        AppPreferences.setSettingOnDefault(context, "sr", settings.getSr());
        AppPreferences.setSettingOnDefault(context, "ch", settings.getCh());
        AppPreferences.setSettingDefaultIndex(context, langId, "la", settings.getLa());
        AppPreferences.setSettingDefaultIndex(context, langId, "js", settings.getJs());
        AppPreferences.setSettingDefaultIndex(context, langId, "sm", settings.getSm());
        AppPreferences.setSettingDefaultIndex(context, langId, "tr", settings.getTr(context));
        AppPreferences.setSettingDefaultIndex(context, langId, "kb", settings.getKb());
        AppPreferences.setSettingOnDefault(context, "dp", settings.getDp());
        AppPreferences.setSettingOnDefault(context, "cg", settings.getCg());

        // With old data pending, flowers, bees and hints are queued in the temp counters for a
        // later upload. Otherwise flowers are set from the default value and uploaded at once,
        // together with exercise records and pending hints.
        if (AppUtils.isFlagEnabled(context) && AppPreferences.isNeedToUploadOldAppData(context)) {
            ProgressCalculator pc = new ProgressCalculator();
            int oldVersionFlower = AppPreferences.getFlowersDefault(context);
            // Index 1 of each returned array is used as the bee count for levels 1, 2 and 3, and
            // only positive counts are queued.
            int[] lvl1 = pc.getCounts(context, langId, 1); //bees
            int[] lvl2 = pc.getCounts(context, langId, 2); //bees
            int[] lvl3 = pc.getCounts(context, langId, 3); //bees

            AppPreferences.addFlowersTemp(context, oldVersionFlower);
            if (lvl1[1] > 0) {
                AppPreferences.addBeesTemp(context, langId, 1, lvl1[1]);
            }
            if (lvl2[1] > 0) {
                AppPreferences.addBeesTemp(context, langId, 2, lvl2[1]);
            }
            if (lvl3[1] > 0) {
                AppPreferences.addBeesTemp(context, langId, 3, lvl3[1]);
            }

            RemoteConfigReader rcr = new RemoteConfigReader();
            int[] hints = rcr.getNewUserHintCounts(context);
            CountStats cs = new CountStats();
            int[] localH = cs.getCounts(context);

            // Each hint type takes the larger of the remote-config starting count and the local
            // count. For example, config {3, 5} and local {1, 7} queue 3 and 7.
            AppPreferences.addHintsTemp(context, 1, Math.max(hints[0], localH[0]));
            AppPreferences.addHintsTemp(context, 2, Math.max(hints[1], localH[1]));

        } else {
            AppPreferences.setFlowers(context, AppPreferences.getFlowersDefault(context));
            uploadExerciseRecords(context);
            uploadPendingHintCounts(context);
        }

        // The guest flower counter is reset, then the course list is refreshed and course stats
        // are uploaded before the sync prompt appears.
        AppPreferences.resetFlowersLanguagesUserData(context);
        refreshAfterSync(context);
        uploadCourseStats(context);
        showSyncPrompt(context, state);

        if (context instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) context).logSignUp();
        }

        // quotes in the id are doubled so they stay inside the SQL literal
        ChallengeDatabase.getInstance(context).executeSql("update progress set userID = '" + String.valueOf(emailId).replace("'", "''") + "', sync = 0 where userID = 'languages_user_data'");

        // The flag is cleared last, so a merge that returned early above leaves it set and can run
        // again.
        AppPreferences.setNeedToUploadOldAppData(context, false);
    }

    /**
     * Replaces the signed-in user's courses with the guest user's courses,
     * then uploads hints and earnings and downloads them again.
     */
    public final void replaceCoursesFromLocal(Context context, String emailId) {
        Database userDb;


        // Only Courses is replaced; every other guest table stays in the guest file untouched.
        clearLocalState(context, emailId);
        userDb = UserDataDatabase.getInstance(context);

        if (userDb != null) {
            try {
                userDb.attach(context, "languages_user_data");
                userDb.database.beginTransaction();

                // The delete and the insert share one transaction, so on failure the account keeps
                // its old courses. The error is swallowed, and the uploads below still run.
                userDb.execSQL("DELETE FROM Courses");
                userDb.execSQL("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");
                userDb.database.setTransactionSuccessful();

                userDb.detach(context, "languages_user_data");
            } catch (Exception e) {
                if (userDb.database.inTransaction()) {
                    userDb.database.endTransaction();
                }
            } finally {
                if (userDb.database.inTransaction()) {
                    userDb.database.endTransaction();
                }
            }
        }

        // Pending hints and exercise records are sent before downloadEarningsAndHints is requested
        // with true.
        uploadPendingHintCounts(context);
        uploadExerciseRecords(context);

        refreshAfterSync(context);
        uploadCourseStats(context);

        downloadEarningsAndHints(context, true);

        if (context instanceof AuthOnboardingActivity) {
            ((AuthOnboardingActivity) context).logSignUp();
        }
    }

    /**
     * Stores the id together with a server timestamp under is/cc/tr and
     * keeps the timestamp read back from the cloud.
     */
    public void uploadTransactionId(Context context, int id) {
        // The context must be an AuthOnboardingActivity. Nothing is written without a signed-in
        // user or when needsConsentPrompt does not hold.
        FirebaseUser firebaseUser = ((AuthOnboardingActivity) context).getSignedInUser();
        if (firebaseUser != null && AppUtils.needsConsentPrompt(context)) {
            FirebaseDatabase dbInstance = FirebaseDatabase.getInstance();
            DatabaseReference dref = dbInstance.getReference().child("v1").child("users").child(AppUtils.getUserId(context, firebaseUser)).child("is").child("cc");
            Map<String, Object> updates = new HashMap<>();
            updates.put("/tr/id/", id);
            // ServerValue.TIMESTAMP is filled in by the server, so the stored time can only be
            // learned by reading the node back.
            updates.put("/tr/ed/", ServerValue.TIMESTAMP);
            dref.updateChildren(updates).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    dbInstance.getReference().child("v1").child("users").child(AppUtils.getUserId(context, firebaseUser)).child("is").child("cc").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {
                            error.getCode();
                            error.getMessage();
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (AppUtils.needsConsentPrompt(context) && snapshot.getValue() != null && snapshot.child("tr").getValue() != null) {
                                // The ed value is parsed through its string form into a long and
                                // stored as the tr timestamp.
                                long editedAt = Long.parseLong(String.valueOf(snapshot.child("tr").child("ed").getValue()));
                                AppPreferences.setCnlTimestamp(context, "tr", editedAt);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Zeroes free-hint flags 1 and 2 under bo/fh. The need-reset preference is cleared only after
     * the cloud write succeeds, so a failed write leaves it set. The local free-hint values are
     * reset in every case, even with no signed-in user.
     */
    public void resetHintFlags(Context context) {
        FirebaseUser firebaseUser = ((AuthOnboardingActivity) context).getSignedInUser();
        if (firebaseUser != null && AppUtils.needsConsentPrompt(context)) {
            DatabaseReference dref = FirebaseDatabase.getInstance().getReference().child("v1").child("users").child(AppUtils.getUserId(context, firebaseUser)).child("bo").child("fh");
            Map<String, Object> updates = new HashMap<>();
            updates.put("/1/", 0);
            updates.put("/2/", 0);
            dref.updateChildren(updates)
                    .addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    AppPreferences.setNeedResetFreeHints(context, false);
                                }
                            }
                    );
        }
        AppPreferences.resetFreeHintsValues(context);
    }

    /**
     * Releases the open databases and stores the given id as the current user,
     * unless {@link AppUtils#needsConsentPrompt} holds.
     */
    public final void clearLocalState(Context context, String emailId) {
        // Runs only when needsConsentPrompt does not hold, the opposite of the cloud uploads in
        // this class. When it holds, the current user and databases are left as they are.
        if (!AppUtils.needsConsentPrompt(context)) {
            UserDataDatabase.getInstance(context).releaseInstances();
            StatsDatabase.getInstance(context).release();
            ProgressDatabase.getInstance(context).release();

            // The same id is stored as both the current user database and the current user id.
            AppPreferences.setCurrentUserDb(context, emailId);
            AppPreferences.setCurrentUserId(context, emailId);
            AppPreferences.setUserAccess(context);
        }
    }

    /**
     * Adds the local flowers to the cloud earnings and uploads the bees
     * of every exercise record, or zero bees for the current language.
     */
    public final void uploadExerciseRecords(Context context) {
        FirebaseUser firebaseUser = ((AuthOnboardingActivity) context).getSignedInUser();
        if (firebaseUser != null && AppUtils.needsConsentPrompt(context)) {
            FirebaseDatabase dbInstance = FirebaseDatabase.getInstance();
            DatabaseReference dref = dbInstance.getReference().child("v1").child("users").child(AppUtils.getUserId(context, firebaseUser)).child("ea");
            Map<String, Object> flowersData = new HashMap<>();
            // ServerValue.increment adds the local flower count on the server, so concurrent
            // additions add up rather than overwrite each other.
            flowersData.put("/fl/", ServerValue.increment(AppPreferences.getFlowers(context)));

            dref.updateChildren(flowersData);

            dref = dbInstance.getReference().child("v1").child("users").child(AppUtils.getUserId(context, firebaseUser)).child("ex");
            ProgressCalculator pc = new ProgressCalculator();
            ArrayList<ProgressCalculator.ExerciseRecord> allEx = pc.getExerciseRecords(context);

            if (!allEx.isEmpty()) {
                for (ProgressCalculator.ExerciseRecord ex : allEx) {
                    ex.getGroup();
                    ex.getBees();

                    Map<String, Object> exData = new HashMap<>();
                    // Bees are written as plain values, not increments, with one request per
                    // record. For example, group 2, lesson 5 with 30 bees sets /2/5/be/ to 30.
                    exData.put("/" + ex.getGroup() + "/" + ex.getLesson() + "/be/", ex.getBees());
                    dref.updateChildren(exData);
                }
            } else {
                // With no records, lessons 1 to 3 under the current language id are written with
                // zero bees.
                int langid = AppUtils.getOrCreateStoredValue(context);
                Map<String, Object> exData = new HashMap<>();
                exData.put("/" + langid + "/1/be/", 0);
                exData.put("/" + langid + "/2/be/", 0);
                exData.put("/" + langid + "/3/be/", 0);

                dref.updateChildren(exData);
            }
        }
    }

    /**
     * Uploads the temp hint counts only when CountStats reports a positive count for either hint
     * type and at least one temp count is non-zero. The upload goes through a new SyncManager and
     * needs an AuthOnboardingActivity context, since uploadHintCounts casts it.
     */
    public final void uploadPendingHintCounts(Context context) {
        CountStats cs = new CountStats();
        int[] localH = cs.getCounts(context);
        if (localH[0] > 0 || localH[1] > 0) {
            int h1 = AppPreferences.getHintsTemp(context, 1);
            int h2 = AppPreferences.getHintsTemp(context, 2);
            if ((h1 != 0 || h2 != 0) && context instanceof AuthOnboardingActivity) {
                new SyncManager().uploadHintCounts(context, h1, h2);
            }

        }
    }

    /**
     * Writes the remote-config flower price into profile.subs_flower_price of the user's Firestore
     * document, and the merge option keeps the document's other fields. The local preference is
     * set right away, without waiting for the write. The user comes from FirebaseAuth, so the
     * context is not cast here.
     */
    public final void uploadSubscriptionPrice(Context context) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser != null) {
            RemoteConfigReader rcr = new RemoteConfigReader();
            int newPrice = rcr.getSubscriptionFlowerPrice(context);

            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            Map<String, Object> profile = new HashMap<>();
            profile.put("subs_flower_price", newPrice);

            Map<String, Object> projectState = new HashMap<>();
            projectState.put("profile", profile);

            firestore.collection("app")
                    .document("c_v1")
                    .collection("u")
                    .document(AppUtils.getUserId(context, firebaseUser))
                    .set(projectState, SetOptions.merge());
            AppPreferences.setFlowersSubscriptionPrice(context, newPrice);
        }
    }

    /**
     * Static reader for the price that uploadSubscriptionPrice stores. A failed read, or a missing
     * document, profile or key, leaves the local preference unchanged.
     */
    public static void fetchSubscriptionPrice(Context context) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser != null) {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            firestore.collection("app")
                    .document("c_v1")
                    .collection("u")
                    .document(AppUtils.getUserId(context, firebaseUser))
                    .get().addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = (DocumentSnapshot) task.getResult();
                                if (document.exists()) {
                                    Map<String, Object> profile = (Map<String, Object>) document.get("profile");
                                    if (profile != null) {
                                        if (profile.containsKey("subs_flower_price")
                                                && profile.get("subs_flower_price") != null) {
                                            Integer.parseInt(String.valueOf(profile.get("subs_flower_price")));
                                            // Firestore returns stored whole numbers as Long, so
                                            // the value goes through its string form to become an
                                            // int; for example, 150L becomes 150.
                                            AppPreferences.setFlowersSubscriptionPrice(context, Integer.parseInt(String.valueOf(profile.get("subs_flower_price"))));
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Does its work only when needsConsentPrompt holds. It uploads the installed courses, pushes
     * the active course and uploads the transaction id for the current language. It then reports
     * false to the callback and posts ListEvent(1) on the default EventBus.
     */
    public final void refreshAfterSync(Context context) {
        AppUtils.needsConsentPrompt(context);
        if (AppUtils.needsConsentPrompt(context)) {
            uploadInstalledCourses(context);
            new ProgressSync(context).pushActiveCourse(context, AppUtils.getOrCreateStoredValue(context));

            uploadTransactionId(context, AppUtils.getLanguageId(context));
            if (this.state != null && this.state.callback != null) {
                this.state.callback.onResult(false);
            }
            EventBus.getDefault().post(new ListEvent(1));
        }
    }

    /**
     * Adds the given hint counts to the cloud and, once uploaded,
     * takes them off the pending local hint counts.
     */
    public void uploadHintCounts(Context context, int hints1, int hints2) {
        FirebaseUser firebaseUser = ((AuthOnboardingActivity) context).getSignedInUser();
        if (firebaseUser != null && AppUtils.needsConsentPrompt(context)) {
            FirebaseDatabase dbInstance = FirebaseDatabase.getInstance();

            // Two passes handle hint type 1 and hint type 2, and a type whose count is zero sends
            // nothing.
            for (int i = 0; i < 2; i++) {
                if ((i == 0 && hints1 != 0)
                        || (i == 1 && hints2 != 0)) {

                    int type = i == 0 ? 1 : 2;
                    // type and count are final within each pass, so each completion listener
                    // captures the values of its own pass.
                    final int count = i == 0 ? hints1 : hints2;

                    AppPreferences.getHintsTemp(context, type);
                    DatabaseReference dref = dbInstance
                            .getReference().child("v1")
                            .child("users")
                            .child(AppUtils.getUserId(context, firebaseUser))
                            .child("bo")
                            .child("hi");

                    Map<String, Object> hIncData = new HashMap<>();
                    // Increments bo/hi/<type> on the server by count, which may be negative.
                    hIncData.put(type + "/", ServerValue.increment(count));

                    dref.updateChildren(hIncData).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isComplete() && task.isSuccessful()) {
                                if (AppUtils.needsConsentPrompt(context)) {
                                    // The pending counter is reduced by exactly the uploaded
                                    // count. For example, uploading 3 adds -3 and uploading -2
                                    // adds 2, so hints added during the upload stay pending.
                                    AppPreferences.addHintsTemp(context, type, count > 0 ? -count : Math.abs(count));
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Uploads flower and bee increments to the cloud and reduces
     * the matching pending local counters by the uploaded amounts.
     */
    public void uploadEarnedTotals(Context context, int group, int lessonId, int flowers, int bees) {
        FirebaseUser firebaseUser = ((AuthOnboardingActivity) context).getSignedInUser();
        if (firebaseUser != null && AppUtils.needsConsentPrompt(context)) {
            FirebaseDatabase dbInstance = FirebaseDatabase.getInstance();

            // Pass 0 handles flowers and pass 1 handles bees, each only when its amount is
            // positive. For example, flowers 5 and bees 0 send one increment of 5 to ea/fl.
            for (int i = 0; i < 2; i++) {
                boolean isFlower = i == 0;
                if ((i == 0 && flowers > 0)
                        || (i == 1 && bees > 0)) {
                    final String key = isFlower ? "fl" : "be";
                    final int count = isFlower ? flowers : bees;

                    if (isFlower) {
                        AppPreferences.getFlowersTemp(context);
                    } else {
                        AppPreferences.getBeesTemp(context, group, lessonId);
                    }
                    // Flowers go to the account-wide ea node, while bees go to
                    // ex/<group>/<lessonId>, so the be key sits under that lesson.
                    DatabaseReference dref = isFlower
                            ? dbInstance
                            .getReference().child("v1")
                            .child("users")
                            .child(AppUtils.getUserId(context, firebaseUser))
                            .child("ea")
                            : dbInstance
                            .getReference().child("v1")
                            .child("users")
                            .child(AppUtils.getUserId(context, firebaseUser))
                            .child("ex")
                            .child(String.valueOf(group))
                            .child(String.valueOf(lessonId));

                    Map<String, Object> incData = new HashMap<>();
                    incData.put(key + "/", ServerValue.increment(count));

                    final boolean isF = isFlower;
                    dref.updateChildren(incData).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            // The pending counters change only after a successful write, so a
                            // failed upload keeps its amount pending for a later attempt.
                            if (task.isComplete() && task.isSuccessful()) {
                                if (AppUtils.needsConsentPrompt(context)) {
                                    if (key.equalsIgnoreCase("fl")) {
                                        // On success the pending counter is reduced by the
                                        // uploaded amount. Earnings added locally while the
                                        // upload was in flight stay pending.
                                        AppPreferences.addFlowersTemp(context, -count);
                                    } else {
                                        // Bees are reduced in the temp counter for the same group
                                        // and lesson. For example, 4 bees for group 2, lesson 3
                                        // adds -4 there.
                                        AppPreferences.addBeesTemp(context, group, lessonId, -count);
                                    }

                                    if (isF) {
                                        AppPreferences.getFlowersTemp(context);
                                    } else {
                                        AppPreferences.getBeesTemp(context, group, lessonId);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
