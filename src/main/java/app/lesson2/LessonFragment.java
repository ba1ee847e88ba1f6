/*
 * Shows a lesson's favorite entries in a draggable, swipeable list and routes list events to the
 * inherited favorites screen logic. Once the view exists, onViewCreated collapses the bottom bar,
 * loads the entry's children on a background thread, and then builds the list on the UI thread
 * through setupRecycler. The adapter, touchHelper and key listener are set up in that order, and
 * drags depend on touchHelper being ready. The back key, the close button and exitLesson all leave
 * through goBack.
 */
package app.lesson2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.favorites.BaseFavoritesFragment;
import model.FavoriteItem;
import app.media.TouchFadeListener;
import app.report.ui.FavoriteAdapter;
import app.res2.LayoutIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.review2.DragStartListener;
import app.review2.ReviewItemTouchCallback;
import com.norvotix.utils.AppUtils;

public class LessonFragment extends BaseFavoritesFragment implements DragStartListener {

    /**
     * Assigned only in setupRecycler, right after the adapter that calls startDrag is created, so
     * it is still null while the children are loading.
     */
    public ItemTouchHelper touchHelper;

    public static LessonFragment newInstance() {
        return new LessonFragment();
    }

    /**
     * Redraws every row and refreshes the empty or visible state only when the list already
     * exists, then rebinds the back-key handling; before setupRecycler has run it only does the
     * latter.
     */
    public void refreshContent2() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateVisibility();
        }
        updateFocusListener();
    }

    /**
     * Unlike refreshContent2, this leaves the list untouched and only restores focus and the
     * back-key listener.
     */
    @Override
    public void refreshContent() {
        updateFocusListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_lesson, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFocusListener();
    }

    /**
     * Needs the inherited view; when it is null nothing is built and touchHelper stays null. It
     * passes this fragment as the drag starter, so a drag handle in a row calls back into
     * startDrag.
     */
    private void setupRecycler() {
        if (view == null) {
            return;
        }

        RecyclerView recyclerView = view.findViewById(ResourceIds.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FavoriteAdapter(context, favoriteData, this);
        recyclerView.setAdapter(adapter);
        ReviewItemTouchCallback callback = new ReviewItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Translates adapter events into calls on the inherited screen logic; the numeric
        // arguments are passed through as codes the base class interprets.
        adapter.setListener(new FavoriteAdapter.Listener() {
            @Override
            public void onPositionChanged(int position) {
                animateBottomBar(View.VISIBLE, position);

                int state = adapter.getMode();
                // Only in modes 3 and 4 does the bottom button act as a select toggle, so its
                // label reads DeselectAll when every item is already selected and SelectAll
                // otherwise.
                if (state == 4 || state == 3) {
                    ((TextView) view.findViewById(ResourceIds.btUpdate)).setText(getResources().getString(adapter != null && adapter.isAllSelected() ? StringIds.DeselectAll : StringIds.SelectAll));
                }
            }

            @Override
            public void onItemsChanged() {
                updateButtons(1);
                updateVisibility();
            }

            @Override
            public void onAnswerClicked(FavoriteItem item, int position) {
                startWithChoice(item, 11);
            }

            @Override
            public void onSkipClicked() {
                updateVisibility();
            }

            @Override
            public void onItemOpened(FavoriteItem item, int position) {
                openGroupFragment(item);
            }

            @Override
            public void onHintClicked(FavoriteItem item, int position) {
                startWithChoice(item, 12);
            }

            @Override
            public void onItemSwiped(FavoriteItem item, int position) {
                // The options code depends on the item type: type 1 gives 6, and any other type
                // gives 7.
                showItemOptions(item.getType() == 1 ? 6 : 7, item, position);
            }

            @Override
            public void onRetryClicked() {
                updateVisibility();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without favoriteData there is nothing to load, so the view keeps its inflated layout
        // with no list and no click handling.
        if (favoriteData != null) {
            final LinearLayout loader = view.findViewById(ResourceIds.bottomBar);
            final LinearLayout menu = view.findViewById(ResourceIds.close);
            final LinearLayout container = view.findViewById(ResourceIds.container);

            // The entries bar is collapsed to zero height before the first visibility update.
            final ViewGroup.LayoutParams params = loader.getLayoutParams();
            params.height = 0;
            loader.setLayoutParams(params);

            updateVisibility();
            // Puts the buttons in state 5 while loading; state 1 is applied only after the list
            // exists.
            updateButtons(5);

            final long startTime = AppUtils.getCurrentTime();

            // The children query runs off the UI thread; its result is stored on favoriteData
            // before the adapter that reads it is created.
            new Thread() {
                @Override
                public void run() {
                    favoriteData.setChildren(helper.loadChildren(favoriteData.getTable(), favoriteData.getId()));

                    // If the fragment has been detached while loading, the list is never built;
                    // otherwise the host context is cast to an Activity to get back onto the UI
                    // thread.
                    if (getContext() != null) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Time already spent loading is subtracted from the 700 ms
                                // minimum: a 250 ms load waits another 450 ms, while a 900 ms load
                                // gives a negative remainder, so the delay becomes 0.
                                final long deltaTime = AppUtils.getCurrentTime() - startTime;

                                // keep the loading state visible for at least 700 ms
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupRecycler();
                                        updateButtons(1);
                                    }
                                }, deltaTime < 700 ? 700 - deltaTime : 0);
                            }
                        });
                    }
                }
            }.start();

            // Tapping the content area opens the menu, and the close control leaves the lesson the
            // same way the back key does.
            TouchFadeListener containerListener = new TouchFadeListener(container, true);
            containerListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    showMenu();
                    return false;
                }
            });

            TouchFadeListener menuListener = new TouchFadeListener(menu, true);
            menuListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    exitLesson();
                    return false;
                }
            });
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * The root view must be focusable in touch mode and hold focus, or it would not receive key
     * events. Because of this, the binding is repeated on resume and on each refresh.
     */
    public final void updateFocusListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            View.OnKeyListener keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only on key release stops a single press from firing twice; every
                    // other key returns false so normal handling continues.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitLesson();
                        return true;
                    }
                    return false;
                }
            };
            getView().setOnKeyListener(keyListener);
        }
    }

    /**
     * Uses the inherited context and fragmentIndex, so it assumes the context is a
     * FragmentActivity.
     */
    public void exitLesson() {
        goBack((FragmentActivity) context, fragmentIndex);
    }

}
