/*
 * Runs one fill-in-the-blank round for a phrase, where blanks are filled either by tapping letter
 * chips in a RecyclerView (layout type 0) or by typing into an edit text (layout type 1).
 * listIndex holds one entry per character of the phrase, with -1 for an unfilled blank. A correct
 * letter sets writeIndex, and refreshPhrase redraws the phrase and stores writeIndex into
 * listIndex. Once findFirstBlank returns -1, the adapter is locked and onPhraseCompleted reports
 * and saves the result. Wrong tries raise attempts and may drop answerGame to 0, while the check
 * button reveals the whole phrase and ends the round. The clickable flag gates each input path and
 * is cleared on completion, and the progress fields written in onSaveInstanceState are read back
 * in onViewCreated.
 */
package app.fillblank;

import com.google.firebase.perf.FirebasePerformance;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.google.firebase.perf.metrics.Trace;

import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import java.util.ArrayList;

import app.adapters.ChipsAdapter;
import ui.Logger;
import events.GameEvent;

/**
 * Listen & Write phrases fragment. Shows a phrase with blank letters where the user
 * must fill in missing characters by selecting from letter chips (grid layout)
 * or by typing (edit-text layout).
 */
public class ListenWritePhrasesFragment extends BaseGameFragment {

    // ===== State =====
    public boolean clickable = true;
    /**
     * Position of the blank filled last; -1 before any letter is written, so the first
     * refreshPhrase of a fresh round only draws. It is restored from the Bundle, so refreshPhrase
     * after a restore marks the same position again.
     */
    public int writeIndex = -1;
    /**
     * Raised once per refreshPhrase call that gets past its guard, starting from -1 so the first
     * draw gives 0. When it reaches the size of listLetters while restListLetters is not empty, a
     * new batch is taken from helper and it is reset to 0.
     */
    public int usedIndex = -1;
    /**
     * Score passed to saveAnswer and estimateDelay. It starts at 1 and becomes 0 when a wrong try
     * pushes attempts past 1, or on any wrong try for a one-character phrase. The check button
     * sets it to 2 unless it is already 0.
     */
    public int answerGame = 1;
    /**
     * Length of the typed text at the previous updateAnswer call, used to cut off the part already
     * checked.
     */
    public int lastLength = 0;
    /**
     * Consecutive wrong chip taps; reset on a correct tap, and from the second one on the matching
     * chip is selected for the user.
     */
    public int wrongTry = 0;
    /**
     * Set when state came from a Bundle, so setupLayout builds the adapter from the saved
     * listLetters instead of asking helper for a new list.
     */
    public boolean restored = false;

    // ===== Data =====
    public ArrayList<Integer> listIndex;
    /**
     * Letters of the current batch from helper, indexed by adapter position in the chip click and
     * state callbacks.
     */
    public ArrayList<String> listLetters;
    /**
     * Letters helper has not handed out yet; a new batch is fetched only while this is non-empty.
     */
    public ArrayList<String> restListLetters;
    /**
     * Colour string read from resources in onCreateView, used for every blank underscore except
     * the first.
     */
    public String underlineColor;

    // ===== Views =====
    public TextView phraseView;
    /**
     * Null until the RecyclerView's first layout pass in setupLayout, so each use checks it first.
     */
    public ChipsAdapter adapter;
    /**
     * Only looked up for layout type 0; stays null for the keyboard layout.
     */
    public RecyclerView recyclerView;
    /**
     * Only bound for layout type 1.
     */
    public SmartEditText editText;
    /**
     * Created anew each time the pulse runnable runs; cancelAnimation stops the most recent one.
     */
    public Animation blinkAnimation;

    // ===== Context =====
    public Context context;
    /**
     * Created in onViewCreated; supplies the blank positions, the letter batches and the
     * typed-character matching.
     */
    public PhraseLetterHelper helper;

    // ===== Listeners =====
    public ChipsAdapter.LetterStateProvider onLetterCheckListener;
    /**
     * Built once and reused if setupLayout builds another adapter.
     */
    public ChipsAdapter.OnLetterClickListener onLetterClickListener;

    // ===== Handlers =====
    public Handler handler;
    /**
     * Once posted on handler, checks the latest typed text; both are set only for layout type 1
     * and cleared in onDestroyView.
     */
    public Runnable hintRunnable;
    /**
     * Made lazily by startBlinkAnimation and set to null by cancelAnimation, so a later start
     * builds a new one.
     */
    public Handler animationHandler;
    /**
     * Built once and reused for every delayed start of the pulse.
     */
    public Runnable blinkRunnable;

