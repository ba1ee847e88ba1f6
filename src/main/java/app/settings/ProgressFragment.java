/*
 * Shows how many guest passes are used against the limit from RemoteConfigReader and lets the user
 * create a new one. On view creation the count is shown as "used/limit" and refreshed through a
 * GuestPassManager callback. A tap on the invite button checks the network type, sets a new
 * callback on the same manager and asks for the count again; that callback either creates a pass
 * or shows the limit message. The back key-up is consumed and forwarded to an optional
 * BackListener kept in a lazily created ListenerHolder.
 */
package app.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.media.GuestPassManager;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import dialogs.MessageDialog;

public class ProgressFragment extends BaseFragment {

    public interface BackListener {
        void onBack();
    }

    /**
     * Holds the back listener so it can be set before or after the view exists; the key handler
     * checks both the holder and its listener for null.
     */
    public static class ListenerHolder {
        public BackListener listener;

        public static BackListener getListener(ListenerHolder holder) {
            return holder.listener;
        }

        public static void setListener(ListenerHolder holder, BackListener listener) {
            holder.listener = listener;
        }
    }

    public ListenerHolder backHolder;

    public static ListenerHolder getBackHolder(ProgressFragment fragment) {
        return fragment.backHolder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_guest_pass, container, false);
    }

    /**
     * Creates the holder on first use and returns that same holder on later calls, so
     * setBackListener only ever replaces the listener inside it.
     */
    public final ListenerHolder ensureBackHolder() {
        if (backHolder != null) {
            return backHolder;
        }
        backHolder = new ListenerHolder();
        return backHolder;
    }

    public void setBackListener(BackListener listener) {
        ensureBackHolder().listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back key-up is consumed even when no listener is set, so it never passes on to
                // other handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    trackScreenBack(36);

                    if (backHolder != null && backHolder.listener != null) {
                        backHolder.listener.onBack();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        if (getContext() == null) {
            return;
        }

        final GuestPassManager guestPassManager = new GuestPassManager();

        trackScreenOpen(36);

        final RemoteConfigReader remoteConfig = new RemoteConfigReader();

        final TextViewCustom countView = view.findViewById(ResourceIds.countView);
        final TextViewCustom subView = view.findViewById(ResourceIds.subView);
        final View btnInvite = view.findViewById(ResourceIds.inviteContainerTracker);

        String limit = Integer.toString(remoteConfig.getGuestPassLimit(getContext()));
        // For example, a stored count of 2 with a limit of 5 shows "2/5".
        countView.setText(AppPreferences.getGuestCount(getContext()) + "/" + limit);
        subView.setTextHtml(getResources().getString(StringIds.invite_a_user_sub, AppUtils.getTextColor(getContext())));

        guestPassManager.setCallback(new GuestPassManager.InviteCountListener() {
            @Override
            public void onInviteCountChanged(int count) {
                String limit = Integer.toString(remoteConfig.getGuestPassLimit(getContext()));
                countView.setText(AppPreferences.getGuestCount(getContext()) + "/" + limit);
            }
        });
        guestPassManager.refreshInviteCount(getContext());

        new TouchFadeListener(btnInvite, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View ignored) {
                if (getContext() != null) {
                    // Same tablet-mode check as the promo code entry in MoreFragment: a network
                    // type of 0 (offline) only shows a message.
                    if (AppUtils.getNetworkType(getContext()) == 0) {
                        new MessageDialog().showTitledMessage(getContext(), getString(StringIds.tablet_mode_unavailable_title), getString(StringIds.tablet_mode_unavailable_msg));
                    } else {
                        // The tap sets a new callback on the same manager and then refreshes, so
                        // the creation decision uses the count reported after the tap.
                        guestPassManager.setCallback(new GuestPassManager.InviteCountListener() {
                            @Override
                            public void onInviteCountChanged(int count) {
                                // The count can come after the screen is left: then nothing is created or shown.
                                if (getContext() == null) return;
                                int limit = new RemoteConfigReader().getGuestPassLimit(getContext());
                                // A pass is created only while the count is below the limit: with
                                // a limit of 5, a count of 4 creates one and a count of 5 shows
                                // the limit message.
                                if (count < limit) {
                                    guestPassManager.createGuestPass(getContext());
                                } else {
                                    new MessageDialog().showTitledMessage(getContext(), getString(StringIds.invite_limit_reached_title), getString(StringIds.invite_limit_reached_body));
                                }
                            }
                        });
                        guestPassManager.refreshInviteCount(getContext());
                    }
                }
                return false;
            }
        });
    }
}
