/*
 * Sets up a review session: it reads the session kind (appId, subtopicId) from its arguments,
 * reads an item limit from preferences, loads the selectable items with a ReviewLoadTask and shows
 * one check-box row per item. Each check change recounts the checked items through one of the
 * update*Count methods, which go through updateCountText to updateButtonAlpha, so the start button
 * is at full opacity only when enough is checked. The bind* methods and setRandomClickListener
 * make the start button gather ids with a collect* method and pass them to launchReview, which
 * starts the review activity either at once or after a QuestionLoader finishes. onDestroyView
 * cancels both tasks and reports to the registered callback whether a review was started.
 */
package app.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.billing.QuestionLoader;
import app.billing.SubscriptionManager;
import app.media.TouchFadeListener;
import app.res2.AnimIds;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.review2.ReviewLoadTask;
import org.greenrobot.eventbus.EventBus;
import compat.ColorUtils;
import dialogs.DelayedDialog;
import dialogs.MessageDialog;
import events.AppEvent;
import app.tasks.LoadTaskParams;
import app.review.model.GroupItem;
import app.review.model.ItemsHolder;
import app.review.model.ProgressSummary;
import app.review.model.ReviewItem;
import app.review.model.ReviewResult;
import app.review.model.ReviewRecord;
import app.review.model.RuleResult;
import app.model.WordListParcel;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviewFragment extends Fragment {
    /**
     * Subtopic records used when subtopicId is 1; they are saved in onSaveInstanceState and
     * restored in onViewCreated, and their total size (not just the checked ones) is part of the
     * start rule in updateCountText.
     */
    public ArrayList<ReviewRecord> selectedRecords = new ArrayList<>();
    /**
     * These three lists start empty, so the count methods and updateCountLabel see no items until
     * onResult fills the one that matches the session kind.
     */
    public ArrayList<GroupItem> groupItems = new ArrayList<>();
    public ArrayList<ProgressSummary> progressItems = new ArrayList<>();
    public ArrayList<RuleResult> ruleResults = new ArrayList<>();

    public LinearLayout optionsLayout;

    public Context context;

    public DelayedDialog delayedDialog;

    /**
     * appId stays 2 unless the arguments give another value; limit is reread from preferences
     * whenever an items-per-review screen reports a change.
     */
    public int appId = 2, subtopicId, limit, storedValue;

    /**
     * Set in launchReview before any activity starts, so it stays true even if the loader later
     * returns null.
     */
    public boolean launched = false;

    public View rootView;
    public TextViewCustom countLabel;

    /**
     * Both tasks are kept so that onDestroyView can cancel them.
     */
    public ReviewLoadTask loadTask;

    public QuestionLoader loader;

    /**
     * Created lazily by getCallbackHolder, so it is null until a callback is registered.
     */
    public CallbackHolder callbackHolder;

    public interface ReviewCallback {
        void onFinished(boolean launched);
    }

    /**
     * Returns the ids of the checked records as strings, or null rather than an empty array when
     * nothing is checked, so callers test for null before using the length.
     */
    public final String[] collectSelectedIds() {
        ArrayList<String> all = new ArrayList<>();
        for (ReviewRecord record : selectedRecords) {
            if (record.isChecked())
                all.add(String.valueOf(record.getId()));
        }
        if (!all.isEmpty()) {
            return all.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Joins the word ids of every checked rule, shuffles them and keeps at most limit of them. For
     * example, checked rules with 4 and 3 ids and a limit of 5 give 7 ids, and 5 remain after
     * shuffling. Ids that appear in more than one rule are kept twice.
     */
    public final String[] collectRandomTopicWords() {
        ArrayList<String> all = new ArrayList<>();
        if (!ruleResults.isEmpty()) {
            for (RuleResult result : ruleResults) {
                if (result.isChecked())
                    all.addAll(result.getWordIds());
            }
        }
        if (!all.isEmpty()) {
            Collections.shuffle(all);
            // Clearing the tail sublist shortens the list in place. With a limit of 0 every id is
            // removed, and an empty array (not null) is returned, which callers reject by its
            // length.
            if (all.size() > limit)
                all.subList(limit, all.size()).clear();
            return all.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Takes the word ids of every child whose status is 1, whatever its group's status is, and
     * applies no limit.
     */
    public final String[] collectSubtopicWords() {
        ArrayList<String> all = new ArrayList<>();
        if (!progressItems.isEmpty()) {
            for (ProgressSummary group : progressItems) {
                for (ProgressSummary sub : group.getChildren()) {
                    if (sub.getStatus() == 1)
                        all.addAll(sub.getWordIds());
                }
            }
        }
        if (!all.isEmpty()) {
            return all.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Uses only the first checked group that has ids and returns a shuffled prefix of its ids. For
     * example, 10 ids with a limit of 4 give 4 random ids. The shuffle is applied to the list that
     * getWordIds returns.
     */
    public final String[] collectGroupWords() {
        for (GroupItem item : groupItems) {
            if (item.isChecked() && !item.getWordIds().isEmpty()) {
                Collections.shuffle(item.getWordIds());
                int count = Math.min(limit, item.getWordIds().size());
                return item.getWordIds().subList(0, count).toArray(new String[0]);
            }
        }
        return null;
    }

    /**
     * Sums the ids of all checked rules without applying the limit; for subtopicId 7,
     * updateCountText then shows the limit and the total together.
     */
    public void updateTopicsCount() {
        int count = 0;
        if (ruleResults != null && !ruleResults.isEmpty()) {
            for (RuleResult result : ruleResults) {
                if (result.isChecked())
                    count += result.getWordIds().size();
            }
        }
        int labelRes = appId == 2 ? StringIds.ruleItemsCountWords : StringIds.ruleItemsCountAbc;
        updateCountText(count, labelRes);
    }


    /**
     * A group with status 1 adds its own count and skips its children; any other group adds the
     * counts of its children whose status is not 0. For example, an unselected group with children
     * of 5 (status 1) and 3 (status 0) adds 5.
     */
    public void updateSubtopicsCount() {
        int count = 0;
        if (progressItems != null && !progressItems.isEmpty()) {
            for (ProgressSummary group : progressItems) {
                if (group.getStatus() == 1) {
                    count += group.getCount();
                } else if (group.getChildren() != null && !group.getChildren().isEmpty()) {
                    for (ProgressSummary sub : group.getChildren()) {
                        if (sub.getStatus() == 0) continue;
                        count += sub.getCount();
                    }
                }
            }
        }
        int labelRes = appId == 2 ? StringIds.itemsCountWords : StringIds.itemsCountAbc;
        updateCountText(count, labelRes);
    }

    /**
     * Takes the id count of the first checked group only, which matches collectGroupWords choosing
     * a single group.
     */
    public void updateGroupsCount() {
        int count = 0;
        if (groupItems != null && !groupItems.isEmpty()) {
            for (GroupItem item : groupItems) {
                if (item.isChecked()) {
                    count = item.getWordIds().size();
                    break;
                }
            }
        }
        int labelRes = appId == 2 ? StringIds.itemsCountWords : StringIds.itemsCountAbc;
        updateCountText(count, labelRes);
    }

    /**
     * Opens the items-per-review screen on top of this one under the tag "ItemsPerReview". When
     * that screen reports a change, the limit is reread and the limit label is refreshed. The cast
     * requires the host to be MainActivity.
     */
    public void handleBack() {
        if (getContext() == null)
            return;
        ItemsPerReviewFragment fragment = new ItemsPerReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", appId);
        bundle.putInt("subtopicID", subtopicId);

        fragment.setArguments(bundle);

        FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                AppUtils.isRtlLanguage(getContext()) ? AnimIds.fragmentEnterRtl : AnimIds.fragmentEnter,
                AppUtils.isRtlLanguage(getContext()) ? AnimIds.fragmentExitRtl : AnimIds.fragmentExit
        );
        transaction.add(ResourceIds.fragmentContainer, fragment, "ItemsPerReview").commit();
        fragment.setItemsChangedListener(new ItemsPerReviewFragment.ItemsChangedListener() {
            @Override
            public void onItemsChanged() {
                // The last argument is 1 for subtopicId 3 and 2 otherwise, the same as every other
                // limit read in this class.
                limit = AppPreferences.getSettingInt(context, storedValue, appId, "ir", subtopicId == 3 ? 1 : 2);
                updateCountLabel(rootView);
            }
        });
    }

    /**
     * Chooses the target: for appId 1, reviewType 2 goes to RulesActivity and every other type
     * goes to AbcActivity; any other appId goes to wpActivity. appId 1 starts at once with the ids
     * as extras. Otherwise the ids are turned into word ids, and the activity starts only when the
     * QuestionLoader result arrives.
     */
    public final void launchReview(Context padre, int appId, int reviewType, int gameType, String[] itemsIds) {
        Class<?> activityClass;
        launched = true;
        if (appId == 1) {
            if (reviewType == 2) {
                activityClass = RulesActivity.class;
            } else {
                activityClass = AbcActivity.class;
            }
        } else {
            activityClass = wpActivity.class;
        }
        // The same Intent and extras are shared with the loader callback, which adds more extras
        // before it starts the activity.
        final Intent abcActivity = new Intent(padre, activityClass);
        final Bundle extras = new Bundle();

        extras.putInt("reviewAppID", appId);
        extras.putInt("gameTypeFlag", gameType);
        // Only reviewTypes 1 and 2 attach the ids. For any other type this path starts the
        // activity with just the app id and game type.
        if (appId == 1) {//abc
            if (reviewType == 1) {
                extras.putStringArray("SubtopicsID", itemsIds);
            } else if (reviewType == 2) {
                extras.putStringArray("TopicsID", itemsIds);
            }

            abcActivity.putExtras(extras);
            // Both paths use request code 777.
            startActivityForResult(abcActivity, 777);

            // On UPSIDE_DOWN_CAKE and above, the overload that also takes a background color is used for
            // the transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ((Activity) padre).overridePendingTransition(
                        AppUtils.isRtlLanguage(padre) ? AnimRes.activityEnterRtl : AnimRes.activityEnter,
                        AppUtils.isRtlLanguage(padre) ? AnimRes.activityExitRtl : AnimRes.activityExit,
                        ColorUtils.getColor(padre, ColorIds.transitionBackground)
                );
            } else {
                ((Activity) padre).overridePendingTransition(
                        AppUtils.isRtlLanguage(padre) ? AnimRes.activityEnterRtl : AnimRes.activityEnter,
                        AppUtils.isRtlLanguage(padre) ? AnimRes.activityExitRtl : AnimRes.activityExit
                );
            }
        } else {
            // The field appId is used here, while LoadTaskParams below gets this method's appId
            // parameter.
            ArrayList words = AppUtils.getWordIds(this.appId, itemsIds);
            final DelayedDialog progressDialog = new DelayedDialog();
            // The dialog appears only if loading takes longer than 500 ms, and it is dismissed
            // first thing in the callback, whatever the result is.
            progressDialog.showDelayed(padre, 500L);
            loader = new QuestionLoader(padre, 9, AppUtils.getOrCreateStoredValue(padre), AppUtils.getLanguageId(padre));
            loader.setResultListener(new QuestionLoader.ResultListener() {
                @Override
                public void onResult(ArrayList resultList) {
                    progressDialog.dismiss();
                    // A null result starts nothing, although launched has already been set to
                    // true.
                    if (resultList == null) {
                        return;
                    }
                    // Guards startActivityForResult, which throws when the fragment is no longer
                    // attached to its activity.
                    if (!isAdded()) {
                        return;
                    }

                    // The word list and reviewType are added only in this loader path.
                    extras.putParcelable("listWordsID", new WordListParcel(resultList));
                    extras.putInt("reviewType", reviewType);
                    abcActivity.putExtras(extras);
                    startActivityForResult(abcActivity, 777);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ((Activity) padre).overridePendingTransition(
                                AppUtils.isRtlLanguage(padre) ? AnimRes.activityEnterRtl : AnimRes.activityEnter,
                                AppUtils.isRtlLanguage(padre) ? AnimRes.activityExitRtl : AnimRes.activityExit,
                                ColorUtils.getColor(padre, ColorIds.transitionBackground)
                        );
                    } else {
                        ((Activity) padre).overridePendingTransition(
                                AppUtils.isRtlLanguage(padre) ? AnimRes.activityEnterRtl : AnimRes.activityEnter,
                                AppUtils.isRtlLanguage(padre) ? AnimRes.activityExitRtl : AnimRes.activityExit
                        );
                    }
                }
            });
            loader.execute(new LoadTaskParams(appId, words));

        }
    }

    /**
     * Cancels both loads with interruption, so their results will not rebuild a destroyed view,
     * and then reports through the callback whether launchReview ran.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (loader != null) {
            loader.cancel(true);
        }
        if (callbackHolder != null && callbackHolder.callback != null) {
            callbackHolder.callback.onFinished(launched);
        }
    }

    /**
     * Walks the fragment list in reverse order and stops at the first fragment tagged
     * ItemsPerReview, InfoReview or OptionsReview (ignoring case). If it finds one, that screen is
     * closed instead of this one. Otherwise an event is posted on the default EventBus and this
     * fragment is removed.
     */
    public void backToPrevious() {
        // The cast requires context to be set, which onViewCreated does, and the host to be a
        // FragmentActivity.
        List<Fragment> fragmentList = ((FragmentActivity) context).getSupportFragmentManager().getFragments();
        Fragment itemsFragment = null;

        if (!fragmentList.isEmpty()) {
            Collections.reverse(fragmentList);

            for (Fragment f : fragmentList) {
                if (f != null) {
                    if (f.getTag() != null) {
                        if (f.getTag().equalsIgnoreCase("ItemsPerReview") || f.getTag().equalsIgnoreCase("InfoReview") || f.getTag().equalsIgnoreCase("OptionsReview")) {
                            itemsFragment = f;
                        } else {
                            itemsFragment = null;
                        }
                    } else {
                        itemsFragment = null;
                    }

                    if (itemsFragment != null) {
                        break;
                    }
                }
            }
        }

        if (itemsFragment != null) {
            // A match tagged InfoReview is neither type, so nothing is closed and this fragment
            // stays.
            if (itemsFragment instanceof ItemsPerReviewFragment) {
                ((ItemsPerReviewFragment) itemsFragment).close();
            } else if (itemsFragment instanceof OptionsReviewFragment) {
                ((OptionsReviewFragment) itemsFragment).close();
            }
        } else {
            EventBus.getDefault().post(new AppEvent(7));
            AppUtils.removeFragment(getActivity(), this);
        }
    }

    /**
     * Shows or hides the loading animation and the info layout. The info layout changes only when
     * the animation view is found. The animation is loaded and played when it is made visible and
     * cancelled otherwise, and its alpha fades over 650 ms.
     */
    public void setAnimationVisibility(View view, int lottie_visibility, int info_visibility) {
        if (view == null || context == null)
            return;

        View layoutButton = view.findViewById(ResourceIds.infoLayout);
        LottieAnimationView lottieAnimationView = view.findViewById(ResourceIds.loadingAnimation);
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(lottie_visibility);

            if (lottie_visibility == View.VISIBLE) {
                lottieAnimationView.setAnimation(AppUtils.getLoadingAnimationName(context));
                lottieAnimationView.playAnimation();
            } else {
                lottieAnimationView.cancelAnimation();
            }

            lottieAnimationView.animate().alpha(lottie_visibility == View.VISIBLE ? 1 : 0).setDuration(650).start();
            layoutButton.setVisibility(info_visibility);
        }
    }

    /**
     * Goes through getCallbackHolder so the holder exists before the callback is stored.
     */
    public void setReviewCallback(ReviewCallback callback) {
        getCallbackHolder().callback = callback;
    }

    /**
     * Uses a plain click listener that does not check the button's alpha. It needs more than 2
     * checked subtopics, that is at least 3, and then starts an abc review with reviewType 1
     * (SubtopicsID) and game type 3; otherwise a dialog explains the minimum of 3.
     */
    public void setRandomClickListener(final Context padre) {
        if (optionsLayout != null) {
            optionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] selectedIds = collectSelectedIds();
                    if (selectedIds != null && selectedIds.length > 2) {
                        launchReview(padre, 1, 1, 3, selectedIds);
                    } else {
                        new MessageDialog().showTitledMessage(padre, getResources().getString(StringIds.notEnoughItemsTitle, "3"), getResources().getString(StringIds.notEnoughItemsMessage, "3"));
                    }
                }
            });
        }
    }

    /**
     * Starts only when the start button's alpha is exactly 1. A dimmed button, or one still
     * fading, ignores the click. reviewType 7 attaches no id extra for appId 1 and uses the loader
     * path for other apps.
     */
    public void bindTopicClick(final Context padre, final int appId) {
        if (optionsLayout != null) {
            new TouchFadeListener(optionsLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    if (optionsLayout.getAlpha() == 1) {
                        String[] randomTopicIds = collectRandomTopicWords();
                        if (randomTopicIds != null && randomTopicIds.length > 0) {
                            launchReview(padre, appId, 7, 9, randomTopicIds);
                        }
                    }
                    return false;
                }
            });
        }

    }

    /**
     * The session's subtopicId is passed in as direction and becomes the reviewType.
     */
    public void bindSubtopicClick(final Context padre, final int appId, final int direction) {
        if (optionsLayout != null) {
            new TouchFadeListener(optionsLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    if (optionsLayout.getAlpha() == 1) {
                        String[] subtopicIds = collectSubtopicWords();
                        if (subtopicIds != null && subtopicIds.length > 0) {
                            launchReview(padre, appId, direction, 9, subtopicIds);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The ids are fixed when this is bound, so the appId 1 topic branch binds again after every
     * check change. It starts RulesActivity (reviewType 2) with TopicsID and does not check
     * whether the array is empty.
     */
    public void bindWordsClick(final Context padre, final String[] words) {
        if (optionsLayout != null) {
            new TouchFadeListener(optionsLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    if (optionsLayout.getAlpha() == 1) {
                        launchReview(padre, 1, 2, 4, words);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Each bind* call wraps optionsLayout in a new TouchFadeListener; launches use reviewType 3
     * with the ids from collectGroupWords.
     */
    public void bindGroupClick(final Context padre, final int appId) {
        if (optionsLayout != null) {
            new TouchFadeListener(optionsLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    if (optionsLayout.getAlpha() == 1) {
                        String[] wordIds = collectGroupWords();
                        if (wordIds != null && wordIds.length > 0) {
                            launchReview(padre, appId, 3, 9, wordIds);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * For subtopicIds 3 and 7 the label shows "limit/count" once count exceeds limit; for example,
     * 12 with a limit of 5 shows "5/12". Other kinds show the count alone.
     */
    public void updateCountText(int count, int template) {
        if (countLabel != null) {
            if (subtopicId == 3 || subtopicId == 7)
                countLabel.setTextHtml(context.getResources().getString(template, count > limit ? limit + "/" + count : String.valueOf(count)));
            else
                countLabel.setTextHtml(context.getResources().getString(template, String.valueOf(count)));
        }

        // For subtopicId 1, at least 3 records must be loaded and at least 3 checked; every other
        // kind needs at least one item counted. 1 means enabled and -1 means dimmed.
        int buttonState = subtopicId == 1 ? (selectedRecords.size() >= 3 && count >= 3) ? 1 : -1 : (count > 0 ? 1 : -1);

        updateButtonAlpha(buttonState);
    }

    public void updateButtonAlpha(int buttonState) {
        if (optionsLayout != null) {
            // The start listeners compare alpha with exactly 1, so a target of 0.6 blocks them.
            float target = buttonState == 1 ? 1f : 0.6f;

            // The animation runs only when the alpha is not already at the target, and it takes
            // 260 ms.
            if (optionsLayout.getAlpha() != target) {
                optionsLayout.animate().alpha(target).setDuration(260).start();
            }
        }
    }

    /**
     * Hides the limit text by default. For subtopicIds 3 and 7 it fills the text with the current
     * limit and shows it once groups (kind 3) or rules have been loaded.
     */
    public final void updateCountLabel(View view) {
        if (view == null || context == null) return;

        TextView counter = view.findViewById(ResourceIds.limitText);
        if (counter == null) return;

        counter.setVisibility(View.GONE);
        if (subtopicId == 3 || subtopicId == 7) {
            counter.setText(context.getResources().getString(appId == 2 ? StringIds.itemsLimitWords : StringIds.itemsLimitAbc, String.valueOf(limit)));
            counter.setVisibility((subtopicId == 3 && !groupItems.isEmpty()) || !ruleResults.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public CallbackHolder getCallbackHolder() {
        if (callbackHolder != null)
            return callbackHolder;

        return callbackHolder = new CallbackHolder();
    }

    /**
     * A mutable box, so a callback can be registered before or after onDestroyView reads it.
     */
    public static class CallbackHolder {
        public ReviewCallback callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only selectedRecords is saved; the other lists are loaded again by ReviewLoadTask.
        outState.putSerializable("abcItems", new ItemsHolder(selectedRecords));
    }

    /** The screen onViewCreated reads: header (back, title, settings), counts and the start button. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(app.res2.R.layout.fragment_review_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Many methods here return early or fail while context is null, so it must be set before
        // anything else.
        context = getContext();
        rootView = view;
        storedValue = AppUtils.getOrCreateStoredValue(context);
        delayedDialog = new DelayedDialog();

        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("subtopicID");
        }

        // Records restored here take priority over freshly loaded ones, which keeps the user's
        // checks across recreation.
        if (savedInstanceState != null) {
            ItemsHolder itemsHolder = (ItemsHolder) savedInstanceState.getSerializable("abcItems");
            if (itemsHolder != null && itemsHolder.getItems() != null) {
                selectedRecords = itemsHolder.getItems();
            }
        }

        limit = AppPreferences.getSettingInt(context, storedValue, appId, "ir", subtopicId == 3 ? 1 : 2);

        TextView title = view.findViewById(ResourceIds.titleText);
        title.setText(getResources().getString(StringIds.reviewTitle));

        // Runs before loading, when the lists are still empty, so the limit text stays hidden
        // until onResult calls this again.
        updateCountLabel(view);

        RelativeLayout backButton = view.findViewById(ResourceIds.backButton);
        RelativeLayout settingsButton = view.findViewById(ResourceIds.settingsButton);
        ImageView lLeaveSmall = view.findViewById(ResourceIds.settingsIcon);

        new TouchFadeListener(backButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                backToPrevious();
                return false;
            }
        });

        // Kinds 3 and 7 have an item-limit screen; the others have an options screen.
        lLeaveSmall.setImageResource(subtopicId == 3 || subtopicId == 7 ? DrawableIds.itemsLimitIcon : DrawableIds.optionsIcon);

        new TouchFadeListener(settingsButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (getContext() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppID", appId);
                    bundle.putInt("subtopicID", subtopicId);
                    FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
                    // The limit kinds open a FavoriteRef screen. Its item changes reread the limit
                    // and recount the matching list, so the "limit/count" text stays current.
                    if (subtopicId == 3 || subtopicId == 7) {
                        FavoriteRef controller = new FavoriteRef(getContext(), appId, subtopicId);
                        controller.show();
                        controller.getItemsFragment().setItemsChangedListener(new ItemsPerReviewFragment.ItemsChangedListener() {
                            @Override
                            public void onItemsChanged() {
                                limit = AppPreferences.getSettingInt(getContext(), storedValue, appId, "ir", subtopicId == 3 ? 1 : 2);
                                updateCountLabel(rootView);
                                if (subtopicId == 3) {
                                    updateGroupsCount();
                                } else if (subtopicId == 7) {
                                    updateTopicsCount();
                                }
                            }
                        });
                    } else if (AppUtils.getOptionsAvailability(getActivity()) != 0) {
                        Fragment fragment = new OptionsReviewFragment();
                        fragment.setArguments(bundle);

                        transaction.setCustomAnimations(AppUtils.isRtlLanguage(getContext()) ? AnimIds.fragmentEnterRtl : AnimIds.fragmentEnter, AppUtils.isRtlLanguage(getContext()) ? AnimIds.fragmentExitRtl : AnimIds.fragmentExit);
                        transaction.add(ResourceIds.fragmentContainer, fragment, "OptionsReview").commit();
                    } else {
                        MessageDialog infoDialog = new MessageDialog();
                        infoDialog.showTitledMessage(getActivity(), getString(StringIds.optionsUnavailableTitle), getString(StringIds.optionsUnavailableMessage));
                    }
                }
                return false;
            }
        });

        optionsLayout = view.findViewById(ResourceIds.startButton);
        // Starts dimmed until a count enables it, except for subtopicId 1, which starts at full
        // opacity and is not gated by alpha.
        if (subtopicId != 1) {
            optionsLayout.setAlpha(0.6f);
        }
        countLabel = view.findViewById(ResourceIds.countText);

        // The items of this kind (session appId, list type subtopicId), each a row the user
        // checks; the kind's count and start button read the checked ones.
        final LinearLayout itemsContainer = view.findViewById(ResourceIds.itemsContainer);
        // The loading animation stays visible and the info layout stays hidden until the load
        // result arrives.
        setAnimationVisibility(view, View.VISIBLE, View.GONE);
        loadTask = new ReviewLoadTask(context, SubscriptionManager.getInstance(context).isCurrentStatusActive(storedValue));
        loadTask.setResultListener(new ReviewLoadTask.ResultListener() {
            @Override
            public void onResult(ReviewResult result) {
                // The view may already be destroyed; without this guard the rows would be added to
                // a detached layout.
                if (!isAdded()) return;
                setAnimationVisibility(rootView, View.GONE, View.VISIBLE);
                if (subtopicId == 1) {
                    // Loaded subtopics are used only when none were restored from saved state.
                    if (selectedRecords.isEmpty()) selectedRecords = result.getSubtopics();
                    for (final ReviewRecord record : selectedRecords)
                        addItemRow(itemsContainer, record.getTitle(), record.isChecked(), (box, checked) -> {
                            record.setChecked(checked);
                            // The checked count comes from collectSelectedIds, where null means 0.
                            updateCountText(collectSelectedIds() == null ? 0 : collectSelectedIds().length, StringIds.itemsCountAbc);
                        });
                    // This branch sets its start listener once; it reads the records each time the
                    // button is clicked.
                    setRandomClickListener(context);
                } else if (appId == 1) {
                    // The alphabet's topics: the start button is bound again to the checked ones.
                    final ArrayList<ReviewItem> topics = result.getTopics();
                    for (final ReviewItem topic : topics)
                        addItemRow(itemsContainer, topic.getTitle(), topic.isChecked(), (box, checked) -> {
                            topic.setChecked(checked);
                            ArrayList<String> ids = new ArrayList<>();
                            for (ReviewItem item : topics) if (item.isChecked()) ids.add(String.valueOf(item.getId()));
                            updateCountText(ids.size(), StringIds.itemsCountAbc);
                            bindWordsClick(context, ids.toArray(new String[0]));
                        });
                } else if (subtopicId == 3) {
                    groupItems = result.getGroups();
                    for (final GroupItem item : groupItems)
                        addItemRow(itemsContainer, item.getTitle(), item.isChecked(), (box, checked) -> { item.setChecked(checked); updateGroupsCount(); });
                    updateGroupsCount();
                    bindGroupClick(context, appId);
                } else if (subtopicId == 7) {
                    ruleResults = result.getRules();
                    for (final RuleResult rule : ruleResults)
                        addItemRow(itemsContainer, rule.getTitle(), rule.isChecked(), (box, checked) -> { rule.setChecked(checked); updateTopicsCount(); });
                    updateTopicsCount();
                    bindTopicClick(context, appId);
                } else {
                    progressItems = result.getLessons();
                    // A group counts whole only while it is selected, so unchecking a subtopic
                    // unselects its group.
                    for (final ProgressSummary group : progressItems)
                        for (final ProgressSummary sub : group.getChildren())
                            addItemRow(itemsContainer, group.getTitle() + ": " + sub.getTitle(), sub.getStatus() == 1, (box, checked) -> {
                                // Status 1 means checked and 0 unchecked, the values the count and
                                // collect methods test for.
                                sub.setStatus(checked ? 1 : 0);
                                if (!checked) group.setStatus(0);
                                updateSubtopicsCount();
                            });
                    updateSubtopicsCount();
                    bindSubtopicClick(context, appId, subtopicId);
                }
                // Runs after the lists are filled, because the limit text's visibility depends on
                // groupItems and ruleResults.
                updateCountLabel(rootView);
            }
        });
        // The arguments are the stored value, the app id and the list type, in that order.
        loadTask.execute(storedValue, appId, subtopicId);
    }

    /** A row of the loaded items: a check box whose changes go to the given listener. */
    public void addItemRow(LinearLayout container, String title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        // Uses the context field, so this works only after onViewCreated has set it.
        CheckBox box = new CheckBox(context);
        box.setText(title);
        box.setChecked(checked);
        // The listener is attached after setChecked, so the initial state does not trigger a
        // recount.
        box.setOnCheckedChangeListener(listener);
        container.addView(box);
    }
}
