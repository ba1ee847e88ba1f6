/*
 * Runs AppUtils.unzipLevelFile on each path in the first list passed in, off the main thread. When
 * the task finishes it hands the combined Boolean to a BooleanCallback.
 */
package com.norvotix.utils;

import app.media.BackgroundTask;

import java.util.ArrayList;

public class CheckAssetsTask extends BackgroundTask<ArrayList, Void, Boolean> {

    public ResourceDownloader.BooleanCallback listener;


    @Override
    public Boolean doInBackground(ArrayList... values) {
        return checkAll(values);
    }

    @Override
    public void onPostExecute(Boolean result) {
        publishResult(result);
    }

    /**
     * Stops at the first path that fails. Passing no arguments gives false, while an empty list
     * gives true.
     */
    public Boolean checkAll(ArrayList... values) {
        if (values != null && values.length > 0) {
            ArrayList<String> downloadResources = values[0];

            for (String path: downloadResources) {

                if (!AppUtils.unzipLevelFile(path)) return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Runs the base post-execute step first, then calls the listener if one is set.
     */
    public void publishResult(Boolean result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onResult(result);
        }
    }

    public void setListener(ResourceDownloader.BooleanCallback listener) {
        this.listener = listener;
    }

}
