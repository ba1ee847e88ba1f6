/*
 * Shows a list of review tasks in a RecyclerView and turns taps on its rows into dialogs, purchase
 * flows or game launches. The rows come from TaskHelper, built from the stored value, the online
 * state and the course-access check. loadItems runs on every resume and compares the new list with
 * the previous one, so the adapter is only updated when something it tracks has changed. startGame
 * collects word ids for the task, loads questions and starts wpActivity for a result with request
 * code 777. It then sets refreshOnResume, so the next onResume forces a full rebuild. The fragment
 * stays registered on the default EventBus from onStart until onDestroyView.
 */
package app.review.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.SupportTicketHelper;

import app.adapter.LessonAdapter;
import app.challenge.ChallengeDialog;
import app.challenge.ChallengeManager;
import events.GameEvent;
import app.billing.GameProgress;
import app.billing.QuestionLoader;
import app.billing.SubscriptionManager;
import events.MessageEvent;
import models.ReviewItem;
import models.ReviewListEvent;
import app.tasks.LoadTaskParams;
import app.model.WordListParcel;
import app.res2.AnimRes;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import res.LayoutIds;
import app.res2.ResourceIds;
import app.res2.StringIds;
import app.task.TaskHelper;
import app.review.model.GroupItem;
import app.review.model.RuleResult;
import app.review.model.ProgressSummary;

import java.util.ArrayList;
import java.util.Collections;

