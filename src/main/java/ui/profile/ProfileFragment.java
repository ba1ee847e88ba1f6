/*
 * onViewCreated wires the three buttons and then calls reload, which is public so the page can
 * bind again after new data. Change of e-mail is not opened here; the button only posts an event
 * for the profile page to act on. Edit profile is added to the activity's container under its tag,
 * and a second tap while it is open does nothing. Log out asks first through a two-choice dialog.
 */
package ui.profile;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.StringIds;

import com.norvotix.R;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;

import dialogs.MessageDialog2;

import events.MessageEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * The signed-in user's profile inside the profile page (child fragment under
 * "performance_profile_fragment_tag"): avatar, nickname and e-mail, with edit profile, change of
 * e-mail (e-mail accounts only, through the profile page's MessageEvent 12) and log out.
 */
public class ProfileFragment extends Fragment {

    /**
     * Kept for reload; null before the view exists.
     */
    public View contentView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        contentView = view;

        new TouchFadeListener(view.findViewById(R.id.editProfileButton), true).setClickFilter(v -> {
            openEditProfile();
            return false;
        });
        new TouchFadeListener(view.findViewById(R.id.changeEmailButton), true).setClickFilter(v -> {
            EventBus.getDefault().post(new MessageEvent(12));
            return false;
        });
        new TouchFadeListener(view.findViewById(R.id.logoutButton), true).setClickFilter(v -> {
            confirmLogout();
            return false;
        });

        reload();
    }

    /**
     * Binds the stored profile again, for example after the username arrived (MessageEvent 104)
     * or a new avatar was saved. The avatar is files/big.png when it exists.
     */
    public void reload() {
        // Guards calls that arrive before the view exists or after the fragment is detached.
        if (contentView == null || getActivity() == null) {
            return;
        }

        ImageView avatar = contentView.findViewById(R.id.avatarImage);
        File big = new File(getActivity().getFilesDir(), "big.png");
        // Missing big.png falls back to the default user icon.
        if (big.exists()) {
            avatar.setImageBitmap(BitmapFactory.decodeFile(big.getAbsolutePath()));
        } else {
            avatar.setImageResource(DrawableIds.ic_user_storage);
        }

        String nickName = AppPreferences.getUserNickName(getActivity());
        String normalName = AppPreferences.getUserNormalName(getActivity());
        TextView nickNameText = contentView.findViewById(R.id.nickNameText);
        // The nickname wins; otherwise the normal name is shown with an @ prefix. For example,
        // nickname "Sam" shows "Sam", empty nickname with normal name "sam1" shows "@sam1", and
        // both empty show "".
        nickNameText.setText(!nickName.isEmpty() ? nickName : normalName.isEmpty() ? "" : "@" + normalName);

        String mail = AppPreferences.getUserMail(getActivity());
        TextView mailText = contentView.findViewById(R.id.emailText);
        mailText.setText(mail);
        // The e-mail line is hidden when no address is stored, rather than left blank.
        mailText.setVisibility(mail.isEmpty() ? View.GONE : View.VISIBLE);

        // Sign-in type 5 is the e-mail and password route, the only one whose address can change.
        contentView.findViewById(R.id.changeEmailButton)
                .setVisibility(AppPreferences.getUserSignInType(getActivity()) == 5 ? View.VISIBLE : View.GONE);
    }

    public final void openEditProfile() {
        FragmentActivity activity = getActivity();
        // The tag lookup stops a second edit screen from being stacked on the first.
        if (activity == null || activity.getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag") != null) {
            return;
        }
        // The activity's manager and container are used, not this child fragment's, so the edit
        // screen covers the whole page.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new EditProfileFragment(), "performance_edit_profile_fragment_tag")
                .commitAllowingStateLoss();
    }

    /** Only the primary choice signs out; the activity then restarts with the guest data. */
    public final void confirmLogout() {
        MessageDialog2 d = new MessageDialog2(getContext());
        d.showSimple(getString(StringIds.dialog_logout_title), getString(StringIds.dialog_logout_message),
                getString(StringIds.yes_logout), getString(StringIds.mb_no), false);
        d.setChoiceListener(new MessageDialog2.ChoiceListener() {
            @Override
            public boolean onPrimary() {
                // The dialog may answer after this fragment has been detached; then nothing
                // happens.
                if (getActivity() != null) {
                    ((AuthOnboardingActivity) getActivity()).signOutFirebase(false);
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
