package ui.profile;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;

import dialogs.MessageDialog;

import e0.o0_2;
import e0.q1_2;
import e0.u_2;
import e0.x0_2;
import e0.z0_2;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Screen for taking an avatar photo. A successful capture opens ShowPhotoFragment and then hands
 * control back to the edit profile screen.
 */
public class AvatarCameraFragment extends Fragment {

    public PreviewView previewView;
    public ImageView avatarImage;
    public yh.f_2 cameraProviderFuture;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentAvatarCamera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindViews(view);

        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The future is null when the camera never started, for example after a denied permission.
        // The camera listener reads this field, so clearing it makes a late callback end in the
        // NullPointerException that startCamera catches.
        if (cameraProviderFuture != null) {
            cameraProviderFuture.cancel(true);
            cameraProviderFuture = null;
        }

        // Dropped with the view hierarchy so the fragment holds no destroyed view.
        previewView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackKeyListener();
    }

    /**
     * The root view must be focusable in touch mode and focused, or it gets no key events. Only
     * the key-up of BACK is consumed, so each press calls returnToEditProfile once. It runs from
     * onResume so the listener is set again each time the fragment comes back.
     */
    public void setupBackKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        returnToEditProfile();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void bindViews(View rootView) {
        previewView    = rootView.findViewById(ResourceIds.previewView);
        avatarImage    = rootView.findViewById(ResourceIds.captureImage);

        RelativeLayout backBtn = rootView.findViewById(ResourceIds.backButton);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToEditProfile();
            }
        });
    }

    public final boolean hasCameraPermission() {
        return getActivity() != null
                && u1.a_2.a(getActivity(), android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestCameraPermission() {
        registerForActivityResult(
                new g.i_2(),
                result -> onPermissionResult((Boolean) result)
        ).a(android.Manifest.permission.CAMERA);
    }

    /**
     * After a denial, a false rationale flag usually means the system will not show the prompt
     * again. In that case a dialog explains the situation, and closing it leaves the screen.
     * Otherwise the screen is left at once.
     */
    public final void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            startCamera();
        } else {
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                MessageDialog cameraDialog = new MessageDialog();
                cameraDialog.setCloseListener(new MessageDialog.CloseListener() {
                    @Override
                    public void onClose() {
                        returnToEditProfile();
                    }
                });

                cameraDialog.showTitledMessage(
                        getActivity(),
                        getResources().getString(StringIds.cameraPermissionTitle),
                        getResources().getString(StringIds.cameraPermissionMessage)
                );
            } else {
                returnToEditProfile();
            }
        }
    }

    /**
     * Does nothing while detached.
     */
    private void startCamera() {
        if (getActivity() == null) return;

        // avatarImage also acts as the shutter button and gets its click listener in bindCamera.
        avatarImage.setVisibility(View.VISIBLE);
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        cameraProviderFuture.a(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (ExecutionException | InterruptedException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, u1.a_2.j(getActivity()));
    }

    public final void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        if (getActivity() == null) return;

        // Capture rotation is read from the display once, at bind time, and is not updated if the
        // display turns later.
        x0_2 imageCapture = new x0_2.b_2()
                .o(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .c();

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Every capture targets the same file in the app's files directory.
                    File avatarOutputFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
                    x0_2.h_2.a_2 outputOptions = new x0_2.h_2.a_2(avatarOutputFile);
                    imageCapture.M0(outputOptions.a(), u1.a_2.j(getActivity()), new x0_2.g_2() {
                        @Override
                        public void d(@NonNull z0_2 exception) {
                            // nothing to do
                        }

                        @Override
                        public void e(@NonNull x0_2.i_2 output) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().s();
                            Fragment fragment = new ShowPhotoFragment();
                            ((ShowPhotoFragment) fragment).setMode(1);
                            transaction.w(0, 0);
                            transaction.c(ResourceIds.fragmentContainer, fragment, "performance_show_photo_fragment_tag").i();
                            // The photo fragment is added first, then this screen returns to edit
                            // profile.
                            returnToEditProfile();
                        }
                    });
                }
            }
        });

        // Any bind failure is swallowed, and the preview stays blank.
        try {
            o0_2 imageAnalysis =
                    new o0_2.b_2()
                            .f(0)
                            .c();
            q1_2 preview = new q1_2.a_2().c();
            u_2 cameraSelector = new u_2.a_2()
                    .b(0)
                    .a();

            preview.m0(previewView.getSurfaceProvider());

            // The use cases follow this fragment's lifecycle, not its view lifecycle.
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    imageAnalysis,
                    imageCapture,
                    preview
            );
        } catch (Exception e) {
            // nothing to do
        }
    }

    private void returnToEditProfile() {
        if (getActivity() != null) {
            AppUtils.showFragment(getActivity(), AvatarCameraFragment.this);
            // Notifies the edit profile screen only if a fragment is still registered under that
            // tag. The cast assumes the tag holds an EditProfileFragment.
            Fragment fragment = getActivity().getSupportFragmentManager().n0("performance_edit_profile_fragment_tag");
            if (fragment != null) {
                ((EditProfileFragment) fragment).onReturnFromCamera();
            }
        }
    }
}
