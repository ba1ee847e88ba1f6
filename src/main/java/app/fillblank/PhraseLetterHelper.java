package app.fillblank;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import app.model.PhraseEntry;

/**
 * Letters of the phrase listen-and-write game. Every letter of the phrase is a blank (-1 in the
 * index list, other characters keep their own position). The chips hold at most 12 distinct
 * letters of the blanks still open; the letters beyond them wait in the rest list until the
 * chips are used up.
 */
public class PhraseLetterHelper {

    public static final int MAX_CHIPS = 12;

    public final Context context;
    private ArrayList<String> letters = new ArrayList<>();
    private ArrayList<String> restLetters = new ArrayList<>();

    public PhraseLetterHelper(Context context) {
        this.context = context;
    }

    public ArrayList<Integer> createListIndex(PhraseEntry phrase) {
        ArrayList<Integer> listIndex = new ArrayList<>();
        String text = phrase.getText();
        for (int i = 0; i < text.length(); i++) {
            listIndex.add(Character.isLetter(text.charAt(i)) ? -1 : i);
        }
        return listIndex;
    }

    /**
     * Collects the distinct letters of the open blanks from position `from` on: the first 12
     * become the chips (shuffled), the others the rest list. Returns true when there are new
     * chips to show.
     */
    public boolean fillLetters(PhraseEntry phrase, ArrayList<Integer> listIndex, int from) {
        String text = phrase.getText();
        ArrayList<String> distinct = new ArrayList<>();
        for (int i = Math.max(from, 0); i < listIndex.size() && i < text.length(); i++) {
            if (listIndex.get(i) != -1) continue;
            String letter = String.valueOf(Character.toLowerCase(text.charAt(i)));
            if (!distinct.contains(letter)) distinct.add(letter);
        }
        letters = new ArrayList<>(distinct.subList(0, Math.min(MAX_CHIPS, distinct.size())));
        restLetters = new ArrayList<>(distinct.subList(letters.size(), distinct.size()));
        Collections.shuffle(letters);
        return !letters.isEmpty();
    }

    public ArrayList<String> getLetters() {
        return letters;
    }

    public ArrayList<String> getRestLetters() {
        return restLetters;
    }

    /** The chips in the case of the first open blank. */
    public ArrayList<String> buildLetterList(PhraseEntry phrase, ArrayList<Integer> listIndex) {
        boolean upper = false;
        String text = phrase.getText();
        for (int i = 0; i < listIndex.size() && i < text.length(); i++) {
            if (listIndex.get(i) == -1) {
                upper = Character.isUpperCase(text.charAt(i));
                break;
            }
        }
        ArrayList<String> result = new ArrayList<>();
        for (String letter : letters) {
            result.add(upper ? letter.toUpperCase() : letter.toLowerCase());
        }
        return buildAdapterList(result);
    }

    public ArrayList<String> buildAdapterList(ArrayList<String> list) {
        return new ArrayList<>(list);
    }

    /** True when the last typed character is the letter of the blank at position. */
    public boolean matchWrite(PhraseEntry phrase, CharSequence typed, int position) {
        if (typed == null || typed.length() == 0 || position < 0 || position >= phrase.getText().length()) {
            return false;
        }
        return Character.toLowerCase(typed.charAt(typed.length() - 1)) == Character.toLowerCase(phrase.getText().charAt(position));
    }
}
