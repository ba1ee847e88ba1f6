/*
 * Abstract base fragment for one level of a nested favorites screen. onViewCreated fills the
 * shared fields: context, root view, content manager, limit config, the FavoriteItem shown
 * (favoriteData) and its nesting level (fragmentIndex), and most other methods dereference them
 * without null checks. An integer mode is set on the adapter and passed to updateButtons, which
 * rebuilds the header and bottom action bar, while animateBottomBar slides that bar in or out.
 * showItemMenu routes options-dialog choices to search, rename, delete, grouping, mode switches
 * and play. Playing picks units with selectUnits and then either loads questions and starts the
 * game activity or opens the game options screen, and goBack confirms pending selections before
 * removing this level and refreshing the previous one.
 */
package app.favorites;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.config.FavoriteLimitsConfig;
import events.GameEvent;

import java.util.ArrayList;
import java.util.Collections;

import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;

import dialogs.DelayedDialog;
import dialogs.MessageDialog2;

import app.res2.AnimIds;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;

import app.billing.QuestionLoader;

import app.tasks.LoadTaskParams;

import app.report.ui.FavoriteAdapter;

import screens.FavoriteGamesFragment;
import screens.FavoriteGroupFragment;
import screens.FavoriteOptionsDialog;
import app.lesson2.LessonFragment;
import app.lesson2.ReminderFragment;
import screens.RenameDialog;

import model.FavoriteItem;

import app.model.WordEntry;
import app.model.WordListParcel;

import app.course.CourseContentManager;

import search.FavoriteSearchFragment;

import app.progress.model.ScoreList;

public abstract class BaseFavoritesFragment extends Fragment {

    /**
     * Item this level displays, read from the "favoriteMainData" argument; its children are
     * scanned for checked entries by goBack and by the close button, so they must be non-null once
     * the view exists.
     */
    public FavoriteItem favoriteData;
    /**
     * Captured from getContext in onViewCreated and used afterwards even inside callbacks, so it
     * is null until the view has been created.
     */
    public Context context;
    /**
     * Root view from onViewCreated; updateButtons and animateBottomBar return early while it is
     * null, and every header lookup goes through it.
     */
    public View view;
    /**
     * The main adapter backs the list and carries the current mode (1 to 5); secondaryAdapter only
     * receives deletions of category 3 items from the options menu.
     */
    public FavoriteAdapter adapter, secondaryAdapter;
    /**
     * Kept as a field so onDestroyView can cancel a question load still running when the view goes
     * away.
     */
    public QuestionLoader loadTask;

    /**
     * Built in onViewCreated from context and viewMode; answers whether items or sub-items may be
     * added and handles sharing.
     */
    public CourseContentManager helper;
    public int viewMode;
    /**
     * Limits read in onViewCreated and re-read after the units-per-session screen finishes;
     * maxLevel, unitsPerSession and searchLimit are used here.
     */
    public FavoriteLimitsConfig config;
    /**
     * Nesting depth of this screen, taken from the "currentFragment" argument (1 if absent); it
     * forms the "fav_fragment_" tags and is compared against config.maxLevel.
     */
    public int fragmentIndex = 0;
    /**
     * Results of updateVisibility; the bottom row is hidden only when both are false.
     */
    public boolean showTop = true, showBottom = true;

    /**
     * Created lazily by getListenerHolder; goBack notifies its listener when this level closes.
     */
    public ListenerHolder listenerHolder;

    /**
     * Reloads the list; called when the search fragment is closed.
     */
    public abstract void refreshContent();

