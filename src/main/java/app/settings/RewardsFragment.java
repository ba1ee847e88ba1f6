/*
 * Shows a list of rewards that can be moved to the account: one flowers row plus one row per
 * course, each with a tick box and an integer rank for its state. Rows are first built from the
 * local OldPhrases table, then refreshed from the realtime database, where fetchEarnings reads the
 * flowers amount and then calls fetchActivityRewards to read recent answers per activity key.
 * Tapping the bottom panel runs transferSelected, which hands course ids to ProgressSyncManager
 * and claims flowers through claimFlowers; the sync callbacks then mark rows done or reset them.
 * Every status decision is read against selectionPresenter.loading, and updateCheckState is re-run
 * after changes to keep the select-all box and the panel in step.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.Application;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.progress.ProgressSyncManager;
import app.storage.CoursesDatabase;
import app.storage.Database;
import app.storage.UserDataDatabase;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.model.Task2;
import app.billing.CompletedCourses;
import app.billing.ProgressCalculator;
import app.billing.RewardsManager;
import app.phrases.PhraseFileResolver;
import app.media.TouchFadeListener;
import dialogs.InfoDialog3;
import dialogs.MessageDialog;

import adapters.PhraseAdapter;
import holders.ItemViewHolder;
import animations.CollapseAnimation;
import compat.ColorUtils;
import org.greenrobot.eventbus.EventBus;
import events.DashEvent;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Registers itself as the ProgressSyncManager listener, so the on* callbacks near the end are
 * driven by the sync started in transferSelected, not by user input.
 */
public class RewardsFragment extends BaseFragment implements ProgressSyncManager.ProgressListener {
    private RewardsManager rewards;
    /**
     * Its public loading flag is the shared switch between idle and transfer-running behaviour;
     * normalizeStatus, the click handlers and the claim completion all read it, and onItemCancel
     * clears it.
     */
    private ProgressSyncManager selectionPresenter;
    /**
     * Null when no user is signed in; fetchEarnings and claimFlowers then do nothing, so the list
     * keeps only the locally loaded rows.
     */
    private FirebaseUser userKey;
    private RecyclerView recyclerView;
    private TextView messageView, secondaryText;
    private CardView cardView;
    private RelativeLayout earningsLayout, footerLayout;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    /**
     * Handed to the adapter once in setupRecycler; later changes go through adapter.updateItem and
     * adapter.getItems rather than this list.
     */
    private ArrayList<Task2> items = new ArrayList<>();
    /**
     * Pixel height the bottom panel grows to in showPanel; the panel starts at height 0.
     */
    private int collapsedHeight = 0;
    /**
     * Course ids from loadLanguageIds, ordered by ParamID1, given to the adapter; the list is
     * empty when the query returns nothing.
     */
    private ArrayList<Integer> courseIds = new ArrayList<>();
    private PhraseAdapter adapter;
    private CheckBox selectAllBox;
    /**
     * Tracks whether the panel has been grown, so showPanel and hidePanel never start the same
     * animation twice in a row.
     */
    private boolean expanded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentRewards, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus must be requested, or the view never receives key events and the back key would
        // skip closeScreen.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting on ACTION_UP only means one press calls closeScreen once, not on both
                    // down and up; returning true consumes the back key.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeScreen(24);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything below needs a Context and assumes the host is an AuthOnboardingActivity;
        // without a Context the screen stays as inflated.
        if (getContext() != null) {
            // Paired with closeScreen(24) in the back key handler.
            openScreen(24);

            courseIds = loadLanguageIds(getContext());
            collapsedHeight = getResources().getDimensionPixelSize(DimenIds.transferButtonHeight);
            userKey = ((AuthOnboardingActivity) getContext()).getSignedInUser();
            rewards = new RewardsManager();
            selectionPresenter = new ProgressSyncManager();
            // The listener must be set before any sync starts, or progress callbacks for this
            // screen would be lost.
            selectionPresenter.setProgressListener(this);

            selectAllBox = view.findViewById(ResourceIds.selectAllCheck);

            progressBar = view.findViewById(ResourceIds.transferProgress);
            messageView = view.findViewById(ResourceIds.transferMessage);
            secondaryText = view.findViewById(ResourceIds.transferHint);
            cardView = view.findViewById(ResourceIds.rewardsCard);

            //set layout visibilities
            earningsLayout = view.findViewById(ResourceIds.transferLoadingLayout);
            // The loading layout and message reflect a sync that may already be running when the
            // view is rebuilt.
            earningsLayout.setVisibility(selectionPresenter.loading ? View.VISIBLE : View.GONE);
            footerLayout = view.findViewById(ResourceIds.selectAllRow);
            recyclerView = view.findViewById(ResourceIds.rewardsList);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setNestedScrollingEnabled(false);

            // The tags let other code find the progress bar and count label by tag; both start at
            // zero each time the view is created.
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setTag("transferProgressTag");
            }

