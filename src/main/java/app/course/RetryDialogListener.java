/*
 * Choice handler for the dialog that ProgressSyncTask.showRetryDialog opens. Both choices clear
 * the owning task's busy flag; the primary one posts GameEvent(3), and the secondary one drops the
 * saved favorite id so startSyncIfReady has nothing to offer.
 */
package app.course;

import com.norvotix.utils.AppPreferences;

import events.GameEvent;

import dialogs.MessageDialog2;

import org.greenrobot.eventbus.EventBus;

public class RetryDialogListener implements MessageDialog2.ChoiceListener {

    private final ProgressSyncTask owner;

    public RetryDialogListener(ProgressSyncTask owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPrimary() {
        ProgressSyncTask.setBusy(owner, false);
        GameEvent event = new GameEvent(3);
        EventBus.getDefault().post(event);
        return false;
    }

    @Override
    public boolean onSecondary() {
        ProgressSyncTask.setBusy(owner, false);
        AppPreferences.removeSavedFavorite(ProgressSyncTask.getContextRef(owner).get());
        return false;
    }
}