    /**
     * Recomputes which add actions apply. showTop needs permission from the helper and a level
     * within config.maxLevel, e.g. with maxLevel 2, level 3 gives false even when adding is
     * allowed; showBottom is always false for an item with id 0.
     */
    public void updateVisibility() {
        boolean canAdd = helper.canAddItem(favoriteData.getTable(), favoriteData.getId());

        showTop = canAdd && fragmentIndex <= config.maxLevel;
        showBottom = favoriteData.getId() != 0 && helper.canAddSubItem(favoriteData.getTable(), favoriteData.getId());
        if (fragmentIndex <= config.maxLevel) {

        }

        // Before onViewCreated there is no layout to update, so only the flags change.
        if (view != null) {
            LinearLayout rl_bottom = view.findViewById(ResourceIds.rl_bottom);
            rl_bottom.setVisibility(showTop || showBottom ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the header and bottom bar for a mode: 1 default list, 2 selection, 3 bar opens a
     * group picker for selected entries, 4 bar asks to move entries, 5 loading. Items with id 0
     * get no header changes at all.
     */
    public void updateButtons(int mode) {
        if (getContext() == null || view == null || favoriteData.getId() == 0) {
            return;
        }

        LinearLayout llTitle = view.findViewById(ResourceIds.llTitle);
        TextView btUpdate = view.findViewById(ResourceIds.btUpdate);
        TextView bt_title = view.findViewById(ResourceIds.bt_title);
        LinearLayout btAdd = view.findViewById(ResourceIds.btAdd);
        ImageView ivAdd = view.findViewById(ResourceIds.ivAdd);

        LinearLayout rl_bottom = view.findViewById(ResourceIds.rl_bottom);

        LinearLayout bottomBar = view.findViewById(ResourceIds.bottomBar);
        LinearLayout entriesButtonBar = view.findViewById(ResourceIds.entriesButtonBar);
        TextView buttonText = view.findViewById(ResourceIds.buttonText);
        LottieAnimationView animationView = view.findViewById(ResourceIds.animation_view);
        ConstraintLayout emptyLayoutWrapper = view.findViewById(ResourceIds.emptyLayoutWrapper);

        // Category 3 items never show the entries button bar.
        if (entriesButtonBar != null && favoriteData.getCategory() == 3) {
            entriesButtonBar.setVisibility(View.GONE);
        }

        // Selects or deselects all entries
        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // Acts as a toggle: if everything is already selected it deselects and
                    // collapses the bar, otherwise it selects all and expands it; the label always
                    // names the next action.
                    if (adapter.isAllSelected()) {
                        btUpdate.setText(context.getResources().getString(StringIds.SelectAll));
                        adapter.deselectAll();
                        animateBottomBar(View.INVISIBLE, adapter.getItemCount());
                        return;
                    }
                    btUpdate.setText(context.getResources().getString(StringIds.DeselectAll));
                    adapter.selectAll();
                    animateBottomBar(View.VISIBLE, adapter.getItemCount());
                }
            }
        });

