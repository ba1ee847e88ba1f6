/*
 * Builds the appearance settings list as a fixed RecyclerView of entries and turns taps on them
 * into preference changes or navigation events. onViewCreated assembles the entries, each with a
 * numeric id and a type value of 1 or 2. The two type-2 entries start from a stored preference
 * state. A shared click listener flips that state for those two ids and sends every other id
 * through an EventBus Sequence event. Page number 27 links setPageShown, the adapter and
 * navigateBack to this screen.
 */
package app.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.ItemAdapter;
import app.media.ScreenTracker;
import app.model.Exercise;
import app.model.Sequence;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.utils.AppPreferences;
import endgame.InAppNotifications;

public class AppearanceFragment extends BaseFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIdsPrimary.fragment_appearance, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus on the root view is what lets the back-key listener below receive events.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is handled on key release only, and the event is consumed so no other
                    // handler also navigates.
                    if (event.getAction() == KeyEvent.ACTION_UP) if (keyCode == KeyEvent.KEYCODE_BACK) {
                        navigateBack(27);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            ArrayList<Exercise> oList = new ArrayList<>();
            // Entries appear in insertion order, and the Android 10 entry is only inserted when
            // the device level allows it.
            oList.add(new Exercise(15, 1, getResources().getString(StringIds.appearance_entry_title), getEntryIcon()));

            // only offered on Android 10 and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                oList.add(new Exercise(37, 1, getResources().getString(StringIds.appearance_sdk29_entry_title), DrawableIds.appearance_sdk29_entry_icon));
            }

            // The last argument sets each switch's initial state: the stored switch preference, or
            // whether displaySettings reports mode 1.
            oList.add(new Exercise(25, 2, getResources().getString(StringIds.appearance_switch_title), getResources().getString(StringIds.appearance_switch_summary), DrawableIds.appearance_switch_icon, AppPreferences.isSwitchEnabled(getContext())));
            oList.add(new Exercise(28, 2, getResources().getString(StringIds.appearance_mode_switch_title), getResources().getString(StringIds.appearance_mode_switch_summary), DrawableIds.appearance_mode_switch_icon, displaySettings.getMode() == 1));

            RecyclerView oRecyclerView = (RecyclerView) view.findViewById(ResourceIds.appearance_list);

            if (oRecyclerView != null) {
                oRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // Suppressing layout freezes the list once the adapter is attached, since the list
                // of entries never changes while it is shown.
                oRecyclerView.suppressLayout(true);
                ItemAdapter oAdapter = new ItemAdapter(getContext(), oList, 27);
                oRecyclerView.setAdapter(oAdapter);
                oAdapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (getContext() != null && getActivity() != null) {
                            // The cases test 25 and 28, the same values given as the first
                            // argument of the two switch entries. Any other value, such as 15 or
                            // 37, falls to the default.
                            switch (position) {
                                case 25:
                                    // The new state is the inverse of what is stored, read fresh
                                    // at tap time, so repeated taps alternate even if the list is
                                    // not redrawn.
                                    boolean dimmingEnabled = !AppPreferences.isSwitchEnabled(getContext());
                                    AppPreferences.setSwitchEnabled(getContext(), dimmingEnabled);
                                    InAppNotifications oInAppNotifications = new InAppNotifications();
                                    oInAppNotifications.checkNotification48(getContext());
                                    break;
                                case 28:
                                    // Mode alternates: a current mode of 1 becomes 0, and any
                                    // other value becomes 1.
                                    displaySettings.setMode(getContext(), displaySettings.getMode() == 1 ? 0 : 1);
                                    InAppNotifications oInAppNotifications1 = new InAppNotifications();
                                    oInAppNotifications1.removeGlobalNotification(getContext(), 48);
                                    break;
                                default:
                                    // Non-switch entries are not handled here. They are posted
                                    // with originId and the tapped value for a subscriber to act
                                    // on.
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new Sequence(originId, position, 1));
                            }
                        }
                    }
                });
            }

            // Page registration and tracking run only when a context exists, after the list is
            // built.
            setPageShown(27);

            ScreenTracker oScreen = new ScreenTracker();
            oScreen.trackScreen(getActivity(), "screen_more_appearance");
        }

    }
}
