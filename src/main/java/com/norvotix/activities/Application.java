package com.norvotix.activities;

import com.liulishuo.filedownloader.FileDownloader;
import com.norvotix.utils.AppPreferences;

/**
 * The app's Application class (registered in the manifest). It sets up the downloader once, starts
 * the session (AppPreferences.setAppSessionId) and holds the app-wide sync lock that
 * ProgressSyncManager takes, so only one cloud sync runs at a time.
 */
public class Application extends android.app.Application {

    private boolean syncLocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        // each start of the app is a new session: per-session in-app notifications wait for the next
        AppPreferences.setAppSessionId(this);
    }

    public synchronized boolean isSyncLocked() {
        return syncLocked;
    }

    public synchronized void lockSync() {
        syncLocked = true;
    }

    public synchronized void unlockSync() {
        syncLocked = false;
    }

    /**
     * A reward transfer is starting. The lock stays with a sync that holds it: the transfer's sync
     * takes it when free, else it is cancelled (onItemCancel) and the transfer can be started again.
     */
    public synchronized void onTransferStarted() {
    }
}
