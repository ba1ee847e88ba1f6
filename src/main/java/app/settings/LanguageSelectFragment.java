/*
 * Shows the native-language picker and switches the app's native language when a row is confirmed.
 * loadLanguages reads the choices from the courses database into Exercise rows, and onViewCreated
 * hands them to an ItemAdapter, whose click listener opens a confirmation dialog. Confirming
 * stores the new language at once when its resources are downloaded; otherwise, if a network is
 * available, it stores the language, starts a download and listens for progress. languageChanged,
 * saved across recreation with the entry language, tells onDestroyView to refresh
 * language-dependent data. Each successful path ends in applyLanguage, which applies the stored
 * language and restarts.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import app.media.AppearanceHelper;
import app.media.ScreenTracker;
import app.media.TutorialManager;
import app.model.Exercise;
import app.notify.NotificationScheduler;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.ViewIds;
import endgame.InAppNotifications;
import app.adapters.ItemAdapter;
import events.GameEvent;
import app.storage.CoursesDatabase;
import dialogs.MessageDialog;
import dialogs.MessageDialog2;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class LanguageSelectFragment extends BaseFragment {
    /**
     * Shared with the click and download callbacks, which clear and refill this same list so the
     * adapter built on it shows the new rows after notifyDataSetChanged.
     */
    public ArrayList items;
    /**
     * Set by download callbacks for types 2, 3 and 1. Any one being set triggers the switch, after
     * which all three are cleared together.
     */
    public boolean pendingTypeTwo = false, pendingTypeThree = false, pendingTypeOne = false;
    /**
     * Compared with a tapped row's position to decide whether a confirmation dialog is needed; set
     * from the first enabled row, then from confirmed choices and download updates.
     */
    public int selectedLanguage = 0;
    /**
     * Native language read when the screen first opened; kept in saved state so recreation does
     * not overwrite it with a language picked since.
     */
    public int enterLanguage=0;
    /**
     * Tells onDestroyView to run the language-change refresh; cleared there so the refresh runs
     * once per change.
     */
    public boolean languageChanged = false;

    // Lists every selectable native language, flagging the one currently in use.
    public ArrayList loadLanguages(Context context) {
        // The current language is both the translation target for titles and the row that gets
        // flagged.
        int currentLangID = AppPreferences.getNativeLanguageCodeForDb(context);
        ArrayList languageItems = new ArrayList();

        // Joins each language descriptor (AppID 4, DescriptorID 2) with its title translated into
        // the current language, and uses a subquery for the title in its own language. Column 0 is
        // the ID, 1 the translated title, 2 the own-language title; rows follow ParamID1.
        Cursor c = CoursesDatabase.getInstance(context).query("Select LanguageID, x.LanguageTitle, (Select LanguageTitle from LanguageTranslations where LanguageIDFrom = LanguageDescriptors.LanguageID and LanguageIDTo = LanguageDescriptors.LanguageID) as original " +
                "from LanguageDescriptors, LanguageTranslations as x " +
                "where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID " +
                "and x.LanguageIdTo = " + currentLangID + " order by ParamID1");
        // A null cursor or an empty result returns an empty list, leaving the screen with no rows.
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // The flag drawable is found by name from the ID, for example ID 3 gives
                    // "flag_3". getIdentifier returns 0 when no such drawable exists.
                    String drawableName = "flag_" + c.getInt(0);
                    int imgResId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                    boolean isCurrentLanguage = c.getInt(0) == currentLangID;
                    // The final flag marks the current language's row enabled; the
                    // first-enabled-row loops below rely on exactly this row.
                    languageItems.add(new Exercise(8, 8, c.getString(1), c.getString(2), imgResId, c.getInt(0), isCurrentLanguage));
                    c.moveToNext();
                }
            }
            // Closed only after every row has been copied into Exercise objects.
            c.close();
        }
        return languageItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_native_language, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept so a recreated fragment still runs the pending refresh and keeps the entry
        // language; onViewCreated reads both keys back.
        outState.putBoolean("languageChanged", languageChanged);
        outState.putInt("onEnterLanguage", enterLanguage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Skipped while the activity is being recreated for a configuration change, so the refresh
        // runs only when the screen is really left. With no activity at all, it still runs.
        if (languageChanged && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            // Broadcasts GameEvent(8) so subscribers elsewhere can react to the new language.
            AppUtils.handleLanguageChange(getContext());
            EventBus.getDefault().post(new GameEvent(8));

            AppPreferences.getNativeLanguageCodeForDb(getContext());
            // Applies the entry language first and then the stored one, so the stored language is
            // the one left in effect.
            AppUtils.applyLocale(getContext(), enterLanguage);
            AppUtils.applyLocale(getContext(), AppPreferences.getNativeLanguageCodeForDb(getContext()));

            // Reloads push notifications, tutorials and in-app notifications for the new language.
            new NotificationScheduler().loadPushNotifications(getContext());
            new TutorialManager().downloadTutorials(getContext());
            new InAppNotifications().downloadFromStorage(getContext());

            languageChanged = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Focus is needed for the root view's key listener to get the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on key release, so one press calls handleBack once; returning true
                    // consumes the event.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack(8);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        if (getContext() != null) {
            if (savedInstanceState != null) {
                // Restoring keeps a pending refresh and the original entry language after
                // recreation.
                languageChanged = savedInstanceState.getBoolean("languageChanged");
                enterLanguage = savedInstanceState.getInt("onEnterLanguage");
            }else{
                // First creation: the current stored language becomes the entry language.
                enterLanguage = AppPreferences.getNativeLanguageCodeForDb(getContext());
            }

            // Page state 8 matches the value passed to handleBack and the adapter's mode for this
            // screen.
            setPageState(8);
            items = loadLanguages(getContext());

            final RecyclerView recyclerView = view.findViewById(ViewIds.native_language_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            final ItemAdapter adapter = new ItemAdapter(getContext(), items, 8);
            recyclerView.setAdapter(adapter);

            // Only the first enabled row counts. With none, scrollToPosition is not called and selectedLanguage
            // keeps its value.
            for (int y = 0; y<items.size(); y++) {
                if(((Exercise) items.get(y)).isEnabled()) {
                    recyclerView.scrollToPosition(y);
                    selectedLanguage = ((Exercise)items.get(y)).getType();
                    break;
                }
            }

            adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    if(getContext() != null) {
                        // The tapped position is used as a language ID: it is checked against
                        // selectedLanguage, named in the dialog, stored as the native language and
                        // passed to the downloader. Tapping the language already selected does
                        // nothing.
                        if(selectedLanguage != position) {
                            MessageDialog2 dialog =  new MessageDialog2(getContext());
                            dialog.show(getResources().getString(StringIds.change_language_title),getResources().getString(StringIds.change_language_message,AppUtils.getLanguageName(getContext(),position)),getResources().getString(StringIds.dialog_positive),getResources().getString(StringIds.dialog_negative), true);
                            dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {

                                @Override
                                public boolean onSecondary() {
                                    // Declining changes nothing.
                                    return false;
                                }

                                @Override
                                public boolean onPrimary() {

                                    if (getContext() != null) {

                                        // forceRefresh is passed on from the fragment's state to
                                        // the downloader singleton.
                                        ResourceDownloader resourceDownloader = ResourceDownloader.getInstance(getContext(),forceRefresh);
                                        // Language resources already present: switch right away.
                                        if (resourceDownloader.isLanguageDownloaded(position)) {
                                            // Storing first matters: loadLanguages reads the
                                            // stored language to choose the enabled row and the
                                            // title language.
                                            AppPreferences.setNativeLanguageCodeAndSync(getContext(), position);
                                            items.clear();
                                            items.addAll(loadLanguages(getContext()));
                                            adapter.notifyDataSetChanged();
                                            for (int y = 0; y<items.size(); y++) {
                                                if(((Exercise) items.get(y)).isEnabled()) {
                                                    recyclerView.scrollToPosition(y);
                                                    break;
                                                }
                                            }
                                            // Cached data from the old language is cleared before
                                            // the restart.
                                            AppUtils.clearCachedData(getContext());
                                            languageChanged = true;
                                            pendingTypeTwo = false;
                                            pendingTypeThree = false;
                                            pendingTypeOne = false;
                                            selectedLanguage = position;
                                            setPageState(8);
                                            // The restart is deferred 250 ms through a Handler on
                                            // the current thread. applySelectedLanguage checks the
                                            // context again because the fragment may be detached
                                            // by then.
                                            new Handler().postDelayed(() -> applySelectedLanguage(), 250);
                                            return false;
                                        }

                                        // A non-zero network type counts as online; zero takes the
                                        // no-connection branch below.
                                        if (AppUtils.getNetworkType(getContext()) != 0) {
                                            resourceDownloader.setProgressListener(new ResourceDownloader.ProgressListener() {
                                                @Override
                                                public boolean onFinished(final int type, final int languageId) {
                                                    if (getContext() != null) {
                                                        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Checked again because the fragment can detach
                                                                // between posting and running.
                                                                if (getContext() == null)
                                                                    return;
                                                                if (type==2)
                                                                    pendingTypeTwo = true;
                                                                if (type==3)
                                                                    pendingTypeThree = true;
                                                                if (type == 1)
                                                                    pendingTypeOne = true;
                                                                    // Only types 1, 2 and 3 set a flag. For example,
                                                                    // type 2 sets pendingTypeTwo, so the branch stores
                                                                    // languageId, reloads the list, clears the flags and
                                                                    // restarts. Another type runs it only if a flag was
                                                                    // left set.
                                                                    if (pendingTypeTwo || pendingTypeThree || pendingTypeOne) {
                                                                        languageChanged = true;
                                                                        AppPreferences.setNativeLanguageCodeAndSync(getContext(), languageId);
                                                                        items.clear();
                                                                        items.addAll(loadLanguages(getContext()));
                                                                        adapter.notifyDataSetChanged();
                                                                        for (int y = 0; y<items.size(); y++) {
                                                                            if(((Exercise) items.get(y)).isEnabled()) {
                                                                                recyclerView.scrollToPosition(y);
                                                                                break;
                                                                            }
                                                                        }
                                                                        pendingTypeTwo = false;
                                                                        pendingTypeThree = false;
                                                                        pendingTypeOne = false;
                                                                        applyLanguage();
                                                                    }
                                                            }
                                                        });
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                public boolean onUpdate(final int type, final int languageId) {
                                                    if (type==2)
                                                        pendingTypeTwo = true;
                                                    if (type==3)
                                                        pendingTypeThree = true;
                                                    if (type == 1)
                                                        pendingTypeOne = true;

                                                    if (pendingTypeTwo || pendingTypeThree || pendingTypeOne) {
                                                        languageChanged = true;
                                                        pendingTypeTwo = false;
                                                        pendingTypeThree = false;
                                                        pendingTypeOne = false;
                                                        selectedLanguage = languageId;
                                                        setPageState(8);
                                                    }
                                                    return false;
                                                }
                                            });

                                            // Stores the choice and refreshes the list before the
                                            // download starts, then restarts right away instead of
                                            // waiting for onFinished.
                                            if (selectedLanguage != position) {
                                                AppPreferences.setNativeLanguageCodeAndSync(getContext(), position);
                                                items.clear();
                                                items.addAll(loadLanguages(getContext()));
                                                adapter.notifyDataSetChanged();
                                                for (int y = 0; y<items.size(); y++) {
                                                    if(((Exercise) items.get(y)).isEnabled()) {
                                                        recyclerView.scrollToPosition(y);
                                                        break;
                                                    }
                                                }
                                                AppUtils.clearCachedData(getContext());
                                                setPageState(8);
                                                resourceDownloader.downloadLanguage(position);
                                                languageChanged = true;
                                                selectedLanguage = position;
                                                applyLanguage();
                                                return false;
                                            }
                                        } else {
                                            // Offline, nothing is stored. Closing the dialog
                                            // passes the still-enabled row, which is the old
                                            // language, to scrollToPosition again.
                                            MessageDialog messageDialog = new MessageDialog();
                                            messageDialog.setCloseListener(new MessageDialog.CloseListener() {
                                                @Override
                                                public void onClose() {
                                                    for (int y = 0; y < items.size(); y++) {
                                                        if (((Exercise) items.get(y)).isEnabled()) {
                                                            recyclerView.scrollToPosition(y);
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
                                            messageDialog.show(getContext(), getResources().getString(StringIds.no_connection_title), getResources().getString(StringIds.no_connection_message));
                                        }
                                    }
                                    return false;
                                }

                                // Run by the delayed Handler in the downloaded-language branch.
                                public final void applySelectedLanguage() {
                                    if(getContext()!= null) {
                                        applyLanguage();
                                    }
                                }

                            });
                        }
                    }
                }
            });
        }

        // Logged even when there is no context and the list was never set up.
        new ScreenTracker().trackScreen(getActivity(), "screen_more_select_native");

    }

    /**
     * Reads the stored native language rather than selectedLanguage, so it applies whatever the
     * confirm and download paths last stored.
     */
    public final void applyLanguage() {
        if (getActivity() != null) {
            int languageCode = AppPreferences.getNativeLanguageCodeForDb(getContext());
            AppearanceHelper.applyLanguageAndRestart(getContext(), languageCode);
        }
    }
}
