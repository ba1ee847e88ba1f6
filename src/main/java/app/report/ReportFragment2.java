/*
 * Shows a report screen for one phrase or word, with its image, a meaning or formality-and-gender
 * message, and its source and target texts. It can also translate that message on the device
 * through ML Kit and open one of three report sub-screens. onViewCreated reads the two language
 * ids and the fragment arguments, then bindViews fills the views and wires the click listeners.
 * sendReport downloads a translation model and then translates, holding the Translator in request
 * until a callback or onDestroyView closes it. The on-screen back button and the system back press
 * both end in notifyReportClosed.
 */
package app.report;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import app.model.PhraseEntry;
import events.PlaybackEvent;
import events.GameEvent;
import app.media.MediaFiles;
import app.media.TouchFadeListener;
import app.res2.R;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import dialogs.MessageDialog;

/**
 * Report fragment for a single PhraseEntry; its state is filled in onViewCreated and must be set
 * before bindViews or sendReport read it.
 */
public class ReportFragment2 extends ReportFragment {

    /**
     * Taken from the "AppID" argument: 2 makes the message a word meaning and changes the title, 3
     * hides the send button, and the value is passed on to the sub-screen and to the image
     * lookups.
     */
    public int appId;
    /**
     * Parcelled entry from the "wpDescription" argument; it supplies the id, image id and texts
     * and is forwarded unchanged to the report sub-screens.
     */
    public PhraseEntry description;
    /**
     * Translator made fresh on each sendReport run; it is closed in the success and failure
     * callbacks and again in onDestroyView if one exists.
     */
    public Translator request;
    /**
     * Kept so onResume can remove the previous callback before registering a new one.
     */
    private OnBackPressedCallback backCallback;

    /**
     * Language ids; wherever a language code is looked up, id 80 is replaced by 16 first.
     */
    public int fromLanguage;
    public int toLanguage;
    public long lastActionTime = 0;



