/*
 * Choice handler for the import offer that ProgressSyncTask.showPurchaseDialog opens for a shared
 * favorite. The primary choice declines by clearing busy and the saved id. The secondary choice
 * shows a waiting dialog, switches the active course to the favorite's language when they differ,
 * then adds and imports the favorite through ProgressSyncTask.updateLanguage, first running a full
 * sync when favorites have not been synced. The saved id is removed at once either way, and busy
 * is cleared later by the owning task's onUpdateFinished.
 */
package app.course;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import events.GameEvent;

import events.ListEvent;

import dialogs.MessageDialog2;
import dialogs.DelayedDialog;

import endgame.InAppNotifications;

import com.google.firebase.auth.FirebaseUser;

import app.billing.CompletedCourses;
import app.billing.SubscriptionManager;

import org.greenrobot.eventbus.EventBus;

public class PurchaseDialogListener implements MessageDialog2.ChoiceListener {

    private final int languageId;
    private final CompletedCourses completed;
    private final FirebaseUser user;
    private final String favoriteKey;
    private final ProgressSyncTask owner;

    public PurchaseDialogListener(ProgressSyncTask owner, int languageId, CompletedCourses completed, FirebaseUser user, String favoriteKey) {
        this.languageId = languageId;
        this.completed = completed;
        this.user = user;
        this.favoriteKey = favoriteKey;
        this.owner = owner;
    }

    @Override
    public boolean onPrimary() {
        ProgressSyncTask.setBusy(owner, false);
        AppPreferences.removeSavedFavorite(ProgressSyncTask.getContextRef(owner).get());
        return false;
    }

    @Override
    public boolean onSecondary() {

        final DelayedDialog dialog = new DelayedDialog();
        dialog.show(ProgressSyncTask.getContextRef(owner).get());

        int currentId = AppUtils.getOrCreateStoredValue(ProgressSyncTask.getContextRef(owner).get());

        // Switching course: the language is recorded as completed and selected, notifications and
        // dynamic content are set up for it, GameEvent(9) and ListEvent(1) are posted and content
        // counts are saved.
        if (currentId != this.languageId) {
            this.completed.addCompleted(this.languageId);
            this.completed.select(this.languageId);
            SubscriptionManager.getInstance(ProgressSyncTask.getContextRef(owner).get());
            new InAppNotifications().scheduleChannelPrompts(ProgressSyncTask.getContextRef(owner).get(), this.languageId);
            AppUtils.initDynamicContent(ProgressSyncTask.getContextRef(owner).get());

            GameEvent event = new GameEvent(9);
            EventBus.getDefault().post(event);
            EventBus.getDefault().post(new ListEvent(1));
            AppUtils.saveContentCounts(ProgressSyncTask.getContextRef(owner).get());
        }

        // Without a prior sync, a new task syncs all favorites first and finishUpdate runs the
        // import when it reports back; the waiting dialog stays open meanwhile.
        if (!AppPreferences.isFavoritesSync(ProgressSyncTask.getContextRef(owner).get())) {
            ProgressSyncTask syncTask = new ProgressSyncTask(ProgressSyncTask.getContextRef(owner).get());
            syncTask.setListener(needGroups -> PurchaseDialogListener.this.finishUpdate(dialog, user, languageId, favoriteKey, needGroups));
            syncTask.startSync();
        } else {
            ProgressSyncTask.doUpdateLanguage(owner, dialog, AppUtils.getUserId(ProgressSyncTask.getContextRef(owner).get(), user), this.languageId, this.favoriteKey);
        }

        AppPreferences.removeSavedFavorite(ProgressSyncTask.getContextRef(owner).get());
        return false;
    }

    /**
     * Callback target for that sync; needGroups is not used.
     */
    public final void finishUpdate(DelayedDialog dialog, FirebaseUser user, int languageId, String currentId, boolean needGroups) {
        ProgressSyncTask.doUpdateLanguage(owner, dialog, AppUtils.getUserId(ProgressSyncTask.getContextRef(owner).get(), user), languageId, currentId);
    }
}
