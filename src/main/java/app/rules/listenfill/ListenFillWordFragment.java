/*
 * Runs a listen-and-fill exercise: the word is shown with part of it blanked out, its audio plays,
 * and the learner picks the chip that fills the blank. onViewCreated either restores the chip list
 * from saved state or builds it with buildWordItems. If building fails, it tries each entry in
 * mediaItems in turn. It then derives the blanked and bolded HTML strings, and initViews wires the
 * chips and the check, listen and slow-listen buttons. Chips are matched to the answer by wordId,
 * because the list is shuffled. Distractor chips carry id 0.
 */
package app.rules.listenfill;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.lesson.FormRangeLoader;
import app.storage.AlphabetDatabase;
import app.adapter.WordChipAdapter;
import app.model.FormPosition;
import app.model.LetterEntry;
import app.model.MediaItem;
import app.model.SerializableWordItems;
import app.model.WordItem2;
import com.google.firebase.perf.FirebasePerformance;
import ui.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class ListenFillWordFragment extends BaseFragment {

    public View rootView;
    public Context context;
    /**
     * highlightedWord holds the word as HTML with the form range in bold. blankedWord holds it
     * with the answer's letters replaced by accent-coloured underscores. formItem is the correct
     * chip's text. Both strings are built by appending to these fields.
     */
    public String highlightedWord = "", blankedWord = "",
            formItem = "";
    /**
     * Holds WordItem2 entries; buildWordItems puts the correct one first. It is null when no
     * exercise could be built for any candidate word.
     */
    public ArrayList wordItems = new ArrayList<>();
    public TextViewCustom wordTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentRulesListenFill, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().trackScreen(getActivity(),"screen_alpha_rules_listen_fill");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the chips and formItem are saved. The blanked and highlighted strings are rebuilt
        // from word and formItem when the view is recreated.
        outState.putSerializable("specWord", new SerializableWordItems(wordItems));
        outState.putString("formItem", formItem);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Trace trace;
        // The trace spans the whole setup and is stopped at the end of this method.
        trace = FirebasePerformance.startTrace("RulesListenFillWord");

        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;

        FormPosition formPosition = null;

        // The restore path neither rebuilds the chips nor replays the word, and it leaves
        // formPosition null.
        if(savedInstanceState != null){
            SerializableWordItems serializableData = (SerializableWordItems) savedInstanceState.getSerializable("specWord");
            if (serializableData != null)
                wordItems = serializableData.getItems();
            formItem = savedInstanceState.getString("formItem");
        }
        else{

            Logger.getInstance().log("jreing", "onViewCreated: " + wordId + " " + word);

            FormRangeLoader formRangeLoader = new FormRangeLoader();
            formPosition = formRangeLoader.load(formName, formType);

            if (formPosition != null)
                wordItems = buildWordItems(context, formPosition, word, wordId);
            else
                wordItems = null;

            // Fallback: each media item's fields overwrite wordId, word, formType, formName and
            // infoType, so the rest of this method and the button handlers use whichever item
            // first yields chips.
            if(wordItems == null){
                for (int i = 0; i < mediaItems.size(); i++){
                    wordId = ((MediaItem) mediaItems.get(i)).getId();
                    word = ((MediaItem) mediaItems.get(i)).getWord();
                    formType = ((MediaItem) mediaItems.get(i)).getFormType();
                    formName = ((MediaItem) mediaItems.get(i)).getFormName();
                    infoType = ((MediaItem) mediaItems.get(i)).getInfoType();

                    formRangeLoader = new FormRangeLoader();
                    formPosition = formRangeLoader.load(formName, formType);

                    if(formPosition != null)
                        wordItems = buildWordItems(context, formPosition, word, wordId);

                    if(wordItems != null)
                        break;
                }
            }

            if (wordItems != null) {
                // Read before the shuffle, because the correct item is the first one
                // buildWordItems adds.
                formItem = ((WordItem2) wordItems.get(0)).getText();
                Logger.getInstance().log("jreing", "formItem: " + formItem);
                // From here on, the correct chip is found by wordId rather than by its position.
                Collections.shuffle(wordItems);


                playWord(wordId, false, 0);

            }

        }


        String accentColor = AppUtils.getAccentColor(getContext());
        // Each blanked character becomes one accent-coloured underscore followed by a space.
        String accentPart = "<font color=" + accentColor + ">_ </font>";

        updateTitle(wordId);



        // For word "cat" and formItem "at", startId is 1 and endId is 2, so the result is "c"
        // followed by two accent underscores.
        int startId = word.indexOf(formItem);
        int endId = startId + (formItem.length() - 1);

        for (int i = 0; i < word.length(); i++) {
            if (i >= startId && i <= endId) {
                // A leading space is added only when the blank starts at index 0.
                if (blankedWord.isEmpty())
                    blankedWord = blankedWord + " ";
                blankedWord = blankedWord + accentPart;
            } else {
                blankedWord = blankedWord + word.charAt(i);
            }
        }


        // Restored state leaves formPosition null, so the range is loaded again here to build the
        // bold text.
        if(formPosition == null) {
            FormRangeLoader formRangeLoader = new FormRangeLoader();
            formPosition = formRangeLoader.load(formName, formType);
        }

        int[] formPos = formPosition.getFormRange();
        int start = formPos[0];
        int end = formPos[1];

        Logger.getInstance().log("sdsdsd","formPos[0]:"+formPos[0]+" formPos[1]:"+formPos[1]+ " Word:" + word+ " ");

        // The form range is bolded, end excluded as in buildWordItems. For range {1,3} in "cat"
        // the result is "c<b>a</b><b>t</b>".
        for (int i = 0; i < word.length(); i++) {
            if (i >= formPos[0] && i < formPos[1]) {
                highlightedWord = highlightedWord + "<b>" + String.valueOf(word.charAt(i)) + "</b>";
            } else {
                highlightedWord = highlightedWord + String.valueOf(word.charAt(i));
            }
        }

        if (highlightedWord.isEmpty())
            highlightedWord = word;


        // A null list shows message 106 and skips view setup entirely.
        if (wordItems == null) {
            showMessage(106);
        } else {
            initViews();
        }

        trace.stop();
    }

    public void initViews() {

        wordTextView = rootView.findViewById(ViewIds.wordText);
        // The blanked word is shown until an answer is confirmed; then the bold version replaces
        // it.
        wordTextView.setText(AppUtils.htmlToSpanned(blankedWord));

        ImageView ivCheck = rootView.findViewById(ViewIds.checkButton);
        ImageView ivListen = rootView.findViewById(ViewIds.listenButton);
        ImageView ivSlow = rootView.findViewById(ViewIds.slowListenButton);

        final RecyclerView recyclerView = rootView.findViewById(ViewIds.chipsRecycler);

        final WordChipAdapter adapter = new WordChipAdapter(context, wordItems);

        recyclerView.setAdapter(adapter);
        // Lays the chips out in horizontal rows, centred and densely packed, including the last
        // row.
        final ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.CENTER_HORIZONTAL)
                .setScrollingEnabled(true)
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

        recyclerView.setScaleX(0.9f);
        recyclerView.setScaleY(0.9f);

        // Child views exist only after layout, and highlightTargetChild looks up chips by child
        // index, so it runs one second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightTargetChild(recyclerView);
            }
        }, 1000);

        adapter.setItemClickListener(new WordChipAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, final int prevPosition) {
                if (!interactive)
                    return;

                // The adapter position is used as a child index. It points at the right chip only
                // while child order matches adapter order.
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(prevPosition));
                final LinearLayout layoutView = viewHolder.itemView.findViewById(ViewIds.chipLayout);
                final TextViewCustom tv = viewHolder.itemView.findViewById(ViewIds.chipText);
                onChipTapped(layoutView , tv,prevPosition);
            }
        });

        TouchFadeListener checkListener  =
                new TouchFadeListener(ivCheck, true);
                checkListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                    @Override
                    public boolean accept(View view) {

                        if (!interactive || !canHandleTap())
                            return false;

                        // Distractors have wordId 0, so only the correct item matches.
                        for (int i = 0; i < wordItems.size(); i++) {
                            if (((WordItem2) wordItems.get(i)).getWordId() == wordId) {
                                // The chip's state changes only if its view is a current child,
                                // but message 106 is shown either way.
                                if (i < recyclerView.getChildCount()) {
                                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                                    final LinearLayout layoutView = viewHolder.itemView.findViewById(ViewIds.chipLayout);
                                    final TextViewCustom tv = viewHolder.itemView.findViewById(ViewIds.chipText);

                                    layoutView.setClickable(false);
                                    wordTextView.setText(AppUtils.htmlToSpanned(highlightedWord));
                                    ((WordItem2) wordItems.get(i)).setEnabled(false);
                                    // The check button records state 2, while a correct tap in
                                    // onChipTapped records state 1.
                                    updateWordState(wordId, 2);
                                    setChipState(layoutView , tv,1);
                                }

                                showMessage(106);
                            }
                        }

                        return false;
                    }
                });

        TouchFadeListener listen =
                new TouchFadeListener(ivListen, true);
                listen.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // Playback is stopped first so repeated taps do not overlap audio. The slow
                    // button passes true as the second argument instead.
                    stopPlayback();
                    playWord(wordId, false, 0);
                    return false;
                }
            });

        TouchFadeListener slow = new TouchFadeListener(ivSlow, true);
        slow.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    stopPlayback();
                    playWord(wordId, true, 0);
                    return false;
                }
            });
    }

    /**
     * A wrong tap leaves the chip enabled, so the learner can keep trying. A correct tap disables
     * the chip, so it is counted only once.
     */
    public final void onChipTapped(LinearLayout layoutView , TextViewCustom tv, int prevPosition){

        if(((WordItem2) wordItems.get(prevPosition)).isEnabled()) {
            if(((WordItem2) wordItems.get(prevPosition)).getWordId() == wordId){
                ((WordItem2) wordItems.get(prevPosition)).setEnabled(false);
                wordTextView.setText(AppUtils.htmlToSpanned(highlightedWord));
                updateWordState(wordId, 1);
                setChipState(layoutView , tv,1);
                showMessage(106);
            }else{
                // The wrong background fades in over 500 ms, and the word's audio plays again.
                AppUtils.crossfadeBackground(context, layoutView, DrawableIds.chipBackground, DrawableIds.chipWrongBackground, 500);
                playWordAudio(wordId);
            }
        }
    }

    /**
     * Highlights the first chip whose wordId matches, if that index is within the current child
     * count; otherwise it does nothing.
     */
    private void highlightTargetChild(RecyclerView recyclerView) {
        if (recyclerView == null)
            return;

        for (int j = 0; j < wordItems.size(); j++) {
            if (((WordItem2) wordItems.get(j)).getWordId() == wordId && j < recyclerView.getChildCount()) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(j));
                if (viewHolder != null) {
                    highlightView(viewHolder.itemView, true);
                    return;
                }
            }
        }
    }


    /**
     * Returns null when the word range covers the whole word or no touchable index exists.
     * Otherwise the list holds the correct item first, then up to totalItem distractors that each
     * differ by one letter. It may hold only the correct item if no distractor letter is found.
     */
    public final ArrayList buildWordItems(Context context, FormPosition formPosition, String word, int wordId) {

        ArrayList<WordItem2> wordElems = new ArrayList<>();

        int[] target = formPosition.getWordRange();
        int[] formTarget = formPosition.getFormRange();

        // The target number of distractors is 3, 4 or 5.
        int totalItem = new Random().nextInt(3) + 3;
        ArrayList<Integer> targetRange = new ArrayList<>();

        int length = word.length();
        int targetFormLength = formTarget[1] - formTarget[0];
        int targetLength = target[1] - target[0];


        int startTouchIndex = -1;
        int endTouchIndex = -1;

        ArrayList<LetterEntry> altLet = new ArrayList<>();
        // Every letter row for the stored language is read into altLet before any null return;
        // altLet supplies distractor letters and their types.
        String selAlt = "Select MediaID, InfoS1, InfoS2, InfoS6 from Media Where ParentMediaID in (Select MediaID from Media Where ParentMediaID in (Select MediaId from Media where LanguageID = " + AppUtils.getOrCreateStoredValue(context) + " and TypeID = 5 and InfoN1 = 1))";

        Cursor c = AlphabetDatabase.getInstance(context).rawQuery(selAlt);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    altLet.add(new LetterEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
                    c.moveToNext();
                }

            }
            c.close();
        }

        // A range covering the whole word leaves nothing to build from, so the caller moves on to
        // the next media item.
        if (target[0] == 0 && target[1] == length) {
            return null;
        }

            String charToReplace;

            // When the word range is shorter than the form, the touchable letters are the form
            // letters outside the word range.
            if (targetLength < targetFormLength) {
                charToReplace = word.substring(formTarget[0], formTarget[1]);

                // Cover the first
                if (target[0] == formTarget[0]) {
                    // Form {2,5} with word range {2,3}: targetLength is 1, giving 3..5, which
                    // becomes 1..3 relative to the form.
                    startTouchIndex = formTarget[0] + targetLength;
                    endTouchIndex = formTarget[1];
                }
                // Cover the last
                else if (target[1] == formTarget[1]) {
                    startTouchIndex = formTarget[0];
                    // Form {2,5} with word range {4,5}: touchable 2..4, which becomes 0..2.
                    endTouchIndex = formTarget[1] - targetLength;
                }
                else {
                    // For form {1,5} and word range {2,3}, the touchable span is either 1..2 or
                    // 3..5, chosen at random. The text then runs from the form start to the end of
                    // the word.
                    if (new Random().nextInt(2) == 1) {
                        startTouchIndex = formTarget[0];
                        endTouchIndex = target[0];
                    }else{
                        startTouchIndex = target[1];
                        endTouchIndex = formTarget[1];
                    }
                    charToReplace = word.substring(formTarget[0]);
                }
                // Indexes are relative to the start of the form
                startTouchIndex = startTouchIndex - formTarget[0];
                endTouchIndex = endTouchIndex - formTarget[0];
            }
            else {
                // Otherwise a single letter next to the word range is touchable. For "cats" with
                // range {0,3}, charToReplace is "cats" and only index 3 ('s') is touchable.
                if(target[0] == 0){
                    charToReplace = word.substring(0, target[1]+1);
                    startTouchIndex = target[1];
                    endTouchIndex = startTouchIndex + 1;
                }else if(target[1] == length){
                    // For "cats" with range {1,4} and form start 1, charToReplace is "cats" and
                    // touch range 0..1 selects 'c'.
                    charToReplace = word.substring((target[0] - 1), length);
                    startTouchIndex = (target[0]  - 1) - (formTarget[0] - 1);
                    endTouchIndex = target[0]  - (formTarget[0] - 1);
                }else{
                    // For "stop" with range {1,3} and form start 1, either "sto" with 's'
                    // touchable or "top" with 'p' at index 2 touchable.
                    if(new Random().nextInt(2) == 1){
                        charToReplace = word.substring((target[0] - 1), target[1]);
                        startTouchIndex = (target[0]  - 1) - (formTarget[0] - 1);
                        endTouchIndex = target[0]  - (formTarget[0] - 1);
                    }else {
                        charToReplace = word.substring(target[0], target[1]+1);
                        startTouchIndex = target[1] - formTarget[0];
                        endTouchIndex = (target[1] + 1) - formTarget[0];
                    }
                }

                if(startTouchIndex == -1){
                    int wordStart = target[0];
                    int wordEnd = target[1];
                }
            }

            // Collects the indexes in [startTouchIndex, endTouchIndex) that lie inside
            // charToReplace.
            for (int i = 0; i < charToReplace.length(); i++) {
                if (i >= startTouchIndex && i < endTouchIndex) {
                    targetRange.add(i);
                }
            }

            if (targetRange.size() == 0) {
                return null;
            }

            // The correct item keeps the real wordId and the unchanged text.
            wordElems.add(new WordItem2(wordId, charToReplace, true, startTouchIndex, endTouchIndex));

            // Keep at most totalItem touchable indexes; the loop stops at index totalItem, so 7
            // indexes with totalItem 3 drops indexes 6, 5, 4 and 3 and keeps three.
            if (targetRange.size() > totalItem) {
                Collections.shuffle(targetRange);
                int tLen = targetRange.size();
                for (int i = tLen - 1; i >= totalItem; i--) {
                    targetRange.remove(i);
                }
            } else if (targetRange.size() < totalItem) {
                // Pads by repeating random indexes. With one index and totalItem 4, that index is
                // tried four times, and each try can still produce a different letter.
                int left = totalItem - targetRange.size();
                for (int i = 0; i < left; i++) {
                    targetRange.add(targetRange.get(new Random().nextInt(targetRange.size())));
                }
            }

            for (int k = 0; k < targetRange.size(); k++) {
                // The base letter is lowercased before lookup, and the items built so far are
                // passed in so repeats are avoided.
                char dChar = pickDistractorLetter(altLet, Character.toLowerCase(charToReplace.charAt(targetRange.get(k))), wordElems, targetRange.get(k));
                if (dChar != '#') {
                    String fQuery = replaceCharKeepCase(charToReplace, targetRange.get(k), dChar);
                    boolean isFound = false;
                    for (WordItem2 item : wordElems) {
                        // The duplicate check ignores case, so a distractor differing only in case
                        // is not added.
                        if (item.getText().equalsIgnoreCase(fQuery)) {
                            isFound = true;
                            break;

                        }
                    }

                    if (!isFound) {
                        // Distractors get wordId 0, which is how tap and check handlers tell them
                        // from the answer.
                        WordItem2 item = new WordItem2(0, fQuery, true, startTouchIndex, endTouchIndex);
                        wordElems.add(item);
                    }
                }
            }

            if (wordElems.size() < 2) {
                for (WordItem2 item : wordElems) {
                    wordId = item.getWordId();
                    word = item.getText();
                }
            }
        return wordElems;
    }

    /**
     * Returns the word with one character swapped, uppercasing d when the original is uppercase.
     * For example, ("Cat", 0, 'b') gives "Bat". position must be a valid index.
     */
    public final String replaceCharKeepCase(String word, int position, char d) {
        boolean isCharUpperCase = Character.isUpperCase(word.charAt(position));
        d = isCharUpperCase ? Character.toUpperCase(d) : d;
        String first = word.substring(0, position);
        String last = word.substring(position + 1);
        return first + d + last;
    }

    /**
     * Returns a letter of the same type as baseChar that is not baseChar itself and whose
     * substitution gives new text. It returns '#' when baseChar is not in alt or no candidate
     * fits. A base of type "vowelcons" also accepts "vowel" letters.
     */
    public final char pickDistractorLetter(ArrayList<LetterEntry> alt, char baseChar, ArrayList<WordItem2> distractors, int replacingIndex) {

        String currentType = "";

        for (LetterEntry s : alt) {
            // Matches only the first character of each entry, exactly as given.
            if (s.getLetter().charAt(0) == baseChar) {
                currentType = s.getType();
                break;
            }
        }

        if (!currentType.isEmpty()) {
            // Shuffles the caller's list in place, so each call tries candidates in a new random
            // order.
            Collections.shuffle(alt);

            for (LetterEntry s : alt) {
                if (s.getLetter().charAt(0) == baseChar)
                    continue;

                if (s.getType().equalsIgnoreCase(currentType)
                        || currentType.equalsIgnoreCase("vowelcons") && s.getType().equalsIgnoreCase("vowel")) {
                    boolean isFound = false;
                    for (WordItem2 item : distractors) {
                        // The candidate is applied to the first item's text, which is the correct
                        // answer, at the index being replaced.
                        String fQuery = replaceCharKeepCase(distractors.get(0).getText(), replacingIndex, s.getLetter().charAt(0));
                        if (item.getText().equalsIgnoreCase(fQuery)) {
                            isFound = true;
                            break;

                        }
                    }
                    if (!isFound)
                        return s.getLetter().charAt(0);
                }
            }
        }

        return '#';
    }
}
