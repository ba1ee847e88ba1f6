/*
 * Builds the settings screen as two lists of toggle and link rows and keeps the toggles in step
 * with the shared settings object and the sync server. Each row's first Exercise argument is the
 * number the click handlers switch on: 10, 22, 33 and 47 change a mode, save it through settings
 * and upload it under a short key, and other rows post a Sequence event. Autoplay, display mode
 * and category are kept mutually exclusive, and the lower list is rebuilt after every tap.
 * onViewCreated records the starting modes, and onDestroyView compares them with the current ones
 * to decide whether to post ListEvent(1).
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import app.model.Exercise;
import app.model.Sequence;
import app.progress.SyncManager;
import endgame.InAppNotifications;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.ViewIds;
import app.adapters.ItemAdapter;
import events.ListEvent;
import dialogs.MessageDialog;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment {

    /**
     * Chapters mode when the view was created; onDestroyView compares it with the current mode.
     */
    public int initialChoice;
    public int initialDisplayMode;
    public int initialCategory;

    /**
     * Set when autoplay is toggled, which the initial-value comparison in onDestroyView does not
     * cover.
     */
    public boolean settingsChanged;

    private ArrayList buildCoreOptions(Context mContext) {
        ArrayList items = new ArrayList();
        // Row 35 has no switch state; tapping it falls to the Sequence event in populateTopList.
        items.add(new Exercise(35, 1, mContext.getResources().getString(StringIds.subtitles_title), mContext.getResources().getString(StringIds.subtitles_summary), DrawableIds.ic_subtitles));
        // Row 10's switch is on when chapters mode is 1.
        items.add(new Exercise(10, 2, getResources().getString(StringIds.chapters_title), getResources().getString(StringIds.chapters_summary), DrawableIds.ic_chapters, settings.getChaptersMode() == 1));
        return items;
    }

    public final ArrayList buildOptions(Context mContext) {
        ArrayList items = new ArrayList();

        // The autoplay row is left out when autoplay is unavailable. When shown, it reads on only
        // if it is not locked and autoplay is 1.
        if(AppUtils.isAutoPlayAvailable(mContext))
            items.add(new Exercise(22, 2, mContext.getResources().getString(StringIds.autoplay_title), mContext.getResources().getString(StringIds.autoplay_summary), DrawableIds.ic_autoplay, !AppUtils.isAutoPlayLocked(mContext) && settings.getAutoPlay() == 1));

        items.add(new Exercise(33, 2, getResources().getString(StringIds.display_mode_title), getResources().getString(StringIds.display_mode_summary), DrawableIds.ic_display_mode, settings.getDisplayMode() == 1));
        // This row also carries the value 48 and a second title.
        items.add(new Exercise(47, 2, getResources().getString(StringIds.category_title), getResources().getString(StringIds.category_summary), 48, getResources().getString(StringIds.category_linked_title), DrawableIds.ic_category, settings.getCategoryMode() == 1));

        return items;
    }

    public final void populateTopList(View view) {
        if (getContext() != null) {
            ArrayList items = buildCoreOptions(getContext());
            RecyclerView recyclerView = view.findViewById(ViewIds.settings_main_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            final ItemAdapter adapter = new ItemAdapter(getContext(), items, 4);
            recyclerView.setAdapter(adapter);
            adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (getContext() != null) {
                        // Toggles chapters mode 1↔0, uploads it under "ch" and shows in-app
                        // notification 46. The top list is not rebuilt here.
                        if (position == 10) {
                            settings.setChaptersMode(getContext(), settings.getChaptersMode() == 1 ? 0 : 1);
                            new SyncManager().uploadProgress(getContext(), "ch", settings.getChaptersMode());
                            new InAppNotifications().showNotification(getContext(), 46);
                        } else {
                            // Other rows open their page by posting the row number with this
                            // fragment's pageIndex, for example 35 for subtitles.
                            EventBus.getDefault().post(new Sequence(pageIndex, position, 1));
                        }
                    }
                }
            });
        }
    }

    public final void populateSecondList(View view) {
        if (getContext() != null) {
            ArrayList items = buildOptions(getContext());
            RecyclerView recyclerView = view.findViewById(ViewIds.settings_options_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            final ItemAdapter adapter = new ItemAdapter(getContext(), items, 4);
            recyclerView.setAdapter(adapter);
            adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (getContext() != null) {

                        // The autoplay, display mode and category options exclude each other.
                        switch (position) {
                            case 22:
                                // A locked autoplay cannot be changed; the stored value stays as
                                // it is and a message explains why.
                                if (AppUtils.isAutoPlayLocked(getContext())) {
                                    // the row's tap turned its switch on: the list shows the options as they are
                                    adapter.updateItems(buildOptions(getContext()));
                                    new MessageDialog().show(getContext(), getResources().getString(StringIds.autoplay_locked_title), getResources().getString(StringIds.autoplay_locked_message));
                                } else {
                                    settings.setAutoPlay(getContext(), settings.getAutoPlay() == 1 ? 0 : 1);
                                    // Turning autoplay on resets tr to -1 and sm, display mode and
                                    // category to 0. Each value is uploaded only if it actually
                                    // changed.
                                    if (settings.getAutoPlay() == 1) {
                                        if(settings.getTrMode(getContext()) != -1) {
                                            settings.setTrMode(getContext(), -1);
                                            new SyncManager().uploadProgress(getContext(), "tr", -1);
                                        }
                                        if(settings.getSmMode() == 1) {
                                            settings.setSmMode(getContext(), 0);
                                            new SyncManager().uploadProgress(getContext(), "sm", 0);
                                        }
                                        if (settings.getDisplayMode() == 1) {
                                            settings.setDisplayMode(getContext(), 0);
                                            new SyncManager().uploadProgress(getContext(), "dm", settings.getDisplayMode());
                                        }
                                        if (settings.getCategoryMode() == 1) {
                                            settings.setCategoryMode(getContext(), 0);
                                            new SyncManager().uploadProgress(getContext(), "cg", settings.getCategoryMode());
                                        }
                                    }
                                    // The new autoplay value is uploaded on both on and off.
                                    new SyncManager().uploadProgress(getContext(), "js", settings.getAutoPlay());
                                    settingsChanged = true;
                                }
                                break;
                            case 33:
                                // A display mode of -1 means the option cannot be used. The
                                // message shows, and break leaves the switch, so the list is still
                                // rebuilt below.
                                if(settings.getDisplayMode() == -1){
                                    new MessageDialog().show(getContext(), getResources().getString(StringIds.display_mode_unavailable_title), getResources().getString(StringIds.display_mode_unavailable_message));
                                    break;
                                }
                                // Before display mode is toggled, autoplay and category are turned
                                // off. For example, autoplay 1 and display 0 become autoplay 0
                                // (uploaded as "js") and display 1 (uploaded as "dm").
                                if (settings.getAutoPlay() == 1) {
                                    settings.setAutoPlay(getContext(), 0);
                                    new SyncManager().uploadProgress(getContext(), "js", settings.getAutoPlay());
                                }
                                if (settings.getCategoryMode() == 1) {
                                    settings.setCategoryMode(getContext(), 0);
                                    new SyncManager().uploadProgress(getContext(), "cg", settings.getCategoryMode());
                                }
                                settings.setDisplayMode(getContext(), settings.getDisplayMode() == 1 ? 0 : 1);
                                new SyncManager().uploadProgress(getContext(), "dm", settings.getDisplayMode());
                                break;
                            case 47:
                                // Mirrors case 33: autoplay and display mode are turned off before
                                // category mode is toggled and uploaded as "cg".
                                if (settings.getAutoPlay() == 1) {
                                    settings.setAutoPlay(getContext(), 0);
                                    new SyncManager().uploadProgress(getContext(), "js", settings.getAutoPlay());
                                }
                                if (settings.getDisplayMode() == 1) {
                                    settings.setDisplayMode(getContext(), 0);
                                    new SyncManager().uploadProgress(getContext(), "dm", settings.getDisplayMode());
                                }
                                settings.setCategoryMode(getContext(), settings.getCategoryMode() == 1 ? 0 : 1);
                                new SyncManager().uploadProgress(getContext(), "cg", settings.getCategoryMode());
                                break;
                            default:
                                EventBus.getDefault().post(new Sequence(pageIndex, position, 1));
                                break;
                        }
                        // Every tap, including the default case, rebuilds the rows from stored
                        // settings so each switch shows the stored value, including modes turned
                        // off as side effects.
                        adapter.updateItems(buildOptions(getContext()));

                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        // Posts ListEvent(1) once if chapters, display or category mode differs from the start
        // value, or if autoplay was toggled. The event is posted before the view is torn down.
        if (settings != null && (initialChoice != settings.getChaptersMode() || initialDisplayMode != settings.getDisplayMode() || initialCategory != settings.getCategoryMode())) {
            EventBus.getDefault().post(new ListEvent(1));
        } else if (settingsChanged) {
            EventBus.getDefault().post(new ListEvent(1));
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only and consumes it; 4 matches this screen's page
                    // state.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack(4);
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

        // Start values are taken before the lists exist, so later taps are measured against them.
        initialChoice = settings.getChaptersMode();
        initialDisplayMode = settings.getDisplayMode();
        initialCategory = settings.getCategoryMode();

        if (getContext() != null) {
            // Both lists are built only when a context is available.
            setPageState(4);
            populateTopList(view);
            populateSecondList(view);
        }
    }
}
