/*
 * Builds a list of the app's notification channels from the system NotificationManager and lets
 * the user toggle each one, keeping three places in step: the system channel settings, the state
 * held by NotificationScheduler, and a preference uploaded through SyncManager. buildChannelItems
 * reads each channel through syncChannelEnabled, which also writes back any off state the system
 * reports, so every rebind of the list can store and upload changes. A tap inverts the stored
 * state through setChannelEnabled. Enabling a channel the system has blocked instead sends the
 * user to that channel's settings and remembers it in pendingChannelId, and the next rebind from
 * onResume finishes the enable once the system shows it unblocked.
 */
package app.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.ItemAdapter;
import app.model.Exercise;
import app.notify.NotificationScheduler;
import app.progress.SyncManager;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import dialogs.MessageDialog2;

public class NotificationSettingsFragment extends BaseFragment
{
    /**
     * Created once per view by bindChannelList and cleared in onDestroyView; while it is non-null,
     * bindChannelList only replaces its items.
     */
    public ItemAdapter adapter;

    /**
     * Channel id the user was sent to the system settings screen to unblock; set only when that
     * dialog closes, and cleared by syncChannelEnabled once that channel reads as unblocked, with
     * the id match ignoring case.
     */
    public String pendingChannelId = null;

    /**
     * Returns one item per channel that exists in the system, in a fixed order from StreakGoal to
     * Promotions, skipping any channel not yet created; a row shows as on only when its synced
     * state is on and notifications are enabled for the app as a whole. Because each check goes
     * through syncChannelEnabled, building the list can also store and upload state. Returns an
     * empty list when there is no context or manager.
     */
    private ArrayList<Object> buildChannelItems(Context context)
    {
        ArrayList<Object> list = new ArrayList<>();

        if(context == null) return list;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager == null) return list;

        // Read once and applied to every row, so with app notifications off every row shows as
        // off, whatever each channel's stored state.
        boolean systemEnabled = manager.areNotificationsEnabled();

        NotificationChannel streakChannel = manager.getNotificationChannel("StreakGoal");

        if(streakChannel != null)
        {
            list.add(new Exercise(
                    41,
                    2,
                    getString(StringIds.streakGoalTitle),
                    getString(StringIds.streakGoalDescription),
                    syncChannelEnabled(context, streakChannel) && systemEnabled
            ));
        }

        NotificationChannel alertsChannel = manager.getNotificationChannel("Alerts");

        if(alertsChannel != null)
        {
            list.add(new Exercise(
                    42,
                    2,
                    getString(StringIds.alertsTitle),
                    getString(StringIds.alertsDescription),
                    syncChannelEnabled(context, alertsChannel) && systemEnabled
            ));
        }

        NotificationChannel engagementChannel = manager.getNotificationChannel("Engagement");

        if(engagementChannel != null)
        {
            list.add(new Exercise(
                    43,
                    2,
                    getString(StringIds.engagementTitle),
                    getString(StringIds.engagementDescription),
                    syncChannelEnabled(context, engagementChannel) && systemEnabled
            ));
        }

        NotificationChannel premiumChannel = manager.getNotificationChannel("SubscriptionPremium");

        if(premiumChannel != null)
        {
            list.add(new Exercise(
                    44,
                    2,
                    getString(StringIds.subscriptionPremiumTitle),
                    getString(StringIds.subscriptionPremiumDescription),
                    syncChannelEnabled(context, premiumChannel) && systemEnabled
            ));
        }

        NotificationChannel flowersChannel = manager.getNotificationChannel("SubscriptionFlowers");

        if(flowersChannel != null)
        {
            list.add(new Exercise(
                    45,
                    2,
                    getString(StringIds.subscriptionFlowersTitle),
                    getString(StringIds.subscriptionFlowersDescription),
                    syncChannelEnabled(context, flowersChannel) && systemEnabled
            ));
        }

        NotificationChannel promotionsChannel = manager.getNotificationChannel("Promotions");

        if(promotionsChannel != null)
        {
            list.add(new Exercise(
                    46,
                    2,
                    getString(StringIds.promotionsTitle),
                    getString(StringIds.promotionsDescription),
                    syncChannelEnabled(context, promotionsChannel) && systemEnabled
            ));
        }