            TextView progressCount = view.findViewById(ResourceIds.transferProgressCount);
            if (progressCount != null) {
                progressCount.setText("0%");
                progressCount.setTag("transferProgressCountTag");
            }

            if (messageView != null)
                messageView.setText(getResources().getString(selectionPresenter.loading ? StringIds.transferRunning : StringIds.transferReady));

            if (secondaryText != null && selectionPresenter.loading)
                secondaryText.setVisibility(View.GONE);

            //custom touch handler for select all checkbox
            if (footerLayout != null) {
                // Tapping anywhere on the select-all row flips the box, which fires the
                // checked-change listener below just like a direct tap.
                new TouchFadeListener(footerLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        if (selectAllBox != null)
                            selectAllBox.setChecked(!selectAllBox.isChecked());

                        return false;
                    }
                });
            }

            if (selectAllBox != null) {
                //set custom ic for checkbox
                Drawable icon = ColorUtils.getDrawable(getContext(), DrawableIds.checkboxSelector);
                selectAllBox.setButtonDrawable(icon);

                //listener for every element, update each element when select all is checked
                selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean selectAll) {
                        if (adapter != null) {
                            // Only rows with rank 0 can be ticked; rows being transferred or
                            // already done keep their state. Only rows whose state actually
                            // changes go through updateItem, so unchanged rows are not rebound.
                            ArrayList<Task2> items = new ArrayList<>(adapter.getItems());

                            if (!items.isEmpty()) {
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).getRank() == 0)
                                        if (items.get(i).isEnabled() != selectAll) {
                                            items.get(i).setEnabled(selectAll);
                                            adapter.updateItem(items.get(i));
                                        }
                                }
                            }

                            // Recounts after the bulk change so the panel opacity follows the new
                            // selection.
                            updateCheckState();
                        }
                    }
                });
            }

            //set progress panel default state
            progressLayout = view.findViewById(ResourceIds.transferButton);
            if (progressLayout != null) {
                // Panel starts dimmed (0.7) and collapsed at height 0; updateCheckState grows it
                // and sets alpha 1.0 once a selectable row exists and at least one is ticked.
                progressLayout.setAlpha(0.7f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                params.height = 0;
                progressLayout.setLayoutParams(params);
                new TouchFadeListener(progressLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {
                        // Taps are ignored while a sync is running, so a second transfer can't
                        // start over the first.
                        if (!selectionPresenter.loading)
                            transferSelected();
                        return false;
                    }
                });
            }

            // The adapter must exist before loadOldPhrases, which adds rows through it.
            setupRecycler();

            loadOldPhrases(getContext());

            // With no local rows the card is hidden and the server read starts at once; otherwise
            // the read waits 300 ms on the main looper, letting the local list show first.
            if (adapter != null && adapter.getItemCount() == 0) {
                if (cardView != null)
                    cardView.setVisibility(View.GONE);

                fetchEarnings(getContext());
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchEarnings(getContext());
                    }
                }, 300);
            }

            // Sets the footer, box and panel from the locally loaded rows before any server reply
            // arrives.
            updateCheckState();
        }
    }

    //create the adapter and set items listener
    private void setupRecycler() {
        adapter = new PhraseAdapter(getContext(), items, courseIds);
        recyclerView.setAdapter(adapter);

        // Row taps re-evaluate the select-all state only while idle; during a sync the rows are
        // not meant to change selection.
        adapter.setItemClickListener(new PhraseAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ItemViewHolder holder, int position) {
                if (!selectionPresenter.loading)
                    updateCheckState();
            }
        });
    }

    //map a stored status to the one shown while idle or while a transfer is running
    private int normalizeStatus(int status) {
        // Idle, states 1 and 2 fall back to 0 so unfinished rows become selectable again, while 0
        // and 3 stay. During a sync every state other than 1 and 3 becomes 2. Example: stored 2
        // idle gives 0; stored 0 during a sync gives 2; stored 3 gives 3 either way.
        if (!selectionPresenter.loading) {
            if (status == 1 || status == 2)
                return 0;
        } else {
            if (status != 3 && status != 1)
                return 2;
        }

        return status;
    }

    /**
     * Reads the first column of each row into a list, in query order; returns an empty list when
     * the cursor is null or has no rows, and closes the cursor in both cases.
     */
    private ArrayList<Integer> loadLanguageIds(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();

        // The target language id from AppUtils.getLanguageId is placed into the SQL text as a
        // number.
        String sql = "Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations as x where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID and x.LanguageIdTo = " + AppUtils.getLanguageId(context) + " order by ParamID1";
        Cursor c = CoursesDatabase.getInstance(context).query(sql);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    ids.add(c.getInt(0));
                    c.moveToNext();
                }
            }

            c.close();
        }

        return ids;
    }

    //reset item states after the transfer is cancelled
    private void applyReset() {
        // Tells the dashboard side about the reset before the list is touched; the UI part runs on
        // the main thread because sync callbacks may arrive on another one.
        AppPreferences.setDashTabAppOff(getActivity(), 3);
        EventBus.getDefault().post(new DashEvent(3, 101));

        if (getContext() != null) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // Iterates a copy so updateItem can change the adapter's list during the
                        // loop.
                        ArrayList<Task2> tempItems = new ArrayList<>(adapter.getItems());

                        for (Task2 task : tempItems) {
                            // Course rows left at rank 2 (unticked during the sync) go back to 0;
                            // course rows at 1 or 3 are left as they are.
                            if (task.getTotal() == 1 && task.getRank() == 2) {
                                task.setRank(0);
                                adapter.updateItem(task);
                            } else if (task.getTotal() == 2) {
                                // The flowers row takes its stored status as if no sync were
                                // running, since loading is already false here.
                                task.setRank(rewards.getFlowersStatus(getContext(), false));
                                adapter.updateItem(task);
                            }
                        }
                    }

                    // Hides the loading layout shown by onItemUpdate and switches the message back
                    // to the ready text.
                    if (earningsLayout != null)
                        if (earningsLayout.getVisibility() == View.VISIBLE)
                            earningsLayout.setVisibility(View.GONE);

                    if (messageView != null)
                        messageView.setText(getResources().getString(StringIds.transferReady));

                    updateCheckState();
                }
            });
        }
    }

    //run transfer process
    private void transferSelected() {
        // A network type of 0 is treated as offline, which shows the offline message instead of
        // changing any row.
        if (AppUtils.getNetworkType(getContext()) != 0) {
            if (adapter != null && getContext() != null) {
                // Set when the flowers row is ticked and not yet finished, so claimFlowers runs
                // after the course loop.
                boolean needToClaim = false;

                //transfer selected languages
                ArrayList<Task2> items = new ArrayList<>(adapter.getItems());
                // Ids of ticked course rows, sent together to the sync in list order.
                ArrayList<Integer> languageIds = new ArrayList<>();

                for (int i = 0; i < items.size(); i++) {
                    Task2 task = items.get(i);
                    task.getId();

                    task.isEnabled();

                    if (task.isEnabled()) {
                        // Course rows are those whose getTotal() is 1; a ticked course not yet at
                        // 3 moves to 1 both in the list and in RewardsManager storage.
                        if (task.getTotal() == 1 && task.getRank() != 3) {
                            languageIds.add(task.getId());

                            if (adapter != null) {
                                task.setRank(1);
                                adapter.updateItem(task);
                            }

                            rewards.setCourseStatus(getContext(), task.getId(), 1);
                        } else if (task.getTotal() == 2 && task.getRank() != 3 && task.getRank() != 2) {
                            // The flowers row (getTotal() 2) is only marked 1 here; its stored
                            // amount is changed later by the transaction in claimFlowers.
                            needToClaim = true;

                            if (adapter != null) {
                                task.setRank(1);
                                adapter.updateItem(task);
                            }
                        }
                    } else if (task.getRank() == 0) {
                        if (adapter != null) {
                            // Unticked selectable rows become 2 so they are shown as waiting and
                            // can't be ticked during the sync; applyReset sets course rows at 2
                            // back to 0.
                            task.setRank(2);
                            adapter.updateItem(task);
                        }
                    }
                }

                // The sync starts only when at least one course was ticked; a flowers-only
                // selection skips it.
                if (!languageIds.isEmpty()) {
                    if (progressBar != null)
                        progressBar.setProgress(0);

                    // The host Activity's Application object is cast to this app's Application so
                    // it can be told a transfer began.
                    Application application = (Application)((AuthOnboardingActivity)getContext()).getApplication();

                    if (application != null)
                        application.onTransferStarted();

                    selectionPresenter.startSyncList(getContext(), languageIds, 3, 4);
                }

                // Passing languageIds.isEmpty() means the claimed-flowers dialog is shown only
                // when flowers were the only thing transferred.
                if (needToClaim) claimFlowers(languageIds.isEmpty());
            }
        } else {
            // Offline: nothing was changed, so no reset is needed, only the message.
            MessageDialog dialog = new MessageDialog();
            dialog.showTitledMessage(getContext(), getResources().getString(StringIds.offlineTitle), getResources().getString(StringIds.offlineMessage));
        }
    }

    //mark each transferred language in list
    private void markLanguageDone(int destID) {
        // Called from sync callbacks, so the list update is posted to the UI thread.
        if (getContext() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        ArrayList<Task2> items = new ArrayList<>(adapter.getItems());

                        for (int i = 0; i < items.size(); i++) {
                            // Matches on id and on getTotal() 1 so only a course row is marked;
                            // the loop stops at the first match.
                            if (items.get(i).getId() == destID && items.get(i).getTotal() == 1) {
                                String description = getResources().getString(StringIds.courseTransferred);

                                items.get(i).setRank(3);
                                items.get(i).setDescription(description);
                                adapter.updateItem(items.get(i));

                                // Persists state 3 so the row loads as transferred next time.
                                rewards.setCourseStatus(getContext(), items.get(i).getId(), 3);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    private void showPanel() {
        if (!expanded) {
            if (progressLayout != null) {
                // The third argument is 1 here and 0 in hidePanel; both animations last 260 ms
                // with the same interpolator.
                Animation anim = new CollapseAnimation(progressLayout, collapsedHeight, 1);
                anim.setDuration(260);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                progressLayout.startAnimation(anim);
                // Set as soon as the animation starts, so a second call during the animation does
                // nothing.
                expanded = true;
            }
        }
    }

    private void hidePanel() {
        if (expanded) {
            if (progressLayout != null) {
                if (expanded) {
                    Animation anim = new CollapseAnimation(progressLayout, collapsedHeight, 0);
                    anim.setDuration(260);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    progressLayout.startAnimation(anim);
                    // Set as soon as the collapse starts, so showPanel can grow the panel again
                    // right after.
                    expanded = false;
                }
            }
        }
    }

    /**
     * Builds the flowers row and the course rows from local storage, in a fixed order, before any
     * server data arrives.
     */
    private void loadOldPhrases(Context context) {
        Database db = UserDataDatabase.getInstance(context);
        // The flowers status is computed from storage with the current loading flag.
        int phraseStatus = rewards.getFlowersStatus(context, selectionPresenter.loading);

        Task2 t = new Task2(
                DrawableIds.flowersIcon,
                getResources().getString(StringIds.flowersTitle, String.valueOf(rewards.getFlowersAmount(context))),
                phraseStatus == 3 ? getResources().getString(StringIds.flowersTransferred, String.valueOf(rewards.getTransferredFlowers(context))) : getResources().getString(StringIds.flowersDescription),
                phraseStatus == 1,
                2,
                phraseStatus,
                rewards.getFlowersAmount(context));
        // A transferred flowers row is added first, before any course; otherwise it is kept in t
        // and placed later.
        if (adapter != null) {
            if (phraseStatus == 3) {
                if (adapter != null)
                    adapter.updateItem(t);

                t = null;
            }
        }

        // Only courses listed by CompletedCourses become rows; other OldPhrases entries are
        // skipped.
        ArrayList<Integer> courses = new CompletedCourses(context).getCourseIds();
        // Descending status puts transferred courses (3) first, which the placement of the flowers
        // row below relies on.
        String sql = "Select courseID, status from OldPhrases order by status desc";

        Cursor c = db.rawQuery(sql);

        if (c != null) {
            if (c.getCount() > 0) {
                String waitingStatus = getResources().getString(StringIds.courseWaiting);
                String doneStatus = getResources().getString(StringIds.courseTransferred);
                String description = "";

                c.moveToFirst();

                while (c.isAfterLast() == false) {
                    if (courses.contains(c.getInt(0))) {
                        // The stored status is normalized for the current loading state and
                        // written back through setCourseStatus, so stale values are cleared in
                        // storage too.
                        int itemRank = normalizeStatus(c.getInt(1));
                        description = itemRank == 3 ? doneStatus : waitingStatus;

                        // An unfinished flowers row goes just before the first course that is not
                        // transferred. Example: statuses 3, 3, 0 give course, course, flowers,
                        // course.
                        if (itemRank != 3 && t != null) {
                            if (adapter != null) {
                                adapter.updateItem(t);
                                t = null;
                            }
                        }

                        rewards.setCourseStatus(getContext(), c.getInt(0), itemRank);

                        // The flag drawable is looked up by the name "flag_" plus the course id; a
                        // missing drawable gives 0 from getIdentifier.
                        Task2 task = new Task2(
                                c.getInt(0),
                                getResources().getIdentifier("flag_" + c.getInt(0), "drawable", context.getPackageName()),
                                getResources().getString(StringIds.courseTitle, AppUtils.getLanguageName(context, c.getInt(0))),
                                description, false,
                                1,
                                itemRank);

                        if (adapter != null)
                            adapter.updateItem(task);
                    }

                    c.moveToNext();
                }

                // When every listed course is transferred, the flowers row goes last. If
                // OldPhrases has no rows at all, this block is skipped and only a transferred
                // flowers row was added above.
                if (t != null) {
                    if (adapter != null)
                        adapter.updateItem(t);
                }
            }

            c.close();
        }
    }

    //handle flowers at the top of the list
    private void fetchEarnings(Context context) {
        // With no signed-in user nothing is read, and the card keeps the visibility set in
        // onViewCreated.
        if (userKey != null) {
            if (AppUtils.getNetworkType(context) != 0) {
                // Path is v_1, then the user id from AppUtils.getUserId, then earnings, v_1 and
                // flowers; claimFlowers changes the same node.
                DatabaseReference databaseRef = FirebaseDatabase.getInstance("https://realtime-db.example").getReference("v_1").child(AppUtils.getUserId(context, userKey)).child("earnings").child("v_1").child("flowers");

                // Captured now, so the reply uses the status from when the read started.
                final int status = rewards.getFlowersStatus(context, selectionPresenter.loading);
                databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        databaseError.getCode();
                        databaseError.getMessage();

                        // A failed read still goes on to activity rewards, so course rows can
                        // appear without a flowers update.
                        if (getContext() != null && AppUtils.needsConsentPrompt(context)) {
                            //load activity rewards after
                            fetchActivityRewards(context);

                            if (cardView != null)
                                cardView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (getContext() != null) {
                            // Nothing from the reply is applied unless AppUtils.needsConsentPrompt
                            // returns true for this context.
                            if (AppUtils.needsConsentPrompt(context)) {
                                int itemStatus = status;
                                int amount = 0;

                                // With no amount child the flowers row is left as loaded locally.
                                // The value is parsed from its string form and must be an integer.
                                if (dataSnapshot.child("amount").getValue() != null) {
                                    amount = Integer.parseInt(String.valueOf(dataSnapshot.child("amount").getValue()));

                                    // A positive amount is saved as the count to transfer with
                                    // zero transferred, and the row becomes selectable (0), or 2
                                    // if a sync is running. An amount of 0 keeps the captured
                                    // status.
                                    if (amount > 0) {
                                        AppPreferences.setFlowersTransferCount(context, amount);
                                        AppPreferences.setFlowersTransferCountTransferred(context, 0);
                                        itemStatus = !selectionPresenter.loading ? 0 : 2;
                                    }

                                    // The title uses the stored flowers amount from
                                    // RewardsManager, while the last argument is the amount just
                                    // read.
                                    Task2 t = new Task2(
                                            DrawableIds.flowersIcon,
                                            getResources().getString(StringIds.flowersTitle, String.valueOf(rewards.getFlowersAmount(context))),
                                            itemStatus == 3 ? getResources().getString(StringIds.flowersTransferred, String.valueOf(rewards.getTransferredFlowers(context))) : getResources().getString(StringIds.flowersDescription),
                                            itemStatus == 1,
                                            2,
                                            itemStatus,
                                            amount);

                                    if (adapter != null)
                                        adapter.updateItem(t);

                                    updateCheckState();
                                }

                                //load activity rewards after
                                fetchActivityRewards(context);

                                // The card is shown only after the reply is handled, so the user
                                // doesn't see a half-filled list.
                                if (cardView != null)
                                    cardView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } else {
                // Offline: the card is hidden and the panel collapsed; the offline message appears
                // only when there are no local rows at all.
                if (cardView != null)
                    cardView.setVisibility(View.GONE);

                hidePanel();
                updateCheckState();

                if (adapter != null && adapter.getItemCount() == 0) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.showTitledMessage(getContext(), getResources().getString(StringIds.offlineTitle), getResources().getString(StringIds.offlineMessage));
                }
            }
        }
    }

    /**
     * Starts one single-value read per activity key and rebuilds one course row per reply. Replies
     * arrive asynchronously, so row updates come in whatever order the database answers.
     */
    private void fetchActivityRewards(Context context) {
        if (context != null) {
            Database db = UserDataDatabase.getInstance(context);
            FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance("https://realtime-db.example");
            PhraseFileResolver fileResolver = new PhraseFileResolver();
            DatabaseReference databaseReference = firebaseClient.getReference("v_1").child(AppUtils.getUserId(context, userKey)).child("activity").child("v_1");
            // Keys come from RewardsManager; with none, the else branch reports that there is
            // nothing to transfer.
            ArrayList<String> phrasesToCheck = rewards.getActivityKeys(context);

            if (!phrasesToCheck.isEmpty()) {
                for (int i = 0; i < phrasesToCheck.size(); i++) {
                    final String activityKey = phrasesToCheck.get(i);
                    // The key is mapped to an index that serves as the course id, the flag name
                    // and the reward storage key.
                    final int phraseIndex = fileResolver.getPhraseIndex(activityKey);
                    // The time of the last answer already rewarded for this index, compared with
                    // the server answer times below.
                    final long savedRewardValue = rewards.getLastRewardTime(context, phraseIndex);
                    // Read before the request, so every reply uses the state as it was when reads
                    // began.
                    final int status = rewards.getRewardState(db, phraseIndex);
                    final int index = i;

                    ValueEventListener valueListener = new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            databaseError.getCode();
                            databaseError.getMessage();
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (getContext() != null) {
                                if (AppUtils.needsConsentPrompt(context)) {
                                    if (dataSnapshot.getValue() != null) {
                                        String snapshot = dataSnapshot.getValue().toString();
                                        // Starts from the normalized stored state and is lowered
                                        // to 0 only when a newer answer exists.
                                        int itemStatus = normalizeStatus(status);

                                        // Each answer must hold a numeric time, or parseLong
                                        // throws. Example: saved time 1000 with answers at 900 and
                                        // 1200 gives 0, since 1200 is newer, provided no sync runs
                                        // and the stored state is not 1.
                                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                                            if (child != null) {
                                                long time = Long.parseLong(String.valueOf(child.child("time").getValue()));

                                                if (!selectionPresenter.loading && savedRewardValue < time && status != 1) {
                                                    itemStatus = 0;
                                                }
                                            }
                                        }

                                        // Only the change to 0 is saved; other states stay as
                                        // stored.
                                        if (itemStatus == 0)
                                            rewards.saveRewardState(db, phraseIndex, savedRewardValue, itemStatus);

                                        String waitingStatus = getResources().getString(StringIds.courseWaiting);
                                        String doneStatus = getResources().getString(StringIds.courseTransferred);
                                        // The row is built as a course row (1) with its tick box
                                        // set only when the state is 1.
                                        Task2 t = new Task2(phraseIndex, getResources().getIdentifier("flag_" + phraseIndex, "drawable", context.getPackageName()),
                                                getResources().getString(StringIds.courseTitle, AppUtils.getLanguageName(context, phraseIndex)),
                                                itemStatus == 3 ? doneStatus : waitingStatus, itemStatus == 1,
                                                1,
                                                itemStatus);

                                        if (adapter != null)
                                            adapter.updateItem(t);

                                        // Only the reply for the last key recounts the selection,
                                        // so the count runs once rather than once per key.
                                        if (index == phrasesToCheck.size() - 1)
                                            updateCheckState();
                                    } else if (index == phrasesToCheck.size() - 1) {
                                        // When the last key has no answers and the list is still
                                        // empty, the card is hidden and the message says there is
                                        // nothing to transfer.
                                        if (adapter != null && adapter.getItemCount() == 0) {
                                            if (cardView != null)
                                                cardView.setVisibility(View.GONE);

                                            if (messageView != null)
                                                messageView.setText(getResources().getString(StringIds.nothingToTransfer));

                                            hidePanel();
                                        }
                                    }
                                }
                            }
                        }
                    };

                    // Asks for the two answers with the highest time, which is enough to tell
                    // whether any is newer than the saved time.
                    databaseReference.child(activityKey).child("answers").orderByChild("time").limitToLast(2).addListenerForSingleValueEvent(valueListener);
                }

            } else {
                // No activity keys: the card is hidden straight away and the nothing-to-transfer
                // message shown.
                if (cardView != null)
                    cardView.setVisibility(View.GONE);

                if (messageView != null)
                    messageView.setText(getResources().getString(StringIds.nothingToTransfer));

                updateCheckState();
            }
        }
    }

    //logic for checkbox
    private void updateCheckState() {
        // Counts the selectable rows (rank 0) and how many of those are ticked; rows in other
        // states don't count.
        int total = 0, checked = 0;

        if (adapter != null) {
            ArrayList<Task2> list = new ArrayList<>(adapter.getItems());

            if (!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getRank() == 0) {
                        total++;

                        if (list.get(i).isEnabled())
                            checked++;
                    }
                }
            }
        }

        if (selectAllBox != null) {
            if (footerLayout != null && progressLayout != null) {
                // No selectable rows: the box is cleared, the footer hidden and the panel dimmed
                // and collapsed.
                if (total == 0) {
                    selectAllBox.setChecked(false);

                    if (footerLayout.getVisibility() == View.VISIBLE)
                        footerLayout.setVisibility(View.GONE);

                    if (progressLayout.getAlpha() == 1.0f)
                        progressLayout.setAlpha(0.7f);

                    hidePanel();
                } else {
                    showPanel();

                    if (footerLayout.getVisibility() == View.GONE)
                        footerLayout.setVisibility(View.VISIBLE);

                    // All selectable rows ticked checks the box and lights the panel. Example: 3
                    // selectable with 1 ticked leaves the box clear but the panel at 1.0; with 0
                    // ticked it dims to 0.7.
                    if (total == checked) {
                        selectAllBox.setChecked(true);

                        if (progressLayout.getAlpha() == 0.7f)
                            progressLayout.setAlpha(1.0f);
                    } else {
                        selectAllBox.setChecked(false);

                        if (checked > 0) {
                            if (progressLayout.getAlpha() == 0.7f)
                                progressLayout.setAlpha(1.0f);
                        } else {
                            if (progressLayout.getAlpha() == 1.0f)
                                progressLayout.setAlpha(0.7f);
                        }
                    }
                }
            }
        }
    }

    //listeners for the sync process
    @Override
    public boolean onItemStart(int maxItems, int index) {
        // Start and finish need no list change here; every callback returns false.
        return false;
    }

    @Override
    public boolean onItemDone(int courseId, int index, boolean hasPhrases) {
        // A finished course and a skipped one are both shown as transferred.
        markLanguageDone(courseId);
        return false;
    }

    @Override
    public boolean onItemSkip(int courseId, int index) {
        // Skipped courses get the same transferred state and text as finished ones.
        markLanguageDone(courseId);
        return false;
    }

    @Override
    public boolean onItemFinished(int itemsDone, int index) {
        return false;
    }

    @Override
    public boolean onItemUpdate(int itemsDone, int index) {
        // Progress may arrive off the main thread; each update makes the loading layout visible
        // and recounts the selection.
        if (getContext() != null)
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (earningsLayout != null) {
                        if (earningsLayout.getVisibility() == View.GONE)
                            earningsLayout.setVisibility(View.VISIBLE);
                    }

                    if (messageView != null)
                        messageView.setText(getResources().getString(StringIds.transferRunning));

                    updateCheckState();
                }
            });

        return false;
    }

    @Override
    public boolean onItemCancel(int itemsDone, int index) {
        // loading is cleared before applyReset so the flowers row is recomputed as idle.
        selectionPresenter.loading = false;
        applyReset();

        return false;
    }

    /**
     * Moves the server flowers amount into local counts by reading it and setting it to 0 in one
     * transaction; infoMessage chooses whether a dialog follows.
     */
    private void claimFlowers(final boolean infoMessage) {
        // Without a Context or signed-in user no claim is made, and the flowers row stays at rank
        // 1.
        if (getContext() != null && userKey != null) {
            DatabaseReference flowersRef = FirebaseDatabase.getInstance("https://realtime-db.example").getReference("v_1").child(AppUtils.getUserId(getContext(), userKey)).child("earnings").child("v_1").child("flowers");
            flowersRef.runTransaction(new Transaction.Handler() {
                // Written inside doTransaction and read in onComplete; volatile so the value
                // written there is visible when onComplete reads it.
                private volatile int claimedValue = 0;

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    // On a database error the list goes back to its idle state, but only when no
                    // course sync is running.
                    if (databaseError != null) {
                        databaseError.getMessage();

                        // A failed claim returns the flowers row to its stored state.
                        if (getContext() != null && !selectionPresenter.loading)
                            applyReset();
                    } else if (b) {
                        // The value from the last doTransaction run, which is the one committed.
                        final int flowersValue = claimedValue;

                        // A committed claim of 0 changes nothing, so the flowers row keeps rank 1.
                        if (flowersValue > 0) {
                            if (rewards != null) {
                                rewards.setFlowersTransferCount(getContext(), flowersValue);
                                // every found flower is transferred by the claim
                                rewards.setFlowersTransferredCount(getContext(), flowersValue);
                            }

                            // The claimed amount is also passed to
                            // ProgressCalculator.recordEarnings.
                            new ProgressCalculator().recordEarnings(getContext(), flowersValue);

                            if (getContext() != null) {
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flowers row (getTotal() 2) becomes transferred, with
                                        // the title count 0 and the claimed amount in the
                                        // description. Example: a server amount of 40 leaves the
                                        // server at 0 and the row reading 40 transferred.
                                        if (adapter != null) {
                                            ArrayList<Task2> items = new ArrayList<>(adapter.getItems());

                                            for (int i = 0; i < items.size(); i++) {
                                                if (items.get(i).getTotal() == 2) {
                                                    items.get(i).setRank(3);
                                                    items.get(i).setName(getResources().getString(StringIds.flowersTitle, "0"));
                                                    items.get(i).setDescription(getResources().getString(StringIds.flowersTransferred, String.valueOf(flowersValue)));
                                                    adapter.updateItem(items.get(i));

                                                    break;
                                                }
                                            }
                                        }

                                        //if no other operations are running
                                        if (!selectionPresenter.loading) {
                                            // If a course sync is still running, applyReset is
                                            // left to that sync's cancel callback and no dialog is
                                            // shown.
                                            applyReset();

                                            if (infoMessage) {
                                                //show info message when finish
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Shown 1000 ms after the reset, and only if the
                                                        // fragment still has a Context by then.
                                                        if (getContext() != null) {
                                                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    InfoDialog3 dialog = new InfoDialog3();
                                                                    dialog.showImageMessage(getContext(), DrawableIds.flowersClaimedImage, getContext().getResources().getString(StringIds.flowersClaimedTitle), getContext().getResources().getString(StringIds.flowersClaimedMessage));
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    String snapshot = mutableData.toString();
                    // Reset on each run, as doTransaction may run more than once; otherwise a
                    // retry that finds no amount would keep the earlier value.
                    claimedValue = 0;

                    // A missing or non-positive amount leaves the data as is, so the commit claims
                    // nothing.
                    if (mutableData.child("amount").getValue() != null) {
                        final int flowersValue = Integer.parseInt(String.valueOf(mutableData.child("amount").getValue()));

                        if (flowersValue > 0) {
                            claimedValue = flowersValue;

                            // Setting the amount to 0 in the same transaction keeps the same
                            // flowers from being claimed twice.
                            mutableData.child("amount").setValue(0);
                        }
                    }

                    // Success is returned whether or not anything was claimed; onComplete tells
                    // the two apart by claimedValue.
                    return Transaction.success(mutableData);
                }
            });
        }
    }
}
