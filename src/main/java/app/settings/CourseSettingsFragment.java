/*
 * Builds and runs the per-course settings list. initializeAdapter loads the language settings into
 * the inherited settings field, buildItemList turns them into Exercise rows, and ItemAdapter shows
 * those rows with a click listener. Each tap flips one setting, stores it and uploads it through
 * SyncManager under a short key. Which rows appear depends on per-language descriptor checks,
 * including a LanguageDescriptors database query. Two rows either add a child screen over this one
 * on device type 2 or post a Sequence event otherwise; when that child closes, settings are
 * reloaded, the list is refilled and the back key is bound to this view again.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ItemAdapter;
import events.GameEvent;
import app.media.ScreenTracker;
import app.model.Exercise;
import app.model.Sequence;
import app.progress.SyncManager;
import app.res2.AnimIds;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.storage.CoursesDatabase;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import endgame.InAppNotifications;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ui.Logger;

/**
 * Settings screen for the current course.
 */
public class CourseSettingsFragment extends BaseFragment
{

    /**
     * Kept so that initializeAdapter and the child-close callbacks can find views after
     * onViewCreated has returned.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * This list object is handed to ItemAdapter and is later cleared and refilled in place, so
     * rebuilding never swaps the reference the adapter was given.
     */
    private ArrayList<Exercise> items = new ArrayList<>();

    /**
     * Launch action read from the "action" argument. It stays -1 when there are no arguments or
     * the key is absent, and only the value 3 changes behaviour.
     */
    private int pendingAction = -1;

    public CourseSettingsFragment()
    {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.courseSettingsLayout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        // Asks for focus and installs the back-key listener again on every resume, so the back key
        // reaches this view.
        bindBackKey();
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // Nothing is set up while the fragment has no context, since every later step needs one.
        if (getContext() != null)
        {
            updateHeader(18);

            Bundle args = getArguments();
            if (args != null)
            {
                // The background tint and the GameEvent(6) post below run only when arguments were
                // supplied.
                pendingAction = args.getInt("action", -1);

                LinearLayout main = rootView.findViewById(ResourceIds.rootLayout);
                if (main != null)
                {
                    main.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.panelBackground));
                }

                EventBus.getDefault().post(new GameEvent(6));
            }

            // Must run after rootView is assigned above, because initializeAdapter returns early
            // while rootView is null.
            initializeAdapter();

            if (getContext() instanceof MainActivity)
                ((MainActivity) getContext()).onCourseSettingsOpened();

            new ScreenTracker().trackScreen(getActivity(), "screen_courses_settings");

