/*
 * Keeps local copies of two tutorial JSON files from Firebase Storage, one for the app language
 * and one general, and builds a two-level list of TutorialItem categories and subcategories from
 * them. downloadTutorials fetches each file's metadata. loadTutorialFile then downloads only when
 * the server creation time is newer than the time stored in SharedPreferences or the local copy is
 * missing, and a missing language file falls back to file 16. Only the language file drives the
 * TutorialListener, which is looked up when each callback fires. The same preferences hold
 * per-tutorial watched flags.
 */
package app.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TutorialManager
{
    /**
     * All keys live in this one preferences file. jsonTimeKeyPrefix plus a local file name holds
     * that file's last downloaded server time, and watchedKeyPrefix plus category and id holds a
     * watched flag.
     */
    public final String prefsName              = "video_tutorial_settings";
    public final String jsonTimeKeyPrefix      = "videoTutorialJsonTime_";
    public final String watchedKeyPrefix       = "tutorial_watched_";

    /**
     * Created lazily by setListener. Callbacks read the listener through it when they fire, so a
     * null holder or listener simply skips notification.
     */
    public ListenerHolder listenerHolder;

    public interface TutorialListener
    {
        void onSuccess();

        void onError(String value);
    }

    public static class ListenerHolder
    {
        public TutorialListener listener;
    }

    public final ListenerHolder ensureListenerHolder()
    {
        if (listenerHolder != null)
            return listenerHolder;

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    public final SharedPreferences getPrefs(Context context)
    {
        return context != null ? context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : null;
    }


    public void downloadTutorials(Context context)
    {
        if (context != null)
        {
            //  download the tutorial json file for the app language and the general one
            String json_filename = AppUtils.getLanguageId(context) + ".json";

            // The remote path ends in .json, but loadTutorialFile stores the copy under the bare
            // language id, and that is the name loadTutorialList and getTutorialEntry read.
            String localFileName = "tutorials/android/" + json_filename;

            FirebaseStorage storage = FirebaseStorage.getInstance("gs://media-bucket.example"); // Create a storage reference from our app
            StorageReference storageRef = storage.getReference();

            //  locale file
            StorageReference localRef = storageRef.child(localFileName);

            // getMetadata is called twice, so two metadata requests go out. This one handles
            // success, and the one on the next statement handles failure by trying the fallback
            // file.
            localRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>()
            {
                @Override
                public void onSuccess(StorageMetadata storageMetadata)
                {
                    loadTutorialFile(context, localRef, storageMetadata, String.valueOf(AppUtils.getLanguageId(context)));
                }
            });

            localRef.getMetadata().addOnFailureListener(new TutorialFallbackListener(storageRef, context, localRef));

            //  and the general tutorials file (tutorials.json)
            String generalFileName = "tutorials/android/tutorials.json";

            StorageReference generalRef = storageRef.child(generalFileName);
            // The general file has no failure listener, so a failed metadata fetch for it is
            // silent and any existing local copy is kept.
            generalRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>()
            {
                @Override
                public void onSuccess(StorageMetadata storageMetadata)
                {
                    loadTutorialFile(context, generalRef, storageMetadata, "tutorials");
                }
            });
        }
        // Runs at once, before the asynchronous work above completes, so it reads only files
        // already on disk; the returned list is discarded.
        if (context != null)
            loadTutorialList(context);
    }

    /**
     * json_filename is both the local file name under filesDir/tutorials and the suffix of its
     * time key. The name tutorials marks the general file, whose outcome never reaches the
     * listener.
     */
    public final void loadTutorialFile(Context context, StorageReference fileRef, StorageMetadata storageMetadata, String json_filename)
    {
        if (context == null)
            return;

        long localTime = getJsonTime(context, json_filename);

        long serverTime = storageMetadata.getCreationTimeMillis();
        File localFile = null;

        String localPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + json_filename;
        String localPath = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/";

        localFile = new File(localPathAndFileName);

        new StringBuilder().append(localTime).append(" ").append(serverTime);

        // Stored times default to 0, so the first run always downloads. Example: a stored 1000 and
        // a server creation time of 2000 cause a download and then store 2000. Equal times with
        // the file present skip the download and report success.
        if (localTime < serverTime || !localFile.exists())
        {
            // The directory must exist before getFile writes into it.
            AppUtils.createDirectory(localPath);

            final long finalServerTime = serverTime;
            fileRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
            {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
                {
                    // The time is saved only after a successful download, so a failed one is
                    // attempted again on the next call.
                    saveJsonTime(context, json_filename, finalServerTime);

                    if (!json_filename.equalsIgnoreCase("tutorials"))
                        if (listenerHolder != null && listenerHolder.listener != null)
                            listenerHolder.listener.onSuccess();
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    if (e.getMessage() != null)
                        e.getMessage();
                    if (!json_filename.equalsIgnoreCase("tutorials"))
                        if (listenerHolder != null && listenerHolder.listener != null)
                            listenerHolder.listener.onError("" + e.getMessage());
                }
            });
        }
        else
        {
            // An up-to-date copy counts as success for the listener.
            if (!json_filename.equalsIgnoreCase("tutorials"))
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onSuccess();
        }
    }

    public boolean isWatched(Context context, int cat, int id)
    {
        SharedPreferences prefs = getPrefs(context);
        // Key example: category 3 with id 12 gives tutorial_watched_3_12. Unset keys and a null
        // context read as false.
        return prefs != null && prefs.getBoolean(watchedKeyPrefix + cat + "_" + id, false);
    }

    public void setWatched(Context context, int cat, int id, boolean isWatched)
    {
        SharedPreferences prefs = getPrefs(context);
        // A null context makes this a no-op.
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putBoolean(watchedKeyPrefix + cat + "_" + id, isWatched);
            editor.apply();
        }
    }

    /**
     * Used when the language file's metadata cannot be fetched. It loads file 16 from the server
     * but saves both the file and its time under the current language id, so readers of the
     * language file pick it up.
     */
    private class TutorialFallbackListener implements OnFailureListener
    {
        private Context context;
        private StorageReference localRef;
        private StorageReference storageRef;

        public TutorialFallbackListener(StorageReference storageRef, Context context, StorageReference localRef)
        {
            this.storageRef = storageRef;
            this.context = context;
            this.localRef = localRef;
        }

        @Override
        public void onFailure(Exception e)
        {
            new StringBuilder().append(e.getMessage()).append("");
            String fallbackFileName = "tutorials/android/16.json";

            StorageReference fallbackRef = storageRef.child(fallbackFileName);
            fallbackRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>()
            {
                @Override
                public void onSuccess(StorageMetadata storageMetadata)
                {
                    loadTutorialFile(context, fallbackRef, storageMetadata, String.valueOf(AppUtils.getLanguageId(context)));
                }
            });

            fallbackRef.getMetadata().addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    // Only a failure of the fallback itself reaches onError here; the first
                    // metadata failure is not reported.
                    if (listenerHolder != null && listenerHolder.listener != null)
                        listenerHolder.listener.onError("" + e.getMessage());
                }
            });
        }
    }

    public void setListener(TutorialListener listener)
    {
        // Replaces any earlier listener, and passing null stops notifications.
        ensureListenerHolder().listener = listener;
    }

    /**
     * Expects the language file as {catKey: {category: title, subcategory: {subKey: title}}} and
     * the general file as {catKey: {subKey: description}}, with integer keys. Example: language
     * {"1":{"category":"Basics","subcategory":{"1":"Intro","2":"Setup"}}} with general
     * {"1":{"1":"d"}} gives one category 1 titled Basics holding one item (1, Intro, d).
     * Subcategory 2 is dropped because it has no general entry.
     */
    public ArrayList loadTutorialList(Context context)
    {
        ArrayList<TutorialItem> models_temp = new ArrayList<>();
        String localPathAndFileName;

        //  use the app language file, or file 16 if it is missing
        int lang_id = AppUtils.getLanguageId(context);
        localPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + lang_id;
        File localFile = new File(localPathAndFileName);
        // The file 16 copy is used only when no file exists for the current language id.
        if (!localFile.exists())
            localPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + 16;

        String generalPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + "tutorials";

        File localInfo = new File(localPathAndFileName); //  lang.json
        File generalFile = new File(generalPathAndFileName); // standard tutorial file

        JSONObject languageData = readJsonFile(localInfo); //    language file, with category and subcategory names
        JSONObject generalData = readJsonFile(generalFile); //  general file, one entry per subcategory

        try
        {
            // A missing or unreadable file makes readJsonFile return null, and the resulting
            // exception ends the whole loop in the catch. So does a non-numeric key or a missing
            // category or subcategory field. The result is then empty or holds only the categories
            // finished before the failure.
            Iterator<String> keys = languageData.keys();

            while (keys.hasNext())
            {
                String categoryKey = keys.next();

                JSONObject category_obj = languageData.getJSONObject(categoryKey);

                String cat_str = category_obj.getString("category");
                JSONObject subcategory_obj = category_obj.getJSONObject("subcategory");
                ArrayList<TutorialItem> subItems_temp = new ArrayList<>();
                Iterator<String> subKeys = subcategory_obj.keys();

                while (subKeys.hasNext())
                {
                    String subcategoryKey = subKeys.next();
                    String subCat_str;
                    if (generalData.isNull(categoryKey) || generalData.getJSONObject(categoryKey).isNull(subcategoryKey))
                        continue;

                    subCat_str = generalData.getJSONObject(categoryKey).getString(subcategoryKey);

                    subItems_temp.add(new TutorialItem(Integer.parseInt(subcategoryKey), subcategory_obj.getString(subcategoryKey), subCat_str));
                }

                // A category left with no subcategories is not added.
                if (subItems_temp.isEmpty())
                    continue;

                models_temp.add(new TutorialItem(Integer.parseInt(categoryKey), cat_str, subItems_temp));
            }
            for (int i = 0; i < models_temp.size(); i++)
            {
                new StringBuilder().append(TutorialItem.numberOf(models_temp.get(i))).append(" ").append(TutorialItem.titleOf(models_temp.get(i)));
                for (int j = 0; j < TutorialItem.subItemsOf(models_temp.get(i)).size(); j++)
                {
                    new StringBuilder().append("       ").append(TutorialItem.numberOf(TutorialItem.subItemsOf(models_temp.get(i)).get(j))).append(" ").append(TutorialItem.titleOf(TutorialItem.subItemsOf(models_temp.get(i)).get(j))).append(" ").append(TutorialItem.descriptionOf(TutorialItem.subItemsOf(models_temp.get(i)).get(j)));
                }
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
                e.getMessage();
        }

        return models_temp;
    }

    /**
     * Returns 0 when nothing is stored or the context is null, so any positive server time counts
     * as newer.
     */
    public long getJsonTime(Context context, String category)
    {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null)
            return prefs.getLong(jsonTimeKeyPrefix + category, 0);

        return 0;
    }

    public void saveJsonTime(Context context, String category, long num)
    {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putLong(jsonTimeKeyPrefix + category, num);
            editor.apply();
        }
    }

    public JSONObject readJsonFile(File file)
    {
        JSONObject result = null;

        try
        {
            // Returns null when the file does not exist or reading or parsing fails. Callers rely
            // on their own catch to handle that null.
            if (file.exists())
            {
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);
                is.close();

                result = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A category item is built with subItems and has a null description. A subcategory item has a
     * description and null subItems, so subItemsOf on a leaf returns null. selected starts false
     * and changes only through setSelected.
     */
    public static class TutorialItem
    {
        public int number;
        public String title;
        public String description;

        public ArrayList<TutorialItem> subItems;

        public boolean selected;

        public TutorialItem(int number, String title, ArrayList<TutorialItem> subItems)
        {
            this.number = number;
            this.title = title;
            this.subItems = subItems;
        }

        public int getNumber()
        {
            return number;
        }

        public ArrayList<TutorialItem> getSubItems()
        {
            return subItems;
        }

        public TutorialItem(int number, String title, String description)
        {
            this.number = number;
            this.title = title;
            this.description = description;
        }

        public String getTitle()
        {
            return title;
        }

        public String getDescription()
        {
            return description;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        /**
         * The static accessors read the same fields as the getters and throw on a null item.
         */
        public static int numberOf(TutorialItem item)
        {
            return item.number;
        }

        public static String titleOf(TutorialItem item)
        {
            return item.title;
        }

        public static ArrayList<TutorialItem> subItemsOf(TutorialItem item)
        {
            return item.subItems;
        }

        public static String descriptionOf(TutorialItem item)
        {
            return item.description;
        }
    }

    /**
     * @param catId category ID
     * @param subId subCategory ID
     * @return [0] - categoryID,
     * [1] - subCategoryID,
     * [2] - subcategory title
     * [3] - subcategory entry of the general tutorials file
     */
    public String[] getTutorialEntry(Context context, int catId, int subId)
    {
        String[] entry = new String[4];

        int lang_id = AppUtils.getLanguageId(context);

        // Reads the same two local files as loadTutorialList, with the same fallback to file 16,
        // on every call.
        String localPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + lang_id;
        File localFile = new File(localPathAndFileName);

        if (!localFile.exists())
            localPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + 16;

        String generalPathAndFileName = context.getFilesDir().getAbsolutePath() + "/" + "tutorials/" + "tutorials";

        File localInfo = new File(localPathAndFileName); //  lang.json
        File generalFile = new File(generalPathAndFileName); // standard tutorial file

        JSONObject languageData = readJsonFile(localInfo); //    language file, with category and subcategory names
        JSONObject generalData = readJsonFile(generalFile); //  general file, one entry per subcategory

        try
        {
            // Returns null in any of these cases: the category, its subcategory object, the
            // subcategory title or the general entry is missing; the title is empty; or either
            // file could not be read, since the resulting exception lands in the catch.
            if (languageData.isNull(String.valueOf(catId)) || languageData.getJSONObject(String.valueOf(catId)).isNull("subcategory"))
                return null;

            JSONObject subcats = languageData.getJSONObject(String.valueOf(catId)).getJSONObject("subcategory");

            String localTitle;
            if (!subcats.isNull(String.valueOf(subId)))
                localTitle = subcats.getString(String.valueOf(subId));
            else
                return null;

            new StringBuilder().append(subId).append(" ").append(localTitle);

            if (localTitle.isEmpty() || generalData.isNull(String.valueOf(catId)) || generalData.getJSONObject(String.valueOf(catId)).isNull(String.valueOf(subId)))
                return null;

            entry[0] = String.valueOf(catId);
            entry[1] = String.valueOf(subId);
            entry[2] = localTitle;
            entry[3] = generalData.getJSONObject(String.valueOf(catId)).getString(String.valueOf(subId));
        }
        catch (Exception e)
        {
            new StringBuilder().append(e.getMessage()).append("");
            return null;
        }

        return entry;
    }
}
