/*
 * onViewCreated fills the nickname from preferences and binds the avatar file. The camera screen
 * is added on top of this one without removing it, so this screen survives and onReturnFromCamera
 * reads the file again. Saving stores the nickname, posts the refresh event and closes this
 * screen.
 */
package ui.profile;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.media.TouchFadeListener;
import app.res2.DrawableIds;

import com.norvotix.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import events.MessageEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Edit profile, kept under "performance_edit_profile_fragment_tag": the avatar with the camera
 * (AvatarCameraFragment, which calls onReturnFromCamera when it closes) and the nickname. Saved
 * changes refresh the profile through MessageEvent 104.
 */
public class EditProfileFragment extends Fragment {

    /**
     * Kept for bindAvatar; null before the view exists.
     */
    public View contentView;
    public EditText nickNameField;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        contentView = view;
        view.findViewById(R.id.backButton).setOnClickListener(v -> AppUtils.showFragment(getActivity(), this));

        nickNameField = view.findViewById(R.id.nickNameInput);
        nickNameField.setText(AppPreferences.getUserNickName(getActivity()));

        new TouchFadeListener(view.findViewById(R.id.cameraButton), true).setClickFilter(v -> {
            openCamera();
            return false;
        });
        new TouchFadeListener(view.findViewById(R.id.submitButton), true).setClickFilter(v -> {
            saveProfile();
            return false;
        });

        bindAvatar();
    }

    /**
     * add, not replace, keeps this screen underneath while the camera is open.
     */
    public final void openCamera() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new AvatarCameraFragment(), "performance_avatar_camera_fragment_tag")
                    .commitAllowingStateLoss();
        }
    }

    /** An empty name keeps the stored one. */
    public final void saveProfile() {
        if (getActivity() == null) {
            return;
        }
        // The keyboard is hidden while the activity is still known, before this screen is closed.
        AppUtils.hideKeyboard(getActivity(), nickNameField);
        String nickName = nickNameField.getText().toString().trim();
        // The name is trimmed first, so spaces alone also keep the stored nickname.
        if (!nickName.isEmpty()) {
            AppPreferences.setUserNickName(getActivity(), nickName);
        }
        // The refresh event is posted even when the nickname was unchanged, so the profile also
        // rebinds the avatar.
        EventBus.getDefault().post(new MessageEvent(104));
        AppUtils.showFragment(getActivity(), this);
    }

    /** The camera screen closed: the avatar may have changed. */
    public void onReturnFromCamera() {
        bindAvatar();
    }

    public final void bindAvatar() {
        // The camera can return after this view was destroyed or the fragment detached; in that
        // case nothing is bound.
        if (contentView == null || getActivity() == null) {
            return;
        }
        ImageView avatar = contentView.findViewById(R.id.avatarImage);
        File big = new File(getActivity().getFilesDir(), "big.png");
        // Without a saved big.png the default user icon is shown.
        if (big.exists()) {
            avatar.setImageBitmap(BitmapFactory.decodeFile(big.getAbsolutePath()));
        } else {
            avatar.setImageResource(DrawableIds.ic_user_storage);
        }
    }
}
