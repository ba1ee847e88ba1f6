package com.norvotix.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;

import app.media.BackgroundTask;
import app.media.MediaFiles;
import zip.ZipFile;
import zipmodel.ZipParameters;
import ui.Logger;

import java.io.File;
import java.util.ArrayList;

public class UnzipAssetsTask extends BackgroundTask<ArrayList, Void, Boolean> {

    public OptionsReviewFragment.BooleanCallback listener;



    @Override
    public Boolean doWorkInBackground(ArrayList... values) {
        return unzipAll(values);
    }

    @Override
    public void onFinishThread(Boolean result) {
        publishResult(result);
    }

    public Boolean unzipAll(ArrayList... values) {
        if (values != null && values.length > 0) {
            ArrayList<BaseDownloadTask> downloadResources = values[0];

            for (BaseDownloadTask download: downloadResources) {
                String path = download.e();

                if (!unzipAsset(path)) return false;
            }
        }

        return true;
    }

    public static boolean unzipAsset(String path) {
        boolean ok = true;

        try {
            File file = new File(path);
            String folderName = file.getName().replace(".zip", "");

            ZipFile zipFile = new ZipFile(path);

            if (zipFile.l().exists() && zipFile.l().length() > 0) {
                if (zipFile.n()) zipFile.p(MediaFiles.zipPassword());
                zipFile.g(new File(path).getParent() + "/" + folderName + "/");
            } else {
                ok = false;
            }

            if (file.exists()) file.delete(); // delete zip file

            File dir = new File(new File(path).getParent() + "/" + folderName);
            if (dir.isDirectory()) {
                File[] childFiles = dir.listFiles();
                if (childFiles != null) {
                    for (File in : childFiles) {
                        if (in.length() > 0) {
                            ZipFile zipFileIn = new ZipFile(in.getAbsolutePath() + ".zip");
                            ZipParameters zipParameters = new ZipParameters();
                            // store the file without compression
                            zipParameters.o(0);
                            zipFileIn.e(new File(in.getAbsolutePath()), zipParameters);
                            String[] list = in.getName().split("\\.");
                            String ex = list[list.length - 1];

                            zipFileIn.l().renameTo(new File(dir.getAbsoluteFile().getParent() + "/" + in.getName().replace("." + ex, ".zip")));
                            in.delete();
                        }
                    }
                }

                dir.delete();
            }
        } catch (Exception e) {
            Logger.b().e(new Throwable("unzipLevelAssets2:" + path + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));
        }

        return ok;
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
