/*
 * Builds and sends a comment-only report about a phrase entry's illustration. onViewCreated reads
 * appId and the entry from the arguments, then setupInputs shows the entry's image and wires the
 * comment field and the submit button. The submit button is enabled and fully opaque only while
 * the trimmed comment is non-empty, and that same test sets hasChanges. Submit sends through
 * writeIllustrationReport, and a success leads through a confirm dialog to closeAndRefresh, which
 * closes this screen and resumes the fragment tagged "rapportFragment". The close button and the
 * back button go through handleBackPress, which asks before discarding when hasChanges is true.
 */
package app.report;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import app.media.MediaFiles;
import app.media.TouchFadeListener;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;

import dialogs.ConfirmDialog;
import dialogs.MessageDialog2;

import app.model.PhraseEntry;

public class WordReportFragment extends ReportFragment {

    public int appId;
    /**
     * Read from the "wpDescription" Parcelable argument; setupInputs uses its image and passes it
     * to writeIllustrationReport.
     */
    public PhraseEntry description;
    /**
     * True while the trimmed comment is non-empty; it also decides whether submit is re-enabled
     * after a failed send.
     */
    public boolean hasChanges = false;
    private OnBackPressedCallback backCallback;



    private void setupInputs(View view) {
        if (getContext() == null) return;

        ImageView image = view.findViewById(ResourceIds.reportImage);
        AppCompatEditText edit = view.findViewById(ResourceIds.reportCommentInput);
        View submit = view.findViewById(ResourceIds.sendButton);

        // The image view is left unchanged when no bitmap is returned for the entry.
        Bitmap bitmap = MediaFiles.getImageBitmap(getContext(), appId, description.getImage());
        if (bitmap != null) image.setImageBitmap(bitmap);

        // Submit starts dimmed and disabled until the first non-blank character is typed.
        submit.setAlpha(0.6f);
        submit.setEnabled(false);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means a comment of only spaces keeps submit disabled and hasChanges
                // false.
                if (s.toString().trim().isEmpty()) {
                    submit.animate().alpha(0.6f).setDuration(200).start();
                    submit.setEnabled(false);
                    hasChanges = false;
                } else {
                    submit.animate().alpha(1f).setDuration(200).start();
                    submit.setEnabled(true);
                    hasChanges = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TouchFadeListener touchFadeListenerSubmit = new TouchFadeListener(submit);
        touchFadeListenerSubmit.setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                // Requires both the enabled state and a non-empty field, so a click that arrives
                // while a send is pending does nothing.
                if (submit.isEnabled() && edit.getText() != null && edit.getText().length() > 0) {
                    submit.setEnabled(false);
                    setResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                final ConfirmDialog dialog = new ConfirmDialog();
                                dialog.show(getContext());
                                dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
                                    @Override
                                    public void onResult(boolean isYesResult) {
                                        closeAndRefresh();
                                        if (isYesResult) {
                                            showDialog();
                                        }
                                    }
                                });
                            } else {
                                // On failure, submit is re-enabled only if the comment is still
                                // non-blank.
                                submit.setEnabled(hasChanges);
                            }
                        }
                    });
                    // The untrimmed comment text is sent.
                    writeIllustrationReport(getContext(), appId, description, edit.getText().toString());

                }
            }
        });
    }

    /**
     * Closes at once when there is nothing to lose; otherwise closing waits for the dialog's
     * confirm.
     */
    private void handleBackPress() {
        if (getContext() == null) return;
        if (hasChanges) {
            final MessageDialog2 dialog = new MessageDialog2(getContext());
            dialog.setConfirmListener(new MessageDialog2.ConfirmListener() {
                @Override
                public void onConfirm() {
                    closeAndRefresh();
                }
            });
            dialog.showSimple(getResources().getString(StringIds.discardChangesTitle),getResources().getString(StringIds.discardChangesMessage),getResources().getString(StringIds.discardChangesConfirm),getResources().getString(StringIds.discardChangesCancel),true);
        } else {
            closeAndRefresh();
        }
    }

    /**
     * Closes this screen, then calls onResume on the fragment tagged "rapportFragment" so it
     * can refresh.
     */
    public final void closeAndRefresh() {
        if (getActivity() == null) return;
        // The check is repeated after showFragment because the activity is read again afterwards.
        AppUtils.showFragment(getActivity(), this);
        if (getActivity() != null) {
            Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("rapportFragment");
            if (frag instanceof ReportFragment2) {
                // Calls onResume directly only when the tagged fragment is a ReportFragment2; any
                // other fragment with that tag is left alone.
                frag.onResume();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.wordReportLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            //pan the window so the focused input stays above the keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        if (getContext() == null) return;
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // appId comes from the "AppID" argument, and setupInputs needs it before it loads the
            // image.
            appId = bundle.getInt("AppID");
            description = bundle.containsKey("wpDescription") ? (PhraseEntry) bundle.getParcelable("wpDescription") : null;

            setupInputs(view);
        }


        TextView title = view.findViewById(ResourceIds.toolbarTitle);
        title.setText(getResources().getString(StringIds.wordReportTitle));


        View close = view.findViewById(ResourceIds.closeButton);
        TouchFadeListener touchFadeListenerClose = new TouchFadeListener(close, true);
        touchFadeListenerClose.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                handleBackPress();
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            //stop adjusting the window for the keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view, getViewLifecycleOwner would throw, so registration is skipped.
        if (getView() == null) return;
        // ✅ Handle back press only while this fragment is visible
        if (backCallback != null) backCallback.remove();
        // Bound to the view lifecycle owner, so the callback is removed when the view is
        // destroyed; the old one is removed first so that only one stays active.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        handleBackPress();
                    }
                });
    }
}
