/*
 * Reconciles a signed-in user's course progress between local storage and the Firebase Realtime
 * Database under v1/users/<userId>/is, using per-key timestamps kept in AppPreferences to decide
 * which side wins. syncCourseAccess reads the "cc" node once. It applies or uploads that node's
 * "ac" entry through selectActiveCourse or pushActiveCourse, and its "tr" entry through
 * selectTrainingCourse. When AppUtils.isFlagEnabled is false it continues into pullCourseStates,
 * which may hand off to reconcileCourseStates for the "cs" node. These asynchronous callbacks
 * share the completed and timedOut fields and the listener in holder: the step that ends the chain
 * sets timedOut and reports onResult, and a ten-second Handler check reports onTimeout if nothing
 * has.
 */
package app.progress;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.billing.CompletedCourses;
import events.GameEvent;
import app.media.TutorialManager;
import app.notify.NotificationScheduler;
import app.storage.Database;
import app.storage.UserDataDatabase;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import endgame.InAppNotifications;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.auth.FirebaseUser;
import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Синхронизирует прогресс пользователя (активный и тренировочный курсы, состояния курсов)
 * с удалённой базой данных.
 */
public class ProgressSync {

    /**
     * Held weakly so a pending database callback does not keep the activity alive. Every step
     * calls get() again, so once the activity is collected the value those steps use is null.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Set by the syncCourseAccess callback to true only when the remote "cc" node yields both an
     * "ac" id and a "tr" id. pullCourseStates and reconcileCourseStates later report it as the
     * onResult value.
     */
    public boolean completed = false;

    /**
     * Guard shared with the delayed timeout check: each path that reports onResult sets it first,
     * so the check at ten seconds returns without calling onTimeout. Nothing here resets it to
     * false, so on an object that has already reported once, a later syncCourseAccess gets no
     * timeout.
     */
    public boolean timedOut = false;