            int action = pendingAction;
            // Action 3 posts the same Sequence event that a tap on row 31 posts on devices other
            // than type 2, so the screen opens straight onto that step.
            if (action == 3)
            {
                EventBus.getDefault().post(new Sequence(parentScreen, 31, 1));
            }
        }
    }

    private void initializeAdapter()
    {
        // Guards calls made while detached or before the view exists; no list is built then.
        if (getContext() == null || rootView == null)
            return;

        Logger.getInstance().log("vjfoinfvoefve", "initializeAdapter");


        // Settings must be loaded before buildItemList runs, because it reads every toggle state
        // from this field.
        settings = AppPreferences.getLanguageSettings(getActivity());

        items = buildItemList(getContext());

        // set up the RecyclerView
        recyclerView = rootView.findViewById(ResourceIds.settingsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ItemAdapter(getContext(), items, 18);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new ItemAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int id)
            {
                // Each id matches a row built in buildItemList, and an id without a case here does
                // nothing. Most cases flip a value between 0 and 1 and upload the new value under
                // the key shown.
                switch (id)
                {
                    case 12:
                        settings.setListeningToWords(getContext(), settings.getListeningToWords() == 1 ? 0 : 1);
                        new SyncManager().uploadProgress(getContext(), "la", settings.getListeningToWords());
                        break;
                    case 26:
                        settings.setNativeSound(getContext(), settings.getNativeSound() == 1 ? 0 : 1);
                        new SyncManager().uploadProgress(getContext(), "sm", settings.getNativeSound());
                        // Turning native sound on always sets just-listen to 0 and uploads that,
                        // even when it was already 0. Turning native sound off leaves just-listen
                        // unchanged.
                        if (settings.getNativeSound() == 1)
                        {
                            settings.setJustListen(getContext(), 0);
                            new SyncManager().uploadProgress(getContext(), "js", Integer.valueOf(0));
                        }
                        break;
                    case 13:
                        settings.setKeyboardMode(getContext(), settings.getKeyboardMode() == 1 ? 0 : 1);
                        new SyncManager().uploadProgress(getContext(), "kb", settings.getKeyboardMode());

                        // The rows are rebuilt in place so that each new Exercise carries the new
                        // checked flag, and global notification 48 is then removed.
                        items.clear();
                        items.addAll(buildItemList(getContext()));

                        new InAppNotifications().removeGlobalNotification(getContext(), 48);
                        break;
                    case 20:
                        // tapping the active option sets the mode to -1
                        settings.setTranscriptionMode(getContext(), settings.getTranscriptionMode(getContext()) == 1 ? -1 : 1);

                        // Modes 0 and 1 exclude each other. From mode 0, a tap here gives 1, and a
                        // second tap gives -1. Just-listen is switched off only when mode 1 has
                        // just been chosen and just-listen was on.
                        if (settings.getTranscriptionMode(getContext()) == 1 && settings.getJustListen() == 1)
                        {
                            settings.setJustListen(getContext(), 0);
                            new SyncManager().uploadProgress(getContext(), "js", Integer.valueOf(0));
                        }

                        // Uploaded after the just-listen change, so "tr" carries the final mode,
                        // including -1.
                        new SyncManager().uploadProgress(getContext(), "tr", settings.getTranscriptionMode(getContext()));
                        break;
                    case 19:
                        // tapping the active option sets the mode to -1
                        settings.setTranscriptionMode(getContext(), settings.getTranscriptionMode(getContext()) == 0 ? -1 : 0);

                        // Same rule as row 20 but for mode 0: from mode 1 a tap gives 0, and
                        // another tap gives -1, which leaves neither option selected.
                        if (settings.getTranscriptionMode(getContext()) == 0 && settings.getJustListen() == 1)
                        {
                            settings.setJustListen(getContext(), 0);
                            new SyncManager().uploadProgress(getContext(), "js", Integer.valueOf(0));
                        }

                        new SyncManager().uploadProgress(getContext(), "tr", settings.getTranscriptionMode(getContext()));
                        break;
                    case 31:
                        // On device type 2 the child screen is added in place. Elsewhere a
                        // Sequence event carrying parentScreen and this row's id is posted
                        // instead.
                        if (deviceType == 2)
                        {
                            showLanguageFragment();
                        }
                        else
                            EventBus.getDefault().post(new Sequence(parentScreen, id, 1));
                        break;
                    case 32:
                        // Same split as row 31, but row 32 opens SeekBarFragment through
                        // showVoiceFragment.
                        if (deviceType == 2)
                        {
                            showVoiceFragment();
                        }
                        else
                            EventBus.getDefault().post(new Sequence(parentScreen, id, 1));
                        break;
                    case 30:
                        settings.setOnlineSpellcheck(getContext(), settings.getOnlineSpellcheck() == 1 ? 0 : 1);
                        new SyncManager().uploadProgress(getContext(), "sf", settings.getOnlineSpellcheck());
                        // Rebuilt like the keyboard case so the new rows carry the changed
                        // spellcheck flag. Notification 48 is removed in both cases.
                        items.clear();
                        items.addAll(buildItemList(getContext()));
                        new InAppNotifications().removeGlobalNotification(getContext(), 48);
                        break;
                }
            }
        });
    }

    private ArrayList<Exercise> buildItemList(Context context)
    {
        // All four checks run before building, so each row's presence is fixed for this build.
        // Rows appear in the order they are added, and any row whose check fails is skipped.
        boolean hasLanguageDTO = hasLanguageDescriptor(context);
        boolean isDescriptor4Present = AppUtils.isDescriptor4Present(context);
        boolean isDescriptor3Present = AppUtils.isDescriptor3Present(context);
        boolean isDescriptor5Present = AppUtils.isDescriptor5Present(context);

        ArrayList<Exercise> result = new ArrayList<>();

        // Rows 32 and 31 always appear and use kind 1 with no checked flag. Every row after them
        // uses kind 2 with a boolean saying whether the option is on.
        result.add(new Exercise(32, 1, getResources().getString(StringIds.voiceAccentTitle), getResources().getString(StringIds.voiceAccentDescription), DrawableIds.voiceAccentIcon));
        result.add(new Exercise(31, 1, context.getResources().getString(StringIds.voiceSpeedTitle), context.getResources().getString(StringIds.voiceSpeedDescription), DrawableIds.voiceSpeedIcon));

        // Rows 19 and 20 are checked when the transcription mode is 0 or 1 respectively, so with
        // mode -1 both show unchecked.
        if (isDescriptor3Present)
            result.add(new Exercise(19, 2, context.getResources().getString(StringIds.transcriptionTitle), context.getResources().getString(StringIds.transcriptionDescription), DrawableIds.transcriptionIcon, settings.getTranscriptionMode(context) == 0));

        if (isDescriptor4Present)
            result.add(new Exercise(20, 2, AppUtils.getTranscriptionTitle(getContext()), context.getResources().getString(StringIds.reverseTranscriptionDescription), DrawableIds.reverseTranscriptionIcon, settings.getTranscriptionMode(context)==1));

        // The listening-to-words row appears only when the current language has descriptor 6 in
        // the database.
        if (hasLanguageDTO)
            result.add(new Exercise(12, 2, context.getResources().getString(StringIds.listeningToWordsTitle), context.getResources().getString(StringIds.listeningToWordsDescription), DrawableIds.listeningToWordsIcon, settings.getListeningToWords() == 1));

        if (isDescriptor5Present)
            result.add(new Exercise(26, 2, context.getResources().getString(StringIds.nativeSoundTitle), context.getResources().getString(StringIds.nativeSoundDescription), DrawableIds.nativeSoundIcon, settings.getNativeSound() == 1));

        result.add(new Exercise(30, 2, context.getResources().getString(StringIds.onlineSpellcheckTitle), context.getResources().getString(StringIds.onlineSpellcheckDescription), DrawableIds.onlineSpellcheckIcon, settings.getOnlineSpellcheck() == 1));

        // The keyboard row is shown only when AppUtils accepts the stored language value.
        if (AppUtils.isNotExcludedLanguage(AppUtils.getOrCreateStoredValue(context)))
            result.add(new Exercise(13, 2, getResources().getString(StringIds.keyboardTitle), getResources().getString(StringIds.keyboardDescription), DrawableIds.keyboardIcon, settings.getKeyboardMode() == 1));

        return result;
    }

    private void showVoiceFragment()
    {
        // The parent fragment manager is fetched before the context check, but nothing is added
        // while detached.
        FragmentManager fm = getParentFragmentManager();
        if (getContext() == null)
            return;
        FragmentTransaction ftSeek = fm.beginTransaction();

        SeekBarFragment voiceSpeedFragment = new SeekBarFragment();
        ftSeek.setCustomAnimations(AnimIds.fragmentEnter, AnimIds.fragmentExit);

        // The listener is set before the commit, so it is in place before the child screen can be
        // destroyed.
        voiceSpeedFragment.setListener(new SeekBarFragment.DestroyListener()
        {
            @Override
            public void onDestroyed()
            {
                // The child screen covered this one, so focus is requested again and the back-key
                // listener is reinstalled; back then keeps closing this screen.
                bindBackKey();
                Logger.getInstance().log("vjfoinfvoefve", "destroyed-2");

                // The refresh is skipped if the adapter or list was never set up, or this screen is gone.
                if (adapter != null && recyclerView != null && getContext() != null)
                {
                    // Reloads settings because the child screen may have changed them, then
                    // rebuilds the rows in the shared list and redraws all of them.
                    settings = AppPreferences.getLanguageSettings(getActivity());

                    items.clear();
                    items.addAll(buildItemList(getContext()));
                    adapter.notifyDataSetChanged();

                    Logger.getInstance().log("vjfoinfvoefve", "notifyDataSetChanged-2");
                }
            }
        });

        // The child is added rather than replacing this screen, so this screen and its state stay
        // underneath while the child is shown.
        ftSeek.add(ResourceIds.fragmentContainer, voiceSpeedFragment).commit();
    }

    private void showLanguageFragment()
    {
        FragmentManager fm = getParentFragmentManager();
        if (getContext() == null)
            return;
        FragmentTransaction ftSeek = fm.beginTransaction();

        VoiceSpeedFragment voiceSpeedFragment = new VoiceSpeedFragment();
        ftSeek.setCustomAnimations(AnimIds.fragmentEnter, AnimIds.fragmentExit);

        voiceSpeedFragment.setListener(new VoiceSpeedFragment.ReleaseListener()
        {
            @Override
            public void release()
            {
                // Gives focus and back handling back to this view once the child screen releases.
                bindBackKey();
                Logger.getInstance().log("vjfoinfvoefve", "destroyed-3");

                if (adapter != null && recyclerView != null && getContext() != null)
                {
                    settings = AppPreferences.getLanguageSettings(getActivity());

                    items.clear();
                    items.addAll(buildItemList(getContext()));
                    adapter.notifyDataSetChanged();

                    Logger.getInstance().log("vjfoinfvoefve", "notifyDataSetChanged-3");
                }
            }
        });

        ftSeek.add(ResourceIds.fragmentContainer, voiceSpeedFragment).commit();
    }

    private boolean hasLanguageDescriptor(Context context)
    {
        boolean result = false;
        CoursesDatabase db = CoursesDatabase.getInstance(context);
        // Looks for a row linking the stored language value to descriptor 6; that value is
        // concatenated into the query text.
        String settingsSqlCommand = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and DescriptorID = 6";

        Cursor settingsCursor = db.rawQuery(settingsSqlCommand);
        // A null cursor counts as no descriptor.
        if (settingsCursor == null)
            return result;

        // Any number of matching rows counts as present, and only the count is read.
        if (settingsCursor.getCount() > 0)
            result = true;

        settingsCursor.close();

        return result;
    }

    private void bindBackKey()
    {
        // Skipped when there is no view, for example after the view has been destroyed.
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    // Only the release of the back key is handled, so one press closes the screen
                    // once rather than on both down and up. Other keys return false and are passed
                    // on.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            // Uses screen code 18, the same code passed to updateHeader and
                            // ItemAdapter.
                            closeScreen(18);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
}
