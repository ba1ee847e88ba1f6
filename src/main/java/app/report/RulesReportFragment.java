/*
 * Builds and sends a report about a lesson rule item, made of up to three entries: a comment on
 * the word, a corrected transcription with an optional comment, and an audio comment.
 * onViewCreated reads appId and rulesData, then setupViews fills the display texts from rulesData
 * and wires the inputs, the focus chain and the buttons. Each keystroke in the word, transcription
 * and audio fields calls updateSubmitState, which rebuilds the report through buildReportArray and
 * sets hasChanges and the send button's opacity from the result. Send builds the report again and
 * passes it to writeRuleReport, and a success leads through a confirm dialog to closeAndNotify.
 * The close button and the system back button both go through handleBackPress, which asks before
 * discarding when hasChanges is true.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;

import app.media.SoundEffectPlayer;
import app.media.TouchFadeListener;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import dialogs.ConfirmDialog;
import dialogs.MessageDialog2;

import events.GameEvent;

import app.model.LessonItem;

import tasks.ReportTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import events.PlaybackEvent;

/**
 * setResultListener, writeRuleReport, loadInfoText and showDialog are called unqualified and are
 * inherited from ReportFragment.
 */
public class RulesReportFragment extends ReportFragment {

    /**
     * Set in onViewCreated from AppUtils.getOrCreateStoredValue, then passed to the sound player
     * and to writeRuleReport.
     */
    public int appId;
    /**
     * Read from the "rulesData" Serializable argument in onViewCreated and null when that key is
     * absent; setupViews and buildReportArray both read it.
     */
    public LessonItem rulesData;

    /**
     * Closed in onDestroyView when non-null; no method in this class assigns it.
     */
    public ReportTask resource;

    /**
     * Kept so that onResume can remove the previous callback before it registers a new one, which
     * stops callbacks from piling up over repeated resumes.
     */
    private OnBackPressedCallback backCallback;


    /**
     * Holds whether the last updateSubmitState call found at least one report entry;
     * handleBackPress reads it to decide whether to ask before discarding.
     */
    public boolean hasChanges;

    /**
     * Does nothing without an activity; otherwise it posts both events on the default EventBus
     * before handing this fragment to AppUtils.showFragment.
     */
    private void closeAndNotify() {
        if (getActivity() == null) return;

        EventBus.getDefault().post(new PlaybackEvent(1, false));
        EventBus.getDefault().post(new GameEvent(7));

        AppUtils.showFragment(getActivity(), this);
    }

    /**
     * Closes at once when nothing is entered; otherwise closeAndNotify runs only from the dialog's
     * confirm listener, so cancelling keeps the form open.
     */
    private void handleBackPress() {
        if (getContext() == null) return;
        if (hasChanges) {
            MessageDialog2 dialog = new MessageDialog2(getContext());
            dialog.setConfirmListener(new MessageDialog2.ConfirmListener() {
                @Override
                public void onConfirm() {
                    closeAndNotify();
                }
            });
            dialog.showSimple(getResources().getString(StringIds.discardChangesTitle), getResources().getString(StringIds.discardChangesMessage),
                    getResources().getString(StringIds.discardChangesConfirm), getResources().getString(StringIds.discardChangesCancel), true);
        } else {
            closeAndNotify();
        }
    }

    /**
     * Adds entries in a fixed order: word, transcription, audio. For example, word comment "x", an
     * empty transcription and audio comment "y" give two entries: {type:word, comment:x,
     * reported:<rule word>} and {type:audio, comment:y}. The method returns null rather than an
     * empty array when no entry was added, and callers test for null.
     */
    public final JSONArray buildReportArray(View view) {
        JSONArray array = new JSONArray();

// WORD
        AppCompatEditText wordEdit = view.findViewById(ResourceIds.wordCommentInput);
        // Length is checked without trimming, so a comment of only spaces still counts as an
        // entry.
        if (wordEdit != null && wordEdit.getText() != null && wordEdit.getText().length() > 0) {
            String wordComment = wordEdit.getText().toString();
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "word");
                obj.put("comment", wordComment);
                obj.put("reported", rulesData.getWord());
                // If put throws JSONException, this entry is dropped and the remaining entries are
                // still built.
                array.put(obj);
            } catch (JSONException ignored) {
            }
        }

