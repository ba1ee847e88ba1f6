/*
 * Shows the in-app notification list in a RecyclerView and turns taps on items or their action
 * buttons into navigation, event-bus posts, stored earning flags and progress uploads.
 * onCreateView sets the layout direction and captures a weak activity reference, which loadItems,
 * setupViews and both handlers read. setupViews builds the adapter and routes its listener
 * callbacks to handleItemClick and handleActionCode. Both handlers record the tapped id in
 * pendingAction, and onResume reads it once to decide whether to show an info dialog on return.
 * Most item handlers close this fragment, then post an event or, after a short delay, add another
 * fragment to the same container.
 */
package endgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.adapters.NotificationItemAdapter;
import events.GameEvent;
import events.ListEvent;
import app.media.AppearanceHelper;
import app.media.TouchFadeListener;
import app.models.NotificationItem;
import app.notify.SubscriptionManager;
import app.progress.SyncManager;
import app.res2.AnimIds;
import app.res2.AnimRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.review.ItemsPerReviewFragment;
import app.settings.StreakGoalFragment;
import app.settings.VoiceSpeedFragment;

import dialogs.InfoDialog2;
import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NotificationsFragment extends Fragment {

    /**
     * Weak so the fragment does not keep the activity alive; set only when getActivity() was
     * non-null in onCreateView, so it stays null otherwise and every guarded branch below is
     * skipped.
     */
    public WeakReference activityRef;
    public NotificationItemAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Id of the last tapped item or action, or -1 for none; onResume consumes it and resets it to
     * -1.
     */
    public int pendingAction = -1;
    /**
     * Content URI removed by deleteTempUri; it is replaced only when a non-null URI is passed
     * there.
     */
    public Uri pendingUri;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIdsPrimary.notificationsLayout, container, false);

        // The language check picks right-to-left or left-to-right for the whole inflated tree
        // before it is returned.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        else
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        if (getActivity() != null)
            activityRef = new WeakReference<>(getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Codes 7, 8 and 9 are the branches that hand off to an outside page, share sheet or app,
        // so this resume is taken as the return from that hand-off.
        boolean isFBClicked = (pendingAction == 7 || pendingAction == 8 || pendingAction == 9);
        // Cleared before the dialog is shown, so later resumes do not show it again until another
        // tap sets the field.
        pendingAction = -1;

        if (isFBClicked)
            if (activityRef != null)
                new InfoDialog2(getActivity()).show();

        // The view must be focusable in touch mode and hold focus, or the key listener below never
        // receives the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up half of the back press is handled, so one press closes the
                    // fragment once; returning true consumes it so the default back handling does
                    // not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            removeNotificationFragment(true);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Passing null only deletes the current pendingUri and leaves the field unchanged.
        deleteTempUri(null);
        activityRef = null;
        recyclerView = null;
        adapter = null;

        // Posted after the fields are cleared and before super.onDestroy(), so listeners hear of
        // the teardown while the fragment object still exists.
        EventBus.getDefault().post(new GameEvent(25));

        super.onDestroy();
    }

    private void deleteTempUri(Uri pendingUriNew) {
        // Deletion is skipped when the fragment is detached or no URI is held; any failure from
        // the content resolver is swallowed.
        if (getActivity() != null && pendingUri != null) {
            try {
                getActivity().getApplicationContext().getContentResolver().delete(pendingUri, null, null);
            } catch (Exception ignored) {
            }
        }

        if (pendingUriNew != null)
            pendingUri = pendingUriNew;
    }

    public final void removeNotificationFragment(boolean openDashboard) {
        // The event is posted before the transaction, so it is sent even when the removal below
        // fails or is skipped.
        if (openDashboard) EventBus.getDefault().post(new GameEvent(7));
        try {
            // getParentFragmentManager throws when the fragment is no longer attached; the catch
            // turns that into a silent no-op.
            FragmentManager fm = getParentFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(AnimRes.closeEnter, AnimRes.closeExit);

            Fragment grammarFragment = fm.findFragmentById(ResourceIds.fragmentContainer);

            // Whatever fragment occupies the container is removed only while a fragment tagged
            // "dashboard_notification_fragment" is registered; commitAllowingStateLoss lets this
            // run even after the activity has saved its state.
            if (fm.findFragmentByTag("dashboard_notification_fragment") != null && grammarFragment != null)
                ft.remove(grammarFragment).commitAllowingStateLoss();

        } catch (Exception ignored) {
        }
    }

    // ================= LOAD ITEMS =================
    public final ArrayList loadItems() {
        // Stays empty when activityRef is null, which leads to the fallback below.
        ArrayList<NotificationItem> items = new ArrayList<>();

        if (activityRef != null)
            items = new InAppNotifications().getNotifications((Context) activityRef.get());

        // A null or empty result falls through to a list with one placeholder item, so the adapter
        // is never built with zero rows.
        if (items != null && !items.isEmpty()) return items;

        ArrayList<NotificationItem> fallback = new ArrayList<>();
        fallback.add(new NotificationItem(1, 0));
        return fallback;
    }

    // Maps a notification id to the code sent with the streak event; app 2 has its own codes
    public final int toEventCode(int type, int itemId) {

        // Ids 18 to 22 give an odd code when type is 2 and the next even code otherwise: id 20
        // with type 2 gives 7, with any other type 8. Ids 16, 17, 23 and 24 ignore type, and any
        // other id gives 0.
        switch (itemId) {

            case 16:
                return 1;

            case 17:
                return 2;

            case 18:
                return (type == 2) ? 3 : 4;

            case 19:
                return (type == 2) ? 5 : 6;

            case 20:
                return (type == 2) ? 7 : 8;

            case 21:
                return (type == 2) ? 9 : 10;

            case 22:
                return (type == 2) ? 11 : 12;

            case 23:
                return 13;

            case 24:
                return 16;

            default:
                return 0;
        }
    }

    // ================= UI =================
    public final void setupViews(final View view) {

        // The clear-all view is looked up first; the list, adapter and clear-all wiring are set up
        // only when it exists in the layout, while the close button below is wired either way.
        final View itemsSection = view.findViewById(ResourceIds.clearAllButton);
        if (itemsSection != null) {

            recyclerView = view.findViewById(ResourceIds.notificationsList);

            // Reads activityRef directly, so this relies on onCreateView having set it before
            // onViewCreated calls here.
            recyclerView.setLayoutManager(new LinearLayoutManager((Context) activityRef.get()));
            adapter = new NotificationItemAdapter((Context) activityRef.get(), loadItems());
            recyclerView.setAdapter(adapter);
            // Tells the RecyclerView that content changes do not alter its own size, so it skips
            // re-measuring itself on item changes.
            recyclerView.setHasFixedSize(true);
            addDividerDecoration(recyclerView);

            adapter.setListener(new NotificationItemAdapter.ItemAdapterListener() {
                @Override
                public void onActionStarted(int i) {
                    // Only records the id; no handler runs here.
                    pendingAction = i;
                }

                @Override
                public void onItemRemoved(int i) {
                    // Once the last row is removed the clear-all control is hidden, since there is
                    // nothing left to clear.
                    if (adapter.isEmpty())
                        itemsSection.setVisibility(View.GONE);

                }

                @Override
                public void onItemClick(NotificationItem notificationItem) {
                    // Recorded before handling so onResume can tell which item led away from the
                    // screen.
                    pendingAction = notificationItem.getId();
                    handleItemClick(notificationItem);
                }

                @Override
                public void onActionClick(int i) {
                    pendingAction = i;
                    handleActionCode(i);
                }
            });

            // Clear-all shows only with two or more rows: one row gives GONE, three give VISIBLE.
            itemsSection.setVisibility(adapter.getItemCount() >= 2 ? View.VISIBLE : View.GONE);

            new TouchFadeListener(itemsSection, true)
                    .setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View clickedView) {
                            // The adapter is null-checked because onDestroy clears it while this
                            // touch listener can still hold the view.
                            if (adapter != null)
                                adapter.clearAll();
                            itemsSection.setVisibility(View.GONE);
                            return false;
                        }
                    });
        }

        LinearLayout closeButton = view.findViewById(ResourceIds.backButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeNotificationFragment(true);
            }
        });
    }

    // ================= HANDLE ACTIONS =================
    public final void handleActionCode(int actionCode) {
        // Codes not listed here, including those that only reach handleItemClick, do nothing.
        switch (actionCode) {
            case 2:
                EventBus.getDefault().post(new GameEvent(0));
                break;

            case 5:
                EventBus.getDefault().post(new ListEvent(1));
                break;

            // Codes 7, 8 and 9 each store their own earning flag as 1 and upload the matching key
            // ("fl", "fh", "il") with value 1; handleItemClick repeats the same pair before
            // opening the page, share or app.
            case 7:
                if (activityRef != null) {
                    AppPreferences.setNotificationEarningFbLike((Context) activityRef.get(), 1);
                    new SyncManager().uploadProgress((Context) activityRef.get(), "fl", 1);
                }
                break;
            case 8:
                if (activityRef != null) {
                    AppPreferences.setNotificationEarningFbShare((Context) activityRef.get(), 1);
                    new SyncManager().uploadProgress((Context) activityRef.get(), "fh", 1);
                }
                break;
            case 9:
                if (activityRef != null) {
                    AppPreferences.setNotificationEarningInsFollow((Context) activityRef.get(), 1);
                    new SyncManager().uploadProgress((Context) activityRef.get(), "il", 1);
                }
                break;
            case 25:
                // Uses getContext() rather than activityRef, so it runs even when the weak
                // reference was never set.
                new SubscriptionManager(getContext())
                        .startTrial();
                break;
        }
    }

    public final void handleItemClick(final NotificationItem item) {
        // The item id selects the branch; unlisted ids do nothing.
        final int code = item.getId();

        switch (code) {
            case 2:
                removeNotificationFragment(false);
                EventBus.getDefault().post(new GameEvent(1));
                break;

            case 3:
                removeNotificationFragment(false);
                EventBus.getDefault().post(new GameEvent(1, 40));
                break;

            case 4:
                removeNotificationFragment(false);
                EventBus.getDefault().post(new GameEvent(1, 12));
                break;

            case 5:
                // With no break, id 5 posts this list event and then runs all of case 7.
                EventBus.getDefault().post(new ListEvent(1));
                // falls through: also records the like and opens the page
            case 7:
                // Any failure, such as no app able to open the URL, is swallowed after the flag
                // and upload have already been done.
                try {
                    if (activityRef != null) {
                        AppPreferences.setNotificationEarningFbLike((Context) activityRef.get(), 1);
                        new SyncManager().uploadProgress((Context) activityRef.get(), "fl", 1);

                        Intent browse = new Intent(Intent.ACTION_VIEW);
                        String url = AppUtils.getFacebookUrl((Context) activityRef.get());
                        browse.setData(Uri.parse(url));
                        ((Context) activityRef.get()).startActivity(browse);
                    }
                } catch (Exception ignored) {
                }
                break;

            case 8:
                // Also needs a live getActivity(), since the share helper takes the activity
                // rather than the weak reference.
                if (activityRef != null && getActivity() != null) {
                    AppPreferences.setNotificationEarningFbShare((Context) activityRef.get(), 1);
                    new SyncManager().uploadProgress((Context) activityRef.get(), "fh", 1);

                    AppUtils.shareOnFacebook(getActivity());
                }
                break;

            case 9:
                if (activityRef != null) {
                    AppPreferences.setNotificationEarningInsFollow((Context) activityRef.get(), 1);
                    new SyncManager().uploadProgress((Context) activityRef.get(), "il", 1);

                    Uri uri = Uri.parse("https://www.instagram.com/sampleapp/");
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // Pinning the package targets the installed app; when it is missing
                    // startActivity throws ActivityNotFoundException and the plain view intent is
                    // tried instead.
                    instaIntent.setPackage("com.instagram.android");
                    try {
                        ((Context) activityRef.get()).startActivity(instaIntent);
                    } catch (ActivityNotFoundException ignored) {
                        // Instagram app missing: open the page in a browser
                        try {
                            ((Context) activityRef.get()).startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException ignored1) {
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;

            case 40:
            case 50:
                removeNotificationFragment(false);
                EventBus.getDefault().post(new GameEvent(12));
                break;

            case 43:
                // Stores appearance state 2 and applies the same theme right away, so the stored
                // and shown appearance agree.
                AppPreferences.setAppearanceState(getContext(), 2);
                AppearanceHelper.applyTheme(getContext(), 2);
                removeNotificationFragment(false);

                // The reference is copied so the delayed task still reaches the activity even
                // though onDestroy nulls the field.
                final WeakReference themeRef = activityRef;
                // After 500 ms the activity is recreated, and only when it is an
                // AuthOnboardingActivity, so the new theme is applied to its views.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (themeRef.get() instanceof AuthOnboardingActivity) {
                            ((AuthOnboardingActivity) themeRef.get()).recreate();
                        }
                    }
                }, 500);
                break;

            case 45:
                removeNotificationFragment(false);

                // The 200 ms delay lets the removal, committed asynchronously above, take effect
                // before a new fragment is added to the same container.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getContext() != null) {

                                Fragment fragment = new StreakGoalFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("openFrom", 4);
                                fragment.setArguments(bundle);

                                // Assumes the host is MainActivity; a ClassCastException from any
                                // other host is caught and nothing opens.
                                FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();

                                transaction.setCustomAnimations(AnimIds.enter, AnimIds.exit);
                                transaction.add(ResourceIds.fragmentContainer, fragment, "DailyGoal").commit();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, 200);

                break;

            case 15:
                removeNotificationFragment(true);
                EventBus.getDefault().post(new GameEvent(37));
                break;

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                removeNotificationFragment(true);
                // Uses the item's app id as the type, so the same item id can map to two codes: id
                // 19 gives 5 for app 2 and 6 otherwise.
                int eventCode = toEventCode(item.getAppId(), item.getId());
                EventBus.getDefault().post(new GameEvent(13, eventCode));
                break;

            case 24:
                removeNotificationFragment(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getContext() != null) {

                                Fragment fragment = new ItemsPerReviewFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("AppID", item.getAppId());
                                // A null or empty subtopic id becomes 0; a non-numeric one throws
                                // NumberFormatException, which the catch below absorbs, so the
                                // screen does not open.
                                bundle.putInt("subtopicID", (item.getSubtopicId() == null || item.getSubtopicId().isEmpty()) ? 0 : Integer.parseInt(item.getSubtopicId()));
                                bundle.putBoolean("openFromReview", false);
                                fragment.setArguments(bundle);

                                FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();

                                // The enter and exit animations both follow the language
                                // direction, using the right-to-left pair for right-to-left
                                // languages.
                                transaction.setCustomAnimations(
                                        (AppUtils.isRtlLanguage(getContext())) ? AnimIds.enterRtl : AnimIds.enterLtr,
                                        (AppUtils.isRtlLanguage(getContext())) ? AnimIds.exitRtl : AnimIds.exitLtr
                                );

                                transaction.add(ResourceIds.fragmentContainer, fragment, "ItemsPerReview").commit();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, 200);

                break;

            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // Starts the trial before closing, then posts the event, so the trial flow begins
                // whether or not the removal succeeds.
                new SubscriptionManager(getContext())
                        .startTrial();

                removeNotificationFragment(false);
                EventBus.getDefault().post(new GameEvent(3));
                break;

            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                removeNotificationFragment(false);
                // All of ids 30 to 35 post the same event with argument 2.
                EventBus.getDefault().post(new GameEvent(3, 2));
                break;

            case 36:
                removeNotificationFragment(false);
                EventBus.getDefault().post(new GameEvent(19));
                break;

            case 37:
                removeNotificationFragment(true);
                EventBus.getDefault().post(new GameEvent(34));
                break;

            case 51:
                removeNotificationFragment(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getContext() != null) {

                                Fragment fragment = new VoiceSpeedFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("openFrom", 4);
                                fragment.setArguments(bundle);

                                FragmentTransaction transaction = ((MainActivity) getContext()).getSupportFragmentManager().beginTransaction();

                                transaction.setCustomAnimations(
                                        (AppUtils.isRtlLanguage(getContext())) ? AnimIds.enterRtl : AnimIds.enterLtr,
                                        (AppUtils.isRtlLanguage(getContext())) ? AnimIds.exitRtl : AnimIds.exitLtr
                                );

                                transaction.add(ResourceIds.fragmentContainer, fragment, "PlayBackSpeed").commit();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, 200);

                break;

            case 52:
                removeNotificationFragment(true);
                EventBus.getDefault().post(new GameEvent(18));
                break;

            case 53:
                // The review request is made before the fragment is closed, using getContext()
                // while still attached.
                AppUtils.requestInAppReview(getContext());
                removeNotificationFragment(true);
                break;

            case 54:
                // The only branch that leaves this fragment open.
                AppUtils.openNotificationSettings(getContext());
                break;
        }
    }

    /**
     * The decoration only paints while the item animator is running, filling the band that opens
     * when rows are removed or slide into place.
     */
    public final void addDividerDecoration(RecyclerView recyclerView) {

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // The divider is created lazily on the first onDraw, not when the decoration is built.
            public boolean initialized;
            public Drawable divider;

            public final void initDivider() {
                // A ColorDrawable with an all-zero ARGB value is fully transparent, so the bounds
                // are set and drawn but nothing visible appears.
                divider = new ColorDrawable(0x00000000);
                initialized = true;
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (!initialized) initDivider();

                // Outside animations the bounds are not recomputed and only the default drawing
                // runs.
                if (parent.getLayoutManager() != null
                        && parent.getItemAnimator() != null
                        && parent.getItemAnimator().isRunning()) {

                    int right = parent.getWidth();
                    int left = 0;
                    int top = 0;
                    // All bounds start at zero, so when no child is translated the band is zero
                    // high and draws nothing.
                    int bottom = 0;

                    int childCount = parent.getLayoutManager().getChildCount();

                    View firstRemoved = null;
                    View firstAnimated = null;

                    for (int i = 0; i < childCount; ++i) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child == null) continue;

                        // Each child with negative translation overwrites the previous one, so
                        // this ends on the last such child, while the positive case keeps the
                        // first one found.
                        if (child.getTranslationY() < 0) {
                            firstRemoved = child;
                        } else if (child.getTranslationY() > 0) {
                            if (firstAnimated == null) {
                                firstAnimated = child;
                            }
                        }
                    }

                    if (firstRemoved != null && firstAnimated != null) {
                        // With both views, the band runs from the moved bottom edge of one to the
                        // moved top edge of the other: bottom 300 with translation -100 and top
                        // 400 with translation 80 give top 200 and bottom 480.
                        top = firstRemoved.getBottom() + (int) firstRemoved.getTranslationY();
                        bottom = firstAnimated.getTop() + (int) firstAnimated.getTranslationY();
                    } else if (firstRemoved != null) {
                        // Only an upward-moved view: the band covers the space it vacated, so
                        // bottom 300 and translation -100 give 200 to 300.
                        top = firstRemoved.getBottom() + (int) firstRemoved.getTranslationY();
                        bottom = firstRemoved.getBottom();
                    } else if (firstAnimated != null) {
                        // Only a downward-moved view: the band covers the space above its moved
                        // top, so top 400 and translation 80 give 400 to 480.
                        top = firstAnimated.getTop();
                        bottom = firstAnimated.getTop() + (int) firstAnimated.getTranslationY();
                    }

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);

                }
                // Called after the band is painted, so anything the base decoration draws lands on
                // top.
                super.onDraw(c, parent, state);
            }

        });
    }
}
