package com.norvotix.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import app.media.AchievementManager;
import ui.Logger;

public class AchievementDownloadListener extends FileDownloadListener {

    private final OptionsReviewFragment owner;


    public AchievementDownloadListener(OptionsReviewFragment owner) {
        this.owner = owner;
    }


    @Override
    public void b(BaseDownloadTask task) {
        AchievementManager.setResourcesState(owner.context.get(), 1);
        new AchievementManager().ensureAchievementsUnzipped(owner.context.get());
    }

    @Override
    public void d(BaseDownloadTask task, Throwable e) {
        String errorText = e.getMessage();
        Logger.b().e(new Throwable("Error download Achievements " + e.getMessage()));
        AchievementManager.setResourcesState(owner.context.get(), 0);
    }

    @Override
    public void g(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

    @Override
    public void f(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

    @Override
    public void j(BaseDownloadTask task) {}

    @Override
    public void e(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

}
