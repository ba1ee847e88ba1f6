/*
 * Resolves and lazily unpacks per-item media stored under the app's private files directory:
 * images, sounds and an alphabet paths JSON. The path getters build a directory from fixed folder
 * names plus AppUtils values and check for the extracted file. If it is missing, they extract the
 * .zip archive with the same base name into that directory, setting zipPassword() when the archive
 * is encrypted. Failures are reported to Crashlytics and become a null or empty result instead of
 * an exception. The *ZipPresent methods only test whether an archive exists, and
 * deleteFilesEndingWith removes files by suffix.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import app.billing.CompletedCourses;
import net.lingala.zip4j.ZipFile;
import com.norvotix.utils.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class MediaFiles {

    /**
     * Builds the password handed to zip4j; every extracting method calls it only after
     * isEncrypted() reports true.
     */
    public static String zipPassword() {
        StringBuilder sb = new StringBuilder();
        sb.append("ZIP_PASSWORD_PLACEHOLDER");

        return sb.toString();
    }

    /**
     * Decodes the file resolved, and extracted if needed, by getImagePath; decodeFile yields null
     * for a path it cannot decode, such as the "" that getImagePath returns on failure, and any
     * thrown exception is logged with type and id before returning null.
     */
    public static Bitmap getImageBitmap(Context context, Integer typeOfItem, Integer itemId) {

        try {

            String imagePath = getImagePath(context, typeOfItem, itemId);

            return BitmapFactory.decodeFile(imagePath);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(new Throwable("getImageBitmapById:" + typeOfItem + "___" + itemId + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));

        }

        return null;
    }

    public static String getImagePathById(Context context, Integer typeOfItem, Integer itemId) {

        return getImagePath(context, typeOfItem, itemId);
    }

    /**
     * Same flow as getSoundUri's non-alphabet branch, but the folder suffix is the course id from
     * CompletedCourses instead of a caller-given scope, e.g. SoundsDirectory/<folder name for
     * typeOfItem><courseId>/<itemId>.mp3.
     */
    public static Uri getSoundUriForCourse(Context context, Integer typeOfItem, Integer itemId) {

        int courseId = new CompletedCourses(context).getCourseId();

        if (context == null)
            return null;

        try {

            String directoryPath = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderName(typeOfItem) + courseId + "/";

            // unpack the archive when the extracted file is missing
            if (!MediaFiles.fileExists(directoryPath + itemId + ".mp3")) {

                ZipFile zipFile = new ZipFile(directoryPath + itemId + ".zip");

                if (zipFile.isEncrypted())
                    zipFile.setPassword(zipPassword().toCharArray());

                zipFile.extractAll(directoryPath);

            }

            // The URI is built from the expected path whether or not extraction produced that
            // file; only a thrown exception leads to null.
            return Uri.fromFile(new File(directoryPath + itemId + ".mp3"));

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(new Throwable("getSoundUriById:" + typeOfItem + "___" + itemId + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));

        }

        return null;
    }

    /**
     * Passes a null value, so getSoundUri always takes the SoundsDirectory branch.
     */
    public static Uri getSoundUriByType(Context context, Integer typeOfItem, Integer itemId, int scope) {

        return getSoundUri(context, scope, typeOfItem, null, itemId);

    }

    /**
     * Two layouts: getSoundUri(ctx, 5, 1, "a", 12) targets AlphabetDirectory/5/audio/a12.mp3,
     * while the same call with a null value targets SoundsDirectory/<folder name for 1>5/12.mp3;
     * each extracts <name>.zip beside the .mp3 when the .mp3 is absent.
     */
    public static Uri getSoundUri(Context context, int scope, Integer typeOfItem, String value, Integer itemId) {

        if (context == null)
            return null;

        try {

            String directoryPath;

            // typeOfItem is auto-unboxed here, so a null Integer throws NullPointerException,
            // which the catch below turns into a null result.
            if (typeOfItem == 1 && value != null) {

                directoryPath = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + scope + "/audio/";

            } else {

                directoryPath = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderName(typeOfItem) + scope + "/";

            }

            String fileName;

            // Must use the same condition as the directory choice above so the file name prefix
            // matches the alphabet layout.
            if (typeOfItem == 1 && value != null) {

                fileName = value + itemId;

            } else {

                fileName = String.valueOf(itemId);

            }

            // unpack the archive when the extracted file is missing
            if (!MediaFiles.fileExists(directoryPath + fileName + ".mp3")) {

                ZipFile zipFile = new ZipFile(directoryPath + fileName + ".zip");

                if (zipFile.isEncrypted())
                    zipFile.setPassword(zipPassword().toCharArray());

                zipFile.extractAll(directoryPath);

            }

            return Uri.fromFile(new File(directoryPath + fileName + ".mp3"));

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(new Throwable("getSoundUriById:" + scope + "___" + typeOfItem + "___" + itemId + "___" + value + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));

        }

        return null;
    }

    /**
     * The course id is passed as scope together with a null value, so the alphabet branch of the
     * four-argument overload never applies.
     */
    public static boolean isSoundZipPresent(Context context, int courseId, int wordIdentifier) {

        return isSoundZipPresent(context, courseId, null, wordIdentifier);

    }

    /**
     * Only checks that the archive exists; nothing is extracted, and the folder name is derived
     * from courseId.
     */
    public static boolean isImagesZipPresent(Context context, int courseId, int wordIdentifier) {

        String directoryPath = context.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getFolderName(courseId) + "/";

        String fileName = String.valueOf(wordIdentifier);

        return (new File(directoryPath + fileName + ".zip")).exists();
    }

    /**
     * Unlike getSoundUri, the folder suffix comes from AppUtils.getOrCreateStoredValue, not from
     * scope; scope only selects the branch and the folder name, and the check is for the .zip, not
     * the extracted .mp3.
     */
    public static boolean isSoundZipPresent(Context context, int scope, String value, int wordIdentifier) {

        String directoryPath = scope == 1 && value != null
                ? context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getOrCreateStoredValue(context) + "/audio/"
                : context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getFolderName(scope) + AppUtils.getOrCreateStoredValue(context) + "/";

        String fileName;

        if (scope == 1 && value != null) {

            fileName = value + wordIdentifier;

        } else {

            fileName = String.valueOf(wordIdentifier);

        }

        return new File(directoryPath + fileName + ".zip").exists();
    }

    /**
     * Returns null for a null context and "" when anything throws, so callers have to handle both;
     * the extracted JSON is reused on later calls.
     */
    public static String getAlphabetJsonPath(Context context) {

        if (context == null)
            return null;

        try {

            String directoryPath = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getOrCreateStoredValue(context) + "/svg/";

            String fileName = "paths";

            // unpack the archive when the extracted file is missing
            if (!MediaFiles.fileExists(directoryPath + fileName + ".json")) {

                ZipFile zipFile = new ZipFile(directoryPath + fileName + ".zip");

                if (zipFile.isEncrypted())
                    zipFile.setPassword(zipPassword().toCharArray());

                zipFile.extractAll(directoryPath);

            }

            return directoryPath + fileName + ".json";

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(new Throwable("unzipAlphabetJson:" + (e.getMessage() != null ? e.getMessage() : "NULL")));

        }

        return "";
    }

    /**
     * Example: type 1, id 7 gives AlphabetDirectory/<stored value>/images/w_7.png; type 3, id 7
     * gives ImagesDirectory/ plus the folder name for 3 joined directly to 7.jpg, with no
     * separator added here.
     */
    public static String getImagePath(Context context, Integer typeOfItem, Integer itemId) {

        if (context == null)
            return null;

        try {

            // type 3 images are stored as .jpg, all others as .png
            String extension = typeOfItem == 3 ? ".jpg" : ".png";

            String directoryPath;
            String fileName;

            if (typeOfItem == 1) {

                directoryPath = context.getFilesDir().getAbsolutePath() + "/AlphabetDirectory/" + AppUtils.getOrCreateStoredValue(context) + "/images/";

            } else {

                directoryPath = context.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getFolderName(typeOfItem);

            }

            if (typeOfItem == 1) {

                fileName = "w_" + itemId;

            } else {

                fileName = String.valueOf(itemId);

            }

            // unpack the archive when the extracted file is missing
            if (!MediaFiles.fileExists(directoryPath + fileName + extension)) {

                // The archive name always uses .zip, whatever image extension the extracted file
                // has.
                ZipFile zipFile = new ZipFile(directoryPath + fileName + ".zip");

                if (zipFile.isEncrypted())
                    zipFile.setPassword(zipPassword().toCharArray());

                zipFile.extractAll(directoryPath);

            }

            return directoryPath + fileName + extension;

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(new Throwable("unzipImage:" + typeOfItem + "___" + itemId + "=" + (e.getMessage() != null ? e.getMessage() : "NULL")));

        }

        return "";
    }

    public static boolean fileExists(String path) {

        return (new File(path)).exists();
    }

    /**
     * Walks subdirectories recursively and deletes only matching files, keeping every directory; a
     * missing path or a non-directory is ignored.
     */
    public static void deleteFilesEndingWith(String directory, String extension) {

        File dir = new File(directory);

        if (dir.exists() && dir.isDirectory()) {

            for (File file : dir.listFiles()) {

                if (file.isDirectory())

                    deleteFilesEndingWith(file.getAbsolutePath(), extension);

                else if (file.getName().endsWith(extension)) {

                    file.delete();

                }
            }
        }
    }

}
