/*
 * Builds a correction form for one word or sentence entry, where the user enters suggested values
 * and comments per field and submits them as a JSON array. onViewCreated reads the entry and
 * report kind from the arguments, buildItems turns the entry into InputItem rows for
 * InputFieldAdapter, and getReportJson turns the edited rows back into JSON. That same JSON sets
 * the submit button's opacity, decides whether a submit goes ahead, and decides whether leaving
 * asks to discard changes. Leaving after a confirmed discard or after a successful submit goes
 * through refreshParentFragment.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.media.TouchFadeListener;

import dialogs.ConfirmDialog;
import dialogs.MessageDialog2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res2.R;
import app.res2.StringIds;

import app.billing.QuestionLoader;

import app.adapters2.InputFieldAdapter;

import app.model.PhraseEntry;

import app.models.InputItem;

public class ReportFormFragment extends ReportFragment {
    /**
     * Value from AppUtils.getOrCreateStoredValue, passed as the header's title key when reportKind
     * is 1.
     */
    private int titleFirst;
    /**
     * Language id from AppUtils; the header title key for every other report kind, and the
     * language in which buildItems loads the entry for those kinds.
     */
    private int titleSecond;
    /**
     * From the "AppID" argument; 2 switches the form to word mode, with a "word" key and the
     * grammar fields, while any other value gives a "sentence" key.
     */
    private int appId;
    /**
     * From the "whatReport" argument; 1 builds the fields straight from wordPart, and any other
     * value loads the entry detail through QuestionLoader first.
     */
    private int reportKind;
    /**
     * Entry being reported, from "wpDescription"; buildItems calls getId on it in both branches,
     * so this key must come with the other arguments.
     */
    private PhraseEntry wordPart;
    /**
     * Created in setupRecycler; it stays null when the fragment has no arguments, and
     * getReportJson then returns null.
     */
    private InputFieldAdapter adapter;
    /**
     * Kept so the next onResume can remove this callback before adding a new one.
     */
    private OnBackPressedCallback backCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_form, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
        // Removing the previous callback first keeps repeated resumes from stacking handlers; the
        // new one is bound to the view lifecycle, so it goes away with the view.
        if (backCallback != null) backCallback.remove();
        dispatcher.addCallback(
                getViewLifecycleOwner(),
                backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        handleBackPress();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Sets the window to ADJUST_NOTHING when the view goes, replacing the ADJUST_PAN mode set
        // in onViewCreated for the form's input fields.
        if (getActivity() != null) {
            getActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleFirst = AppUtils.getOrCreateStoredValue(getContext());
        titleSecond = AppUtils.getLanguageId(getContext());

        // Panning keeps the focused input field visible above the soft keyboard while the form is
        // shown.
        if (getActivity() != null) {
            getActivity()
                    .getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        if (getArguments() != null) {
            Bundle args = getArguments();
            appId = args.getInt("AppID");
            reportKind = args.getInt("whatReport");
            wordPart = args.containsKey("wpDescription") ? args.getParcelable("wpDescription") : null;

            // The list and its change listener are set up only when arguments are present; without
            // them adapter stays null and the submit button never turns fully opaque.
            setupRecycler(view);
        }


        TextView tvHeader = view.findViewById(R.id.trHeader);
        View btnSubmitReport = view.findViewById(R.id.btnSubmitReport);

        // Report kind 1 titles the header from titleFirst; every other kind, including 0 when no
        // arguments came, uses titleSecond.
        tvHeader.setText(AppUtils.getLanguageTitleOrDefault(getContext(), reportKind == 1 ? titleFirst : titleSecond));

        View titleBack = view.findViewById(R.id.btnMenuBack);
        // The header back button runs the same discard check as the system back press.
        TouchFadeListener fadeListener = new TouchFadeListener(titleBack, true);
        fadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                handleBackPress();
                return false;
            }
        });

        // Starts at the faded 0.6 alpha of a form with no changes; the fade is visual only, so the
        // click handler checks the JSON again.
        btnSubmitReport.animate().alpha(0.6F).setDuration(0L).start();

        TouchFadeListener touchFadeListener = new TouchFadeListener(btnSubmitReport);
        touchFadeListener.setClickListener(
                new TouchFadeListener.ClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recomputed at click time; a null result, meaning no field differs from
                        // its original value, makes the click do nothing.
                        JSONArray outJson = getReportJson();

                        if (outJson != null) {

                            // Disabled while waiting for the result; a failed result enables it
                            // again so the user can retry.
                            btnSubmitReport.setEnabled(false);
                            // The result listener is registered before writeUnitReport is called,
                            // so it is in place for that write's outcome.
                            setResultListener(
                                    new ReportFragment.OnResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                // When the success dialog calls back, the form is
                                                // left through finishReport, and showDialog follows
                                                // only when isUserFeedback is true.
                                                ConfirmDialog dialog = new ConfirmDialog();
                                                dialog.show(getContext());
                                                dialog.setCallback(
                                                        new ConfirmDialog.ConfirmCallback() {
                                                            @Override
                                                            public void onResult(boolean isUserFeedback) {
                                                                finishReport();

                                                                if (isUserFeedback) showDialog();
                                                            }
                                                        });
                                            } else {
                                                btnSubmitReport.setEnabled(true);
                                            }
                                        }
                                    });
                            writeUnitReport(getContext(), appId, wordPart, reportKind, outJson);

                            try {
                                for (int i = 0; i < outJson.length(); i++) {
                                    JSONObject job = outJson.getJSONObject(i);

                                    job.getString("type");
                                    job.getString("value");
                                    job.getString("comment");
                                }
                            } catch (JSONException e) {
                                // Do nothing
                            }
                        }
                    }
                });
    }

    /**
     * Creates the adapter from buildItems, together with the scroll view and recycler it is given,
     * and attaches it with a vertical LinearLayoutManager.
     */
    private void setupRecycler(View view) {
        NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        View  button_submit = view.findViewById(R.id.btnSubmitReport);
        RecyclerView recycler = view.findViewById(R.id.suggestionRecycler);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());

        adapter = new InputFieldAdapter(getContext(), appId, buildItems(), scrollView, recycler);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);

        // On every text change the JSON is rebuilt: a non-null result fades the button in to alpha
        // 1, and null fades it back to 0.6.
        adapter.setListener(new InputFieldAdapter.OnTextChangedListener() {
            @Override
            public void onChanged() {
                JSONArray json = getReportJson();
                if (json != null){
                    enableButton(button_submit);
                }else {
                    disableButton(button_submit);
                }
            }
        });
    }

    /**
     * Only the alpha changes, over 200 ms; the button's enabled state is left as it is.
     */
    private void disableButton(View btn){
        btn.animate().alpha(0.6F).setDuration(200).start();
    }

    private void enableButton(View btn){
        btn.animate().alpha(1F).setDuration(200).start();
    }

    /**
     * Asks before leaving only when getReportJson finds changed fields; otherwise the parent is
     * refreshed at once, so a form where nothing was typed leaves straight away.
     */
    private void confirmDiscard() {
        // Without a context no dialog can be built, so the back press then does nothing.
        if (getContext() == null) return;
        JSONArray json = getReportJson();
        if (json != null) {
            MessageDialog2 md = new MessageDialog2(getContext());
            md.setConfirmListener(
                    new MessageDialog2.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Only confirming the dialog leaves the form.
                            finishReport();
                        }
                    });
            md.showSimple(
                    getResources().getString(StringIds.discardTitle),
                    getResources().getString(StringIds.discardMessage),
                    getResources().getString(StringIds.discardConfirm),
                    getResources().getString(StringIds.discardCancel),
                    true);
            // Returns so the form stays open until the user answers the dialog.
            return;
        }
        refreshParentFragment();
    }

    /**
     * Shared exit for a confirmed discard and for the callback of the success dialog.
     */
    private void finishReport() {
        refreshParentFragment();
    }

    /**
     * Both the system back callback and the header back button land here.
     */
    private void handleBackPress() {
        confirmDiscard();
    }

    /**
     * Resumes the fragment tagged "rapportFragment" directly when it is a ReportFragment2;
     * nothing happens when it is missing or of another type.
     */
    private void refreshParentFragment() {
        if (getActivity() != null) {
            AppUtils.showFragment(getActivity(), this);

            if (getActivity() != null) {
                Fragment fr =
                        getActivity()
                                .getSupportFragmentManager()
                                .findFragmentByTag("rapportFragment");

                if (fr instanceof ReportFragment2) {
                    fr.onResume();
                }
            }
        }
    }

    /**
     * Turns the entry into one InputItem per reportable field: the main text first, then part of
     * speech, gender and number in word mode when their ids are non-zero, then audio (kind 1
     * only), then transcription and transliteration when non-null. Example: appId 2, kind 1,
     * part-of-speech id 3, gender and number ids 0, a transcription and no transliteration give
     * word, pos, audio and transcription, four items.
     */
    private ArrayList<InputItem> buildItems() {
        ArrayList<InputItem> items = new ArrayList<>();

        QuestionLoader loader = null;
        PhraseEntry wpEntry = null;
        // Key of the main item; it becomes "word" when appId is 2.
        String lang = "sentence";

        int langId = 0;

        if (reportKind == 1) {
            langId = wordPart.getId();

            if (appId == 2) {
                lang = "word";
            }

            items.add(new InputItem(lang, getResources().getString(appId == 2 ? StringIds.wordLabel : StringIds.sentenceLabel), AppUtils.getFullName(wordPart), wordPart.getId()));

            if (appId == 2) {
                if (wordPart.getPartOfSpeechId() != 0) {
                    items.add(new InputItem("pos", getResources().getString(StringIds.partOfSpeechLabel), wordPart.getPartOfSpeech(), wordPart.getId()));
                }

                if (wordPart.getGenderId() != 0) {
                    items.add(new InputItem("gender", getResources().getString(StringIds.genderLabel), wordPart.getGender(), wordPart.getId()));
                }

                if (wordPart.getNumberId() != 0) {
                    items.add(new InputItem("number", getResources().getString(StringIds.numberLabel), wordPart.getNumber(), wordPart.getId()));
                }
            }
            // The audio item is built without the entry id argument, unlike every other item here.
            items.add(new InputItem("audio", getResources().getString(StringIds.audioLabel), wordPart.getAudio()));

            if (wordPart.getTranscription() != null) {
                items.add(new InputItem("transcription", getResources().getString(StringIds.transcriptionLabel), wordPart.getTranscription(), wordPart.getId()));
            }

            if (wordPart.getTransliteration() != null) {
                items.add(new InputItem("transliteration", getResources().getString(StringIds.transliterationLabel), wordPart.getTransliteration(), wordPart.getId()));
            }
        } else {
            // Other kinds reload the entry through QuestionLoader with titleSecond as both
            // language arguments; every value below comes from that loaded copy except the id,
            // which stays wordPart's, and no audio item is added.
            langId = titleSecond;
            loader = new QuestionLoader(getContext(), langId , langId);

            wpEntry = loader.loadPresentationDetail(appId, wordPart.getId());

            if (appId == 2) {
                lang = "word";
            }

            items.add(new InputItem(lang, getResources().getString(appId == 2 ? StringIds.wordLabel : StringIds.sentenceLabel), AppUtils.getFullName(wpEntry), wordPart.getId()));

            if (appId == 2) {
                if (wpEntry.getPartOfSpeechId() != 0) {
                    items.add(new InputItem("pos", getResources().getString(StringIds.partOfSpeechLabel), wpEntry.getPartOfSpeech(), wordPart.getId()));
                }

                if (wpEntry.getGenderId() != 0) {
                    items.add(new InputItem("gender", getResources().getString(StringIds.genderLabel), wpEntry.getGender(), wordPart.getId()));
                }

                if (wpEntry.getNumberId() != 0) {
                    items.add(new InputItem("number", getResources().getString(StringIds.numberLabel), wpEntry.getNumber(), wordPart.getId()));
                }
            }

            if (wpEntry.getTranscription() != null) {
                items.add(new InputItem("transcription", getResources().getString(StringIds.transcriptionLabel), wpEntry.getTranscription(), wordPart.getId()));
            }

            if (wpEntry.getTransliteration() != null) {
                items.add(new InputItem("transliteration", getResources().getString(StringIds.transliterationLabel), wpEntry.getTransliteration(), wordPart.getId()));
            }
        }

        return items;
    }

    // Returns the filled-in fields as JSON, or null when nothing differs from the original values.
    private JSONArray getReportJson() {
        if (adapter != null) {
            JSONArray outJson = new JSONArray();
            ArrayList<InputItem> adapterItems = adapter.getItems();
            if (adapterItems != null && !adapterItems.isEmpty()) {
                try {
                    boolean validCheck = false;
                    ReportManager manager = new ReportManager();

                    for (int i = 0; i < adapterItems.size(); i++) {
                        String reported = null;
                        String comment = null;
                        String valid = null;

                        // Empty strings count as not filled, so each of the three values is either
                        // a non-empty string or null.
                        reported = (adapterItems.get(i).inputOne != null && !adapterItems.get(i).inputOne.isEmpty()) ? adapterItems.get(i).inputOne : null;
                        comment = (adapterItems.get(i).inputTwo != null && !adapterItems.get(i).inputTwo.isEmpty()) ? adapterItems.get(i).inputTwo : null;
                        valid = (adapterItems.get(i).value != null && !adapterItems.get(i).value.isEmpty()) ? adapterItems.get(i).value : null;

                        // && binds tighter than ||, so an item is included when it has a suggested
                        // value, or when it is the audio item and has a comment; a comment alone
                        // on any other item is dropped.
                        if (reported != null || adapterItems.get(i).key.equalsIgnoreCase("audio") && comment != null) {
                            String question = adapterItems.get(i).title;
                            String answer = adapterItems.get(i).value;
                            String addition = comment == null ? "" : ", " + comment;

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", adapterItems.get(i).key);

                            if (reported != null) {
                                jsonObject.put("value", reported);
                            }

                            if (comment != null) {
                                jsonObject.put("comment", comment);
                            }

                            if (valid != null) {
                                // The item's original value goes under "reported", while the
                                // user's suggestion goes under "value".
                                jsonObject.put("reported", valid);
                            }

                            // The report counts as a real change when
                            // ReportManager.equalsIgnoringMarks finds the suggestion different
                            // from the original value, or when a comment is present.
                            if (!manager.equalsIgnoringMarks(reported, adapterItems.get(i).value) || (comment != null && !comment.isEmpty())) {
                                validCheck = true;
                            }

                            outJson.put(jsonObject);
                        }
                    }

                    // Example: one item whose suggestion equalsIgnoringMarks finds equal to its
                    // original, with no comment, is added, but validCheck stays false, so the
                    // array is reset and the method returns null.
                    if (outJson.length() > 0 && !validCheck) {
                        outJson = new JSONArray();
                    }
                } catch (JSONException e) {
                    // Do nothing
                }

                // A JSON error skips the validCheck reset above, so entries put before the error
                // are still returned.
                return outJson.length() > 0 ? outJson : null;
            }
        }

        return null;
    }
}
