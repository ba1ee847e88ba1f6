/*
 * Runs one fill-in-the-blank round: a word hidden inside a phrase is filled in one letter at a
 * time, either by tapping letter chips (inputMode 0) or by typing into an edit box (inputMode 1).
 * writeIndex is the shared cursor. Every correct letter advances it, moveToNextLetter redraws the
 * phrase and skips non-letters, and the round ends once the cursor reaches the end of the word.
 * Wrong input raises mistakes and can turn answerGame into a failure before finishGame records it.
 * onCreateView picks the layout, onViewCreated restores or creates the round state, then initViews
 * and moveToNextLetter run in that order.
 */
package app.fillblank;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ChipsAdapter;
import events.GameEvent;
import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.FirebasePerformance;

public class FillInTheBlankFragment extends BaseGameFragment
{
    public TextViewCustom textView;
    public SmartEditText answerInput;
    public boolean isClickable = true;
    public RecyclerView recyclerView;
    public ChipsAdapter adapter;
    /**
     * Index inside findSingleWord of the last filled letter. -1 means none yet, so the expected
     * letter is always at writeIndex + 1. Adding startWord converts it to a position in the
     * phrase.
     */
    public int writeIndex = -1;
    public String findSingleWord;
    /**
     * Candidate letter strings shown as chips. Only the first character of each is compared, and
     * showHint replaces the list from wordHelper.
     */
    public ArrayList listLetters;
    public ImageBatch wordHelper;
    public ArrayList restListLetters;
    /**
     * startWord and endWord bound the word inside the phrase. With startWord 2 and endWord 5, the
     * round finishes once writeIndex + 2 >= 4, that is, when writeIndex reaches 2.
     */
    public int startWord = 0;
    public int endWord = 0;
    public RelativeLayout container;
    /**
     * Snapshot of the edit box text that the debounced typingCheck hands to onInputSequence.
     */
    public CharSequence typedText;
    public Handler typingHandler;
    public Runnable typingCheck;
    /**
     * 1 while the round is clean, 0 once it has failed, and 2 after the answer was revealed
     * without failing. It is passed to recordResult and estimateDelay.
     */
    public int answerGame = 1;
    /**
     * Consecutive wrong chip taps. A correct tap resets it, and the second wrong tap in a row
     * highlights the right chip.
     */
    public int wrongTry = 0;
    public Animation pulseAnimation;
    public Handler animHandler;
    public Runnable animRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(ResourceIdsPrimary.fillBlankLayout, container, false);

        int currentLanguage = AppUtils.getLanguageId(getActivity());

