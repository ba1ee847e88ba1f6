/*
 * The mode, set before the screen is added, is saved with the instance state and read back in
 * onViewCreated, so a recreated screen shows the same file. The file is chosen once at view
 * creation, and the save button's lambda keeps that same file. Saving decodes it again, writes two
 * scaled copies, uploads them, posts the refresh and closes.
 */
package ui.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.media.TouchFadeListener;

import com.norvotix.R;
import com.norvotix.utils.AppUtils;

import dialogs.MessageDialog;

import events.MessageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows a profile photo, kept under "performance_show_photo_fragment_tag". Mode 1 is the photo just
 * taken (files/avatar.jpg): saving it makes the profile images big.png and normal.png, uploads them
 * (AppUtils.uploadProfileImages) and refreshes the profile (MessageEvent 104). Any other mode shows
 * the current big.png.
 */
public class ShowPhotoFragment extends Fragment {

    /**
     * 1 means the photo just taken; any other value shows the current profile image.
     */
    public int mode = 0;

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_show_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the mode after recreation, keeping the current value if the key is absent.
            mode = savedInstanceState.getInt("mode", mode);
        }
        view.findViewById(R.id.backButton).setOnClickListener(v -> AppUtils.showFragment(getActivity(), this));

        // requireActivity throws if the fragment is not attached.
        File photo = new File(requireActivity().getFilesDir(), mode == 1 ? "avatar.jpg" : "big.png");
        // When the file is missing, the image view keeps whatever the layout gives it.
        if (photo.exists()) {
            ((ImageView) view.findViewById(R.id.photoImage)).setImageBitmap(BitmapFactory.decodeFile(photo.getAbsolutePath()));
        }

        View save = view.findViewById(R.id.submitButton);
        // Save is offered only for a new photo that exists. Mode 0, or mode 1 without avatar.jpg,
        // hides it.
        save.setVisibility(mode == 1 && photo.exists() ? View.VISIBLE : View.GONE);
        new TouchFadeListener(save, true).setClickFilter(v -> {
            savePhoto(photo);
            return false;
        });
    }

    public final void savePhoto(File photo) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // An undecodable file skips writing and uploading, but still posts the refresh and closes
        // without an error message.
        if (bitmap != null) {
            try {
                // big.png is written first; if that write fails, normal.png is not written and
                // nothing is uploaded.
                writeScaled(bitmap, 512, new File(activity.getFilesDir(), "big.png"));
                writeScaled(bitmap, 128, new File(activity.getFilesDir(), "normal.png"));
                AppUtils.uploadProfileImages(activity, true);
            } catch (IOException e) {
                e.printStackTrace();
                new MessageDialog().showTitledMessage(activity, getString(R.string.genericErrorTitle), getString(R.string.genericErrorMessage));
                return;
            }
        }
        EventBus.getDefault().post(new MessageEvent(104));
        AppUtils.showFragment(activity, this);
    }

    /** The picture is scaled so its longer side is at most maxSide pixels, then stored as PNG. */
    private static void writeScaled(Bitmap source, int maxSide, File target) throws IOException {
        // The scale is capped at 1, so images are only shrunk. A 2000x1500 photo gives 0.256 for
        // 512 (512x384) and 0.064 for 128 (128x96). A 300x200 photo stays 300x200.
        float scale = Math.min(1f, maxSide / (float) Math.max(source.getWidth(), source.getHeight()));
        // A minimum of 1 keeps both sides valid for extreme shapes. For 4000x2 at 128 the height
        // would round to 0 and becomes 1.
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // The stream is closed even if compress throws. PNG is lossless, so the quality argument
        // does not change the result.
        try (FileOutputStream out = new FileOutputStream(target)) {
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
