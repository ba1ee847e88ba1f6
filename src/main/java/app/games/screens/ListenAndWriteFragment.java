/*
 * Runs one listen-and-write round: the word's sound plays and its image shows, and the player
 * rebuilds the word letter by letter, either by tapping letter chips in a RecyclerView (inputMode
 * 0) or by typing in an edit field (inputMode 1). onViewCreated fills chars, length and startEnd,
 * then loads chips or wires the text watcher. Both input paths end in tryLetter, which advances
 * the shared index, gives feedback, adjusts answerMode and redraws the answer line through
 * updateText. finishRound closes the round once, guarded by canAnswer. The progress state (index,
 * startEnd, letters, restLetters, answerMode, wrongTry, lastLength) is saved in
 * onSaveInstanceState and read back in onViewCreated.
 */
package app.games.screens;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.R;
import app.adapters.LetterChipAdapter;
import org.greenrobot.eventbus.EventBus;
import events.GameEvent;
import app.media.FeedbackHelper;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.quiz.WordChoiceBuilder;
import app.state.LetterListState;
import app.storage.CoursesDatabase;
import com.google.firebase.perf.FirebasePerformance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class ListenAndWriteFragment extends BaseGameFragment {
    public View rootView;
    public TextViewCustom textView;
    /**
     * Characters of the item text; positions in startEnd and index refer into this array.
     */
    public char[] chars;

    /**
     * answerMode starts at 1, becomes 2 after a hint unless already 0, and becomes 0 after
     * repeated mistakes; it is the value saved and reported when the round ends. length holds
     * countLetters(text) and bounds every scan over chars.
     */
    public int answerMode = 1, length = 0;
    public int lastLength = 0, wrongTry = 0;
    public ImageViewer imageViewer;
    /**
     * startEnd[0] is the first position of the range to type and startEnd[1] is its exclusive end
     * (updateText shows positions at or past it as given). startEnd[2] and startEnd[3] are copied
     * into startIndex and endIndex, which loadLetters walks inclusively.
     */
    public int[] startEnd;
    public SmartEditText editText;
    /**
     * index is the count of typed positions minus one, measured from startEnd[0], so the next
     * expected position is always startEnd[0] + index + 1; -1 means nothing is typed yet. chipSpan
     * stays -1 until the recycler has been measured once.
     */
    public int startIndex, endIndex, chipSpan = -1, index = -1;
    public String text;
    public Animation animation;
    public Handler animHandler;
    public Runnable animRunnable;
    public WordChoiceBuilder wordBuilder;
    public RecyclerView recycler;

    /**
     * letters holds the chips on screen (at most 12 after loadLetters or buildRestLetters);
     * restLetters queues further distinct word letters that did not fit.
     */
    public ArrayList letters, restLetters;
    public LetterChipAdapter adapter;
    public boolean capitalize;
    public Handler delayHandler;
    public Runnable delayRunnable;
    /**
     * lastText is the latest edit-field content awaiting the debounced check; typedText is the
     * slice of it not yet judged.
     */
    public CharSequence lastText, typedText;

    public FeedbackHelper feedback;

    /**
     * Makes the root view focusable and takes focus so its key listener receives the back key;
     * only the key-up of BACK is consumed and passed to handleBack, and every other key returns
     * false to keep default handling.
     */
    private void registerBackKey() {
        if (getActivity() == null || getView() == null) return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // =========================
    // Ends the round once
    // =========================
    private void finishRound() {
        // tryLetter can reach finishRound twice in one call (after the last letter and again in
        // the end-of-word check), and the hint button can reach it too, so this flag keeps the
        // result from being saved twice.
        if (!canAnswer) return;
        canAnswer = false;

        ((wpActivity) activityRef.get()).setAnswerState(1);

        // The saved answerMode is also passed to the delay estimate, so the pause before the next
        // item depends on how the round was answered.
        saveResult(gameId, topicId, item.getId(), answerMode);
        scheduleNext(AppUtils.estimateDelay(getContext(), 0L, item.getText(), answerMode));
    }

    // =========================
    // Animation
    // =========================
    private void scheduleAnimation(long delay) {
        // stopAnimations nulls the handler, so a new one is made here on the next call, while the
        // runnable is built once and reused.
        if (animHandler == null) animHandler = new Handler();
        if (animRunnable == null) {
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    if (recycler != null) {
                        // Scales the chip list to 98% around its centre over 200 ms and reverses
                        // forever, a pulse that runs until stopAnimations cancels it;
                        // onViewCreated schedules it 7000 ms after a fresh start.
                        animation = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(200);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        recycler.startAnimation(animation);
                    }
                }
            };
        }
        animHandler.postDelayed(animRunnable, delay);
    }

    private void sendDelayedEvent() {
        // Only keyboard mode posts this event, 100 ms after resume; tapping the answer text posts
        // the same GameEvent with the edit field.
        if (inputMode == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new GameEvent(2, editText));
                }
            }, 100L);
        }
    }

    /**
     * Judges only what was added since the last check. The first call (typedText null) takes the
     * whole string; later calls take from lastLength on, so with lastLength 3 and s "abcd" only
     * "d" is checked. If text was deleted and s is shorter than lastLength, the slice is empty and
     * nothing is judged.
     */
    private void onTextTyped(CharSequence s) {
        try {
            // Take only the newly typed segment and check each typed letter
            if (typedText == null) {
                typedText = s.subSequence(0, s.length());
            } else {
                typedText = s.subSequence(Math.min(lastLength, s.length()), s.length());
            }
            lastLength = s.length();

            if (typedText != null && typedText.length() > 0) {
                for (int i = 0; i < typedText.length(); i++) {
                    // Spaces are passed over; the loop stops at the first character tryTypeSpace
                    // rejects, so letters typed after a wrong one in the same batch are not
                    // judged. Exceptions are swallowed, leaving the state as it was.
                    char currentChar = typedText.subSequence(i, i + 1).charAt(0);
                    if (currentChar == ' ') {
                        // spaces are skipped
                    } else if (!tryTypeSpace(typedText.subSequence(i, i + 1))) {
                        break;
                    }
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Sends a typed character through the same tryLetter path the chips use (fromChip true),
     * taking the last character of the given one-character sequence and stopping the pulse first.
     * Returns false once the round is over or if an exception occurs.
     */
    private boolean tryTypeSpace(CharSequence s) {
        if (!canAnswer) return false;

        try {
            String keyStr = s.toString();
            keyStr = keyStr.substring(keyStr.length() - 1);
            stopAnimations();
            char keyCode = keyStr.charAt(0);
            return tryLetter(null, keyCode, true);
        } catch (Exception err) {

        }

        return false;
    }

    private void highlightNextLetter(boolean circle) {
        // Finds the first chip that matches the next expected character and marks it, passing the
        // item id when circle is true and -1 otherwise. The chip's position in letters is used as
        // the child index in the recycler, so only chips currently laid out as children can be
        // marked. nextIndex is clamped at 0.
        int nextIndex = Math.max(index + startEnd[0] + 1, 0);
        if (chars != null && length > nextIndex) {
            char nextChar = chars[nextIndex];
            ArrayList letters = this.letters;
            for (int i = 0; i < letters.size(); i++) {
                if (lettersMatch((Character) letters.get(i), nextChar)) {
                    ViewGroup viewGroup = this.recycler;
                    if (viewGroup != null && i < viewGroup.getChildCount()) {
                        RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(i));
                        if (holder != null) {
                            highlightView(holder.itemView, (circle) ? item.getId() : -1, circle);
                            stopAnimations();
                            return;
                        }
                    }
                }
            }
        }
    }

    private void setupButtons(View rootView) {
        if (getContext() == null) return;

        ImageView nextButton = rootView.findViewById(R.id.play_button);
        ImageView secondChanceButton = rootView.findViewById(R.id.play_slow_button);
        ImageView hintButton = rootView.findViewById(R.id.hint_button);

        // The three buttons share one rule: taps do nothing once canAnswer is false. The slow
        // button differs from play only by passing true to playAudio.
        new TouchFadeListener(nextButton, true).setClickFilter(v -> {
            if (!canAnswer) return false;
            ((wpActivity) activityRef.get()).playAudio(courseId, item.getSound(), false, 0L);
            return false;
        });

        new TouchFadeListener(secondChanceButton, true).setClickFilter(v -> {
            if (!canAnswer) return false;
            ((wpActivity) activityRef.get()).playAudio(courseId, item.getSound(), true, 0L);
            return false;
        });

        new TouchFadeListener(hintButton, true).setClickFilter(v -> {
            if (!canAnswer) return false;

            // If useHint allows it, the whole answer is shown and the round ends; answerMode
            // becomes 2, but a round already at 0 stays at 0 and reportAnswer receives that value.
            if (useHint(212)) {
                stopAnimations();
                textView.setText(AppUtils.htmlToSpanned(text));
                answerMode = (answerMode == 0 ? 0 : 2);
                reportAnswer(answerMode);

                // Show the answer and end the round
                finishRound();

            }
            return false;
        });

        // Chips and feedback exist only in chip mode; tryLetter null-checks feedback because
        // keyboard mode never creates it.
        if (inputMode == 0) {
            recycler = rootView.findViewById(R.id.letters_recycler);
            RelativeLayout rel = rootView.findViewById(R.id.feedback_layout);
            feedback = new FeedbackHelper(getContext(), rel);

            if (chars != null && length > 0) {
                // Chip case follows the character after startIndex, wrapping to position 0 when
                // that is past the end; setCapitalize then builds the chips.
                int nextIndex = startIndex + 1;
                if (nextIndex >= length) nextIndex = 0;
                boolean isCapital = Character.isUpperCase(chars[nextIndex]);
                setCapitalize(isCapital);
            }
        }
    }

    /**
     * Stops a running pulse and drops the pending one; nulling the handler lets scheduleAnimation
     * start over with a new handler.
     */
    private void stopAnimations() {
        if (animation != null) {
            animation.cancel();
            animation.reset();
        }
        if (animHandler != null) {
            animHandler.removeCallbacks(animRunnable);
            animHandler = null;
        }
    }

    // =========================
    // Core: try letter
    // =========================
    public final boolean tryLetter(View anchor, char letter, boolean fromChip) {
        boolean validLetter = false;
        int start = startEnd[0];
        int end = startEnd[1];
        if (fromChip) {
            int nextIndex = startEnd[0] + index + 1;
            if (nextIndex >= 0) {
                for (int i = nextIndex; i < length; i++) {
                    char c = chars[i];
                    if (c == ' ' || !WordChoiceBuilder.isSafeChar(c)) {
                        index++;
                    } else if (WordChoiceBuilder.isSafeChar(c))
                        break;
                    else
                        break;
                }
            }
        }
        int nextIndex = startEnd[0] + index + 1;

        if (fromChip && nextIndex < length && lettersMatch(chars[nextIndex], letter)) {
            // hasUpcomingLetter(2) looks one past the letter being matched (index is not yet
            // advanced); if that letter is on no chip and letters are still queued, the chip set
            // is rebuilt from restLetters so the player can continue.
            if (restLetters != null && !restLetters.isEmpty() && hasUpcomingLetter(2)) {
                letters = buildRestLetters();
                refillLetters();
                setCapitalize(Character.isUpperCase(chars[nextIndex]));
            }

            wrongTry = 0;
            index++;
            validLetter = true;

            if (feedback != null) {
                feedback.showFeedback(anchor, 1, 2);
            }

            int[] startEnd = this.startEnd;
            int start1 = startEnd[0];
            int end1 = startEnd[1];

            reportAnswer(1);

            // Word end test: with startEnd[0] 0 and startEnd[1] 4 ("word"), the fourth correct
            // letter makes index 3 and 3 >= 3 ends the round.
            if (index + this.startEnd[0] >= this.startEnd[1] - 1) {

                finishRound();

            } else if (index + 1 < length) {
                // Only the first non-space character after the new position is examined: the chip
                // case flips when that letter's case differs from the current capitalize flag, and
                // it is left alone otherwise.
                for (int i = start + index + 1; i < length; i++) {
                    if (chars[i] == ' ') continue;

                    if (isLowerCaseAt(i)) {
                        setCapitalize(false);
                        break;
                    } else if (isUpperCaseAt(i)) {
                        setCapitalize(true);
                        break;
                    }
                    break;
                }
            }
        } else if (fromChip) {
            wrongTry++;
            // wrongTry resets on each correct letter, so the next chip is shown from the second
            // consecutive miss on.
            if (wrongTry >= 2) {
                highlightNextLetter(false);
            }

            if (feedback != null) {
                feedback.showFeedback(anchor, 1, 3);
            }

            if (inputMode == 1 && textView != null) {
                shakeView(textView);
            }

            mistakeCount++;
            // A single-letter word drops to answerMode 0 on its first miss; longer words drop once
            // mistakeCount exceeds 1.
            if (mistakeCount > 1 || length == 1) answerMode = 0;
            ((wpActivity) activityRef.get()).setAnswerState(0);
        }

        if (fromChip) {
            int nextIndex2 = startEnd[0] + index + 1;
            if (nextIndex2 >= 0) {
                for (int i = nextIndex2; i < length; i++) {
                    char c = chars[i];
                    if (c == ' ' || !WordChoiceBuilder.isSafeChar(c)) {
                        index++;
                    } else if (WordChoiceBuilder.isSafeChar(c))
                        break;
                    else
                        break;
                }
            }
        }

        updateText();

        int nextIndex3 = startEnd[0] + index + 1;
        // Catches the case where skipping spaces or symbols carried index past the last character
        // without the range-end test above firing.
        if (nextIndex3 >= length) {
            finishRound();
        }
        return validLetter;
    }


    /**
     * Sorts the chips with AppUtils.sortLetters and reorders them in blocks of three: positions
     * 0-2, 6-8, 3-5, 9-11. For sorted a..l the result is a b c g h i d e f j k l. Missing
     * positions are skipped and anything past position 11 is dropped. letters is cleared and
     * refilled in place.
     */
    public final void refillLetters() {
        if (getContext() == null) return;

        if (letters != null && letters.size() > 0) {
            ArrayList originalArray = new ArrayList(letters);
            letters.clear();
            originalArray = AppUtils.sortLetters(getContext(), originalArray);
            for (int i = 0; i < 3; i++) {
                if (i < originalArray.size()) letters.add(originalArray.get(i));
            }
            for (int i = 6; i < 9; i++) {
                if (i < originalArray.size()) letters.add(originalArray.get(i));
            }
            for (int i = 3; i < 6; i++) {
                if (i < originalArray.size()) letters.add(originalArray.get(i));
            }
            for (int i = 9; i < 12; i++) {
                if (i < originalArray.size()) letters.add(originalArray.get(i));
            }
        }
    }

    /**
     * Reads the UpCase string for the current language and turns each of its characters into a
     * list entry in shuffled order. Returns null when there is no cursor or no row, which callers
     * treat as "no padding letters".
     */
    public final ArrayList buildLetterList() {
        Cursor cursor;
        String QU = "Select UpCase from Languages where LanguageID = " + languageId;
        CoursesDatabase database = CoursesDatabase.getInstance(getContext());
        cursor = database.rawQuery(QU);

        ArrayList result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new ArrayList();
                for (int i = 0; i < cursor.getString(0).length(); i++)
                    result.add(cursor.getString(0).charAt(i));
                Collections.shuffle(result);
            }
            cursor.close();
        }
        return result;
    }

    public final ArrayList buildRestLetters() {
        // With more than 12 queued, letters that do not occur in the rest of the word (from the
        // next position to the end of chars) are removed until 12 remain; the comparison is exact,
        // so case must match.
        if (restLetters.size() > 12) {
            int begin = startEnd[0] + index + 1;
            int ending = chars.length;

            Set existSet = new HashSet();
            for (int i = begin; i < ending; i++) {
                existSet.add(chars[i]);
            }

            Iterator it = restLetters.iterator();
            while (it.hasNext()) {
                char key = (char) it.next();
                if (!existSet.contains(key)) {
                    it.remove();
                    if (restLetters.size() <= 12) {
                        break;
                    }
                }
            }
        }

        int limit = 12;
        // result is a separate list, not restLetters itself.
        ArrayList result = new ArrayList();

        // Moves up to 12 letters from the front of restLetters into the result and removes them
        // from the queue, so each queued letter is shown once.
        for (int i = 0; i < restLetters.size() && i < 12; i++) {
            Objects.toString(restLetters.get(i));
            result.add(restLetters.get(i));
            limit--;
        }
        restLetters.subList(0, result.size()).clear();

        // Short sets are padded with alphabet letters that match none already chosen, lowercased,
        // until 12. Example: 5 queued letters leave limit at 7, so 7 fillers are added. Nothing is
        // padded if the result is empty.
        if (limit > 0) {
            ArrayList restLetters = buildLetterList();
            if (restLetters != null) {
                for (int i = 0; i < restLetters.size() && result.size() > 0 && limit > 0; i++) {
                    boolean found = false;
                    for (int a = 0; a < result.size(); a++) {
                        if (lettersMatch((Character) result.get(a), (Character) restLetters.get(i))) {
                            found = true;
                            break;
                        }
                    }

                    char c = (char) restLetters.get(i);
                    if (!found) {
                        result.add(Character.toLowerCase((Character) restLetters.get(i)));
                        limit--;
                    }
                }
            }
        }
        Collections.shuffle(result);
        return result;
    }

    /**
     * Builds a new adapter over the current letters on each call, using chipSpan for sizing, and
     * lays chips out centred with at most six per row. Chip taps go to onChipSelected. Every call
     * also schedules showHint one second later.
     */
    public final void setupChips() {
        if (getActivity() == null) return;

        adapter = new LetterChipAdapter(getContext(), letters, chipSpan, capitalize);
        recycler.setAdapter(adapter);

        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getActivity())
                .setChildGravity(Gravity.CENTER_HORIZONTAL)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(6)
                .setGravityResolver((position) -> Gravity.CENTER_HORIZONTAL)
                .setOrientation(ChipsLayoutManager.HORIZONTAL)
                .setRowStrategy(ChipsLayoutManager.STRATEGY_CENTER_DENSE)
                .withLastRow(true)
                .build();

        recycler.setLayoutManager(chipsLayoutManager);
        adapter.setOnChipActionListener((v, action, tag) -> onChipSelected(v, action, tag));

        new Handler().postDelayed(() -> showHint(), 1000);

    }

    /**
     * Fills letters for a fresh round and always returns true. Phase 1 takes distinct letters,
     * lowercased, from startIndex to endIndex inclusive, skipping spaces and characters failing
     * isSafeChar. Once 12 are collected, later letters go to restLetters and are deduplicated
     * against restLetters only. Example: "cat" yields c, a, t and queues nothing.
     */
    public final boolean loadLetters() {
        ArrayList sourceLetters = buildLetterList();
        ArrayList activeLetters = new ArrayList();
        restLetters = new ArrayList();

        // Phase 1: collect letters from the answer portion
        for (int i = startIndex; i <= endIndex; i++) {
            char ch = chars[i];
            if (ch == ' ' || !WordChoiceBuilder.isSafeChar(ch)) continue;

            char arrChar = chars[i];

            boolean isExist = false;
            if (activeLetters.size() > 0) {
                for (int b = 0; b < activeLetters.size(); b++) {
                    if (lettersMatch((Character) activeLetters.get(b), arrChar)) {
                        isExist = true;
                        Objects.toString(activeLetters.get(b));
                        break;
                    }
                }
            }

            int count = activeLetters.size();
            int a = 0;
            if (activeLetters.size() >= 12) {
                // Only the rest list decides here
                isExist = false;
                for (a = 0; a < this.restLetters.size(); a++) {
                    if (lettersMatch((Character) this.restLetters.get(a), arrChar)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist)
                    this.restLetters.add((Character.isUpperCase(arrChar)) ? Character.toLowerCase(arrChar) : arrChar);
            } else {
                if (!isExist) {
                    activeLetters.add((Character.isUpperCase(arrChar)) ? Character.toLowerCase(arrChar) : arrChar);
                }
            }
        }

        for (int a = 0; a < activeLetters.size(); a++) {
            Objects.toString(activeLetters.get(a));
            int blockLength = startEnd[0];
        }

        // Pads with alphabet letters not already present, lowercased, up to 12 chips; for "cat"
        // that adds 9 letters. No padding happens if the word produced no letters or the alphabet
        // query returned null.
        if (activeLetters.size() < 12 && sourceLetters != null) {

            for (int l = 0; l < sourceLetters.size() && activeLetters.size() > 0 && activeLetters.size() < 12; l++) {
                boolean isExist = false;

                for (int a = 0; a < activeLetters.size(); a++) {
                    if (lettersMatch((Character) activeLetters.get(a), (Character) sourceLetters.get(l))) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    char add = (char) sourceLetters.get(l);
                    if (Character.isUpperCase(chars[0])) add = Character.toLowerCase((Character) sourceLetters.get(l));

                    if (Character.isUpperCase(add)) add = Character.toLowerCase(add);

                    activeLetters.add(add);
                }
            }
        }

        letters = new ArrayList(activeLetters);
        refillLetters();
        return true;
    }

    /**
     * In chip mode the chips are rebuilt so their case follows the flag. The first time, chipSpan
     * is unknown, so the rebuild waits for the recycler's next layout pass; the listener removes
     * itself and so runs once. In keyboard mode only the flag is stored, and isLowerCaseAt and
     * isUpperCaseAt read it.
     */
    public final void setCapitalize(boolean capitalize) {
        this.capitalize = capitalize;
        if (inputMode == 0) {
            if (chipSpan == -1) {
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        chipSpan = AppUtils.getGridItemSize(getActivity(), recycler);
                        setupChips();
                    }
                });
            } else {
                setupChips();
            }
        }
    }

    /**
     * Action 0 shows press feedback and stops the pulse; action 1 submits the letter at
     * positionTag as a chip answer. Both are ignored after the round ends.
     */
    public final void onChipSelected(View v, int action, int positionTag) {
        if (!canAnswer) return;

        if (action == 0) {
            feedback.showFeedback(v, action, 1);
            stopAnimations();
        }

        if (action == 1)
            tryLetter(v, (char) letters.get(positionTag), true);
    }

    @Override
    public void onDestroyView() {
        // Removes the pending typed-text check so onTextTyped cannot run after the view is gone.
        if (inputMode == 1) {
            if (delayHandler != null && delayRunnable != null) {
                delayHandler.removeCallbacks(delayRunnable);
                delayHandler = null;
                delayRunnable = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Trace myTrace = FirebasePerformance.startTrace("ListenAndWriteFragment");

        // The chip layout is always inflated first and replaced by the keyboard layout in
        // inputMode 1. inputMode is read from settings only when settings was not already set.
        rootView = inflater.inflate(R.layout.fragment_listen_write, container, false);

        if (settings == null) {
            settings = AppPreferences.getLanguageSettings(getActivity());
            inputMode = settings.getInputMode();
        }

        if (inputMode == 1) {
            rootView = inflater.inflate(R.layout.fragment_listen_write_keyboard, container, false);
        } else if (getActivity() != null) getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        int lang = AppUtils.getLanguageId(getActivity());
        // Languages for which isSpecialLanguage returns true lay the whole screen out right to
        // left.
        if (AppUtils.isSpecialLanguage(getActivity(), lang)) rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        myTrace.stop();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null) return;

        wordBuilder = new WordChoiceBuilder(getContext(), courseId, baseLanguageId, languageId);

        textView = rootView.findViewById(R.id.answer_text);
        textView.setTypeface(typeface);
        textView.setText("");

        // chars and length must be set before the range is computed and before setupButtons and
        // tryLetter, which index into them.
        text = AppUtils.getItemText(item);
        chars = text.toCharArray();
        length = countLetters(text);

        if (item != null) {
            imageViewer = view.findViewById(R.id.word_image);
            long delay = 0;
            if (item.getImageType() == 1)
                delay = 500L;
            boolean testZoom = (gameMode != 10);
            imageViewer.showImage(testZoom, courseId, topicId, item.getImage(), delay);

            // Set unique tag
            imageViewer.setTag("test_tag_" + item.getId());
        }

        // On restore, the progress state comes back from the saved bundle instead of being
        // recomputed, and no audio, letter loading or pulse is started. typedText is set to ""
        // rather than null so onTextTyped slices from the restored lastLength instead of
        // re-judging the whole field.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("WriteIndex");
            LetterListState serializable = (LetterListState) savedInstanceState.getSerializable("listLetters");
            if (serializable != null) letters = serializable.getLetters();

            serializable = (LetterListState) savedInstanceState.getSerializable("restListLetters");
            if (serializable != null) restLetters = serializable.getLetters();

            answerMode = savedInstanceState.getInt("AnswerGame");
            wrongTry = savedInstanceState.getInt("wrongTry", 0);
            lastLength = savedInstanceState.getInt("lastLength", 0);
            typedText = "";

            int[] startEnd = savedInstanceState.getIntArray("startEnd");
            this.startEnd = startEnd;

            if (startEnd != null) {
                startIndex = startEnd[2];
                endIndex = startEnd[3];
            }
        } else {
            // On a fresh start the range comes from WordChoiceBuilder, the sound plays after 1000
            // ms, the chips are loaded and the pulse is scheduled 7000 ms out.
            startEnd = wordBuilder.getRangeBounds(settings, item, chars);
            if (startEnd != null) {
                startIndex = startEnd[2];
                endIndex = startEnd[3];
            }

            ((wpActivity) activityRef.get()).playAudio(courseId, item.getSound(), false, 1000L);
            loadLetters();

            scheduleAnimation(7000L);
        }

        if (startEnd != null) {
            startIndex = startEnd[2];
            endIndex = startEnd[3];
        }

        text.length();
        text.length();
        for (int i = 0; i < length; i++)
            text.charAt(i);

        setupButtons(view);

        // Draws the initial answer line with blanks for the range; it also ends the round at once
        // if the range starts at or past the end.
        tryLetter(null, ' ', false);

        // Keyboard input mode
        if (inputMode == 1) {
            editText = view.findViewById(R.id.answer_input);
            delayHandler = new Handler();
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs the debounced check on the latest field text; onTextChanged decides
                    // when it fires.
                    onTextTyped(lastText);
                }
            };

            if (textView != null) {
                View lessonZone = textView;
                lessonZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new GameEvent(2, editText));
                    }
                });
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int startIndex, int before, int count) {
                    if (!canAnswer) return;

                    lastText = s.subSequence(0, s.length());
                    // Each edit cancels the pending check. A last character that matches the
                    // expected letter is judged after 1 ms; a mismatch waits 1000 ms so it can be
                    // corrected first. If reading the characters throws (for example on an empty
                    // field), the 1 ms delay stays.
                    if (delayHandler != null && delayRunnable != null) delayHandler.removeCallbacks(delayRunnable);

                    int milis = 1;
                    try {
                        int nextIndex = startEnd[0] + index + 1;
                        char nextLetter = chars[nextIndex];
                        char currLetter = s.charAt(s.length() - 1);
                        if (!lettersMatch(nextLetter, currLetter)) milis = 1000;
                    } catch (Exception ex) {

                    }

                    if (delayHandler != null && delayRunnable != null) delayHandler.postDelayed(delayRunnable, milis);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // On Done the keyboard is hidden and registerBackKey runs at once and again
                    // 500 ms later; the back key returns true here, and other actions return
                    // false.
                    if (i == EditorInfo.IME_ACTION_DONE && getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View focusedView = getActivity().getCurrentFocus();
                        if (focusedView != null) {
                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerBackKey();
                            }
                        }, 500);

                        // Keyboard is being hidden
                        registerBackKey();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    // =========================
    // SUPPORT
    // =========================
    public final void showHint() {
        // Marks the next expected chip with a circle; setupChips schedules this one second after
        // each chip build.
        highlightNextLetter(true); // circle harf
    }


    /**
     * Returns true only when the letter at startEnd[0] + index + offset is on no current chip.
     * Spaces and characters failing isSafeChar move the check one position further, and running
     * past length returns false. Example: "cat" with index -1 and offset 2 checks 'a'.
     */
    public final boolean hasUpcomingLetter(int offset) {
        if (length > index + startEnd[0] + offset) {
            char nextChar = chars[index + startEnd[0] + offset];
            if (nextChar == ' ' || !WordChoiceBuilder.isSafeChar(nextChar)) {
                return hasUpcomingLetter(offset + 1);
            } else {
                for (int n = 0; n < letters.size(); n++) {
                    if (lettersMatch((Character) letters.get(n), nextChar)) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean isLowerCaseAt(int i) {
        // True only while chips are capitalized and the character is lowercase, which tells
        // tryLetter to switch the case off.
        return capitalize && Character.isLowerCase(chars[i]);
    }

    public final boolean isUpperCaseAt(int i) {
        // Mirror of isLowerCaseAt: true only while chips are lowercase and the character is
        // uppercase, with a bounds check on i.
        return (!capitalize && i >= 0 && length > 0 && i < length && Character.isUpperCase(chars[i]));
    }

    /**
     * Builds HTML for the answer line. Characters outside the range, spaces (as &nbsp;) and
     * letters already typed are shown. The slot to type next is a highlighted underscore, and the
     * rest are plain underscores. A right-to-left mark is added first when the word starts with an
     * RTL character.
     */
    public final void updateText() {
        if (chars == null || chars.length <= 0) return;

        StringBuilder stringBuilder = new StringBuilder();

        String starter = (AppUtils.isRtlChar(chars[0])) ? "\u200f" : "";
        stringBuilder.append(starter);

        // progressPosition is the last typed position; -1 relative to the range means none is
        // typed.
        int progressPosition = index + startEnd[0];
        for (int i = 0; i < length; i++) {
            if (i < startEnd[0] || i >= startEnd[1] || chars[i] == ' ') {
                stringBuilder.append((chars[i] == ' ') ? "&nbsp;" : String.valueOf(chars[i]));
            } else if (i <= progressPosition) {
                stringBuilder.append((chars[i] == ' ') ? "&nbsp;" : String.valueOf(chars[i]));
            } else if (i - 1 >= 0 && chars[i - 1] == ' ' ? (i - 1 == progressPosition + 1 || i - 1 == progressPosition) : i - 1 == progressPosition) {
                // The next letter to type gets the highlight color
                stringBuilder.append("<font color='" + AppUtils.getHighlightColor(getContext(), 1) + "'>_</font>");
            } else {
                stringBuilder.append("_");
            }
        }

        // A trailing right-to-left mark is added when the device locale is RTL, on top of the
        // leading mark chosen from the first character.
        stringBuilder.append((AppUtils.isLocaleRtl()) ? "\u200f" : "");

        boolean main_intermediate_dir = AppUtils.isRtlChar(chars[0]);

        String finalText = stringBuilder.toString();
        textView.setTextHtml(finalText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("WriteIndex", index);
        outState.putSerializable("listLetters", new LetterListState(letters));
        outState.putSerializable("restListLetters", new LetterListState(restLetters));
        outState.putInt("AnswerGame", answerMode);
        outState.putInt("wrongTry", wrongTry);
        outState.putInt("lastLength", lastLength);
        outState.putIntArray("startEnd", startEnd);
    }

    @Override
    public void onResume() {
        // Focus and the back-key listener are set up again on each resume, and keyboard mode posts
        // its edit-field event after 100 ms.
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(), "screen_words_listen_write");
        registerBackKey();
        sendDelayedEvent();
    }
}