    // ===== Text =====
    public CharSequence answerSequence;
    /**
     * Part of the typed text last taken for checking. It is null only on a fresh start and set to
     * an empty string on restore, so updateAnswer then slices from lastLength.
     */
    public CharSequence lastSequence;

    // ==================== Lifecycle ====================

    /**
     * Inflates the chips layout or, for layout type 1, the edit-text layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chip layout is inflated first and replaced for layout type 1, so view is never null
        // on return.
        View view = inflater.inflate(ResourceIdsPrimary.fragmentListenWrite, container, false);

        // languageSettings and layoutType come from the base class and are loaded from preferences
        // only when the settings are still missing.
        if (languageSettings == null) {
            languageSettings = AppPreferences.getLanguageSettings(getActivity());
            layoutType = languageSettings.getLayoutType();
        }

        if (layoutType == 1) {
            view = inflater.inflate(ResourceIdsPrimary.fragmentListenWriteKeyboard, container, false);
        } else if (getActivity() != null) {
            // Chip input needs no soft keyboard, so it is kept hidden for this window.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        underlineColor = getActivity().getResources().getString(ColorIds.blankColor);

        // For languages AppUtils reports as special, the whole layout is mirrored to
        // right-to-left.
        if (AppUtils.isSpecialLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending check stops hintRunnable from running updateAnswer after the views
        // are gone.
        if (layoutType == 1) {
            if (handler != null && hintRunnable != null) {
                handler.removeCallbacks(hintRunnable);
                handler = null;
                hintRunnable = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_phrases_listen_write");
        // Focus and the back-key listener are set again on each resume, and for the keyboard
        // layout a GameEvent with the edit text is posted after 100 ms.
        setupKeyListener();
        sendPlayEventDelayed();
    }

    /**
     * Saves all fill-in-the-blank state so it can be restored later.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key names must match the reads in onViewCreated; attempts and lastSequence are not
        // stored here.
        outState.putBoolean("isClickable", clickable);
        outState.putInt("WriteIndex", writeIndex);
        outState.putStringArrayList("listLetters", listLetters);
        outState.putStringArrayList("restListLetters", restListLetters);
        outState.putIntegerArrayList("listIndex", listIndex);
        outState.putInt("usedIndex", usedIndex);
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTry);
        outState.putInt("lastLength", lastLength);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers view setup until the tag is set at the end of this method.
        Trace firebaseTrace = FirebasePerformance.startTrace("ListenAndWritePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        context = activity;
        helper = new PhraseLetterHelper(activity);

        phraseView = view.findViewById(ResourceIds.phraseText);
        phraseView.setTypeface(typeface);

        // A saved Bundle resumes the round as it was; wrongTry and lastLength fall back to 0 when
        // absent.
        if (savedInstanceState != null) {
            restored = true;
            clickable = savedInstanceState.getBoolean("isClickable");
            writeIndex = savedInstanceState.getInt("WriteIndex");
            listLetters = savedInstanceState.getStringArrayList("listLetters");
            restListLetters = savedInstanceState.getStringArrayList("restListLetters");
            usedIndex = savedInstanceState.getInt("usedIndex");
            listIndex = savedInstanceState.getIntegerArrayList("listIndex");
            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongTry = savedInstanceState.getInt("wrongTry", 0);
            lastLength = savedInstanceState.getInt("lastLength", 0);
            // Non-null, so updateAnswer slices newly typed text from lastLength rather than
            // treating the whole input as new.
            lastSequence = "";
        } else {
            // Fresh round: helper marks the blanks, the phrase audio plays after a 1000 ms delay,
            // and the first letter batch is taken starting at position 0.
            listIndex = helper.createListIndex(phrase);
            ((wpActivity) activityRef.get()).playPhraseAudio(phraseId, phrase.getLevelId(), false, 1000);
            helper.fillLetters(phrase, listIndex, 0);
            listLetters = helper.getLetters();
            restListLetters = helper.getRestLetters();

            // The chips start pulsing after 7 seconds unless an input cancels it first.
            startBlinkAnimation(7000);
        }

        // setupButtons only registers a layout listener for the chips, so the adapter exists later
        // than this first refreshPhrase, which draws the phrase with all of its blanks.
        setupButtons(view);
        refreshPhrase();

        if (layoutType == 1) {
            handler = new Handler();
            // Runs updateAnswer with whatever text was captured last, so only the newest text
            // after the wait is checked.
            hintRunnable = () -> updateAnswer(ListenWritePhrasesFragment.this.answerSequence);

            editText = view.findViewById(ResourceIds.answerInput);

            if (phraseView != null)
                phraseView.setOnClickListener(view1 -> org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(2, ListenWritePhrasesFragment.this.editText)));

            Logger.getInstance().log("frefrer", "showSoftKeyboard");
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (clickable) {
                        int checktime = 1;
                        try {
                            answerSequence = charSequence.subSequence(0, charSequence.length());
                            // Cancelling before reposting keeps at most one check pending, so a
                            // burst of keystrokes is checked once.
                            handler.removeCallbacks(hintRunnable);
                            // A mismatch waits 1000 ms and a match only 1 ms, which gives the user
                            // time to keep typing; if anything throws here, the 1 ms delay is
                            // kept.
                            if (!helper.matchWrite(ListenWritePhrasesFragment.this.phrase, charSequence, findFirstBlank()))
                                checktime = 1000;
                        } catch (Exception ignored) {
                        }

                        handler.postDelayed(hintRunnable, checktime);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // On Done the soft keyboard is hidden, and focus with the back-key listener is set now
            // and again after 500 ms.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                if ((actionId == EditorInfo.IME_ACTION_DONE) && getActivity() != null) {
                    View focusedView = getActivity().getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }

                    new Handler().postDelayed(this::setupKeyListener, 500);
                    setupKeyListener();

                    return true;
                }
                return false;
            });
        }

        // The tag is built from the phrase id, so each round's phrase view can be found by this
        // string.
        phraseView.setTag("test_tag_" + phrase.getId());

        firebaseTrace.stop();
    }

    /**
     * Sets up the listen button, the second audio button and the check button, and delegates to
     * {@link #setupLayout(View)} for grid-layout initialization.
     */
    private void setupButtons(final View view) {
        // Must run before setupLayout, which uses recyclerView for layout type 0.
        if (layoutType == 0) {
            recyclerView = view.findViewById(ResourceIds.lettersRecycler);
        }

        final ImageView ivHearing = view.findViewById(ResourceIds.hearingButton);
        final ImageView ivReset = view.findViewById(ResourceIds.resetButton);
        final ImageView ivCheck = view.findViewById(ResourceIds.checkButton);
        // The check button ignores taps for the first second and is enabled only if the activity
        // is still alive then.
        ivCheck.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing())
                    ivCheck.setEnabled(true);
            }
        }, 1000);

        // Both audio buttons replay the phrase with no delay; they differ only in the boolean
        // passed to playPhraseAudio.
        new TouchFadeListener(ivHearing, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View touchedView) {
                if (clickable) {
                    ((wpActivity) activityRef.get()).playPhraseAudio(phraseId, phrase.getLevelId(), false, 0);
                }
                return false;
            }
        });

        new TouchFadeListener(ivReset, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View touchedView) {
                if (clickable) {
                    ((wpActivity) activityRef.get()).playPhraseAudio(phraseId, phrase.getLevelId(), true, 0);
                }
                return false;
            }
        });

        new TouchFadeListener(ivCheck, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View touchedView) {
                // Example: with answerGame 1 the reveal stores 2, and with answerGame 0 it stays
                // 0. Clearing clickable makes the chip, text and audio handlers ignore any later
                // input.
                if (clickable && isHiddenState(213)) {
                    cancelAnimation();
                    phraseView.setText(AppUtils.htmlToSpanned(phrase.getText()));
                    answerGame = (answerGame != 0) ? 2 : answerGame;
                    clickable = false;
                    if (adapter != null) {
                        adapter.lock();
                    }
                    setFeedback(answerGame);
                    onPhraseCompleted();
                }
                return false;
            }
        });

        setupLayout(view);
    }

    /**
     * Once the RecyclerView is laid out, creates the chips adapter sized for it,
     * attaches a {@link ChipsLayoutManager} and the letter listeners.
     */
    public final void setupLayout(final View view) {
        // The grid item size depends on the measured RecyclerView, so the adapter is built inside
        // a global layout listener that removes itself on its first call.
        if (layoutType == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int itemSize = AppUtils.getGridItemSize(context, recyclerView);

                    // A restored round reuses the saved letters; a fresh one asks helper for the
                    // chip list built from the phrase and listIndex.
                    adapter = new ChipsAdapter(context, restored ? listLetters : helper.buildLetterList(phrase, listIndex), view.findViewById(ResourceIds.lettersContainer), itemSize);
                    if (restored) {

                        // The state filter follows the case of the first blank's character, 1 for
                        // upper case and 0 otherwise; with no blank left, position 0 is used
                        // instead.
                        int firstPos = findFirstBlank();
                        if (firstPos <= -1)
                            firstPos = 0;
                        char c = phrase.getText().charAt(firstPos);
                        adapter.setStateFilter(Character.isUpperCase(c) ? 1 : 0);
                    }

                    // A finished round restored from a Bundle keeps its chips locked.
                    if (!clickable) adapter.lock();

                    if (onLetterCheckListener == null) {
                        onLetterCheckListener = new ChipsAdapter.LetterStateProvider() {
                            @Override
                            public int getLetterState(int position) {
                                // Returns 1 while input is locked, 2 when the chip's letter equals
                                // the first blank's character ignoring case, and 3 when it differs
                                // or there is no blank or valid position. As a side effect it
                                // moves writeIndex to the first blank.
                                if (!clickable) return 1;

                                writeIndex = findFirstBlank();
                                if (writeIndex <= -1 || position <= -1)
                                    return 3;

                                char a = Character.toLowerCase(phrase.getText().charAt(writeIndex));
                                char p = Character.toLowerCase(listLetters.get(position).charAt(0));
                                return (a != p) ? 3 : 2;
                            }
                        };
                    }
                    adapter.setStateProvider(onLetterCheckListener);

                    // At most six chips per row, each centred horizontally, with rows filled by
                    // the dense centred strategy.
                    int maxViewsInRow = 6;
                    ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                            .setChildGravity(Gravity.CENTER_HORIZONTAL)
                            .setScrollingEnabled(true)
                            .setMaxViewsInRow(maxViewsInRow)
                            .setGravityResolver(new IChildGravityResolver() {
                                @Override
                                public int getItemGravity(int position) {
                                    return Gravity.CENTER_HORIZONTAL;
                                }
                            })
                            .setOrientation(ChipsLayoutManager.HORIZONTAL)
                            .setRowStrategy(ChipsLayoutManager.STRATEGY_CENTER_DENSE)
                            .withLastRow(true)
                            .build();

                    recyclerView.setLayoutManager(chipsLayoutManager);
                    recyclerView.setAdapter(adapter);

                    if (onLetterClickListener == null) {
                        onLetterClickListener = new ChipsAdapter.OnLetterClickListener() {
                            @Override
                            public void onLetterClick(View view, int position) {
                                // A correct tap moves writeIndex to the first blank, then
                                // refreshPhrase draws that letter and marks it filled. Example:
                                // for "Cat" with all three blanks, tapping c sets writeIndex 0,
                                // and the phrase shows C followed by two underscores.
                                if (clickable) {
                                    cancelAnimation();
                                    writeIndex = findFirstBlank();
                                    if (writeIndex > -1 && position > -1
                                            && Character.toLowerCase(phrase.getText().charAt(writeIndex))
                                            == Character.toLowerCase(listLetters.get(position).charAt(0))) {
                                        setFeedback(1);
                                        refreshPhrase();
                                        wrongTry = 0;
                                        return;
                                    }

                                    // A wrong tap counts toward wrongTry and attempts. From the
                                    // second wrong tap in a row, the matching chip is selected
                                    // with correct set to false, and the activity is told of the
                                    // wrong result on every wrong tap.
                                    wrongTry++;
                                    if (wrongTry >= 2)
                                        selectMatchingLetter(false);

                                    attempts++;
                                    if (attempts > 1 || phrase.getText().length() == 1)
                                        answerGame = 0;

                                    ((wpActivity) activityRef.get()).showAnswerResult(0);
                                }
                            }
                        };
                    }
                    adapter.setOnLetterClickListener(onLetterClickListener);

                    // One second after setup, the chip for the first fillable blank is selected
                    // with correct set to true.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectMatchingLetter(true);
                        }
                    }, 1000);

                }
            });
        }
    }

    // ==================== Letter Check & Selection ====================

    /**
     * Finds the first blank whose letter is shown among the visible chips
     * and selects that chip for the user.
     *
     * @param correct whether the selection is shown as the correct answer
     */
    private void selectMatchingLetter(boolean correct) {
        // Scans text positions in order. For each blank whose character equals a letter in
        // listLetters ignoring case, it looks for a visible chip child showing that letter, and
        // the labelled break stops at the first hit. Chips with no child view on screen cannot be
        // chosen.
        if (listIndex == null || listIndex.isEmpty()) return;

        String currentText = phrase.getText();
        RecyclerView.ViewHolder targetViewHolder = null;

        search:
        for (int i = 0; i < listIndex.size(); i++) {
            for (int adapterPos = 0; adapterPos < listLetters.size(); adapterPos++) {
                String letterText = listLetters.get(adapterPos);
                char letter = letterText.charAt(0);
                int indexInText = i;

                // Guards charAt when listIndex is longer than the text.
                if (indexInText < currentText.length()) {
                    if (listIndex.get(indexInText) == -1 && Character.toLowerCase(letter) == Character.toLowerCase(currentText.charAt(indexInText))) {
                        if (recyclerView != null && recyclerView.getChildCount() > 0) {
                            for (int j = 0; j < recyclerView.getChildCount(); j++) {
                                View child = recyclerView.getChildAt(j);
                                TextView tv = child.findViewById(ResourceIds.letterText);
                                if (tv != null && Character.toLowerCase(letter) == Character.toLowerCase(tv.getText().charAt(0))) {
                                    targetViewHolder = recyclerView.getChildViewHolder(child);
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (targetViewHolder != null) {
            // correct decides whether the phrase id or -1 is passed to selectLetter, and the pulse
            // is stopped once a chip is chosen.
            selectLetter(targetViewHolder.itemView, correct ? phrase.getId() : -1, correct);
            cancelAnimation();
        }
    }

    /**
     * Finds the first unfilled blank position.
     *
     * @return the index of the first blank, or -1 if all blanks are filled
     */
    public final int findFirstBlank() {
        // Any entry other than -1 counts as not blank. Example: [0, 1, -1, -1] gives 2.
        for (int i = 0; i < listIndex.size(); i++) {
            if (listIndex.get(i) == -1) return i;
        }
        return -1;
    }

    // ==================== Phrase Rendering ====================

    /**
     * Redraws the phrase with blanks as underscores (the first one in the accent colour),
     * then marks the written letter as filled and prepares the letters for the next blank.
     */
    private void refreshPhrase() {
        // Does nothing once the round is locked or the activity is going away, so delayed calls
        // after completion change nothing.
        if (getActivity() == null || getActivity().isFinishing() || !clickable) return;

        String phraseTextNew = "";
        boolean isfirst = true;
        for (int i = 0; i < listIndex.size(); i++) {
            // Positions up to writeIndex show the phrase's own characters; since writeIndex is the
            // first blank, everything before it is already filled. Later blanks draw underscores,
            // and only the first of them uses the accent colour.
            if (i <= writeIndex) {
                phraseTextNew += phrase.getText().charAt(i);
            } else if (listIndex.get(i) == -1) {
                if (isfirst) {
                    phraseTextNew = phraseTextNew + "<font color=" + AppUtils.getAccentColor(getActivity()) + ">_</font>";
                } else {
                    phraseTextNew = phraseTextNew + "<font color='" + underlineColor + "'>_</font>";
                }
                isfirst = false;
            } else {
                char c = phrase.getText().charAt(i);
                Character ch = c;
                // Spaces are emitted as &nbsp; because the text goes through HTML conversion,
                // where plain whitespace can collapse.
                if (Character.isSpaceChar(c)) {
                    phraseTextNew = phraseTextNew + "&nbsp;";
                } else {
                    phraseTextNew = phraseTextNew + ch;
                }

            }
        }

        // Incremented on every refresh that gets this far, including the one highlightText
        // schedules, so it counts refreshes rather than letters alone.
        usedIndex++;
        phraseView.setText(AppUtils.htmlToSpanned(phraseTextNew));

        // The first draw of a fresh round has writeIndex -1 and stops here.
        if (writeIndex == -1) return;
        // Marking happens after drawing, which is why the just-written letter is shown through the
        // i <= writeIndex branch.
        listIndex.set(writeIndex, writeIndex);

        int firstBlankPosition = findFirstBlank();
        // No blank left: input is locked and the result is reported.
        if (firstBlankPosition == -1) {
            clickable = false;
            if (adapter != null) {
                adapter.lock();
            }
            onPhraseCompleted();
            return;
        }

        // When the batch's count is used up and letters remain, helper takes a new batch from
        // writeIndex on; the chips are replaced only if fillLetters returns true.
        if (usedIndex == listLetters.size() && restListLetters.size() > 0) {
            boolean hasDistractors = helper.fillLetters(phrase, listIndex, writeIndex);
            listLetters = helper.getLetters();
            restListLetters = helper.getRestLetters();
            usedIndex = 0;

            if (hasDistractors) {
                ArrayList<String> updatedList = helper.buildLetterList(phrase, listIndex);
                updateAdapterList(updatedList);
            }
        } else {
            // Adjust case of available letters to match the next blank's case
            ArrayList<String> adaptivLetters = new ArrayList<>();
            // Example: after writing C in "Cat" with a as the next blank, the chips are shown in
            // lower case; going from a lower-case letter to an upper-case blank shows them in
            // upper case. A written character of neither case, such as a digit, also leads to
            // lower case before a lower-case blank. listLetters keeps its own case; only the
            // adapter list changes.
            if ((Character.isUpperCase(phrase.getText().charAt(writeIndex)) || !Character.isLowerCase(phrase.getText().charAt(writeIndex))) && Character.isLowerCase(phrase.getText().charAt(firstBlankPosition))) {
                for (int i = 0; i < listLetters.size(); i++) {
                    char p = Character.toLowerCase(listLetters.get(i).charAt(0));
                    adaptivLetters.add(i, String.valueOf(p));
                }

                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    ArrayList<String> updatedList = helper.buildAdapterList(adaptivLetters);
                    updateAdapterList(updatedList);
                }
            } else if (Character.isLowerCase(phrase.getText().charAt(writeIndex)) && Character.isUpperCase(phrase.getText().charAt(firstBlankPosition))) {
                for (int i = 0; i < listLetters.size(); i++) {
                    char p = Character.toUpperCase(listLetters.get(i).charAt(0));
                    adaptivLetters.add(i, String.valueOf(p));
                }

                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    ArrayList<String> updatedList = helper.buildAdapterList(adaptivLetters);
                    updateAdapterList(updatedList);
                }
            }
        }
    }

    /**
     * Reports the finished phrase to the activity and shows the result.
     */
    private void onPhraseCompleted() {
        ((wpActivity) activityRef.get()).showAnswerResult(1);
        // answerGame is saved for this phrase id and, together with the phrase text, sets the
        // delay before the result.
        saveAnswer(gameMode, gameData, phrase.getId(), answerGame);
        showResult(AppUtils.estimateDelay(context, 0L, phrase.getText(), answerGame));
    }

    /**
     * Updates the letter list in the ChipsAdapter.
     *
     * @param updatedList the new letter list to display
     */
    public final void updateAdapterList(ArrayList<String> updatedList) {
        // A null or empty list, or no adapter yet, leaves the chips as they are.
        if (adapter != null && updatedList != null && !updatedList.isEmpty()) {
            adapter.setItems(updatedList);
        }
    }

    // ==================== Helpers ====================

    /**
     * Requests keyboard focus on the fragment view and registers a back-button key listener
     * that exits the game.
     */
    public final void setupKeyListener() {
        // The view must be focusable in touch mode and hold focus, since a key listener only
        // receives keys while its view is focused. Back is acted on at ACTION_UP and consumed.
        if (getActivity() == null || getView() == null) return;
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                exitGame();
                return true;
            }
            return false;
        });
    }

    /**
     * Colors the whole phrase for visual feedback.
     * Redraws it normally after a 1 second delay.
     */
    private void highlightText() {
        // Starts from the plain text, so earlier colour spans are replaced by one span covering
        // the whole phrase.
        String text = phraseView.getText().toString();
        SpannableString spannableString = new SpannableString(text);

        spannableString.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context, ColorIds.wrongLetterColor)), 0, text.length(), 0);
        phraseView.setText(spannableString);

        // The redraw restores the underscore colours; it does nothing if the round has ended by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPhrase();
            }
        }, 1000);
    }

    /**
     * Posts a GameEvent with the edit text after a short delay (layoutType == 1 only).
     */
    private void sendPlayEventDelayed() {
        // editText is read when the runnable runs, not when it is posted.
        if (layoutType == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(2, editText));

                }
            }, 100);
        }
    }

    /**
     * Starts a repeating pulse animation on the RecyclerView after a delay.
     * Uses a slight scale animation (1.0 to 0.98) that reverses on each repeat.
     *
     * @param delay milliseconds before starting the animation
     */
    private void startBlinkAnimation(long delay) {
        // After cancelAnimation the handler is null, so the next call builds a new handler but
        // reuses the runnable.
        if (animationHandler == null)
            animationHandler = new Handler();

        if (blinkRunnable == null) {
            blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    // With no RecyclerView, as in the keyboard layout, nothing animates.
                    if (recyclerView != null) {
                        // The view shrinks to 98% around its centre and repeats forever, until
                        // cancelAnimation runs.
                        blinkAnimation = new ScaleAnimation(1.0F, 0.98F, 1.0F, 0.98F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                        blinkAnimation.setDuration(200);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        recyclerView.startAnimation(blinkAnimation);
                    }
                }
            };
        }

        animationHandler.postDelayed(blinkRunnable, delay);
    }

    /**
     * Cancels any running pulse animation and clears the animation handler.
     */
    private void cancelAnimation() {
        // Stops the running pulse. Removing blinkRunnable also stops a start that is still
        // waiting, such as the 7 s one from onViewCreated.
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation.reset();
        }
        if (animationHandler != null) {
            animationHandler.removeCallbacks(blinkRunnable);
            // Nulled so only a new startBlinkAnimation call can schedule the pulse again.
            animationHandler = null;
        }
    }

    /**
     * Checks typed characters against the first blank. On a match the blank is filled,
     * otherwise a wrong attempt is counted.
     *
     * @param text the characters to validate
     * @return true if the text matches the first blank
     */
    public final boolean matchSequence(CharSequence text) {
        // Example: in "cat" with c filled, a typed "a" is checked against position 1; if it
        // matches, position 1 becomes writeIndex and refreshPhrase draws and marks it.
        if (clickable && text != null) {
            if (text.length() <= 0) return false;

            cancelAnimation();
            int position = findFirstBlank();

            if (helper.matchWrite(phrase, text, position)) {
                writeIndex = position;

                setFeedback(1);
                refreshPhrase();

                return true;
            }

            // Unlike a wrong chip tap, a wrong typed character tells the activity only once
            // answerGame drops to 0.
            attempts++;
            if (attempts > 1 || phrase.getText().length() == 1) {
                answerGame = 0;
                ((wpActivity) activityRef.get()).showAnswerResult(0);
            }

            // For the keyboard layout, the phrase flashes in the wrong-letter colour for a second.
            if (layoutType == 1 && phraseView != null) {
                highlightText();
            }

            return false;
        }
        return false;
    }

    // ==================== Typed Input ====================

    /**
     * Takes the newly typed part of the input and checks it character by character,
     * skipping spaces and stopping at the first mismatch.
     */
    private void updateAnswer(CharSequence sequence) {
        try {
            // Picks the newly typed part: the whole text on the first call or when it is one
            // character long, otherwise the slice from the previous length. Example: lastLength 2
            // and text "abc" give "c"; "ab" after "abc" gives an empty slice, and nothing is
            // checked.
            if (lastSequence == null) {
                lastSequence = sequence.subSequence(0, sequence.length());
            } else if (sequence.length() == 1) {
                lastSequence = sequence;
            } else {
                lastSequence = sequence.subSequence(Math.min(lastLength, sequence.length()), sequence.length());
            }

            // Stored before checking, so the next call skips these characters even if some of them
            // failed.
            lastLength = sequence.length();

            if (lastSequence != null && lastSequence.length() > 0) {
                // Spaces are passed over without a check. The loop stops at the first character
                // matchSequence rejects, so later characters in the same burst are not checked,
                // and any exception ends the check silently.
                for (int i = 0; i < lastSequence.length(); i++) {
                    CharSequence character = lastSequence.subSequence(i, i + 1);
                    if (character.charAt(0) != ' ' && !matchSequence(character)) {
                        break;
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

}
