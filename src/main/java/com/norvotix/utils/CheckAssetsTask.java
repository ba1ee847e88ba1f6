package com.norvotix.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;

import app.media.BackgroundTask;

import java.util.ArrayList;

public class CheckAssetsTask extends BackgroundTask<ArrayList, Void, Boolean> {

    public OptionsReviewFragment.BooleanCallback listener;


    @Override
    public Boolean doWorkInBackground(ArrayList... values) {
        return checkAll(values);
    }

    @Override
    public void onFinishThread(Boolean result) {
        publishResult(result);
    }

    public Boolean checkAll(ArrayList... values) {
        if (values != null && values.length > 0) {
            ArrayList<BaseDownloadTask> downloadResources = values[0];

            for (BaseDownloadTask download: downloadResources) {
                String path = download.e();

                if (!AppUtils.unzipLevelFile(path)) return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public void publishResult(Boolean result) {
        super.onFinishThread(result);

        if (listener != null) {
            listener.onResult(result);
        }
    }

    public void setListener(OptionsReviewFragment.BooleanCallback listener) {
        this.listener = listener;
    }

}
