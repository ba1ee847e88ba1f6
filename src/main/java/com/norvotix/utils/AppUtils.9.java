package com.norvotix.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import app.media.PlanProbe;
import app.media.RemoteConfigReader;

import app.media.MediaFiles;

import endgame.InAppNotifications;

import auth.FirebaseUser;
import auth.UserProfileChangeRequest;

import app.billing.GameProgress;
import app.billing.SubscriptionManager;

import app.storage.SqlDatabase;

import com.norvotix.activities.AuthOnboardingActivity;
import model.LanguageItem;
import model.LessonInfo;
import ui.Logger;
import favorites.FavoriteItem2;
import zip.ZipFile;
import compat.ConfigurationCompat;
import app.storage.CoursesDatabase;
import app.storage.FavoritesDatabase;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

public abstract class AppUtils {

    public static void checkNotificationsEnabled(Activity context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted when the manager is unavailable.
        if (mNotificationManager != null && !mNotificationManager.areNotificationsEnabled()) {
            (new InAppNotifications()).postNotification(context, 54);
        }
    }

    // Only true when a test class of the instrumentation suites is on the class path
    public static synchronized boolean isReviewModeAvailable(Context context) {
        // The class-path probes run only when isMoldovaEnabled returns true; otherwise the result
        // is always false, whatever test classes are present.
        if (AppUtils.isMoldovaEnabled(context)) {
            try {
                Class.forName("com.norvotix.suite.OnboardingLevelsReview");
                return true;
            } catch (ClassNotFoundException e) {

            }

            try {
                Class.forName("com.norvotix.uitest.ReviewTest");
                return true;
            } catch (ClassNotFoundException e) {

            }

            try {
                Class.forName("com.norvotix.uitest.GameTest");
                return true;
            } catch (ClassNotFoundException e) {

            }
        }

        return false;
    }

    /**
     * Counts single spaces plus one, so "" gives 1, "a  b" gives 3, and each leading or trailing
     * space adds one. A null phrase throws.
     */
    public static int countWords(String phrase) {
        int count = 1;

        for (int i = 0; i < phrase.length(); i++) {
            if (phrase.charAt(i) == ' ') {
                count++;
            }
        }

        return count;
    }