        return list;
    }

    /**
     * The adapter and click listener are created once per view. Later calls, including the one after
     * each toggle and the one from onResume, only refresh the items. Nothing happens until both a
     * context and rootView exist.
     */
    public final void bindChannelList()
    {
        if(getContext() == null || rootView == null)
        {
            return;
        }

        if(adapter != null)
        {
            // Rebuilding the items re-runs syncChannelEnabled for every channel, which is how
            // changes made in the system settings show up after a toggle or on resume.
            adapter.updateItems(buildChannelItems(getContext()));
            return;
        }

        ArrayList<Object> items = buildChannelItems(getContext());

        // If the layout has no list view, this returns without creating an adapter, so a later
        // call tries the full setup again.
        RecyclerView recyclerView = rootView.findViewById(ResourceIds.notificationChannelList);

        if(recyclerView == null)
        {
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ItemAdapter(getContext(), items, 40);
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new ItemAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The listener can fire after the fragment is detached, so the context is checked
                // at tap time.
                if (getContext() == null)
                {
                    return;
                }

                NotificationManager notificationManager =
                        (NotificationManager) getContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager == null)
                {
                    return;
                }

                boolean systemEnabled =
                        notificationManager.areNotificationsEnabled();

                // With notifications off for the whole app no single channel can be toggled, so
                // the tap shows a dialog and, when it closes, opens the app's notification
                // settings; nothing is changed or stored here.
                if (!systemEnabled)
                {
                    MessageDialog2 dialog = new MessageDialog2(getContext());

                    dialog.showSimple(
                            getString(StringIds.notificationsOffTitle),
                            getString(StringIds.notificationsOffMessage),
                            getString(StringIds.notificationsOffCancel),
                            getString(StringIds.notificationsOffConfirm),
                            true
                    );


                    dialog.setCloseListener(new MessageDialog2.CloseListener()
                    {
                        @Override
                        public void onClose()
                        {
                            Intent intent =
                                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(
                                                    Settings.EXTRA_APP_PACKAGE,
                                                    getContext().getPackageName()
                                            );

                            startActivity(intent);
                        }
                    });

                    return;
                }

                String channelId = null;

                // Maps the values 41 to 46, the same values buildChannelItems passes first to each
                // Exercise, to channel ids; any other position leaves channelId null and the tap
                // does nothing.
                switch(position)
                {
                    case 41:
                        channelId = "StreakGoal";
                        break;

                    case 42:
                        channelId = "Alerts";
                        break;

                    case 43:
                        channelId = "Engagement";
                        break;

                    case 44:
                        channelId = "SubscriptionPremium";
                        break;

                    case 45:
                        channelId = "SubscriptionFlowers";
                        break;

                    case 46:
                        channelId = "Promotions";
                        break;
                }

                if(channelId != null)
                {
                    NotificationChannel channel =
                            notificationManager.getNotificationChannel(channelId);

                    // The current value is re-read through syncChannelEnabled rather than taken
                    // from the row, so it already reflects any change made in the system settings.
                    boolean currentEnabled =
                            syncChannelEnabled(getContext(), channel);

                    // compute new value (invert current state)
                    boolean newValue = !currentEnabled;

                    // Example: a channel stored as on becomes false and is stored and uploaded as
                    // off; a channel stored as off but blocked in the system instead opens its
                    // settings screen and changes nothing yet.
                    setChannelEnabled(getContext(), channelId, newValue);

                    // Since adapter is now set, this call only refreshes the items.
                    bindChannelList();
                }
            }

        });
    }

    /**
     * Returns the state stored by NotificationScheduler after first reconciling it with the
     * system. On Android O and later a channel counts as on unless its importance is
     * IMPORTANCE_NONE, while older versions only report whether the app's notifications are
     * enabled at all. A channel the system shows as off is forced off in the scheduler and
     * uploaded as off on every call. A channel shown as on is switched back on only when it is
     * pendingChannelId. Returns false for a null context or channel.
     */
    public final boolean syncChannelEnabled(Context context, NotificationChannel channel)
    {
        if(context == null || channel == null)
        {
            return false;
        }

        boolean systemEnabled;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            systemEnabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        else
        {
            systemEnabled = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        // channel disabled in system
        if(!systemEnabled)
        {
            // This branch runs on every check of a disabled channel, so each list rebuild uploads
            // the off state again.
            NotificationScheduler scheduler = new NotificationScheduler();

            scheduler.setChannelState(context, channel.getId(), false);

            saveChannelPreference(context, channel.getId(), false);
        }

        // re-enabled after Settings
        if(systemEnabled && pendingChannelId != null
                && channel.getId().equalsIgnoreCase(pendingChannelId))
        {
            NotificationScheduler scheduler = new NotificationScheduler();

            scheduler.setChannelState(context, channel.getId(), true);

            saveChannelPreference(context, channel.getId(), true);

            pendingChannelId = null;
        }

        // final state
        return new NotificationScheduler().isChannelEnabled(context, channel.getId());
    }

    /**
     * Applies a user choice: with a context, disabling goes straight to the scheduler and the
     * uploaded preference, while enabling first checks whether the system has the channel blocked.
     */
    public final void setChannelEnabled(Context context, String channelId, boolean enabled)
    {
        if(context == null)
        {
            return;
        }

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // a channel blocked in the system can only be unblocked from its settings screen
        if(enabled && manager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE)
        {
            MessageDialog2 dialog = new MessageDialog2(getContext());

            dialog.showSimple(
                    getString(StringIds.notificationsOffTitle),
                    getString(StringIds.notificationsOffMessage),
                    getString(StringIds.notificationsOffCancel),
                    getString(StringIds.notificationsOffConfirm),
                    true
            );

            // Only when the dialog closes is pendingChannelId set and the channel's own settings
            // screen opened; scheduler and preference stay unchanged, so the row keeps showing off
            // until syncChannelEnabled sees the channel unblocked.
            dialog.setCloseListener(new MessageDialog2.CloseListener()
            {
                @Override
                public void onClose()
                {
                    pendingChannelId = channelId;

                    Intent intent =
                            new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(
                                            Settings.EXTRA_APP_PACKAGE,
                                            context.getPackageName()
                                    )
                                    .putExtra(
                                            Settings.EXTRA_CHANNEL_ID,
                                            channelId
                                    );

                    startActivity(intent);
                }
            });

            return;
        }

        NotificationScheduler scheduler = new NotificationScheduler();

        scheduler.setChannelState(context, channelId, enabled);

        saveChannelPreference(context, channelId, enabled);
    }

    /**
     * Uploads the choice as 1 for on or 0 for off under a short key per channel, for example
     * Engagement turned off uploads key en with 0. A channel id outside the six listed uploads
     * nothing, and local scheduler state is not written here.
     */
    public final void saveChannelPreference(Context context, String channelId, boolean enabled)
    {
        SyncManager sync = new SyncManager();

        switch(channelId)
        {
            case "StreakGoal":
                sync.uploadProgress(context, "sg", enabled ? 1 : 0);
                break;

            case "Alerts":
                sync.uploadProgress(context, "pa", enabled ? 1 : 0);
                break;

            case "Engagement":
                sync.uploadProgress(context, "en", enabled ? 1 : 0);
                break;

            case "SubscriptionPremium":
                sync.uploadProgress(context, "ps", enabled ? 1 : 0);
                break;

            case "SubscriptionFlowers":
                sync.uploadProgress(context, "fs", enabled ? 1 : 0);
                break;

            case "Promotions":
                sync.uploadProgress(context, "pr", enabled ? 1 : 0);
                break;
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.notificationSettingsLayout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dropping the adapter makes the next bindChannelList, after a new view is created, build
        // a fresh adapter and attach it to the new list instead of only updating the one tied to
        // the destroyed view.
        adapter = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(getView() != null)
        {
            // Rebinding on every resume picks up changes the user made in the system settings
            // while away and completes a pending unblock.
            bindChannelList();

            // The root view takes focus so its key listener receives keys; only the release of the
            // back key is consumed and passed to goBack, and the press and every other key return
            // false for default handling.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if(keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            goBack(40);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // rootView must be set before bindChannelList, which returns early without it;
        // loadPushNotifications also runs before that first bind.
        rootView = view;

        if(getContext() != null)
        {
            trackScreen(40);

            new NotificationScheduler().loadPushNotifications(getContext());

            bindChannelList();
        }
    }

}
