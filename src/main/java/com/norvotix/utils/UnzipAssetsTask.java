/*
 * Unpacks each downloaded zip next to itself, then repacks every extracted file as its own
 * uncompressed zip in the zip's parent folder, and reports overall success to a BooleanCallback.
 * Encrypted archives are opened with MediaFiles.zipPassword(). The source archive is then deleted,
 * and the extraction folder is deleted too if it ends up empty.
 */
package com.norvotix.utils;

import app.media.BackgroundTask;
import app.media.MediaFiles;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import ui.Logger;

import java.io.File;
import java.util.ArrayList;

public class UnzipAssetsTask extends BackgroundTask<ArrayList, Void, Boolean> {

    public ResourceDownloader.BooleanCallback listener;



    @Override
    public Boolean doInBackground(ArrayList... values) {
        return unzipAll(values);
    }

    @Override
    public void onPostExecute(Boolean result) {
        publishResult(result);
    }

    /**
     * Stops at the first failed path. Unlike CheckAssetsTask, passing no arguments or an empty
     * list gives true.
     */
    public Boolean unzipAll(ArrayList... values) {
        if (values != null && values.length > 0) {
            ArrayList<String> downloadResources = values[0];

            for (String path: downloadResources) {

                if (!unzipAsset(path)) return false;
            }
        }

        return true;
    }

    public static boolean unzipAsset(String path) {
        boolean ok = true;

        try {
            File file = new File(path);
            // Example: "/data/lvl3.zip" is extracted into "/data/lvl3/". Every ".zip" in the file
            // name is removed to form the folder name.
            String folderName = file.getName().replace(".zip", "");

            ZipFile zipFile = new ZipFile(path);

            if (zipFile.getFile().exists() && zipFile.getFile().length() > 0) {
                if (zipFile.isEncrypted()) zipFile.setPassword(MediaFiles.zipPassword().toCharArray());
                zipFile.extractAll(new File(path).getParent() + "/" + folderName + "/");
            } else {
                // A missing or empty archive marks the call as failed, but the deletion and repack
                // steps below still run.
                ok = false;
            }

            // This runs after a successful extraction or after a missing or empty archive. An
            // exception during extraction jumps to the catch block and skips it.
            if (file.exists()) file.delete(); // delete zip file

            File dir = new File(new File(path).getParent() + "/" + folderName);
            if (dir.isDirectory()) {
                File[] childFiles = dir.listFiles();
                if (childFiles != null) {
                    for (File childFile : childFiles) {
                        // Zero-length files are skipped and left in place, so the folder is not
                        // empty afterwards.
                        if (childFile.length() > 0) {
                            // Example: "/data/lvl3/intro.mp4" is stored in
                            // "/data/lvl3/intro.mp4.zip", which is then moved to
                            // "/data/intro.zip".
                            ZipFile zipFileIn = new ZipFile(childFile.getAbsolutePath() + ".zip");
                            ZipParameters zipParameters = new ZipParameters();
                            // store the file without compression
                            zipParameters.setCompressionMethod(CompressionMethod.STORE);
                            zipFileIn.addFile(new File(childFile.getAbsolutePath()), zipParameters);
                            String[] list = childFile.getName().split("\\.");
                            String extension = list[list.length - 1];

                            zipFileIn.getFile().renameTo(new File(dir.getAbsoluteFile().getParent() + "/" + childFile.getName().replace("." + extension, ".zip")));
                            childFile.delete();
                        }
                    }
                }

                // File.delete removes only an empty directory, so the folder stays if any file was
                // left in it.
                dir.delete();
            }
        } catch (Exception e) {
            // Any exception, including one partway through repacking, reports failure even though
            // earlier files were already moved.
            Logger.getInstance().recordException(new Throwable("unzipLevelAssets2:" + path + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));
            ok = false;
        }

        return ok;
    }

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