// TRANSCRIPTED
        AppCompatEditText transcriptedEdit = view.findViewById(ResourceIds.transcriptionInput);
        AppCompatEditText transcriptedCommentEdit = view.findViewById(ResourceIds.transcriptionCommentInput);
        // The transcription entry depends only on the corrected value, so text in the
        // transcription comment field alone adds nothing to the report.
        if (transcriptedEdit != null && transcriptedEdit.getText() != null && transcriptedEdit.getText().length() > 0) {
            String transcriptedValue = transcriptedEdit.getText().toString();
            // An empty comment becomes null, and the "comment" key is then left out of the entry.
            String transcriptedComment = transcriptedCommentEdit.getText() != null && transcriptedCommentEdit.getText().length() > 0
                    ? transcriptedCommentEdit.getText().toString() : null;
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "transcription");
                obj.put("value", transcriptedValue);
                obj.put("reported", rulesData.getTranscription());
                if (transcriptedComment != null) obj.put("comment", transcriptedComment);
                array.put(obj);
            } catch (JSONException ignored) {
            }
        }

// AUDIO-COMMENT
        AppCompatEditText audioEdit = view.findViewById(ResourceIds.audioCommentInput);
        // The audio entry carries no "reported" value, only the user's comment.
        if (audioEdit != null && audioEdit.getText() != null && audioEdit.getText().length() > 0) {
            String audioComment = audioEdit.getText().toString();
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "audio");
                obj.put("comment", audioComment);
                array.put(obj);
            } catch (JSONException ignored) {
            }
        }

// Only return array if it has at least one valid report
        return array.length() > 0 ? array : null;
    }

    /**
     * Called once from onViewCreated, after rulesData is set. The views it finds here are captured
     * by the listeners below, which all act on the same contentView.
     */
    public final void setupViews(View contentView) {
        NestedScrollView scrollView = contentView.findViewById(ResourceIds.reportScrollView);

        TextViewCustom wordPattern = contentView.findViewById(ResourceIds.wordPatternText);
        TextViewCustom value = contentView.findViewById(ResourceIds.valueText);
        TextViewCustom type = contentView.findViewById(ResourceIds.typeText);
        TextViewCustom description = contentView.findViewById(ResourceIds.descriptionText);
        TextViewCustom transcriptedPattern = contentView.findViewById(ResourceIds.transcriptionPatternText);
        View sound = contentView.findViewById(ResourceIds.soundButton);
        View send = contentView.findViewById(ResourceIds.sendButton);
        AppCompatEditText word = contentView.findViewById(ResourceIds.wordCommentInput);
        AppCompatEditText transcripted = contentView.findViewById(ResourceIds.transcriptionInput);
        View transcriptedShowButton = contentView.findViewById(ResourceIds.showTranscriptionCommentButton);
        AppCompatEditText transcriptedComment = contentView.findViewById(ResourceIds.transcriptionCommentInput);
        AppCompatEditText audioCommentInput = contentView.findViewById(ResourceIds.audioCommentInput);

        wordPattern.setText(loadInfoText(getContext(), rulesData.getWordPattern()));
        // Slashes wrap the value, so a value "ae" is shown as "/ae/"; the transcription below is
        // shown the same way.
        value.setText("/" + rulesData.getValue() + "/");
        type.setText(rulesData.getType().getName());
        description.setText(AppUtils.htmlToSpanned(rulesData.getDescription()));
        transcriptedPattern.setText("/" + rulesData.getTranscription() + "/");


        // A duration of 0 dims the button at once, before any input. The button stays enabled, and
        // the click handler itself checks that the report is non-empty.
        send.animate().alpha(0.6f).setDuration(0).start();

        // A single manager is shared by the click listener that expands the transcription comment.
        final ReportManager manager = new ReportManager();





        TouchFadeListener touchFadeListenerShowTranscripted = new TouchFadeListener(transcriptedShowButton);
        touchFadeListenerShowTranscripted.setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                manager.expandViewToContent(transcriptedShowButton);
                // The comment field grows to twice the current measured height of the
                // transcription input, and scrollView is passed along with it.
                manager.expandView(transcriptedComment, transcripted.getMeasuredHeight() * 2, scrollView);
            }
        });


        TouchFadeListener touchFadeListenerPlaySound = new TouchFadeListener(sound);
        touchFadeListenerPlaySound.setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                new SoundEffectPlayer(getContext()).playSound(appId, 1, "r_", rulesData.getSound(), 1f, 0);
            }
        });

        word.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change rebuilds the whole report, so the button's opacity and hasChanges
                // follow the current content of all three fields.
                updateSubmitState(contentView);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 1️⃣ Set keyboard to show "Next" button
        word.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        word.setInputType(InputType.TYPE_CLASS_TEXT);

        // 2️⃣ Handle "Enter" (Next) key press
        word.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME Next action or a hardware Enter key-down; an Enter key-up
                // falls through and returns false.
                if (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Move focus to the transcription field
                    if (transcripted != null) transcripted.requestFocus();

                    return true; // consume the event
                }
                return false;
            }
        });

        // 1️⃣ Same update listener
        transcripted.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState(contentView);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