    /**
     * The context is expected to be an AuthOnboardingActivity, which several methods cast it to.
     * syncCourseAccess also needs it to be an Activity for runOnUiThread.
     */
    public ProgressSync(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Загружает активный и тренировочный курсы пользователя из удалённой базы и применяет их.
     * Если за 10 секунд ответа нет, слушатель получает onTimeout().
     */
    public void syncCourseAccess(int mode) {
        // Read before any network work so the callback can use it when mode is 1. The value may be
        // -1, which the callback treats as no local course.
        int finalCurrentLevel = new CompletedCourses(contextRef.get()).getActiveCourseId();


        // ========== Если БД новая и пустая — добавляем курс по умолчанию ==========
        Database languagesDatabase = UserDataDatabase.getLanguagesInstance(contextRef.get());
        // Seeding step: when the languages database was just created and its Courses table has no
        // rows, one row with a fixed LanguageID is inserted. A null cursor skips both the seeding
        // and the close.
        Cursor getId = languagesDatabase.rawQuery("Select * from Courses");

        if (getId != null) {
            if (languagesDatabase.isNewDatabase() && getId.getCount() == 0) {
                ContentValues cur_values = new ContentValues();
                cur_values.put("LanguageID", 16);
                languagesDatabase.insert("Courses", null, cur_values);
            }
            getId.close();
        }

        // The cast throws ClassCastException for any context that is not an
        // AuthOnboardingActivity.
        FirebaseUser user = ((AuthOnboardingActivity) contextRef.get()).getSignedInUser();
        // With no signed-in user, or AppUtils.getNetworkType returning 0, the method reports
        // onResult(false) at once. It returns before the timeout is posted, so onTimeout cannot
        // follow.
        if (user == null || AppUtils.getNetworkType(contextRef.get()) == 0) {
            timedOut = true;
            if (holder != null && holder.listener != null) {
                holder.listener.onResult(false);
            }
            return;
        }

        // === локальные метки времени последней синхронизации ===
        long cnlUser = AppPreferences.getCnlTimestamp(contextRef.get(), "tr");
        long cnlCourse = AppPreferences.getCnlTimestamp(contextRef.get(), "ac");
        // === обычная логика работы с прогрессом ===
        String userId = AppUtils.getUserId(contextRef.get(), user);
        FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance();
        // Path v1/users/<userId>/is/cc holds the "ac" and "tr" entries, each with an "id" and an
        // "ed" timestamp.
        DatabaseReference userRef = firebaseClient.getReference("v1")
                .child("users")
                .child(userId)
                .child("is")
                .child("cc");

        // One-shot read: exactly one of onDataChange or onCancelled runs. It either reports a
        // result or hands off to pullCourseStates.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When AppUtils.needsConsentPrompt returns false, nothing from the snapshot is
                // applied and the result is false. The same check recurs in the other remote steps
                // below.
                if (!AppUtils.needsConsentPrompt(contextRef.get())) {
                    timedOut = true;
                    if (holder != null && holder.listener != null) {
                        holder.listener.onResult(false);
                    }
                    return;
                }

                int curLan = -1;
                long cnlUserCurLan = 0;

                if (snapshot.getValue() != null && snapshot.child("ac").getValue() != null) {

                    // Both "id" and "ed" are parsed through String.valueOf. An "ac" entry missing
                    // either field therefore yields the string "null", and Integer.parseInt or
                    // Long.parseLong throws NumberFormatException.
                    curLan = Integer.parseInt(String.valueOf(snapshot.child("ac").child("id").getValue()));
                    // In mode 1 with the flag off, a known local active course id replaces the
                    // remote id. The remote "ed" is still used for the comparison below.
                    if (mode == 1 && !AppUtils.isFlagEnabled(contextRef.get())) {
                        if (finalCurrentLevel != -1) {
                            curLan = finalCurrentLevel;
                        }
                    }
                }

                if (snapshot.getValue() != null && snapshot.child("ac").getValue() != null) {
                    cnlUserCurLan = Long.parseLong(String.valueOf(snapshot.child("ac").child("ed").getValue()));
                }

                // The remote entry wins when no local "ac" mark exists or the local one is older:
                // for local 1000 and remote "ed" 1500, the mark becomes 1500 and the remote id is
                // applied. If the local mark is equal or newer, e.g. 2000 against 1500, mode 3
                // uploads the locally stored value instead, while any other mode still adopts the
                // remote entry. With no "ac" on the server, curLan stays -1 and the mark is stored
                // as 0.
                if (cnlCourse == 0 || cnlCourse < cnlUserCurLan) {
                    //сохраняем точку новой синхпризации
                    AppPreferences.setCnlTimestamp(contextRef.get(), "ac", cnlUserCurLan);

                    selectActiveCourse(contextRef.get(), curLan);
                } else {
                    if (mode == 3) {
                        pushActiveCourse(contextRef.get(), AppUtils.getOrCreateStoredValue(contextRef.get()));
                    } else {
                        //сохраняем точку новой синхрмизации
                        AppPreferences.setCnlTimestamp(contextRef.get(), "ac", cnlUserCurLan);

                        selectActiveCourse(contextRef.get(), curLan);
                    }
                }


                int curTr = -1;
                long cnlUserCurTr = 0;
                if (snapshot.getValue() != null && snapshot.child("tr").getValue() != null) {
                    curTr = Integer.parseInt(String.valueOf(snapshot.child("tr").child("id").getValue()));
                }

                if (snapshot.getValue() != null && snapshot.child("tr").getValue() != null) {
                    cnlUserCurTr = Long.parseLong(String.valueOf(snapshot.child("tr").child("ed").getValue()));
                }

                // Same timestamp rule for "tr", except that a remote id is applied whenever one
                // exists, even if the local mark is not older. Only a positive local mark with no
                // remote "tr" reaches the upload branch.
                if (cnlUser == 0 || cnlUser < cnlUserCurTr) {
                    //сохраняем точку новой синхрмизации
                    AppPreferences.setCnlTimestamp(contextRef.get(), "tr", cnlUserCurTr);

                    selectTrainingCourse(contextRef.get(), curTr);
                } else {
                    if (curTr != -1) {
                        AppPreferences.setCnlTimestamp(contextRef.get(), "tr", cnlUserCurTr);
                        selectTrainingCourse(contextRef.get(), curTr);
                    } else {
                        // Uploads the current AppUtils.getLanguageId value through SyncManager
                        // when the server has no "tr" entry.
                        SyncManager syncManager = new SyncManager();
                        syncManager.uploadTransactionId(contextRef.get(), AppUtils.getLanguageId(contextRef.get()));
                    }
                }

                // === прочая синхронизация ===
                //проверка на прогружение всех данных для текущего курсса
                if (curLan == -1 || curTr == -1) {
                    // Example: an "ac" id of 4 with no "tr" entry leaves curTr at -1, so completed
                    // becomes false even though the active course was applied.
                    completed = false;
                } else {
                    completed = true;
                }

                //при выключенном флаге дополнительно подтягиваем состояния курсов
                if (!AppUtils.isFlagEnabled(contextRef.get()))
                    pullCourseStates(contextRef.get());
                else {
                    //вызов слушателя
                    timedOut = true;
                    // With the flag enabled, the chain ends here and reports completed directly.
                    // Otherwise pullCourseStates reports it after reading the "cs" node.
                    if (holder != null && holder.listener != null) {
                        holder.listener.onResult(completed);
                    }
                }


            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read ends the sync with a false result.
                timedOut = true;
                if (holder != null && holder.listener != null) {
                    holder.listener.onResult(false);
                }
                error.getMessage();
                error.getDetails();
            }
        });

        //таймаут не более 10 секунд
        ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The Handler is created inside runOnUiThread, so it binds to the main looper.
                // After ten seconds it calls onTimeout only if no result has been reported and a
                // listener is set. If no listener is set at that point, nothing happens and
                // timedOut stays false.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (timedOut || contextRef == null) {
                            return;
                        }
                        if (holder != null && holder.listener != null) {
                            timedOut = true;
                            holder.listener.onTimeout();
                            return;
                        }
                    }
                }, 10 * 1000L);
            }
        });

    }

    /**
     * Null until getHolder or setListener runs. Every report site checks both the holder and its
     * listener for null, so reports made with no listener are dropped.
     */
    public ListenerHolder holder;

    /**
     * Creates the holder lazily on the first call and returns the same instance afterwards.
     */
    public final ListenerHolder getHolder() {
        if (holder != null) return holder;
        holder = new ListenerHolder();
        return holder;
    }

    /**
     * Writes the active course to the server's "cc" node, then reads it back to learn the
     * server-assigned "ed" and stores that as the local "ac" mark, so the next syncCourseAccess
     * sees equal marks. It then marks the same id with status 1 under "cs" via pushLessonState.
     * For any context other than an AuthOnboardingActivity it does nothing.
     */
    public void pushActiveCourse(Context context, int activeCourseId) {
        if (context instanceof AuthOnboardingActivity) {
            FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
            AppUtils.needsConsentPrompt(context);
            if (user == null) return;

            // Returns without writing when AppUtils.needsConsentPrompt is false.
            boolean updateDb = AppUtils.needsConsentPrompt(context);
            if (!updateDb) return;


            FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance();
            DatabaseReference userRef = firebaseClient.getReference("v1")
                    .child("users")
                    .child(AppUtils.getUserId(context, user))
                    .child("is")
                    .child("cc");

            // ----- Подготовка обновления -----

            Map<String, Object> updates = new HashMap<>();

            // Обновляем выбранное обучение
            updates.put("/ac/ed/", ServerValue.TIMESTAMP);
            // ServerValue.TIMESTAMP is a placeholder the server replaces with its own clock on
            // write. That is why the stored mark comes from the read-back below rather than from a
            // local clock.
            updates.put("/ac/id/", (activeCourseId));

            // The completion listener runs whether the update succeeded or failed, so the
            // read-back runs in both cases.
            userRef.updateChildren(updates).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {

                    firebaseClient.getReference("v1")
                            .child("users")
                            .child(AppUtils.getUserId(context, user))
                            .child("is")
                            .child("cc")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot ds) {

                            boolean updateDb = AppUtils.needsConsentPrompt(context);
                            if (!updateDb) return;

                            // Without an "ac" entry on the server, nothing is stored and
                            // pushLessonState is not called. A missing "ed" parses as "null" and
                            // throws NumberFormatException.
                            if (ds.getValue() != null && ds.child("ac").getValue() != null) {
                                AppPreferences.setCnlTimestamp(context, "ac", Long.parseLong(String.valueOf(ds.child("ac").child("ed").getValue())));
                                pushLessonState(activeCourseId, 1);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError err) {
                            err.getMessage();
                            err.getDetails();
                        }
                    });

                }
            });


        }
    }

    /**
     * Pulls course states from users/&lt;id&gt;/is/cs changed since the stored "cs" timestamp
     * and applies them to local storage.
     */
    public final void pullCourseStates(Context context) {
        // The query is sent only when AppUtils.needsConsentPrompt holds and a user is signed in.
        // Returning early here reports nothing, which leaves ending the sync to the ten-second
        // timeout.
        boolean updateDb = AppUtils.needsConsentPrompt(context);
        if (!updateDb) return;

        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) return;

        // A stored "cs" mark of 0 selects the first-pull query below and makes the callback clear
        // the local completed list.
        final long cnlCourses = AppPreferences.getCnlTimestamp(context, "cs");
        FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance();
        Query coursesRef = firebaseClient.getReference("v1")
                .child("users")
                .child(AppUtils.getUserId(context, user))
                .child("is")
                .child("cs");

        ValueEventListener csListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                boolean updateDb = AppUtils.needsConsentPrompt(context);
                if (!updateDb) {
                    timedOut = true;
                    if (holder != null && holder.listener != null) {
                        holder.listener.onResult(completed);
                    }
                    return;
                }

                ds.toString();
                // Running maximum of the "ed" values seen. It starts from the stored mark, so only
                // newer values advance it.
                long currentMaxTs = cnlCourses;

                CompletedCourses completedCourses = new CompletedCourses(context);

                // An empty result hands off to reconcileCourseStates, which reports the result
                // itself.
                if (ds.getValue() == null) {
                    // Nothing returned — reconcile local course states with the remote ones
                    reconcileCourseStates(context);
                    return;
                }

                int displayMetric = AppUtils.getOrCreateStoredValue(context);


                // On the first pull, the local completed set is rebuilt from scratch out of the
                // server's status-1 entries.
                if (cnlCourses == 0L) {
                    completedCourses.clearCompleted();
                }

                // The currently stored value is added after any clearing, so it stays in the
                // completed set unless a child below removes it.
                completedCourses.addCompleted(displayMetric);

                for (DataSnapshot child : ds.getChildren()) {
                    String key = child.getKey();
                    if (key == null) continue;

                    // Each child key must be an integer, and each child that has an "ed" must also
                    // have "st"; otherwise parsing throws NumberFormatException. Children without
                    // "ed" are skipped.
                    int itemId = Integer.parseInt(key);
                    Object edObj = child.child("ed").getValue();
                    if (edObj == null) continue;

                    long ed = Long.parseLong(String.valueOf(edObj));
                    int status = Integer.parseInt(String.valueOf(child.child("st").getValue()));
                    // The stored mark tracks the largest "ed" seen. With a stored 500 and children
                    // at 500, 700 and 650 in that order, it is written once, as 700.
                    if (currentMaxTs < ed) {
                        currentMaxTs = ed;
                        AppPreferences.setCnlTimestamp(context, "cs", ed);
                    }

                    // Status 1 adds the id to the local completed set; any other status removes
                    // it.
                    if (status == 1) {
                        completedCourses.addCompleted(itemId);
                    } else {
                        completedCourses.removeCompleted(itemId);
                    }
                }

                // Persists the set, passing the same stored value that was added back above.
                completedCourses.save(displayMetric);

                // The notification call runs only when more than one child came back.
                if (ds.getChildrenCount() > 1L) {
                    InAppNotifications inAppNotifications = new InAppNotifications();
                    inAppNotifications.markAsRead(context, 39, 0);
                }

                // листенер
                timedOut = true;
                if (holder != null && holder.listener != null) {
                    holder.listener.onResult(completed);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                error.getMessage();
                error.getDetails();
                timedOut = true;
                if (holder != null && holder.listener != null) {
                    holder.listener.onResult(completed);
                }
            }
        };

        // The first pull asks only for children whose "st" equals 1, given as a double because
        // that is how equalTo takes numbers. Later pulls order children by "ed" from the stored
        // mark on, at most 100 per call. startAt is inclusive, so the child at the stored mark
        // comes back again and is re-applied. With more than 100 changes, the mark moves to the
        // hundredth "ed" and the next pull continues from there.
        if (cnlCourses == 0) {
            coursesRef.orderByChild("st").equalTo(1d).addListenerForSingleValueEvent(csListener);
        } else {
            coursesRef
                    .orderByChild("ed")
                    .startAt(cnlCourses)
                    .limitToFirst(100)
                    .addListenerForSingleValueEvent(csListener);
        }
    }

    /**
     * Reconcile: compare local completed courses with the remote ones.
     * Push local completions that the remote side doesn't have yet, and
     * mark as not completed remotely any that are no longer local.
     *
     * @param context Activity context.
     */
    public final void reconcileCourseStates(Context context) {
        // The cast requires an AuthOnboardingActivity. With no signed-in user the method returns
        // without reporting.
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) return;

        AppPreferences.getCnlTimestamp(context, "cs");
        FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance();
        Query coursesRef = firebaseClient.getReference("v1")
                .child("users")
                .child(AppUtils.getUserId(context, user))
                .child("is")
                .child("cs");

        ValueEventListener reconcileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                boolean updateDb = AppUtils.needsConsentPrompt(context);
                if (!updateDb) {
                    timedOut = true;
                    if (holder != null && holder.listener != null) {
                        holder.listener.onResult(completed);
                    }
                    return;
                }

                ds.toString();
                int displayMetric = AppUtils.getOrCreateStoredValue(context);

                // An empty result skips straight to the report.
                if (ds.getValue() != null) {
                    CompletedCourses completedCourses = new CompletedCourses(context);
                    ArrayList<Integer> localCompleted = completedCourses.getCompletedIds();
                    ArrayList<Integer> firebaseCompleted = new ArrayList<>();
                    for (DataSnapshot child : ds.getChildren()) {
                        String key = child.getKey();
                        if (key != null) {
                            firebaseCompleted.add(Integer.parseInt(key));
                        }
                    }

                    // When the server has no status-1 entries, nothing is pushed or saved.
                    // Otherwise local-only ids go up with status 1 and remote-only ids with status
                    // 0. Example: local [3, 5] and remote [5, 7] push 3 as 1 and 7 as 0, and leave
                    // 5 alone.
                    if (!firebaseCompleted.isEmpty()) {
                        // Push local-completed that are not remote
                        for (int localId : localCompleted) {
                            boolean inFirebase = false;
                            for (int fbId : firebaseCompleted) {
                                if (localId == fbId) {
                                    inFirebase = true;
                                    break;
                                }
                            }
                            if (!inFirebase) {
                                // Push to the remote side
                                pushLessonState(localId, 1);
                            }
                        }

                        // Mark as not completed remotely anything that's no longer local
                        for (int fbId : firebaseCompleted) {
                            // Each remote id that is not in the local list is written back with
                            // status 0.
                            boolean localHas = false;
                            for (int localId : localCompleted) {
                                if (localId == fbId) {
                                    localHas = true;
                                    break;
                                }
                            }
                            if (!localHas) {
                                pushLessonState(fbId, 0);
                            }
                        }

                        // Saves the local set with the current stored value; the loops above only
                        // write to the server.
                        completedCourses.save(displayMetric);
                    }
                }


                // Reports completed as set by syncCourseAccess, whether or not anything was
                // pushed.
                timedOut = true;
                if (holder != null && holder.listener != null) {
                    holder.listener.onResult(completed);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                timedOut = true;
                if (holder != null && holder.listener != null) {
                    holder.listener.onResult(completed);
                }
                error.getMessage();
                error.getDetails();

            }
        };

        // Only courses with status 1
        coursesRef.orderByChild("st").equalTo(1d).addListenerForSingleValueEvent(reconcileListener);
    }

    /**
     * Устанавливает текущий курс пользователя.
     * Если флаг включён, берётся максимальный уровень, и только пока курсов ещё нет.
     *
     * @param currentLevel Новый текущий уровень (может быть -1, если данных ещё нет)
     */
    public final void selectActiveCourse(Context context, int currentLevel) {
        // если флаг включён
        if (AppUtils.isFlagEnabled(context)) {
            // проверка на то, есть уже у пользователя курсы или нет
            boolean isCoursesCompletedZero = false;

            // Берём максимально возможный уровень
            currentLevel = AppUtils.getMaxLevelNumber(context);

            // With the flag enabled, the passed level is ignored. The maximum from
            // AppUtils.getMaxLevelNumber is used, and only while the local completed count is
            // zero; once any course is completed the method does nothing. Example: a count of 0
            // and a maximum of 12 write 12 even when 12 is already stored, because
            // isCoursesCompletedZero forces the update.
            if (new CompletedCourses(context).getCompletedCount() > 0) {
                // курсы уже есть — ничего не меняем
                currentLevel = -1;
            } else {
                // ничего не выбрано
                isCoursesCompletedZero = true;
            }

            // Если текущий уровень не определён — ничего не делаем.
            if (currentLevel == -1) return;

            // Текущее сохранённое значение
            int existing = AppUtils.getOrCreateStoredValue(context);

            // Если курс изменился или курсов ещё нет — обновляем его.
            if (currentLevel != existing || isCoursesCompletedZero) {

                // перезаписываю то что выбрал пользователь
                CompletedCourses completedCourses = new CompletedCourses(context);
                // Update order: the course is recorded and saved first, then language data is
                // cleared, the paywall check runs, the update event is posted, and content counts
                // are saved last. The paywall call casts the context to AuthOnboardingActivity.
                completedCourses.addCompleted(currentLevel);
                completedCourses.save(currentLevel);

                // очищаю данные
                AppUtils.clearLanguageData(context);

                // показываем пейволл (если нужно)
                ((AuthOnboardingActivity) context).maybeShowPaywall();

                // отправляю событие обновления
                EventBus.getDefault().post(new GameEvent(9));

                AppUtils.saveContentCounts(context);
            }
        }
        // флаг выключен
        else {
            // Если уровень не задан — ничего не делаем
            if (currentLevel == -1) return;

            // Текущее сохранённое значение
            int existing = AppUtils.getOrCreateStoredValue(context);

            // Если курс изменился — обновляем его.
            if (currentLevel != existing) {
                // перезаписываю то что выбрал пользователь
                CompletedCourses completedCourses = new CompletedCourses(context);
                // With the flag disabled, the level is applied only when it differs from the
                // stored value. For example, stored 4 with level 4 does nothing, while level 6
                // runs the same update sequence as above.
                completedCourses.addCompleted(currentLevel);
                completedCourses.save(currentLevel);

                // очищаю данные
                AppUtils.clearLanguageData(context);

                // показываем пейволл (если нужно)
                ((AuthOnboardingActivity) context).maybeShowPaywall();

                // отправляю событие обновления
                EventBus.getDefault().post(new GameEvent(9));

                AppUtils.saveContentCounts(context);
            }
        }
    }

    /**
     * Применяет тренировочный курс: сохраняет его, при необходимости скачивает базы
     * и обновляет зависимые данные, если язык сменился.
     *
     * @param languageID ID языка; при -1 ничего не делается.
     */
    public final void selectTrainingCourse(Context context, int languageID) {

        // если tr есть
        if (languageID != -1) {
            // Сохраняем выбранный язык
            AppPreferences.setNativeLanguageCodeOnly(context, languageID);
            // The chosen id is saved before the database check, so it is stored even when a
            // download must finish first.
            ResourceDownloader resourceDownloader = ResourceDownloader.getInstance(context, true);

            // Проверяем, скачаны ли БД
            if (!resourceDownloader.hasBothDbs(languageID)) {

                // ждём окончания загрузки
                resourceDownloader.addProgressListener(new ResourceDownloader.ProgressListener() {
                    @Override
                    public boolean onUpdate(int languageID, int progress) {
                        return false;
                    }

                    @Override
                    public boolean onFinished(int languageID, int progress) {
                        AppUtils.getLanguageId(context);
                        // если язык сменился — чистим и перезагружаем зависимые данные
                        if (progress != AppUtils.getLanguageId(context)) {
                            // чищу данные
                            AppUtils.clearLanguageData(context);

                            // отправляю событие обновления
                            EventBus.getDefault().post(new GameEvent(8));

                            // загрузка напоминаний
                            NotificationScheduler notificationScheduler = new NotificationScheduler();
                            notificationScheduler.loadPushNotifications(context);

                            // загрузка обучений
                            TutorialManager tutorialManager = new TutorialManager();
                            tutorialManager.downloadTutorials(context);

                            // загрузка уведомлений
                            InAppNotifications inAppNotifications = new InAppNotifications();
                            inAppNotifications.downloadFromStorage(context);

                        }
                        // язык не изменился — только событие обновления
                        else {
                            // отправляю событие обновления
                            EventBus.getDefault().post(new GameEvent(8));
                        }

                        return false;
                    }
                });

                // Скачиваем недостающие файлы
                resourceDownloader.downloadDbsForLanguage(languageID);
                // Returns right after starting the download; in this case the follow-up work
                // happens only in onFinished above.
                return;
            }

            // With both databases present, a changed language clears language data, posts the
            // update event, and reloads reminders, tutorials and in-app notifications. An
            // unchanged language only posts the event.
            AppUtils.getLanguageId(context);
            // если язык сменился — чистим и перезагружаем зависимые данные
            if (languageID != AppUtils.getLanguageId(context)) {
                // чищу данные
                AppUtils.clearLanguageData(context);

                // отправляю событие обновления
                EventBus.getDefault().post(new GameEvent(8));

                // загрузка напоминаний
                NotificationScheduler notificationScheduler = new NotificationScheduler();
                notificationScheduler.loadPushNotifications(context);

                // загрузка обучений
                TutorialManager tutorialManager = new TutorialManager();
                tutorialManager.downloadTutorials(context);

                // загрузка уведомлений
                InAppNotifications inAppNotifications = new InAppNotifications();
                inAppNotifications.downloadFromStorage(context);
            }
            // язык не изменился — только событие обновления
            else {
                // отправляю событие обновления
                EventBus.getDefault().post(new GameEvent(8));
            }
        }
    }

    /**
     * onResult comes from whichever step ends the chain, and onTimeout from the ten-second check.
     * The result paths do not check timedOut, so a late result can still follow a timeout.
     */
    public interface SyncListener {
        void onResult(boolean success);

        void onTimeout();
    }

    /**
     * Set this before calling syncCourseAccess, since reports made while no listener is set are
     * dropped.
     */
    public void setListener(SyncListener listener) {
        getHolder().listener = listener;
    }

    /**
     * Wraps the listener so getHolder can create the holder lazily, and so the listener can be
     * replaced without touching the callbacks that read it.
     */
    public static class ListenerHolder {
        public SyncListener listener;
    }

    // =============================
    //      ОБНОВЛЕНИЕ УРОВНЯ
    // =============================

    /**
     * Записывает в удалённую базу статус курса (st) и серверную метку времени (ed).
     *
     * @param itemId    ID курса
     * @param completed статус курса (1 или 0)
     */
    public void pushLessonState(int itemId, int completed) {

        // A cleared weak reference also fails this check, because null is not an instance of any
        // class, so the method returns.
        if (!(contextRef.get() instanceof AuthOnboardingActivity)) {
            return;
        }

        FirebaseUser user = ((AuthOnboardingActivity) contextRef.get()).getSignedInUser();
        if (user == null) return;


        boolean updateDb = AppUtils.needsConsentPrompt(contextRef.get());
        if (!updateDb) return;

        FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance();
        DatabaseReference userRef = firebaseClient.getReference("v1")
                .child("users")
                .child(AppUtils.getUserId(contextRef.get(), user))
                .child("is")
                .child("cs");

        Map<String, Object> updates = new HashMap<>();

        // Обновляем данные выбранного уровня
        updates.put("/" + itemId + "//st/", completed);
        // Both fields go in one updateChildren call, which the database applies atomically, so
        // "st" and "ed" for the item change together.
        updates.put("/" + itemId + "//ed/", ServerValue.TIMESTAMP);


        userRef.updateChildren(updates).addOnCompleteListener(task -> {


            ValueEventListener valueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot ds) {

                    boolean updateLocal = AppUtils.needsConsentPrompt(contextRef.get());
                    if (!updateLocal) return;

                    ds.toString();
                    ArrayList<Integer> localCompleted = new ArrayList<>();

                    if (ds.getValue() != null) {
                        // The stored "cs" timestamp is left to pullCourseStates, so the next pull
                        // still returns changes made elsewhere since the last pull.

                        if (completed == 0) {
                            localCompleted.add(itemId);
                        }
                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    error.getMessage();
                    error.getDetails();
                }
            };

            // After the write completes, successful or not, this item's node under "cs" is read
            // once.
            firebaseClient.getReference("v1")
                    .child("users")
                    .child(AppUtils.getUserId(contextRef.get(), user))
                    .child("is")
                    .child("cs")
                    .child(String.valueOf(itemId))
                    .addListenerForSingleValueEvent(valueListener);


        });
    }
}