        if (AppUtils.isSpecialLanguage(getActivity(), currentLanguage))
        {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        if (AppUtils.isRtlLanguage(getActivity()))
        {
            View viewHider = view.findViewById(ResourceIds.contentLayout);
            viewHider.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Settings are loaded here only if they are still unset. inputMode must be known before
        // the layout is chosen below.
        if (languageSettings == null)
        {
            languageSettings = AppPreferences.getLanguageSettings(getActivity());
            inputMode = languageSettings.getInputMode();
        }

        // Typing mode replaces the chips layout with the keyboard layout. Chip mode instead keeps
        // the soft keyboard hidden, because letters come from taps.
        if (inputMode == 1)
        {
            view = inflater.inflate(ResourceIdsPrimary.fillBlankKeyboardLayout, container, false);
        }
        else if (getActivity() != null)
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Only typing mode creates the debounce handler. Removing its callback stops
        // onInputSequence from running after the view is gone.
        if (inputMode == 1 && typingHandler != null && typingCheck != null)
        {
            typingHandler.removeCallbacks(typingCheck);
            typingHandler = null;
            typingCheck = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ScreenTracker tracker = new ScreenTracker();
        tracker.trackScreen(getActivity(), "screen_phrases_fill_blanks");

        if (getView() != null)
        {
            // The view must be focusable and focused, or the key listener below never receives the
            // back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Back is consumed on key release and handed to handleBack. Every other key
                    // passes through with false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        handleBack();
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
        }

        scheduleSelectionEvent();
    }

    public final void scheduleSelectionEvent()
    {
        // In typing mode, GameEvent 2 carrying answerInput is posted 100 ms after resume. It is
        // the same event a tap on the phrase text posts.
        if (inputMode == 1)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    EventBus.getDefault().post(new GameEvent(2, answerInput));
                }
            }, 100);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance)
    {
        super.onSaveInstanceState(savedInstance);
        // These keys must match the ones read back in onViewCreated. wrongTry is read with a
        // default of 0.
        savedInstance.putString("FindSingleWord", findSingleWord);
        savedInstance.putBoolean("isClickable", isClickable);
        savedInstance.putInt("WriteIndex", writeIndex);
        savedInstance.putStringArrayList("listLetters", listLetters);
        savedInstance.putStringArrayList("restListLetters", restListLetters);
        savedInstance.putInt("startWord", startWord);
        savedInstance.putInt("endWord", endWord);
        savedInstance.putInt("AnswerGame", answerGame);
        savedInstance.putInt("wrongTry", wrongTry);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        // The performance trace covers view setup and is stopped at the end of this method.
        Trace trace = FirebasePerformance.startTrace("FillInTheBlankFragment");
        super.onViewCreated(v, savedInstanceState);

        textView = v.findViewById(ResourceIds.phraseText);
        textView.setTypeface(typeface);

        wordHelper = new ImageBatch(getActivity());

        // A restored round takes every cursor and letter list from the bundle. A fresh round asks
        // wordHelper after setData, and only a fresh round starts the 7 s pulse delay and plays
        // the phrase sound.
        if (savedInstanceState != null)
        {
            findSingleWord = savedInstanceState.getString("FindSingleWord");
            isClickable = savedInstanceState.getBoolean("isClickable");
            writeIndex = savedInstanceState.getInt("WriteIndex");
            listLetters = savedInstanceState.getStringArrayList("listLetters");
            restListLetters = savedInstanceState.getStringArrayList("restListLetters");
            startWord = savedInstanceState.getInt("startWord");
            endWord = savedInstanceState.getInt("endWord");
            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongTry = savedInstanceState.getInt("wrongTry", 0);
        }
        else
        {
            wordHelper.setData(gameData);
            startWord = wordHelper.getStartWord();
            endWord = wordHelper.getEndWord();
            findSingleWord = wordHelper.getWord();
            wordHelper.setPosition(0);
            restListLetters = wordHelper.getRestLetters();
            listLetters = wordHelper.getLetters();

            // Start the pulsing animation
            startPulse(7000);

            ((wpActivity) activityRef.get()).playSound(gameId, gameData.getSound(), false, 1000);
        }

        // Initialize views
        initViews(v);
        // Move to the first letter
        moveToNextLetter();

        // Typing mode wiring: a debounce runnable, a tap on the phrase that posts the same event
        // as scheduleSelectionEvent, and a watcher on the edit box.
        if (inputMode == 1)
        {
            typingHandler = new Handler();
            typingCheck = new Runnable()
            {
                @Override
                public void run()
                {
                    onInputSequence(typedText);
                }
            };
            answerInput = v.findViewById(ResourceIds.answerInput);

            if (textView != null)
            {
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        EventBus.getDefault().post(new GameEvent(2, answerInput));
                    }
                });
            }

            answerInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    // Typed text is ignored once the round is locked.
                    if (isClickable)
                    {
                        typedText = charSequence.subSequence(0, charSequence.length());

                        // Any pending check is cancelled, so only the latest text is evaluated.
                        typingHandler.removeCallbacks(typingCheck);

                        int time = 1;

                        try
                        {
                            // Skip characters are stepped over first, so the comparison below
                            // targets a real letter.
                            skipKnownLetter();

                            // The check runs after 1 ms when the last typed character matches the
                            // expected letter, otherwise after 1000 ms so the player can correct
                            // it. For the word "cat" with writeIndex 0, typing "ca" checks at
                            // once, while "cx" waits. An empty text throws on charAt(-1) and keeps
                            // the 1 ms delay.
                            if (Character.toLowerCase(findSingleWord.charAt(writeIndex + 1)) != Character.toLowerCase(charSequence.charAt(charSequence.length() - 1)))
                            {
                                time = 1000;
                            }
                        }
                        catch (Exception ignored)
                        {

                        }

                        typingHandler.postDelayed(typingCheck, time);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });
        }

        trace.stop();
    }

    public final void onInputSequence(CharSequence sequence)
    {
        if (isClickable)
        {
            stopAnimations();

            // A positive result is the number of letters accepted, a negative one is a mistake,
            // and 0 changes nothing. A result of 2 at writeIndex -1 moves the cursor to 1.
            int result = wordHelper.checkInput(sequence, writeIndex);

            if (result != 0)
            {
                if (result > 0)
                {
                    writeIndex += result;
                    moveWriteIndex(1);
                    moveToNextLetter();
                    return;
                }

                mistakes++;

                // On a longer phrase the first mistake only counts. The second mistake, or any
                // mistake when the phrase is a single character, fails the round and reports 0 to
                // the activity.
                if (mistakes > 1 || gameData.getPhrase().length() == 1)
                {
                    answerGame = 0;
                    ((wpActivity) activityRef.get()).setAnswerResult(0);
                }

                if (inputMode == 1 && textView != null)
                {
                    // Paints the phrase in the wrong-answer colour, and moveToNextLetter repaints
                    // it one second later.
                    highlightAnswer();
                }
            }
        }
    }

    private void initViews(View v)
    {
        // Chip views exist only in chip mode. In typing mode recyclerView and container stay null,
        // which the pulse runnable and highlightMatchingChip check for.
        if (inputMode == 0)
        {
            recyclerView = v.findViewById(ResourceIds.lettersRecycler);
            container = v.findViewById(ResourceIds.lettersContainer);
        }

        final ImageView button = v.findViewById(ResourceIds.showAnswerButton);
        // The reveal button is disabled for the first 1000 ms and re-enabled only if the activity
        // is still alive.
        button.setEnabled(false);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    button.setEnabled(true);
                }
            }
        }, 1000);

        new TouchFadeListener(button, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // Reveal works only while the round is active and isLetterAllowed(307) passes. It
                // shows the whole phrase and sets answerGame to 2 unless it is already 0, so a
                // failure stays recorded. It then locks the chips and finishes the round.
                if (isClickable && isLetterAllowed(307))
                {
                    stopAnimations();
                    textView.setText(AppUtils.htmlToSpanned(gameData.getPhrase()));
                    answerGame = answerGame != 0 ? 2 : answerGame;
                    ((wpActivity) activityRef.get()).setAnswerResult(1);
                    isClickable = false;

                    if (adapter != null)
                    {
                        adapter.lock();
                    }

                    moveWriteIndex(2);
                    finishGame();
                }
                return false;
            }
        });

        final ImageView hint = v.findViewById(ResourceIds.playSoundButton);

        new TouchFadeListener(hint, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                ((wpActivity) activityRef.get()).playSound(gameId, gameData.getSound(), false, 0);
                return false;
            }
        });

        final ImageView next = v.findViewById(ResourceIds.playSlowSoundButton);

        // Same as the button above, except it passes true as the third playSound argument.
        new TouchFadeListener(next, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                ((wpActivity) activityRef.get()).playSound(gameId, gameData.getSound(), true, 0);
                return false;
            }
        });

        if (findSingleWord.length() > 0)
        {
            // The letter case of the expected letter decides the chip case. The index is clamped
            // to the last character, so a restored writeIndex of 4 on a 5-letter word gives min(5,
            // 4) = 4.
            int index = Math.min(writeIndex != -1 ? writeIndex + 1 : 0, findSingleWord.length() - 1);
            int caseFlag = Character.isUpperCase(findSingleWord.charAt(index)) ? 1 : 0;
            setupChipsLayout(caseFlag);

            textView.setTag("correct_" + gameData.getWordId());
        }
    }

    public final void setupChipsLayout(final int caseFlag)
    {
        if (inputMode == 0)
        {
            // The adapter is built only after layout so the recycler width can be measured. The
            // listener removes itself only when the activity is alive, so a layout pass while
            // finishing leaves it registered.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int size = AppUtils.measureWidth(getActivity(), recyclerView);

                        adapter = new ChipsAdapter(getActivity(), listLetters, container, size, caseFlag);

                        // A restored round that is already over gets a locked adapter right away.
                        if (!isClickable)
                        {
                            adapter.lock();
                        }

                        adapter.setStateProvider(new ChipsAdapter.LetterStateProvider()
                        {
                            // Returns 1 when the round is over, 2 for a chip whose first letter
                            // matches the expected letter, and 3 otherwise. The bounds checks make
                            // an out-of-range position return 3 instead of throwing.
                            public int getLetterState(int pos)
                            {
                                if (isClickable)
                                {
                                    skipKnownLetter();

                                    return listLetters != null && listLetters.size() > pos && findSingleWord.length() > writeIndex + 1 && pos > -1 &&
                                            Character.toLowerCase(findSingleWord.charAt(writeIndex + 1)) == Character.toLowerCase(((String) listLetters.get(pos)).charAt(0)) ?
                                            2 : 3;
                                }
                                else
                                {
                                    return 1;
                                }
                            }
                        });

                        recyclerView.setAdapter(adapter);
                        // Chips are laid out in centred horizontal rows of at most six.
                        ChipsLayoutManager chipslayout = ChipsLayoutManager.newBuilder(getActivity())
                                .setChildGravity(Gravity.CENTER_HORIZONTAL)
                                .setScrollingEnabled(true)
                                .setMaxViewsInRow(6)
                                .setGravityResolver(new IChildGravityResolver()
                                {
                                    public int getItemGravity(int position)
                                    {
                                        return Gravity.CENTER_HORIZONTAL;
                                    }
                                })
                                .setOrientation(ChipsLayoutManager.HORIZONTAL)
                                .setRowStrategy(ChipsLayoutManager.STRATEGY_CENTER_DENSE)
                                .withLastRow(true)
                                .build();

                        recyclerView.setLayoutManager(chipslayout);
                        adapter.setOnLetterClickListener(new ChipsAdapter.OnLetterClickListener()
                        {
                            @Override
                            public void onLetterClick(View view, int position)
                            {
                                if (isClickable && mistakes + 1 > -1 && position > -1)
                                {
                                    skipKnownLetter();

                                    // A correct tap advances the cursor by exactly one letter and
                                    // then redraws through moveToNextLetter.
                                    if (listLetters != null && listLetters.size() > position && !((String) listLetters.get(position)).isEmpty() && findSingleWord != null && findSingleWord.length() > writeIndex + 1 &&
                                            Character.toLowerCase(findSingleWord.charAt(writeIndex + 1)) == Character.toLowerCase(((String) listLetters.get(position)).charAt(0)))
                                    {
                                        writeIndex = writeIndex + 1;
                                        moveWriteIndex(1);
                                        moveToNextLetter();

                                        // Reset wrong tries on correct tap
                                        wrongTry = 0;
                                    }
                                    else
                                    {
                                        // A wrong tap reports 0 to the activity every time, unlike
                                        // the typing path. answerGame drops to 0 only on the
                                        // second mistake or on a single-character phrase.
                                        wrongTry++;

                                        // On 2nd wrong try, show correct chip highlight
                                        if (wrongTry >= 2)
                                        {
                                            highlightMatchingChip(false);
                                        }

                                        mistakes++;

                                        if (mistakes > 1 || gameData.getPhrase().length() == 1)
                                        {
                                            answerGame = 0;
                                        }

                                        ((wpActivity) activityRef.get()).setAnswerResult(0);
                                    }
                                    // Any accepted tap, right or wrong, stops the pulse.
                                    stopAnimations();
                                }
                            }
                        });

                        // One second after the adapter is attached, the matching chip gets the
                        // animated highlight.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                highlightMatchingChip(true);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    private void highlightMatchingChip(boolean isAnimated)
    {
        if (listLetters != null && !listLetters.isEmpty())
        {
            String word = gameData.getPhrase();

            for (int i = 0; i < listLetters.size(); i++)
            {
                boolean correct = false;

                if (word.length() > writeIndex + startWord + 1)
                {
                    if (word.toLowerCase().charAt(writeIndex + startWord + 1) == ((String) listLetters.get(i)).toLowerCase().charAt(0))
                    {
                        correct = true;
                    }
                }

                if (correct)
                {
                    if (recyclerView != null && i < recyclerView.getChildCount())
                    {
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                        if (holder != null)
                        {
                            // The animated call passes the word id, and the plain one passes -1.
                            animateChip(holder.itemView, isAnimated ? gameData.getWordId() : -1, isAnimated);
                            stopAnimations();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances the cursor by one when the next character of the word is in wordHelper's skip list.
     * It checks a single character per call. When writeIndex + 2 runs past the word, substring
     * throws and the cursor is left unchanged.
     */
    public final void skipKnownLetter()
    {
        try
        {
            ArrayList wordLetters = wordHelper.getSkipChars();

            if (wordLetters.contains(findSingleWord.substring(writeIndex + 1, writeIndex + 2)))
            {
                writeIndex += 1;
            }
        }
        catch (Exception ignored)
        {

        }
    }

    public final void moveToNextLetter()
    {
        if (isClickable)
        {
            // Redraws the phrase with the word filled up to writeIndex.
            textView.setText(AppUtils.htmlToSpanned(wordHelper.buildText(gameData, writeIndex, startWord, endWord)));

            int currentIndex = writeIndex + startWord;
            boolean skipLetter = true;

            try
            {
                // When the next phrase character is a skip character or whitespace, skipLetter
                // becomes false and the cursor steps past that one character. Past the end of the
                // phrase, substring throws and nothing is skipped.
                if (currentIndex + 1 < gameData.getPhrase().length() && wordHelper.getSkipChars().contains(String.valueOf(gameData.getPhrase().charAt(currentIndex + 1))))
                {
                    skipLetter = false;
                }
                else if (gameData.getPhrase().substring(currentIndex + 1, currentIndex + 2).trim().isEmpty())
                {
                    skipLetter = false;
                }
            }
            catch (Exception ignored)
            {

            }

            if (!skipLetter)
            {
                writeIndex += 1;
            }

            // Reaching the last letter of the word locks input and finishes the round. For
            // startWord 2 and endWord 5, that happens once writeIndex + startWord >= 4.
            if (writeIndex + startWord >= endWord - 1)
            {
                isClickable = false;

                if (adapter != null)
                {
                    adapter.lock();
                }
                finishGame();
            }
            else
            {
                // -1 from getNextPosition means no hint position, so the chips are left as they
                // are.
                int newIndex = wordHelper.getNextPosition(gameData, writeIndex, startWord, languageSettings.getInputMode());
                if (newIndex != -1)
                {
                    showHint(newIndex);
                }
            }
        }
    }

    public final void showHint(int index)
    {
        // Chips are refreshed from wordHelper before the adapter is updated. In typing mode
        // adapter is null, so only listLetters changes.
        if (wordHelper.getLetters() != null)
        {
            listLetters = wordHelper.getLetters();
        }

        if (adapter != null && listLetters != null && !listLetters.isEmpty())
        {
            adapter.updateLetters(listLetters, index);
        }
    }

    public final void highlightAnswer()
    {
        // Rebuilding from the plain string drops the formatting of the html text while the whole
        // phrase turns red. The delayed moveToNextLetter redraws it from writeIndex.
        SpannableString text = new SpannableString(textView.getText().toString());
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), (ColorIds.wrongAnswer))), 0, text.length(), 0);
        textView.setText(text);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                moveToNextLetter();
            }
        }, 1000);
    }

    /**
     * Reports success to the activity, records the final answerGame, then starts the timer with a
     * delay estimated from the phrase and that result.
     */
    private void finishGame()
    {
        ((wpActivity) activityRef.get()).setAnswerResult(1);
        recordResult(topicId, subtopicId, gameData.getWordId(), answerGame);
        startTimer(AppUtils.estimateDelay(getContext(), 0, gameData.getPhrase(), answerGame));
    }

    public final void startPulse(final long milliseconds)
    {
        // The handler and runnable are created lazily and reused, so repeated calls only post the
        // same pulse again.
        if (animHandler == null)
        {
            animHandler = new Handler();
        }

        if (animRunnable == null)
        {

            animRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (recyclerView != null)
                    {
                        // Scales the chip area to 98% around its centre over 200 ms, reversing
                        // forever until stopAnimations cancels it.
                        pulseAnimation = new ScaleAnimation(1f, 0.98f, 1f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                        pulseAnimation.setDuration(200); // milliseconds
                        pulseAnimation.setRepeatMode(Animation.REVERSE);
                        pulseAnimation.setRepeatCount(Animation.INFINITE); // Infinite loop
                        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                        recyclerView.startAnimation(pulseAnimation);
                    }
                }
            };
        }

        animHandler.postDelayed(animRunnable, milliseconds);
    }

    /**
     * Cancels a running pulse and any pending start. The handler is set to null, so the next
     * startPulse creates a new one, while the runnable is kept.
     */
    public final void stopAnimations()
    {
        if (pulseAnimation != null)
        {
            pulseAnimation.cancel();
            pulseAnimation.reset();
        }

        if (animHandler != null)
        {
            animHandler.removeCallbacks(animRunnable);
            animHandler = null;
        }
    }
}