        // Configure the header for the given mode
        switch (mode) {
            // Default mode
            case 1:
                // Modes 2 to 4 dim this row, so returning to mode 1 fades it back to full opacity.
                if (rl_bottom.getAlpha() < 1) {
                    rl_bottom.animate().alpha(1).setDuration(150).start();
                }

                llTitle.setVisibility(View.VISIBLE);
                btUpdate.setVisibility(View.GONE);
                bt_title.setText(favoriteData.getName());
                ivAdd.setImageResource(DrawableIds.ic_add);
                // Stops the loading animation that mode 5 starts.
                animationView.cancelAnimation();
                animationView.setVisibility(View.GONE);
                // The add icon appears only outside category 3 and when the list is unknown or has
                // at least two entries, e.g. a single entry leaves it invisible; the click passes
                // the current count to the menu.
                if (favoriteData.getCategory() != 3 && (adapter == null || adapter.getItemCount() >= 2)) {
                    ivAdd.setVisibility(View.VISIBLE);
                    btAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adapter != null) {
                                showAddItems(adapter.getItemCount());
                            }
                        }
                    });
                } else {
                    ivAdd.setVisibility(View.INVISIBLE);
                }

                if (adapter != null) {
                    // Shows the empty placeholder only when the list has no entries.
                    emptyLayoutWrapper.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }

                break;
            // Selection mode: the add icon turns into a close icon whose click handler is set
            // after the switch.
            case 2:
                llTitle.setVisibility(View.INVISIBLE);
                btUpdate.setVisibility(View.GONE);
                bt_title.setText(context.getResources().getString(StringIds.SelectEntries));
                ivAdd.setImageResource(DrawableIds.ic_close);
                break;
            // The bottom bar here opens a group picker for the selected entries.
            case 3:
                llTitle.setVisibility(View.INVISIBLE);
                btUpdate.setVisibility(View.VISIBLE);
                bt_title.setText(context.getResources().getString(StringIds.EditReminder));

                ivAdd.setImageResource(DrawableIds.ic_close);
                buttonText.setText(context.getResources().getString(StringIds.SaveChanges));
                buttonText.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.button_save_background));

                if (adapter != null) {
                    emptyLayoutWrapper.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                }

                new TouchFadeListener(bottomBar, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View v) {
                        FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                        FavoriteGroupFragment groupFragment = FavoriteGroupFragment.newInstance();
                        Bundle extras = new Bundle();
                        // Builds a synthetic root (category 1, id 1) from the same table with
                        // children of parent 1, so the picker starts at the top level of this
                        // table; the selected entries travel as "listToGroup".
                        FavoriteItem rootItem = new FavoriteItem();
                        rootItem.setCategory(1);
                        rootItem.setId(1);
                        rootItem.setChildren(new CourseContentManager(context, viewMode).loadChildren(favoriteData.getTable(), 1));
                        rootItem.setTable(favoriteData.getTable());
                        extras.putSerializable("favoriteMainData", rootItem);
                        extras.putInt("currentFragment", 1);
                        extras.putSerializable("listToGroup", adapter.getSelectedItems());
                        groupFragment.setArguments(extras);
                        transaction.setCustomAnimations(AppUtils.isRtlLanguage(context) ? AnimIds.enter_right_alpha : AnimIds.enter_left_alpha, AppUtils.isRtlLanguage(context) ? AnimIds.exit_right_alpha : AnimIds.exit_left_alpha);
                        transaction.add(ResourceIds.fragment_container, groupFragment, "fav_group_fragment_1").commit();
                        groupFragment.setGroupListener(new FavoriteGroupFragment.GroupListener() {
                            @Override
                            public void onGrouped() {
                                // After grouping, children are reloaded from storage so moved
                                // entries reflect their new group, then the header returns to mode
                                // 1 and the bar collapses.
                                int currentIndex = fragmentIndex;
                                if (adapter != null) {
                                    if (favoriteData != null) {
                                        favoriteData.setChildren(new CourseContentManager(context, viewMode).loadChildren(favoriteData.getTable(), favoriteData.getId()));
                                    }
                                    adapter.setMode(1);
                                }
                                updateButtons(1);
                                animateBottomBar(View.INVISIBLE, 0);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling only resets to mode 1; nothing is reloaded.
                                if (adapter != null) {
                                    adapter.setMode(1);
                                }
                                updateButtons(1);
                                animateBottomBar(View.INVISIBLE, 0);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return false;
                    }
                });

                break;
            // The bottom bar shows a move confirmation dialog whose primary button applies the
            // adapter's selection and resets to mode 1; the secondary button changes nothing.
            case 4:
                llTitle.setVisibility(View.GONE);
                btUpdate.setVisibility(View.VISIBLE);
                bt_title.setText(context.getResources().getString(StringIds.ChooseEntriesAndAddReminder));

                ivAdd.setImageResource(DrawableIds.ic_close);

                buttonText.setText(context.getResources().getString(StringIds.MoveToAnotherGroup));
                buttonText.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.shape_rec_gradient_round_conner_main));

                new TouchFadeListener(bottomBar, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View v) {
                        MessageDialog2 messageDialog2 = new MessageDialog2(context);
                        messageDialog2.showSimple(context.getResources().getString(StringIds.MoveEntriesTitle), context.getResources().getString(StringIds.SelectNewGroup), context.getResources().getString(StringIds.Move), context.getResources().getString(StringIds.Save), false);
                        messageDialog2.setChoiceListener(new MessageDialog2.ChoiceListener() {
                            @Override
                            public boolean onPrimary() {
                                if (adapter != null) {
                                    adapter.applySelection();
                                }
                                updateButtons(1);
                                animateBottomBar(View.INVISIBLE, 0);
                                return false;
                            }

                            @Override
                            public boolean onSecondary() {
                                return false;
                            }
                        });

                        return false;
                    }
                });
                break;
            // Loading state: the add icon is hidden, the loading animation plays and the empty
            // placeholder stays hidden until another mode replaces this one.
            case 5:
                llTitle.setVisibility(View.VISIBLE);
                btUpdate.setVisibility(View.GONE);
                bt_title.setText(favoriteData.getName());
                ivAdd.setVisibility(View.INVISIBLE);
                animationView.setAnimation(AppUtils.getLoadingAnimationName(context));
                animationView.playAnimation();
                animationView.setVisibility(View.VISIBLE);
                if (view != null) {
                    emptyLayoutWrapper.setVisibility(View.INVISIBLE);
                }
                break;
        }

        // In modes 2 to 4 the row is dimmed and the add button acts as close: with any child
        // checked it asks through showConfirm, otherwise it returns straight to default.
        if (mode == 3 || mode == 2 || mode == 4) {
            if (rl_bottom.getAlpha() == 1) {
                rl_bottom.animate().alpha(FavoriteAdapter.DIMMED_ALPHA).setDuration(150);
            }
            btAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (FavoriteItem item : favoriteData.getChildren()) {
                        if (item.isChecked()) {
                            showConfirm(mode);
                            return;
                        }
                    }
                    resetToDefault();
                }
            });
        }


        // Runs after the switch and overrides the button's visibility in every mode, e.g. an empty
        // list hides it even in mode 2.
        if (adapter != null) {
            btAdd.setVisibility(favoriteData.getCategory() != 3 && adapter.getItemCount() != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Opens the options menu under key 5 with no target item; type is the current entry count
     * passed as the count filter.
     */
    public void showAddItems(final int type) {
        showItemMenu(5, null, -1, type);
    }

    /**
     * Mode 2 resets without asking; other modes show a leave-without-saving dialog whose primary
     * button resets and whose secondary button keeps the current mode.
     */
    public final void showConfirm(final int mode) {
        if (mode == 2) {
            resetToDefault();
        } else {
            MessageDialog2 messageDialog2 = new MessageDialog2(context);
            Resources resources = context.getResources();
            messageDialog2.showSimple(resources.getString(StringIds.LeaveWithoutSaving), resources.getString(StringIds.LeavingWithoutSavingMessage), resources.getString(StringIds.LeavePage), resources.getString(StringIds.Cancel), false);
            messageDialog2.setChoiceListener(new MessageDialog2.ChoiceListener() {
                @Override
                public boolean onPrimary() {
                    resetToDefault();
                    return false;
                }

                @Override
                public boolean onSecondary() {
                    return false;
                }
            });
        }
    }

    /**
     * Returns the adapter, header and bottom bar to default; the adapter mode is changed before
     * updateButtons redraws the header.
     */
    public final void resetToDefault() {
        if (adapter != null) {
            adapter.setMode(1);
        }
        updateButtons(1);
        animateBottomBar(View.INVISIBLE, 0);
    }

    /**
     * Closes this level. Level 1 also posts game event 7.
     */
    public void goBack(final FragmentActivity activity, final int indexFragment) {
        if (indexFragment == 1) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(7));
        }
        // Pending means any child is checked; checks only matter while the adapter is outside mode
        // 1.
        boolean havePending = false;
        for (FavoriteItem item : favoriteData.getChildren()) {
            if (item.isChecked()) {
                havePending = true;
                break;
            }
        }

        // With pending checks in a non-default mode the user is asked first and the fragment
        // stays; otherwise it resets, notifies the finished listener and removes itself.
        if (adapter != null && adapter.getMode() != 1 && havePending) {
            showConfirm(adapter.getMode());
        } else {
            updateButtons(1);
            animateBottomBar(View.INVISIBLE, 0);
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onFinished();

            }
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AnimRes.back_enter, AnimRes.back_exit);
            transaction.setCustomAnimations(AppUtils.isRtlLanguage(context) ? AnimRes.back_enter_rtl : AnimRes.back_enter, AppUtils.isRtlLanguage(context) ? AnimRes.back_exit_rtl : AnimRes.back_exit);

            // The previous level is found by tag, e.g. level 3 looks up "fav_fragment_2"; a
            // LessonFragment there is reattached if detached and refreshed before this fragment is
            // removed in the same transaction.
            Fragment previous = fragmentManager.findFragmentByTag("fav_fragment_" + (indexFragment - 1));
            if (previous != null && previous instanceof LessonFragment) {
                if (previous.isDetached()) {
                    transaction.attach(previous);
                }

                ((LessonFragment) previous).refreshContent2();
            }
            transaction.remove(this).commit();
        }
    }

    /**
     * Filter 12 goes to the game options screen when the matching preference is set; every other
     * case starts the game directly.
     */
    public void startWithChoice(FavoriteItem item, final int valueToFilter) {
        if (valueToFilter == 12) {
            if (AppPreferences.isFavoriteChooseGamesScreen(getContext())) {
                openOptionsFragment(item, valueToFilter, false);
                return;
            }
        }
        startFavoriteGame(item, valueToFilter);
    }

    /**
     * Opens the general menu under key 8 with no target item.
     */
    public void showMenu() {
        showItemMenu(8, null, -1, 0);
    }

    public void showItemOptions(int key, FavoriteItem item, int position) {
        showItemMenu(key, item, position, 0);
    }

    /**
     * Shows the options dialog for an item or for this level. The table comes from the item only
     * when the item has one, the category whenever an item is given, and the parent id and level
     * always come from this screen.
     */
    public void showItemMenu(final int key, final FavoriteItem item, final int position, final int countFilter) {
        FavoriteOptionsDialog favoriteOptionsDialog = new FavoriteOptionsDialog(context);
        favoriteOptionsDialog.configure(item != null && item.getTable() != null ? item.getTable() : favoriteData.getTable(), item != null ? item.getCategory() : favoriteData.getCategory(), key, countFilter, favoriteData.getId(), fragmentIndex);
        favoriteOptionsDialog.setListener(new FavoriteOptionsDialog.OptionsListener() {
            @Override
            public void onSearch(int mode) {
                openSearchFragment(mode);
            }

            @Override
            public void onUnitsPerSession() {
                // Posts event 6, overlays the units-per-session screen, and on completion re-reads
                // the limits so selectUnits uses the new unitsPerSession, then posts event 7.
                org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(6));
                ReminderFragment reminderFragment = new ReminderFragment();
                FragmentManager fragmentManager = ((MainActivity) getContext()).getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(AppUtils.isRtlLanguage(getContext()) ? AnimIds.enter_right_alpha : AnimIds.enter_left_alpha, AppUtils.isRtlLanguage(getContext()) ? AnimIds.exit_right_alpha : AnimIds.exit_left_alpha);
                transaction.add(ResourceIds.frame_container, reminderFragment, "favoriteUnitsPerSession").commit();

                reminderFragment.setOnDoneListener(new ReminderFragment.OnDoneListener() {
                    @Override
                    public void onDone() {
                        RemoteConfigReader configReader = new RemoteConfigReader();
                        config = configReader.getFavoriteLimits(context);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(7));
                    }
                });
            }

            @Override
            public void onShare() {
                // Needs a non-null item; only its table name, with the favorite prefix stripped,
                // is shared.
                helper.shareItem(AppUtils.stripFavoritePrefix(item.getTable()));
            }

            @Override
            public void onDelete() {
                if (item != null) {
                    MessageDialog2 messageDialog2 = new MessageDialog2(getContext());
                    messageDialog2.showSimple(context.getResources().getString(StringIds.DeleteFavorite), context.getResources().getString(StringIds.ConfirmDeleteFavorite), context.getResources().getString(StringIds.Yes), context.getResources().getString(StringIds.No), false);
                    messageDialog2.setChoiceListener(new MessageDialog2.ChoiceListener() {
                        @Override
                        public boolean onPrimary() {
                            // Category 3 entries are removed through secondaryAdapter, all others
                            // through adapter, both at the given position.
                            if (item.getCategory() == 3) {
                                if (secondaryAdapter != null) {
                                    secondaryAdapter.removeItem(item, position);
                                }
                            } else {
                                if (adapter != null) {
                                    adapter.removeItem(item, position);
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean onSecondary() {
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onSelectMode() {
                // Enters selection mode without expanding the bottom bar.
                if (adapter != null) {
                    adapter.setMode(2);
                }
                updateButtons(2);

            }

            @Override
            public void onRename() {
                if (item != null) {
                    RenameDialog dialog = new RenameDialog(context);
                    dialog.setInitialName(item.getName());
                    dialog.setListener(new RenameDialog.RenameListener() {
                        @Override
                        public void onRenamed(String newName) {
                            // The new name is written into the item and the adapter is told to
                            // redraw it.
                            item.setName(newName);
                            if (adapter != null) {
                                adapter.updateItem(item);
                            }
                        }
                    });
                }
            }

            @Override
            public void onChooseMode() {
                if (view != null) {

                    // Mode 4 expands the bar with a count of 0, so animateBottomBar leaves it at
                    // the dimmed alpha.
                    if (adapter != null) {
                        adapter.setMode(4);
                    }
                }
                updateButtons(4);
                animateBottomBar(View.VISIBLE, 0);
            }

            @Override
            public void onCreateGroup() {
                showRenameDialog();
            }

            @Override
            public void onPlayOptions() {
                // Plays the item when it has a table, otherwise this level's item, with type 0 and
                // fromOptions true.
                openOptionsFragment(item != null && item.getTable() != null ? item : favoriteData, 0, true);
            }

            @Override
            public void onOpen() {
                openGroupFragment(item);
            }

            @Override
            public void onEditMode() {
                if (adapter != null) {
                    adapter.setMode(3);
                }
                updateButtons(3);
            }
        });
    }

    /**
     * Units are picked first. When stored favorite games exist for the table, an empty pick
     * returns with no feedback; otherwise questions load and the game starts. With no stored games
     * the options screen opens instead.
     */
    public final void startFavoriteGame(final FavoriteItem item, final int type) {
        final ArrayList<int[]> selectedUnits = selectUnits(item, type);
        if (!AppPreferences.getFavoriteGames(context, item.getTable()).isEmpty()) {

            if (selectedUnits == null || selectedUnits.isEmpty()) {
                return;
            }

            //Delayed dialog
            final DelayedDialog dialog = new DelayedDialog();
            // The waiting dialog is set to appear after 500 ms.
            dialog.showDelayed(context, 500L);

            //Execute task
            loadTask = new QuestionLoader(context, 10, AppUtils.getOrCreateStoredValue(context), AppUtils.getLanguageId(context));
            // Launches the game only if a result arrived and the fragment is still attached;
            // request code 123 identifies the game activity's result.
            loadTask.setResultListener(new QuestionLoader.ResultListener() {
                @Override
                public void onResult(ArrayList<WordEntry> result) {
                    dialog.dismiss();
                    if (isAdded()) {
                        if (result != null && isAdded()) {
                            Intent intent = new Intent(context, wpActivity.class);
                            Bundle extras = new Bundle();
                            extras.putInt("gameTypeFlag", 10);
                            extras.putInt("favoriteType", type);
                            extras.putInt("favoriteParent", item.getId());
                            extras.putParcelable("listWordsID", new WordListParcel(result));
                            extras.putString("favoriteTable", item.getTable());
                            intent.putExtras(extras);
                            startActivityForResult(intent, 123);

                            // On API 34 and later the transition call also passes a background
                            // color; older versions use the two-animation form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                ((Activity) context).overridePendingTransition(AppUtils.isRtlLanguage(context) ? AnimRes.game_enter_rtl : AnimRes.game_enter, AppUtils.isRtlLanguage(context) ? AnimRes.game_exit_rtl : AnimRes.game_exit, androidx.core.content.ContextCompat.getColor(context, ColorIds.main_progress_shape));
                            } else {
                                ((Activity) context).overridePendingTransition(AppUtils.isRtlLanguage(context) ? AnimRes.game_enter_rtl : AnimRes.game_enter, AppUtils.isRtlLanguage(context) ? AnimRes.game_exit_rtl : AnimRes.game_exit);
                            }
                        }
                    }
                }
            });
            loadTask.execute(new LoadTaskParams(10, selectedUnits));

        } else {
            openOptionsFragment(item, type, false);
        }
    }

    /**
     * Opens the next level on top of this one with "add", so this fragment stays underneath; e.g.
     * level 1 adds "fav_fragment_2", the tag that level's goBack uses to find this screen again.
     */
    public void openGroupFragment(final FavoriteItem data) {

        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(6));
        final int nextIndex = fragmentIndex + 1;
        LessonFragment newFragment = LessonFragment.newInstance();
        Bundle extras = new Bundle();
        extras.putSerializable("favoriteMainData", data);
        extras.putInt("currentFragment", fragmentIndex + 1);
        newFragment.setArguments(extras);

        ((MainActivity) context).getSupportFragmentManager().beginTransaction().setCustomAnimations(AppUtils.isRtlLanguage(context) ? AnimIds.enter_right_alpha : AnimIds.enter_left_alpha, AppUtils.isRtlLanguage(context) ? AnimIds.exit_right_alpha : AnimIds.exit_left_alpha).add(ResourceIds.fragment_container, newFragment, "fav_fragment_" + (nextIndex)).commit();

        if (fragmentIndex == 1) {
            newFragment.setFinishedListener(new OnFinishedListener() {
                @Override
                public void onFinished() {
                }
            });
        }

    }

    /**
     * Counts the picked units by kind before showing the options screen: first value 2 counts as a
     * word, 3 as a sentence, others are ignored.
     */
    public final void openOptionsFragment(FavoriteItem item, final int type, boolean fromOptions) {
        final ArrayList<int[]> selectedUnits = selectUnits(item, type);

        int countWords = 0, countSentences = 0;
        if (selectedUnits != null && !selectedUnits.isEmpty()) {
            for (int[] objects : selectedUnits) {
                // For units starting with 2, 3 and 2 this gives words 2 and sentences 1.
                switch (objects[0]) {
                    case 2:
                        countWords++;
                        break;
                    case 3:
                        countSentences++;
                        break;
                }
            }
        }

        FragmentManager fm = ((MainActivity) context).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        FavoriteGamesFragment favoriteGamesFragment = new FavoriteGamesFragment();
        Bundle extras = new Bundle();
        extras.putString("table", item.getTable());
        extras.putBoolean("isFromOptions", fromOptions);
        extras.putInt("words", countWords);
        extras.putInt("sentences", countSentences);
        favoriteGamesFragment.setArguments(extras);

        ft.setCustomAnimations(AnimRes.options_enter, AnimRes.options_exit);
        // Replaces the frame container content; dismissing the options screen calls
        // startFavoriteGame again with the same item and type.
        ft.replace(ResourceIds.frame_container, favoriteGamesFragment).commit();

        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(6));

        favoriteGamesFragment.setDismissListener(new FavoriteGamesFragment.DismissListener() {
            @Override
            public void onDismiss() {
                startFavoriteGame(item, type);
            }
        });
    }

    /**
     * Asks for a name and creates a new group in this level's table, then refreshes the header for
     * non-root items and recomputes the add flags.
     */
    public void showRenameDialog() {
        RenameDialog dialog = new RenameDialog(context);
        dialog.setInitialName(null);
        dialog.setListener(new RenameDialog.RenameListener() {
            @Override
            public void onRenamed(String newName) {
                if (adapter != null) {
                    adapter.createGroup(favoriteData.getTable(), newName);
                }
                if (favoriteData.getId() != 0) {
                    updateButtons(1);
                }
                updateVisibility();
            }
        });
    }

    /**
     * Type 11 returns every unit in its original order. Other types shuffle the list from getUnits
     * in place and take at most config.unitsPerSession units.
     */
    public final ArrayList<int[]> selectUnits(FavoriteItem item, int type) {
        ArrayList<int[]> selectedUnits = new ArrayList<>();
        ArrayList<int[]> availableUnits = item.getUnits(context);
        if (type == 11) {
            return availableUnits;
        } else {
            // Example with unitsPerSession 5, three units whose third value is 0 and four others:
            // all three are taken, then the first two of the others in shuffled order.
            Collections.shuffle(availableUnits);

            // Units whose third value is 0 come first
            availableUnits.size();
            for (int[] oneUnit : availableUnits) {
                if (oneUnit[2] == 0 && selectedUnits.size() < config.unitsPerSession) {
                    selectedUnits.add(oneUnit);
                }
            }
            selectedUnits.size();

            //Check for rest of them
            if (selectedUnits.size() < config.unitsPerSession) {
                for (int[] oneUnit : availableUnits) {
                    if (oneUnit[2] != 0 && selectedUnits.size() < config.unitsPerSession) {
                        selectedUnits.add(oneUnit);
                    }
                }
            }
            return selectedUnits;
        }
    }

    /**
     * Runs only when the context is an AppCompatActivity and skips silently once state is saved,
     * because committing a transaction then throws IllegalStateException.
     */
    public final void openSearchFragment(int modeToOpen) {
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
            if (fm.isStateSaved()) {
                return;
            }
            FavoriteSearchFragment searchFragment = new FavoriteSearchFragment();
            searchFragment.setSearchEnabled(true);
            searchFragment.setMode(modeToOpen);

            // Passes the ids already in this level, split by item type 2 and 3; lists stay unset
            // when empty, and the search limit is set only when children exist.
            if (favoriteData.getChildren() != null) {
                ArrayList<Integer> wordIds = new ArrayList<>();
                ArrayList<Integer> sentenceIds = new ArrayList<>();

                for (FavoriteItem oneItem : favoriteData.getChildren()) {
                    if (oneItem.getItemType() == 2) {
                        wordIds.add(oneItem.getId());
                    }

                    if (oneItem.getItemType() == 3) {
                        sentenceIds.add(oneItem.getId());
                    }
                }

                if (!wordIds.isEmpty()) {
                    searchFragment.setWordIds(wordIds);
                }

                if (!sentenceIds.isEmpty()) {
                    searchFragment.setSentenceIds(sentenceIds);
                }
                searchFragment.setConfig(config.searchLimit);
            }

            fm.beginTransaction().add(ResourceIds.fragment_container, searchFragment, "fav_search_frag").commit();
            searchFragment.setResultListener(new FavoriteSearchFragment.SearchResultListener() {
                @Override
                public void onClosed() {
                    refreshContent();
                }

                @Override
                public void onResult(ScoreList scoreList) {
                    if (scoreList != null && adapter != null && scoreList.getItems() != null && !scoreList.getItems().isEmpty()) {
                        // A score of 2 adds results as type 2, any other score as type 3, and the
                        // header then returns to mode 1.
                        int itemType = scoreList.getScore() == 2 ? 2 : 3;
                        adapter.addItems(favoriteData.getTable(), itemType, scoreList.getItems());
                        scoreList.getItems().toString();

                        updateButtons(1);
                    }
                }
            });
        }
    }

    /**
     * Slides the action bar open or closed; nothing happens for an item with id 0 or before the
     * view exists.
     */
    public void animateBottomBar(final int type, int itemCount) {
        if (view == null || favoriteData.getId() == 0) {
            return;
        }

        // Open height is twice the double margin plus four horizontal margins, e.g. 32 px and 16
        // px give 64 + 64 = 128 px.
        final int entries_bottom_bar_layout_height = context.getResources().getDimensionPixelSize(DimenIds.activity_double_horizontal_margin) * 2
                + context.getResources().getDimensionPixelSize(DimenIds.activity_horizontal_margin) * 4;

        final LinearLayout bottomBar = view.findViewById(ResourceIds.bottomBar);

        final ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
        // Opening sets alpha from itemCount: full when above 0, dimmed at 0; height grows from 0
        // only if the bar is fully collapsed.
        if (type == View.VISIBLE) {
            if (itemCount > 0) {
                if (bottomBar.getAlpha() < 1) {
                    bottomBar.animate().alpha(1).setDuration(150).start();
                }
            } else {
                if (bottomBar.getAlpha() == 1) {
                    bottomBar.animate().alpha(FavoriteAdapter.DIMMED_ALPHA).setDuration(150).start();
                }
            }

            if (params.height == 0) {
                ValueAnimator anim = ValueAnimator.ofInt(0, entries_bottom_bar_layout_height);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        params.height = val;
                        bottomBar.setLayoutParams(params);
                    }
                });
                anim.setDuration(150);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.start();
            }
        } else if (params.height > 0) {
            ValueAnimator anim = ValueAnimator.ofInt(entries_bottom_bar_layout_height, 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    params.height = val;
                    bottomBar.setLayoutParams(params);
                }
            });
            anim.setDuration(150);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        }
    }

    /**
     * Creates the holder on first use so later calls share one instance.
     */
    public final ListenerHolder getListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Stores the listener that goBack calls when this level closes.
     */
    public void setFinishedListener(OnFinishedListener listener) {
        ListenerHolder holder = getListenerHolder();
        holder.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a running question load so its result does not arrive after the view is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Without a context none of the shared fields are set; without arguments favoriteData
        // stays null and the level stays 0.
        if (getContext() != null) {
            context = getContext();
            view = rootView;
            viewMode = AppUtils.getOrCreateStoredValue(context);
            helper = new CourseContentManager(context, viewMode);

            RemoteConfigReader configReader = new RemoteConfigReader();
            config = configReader.getFavoriteLimits(context);

            if (getArguments() != null) {
                favoriteData = (FavoriteItem) getArguments().getSerializable("favoriteMainData");
                fragmentIndex = getArguments().getInt("currentFragment", 1);
            }
        }
    }

    /**
     * Callback run by goBack just before this level is removed.
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Mutable wrapper so the finished listener can be set or replaced after the holder exists.
     */
    public static class ListenerHolder {
        public OnFinishedListener listener;
    }

}
