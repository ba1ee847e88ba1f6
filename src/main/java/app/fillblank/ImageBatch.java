package app.fillblank;

import android.content.Context;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.model.PhraseEntry;

/**
 * The word to fill in the fill-in-the-blank game: the longest word of the phrase is blanked
 * (startWord..endWord, end exclusive). writeIndex counts the letters written so far within the
 * word (-1 none). The chips hold up to 12 distinct letters of the word still to write, filled up
 * with other letters of the phrase; punctuation in the skip set is written without input.
 */
public class ImageBatch {

    public static final int MAX_CHIPS = 12;

    public final Context context;
    private final ArrayList<String> skipChars = new ArrayList<>(Arrays.asList("'", "’", "-", ".", ",", "!", "?", ":", ";", "¿", "¡"));
    private PhraseEntry data;
    private int startWord, endWord;
    private ArrayList<String> letters = new ArrayList<>();
    private ArrayList<String> restLetters = new ArrayList<>();
    private int lastCase = -1;

    public ImageBatch(Context context) {
        this.context = context;
    }

    public void setData(PhraseEntry data) {
        this.data = data;
        String text = data.getPhrase();
        startWord = 0;
        endWord = 0;
        int i = 0;
        while (i < text.length()) {
            if (!Character.isLetter(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && (Character.isLetter(text.charAt(i)) || skipChars.contains(String.valueOf(text.charAt(i))) && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1)))) {
                i++;
            }
            if (i - start > endWord - startWord) {
                startWord = start;
                endWord = i;
            }
        }
    }

    public int getStartWord() {
        return startWord;
    }

    public int getEndWord() {
        return endWord;
    }

    public String getWord() {
        return data.getPhrase().substring(startWord, endWord);
    }

    public ArrayList<String> getSkipChars() {
        return skipChars;
    }

    /** Builds the chips for the letters of the word from position on. */
    public void setPosition(int position) {
        String word = getWord();
        ArrayList<String> distinct = new ArrayList<>();
        for (int i = Math.max(position, 0); i < word.length(); i++) {
            String letter = String.valueOf(Character.toLowerCase(word.charAt(i)));
            if (skipChars.contains(letter) || letter.trim().isEmpty()) continue;
            if (!distinct.contains(letter)) distinct.add(letter);
        }
        letters = new ArrayList<>(distinct.subList(0, Math.min(MAX_CHIPS, distinct.size())));
        restLetters = new ArrayList<>(distinct.subList(letters.size(), distinct.size()));

        // Fill up with other letters of the phrase.
        String phrase = data.getPhrase();
        for (int i = 0; i < phrase.length() && letters.size() < Math.min(MAX_CHIPS, Math.max(6, distinct.size())); i++) {
            char c = phrase.charAt(i);
            String letter = String.valueOf(Character.toLowerCase(c));
            if (Character.isLetter(c) && !letters.contains(letter) && !restLetters.contains(letter)) letters.add(letter);
        }
        Collections.shuffle(letters);
    }

    public ArrayList<String> getLetters() {
        return letters;
    }

    public ArrayList<String> getRestLetters() {
        return restLetters;
    }

    /**
     * Compares the last typed character with the next letter of the word: 1 letter written, -1 a
     * mistake, 0 nothing to judge.
     */
    public int checkInput(CharSequence sequence, int writeIndex) {
        String word = getWord();
        if (sequence == null || sequence.length() == 0 || writeIndex + 1 >= word.length()) return 0;
        char typed = sequence.charAt(sequence.length() - 1);
        if (Character.isWhitespace(typed)) return 0;
        return Character.toLowerCase(typed) == Character.toLowerCase(word.charAt(writeIndex + 1)) ? 1 : -1;
    }

    /** The phrase with the written part of the word and underscores for its open letters. */
    public String buildText(PhraseEntry data, int writeIndex, int startWord, int endWord) {
        String phrase = data.getPhrase();
        StringBuilder text = new StringBuilder(phrase.substring(0, startWord));
        for (int i = startWord; i < endWord; i++) {
            if (i <= startWord + writeIndex) {
                text.append(phrase.charAt(i));
            } else if (i == startWord + writeIndex + 1) {
                text.append("<font color=").append(AppUtils.getAccentColor(context)).append(">_</font>");
            } else {
                text.append("_");
            }
        }
        text.append(phrase.substring(endWord));
        return text.toString();
    }

    /**
     * After a written letter: refills the chips once the written letters passed all of them, and
     * returns the case of the next letter (1 upper, 0 lower) when the chips must be redrawn, else
     * -1. Keyboard input (inputMode 1) has no chips.
     */
    public int getNextPosition(PhraseEntry data, int writeIndex, int startWord, int inputMode) {
        if (inputMode == 1) return -1;
        String word = getWord();
        int next = writeIndex + 1;
        if (next >= word.length()) return -1;

        boolean refill = false;
        String nextLetter = String.valueOf(Character.toLowerCase(word.charAt(next)));
        if (!letters.contains(nextLetter) && restLetters.contains(nextLetter)) {
            setPosition(next);
            refill = true;
        }
        int caseFlag = Character.isUpperCase(word.charAt(next)) ? 1 : 0;
        if (refill || caseFlag != lastCase) {
            lastCase = caseFlag;
            return caseFlag;
        }
        return -1;
    }
}
