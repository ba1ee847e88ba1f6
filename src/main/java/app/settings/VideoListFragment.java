/*
 * Lists tutorial videos by category and opens a chosen video in YoutubePlayerActivity.
 * onViewCreated loads the stored categories. When there are none, it shows a waiting dialog,
 * downloads them and builds the list once TutorialManager reports ready. The fragment keeps a copy
 * of the resource configuration from creation and the last selected position. A MessageEvent of
 * type 105 restores that configuration and refreshes the selected row, with EventBus registration
 * lasting from onStart to onDestroyView.
 */
package app.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TutorialAdapter;
import app.media.TutorialManager;
import events.MessageEvent;
import app.res2.AnimationIds;
import app.res2.ColorIds;
import app.res2.LayoutIds;
import app.res2.ResourceIds;
import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.utils.AppUtils;
import dialogs.DelayedDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoListFragment extends BaseFragment {

    public TutorialAdapter adapter;
    /**
     * Snapshot of the resource configuration taken in onCreateView. It is built with the
     * Configuration copy constructor, so later changes to the live configuration do not alter it.
     */
    public Configuration configuration;
    /**
     * Adapter position of the last clicked or selected entry. It stays -1 until an entry is
     * picked, which keeps onMessageEvent from refreshing any row.
     */
    public int selectedPosition = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getContext() != null) {
            configuration = new Configuration(getContext().getResources().getConfiguration());
        }
        return inflater.inflate(LayoutIds.fragmentTutorials, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            openScreen(34);
            TutorialManager tm = new TutorialManager();
            ArrayList categories = tm.loadCategories(getContext());
            // A null or empty list starts a download. The return below keeps setupList from
            // running with nothing, so the list is built later from onReady. On error only the
            // dialog closes, and the screen stays without a list.
            if (categories == null || categories.isEmpty()) {
                DelayedDialog delayedDialog = new DelayedDialog();
                delayedDialog.show2(getContext());
                tm.downloadTutorials(getContext());
                tm.setStatusListener(new TutorialManager.StatusListener() {
                    @Override
                    public void onError(String error) {
                        delayedDialog.cancel();
                    }

                    @Override
                    public void onReady() {
                        delayedDialog.cancel();
                        // The download may finish after the fragment is detached, so the context
                        // is checked before the categories are reloaded and bound.
                        if (getContext() != null) {
                            setupList(view, tm.loadCategories(getContext()));
                        }
                    }
                });
                return;
            }

            setupList(view, categories);
        }
    }

    /**
     * Binds the RecyclerView with a vertical LinearLayoutManager and a TutorialAdapter built from
     * categories freshly loaded by a new TutorialManager. Clicks launch the player, and selections
     * only record their position.
     */
    public final void setupList(@NonNull View view, ArrayList categories) {
        if (getContext() != null) {

            RecyclerView rView = view.findViewById(ResourceIds.tutorialsRecyclerView);
            rView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new TutorialAdapter(getContext(), new TutorialManager().loadCategories(getContext()));
            rView.setAdapter(adapter);
            adapter.setOnVideoClickListener(new TutorialAdapter.OnVideoClickListener() {
                @Override
                public void onVideoClick(int categoryID, int subcategoryPosition, TutorialManager.TutorialEntry entry) {
                    if (getActivity() != null) {

                        // The position is saved before launch so that this row can be refreshed
                        // when the type 105 event arrives.
                        selectedPosition = subcategoryPosition;
                        Intent intent = new Intent(getContext(), YoutubePlayerActivity.class);
                        intent.putExtra("categoryID", categoryID);
                        intent.putExtra("subcategoryID", entry.getId());
                        intent.putExtra("subcategory", entry.getName());
                        intent.putExtra("url", entry.getFileName());
                        // With CLEAR_TOP, a player activity already in the task is brought forward
                        // and the activities above it are closed, instead of a second player being
                        // stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        // The transition with a background color exists only from API 34
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // In right-to-left languages the directions are mirrored: the new
                            // screen slides in from the left and the list slides out to the right.
                            getActivity().overridePendingTransition(AppUtils.isRtlLanguage(getActivity()) ? AnimationIds.slideInLeftAnimation : AnimationIds.slideInRightAnimation, AppUtils.isRtlLanguage(getActivity()) ? AnimationIds.slideOutRightAnimation : AnimationIds.slideOutLeftAnimation, ContextCompat.getColor(getActivity(), ColorIds.mainContentBackground));
                        } else {
                            getActivity().overridePendingTransition(AppUtils.isRtlLanguage(getActivity()) ? AnimationIds.slideInLeftAnimation : AnimationIds.slideInRightAnimation, AppUtils.isRtlLanguage(getActivity()) ? AnimationIds.slideOutRightAnimation : AnimationIds.slideOutLeftAnimation);
                        }
                    }
                }

                @Override
                public void onItemSelected(int subcategoryPosition, boolean freeVideo) {
                    selectedPosition = subcategoryPosition;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check avoids the exception EventBus throws on a second register.
        // onStart can run again before onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // Runs on the main thread because of ThreadMode.MAIN. Every event type other than 105 is
        // ignored.
        if (event == null || event.getType() != 105) {
            return;
        }

        if (getContext() != null && configuration != null) {
            // Puts back the configuration saved in onCreateView, passing null display metrics, so
            // resources again resolve as they did when the list was created.
            getContext().getResources().updateConfiguration(configuration, null);
        }

        // The row is refreshed only for a real selection inside the adapter's range; for example,
        // position 3 with 5 items is refreshed, but -1 or an index past the end is not.
        if (adapter != null && selectedPosition != -1 && selectedPosition < adapter.getItemCount()) {
            adapter.notifyItemChanged(selectedPosition);
        }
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
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeScreen(34);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here means no type 105 event reaches the fragment after its view is gone.
        EventBus.getDefault().unregister(this);
    }
}
