/*
 * Shows a live camera preview for taking a profile picture and passes the saved shot to the photo
 * screen. On view creation it either starts the camera at once or asks for the camera permission,
 * and the permission result starts the camera, shows a message, or goes back. Starting the camera
 * gets the process camera provider asynchronously and, on the main thread, binds analysis, capture
 * and preview use cases to this fragment's lifecycle. Tapping the capture image writes a JPEG into
 * the app's files directory, adds the photo screen over the container and returns to the edit
 * profile screen. The back button and the hardware back key also return there.
 */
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

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * The public fields hold the views found in bindViews and the pending provider request, which
 * onDestroyView cancels and clears.
 */
public class AvatarCameraFragment extends Fragment {

    public PreviewView previewView;
    public ImageView avatarImage;
    /**
     * Raw future for the camera provider: startCamera sets it, its listener reads it, and
     * onDestroyView nulls it, so the listener can find it null.
     */
    public com.google.common.util.concurrent.ListenableFuture cameraProviderFuture;
    /**
     * Registered while the fragment is being created, the only time AndroidX allows it; launched
     * from requestCameraPermission.
     */
    public final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            result -> onPermissionResult(result));

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragmentAvatarCamera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindViews(view);

        // The permission is checked on every view creation, so once it is granted the request
        // dialog is skipped.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels the provider request if it is still pending, then drops the reference along with
        // the preview view.
        if (cameraProviderFuture != null) {
            cameraProviderFuture.cancel(true);
            cameraProviderFuture = null;
        }

        previewView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must hold focus to receive key events, so focus is requested again on each
        // resume before the key listener is set.
        setupBackKeyListener();
    }

    public void setupBackKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back is acted on, so one press returns once. Returning
                    // true consumes that key-up, and every other key falls through unhandled.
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

    /**
     * Also false while the fragment is detached, and then onViewCreated falls through to the
     * permission request.
     */
    public final boolean hasCameraPermission() {
        return getActivity() != null
                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestCameraPermission() {
        permissionLauncher.launch(android.Manifest.permission.CAMERA);
    }

    /**
     * isGranted is unboxed here, so it must not be null. A denial with no rationale to show, as
     * after the user chose not to be asked again, explains the need in a dialog before leaving. A
     * plain denial returns at once.
     */
    public final void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            startCamera();
        } else {
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                showMessageAndReturn(StringIds.cameraPermissionTitle, StringIds.cameraPermissionMessage);
            } else {
                returnToEditProfile();
            }
        }
    }

    /**
     * Shows a titled message; closing it returns to the edit profile screen.
     */
    private void showMessageAndReturn(int titleId, int messageId) {
        MessageDialog cameraDialog = new MessageDialog();
        cameraDialog.setCloseListener(new MessageDialog.CloseListener() {
            @Override
            public void onClose() {
                returnToEditProfile();
            }
        });

        cameraDialog.showTitledMessage(
                getActivity(),
                getResources().getString(titleId),
                getResources().getString(messageId)
        );
    }

    private void startCamera() {
        // Does nothing while detached. Otherwise the capture image is shown before the provider is
        // ready.
        if (getActivity() == null) return;

        avatarImage.setVisibility(View.VISIBLE);
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        // The listener runs on the main executor once the provider is available. If onDestroyView
        // has already cleared the future, get throws NullPointerException, which is caught with
        // the lookup failures and only printed.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (ExecutionException | InterruptedException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, androidx.core.content.ContextCompat.getMainExecutor(getActivity()));
    }

    /**
     * Builds the capture use case with the display's current rotation and wires the capture image
     * to it. It then binds the use cases to this fragment's lifecycle, so the camera follows the
     * fragment's start and stop.
     */
    public final void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        if (getActivity() == null) return;

        ImageCapture imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .build();

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Each capture writes to the same avatar.jpg path in the app's private files
                    // directory and replaces the previous shot.
                    File avatarOutputFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
                    ImageCapture.OutputFileOptions.Builder outputOptions = new ImageCapture.OutputFileOptions.Builder(avatarOutputFile);
                    imageCapture.takePicture(outputOptions.build(), androidx.core.content.ContextCompat.getMainExecutor(getActivity()), new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            // nothing to do
                        }

                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                            // The save callback runs on the main executor and may arrive after the
                            // fragment has detached, hence the check.
                            if (getActivity() == null) return;
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment fragment = new ShowPhotoFragment();
                            ((ShowPhotoFragment) fragment).setMode(1);
                            // With zero animations the photo screen appears without a transition.
                            // Its tag lets it be found later, and this screen then returns to
                            // editing.
                            transaction.setCustomAnimations(0, 0);
                            transaction.add(ResourceIds.fragmentContainer, fragment, "performance_show_photo_fragment_tag").commit();
                            returnToEditProfile();
                        }
                    });
                }
            }
        });

        // Any bind failure shows a message; closing it returns to the edit profile screen.
        try {
            ImageAnalysis imageAnalysis =
                    new ImageAnalysis.Builder()
                            .setBackpressureStrategy(0)
                            .build();
            Preview preview = new Preview.Builder().build();
            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(0)
                    .build();

            // The preview needs previewView's surface provider. If onDestroyView has already
            // released the view, the resulting NullPointerException lands in the catch below.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // All three use cases are bound in one call tied to this fragment's lifecycle. A
            // combination the device cannot serve throws into the catch.
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    imageAnalysis,
                    imageCapture,
                    preview
            );
        } catch (Exception e) {
            e.printStackTrace();
            showMessageAndReturn(StringIds.genericErrorTitle, StringIds.genericErrorMessage);
        }
    }

    private void returnToEditProfile() {
        if (getActivity() != null) {
            // Passes this fragment to AppUtils.showFragment. Then, if the edit profile fragment is
            // found by its tag, it is told the camera screen is done. A missing edit profile
            // fragment just skips that call.
            AppUtils.showFragment(getActivity(), AvatarCameraFragment.this);
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
            if (fragment != null) {
                ((EditProfileFragment) fragment).onReturnFromCamera();
            }
        }
    }
}