    public static boolean isLocaleRtl() {
        try {
            // Only the first character of the locale's display name decides; an empty name throws
            // inside the try and yields false.
            int directionality = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
            return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isRtlChar(char sign) {
        try {
            int directionality = Character.getDirectionality(sign);
            return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String getLoadingAnimationName(Context context) {
        return isDarkModeActive(context) ? "loading_data_general_dark.json" : "loading_data_general.json";
    }

    public static boolean isAccessToggled(Context context, int descriptor) {
        int currentLanguage = AppUtils.getLanguageId(context);
        // True when exactly one of the two ids counts as a special language (an exclusive or). The
        // descriptor is passed to isSpecialLanguage in the same position as a language id.
        return (isSpecialLanguage(context, descriptor) && !isSpecialLanguage(context, currentLanguage)) || (!isSpecialLanguage(context, descriptor) && isSpecialLanguage(context, currentLanguage));
    }

    public static boolean isLanguagesUserDb(Context context) {
        return AppPreferences.getCurrentUserDb(context).equalsIgnoreCase("languages_user_data.db");
    }

    public static void uploadProfileImages(final Activity activity, boolean recache) {
        // The activity must be an AuthOnboardingActivity; any other Activity throws
        // ClassCastException here.
        FirebaseUser user = ((AuthOnboardingActivity) activity).getSignedInUser();

        if (user == null || user.isAnonymous()) {
            return;
        }

        final String userId = AppUtils.getUserId(activity, user);
        final FirebaseUser mUser = user;

        // Clearing the flags first makes both images upload again below, unless the display metric
        // check returns early.
        if (recache) {
            AppPreferences.clearMemberProfileImages(activity, userId);
        }

        // Because this return comes after the recache step, the flags are already cleared even
        // though nothing is uploaded in this call.
        final int dataState = AppUtils.getDisplayMetric(activity);
        if (dataState == 0) {
            return;
        }

        FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");

        // Flag 1 records the big image upload, flag 2 the normal image upload, and flag 3 that the
        // big image's download URL was set as the profile photo.
        if (!AppPreferences.isProfileImagesUploaded(activity, userId, 1)) {
            File bigImageFile = new File(activity.getFilesDir().getAbsolutePath() + "/big.png");

            if (bigImageFile.exists()) {
                Uri uri = Uri.fromFile(bigImageFile);

                // The object path is "profile/<userId>/big.png", because the last path segment of
                // the file URI is the file name.
                final StorageReference bigImgRef = storage.getReference().child("profile/" + userId + "/" + uri.getLastPathSegment());
                UploadTask uploadTask = bigImgRef.putFile(uri);
                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        // A flag is written only on success while the activity is still alive.
                        // After a failure, or when the activity has finished, the flag stays false
                        // and the upload repeats on the next call.
                        if (!activity.isFinishing()) {
                            AppPreferences.setProfileImagesUploaded(activity, userId, 1, true);

                            // Setting the profile photo is reached only from this success path.
                            // When flag 1 is already set, a missing flag 3 is not retried by this
                            // method.
                            if (!AppPreferences.isProfileImagesUploaded(activity, userId, 3)) {
                                bigImgRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                                .setPhotoUri(uri)
                                                .build();

                                        mUser.updateProfile(profileUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {

                                            @Override
                                            public void onSuccess(Void unused) {
                                                if (!activity.isFinishing()) {
                                                    AppPreferences.setProfileImagesUploaded(activity, userId, 3, true);
                                                }
                                            }

                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        if (!AppPreferences.isProfileImagesUploaded(activity, userId, 2)) {
            File normalImageFile = new File(activity.getFilesDir().getAbsolutePath() + "/normal.png");
            if (normalImageFile.exists()) {
                Uri uri = Uri.fromFile(normalImageFile);

                // The object path is "profile/<userId>/normal.png". This upload is independent of
                // the big image and can complete in either order.
                StorageReference normalImgRef = storage.getReference().child("profile/" + userId + "/" + uri.getLastPathSegment());

                UploadTask uploadTask = normalImgRef.putFile(uri);
                uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        if (!activity.isFinishing()) {
                            AppPreferences.setProfileImagesUploaded(activity, userId, 2, true);
                        }
                    }
                });
            }
        }
    }

    public static String getFolderName(Integer type) {
        // Switching on a null Integer throws NullPointerException. Unknown types map to "/".
        switch (type) {
            case 1:
                return "Alphabet/";
            case 2:
                return "Words/";
            case 3:
                return "Phrases/";
        }
        return "/";
    }

    public static long getStartOfDayUtc(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A time of 0 means "now" as reported by getServerTime.
        if (time != 0L) {
            calendar.setTimeInMillis(time);
        } else {
            calendar.setTimeInMillis(getServerTime());
        }
        calendar.getTimeInMillis();
        // Truncates to midnight UTC, not local midnight, e.g. 90,000,000 ms (one day plus one
        // hour) becomes 86,400,000.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    public static ArrayList getPremiumLifetimeIds() {
        // A new list is built on every call, so callers may modify it.
        ArrayList productIds = new ArrayList<>();
        productIds.add("com.fel.premium.lifetime");
        productIds.add("com.fel.premium.lifetime.30off");
        productIds.add("com.fel.premium.lifetime.50off");
        return productIds;
    }

    public static ArrayList getOneLifetimeIds() {
        ArrayList productIds = new ArrayList<>();
        productIds.add("com.fel.one.premium.lifetime");
        productIds.add("com.fel.one.premium.lifetime.10off");
        productIds.add("com.fel.one.premium.lifetime.20off");
        productIds.add("com.fel.one.premium.lifetime.30off");
        productIds.add("com.fel.one.premium.lifetime.40off");
        productIds.add("com.fel.one.premium.lifetime.50off");
        productIds.add("com.fel.one.premium.lifetime.60off");
        productIds.add("com.fel.one.premium.lifetime.70off");
        return productIds;
    }

    public static LevelResult getLevelsForReview(Context context, int descriptor, int languageId, ArrayList checkedItems) {
        if (checkedItems == null || checkedItems.size() == 0) {
            return new LevelResult(0, null);
        }

        ArrayList<Integer> levels = new ArrayList<>();
        ArrayList<Integer> selected = new ArrayList<>();

        for (Object checkedItem : checkedItems) {
            // Each checked item must be an int[] with the descriptor at index 0 and the item id at
            // index 1; any other element type throws ClassCastException. Items for other
            // descriptors are ignored.
            int[] item = (int[]) checkedItem;
            if (item[0] == descriptor) {
                selected.add(item[1]);
            }
        }

        SqlDatabase database = AppUtils.getDatabase(context, descriptor);
        String ids = "";
        for (int i = 0; i < selected.size(); i++) {
            // Joins the selected ids with commas and no trailing comma, e.g. [7, 12, 30] gives
            // "7,12,30".
            ids += (selected.size() > 1 && i < selected.size() - 1) ? (selected.get(i) + ",") : selected.get(i);
        }

        // Descriptor 2 matches presentations by WordID; every other descriptor matches by
        // PhraseID.
        String sql = "Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (descriptor == 2 ? "WordID" : "PhraseID") + " in ( " + ids + ")))";
        Cursor cursorQuery = database.rawQuery(sql);
        if (cursorQuery != null) {
            if (cursorQuery.getCount() > 0) {
                cursorQuery.moveToFirst();
                while (!cursorQuery.isAfterLast()) {
                    levels.add(cursorQuery.getInt(0));
                    cursorQuery.moveToNext();
                }
            }
            cursorQuery.close();
        }

        int status = 0;
        if (levels.size() > 0) {
            LessonInfo category = AppUtils.getDefaultCategory(context, descriptor, languageId);

            if (category != null) {
                int groupId = category.getGroupId();

                GameProgress levelsProgress = new GameProgress(context);
                boolean isUserActivated = SubscriptionManager.getInstance(context).isCurrentStatusActive(languageId);
                for (int level : levels) {
                    // The result depends on level order. A 4 or a 3 overwrites any earlier status.
                    // A 5 sets 1 unless the status is already 2, so a 5 that follows a 3 drops the
                    // status back to 1.
                    int progress = levelsProgress.getStatus(languageId, descriptor, groupId, level, isUserActivated);

                    if (progress == 5 && status != 2) {
                        status = 1;
                    }

                    if (progress == 4) {
                        status = 2;
                    }

                    if (progress == 3) {
                        status = 3;
                    }
                }

                // Only status 1 carries the list of affected levels
                if (status == 1) {
                    ArrayList<ResourceDownloader.LevelItem> result = new ArrayList<>();
                    for (int level : levels) {
                        result.add(new ResourceDownloader.LevelItem(descriptor, level));
                    }

                    return new LevelResult(status, result);
                }
            }
        }

        return new LevelResult(status, null);
    }

    public static boolean unzipLevelFile(String pathToFile) {
        boolean removeSourceFile = false;
        try {
            // The archive is extracted next to itself, into its parent directory.
            ZipFile zipFile = new ZipFile(pathToFile);

            if (zipFile.getFile().exists() && zipFile.getFile().length() > 0) {
                // A password is set only for encrypted archives.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(MediaFiles.zipPassword());
                }

                zipFile.extractAll(new File(pathToFile).getParent());
                removeSourceFile = true;
            }
        } catch (Exception ex) {
            Logger.getInstance().logError(ex);
        }

        // The source file is deleted whether or not extraction succeeded, so after a failure the
        // archive is gone too.
        try {
            File levelFile = new File(pathToFile);
            if (levelFile.exists()) {
                levelFile.delete();
            }
        } catch (Exception error) {
            Throwable throwable = new Throwable("unzipLevelAssets:" + pathToFile + "=" + (error.getMessage() != null ? error.getMessage() : "NULL"));
            Logger.getInstance().logError(throwable);
        }

        // True only when a non-empty archive existed and extractAll finished without throwing.
        return removeSourceFile;
    }

    /**
     * Same query and status rules as getLevelsForReview. The only difference is that every level's
     * progress is read as if the user were activated, instead of using the current subscription
     * status.
     */
    public static LevelResult getLevelsWithForcedDefaultCategory(Context context, int descriptor, int languageId, ArrayList checkedItems) {
        if (checkedItems == null || checkedItems.size() == 0) {
            return new LevelResult(0, null);
        }

        ArrayList<Integer> levels = new ArrayList<>();
        ArrayList<Integer> selected = new ArrayList<>();

        for (Object checkedItem : checkedItems) {
            int[] item = (int[]) checkedItem;
            if (item[0] == descriptor) {
                selected.add(item[1]);
            }
        }

        SqlDatabase database = AppUtils.getDatabase(context, descriptor);
        String ids = "";
        for (int i = 0; i < selected.size(); i++) {
            ids += (selected.size() > 1 && i < selected.size() - 1) ? (selected.get(i) + ",") : selected.get(i);
        }

        String sql = "Select Distinct LevelID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID in (Select PresentationID from Presentations where " + (descriptor == 2 ? "WordID" : "PhraseID") + " in ( " + ids + ")))";
        Cursor cursorQuery = database.rawQuery(sql);
        if (cursorQuery != null) {
            if (cursorQuery.getCount() > 0) {
                cursorQuery.moveToFirst();
                while (!cursorQuery.isAfterLast()) {
                    levels.add(cursorQuery.getInt(0));
                    cursorQuery.moveToNext();
                }
            }
            cursorQuery.close();
        }

        int status = 0;
        if (levels.size() > 0) {
            LessonInfo category = AppUtils.getDefaultCategory(context, descriptor, languageId);

            if (category != null) {
                int groupId = category.getGroupId();

                GameProgress levelsProgress = new GameProgress(context);
                for (int level : levels) {
                    // Activation is passed as true here regardless of the subscription state.
                    int progress = levelsProgress.getStatus(languageId, descriptor, groupId, level, true);

                    if (progress == 5 && status != 2) {
                        status = 1;
                    }

                    if (progress == 4) {
                        status = 2;
                    }

                    if (progress == 3) {
                        status = 3;
                    }
                }

                if (status == 1) {
                    ArrayList<ResourceDownloader.LevelItem> result = new ArrayList<>();
                    for (int level : levels) {
                        result.add(new ResourceDownloader.LevelItem(descriptor, level));
                    }

                    return new LevelResult(status, result);
                }
            }
        }

        return new LevelResult(status, null);
    }

    public static int getDescriptorStatus(Context context, int descriptor, int languageId) {
        int status = 0;

        CoursesDatabase database = CoursesDatabase.getInstance(context);
        Cursor cursor = database.query("Select DescriptorID from LanguageDescriptors where AppID = " + descriptor + " and DescriptorID in(3,4) and LanguageID = " + languageId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only DescriptorID 3 and 4 are queried. Two rows give 5, one row gives its own
                // DescriptorID (3 or 4), and no rows give 0.
                status = cursor.getCount() == 2 ? 5 : cursor.getInt(0);
            }
            cursor.close();
        }

        return status;
    }

    public static String getDisplayValue(Context context, int descriptor) {
        int languageId = AppUtils.getOrCreateStoredValue(context);

        // With an active subscription the primary text is returned; otherwise the default level id
        // is returned as a string.
        if (SubscriptionManager.getInstance(context).isCurrentStatusActive(languageId)) {
            return new GameProgress(context).getPrimaryText(descriptor);
        }

        return String.valueOf(getDefaultLevelId(context, descriptor));
    }

    public static boolean isSubscribed(Context context) {
        Set userPurchases = AppPreferences.getAllUserPurchases(context);
        // A null purchase set counts as not subscribed.
        if (userPurchases == null) {
            return false;
        }

        if (userPurchases.contains("com.fel.one.subscription") || userPurchases.contains("com.fel.all.subscription")) {
            return true;
        }

        for (Object productId : AppUtils.getAllProductIds()) {
            if (userPurchases.contains((String) productId)) {
                return true;
            }
        }

        for (Object productId : AppUtils.getOneSubscriptionIds()) {
            if (userPurchases.contains((String) productId)) {
                return true;
            }
        }

        for (Object productId : AppUtils.getAllSubscriptionIds()) {
            if (userPurchases.contains((String) productId)) {
                return true;
            }
        }

        return false;
    }

    public static ArrayList<LanguageItem> getLanguages(Context context) {
        ArrayList<LanguageItem> languages = new ArrayList<>();

        CoursesDatabase database = CoursesDatabase.getInstance(context);
        // Lists courses with AppID 4 and DescriptorID 1, titled in the current language, sorted by
        // ParamID1 and then by title.
        String courses = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations where " +
                "AppID = 4 and " +
                "DescriptorID = 1 and " +
                "LanguageID = LanguageTranslations.LanguageIDFrom and " +
                "LanguageTranslations.LanguageIDTo = " + AppUtils.getLanguageId(context) + " " +
                "order by ParamID1, LanguageTitle ASC";

        Cursor cursor = database.query(courses);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LanguageItem mLanguageItem = new LanguageItem(cursor.getInt(0), cursor.getString(1));
                    languages.add(mLanguageItem);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return languages;
    }

    public static ArrayList getFilteredLanguages(Context context) {
        ArrayList languages = getLanguages(context);
        if (isLanguageFilterEnabled(context)) {
            RemoteConfigReader configReader = new RemoteConfigReader();
            if (configReader.isEnabled(context)) {
                ArrayList filtered = new ArrayList<>();
                // The output follows the order of the configured ids, not the database order. Ids
                // with no matching language are dropped, and a repeated id adds the language
                // again.
                for (Object id : configReader.getLanguageIds(getSelectedLanguageId(context))) {
                    int languageId = (Integer) id;
                    for (Object item : languages) {
                        LanguageItem languageItem = (LanguageItem) item;
                        if (languageItem.getId().intValue() == languageId) {
                            filtered.add(languageItem);
                        }
                    }
                }
                return filtered;
            }
        }
        return languages;
    }

    public static ArrayList getFilteredCourseLanguages(Context context, boolean value) {
        ArrayList languages = getCourseLanguages(context, value);
        if (isLanguageFilterEnabled(context)) {
            RemoteConfigReader configReader = new RemoteConfigReader();
            if (configReader.isEnabled(context)) {
                ArrayList filtered = new ArrayList<>();
                for (Object id : configReader.getLanguageIds(getSelectedLanguageId(context))) {
                    int languageId = (Integer) id;
                    for (Object item : languages) {
                        LanguageItem languageItem = (LanguageItem) item;
                        if (languageItem.getId().intValue() == languageId) {
                            filtered.add(languageItem);
                        }
                    }
                }
                return filtered;
            }
        }
        // With the filter or the remote config disabled, the unfiltered list is returned.
        return languages;
    }

    public static LessonInfo getDefaultCategory(Context context, Integer descriptor, Integer languageId) {
        LessonInfo defaultCategory = null;

        try {
            String defaultCategoryQuery = "Select GroupID, LevelID from Category where LanguageID = " + languageId + " and DefaultSelected = 1";
            SqlDatabase mDatabase = null;

            // Descriptors other than 2 and 3 have no database, so the result is null.
            switch (descriptor) {
                case 2:
                    mDatabase = WordsDatabase.getInstance(context);
                    break;
                case 3:
                    mDatabase = PhrasesDatabase.getInstance(context);
                    break;
            }

            if (mDatabase != null) {
                Cursor cursor = mDatabase.rawQuery(defaultCategoryQuery);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // When several categories are flagged as default, the last row wins.
                        while (!cursor.isAfterLast()) {

                            defaultCategory = new LessonInfo(cursor.getInt(0));

                            LessonInfo.LevelItem mItem = new LessonInfo.LevelItem(cursor.getInt(1));
                            defaultCategory.setLevel(mItem);

                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                }

            }
        } catch (Exception ex) {
            defaultCategory = new LessonInfo(1);
            LessonInfo.LevelItem level = new LessonInfo.LevelItem(1);
            defaultCategory.setLevel(level);
        }

        return defaultCategory;
    }

    public static String getPrimaryFavoriteId(Context context) {
        // Returns the first type-1 favorite in orderID order, or null when there is none.
        for (Object item : getFavorites(context)) {
            FavoriteItem2 favorite = (FavoriteItem2) item;
            if (favorite.getType() == 1) {
                return favorite.getFavoriteId();
            }
        }
        return null;
    }

    public static ArrayList getFavorites(Context context) {
        ArrayList favorites = new ArrayList<>();
        // Every ".db" occurrence is removed from the file name to form the uid. Single quotes are
        // doubled so the uid stays inside the SQL literal.
        String userId = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .runQuery("Select * from favorites where uid = '" + userId.replace("'", "''") + "' and course = "
                + getOrCreateStoredValue(context) + " order by orderID");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    favorites.add(new FavoriteItem2(resolveFavoriteId(context, cursor.getString(cursor.getColumnIndex("fid"))),
                            cursor.getInt(cursor.getColumnIndex("type")),
                            cursor.getInt(cursor.getColumnIndex("orderID"))));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return favorites;
    }

    public static int getSystemLanguageId(Context context) {
        String language;
        try {
            // Reads the system configuration's first locale rather than the app's, falling back to
            // the default locale if that throws.
            language = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        } catch (Exception ex) {
            language = Locale.getDefault().getLanguage();
        }
        return getLanguageIdByCode(context, language);
    }

    public static String getSubtitle(Context context, int descriptor) {
        return new GameProgress(context).getSubtitle(descriptor);
    }

    public static boolean isAccessAllowed(Context context) {
        AppPreferences.getUsageCount(context);
        new PlanProbe().getFreeLimit(context);
        // Allowed with an active subscription, or while the usage count is strictly below the free
        // limit, e.g. with a limit of 5 counts 0 to 4 pass and 5 fails.
        return SubscriptionManager.getInstance(context).isCurrentStatusActive(getOrCreateStoredValue(context))
                || AppPreferences.getUsageCount(context) < new PlanProbe().getFreeLimit(context);
    }

    /**
     * Status is 0 to 3 as produced by the level lookups; levels is non-null only when status is 1.
     */
    public static class LevelResult {
        public int status;
        public ArrayList levels;

        public LevelResult(int status, ArrayList levels) {
            new ArrayList<>();
            this.status = status;
            this.levels = levels;
        }

        public static ArrayList getLevels(LevelResult result) {
            return result.levels;
        }

        public static int getStatus(LevelResult result) {
            return result.status;
        }
    }
}
