/*
 * Handles the end of the achievements resource download. On success it records state 1 and unpacks
 * the achievements; on failure it logs the error and records state 0. Pending, progress, warn and
 * pause events are ignored.
 */
package com.norvotix.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import app.media.AchievementManager;
import ui.Logger;

public class AchievementDownloadListener extends FileDownloadListener {

    private final ResourceDownloader owner;


    public AchievementDownloadListener(ResourceDownloader owner) {
        this.owner = owner;
    }


    /**
     * The state is set before unpacking, so it is already 1 when ensureAchievementsUnzipped
     * starts.
     */
    @Override
    protected void completed(BaseDownloadTask task) {
        AchievementManager.setResourcesState(owner.context.get(), 1);
        new AchievementManager().ensureAchievementsUnzipped(owner.context.get());
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        // Only the message is wrapped in a new Throwable, so the original stack trace is not
        // recorded.
        Logger.getInstance().recordException(new Throwable("Error download Achievements " + e.getMessage()));
        AchievementManager.setResourcesState(owner.context.get(), 0);
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

    @Override
    protected void warn(BaseDownloadTask task) {}

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

}