import dialogs.DelayedDialog;
import dialogs.InfoDialog3;
import dialogs.MessageDialog2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReviewListFragment extends Fragment {

    /**
     * Last list handed to the adapter. It is null until the first loadItems, so that call always
     * builds fresh data, and it is replaced with a new list rather than edited when a change is
     * found.
     */
    public ArrayList<ReviewItem> items;
    /**
     * Created lazily by the first loadItems that has a view, and cleared in onDestroyView so that
     * a recreated view gets its own adapter and listener.
     */
    public LessonAdapter adapter;
    /**
     * Set after a game is launched and read once by onResume as forceUpdate, then reset to false.
     */
    public boolean refreshOnResume = false;
    /**
     * Kept from onViewCreated because onResume and startGame reload without a view argument. While
     * it is null, loadItems returns at once.
     */
    public View rootView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentReviewList, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onStart. onStart can run again while the view is alive,
        // and unregistering happens only here, so the register call there is guarded by
        // isRegistered.
        EventBus.getDefault().unregister(this);
        // Dropping the adapter makes the next loadItems bind the RecyclerView of the new view
        // instead of updating an adapter whose view is gone.
        adapter = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus rejects a second registration of the same subscriber, so the check keeps
        // repeated onStart calls from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        // The flag is consumed here, so only the first resume after a game launch forces a
        // rebuild. Later resumes compare the lists instead.
        loadItems(rootView, refreshOnResume);
        refreshOnResume = false;
        super.onResume();
    }

    public final void loadItems(View view, boolean forceUpdate) {
        // Returns when there is no view yet, when the fragment is detached, or when the host is
        // finishing. The cast assumes the fragment's context is an Activity.
        if (view == null || getContext() == null || ((Activity) getContext()).isFinishing())
            return;

        TaskHelper helper = new TaskHelper(getContext());

        // The same stored value is passed to buildItems below, so access and items are worked out
        // for the same key.
        boolean hasSub = SubscriptionManager.getInstance(getContext()).hasActiveCourseAccess(AppUtils.getOrCreateStoredValue(getContext()));

        boolean isOnline = AppUtils.checkActivityState(getContext());

        // Starts as true, so a first or forced build always counts as changed.
        boolean dataChanged = true;
        if (items == null || forceUpdate) {
            items = helper.buildItems(getContext(), AppUtils.getOrCreateStoredValue(getContext()), isOnline, hasSub);
        } else {
            ArrayList<ReviewItem> newData = helper.buildItems(getContext(), AppUtils.getOrCreateStoredValue(getContext()), isOnline, hasSub);
            // Lists of different sizes count as changed without a per-item check. The loop below
            // only runs for equal sizes, so the index is valid in both lists.
            dataChanged = items.size() != newData.size();
            if (!dataChanged) {
                for (int i = 0; i < items.size(); i++) {
                    // Only type, state and progress are compared at each position. For example,
                    // old progress 40 and new progress 60 at index 0 sets dataChanged and stops
                    // the loop. A difference in any other field alone keeps the old items.
                    if (items.get(i).type != newData.get(i).type || items.get(i).state != newData.get(i).state || items.get(i).progress != newData.get(i).progress) {
                        dataChanged = true;
                        break;
                    }
                }
            }

            if (dataChanged) {
                // The new data is copied into a fresh list, so items and newData are separate list
                // objects.
                items = new ArrayList<>(newData);
            }
        }

        // The adapter and its click listener are created only once per fragment view. Later
        // calls only hand over the new items, and only when dataChanged is true. The view used
        // inside the listener is the one passed to the call that created the adapter.
        if (adapter == null) {
            // Runs only while the adapter is null, which is the first load after onViewCreated.
            RecyclerView recyclerView = view.findViewById(ResourceIds.reviewList);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // hasSub is fixed when the adapter is created. Later loads only pass the new items
            // through updateItems.
            adapter = new LessonAdapter(getContext(), hasSub, items);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new LessonAdapter.OnLessonActionListener() {
                @Override
                public void onItemClick(ReviewItem item) {
                    // The listener can fire after the fragment has been detached, when there is no
                    // context left to show dialogs with.
                    if (getContext() == null) return;

                    // Type 5 rows always get the trial dialog, locked or not. Other locked rows
                    // get the premium dialog. Both paths return before any game can start.
                    if (item.locked || item.type == 5) {
                        if (item.type == 5) {
                            // The trial is offered only when the subscription with the "freetrial"
                            // tag is not recorded in purchases and no other course access is
                            // active. The flag picks both the second button text and what onClose
                            // does.
                            boolean offerFreeTrial = AppPreferences.isNotInPurchases(getActivity(), "com.fel.one.subscription", "freetrial") && !SubscriptionManager.getInstance(getActivity()).hasOtherCourseAccess();
                            MessageDialog2 dialog = new MessageDialog2(getContext());
                            dialog.showWithImage(getResources().getString(StringIds.trialTitle),
                                    getResources().getString(StringIds.trialMessage),
                                    getResources().getString(StringIds.trialFirstButton),
                                    getResources().getString(offerFreeTrial ? StringIds.trialStartButton : StringIds.trialSubscribeButton),
                                    true, getTypeResId(item.type));
                            dialog.setCloseListener(new MessageDialog2.CloseListener() {
                                @Override
                                public void onClose() {
                                    // With the trial on offer, closing the dialog starts a
                                    // purchase for the yearly free-trial product. Otherwise a
                                    // GameEvent(3, 1) is posted for another subscriber to handle.
                                    if (offerFreeTrial) {
                                        BillingManager billingManager = new BillingManager(getActivity());
                                        billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                                            @Override
                                            public void onPurchaseFailed(BillingResult billingResult) {

                                            }

                                            @Override
                                            public void onPurchase(Purchase purchase) {
                                                // Forces a rebuild through the view captured by this
                                                // listener. Because the adapter already exists, this
                                                // ends in updateItems.
                                                refreshList(ReviewListFragment.this, view, true);
                                            }
                                        });

                                        // The product details are looked up by the same product id
                                        // used in the purchases check above.
                                        billingManager.startPurchaseCheck(getActivity(), SubscriptionManager.getInstance(getContext()).loadProductDetails("com.fel.one.subscription").getYearlyFreeTrial());
                                    } else {
                                        EventBus.getDefault().post(new GameEvent(3, 1));
                                    }
                                }
                            });
                        } else {
                            MessageDialog2 dialog = new MessageDialog2(getContext());
                            dialog.showWithImage(getResources().getString(StringIds.premiumTitle),
                                    getResources().getString(StringIds.premiumMessage),
                                    getResources().getString(StringIds.premiumFirstButton),
                                    getResources().getString(StringIds.premiumSecondButton),
                                    true, DrawableIds.premiumImage);

                            dialog.setCloseListener( new MessageDialog2.CloseListener() {
                                @Override
                                public void onClose() {
                                    // Posted as sticky, so a subscriber that registers after the
                                    // post still receives the event.
                                    EventBus.getDefault().postSticky(new MessageEvent(201));
                                }
                            });
                        }
                        return;
                    }

                    if (item.type == 6) {
                        // No challenge started yet: let the main screen handle it
                        if (new ChallengeManager().getStartTime(getContext()) == 0L) {
                            // A start time of 0 means no challenge has begun, so this event is
                            // posted instead of opening the challenge dialog.
                            EventBus.getDefault().post(new GameEvent(34));
                            return;
                        }
                        // The cast assumes the fragment is hosted by MainActivity.
                        new ChallengeDialog().showDialog(((MainActivity) getContext()).getSupportFragmentManager());
                        return;
                    }

                    if (item.type == 7) {
                        Toast.makeText(getContext(), "Open Find Words Game", Toast.LENGTH_LONG).show();
                        return;
                    }


                    // State 3 shows an info dialog, state 2 asks for confirmation before starting,
                    // and state 1 starts at once. Any other state does nothing on a tap.
                    if (item.state == 3) {
                        InfoDialog3 dialog = new InfoDialog3();
                        dialog.showImageMessageDefault(getContext(), getTypeResId(item.type), getResources().getString(StringIds.unavailableTitle), getResources().getString(StringIds.unavailableMessage));
                    } else if (item.state == 2) {
                        MessageDialog2 dialog = new MessageDialog2(getContext());
                        dialog.showWithImage(getResources().getString(StringIds.confirmTitle),
                                getResources().getString(StringIds.confirmMessage),
                                getResources().getString(StringIds.confirmFirstButton),
                                getResources().getString(StringIds.confirmSecondButton),
                                true, getTypeResId(item.type));
                        dialog.setCloseListener( new MessageDialog2.CloseListener() {
                            @Override
                            public void onClose() {
                                // The confirmed start runs from the dialog's close callback, not
                                // from the tap itself.
                                startGame(item);
                            }
                        });
                    } else if (item.state == 1) {
                        startGame(item);
                    }
                }

                @Override
                public void onStatusChanged(int status) {
                    // Only status 6 is acted on; it opens a help article by its numeric id. Other
                    // statuses are ignored.
                    if (status == 6) {
                        new SupportTicketHelper(getContext()).showArticle(getContext(), 5925535031697L);
                    }
                }
            });

            // The first bind drops alpha to 0.6 at once and then fades the list in to full opacity
            // over 150 ms.
            recyclerView.animate().alpha(0.6f).setDuration(0).start();
            recyclerView.animate().alpha(1f).setDuration(150).start();
        } else if (dataChanged) {
            adapter.updateItems(items);
        }
    }

    /**
     * Static forwarder to the instance field, called from inside the question loader's listener in
     * startGame.
     */
    public static void setRefreshOnResume(ReviewListFragment fragment, boolean refreshOnResume) {
        fragment.refreshOnResume = refreshOnResume;
    }

    public static int getTypeResIdOf(ReviewListFragment fragment, int type){
        return fragment.getTypeResId(type);
    }

    /**
     * Maps an item type to the image shown in its dialogs. Types 4 and 5 share one image, and any
     * other type returns 0, which is then passed on as the image id.
     */
    public final int getTypeResId(int type) {
        if (type == 2) {
            return DrawableIds.reviewTopicImage;
        } else if (type == 3) {
            return DrawableIds.reviewLearningImage;
        } else if (type == 4 || type == 5) {
            return DrawableIds.reviewWordsImage;
        } else if (type == 6) {
            return DrawableIds.challengeImage;
        } else if (type == 7) {
            return DrawableIds.findWordsImage;
        }
        return 0;
    }

    /**
     * Static forwarder to loadItems, used by the purchase listener with the view it captured.
     */
    public static void refreshList(ReviewListFragment fragment, View view, boolean forceUpdate){
        fragment.loadItems(view, forceUpdate);
    }

    public static void startGameOf(ReviewListFragment fragment, ReviewItem item) {
        fragment.startGame(item);
    }

    public final void startGame(ReviewItem item) {
        ReviewItem objReview = item;

        // All later branches read from the row's task, so a ReviewItem without a task cannot be
        // started.
        int taskTypeID = objReview.task.taskId;
        int category = objReview.task.category;
        int itemDay = objReview.task.day;

        // The task belongs to another day: rebuild the list instead of starting it
        if (itemDay > 0 && itemDay != AppUtils.getTodayDayNumber()) {
            new TaskHelper(getContext()).onStart(getContext());

            loadItems(rootView, true);

            return;
        }

        // Type 3 first applies the learning state for the task's app id and then opens learning.
        // This happens only when the host is MainActivity.
        if (objReview.type == 3) {
            if (getActivity() instanceof MainActivity) {
                AppUtils.applyLearningState(getContext(), objReview.task.appId);

                ((MainActivity) getActivity()).openLearning();
            }
        } else if (objReview.type == 2) {
            if (getContext() != null) {
                // Index 0 holds the topic title and index 1 the subtopic title, as they are put
                // into the bundle below.
                String[] arrTranslationMiniGameContext = AppUtils.getTopicTranslations(getContext(), objReview.task.appId, objReview.task.topic, objReview.task.subtopic, AppUtils.getLanguageId(getContext()));

                Intent intent = new Intent(getContext(), wpActivity.class);
                Bundle bundle = new Bundle();

                bundle.putInt("gameTypeFlag", 8);
                bundle.putInt("reviewAppID", objReview.task.appId);

                bundle.putInt("TopicID", objReview.task.topic);
                bundle.putInt("SubtopicID", objReview.task.subtopic);

                bundle.putString("TopicTitleGame", arrTranslationMiniGameContext[0]);
                bundle.putString("SubtopicTitleGame", arrTranslationMiniGameContext[1]);

                bundle.putInt("colorTheme", 1);

                // This loader also gets the game progress for the app id and the language
                // settings. loadAll returns the words directly, unlike the listener-based load
                // used for the other task types.
                QuestionLoader wordsLoader = new QuestionLoader(getContext(), 8, AppUtils.getOrCreateStoredValue(getContext()), AppUtils.getLanguageId(getContext()), new GameProgress(getContext()).getProgress(objReview.task.appId), objReview.task.topic, objReview.task.subtopic, AppPreferences.getLanguageSettings(getContext()));
                ArrayList someLoadedWords = wordsLoader.loadAll(objReview.task.appId);

                WordListParcel test = new WordListParcel(someLoadedWords);

                bundle.putParcelable("listWordsID", test);

                intent.putExtras(bundle);

                ((MainActivity) getContext()).startActivityForResult(intent, 777);

                //open activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ((MainActivity) getContext()).overridePendingTransition(AppUtils.isRtlLanguage(getContext()) ? AnimRes.enterRtl : AnimRes.enter, AppUtils.isRtlLanguage(getContext()) ? AnimRes.exitRtl : AnimRes.exit, ContextCompat.getColor(getContext(), ColorIds.transitionBackground));
                } else {
                    ((MainActivity) getContext()).overridePendingTransition(AppUtils.isRtlLanguage(getContext()) ? AnimRes.enterRtl : AnimRes.enter, AppUtils.isRtlLanguage(getContext()) ? AnimRes.exitRtl : AnimRes.exit);
                }

                // On return from the game, the next onResume rebuilds the list with forceUpdate
                // set to true.
                refreshOnResume = true;
            }
        } else {
            // The same stored value is used for the group lookups and for the question loader
            // below.
            int storedValue = AppUtils.getOrCreateStoredValue(getContext());
            TaskHelper helper = new TaskHelper(getContext());
            String[] strWordsID = null;

            // Subcategories 3 and 7 shuffle their word ids. Subcategories 4 and 5 take the ids of
            // the first child in order. Any other subcategory leaves strWordsID null, so nothing
            // is launched.
            switch (objReview.task.subcategory) {
                case 3: {
                    GroupItem group = helper.findSecondaryGroup(getContext(), storedValue, objReview.task.appId);
                    if (group != null) {
                        Collections.shuffle(group.getWordIds());
                        strWordsID = new String[group.getWordIds().size()];
                        // subList(0, size) covers the whole list, so all shuffled ids are copied.
                        // For example, 12 ids give an array of length 12.
                        strWordsID = group.getWordIds().subList(0, group.getWordIds().size()).toArray(strWordsID);
                    }
                }
                break;
                case 4: {
                    ProgressSummary group = helper.findPrimaryGroup(getContext(), storedValue, objReview.task.appId, objReview.task.levels);
                    if (group != null) {
                        // Only the first group's word ids are used, so getChildren() must not be
                        // empty.
                        strWordsID = new String[group.getChildren().get(0).getWordIds().size()];
                        strWordsID = group.getChildren().get(0).getWordIds().toArray(strWordsID);
                    }
                }
                break;
                case 5: {
                    ProgressSummary group = helper.findAlternativeGroup(getContext(), storedValue, objReview.task.appId, objReview.task.levels);
                    if (group != null) {
                        // Only the first group's word ids are used, so getChildren() must not be
                        // empty.
                        strWordsID = new String[group.getChildren().get(0).getWordIds().size()];
                        strWordsID = group.getChildren().get(0).getWordIds().toArray(strWordsID);
                    }
                }
                break;
                case 7: {
                    RuleResult result = helper.findSuitableTask(getContext(), storedValue, objReview.task.appId, objReview.task.levels);
                    if (result != null) {
                        Collections.shuffle(result.getWordIds());
                        result.getWordIds().size();
                        strWordsID = new String[result.getWordIds().size()];
                        strWordsID = result.getWordIds().toArray(strWordsID);
                    }
                }
                break;
            }

            // The array stays null when no group or result was found, and the tap then has no
            // effect.
            if (strWordsID != null) {
                final DelayedDialog dialog = new DelayedDialog();
                dialog.showDelayed(getContext(), 500L);

                QuestionLoader wordsLoader = new QuestionLoader(getContext(), 9, storedValue, AppUtils.getLanguageId(getContext()));
                wordsLoader.setResultListener(new QuestionLoader.ResultListener() {
                    @Override
                    public void onResult(ArrayList result) {
                        // The wait dialog is cancelled first, so it closes even when the result is
                        // null or the fragment has been detached.
                        dialog.cancel();
                        // Loading can finish after the fragment is detached, when getContext would
                        // be null and the launch below would fail.
                        if (result == null || !isAdded()) {
                            return;
                        }

                        Intent intent = new Intent(getContext(), wpActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("reviewAppID", objReview.task.appId);
                        bundle.putInt("gameTypeFlag", 9);
                        bundle.putParcelable("listWordsID", new WordListParcel(result));
                        // The subcategory that chose the word ids is passed on as reviewType.
                        bundle.putInt("reviewType", objReview.task.subcategory);

                        intent.putExtras(bundle);

                        // Started from the fragment rather than the activity, as topic games are,
                        // so Android routes the result for request code 777 to this fragment's
                        // onActivityResult.
                        ReviewListFragment.this.startActivityForResult(intent, 777);

                        //open activity
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ((Activity) getContext()).overridePendingTransition(AppUtils.isRtlLanguage(getContext()) ? AnimRes.enterRtl : AnimRes.enter, AppUtils.isRtlLanguage(getContext()) ? AnimRes.exitRtl : AnimRes.exit, ContextCompat.getColor(getContext(), ColorIds.transitionBackground));
                        } else {
                            ((Activity) getContext()).overridePendingTransition(AppUtils.isRtlLanguage(getContext()) ? AnimRes.enterRtl : AnimRes.enter, AppUtils.isRtlLanguage(getContext()) ? AnimRes.exitRtl : AnimRes.exit);
                        }

                        setRefreshOnResume(ReviewListFragment.this, true);
                    }
                });

                LoadTaskParams[] params = new LoadTaskParams[1];
                // A single parameter carries the app id and entries built from the app id and the
                // selected word ids. Its questions come back through the listener set above.
                params[0] = new LoadTaskParams(objReview.task.appId, AppUtils.buildIdEntries(objReview.task.appId, strWordsID));

                wordsLoader.execute(params);
            }
        }
    }

    /**
     * Because sticky is true, EventBus delivers the most recent ReviewListEvent posted before
     * registration as soon as onStart registers. Delivery happens on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(ReviewListEvent event) {
    }
}
