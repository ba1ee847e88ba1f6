package com.norvotix.activities;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * The app's Application class (registered in the manifest). It sets up the downloader once and
 * holds the app-wide sync lock that ProgressSyncManager takes, so only one cloud sync runs at a
 * time.
 */
public class Application extends android.app.Application {

    private boolean syncLocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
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

    /** A reward transfer is starting: the lock is released so the transfer's sync can take it. */
    public synchronized void onTransferStarted() {
        syncLocked = false;
    }
}