// 2️⃣ Set keyboard to show "Next"
        transcripted.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        transcripted.setInputType(InputType.TYPE_CLASS_TEXT);

// 3️⃣ Handle "Next" action
        transcripted.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Move focus to the transcription comment if it is shown, else to the audio comment
                    if (transcriptedComment != null && transcriptedComment.getVisibility() == View.VISIBLE) {
                        transcriptedComment.requestFocus();
                    } else {
                        if (audioCommentInput != null) audioCommentInput.requestFocus();
                    }

                    return true; // consume event
                }
                return false;
            }
        });

// 2️⃣ Set keyboard to show "Next"
        transcriptedComment.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        transcriptedComment.setInputType(InputType.TYPE_CLASS_TEXT);

// 3️⃣ Handle "Next" action
        transcriptedComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Move focus to the audio comment
                    if (audioCommentInput != null) audioCommentInput.requestFocus();

                    return true; // consume event
                }
                return false;
            }
        });

// 1️⃣ Text change listener to update submit button
        audioCommentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState(contentView);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

// 2️⃣ Set keyboard to show "Done"
        audioCommentInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        audioCommentInput.setInputType(InputType.TYPE_CLASS_TEXT);

// 3️⃣ Handle "Done" (action or Enter) press
        audioCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Hides the keyboard, then drops focus; both steps run only when the input
                    // method service is available.
                    InputMethodManager imm = (InputMethodManager) audioCommentInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(audioCommentInput.getWindowToken(), 0);
                        // Remove cursor focus
                        audioCommentInput.clearFocus();
                    }
                    return true; // consume event
                }
                return false;
            }
        });


        TouchFadeListener touchFadeListenerSend = new TouchFadeListener(send);
        touchFadeListenerSend.setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View v) {
                // The report is rebuilt at click time rather than reusing the last
                // updateSubmitState result.
                JSONArray array = buildReportArray(contentView);
                if (array != null) {
                    // Disabling the button blocks a second send until the result arrives; only a
                    // failure re-enables it.
                    send.setEnabled(false);
                    // The listener is registered before writeRuleReport is called, so the result
                    // of this send reaches it.
                    setResultListener(new OnResultListener() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                final ConfirmDialog dialog = new ConfirmDialog();
                                dialog.show(getContext());
                                dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
                                    @Override
                                    public void onResult(boolean isYesResult) {
                                        // The form closes whatever the user answers; showDialog
                                        // runs only after a yes.
                                        closeAndNotify();
                                        if (isYesResult) {
                                            showDialog();
                                        }
                                    }
                                });
                            } else {
                                send.setEnabled(true);
                            }
                        }
                    });
                    writeRuleReport(getContext(), appId, rulesData, array);
                }
            }
        });

    }

    /**
     * Shares its result with the send click only through hasChanges and opacity, since each caller
     * rebuilds the array itself.
     */
    public final void updateSubmitState(View contentView) {
        View send = contentView.findViewById(ResourceIds.sendButton);
        JSONArray array = buildReportArray(contentView);
        if (array != null) {
            hasChanges = true;
            send.animate().alpha(1f).setDuration(200).start();
        } else {
            hasChanges = false;
            send.animate().alpha(0.6f).setDuration(200).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.rulesReportLayout, container, false);
    }

    /**
     * The window is set to pan here, and onDestroyView resets it when the view is destroyed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) return;
        if (getActivity() != null) {
            //pan the window so the focused input stays above the keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // appId comes from stored app state rather than from the arguments, unlike in
        // WordReportFragment.
        appId = AppUtils.getOrCreateStoredValue(getContext());
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            rulesData = arguments.containsKey("rulesData") ? (LessonItem) arguments.getSerializable("rulesData") : null;
            // Views are wired only when arguments exist; the title and the close button below are
            // set up either way.
            setupViews(view);
        }

        TextView title = view.findViewById(ResourceIds.toolbarTitle);
        title.setText(getResources().getString(StringIds.rulesReportTitle));

        View close = view.findViewById(ResourceIds.closeButton);
        // The close button goes through the same discard check as the system back button.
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
        if (resource != null) {
            // Releases the report task together with the view.
            resource.close();
        }
        if (getActivity() != null) {
            //stop adjusting the window for the keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ✅ Handle back press only while this fragment is visible
        if (backCallback != null) backCallback.remove();
        // The callback is enabled from the start, so it takes every back press while it is
        // registered.
        backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        handleBackPress();
                    }
                };
        // Bound to the view lifecycle owner, so the dispatcher drops the callback automatically
        // when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
    }
}