    /**
     * Needs appId, description and both language ids already set; returns at once if the fragment
     * has no context.
     */
    private void bindViews(View v) {
        if (getContext() == null) return;

        ConstraintLayout layout;
        TextViewCustom messageView;
        TextViewCustom buttonSend;
        TextViewCustom translatedMessage;
        ImageView wordFlag;
        TextViewCustom wordName;
        View optionImage;
        ImageView transcriptionFlag;
        TextViewCustom transcriptionName;
        TextViewCustom transcriptionMessage;
        ImageView reportImage;
        View optionAudio;
        ImageView translationFlag;
        TextViewCustom translationName;
        TextViewCustom translationMessage;

        layout = v.findViewById(R.id.relativeMain);
        messageView = v.findViewById(R.id.textViewMessage);
        buttonSend = v.findViewById(R.id.buttonSend);
        translatedMessage = v.findViewById(R.id.textViewTranslatedMessage);
        wordFlag = v.findViewById(R.id.imageViewWordFlag);
        wordName = v.findViewById(R.id.textViewWordTitle);
        optionImage = v.findViewById(R.id.imageOption);
        transcriptionFlag = v.findViewById(R.id.imageViewPronunceFlag);
        transcriptionName = v.findViewById(R.id.textViewPronunceTitle);
        transcriptionMessage = v.findViewById(R.id.textViewPronunceText);
        reportImage = v.findViewById(R.id.imageViewReport);
        optionAudio = v.findViewById(R.id.antet);
        translationFlag = v.findViewById(R.id.imageViewTranslationFlag);
        translationName = v.findViewById(R.id.textViewTranslationTitle);
        translationMessage = v.findViewById(R.id.textViewTranslationText);

        // The image is shown only when its zip is present; otherwise the whole image container is
        // hidden.
        boolean exist = MediaFiles.isImagesZipPresent(getContext(), appId, description.getImageId());

        ImageView reportImageShow = v.findViewById(R.id.imageViewReportImage);
        View reportImageLayout = v.findViewById(R.id.linearImage);

        if (exist) {
            reportImageShow.setImageBitmap(MediaFiles.getImageBitmap(getContext(), appId, description.getImageId()));
        } else {
            reportImageLayout.setVisibility(View.GONE);
        }
        String message;
        // For appId 2 the message is the Words meaning; otherwise it joins the formality label and
        // the gender label with a blank line between them, e.g. "Informal" and "She" give
        // "Informal\n\nShe", a missing gender gives just "Informal", and both missing give "".
        if (appId == 2) {
            message = getWordMeaning(getContext(), description.getId());
        } else {
            String informalLabel = getInformalLabel(getContext(), description.getId());
            String genderLabel = getGenderLabel(getContext(), description.getId());
            message = (informalLabel != null ? informalLabel : "") + (genderLabel != null ? "\n" + "\n" + genderLabel : "");
        }

        // Final copies so the anonymous click listener below can capture them.
        final String messageRef = message;
        final ConstraintLayout layoutRef = layout;
        messageView.setText(message);
        wordName.setText(getResources().getString(appId == 2 ? R.string.issue_meaning : R.string.issue_info));

        // The drawable name is built from the id, e.g. fromLanguage 5 looks up "flag_5"; AppUtils
        // supplies a fallback when no such drawable exists.
        transcriptionFlag.setImageResource(AppUtils.getDrawableIdOrTransparent(getContext(), "flag_" + fromLanguage));
        translationFlag.setImageResource(AppUtils.getDrawableIdOrTransparent(getContext(), "flag_" + toLanguage));

        AppUtils.isRtlLanguage(getContext());

        // The translated text starts hidden; sendReport treats GONE or INVISIBLE as "not
        // translated yet".
        translatedMessage.setVisibility(View.GONE);
        // Target 16 or 80 and appId 3 hide the button; the availability check below can only hide
        // it as well, never show it again, so these cases stay hidden.
        if (toLanguage == 16 || toLanguage == 80 || appId == 3) {
            buttonSend.setVisibility(View.GONE);
        }
        transcriptionName.setText(AppUtils.getLanguageTitleOrDefault(getContext(), fromLanguage));
        transcriptionMessage.setText(AppUtils.getFullName(description));
        translationName.setText(AppUtils.getLanguageTitleOrDefault(getContext(), toLanguage));
        translationMessage.setText(AppUtils.getTranslationOf(description));
        // Translation is offered only when both languages are supported (80 is looked up as 16)
        boolean translationAvailable =
                TranslateLanguage.getAllLanguages().contains(
                        AppUtils.getLanguageCode(
                                getContext(),
                                toLanguage == 80 ? 16 : toLanguage
                        )
                )
                        &&
                        TranslateLanguage.getAllLanguages().contains(
                                AppUtils.getLanguageCode(
                                        getContext(),
                                        fromLanguage == 80 ? 16 : fromLanguage
                                )
                        );

        if (!translationAvailable) {
            buttonSend.setVisibility(View.GONE);
        } else {
            // The click passes the target code with 80 mapped to 16, the same mapping used in the
            // availability check.
            new TouchFadeListener(buttonSend, false).setClickListener(new TouchFadeListener.ClickListener() {
                @Override
                public void onClick(View view) {
                    sendReport(layoutRef, messageRef, AppUtils.getLanguageCode(getContext(), toLanguage == 80 ? 16 : toLanguage));
                }
            });
        }

        // Each option opens a report sub-screen by number: imageOption gives 1, antet gives 2, and
        // the image container gives 3, which selects WordReportFragment.
        new TouchFadeListener(optionImage).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View view) {
                openReportFragment(1);
            }
        });
        new TouchFadeListener(optionAudio).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View view) {
                openReportFragment(2);
            }
        });
        new TouchFadeListener(reportImageLayout).setClickListener(new TouchFadeListener.ClickListener() {
            @Override
            public void onClick(View view) {
                openReportFragment(3);
            }
        });
    }

    /**
     * Both back paths end here: it posts PlaybackEvent(1, false) and GameEvent(7) on the default
     * EventBus and then hands this fragment to AppUtils.showFragment.
     */
    private void notifyReportClosed() {
        EventBus.getDefault().post(new PlaybackEvent(1, false));
        EventBus.getDefault().post(new GameEvent(7));
        AppUtils.showFragment(getActivity(), this);
    }


    /**
     * Reads the Informal column of the first matching Phrases row: 0 gives the formal string and
     * any other value the informal string. It returns null when the cursor is null or has no rows,
     * and the cursor is closed whenever it is non-null.
     */
    public final String getInformalLabel(Context context, int phraseId) {
        String phraseInformal = null;
        Cursor cursor = PhrasesDatabase.getInstance(context).query("Select Informal from Phrases where PhraseID = " + phraseId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int informalInt = cursor.getInt(0);

                if (informalInt == 0) {
                    phraseInformal = context.getResources().getString(R.string.formal);
                } else {
                    phraseInformal = context.getResources().getString(R.string.informal);
                }
            }

            cursor.close();
        }

        return phraseInformal;
    }

    /**
     * Maps the ManWoman code of the first matching row to a label: 1 man, 2 woman, 3 kid, 4 he, 5
     * she, 6 they, 7 and 8 the two "both" strings.
     */
    public final String getGenderLabel(Context context, int phraseId) {
        String phraseGender = null;
        Cursor cursor = PhrasesDatabase.getInstance(context).query("Select ManWoman from Phrases where PhraseID = " + phraseId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int gender = cursor.getInt(0);

                // Any code outside 1 to 8, such as 0, leaves the result null, so bindViews adds no
                // gender part.
                switch (gender) {
                    case 1: {
                        phraseGender = context.getResources().getString(R.string.man);
                        break;
                    }
                    case 2: {
                        phraseGender = context.getResources().getString(R.string.woman);
                        break;
                    }
                    case 3: {
                        phraseGender = context.getResources().getString(R.string.kid);
                        break;
                    }
                    case 4: {
                        phraseGender = context.getResources().getString(R.string.he);
                        break;
                    }
                    case 5: {
                        phraseGender = context.getResources().getString(R.string.she);
                        break;
                    }

                    case 6: {
                        phraseGender = context.getResources().getString(R.string.they);
                        break;
                    }

                    case 7: {
                        phraseGender = context.getResources().getString(R.string.botheShe);
                        break;
                    }
                    case 8: {
                        phraseGender = context.getResources().getString(R.string.bothHe);

                        break;
                    }
                }
            }
            cursor.close();
        }
        return phraseGender;
    }

    /**
     * Returns the meaning text of the first matching Words row, or null when there is no row or no
     * cursor.
     */
    public final String getWordMeaning(Context context, int wordId) {
        String wordMeaning = null;
        Cursor cursor = WordsDatabase.getInstance(context).query("Select meaning from Words where WordID = " + wordId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                wordMeaning = cursor.getString(0);
            }
            cursor.close();
        }
        return wordMeaning;
    }

    /**
     * whatReport 1 or 2 opens ReportFormFragment and 3 opens WordReportFragment, each receiving
     * appId, whatReport and description as arguments.
     */
    public final void openReportFragment(int whatReport) {
        if (getContext() != null) {
            // Network type 0 is treated as offline: a dialog is shown and no navigation happens.
            if (AppUtils.getNetworkType(getContext()) == 0) {
                MessageDialog dialog = new MessageDialog();
                dialog.showTitledMessage(getContext(), getResources().getString(R.string.message_dialog_header), getResources().getString(R.string.message_no_internet));
                return;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", appId);
                bundle.putInt("whatReport", whatReport);
                bundle.putParcelable("wpDescription", description);

                Fragment rapportItemFragment;

                if (whatReport == 3) {
                    rapportItemFragment = new WordReportFragment();
                } else {
                    rapportItemFragment = new ReportFormFragment();
                }

                rapportItemFragment.setArguments(bundle);

                // The host must be an AbstractActivity or a MainActivity; any other context type
                // makes the cast throw, the catch below swallows it, and the screen stays where it
                // is.
                FragmentTransaction transaction = (getContext() instanceof AbstractActivity
                        ? (AbstractActivity) getContext()
                        : (MainActivity) getContext()).getSupportFragmentManager().beginTransaction();
                // In right-to-left layouts the new screen slides in from the left and the old one
                // out to the right; otherwise the directions are mirrored.
                transaction.setCustomAnimations(AppUtils.isRtlLanguage(getContext()) ? R.anim.slide_in_left : R.anim.slide_in_right, AppUtils.isRtlLanguage(getContext()) ? R.anim.slide_out_right : R.anim.slide_out_left);
                // Replaces whatever is in container_root, so this fragment is swapped out rather
                // than stacked under the new one.
                transaction.replace(R.id.container_root, rapportItemFragment, "rapportItemFragment").commit();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * description here is the message text to translate, not the entry field. The body runs only
     * while the translated text is hidden, so a tap after a successful translation does nothing.
     * While a request is pending the button is INVISIBLE and cannot be tapped again.
     */
    public final void sendReport(ConstraintLayout relativeLayout, final String description, String languageTo) {
        if (getContext() == null || relativeLayout == null) return;

        final ConstraintLayout layout = relativeLayout;
        final TextViewCustom translatedMessage = relativeLayout.findViewById(R.id.textViewTranslatedMessage);

        if (translatedMessage.getVisibility() == View.GONE || translatedMessage.getVisibility() == View.INVISIBLE) {
            final TextViewCustom buttonSend = relativeLayout.findViewById(R.id.buttonSend);
            // During the request the layout is dimmed to 0.7 alpha and a loading view is overlaid;
            // every callback path restores alpha 1 and removes that view.
            buttonSend.setVisibility(View.INVISIBLE);
            relativeLayout.animate().alpha(0.7F).setDuration(250).start();
            final View loadingView = addLoadingAnimation(relativeLayout);

            AppUtils.setLoading(getContext(), true);
            // The source is fromLanguage (80 mapped to 16) and the target is the code passed in
            // from bindViews.
            request = Translation.getClient(new TranslatorOptions.Builder()
                    .setSourceLanguage(AppUtils.getLanguageCode(getContext(), fromLanguage == 80 ? 16 : fromLanguage))
                    .setTargetLanguage(languageTo)
                    .build());
            // Translation is attempted only after the model download succeeds; a download failure
            // skips translate entirely.
            request.downloadModelIfNeeded().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void voids) {
                    // A null context means the fragment has been detached, so the UI updates are
                    // skipped.
                    if (getContext() != null) {
                        request.translate(description).addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String s) {
                                if (getContext() != null) {
                                    layout.animate().alpha(1F).setDuration(250).start();
                                    removeChildView(layout, loadingView);
                                    // On success the translated text is shown and expanded, and
                                    // the button comes back relabelled with the "email is sent"
                                    // string. Because the text is now visible, later taps return
                                    // early.
                                    translatedMessage.setText(s);
                                    expandView(translatedMessage);
                                    buttonSend.setVisibility(View.VISIBLE);
                                    buttonSend.setText(getResources().getString(R.string.email_is_sent));
                                    request.close();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            // On a translation failure the button is shown again so the user can
                            // retry, and the exception message is displayed.
                            @Override
                            public void onFailure(Exception e) {
                                if (getContext() != null) {
                                    layout.animate().alpha(1F).setDuration(250).start();
                                    removeChildView(layout, loadingView);
                                    buttonSend.setVisibility(View.VISIBLE);
                                    request.close();
                                    AppUtils.showMessage(getContext(), e.getMessage());
                                }
                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // On a download failure with network type 0, the offline dialog replaces the raw
                // error message; otherwise the exception message is shown.
                @Override
                public void onFailure(Exception e) {
                    if (getContext() != null) {
                        layout.animate().alpha(1F).setDuration(250).start();
                        removeChildView(layout, loadingView);
                        buttonSend.setVisibility(View.VISIBLE);
                        request.close();
                        if (getContext() != null) {
                            if (AppUtils.getNetworkType(getContext()) == 0) {
                                MessageDialog dialog = new MessageDialog();
                                dialog.showTitledMessage(getContext(), getContext().getString(R.string.message_dialog_header), getContext().getString(R.string.message_no_internet));
                                return;
                            }
                        }
                        AppUtils.showMessage(getContext(), e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout whose ids bindViews and sendReport look up.
        return inflater.inflate(R.layout.fragment_report_content_or_translation, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any translator still held, so a request pending when the view goes away releases
        // its client.
        if (request != null) {
            request.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing the old callback first keeps repeated onResume calls from stacking several back
        // handlers. Registering with the view lifecycle owner also drops the callback when the
        // view is destroyed.
        if (backCallback != null) backCallback.remove();
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        notifyReportClosed();
                    }
                });
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (getContext() == null) return;

        // Source language comes from a stored value and target language from the app's language
        // setting; both must be set before bindViews uses them.
        fromLanguage = AppUtils.getOrCreateStoredValue(getContext());
        toLanguage = AppUtils.getLanguageId(getContext());

        // Without arguments bindViews is skipped entirely, but the header text and the back button
        // are still set up.
        if (getArguments() != null) {
            Bundle appBundle = getArguments();
            appId = appBundle.getInt("AppID");
            // A missing "wpDescription" key leaves description null.
            description = appBundle.containsKey("wpDescription") ? (PhraseEntry) appBundle.getParcelable("wpDescription") : null;

            bindViews(v);
        }
        TextView textView = v.findViewById(R.id.textViewTitleHeader);
        textView.setText(getResources().getString(R.string.report));

        View back = v.findViewById(R.id.buttonBack);
        // The back button goes through the same close path as the system back press; the filter
        // returns false after calling it.
        new TouchFadeListener(back, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                notifyReportClosed();
                return false;
            }
        });
    }
}
